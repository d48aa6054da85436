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

/**
 * Lists the driver's past operations, fetched page by page. The list is rebuilt from page 0 every
 * time the activity resumes.
 */
public class HistoryActivity extends DriverFragmentActivity {

	protected ArrayAdapter<HistoryItem> adapter;
	protected int page = 0;
	protected boolean loadingItems = false;
	@Inject.Content
	public ListView list;
	
	@Inject.Content
	public TextView emptyList;
	
	protected Menu actionbar;

	protected Sidebar sidebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the base class already sees false while it runs its
		// own onCreate.
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history);

		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		adapter = new ArrayAdapter<HistoryItem>(this,
				R.layout.history_item, R.id.history_item_title, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView title = (TextView) view
						.findViewById(R.id.history_item_title);

				TextView subtitle = (TextView) view
						.findViewById(R.id.history_item_subtitle);

				ImageView image = (ImageView) view
						.findViewById(R.id.history_item_image);

				// items is the list the adapter was built on, so position indexes the rows that
				// getHistoryItems adds through adapter.add.
				HistoryItem item = items.get(position);

				title.setText(item.getPlaceFrom().getStreet());
				subtitle.setText(item.getCreatedDate());
				
				int typeDrawable;
				
				switch (item.getType()) {
				
					case CORPORATE:
						typeDrawable = R.drawable.ic_history_corporate;
						break;
					
					case SCHEDULED:
						typeDrawable = R.drawable.ic_history_scheduled;
						break;
						
					// Any type other than CORPORATE or SCHEDULED gets the regular icon.
					default:
						typeDrawable = R.drawable.ic_history_regular;
						break;
					
				}
				
				image.setImageResource(typeDrawable);

				return view;
			}

		};

		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
            public int lastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
            	
            	// This is true when the first visible row has moved past lastFirstVisibleItem and
            	// the last visible row reaches the end. For example, first 8, 5 visible and 13
            	// total gives 8 + 5 >= 13, so the next page is requested. A call made while a load
            	// is running is ignored.
            	boolean endList = lastFirstVisibleItem < firstVisibleItem && firstVisibleItem + visibleItemCount >= totalItemCount;
            	if (endList) {
            		getHistoryItems();
            	}
            	
            	boolean startList = lastFirstVisibleItem >= firstVisibleItem && firstVisibleItem == 0;
            	if (startList) {
            		
            		if (page != 1) {
            			
            		}
            		
            	}
            }
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HistoryItem item = adapter.getItem(position);
				
				Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
				// HistoryDetailActivity reads this back as a Serializable under its HISTORY_ITEM
				// key, which holds the same string.
				intent.putExtra("historyItem",item);
				startActivity(intent);
				
			}
		});
		
		sidebar = getSidebar();
	}
	
	/**
	 * The adapter is cleared before the fetch, so rows from page 0 are not appended after the old
	 * ones.
	 */
	protected void reloadHistoryItems() {
		adapter.clear();
		page = 0;
		getHistoryItems();
	}

	/**
	 * loadingItems keeps only one request in flight. Every callback path resets it; otherwise no
	 * further page would ever load. page advances only when a page returned rows, so an empty last
	 * page is requested again on the next scroll to the end.
	 */
	protected void getHistoryItems() {
		
		if (!loadingItems) {
			showSpinner();
			loadingItems = true;
			dS.getOperationHistory(String.valueOf(page), new Async.Observer<JSONObject>() {

				@Override
				public void onResult(JSONObject result) {
					JSONArray rows;
					try {
						Log.d("JSON HISTORY ",result.toString());
						
						rows = result.getJSONArray("rows");
						
						for (int i = 0 ; i<=(rows.length()-1) ; i++)
						{
							JSONObject row = (JSONObject) rows.get(i);
							adapter.add(new Gson().fromJson(row.toString(), HistoryItem.class));
						}
						
						// This follows the size of this page only. An empty later page shows the
						// empty text even when earlier pages filled the list.
						emptyList.setVisibility((rows.length() > 0) ? View.GONE : View.VISIBLE);
						loadingItems = false;
						if (rows.length() > 0) page++;
					} catch (JSONException e) {
						// A response without a "rows" array is treated as empty.
						emptyList.setVisibility(View.VISIBLE);
						loadingItems = false;
						e.printStackTrace();
					}
					hideSpinner();
				}

				@Override
				public void onError(Throwable error) {
					emptyList.setVisibility(View.VISIBLE);
					loadingItems = false;
					Log.i("RESULT", "NOK");
					hideSpinner();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		actionbar = menu;
		actionbar.findItem(R.id.actionbar_gps).setVisible(false);
		actionbar.findItem(R.id.actionbar_connection).setVisible(false);

		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onBackPressed() {
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from the detail screen.
		reloadHistoryItems();
	}


}
