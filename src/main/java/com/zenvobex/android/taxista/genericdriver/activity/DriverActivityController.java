/*
 * Turns socket messages into changes on the bound DriverFragmentActivity and into acknowledgements
 * sent through DriverSocketMessageSender, which uses the view's DriverService. Messages that carry
 * a trip, an assignment or a recovered operation, go through openTrip, which builds a DriverTrip
 * and navigates only when it parsed. A message missing a required field is logged to Mint and
 * dropped. The status icons read shared state: DriverMessageHandler's static connection and
 * DriverApplication's last location.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Location;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.socket.PlayAudioMessageParser;
import com.zenvobex.android.taxista.genericdriver.socket.Sender;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screen controllers: reacts to the socket messages DriverMessageHandler hands on.
 */
public class DriverActivityController {

    /**
     * Every screen call and every DriverService lookup goes through this view.
     */
    public DriverFragmentActivity mView;

    public DriverActivityController(DriverFragmentActivity view) {
        mView = view;
    }

    public String getString(int resId) {
        return mView.getString(resId);
    }

    public void onConnectionStatusUpdated() {
        mView.showConnectionStatusIcon(DriverMessageHandler.mConnection.isConnected());
    }

    public void onGPSAccuracyUpdate() {
        Location location = DriverApplication.getInstance().getLocation();
        // Location accuracy is in metres. A fix of 35 m shows a good GPS icon, while 150 m or no
        // fix at all shows a bad one.
        mView.showGpsStatusIcon(location != null && location.getAccuracy() < 100);
    }

    public void onAssignTrip(JSONObject message) {
        try {
            // A message without "operation" is logged and opens nothing.
            openTrip(message.getJSONObject("operation"));
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    /**
     * Opens the trip screen for an operation; one that fails to parse (id 0) opens nothing.
     */
    private void openTrip(JSONObject operation) {
        DriverTrip trip = new DriverTrip(operation);
        if (trip.id != 0) {
            mView.goToTrip(trip.toBundle());
        }
    }

    public void onCancelTripPassenger(JSONObject message) {
        // Only an alert is shown. The content of the message is not used.
        mView.showInfo(getString(R.string.in_transaction_alert), getString(R.string.in_transaction_alert_text));
    }

    public void onPaymentStarted(JSONObject message) {
        try {
            // payment_method is required. The acknowledgement is sent only after the screen shows
            // the payment, and its token, opid and payment_id are "" when absent.
            mView.showPaymentStarted(message.getString("payment_method"));
            DriverSocketMessageSender.getInstance(mView.getDS()).ackPaymentMethodReceived(
                    message.optString("token"), message.optString("opid"), message.optString("payment_id"));
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    /**
     * Operator texts keep their sender; a passenger text goes without one, so the trip screen
     * offers a reply.
     */
    public void showSms(JSONObject message) {
        try {
            // A missing "message" or "action" throws, and then nothing is shown.
            String text = message.getString("message");
            if (message.getString("action").contains("passenger")) {
                mView.showSms(text, null);
            } else {
                mView.showSms(text, message.optString("sender_name", ""));
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    /**
     * Answer to getOperation: an operation still in progress reopens its trip, unless the trip
     * screen is already showing it.
     */
    public void recoverOperation(JSONObject message) {
        JSONObject operation = message.optJSONObject("operation");
        if (operation == null || mView instanceof TripActivity) {
            return;
        }
        String status = operation.optString("status");
        // The prefix test accepts any status beginning with INTRANSACTION. Every other status
        // leaves the current screen as it is.
        if (status.equals("ASSIGNEDTAXI") || status.equals("HOLDINGUSER") || status.startsWith("INTRANSACTION")) {
            openTrip(operation);
        }
    }

    public void onMessagePlayAudio(JSONObject message) {
        PlayAudioMessageParser parser = new PlayAudioMessageParser();
        String filename = parser.parseFilename(message);
        Sender sender = parser.parseSender(message);
        String data = parser.parseData(message);
        // A message with any part missing is dropped without an acknowledgement.
        if (filename == null || sender == null || data == null) {
            return;
        }
        Credentials cred = mView.getDS().getCredentials();
        DriverApplication.getInstance().getVoiceMessagesController().onReceiveMessage(filename, sender, data, cred);
        // The acknowledgement follows the hand-off to the voice messages controller and carries
        // the signed-in driver's id.
        DriverSocketMessageSender.getInstance(mView.getDS()).ackAudioReceived(filename, cred.getId());
    }

    public void onCreditTransactionFinished(JSONObject message) {
        try {
            // Both fields are required. If either is missing, nothing is shown.
            mView.showCreditTransactionFinished(message.getString("transaction_status"), message.getString("amount"));
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    public void onPing(JSONObject message) {
        // Replies with the ping's token, or "" when the ping has none.
        DriverSocketMessageSender.getInstance(mView.getDS()).pong(message.optString("token"));
    }
}
