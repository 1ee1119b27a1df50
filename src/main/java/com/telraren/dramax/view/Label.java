/*
 * A text view that, when its typeface is bold, switches to the regular style and draws the text
 * with fake bold instead; this is checked once in each constructor.
 */
package com.telraren.dramax.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Label extends AppCompatTextView {
    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFakeBold();
    }

    public Label(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFakeBold();
    }

    /**
     * 处理加粗效果
     * 粗体字体改为常规字体并以伪粗体绘制
     */
    public void applyFakeBold() {
        if (getTypeface().isBold()) {
            // Passing null with NORMAL selects the default family's regular style.
            setTypeface(null, Typeface.NORMAL);
            getPaint().setFakeBoldText(true);
        }
    }

}
