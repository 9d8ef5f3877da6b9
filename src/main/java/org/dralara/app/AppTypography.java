/*
 * Loads app typefaces from font resources once into static caches and applies them across a view
 * tree, rewriting branded text in non-editable text views along the way.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

final class AppTypography {
    private static Typeface regular, bold, quran;
    private static Typeface medium;

    /**
     * The first call loads regular, bold and medium together under the class lock; the parameter
     * shadows the field, hence the qualified AppTypography.bold.
     */
    static synchronized Typeface font(Context context, boolean bold) {
        if (regular == null) {
            regular = context.getResources().getFont(R.font.estedad_regular);
            AppTypography.bold = context.getResources()
                    .getFont(R.font.estedad_bold);
            medium = context.getResources().getFont(R.font.estedad_medium);
        }
        return bold ? AppTypography.bold : regular;
    }

    static synchronized Typeface quran(Context context) {
        if (quran == null) {
            quran = context.getResources().getFont(R.font.uthmanic_hafs);
        }
        return quran;
    }

    /**
     * Calls font first only to make sure medium has been loaded.
     */
    static Typeface medium(Context context) {
        font(context, false);
        return medium;
    }

    static void apply(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Editable fields are skipped so user input is never rewritten, and text is reset only
            // when display changed it.
            if (!(text instanceof EditText)) {
                String current = text.getText().toString();
                String branded = AppBrand.display(current);
                if (!current.equals(branded)) ArabicText.setText(text, branded);
            }
            boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
            // The tag chooses the face: quran-verse and console-number get their own, and every
            // other view keeps its current boldness in the app family.
            Typeface typeface = "quran-verse".equals(text.getTag())
                    ? quran(view.getContext())
                    : "console-number".equals(text.getTag())
                    ? Typeface.create("monospace", Typeface.BOLD)
                    : font(view.getContext(), bold);
            text.setTypeface(typeface);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                apply(group.getChildAt(index));
            }
        }
    }
}
