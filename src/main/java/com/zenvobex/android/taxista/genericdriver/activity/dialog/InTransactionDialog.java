/*
 * Shows a blurred-background dialog with the passenger's trip details: client, pickup and
 * destination with floor and apartment, amount, phone, notes and option icons. The data comes from
 * the trip's operation JSON and from a bundle given to prepare. The views are injected in
 * onCreate, so prepare must run after the dialog has been created. prepare also reads the
 * credentials from dS, which only the three-argument constructor sets. Any JSONException from a
 * missing key stops filling in the rest and is logged to Mint.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionDialog extends Dialog {
    /**
     * Set only when prepare completes without a JSON error.
     */
    Listener mListener;
    /**
     * Copied from the bundle's TRIP_ID in prepare.
     */
    long mTripId;
    @Inject.Content
    public TextView client, addressF, addressT, notes, amountT, phone;
    @Inject.Content
    public ImageView imageLuggage, imageSmoker, imageMessaging, imageAirConditioning, imagePet
            , imageSpecialAssistant, imageAirport, imageBill, imageVip;
    @Inject.Content
    public LinearLayout notesLayout, lyPhone;
    private static final String ADMIN_H2O = "admin@operator.example";
    private DriverService dS;
    DriverTrip mTrip;

    public InTransactionDialog(Context context, DriverTrip trip) {
        // Leaves dS null, so prepare would fail at the credentials check.
        super(context, R.style.myCoolDialog);
        this.mTrip = trip;
    }

    public InTransactionDialog(Context context, DriverTrip trip, DriverService dService) {
        super(context, R.style.myCoolDialog);
        this.mTrip = trip;
        this.dS = dService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = getLayoutInflater().inflate(
                R.layout.passenger_dialog, null);
        setContentView(v);
        // Binds the injected fields against the inflated view, which prepare needs.
        Inject.into(this, getContext(), v);

    }

    public void prepare(Bundle bundle, Listener listener) {
        try {
            // With no operation JSON nothing is filled in and the listener is not stored.
            if (mTrip.operation != null) {
                // getJSONObject throws when a key is absent, which jumps to the catch and skips
                // everything below.
                JSONObject objPlaceFrom = mTrip.operation.getJSONObject("placeFrom");
                JSONObject objPlaceTo = mTrip.operation.getJSONObject("placeTo");
                JSONObject objOpts = mTrip.operation.getJSONObject("options");

                String addressF_str = objPlaceFrom.getString("street") + " " + objPlaceFrom.getString("streetNumber");
                String addressT_str = null;
                String amount_str = null;
                mTripId = bundle.getLong("TRIP_ID");
                client.setText(bundle.getString("CLIENT"));
                // The phone row is shown only when the credentials flag is true; otherwise it is
                // hidden.
                if (dS.getCredentials().hadUserNumber != false) {
                    Log.d("HAD USER NUMBER >>", "" + dS.getCredentials().hadUserNumber);
                    lyPhone.setVisibility(View.VISIBLE);
                    phone.setText(bundle.getString(DriverTrip.BUNDLE.PHONE_USER));
                } else {
                    lyPhone.setVisibility(View.GONE);
                }
                addressF.setText(addressF_str);

                // && binds tighter than ||, so the suffix is added when either the apartment or
                // the floor is a real value. Empty text and the text "null" count as absent. For
                // example, floor "3" and apartment "" give "(3 )".
                if (objPlaceFrom.getString("appartment") != null
                        && !objPlaceFrom.getString("appartment").equals("null")
                        && !objPlaceFrom.getString("appartment").equals("")
                        || objPlaceFrom.getString("floor") != null
                        && !objPlaceFrom.getString("floor").equals("null")
                        && !objPlaceFrom.getString("floor").equals("")
                        ) {
                    // Appends to the pickup text set just above.
                    addressF.setText(addressF.getText() + "(" + objPlaceFrom.getString("floor") + " " + objPlaceFrom.getString("appartment") + ")");
                }
                if (objPlaceTo.getString("appartment") != null
                        && !objPlaceTo.getString("appartment").equals("null")
                        && !objPlaceTo.getString("appartment").equals("")

                        || objPlaceTo.getString("floor") != null
                        && !objPlaceTo.getString("floor").equals("null")
                        && !objPlaceTo.getString("floor").equals("")
                        ) {
                    addressT.setText(addressT.getText() + "(" + objPlaceTo.getString("floor") + " " + objPlaceTo.getString("appartment") + ")");
                }

                String notes = bundle.getString("NOTES");

                // The destination container is shown only for a non-empty street; otherwise it
                // keeps its layout visibility.
                if (objPlaceTo.getString("street") != null){
                    if (!objPlaceTo.getString("street").equals("")){
                        addressT_str = objPlaceTo.getString("street") + " " + objPlaceTo.getString("streetNumber");
                        View v = findViewById(R.id.addressToContainer);
                        v.setVisibility(View.VISIBLE);

                        addressT.setText(addressT_str);
                    }
                }

                // The amount row appears only for a positive amount, shown as the default double
                // text, e.g. 250.0 gives "250.0".
                if (mTrip.amount != null){
                    if (mTrip.amount > 0.0){
                        amount_str = String.valueOf(mTrip.amount);
                        View amountContainer = findViewById(R.id.amountContainer);
                        amountContainer.setVisibility(View.VISIBLE);
                        amountT.setText(amount_str);
                    }
                }

                // If at least one option is true, each icon whose option is false is hidden. If
                // none is true, the whole options container is hidden instead. A missing option
                // key makes getBoolean throw into the catch.
                if (objOpts != null &&
                        (objOpts.getBoolean("luggage")
                                || objOpts.getBoolean("smoker")
                                || objOpts.getBoolean("messaging")
                                || objOpts.getBoolean("airConditioning")
                                || objOpts.getBoolean("pet")
                                || objOpts.getBoolean("specialAssistant")
                                || objOpts.getBoolean("airport")
                                || objOpts.getBoolean("invoice")
                                || objOpts.getBoolean("vip"))){
                    if (!objOpts.getBoolean("luggage")){
                        imageLuggage.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("smoker")){
                        imageSmoker.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("messaging")){
                        imageMessaging.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("airConditioning")){
                        imageAirConditioning.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("pet")){
                        imagePet.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("specialAssistant")){
                        imageSpecialAssistant.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("airport")){
                        imageAirport.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("invoice")){
                        imageBill.setVisibility(View.GONE);
                    }

                    if (!objOpts.getBoolean("vip")){
                        imageVip.setVisibility(View.GONE);
                    }
                }else{
                    View optionsContainer = findViewById(R.id.optionsContainer);
                    optionsContainer.setVisibility(View.GONE);
                }

                assert notes != null;
                // The bundle must carry NOTES, since length is read directly. Empty notes hide the
                // notes row.
                if (notes.length() > 0) {
                    this.notes.setText(notes);
                } else {
                    notesLayout.setVisibility(View.GONE);
                }
                mListener = listener;
            }
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    private void reject() {
        // Closes the dialog without telling any listener; back press leads here.
        dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Blurs whatever is behind the dialog once it has a window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public void onBackPressed() {
        reject();
    }

    /**
     * Declares no callbacks; the dialog only holds the instance.
     */
    public interface Listener {
    }

}
