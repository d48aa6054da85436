/*
 * Drives the balance screen, its pay dialog and the details tabs against the test server's store.
 * The paying test first snapshots driver 101's credit and every invoice status, and restoreAccount
 * writes them back after the test so the payment does not leak into other tests. The second test
 * signs in as a driver whose credit is short. It checks that confirming keeps the dialog open and
 * leaves the server-side debit unchanged.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BalanceActivityTest extends AppTest {

	private Store.Account payer;
	private double credit;
	private final List<String> statuses = new ArrayList<String>();

	/** Undoes a payment the test made on the server. */
	@After
	public void restoreAccount() {
		// Only the paying test sets payer, so a test that took no snapshot skips the restore.
		if (payer == null)
			return;
		synchronized (server.store) {
			payer.credit = credit;
			// Statuses were saved by walking the invoices in order, so index i writes back to the
			// same position.
			for (int i = 0; i < statuses.size(); i++)
				server.store.invoices.get(i).status = statuses.get(i);
		}
	}

	/**
	 * Opens the balance screen from the sidebar and waits for the total to equal the expected
	 * string, which also shows the server's answer has arrived.
	 */
	static BalanceActivity openBalance(MainActivity main, final String total) {
		main.findViewById(R.id.sidebar_balance).performClick();
		final BalanceActivity balance = follow(BalanceActivity.class);
		waitUntil("total " + total, new Callable<Boolean>() {
			public Boolean call() {
				return balance.tvTotal.getText().toString().equals(total);
			}
		});
		return balance;
	}

	static PayDialog openPayDialog(BalanceActivity balance) {
		balance.btnPayment.performClick();
		// Lets the dialog fragment commit before it is looked up by its tag.
		idle(100);
		return (PayDialog) balance.getSupportFragmentManager().findFragmentByTag("tagPD");
	}

	static TextView note(PayDialog dialog) {
		return (TextView) dialog.getDialog().findViewById(R.id.tvNote);
	}

	static String text(PayDialog dialog, int id) {
		return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void payingSettlesTheDebtThenNothingIsOwedAndDetailsListBoth() {
		synchronized (server.store) {
			payer = server.store.driver("101");
			credit = payer.credit;
			for (Store.Invoice i : server.store.invoices)
				statuses.add(i.status);
		}
		// The expected figures agree: a corporate balance of 150.00 minus a debt of 40.50 gives
		// the 109.50 total.
		final BalanceActivity balance = openBalance(signInToMain(), "109.50");
		assertEquals("150.00", balance.tvCorporateBalance.getText().toString());
		assertEquals("40.50", balance.tvDebtBalance.getText().toString());

		openPayDialog(balance).btnConfirm.performClick();
		// The debt field reaching 0.00 marks the payment round trip as done; after it the
		// corporate balance equals the former total, 150.00 - 40.50 = 109.50, and the server's
		// debit for 101 is zero.
		waitUntil("payment", new Callable<Boolean>() {
			public Boolean call() {
				return balance.tvDebtBalance.getText().toString().equals("0.00");
			}
		});
		assertEquals(balance.getString(R.string.successful_payment), ShadowToast.getTextOfLatestToast());
		assertEquals("109.50", balance.tvCorporateBalance.getText().toString());
		assertEquals(0, server.store.debit("101"), 0);

		// With no debt the dialog shows the no_debt note, and the amount to pay equals the
		// corporate balance.
		PayDialog again = openPayDialog(balance);
		assertEquals(balance.getString(R.string.no_debt), note(again).getText().toString());
		assertEquals("$ 109.50", text(again, R.id.tvCorporate));
		assertEquals("$ 109.50", text(again, R.id.tvTotalToPay));
		again.btnCancel.performClick();

		balance.btnDetails.performClick();
		final BalanceTabsActivity tabs = follow(BalanceTabsActivity.class);
		// After the payment the details list two entries in the corporate tab and three in the
		// debt tab.
		waitUntil("receipts and invoices", new Callable<Boolean>() {
			public Boolean call() {
				return tabs.listCorporate.getAdapter().getCount() == 2 && tabs.listDebt.getAdapter().getCount() == 3;
			}
		});
	}

	@Test
	public void aDriverWithoutEnoughCreditCannotPay() {
		// Logs in through the login screen rather than signInToMain because this test needs a
		// different driver, one whose total is -15.00.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.mEmail.setText("bruno.diaz@taxiline.test");
		login.mPassword.setText("secret2");
		login.login.performClick();
		BalanceActivity balance = openBalance(follow(MainActivity.class), "-15.00");

		PayDialog dialog = openPayDialog(balance);
		assertEquals(View.VISIBLE, note(dialog).getVisibility());
		assertEquals(balance.getString(R.string.insufficient_credit), note(dialog).getText().toString());
		// Confirming with too little credit must neither close the dialog nor reach the server:
		// driver 102 still owes 25.
		dialog.btnConfirm.performClick();
		idle(500);
		assertTrue(dialog.getDialog().isShowing());
		assertEquals(25, server.store.debit("102"), 0);
	}
}
