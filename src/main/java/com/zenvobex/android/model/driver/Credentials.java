/*
 * Holds a driver's account data on top of the inherited login fields: vehicle details,
 * trip-preview switches, fare-calculator parameters, location codes and feature flags. The
 * three-argument constructor fills only email, password and rtaxi, for signing in before the rest
 * is known. The long constructor fills every other setting except the picture, and turns the
 * comma-separated extras string into an array. The setters and getPushLocationInterval are the
 * remaining ways to change or read values after construction.
 */
package com.zenvobex.android.model.driver;

import android.graphics.Bitmap;

import com.technorides.common.users.UserInfo;

public class Credentials extends UserInfo {

    /**
     * Plate, brand and model start as "" so an object built by the short constructor still holds
     * non-null vehicle text.
     */
    public String   plate            = "";
    public String   brandCompany     = "";
    public String   model            = "";
    /**
     * Neither constructor sets the picture; it stays null until setPicture is called.
     */
    public Bitmap   picture;
    public Integer  pushLocationInterval;
    public Integer  poolingTripInTransaction;

    public Boolean hadPaymentRequired;
    public Boolean hadUserNumber;
    public Boolean digitalRadio;
    public String  currency;
    public Boolean previewAddressFrom;
    public Boolean previewAddressTo;
    public Boolean previewCorporate;
    public Boolean previewUserName;
    public Boolean previewUserPhone;
    public Boolean previewComment;
    public Boolean hasDriverDispatcherFunction;
    public Boolean isFareCalculatorActive;
    public Float   fareInitialCost;
    public Float   fareCostPerKm;
    public Integer fareConfigActivateTimePerDistance;
    public Integer fareConfigTimeInitialSecWait;
    public Integer fareConfigTimeSecWait;
    public Float   fareCostTimeWaitPerXSeg;
    public String[] additionals;
    public Boolean  isProfileEditable;
    public String   country;
    public String   adminCode;
    public String   countryCode;
    public Boolean useAdminCode;
    public Boolean isChatEnabled;

    public Long disputeTimeTrip;
    public Boolean driverShowScheduleTrips;


    /**
     * The ids are set to "" rather than left unset, so code reading id or rtaxiId after sign-in
     * gets an empty string, not null.
     */
    public Credentials(String email, String password, String rtaxi) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.rtaxiId = "";
        this.id = "";
    }

    /**
     * driverId is stored in the inherited id field. addicionals must be non-null, because equals
     * is called on it before any other check.
     */
    public Credentials(String email, String password, String rtaxi, String driverId,
                       String rtaxiId, String firstName, String lastName, String plate,
                       String brandCompany, String model, Integer pushLocationInterval, Integer poolingTripInTransaction,
                       Boolean hadPaymentRequired, Boolean digitalRadio, Boolean hadUserNumber, String phone, String currency, Boolean previewAddressFrom,
                       Boolean previewAddressTo, Boolean previewCorporate, Boolean previewUserName, Boolean previewUserPhone,
                       Boolean previewComment, Boolean hasDriverDispatcherFunction, Boolean isFareCalculatorActive, Float fareInitialCost, Float fareCostPerKm,
                       Integer fareConfigActivateTimePerDistance, Integer fareConfigTimeInitialSecWait, Integer fareConfigTimeSecWait, Float fareCostTimeWaitPerXSeg,
                       String addicionals, Boolean isProfileEditable,
                       String country, String adminCode, String countryCode, Boolean useAdminCode, Boolean isChatEnabled,
                       Long disputeTimeTrip,
                       Boolean driverShowScheduleTrips) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = driverId;
        this.rtaxiId = rtaxiId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.plate = plate;
        this.brandCompany = brandCompany;
        this.model = model;
        this.pushLocationInterval = pushLocationInterval;
        this.poolingTripInTransaction = poolingTripInTransaction;
        this.hadPaymentRequired = hadPaymentRequired;
        this.hadUserNumber = hadUserNumber;
        this.digitalRadio = digitalRadio;
        this.phone = phone;
        this.currency = currency;
        this.previewAddressFrom = previewAddressFrom;
        this.previewAddressTo = previewAddressTo;
        this.previewCorporate = previewCorporate;
        this.previewUserName = previewUserName;
        this.previewUserPhone = previewUserPhone;
        this.previewComment = previewComment;
        this.hasDriverDispatcherFunction = hasDriverDispatcherFunction;
        this.isFareCalculatorActive = isFareCalculatorActive;
        this.fareInitialCost = fareInitialCost;
        this.fareCostPerKm = fareCostPerKm;
        this.fareConfigActivateTimePerDistance = fareConfigActivateTimePerDistance;
        this.fareConfigTimeInitialSecWait = fareConfigTimeInitialSecWait;
        this.fareConfigTimeSecWait = fareConfigTimeSecWait;
        this.fareCostTimeWaitPerXSeg = fareCostTimeWaitPerXSeg;

        // A non-empty string gets a " ," prefix unless it already has one, then is split on
        // commas. For example "wifi,ac" becomes " ,wifi,ac" and then {" ", "wifi", "ac"}, so the
        // first element is always the " " placeholder. " ,wifi" is left as is and gives {" ",
        // "wifi"}.
        if (!addicionals.equals("")){
            if(!addicionals.startsWith(" ,")){
                addicionals = " ," + addicionals;
            }
            this.additionals = addicionals.split(",");
        } else {
            // An empty string gives an empty array with no placeholder element.
            this.additionals = new String[]{};
        }

        this.isProfileEditable = isProfileEditable;

        this.country = country;
        this.adminCode = adminCode;
        this.countryCode = countryCode;
        this.useAdminCode = useAdminCode;
        this.isChatEnabled = isChatEnabled;

        this.disputeTimeTrip = disputeTimeTrip;

        this.driverShowScheduleTrips = driverShowScheduleTrips;

    }



    /**
     * Applies a floor of 5 * 1000 = 5000: null or smaller values return 5000, larger ones pass
     * through. For example 3000 gives 5000 and 10000 gives 10000. Code reading the public field
     * directly gets the raw value without this floor.
     */
    public Integer getPushLocationInterval() {
        if (pushLocationInterval != null && pushLocationInterval >= 5 * 1000) {
            return pushLocationInterval;
        } else {
            return 5 * 1000;
        }
    }

    @Override
    public void setFirstName(String firstname) {
        this.firstName = firstname;
    }

    @Override
    public void setLastName(String lastname) {
        this.lastName = lastname;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap pic) {
        this.picture = pic;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setBrandCompany(String brandCompany) {
        this.brandCompany = brandCompany;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void setPhone(String phone) {this.phone = phone;}
}
