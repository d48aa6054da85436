/*
 * Shows a confirmation dialog to pay a driver's debt from the corporate balance. It reads
 * corporate and debt from the BalanceActivity passed to the one-argument constructor, so that
 * constructor must be used. It shows both values and their difference, and enables confirm only
 * when there is a debt that the corporate amount covers. Confirming calls payBalance on the
 * activity and closes the dialog.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;

public class PayDialog extends DialogFragment implements View.OnClickListener {

    public Button btnCancel;
    public Button btnConfirm;

    private TextView tvCorporate;
    private TextView tvDebt;
    private TextView tvTotalToPay;
    private TextView tvNote;

    private BalanceActivity balanceActivity;
    private View v;
    /**
     * Decides whether a confirm click does anything; onCreateDialog sets it.
     */
    private boolean isConfirm;

    public PayDialog() {
    }

    public PayDialog(BalanceActivity balanceActivity) {
        this.balanceActivity = balanceActivity;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.pay_dialog, null);

        tvCorporate = (TextView) v.findViewById(R.id.tvCorporate);
        tvCorporate.setText("$ " + BalanceActivity.decimalFormat.format(balanceActivity.corporate));

        tvDebt = (TextView) v.findViewById(R.id.tvDebt);
        tvDebt.setText("-$ " + BalanceActivity.decimalFormat.format(balanceActivity.debt));

        tvTotalToPay = (TextView) v.findViewById(R.id.tvTotalToPay);
        // The total is corporate minus debt before formatting, e.g. 100 and 30 give 70.
        tvTotalToPay.setText("$ " + BalanceActivity.decimalFormat.format(balanceActivity.corporate - balanceActivity.debt));

        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        tvNote = (TextView) v.findViewById(R.id.tvNote);

        // With no debt the confirm button is shown greyed out and a note says so. Clicks still
        // reach onClick, but are ignored because isConfirm is false.
        if (balanceActivity.debt == 0) {

            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.no_debt));
            tvNote.setTextColor(getResources().getColor(R.color.green_technorides));
            isConfirm = false;

        } else if ((balanceActivity.corporate) < (balanceActivity.debt)) {

            // When corporate is below the debt, the note is shown with the text the layout gives
            // it, and confirm is disabled the same way.
            tvNote.setVisibility(View.VISIBLE);
            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));
            isConfirm = false;
        } else {
            isConfirm = true;
        }

        builder.setView(v);
        return builder.create();
    }

    public void onClick(View view) {
        // Buttons are told apart by view id; both were wired to this listener in onCreateDialog.
        if (view.getId() == btnCancel.getId()) {
            super.dismiss();
        } else if (view.getId() == btnConfirm.getId() && isConfirm) {
            balanceActivity.payBalance();
            dismiss();
        }
    }
}
