/*
 * Links MainActivity to the push-to-talk radio, the device location and incoming trip assignments.
 * The constructor builds a RadioController from a SpeechRecorder, a player and the
 * application-wide RadioStateMachine and play queue. It then registers itself as an observer of
 * that machine and as a location listener, and onDestroy removes both registrations. Broadcast
 * presses start, upload or cancel a recording and set the mic button's state, while state machine
 * updates enable or disable broadcasting. Location events refresh the GPS accuracy display,
 * onPositionRequested geocodes the current fix, and onAssignTrip turns an assignment message into
 * the trip screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;
import com.technorides.common.activity.ButtonBrodcastController;
import com.technorides.common.audio.AudioBroadcaster;
import com.technorides.common.audio.AudioPlayerWithCallback;
import com.technorides.common.audio.RadioController;
import com.technorides.common.audio.RadioStateMachine;
import com.technorides.common.audio.SpeechRecorder;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityController extends DriverActivityController
        implements ButtonBrodcastController, Observer, LocationEventListener {

    private RadioController mRadioController;
    private Driver mDriver;
    private DriverApplication mApp = DriverApplication.getInstance();
    private Geocoder mGeocoder;

    public MainActivityController(DriverFragmentActivity activity) {
        super(activity);

        // Stays plain "driver" when reading the credentials throws, because any exception here is
        // swallowed.
        String driverId = "driver";
        try {
            driverId += getView().getDS().getCredentials().getId();
        } catch (Exception e) { }
        SpeechRecorder recorder = new SpeechRecorder(mView, driverId);
        AudioPlayerWithCallback player = new AudioPlayerWithCallback(mView);
        mRadioController = new RadioController(mApp.getRadioStateMachine(),
                recorder, player, mApp.getPlayQueue());
        // The shared state machine is pointed at this new controller and reports its state changes
        // to update().
        mApp.getRadioStateMachine().setController(mRadioController);
        mApp.getRadioStateMachine().addObserver(this);
        mDriver = new Driver(mRadioController);

        getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
        // The Geocoder uses the locale of the view's current configuration, so addresses come back
        // in that locale.
        mGeocoder = new Geocoder(mView, mView.getResources().getConfiguration().locale);

        mApp.addLocationListener(this);
    }

    /**
     * The cast assumes that the view passed to the constructor is a MainActivity; any other
     * DriverFragmentActivity fails with ClassCastException on first use.
     */
    private MainActivity getView() {
        return (MainActivity) mView;
    }

    /**
     * Undoes the two registrations made in the constructor. Without this call, the shared
     * Observable keeps this controller, and through it the activity, in its observer list.
     */
    public void onDestroy() {
        mApp.getRadioStateMachine().deleteObserver(this);
        mApp.removeLocationListener(this);
    }

    @Override
    public void onStartPressBroadcast() {
        mDriver.startRecording();
    }

    @Override
    public void onEndPressBroadcast() {
        try {
            // Only IllegalStateException is caught. It is logged and reported through the same
            // listener as a failed upload, which sets the mic to ERROR.
            AudioBroadcaster broadcaster = new AudioBroadcaster(
                    "",
                    getView().getDS().getCredentials().getId(),
                    "driver/AlertNewAudioBroadcast",
                    getView().getDS().getCredentials().getRtaxiId(),
                    DriverMessageHandler.mConnection);
            mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
            getView().mic.setState(RecordButton.SENDING);
        } catch (IllegalStateException ex) {
            Mint.logException(ex);
            mAudioRecordListener.onError();
        }
        // Recording is stopped on both paths, whether the upload was prepared or failed to
        // prepare.
        mDriver.stopRecording();
    }

    /**
     * Turns the upload outcome into the mic's final state, SUCCESS or ERROR, replacing the SENDING
     * state set in onEndPressBroadcast.
     */
    final RadioController.UploadListener mAudioRecordListener
            = new RadioController.UploadListener() {
        @Override
        public void onSuccess() {
            getView().mic.setState(RecordButton.SUCCESS);
        }
        @Override
        public void onError() {
            getView().mic.setState(RecordButton.ERROR);
        }
    };

    /**
     * The mic goes back to NORMAL before the recording is dropped.
     */
    public void onCancelBroadcast() {
        getView().mic.setState(RecordButton.NORMAL);
        mDriver.cancelRecording();
    }

    @Override
    public void update(Observable observable, Object o) {
        System.out.println("state: " + o);
        // The cast holds because this controller registers only with the application's
        // RadioStateMachine.
        RadioStateMachine machine = (RadioStateMachine) observable;
        if (machine.isRecordingEnabled()) {
            getView().enableBroadcast();
        } else {
            getView().disableBroadcast();
        }
    }

    @Override
    public void onConnectionStatusUpdated() {
        getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
        super.onConnectionStatusUpdated();
    }

    @Override
    public void onGPSAccuracyUpdate() {
        Location loc = mApp.getLocation();
        // With no fix, Float.MAX_VALUE is passed, so the display gets the worst possible accuracy
        // instead of a null.
        getView().showGPSAccuracy(loc != null ? loc.getAccuracy() : Float.MAX_VALUE);
        super.onGPSAccuracyUpdate();
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        // Every location event is handled as an accuracy update.
        onGPSAccuracyUpdate();
    }

    /**
     * Returns the unknown string when the location is null, the geocoder finds nothing or it
     * throws IOException; otherwise it returns the first line of the first match. getFromLocation
     * blocks the calling thread until it answers.
     */
    private String geocodeLocation(Location location) {
        String address = getString(R.string.unknown);
        if (location != null) {
            try {
                List<Address> addresses = mGeocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() != 0) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException ex) {
                Mint.logException(ex);
            }
        }
        return address;
    }

    public void onPositionRequested() {
        Location location = mApp.getLocation();
        String address = geocodeLocation(location);
        // Without a fix, the reported position is 0,0 while the address is the unknown text.
        LatLng currentPosition = new LatLng(0, 0);
        if (location != null) {
            currentPosition = new LatLng(location.getLatitude(),
                    location.getLongitude());
        }
        int satellites = DriverApplication.satelite;
        getView().showGPSStatus(address, currentPosition, satellites);
    }

    @Override
    public void onAssignTrip(JSONObject message) {
        // The sound plays before parsing, so it is heard even when the message turns out unusable.
        getView().playTripStartSound();
        try {
            Log.d("JSON TRIPPPPPP",message.toString());

            DriverTrip trip = parseTrip(message);
            try {
                // A missing createdDate is only logged, and the trip screen still opens.
                String dateToParse = trip.operation.getString("createdDate");
                if (isOperationDeprecated(dateToParse))
                    return;
            } catch (JSONException e) {
                Mint.logException(e);
            }

            getView().goToTrip(trip.toBundle());

        } catch (JSONException ex) {
            Mint.logException(ex);
        }
    }

    // The age of the operation is not checked; every trip is accepted.
    private boolean isOperationDeprecated(String createdDate) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.MINUTE, -60);
        return false;
    }

    /**
     * Throws JSONException when the message has no "operation" object; onAssignTrip logs it and
     * does not open the trip screen.
     */
    private DriverTrip parseTrip(JSONObject respObject) throws JSONException {
        JSONObject operation = respObject.getJSONObject("operation");
        return new DriverTrip(operation);
    }

}
