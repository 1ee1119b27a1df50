/*
 * Draws six rounded boxes with one entered digit centred in each, over an EditText that holds the
 * real text, plus a blinking cursor view positioned over the current box. Each text change keeps
 * at most six digits, moves the cursor and redraws. Once six digits are in with the cursor at the
 * end, an InputDoneEvent is posted to the default EventBus.
 */
package com.telraren.dramax.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.telraren.dramax.R;
import com.telraren.dramax.infrastructure.vbase.KUtils;
import com.telraren.dramax.infrastructure.vbase.Utils;

import org.greenrobot.eventbus.EventBus;

// 验证码输入控件
public class SMSCodeInput extends FrameLayout {

    // 事件通知
    public static class InputDoneEvent {
        public String code;

        public InputDoneEvent(String code) {
            this.code = code;
        }
    }

    /**
     * These values are in pixels, converted from 4 dp and 10 dp in initView.
     */
    public float spacing = 0.0f;
    public float cornerRadius = 0.0f;
    public final TextPaint textPaint = new TextPaint();
    public final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF boxRect = new RectF();

    public EditText inputView = null;
    public View cursorView = null;

    public SMSCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SMSCodeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void showKeyboard() {
        Utils.showKeyboard(inputView);
    }

    public void hideKeyboard() {
        Utils.hideKeyboard(null, inputView);
    }

    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_sms_code_input, this);
        // FrameLayout skips its own drawing by default; this makes onDraw run so the boxes and
        // digits appear.
        setWillNotDraw(false);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);

        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.sms_code_size));
        textPaint.setAntiAlias(true);
        textPaint.setColor(res.getColor(R.color.label, null));


        boxPaint.setColor(res.getColor(R.color.lightBackground, null));

        cursorView = findViewById(R.id.input_cursor);

        // 闪烁动画
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
        // With REVERSE and INFINITE, the cursor fades out over 600 ms, back in over 600 ms, and
        // repeats.
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.REVERSE);
        a.setDuration(600);
        cursorView.startAnimation(a);

        inputView = findViewById(R.id.input);
        inputView.addTextChangedListener(new TextWatcher() {

            private boolean handling = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText in onTextChanged re-fires this watcher; the flag turns that nested call
                // into a no-op.
                if (!handling) {
                    handling = true;
                    SMSCodeInput.this.onTextChanged(s, start, count);
                    handling = false;
                }
            }

            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // On focus gain the cursor is shown at the selection, and on focus loss updateCursor hides
        // it.
        inputView.setOnFocusChangeListener((v, hasFocus) -> {
            KUtils.INSTANCE.runOnUiThread(() -> {
                updateCursor();
                return null;
            });
        });
        // 长按清空
        inputView.setOnLongClickListener(v -> {
            inputView.setText("");
            return true;
        });
        // 点击清空
        inputView.setOnClickListener(v -> {
            inputView.setText("");
        });
    }

    public final void onTextChanged(CharSequence s, int start, int count) {
        StringBuilder text = new StringBuilder(s.length());
        int end = start + count;
        // The digits up to the end of the edit fix the cursor position; the rest follow, capped at
        // six in total.
        int digits = filterDigits(text, 0, s, 0, end);
        int cursor = text.length();
        filterDigits(text, digits, s, end, s.length());
        inputView.setText(text.toString());
        if (cursor > 0 && text.charAt(cursor - 1) == ' ')
            cursor--;
        Selection.setSelection(inputView.getText(), cursor);
        updateCursor();
        invalidate();

        // The length can only reach 6, because filterDigits caps it. The event fires only when the
        // cursor ends up after the last digit, such as when the sixth digit is typed or pasted.
        if (text.length() >= 6 && cursor >= text.length()) {
            // 控件完成输入事件通知
            EventBus.getDefault().post(new InputDoneEvent(text.toString()));
        }
    }

    public static int filterDigits(StringBuilder s, int digits, CharSequence addon, int start, int end) {
        while (start < end && digits < 6) {
            char ch = addon.charAt(start++);
            if (Character.isDigit(ch)) {
                s.append(ch);
                digits++;
            }
        }
        return digits;
    }

    public final void updateCursor() {
        // The selection index is the box number the cursor goes over.
        int pos = inputView.getSelectionStart();

        // Six boxes share the width less five gaps. For example, 300 px wide with 8 px spacing
        // gives boxes of 43.3 px, and at pos 2 with a 4 px cursor the margin is 21.7 + 2 × 51.3 −
        // 2, about 122 px.
        float boxWidth = (getWidth() - spacing * 5) / 6;
        float cursorX = (boxWidth / 2) + (boxWidth + spacing) * pos - (cursorView.getWidth() / 2.0f);

        FrameLayout.LayoutParams cursorParams = (FrameLayout.LayoutParams)cursorView.getLayoutParams();
        cursorParams.setMarginStart((int)cursorX);
        cursorView.setLayoutParams(cursorParams);
        cursorView.setVisibility(inputView.isFocused() ? VISIBLE : GONE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float boxWidth = (getWidth() - spacing * 5) / 6;
        float boxHeight = getHeight();

        boxRect.left = 0;
        boxRect.top = 0;
        boxRect.right = boxWidth;
        boxRect.bottom = boxHeight;

        for (int i = 0; i < 6; i += 1) {
            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, boxPaint);
            boxRect.offset(spacing + boxWidth,0);
        }

        CharSequence s = inputView.getText();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        int textHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // textHeight − descent equals the ascent height, which puts the text top at the box top;
        // half the leftover height then centres it. For example, ascent −30, descent 8 and box
        // height 60 give a baseline of 30 + 11 = 41.
        float baseline = (int)(textHeight - fontMetrics.descent)
                + (boxHeight - textHeight)/2;
        int pos = 0;
        float posX = 0;
        while (pos < s.length()) {
            float width = textPaint.measureText(s,pos,pos+1);
            // Each character is centred horizontally in its own box, stepping one box plus spacing
            // per character.
            float left = posX + (boxWidth - width)/2;
            canvas.drawText(s,pos,pos+1,left,baseline,textPaint);
            posX += boxWidth + spacing;
            pos += 1;
        }
    }
}
