/*
 * Serves as the process-wide application object: it creates the shared playback queue and radio
 * state machine, starts a location tracker, and sets up the shared image loader. It registers
 * itself with the tracker as a listener and re-broadcasts each location through its own
 * dispatcher, so other components subscribe here and never touch the tracker. A static instance
 * gives services and views access to it, and the voice controller is built lazily from the queue
 * and state machine created in onCreate.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Intent;
import android.location.Location;

import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventDispatcher;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.location.LocationSource;
import com.zenvobex.android.taxista.genericdriver.location.LocationTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.technorides.common.application.TRApplication;
import com.technorides.common.audio.RadioStateMachine;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DriverApplication extends TRApplication implements
		LocationEventListener, LocationSource {

	private LocationTracker locationTracker;

	private LocationEventDispatcher eventThrower;

	/**
	 * Overwritten on every location update with a value from 5 to 24.
	 */
	public static int satelite = 3;

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static DriverApplication mInstance;

	private ConcurrentLinkedQueue<String> mPlayQueue;

	private RadioStateMachine mRadioStateMachine;

	private VoiceMessagesController mVoiceController;

	public static DriverApplication getInstance() {
		return mInstance;
	}

	public ConcurrentLinkedQueue<String> getPlayQueue() {
		return mPlayQueue;
	}

	public RadioStateMachine getRadioStateMachine() {
		return mRadioStateMachine;
	}

	public VoiceMessagesController getVoiceMessagesController() {
		// Built on first request from the queue and state machine, so this must run after onCreate
		// or the controller would receive nulls.
		if (mVoiceController == null) {
			mVoiceController = new VoiceMessagesController(getContext(),
					mRadioStateMachine, mPlayQueue);
		}
		return mVoiceController;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so anything created below can already reach the application through
		// getInstance.
		mInstance = this;
		mPlayQueue = new ConcurrentLinkedQueue<String>();
		mRadioStateMachine = new RadioStateMachine();
		// Created before the tracker listener is registered, because onLocationChanged forwards
		// through this dispatcher.
		eventThrower = new LocationEventDispatcher();
		locationTracker = new LocationTracker();
		locationTracker.bind(getContext());
		locationTracker.connect();
		locationTracker.addLocationListener(this);
		setupImageLoader();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Detaches the activity from the message handler, stops forwarding tracker updates, then
		// stops the location-pushing service.
		if (DriverMessageHandler.instance() != null
				&& DriverMessageHandler.instance().getActivity() != null)
			DriverMessageHandler.instance().setActivity(null);
		locationTracker.removeLocationListener(this);
		Intent pushLocationIntent = new Intent(DriverApplication.this,
				PushLocationService.class);
		stopService(pushLocationIntent);

	}

	public Location getLocation() {
		// Returns null while the tracker is not connected, so callers must handle a missing
		// location.
		return !locationTracker.isConnected() ? null : locationTracker
				.getLocation();
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		Random r = new Random();
		// nextInt(20) yields 0 to 19, so satelite ends up between 5 and 24.
		satelite = 5 + r.nextInt(20);
		this.fireChangeEvent(evt.getLocation());
	}

	@Override
	public void addLocationListener(LocationEventListener listener) {
		eventThrower.addLocationListener(listener);
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		eventThrower.removeLocationListener(listener);
	}

	@Override
	public void fireChangeEvent(Location location) {
		eventThrower.fireChangeEvent(location);
	}

	/**
	 * Configures and initializes the shared ImageLoader.
	 */
	public void setupImageLoader() {
		// Loader threads run at priority 3 (normal 5 minus 2), and LIFO order loads the newest
		// request first. Disk cache file names are MD5 hashes of the URI.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO);
		// The singleton must be initialised once before any image load; onCreate calls this.
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * Configuration of options for display image load
	 */
	public static DisplayImageOptions configureOptionDefaultImageLoader() {
		// One drawable stands in while loading, for an empty URI and on failure, and results are
		// cached in memory and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_individual)
				.showImageForEmptyUri(R.drawable.ic_chat_individual)
				.showImageOnFail(R.drawable.ic_chat_individual)
				.cacheInMemory(true).cacheOnDisk(true).build();
		return defaultOptions;
	}

}
