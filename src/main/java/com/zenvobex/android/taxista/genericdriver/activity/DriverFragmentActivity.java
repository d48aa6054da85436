/*
 * Base activity for the driver screens. It wraps the driver service in an Async proxy and keeps
 * the websocket to the dispatch server connected. It mirrors connection and GPS state in the
 * action bar and in a dropdown banner. onCreate builds the service proxy and registers for
 * location events, and onDestroy removes that registration. onResume checks for app updates, shows
 * the current socket state, fills the sidebar and starts a connection check that reposts itself
 * until onPause clears its handler. Server status codes become messages through a static table,
 * and a trip amount entered in SetAmountActivity goes back to the server as a socket message.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.DropdownAlertView;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;
import com.ivory.Exceptions;
import com.splunk.mint.Mint;
import com.technorides.common.activity.DTFragmentActivity;
import com.technorides.common.application.CommonSettings;
import com.technorides.common.payment.PaymentMethods;
import com.technorides.common.trip.TypeOperation;
import com.winsontan520.wversionmanager.library.WVersionManager;

import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.Locale;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverFragmentActivity extends DTFragmentActivity implements LocationEventListener {

	public final String TAG = "DriverFragmentActivity";
	/**
	 * Delay in milliseconds between two runs of the connection check, so the network is probed
	 * every five seconds while the screen is resumed.
	 */
	private static final int CHECK_INTERNET_CONNECTION_TIMER = 5000;
	/** How long setAppToHighPriority keeps the screen on; the phone's own screen timeout follows. */
	private static final int HIGH_PRIORITY_WAKE_TIMEOUT = 20000;
	/** Runs the connection check while this screen is resumed; onPause removes it. */
	private final Handler connectionCheckHandler = new Handler();
	/**
	 * Static, so every screen built on this class shares it: a newly resumed screen compares its
	 * first result against the last result any earlier screen recorded.
	 */
	private static boolean lastIsInternetAvailable = false;

	/**
	 * Maps server status codes to string resources for showError, which reads
	 * ResponseStatusException.status here. For example, status 104 shows error_login_invalid_user.
	 * A code missing from the table makes get return null, and showError then keeps its generic
	 * text.
	 */
	public static final Map<Integer, Integer> ERR_MESSAGES = Quick.map(
			// AUTHENTICATION ERROR
			109, R.string.error_create_user_minimal_email_empty,
			101, R.string.error_create_user_minimal_save_user,
			108, R.string.error_is_aviable_null_mail,

			// GEOCODING ERROR
			144, R.string.error_geocode_unexpected,

			// GENERAL ERROR
			1, R.string.error_gen_invalid_user,
			2, R.string.error_phone_size,
			3, R.string.error_gen_invalid_token,
			16, R.string.error_geocode_place_empty,

			// CREATE NEW TRIP ERROR
			9, R.string.error_create_trip_invalid_address,
			123, R.string.error_create_trip_city_disable,
			126, R.string.error_create_trip_online_taxi,
			122, R.string.error_create_trip_operation_not_exist,
			120, R.string.error_create_trip_operation_id_not_exist,
			119, R.string.error_create_trip_unexpected,
			121, R.string.error_create_trip_empty_address_from,

			// CANCEL TRIP ERROR
			125, R.string.error_cancel_trip_empty_operation,
			125, R.string.error_cancel_trip_invalid_user_for_operation,

			// LOGIN ERROR
			104, R.string.error_login_invalid_user,
			105, R.string.error_login_user_disable,
			106, R.string.error_login_expired_account,
			107, R.string.error_login_block_account,
			116, R.string.error_login_expired_pass,
			103, R.string.error_login_user_incorrect_role,

			// FORGOT PASSWORD ERROR
			14, R.string.error_forgot_pass_empty_mail,
			15, R.string.error_forgot_pass_invalid_user,

			// CHANGE PASSWORD ERROR
			3, R.string.error_change_pass_size_min_invalid,
			4, R.string.error_change_pass_current_pass,

			// EDIT SETTINGS ERROR
			5, R.string.error_edit_settings_empty,

			// LOGIN ERROR
			113, R.string.error_login_email_empty,

			// Ivory errors
			410, R.string.invalid_user_or_password_error,
			411, R.string.invalid_user_or_password_error,
			412, R.string.user_disabled_error,
			413, R.string.Account_expired,
			414, R.string.Account_blocked,
			415, R.string.Password_expired,
			416, R.string.Insufficient_privileges
	);
	/**
	 * Its mView is checked against SplashActivity and MainActivity to decide the restart redirect
	 * and whether the trip state is redrawn when the socket opens.
	 */
	protected DriverActivityController mController;
	protected DriverService dS;
	/**
	 * Holds the menu from onCreateOptionsMenu and stays null until then, so showStatusIcon does
	 * nothing before the action bar exists.
	 */
	protected Menu actionbar;
	protected MenuItem availableTripsBadge;
	public DriverService getDS() {
		return dS;
	}
	public DriverActivityController getController() {return mController;}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Service calls go through the Async wrapper on getSyncdExecutor(). Calls that take an
		// Async.Observer report back through onResult or onError, as getPhoto does in onResume.
		dS = new Async(getSyncdExecutor()).wrap(DriverService.class, DriverServiceImpl.getInstance(this));
		// On API levels above 9 this turns off every StrictMode thread check for the current
		// thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Loads the alarm ringtone now, because playTripStartSound calls stop on it without a null
		// check.
		initTripPendingAlarm();
		// Registration is undone in onDestroy. onLocationChanged is empty here, so only subclasses
		// that override it react to the events.
		DriverApplication.getInstance().addLocationListener(this);
		Global.setContext(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Screens that inflate the action bar themselves call this afterwards.
		if (menu.size() == 0)
			inflater.inflate(R.menu.main_action_bar, menu);
		this.actionbar = menu;
		// Must be found before setMenu runs, because setMenu hides this item when the driver has
		// no dispatcher function.
		availableTripsBadge = actionbar.findItem(R.id.available_trips_badge);
		setMenu();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Hides the dispatcher badge and the sidebar entries that the driver's credentials do not
	 * enable. Any failure, such as null credentials or a view missing from this layout, is logged
	 * and stops the remaining checks. It runs again each time the options menu is created.
	 */
	public void setMenu(){
		try {
			Credentials cred = dS.getCredentials();
			if (!cred.hasDriverDispatcherFunction) {
				availableTripsBadge.setVisible(false);
				findViewById(R.id.available_trips_sidebar).setVisibility(View.GONE);
			}
			if (!cred.driverShowScheduleTrips) {
				findViewById(R.id.scheduled_trips_sidebar).setVisibility(View.GONE);
			}
			if (!cred.isChatEnabled) {
				findViewById(R.id.chat_sidebar).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Mint.logException(e);
			e.printStackTrace();
		}
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// getSidebar returns null on layouts without a sidebar, so the drawer is only told about
		// the change when one exists.
		if (getSidebar() != null)
			getSidebar().onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Lets the sidebar toggle match the drawer's restored open or closed state once creation
		// has finished.
		if (getSidebar() != null)
			getSidebar().syncState();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Unless a subclass clears goToSplashOnRestart, coming back from the stopped state
		// restarts the app at SplashActivity and closes this screen. This is skipped when the
		// controller's view already is the splash screen. Errors such as a null controller are
		// only logged.
		if (goToSplashOnRestart)
			try {
				if (mController.mView.getClass() != SplashActivity.class) {
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				Mint.logException(e);
			}
	}

	@Override
	protected void onResume() {
		// Runs the version check on every resume, and the dialog it may show cannot be cancelled.
		checkUpdates();
		super.onResume();
		// Sets the banner and trip state to match the connection as it is at this moment.
		if (DriverMessageHandler.instance().isConnected())
			onSocketConnectionOpened();
		else
			onSocketConnectionClosed();
		try {
			if (getSidebar() != null) {
				// Credentials are set at once and the photo arrives later through the observer. A
				// null picture leaves the current one in place, and errors are ignored.
				getSidebar().setCredentials(dS.getCredentials());
				dS.getPhoto(new Async.Observer<Bitmap>() {
					@Override
					public void onResult(Bitmap pic) {
						if (pic != null) {
							getSidebar().setPicture(pic);
						}
					}
					@Override
					public void onError(Throwable error) {}
				});
			}
		} catch (Exception e) {
			Mint.logException(e);
		}
		// Each resume starts the self-repeating check again; onPause stops it.
		checkInternetConnection();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes every pending check, which ends the loop. onResume posts a fresh loop each time,
		// so without this the loops would pile up.
		connectionCheckHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs the injector on every setContentView, once the layout's views exist.
		Inject.into(this);
	}

	protected SharedPreferences getSettings() {
		return getSharedPreferences(CommonSettings.NAME, MODE_PRIVATE);
	}

	/**
	 * For a ResponseStatusException, the status is looked up in ERR_MESSAGES and shown under the
	 * error title. If there is no entry, the lookup throws, the generic unexpected-error text
	 * stays, and the status is logged as "message_missing". Any other throwable is shown as a
	 * connection error.
	 */
	protected void showError(Throwable error) {
		String description;
		if ((error instanceof Exceptions.ResponseStatusException)) {
			description = getString(R.string.error_unexpected);
			try {
				description = getString(ERR_MESSAGES.get(
						((Exceptions.ResponseStatusException) error).status));
			} catch (Exception e) {
				e.printStackTrace();
				Mint.logExceptionMessage("message_missing",
						Integer.toString(
								((Exceptions.ResponseStatusException) error).status)
						, e
				);
			}

			showInfo(getString(R.string.error_tittle), description);
		} else {
			description = getString(R.string.error_connection);
			showInfo(description);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DriverApplication.getInstance().removeLocationListener(this);
	}

	public String getOwnerEmail() {
		// Keeps the part after the first "@" of the company setting and prefixes "@". For example,
		// "fleet@host" gives "@host", and "a@b@c" gives "@b". A value without "@" throws
		// ArrayIndexOutOfBoundsException.
		String possibleEmail = "@" + Settings.COMPANY.getRtaxi(this).split("@")[1] ;

		return possibleEmail;
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
	}

	public void showPaymentStarted(String paymentMethod) {
		// Only CREDIT_CARD and CASH produce a message, and any other method shows nothing. A null
		// method throws.
		if (paymentMethod.equals(PaymentMethods.CREDIT_CARD)) {
			showInfo(getText(R.string.user_paying_credit).toString());
		}
		if (paymentMethod.equals(PaymentMethods.CASH)) {
			showInfo(getText(R.string.user_paying_cash).toString());
		}
	}


	public void showCreditTransactionFinished(String transactionStatus, String tripAmount) {
		// The amount arrives in minor units, and a dot is inserted that many digits from the end.
		// With 2 decimals, "1250" becomes "12.50". A string shorter than the decimal count, such
		// as "5", throws StringIndexOutOfBoundsException.
		String tripAmountStr = new StringBuilder(tripAmount).insert(tripAmount.length()-getDecimalsAmount(),".").toString();
		// "authorised" and "refused" fill {0} with the formatted amount. Every other status shows
		// the generic error without an amount.
		switch (transactionStatus) {
			case "authorised": {
				showInfo(getString(R.string.credit_payment_authorised).replace("{0}", tripAmountStr));
				break;
			}
			case "refused": {
				showInfo(getString(R.string.credit_payment_refused).replace("{0}", tripAmountStr));
				break;
			}
			default :
				showInfo(getString(R.string.credit_payment_error));
				break;
		}
	}
	protected int getDecimalsAmount() {
		// Reads the decimal count from a string resource, and a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getString(R.string.decimals_in_currency));
	}
	public void connectSocket() {
		// Without a service or credentials no connection is attempted, and the failure is only
		// logged.
		if (dS == null || dS.getCredentials() == null) {
			Mint.logExceptionMessage("TripActivity", "fail to connect weboscket " + dS, new Exception());
			return;
		}
		Location location = DriverApplication.getInstance().getLocation();

		// Restores the session first, because the token added below is read from it.
		dS.restoreSession();
		final String wsuri = CommonSettings.API.HOST_SOCKET;
		QueryString qs = new QueryString("id", dS.getCredentials().getId());

		if (dS.getCredentials().getRtaxiId() != null)
			qs.add("rtaxi", dS.getCredentials().getRtaxiId());

		qs.add("token", dS.session().token);
		qs.add("email", dS.getCredentials().getEmail());
		qs.add("firstName", dS.getCredentials().getFirstName());
		qs.add("lastName", dS.getCredentials().getLastName());
		qs.add("plate", dS.getCredentials().plate);
		qs.add("brandCompany", dS.getCredentials().brandCompany);
		qs.add("model", dS.getCredentials().model);
		// The live fix is used unless it is missing or its latitude is exactly 0 or 1. Otherwise
		// the saved location from the service is used. If neither applies, no coordinates are
		// sent.
		if (location != null && location.getLatitude() != 0 && location.getLatitude() != 1) {
			qs.add("lat", "" + location.getLatitude());
			qs.add("lng", "" + location.getLongitude());
		}
		else if(dS.locationSp() != null && !dS.locationSp().equals("")){
			qs.add("lat", "" + dS.locationSp().getLat());
			qs.add("lng", "" + dS.locationSp().getLng());
		}


		try {
			// If the package lookup throws, the exception is logged and neither version nor
			// serial_number is added. A null device id is sent as "UNKNOWN".
			qs.add("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager.getDeviceId() != null){
				qs.add("serial_number", tManager.getDeviceId());
			}
			else{
				qs.add("serial_number", "UNKNOWN");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Mint.logException(e);
		}

		try {
			// Connects only when not already connected, to HOST_SOCKET + "/driver?" + the query
			// string, with DriverMessageHandler receiving events. The payload limit is raised to
			// Integer.MAX_VALUE so that no incoming message is refused for its size.
			if (!DriverMessageHandler.mConnection.isConnected()) {
				final WebSocketOptions options = new WebSocketOptions();
				options.setMaxMessagePayloadSize(Integer.MAX_VALUE);
				DriverMessageHandler.mConnection.connect(wsuri + "/driver?" + qs, DriverMessageHandler.instance(), options);
			}
		} catch (WebSocketException e) {
			Log.d(TAG, e.toString());
			Mint.logException(e);
		}
	}

	public void showSetAmount(DriverTrip trip){
		// Presets the trip's own amount, or 0.0 when the trip has none.
		showSetAmount(trip.id, trip.amount != null ? trip.amount.doubleValue() : 0.0);
	}
	public void showSetAmount(JSONObject setAmountMessage) {
		try {
			// A message without "opid" is logged, and no amount screen opens.
			long opid = setAmountMessage.getLong("opid");
			showSetAmount(opid);
		} catch (JSONException e) {
			Log.d(TAG, "Invalid showSetAmount message (no opid)");
			Mint.logException(e);
		}
	}
	public void showSetAmount(long tripId) {
		showSetAmount(tripId, 0);
	}
	/**
	 * The result returns to onActivityResult under the GET_INPUT request code, carrying OP_ID and
	 * OP_AMOUNT.
	 */
	public void showSetAmount(long tripId, double presetAmount) {
		Intent i = new Intent(this, SetAmountActivity.class);
		i.putExtra(SetAmountActivity.OP_ID, tripId);
		i.putExtra(SetAmountActivity.OP_AMOUNT, presetAmount);
		startActivityForResult(i, SetAmountActivity.GET_INPUT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SetAmountActivity.GET_INPUT) {
			if (resultCode == SetAmountActivity.RESULT_OK) {
				// A missing trip id arrives as -1 and a missing amount as 0.
				long tripId = data.getLongExtra(SetAmountActivity.OP_ID, -1);
				double amount = data.getDoubleExtra(SetAmountActivity.OP_AMOUNT, 0);
				JsonObject jsonObj = new JsonObject();

				jsonObj.addProperty("opid", tripId);
				jsonObj.addProperty("driver", dS.getCredentials().getId());
				// Always two decimals and a dot, whatever the phone's locale: 12.5 is sent as "12.50".
				jsonObj.addProperty("amount", String.format(Locale.US, "%.2f",amount)); //just 2 decimals
				jsonObj.addProperty("status", TypeOperation.COMPLETED.toString());
				jsonObj.addProperty("action", "driver/SetAmount");

				// When the socket is closed this reconnects instead of sending, and the message
				// built above is not kept.
				if (DriverMessageHandler.mConnection.isConnected()) {
					DriverMessageHandler.mConnection.sendTextMessage(jsonObj.toString());
				}
				else{
					connectSocket();
				}
			}
		}
	}

	private void checkUpdates() {
		// Reads the latest version description from the driver update URL and lets the library
		// decide whether to prompt.
		WVersionManager versionManager = new WVersionManager(this);
		versionManager.setVersionContentUrl(CommonSettings.API.CHECK_FOR_UPDATES_DRIVER_URL);
		versionManager.setDialogCancelable(false);
		versionManager.checkVersion();
	}
	public void showSms(String sms, String senderName) {
		// The sender name followed by a colon becomes the dialog title.
		showInfo(senderName + ":", sms);
	}
	private Sidebar mSidebar = null;
	
	/**
	 * Looks up the sidebar only while it is still null, but calls init on every call. Returns null
	 * on layouts without a sidebar, which is why every caller checks for null.
	 */
	public Sidebar getSidebar() {
		if (mSidebar == null) mSidebar = (Sidebar) findViewById(R.id.sidebar);
		if (mSidebar != null) mSidebar.init(this);
		return mSidebar;
	}
	public void logout() {
		signOut();
	}
	public void signOut() {
		// Clears the session before the socket is closed. The second disconnect runs only if the
		// first left the connection open.
		dS.clearSession();

		DriverMessageHandler.mConnection.disconnect();
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverMessageHandler.mConnection.disconnect();
		}
		// Raises MainActivity's finishMain flag and opens login with FLAG_ACTIVITY_CLEAR_TASK
		// before closing this screen.
		MainActivity.finishMain = true;
		Intent i = new Intent(this, LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sidebar gets the first chance to handle the item, for example its drawer toggle.
		if (getSidebar() != null && getSidebar().onOptionsItemSelected(item)) {
			return true;
		} else {
			int itemId = item.getItemId();
			// Profile and history open only from other screens. The current screen is closed
			// unless it is MainActivity, which stays behind the new one.
			if (itemId == R.id.action_profile) {
				if (this.getClass() != ProfileActivity.class) {
					startActivity(new Intent(this, ProfileActivity.class));
					if(this.getClass() != MainActivity.class){
						finish();
					}
				}
				return true;
			} else if (itemId == R.id.action_history) {
				if (this.getClass() != HistoryActivity.class){
					startActivity(new Intent(this, HistoryActivity.class));
					if(this.getClass() != MainActivity.class){
						finish();
					}
				}
				return true;
			} else if (itemId == R.id.actionbar_submit) {
				onSubmit();
				return true;
			} else if (itemId == R.id.actionbar_send_trip) {
				onSendTrip();
				return true;
			} else if (itemId == R.id.actionbar_cancel_trip) {
				onCancelTrip();
				return true;
			} else if (itemId == R.id.actionbar_send_trip_cost) {
				onSendTripCost();
				return true;
			} else if (itemId == R.id.action_new_chat) {
				return true;
			} else if (itemId == R.id.actionbar_about) {
				// Assumes the controller is a MainActivityController, and any other type throws
				// ClassCastException.
				Mint.logEvent("About displayed");
				((MainActivityController)mController).onPositionRequested();
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	/**
	 * Hooks for the action-bar buttons. They do nothing here, so subclasses that show those
	 * buttons override them.
	 */
	protected void onSubmit() {
	}
	protected void onSendTrip() {
	}	
	protected void onCancelTrip() {
	}

	protected void onSendTripCost() {}


	public void showGpsStatusIcon(boolean isActive) {
		showStatusIcon(isActive, R.id.actionbar_gps, R.id.actionbar_gps_lost);
	}
	/**
	 * Does nothing here, so the connection state is shown only by the dropdown banner.
	 */
	public void showConnectionStatusIcon(boolean isActive) {
	}
	/**
	 * Shows exactly one icon of the pair. Nothing changes before the menu exists or when either
	 * item is absent from the menu.
	 */
	protected void showStatusIcon(boolean isActive, int iconEnabledId, int iconDisabledId) {
		if (actionbar != null) {
			MenuItem iconEnabled = actionbar.findItem(iconEnabledId);
			MenuItem iconDisabled = actionbar.findItem(iconDisabledId);

			if (iconEnabled != null && iconDisabled != null) {
				iconEnabled.setVisible(isActive);
				iconDisabled.setVisible(!isActive);
			}
		}
	}

	protected void setAppToHighPriority() {
		// Turns the screen on with a full wake lock, which releases itself after
		// HIGH_PRIORITY_WAKE_TIMEOUT, and disables the keyguard.
		int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Both locks use the same tag string.
		PowerManager.WakeLock wl = pm.newWakeLock(flags, "TAG");
		wl.acquire(HIGH_PRIORITY_WAKE_TIMEOUT);

		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();
	}

	protected void maximizeApp() {
		// setComponent below replaces MainActivity with this activity's own class, so it is this
		// screen that comes forward. NEW_TASK is needed because the start goes through the
		// application context, and CLEAR_TOP with SINGLE_TOP reuses an existing instance on top.
		Intent i = new Intent(this, MainActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ComponentName cn = new ComponentName(this, this.getClass());
		i.setComponent(cn);
		getApplicationContext().startActivity(i);
	}

	public Dialog openDialog(Context context, int dialogLayout, int dialogTitle) {
		// The dialog is shown at once and returned so the caller can dismiss it.
		Dialog modal = new Dialog(context);
		modal.setContentView(dialogLayout);
		modal.setTitle(dialogTitle);
		modal.show();
		return modal;
	}

	//Socket operations
	public void onSocketConnectionOpened() {
		// Hides the banner, redraws the trip state when the controller's view is MainActivity, and
		// asks the server for the current operation. A layout without a banner throws, and the
		// exception is caught and logged.
		try {
			hideDropdownAlert();
			if (getController().mView.getClass() == MainActivity.class)
				((MainActivity) getController().mView).displayState(dS.getState(), false);
			DriverSocketMessageSender.getInstance(dS).getOperation();
		} catch (Exception e) {
			Mint.logException(e);
		}
	}
	public void onSocketConnectionClosed() {
		try {
			// findDropdownAlertView throws on layouts without a banner, and here that exception is
			// only logged.
			showDropdownAlert(getString(R.string.error_no_connection));
		} catch (Exception e) {
			Mint.logException(e);
		}
	}
	public void showDropdownAlert(String text) {
		DropdownAlertView dav = findDropdownAlertView();
		dav.setVisibility(View.VISIBLE);
		dav.setText(text);
	}

	public void hideDropdownAlert() {
		findDropdownAlertView().setVisibility(View.GONE);
	}

	private DropdownAlertView findDropdownAlertView() {
		final DropdownAlertView dropdownAlert;
		dropdownAlert = (DropdownAlertView) findViewById(R.id.dropdownAlert);
		// Callers of showDropdownAlert and hideDropdownAlert get this exception directly. Only the
		// socket callbacks catch it.
		if (dropdownAlert == null)
			throw new RuntimeException("showDropdownAlert() was called, but this Activity (" + this + ") has no DropdownAlertView in its layout");
		return dropdownAlert;
	}

	protected boolean isInternetAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// True only when an active network exists and reports itself both available and connected.
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
	/**
	 * Re-posts itself every CHECK_INTERNET_CONNECTION_TIMER ms until onPause. The socket is forced
	 * closed only when connectivity goes from available to unavailable. The flag starts false, so
	 * the first tick never disconnects.
	 */
	protected void checkInternetConnection(){

		// The handler was created with the activity, so each check runs on that thread and onPause
		// can remove it.
		connectionCheckHandler.postDelayed(new Runnable(){
			public void run() {
				boolean isInternetAvailable = isInternetAvailable();
				if(!isInternetAvailable && lastIsInternetAvailable){
					try{
						DriverMessageHandler.instance();
						// Forces the socket closed only on the drop from available to unavailable.
						// Staying offline does not repeat the disconnect.
						DriverMessageHandler.mConnection.forceDisconnect();
					} catch (Exception e) {
						Mint.logException(e);
					}
				}
				lastIsInternetAvailable = isInternetAvailable;
				// Schedules the next check, which keeps the loop running until onPause removes it.
				checkInternetConnection();
			}
		}, CHECK_INTERNET_CONNECTION_TIMER);
	}

	/**
	 * Default alarm ringtone, set by initTripPendingAlarm in onCreate. playTripStartSound stops
	 * it.
	 */
	Ringtone mTripPendingAlarm;

	public void playTripStartSound() {
		mTripPendingAlarm.stop();
		// The player and the SoundPool are both given the new_trip resource, so the sound is
		// played twice, the pool's copy starting once it has loaded.
		MediaPlayer player = MediaPlayer.create(DriverApplication.getContext(), R.raw.new_trip);

		playAndRelease(R.raw.new_trip, player);
	}

	/**
	 * Starts the player and plays the same sound through a SoundPool once the pool has loaded it.
	 * The player and the pool are released when the player completes.
	 */
	protected void playAndRelease(int sound, MediaPlayer player) {
		// Room for up to 100 streams on the music stream. The pool lives only until the player
		// completes.
		final SoundPool sp = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Full volume on both channels, no loop, at twice the normal rate.
				pool.play(sampleId, 1, 1, 10 /*priority*/, 0, 2f);
			}
		});
		sp.load(DriverApplication.getContext(), sound, 1);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing here also ends the pool's playback. If the pool has not finished
				// loading by then, its copy is never played.
				mp.release();
				sp.release();
			}
		});
		player.start();
	}

	public void initTripPendingAlarm() {
		// Uses the default alarm sound set on the device.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mTripPendingAlarm = RingtoneManager.getRingtone(getApplicationContext(), notification);
	}
	public void goToTrip(Bundle options) {
		// Wakes and unlocks the screen and brings this screen forward, then opens TripActivity
		// with the given extras and closes this screen.
		setAppToHighPriority();
		maximizeApp();
		Intent opIntent = new Intent(this, TripActivity.class);
		opIntent.putExtras(options);
		startActivity(opIntent);
		finish();
	}

	//Change this if is necessary
	protected boolean goToSplashOnRestart = true;
}
