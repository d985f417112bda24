/*
 * Holds the app's feature switches and numeric limits, received as JSON and passed between Android
 * components. Jackson builds it through the no-argument constructor and the annotated or
 * bean-named setters, skipping keys it does not map, and writes it back out through the matching
 * getters. For Android hand-off, writeToParcel flattens every instance field into a Parcel in one
 * fixed sequence, and the Parcel constructor, reached through CREATOR, reads them in that same
 * sequence, decoding nullable Booleans through getBooleanNullableValue. Three getters replace
 * unset or low stored values with defaults, so callers should read those fields through their
 * getters.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * With ignoreUnknown set, JSON keys that match no property are dropped instead of failing the
 * whole parse, so new server keys do not break older builds. The class is also Serializable, so
 * Java serialization carries all its non-transient fields, including the ArrayList of codes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSettings implements Parcelable, Serializable {

    // Revisit action
    public static final int REVISIT_ASK = 0;
    /**
     * Codes stored in mRevisitAction through the "revisit" key. Note that 1 means never here but
     * always in the signature, picture and document groups, so codes must not be compared across
     * groups.
     */
    public static final int REVISIT_NEVER = 1;
    public static final int REVISIT_ALWAYS = 2;
    public static final int REVISIT_IF_REJECTED = 3;

    // Signature
    public static final int SIGNATURE_OPTIONAL = 0;
    /**
     * Codes for mSignatureSetting, set from the "signature" key; 0 leaves the signature optional,
     * which is also the value of a field that was never set.
     */
    public static final int SIGNATURE_ALWAYS = 1;
    public static final int SIGNATURE_NEVER = 2;

    // Picture
    public static final int PICTURE_OPTIONAL = 0;
    /**
     * Codes for mPictureSetting, set from the "picture" key. Code 3 extends the always case with a
     * condition on rejection, so code that checks for PICTURE_ALWAYS alone will not match it.
     */
    public static final int PICTURE_ALWAYS = 1;
    public static final int PICTURE_NEVER = 2;
    public static final int PICTURE_ALWAYS_IFREJECTED = 3;

    // Document
    public static final int DOCUMENT_OPTIONAL = 0;
    /**
     * Document codes use the same numbering as the picture codes, 0 through 3.
     */
    public static final int DOCUMENT_ALWAYS = 1;
    public static final int DOCUMENT_NEVER = 2;
    public static final int DOCUMENT_ALWAYS_IFREJECTED = 3;

    // Optimize menu option
    private boolean mMenuAllowOptimize = true;
    // Edit menu option
    private boolean mMenuAllowEdit = true;
    // Allow events menu option
    private boolean mMenuAllowEvents = true;
    // Allow deliveries menu option
    private boolean mMenuAllowDeliveries = true;
    // Allow georef menu option
    private boolean mMenuAllowGeoref = true;
    /**
     * Set from the "check_close_end_route" key and, unlike the menu switches above it, starts as
     * false.
     */
    private boolean mAppCheckCloseEndRoute = false;
    // Allow load confirmation
    private boolean mMenuAllowLoadConfirmation = false;
    /**
     * A wrapper Long, so it stays null until JSON or a Parcel supplies a value, and its getter can
     * return null. Callers that unbox it must handle that case.
     */
    private Long mMinutsThreesholdOffline;
    private boolean mCollapse = false;
    private boolean mLoadConfirmationPicture = false;
    private boolean mLoadConfirmationItem = false;
    /**
     * This and the int fields below start at 0 when the JSON omits their key.
     */
    private int mKeepLog;
    private int mGpsDistance;
    // Activate / deactivate load confirmation barcode
    private boolean mLoadConfirmationBarcode = false;
    /**
     * Holds one of the REVISIT_* codes, but nothing here checks the range, so any int from JSON is
     * stored as is.
     */
    private int mRevisitAction;
    private int mSignatureSetting;
    private int mPictureSetting;
    private boolean mChat;
    private boolean mAuthVisitSetting;
    private boolean mGiveReceiveSetting;
    private boolean mAssignRoute;
    private boolean mGalleryPicture;
    private boolean mAllowCloseWithPending;
    private boolean mAllowEditAccepted;
    private boolean mAllowPictureOrder;
    private boolean mAllowOdometer;
    /**
     * Raw value from JSON. getQuality_image swaps anything under 50 for 70, so this field and the
     * getter can disagree.
     */
    private int quality_image;
    private boolean force_img_upload_end;
    private boolean force_sequence;
    private boolean allow_next_availability;
    private boolean allow_finish_code;
    private boolean allow_create_pickups;
    private boolean allow_accept_route;
    /**
     * Three-state flag: null when never supplied, otherwise true or false. In a Parcel it travels
     * as -1, 0 or 1.
     */
    private Boolean allow_set_availability;
    private boolean allow_sdd_schema;
    private boolean show_current_trip;
    private boolean allow_close_pending_addresses;
    private boolean allow_checklist;
    private boolean is_bioils;
    private boolean allow_prepod_event;
    private boolean allow_check_gps;
    /**
     * Three-state like allow_set_availability, encoded the same way in the Parcel.
     */
    private Boolean allow_pod_distance_alert;
    private boolean is_contactless;
    private int round_invoice;
    /**
     * Zero means unset here; getThreshold_enter_code_pickup then returns 15.
     */
    private int threshold_enter_code_pickup;
    /**
     * Stays null until set, and the Parcel path can also carry null. getRange_order_code returns
     * this same list object, so changes made by a caller alter this settings object.
     */
    private ArrayList<Integer> range_order_code;
    private boolean allow_place_order;
    private int allow_scan_order;
    private boolean allow_document;
    private boolean load_confirmation_list_item;
    private int allow_self_assign_orders;
    private boolean allow_automatic_route_start;
    private boolean allow_document_multipage;
    private boolean force_finish_trip_in_deposit;
    private boolean allow_finish_trip_availability;
    /**
     * Zero means unset; getAlert_start_threshold then reports 300.
     */
    private int alert_start_threshold;
    private boolean allow_masked_call;
    private boolean allow_show_order_document;
    /**
     * Third nullable Boolean, encoded with the same -1, 0, 1 scheme in the Parcel.
     */
    private Boolean allow_enter_manual_pickup;
    private boolean force_document;
    private int near_notification_minutes;
    private double near_notification_km;
    private int recalculate_period;
    private int force_characters_pickup;
    private boolean force_server_time;
    private boolean is_otp_delivery;

    /**
     * Needed by Jackson, which creates the object empty and then calls setters. The field
     * initializers supply the defaults, so the menu switches start true and the rest start false,
     * 0 or null.
     */
    public AppSettings() {

    }

    /**
     * Used only through CREATOR. Fields are read one after another in the sequence writeToParcel
     * writes them, so inserting, removing or reordering a field must be done at the same spot in
     * both methods or every later value shifts.
     */
    public AppSettings(Parcel in) {
        mMenuAllowOptimize = in.readByte() != 0;
        mMenuAllowEdit = in.readByte() != 0;
        mMenuAllowEvents = in.readByte() != 0;
        mMenuAllowDeliveries = in.readByte() != 0;
        mMenuAllowGeoref = in.readByte() != 0;
        mAppCheckCloseEndRoute = in.readByte() != 0;
        mMenuAllowLoadConfirmation = in.readByte() != 0;
        // Must stay at this position, matching the writeValue in writeToParcel.
        mMinutsThreesholdOffline = (Long) in.readValue(Long.class.getClassLoader());
        mCollapse = in.readByte() != 0;
        mLoadConfirmationPicture = in.readByte() != 0;
        mLoadConfirmationItem = in.readByte() != 0;
        mKeepLog = in.readInt();
        mGpsDistance = in.readInt();
        mLoadConfirmationBarcode = in.readByte() != 0;
        mRevisitAction = in.readInt();
        mSignatureSetting = in.readInt();
        mPictureSetting = in.readInt();
        mChat = in.readByte() != 0;
        mAuthVisitSetting = in.readByte() != 0;
        mGiveReceiveSetting = in.readByte() != 0;
        mAssignRoute = in.readByte() != 0;
        mGalleryPicture = in.readByte() != 0;
        mAllowCloseWithPending = in.readByte() != 0;
        mAllowEditAccepted = in.readByte() != 0;
        mAllowPictureOrder = in.readByte() != 0;
        mAllowOdometer = in.readByte() != 0;
        quality_image = in.readInt();
        force_img_upload_end = in.readByte() != 0;
        force_sequence = in.readByte() != 0;
        allow_next_availability = in.readByte() != 0;
        allow_finish_code = in.readByte() != 0;
        allow_create_pickups = in.readByte() != 0;
        allow_accept_route = in.readByte() != 0;
        // The int written for a nullable Boolean is turned back into null, false or true here. For
        // example, -1 becomes null, so "not supplied" survives the trip.
        allow_set_availability = getBooleanNullableValue(in.readInt());
        allow_sdd_schema = in.readByte() != 0;
        show_current_trip = in.readByte() != 0;
        allow_close_pending_addresses = in.readByte() != 0;
        allow_checklist = in.readByte() != 0;
        is_bioils = in.readByte() != 0;
        allow_prepod_event = in.readByte() != 0;
        allow_check_gps = in.readByte() != 0;
        // Same decoding as allow_set_availability, at the matching position after allow_check_gps.
        allow_pod_distance_alert = getBooleanNullableValue(in.readInt());
        is_contactless = in.readByte() != 0;
        round_invoice = in.readInt();
        allow_scan_order = in.readInt();
        allow_document = in.readByte() != 0;
        load_confirmation_list_item = in.readByte() != 0;
        allow_self_assign_orders = in.readInt();
        allow_automatic_route_start = in.readByte() != 0;
        allow_document_multipage = in.readByte() != 0;
        force_finish_trip_in_deposit = in.readByte() != 0;
        allow_finish_trip_availability = in.readByte() != 0;
        alert_start_threshold = in.readInt();
        allow_masked_call = in.readByte() != 0;
        allow_show_order_document = in.readByte() != 0;
        // Decoded with the same helper; its position between allow_show_order_document and
        // force_document must match the writer.
        allow_enter_manual_pickup = getBooleanNullableValue(in.readInt());
        force_document = in.readByte() != 0;
        near_notification_minutes = in.readInt();
        // The only double in the sequence, so it is read with readDouble to match writeDouble.
        near_notification_km = in.readDouble();
        force_characters_pickup = in.readInt();
        force_server_time = in.readByte() != 0;
        is_otp_delivery = in.readByte() != 0;
        threshold_enter_code_pickup = in.readInt();
        // The Integer class loader is passed so the list's boxed elements can be rebuilt. A null
        // list written with writeList comes back as null here.
        range_order_code = in.readArrayList(Integer.class.getClassLoader());
        recalculate_period = in.readInt();
        allow_place_order = in.readByte() != 0;
    }

    /**
     * Writes fields in the exact sequence the Parcel constructor reads them. Plain booleans go out
     * as 1 or 0, and ints and the double go out unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMenuAllowOptimize ? 1 : 0);
        dest.writeInt(mMenuAllowEdit ? 1 : 0);
        dest.writeInt(mMenuAllowEvents ? 1 : 0);
        dest.writeInt(mMenuAllowDeliveries ? 1 : 0);
        dest.writeInt(mMenuAllowGeoref ? 1 : 0);
        dest.writeInt(mAppCheckCloseEndRoute ? 1 : 0);
        dest.writeInt(mMenuAllowLoadConfirmation ? 1 : 0);
        // writeValue records a type tag with the value, so a null Long can be written and later
        // read back as null.
        dest.writeValue(mMinutsThreesholdOffline);
        dest.writeInt(mCollapse ? 1 : 0);
        dest.writeInt(mLoadConfirmationPicture ? 1 : 0);
        dest.writeInt(mLoadConfirmationItem ? 1 : 0);
        dest.writeInt(mKeepLog);
        dest.writeInt(mGpsDistance);
        dest.writeInt(mLoadConfirmationBarcode ? 1 : 0);
        dest.writeInt(mRevisitAction);
        dest.writeInt(mSignatureSetting);
        dest.writeInt(mPictureSetting);
        dest.writeInt(mChat ? 1 : 0);
        dest.writeInt(mAuthVisitSetting ? 1 : 0);
        dest.writeInt(mGiveReceiveSetting ? 1 : 0);
        dest.writeInt(mAssignRoute ? 1 : 0);
        dest.writeInt(mGalleryPicture ? 1 : 0);
        dest.writeInt(mAllowCloseWithPending ? 1 : 0);
        dest.writeInt(mAllowEditAccepted ? 1 : 0);
        dest.writeInt(mAllowPictureOrder ? 1 : 0);
        dest.writeInt(mAllowOdometer ? 1 : 0);
        dest.writeInt(quality_image);
        dest.writeInt(force_img_upload_end ? 1 : 0);
        dest.writeInt(force_sequence ? 1 : 0);
        dest.writeInt(allow_next_availability ? 1 : 0);
        dest.writeInt(allow_finish_code ? 1 : 0);
        dest.writeInt(allow_create_pickups ? 1 : 0);
        dest.writeInt(allow_accept_route ? 1 : 0);
        // Nullable flags use -1 for null. For example, an absent allow_set_availability is written
        // as -1, and getBooleanNullableValue maps it back to null on read.
        if (allow_set_availability == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(allow_set_availability ? 1 : 0);
        }
        dest.writeInt(allow_sdd_schema ? 1 : 0);
        dest.writeInt(show_current_trip ? 1 : 0);
        dest.writeInt(allow_close_pending_addresses ? 1 : 0);
        dest.writeInt(allow_checklist ? 1 : 0);
        dest.writeInt(is_bioils ? 1 : 0);
        dest.writeInt(allow_prepod_event ? 1 : 0);
        dest.writeInt(allow_check_gps ? 1 : 0);
        // Same null sentinel as allow_set_availability.
        if (allow_pod_distance_alert == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(allow_pod_distance_alert ? 1 : 0);
        }
        dest.writeInt(is_contactless ? 1 : 0);
        dest.writeInt(round_invoice);
        dest.writeInt(allow_scan_order);
        dest.writeInt(allow_document ? 1 : 0);
        dest.writeInt(load_confirmation_list_item ? 1 : 0);
        dest.writeInt(allow_self_assign_orders);
        dest.writeInt(allow_automatic_route_start ? 1 : 0);
        dest.writeInt(allow_document_multipage ? 1 : 0);
        dest.writeInt(force_finish_trip_in_deposit ? 1 : 0);
        dest.writeInt(allow_finish_trip_availability ? 1 : 0);
        dest.writeInt(alert_start_threshold);
        dest.writeInt(allow_masked_call ? 1 : 0);
        dest.writeInt(allow_show_order_document ? 1 : 0);
        // Same -1, 0, 1 encoding for the third nullable flag.
        if (allow_enter_manual_pickup == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(allow_enter_manual_pickup ? 1 : 0);
        }
        dest.writeInt(force_document ? 1 : 0);
        dest.writeInt(near_notification_minutes);
        dest.writeDouble(near_notification_km);
        dest.writeInt(force_characters_pickup);
        dest.writeInt(force_server_time ? 1 : 0);
        dest.writeInt(is_otp_delivery ? 1 : 0);
        dest.writeInt(threshold_enter_code_pickup);
        // writeList handles a null list as well as a filled one, and the reader pairs it with
        // readArrayList.
        dest.writeList(range_order_code);
        dest.writeInt(recalculate_period);
        dest.writeInt(allow_place_order ? 1 : 0);
    }

    /**
     * No file descriptors are written into the Parcel, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances from a Parcel. newArray
     * gives the framework a typed array of the requested size.
     */
    public static final Creator<AppSettings> CREATOR = new Creator<AppSettings>() {
        @Override
        public AppSettings createFromParcel(Parcel in) {
            return new AppSettings(in);
        }

        @Override
        public AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };

    /**
     * Inverse of the writer's encoding for nullable Booleans: 0 gives false and 1 gives true.
     */
    private Boolean getBooleanNullableValue(int value) {
        switch (value) {
            case 0:
                return false;
            case 1:
                return true;
            // Every other int, including the -1 written for null, yields null instead of throwing.
            // Any out-of-range value therefore reads as "not supplied".
            default:
                return null;
        }
    }

    /**
     * Putting the same key on both getter and setter ties the JSON name "optimize" to this field
     * in both directions, whatever the method names are. The same pattern is used by the annotated
     * pairs below.
     */
    @JsonProperty(value = "optimize")
    public boolean getOptimize() {
        return mMenuAllowOptimize;
    }

    @JsonProperty(value = "optimize")
    public void setOptimize(boolean optimize) {
        mMenuAllowOptimize = optimize;
    }

    @JsonProperty(value = "edit")
    public boolean getEdit() {
        return mMenuAllowEdit;
    }

    @JsonProperty(value = "edit")
    public void setEdit(boolean edit) {
        mMenuAllowEdit = edit;
    }


    @JsonProperty(value = "events")
    public boolean getEvents() {
        return mMenuAllowEvents;
    }

    @JsonProperty(value = "events")
    public void setEvents(boolean events) {
        mMenuAllowEvents = events;
    }

    @JsonProperty(value = "deliveries")
    public boolean getDeliveries() {
        return mMenuAllowDeliveries;
    }

    @JsonProperty(value = "deliveries")
    public void setDeliveries(boolean mDeliveries) {
        mMenuAllowDeliveries = mDeliveries;
    }

    @JsonProperty(value = "georef")
    public boolean getGeoref() {
        return mMenuAllowGeoref;
    }

    @JsonProperty(value = "georef")
    public void setGeoref(boolean georef) {
        mMenuAllowGeoref = georef;
    }

    @JsonProperty(value = "check_close_end_route")
    public boolean getCheckCloseEndRoute() {
        return mAppCheckCloseEndRoute;
    }

    @JsonProperty(value = "check_close_end_route")
    public void setCheckCloseEndRoute(boolean check_close_end_route) {
        this.mAppCheckCloseEndRoute = check_close_end_route;
    }

    @JsonProperty(value = "load_confirmation")
    public boolean getLoadConfirmation() {
        return mMenuAllowLoadConfirmation;
    }

    @JsonProperty(value = "load_confirmation")
    public void setLoadConfirmation(boolean loadConfirmation) {
        this.mMenuAllowLoadConfirmation = loadConfirmation;
    }

    /**
     * The getter returns the wrapper and can yield null, while the setter takes a primitive long.
     * Any call to the setter therefore leaves a non-null value.
     */
    @JsonProperty(value = "minuts_offline")
    public Long getmMinutsThreesholdOffline() {
        return mMinutsThreesholdOffline;
    }

    @JsonProperty(value = "minuts_offline")
    public void setmMinutsThreesholdOffline(long mMinutsThreesholdOffline) {
        this.mMinutsThreesholdOffline = mMinutsThreesholdOffline;
    }

    @JsonProperty(value = "collapse")
    public boolean getmCollapse() {
        return mCollapse;
    }

    @JsonProperty(value = "collapse")
    public void setmCollapse(boolean mCollapse) {
        this.mCollapse = mCollapse;
    }

    @JsonProperty(value = "load_confirmation_picture")
    public boolean getLoadConfirmationPicture() {
        return mLoadConfirmationPicture;
    }

    @JsonProperty(value = "load_confirmation_picture")
    public void setLoadConfirmationPicture(boolean mLoadConfirmationPicture) {
        this.mLoadConfirmationPicture = mLoadConfirmationPicture;
    }

    @JsonProperty(value = "load_confirmation_item")
    public boolean getmLoadConfirmationItem() {
        return mLoadConfirmationItem;
    }

    @JsonProperty(value = "load_confirmation_item")
    public void setmLoadConfirmationItem(boolean mLoadConfirmationItem) {
        this.mLoadConfirmationItem = mLoadConfirmationItem;
    }

    @JsonProperty(value = "keep_log")
    public int getmKeepLog() {
        return mKeepLog;
    }

    @JsonProperty(value = "keep_log")
    public void setmKeepLog(int mKeepLog) {
        this.mKeepLog = mKeepLog;
    }

    @JsonProperty(value = "gps_distance")
    public int getmGpsDistance() {
        return mGpsDistance;
    }

    @JsonProperty(value = "gps_distance")
    public void setmGpsDistance(int mGpsDistance) {
        this.mGpsDistance = mGpsDistance;
    }

    /**
     * The "is" prefix does not affect the JSON name, because the annotation fixes the key to
     * "load_confirmation_barcode".
     */
    @JsonProperty(value = "load_confirmation_barcode")
    public boolean ismLoadConfirmationBarcode() {
        return mLoadConfirmationBarcode;
    }

    @JsonProperty(value = "load_confirmation_barcode")
    public void setmLoadConfirmationBarcode(boolean mLoadConfirmationBarcode) {
        this.mLoadConfirmationBarcode = mLoadConfirmationBarcode;
    }

    /**
     * Maps the "revisit" key straight into mRevisitAction with no check against the REVISIT_*
     * codes.
     */
    @JsonProperty(value = "revisit")
    public int getmRevisitAction() {
        return mRevisitAction;
    }

    @JsonProperty(value = "revisit")
    public void setmRevisitAction(int mRevisitAction) {
        this.mRevisitAction = mRevisitAction;
    }

    /**
     * Maps the "signature" key to one of the SIGNATURE_* codes; any other int is kept unchanged.
     */
    @JsonProperty(value = "signature")
    public int getmSignatureSetting() {
        return mSignatureSetting;
    }

    @JsonProperty(value = "signature")
    public void setmSignatureSetting(int mSignatureSetting) {
        this.mSignatureSetting = mSignatureSetting;
    }

    /**
     * Maps the "picture" key; the stored int is expected to be one of the PICTURE_* codes.
     */
    @JsonProperty(value = "picture")
    public int getmPictureSetting() {
        return mPictureSetting;
    }

    @JsonProperty(value = "picture")
    public void setmPictureSetting(int mPictureSetting) {
        this.mPictureSetting = mPictureSetting;
    }

    @JsonProperty(value = "chat")
    public boolean ismChat() {
        return mChat;
    }

    @JsonProperty(value = "chat")
    public void setmChat(boolean mChat) {
        this.mChat = mChat;
    }

    @JsonProperty(value = "authorize_visit")
    public boolean ismAuthVisitSetting() {
        return mAuthVisitSetting;
    }

    @JsonProperty(value = "authorize_visit")
    public void setmAuthVisitSetting(boolean mAuthVisitSetting) {
        this.mAuthVisitSetting = mAuthVisitSetting;
    }

    @JsonProperty(value = "give_receive")
    public boolean ismGiveReceiveSetting() {
        return mGiveReceiveSetting;
    }

    @JsonProperty(value = "give_receive")
    public void setmGiveReceiveSetting(boolean mGiveReceiveSetting) {
        this.mGiveReceiveSetting = mGiveReceiveSetting;
    }

    @JsonProperty(value = "driver_triggered_assignation")
    public boolean ismAssignRoute() {
        return mAssignRoute;
    }

    @JsonProperty(value = "driver_triggered_assignation")
    public void setmAssignRoute(boolean mAssignRoute) {
        this.mAssignRoute = mAssignRoute;
    }

    @JsonProperty(value = "allow_gallery_picture")
    public boolean ismGalleryPicture() {
        return mGalleryPicture;
    }

    @JsonProperty(value = "allow_gallery_picture")
    public void setmGalleryPicture(boolean mGalleryPicture) {
        this.mGalleryPicture = mGalleryPicture;
    }

    @JsonProperty(value = "allow_close_with_pending")
    public boolean ismAllowCloseWithPending() {
        return mAllowCloseWithPending;
    }

    @JsonProperty(value = "allow_close_with_pending")
    public void setmAllowCloseWithPending(boolean mAllowCloseWithPending) {
        this.mAllowCloseWithPending = mAllowCloseWithPending;
    }

    @JsonProperty(value = "allow_edit_accepted")
    public boolean ismAllowEditAccepted() {
        return mAllowEditAccepted;
    }

    @JsonProperty(value = "allow_edit_accepted")
    public void setmAllowEditAccepted(boolean mAllowEditAccepted) {
        this.mAllowEditAccepted = mAllowEditAccepted;
    }

    @JsonProperty(value = "allow_picture_order")
    public boolean ismAllowPictureOrder() { return mAllowPictureOrder; }

    @JsonProperty(value = "allow_picture_order")
    public void setmAllowPictureOrder(boolean mAllowPictureOrder) { this.mAllowPictureOrder = mAllowPictureOrder; }

    @JsonProperty(value = "allow_odometer")
    public boolean ismAllowOdometer() { return mAllowOdometer; }

    @JsonProperty(value = "allow_odometer")
    public void setmAllowOdometer(boolean mAllowOdometer) { this.mAllowOdometer = mAllowOdometer; }

    /**
     * Values below 50, including the unset 0, are replaced by 70. For example, a stored 40 returns
     * 70 and a stored 85 returns 85. Values above 100 are not capped.
     */
    public int getQuality_image() {
        if (quality_image == 0 || quality_image < 50) {
            return 70;
        }
        return quality_image;
    }

    /**
     * Stores the value unchanged; the default only applies when the getter reads it back.
     */
    public void setQuality_image(int quality_image) {
        this.quality_image = quality_image;
    }

    public boolean isForce_img_upload_end() {
        return force_img_upload_end;
    }

    public void setForce_img_upload_end(boolean force_img_upload_end) {
        this.force_img_upload_end = force_img_upload_end;
    }

    public boolean isForce_sequence() {
        return force_sequence;
    }

    public void setForce_sequence(boolean force_sequence) {
        this.force_sequence = force_sequence;
    }

    public boolean isAllow_next_availability() {
        return allow_next_availability;
    }

    public void setAllow_next_availability(boolean allow_next_availability) {
        this.allow_next_availability = allow_next_availability;
    }

    public boolean isAllow_finish_code() {
        return allow_finish_code;
    }

    public void setAllow_finish_code(boolean allow_finish_code) {
        this.allow_finish_code = allow_finish_code;
    }

    public boolean isAllow_create_pickups() {
        return allow_create_pickups;
    }

    public void setAllow_create_pickups(boolean allow_create_pickups) {
        this.allow_create_pickups = allow_create_pickups;
    }

    public boolean isAllow_accept_route() {
        return allow_accept_route;
    }

    public void setAllow_accept_route(boolean allow_accept_route) {
        this.allow_accept_route = allow_accept_route;
    }

    /**
     * Returns the three-state value unchanged, so callers get null when the key was never supplied
     * and must check for it before unboxing.
     */
    public Boolean getAllow_set_availability() {
        return allow_set_availability;
    }

    public void setAllow_set_availability(Boolean allow_set_availability) {
        this.allow_set_availability = allow_set_availability;
    }

    public boolean isAllow_sdd_schema() {
        return allow_sdd_schema;
    }

    public void setAllow_sdd_schema(boolean allow_sdd_schema) {
        this.allow_sdd_schema = allow_sdd_schema;
    }

    public boolean isShow_current_trip() {
        return show_current_trip;
    }

    public void setShow_current_trip(boolean show_current_trip) {
        this.show_current_trip = show_current_trip;
    }

    public boolean isAllow_close_pending_addresses() {
        return allow_close_pending_addresses;
    }

    public void setAllow_close_pending_addresses(boolean allow_close_pending_addresses) {
        this.allow_close_pending_addresses = allow_close_pending_addresses;
    }

    public boolean isAllow_checklist() {
        return allow_checklist;
    }

    public void setAllow_checklist(boolean allow_checklist) {
        this.allow_checklist = allow_checklist;
    }

    public boolean isIs_bioils() {
        return is_bioils;
    }

    public void setIs_bioils(boolean is_bioils) {
        this.is_bioils = is_bioils;
    }

    public boolean isAllow_prepod_event() {
        return allow_prepod_event;
    }

    public void setAllow_prepod_event(boolean allow_prepod_event) {
        this.allow_prepod_event = allow_prepod_event;
    }

    public boolean isAllow_check_gps() {
        return allow_check_gps;
    }

    public void setAllow_check_gps(boolean allow_check_gps) {
        this.allow_check_gps = allow_check_gps;
    }

    /**
     * Can return null like getAllow_set_availability.
     */
    public Boolean getAllow_pod_distance_alert() {
        return allow_pod_distance_alert;
    }

    public void setAllow_pod_distance_alert(Boolean allow_pod_distance_alert) {
        this.allow_pod_distance_alert = allow_pod_distance_alert;
    }

    /**
     * The method lacks a get or set bean prefix, so the annotation is what names the JSON key
     * "is_contactless".
     */
    @JsonProperty(value = "is_contactless")
    public boolean is_contactless() {
        return is_contactless;
    }

    public void setIs_contactless(boolean is_contactless) {
        this.is_contactless = is_contactless;
    }

    public int getRound_invoice() {
        return round_invoice;
    }

    public void setRound_invoice(int round_invoice) {
        this.round_invoice = round_invoice;
    }

    /**
     * Only exactly 0 is replaced. For example, unset gives 15, a stored 30 gives 30, and a
     * negative value is returned as is.
     */
    public int getThreshold_enter_code_pickup() {
        if (threshold_enter_code_pickup == 0) {
            return 15;
        }
        return threshold_enter_code_pickup;
    }

    public void setThreshold_enter_code_pickup(int threshold_enter_code_pickup) {
        this.threshold_enter_code_pickup = threshold_enter_code_pickup;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public ArrayList<Integer> getRange_order_code() {
        return range_order_code;
    }

    public void setRange_order_code(ArrayList<Integer> range_order_code) {
        this.range_order_code = range_order_code;
    }

    public boolean isAllow_place_order() {
        return allow_place_order;
    }

    public void setAllow_place_order(boolean allow_place_order) {
        this.allow_place_order = allow_place_order;
    }

    public int getAllow_scan_order() {
        return allow_scan_order;
    }

    public void setAllow_scan_order(int allow_scan_order) {
        this.allow_scan_order = allow_scan_order;
    }

    public boolean isAllow_document() {
        return allow_document;
    }

    public void setAllow_document(boolean allow_document) {
        this.allow_document = allow_document;
    }

    public boolean isLoad_confirmation_list_item() {
        return load_confirmation_list_item;
    }

    public void setLoad_confirmation_list_item(boolean load_confirmation_list_item) {
        this.load_confirmation_list_item = load_confirmation_list_item;
    }

    /**
     * Returns the raw int code despite its is-prefixed name, so callers compare it as a number,
     * not as a boolean.
     */
    public int isAllow_self_assign_orders() { return allow_self_assign_orders; }

    public void setAllow_self_assign_orders(int allow_self_assign_orders) { this.allow_self_assign_orders = allow_self_assign_orders; }

    public boolean isAllow_automatic_route_start() {
        return allow_automatic_route_start;
    }

    public void setAllow_automatic_route_start(boolean allow_automatic_route_start) {
        this.allow_automatic_route_start = allow_automatic_route_start;
    }

    public boolean isAllow_document_multipage() {
        return allow_document_multipage;
    }

    public void setAllow_document_multipage(boolean allow_document_multipage) {
        this.allow_document_multipage = allow_document_multipage;
    }

    public boolean getForce_finish_trip_in_deposit() {
        return force_finish_trip_in_deposit;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setForce_finish_trip_in_deposit(Boolean force_finish_trip_in_deposit) {
        this.force_finish_trip_in_deposit = force_finish_trip_in_deposit;
    }

    public boolean isAllow_finish_trip_availability() {
        return allow_finish_trip_availability;
    }

    public void setAllow_finish_trip_availability(boolean allow_finish_trip_availability) {
        this.allow_finish_trip_availability = allow_finish_trip_availability;
    }

    /**
     * A stored 0 yields 300 and any other value, negative included, is returned unchanged.
     */
    public int getAlert_start_threshold() {
        if (alert_start_threshold == 0) {
            return 300;
        }
        return alert_start_threshold;
    }

    public void setAlert_start_threshold(int alert_start_threshold) {
        this.alert_start_threshold = alert_start_threshold;
    }

    public boolean getAllow_masked_call() {
        return allow_masked_call;
    }

    public void setAllow_masked_call(boolean allow_masked_call) {
        this.allow_masked_call = allow_masked_call;
    }

    public boolean getAllow_show_order_document() {
        return allow_show_order_document;
    }

    public void setAllow_show_order_document(boolean allow_show_order_document) { this.allow_show_order_document = allow_show_order_document; }

    /**
     * Nullable like the other wrapper flags; null means the key was never supplied.
     */
    public Boolean getAllow_enter_manual_pickup() {
        return allow_enter_manual_pickup;
    }

    public void setAllow_enter_manual_pickup(Boolean allow_enter_manual_pickup) { this.allow_enter_manual_pickup = allow_enter_manual_pickup; }

    public boolean isForce_document() {
        return force_document;
    }

    public void setForce_document(boolean force_document) { this.force_document = force_document; }

    public int getNear_notification_minutes() {
        return near_notification_minutes;
    }

    public void setNear_notification_minutes(int near_notification_minutes) { this.near_notification_minutes = near_notification_minutes; }

    /**
     * Kept as a double so fractional distances survive both JSON and the Parcel.
     */
    public double getNear_notification_km() {
        return near_notification_km;
    }

    public void setNear_notification_km(double near_notification_km) { this.near_notification_km = near_notification_km; }

    /**
     * Returns 0 when unset; unlike the threshold getters, no default is substituted.
     */
    public int getRecalculate_period() {
        return recalculate_period;
    }

    public void setRecalculate_period(int recalculate_period) { this.recalculate_period = recalculate_period; }

    public int getForce_characters_pickup() {
        return force_characters_pickup;
    }

    public void setForce_characters_pickup(int force_characters_pickup) { this.force_characters_pickup = force_characters_pickup; }

    public boolean isForce_server_time() {
        return force_server_time;
    }

    public void setForce_server_time(boolean force_server_time) { this.force_server_time = force_server_time; }

    /**
     * Plain flag defaulting to false, carried in the Parcel as 1 or 0 just before the pickup
     * threshold.
     */
    public boolean getIs_otp_delivery() {
        return is_otp_delivery;
    }

    public void setIs_otp_delivery(boolean is_otp_delivery) { this.is_otp_delivery = is_otp_delivery; }
}
