/*
 * Turns on uniform auto-sizing, from 8 sp up to a ceiling derived from a saved size, for a
 * TextView showing one fixed literal. It remembers each view's ceiling so the view is reconfigured
 * only when needed.
 */
package org.dralara.app;

import android.util.TypedValue;
import android.widget.TextView;

import java.util.WeakHashMap;

final class ReadyCountFit243 {
  static final int DEFAULT_SP = 20;
  static final int MIN_SP = 8;
  static final int MAX_SP = 40;
  /**
   * Weak keys, so remembering a view does not keep it alive.
   */
  private static final WeakHashMap<TextView, Integer> ceilings = new WeakHashMap<>();

  private ReadyCountFit243() {}

  /**
   * A saved value of 0 gives 20. Other values are clamped to 8..40, so 50 gives 40 and 3 gives 8.
   */
  static int ceiling(int savedSp) {
    return savedSp == 0 ? DEFAULT_SP
        : Math.max(MIN_SP, Math.min(MAX_SP, savedSp));
  }

  /**
   * One preset per whole sp: a ceiling of 20 gives the 13 sizes 8..20.
   */
  static int[] presets(int savedSp) {
    int maximum = ceiling(savedSp);
    int[] result = new int[maximum - MIN_SP + 1];
    for (int i = 0; i < result.length; i++) result[i] = MIN_SP + i;
    return result;
  }

  static boolean apply(TextView view, String readyCount, int savedSp) {
    // Any other text returns false and leaves the view unchanged.
    if (!"{آماده‌های حرکت}".equals(readyCount)) return false;
    int maximum = ceiling(savedSp);
    Integer previous = ceilings.get(view);
    // Reconfigures when the view is new, its ceiling changed, or its auto-size type was reset
    // elsewhere.
    if (previous == null || previous != maximum
        || view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
      view.setSingleLine(true);
      view.setMaxLines(1);
      view.setHorizontallyScrolling(false);
      view.setEllipsize(null);
      view.setAutoSizeTextTypeUniformWithPresetSizes(presets(savedSp),
          TypedValue.COMPLEX_UNIT_SP);
      ceilings.put(view, maximum);
    }
    return true;
  }
}
