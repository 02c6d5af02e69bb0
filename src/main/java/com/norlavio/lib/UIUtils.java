/*
 * Keeps progress dialogs in a static SparseArray keyed by an integer id and offers show, hide and
 * hide-all calls on it, plus a helper that hides the soft keyboard. showLoader moves to the main
 * thread before doing its work, while the hide methods act on whichever thread calls them; every
 * no-argument overload uses id 0.
 */
package com.norlavio.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;

public class UIUtils {

    private final static int DEFAULT_DIALOG_ID = 0;
    /**
     * Shared by every caller in the process; hideLoader removes an entry after dismissing it, but
     * hideAll leaves the entries in place.
     */
    private static SparseArray<ProgressDialog> _pdArray = new SparseArray<ProgressDialog>();

    private static final int[] RES_IDS_ACTION_BAR_SIZE = {
            android.R.attr.actionBarSize
    };

    public static void showLoader(final Context context, final int id) {

        if (context == null)
            return;

        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            // the loader must be shown on the main thread
            if (looper.getThread() != Thread.currentThread())
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLoader_(context, id);
                    }
                });
            else
                showLoader_(context, id);
        }
    }

    private static void showLoader_(Context context, int id) {
    }

    public static void showLoader(Context context) {

        showLoader(context, DEFAULT_DIALOG_ID);
    }

    public static void hideLoader(int id) {

        try {
            if (_pdArray.indexOfKey(id) >= 0) {
                // An entry stored under a negative id is neither dismissed nor removed.
                if (id >= 0) {
                    ProgressDialog pd = _pdArray.get(id);
                    if (pd != null)
                        pd.dismiss();
                    _pdArray.remove(id);
                }
            }

        } catch (Exception e) {
            // Any exception while dismissing or removing is printed and swallowed, so hideLoader
            // never throws.
            e.printStackTrace();
        }
    }

    public static void hideLoader() {

        hideLoader(DEFAULT_DIALOG_ID);
    }

    public static void hideAll() {

        if (_pdArray.size() > 0) {
            for (int i = 0; i < _pdArray.size(); i++) {
                ProgressDialog pd = _pdArray.valueAt(i);
                if (pd != null)
                    try {
                        // Each dialog gets its own try, so one failing dismiss does not stop the
                        // rest.
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    public static void HideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when some view has focus, because that view's window token is what the input
        // method manager needs.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
