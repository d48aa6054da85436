/*
 * Runs the driver's main screen. onCreate holds a screen wake lock and starts PushLocationService.
 * The screen shows the free/busy button and the connection, GPS and parking indicators, and drives
 * the push-to-talk mic through a GestureDetector. A new trip enters through showNewTrip, which
 * fills operationBundle and opens a TripDialog through showDialog; the dialog's TripDialogListener
 * sends an accept over the socket, or keeps it in mPendingAccept until onSocketConnectionOpened.
 * While the menu exists and the activity is resumed, updateAvailableTripsBadge re-runs every 60 s
 * and counts trips whose ids are not in TripsAvailableSeen; socket messages feed the same badge
 * through updateAvailableTripsBadgeBySocket. finishSession disconnects, unregisters from
 * DriverMessageHandler, stops the location service and finishes the activity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.FullDriverState.DriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TripsAvailableSeen;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.sqlite.tracker.TrackDto;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.android.tools.Quick;
import me.android.tools.reflect.Async.Observer;
import me.android.tools.reflect.Inject;
import me.android.tools.reflect.Inject.Content;
import me.android.tools.reflect.Inject.Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DriverFragmentActivity implements OnInitListener {

    /**
     * True from onResume until onPause; showNewTrip reads it to decide whether the app must be
     * raised to the front before a trip dialog is shown.
     */
    public static boolean showing = false;
    /**
     * When this is true at a resume, onResume ends the session with finishSession(false), which
     * opens the finish screen, and then clears the flag.
     */
    public static boolean finishMain = false;

    @Content
    public ImageView connection_state;
    @Content
    public ImageView gps_state;
    @Content
    public ImageButton gps;
    @Content
    public ImageButton refresh;
    @Content
    public ImageView free;
    @Content
    public TextView free_busy_text;
    @Content
    public ImageButton help;
    @Content
    public TextView welcome;

    static final String WAKE_LOCK_TAG = "com.zenvobex.MainWakeLock";

    public MediaPlayer mediaPlayer;
    /**
     * Milliseconds a long-pressed mic stays in recording before the recording is sent without
     * waiting for the finger to lift.
     */
    private final static int STOP_RECORDING_DELAY = 10000;

    /**
     * Keeps the badge loop alive; updateAvailableTripsBadge checks it on every run, so clearing it
     * stops the loop at the next tick even if a runnable is still queued.
     */
    public boolean shouldUpdateAvailableTripsBadge;
    /**
     * Handler and Runnable from the most recent tick of the badge loop;
     * stopUpdatingAvailableTripsBadge needs both to remove the pending run.
     */
    public Handler shouldUpdateAvailableTripsBadgeHandler;
    public Runnable shouldUpdateAvailableTripsBadgeRunnable;
    /**
     * 60000 ms, so the badge is refreshed once a minute while polling is on.
     */
    private final static int UPDATE_AVAILABLE_TRIPS_BADGE_DELAY = 60000; // Millis

    /**
     * mController is assigned in onCreate, so this cast must not be used before that; the touch
     * and gesture callbacks only call it when an event arrives, which is later.
     */
    private MainActivityController getMainController() {
        return (MainActivityController) mController;
    }

    /**
     * Badge views found once in onCreateOptionsMenu; updateAvailableTripsBadgeBySocket writes to
     * counter, so it relies on the menu having been created.
     */
    View view;
    RelativeLayout badge;
    TextView counter;

    public GestureDetector myDetector;

    /**
     * Set only when a long press starts recording; the ACTION_UP handler and the 10 s timer each
     * send only while it is true and then clear it, so a recording is sent at most once per press.
     */
    private boolean mMicButtonisDown;
    /** Counts long presses, so a press's timer can tell whether a later press has begun. */
    private int mPressCount;

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism; TRIP is the only id handled
     * here, and any other id goes to the parent.
     */
    interface DIALOG {
        int TRIP = 1;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    PowerManager.WakeLock mWakeLock = null;

    /**
     * Receives the id of each trip that goes through rejectTrip while mTrip is set; this class
     * adds to it but never removes from it.
     */
    Set<Long> mTripBlacklist = Quick.set();

    @Content
    public RecordButton mic;
    private DriverTrip mTrip;
    /** A trip accepted while the socket was down; sent when it opens again. */
    private Long mPendingAccept;

    @Content
    public LinearLayout newService;
    TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the parent's
        // onCreate runs.
        goToSplashOnRestart = false;
        super.onCreate(savedInstanceState);

        finishMain = false;
        // Shows the Play Services error dialog when the services are unavailable; onCreate
        // continues either way.
        checkIfMapsIsOk();

        setContentView(R.layout.main);

        // The @Content fields are used right below and are assigned nowhere else in this class, so
        // this call must come after setContentView and before the first use of mic or
        // parkingNotification.
        Inject.into(this);

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // These flags turn the screen on when the lock is acquired and keep it bright afterwards.
        // The lock is held for the activity's whole life and released in onDestroy.
        mWakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
        mWakeLock.acquire();

        Intent intent = new Intent(this, PushLocationService.class);
        // finishSession stops this service again; starting it on every create delivers a new start
        // to a service that is already running instead of creating a second one.
        startService(intent);

        // Parking
        parkingNotification.setVisibility(View.GONE);

        // Broadcast
        myDetector = new GestureDetector(this, new MyGestureListener());

        // Every event reaches the gesture detector first, which separates tap, long press and
        // double tap; this listener itself only handles the release. Returning false leaves the
        // button's own touch handling in place.
        mic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                myDetector.onTouchEvent(event);
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // Only a press that reached onLongPress is sent; a short tap never sets the
                    // flag and is cancelled by onSingleTapConfirmed instead.
                    if (mMicButtonisDown) {
                        mic.setState(RecordButton.SENDING);
                        getMainController().onEndPressBroadcast();
                        mMicButtonisDown = false;
                    }
                    // The released look is restored on every ACTION_UP, whether or not a recording
                    // was sent.
                    mic.setBackground(getResources().getDrawable(R.drawable.mic_custom2));
                }
                return false;
            }
        });

        setRadioAvailability();

        // Created after the touch listener is attached; that order works because the listener
        // reaches the controller only when a touch arrives.
        mController = new MainActivityController(this);

        // Registers this instance for socket messages; finishSession clears it and onResume sets
        // it again.
        DriverMessageHandler.instance().setActivity(this);

        // changeState goes through updateState, which stores the state and may push a location;
        // the following call repaints with isFirstPull true, which only updates the button.
        changeState(DriverState.ONLINE);

        displayState(DriverState.ONLINE);

        sidebar = getSidebar();
    }


    @Content
    public TextView parkingName;
    @Content
    public TextView parkingPosition;
    @Content
    public LinearLayout parkingNotification;

    private boolean mIsInParking = false;

    private Sidebar sidebar;

    /**
     * No credentials, or credentials with digitalRadio false, both hide the mic; only digitalRadio
     * true leaves it as the layout has it.
     */
    private void setRadioAvailability() {
        if (dS.getCredentials() != null) {
            if (!dS.getCredentials().digitalRadio) {
                mic.setVisibility(View.GONE);
            }
        } else {
            mic.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false after showing Google's error dialog for the given status, true when Play
     * Services reports SUCCESS.
     */
    public boolean checkIfMapsIsOk() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 1122;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Builds the badge's action view and keeps badge and counter in fields; the counter starts
     * hidden until the first count arrives. Polling is started here because onResume starts it
     * only when availableTripsBadge is already set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Actionbar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        actionbar = menu;
        actionbar.findItem(R.id.actionbar_about).setVisible(true);

        // AvailableTrips
        availableTripsBadge = actionbar.findItem(R.id.available_trips_badge);
        MenuItemCompat.setActionView(availableTripsBadge, R.layout.available_trips_action_bar_badge);
        view = MenuItemCompat.getActionView(availableTripsBadge);
        badge = (RelativeLayout) view.findViewById(R.id.available_trips_badge);
        badge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAvailableTrips();
            }
        });

        counter = (TextView) badge.findViewById(R.id.available_trips_badge_counter);

        availableTripsBadge.setVisible(true);
        badge.setVisibility(View.VISIBLE);
        counter.setVisibility(View.GONE);

        // The parent's menu setup runs after this class's items are prepared, and its result is
        // returned unchanged.
        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        startUpdatingAvailableTripsBadge();

        return res;
    }

    /**
     * Only credentials with hasDriverDispatcherFunction enable polling. The flag check makes
     * repeated calls from onResume and onCreateOptionsMenu start at most one loop. Any exception
     * is only printed.
     */
    public void startUpdatingAvailableTripsBadge() {
        try {
            if (dS.getCredentials().hasDriverDispatcherFunction) {
                availableTripsBadge.setVisible(true);

                if (!shouldUpdateAvailableTripsBadge) {
                    shouldUpdateAvailableTripsBadge = true;
                    updateAvailableTripsBadge();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause. The flag is cleared first; the loop makes a new Handler on each tick,
     * so only the last posted pair is known here, and the flag check inside
     * updateAvailableTripsBadge catches any other run.
     */
    public void stopUpdatingAvailableTripsBadge() {
        try {
            shouldUpdateAvailableTripsBadge = false;
            if (shouldUpdateAvailableTripsBadgeHandler != null) {
                shouldUpdateAvailableTripsBadgeHandler.removeCallbacks(shouldUpdateAvailableTripsBadgeRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "operations" as a comma-separated id string. Example: "12,15,20" with 15 already in
     * TripsAvailableSeen.TripRegular gives listedCount 3 and newCount 2, so the counter shows 3,
     * the sound plays and the newService banner appears. When no trip has been seen yet, every
     * listed id counts as new. A missing key hides both counter and banner.
     */
    public void updateAvailableTripsBadgeBySocket(JSONObject message) {
        boolean businessDispatcher = dS.getCredentials().hasDriverDispatcherFunction;

        try {
            if (businessDispatcher) {

                String operations = message.getString("operations");
                String[] splittedOperations = operations.split(",");

                int newCount = 0;
                int listedCount = splittedOperations.length;

                // "".split(",") returns one empty element, so without this an empty string would
                // count as one trip.
                if (splittedOperations[0].equals("")) {
                    listedCount = 0;
                }

                if (listedCount != 0) {
                    if (TripsAvailableSeen.getCountTripsRegular() == 0) {
                        newCount = newCount + listedCount;
                    } else {
                        // Each listed id is scanned against every seen id; the inner loop does not
                        // break, so the cost is listed ids times seen ids.
                        for (int i = 0; i < listedCount; i++) {
                            int idTripRegular = Integer.valueOf(splittedOperations[i]);
                            boolean exists = false;
                            //Comparamos con los ID de los viajes vistos
                            for (int n = 0; n < TripsAvailableSeen.TripRegular.length; n++) {
                                if (idTripRegular == TripsAvailableSeen.TripRegular[n]) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                newCount++;
                            }
                        }
                    }
                }

                // newCount only decides whether the sound and banner appear; the counter shows
                // listedCount.
                if (newCount >= 100) {
                    newCount = 99;
                }
                if (listedCount >= 1) {
                    counter.setText(String.valueOf(listedCount));
                    counter.setVisibility(View.VISIBLE);
                } else {
                    counter.setVisibility(View.GONE);
                }
                // The banner and its click listener are set on every call that finds an unseen
                // trip; a click opens the available-trips list, as the badge does.
                if (newCount >= 1) {
                    playNewAvailableTripSoundNotification();
                    newService.setVisibility(View.VISIBLE);
                    newService.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showAvailableTrips();
                        }
                    });

                } else
                    newService.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            counter.setVisibility(View.GONE);
            newService.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * One tick of the poll loop. It looks up the badge views again from the action view, asks
     * getPendingOperationsTotal for the pending trips, and in the finally block always posts
     * itself again after 60 s, so a thrown exception does not end the loop; only
     * shouldUpdateAvailableTripsBadge does.
     */
    public void updateAvailableTripsBadge() {
        if (shouldUpdateAvailableTripsBadge) {
            try {
                View view = MenuItemCompat.getActionView(availableTripsBadge);
                RelativeLayout badge = (RelativeLayout) view.findViewById(R.id.available_trips_badge);
                final TextView counter = (TextView) badge.findViewById(R.id.available_trips_badge_counter);

                badge.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAvailableTrips();
                    }
                });

                dS.getPendingOperationsTotal(new Observer<JSONObject>() {

                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // Both "operations" and "delay_operations" must be arrays or the
                            // counter is hidden; only regular trips count toward the badge, while
                            // delayed ones appear only in the log total. Example: operations
                            // [5,7,9] with seen ids [5] gives newCount 2 and counter text "3".
                            JSONArray regularOperations = result.getJSONArray("operations");
                            JSONArray delayedOperations = result.getJSONArray("delay_operations");
                            int regularCount = regularOperations.length();
                            int delayedCount = delayedOperations.length();
                            int allCount = regularCount + delayedCount;

                            Log.d("TOTAL ----- >>", " TRIPS " + allCount);

                            int newCount = 0;
                            int countRegular = 0;

                            if (regularCount != 0) {
                                if (TripsAvailableSeen.getCountTripsRegular() == 0) {
                                    newCount += regularCount;
                                } else {
                                    for (int i = 0; i < regularOperations.length(); i++) {
                                        int idTripRegular = regularOperations.getInt(i);
                                        boolean exists = false;
                                        //Comparamos con los ID de los viajes vistos
                                        for (int n = 0; n < TripsAvailableSeen.TripRegular.length; n++) {
                                            if (idTripRegular == TripsAvailableSeen.TripRegular[n]) {
                                                exists = true;
                                            }
                                        }
                                        if (!exists) {
                                            countRegular++;
                                        }
                                    }
                                    newCount += countRegular;
                                }
                            }
                            // The counter text is the regular total, replaced by "99" only when
                            // the unseen count reaches 100.
                            String text = Integer.toString(regularCount);
                            if (newCount >= 100) {
                                text = "99";
                            }
                            if (regularCount >= 1) {
                                counter.setVisibility(View.VISIBLE);
                                counter.setText(text);
                            } else {
                                counter.setVisibility(View.GONE);
                            }
                            if (newCount >= 1) {
                                playNewAvailableTripSoundNotification();
                                newService.setVisibility(View.VISIBLE);
                                newService.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        showAvailableTrips();
                                    }
                                });

                            } else
                                newService.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            counter.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                    // A failed request changes nothing; the badge keeps its last value and the
                    // next tick asks again.
                    @Override
                    public void onError(Throwable exception) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                shouldUpdateAvailableTripsBadgeRunnable = new Runnable() {

                    @Override
                    public void run() {
                        updateAvailableTripsBadge();
                    }
                };
                // Handler() binds to the calling thread's looper; the first call comes from the UI
                // thread and each later run is posted back to that looper, so the views are always
                // touched on the UI thread.
                shouldUpdateAvailableTripsBadgeHandler = new Handler();

                shouldUpdateAvailableTripsBadgeHandler.postDelayed(shouldUpdateAvailableTripsBadgeRunnable, UPDATE_AVAILABLE_TRIPS_BADGE_DELAY);
            }
        }
    }

    //  funciones para el nuevo servicio disponible

    public void showAvailableTrips() {
        Intent intent = new Intent(MainActivity.this, AvailableTripsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onInit(int status) {
    }

    /**
     * stop comes before shutdown; both are skipped while tts is null.
     */
    private void shutdownTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Ends the driver session. A disconnect failure is logged and does not stop the remaining
     * steps. isSleep true (back button) just closes; false (logout, or onResume with finishMain)
     * first opens FinishDriverActivity with CLEAR_TOP. In every case PushLocationService is
     * stopped and the activity finishes.
     */
    public void finishSession(boolean isSleep) {
        try {
            DriverMessageHandler.mConnection.disconnect();
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        DriverMessageHandler.instance().setActivity(null);

        if (!isSleep) {
            Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        stopService(new Intent(this, PushLocationService.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With finishMain true this calls finishSession(!true), i.e. finishSession(false), so the
        // finish screen opens and nothing else in onResume runs.
        if (finishMain) {
            finishSession(!finishMain);
            finishMain = false;
        } else {
            DriverMessageHandler.instance().setActivity(this);
            showing = true;

            // The state is forced to ONLINE on every resume, whatever it was when the activity was
            // paused.
            dS.setState(DriverState.ONLINE);
            displayState(dS.getState());

            // Name parts are joined only when non-null: a first name alone is shown as it is,
            // while a last name alone gets a leading space.
            String completeName = "";
            if (dS.getCredentials().getFirstName() != null) {
                completeName = completeName + dS.getCredentials().getFirstName();
            }
            if (dS.getCredentials().getLastName() != null) {
                completeName = completeName + " " + dS.getCredentials().getLastName();
            }
            String welcomeMessage = getString(R.string.welcome) + ", " + completeName;
            welcome.setText(welcomeMessage);

            // The badge item exists only after onCreateOptionsMenu has run; before that, the menu
            // callback starts the loop itself.
            if (availableTripsBadge != null) {
                startUpdatingAvailableTripsBadge();
            }

            newService.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With showing false, a trip arriving while paused makes showNewTrip raise the app to the
        // front.
        showing = false;

        stopUpdatingAvailableTripsBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the lock acquired in onCreate, shuts down text-to-speech and removes this
        // activity as a location listener, after the controller's own cleanup.
        getMainController().onDestroy();

        // Released on every destroy: an instance created again acquires its own.
        mWakeLock.release();

        shutdownTts();

        DriverApplication.getInstance().removeLocationListener(this);
    }

    @Override
    public void onBackPressed() {
        // An open sidebar is closed first; only with it hidden does back ask for confirmation, and
        // which == 1 ends the session with isSleep true, so no finish screen is shown.
        if (sidebar.isVisible()) {
            sidebar.hide();
        } else {
            String message = getString(R.string.on_back_pressed_message);
            String accept = getString(R.string.on_back_pressed_message_yes);
            String cancel = getString(R.string.on_back_pressed_message_cancel);
            showChoice(message, accept, cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                finishSession(true);
                            }
                        }
                    });
        }
    }

    /**
     * Wraps the state in a FullDriverState and passes that object's state on to updateState.
     */
    private void changeState(DriverState state) {
        FullDriverState fullState = new FullDriverState(state);
        updateState(fullState.state);
    }

    void updateState(DriverState state) {
        dS.setState(state);
        displayState(state, false);
    }

    protected void displayState(DriverState state) {
        displayState(state, true);
    }

    /**
     * ONLINE paints the free button; any other state paints busy. When isFirstPull is false and
     * the socket is connected, the location is pushed with coordinates if one is known and without
     * them otherwise; while disconnected only the button changes. Every exception is logged to
     * Mint.
     */
    protected void displayState(DriverState state, boolean isFirstPull) {
        try {
            if (state == DriverState.ONLINE) {
                free.setImageDrawable(getResources().getDrawable(R.drawable.free_button));
                free_busy_text.setText(getString(R.string.free));
            } else {
                free.setImageDrawable(getResources().getDrawable(R.drawable.busy_button));
                free_busy_text.setText(getString(R.string.busy));
            }

            if (!isFirstPull) {
                if (DriverMessageHandler.mConnection.isConnected()) {

                    Location location = DriverApplication.getInstance().getLocation();

                    if (location != null) {
                        try {
                            DriverSocketMessageSender.getInstance(dS).pushLocation(location.getLatitude(), location.getLongitude(), false);
                        } catch (Exception e) {
                            Mint.logException(e);
                        }
                    } else {
                        DriverSocketMessageSender.getInstance(dS).pushLocation(false);
                    }
                }
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    /**
     * Writes one line per TrackDto as creationDate,latitude,longitude to a file in external
     * storage and returns it, or null on any failure; an empty list gives an empty file.
     */
    public File writeStringAsFile(String fileName, List<TrackDto> pending) {
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            // A FileWriter without the append flag replaces whatever the file held before.
            FileWriter fstream = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(fstream);
            try {
                for (TrackDto dto : pending) {
                    out.write(dto.getCreationDate() + "," + dto.getLatitude() + "," + dto.getLongitude());
                    out.write("\n");
                }
            } finally {
                out.close();
            }

        } catch (Exception e) {
            Mint.logException(e);
            file = null;
        }

        return file;
    }

    @Listener
    public void help_OnClick(View v) {
    }

    @Listener
    public void refresh_OnClick(View v) {
    }

    @Listener
    public void gps_OnClick(View v) {
        // Only this listener does work; help_OnClick and refresh_OnClick are empty.
        getMainController().onPositionRequested();
    }

    /**
     * Builds a multi-line message from the app version, the device id, the address, the position
     * and the satellite count; a NameNotFoundException is logged and no toast appears.
     */
    public void showGPSStatus(String address, LatLng position, int satellites) {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = tManager.getDeviceId();
            String message = "Version: " + pInfo.versionName + "\n";
            message += "\n" + "S/N: " + uuid;
            message += "\n\n" + getString(R.string.address) + ": " + address;
            message += "\n\n" + getString(R.string.location) + ": " + position.toString();
            message += "\n\n" + getString(R.string.satellites_detected) + ": " + satellites;
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        } catch (NameNotFoundException e) {
            Mint.logException(e);
        }
    }

    /**
     * Replaced on each trip by displayTrip and read in onCreateDialog and onPrepareDialog, so the
     * dialog always shows the latest trip's fields.
     */
    private Bundle operationBundle = new Bundle();

    /**
     * Keeps the trip in mTrip for rejectTrip and copies into the bundle only the fields the
     * credentials allow to preview, each one behind its own flag.
     */
    private void displayTrip(JSONObject operation) {

        operationBundle = new Bundle();
        mTrip = new DriverTrip(operation);
        dS.restoreSession();

        try {
            Log.d("NEW TRIP", operation.toString());
            // opId goes in first because onPrepareDialog reads it back to build the listener.
            operationBundle.putLong("opId", operation.getLong("id"));

            if (dS.getCredentials().previewAddressFrom) {
                JSONObject placeFrom = operation.getJSONObject("placeFrom");
                String street = placeFrom.getString("street");
                street += " " + placeFrom.getString("streetNumber");
                operationBundle.putString("placeFrom", street);
            }

            if (dS.getCredentials().previewAddressTo) {
                JSONObject placeTo = operation.getJSONObject("placeTo");
                String street = placeTo.getString("street");
                street += " " + placeTo.getString("streetNumber");
                operationBundle.putString("placeTo", street);
            }

            if (dS.getCredentials().previewComment) {
                operationBundle.putString("comments", operation.getString("comments"));
            }

            JSONObject user = operation.getJSONObject("user");

            if (dS.getCredentials().previewUserName) {
                operationBundle.putString("userName", user.getString("firstName") + " " + user.getString("lastName"));
            }

            if (dS.getCredentials().previewUserPhone) {
                operationBundle.putString("userPhone", user.getString("phone"));
            }

            if (dS.getCredentials().previewCorporate) {
                operationBundle.putBoolean("isCC", Boolean.valueOf(user.getString("isCC")));
            }

        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

        showDialog(DIALOG.TRIP, operationBundle);
    }

    /**
     * Runs only when no TRIP dialog exists; removeDialog in onDismiss ensures each trip builds a
     * fresh TripDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG.TRIP:
                dialog = new TripDialog(this, operationBundle, mTripPendingAlarm);
                dialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        rejectTrip(); // se rechaza el viaje si el dialog fue cancelado, por ejemplo, si se aprieta el boton back
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True from onPrepareDialog until the trip is accepted or rejected; showNewTrip drops any trip
     * that arrives meanwhile.
     */
    public static boolean displayingTrip;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
            case DIALOG.TRIP:
                long opId = args.getLong("opId");
                TripDialogListener listener = new TripDialogListener(opId);
                dialog.setOnDismissListener(listener);
                ((TripDialog) dialog).prepare(listener, operationBundle);
                displayingTrip = true;
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    @Listener
    public void free_OnClick(View v) {
        // Toggles between ONLINE and OFFLINE; any state other than ONLINE switches to ONLINE.
        if (dS.getState() == DriverState.ONLINE) {
            changeState(DriverState.OFFLINE);
        } else {
            changeState(DriverState.ONLINE);
        }
    }

    /**
     * One instance per shown trip; accept sends the id captured when the dialog was prepared, not
     * whatever mTrip holds later.
     */
    class TripDialogListener implements TripDialog.Listener, OnDismissListener {

        private long mOpId;

        public TripDialogListener(long opId) {
            mOpId = opId;
        }

        /**
         * Dismissal runs the rejection path and then removeDialog, so the next
         * showDialog(DIALOG.TRIP) goes through onCreateDialog again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {

            onRejected();
            removeDialog(DIALOG.TRIP);
        }

        @Override
        public void onRejected() {
            displayingTrip = false;
            rejectTrip();
        }

        @Override
        public void onAccepted() {
            displayingTrip = false;
            dS.restoreSession();
            // Accept is sent only over a live socket; when disconnected it waits for the socket
            // that this reconnect opens.
            if (DriverMessageHandler.mConnection.isConnected()) {
                DriverSocketMessageSender.getInstance(dS).acceptTrip(mOpId);
            } else {
                mPendingAccept = mOpId;
                connectSocket();
            }
        }
    }

    /**
     * The trip's id goes into mTripBlacklist, mTrip is cleared and the pending-trip alarm stops;
     * with mTrip already null only the clearing and the alarm stop happen.
     */
    private void rejectTrip() {
        if (mTrip != null) {
            mTripBlacklist.add(mTrip.id);
        }
        mTrip = null;
        mTripPendingAlarm.stop();
    }

    /**
     * Example: a trip arriving while the activity is paused and no trip dialog is open raises the
     * app, opens the dialog and starts both the sound and the pending alarm; a trip arriving while
     * a dialog is open is dropped, not queued.
     */
    public void showNewTrip(JSONObject respObject) {
        Mint.logEvent("New operation displayed");
        try {
            JSONObject operation = respObject.getJSONObject("operation");
            if (operation != null) {
                if (!displayingTrip) {
                    if (!showing) {
                        setAppToHighPriority();
                        maximizeApp();
                    }
                    displayTrip(operation);
                    playNewTripSoundNotification();
                    mTripPendingAlarm.play();
                }

            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    private void playNewTripSoundNotification() {

        // Any earlier player is stopped and released first, so the field holds at most one live
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = MediaPlayer.create(this, R.raw.new_trip);
        mediaPlayer.start();

        MediaPlayer extraPlayer = MediaPlayer.create(this, R.raw.new_trip);
        playAndRelease(R.raw.new_trip, extraPlayer);
    }

    private void playNewAvailableTripSoundNotification() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.game_sound_correct);
            mediaPlayer.start();


            MediaPlayer extraPlayer = MediaPlayer.create(MainActivity.this, R.raw.game_sound_correct);
            playAndRelease(R.raw.game_sound_correct, extraPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the current trip and its alarm before telling the driver someone else took it.
     */
    public void anotherDriverAssigned(JSONObject respObject) {
        rejectTrip();
        showInfo(getString(R.string.socket_driver_another_driver_assigned));
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        Location location = DriverApplication.getInstance().getLocation();
        TrackDto dto = new TrackDto();
        if (location != null) {
            dto.setLatitude(String.valueOf(location.getLatitude()));
            dto.setLongitude(String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void logout() {
        // The alert check keeps repeated logout requests from stacking dialogs; confirming ends
        // the session with the finish screen.
        if (!isShowingAlert()) {
            showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Mint.logEvent("Logout");
                            finishSession(false);
                        }
                    });
        }
    }

    public void logoutAttack() {
        // Same flow as logout with its own title and message, also ending with
        // finishSession(false).
        if (!isShowingAlert()) {
            showInfo(getString(R.string.driver_attack_detected_title),
                    getString(R.string.driver_attack_detected_message),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finishSession(false);
                        }
                    });
        }
    }

    //Parking

    public void onParkingNotification(JSONObject respObject) {
        // A positive queue_position means the driver is in the parking queue; zero or less means
        // they left. A JSON error leaves position 0 and the name empty, so it takes the leaving
        // path.
        int parkingPosition = 0;
        String parkingName = "";

        try {
            parkingPosition = respObject.getInt("queue_position");
            parkingName = respObject.getString("name");
        } catch (JSONException exception) {
            Mint.logException(exception);
        }

        // Names over 25 characters are cut to 22 plus "...", 25 in total; a 30-character name
        // keeps its first 22.
        if (parkingName.length() > 25) {
            parkingName = parkingName.substring(0, 22) + "...";
        }

        if (parkingPosition > 0)
            onEnterParking(parkingPosition, parkingName);
        else
            onExitParking(parkingName);
    }

    private void onEnterParking(int position, String name) {
        // The banner stays visible, without any timer, until a later notification takes the
        // leaving path.
        mIsInParking = true;

        parkingName.setText(name);
        parkingPosition.setText(Integer.toString(position));
        parkingNotification.setVisibility(View.VISIBLE);
    }

    private void onExitParking(String name) {
        // Shows "--" for the position, then hides the banner after 2 s.
        mIsInParking = false;

        parkingName.setText(name);
        parkingPosition.setText("--");
        parkingNotification.setVisibility(View.VISIBLE);

        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        Runnable closeNotification = new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked when the task runs, so entering a parking within those 2 s keeps the
                    // banner up.
                    if (!mIsInParking) {
                        parkingNotification.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Mint.logException(e);
                    e.printStackTrace();
                }
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The delayed task runs on the worker's thread, but views must change on the UI
                // thread.
                runOnUiThread(closeNotification);
            }
        };

        worker.schedule(task, 2, TimeUnit.SECONDS);
        // The scheduled task still runs; the worker's thread ends after it.
        worker.shutdown();
    }

    // Broadcast

    public void disableBroadcast() {
        // Posted to the UI thread so callers on any thread can use it; enableBroadcast below does
        // the same.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mic.setEnabled(false);
            }
        });
    }

    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mic.setEnabled(true);
            }
        });
    }

    /**
     * Receives every event of the mic from its touch listener and maps tap to cancel, long press
     * to recording and double tap to trip creation.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            e.getAction();
            // true is the detector's result for the down event; the mic's touch listener returns
            // false regardless.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int action = e.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: // a quick tap is confirmed with its down event
                case MotionEvent.ACTION_UP:
                    mic.setState(RecordButton.NORMAL);
                    getMainController().onCancelBroadcast();
                    break;
            }

            return true;
        }

        /**
         * Starts recording and arms the 10 s auto-send. Example: a press at 0 s released at 3 s,
         * then a second press at 5 s; the first timer fires at 10 s with press 1 but mPressCount 2
         * and does nothing, and the second press's timer at 15 s sends only if that finger is
         * still down.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            int action = e.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    mic.setBackground(getResources().getDrawable(R.drawable.mic_custom));
                    Mint.logEvent("Radio recording");
                    mic.setState(RecordButton.RECORDING);
                    mMicButtonisDown = true;
                    getMainController().onStartPressBroadcast();

                    // Sends automatically after 10 s if the finger is still down; a timer only
                    // ends the press that posted it.
                    final int press = ++mPressCount;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mMicButtonisDown && press == mPressCount) {
                                mic.setState(RecordButton.SENDING);
                                getMainController().onEndPressBroadcast();
                                mMicButtonisDown = false;
                            }
                        }
                    }, STOP_RECORDING_DELAY);//10000ms
            }
        }

        //Sobreescribimos el metodo onDoubleTapEvent
        @Override
        public boolean onDoubleTapEvent(android.view.MotionEvent e) {
            // On the second tap's release, drivers with the dispatcher function open
            // CreateTripActivity; for others it does nothing.
            int action = e.getAction();

            switch (action) {
                case MotionEvent.ACTION_UP:
                    if (dS.getCredentials().hasDriverDispatcherFunction) {
                        Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
                        startActivity(intent);
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Image level 1 means connected and 0 disconnected; errors while setting it are logged.
     */
    public void showConnectionStatus(boolean isConnected) {
        showConnectionStatusIcon(isConnected);
        try {
            if (isConnected) {
                connection_state.setImageLevel(1);
            } else {
                connection_state.setImageLevel(0);
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    public void showGPSAccuracy(float accuracy) {
        // Strictly below 100 counts as good: 99.5 gives level 1, exactly 100 gives level 0.
        boolean isGoodAccuracy = accuracy < 100;
        showGpsStatusIcon(isGoodAccuracy);
        if (isGoodAccuracy) {
            gps_state.setImageLevel(1);
        } else {
            gps_state.setImageLevel(0);
        }
    }

    @Override
    public void onSocketConnectionOpened() {
        super.onSocketConnectionOpened();
        // The one-argument form repaints with isFirstPull true, so no location is pushed here. A
        // held accept is sent once and then cleared, so a later reconnect cannot repeat it.
        displayState(dS.getState());
        if (mPendingAccept != null) {
            DriverSocketMessageSender.getInstance(dS).acceptTrip(mPendingAccept);
            mPendingAccept = null;
        }
    }
}
