/*
 * Lets a driver create a trip by speaking a pickup address. On creation the map is set up and
 * centred on the application's last location, which is reverse-geocoded into currentAddress, and
 * the first start opens the speech recognizer. The recognized text is geocoded inside a box around
 * that position and, when the credentials ask for it, ranked against currentAddress. A single
 * match goes straight to setLocation, while several open ListAddressDialog. setLocation marks the
 * map, builds addressFrom as JSON and shows the send action, and onSendTrip posts addressFrom
 * through dS and closes the screen on success.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ListAddressDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTripActivity extends DriverFragmentActivity 
{
	/**
	 * Request code that onActivityResult matches to pick out the recognizer's reply from other
	 * activity results.
	 */
	private final int  REQ_CODE_SPEECH_INPUT	= 100;
	
	/**
	 * None of these views is assigned in this class; they are only used after Inject.into(this)
	 * runs in onCreate.
	 */
	@Inject.Content public TextView tvAddress;
	@Inject.Content public TextView tvAddressDescription;
	@Inject.Content public ImageButton ibtnSpeak;
	@Inject.Content public TextView currentCity;
	@Inject.Content public ProgressBar pbSearching;
	@Inject.Content public LinearLayout viewCurrentCity;
	@Inject.Content public ImageButton ibtnSendTrip;
	
	/**
	 * Address of the start position; getAddresses compares each match's locality and admin area
	 * against it. It stays null when the application had no location at creation.
	 */
	public Address currentAddress;
	/**
	 * Only latitude and longitude are copied in, by setCurrentCountry; it is the centre of the
	 * search box in getAddresses.
	 */
	private Location currentLocation 		= new Location("current");
	/**
	 * Set only by setCurrentCountry once a location exists; it gates both the speak button and the
	 * automatic prompt in onStart.
	 */
	private boolean existsCurrentLocation  	= false;
	private boolean speechPrompted			= false;
	public GoogleMap googleMap;
	
	/**
	 * Captured in onCreateOptionsMenu; startAddressJSON shows it and a successful send hides it
	 * again.
	 */
	private MenuItem actionBarSendTrip;
    /**
     * Body of the trip request, rebuilt by each setLocation; null means no address has been chosen
     * yet, which onSendTrip answers with a prompt to search first.
     */
    private JSONObject addressFrom;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_trip);
		// Runs after setContentView and before the two calls below, which both touch injected
		// views.
		Inject.into(this);

		// Must come before setCurrentCountry, which moves the camera of the googleMap set here.
		managementMap();
		setCurrentCountry();
    }
	
	/**
     * ActionBar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);

        menu.findItem(R.id.actionbar_gps).setVisible(false);
        menu.findItem(R.id.actionbar_connection).setVisible(false);
        // Kept so the send item can be shown once an address has been chosen and hidden after the
        // trip is sent.
        actionBarSendTrip = menu.findItem(R.id.actionbar_send_trip);

        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }
	
	@SuppressWarnings("unused")
    @Inject.Listener
	public void ibtnSpeak_OnClick(View v)
	{
		// Without a stored location the geocoding box has no real centre, so speech is refused.
		if(existsCurrentLocation) {
			// Switches the panel to its listening state; onActivityResult later restores the
			// button and hides the spinner, except when several matches open a dialog.
			this.ibtnSpeak.setVisibility(View.GONE);
	    	this.pbSearching.setVisibility(View.VISIBLE);
	    	this.tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
	    	this.tvAddress.setText(getResources().getString(R.string.listening));
	    	this.tvAddressDescription.setVisibility(View.GONE);
	    	promptSpeechInput();
		} else {
			showMessage(getResources().getString(R.string.gps_disabled));
		}
	}
	
	/**
     * Send trip
     * @param v
     */
    @SuppressWarnings("unused")
    @Inject.Listener
    public void ibtnSendTrip_OnClick(View v)
    {
        onSendTrip();
    }

    /**
     * Send trip
     */
    @Override
    protected void onSendTrip()
    {
        // The superclass step runs first; the request itself is only sent once an address has been
        // picked.
        super.onSendTrip();

        if (addressFrom!=null)
        {
            dS.createTrip(addressFrom, new Async.Observer<JSONObject>()
            {
                @Override
                public void onResult(JSONObject res)
                {
                    // On success the send controls are hidden and addressFrom is cleared before
                    // finish() closes the screen.
                    showMessage(getResources().getString(R.string.trip_created));
                    actionBarSendTrip.setVisible(false);
                    ibtnSendTrip.setVisibility(View.GONE);
                    addressFrom = null;

                    finish();
                }
                @Override
                public void onError(Throwable err)
                {
                    // addressFrom is kept here, so the driver can tap send again.
                    showMessage("Error in create trip");
                }
            });

        } else {
            showMessage(getResources().getString(R.string.first_find_address));
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Opens the speech prompt on the first start once setCurrentCountry has stored a location
		// in onCreate; a later start (back from another screen) keeps what the user has.
		if(existsCurrentLocation) {
			if (!speechPrompted)
				promptSpeechInput();
			speechPrompted = true;
		} else {
			showMessage(getResources().getString(R.string.gps_disabled));
		}
		
	}
	
	/**
	 * Showing google speech input dialog
	 * */
	private void promptSpeechInput() 
	{
        // Free-form recognition in the device's default locale; the reply comes back to
        // onActivityResult under REQ_CODE_SPEECH_INPUT.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
        	showMessage(getString(R.string.speech_not_supported));
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	 /**
     * Receiving speech input
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled reply or one with no data falls to the else branch, which resets the
                // panel to press to search.
                if (resultCode == RESULT_OK && null != data) {
                	this.tvAddress.setText(getResources().getString(R.string.searching));
                	this.tvAddressDescription.setVisibility(View.GONE);

                	ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first transcription is geocoded.
                    final String textSpoken = result.get(0);
                	
                    try {
						
                    	List<Address> list =  getAddresses(textSpoken);
                    	// getAddresses returns null when the geocoder gave nothing or the ranking
                    	// threw, and an empty list when every match was filtered out; all of these
                    	// show no results.
                    	if(list == null || list.size() == 0) {
                    		
                    		this.tvAddress.setTextColor(getResources().getColor(R.color.darkGray));
                        	this.tvAddress.setText(getResources().getString(R.string.no_results));
                        	this.tvAddressDescription.setVisibility(View.VISIBLE);
                        	this.tvAddressDescription.setText(getResources().getString(R.string.Press_to_search));
                        	this.ibtnSpeak.setVisibility(View.VISIBLE);
                        	
                        	this.pbSearching.setVisibility(View.GONE);
                    		
                    	} else {
                    		// One match is applied at once; with several, the spinner stays up
                    		// while the driver picks from ListAddressDialog.
                    		if(list.size() == 1) {
                    			Address address = list.get(0); 
                    			setLocation(address);
                    		} else {
                    			ListAddressDialog listAddressDialog = new ListAddressDialog(CreateTripActivity.this, getAddresses(textSpoken));
                    			this.tvAddress.setText(getResources().getString(R.string.hoping_select));
                    			listAddressDialog.show(getSupportFragmentManager(), "tagListD");
                    		}
                    	}
                    	
					} catch (IOException e) {
						e.printStackTrace();
						// The lookup failed (no network, say): the screen goes back to "press to
						// search" below, so the driver can speak again.
						onActivityResult(requestCode, RESULT_CANCELED, null);
					}
                    
                } else {
                	this.tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
                	this.tvAddress.setText(getResources().getString(R.string.Press_to_search));
                	this.tvAddressDescription.setVisibility(View.GONE);
                	this.ibtnSpeak.setVisibility(View.VISIBLE);
                	this.pbSearching.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
    
    /**
     * Geocodes the spoken text for up to 100 matches inside a box one degree each way around
     * currentLocation. With useAdminCode, matches in currentAddress's locality come first, then
     * those in its admin area or in the credentials' adminCode area, then those matching the
     * credentials' country name and code; any other match is dropped. Without it the geocoder list
     * is returned as is.
     */
    protected List<Address> getAddresses(String textSpoken) throws IOException 
    {
    	 List<Address> listResult = new ArrayList<>();
         List<Address> listTempArea = new ArrayList<>();
         List<Address> listTempCountry = new ArrayList<>();
         
		// The bounds are plain degrees, not distances. For example, lat 10.5 and lng -20.0 give a
		// box from 9.5 to 11.5 and from -21.0 to -19.0.
		double lLat = this.currentLocation.getLatitude() - 1;
         double rLat = this.currentLocation.getLatitude() + 1;
         double lLong = this.currentLocation.getLongitude() - 1;
         double rLong = this.currentLocation.getLongitude() + 1;
         Geocoder coder = new Geocoder(this, Locale.getDefault());
         
    	 List<Address> listAddresses =  coder.getFromLocationName(textSpoken, 100, lLat, lLong, rLat, rLong);
         if (listAddresses != null) {
           
        	 // Any exception thrown while ranking makes the whole lookup return null rather than a
        	 // partial list.
        	 try {
               
                 if(dS.getCredentials().useAdminCode) {
                     
                	 for (Address address : listAddresses) 
                	 {
                         
                		 if (currentAddress.getLocality().equals(address.getLocality()))
                         {
                             listResult.add(address);
                             
                         } else if (currentAddress.getAdminArea().equals(address.getAdminArea()) ||
                                 dS.getCredentials().adminCode.equals(address.getAdminArea())) {
                             listTempArea.add(address);
                             
                         } else if (dS.getCredentials().country.equals(address.getCountryName()) &&
                                 dS.getCredentials().countryCode.equals(address.getCountryCode())) {
                             listTempCountry.add(address);
                             
                         }
                     }
                	 
                     // Area matches and then country matches are appended after the locality
                     // matches, and each group keeps the geocoder's order.
                     if (listTempArea.size()!=0)
                         for(Address address : listTempArea) { 
                         	listResult.add(address);
                         }
                     if (listTempCountry.size()!=0)
                         for(Address address : listTempCountry) {
                         	listResult.add(address);
                         }
                     
                 } else {
                	 listResult = listAddresses;
                 }
               
             } catch(Exception e) {
                 e.printStackTrace();
                 return null;
             }
            
         } else {
        	 return null;
         }
         
        return listResult;
    }

    /**
     * Management map
     */
    public void managementMap()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment comes from the create_trip layout, so this only works after setContentView
        // in onCreate.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapCreateTrip);

        if (mapFragment!=null)
        {
            googleMap = mapFragment.getMap();

            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setAllGesturesEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        } else {
            showMessage("Error in map");
        }
    }
    
    /**
     * Get and move camera to current country
     */
    public void setCurrentCountry()
    {
        Location location 		= (DriverApplication.getInstance().getLocation());

        if(location == null) {
        	showMessage(getResources().getString(R.string.gps_disabled));
        } else {
            currentLocation.setLatitude(location.getLatitude());
    		currentLocation.setLongitude(location.getLongitude());
    		Log.d("CURRENT LOCATION", "Lat-"+(currentLocation.getLatitude())+ " Lng-"+(currentLocation.getLongitude()));
    		
    		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 13);
    		googleMap.moveCamera(cameraUpdate);
    		existsCurrentLocation = true;
    		
    		try {
    			 currentAddress = getCurrentAddress();
    			 viewCurrentCity.setVisibility(View.VISIBLE);
    			 Log.d("CURRENT ADDRESS >>>>>", currentAddress.toString());
    			 this.currentCity.setText(currentAddress.getCountryName()+", "+currentAddress.getCountryCode()+", "+currentAddress.getAdminArea());
    			
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}	
    }
    
    /**
     * Reverse-geocodes one address for currentLocation and fills any missing part from the
     * credentials, so the result is built even when the lookup fails or finds nothing.
     */
    protected Address getCurrentAddress() throws IOException
    {
        Geocoder coder = new Geocoder(this, Locale.getDefault());
        List<Address> listAddresses;
        try {
            listAddresses =  coder.getFromLocation(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), 1);
        } catch (IOException e) {
            // No network, say: the address is built from the credentials below.
            e.printStackTrace();
            listAddresses = null;
        }
        Address address;

        if (listAddresses != null && !listAddresses.isEmpty())
        {
            address = listAddresses.get(0);

            // Locality becomes empty rather than null, so the locality check in getAddresses can
            // call equals on it.
            if (address.getLocality()==null) address.setLocality("");
            if (address.getAdminArea()==null) address.setAdminArea(dS.getCredentials().adminCode);
            if (address.getCountryName()==null) address.setCountryName(dS.getCredentials().country);
            if (address.getCountryCode()==null) address.setCountryCode(dS.getCredentials().countryCode);

        } else {
            // With no geocoder result, or a failed lookup, an address is built purely from the
            // credentials.
            address = new Address(Locale.getDefault());

            // Latitude and longitude stay unset here; only the fields read by getAddresses and the
            // city bar are filled.
            address.setCountryName(dS.getCredentials().country);
            address.setCountryCode(dS.getCredentials().countryCode);
            address.setLocality("");
            address.setAdminArea(dS.getCredentials().adminCode);
        }
        
        return address;
    }
    
    /**
     * Applies a chosen match: it shows the first address line, restores the panel, builds a
     * description, drops a pickup marker, tilts the camera onto it and builds addressFrom.
     */
    public void setLocation(Address address)
    {
    	this.tvAddress.setText(address.getAddressLine(0));
    	this.tvAddressDescription.setVisibility(View.VISIBLE);
    	this.pbSearching.setVisibility(View.GONE);
    	this.ibtnSpeak.setVisibility(View.VISIBLE);
        this.ibtnSendTrip.setVisibility(View.VISIBLE);

    	String part;
    	String description = "";
    	String[] parts = { address.getLocality(),
    					   address.getAdminArea(),
    					   address.getCountryName(),
    					   address.getCountryCode()};
    	// Null parts are skipped, but the separator depends only on position. For example,
    	// locality A, admin area B, country C and a null code give "A, B, C, ".
    	for (int i = 0; i < parts.length; i++)
    	{
    		part = parts[i];
    		if (part!=null)
    		{
    			description += part;
		    	if ((i + 1) != parts.length) description += ", ";
    		}
		}
    	this.tvAddressDescription.setText(description);
    	
		LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(position);
        markerOptions.title(address.getAddressLine(0));
        markerOptions.snippet(address.getAdminArea());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));

        // Each chosen address adds another marker; earlier markers are not removed.
        googleMap.addMarker(markerOptions);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(16)
                .tilt(60)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The description built above is reused in the street field of the request.
        startAddressJSON(address, description);
    }

    /**
     * Builds the trip body with country, ccode, city, street, and lat and lng written as strings,
     * while number, apartment and floor are left empty. The street is the first address line
     * followed by the description, so "Main St 5" with "A, B, C, X" gives "Main St 5, A, B, C, X".
     */
    public void startAddressJSON(Address address, String description)
    {
        try
        {
            addressFrom = new JSONObject();

            addressFrom.put("number", "")
                       .put("apartment", "")
                       .put("country", address.getCountryName())
                       .put("ccode", address.getCountryCode())
                       .put("city", address.getLocality())
                       .put("street", address.getAddressLine(0) + ", " + description)
                       .put("floor", "")
                       .put("lat", String.valueOf(address.getLatitude()))
                       .put("lng", String.valueOf(address.getLongitude()));

            // Reached only if every put succeeded, so the send action appears only with a complete
            // body.
            actionBarSendTrip.setVisible(true);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
     
}
