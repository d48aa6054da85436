/*
 * Shows a paged list of receipt history rows, each drawn with its pickup street, creation date and
 * an icon for its trip type. Pages are fetched through dS.getReceiptsHistory, from page 0 on every
 * resume, and appended as they arrive, while the scroll listener asks for the next page once the
 * end of the list is on screen. page, loadingItems and pageRequest are shared by reload, fetch and
 * the scroll listener: reload resets them, a fetch sets them, and the request callbacks clear the
 * loading flag and advance the page. emptyList is shown whenever the adapter ends up with no rows.
 */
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
import com.zenvobex.android.taxista.genericdriver.model.CorporateItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryReceiptActivity extends DriverFragmentActivity {

    @Inject.Content
    public ListView list;
    @Inject.Content
    public TextView emptyList;
    protected Menu            actionbar;
    protected Sidebar         sidebar;
    protected ArrayAdapter<CorporateItem> adapter;
    /**
     * Index of the next page to request; it is advanced only after a page that returned rows.
     */
    protected int             page = 0;
    protected boolean         loadingItems = false;
    /** The page request the list waits for; the answer of one that a reload replaced is dropped. */
    protected Async.Observer<JSONObject> pageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the superclass's
        // onCreate runs.
        goToSplashOnRestart = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        // ArrayAdapter keeps this same list, so adapter.add and adapter.clear change it. That
        // keeps items.get(position) in getView in step with the adapter.
        final List<CorporateItem> items = new ArrayList<CorporateItem>();
        adapter = new ArrayAdapter<CorporateItem>(HistoryReceiptActivity.this, R.layout.history_item, R.id.history_item_title, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row layout and puts item.toString() into
                // the title view. The title is then overwritten with the pickup street.
                View view = super.getView(position, convertView, parent);

                TextView title     = (TextView)  view.findViewById(R.id.history_item_title);
                TextView subtitle  = (TextView)  view.findViewById(R.id.history_item_subtitle);
                ImageView image    = (ImageView) view.findViewById(R.id.history_item_image);

                CorporateItem item = items.get(position);
                title.setText(item.getPlaceFrom().getStreet());
                subtitle.setText(item.getCreatedDate());
                int typeDrawable;

                // Maps the trip type to its icon, and the default branch falls back to the regular
                // icon.
                switch (item.getType()) {
                    case REGULAR:
                        typeDrawable = R.drawable.ic_history_regular;
                        break;
                    case CORPORATE:
                        typeDrawable = R.drawable.ic_history_corporate;
                        break;
                    case SCHEDULED:
                        typeDrawable = R.drawable.ic_history_scheduled;
                        break;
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
            // First visible position from the previous onScroll call; comparing it with the
            // current one shows whether the list moved down.
            public int lastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows, first visible 12 and 8 visible, 12 + 8 >= 20, so the last
                // row is on screen.
                boolean end = firstVisibleItem + visibleItemCount >= totalItemCount;
                // Load the next page when scrolled down to the end of the list, or when all rows
                // fit on screen
                if ((lastFirstVisibleItem < firstVisibleItem || visibleItemCount == totalItemCount && totalItemCount > 0) && end) {
                    getHistoryReceiptItems();
                }
                if (lastFirstVisibleItem >= firstVisibleItem) {
                    boolean startOfList = firstVisibleItem == 0;
                    if (startOfList && page != 1) {

                    }
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Kept for onBackPressed, which closes an open sidebar before leaving the screen.
        sidebar = getSidebar();
    }

    /**
     * Clearing and resetting page before the fetch makes the first response fill an empty list
     * from page 0. A page still loading does not hold the fetch back, and its answer is dropped.
     */
    protected void reloadHistoryReceiptItems() {
        adapter.clear();
        page = 0;
        loadingItems = false;
        getHistoryReceiptItems();
    }

    /**
     * loadingItems blocks a second request while one is in flight (a reload replaces it). Every
     * result and error path of the current request resets it, otherwise no further page could
     * ever load.
     */
    protected void getHistoryReceiptItems() {
        if (!loadingItems) {
            showSpinner();
            loadingItems = true;
            // The new observer is stored in pageRequest as it is passed in, so its callbacks can
            // compare themselves with the current request.
            dS.getReceiptsHistory(String.valueOf(page), pageRequest = new Async.Observer<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    if (pageRequest != this) return;
                    try {
                        // A response without a "rows" array throws JSONException and goes to the
                        // catch below, leaving the list as it was.
                        JSONArray rows = result.getJSONArray("rows");
                        for (int i = 0 ; i <= rows.length()-1 ; i++) {
                            JSONObject row = (JSONObject)rows.get(i);
                            try {
                                // Each row is parsed on its own: a row Gson cannot map is printed
                                // and skipped, while the rest of the page is still added.
                                CorporateItem item = new Gson().fromJson(row.toString(), CorporateItem.class);
                                adapter.add(item);
                            } catch (Exception ex) { ex.printStackTrace(); }
                        }
                        // Follows the rows the list holds, not this page alone.
                        emptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        loadingItems = false;
                        // An empty page leaves page unchanged, so the next scroll asks for the
                        // same page again. For example, after pages 0 and 1 returned rows page is
                        // 2, and an empty page 2 keeps it at 2.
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

        // This screen hides the GPS and connection items that the shared main action bar menu
        // inflates.
        actionbar.findItem(R.id.actionbar_gps).setVisible(false);
        actionbar.findItem(R.id.actionbar_connection).setVisible(false);

        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sidebar, and only a second press leaves the activity.
        if (sidebar.isVisible())
            sidebar.hide();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rebuilds the list from page 0, so coming back to the screen shows a fresh
        // first page instead of the pages loaded before.
        reloadHistoryReceiptItems();
    }
}
