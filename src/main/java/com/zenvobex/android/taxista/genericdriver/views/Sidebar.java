/*
 * Inflates the sidebar layout into itself and, once bound to a screen by init, turns each row into
 * a jump to another screen, plus a sign-out row that calls the screen's signOut. The host screen
 * must call init before any row is clicked, because the listeners use mActivity. It forwards
 * home-button selections to onOptionsItemSelected, which toggles visibility, and configuration
 * changes to onConfigurationChanged, which enables the action bar's home-as-up button again.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryInvoiceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryReceiptActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;

/**
 * Navigation panel laid over a screen, toggled by the action bar's home button: the driver's name
 * and photo, the app's screens and sign out. Hidden until toggled.
 */
public class Sidebar extends FrameLayout {

	private DriverFragmentActivity mActivity;
	private TextView mName;
	private ImageView mPicture;

	public Sidebar(Context context) {
		this(context, null);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.sidebar, this, true);
		mName = (TextView) findViewById(R.id.sidebar_name);
		mPicture = (ImageView) findViewById(R.id.sidebar_picture);
		setVisibility(GONE);
	}

	public void init(DriverFragmentActivity activity) {
		// A second init is ignored, so the first activity stays bound and no listener is set
		// twice.
		if (mActivity != null)
			return;
		mActivity = activity;
		link(R.id.sidebar_main, MainActivity.class);
		link(R.id.available_trips_sidebar, AvailableTripsActivity.class);
		link(R.id.scheduled_trips_sidebar, ScheduledActivity.class);
		link(R.id.sidebar_history, HistoryActivity.class);
		link(R.id.sidebar_balance, BalanceActivity.class);
		link(R.id.sidebar_invoices, HistoryInvoiceActivity.class);
		link(R.id.sidebar_receipts, HistoryReceiptActivity.class);
		link(R.id.chat_sidebar, ChatActivity.class);
		link(R.id.sidebar_profile, ProfileActivity.class);
		findViewById(R.id.sidebar_logout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				mActivity.signOut();
			}
		});
		syncState();
	}

	/**
	 * Every click first hides the panel, and picking the screen already shown does nothing more.
	 * Otherwise the chosen screen starts and the current one finishes unless it is MainActivity,
	 * so only MainActivity is kept behind the new screen.
	 */
	private void link(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (mActivity.getClass() == screen)
					return;
				Intent intent = new Intent(mActivity, screen);
				// Returning to MainActivity reuses the instance already in the task: CLEAR_TOP
				// closes the screens above it, and SINGLE_TOP hands it the intent instead of
				// creating a new one.
				if (screen == MainActivity.class)
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mActivity.startActivity(intent);
				if (mActivity.getClass() != MainActivity.class)
					mActivity.finish();
			}
		});
	}

	public void setCredentials(Credentials credentials) {
		if (credentials == null)
			return;
		// A missing part counts as empty, and trim drops the joining space: a null first name with
		// last name "Smith" shows "Smith". Null credentials leave the shown name unchanged.
		String name = credentials.getFirstName() != null ? credentials.getFirstName() : "";
		if (credentials.getLastName() != null)
			name = (name + " " + credentials.getLastName()).trim();
		mName.setText(name);
	}

	public void setPicture(Bitmap picture) {
		mPicture.setImageBitmap(picture);
	}

	public void syncState() {
		// Before init there is no activity, so this does nothing.
		ActionBar actionBar = mActivity != null ? mActivity.getActionBar() : null;
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return false;
		if (isVisible())
			hide();
		else
			show();
		return true;
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * bringToFront raises the panel above its siblings, because it is laid over the screen's
	 * content.
	 */
	public void show() {
		setVisibility(VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(GONE);
	}
}
