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
	/** The page request the list waits for; the answer of one that a reload replaced is dropped. */
	protected Async.Observer<JSONObject> pageRequest;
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
		goToSplashOnRestart = false;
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
            	
            	// This is true when the first visible row has moved past lastFirstVisibleItem, or all
            	// rows fit on screen, and the last visible row reaches the end. For example, first 8,
            	// 5 visible and 13 total gives 8 + 5 >= 13, so the next page is requested. A call
            	// made while a load is running is ignored.
            	boolean endList = (lastFirstVisibleItem < firstVisibleItem || visibleItemCount == totalItemCount && totalItemCount > 0)
            			&& firstVisibleItem + visibleItemCount >= totalItemCount;
            	if (endList) {
            		getHistoryItems();
            	}
            	
            	boolean startList = lastFirstVisibleItem >= firstVisibleItem && firstVisibleItem == 0;
            	if (startList) {
            		
            		if (page != 1) {
            			
            		}
            		
            	}
            	lastFirstVisibleItem = firstVisibleItem;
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
	 * ones. A page still loading does not hold the fetch back, and its answer is dropped.
	 */
	protected void reloadHistoryItems() {
		adapter.clear();
		page = 0;
		loadingItems = false;
		getHistoryItems();
	}

	/**
	 * loadingItems keeps only one request in flight (a reload replaces it). Every callback path of
	 * the current request resets it; otherwise no further page would ever load. page advances only
	 * when a page returned rows, so an empty last page is requested again on the next scroll to the
	 * end.
	 */
	protected void getHistoryItems() {
		
		if (!loadingItems) {
			showSpinner();
			loadingItems = true;
			dS.getOperationHistory(String.valueOf(page), pageRequest = new Async.Observer<JSONObject>() {

				@Override
				public void onResult(JSONObject result) {
					if (pageRequest != this) return;
					JSONArray rows;
					try {
						Log.d("JSON HISTORY ",result.toString());
						
						rows = result.getJSONArray("rows");
						
						for (int i = 0 ; i<=(rows.length()-1) ; i++)
						{
							JSONObject row = (JSONObject) rows.get(i);
							adapter.add(new Gson().fromJson(row.toString(), HistoryItem.class));
						}
						
						// This follows the rows the list holds, so an empty later page keeps the
						// earlier pages without the empty text.
						emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
						loadingItems = false;
						if (rows.length() > 0) page++;
					} catch (JSONException e) {
						// A response without a "rows" array is treated as empty.
						emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
						loadingItems = false;
						e.printStackTrace();
					}
					hideSpinner();
				}

				@Override
				public void onError(Throwable error) {
					if (pageRequest != this) return;
					emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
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
