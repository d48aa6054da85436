/*
 * Shows two tabs of paged history: invoices on the debt tab and receipts on the corporate tab,
 * each a ListView backed by an ArrayAdapter. Each list has its own page counter, in-flight flag
 * and current observer. A getHistory method sends the page number to dS, converts each JSON row
 * with Gson, appends it to the adapter and advances the page when rows came back. Scrolling to the
 * end of a list requests its next page, and every resume clears both lists and reloads them from
 * page 0. A list's empty label is shown whenever its adapter holds no rows after a request ends.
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
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.CorporateItem;
import com.zenvobex.android.taxista.genericdriver.model.DebtItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTabsActivity extends DriverFragmentActivity implements
		AdapterView.OnItemClickListener {

	private TabHost tabhost;
	/**
	 * Page counters start at 0 and grow by one for each non-empty page received: pageDebt for
	 * invoices, pageCorporate for receipts. reloadInvoiceItems resets pageDebt and pageCorporate,
	 * while reloadReceiptItems resets pageScheduled.
	 */
	protected int pageCorporate = 0;
	protected int pageDebt = 0;
	protected int pageScheduled = 0;
	/**
	 * These flags block a second request for the same list while one is in flight, since onScroll
	 * fires many times per gesture. A reload replaces the request in flight, and the answer of the
	 * replaced one (no longer the list's current request below) is dropped.
	 */
	protected boolean loadingCorporateItems = false;
	protected boolean loadingDebtItems = false;
	/**
	 * Each getHistory call assigns a new observer here before its request goes out, and results
	 * compare themselves against it.
	 */
	protected Async.Observer<JSONObject> corporateRequest, debtRequest;
	/**
	 * Used as both the request code and the result code in onActivityResult; a child returning it
	 * makes this activity finish.
	 */
	public static int RESEND_TRIP_RESULT_CODE = 1000;
	protected ArrayAdapter<DebtItem> adapterDebt;
	protected ArrayAdapter<CorporateItem> adapterCorporate;

	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	@Inject.Content
	public ListView listDebt;
	@Inject.Content
	public TextView emptyListDebt;

	@Inject.Content
	public ListView listCorporate;
	@Inject.Content
	public TextView emptyListCorporate;

	protected Menu actionbar;
	protected Sidebar sidebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		goToSplashOnRestart = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_tabs);

		tabhost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before tabs are added, because this TabHost is found by id rather than
		// hosted by a TabActivity.
		tabhost.setup();

		Utils.setNewTab(this, tabhost, "tab1", R.string.tab_corporate,
				R.id.tabCorporate);

		Utils.setNewTab(this, tabhost, "tab2", R.string.debt, R.id.tabDebt);

		ArrayList<CorporateItem> receiptItems = new ArrayList<CorporateItem>();
		ArrayList<DebtItem> invoiceItems = new ArrayList<DebtItem>();
		// Both adapters start empty, and rows arrive only through the getHistory methods.
		adapterDebt = defineArrayAdapterDebt(invoiceItems);
		adapterCorporate = defineArrayAdapterCorporate(receiptItems);
		listDebt.setAdapter(adapterDebt);
		listCorporate.setAdapter(adapterCorporate);

		listDebt.setOnScrollListener(new AbsListView.OnScrollListener() {
			// First visible position from the previous callback. It starts at 0, so a first
			// callback at position 0 does not count as scrolling forward.
			public int lastFirstVisibleItem;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fetches the next page when scrolling forward, or when all rows fit on screen, and
				// the last visible row reaches the end, e.g. first 8 + 5 visible >= 13 total.
				if (lastFirstVisibleItem < firstVisibleItem || visibleItemCount == totalItemCount && totalItemCount > 0) {
					if (firstVisibleItem + visibleItemCount < totalItemCount) {

					} else {
						getHistoryInvoiceItems();
					}
				}
				if (lastFirstVisibleItem >= firstVisibleItem) {
					if (firstVisibleItem == 0) {
						if (pageDebt != 1) {

						}
					}
				}
				// Stored after the checks so the next callback compares against this one.
				lastFirstVisibleItem = firstVisibleItem;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		listCorporate.setOnScrollListener(new AbsListView.OnScrollListener() {
			public int lastFirstVisibleReceiptItem;

			public void onScroll(AbsListView view, int firstVisibleReceiptItem,
					int visibleItemCount, int totalItemCount) {
				// Same paging rule as the debt list, but it fetches receipts through
				// getHistoryReceiptItems.
				if (lastFirstVisibleReceiptItem < firstVisibleReceiptItem || visibleItemCount == totalItemCount && totalItemCount > 0) {
					if (firstVisibleReceiptItem + visibleItemCount < totalItemCount) {

					} else {
						getHistoryReceiptItems();
					}
				}
				if (lastFirstVisibleReceiptItem >= firstVisibleReceiptItem) {
					if (firstVisibleReceiptItem == 0) {
						if (pageScheduled != 1) {

						}
					}
				}
				lastFirstVisibleReceiptItem = firstVisibleReceiptItem;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		listDebt.setOnItemClickListener(this);
		listCorporate.setOnItemClickListener(this);
		sidebar = this.getSidebar();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs on first start, since onResume follows onCreate. Each reload empties its
		// list and requests page 0.
		reloadInvoiceItems();
		reloadReceiptItems();
	}

	/**
	 * ArrayAdapter keeps the given list as its backing list, so items.get(position) sees each row
	 * later added through adapter.add.
	 */
	protected ArrayAdapter<DebtItem> defineArrayAdapterDebt(
			ArrayList<DebtItem> items) {

		ArrayAdapter<DebtItem> adapter = new ArrayAdapter<DebtItem>(this,
				R.layout.debt_item, R.id.tvDebt_id, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// super.getView inflates debt_item or reuses convertView, and writes the item's
				// toString into tvDebt_id; that text is overwritten below.
				View view = super.getView(position, convertView, parent);

				TextView invoiceId = (TextView) view
						.findViewById(R.id.tvDebt_id);
				TextView chargesDate = (TextView) view
						.findViewById(R.id.tvDebt_charges_date);
				TextView total = (TextView) view
						.findViewById(R.id.tvDebt_total);

				DebtItem item = items.get(position);

				invoiceId.setText(getResources().getString(R.string.invoice_n)
						+ " " + item.getId());
				chargesDate.setText(item.getChargesDate());
				// The amount gets a dollar sign and two decimals: 12.5 shows "$ 12.50".
				total.setText("$ " + decimalFormat.format(item.getTotal()));

				return view;
			}
		};

		return adapter;
	}

	/**
	 * Binds rows the same way as the invoice adapter, but with the corporate_item layout and the
	 * receipt label.
	 */
	protected ArrayAdapter<CorporateItem> defineArrayAdapterCorporate(
			ArrayList<CorporateItem> items) {

		ArrayAdapter<CorporateItem> adapter = new ArrayAdapter<CorporateItem>(
				this, R.layout.corporate_item, R.id.tvCorporate_id, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);

				TextView receiptId = (TextView) view
						.findViewById(R.id.tvCorporate_id);
				TextView chargesDate = (TextView) view
						.findViewById(R.id.tvCorporate_charges_date);
				TextView total = (TextView) view
						.findViewById(R.id.tvCorporate_total);
				CorporateItem item = items.get(position);

				receiptId.setText(getResources()
						.getString(R.string.receipt_n)
						+ " " + item.getId());
				// getChargesDate returns the date already reformatted by CorporateItem.parseDate.
				chargesDate.setText(item.getChargesDate());
				total.setText("$ " + decimalFormat.format(item.getTotal()));

				return view;
			}
		};

		return adapter;
	}

	protected void reloadInvoiceItems() {
		// Clearing the adapter first keeps rows from the previous load from staying ahead of the
		// new page 0.
		adapterDebt.clear();
		pageDebt = 0;
		pageCorporate = 0;
		loadingDebtItems = false;
		getHistoryInvoiceItems();
	}

	protected void reloadReceiptItems() {
		adapterCorporate.clear();
		pageScheduled = 0;
		loadingCorporateItems = false;
		getHistoryReceiptItems();
	}

	protected void getHistoryInvoiceItems() {

		// While a request is pending the call is dropped; a reload clears the flag first.
		if (!loadingDebtItems) {
			showSpinner();

			loadingDebtItems = true;
			// The page goes out as a decimal string: pageDebt 2 sends "2".
			dS.getInvoicesHistory(String.valueOf(pageDebt),
					debtRequest = new Async.Observer<JSONObject>() {
						@Override
						public void onResult(JSONObject result) {
							if (debtRequest != this) return;
							JSONArray rows;
							try {
								Log.d("JSON INVOICE ", result.toString());

								rows = result.getJSONArray("rows");
								// Each row is converted on its own. A row Gson cannot map is
								// logged and skipped, while the other rows of the page are still
								// added.
								for (int i = 0; i <= rows.length() - 1; i++) {
									final JSONObject row = (JSONObject) rows
											.get(i);
									try {
										Gson gson = new Gson();
										adapterDebt.add(
												gson.fromJson(row.toString(),
														DebtItem.class));

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Visibility follows the rows already in the adapter, so an empty
								// later page keeps the earlier ones without the empty label.
								emptyListDebt
										.setVisibility(adapterDebt.isEmpty() ? View.VISIBLE
												: View.GONE);
								// The flag is cleared on every path of the current request (result,
								// JSON error, onError). Otherwise this list could never load again.
								loadingDebtItems = false;
								// An empty page does not advance the counter, so the next scroll
								// to the end asks for the same page again. For example, after
								// pages 0 and 1 return rows, pageDebt is 2.
								if (rows.length() > 0)
									pageDebt++;
							} catch (JSONException e) {
								// A missing or malformed rows array adds nothing, but the empty
								// label is still updated and the flag released.
								emptyListDebt.setVisibility(adapterDebt.isEmpty() ? View.VISIBLE : View.GONE);
								loadingDebtItems = false;
								e.printStackTrace();
							}
							// The spinner is hidden on both the result and error paths of the
							// current request; a replaced request returns before reaching this.
							hideSpinner();
						}

						@Override
						public void onError(Throwable tr) {
							if (debtRequest != this) return;
							emptyListDebt.setVisibility(adapterDebt.isEmpty() ? View.VISIBLE : View.GONE);
							loadingDebtItems = false;
							Log.i("RESULT", "NOK");
							hideSpinner();
						}

					});

		}
	}

	/**
	 * Receipt counterpart of getHistoryInvoiceItems, with the same flag, observer and paging
	 * rules, using loadingCorporateItems, corporateRequest and pageCorporate.
	 */
	protected void getHistoryReceiptItems() {
		if (!loadingCorporateItems) {

			showSpinner();

			loadingCorporateItems = true;
			dS.getReceiptsHistory(String.valueOf(pageCorporate),
					corporateRequest = new Async.Observer<JSONObject>() {
						@Override
						public void onResult(JSONObject result) {
							if (corporateRequest != this) return;
							JSONArray rows;
							try {
								Log.d("JSON RECEIPTS ", result.toString());

								rows = result.getJSONArray("rows");
								for (int i = 0; i <= rows.length() - 1; i++) {
									final JSONObject row = (JSONObject) rows
											.get(i);
									try {
										Gson gson = new Gson();
										adapterCorporate
												.add(gson
														.fromJson(
																row.toString(),
																CorporateItem.class));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								emptyListCorporate
										.setVisibility(adapterCorporate.isEmpty() ? View.VISIBLE
												: View.GONE);
								loadingCorporateItems = false;
								// The counter advances only on a non-empty page, as for invoices.
								if (rows.length() > 0)
									pageCorporate++;
							} catch (JSONException e) {
								emptyListCorporate.setVisibility(adapterCorporate.isEmpty() ? View.VISIBLE : View.GONE);
								loadingCorporateItems = false;
								e.printStackTrace();
							}
							hideSpinner();
						}

						@Override
						public void onError(Throwable tr) {
							if (corporateRequest != this) return;
							emptyListCorporate.setVisibility(adapterCorporate.isEmpty() ? View.VISIBLE : View.GONE);
							loadingCorporateItems = false;
							Log.i("RESULT", "NOK");
							hideSpinner();
						}

					});

		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		actionbar = menu;
		// As on the balance screen, the GPS and connection items are hidden and home-as-up is
		// disabled by default.
		actionbar.findItem(R.id.actionbar_gps).setVisible(false);
		actionbar.findItem(R.id.actionbar_connection).setVisible(false);
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open sidebar before leaving the screen.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The screen closes only when a child started with RESEND_TRIP_RESULT_CODE also returns
		// that code, and goToSplashOnRestart is set before finish.
		if (requestCode == RESEND_TRIP_RESULT_CODE) {
			if (resultCode == RESEND_TRIP_RESULT_CODE) {
				goToSplashOnRestart = true;
				finish();
			}
		}
	}
}
