/*
 * Lists geocoded addresses as one tappable line each, hands the tapped Address to the activity
 * given to the constructor, and closes. The two fields are filled by the two-argument constructor
 * and read by onCreateDialog and onClick. The index the dialog reports matches the list index
 * because the labels are built in list order.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.CreateTripActivity;

import java.util.List;

/**
 * Offers the geocoded addresses of a spoken search; the one picked is set on CreateTripActivity.
 */
public class ListAddressDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private CreateTripActivity createTripActivity;
	private List<Address> addresses;

	public ListAddressDialog() {
	}

	public ListAddressDialog(CreateTripActivity createTripActivity, List<Address> addresses) {
		this.createTripActivity = createTripActivity;
		this.addresses = addresses;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// One label per address, in the same order, so the index passed to onClick picks the
		// matching Address.
		String[] items = new String[addresses.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = format(addresses.get(i));
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.list_address_title)
				.setItems(items, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's index, equal to its position in addresses.
		createTripActivity.setLocation(addresses.get(which));
		dismiss();
	}

	/**
	 * Joins every address line from 0 through getMaxAddressLineIndex with ", ". For example, lines
	 * "Main St 1" and "Springfield" give "Main St 1, Springfield". When the max index is -1 the
	 * loop does not run and the result is "".
	 */
	public static String format(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0) text.append(", ");
			text.append(address.getAddressLine(i));
		}
		return text.toString();
	}
}
