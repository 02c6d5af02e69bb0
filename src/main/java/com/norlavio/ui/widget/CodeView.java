/*
 * Lays out a horizontal row of single-digit DigitView cells and reports through UpdateListener
 * whether the code is complete. The cells call onMoveForward and onMoveBack to shift focus. Each
 * of these calls, and any cell becoming empty, recomputes getCode and tells the listener whether
 * its length equals the digit count. The cells share one lazily built tint list, which showError
 * swaps for red and hideError restores.
 */
package com.norlavio.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.norlavio.R;

import java.util.ArrayList;
import java.util.List;

public class CodeView extends LinearLayout implements DigitView.NavigationListener {
    private ColorStateList mDefaultColorStateList;
    private final List<AppCompatEditText> mCells = new ArrayList<>();
    private UpdateListener mListener;
    /**
     * Cells are built in the constructor using this count, and built again by setDigitsCount, so
     * setCode and notifyListener always find this many cells.
     */
    private int mDigitsCount = 4;

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        init();
        // init has just built four cells, so the first exists to take focus.
        mCells.get(0).requestFocus();
    }

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }

    /**
     * Empty cells add nothing, so cells 1, empty, 3, 4 give "134", which is three characters for
     * four cells.
     */
    public String getCode() {
        StringBuilder builder = new StringBuilder();
        for (AppCompatEditText cell : mCells) {
            builder.append(cell.getText());
        }
        return builder.toString();
    }

    public void setCode(String code) {
        // A code of any other length is ignored. Setting each digit also runs DigitView's forward
        // move, so focus walks along the row and the listener is notified before the last cell is
        // focused here.
        if (code.length() == mDigitsCount) {
            for (int i = 0; i < mDigitsCount; i++) {
                mCells.get(i).setText(String.valueOf(code.charAt(i)));
                mCells.get(i).setSelection(1);
            }
            AppCompatEditText lastCell = mCells.get(mDigitsCount - 1);
            lastCell.setSelection(1);
            lastCell.requestFocus();
        }
    }

    public void setDigitsCount(int digitsCount){
        // Zero or negative counts are ignored. Any other count replaces every cell and drops typed
        // digits, while the listener and tints are kept.
        if(digitsCount > 0){
            mDigitsCount = digitsCount;
            removeAllViews();
            mCells.clear();
            init();
            mCells.get(0).requestFocus();
        }
    }

    private void init() {
        for (int i = 0; i < mDigitsCount; i++) {
            DigitView digitView = new DigitView(getContext(), this);
            digitView.setSupportBackgroundTintList(getDefaultColorStateList());
            addView(digitView);
            mCells.add(digitView);
            digitView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only an emptied cell triggers this, so deleting a digit tells the listener
                    // the code is no longer complete; filled cells report through onMoveForward.
                    if (s == null || s.length() == 0) {
                        notifyListener();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public void onMoveForward(DigitView view) {
        int index = mCells.indexOf(view);
        // The last cell has no next one, so focus stays there, but the listener is still told.
        if (mCells.size() > index + 1) {
            mCells.get(index + 1).requestFocus();
        }
        notifyListener();
    }

    @Override
    public void onMoveBack(DigitView view) {
        int index = mCells.indexOf(view);
        if (index > 0) {
            mCells.get(index - 1).requestFocus();
        }
        notifyListener();
    }

    public void showError() {
        ColorStateList colorError = ColorStateList.valueOf(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        for (AppCompatEditText cell : mCells) {
            cell.setSupportBackgroundTintList(colorError);
        }
    }

    public void hideError() {
        for (AppCompatEditText cell : mCells) {
            cell.setSupportBackgroundTintList(getDefaultColorStateList());
        }
    }

    /**
     * States are matched in order. The first entry gives an unfocused cell colorDisabled, and the
     * empty entry matches everything else, that is a focused cell, with colorAccent.
     */
    private ColorStateList getDefaultColorStateList() {
        if (mDefaultColorStateList == null) {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_focused},
                    new int[]{}
            };
            int[] colors = new int[]{
                    ContextCompat.getColor(getContext(), R.color.colorDisabled),
                    ContextCompat.getColor(getContext(), R.color.colorAccent)
            };
            mDefaultColorStateList = new ColorStateList(states, colors);
        }
        return mDefaultColorStateList;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onUpdate(getCode().length() == mDigitsCount);
        }
    }

    public interface UpdateListener {
        void onUpdate(boolean isCodeValid);
    }
}
