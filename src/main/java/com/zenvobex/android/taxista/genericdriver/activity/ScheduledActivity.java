/*
 * Shows the driver's scheduled operations as a list that grows page by page as the user scrolls
 * down. getHistoryItems asks dS for one page, parses each row with Gson into a HistoryItem and
 * appends it to the adapter. The fields page and loadingItems keep only one request running and
 * track which page to ask for next. reloadHistoryItems empties the list and starts again from page
 * 0. Tapping a row opens HistoryDetailActivity with that item.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivity extends DriverFragmentActivity {

	@Inject.Content
	public ListView list;
	@Inject.Content
   public TextView emptyList;

	protected ArrayAdapter<HistoryItem> adapter;
	protected Menu actionbar;
	protected Sidebar sidebar;
	
	/**
	 * Index of the next page to request. It rises by one for each reply that holds at least one
	 * row.
	 */
	protected int page = 0;
	/**
	 * Set while a request is running. getHistoryItems does nothing while it is true, and every
	 * outcome of the request clears it.
	 */
	protected boolean loadingItems = false;

	// Create initial activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		goToSplashOnRestart = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		// Items list view
		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		adapter = new ArrayAdapter<HistoryItem>(this,R.layout.history_item,R.id.history_item_title,items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView title = (TextView)view.findViewById(R.id.history_item_title);
				TextView subtitle = (TextView)view.findViewById(R.id.history_item_subtitle);
				ImageView image = (ImageView)view.findViewById(R.id.history_item_image);
				// items is the list handed to the adapter, so it holds the rows added through
				// adapter.add, at the same positions.
				HistoryItem item = items.get(position);
				title.setText(item.getPlaceFrom().getStreet());
				int typeDrawable;
				// Scheduled rows show their execution time. Corporate rows and all other types
				// show their creation date, and each kind has its own icon.
				switch (item.getType()) {
					case CORPORATE:
						typeDrawable = R.drawable.ic_history_corporate;
						subtitle.setText(item.getCreatedDate());
						break;
					case SCHEDULED:
						typeDrawable = R.drawable.ic_history_scheduled;
						subtitle.setText(item.getExecutionTime());
						break;
					default:
						subtitle.setText(item.getCreatedDate());
						typeDrawable = R.drawable.ic_history_regular;
						break;
				}
				image.setImageResource(typeDrawable);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastFirstVisibleItem;
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			// Loads the next page when the first visible row moved down and the last row is on
			// screen, e.g. first 8 + visible 5 >= total 13. Reloads from page 0 when the list sits
			// at its top without having moved down, unless page is 1, so a list holding only its
			// first page is not reloaded.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Check if scrolled downwards
				if (lastFirstVisibleItem < firstVisibleItem && firstVisibleItem+visibleItemCount >= totalItemCount)
					getHistoryItems();
				// Check if scrolled upwards
				if (lastFirstVisibleItem >= firstVisibleItem && firstVisibleItem == 0 && page != 1)
					reloadHistoryItems();
				lastFirstVisibleItem = firstVisibleItem;
			}			
		});
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HistoryItem item = adapter.getItem(position);
				Intent intent = new Intent(ScheduledActivity.this, HistoryDetailActivity.class);
				intent.putExtra("historyItem", item);
				startActivity(intent);
			}
		});         

		this.sidebar = getSidebar();
	}
	
	/**
	 * If a request is still running, no new one starts, and the cleared list is refilled only by
	 * that running request's reply.
	 */
	protected void reloadHistoryItems() {
		adapter.clear();
		page = 0;
		getHistoryItems();
	}
	
	protected void getHistoryItems() {
		if (! loadingItems) {
			showSpinner();
			loadingItems = true;
			dS.getScheduledOperations(String.valueOf(page), new Async.Observer<JSONObject>() {

            public void onResult (JSONObject result) {
            	try {
	            	JSONArray rows = result.getJSONArray("rows");
	            	for (int i = 0; i <= rows.length() - 1; i ++) {
	            		JSONObject row = (JSONObject) rows.get(i);
	            		adapter.add(new Gson().fromJson(row.toString(),HistoryItem.class));
	            	}
	            	
               	// Shown only while the list holds no rows, so an empty later page keeps the earlier ones.
               	emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
               

	            	loadingItems = false;
	            	// An empty page leaves page unchanged, so the next downward scroll asks for
	            	// the same page again.
	            	if (rows.length() > 0)
	            		page ++;            		            	
            	} catch (JSONException e) {
               // A reply without a rows array ends loading the same way as a network error does.
               emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
               loadingItems = false;
            	e.printStackTrace();
            	}
            	hideSpinner();
            }

            public void onError (Throwable ex) {
               emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
					Log.i("RESULT","NOK");
               loadingItems = false;
            	hideSpinner();
            }
         });
		}
	}

	// Create menu in action bar
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		this.actionbar = menu;
		actionbar.findItem(R.id.actionbar_gps).setVisible(false);
		actionbar.findItem(R.id.actionbar_connection).setVisible(false);
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sidebar and leaves the screen only when no sidebar is showing.
		if (sidebar.isVisible())
			sidebar.hide();
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume drops the pages loaded earlier and refills the list from page 0.
		reloadHistoryItems();
	}
}
