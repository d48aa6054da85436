/*
 * Seeds the store with eight invoices and nine receipts for driver 101, each newer than the seed's
 * rows, then opens both lists. It checks that each list shows the newest row first, loads ten rows
 * per page, and fetches the rest on scrolling. The counts taken before seeding let @After trim
 * exactly the added rows. The helpers wait for layout and for the loading dialog, because rows
 * arrive asynchronously.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Store;

import static com.zenvobex.android.taxista.genericdriver.activity.HistoryActivityTest.waitRows;
import static org.junit.Assert.assertEquals;

public class InvoicesReceiptsTest extends AppTest {

	private int invoices, receipts;

	@After
	public void removeRows() {
		synchronized (server.store) {
			server.store.invoices.subList(invoices, server.store.invoices.size()).clear();
			server.store.receipts.subList(receipts, server.store.receipts.size()).clear();
		}
	}

	/** The title the first row shows once the list has laid it out. */
	static String firstTitle(ListView list) {
		// Lets the list lay out its children, since getChildAt(0) has nothing to return before
		// layout.
		idle(100);
		return ((TextView) list.getChildAt(0).findViewById(R.id.history_item_title)).getText().toString();
	}

	/** Scrolls to the last row and waits for the page after it, which is empty: the rows stay, without the empty text. */
	static void scrollPastTheLastPage(ListView list, TextView emptyList) {
		int rows = list.getCount();
		// Selecting the last row asks for the next page, and the loading dialog closes when that
		// request returns. An empty page adds no rows, and the list keeps its rows, so the empty
		// text stays hidden.
		list.setSelection(rows - 1);
		idle(100);
		waitUntil("the page after the last", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(rows, list.getCount());
		assertEquals(View.GONE, emptyList.getVisibility());
	}

	@Test
	public void invoicesAndReceiptsListTheServersRowsPageByPage() {
		// The driver's three invoices and two receipts of the seed, plus eight and nine newer ones.
		synchronized (server.store) {
			invoices = server.store.invoices.size();
			receipts = server.store.receipts.size();
			// Receipts get ids 501 to 509 and invoices 601 to 608, because the loop breaks at n ==
			// 9 before adding a ninth invoice. Each date string carries day n, so n = 9 is the
			// newest.
			for (int n = 1; n <= 9; n++) {
				Store.Receipt r = new Store.Receipt();
				r.id = 500 + n;
				r.driver = "101";
				r.total = n;
				r.createdDate = r.chargesDate = r.paidDate = "2024-04-0" + n + " 10:00:00";
				r.placeFrom.street = "Receipt street " + n;
				server.store.receipts.add(r);
				if (n == 9)
					break;
				Store.Invoice i = new Store.Invoice();
				i.invoiceId = 600 + n;
				i.driver = "101";
				i.status = "PAID";
				i.total = n;
				i.chargesDate = i.dueDate = "2024-04-0" + n + " 00:00:00";
				server.store.invoices.add(i);
			}
		}
		MainActivity main = signInToMain();
		main.findViewById(R.id.sidebar_invoices).performClick();
		HistoryInvoiceActivity invoiceList = follow(HistoryInvoiceActivity.class);
		waitRows(invoiceList.list, 10);
		// Invoice 608 with total 8 comes first and shows as "No. 608 - $ 8.00".
		assertEquals("No. 608 - $ 8.00", firstTitle(invoiceList.list));
		// Row index 9 is the tenth row, the end of the first page, so selecting it loads the
		// second page.
		invoiceList.list.setSelection(9);
		waitRows(invoiceList.list, 11);
		assertEquals(608, invoiceList.adapter.getItem(0).getInvoiceId());
		// The list holds eight new invoices plus three seed ones, 11 rows in all; the last is 301,
		// the oldest seed invoice.
		assertEquals(301, invoiceList.adapter.getItem(10).getInvoiceId());
		scrollPastTheLastPage(invoiceList.list, invoiceList.emptyList);

		invoiceList.sidebar.findViewById(R.id.sidebar_receipts).performClick();
		HistoryReceiptActivity receiptList = follow(HistoryReceiptActivity.class);
		waitRows(receiptList.list, 10);
		assertEquals("Receipt street 9", firstTitle(receiptList.list));
		receiptList.list.setSelection(9);
		waitRows(receiptList.list, 11);
		// Nine new receipts plus two from the seed make 11 rows, and 401 is the oldest.
		assertEquals(401, receiptList.adapter.getItem(10).getId());
		scrollPastTheLastPage(receiptList.list, receiptList.emptyList);
	}
}
