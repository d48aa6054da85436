/*
 * Models one trip offered to a driver and moves it between a server JSON operation, an Android
 * Bundle and plain fields. Three of the constructors and factories end in initFromParams, which is
 * the single place fields are assigned. toBundle and fromBundle use the shared BUNDLE key names,
 * so a trip can be written into a Bundle and rebuilt from it. The raw JSON is kept in the
 * operation field, and the full-address getters read that JSON again instead of using the stored
 * address strings.
 */
package com.zenvobex.android.model.driver;

import android.os.Bundle;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTrip {

    public long id;

    public String client;

    public String companyName;

    public String costCenter;

    public String addressFrom;

    public String addressFromFloor, addressFromApartment;

    public String addressTo;

    public String addressToFloor, addressToApartment;

    public String distance;

    public Float addressFromLat;

    public Float addressFromLng;

    public Float addressToLat;

    public Float addressToLng;

    /**
     * Stays null when the operation has no readable amount, and toBundle then leaves the AMOUNT
     * key out.
     */
    public Double amount;

    public String status;

    public String notes;

    /**
     * Kept so the full-address getters can reparse it. toBundle calls toString on it, so it must
     * be non-null before toBundle is used.
     */
    public JSONObject operation;

    public boolean isQueued;

    public String phone;

    /**
     * Used by fromBundle for a null bundle. All fields keep Java defaults: null references, id 0
     * and isQueued false.
     */
    DriverTrip() {

    }

    public DriverTrip(JSONObject operation, long id, String client, String companyName, String costCenter, String addressFrom, String addressFromFloor,
                      String addressFromApartment, String addressTo, String addressToFloor, String addressToApartment,
                      String distance, String notes, String status, Float addressFromLat, Float addressFromLng,
                      Float addressToLat, Float addresToLng, boolean isQueued, String phone, Double amount) {
        initFromParams(operation, id, client, companyName, costCenter, addressFrom, addressFromFloor, addressFromApartment,
                addressTo, addressToFloor, addressToApartment, distance, notes, status, addressFromLat,
                addressFromLng, addressToLat, addresToLng, isQueued, phone, amount);
    }

    /**
     * Every key read outside the inner try blocks with get is required. If any is missing, the
     * JSONException is logged and initFromParams never runs, so the object keeps all default
     * fields. Comments, floors, apartments and the phone may be missing and read as "".
     */
    public DriverTrip(JSONObject operation) {
        try {
            JSONObject user = operation.getJSONObject("user");
            JSONObject placeFrom = operation.getJSONObject("placeFrom");
            JSONObject placeTo = operation.getJSONObject("placeTo");
            String comments = operation.optString("comments");
            String status = operation.getString("status");

            // Coordinates start at 0 and amount at null, so each inner try that fails leaves these
            // defaults in place instead of aborting the whole parse.
            Double amount = null;
            Float addressFromLat = 0F;
            Float addressFromLng = 0F;
            Float addressToLat = 0F;
            Float addressToLng = 0F;

            // construye direccion from
            String addressFromStr = placeFrom.getString("street") + " " + placeFrom.getString("streetNumber");
            String addressFromFloor = placeFrom.optString("floor");
            String addressFromApartment = placeFrom.optString("appartment");

            // construye direccion to
            String addressToStr = placeTo.getString("street") + " " + placeTo.getString("streetNumber");
            String addressToFloor = placeTo.optString("floor");
            String addressToApartment = placeTo.optString("appartment");

            // obtiene los datos de locacion
            try {
                // The origin coordinates come from the top-level operation, not from placeFrom. If
                // lat is read but lng fails, lat is kept. For example lat 10.5 with no lng gives
                // (10.5, 0). The cast to float drops precision from the JSON double.
                addressFromLat = (float) operation.getDouble("lat");
                addressFromLng = (float) operation.getDouble("lng");
            } catch (NumberFormatException e) {
                Mint.logException(e);
            } catch (JSONException e) {
                Mint.logException(e);
            }
            // obtiene el precio del viaje en caso de que exista
            try {
                amount = operation.getDouble("amount");
            } catch (NumberFormatException e) {
                Mint.logException(e);
            } catch (JSONException e) {
                Mint.logException(e);
            }

            try {
                // The destination coordinates come from placeTo, unlike the origin ones.
                addressToLat = (float) placeTo.getDouble("lat");
                addressToLng = (float) placeTo.getDouble("lng");
            } catch (NumberFormatException e) {
                Mint.logException(e);
            } catch (JSONException e) {
                Mint.logException(e);
            }

            // companyName is read with getString outside the inner tries, so a user without it
            // makes the whole constructor fall into the outer catch.
            String companyName = user.getString("companyName");

            // The client is "firstName lastName". Distance is always the fixed text "2km",
            // costCenter is "", isQueued is false, and the phone defaults to "" through optString.
            // For example user {firstName:"Ana", lastName:"Ruiz"} gives client "Ana Ruiz".
            initFromParams(operation, operation.getInt("id"), user.getString("firstName") + " " + user.getString("lastName"), companyName, "",
                    addressFromStr, addressFromFloor, addressFromApartment, addressToStr,
                    addressToFloor, addressToApartment, "2km", comments, status, addressFromLat,
                    addressFromLng, addressToLat, addressToLng, false, user.optString("phone"), amount);
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    public static DriverTrip fromBundle(Bundle bundle) {
        if (bundle == null) {
            return new DriverTrip();
        }
        // A missing or unparsable OPERATION string is swallowed by the catch, and operation stays
        // null.
        JSONObject operation = null;
        try {
            operation = new JSONObject(bundle.getString(BUNDLE.OPERATION));
        } catch (Exception e) {
        }
        // Bundle getters return 0 for missing numeric keys. A trip saved with null amount, or
        // without destination coordinates, comes back with amount 0.0 and coordinates 0 rather
        // than null. Missing string keys come back as null.
        return new DriverTrip(operation,
                bundle.getLong(BUNDLE.TRIP_ID),
                bundle.getString(BUNDLE.CLIENT),
                bundle.getString(BUNDLE.COMPANY_NAME),
                bundle.getString(BUNDLE.COST_CENTER),
                bundle.getString(BUNDLE.ADDRESS_FROM),
                bundle.getString(BUNDLE.ADDRESS_FROM_FLOOR),
                bundle.getString(BUNDLE.ADDRESS_FROM_APARTMENT),
                bundle.getString(BUNDLE.ADDRESS_TO),
                bundle.getString(BUNDLE.ADDRESS_TO_FLOOR),
                bundle.getString(BUNDLE.ADDRESS_TO_APARTMENT),
                bundle.getString(BUNDLE.DISTANCE),
                bundle.getString(BUNDLE.NOTES),
                bundle.getString(BUNDLE.STATUS),
                bundle.getFloat(BUNDLE.ADDRESS_FROM_LAT),
                bundle.getFloat(BUNDLE.ADDRESS_FROM_LNG),
                bundle.getFloat(BUNDLE.ADDRESS_TO_LAT),
                bundle.getFloat(BUNDLE.ADDRESS_TO_LNG),
                bundle.getBoolean(BUNDLE.IS_QUEUED),
                bundle.getString(BUNDLE.PHONE_USER),
                bundle.getDouble(BUNDLE.AMOUNT));
    }

    @SuppressWarnings("SameParameterValue")
    private void initFromParams(JSONObject operation, long id, String client, String companyName, String costCenter, String addressFrom,
                                String addressFromFloor, String addressFromApartment, String addressTo,
                                String addressToFloor, String addressToApartment, String distance, String notes,
                                String status, Float addressFromLat, Float addressFromLng, Float addressToLat,
                                Float addresToLng, boolean isQueued, String phone, Double amount) {
        this.id = id;
        this.client = client;
        this.companyName = companyName;
        this.costCenter = costCenter;
        this.addressFrom = addressFrom;
        this.addressFromFloor = addressFromFloor;
        this.addressFromApartment = addressFromApartment;
        this.addressTo = addressTo;
        this.addressToFloor = addressToFloor;
        this.addressToApartment = addressToApartment;
        this.distance = distance;
        this.status = status;
        this.notes = notes;
        this.addressFromLat = addressFromLat;
        this.addressFromLng = addressFromLng;
        this.addressToLat = addressToLat;
        this.addressToLng = addresToLng;
        this.operation = operation;
        this.isQueued = isQueued;
        this.phone = phone;
        this.amount = amount;
    }

    @Override
    public String toString() {
        // For example client "Ana Ruiz", from "Main 10", to "Oak 5", distance "2km" and notes ""
        // give "[TaxiTrip Ana Ruiz from Main 10 to Oak 5 (2km), ]".
        return String.format("[TaxiTrip %s from %s to %s (%s), %s]", client, addressFrom, addressTo, distance, notes);
    }

    /**
     * putFloat takes a primitive, so addressFromLat and addressFromLng must be non-null. The JSON
     * constructor guarantees this with its 0 defaults.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE.OPERATION, operation.toString());
        bundle.putLong(BUNDLE.TRIP_ID, id);
        bundle.putString(BUNDLE.CLIENT, client);
        bundle.putString(BUNDLE.ADDRESS_FROM, addressFrom);
        bundle.putString(BUNDLE.ADDRESS_TO, addressTo);
        bundle.putString(BUNDLE.DISTANCE, distance);
        bundle.putString(BUNDLE.STATUS, status);
        bundle.putFloat(BUNDLE.ADDRESS_FROM_LAT, addressFromLat);
        bundle.putFloat(BUNDLE.ADDRESS_FROM_LNG, addressFromLng);
        // The destination coordinates are written only as a pair. If either is null both are
        // skipped, and fromBundle then reads 0 for each.
        if (addressToLat != null && addressToLng != null) {
            bundle.putFloat(BUNDLE.ADDRESS_TO_LAT, addressToLat);
            bundle.putFloat(BUNDLE.ADDRESS_TO_LNG, addressToLng);
        }
        bundle.putString(BUNDLE.NOTES, notes);
        bundle.putBoolean(BUNDLE.IS_QUEUED, isQueued);
        bundle.putString(BUNDLE.PHONE_USER, phone);
        if (amount != null) {
            bundle.putDouble(BUNDLE.AMOUNT, amount);
        }
        bundle.putString(BUNDLE.COMPANY_NAME, companyName);
        bundle.putString(BUNDLE.COST_CENTER, costCenter);
        bundle.putString(BUNDLE.ADDRESS_FROM_FLOOR,this.addressFromFloor);
        bundle.putString(BUNDLE.ADDRESS_FROM_APARTMENT, this.addressFromApartment);
        bundle.putString(BUNDLE.ADDRESS_TO_FLOOR, this.addressToFloor);
        bundle.putString(BUNDLE.ADDRESS_TO_APARTMENT, this.addressToApartment);
        return bundle;
    }

    /**
     * These names are the contract between toBundle and fromBundle. Renaming one on only one side
     * breaks the round trip silently, because missing keys just read as defaults.
     */
    public interface BUNDLE {
        String OPERATION = "OPERATION";
        String TRIP_ID = "TRIP_ID";
        String CLIENT = "CLIENT";
        String COMPANY_NAME = "COMPANY_NAME";
        String COST_CENTER = "COST_CENTER";
        String ADDRESS_FROM = "ADDRESS_FROM";
        String ADDRESS_FROM_FLOOR = "ADDRESS_FROM_FLOOR";
        String ADDRESS_FROM_APARTMENT = "ADDRESS_FROM_APARTMENT";
        String ADDRESS_TO = "ADDRESS_TO";
        String ADDRESS_TO_FLOOR = "ADDRESS_TO_FLOOR";
        String ADDRESS_TO_APARTMENT = "ADDRESS_TO_APARTMENT";
        String DISTANCE = "DISTANCE";
        String STATUS = "STATUS";
        String NOTES = "NOTES";
        String ADDRESS_FROM_LAT = "ADDRESS_FROM_LAT";
        String ADDRESS_FROM_LNG = "ADDRESS_FROM_LNG";
        String ADDRESS_TO_LAT = "ADDRESS_TO_LAT";
        String ADDRESS_TO_LNG = "ADDRESS_TO_LNG";
        String IS_QUEUED = "IS_QUEUED";
        String PHONE_USER = "PHONE_USER";
        String AMOUNT = "AMOUNT";
    }

    /**
     * Returns "" when there is no operation. Otherwise it rebuilds "street streetNumber" from
     * placeFrom in the same format the JSON constructor uses, without floor or apartment. It
     * throws JSONException if any of those keys is missing.
     */
    public String getFullAddressFrom() throws JSONException {
        String fullAddress = "";
        if (this.operation != null) {
            JSONObject placedFrom = this.operation.getJSONObject("placeFrom");
            if (placedFrom != null) {
                fullAddress= fullAddress + placedFrom.getString("street");
                fullAddress= fullAddress + " "  + placedFrom.getString("streetNumber");
            }
        }
        return fullAddress;
    }

    /**
     * Works like getFullAddressFrom, but reads the placeTo object.
     */
    public String getFullAddressTo() throws JSONException {
        String fullAddress = "";
        if (this.operation != null) {
            JSONObject placeTo = this.operation.getJSONObject("placeTo");
            if (placeTo != null) {
                fullAddress= fullAddress + placeTo.getString("street");
                fullAddress= fullAddress + " "  + placeTo.getString("streetNumber");
            }
        }
        return fullAddress;
    }

}
