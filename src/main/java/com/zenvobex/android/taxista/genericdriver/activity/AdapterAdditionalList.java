package com.zenvobex.android.taxista.genericdriver.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;

import java.util.List;

/**
 * Custom adapter
 *
 */
public class AdapterAdditionalList extends ArrayAdapter<AdditionalItem> {

    private TripCostActivity tripCostActivity;
    //Variable para usar en el even click
    public AdditionalItem additional;
    public ViewHolder holder;
    private String[] list_tips;

    /**
     * One spinner adapter is shared by all rows.
     */
    final ArrayAdapter<String> adapter;

    public AdapterAdditionalList(TripCostActivity context, List<AdditionalItem> list_additionals, String[] list_tips) {
        super(context, R.layout.additional_item, list_additionals);

        this.tripCostActivity = context;

        this.list_tips = list_tips;
        // Overwrites slot 0 of the caller's array with the placeholder label. Every spinner then
        // treats position 0 as "no type chosen".
        this.list_tips[0] = tripCostActivity.getResources().getString(R.string.type_additional);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, this.list_tips);

    }

    @Override
    public AdditionalItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Get a new instance of the row layout view
            view = tripCostActivity.getLayoutInflater().inflate(R.layout.additional_item, null);

            holder = new ViewHolder();

            holder.etAmount = (EditText) view.findViewById(R.id.etAmount);
            holder.spTip = (Spinner) view.findViewById(R.id.spTip);
            holder.spTip.setAdapter(adapter);

            holder.ibtnDelete = (ImageButton) view.findViewById(R.id.ibtnDelete);
            view.setTag(holder);

        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            holder = (ViewHolder) view.getTag();

        }

        // Get the object
        additional = getItem(position);

        // Set value item
        if (additional.getAmount() == 0) {
            // A view recycled from another item still shows that item's amount and type.
            if (holder.item != additional) {
                holder.etAmount.setText("");
                holder.spTip.setSelection(0);
            }
            // The listener must act on this row, not on whichever row was bound last
            final ViewHolder rowHolder = holder;
            final AdditionalItem rowAdditional = additional;
            holder.spTip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {

                    // Position 0 is the placeholder. This also covers setSelection(0) below, which
                    // calls back here and must do nothing.
                    if (position != 0) {

                        String txtAmount = rowHolder.etAmount.getText().toString();
                        // An incomplete number such as "." or "-" counts as no amount.
                        try {
                            Double.parseDouble(txtAmount);
                        } catch (NumberFormatException e) {
                            txtAmount = "";
                        }

                        // A type can only be registered once an amount has been typed. Otherwise
                        // the row falls back to the placeholder and asks for the amount.
                        if (!txtAmount.equals("")) {
                            //Registramos los valores del nuevo adicional
                            double amount = Double.parseDouble(txtAmount);
                            rowAdditional.setAmount(amount);
                            rowAdditional.setType(list_tips[position]);

                            refreshPrice();
                        } else {
                            //Reseteamos el spinner
                            rowHolder.spTip.setSelection(0);
                            rowHolder.etAmount.requestFocus();
                            rowHolder.etAmount.setError(tripCostActivity.getResources().getString(R.string.amount_enter));
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // A non-zero amount means the row was already registered, so it is shown read back
            // instead of getting a listener. A view recycled from another item drops that item's
            // listener, or the setSelection below would write this row's values into that item.
            if (holder.item != additional) {
                holder.spTip.setOnItemSelectedListener(null);
            }
            holder.etAmount.setText(String.valueOf(additional.getAmount()));

            //Seteamos el tipo de adicional...
            int pos = 0;

            // Keeps the last matching index. With no match, pos stays 0 and the placeholder is
            // shown.
            for (int i = 0; i < list_tips.length; i++) {
                if (additional.getType().equals(list_tips[i])) {
                    pos = i;
                }
            }

            holder.spTip.setSelection(pos);
        }


        holder.item = additional;

        // Remove button
        holder.ibtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the position this row was bound with, so a recycled view always deletes its
                // current item.
                AdapterAdditionalList.this.remove(getItem(position));
                notifyDataSetChanged();
                refreshPrice();
            }
        });

        return view;
    }

    public void refreshPrice() {
        //Sumamos los adicionales al precio del viaje y lo mostramos
        double costAdditional = 0;

        // Adds every additional to the trip price. For example, a price of 100 with additionals of
        // 15 and 5.5 shows 120.5.
        for (int i = 0; i < this.getCount(); i++) {
            costAdditional += this.getItem(i).getAmount();
        }

        double total = tripCostActivity.price + costAdditional;
        tripCostActivity.showPrice(total);
    }

    //Create an inner class with name ViewHolder

    public static class ViewHolder {
        EditText etAmount;
        Spinner spTip;
        ImageButton ibtnDelete;
        AdditionalItem item;
    }
}
