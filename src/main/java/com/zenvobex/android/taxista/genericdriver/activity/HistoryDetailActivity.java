/*
 * Shows the details of one trip taken from the launching intent, marks its pickup and any drop-off
 * on a map, and lets the driver act on the trip. onCreate picks the item, and a queue item takes
 * precedence over a history item. onResume then sets up the map once and refills the labels and
 * button visibility on every resume. The resend and apply buttons ask for confirmation in a choice
 * dialog. They then call the driver service or the socket sender, and close the activity when the
 * action succeeds.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class HistoryDetailActivity extends DriverFragmentActivity {

	/**
	 * These are intent extra keys; HistoryActivity puts its tapped item under the same
	 * "historyItem" string.
	 */
	public static String HISTORY_ITEM		= "historyItem";
	public static String QUEUE_ITEM			= "queueItem";
	/**
	 * This stays null until the first initializeMap call, so the markers and camera setup are not
	 * repeated on later resumes.
	 */
	GoogleMap googleMap                     = null;

	/**
	 * When the activity is launched with QUEUE_ITEM, queueItem and historyItem refer to the same
	 * object, so the rest of the class reads only historyItem.
	 */
	private HistoryItem			historyItem;
	private QueueItem			queueItem; 

	@Inject.Content
	public TextView historyAddressFrom;
	
	@Inject.Content
	public TextView historyAddressTo;
	
	@Inject.Content
	public TextView historyPassenger;
	
	@Inject.Content
	public TextView historyPrice;
	
	@Inject.Content
	public TextView historyDate;
	
	@Inject.Content
	public TextView historyType;
	
	@Inject.Content
	public ImageView historyTypeIcon;
	
	@Inject.Content
	public ImageView historyResend;
	
	@Inject.Content
	public ImageView historyApply;
	
	@Inject.Content
	public  TextView	timerCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail);
		Intent intent = getIntent();
		// The QUEUE_ITEM extra wins over HISTORY_ITEM; the assignment compiles because QueueItem
		// is a HistoryItem. onResume reads historyItem without a null check, so one of the two
		// extras must be present.
		if (intent.getSerializableExtra(QUEUE_ITEM) != null) {
			queueItem = (QueueItem) intent.getSerializableExtra(QUEUE_ITEM);
			historyItem = queueItem;
		} else {
			historyItem = (HistoryItem) intent.getSerializableExtra(HISTORY_ITEM);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		menu.findItem(R.id.actionbar_gps).setVisible(false);
		menu.findItem(R.id.actionbar_connection).setVisible(false);

		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The map is set up before the labels, but initializeMap does its work only on the first
		// resume of this instance.
		initializeMap();
		
		int typeDrawable;
		int typeText;
		
		// Each branch picks the date to show, the icon and the type label. The apply button is
		// shown when getDriverAssigned() is empty. Only scheduled trips show the execution time
		// instead of the creation date, and only they show resend when a driver is assigned.
		switch (historyItem.getType()) {
			
			case CORPORATE:
				historyDate.setText(historyItem.getCreatedDate());
				typeDrawable = R.drawable.ic_details_corporate;
				typeText = R.string.corporate;
				if (historyItem.getDriverAssigned().equals(""))
					historyApply.setVisibility(View.VISIBLE);
				break;
				
			case SCHEDULED:
				historyDate.setText(historyItem.getExecutionTime());
				typeDrawable = R.drawable.ic_details_scheduled;
				typeText = R.string.scheduled;
				if (historyItem.getDriverAssigned().equals(""))
					historyApply.setVisibility(View.VISIBLE);
				else
					historyResend.setVisibility(View.VISIBLE);
				break;
				
			default:
				historyDate.setText(historyItem.getCreatedDate());
				typeDrawable = R.drawable.ic_details_regular;
				if (historyItem.getDriverAssigned().equals(""))
					historyApply.setVisibility(View.VISIBLE);
				typeText = R.string.regular;
				break;
			
		}
		
		historyTypeIcon.setImageResource(typeDrawable);
		// The type string resource is shown upper-cased.
		historyType.setText(getString(typeText).toUpperCase());
		historyAddressFrom.setText(historyItem.getPlaceFrom().getStreet());
		
		String placeTo = historyItem.getPlaceTo().getStreet();
		// An empty drop-off street is shown as "--".
		historyAddressTo.setText(placeTo.equals("")?"--":placeTo);
		historyPrice.setText(String.valueOf(historyItem.getAmount()));
		historyPassenger.setText(String.valueOf(historyItem.getUser().getFirstName()+" "+historyItem.getUser().getLastName()));
		
		
	}
	
	/**
     * function to load map. If map is not created it will create it for you
     * */
    private void initializeMap() {
            // The null check makes the marker and camera setup run once per activity instance,
            // even though onResume runs many times.
            if (googleMap == null) {
                    googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    // Disable Zoom Gestures
                    googleMap.getUiSettings().setZoomGesturesEnabled(false);

                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    MarkerOptions from = null;
                    MarkerOptions to = null;
                    // => Ponemos marker de FROM
                    double lat = historyItem.getPlaceFrom().getLat();
                    double lng = historyItem.getPlaceFrom().getLng();
                    from = new MarkerOptions().position(new LatLng(lat, lng));
                    from.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));
                    
                    googleMap.addMarker(from);

                    // => Ponemos marker de TO
                    lat = historyItem.getPlaceTo().getLat();
                    lng = historyItem.getPlaceTo().getLng();
                    // A zero latitude or longitude counts as no drop-off. No second marker is
                    // added, and the camera is centred on the pickup at zoom 14 instead.
                    if (lat == 0 || lng == 0) {
                            // => Si no hay TO
                            to = null;
                    } else {
                            // => Si hay TO
                            to = new MarkerOptions().position(new LatLng(lat, lng));
                            to.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff));
                            
                            googleMap.addMarker(to);
                    }

                    if (to != null) {
                            final LatLngBounds bounds = new LatLngBounds.Builder().include(from.getPosition()).include(to.getPosition()).build();

                            // With both points, the camera is fitted to their bounds on the first
                            // camera change. It uses 200 px of padding, falls back to 100 if
                            // moveCamera throws, and then animates with 50. The listener removes
                            // itself afterwards, so later camera moves are not snapped back to the
                            // bounds.
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition position) {
                                        // Move camera.

                                	 CameraUpdate cu;
                                     try {
                                         cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
                                         googleMap.moveCamera(cu);
                                     } catch (Exception e) {
                                         try {
                                             cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                             googleMap.moveCamera(cu);
                                         } catch (Exception e1) {
                                             cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                             googleMap.animateCamera(cu);
                                         }
                                     }

                                     // Remove listener to prevent position reset on
                                     // camera move.
                                     googleMap.setOnCameraChangeListener(null);
                                }
                            });
                    }
                    else
                    {
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(from.getPosition()).zoom(14).build();

                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    // Returning true consumes every marker tap, so the map's default reaction to a
                    // tapped marker does not happen.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                            return true;
                                    }
                    });
            }
    }
    
    /**
     * CountDownTimer calls onTick every interval milliseconds and onFinish once startTime
     * milliseconds have passed.
     */
    public class CustomCountDownTimer extends CountDownTimer
	{

		public CustomCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			HistoryDetailActivity.this.historyApply.setVisibility(View.GONE);
			timerCount.setText("Done");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// This shows the whole seconds left, truncated; for example, 4500 ms gives "4".
			timerCount.setText(String.valueOf(millisUntilFinished/1000));
		}
	}
    
    @Inject.Listener
	public void historyResend_OnClick(final View v)
	{
		showChoice(getString(R.string.resend_trip_confirmation), getString(R.string.do_you_want_to_exit_yes), getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The resend runs only when the dialog reports which == 1; any other value does
				// nothing.
				if (which == 1)
				{
					showSpinner();
					// On success the activity returns RESEND_TRIP_RESULT_CODE to its caller and
					// closes. On error it only hides the spinner and stays open.
					dS.rejectPendingScheduledOperation(historyItem.getId(), new Async.Observer<Void>() {

						@Override
						public void onResult(Void result) {
							hideSpinner();
							setResult(AvailableTripsActivity.RESEND_TRIP_RESULT_CODE);
							finish();
						}

						@Override
						public void onError(Throwable error) {
							Log.i("RESULT", "NOK");
							hideSpinner();
						}
					});
				}
			}
		});
	}
    
    @Inject.Listener
	public void historyApply_OnClick(final View v)
	{
		showChoice(getString(R.string.accept_queue_confirmation), getString(R.string.do_you_want_to_exit_yes), getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 1)
				{
					// Scheduled trips are accepted through the driver service and the screen
					// closes only on success. Other types are handed to the socket sender by id.
					if(historyItem.getType() == HistoryItem.TYPES.SCHEDULED)
					{
						showSpinner();
						dS.acceptPendingScheduledOperation(historyItem.getId(), new Async.Observer<Void>() {

							@Override
							public void onResult(Void result) {
								
								hideSpinner();
								finish();
							}

							@Override
							public void onError(Throwable error) {
								hideSpinner();
								Log.i("RESULT", "NOK");
							}
						});
					}
					else
					{
						// The trip is queued only while the socket connection is up. When it is
						// down, confirming does nothing and the screen stays open.
						if (DriverMessageHandler.mConnection.isConnected()) {
							hideSpinner();
							DriverSocketMessageSender.getInstance(dS).addToQueue(historyItem.getId());
							finish();
						}
					}
				}
			}
		});
	}
	
}
