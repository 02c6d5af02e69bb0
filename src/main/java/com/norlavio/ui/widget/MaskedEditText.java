package com.norlavio.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.norlavio.interfaces.OnCallback;

/**
 * A text field that formats what is typed by a mask: each 9 is one digit, every other character is
 * put in for the user. The callback is told whether every digit of the mask is filled.
 */
public class MaskedEditText extends AppCompatEditText {
    private static final char DIGIT = '9';

    /**
     * With an empty mask, format leaves the text as typed.
     */
    private String mMask = "";
    private OnCallback mCallback;
    /**
     * Set while format writes its result back, so that write does not run format again.
     */
    private boolean mIsFormatting;

    public MaskedEditText(Context context) {
        this(context, null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mIsFormatting) {
                    format(s);
                }
            }
        });
    }

    public void setMask(String mask) {
        mMask = mask;
        // Reformats the text already there under the new mask.
        format(getText());
    }

    public void setCallback(OnCallback callback) {
        mCallback = callback;
    }

    /**
     * Keeps the digits, as many as the mask holds, and puts the mask's other characters before
     * each digit that follows them.
     */
    private void format(Editable editable) {
        if (editable == null || mMask.isEmpty()) {
            return;
        }
        // Typed literal characters are dropped and put back from the mask. Digits beyond the
        // mask's 9s are dropped too.
        String digits = editable.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        int used = 0;
        int slots = 0;
        for (char maskChar : mMask.toCharArray()) {
            if (maskChar == DIGIT) {
                slots++;
                if (used < digits.length()) {
                    formatted.append(digits.charAt(used++));
                }
            } else if (used < digits.length() && used == slots) {
                formatted.append(maskChar);
            }
        }

        mIsFormatting = true;
        editable.replace(0, editable.length(), formatted);
        mIsFormatting = false;
        // The caret goes to the end, even after an edit in the middle.
        setSelection(editable.length());

        if (mCallback != null) {
            // True only when every 9 got a digit. An empty field gives false unless the mask has
            // no 9.
            mCallback.call(used == slots);
        }
    }
}
