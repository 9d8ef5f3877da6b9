/*
 * Shows one square tile per member in a right-to-left grid, holding their amount or a dash if they
 * have not answered yet. Tapping a tile passes that member's id to the callback. The constructor
 * builds the tiles and their accessibility data. onMeasure picks one cell side from the available
 * width and height, then shrinks each tile's text to fit. onLayout places the tiles from the
 * top-right corner. The measured side is cached per tile, so the text is only refitted when the
 * side changes.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class FinancialGrid extends ViewGroup {
  private static final int ANSWER = 0xFF087F78, PENDING_COLOR = 0xFF73849C;
  static final String PENDING="—"; static final long MAX_CENTS=1_000_000_000_000L;
  private final List<TextView> cells=new ArrayList<>();
  /**
   * Holds the side each tile's text was last fitted for; a tile whose side is unchanged skips
   * refitting.
   */
  private final Map<TextView,Integer> fittedSides=new IdentityHashMap<>();
  final int columns; private int cellSide,gap;

  FinancialGrid(Context context,Map<String,String> labels,Map<String,Long> cents,Consumer<String> select){super(context);
    if(labels==null||cents==null||select==null||labels.size()>100) throw new IllegalArgumentException("جدول مالی معتبر نیست.");
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL); Map<String,String> ordered=new LinkedHashMap<>(labels); Map<String,Long> values=new LinkedHashMap<>(cents);
    // Builds a grid that is close to square: 10 members gives ceil(3.16) = 4 columns, and rows()
    // then gives 3.
    columns=Math.max(1,(int)Math.ceil(Math.sqrt(ordered.size())));
    int ordinal=0;
    // A member counts as answered only when its id is a key in the cents map. A present key with a
    // null value is rejected instead of being shown as pending.
    for(Map.Entry<String,String> e:ordered.entrySet()){String id=e.getKey(); int position=ordinal++; if(id==null) throw new IllegalArgumentException("شناسهٔ عضو معتبر نیست."); Long v=values.get(id); boolean answer=values.containsKey(id);
      if(answer&&(v==null||v<0||v>MAX_CENTS)) throw new IllegalArgumentException("مبلغ نیت مالی معتبر نیست.");
      String text=answer?amount(v):PENDING; TextView tv=new TextView(context){@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);
        // Tiles are reported to accessibility services as buttons. The column index is mirrored to
        // match the right-to-left layout: with 4 columns, position 5 is row 1, column 4-1-1 = 2.
        info.setClassName(Button.class.getName()); info.setClickable(true); info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(position/columns,1,columns-1-position%columns,1,false));}};
      // Amounts are forced left-to-right so the dollar sign and digits stay in order inside the
      // right-to-left grid.
      tv.setTag(id); ArabicText.setText(tv,text); tv.setTextDirection(View.TEXT_DIRECTION_LTR); tv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); tv.setGravity(Gravity.CENTER);
      tv.setSingleLine(true); tv.setEllipsize(null); tv.setIncludeFontPadding(false); tv.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); tv.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
      tv.setTypeface(AppTypography.font(context,true)); tv.setTextColor(answer?ANSWER:PENDING_COLOR); tv.setPadding(dp(1),dp(1),dp(1),dp(1)); tv.setFocusable(true); tv.setClickable(true); tv.setMinWidth(0); tv.setMinHeight(0);
      String label=(e.getValue()==null?id:e.getValue())+"؛ "+(answer?"نیت مالی: "+text:"هنوز نیت مالی ثبت نشده است");
      tv.setContentDescription(ArabicText.text(label)); tv.setTooltipText(label);
      GradientDrawable tile=new GradientDrawable(); tile.setColor(answer?0xFFE0F5EE:0xFFF1F5FA); tile.setCornerRadius(dp(4)); tile.setStroke(dp(1), answer?0xFF8CC7BC:0xFFD0DBE9);
      tv.setBackground(new RippleDrawable(ColorStateList.valueOf(0x294269C5), tile, null)); tv.setOnClickListener(ignored->select.accept(id)); cells.add(tv); addView(tv);}
    setContentDescription("پاسخ\u200cهای مالی همهٔ "+ordered.size()+" عضو؛ خط تیره یعنی هنوز نیت مالی ثبت نشده است");
  }

  /**
   * Whole dollars and a two-digit remainder: 12345 gives "$123.45" and 7 gives "$0.07".
   */
  static String amount(long cents){if(cents<0||cents>MAX_CENTS)throw new IllegalArgumentException("مبلغ نیت مالی معتبر نیست.");long d=cents%100;return "$"+(cents/100)+"."+(d<10?"0":"")+d;}
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  private int rows(){return (cells.size()+columns-1)/columns;}
  private void fitAmount(TextView tv,int side){
    // The starting text size gets smaller as columns increase, and it follows the user's font
    // scale.
    float reference=(columns>=9?9:columns>=7?11:columns>=4?16:columns>=2?20:26)*getResources().getDisplayMetrics().scaledDensity;
    Paint paint=new Paint(tv.getPaint()); paint.setTextSize(reference);
    float available=Math.max(1,side-tv.getPaddingLeft()-tv.getPaddingRight()-1), height=Math.max(1,side-tv.getPaddingTop()-tv.getPaddingBottom()-1);
    Paint.FontMetrics metrics=paint.getFontMetrics();
    // Shrinks the size so the text fits both the width and the line height, but never grows it
    // above the reference size. The floor is 0.5 px.
    float size=Math.max(.5f,reference*Math.min(1,Math.min(available/Math.max(1,paint.measureText(ArabicText.text(tv.getText().toString()))),height/Math.max(1,metrics.descent-metrics.ascent))));
    if(Math.abs(tv.getTextSize()-size)>.01f)tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
  }
  private void measureAmount(TextView tv,int side,int spec){
    Integer fitted=fittedSides.get(tv); if(fitted!=null&&fitted==side){tv.measure(spec,spec); return;}
    fitAmount(tv,side);
    // Refines the first guess against the real layout, shrinking by at most 0.97 per pass. It
    // stops when the text fits, when no smaller size results, or after 12 passes.
    for(int pass=0;pass<12;pass++){
      tv.measure(spec,spec); Layout layout=tv.getLayout(); if(layout==null)break;
      float longest=layout.getLineWidth(0), used=layout.getHeight();
      float width=Math.max(1,side-tv.getCompoundPaddingLeft()-tv.getCompoundPaddingRight()-2), high=Math.max(1,side-tv.getCompoundPaddingTop()-tv.getCompoundPaddingBottom()-1);
      if(longest<=width&&used<=high)break;
      float ratio=Math.min(.97f,.98f*Math.min(width/Math.max(1,longest),high/Math.max(1,used))); float next=Math.max(.5f,tv.getTextSize()*ratio);
      if(next>=tv.getTextSize())break; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,next);
    }
    tv.measure(spec,spec); fittedSides.put(tv,side);
  }

  /**
   * With no width limit the grid assumes 300 dp. With 400 px, no padding, a 6 px gap and 4
   * columns, each cell is (400-18)/4 = 95 px.
   */
  @Override protected void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getMode(widthSpec)==MeasureSpec.UNSPECIFIED?dp(300):MeasureSpec.getSize(widthSpec);
    int rows=rows(); gap=dp(3); cellSide=Math.max(1,(width-getPaddingLeft()-getPaddingRight()-gap*(columns-1))/columns);
    // With a bounded height the cell also shrinks so that every row fits.
    if(rows>0&&MeasureSpec.getMode(heightSpec)!=MeasureSpec.UNSPECIFIED)cellSide=Math.max(1,Math.min(cellSide,(MeasureSpec.getSize(heightSpec)-getPaddingTop()-getPaddingBottom()-gap*(rows-1))/rows));
    int spec=MeasureSpec.makeMeasureSpec(cellSide,MeasureSpec.EXACTLY); for(TextView tv:cells)measureAmount(tv,cellSide,spec);
    setMeasuredDimension(resolveSize(width,widthSpec),resolveSize(getPaddingTop()+getPaddingBottom()+(rows==0?0:rows*cellSide+(rows-1)*gap),heightSpec));}
  @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){for(int i=0;i<cells.size();i++){TextView tv=cells.get(i);
    // x counts from the right edge, so the first member sits top-right and each row fills
    // leftwards.
    int x=getWidth()-getPaddingRight()-cellSide-(i%columns)*(cellSide+gap), y=getPaddingTop()+(i/columns)*(cellSide+gap); tv.layout(x,y,x+cellSide,y+cellSide);}}
  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(rows(),columns,false));}
}
