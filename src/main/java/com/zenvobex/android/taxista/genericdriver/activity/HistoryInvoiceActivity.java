package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.DebtItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same paging scheme as HistoryActivity, but for invoices, and reusing the history list layouts.
 */
public class HistoryInvoiceActivity extends DriverFragmentActivity {

	protected ArrayAdapter<DebtItem> adapter;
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

		ArrayList<DebtItem> items = new ArrayList<DebtItem>();
		adapter = new ArrayAdapter<DebtItem>(this,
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

				DebtItem item = items.get(position);

				// Only the subtitle is set here. The title keeps the text ArrayAdapter puts in
				// history_item_title, which is DebtItem's toString(), and the image keeps the
				// layout's own drawable.
				subtitle.setText(item.getCreatedDate());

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
            	
            	// Same end-of-list trigger as in HistoryActivity: the first visible row has moved
            	// down, or all rows fit on screen, and the last visible row reaches totalItemCount.
            	boolean endList = (lastFirstVisibleItem < firstVisibleItem || visibleItemCount == totalItemCount && totalItemCount > 0)
            			&& firstVisibleItem + visibleItemCount >= totalItemCount;
            	if (endList) {
            		getHistoryInvoiceItems();
            	}
            	
            	boolean startList = lastFirstVisibleItem >= firstVisibleItem && firstVisibleItem == 0;
            	if (startList) {
            		
            		if (page != 1) {
            			
            		}
            		
            	}
            	lastFirstVisibleItem = firstVisibleItem;
            }
		});
		
		
		sidebar = getSidebar();
	}
	
	protected void reloadHistoryInvoiceItems() {
		adapter.clear();
		page = 0;
		// A page still loading does not hold the fetch back, and its answer is dropped.
		loadingItems = false;
		getHistoryInvoiceItems();
	}

	/**
	 * loadingItems allows one request at a time (a reload replaces it), and every callback path of
	 * the current request resets it. page advances only after a page returned rows.
	 */
	protected void getHistoryInvoiceItems() {
		
		if (!loadingItems) {
			showSpinner();
			loadingItems = true;
			dS.getInvoicesHistory(String.valueOf(page), pageRequest = new Async.Observer<JSONObject>() {

				@Override
				public void onResult(JSONObject result) {
					if (pageRequest != this) return;
					JSONArray rows;
					try {
						rows = result.getJSONArray("rows");
						
						for (int i = 0 ; i<=(rows.length()-1) ; i++)
						{
							JSONObject row = (JSONObject) rows.get(i);
							// A row that Gson cannot map is skipped, and the rest of the page
							// still loads.
							try
							{
								adapter.add(new Gson().fromJson(row.toString(), DebtItem.class));
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						
						// The empty text follows the rows the list holds, so an empty later page
						// keeps the earlier ones without it. page follows the number of rows
						// received, so a page whose rows all failed to map still advances it.
						emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
						loadingItems = false;
						if (rows.length() > 0) page++;
					} catch (JSONException e) {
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
		// Reloads from page 0 on every resume.
		reloadHistoryInvoiceItems();
	}


}
