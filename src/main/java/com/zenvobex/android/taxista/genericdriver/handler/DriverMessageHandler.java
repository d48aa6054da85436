/*
 * Receives server events over one shared WebSocket and hands each JSON text message to whichever
 * driver screen is current, or to that screen's controller. A screen registers itself through
 * setActivity, which also captures its controller. onOpen and onClose report connection changes to
 * both. onClose also logs the driver out for two close codes and starts the reconnect loop. A text
 * message is parsed in onTextMessage, mapped to an ACTIONS value by parseAction and routed in
 * dispatch, and acknowledge then sends a read receipt only when dispatch reports delivery.
 */
package com.zenvobex.android.taxista.genericdriver.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverMessageHandler extends WebSocketConnectionHandler {

    private static final String TAG = "MessageHandler";
    /**
     * Eagerly created shared handler returned by instance(); screens register on it so server
     * events reach whatever is on top.
     */
    private static DriverMessageHandler _instance = new DriverMessageHandler();
    /**
     * Static, so every handler shares one connection; isConnected and acknowledge both go through
     * it.
     */
    public static final WebSocketConnection mConnection = new WebSocketConnection();

    /**
     * Current screen. Every routed message and every connection callback goes through it, and null
     * means nothing can be delivered.
     */
    private DriverFragmentActivity mActivity = null;
    /**
     * Taken from the activity in setActivity and kept when the activity is cleared, so onOpen and
     * onClose can still notify it.
     */
    private DriverActivityController mController;
    /**
     * Delay in milliseconds between reconnect attempts.
     */
    public static final int RECONNECT_TIMER = 3000;
    /**
     * Non-null only while a retry loop is scheduled, and it doubles as the guard that keeps
     * reconnect from starting a second loop.
     */
    private Handler reconnectHandler;

    public static DriverMessageHandler instance() {
        return _instance;
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "Status: Connected to ");
        if (mController != null) {
            mController.onConnectionStatusUpdated();
        }

        // The controller has already been told. The activity calls sit in a try with an empty
        // catch, so a null or failing activity is skipped without affecting the socket callback.
        try {
            mActivity.onSocketConnectionOpened();
            mActivity.showConnectionStatusIcon(true);
        } catch (Exception e) {
        }
    }

    /**
     * Starts at most one retry loop. While reconnectHandler is set, further calls return without
     * scheduling anything.
     */
    public void reconnect() {

        if (reconnectHandler == null) {
            Log.d("Reconnecting", "Creating timer");
            // Bound to the main looper, so each attempt and the activity's connectSocket run on
            // the UI thread.
            reconnectHandler = new Handler(Looper.getMainLooper());

            // Retries the connection every RECONNECT_TIMER ms until connected, then stops itself
            Runnable reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) {
                        try {
                            Log.d("Reconnecting", "Trying to reconnect");
                            mActivity.connectSocket();
                        } catch (Exception e) {
                            Log.d("Reconnecting", "No connection");
                        }
                        // Rescheduled even after a thrown attempt, so a missing activity or a
                        // network failure only delays the next try.
                        reconnectHandler.postDelayed(this, RECONNECT_TIMER);
                    } else {
                        Log.d("Reconnecting", "Already connected");
                        if (reconnectHandler != null) {
                            reconnectHandler.removeCallbacks(this);
                            // Clearing the field ends this loop and lets a later reconnect call,
                            // for example from the next onClose, create a fresh one.
                            reconnectHandler = null;
                        }
                    }
                }
            };

            // The first attempt runs without delay, then every RECONNECT_TIMER, for example at 0,
            // 3000 and 6000 ms, until isConnected is true.
            reconnectHandler.post(reconnectRunnable);
        }

    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    @Override
    public void onTextMessage(String payload) {
        Log.d(TAG, "Message: " + payload);

        JSONObject message;
        String action;

        try {
            // A payload that is not JSON or has no action field is logged and dropped without a
            // receipt.
            message = new JSONObject(payload);
            action = message.getString("action");
        } catch (JSONException e) {
            Mint.logException(e);
            return;
        }

        // The read receipt goes out only after dispatch has delivered the message, so one that no
        // screen took, or whose dispatch threw, stays unread and the server sends it again. An
        // exception is logged here and never reaches the socket.
        try {
            if (dispatch(action, message)) {
                acknowledge(message);
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    private void acknowledge(JSONObject message) {
        String messageId;

        try {
            // Without a message_id there is nothing to acknowledge, so the message is only logged.
            messageId = message.getString("message_id");
        } catch (JSONException e) {
            Log.d(TAG, "Message without messageId: " + message.toString());
            return;
        }

        JsonObject receipt = new JsonObject();
        receipt.addProperty("message_id", messageId);
        receipt.addProperty("action", "messenger/ReadMessage");

        // The receipt goes out on the shared static connection, whichever activity is registered.
        mConnection.sendTextMessage(receipt.toString());
    }

    /**
     * Returns false when the message was not delivered, so it is not acknowledged.
     */
    private boolean dispatch(String action, JSONObject message) {
        // Logged before the activity check, so undelivered messages are recorded as events too.
        Mint.logEvent("WS recd. - " + action);

        // Returning false here leaves the message unread so the server sends it again once a live
        // screen is registered.
        if (mActivity == null || mActivity.isFinishing()) {
            Log.e(TAG, "Activity " + mActivity + " is null or finishing, can't deliver message");
            return false;
        }
        Log.d("ACTION >>>>>>>>", message.toString());
        // UNKNOWN and FINISH_QUEUE have no case and are silently ignored.
        switch (WebSocketAction.parseAction(action)) {
        /*
         * TRIP
		 */
            case NEW_TRIP:
                // Only the main screen shows trip offers; elsewhere the offer is left unread.
                if (!(mActivity instanceof MainActivity)) {
                    return false;
                }
                ((MainActivity) mActivity).showNewTrip(message);
                break;

            // The available-trips screen handles the assignment itself; on any other screen the
            // controller does.
            case ACCEPT_TRIP:
                Log.d("ACCEPT TRIP", message.toString());
                if (mActivity instanceof AvailableTripsActivity) {
                    ((AvailableTripsActivity) mActivity).onAssignTrip(message);

                } else {
                    mController.onAssignTrip(message);
                }
                break;

            case CANCEL_TRIP:
                // parseAction drops the prefix, so every cancel variant arrives here; the full
                // action string is what separates passenger or company cancels from the rest. Only
                // the trip screen ends the trip itself; other screens hand every cancel to their
                // controller.
                if (action.contains("passenger") || action.contains("company") || !(mActivity instanceof TripActivity)) {
                    mController.onCancelTripPassenger(message);
                } else {
                    ((TripActivity) mActivity).cancelTrip(message);
                }
                break;

            // Direct cast. On a screen that is not a TripActivity, the ClassCastException reaches
            // onTextMessage, is logged, and no receipt is sent. The same holds for the other
            // direct casts below, such as MainActivity for ANOTHER_DRIVER_ASSIGNED and PARKING.
            case IN_TRANSACTION_TRIP:
                ((TripActivity) mActivity).inTransactionTrip(message);
                break;

            case FINISH_TRIP:
                ((TripActivity) mActivity).finishTrip(message);
                break;

            case ANOTHER_DRIVER_ASSIGNED:
                ((MainActivity) mActivity).anotherDriverAssigned(message);
                break;

	        /*
             * USER
			 */
            case RING_USER:
                ((TripActivity) mActivity).ringUser(message);
                break;

            case HOLDING_USER:
                ((TripActivity) mActivity).holdingUser(message);
                break;

            // Handled by finishTrip, exactly like FINISH_TRIP.
            case SET_AMOUNT:
                ((TripActivity) mActivity).finishTrip(message);
                break;

            case PAYMENT_STARTED:
                mController.onPaymentStarted(message);
                break;

            case SEND_SMS:
                try {
                    // The full action string is checked, so any variant containing "driver" in
                    // lowercase is not shown. It is still acknowledged.
                    if (message.getString("action").contains("driver") == false) {
                        mController.showSms(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GET_OPERATION:
                mController.recoverOperation(message);
                break;

            case PARKING:
                ((MainActivity) mActivity).onParkingNotification(message);
                break;

            case RESET_AMOUNT:
                // Declared on the base screen type, so this works on any registered screen.
                mActivity.showSetAmount(message);
                break;

            case ALERT_NEW_AUDIO:
                mController.onMessagePlayAudio(message);
                break;

            case ALERT_NEW_AUDIO_BROADCAST:
                // Shares the handler of ALERT_NEW_AUDIO.
                mController.onMessagePlayAudio(message);
                break;

            case CREDIT_TRANSACTION_FINISHED:
                mController.onCreditTransactionFinished(message);
                break;

            case PING:
                mController.onPing(message);
                break;

            case NEW_OPERATIONS:
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).updateAvailableTripsBadgeBySocket(message);
                }
                break;

            case FARE_CALCULATOR:
                // A local try, so a failure here is only printed and the message is still
                // acknowledged.
                try {
                    if (mActivity instanceof TripActivity) {
                        ((TripActivity) mActivity).onFareCalculator(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case NEW_MESSAGE:

                if (mActivity instanceof ChatActivity) {
                    ((ChatActivity) (mActivity)).showMessage(message);

                } else {
                    try {
                        // On screens other than chat, only a short toast with sender_name appears.
                        // If that field is missing, the exception is printed and the message still
                        // counts as delivered.
                        Toast.makeText(mActivity, "Mensaje nuevo de " + message.getString("sender_name"), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                break;

            case ACCEPT_QUEUE:
                if (mActivity instanceof AvailableTripsActivity) {
                    // While the list is loading, the notice and refresh are skipped, but the
                    // message is still acknowledged.
                    if (!((AvailableTripsActivity) mActivity).statusLoading) {
                        ((AvailableTripsActivity) mActivity).showMessage(((AvailableTripsActivity) mActivity).getResources().getString(R.string.new_car_auction));
                        ((AvailableTripsActivity) mActivity).refreshInBackGround();
                    }
                }

                break;

            case ASSIGN_QUEUE:
                if (mActivity instanceof AvailableTripsActivity) {
                }
                break;

            case JOIN_TO_QUEUE:
                Log.d("JOIN TO QUEUE>>>>", message.toString());
                if (mActivity instanceof AvailableTripsActivity) {

                    // Only the available-trips screen shows this notice.
                    mActivity.showMessage(mActivity.getResources().getString(R.string.you_join_the_queue));
                }

                break;


        }
        // Every case that reaches this line returns true, including those that did nothing for the
        // current screen, such as NEW_OPERATIONS off the main screen or UNKNOWN. Those messages
        // are acknowledged and not resent.
        return true;
    }

    @Override
    public void onClose(int code, String reason) {

        if (mController != null) {
            mController.onConnectionStatusUpdated();
        }

        // Close code 3000 calls logout on the trip, main or profile screen. Other screens are left
        // alone.
        if (code == 3000) {
            if (mActivity != null && mActivity instanceof TripActivity) {
                ((TripActivity) mActivity).logout();

            } else if (mActivity != null && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).logout();

            } else if (mActivity != null && mActivity instanceof ProfileActivity) {
                ((ProfileActivity) mActivity).logout();

            }
        } else if (code == 3001) {
            // Close code 3001 calls logoutAttack on the trip and main screens, but plain logout on
            // the profile screen.
            if (mActivity != null && mActivity instanceof TripActivity) {
                ((TripActivity) mActivity).logoutAttack();

            } else if (mActivity != null && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).logoutAttack();

            } else if (mActivity != null && mActivity instanceof ProfileActivity) {
                ((ProfileActivity) mActivity).logout();

            }
        }

        try {
            // Java assertions are off unless enabled, so a null mActivity reaches the next call,
            // and the empty catch absorbs the resulting exception.
            assert mActivity != null;
            mActivity.onSocketConnectionClosed();
            mActivity.showConnectionStatusIcon(false);
        } catch (Exception e) {
        }

        // Runs for every close code, including the two logout codes above.
        reconnect();
    }

    /*
     * Getters & Setters
	 */
    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(DriverFragmentActivity activity) {
        mActivity = activity;

        // Passing null clears the screen but keeps the previous controller.
        if (activity != null) {
            mController = mActivity.getController();
        }

    }

    public static final class WebSocketAction {

        /**
         * Maps a raw action such as "service/CamelCase" to an enum value. Any string that does not
         * match a key gives UNKNOWN.
         */
        public static ACTIONS parseAction(String receivedAction) {
            // The lookup table is an anonymous HashMap built on each call.
            HashMap<String, ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>() {{
                put("NEW_TRIP", ACTIONS.NEW_TRIP);
                put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
                put("ANOTHER_DRIVER_ASSIGNED", ACTIONS.ANOTHER_DRIVER_ASSIGNED);
                put("RING_USER", ACTIONS.RING_USER);
                put("HOLDING_USER", ACTIONS.HOLDING_USER);
                put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);
                put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
                put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
                put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
                put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
                put("SEND_SMS", ACTIONS.SEND_SMS);
                put("GET_OPERATION", ACTIONS.GET_OPERATION);
                put("PARKING", ACTIONS.PARKING);
                put("RESET_AMOUNT", ACTIONS.RESET_AMOUNT);
                put("ALERT_NEW_AUDIO", ACTIONS.ALERT_NEW_AUDIO);
                put("ALERT_NEW_AUDIO_BROADCAST", ACTIONS.ALERT_NEW_AUDIO_BROADCAST);
                put("CREDIT_TRANSACTION_FINISHED", ACTIONS.CREDIT_TRANSACTION_FINISHED);
                put("FARE_CALCULATOR", ACTIONS.FARE_CALCULATOR);
                put("NEW_OPERATIONS", ACTIONS.NEW_OPERATIONS);
                put("PING", ACTIONS.PING);
                put("NEW_MESSAGE", ACTIONS.NEW_MESSAGE);

                put("ACCEPT_QUEUE", ACTIONS.ACCEPT_QUEUE);
                put("ASSIGN_QUEUE", ACTIONS.ASSIGN_QUEUE);
                put("FINISH_QUEUE", ACTIONS.FINISH_QUEUE);
                put("JOIN_TO_QUEUE", ACTIONS.JOIN_TO_QUEUE);

            }};
            // "service/CamelCase" -> "CAMEL_CASE"; without a prefix the whole action is converted
            String action;
            try {
                // Only the segment after the first slash is used: "trip/NewTrip" becomes
                // "NewTrip", then "New_Trip", then "NEW_TRIP". In "a/b/c", only "b" is used.
                action = receivedAction.split("/")[1];
                // The regex does not overlap its matches, so consecutive capitals split unevenly:
                // "SendSMS" becomes "SEND_SM_S", while "SendSms" becomes "SEND_SMS".
                action = action.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            } catch (Exception ex) {
                // With no slash, split gives one element, index 1 throws, and the whole string is
                // converted, so "NewTrip" also yields NEW_TRIP.
                action = receivedAction.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            }
            return (actionsAdapter.containsKey(action)) ? actionsAdapter.get(action) : ACTIONS.UNKNOWN;
        }

        /**
         * Each value except UNKNOWN has a map key with the same name in parseAction.
         */
        public enum ACTIONS {
            NEW_TRIP,
            ACCEPT_TRIP,
            ANOTHER_DRIVER_ASSIGNED,
            RING_USER,
            HOLDING_USER,
            IN_TRANSACTION_TRIP,
            FINISH_TRIP,
            CANCEL_TRIP,
            SET_AMOUNT,
            PAYMENT_STARTED,
            SEND_SMS,
            GET_OPERATION,
            PARKING,
            RESET_AMOUNT,
            ALERT_NEW_AUDIO,
            ALERT_NEW_AUDIO_BROADCAST,
            CREDIT_TRANSACTION_FINISHED,
            PING,
            FARE_CALCULATOR,
            NEW_OPERATIONS,
            UNKNOWN,

            NEW_MESSAGE,

            ACCEPT_QUEUE,
            FINISH_QUEUE,
            ASSIGN_QUEUE,
            JOIN_TO_QUEUE
        }
    }
}
