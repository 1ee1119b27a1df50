/*
 * Formats a phone number as space-separated groups of 3, 4 and 4 digits, capped at 11 digits. A
 * text watcher rebuilds the whole text on every change and guards against its own setText
 * re-entering it. The cursor is placed after the digits that came before or within the edit, and
 * the listener is told after each rebuild. getMobile returns the digits without spaces only once
 * all 11 are present.
 */
package com.telraren.dramax.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telraren.dramax.R;

/**
 * 手机号输入控件
 * 自动格式化手机号，分隔符为空格
 */
public class MobileInput extends LinearLayout {

    @FunctionalInterface
    public interface OnChangedListener {
        void onChanged(MobileInput sender);
    }

    public EditText inputView = null;
    public OnChangedListener changedListener;

    public MobileInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MobileInput(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_mobile_input, this);
        inputView = findViewById(R.id.input);
        inputView.addTextChangedListener(new TextWatcher() {

            private boolean handling = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires this watcher again; the flag makes that nested call a no-op.
                if (!handling) {
                    handling = true;
                    MobileInput.this.onTextChanged(s, start, count);
                    handling = false;
                }
            }

            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    public final void onTextChanged(CharSequence s, int start, int count) {
        StringBuilder text = new StringBuilder(s.length());
        int end = start + count;
        // The first pass covers the text up to the end of the edit and fixes the cursor there. The
        // second pass continues the digit count so grouping stays correct. For example, typing 4
        // after "123" gives "123 4" with the cursor at 5.
        int digits = formatDigits(text, 0, s, 0, end);
        int cursor = text.length();
        formatDigits(text, digits, s, end, s.length());
        inputView.setText(text.toString());
        if (cursor > 0 && text.charAt(cursor - 1) == ' ')
            cursor--;
        Selection.setSelection(inputView.getText(), cursor);
        if (changedListener != null )
            changedListener.onChanged(this);
    }

    public static int formatDigits(StringBuilder s, int digits, CharSequence addon, int start, int end) {
        // Input stops at 11 digits, so extra digits and any non-digits are dropped.
        while (start < end && digits < 11) {
            char ch = addon.charAt(start++);
            if (Character.isDigit(ch)) {
                // A space goes before the 4th and 8th digits (digit counts 3 and 7), giving for
                // example "138 0013 8000".
                if (digits >= 3 && (digits - 3) % 4 == 0 && s.charAt(s.length() - 1) != ' ')
                    s.append(' ');
                s.append(ch);
                digits++;
            }
        }
        return digits;
    }

    public String getMobile() {
        String ret = null;
        if (inputView != null) {
            ret = inputView.getText().toString().replace(" ", "");
            // Fewer than 11 digits counts as no number, so null is returned.
            if (ret.length() < 11)
                ret = null;
        }
        return ret;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }
}
