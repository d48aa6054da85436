/*
 * Runs the driver's screen for one assigned trip. It reads the trip and its operation JSON from
 * the launching intent, shows the passenger and either the pickup or drop-off address on a map,
 * and turns button presses into socket messages for the trip id: arrived at origin, passenger on
 * board, ring, cancel and finish. Public methods such as holdingUser, inTransactionTrip,
 * finishTrip and onFareCalculator take JSON replies, check the operation id where needed and move
 * the controller's trip state or update the cards. onCreate must run first because it fills mTrip,
 * buttonSets and existsDestination; onResume then builds the map markers before setDataTrip
 * centres the camera on them. A push-to-talk button records while long-pressed and sends when
 * released or after ten seconds, whichever comes first.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.zenvobex.android.GPSTracker;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play services connection callbacks below have empty bodies, so connection events from that
 * client change nothing on this screen.
 */
public class TripActivity extends DriverFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Obtained once in setUpMapIfNeeded; showMarkerMap and animateMarker rely on onResume having
     * set it before they are called.
     */
    private GoogleMap mMap;
    @Inject.Content
    public TripRecordButton mapmic;
    @Inject.Content
    public TextView tvNamePassenger, tvCompanyPassenger, tvCostCenterPassenger;
    @Inject.Content
    public TextView tvAddress, tvApartment, tvFloor, detailTextView, tvCostTrip;
    @Inject.Content
    public ImageButton smsbutton;
    @Inject.Content
    public ImageButton callButton;
    @Inject.Content
    public ImageButton viewMarker;
    @Inject.Content
    public ImageButton directionsButton;
    @Inject.Content
    public Button arrivedAtOrigin;
    @Inject.Content
    public Button arrivedAtDestination;
    @Inject.Content
    public Button passengerOnBoard;

    @Inject.Content
    public LinearLayout actionContact;

    @Inject.Content
    public LinearLayout lyViewFareCalc;
    @Inject.Content
    public LinearLayout lyViewPassenger;

    @Inject.Content
    public LinearLayout lyViewContactPassenger;

    @Inject.Content
    public LinearLayout lyViewOperationTrip;

    @Inject.Content
    public ImageView connection_state;

    @Inject.Content
    public ImageView gps_state;

    @Inject.Content
    public ImageButton ringUser;

    boolean mPolling = false;
    GPSTracker gpsTracker;
    /**
     * The trip being worked. It is set from the intent extras in onCreate and replaced by
     * TripDialogListener's constructor whenever the details dialog is prepared.
     */
    DriverTrip mTrip;

    @Inject.Content
    public View atOriginButtons;
    @Inject.Content
    public View travelingToOriginButtons;
    @Inject.Content
    public View travelingToDestinationButtons;
    @Inject.Content
    public View divider1, divider2;
    private BottomSheet.Builder bottomSheet;

    /**
     * Maps each trip state to the button group that show() reveals. PENDING and ASSIGNEDTAXI share
     * travelingToOriginButtons, and COMPLETED maps to a detached blank view, so in that state
     * every real group stays hidden.
     */
    private Map<TypeOperation, View> buttonSets;


    /**
     * Both are built in setUpMapIfNeeded; latLngDestination stays null unless existsDestination is
     * true.
     */
    private LatLng latLngOrigin, latLngDestination;

    /**
     * Parsed from the OPERATION extra in onCreate. If parsing fails, operationStatus stays null
     * and updateViewOperationStatusBased then does nothing.
     */
    private JSONObject operation;
    private String operationStatus;

    /**
     * markerDestination is only created when a destination exists, so code that uses it first
     * checks existsDestination.
     */
    private Marker markerOrigin, markerDestination;

    /**
     * Last values received in onFareCalculator, with price being distance plus time. showTripCost
     * passes them on and sends 0 for each if no fare update has arrived.
     */
    private double time_cost = 0;
    private double price = 0;
    private double distance_cost = 0;

    /**
     * existsDestination is set in onCreate from non-zero destination coordinates.
     * isVisibilityOrigin records which address card is showing, so viewMarker_OnClick knows which
     * one to switch to.
     */
    private boolean existsDestination = false, isVisibilityOrigin = false;


    public static boolean mMapIsTouched = false;

    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    /**
     * Receives every touch on mapmic, so that TripGestureListener can tell single taps, long
     * presses and double taps apart.
     */
    private GestureDetector myGesture;
    /**
     * Milliseconds a long press may record before the timer posted in onLongPress sends the
     * recording anyway.
     */
    private final static int STOP_RECORDING_DELAY = 10000;
    /**
     * True from the start of a long press until the recording is sent, either by the finger
     * lifting in the touch listener or by the timer. Whichever path runs second finds it false and
     * does nothing.
     */
    private boolean mPushButtonDown;
    /** Counts long presses, so a press's timer can tell whether a later press has begun. */
    private int mPressCount;

    /**
     * Set by setAmount. finishTrip shows the amount entry only while this is still false.
     */
    private boolean mHasShownPayment;


    /**
     * Trip specific controller
     */


    private TripActivityController getMyController() {
        // Casts the base class's mController. This is only valid after onCreate has assigned a
        // TripActivityController.
        return (TripActivityController) mController;
    }


    /* Lifecycle stuff */


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so that the controller's own teardown runs together with the activity's.
        getMyController().onDestroy();
    }


    /**
     * Returns the trip id as text, or an empty string while mTrip is unset. isOpidValid compares
     * reply ids against it; for example, a trip with id 42 gives "42".
     */
    private String getOperationId() {
        String opId = "";
        if (mTrip != null) {
            opId = String.valueOf(mTrip.id);
        }
        return opId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connects the socket and restores the session before anything below reads dS credentials.
        connectSocket();
        dS.restoreSession();
        setContentView(R.layout.trip);
        buttonSets = Quick.map(
                TypeOperation.PENDING, travelingToOriginButtons,
                TypeOperation.ASSIGNEDTAXI, travelingToOriginButtons,
                TypeOperation.HOLDINGUSER, atOriginButtons,
                TypeOperation.INTRANSACTION, travelingToDestinationButtons,
                TypeOperation.COMPLETED, new View(this));

        /* Trip specific code */
        Bundle extras = getIntent().getExtras();
        // Trip details come from the launching intent's extras. Everything after this reads mTrip,
        // so it must succeed first.
        mTrip = DriverTrip.fromBundle(extras);

        // Records in the shared driver state that a passenger is being sought and which operation
        // id is active.
        dS.setState(FullDriverState.DriverState.SEARCHINGPASSENGER);
        dS.setOpId(String.valueOf(mTrip.id));

        myGesture = new GestureDetector(this, new TripGestureListener());
        // Every touch goes to the gesture detector first. On release, a recording started by a
        // long press is sent and the flag is cleared, so the timer in onLongPress finds nothing
        // left to do. Returning false leaves the touch unconsumed, so the button still handles it.
        mapmic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                myGesture.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mPushButtonDown) {
                        mapmic.setState(TripRecordButton.SENDING);
                        getMyController().onEndPressBroadcast();
                        mPushButtonDown = false;
                    }
                }
                return false;
            }
        });
        // Hides the push-to-talk button when the credentials have digital radio turned off.
        setRadioAvailability();

        // The controller starts in ASSIGNEDTAXI. The status dispatch a few steps later may then
        // move it to another state.
        mController = new TripActivityController(this, mTrip);
        getMyController().setTripState(TypeOperation.ASSIGNEDTAXI);
        DriverMessageHandler.instance().setActivity(this);

        // Shown only when the credentials allow the user number and the trip has a non-empty
        // phone. callUserSocket applies the same test before dialing.
        if (dS.getCredentials().hadUserNumber && mTrip.phone != null && !mTrip.phone.equals("")) {
            callButton.setVisibility(View.VISIBLE);

        } else {
            callButton.setVisibility(View.INVISIBLE);

        }

        // Reads the same extras again for the raw operation JSON, whose status string picks the
        // first screen state through updateViewOperationStatusBased.
        Bundle trip = getIntent().getExtras();
        try {
            operation = new JSONObject(trip.getString("OPERATION"));
            operationStatus = operation.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateViewOperationStatusBased(operation, operationStatus);

        // A destination counts only when both coordinates are non-zero; for example, lat -34.6
        // with lng 0.0 is treated as no destination. This is set before onResume, where
        // setUpMapIfNeeded and setDataDestinationTrip read it.
        if (mTrip.addressToLat != 0.0f && mTrip.addressToLng != 0.0f) {
            existsDestination = true;
        } else {
            existsDestination = false;
        }

    }

    /**
     * Fills the passenger card first. It then shows the destination card and hides the contact
     * actions when the controller is in INTRANSACTION, and the origin card otherwise. It runs from
     * onResume after setUpMapIfNeeded has built the markers it focuses.
     */
    public void setDataTrip() {
        setDataPassenger();
        if (getMyController().getTripState() == TypeOperation.INTRANSACTION) {
            setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
        } else {
            setDataOriginTrip();
        }
        Log.d("JSON TRIP.......>>>>>>", mTrip.operation.toString());

    }

    public void setDataPassenger() {
        tvNamePassenger.setText(mTrip.client);
        // A company name that contains the text "null" counts as absent and stays hidden. divider2
        // appears only when both the company and the cost centre are visible.
        if (mTrip.companyName != null && !mTrip.companyName.contains("null")) {
            tvCompanyPassenger.setVisibility(View.VISIBLE);
            tvCompanyPassenger.setText(mTrip.companyName);
        }
        if (mTrip.costCenter != null && !mTrip.costCenter.equals("")) {
            if (tvCompanyPassenger.getVisibility() == View.VISIBLE) {
                divider2.setVisibility(View.VISIBLE);
            }

            tvCostCenterPassenger.setVisibility(View.VISIBLE);
            tvCostCenterPassenger.setText("Dept. " + mTrip.costCenter);
        }
    }

    /**
     * Shows the pickup address, plus floor and apartment when they are not empty, centres the map
     * on the origin and opens its info window. It also switches the toggle icon to pickup. Any
     * exception, for example markerOrigin still being null, is printed and leaves the card partly
     * filled.
     */
    public void setDataOriginTrip() {
        try {
            tvAddress.setText(mTrip.getFullAddressFrom());
            // The destination's floor and apartment may still be shown.
            tvFloor.setVisibility(View.GONE);
            tvApartment.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            if (!mTrip.addressFromFloor.equals("")) {
                tvFloor.setVisibility(View.VISIBLE);
                tvFloor.setText(getResources().getString(R.string.floor) + " " + mTrip.addressFromFloor);
            }
            // divider1 separates floor and apartment, so it appears only when both are shown.
            if (!mTrip.addressFromApartment.equals("")) {

                if (tvFloor.getVisibility() == View.VISIBLE) {
                    divider1.setVisibility(View.VISIBLE);
                }
                tvApartment.setVisibility(View.VISIBLE);
                tvApartment.setText("Apt. " + mTrip.addressFromApartment);
            }
            showMarkerMap(latLngOrigin);
            markerOrigin.showInfoWindow();
            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pinpickup));
            isVisibilityOrigin = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a destination, the map stays on the origin and the address reads as unspecified.
     * Either way, the icon and isVisibilityOrigin switch to drop-off, so the next viewMarker tap
     * goes back to the origin card.
     */
    public void setDataDestinationTrip() {
        try {
            // The origin's floor and apartment may still be shown.
            tvFloor.setVisibility(View.GONE);
            tvApartment.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            if (existsDestination) {
                tvAddress.setText(mTrip.getFullAddressTo());
                if (!mTrip.addressToFloor.equals("")) {
                    tvFloor.setVisibility(View.VISIBLE);
                    tvFloor.setText(getResources().getString(R.string.floor) + " " + mTrip.addressToFloor);
                }
                if (!mTrip.addressToApartment.equals("")) {
                    if (tvFloor.getVisibility() == View.VISIBLE) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    tvApartment.setVisibility(View.VISIBLE);
                    tvApartment.setText("Apt " + mTrip.addressToApartment);
                }
                showMarkerMap(latLngDestination);

                markerDestination.showInfoWindow();
            } else {
                showMarkerMap(latLngOrigin);
                tvAddress.setText(getResources().getString(R.string.unspecified_destination));
            }

            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pindropoff));
            isVisibilityOrigin = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between the origin and destination cards, each of which also moves the camera to its
     * point.
     */
    @Inject.Listener
    public void viewMarker_OnClick(View v) {
        if (isVisibilityOrigin) {
            setDataDestinationTrip();
        } else {
            setDataOriginTrip();
        }
    }


    /**
     * Matches statuses by substring in this order, so "INTRANSACTIONRADIOTAXI" also reaches
     * inTransactionTrip. A null or unmatched status changes nothing.
     */
    public void updateViewOperationStatusBased(JSONObject operation, String status) {
        if (status != null) {
            if (status.contains("INTRANSACTION")) {
                inTransactionTrip(operation);
            } else if (status.contains("HOLDINGUSER")) {
                holdingUser(operation);
            } else if (status.contains("CANCELED")) {
                cancelTrip(operation);
            } else if (status.contains("COMPLETED")) {
                finishTrip(operation);
            }
        }
    }


    private void setRadioAvailability() {
        if (!dS.getCredentials().digitalRadio) {
            mapmic.setVisibility(View.GONE);
        }
    }


    /**
     * Order matters here: the map and markers must exist before setDataTrip moves the camera and
     * opens an info window. The activity registers with the message handler again on every resume,
     * as onCreate did.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        setDataTrip();
        DriverMessageHandler.instance().setActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Gets the map from the fragment only once. It then adds the origin marker and, when
     * existsDestination is true, the destination marker, each titled with its localized label plus
     * the full address. The marker fields are reassigned on each call.
     */
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap.setMyLocationEnabled(false);
            }
            assert mMap != null;
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }

        // If building an address throws JSONException, the tooltip keeps only the label and its
        // trailing space.
        String markerTooltipOrigin = getResources().getString(R.string.origin) + " ";
        String markerTooltipDestiny = getResources().getString(R.string.destination) + " ";
        try {
            markerTooltipOrigin += mTrip.getFullAddressFrom();
            markerTooltipDestiny += mTrip.getFullAddressTo();
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }


        // Marker failures are logged and swallowed, leaving the marker fields as they were.
        // setDataOriginTrip and setDataDestinationTrip catch whatever follows from that.
        try {
            latLngOrigin = new LatLng(mTrip.addressFromLat, mTrip.addressFromLng);
            markerOrigin = mMap.addMarker(new MarkerOptions()
                    .position(latLngOrigin)
                    .title(markerTooltipOrigin)
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup)));

            if (existsDestination) {
                latLngDestination = new LatLng(mTrip.addressToLat, mTrip.addressToLng);
                markerDestination = mMap.addMarker(new MarkerOptions()
                        .position(latLngDestination)
                        .title(markerTooltipDestiny)
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff)));
            }
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }


    }

    /**
     * These motion callbacks have empty bodies, so any event passed to them is dropped.
     */
    public void MotionUp(MotionEvent ev) {

    }

    public void MotionPointerDown(MotionEvent ev) {

    }

    public void MotionPointerUp(MotionEvent ev) {

    }

    public void ActionMove(MotionEvent ev) {

    }

    public void MotionDown(MotionEvent ev) {

    }

    /**
     * Jumps the camera to the point first, then animates to zoom 16 with a 60-degree tilt around
     * it. This way the animation starts at the target no matter where the map was before.
     */
    public void showMarkerMap(LatLng latLng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)        // Sets the center of the map to the given position
                .zoom(16)             // Sets the zoom
                .tilt(60)            // Sets the tilt of the camera to 60 degrees
                .build();            // Creates a CameraPosition from the builder

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    @Override
    public void onConnected(Bundle connectionHint) {

    }


    @Override
    public void onDisconnected() {
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }


    /**
     * Hides all three button groups, then makes visible each group that buttonSets maps to
     * currentState. A state missing from the map, such as INTRANSACTIONRADIOTAXI, leaves every
     * group hidden. The loop keeps the existing visibility for other entries, so a shared group
     * stays visible after any matching entry. The SMS button is hidden in INTRANSACTION and
     * COMPLETED and is not shown again here.
     */
    void show(TypeOperation currentState) {
        ArrayList<View> views = new ArrayList<View>();
        views.add(travelingToDestinationButtons);
        views.add(travelingToOriginButtons);
        views.add(atOriginButtons);
        for (View v : views) {
            v.setVisibility(View.GONE);
        }

        for(Map.Entry<TypeOperation, View> entry : buttonSets.entrySet()) {
            TypeOperation state = entry.getKey();
            View view = entry.getValue();
            view.setVisibility(state == currentState ? View.VISIBLE : view.getVisibility());
        }

        if (currentState == TypeOperation.INTRANSACTION || currentState == TypeOperation.COMPLETED) {
            smsbutton.setVisibility(View.INVISIBLE);
        }


    }


    /**
     * Back does not leave the trip; it asks to cancel the trip instead.
     */
    @Override
    public void onBackPressed() {
        cancelTrip();
    }

    /**
     * The request is sent only when the listener receives which value 1. Any other value just
     * closes the choice.
     */
    void cancelTrip() {
        DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == 1) {
                    cancelTripSocket();
                }
            }
        };

        showChoice(
                getString(R.string.operation_list_cancel_popup_message),
                getString(R.string.operation_list_cancel_popup_success),
                getString(R.string.operation_list_cancel_popup_cancel), lst);
    }

    /**
     * Sends only while the shared connection is up. Otherwise it asks to reconnect and shows a
     * message without retrying, so the driver has to tap again. The ring, arrival and finish
     * senders follow the same pattern.
     */
    private void cancelTripSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).cancelTrip(mTrip.id);
        } else {
            connectSocket();
            withoutConecction();
        }
    }

    @Inject.Listener
    public void ringUser_OnClick(View view) {
        ringUserSocket();
    }

    private void ringUserSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).ringUser(mTrip.id);
        } else {
            connectSocket();
            withoutConecction();
        }
    }


    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View view) {
        atOriginSocket();
    }

    private void atOriginSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).atTripOrigin(mTrip.id);
        } else {
            connectSocket();
            withoutConecction();
        }
    }

    private void withoutConecction() {
        showMessage(R.string.driver_without_connection);
    }

    /**
     * Leaves for the main screen as soon as this is called, without checking the reply's id.
     */
    public void cancelTrip(JSONObject respObject) {
        returnToMainActivity();
    }

    /**
     * Starts the main screen and finishes this one, so Back does not return to the ended trip.
     */
    private void returnToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * Moves the controller to the waiting-at-origin state. When the fare calculator is active, it
     * also swaps the passenger card for the fare card.
     */
    public void holdingUser(JSONObject respObject) {
        getMyController().setTripState(TypeOperation.HOLDINGUSER);
        showFareCalulatorAnimation();
    }

    /**
     * Confirms the ring to the driver and puts the controller into HOLDINGUSER.
     */
    public void ringUser(JSONObject respObject) {
        showMessage(R.string.socket_driver_ring_user);
        getMyController().setTripState(TypeOperation.HOLDINGUSER);
    }


    @Inject.Listener
    public void passengerOnBoard_OnClick(View view) {
        passengerOnBoardSocket();
    }

    /**
     * Unlike the other senders, this one updates the screen right away, before any reply: it shows
     * the destination card, hides the contact actions and records INTRAVEL. The controller state
     * changes only later, in inTransactionTrip.
     */
    private void passengerOnBoardSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).passengerOnBoard(mTrip.id);
            setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
            dS.setState(FullDriverState.DriverState.INTRAVEL);
        } else {
            connectSocket();
            withoutConecction();
        }
    }


    /**
     * Ignores replies for another operation; for example, a reply with id "17" while this trip's
     * id is 42 is dropped.
     */
    public void inTransactionTrip(JSONObject respObject) {
        if (isOpidValid(respObject)) {
            getMyController().setTripState(TypeOperation.INTRANSACTION);
        }
    }


    @Inject.Listener
    public void arrivedAtDestination_OnClick(View view) {
        atDestinationSocket();
    }

    /**
     * When payment is required and the amount entry has already been shown once, it shows the
     * entry again instead of sending anything. Otherwise the finish request goes out if the
     * connection is up.
     */
    private void atDestinationSocket() {
        dS.restoreSession();
        if (dS.getCredentials().hadPaymentRequired && mHasShownPayment) {
            setAmount();
        } else if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).finishTrip(mTrip.id);
        } else {
            connectSocket();
            withoutConecction();
        }
    }


    /**
     * Marks the amount entry as shown before opening it, so finishTrip will not open it a second
     * time.
     */
    private void setAmount() {
        mHasShownPayment = true;
        showSetAmount(mTrip);

    }

    /**
     * The order decides the screen after the trip ends. The fare calculator takes precedence
     * until the server's answer carries the amount sent from it.
     * Otherwise, if payment is required, the amount hasn't been asked for yet and the response
     * carries no "amount", the amount entry is shown. In every other case it returns to the main
     * screen.
     */
    public void finishTrip(JSONObject respObject) {
        if (isOpidValid(respObject)) {
            dS.restoreSession();
            if (dS.getCredentials().isFareCalculatorActive && !respObject.has("amount")) {

                showTripCost();

            } else if (dS.getCredentials().hadPaymentRequired && !mHasShownPayment && !respObject.has("amount")) {
                setAmount();
            } else {
                returnToMainActivity();
            }
        }
    }

    /**
     * Hands the trip id and the last fare values to TripCostActivity. This activity is not
     * finished, so it stays beneath the cost screen.
     */
    public void showTripCost() {
        Bundle bundle = new Bundle();
        bundle.putLong(TripCostActivity.OPID, mTrip.id);
        bundle.putDouble(TripCostActivity.DISTANCE, distance_cost);
        bundle.putDouble(TripCostActivity.PRICE, price);
        bundle.putDouble(TripCostActivity.TIME, time_cost);
        Intent intent = new Intent(this, TripCostActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads "id", falling back to "opid" when "id" is missing or unreadable. The value must equal
     * getOperationId as text; for example, {"opid": 42} matches trip 42 because getString coerces
     * the number to "42". A reply with neither key is logged and returns false.
     */
    private boolean isOpidValid(JSONObject respObject) {
        String id;
        boolean valid = false;
        try {
            try {
                id = respObject.getString("id");
            } catch (Exception e) {
                id = respObject.getString("opid");
            }
            if (id != null && id.equals(getOperationId())) valid = true;
        } catch (JSONException e) {
            Mint.logException(e);
        }
        return valid;
    }

    /**
     * Shows the in-transaction alert and returns to the main screen only when its button is
     * pressed.
     */
    public void cancelTripPassenger(JSONObject respObject) {
        showInfo(
                getString(R.string.in_transaction_alert),
                getString(R.string.in_transaction_alert_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        returnToMainActivity();
                    }
                });
    }

    @Inject.Listener
    public void detailTextView_OnClick(View v) {
        displayTrip(mTrip);
    }

    @Inject.Listener
    public void actionContact_OnClick(View view) {
        showBottomSheet();
    }

    /**
     * Uses managed dialog id 1. onCreateDialog builds the InTransactionDialog once, and
     * onPrepareDialog refills it with this bundle every time it is shown.
     */
    private void displayTrip(DriverTrip trip) {
        showDialog(1, trip.toBundle());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new InTransactionDialog(this, mTrip, dS);
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 1) {
            ((InTransactionDialog) dialog).prepare(args, new TripDialogListener(DriverTrip.fromBundle(args)));
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /**
     * Its constructor overwrites the outer activity's mTrip; its dismiss callback does nothing.
     */
    class TripDialogListener implements InTransactionDialog.Listener, DialogInterface.OnDismissListener {
        public TripDialogListener(DriverTrip trip) {
            mTrip = trip;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }

    }


    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        super.onLocationChanged(evt);
    }


    /**
     * Skipped while another alert is showing. On confirm, it disconnects, opens the finish screen
     * with CLEAR_TOP, sets MainActivity.finishMain and finishes this activity.
     */
    @Override
    public void logout() {
        if (!isShowingAlert()) {
            showInfo(
                    getString(R.string.driver_logout_title),
                    getString(R.string.driver_logout_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DriverMessageHandler.mConnection.disconnect();
                            Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            if (DriverMessageHandler.mConnection.isConnected()) {
                                DriverMessageHandler.mConnection.disconnect();
                            }
                            MainActivity.finishMain = true;
                            TripActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Same confirm-then-exit flow as logout, differing only in the alert's title and message.
     */
    public void logoutAttack() {
        if (!isShowingAlert()) {
            showInfo(
                    getString(R.string.driver_attack_detected_title),
                    getString(R.string.driver_attack_detected_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DriverMessageHandler.mConnection.disconnect();
                            Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            if (DriverMessageHandler.mConnection.isConnected()) {
                                DriverMessageHandler.mConnection.disconnect();
                            }
                            MainActivity.finishMain = true;
                            TripActivity.this.finish();
                        }
                    });
        }
    }


    @Inject.Listener
    public void smsbutton_OnClick(View view) {
        showSmsSelector();
    }

    /**
     * Each of the four buttons sends its SmsType for this trip through the controller and closes
     * the dialog. The buttons are looked up after show(), once the dialog's content exists.
     */
    private void showSmsSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.send_message_dialog, null));
        final Dialog dialog = builder.create();
        dialog.show();

        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.OK);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.WAIT);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.WAITING);
                dialog.cancel();
            }
        });

    }


    @Inject.Listener
    public void directionsButton_OnClick(View v) {
        getMyController().showDirections();
    }

    @Inject.Listener
    public void callButton_OnClick(View view) {
        callUserSocket();
    }

    /**
     * Posted to the UI thread so that callers on any thread can toggle the push-to-talk button.
     */
    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapmic.setEnabled(true);
            }
        });
    }

    public void disableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapmic.setEnabled(false);
            }
        });
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL places no call. Without a number or
     * the user-number permission, a message is shown instead, and a failure to start the dialer
     * shows the call error message.
     */
    public void callUserSocket() {
        dS.restoreSession();
        assert (mTrip.phone != null);
        boolean hadUser = dS.getCredentials().hadUserNumber;
        if (mTrip.phone != null && hadUser && !mTrip.phone.equals("")) {

            try {
                Intent callIntent =
                        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTrip.phone));
                startActivity(callIntent);
            } catch (Exception ex) {
                showMessage(R.string.call_company_error);
            }
        } else {
            showMessage(R.string.provider_call_user);
        }
    }


    /**
     * Messages with a sender use the base handling. Those without one raise the app and offer a
     * choice, where which value 1 opens the quick-message selector as the answer.
     */
    @Override
    public void showSms(String message, String senderName) {
        if (senderName != null) {
            super.showSms(message, senderName);
        } else {
            setAppToHighPriority();
            maximizeApp();
            String title = getString(R.string.passenger_says);
            String answer = getString(R.string.answer);
            String cancel = getString(R.string.close);
            DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 1) {
                        showSmsSelector();
                    }
                }
            };
            showChoice(title, message, answer, cancel, lst);
        }
    }


    /**
     * A short toast saying no destination was set; the screen itself is left as it is.
     */
    public void notifyDestinationNotSet() {
        CharSequence text = getString(R.string.user_didnt_set_destination);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }


    public void notifyLocationUnknown() {

    }

    /**
     * Updates the base class's icon, then sets image level 1 for connected or 0 otherwise. A
     * failure, for example the view not being set yet, is logged rather than thrown.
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

    /**
     * Accuracy below 100 counts as good: 35.0 gives level 1, while 100.0 or more gives 0. A null
     * accuracy is ignored.
     */
    public void showGPSAccuracy(Float accuracy) {
        if (accuracy != null) {
            gps_state.setImageLevel((accuracy < 100) ? 1 : 0);
            showGpsStatusIcon(accuracy < 100);
        }
    }


    /**
     * Shows the cancel-trip item and hides both GPS items before the base class sees the menu, and
     * keeps the menu in actionbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        menu.findItem(R.id.actionbar_cancel_trip).setVisible(true);
        menu.findItem(R.id.actionbar_gps).setVisible(false);
        menu.findItem(R.id.actionbar_gps_lost).setVisible(false);
        actionbar = menu;
        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    /**
     * Routes the action bar's cancel through the same confirmation that Back uses.
     */
    @Override
    protected void onCancelTrip() {
        cancelTrip();
    }


    @Inject.Listener
    public void lyViewPassenger_OnClick(View v) {
        showFareCalulatorAnimation();
    }

    /**
     * Acts only when the fare calculator is active and the trip is waiting or in either
     * in-transaction state. For example, in ASSIGNEDTAXI a tap on the passenger card does nothing.
     */
    private void showFareCalulatorAnimation() {
        if (dS.getCredentials().isFareCalculatorActive) {
            if (getMyController().getTripState() == TypeOperation.HOLDINGUSER
                    || getMyController().getTripState() == TypeOperation.INTRANSACTION
                    || getMyController().getTripState() == TypeOperation.INTRANSACTIONRADIOTAXI) {

                startScaleAnimationLayout(lyViewFareCalc, lyViewPassenger);
            }
        }
    }

    @Inject.Listener
    public void lyViewFareCalc_OnClick(View v) {
        startScaleAnimationLayout(lyViewPassenger, lyViewFareCalc);
    }

    /**
     * Starts both scale animations and changes the visibility at once. With fill-after off, each
     * view ends at its real visibility when its animation finishes.
     */
    public void startScaleAnimationLayout(View viewVisible, View viewGone) {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.scale_view_visible);
        animation.setFillAfter(false);
        viewVisible.startAnimation(animation);
        viewVisible.setVisibility(View.VISIBLE);

        Animation animationGone = AnimationUtils.loadAnimation(this,
                R.anim.scale_view_gone);
        animationGone.setFillAfter(false);
        viewGone.startAnimation(animationGone);
        viewGone.setVisibility(View.GONE);


    }

    /**
     * Not offered while the trip is in INTRANSACTION. The sheet is built on first use and reused
     * after that; its items open quick messages, ring the user or call.
     */
    public void showBottomSheet() {
        if (getMyController().getTripState() != TypeOperation.INTRANSACTION) {
            if (bottomSheet == null) {
                bottomSheet = new BottomSheet.Builder(this)
                        .title(getResources().getString(R.string.contact_passenger))
                        .grid().sheet(R.menu.menu_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == R.id.action_quick_message) {
                                    showSmsSelector();
                                } else if (which == R.id.action_ring) {
                                    ringUserSocket();
                                } else if (which == R.id.action_call) {
                                    callUserSocket();
                                }
                            }
                        });
                bottomSheet.show();
            } else {
                bottomSheet.show();
            }
        }
    }


    /**
     * The hardware menu key opens the contact sheet instead of the options menu. All other keys go
     * to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showBottomSheet();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Reads gestures on mapmic: a single tap cancels a broadcast, a long press starts one, and a
     * double tap may open trip creation.
     */
    class TripGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: // a quick tap is confirmed with its down event
                case MotionEvent.ACTION_UP:
                    mapmic.setState(TripRecordButton.NORMAL);
                    getMyController().onCancelBroadcast();
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Recording starts only for a down event. For example, press 3 posts a timer
                    // holding 3; if press 4 begins before that timer fires, it sees 3 != 4 and
                    // leaves press 4 alone.
                    mapmic.setState(TripRecordButton.RECORDING);
                    getMyController().onStartPressBroadcast();
                    mPushButtonDown = true;
                    final int press = ++mPressCount;
                    // Ends the recording after STOP_RECORDING_DELAY (10000 ms) if the finger is
                    // still down. Whichever runs first, release or timer, clears mPushButtonDown,
                    // and a timer only ends the press that posted it, so onEndPressBroadcast runs
                    // once per press.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPushButtonDown && press == mPressCount) {
                                mapmic.setState(TripRecordButton.SENDING);
                                getMyController().onEndPressBroadcast();
                                mPushButtonDown = false;
                            }
                        }
                    }, STOP_RECORDING_DELAY);
                }
                default:
                    break;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (dS.getCredentials().hasDriverDispatcherFunction) {
                        Intent intent = new Intent(TripActivity.this, CreateTripActivity.class);
                        startActivity(intent);
                    }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Bounces the marker by its anchor over 2000 ms. Every 16 ms, t = max(1 -
     * bounce(elapsed/2000), 0) and the anchor y becomes 1 + 1.2·t. At the start t is 1, so y is
     * 2.2; the loop stops on the first frame where t reaches 0, leaving y at 1.0.
     */
    public void animateMarker(final Marker marker) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Projection proj = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        proj.fromScreenLocation(startPoint);
        final long duration = 2000;

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float value = (float) elapsed / duration;
                float t = Math.max(1 - interpolator.getInterpolation(value), 0);
                marker.setAnchor(0.3f, 1.0f + 1.2f * t);
                if (t > 0.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Reads TIME and DISTANCE, sums them as the price and shows it; for example, TIME 3.5 and
     * DISTANCE 12.0 show "15.5". If DISTANCE is missing, time_cost is already updated while price
     * and the display keep their earlier values.
     */
    public void onFareCalculator(JSONObject json) {
        Log.d("FARE CALC TRIP >> ", String.valueOf(json.toString()));
        try {
            this.time_cost = json.getDouble("TIME");
            this.distance_cost = json.getDouble("DISTANCE");
            this.price = distance_cost + time_cost;
            Log.d("TIME ----------->> ", String.valueOf(time_cost));
            Log.d("PRICE ---------->> ", String.valueOf(price));
            Log.d("DISTANCE ------->> ", String.valueOf(distance_cost));
            tvCostTrip.setText(String.valueOf(price));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
