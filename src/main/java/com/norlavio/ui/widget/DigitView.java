/*
 * An EditText for one numeric digit. Whenever it holds text, it asks its NavigationListener to
 * move focus forward and then cuts its text to the first character.
 */
package com.norlavio.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

import com.norlavio.R;

public class DigitView extends AppCompatEditText {
    private final NavigationListener mListener;

    public DigitView(Context context, NavigationListener listener) {
        super(context);
        mListener = listener;
        init();
    }

    private void init() {
        // Width and height come from dimension resources as whole pixels; the text size of 20 is
        // in scaled pixels.
        setWidth(getSize(R.dimen.code_view_cell_width));
        setHeight(getSize(R.dimen.code_view_cell_height));
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setGravity(Gravity.CENTER);
        setTextSize(20);
        addTextChangedListener(new TextChangesListener());
    }

    private int getSize(int dimenResId) {
        return getResources().getDimensionPixelOffset(dimenResId);
    }

    private class TextChangesListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs for any non-empty text, typed or set in code, before the trim below.
            if (s.length() > 0) {
                mListener.onMoveForward(DigitView.this);
            }

            if (s.length() > 1) {
                // Keeps only the first character, so "57" becomes "5". The replace runs this
                // method again with one character, which asks for another forward move.
                s.replace(0, s.length(), String.valueOf(s.charAt(0)));
            }
        }
    }

    public interface NavigationListener {
        void onMoveForward(DigitView view);

        void onMoveBack(DigitView view);
    }


}
