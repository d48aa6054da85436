/*
 * Shows a new trip offer that the driver accepts or rejects before a countdown ends. onCreate
 * injects the views and wires the buttons, so prepare must be called after the dialog is created.
 * prepare starts the countdown and fills in the preview rows from the bundle. accept and reject
 * both stop the countdown, notify the listener and dismiss, but only accept stops the ringtone. If
 * the countdown reaches zero, the offer counts as rejected.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

public class TripDialog extends Dialog {
    /**
     * Posts the countdown on the thread that created the dialog.
     */
    public Handler mHandler = new Handler();
    Listener mListener;
    int mSecondsRemaining;
    Bundle operationBundle;
    Ringtone ringtone;

    @Inject.Content public Button reject;
    @Inject.Content public TextView countDown, addressFromPreview, addressToPreview, userNamePreview
            , userPhonePreview, commentsPreview;
    @Inject.Content public LinearLayout addressFromPreviewLayout, addressToPreviewLayout
            , userNamePreviewLayout, userPhonePreviewLayout, commentsPreviewLayout, regularPreview
            , corporatePreview, accept;
    @Inject.Content public TextView acceptText;

    Runnable mTitleCounter = new Runnable() {
        @Override
        public void run() {
            // The first run comes right after prepare and moves 21 to 20. Each later run is a
            // second apart, so the listener gets onRejected about 20 seconds after prepare.
            if (--mSecondsRemaining > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                mSecondsRemaining = 0;
                if (mListener != null) {
                    mListener.onRejected();
                }
                dismiss();
            }

            String counter = Integer.toString(mSecondsRemaining);
            // Pads to two digits, e.g. 7 becomes "07".
            if (mSecondsRemaining < 10) {
                counter = "0" + mSecondsRemaining;
            }
            countDown.setText(counter);

        }
    };

    public TripDialog(Context context, Bundle operation, Ringtone ringtone) {
        super(context);
        // prepare replaces this bundle with the one it receives.
        this.operationBundle = operation;
        this.ringtone = ringtone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = getLayoutInflater().inflate(R.layout.trip_dialog, null);
        setContentView(v);
        Inject.into(this, getContext(), v);
        // Touching outside does not close the dialog; back is handled by onBackPressed instead.
        setCancelable(false);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        acceptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reject();
            }
        });
    }

    public void prepare(Listener listener, Bundle bundle) {
        this.operationBundle = bundle;
        mSecondsRemaining = 21;
        // Posting runs the counter's first tick on the handler, not inline.
        mHandler.post(mTitleCounter);
        mListener = listener;


        // Each row has its own try, so a failure in one field leaves the others to be filled in.
        // Blank or whitespace-only values leave the row at its layout visibility.
        try {
            String value = operationBundle.getString("placeFrom");

            if (value != null && !value.trim().equals("")){
                // Long values are cut to 50 characters plus "...", e.g. a 60-character address
                // shows its first 50 characters and then "...".
                if (value.length() > 50){
                    value = value.substring(0,50);
                    value = value + "...";
                }

                addressFromPreview.setText(value);
                addressFromPreviewLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        try {
            String value = operationBundle.getString("placeTo");

            if (value != null && !value.trim().equals("")){
                if (value.length() > 50){
                    value = value.substring(0,50);
                    value = value + "...";
                }

                addressToPreview.setText(value);
                addressToPreviewLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        try {
            String value = operationBundle.getString("userName");

            if (value != null && !value.trim().equals("")){
                if (value.length() > 50){
                    value = value.substring(0,50);
                    value = value + "...";
                }

                userNamePreview.setText(value);
                userNamePreviewLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        try {
            String value = operationBundle.getString("userPhone");

            if (value != null && !value.trim().equals("")){
                if (value.length() > 50){
                    value = value.substring(0,50);
                    value = value + "...";
                }

                userPhonePreview.setText(value);
                userPhonePreviewLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        try {
            String value = operationBundle.getString("comments");

            if (value != null && !value.trim().equals("")){
                // Comments get a 100-character limit instead of 50.
                if (value.length() > 100){
                    value = value.substring(0,100);
                    value = value + "...";
                }

                commentsPreview.setText(value);
                commentsPreviewLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        try {
            // A missing key reads as false, so the regular preview is shown.
            boolean value = operationBundle.getBoolean("isCC");

            if (value){
                corporatePreview.setVisibility(View.VISIBLE);
            }else{
                regularPreview.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }
    }

    private void accept() {
        Mint.logEvent("New operation accepted");
        mSecondsRemaining = 0;
        // The pending tick is removed before notifying, so the countdown cannot also report
        // onRejected later.
        mHandler.removeCallbacks(mTitleCounter);

        if (mListener != null) {
            mListener.onAccepted();
        }

        // Only the accept path stops the ringtone.
        ringtone.stop();

        dismiss();
    }

    private void reject() {
        Mint.logEvent("New operation rejected");
        mSecondsRemaining = 0;
        mHandler.removeCallbacks(mTitleCounter);

        if (mListener != null) {
            mListener.onRejected();
        }

        dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public void onBackPressed() {
        // Runs the reject button's click listener, which leads to reject().
        reject.performClick();
    }

    public interface Listener {
        public void onAccepted();

        public void onRejected();
    }
}
