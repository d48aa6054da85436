/*
 * Shows the fare screen a driver fills in at the end of a trip and sends the final amount over the
 * driver socket. setup reads the operation id, distance, price and time from the launching
 * intent's extras and shows them, and builds the list of extra charges when the credentials define
 * additional types. onSendTripCost sends the price and the JSON array from getAdditionals, then
 * closes the screen. If the socket is down, it reconnects and leaves the screen open so the driver
 * can retry. Back asks for confirmation before leaving.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripCostActivity extends DriverFragmentActivity {

    private JSONObject jsonObject;

    private AdapterAdditionalList adapter;
    private List<AdditionalItem> listAdditionals;

    @Inject.Content public ListView lvAdditionals;
    @Inject.Content public Button btnAddNew;
    @Inject.Content public TextView tvTime;
    @Inject.Content public TextView tvPrice;
    @Inject.Content public TextView tvDistance;
    @Inject.Content public ScrollView scrollParent;

    public static String PRICE = "price", TIME = "time", DISTANCE = "distance", OPID = "opid";

    private String[] tips = new String[]{"TIPS", "TOLL", "OTHER"};

    /**
     * Stays -1 until setup copies the id from the extras.
     */
    private long opid = -1;
    private double time = 0, distance = 0;
    double price = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_cost);
        // Views must be injected before setup and configScrollParent, because both use the
        // injected fields.
        Inject.into(this);
        setup();
        configScrollParent();
        connectSocket();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // Makes the send-trip-cost action visible; the menu file itself is shared.
        menu.findItem(R.id.actionbar_send_trip_cost).setVisible(true);
        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    @Override
    protected void onSendTripCost() {
        // The session is restored before reading the connection state and before building the
        // sender from dS.
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            // The additionals go as the string form of the JSON array, e.g.
            // [{"type":"TOLL","amount":"3.50"}], or [] when no row qualifies.
            DriverSocketMessageSender.getInstance(dS).setAmount(opid, price, getAdditionals().toString());
            finish();
        } else {
            // A reconnect is started, but nothing is sent; the driver has to press send again once
            // connected.
            connectSocket();
            withoutConecction();
        }
    }

    private void withoutConecction() {
        showMessage(R.string.driver_without_connection);
    }

    public void setup() {
        listAdditionals = new ArrayList<AdditionalItem>();
        // The adapter is created only when the credentials list at least one additional type.
        // Otherwise the list and the add button are hidden and adapter stays null.
        if (dS.getCredentials().additionals.length != 0) {
            adapter = new AdapterAdditionalList(this, listAdditionals, dS.getCredentials().additionals);
            lvAdditionals.setAdapter(adapter);
        } else {
            lvAdditionals.setVisibility(View.GONE);
            btnAddNew.setVisibility(View.GONE);
        }

        Bundle bundle = getIntent().getExtras();
        // These keys match the public constants, so the launching code must put all four extras.
        opid = bundle.getLong(OPID);
        distance = bundle.getDouble(DISTANCE);
        price = bundle.getDouble(PRICE);
        time = bundle.getDouble(TIME);

        showPrice(price);

        // The double is concatenated as is, e.g. 12.5 gives "12.5 Km".
        tvDistance.setText(String.valueOf(distance) + " Km");

        // The fraction is dropped before formatting, e.g. 61.9 seconds gives "00:01:01".
        int seconds = (int)time;
        tvTime.setText(formatDuration(seconds));

    }

    public void showPrice(double price){
        // Uses the default double text, e.g. 150.0 shows "$ 150.0".
        tvPrice.setText("$ " + price);
    }

    public AdditionalItem getNewAdditionalItem() {
        // A blank row, amount 0 and empty type, which getAdditionals skips until the driver fills
        // it in.
        return new AdditionalItem(0.0, "");
    }

    @Inject.Listener
    public void btnAddNew_OnClick(View view) {
        adapter.add(getNewAdditionalItem());
    }


    public JSONArray getAdditionals() {
        JSONArray arrayAdditionals = new JSONArray();
        try {
            // When adapter is null the count call throws, and the catch returns whatever array was
            // built so far.
            for (int i = 0; i < adapter.getCount(); i++) {
                AdditionalItem additionalItem = adapter.getItem(i);
                // Only rows with a nonzero amount and a non-empty type are sent. The amount goes
                // as text with two decimals and a decimal point whatever the device's locale, e.g.
                // 3.456 becomes "3.46".
                if (!(additionalItem.getAmount() == 0) && !additionalItem.getType().equals("")) {
                    JSONObject additional = new JSONObject();
                    additional.put("type", additionalItem.getType());
                    additional.put("amount", String.format(Locale.US, "%.2f", additionalItem.getAmount()));
                    arrayAdditionals.put(additional);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayAdditionals;
    }

    @Override
    public void onBackPressed() {
        String message = getString(R.string.message_back_trip_cost);
        String accept = getString(R.string.on_back_pressed_message_yes);
        String cancel = getString(R.string.on_back_pressed_message_cancel);

        showChoice(message, accept, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity finishes only when the dialog reports which as 1; any other button
                // leaves the screen open.
                if (which == 1) {
                    finish();
                }
            }
        });
    }

    /**
     * Formats a number of seconds as hh:mm:ss.
     * @param inputSeconds
     * @return formatted string
     */
    public static String formatDuration(int inputSeconds) {
        // hold seconds
        int seconds = inputSeconds % 60;
        // hold minutes
        int minutes = (inputSeconds / 60) % 60;
        // hold hours
        int hours = (inputSeconds / 3600);
        // build formatted string
        String formattedDuration = ((hours < 10) ? "0" + hours : hours) + ":" + ((minutes < 10) ? "0" + minutes : minutes) + ":" + ((seconds < 10) ? "0" + seconds : seconds);

        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "01:02:05". Hours
        // are not wrapped, so 360000 seconds gives "100:00:00".
        return formattedDuration;
    }

    private void configScrollParent() {
        scrollParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the scroll view let its own parent intercept again, undoing any
                // earlier request from the list.
                scrollParent.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        lvAdditionals.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the list is touched, its parent is asked not to intercept, so the list
                // scrolls itself inside the scroll view. Returning false keeps normal touch
                // handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }
}
