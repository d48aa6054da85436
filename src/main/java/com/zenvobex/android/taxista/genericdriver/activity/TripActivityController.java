/*
 * Drives TripActivity: holds its trip and current TypeOperation state, runs the push-to-talk radio
 * and opens map directions. The constructor builds a recorder and a player into a RadioController
 * and installs it on the app-wide RadioStateMachine. It also registers itself as that machine's
 * observer and as a location listener, and onDestroy must be called to undo both. Broadcast
 * presses record through mDriver and hand the audio to the radio controller for upload, whose
 * listener sets the mic button's state. Connection, GPS and passenger-cancel events are passed on
 * to the view.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.splunk.mint.Mint;
import com.technorides.common.activity.ButtonBrodcastController;
import com.technorides.common.audio.AudioBroadcaster;
import com.technorides.common.audio.AudioPlayerWithCallback;
import com.technorides.common.audio.RadioController;
import com.technorides.common.audio.RadioStateMachine;
import com.technorides.common.audio.SpeechRecorder;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivityController extends DriverActivityController implements ButtonBrodcastController, Observer, LocationEventListener {
    private TypeOperation mTripState;
    private DriverTrip mTrip;
    private RadioController mRadioController;
    private Driver mDriver;
    private DriverApplication mApp;
    /**
     * Turns the upload outcome into the mic button's success or error state. It is also called
     * directly when preparing an upload fails.
     */
    final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {

        @Override
        public void onSuccess() {
            getView().mapmic.setState(TripRecordButton.SUCCESS);
        }

        @Override
        public void onError() {
            getView().mapmic.setState(TripRecordButton.ERROR);
        }

    };

    public TripActivityController(TripActivity activity, DriverTrip trip) {
        super(activity);
        mTrip = trip;
        mApp = DriverApplication.getInstance();
        // The recorder is named after the driver's credential id, so stored credentials must be
        // present when the controller is built.
        SpeechRecorder recorder = new SpeechRecorder(mView, "driver" + this.getView().getDS().getCredentials().getId());
        AudioPlayerWithCallback player = new AudioPlayerWithCallback(mView);

        mRadioController = new RadioController(mApp.getRadioStateMachine(), recorder, player, mApp.getPlayQueue());
        mApp.getRadioStateMachine().setController(mRadioController);
        mApp.getRadioStateMachine().addObserver(this);
        mDriver = new Driver(mRadioController);
        
        // Shows the current connection state at once, before any status update arrives.
        getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
        // listener for location, removed in onDestroy
        mApp.addLocationListener(this);
    }

    private TripActivity getView() {
        return (TripActivity) mView;
    }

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
            // The broadcast is sent as driver/AlertNewAudioBroadcast over the shared connection,
            // with the driver's id and rtaxi id.
            AudioBroadcaster broadcaster = new AudioBroadcaster("",
                                                                getView().getDS().getCredentials().getId(),
                                                                "driver/AlertNewAudioBroadcast",
                                                                getView().getDS().getCredentials().getRtaxiId(),
                                                                DriverMessageHandler.mConnection);                                                                

            // The upload is prepared and the button set to sending before recording stops. An
            // IllegalStateException in this block shows the error state instead, and stopRecording
            // runs in both cases.
            mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
            getView().mapmic.setState(TripRecordButton.SENDING);
        } catch (IllegalStateException error) {
            Mint.logException(error);        
            mAudioRecordListener.onError();
        }
        mDriver.stopRecording();
    }

    /**
     * Cancelling resets the mic button and drops the recording without preparing an upload.
     */
    public void onCancelBroadcast() {
        getView().mapmic.setState(TripRecordButton.NORMAL);
        mDriver.cancelRecording();
    }

    public void update(Observable observable, Object newState) {
        System.out.println("state: " + newState);
        // Only the RadioStateMachine is registered as an observable here, so the cast holds. The
        // broadcast control follows whether the machine currently allows recording.
        RadioStateMachine machine = (RadioStateMachine) observable;
        if (machine.isRecordingEnabled()) {
        	getView().enableBroadcast();
        } else{
        	getView().disableBroadcast();
        }

    }
    /**
     * Every SMS is sent with the HOLDINGUSER operation type, whatever the trip state. Only the id
     * and the SMS type vary.
     */
    public void sendSms(long id, SmsType type){
        TypeOperation typeOperation;
        typeOperation = TypeOperation.HOLDINGUSER;
        DriverSocketMessageSender.getInstance(getView().getDS()).sendSms(id,typeOperation, type);
    }

    /**
     * The state must be set before showDirections switches on it, since a null enum in a switch
     * throws NullPointerException.
     */
    public void setTripState(TypeOperation state) {
        mTripState = state;
        getView().show(mTripState);
    }

    public TypeOperation getTripState() {
        return mTripState;
    }

    public void showDirections() {
        // In ASSIGNEDTAXI the directions lead to the passenger's pickup point; in every other
        // state they lead to the destination.
        switch (mTripState) {
            case ASSIGNEDTAXI:
                showDirectionsToPassenger();
                break;

            default:
                showDirectionsToDestination();
                break;
        }
    }

    private void showDirectionsToPassenger() {
        float lat = mTrip.addressFromLat.floatValue();
        float lng = mTrip.addressFromLng.floatValue();

        showDirectionsTo(lat, lng);
    }

    private void showDirectionsToDestination() {
        float lat = mTrip.addressToLat.floatValue();
        float lng = mTrip.addressToLng.floatValue();

        // A zero latitude or longitude is taken as an unset destination, and the map is not
        // opened.
        if (lat == 0 || lng == 0) {
            getView().notifyDestinationNotSet();
            return;
        }

        showDirectionsTo(lat, lng);
    }

    private void showDirectionsTo(double lat, double lng) {
        Location location = DriverApplication.getInstance().getLocation();
        if (location == null) {
            getView().notifyLocationUnknown();
            return;
        }

        // The current fix and the target are written as "lat,lng" pairs into a driving-directions
        // query.
        String from = location.getLatitude() + "," + location.getLongitude();
        String to = lat + "," + lng;
        String directionsURI = "http://ditu.google.cn/maps?f=d&source=s_d&saddr=" + from + "&daddr=" + to + "&hl=zh&t=m&dirflg=d";
        
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionsURI));
        intent.addFlags(0);
        // The intent names the Google Maps activity directly instead of letting the system choose
        // a handler.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        mView.startActivity(intent);
    }

    @Override
    public void onConnectionStatusUpdated() {
    	getView().showConnectionStatus(DriverMessageHandler.mConnection.isConnected());
        super.onConnectionStatusUpdated();
    }

    public void onGPSAccuracyUpdate() {
        Location location = mApp.getLocation();
        // With no fix yet, neither the view nor the base class is updated.
        if (location == null)
            return;

        getView().showGPSAccuracy(location.getAccuracy());
        super.onGPSAccuracyUpdate();
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        // update the gps accuracy on the view
        this.onGPSAccuracyUpdate();
    }

    @Override
    public void onCancelTripPassenger(JSONObject message){
        try {
            // check if it is the current trip
            if (mTrip.id == message.getLong("opid"))
                getView().cancelTripPassenger(message);
        } catch (JSONException e) {
            Mint.logException(e);        
            e.printStackTrace();
        }
    }
}
