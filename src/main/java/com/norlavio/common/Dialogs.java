/*
 * Shows modal dialogs for verification problems: a phone error that can send a contact request
 * through DataHelper, a code-sending error, and a location-permission notice. Each show method
 * loads its layout, binds views from the window and wires the button listeners. It then sizes the
 * window to the display width less 50 dp and shows it uncancellable, so only its buttons close it.
 * The nested interfaces define callbacks that callers pass in.
 */
package com.norlavio.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavio.R;
import com.norlavio.core.AppContext;
import com.norlavio.datamodel.requestData.VerificationDataModel;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.lib.DataHelper;

/**
 * Instances come only from createInstance, and each object holds one content view, so calling a
 * second show method on the same object replaces the first layout.
 */
public class Dialogs extends Dialog {

    private TextView mTextView;
    private ProgressBar mProgressBar;
    /**
     * Must be an Activity, because every show method casts it to read the display size.
     */
    private Context _context;
    public String TAG = "Places Api Failed";

    private Dialogs(Context context) {
        super(context);
        _context = context;
    }

    public static Dialogs createInstance(Context context) {
        return new Dialogs(context);
    }


    /**
     * dataModel is what gets sent when the user taps contact; the title and message fill the
     * header and body text views.
     */
    public void showPhoneErrorDialog(String titleText, String messageText, final VerificationDataModel dataModel, final OnDoneListener onDoneListener) {
        setContentView(R.layout.dialog_contact_process);

        // setContentView must run first so that findViewById on the window can find the layout's
        // views; a null window returns before anything is shown.
        Window window = getWindow();
        if (window == null) return;
        final TextView tvStatusView = window.findViewById(R.id.tvStatusView);
        final TextView tvMessage = window.findViewById(R.id.tvMessage);
        final TextView tvSuccessSend = window.findViewById(R.id.tvSuccessSend);
        final TextView tvMessageNoInternet = window.findViewById(R.id.tvMessageNoInternet);

        final Button buttonOK = window.findViewById(R.id.button_ok);
        final Button btnContactUs = window.findViewById(R.id.button_contact);
        final Button buttonChange = window.findViewById(R.id.button_change);
        final ProgressBar pbProgress = window.findViewById(R.id.pbProgress);

        tvStatusView.setText(titleText);
        tvMessage.setText(messageText);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                dismiss();
            }
        });

        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonChange.setVisibility(View.GONE);
                btnContactUs.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
                tvMessageNoInternet.setVisibility(View.GONE);
                // The choices are swapped for a progress bar while the request runs, so contact
                // can't be tapped again until an error brings the buttons back.
                pbProgress.setVisibility(View.VISIBLE);
                // send to Service

                DataHelper.triggerContactProcess(
                        AppContext.getLoadedInstance(),
                        dataModel,
                        new Callback<ResponseDataModel>() {
                            // On success the progress bar gives way to the call-back notice, and
                            // OK becomes visible while change and contact stay hidden.
                            @Override
                            public void call(ResponseDataModel result) {
                                pbProgress.setVisibility(View.GONE);
                                tvSuccessSend.setVisibility(View.VISIBLE);
                                tvSuccessSend.setText(AppContext.getLoadedInstance().getResources().getString(R.string.str_will_call_you));
                                buttonOK.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void callError(String message) {
                                // Every error brings the choices back; the no-internet line
                                // shows only for a host-resolution failure.
                                if (message != null && message.contains("Unable to resolve host")) {
                                    tvMessageNoInternet.setVisibility(View.VISIBLE);
                                }
                                // With OK hidden, the user is left with change, which closes the
                                // dialog, or contact, which sends the request again.
                                tvSuccessSend.setVisibility(View.GONE);
                                buttonChange.setVisibility(View.VISIBLE);
                                btnContactUs.setVisibility(View.VISIBLE);
                                buttonOK.setVisibility(View.GONE);
                                pbProgress.setVisibility(View.GONE);
                            }
                        }, false);


            }
        });

        buttonChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                    }
                });

        // Width is the display width minus 50 dp in pixels, rounded: at density 2.0,
        // 50*2.0+0.5=100.5 truncates to 100, so a 1080-pixel display gives a 980-pixel dialog.
        // Height follows the content.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)_context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int dialogPadding = (int)(50 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        params.width = metrics.widthPixels - dialogPadding;

        // Removes the default window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither the back key nor taps outside close the dialog; only its buttons can.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }

    /**
     * showCodeErrorDialog calls this when its OK button is tapped.
     */
    public interface OnDoneListener {
        void onDone();
    }

    public interface OnYesNoListener {
        void onYes();

        void onNo();
    }

    public interface OnYesNoCancelListener {
        void onYes();

        void onNo();

        void onCancel();
    }

    public interface OnOKCancelListener {
        void onOK();

        void onCancel();
    }

    /**
     * OK calls onDoneListener, if one is given, before dismissing, so the caller reacts while the
     * dialog is still open.
     */
    public void showCodeErrorDialog(String titleText, String messageText, OnDoneListener onDoneListener) {

        setContentView(R.layout.dialog_sending_code_error);

        Window window = getWindow();

        if (window == null) {
            return;
        }

        final TextView tvStatusView = window.findViewById(R.id.tvStatusView);
        final TextView tvMessage = window.findViewById(R.id.tvMessage);
        final TextView tvMessageNoInternet = window.findViewById(R.id.tvMessageNoInternet);
        final Button buttonOK = window.findViewById(R.id.button_ok);

        tvStatusView.setText(titleText);
        tvMessage.setText(messageText);


        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (onDoneListener != null) {
                    onDoneListener.onDone();
                }
                dismiss();
            }
        });

        // A host-resolution failure replaces the message with the no-internet text; any other
        // message, or a null one, keeps the message line and hides the no-internet line.
        if (messageText != null && messageText.contains("Unable to resolve host")) {

            tvMessage.setVisibility(View.GONE);
            tvMessageNoInternet.setVisibility(View.VISIBLE);

        } else {

            tvMessage.setVisibility(View.VISIBLE);
            tvMessageNoInternet.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int dialogPadding = (int) (50 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        params.width = metrics.widthPixels - dialogPadding;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(false);

        setCancelable(false);

        show();
    }


    /**
     * Shows the location-permission notice, whose single button only dismisses it.
     */
    public void showNoThanksDialog() {

        setContentView(R.layout.dialog_location_permission_reconsiderr);
        Window window = getWindow();
        if (window == null) return;

        final Button buttonOK = window.findViewById(R.id.button_ok);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });


        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int dialogPadding = (int) (50 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        params.width = metrics.widthPixels - dialogPadding;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }


    /**
     * Hides the soft keyboard for the focused view, and does nothing when no view has focus or the
     * input service is unavailable.
     */
    private void closeKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

}
