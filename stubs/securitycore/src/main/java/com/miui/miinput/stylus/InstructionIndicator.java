// Stand-in for the settings host's laser guide page indicator (instruction_indicator): a row of
// dots; a sets their number and setCheckItem marks the current page (the names the module calls).
package com.miui.miinput.stylus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InstructionIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int checked;

    public InstructionIndicator(Context context, AttributeSet attrs) { super(context, attrs); }

    public void a(int count) {
        this.count = count;
        invalidate();
    }

    public void setCheckItem(int item) {
        checked = item;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float gap = 12 * getResources().getDisplayMetrics().density;
        float x = getWidth() / 2f - gap * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == checked ? 0xff3482ff : 0xffd0d4dc);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, gap / 4, paint);
        }
    }
}
