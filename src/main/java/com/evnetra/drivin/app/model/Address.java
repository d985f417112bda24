/*
 * Holds one route stop: an address with coordinates, a time window, delivery results and many
 * status flags. Jackson annotations bind the fields to JSON keys, and the Parcelable methods carry
 * the object between Android components. The Parcel constructor reads fields in the same order
 * that writeToParcel writes them, because a Parcel holds no field names. Nullable Boolean and
 * Integer fields are encoded as bytes or as ints with sentinel values. Orders are not stored in
 * their own field; getOrders, setOrders, addOrder and getKPI all derive them from the Result list.
 * Two static helpers post-process whole lists: keepCollapseConfiguration carries state over from
 * the list held in SessionCache, and setAvailable marks stops as available based on the stop
 * before them.
 */
package com.evnetra.drivin.app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so the server can add fields
 * without breaking parsing.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Address implements Parcelable,Serializable {
	/**
	 * Compared case-insensitively with ORDER_TYPE_WAREHOUSE by isDeposit; any other value counts
	 * as a non-deposit stop.
	 */
	private String mType;
	private int mId;
	private String mCode;
	private String mAddress_1;
	private String mAddress_2;
	private float mLat;
	private float mLng;
	private String mName;
	private int mPosition;
	private int mOriginalPosition;
	private int mVRT;
	private int mTripNumber;
	private String mDelivery_time;
	private String mSignature;
	private String mDelivery_time_human;
	private String mTimeWindowStart;
	private String mTimeWindowEnd;
	/**
	 * Each Result wraps one Orden, so this list is the only storage behind getOrders, setOrders,
	 * addOrder and getKPI.
	 */
	private ArrayList<Result> mResults;
	private ArrayList<String> mImages;
	private String mComment;
	private Boolean mClosed;
	private String mPhone;
	/**
	 * Defaults to true, so an address built without an is_georef key is treated as georeferenced.
	 */
	private boolean mIsGeoref = true;
	private String mEditedTimestamp;
	private Boolean mRevisit;
	private Boolean mHasSignature;
	private Boolean mHasImage;
	/**
	 * Primary match key in keepCollapseConfiguration; a value of 0 makes that method fall back to
	 * mRecyclerId.
	 */
	private int mAddressScenarioId;
	public static final String ORDER_TYPE_SERVICE = "ADDRESS";
	public static final String ORDER_TYPE_WAREHOUSE = "DEPOSIT";
	private String mContactName;
	private String mContactPhone;
	private String mContactEmail;
	private boolean mShouldUpdateAddress = false;
	/**
	 * When a cached address has this set, keepCollapseConfiguration keeps the cached instance in
	 * place of the newly received one.
	 */
	private boolean mShouldUpdate = false;
	/**
	 * Only the first element is inspected by isCheckpoint.
	 */
	private ArrayList<Integer> mOrderTypeIds;
	/**
	 * isSelected, collapsed and is_available are not written to the Parcel, so an unparcelled copy
	 * starts with their field defaults.
	 */
	private boolean isSelected = false;
	private ArrayList<CustomField> mCustomFields = new ArrayList<>();
	/**
	 * Starts true, so every new address is collapsed until keepCollapseConfiguration copies a
	 * cached value or setCollapsed is called.
	 */
	private boolean collapsed = true;
	private String mStartDateTime;
	private Boolean mShouldNotificate = true;
	private String mAreaLevel3;
	private boolean has_pending_authorize;
	/**
	 * Three states: null, false or true; writeToParcel stores them as -1, 0 or 1 so that null
	 * survives the round trip.
	 */
	private Boolean authorize_visit;
	private ArrayList<Time_windows> time_windows;
	private String client_code;
	private String client_type;
	private String trip_custom_1;
	private boolean is_available;
	/**
	 * Parcelled with -1 meaning null, so a real delay of -1 is read back as null.
	 */
	private Integer notificate_next_delay;
	private int orders_count;
	private boolean mIsStarted;
	private boolean mIsFinished;
	private boolean close_to_position;
	private boolean has_checklist_result;
	private boolean has_document;
	private boolean has_otp_delivery;
	public boolean is_accepted;
	private boolean is_loaded;
	private String real_address_1;
	private String real_address_2;
	private String real_name;
	private String mRecyclerId;

	public Address(){}

	/**
	 * Reads values in the order writeToParcel wrote them; inserting, removing or reordering a read
	 * without the matching write shifts every later field.
	 */
	public Address(Parcel parcel) {
		mType = parcel.readString();
		mId = parcel.readInt();
		mCode = parcel.readString();
		mAddress_1 = parcel.readString();
		mAddress_2 = parcel.readString();
		mLat = parcel.readFloat();
		mLng = parcel.readFloat();
		mName = parcel.readString();
		mPosition = parcel.readInt();
		mDelivery_time = parcel.readString();
		mDelivery_time_human = parcel.readString();
		// readArrayList needs a class loader that can resolve the element type; here that is the
		// loader of Result.
		mResults = parcel.readArrayList(Result.class.getClassLoader());
		mTimeWindowStart = parcel.readString();
		mTimeWindowEnd = parcel.readString();
		mImages = parcel.readArrayList(String.class.getClassLoader());
		mSignature = parcel.readString();
		mComment = parcel.readString();
		// A null mClosed is written as 0, so it comes back as false and the null is lost;
		// mRevisit, mHasImage, mHasSignature and mShouldNotificate behave the same way.
		mClosed = parcel.readByte() != 0;
		// Because a null phone is written as an empty string, a copy read from a Parcel has ""
		// here, never null.
		mPhone = parcel.readString();
		mVRT = parcel.readInt();
		mTripNumber = parcel.readInt();
		mEditedTimestamp = parcel.readString();
		mRevisit = parcel.readByte() != 0;
		mContactPhone = parcel.readString();
		mContactEmail = parcel.readString();
		mContactName = parcel.readString();
		mHasImage = parcel.readByte() != 0;
		mHasSignature = parcel.readByte() != 0;
		mAddressScenarioId = parcel.readInt();
		mOriginalPosition = parcel.readInt();
		mShouldUpdate = parcel.readByte() != 0;
		mShouldUpdateAddress = parcel.readByte() != 0;
		mIsGeoref = parcel.readByte() != 0;
		mOrderTypeIds = parcel.readArrayList(Integer.class.getClassLoader());
		mCustomFields = parcel.readArrayList(CustomField.class.getClassLoader());
		mStartDateTime = parcel.readString();
		mShouldNotificate = parcel.readByte() != 0;
		mAreaLevel3 = parcel.readString();
		has_pending_authorize = parcel.readByte() != 0;
		// The int written for authorize_visit is decoded so that -1 becomes null; for example, 1
		// gives true.
		authorize_visit = getBooleanNullableValue(parcel.readInt());
		time_windows = parcel.readArrayList(Time_windows.class.getClassLoader());
		mIsFinished = parcel.readByte() != 0;
		mIsStarted = parcel.readByte() != 0;
		mRecyclerId = parcel.readString();
		client_code = parcel.readString();
		client_type = parcel.readString();
		is_accepted = parcel.readByte() != 0;
		trip_custom_1 = parcel.readString();
		// For example, a stored 30 comes back as 30, while the -1 written for null comes back as
		// null.
		notificate_next_delay = getIntegerNullableValue(parcel.readInt());
		orders_count = parcel.readInt();
		close_to_position = parcel.readByte() != 0;
		has_checklist_result = parcel.readByte() != 0;
		is_loaded = parcel.readByte() != 0;
		has_document = parcel.readByte() != 0;
		real_address_1 = parcel.readString();
		real_address_2 = parcel.readString();
		real_name = parcel.readString();
		has_otp_delivery = parcel.readByte() != 0;
	}
	/**
	 * Android calls this creator to rebuild addresses from a Parcel; newArray only allocates a
	 * typed array of the requested size.
	 */
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>(){
        public Address createFromParcel(Parcel parcel) {
            return new Address(parcel);
        }
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
	public int describeContents() {
		return 0;
	}
	/**
	 * The flags argument is ignored; every field is written in a fixed order that the Parcel
	 * constructor mirrors.
	 */
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(mType);
		parcel.writeInt(mId);
		parcel.writeString(mCode);
		parcel.writeString(mAddress_1);
		parcel.writeString(mAddress_2);
		parcel.writeFloat(mLat);
		parcel.writeFloat(mLng);
		parcel.writeString(mName);
		parcel.writeInt(mPosition);
		parcel.writeString(mDelivery_time);
		parcel.writeString(mDelivery_time_human);
		parcel.writeList(mResults);
		parcel.writeString(mTimeWindowStart);
		parcel.writeString(mTimeWindowEnd);
		parcel.writeList(mImages);        
		parcel.writeString(mSignature);
		parcel.writeString(mComment);
		if(mClosed == null)
			parcel.writeByte((byte) 0);
		else
			parcel.writeByte((byte) (mClosed ? 1 : 0));         //if mClosed == true, byte == 1
		// Replaces null with an empty string.
		parcel.writeString((mPhone!= null ? mPhone:""));
		parcel.writeInt(mVRT);
		parcel.writeInt(mTripNumber);
		parcel.writeString(mEditedTimestamp);
		if(mRevisit == null)
			parcel.writeByte((byte) 0);
		else
			parcel.writeByte((byte) (mRevisit ? 1 : 0));
		parcel.writeString(mContactPhone);
		parcel.writeString(mContactEmail);
		parcel.writeString(mContactName);
		if(mHasImage == null)
			parcel.writeByte((byte) 0);
		else
			parcel.writeByte((byte) (mHasImage ? 1 : 0));
		if(mHasSignature == null)
			parcel.writeByte((byte) 0);
		else
			parcel.writeByte((byte) (mHasSignature ? 1 : 0));
		parcel.writeInt(mAddressScenarioId);
		parcel.writeInt(mOriginalPosition);
		parcel.writeByte((byte)(mShouldUpdate ? 1:0));
		parcel.writeByte((byte)(mShouldUpdateAddress ? 1:0));
		parcel.writeByte((byte)(mIsGeoref ? 1:0));
		parcel.writeList(mOrderTypeIds);
		parcel.writeList(mCustomFields);
		parcel.writeString(mStartDateTime);
		// Boolean.TRUE.equals treats null as false, so a null mShouldNotificate is written as 0.
		parcel.writeByte((byte)(Boolean.TRUE.equals(mShouldNotificate) ? 1:0));
		parcel.writeString(mAreaLevel3);
		parcel.writeInt(has_pending_authorize ? 1 : 0);
		// -1 marks null, so getBooleanNullableValue can tell it apart from 0 (false) and 1 (true).
		if(authorize_visit == null){
			parcel.writeInt(-1);
		} else{
			parcel.writeInt(authorize_visit ? 1 : 0);
		}
		parcel.writeList(time_windows);
		parcel.writeByte((byte) (mIsFinished ? 1 : 0));
		parcel.writeByte((byte) (mIsStarted ? 1 : 0));
		parcel.writeString(mRecyclerId);
		parcel.writeString(client_code);
		parcel.writeString(client_type);
		parcel.writeInt(is_accepted ? 1 : 0);
		parcel.writeString(trip_custom_1);
		// -1 marks null; getIntegerNullableValue turns it back into null on read.
		if(notificate_next_delay == null){
            parcel.writeInt(-1);
        }else {
            parcel.writeInt(notificate_next_delay);
        }
		parcel.writeInt(orders_count);
		parcel.writeInt(close_to_position ? 1 : 0);
		parcel.writeInt(has_checklist_result ? 1 : 0);
		parcel.writeInt(is_loaded ? 1 : 0);
		parcel.writeInt(has_document ? 1 : 0);
		parcel.writeString(real_address_1);
		parcel.writeString(real_address_2);
		parcel.writeString(real_name);
		parcel.writeInt(has_otp_delivery ? 1 : 0);
	}

	/**
	 * Reverses the -1 sentinel used for notificate_next_delay; any other value, for example 0, is
	 * returned boxed.
	 */
	private Integer getIntegerNullableValue(int value){
        switch (value){
            case -1: return null;
            default: return value;
        }
    }

    /**
     * Decodes the tri-state int: 0 gives false, 1 gives true, and anything else, including the -1
     * written for null, gives null.
     */
    private Boolean getBooleanNullableValue(int value){
        switch (value){
            case 0 : return false;
            case 1 : return true;
            default: return null;
        }
    }

	@JsonProperty("start_datetime")
	public String getmStartDateTime() {
		return mStartDateTime;
	}

	@JsonProperty("start_datetime")
	public void setmStartDateTime(String mStartDateTime) {
		this.mStartDateTime = mStartDateTime;
	}

	@JsonProperty("custom_fields")
	public ArrayList<CustomField> getCustomFields() {
		return mCustomFields;
	}

	@JsonProperty("custom_fields")
	public void setCustomFields(ArrayList<CustomField> mCustomFields) {
		this.mCustomFields = mCustomFields;
	}

	@JsonProperty("contact_phone")
	public void setContactPhone(String mContactPhone) {
		this.mContactPhone = mContactPhone;
	}

	@JsonProperty("contact_email")
	public void setContactEmail(String mContactEmail) {
		this.mContactEmail = mContactEmail;
	}

	@JsonProperty("contact_name")
	public void setContactName(String mContactName) {
		this.mContactName = mContactName;
	}

	@JsonProperty("contact_phone")
	public String getContactPhone() { return mContactPhone; }

	@JsonProperty("contact_email")
	public String getContactEmail() { return mContactEmail; }

	@JsonProperty("contact_name")
	public String getContactName() { return mContactName; }

	@JsonProperty("should_update_address")
	public void setShouldUpdateAddress(boolean should){ mShouldUpdateAddress = should; }

	@JsonProperty("should_update_address")
	public boolean getShouldUpdateAddress(){ return mShouldUpdateAddress; }
	
	@JsonProperty("should_update")
	public void setShouldUpdate(boolean should){ mShouldUpdate = should; }

	@JsonProperty("should_update")
	public boolean getShouldUpdate(){ return mShouldUpdate; }
	
	@JsonProperty("edited_timestamp")
	public String getEditedTimestamp(){
		return mEditedTimestamp;
	}
	
	@JsonIgnore
	public String getNullableEditedTimestamp(){
		return mEditedTimestamp;
	}
	
	@JsonProperty("edited_timestamp")
	public void setEditedTimestamp(String edited_timestamp){
		mEditedTimestamp = edited_timestamp;
	}
	
	
	@JsonProperty("type")
	public String getType(){
		return mType;
	}
	@JsonProperty("type")
	public void setType(String type){
		mType = type;
	}
	@JsonProperty("id")
	public int getId(){
		return mId;
	}
	@JsonProperty("id")
	public void setId(int id){
		mId = id;
	}
	@JsonProperty("code")
	public String getCode(){
		return mCode;
	}
	@JsonProperty("code")
	public void setCode(String code){
		mCode = code;
	}
	@JsonProperty("address_1")
	public String getAddress_1(){
		return mAddress_1;
	}
	@JsonProperty("address_1")
	public void setAddress_1(String address_1){
		mAddress_1 = address_1;
	}
	@JsonProperty("address_2")
	public String getAddress_2(){
		return mAddress_2;
	}
	@JsonProperty("address_2")
	public void setAddress_2(String address_2){
		mAddress_2 = address_2;
	}
	@JsonProperty("lat")
	public float getLat(){
		return mLat;
	}
	@JsonProperty("lat")
	public void setLat(float lat){
		mLat = lat;
	}
	/**
	 * The JSON key time_window_start_human fills mTimeWindowStart; the end of the window uses the
	 * same pattern with time_window_end_human.
	 */
	@JsonProperty("time_window_start_human")
	public String getTimeWindowStartHuman() {
		return mTimeWindowStart;
	}
	@JsonProperty("time_window_start_human")
	public void setTimeWindowStartHuman(String time_window_start) {
		this.mTimeWindowStart = time_window_start;
	}
	@JsonProperty("time_window_end_human")
	public String getTimeWindowEndHuman() {
		return mTimeWindowEnd;
	}
	@JsonProperty("time_window_end_human")
	public void setTimeWindowEndHuman(String time_window_end) {
		this.mTimeWindowEnd = time_window_end;
	}
	@JsonProperty("lng")
	public float getLng(){
		return mLng;
	}
	@JsonProperty("lng")
	public void setLng(float lng){
		mLng = lng;
	}
	
	@JsonProperty("name")
	public String getName(){
		return mName;
	}
	@JsonProperty("name")
	public void setName(String name){
		mName = name;
	}
	@JsonProperty("phone")
	public String getPhone(){
		return mPhone;
	}
	@JsonProperty("phone")
	public void setPhone(String phone){
		mPhone = phone;
	}
	@JsonProperty("position")
	public int getPosition(){
		return mPosition;
	}
	@JsonProperty("position")
	public void setPosition(int position){
		mPosition = position;
	}
	@JsonProperty("original_position")
	public int getOriginalPosition(){
		return mOriginalPosition;
	}
	@JsonProperty("original_position")
	public void setOriginalPosition(int position){
		mOriginalPosition = position;
	}
	/**
	 * The JSON key is delivery_time_utc, while the Java accessor names omit the utc part.
	 */
	@JsonProperty("delivery_time_utc")
	public String getDelivery_time() {
		return mDelivery_time;
	}
	@JsonProperty("delivery_time_utc")
	public void setDelivery_time(String delivery_time) {
		this.mDelivery_time = delivery_time;
	}
	@JsonProperty("signature")
	public String getSignatureUrl() {
		return mSignature;
	}
	@JsonProperty("signature")
	public void SetSignatureUrl(String s) {
		mSignature = s;
	}
	@JsonProperty("delivery_time_human")
	public String getDelivery_time_human() {
		return mDelivery_time_human;
	}
	@JsonProperty("comment")
	public void SetComment(String c){
		mComment = c;
	}
	/**
	 * Null is returned as an empty string, so callers and JSON output see "" rather than null.
	 */
	@JsonProperty("comment")
	public String getComment(){
		return mComment == null? "" : mComment;
	}
	@JsonProperty("closed")
	public void setClosed(Boolean closed){
		mClosed = closed;
	}
	/**
	 * A null value reads as false, so callers cannot tell an unset flag from an explicit false.
	 */
	@JsonProperty("closed")
	public Boolean getClosed(){
		return mClosed == null? false : mClosed;
	}

	@JsonProperty("is_georef")
	public void setIsGeoref(boolean isGeoref){ mIsGeoref = isGeoref;}
	@JsonProperty("is_georef")
	public boolean getIsGeoref(){ return mIsGeoref; }

	@JsonProperty("delivery_time_human")
	public void setDelivery_time_human(String dth) {
		mDelivery_time_human = dth;
	}
	/**
	 * When the field is null, a fresh empty list is returned without being stored, so items added
	 * to that list are lost.
	 */
	@JsonProperty("images")
	public ArrayList<String> getImages() {
		return mImages == null ? new ArrayList<String>() : mImages;
	}
	@JsonProperty("images")
    public void setImages(ArrayList<String> list) {
        mImages = list;
    }
	/**
	 * Same as getImages: a null field yields a new, unstored empty list on every call.
	 */
	@JsonProperty("results")
	public ArrayList<Result> getResults() {
		return mResults == null ? new ArrayList<Result>() : mResults;
	}
	@JsonProperty("results")
	public void setResults(ArrayList<Result> results) {
		mResults = results;
	}
	
	@JsonProperty("vehicle_result_trip_id")
	public void setVRT(int vrt) {
		mVRT = vrt;
	}
	
	@JsonProperty("vehicle_result_trip_id")
	public int getVRT() {
		return mVRT;
	}

	@JsonProperty("trip_number")
	public void setTripNumber(int tn) {
		mTripNumber = tn;
	}

	@JsonProperty("trip_number")
	public int getTripNumber() {
		return mTripNumber;
	}

	@JsonProperty("revisit")
	public void setRevisit(Boolean revisit){
		mRevisit = revisit;
	}
	@JsonProperty("revisit")
	public Boolean getRevisit(){
		return mRevisit == null ? false : mRevisit;
	}

	@JsonProperty("has_signature")
	public Boolean getHasSignature(){ return mHasSignature == null ? false : mHasSignature; }
	@JsonProperty("has_signature")
	public void setHasSignature(Boolean hasSignature){ mHasSignature = hasSignature; }

	@JsonProperty("has_images")
	public Boolean getHasImage(){ return mHasImage == null ? false : mHasImage; }
	@JsonProperty("has_images")
	public void setHasImage(Boolean hasImage) { mHasImage = hasImage; }

	@JsonProperty("address_scenario_id")
	public int getAddressScenarioId(){ return mAddressScenarioId; }
	@JsonProperty("address_scenario_id")
	public void setAddressScenarioId(int addressScenarioId) { mAddressScenarioId = addressScenarioId; }

	@JsonProperty("order_type_id")
	public ArrayList<Integer> getOrderTypeIds() { return mOrderTypeIds; }
    @JsonProperty("order_type_id")
    public void setOrderTypeIds(ArrayList<Integer> orderTypeIds) {  mOrderTypeIds = orderTypeIds;  }

    /**
     * Throws NullPointerException when mType is null; setAvailable catches that exception around
     * its loop.
     */
    @JsonIgnore
    public Boolean isDeposit(){ return mType.equalsIgnoreCase(ORDER_TYPE_WAREHOUSE);}

	@JsonProperty("should_notificate")
	public Boolean getShouldNotificate(){ return mShouldNotificate; }
	@JsonProperty("should_notificate")
	public void setShouldNotificate(Boolean shouldNotificate){ mShouldNotificate = shouldNotificate; }

	@JsonProperty("area_level_3")
	public String getmAreaLevel3() {
		return mAreaLevel3;
	}

	@JsonProperty("area_level_3")
	public void setmAreaLevel3(String mAreaLevel3)
	{
		this.mAreaLevel3 = mAreaLevel3;
	}

	@JsonIgnore
	public boolean isSelected(){ return isSelected; }

	@JsonIgnore
	public void setSelected(boolean selected){ isSelected = selected; }

	@JsonIgnore
	public boolean isCollapsed(){ return collapsed; }

	@JsonIgnore
	public void setCollapsed(boolean collapsed){ this.collapsed = collapsed; }

	public boolean isHas_pending_authorize() {
		return has_pending_authorize;
	}
	public void setHas_pending_authorize(boolean has_pending_authorize) {
		this.has_pending_authorize = has_pending_authorize;
	}
	public Boolean getAuthorize_visit() {
		return authorize_visit;
	}
	public void setAuthorize_visit(Boolean authorize_visit) {
		this.authorize_visit = authorize_visit;
	}
    @JsonProperty("time_windows")
	public ArrayList<Time_windows> getTime_windows() {
		return time_windows;
	}
    @JsonProperty("time_windows")
	public void setTime_windows(ArrayList<Time_windows> time_windows) {
		this.time_windows = time_windows;
	}

    @JsonProperty("is_finished")
    public void setIsFinished(boolean isFinished){ mIsFinished = isFinished;}
	
	@JsonProperty("is_finished")
    public boolean getIsFinished(){ return mIsFinished; }

    @JsonProperty("is_started")
    public void setIsStarted(boolean isStarted){ mIsStarted = isStarted;}
	
	@JsonProperty("is_started")
    public boolean getIsStarted(){ return mIsStarted; }

	@JsonProperty("recycler_id")
	public String getmRecyclerId() {
		return mRecyclerId;
	}

	@JsonProperty("recycler_id")
	public void setmRecyclerId(String mRecyclerId) {
		this.mRecyclerId = mRecyclerId;
	}

	/**
	 * The provider string is empty, and the float coordinates are widened to double.
	 */
	@JsonIgnore
	public Location getLocation(){
		Location location = new Location("");
		location.setLatitude(this.getLat());
		location.setLongitude(this.getLng());
		return location;
	}

	@JsonIgnore
	public HashMap<String, Object> getKPI(){
		HashMap<String, Object> map = new HashMap<>();
		// Computed once, because getOrders builds a new list from the results on each call.
		ArrayList<Orden> orders = this.getOrders();
		String timeWindow = this.getTimeWindowStartHuman() + " - " + this.getTimeWindowEndHuman();
		int serviceTime = 0;
		double kg = 0;
		for(Orden o : orders){
			serviceTime = Math.max(serviceTime, o.getService_time());
			kg += o.getUnits_1();
		}
		map.put("orders_count", orders.size());
		map.put("time_windows", timeWindow);
		map.put("service_time", serviceTime);
		map.put("Kg", kg);
		return map;
	}

	@JsonIgnore
	public ArrayList<Orden> getOrders(){
		ArrayList<Orden> res = new ArrayList<>();
		for (Result result :  getResults()){
			res.add(result.getOrden());
		}
		return res;
	}

	/**
	 * Pairs orders with results by index, so orders must be at least as long as the result list or
	 * get throws IndexOutOfBoundsException; extra orders are ignored. When mResults is null the
	 * loop does nothing, because getResults returns an empty list.
	 */
	public void setOrders(ArrayList<Orden> orders){
		for (int i = 0; i < getResults().size(); i++){
			Result result = getResults().get(i);
			result.setOrden(orders.get(i));
			// Stores the same Result object back at index i.
			getResults().set(i, result);
		}
	}

	/**
	 * Requires at least one existing Result: the new Result copies the delivery times of the first
	 * one, and an empty or null result list makes get(0) throw.
	 */
	public void addOrder(Orden order){
		Result r = getResults().get(0); //First clone delivery_time
		Result result = new Result();
		result.setDelivery_time(r.getDelivery_time());
		result.setDelivery_time_human(r.getDelivery_time_human());
		result.setOrden(order);
		// Appends to the stored list only when mResults is non-null; otherwise the addition goes
		// to a discarded temporary list.
		getResults().add(result);
	}

    public String getClient_code() {
        return client_code;
    }

    public void setClient_code(String client_code) {
        this.client_code = client_code;
    }

    public String getClient_type() {
        return client_type;
    }

    public void setClient_type(String client_type) {
        this.client_type = client_type;
    }

	@JsonIgnore
	public boolean isIs_available() {
		return is_available;
	}

	public void setIs_available(boolean is_available) {
		this.is_available = is_available;
	}

	public boolean isIs_accepted() {
		return is_accepted;
	}

	public void setIs_accepted(boolean is_accepted) {
		this.is_accepted = is_accepted;
	}

	public String getTrip_custom_1() {
		return trip_custom_1;
	}

	public void setTrip_custom_1(String trip_custom_1) {
		this.trip_custom_1 = trip_custom_1;
	}

	public Integer getNotificate_next_delay() {
		return notificate_next_delay;
	}

	public void setNotificate_next_delay(Integer notificate_next_delay) {
		this.notificate_next_delay = notificate_next_delay;
	}

	public int getOrders_count() {
		return orders_count;
	}

	public void setOrders_count(int orders_count) {
		this.orders_count = orders_count;
	}

	public boolean isClose_to_position() { return close_to_position; }

	public void setClose_to_position(boolean close_to_position) {
		this.close_to_position = close_to_position;
	}

	/** Return if address has checklists
	 * 	@return true if address has checklist. false otherwise
	*/
	public boolean getHas_checklist_result() { return has_checklist_result; }

	public void setHas_checklist_result(boolean has_checklist_result) { this.has_checklist_result = has_checklist_result; }

	/** Return if address is already loaded
	 * 	@return true if client was already loaded. false otherwise
	 */
	public boolean getIs_loaded() {
		return is_loaded;
	}

	public void setIs_loaded(boolean is_loaded) {
		this.is_loaded = is_loaded;
	}

	/** Return if address has a valid defined document for delivery
	*	@return true if address has a valid document for delivery. false otherwise
	*/
	public boolean getHas_document(){
		return has_document;
	}

	public void setHas_document(boolean has_document) {
		this.has_document = has_document;
	}

	public String getReal_address_1() {
		return real_address_1;
	}

	public void setReal_address_1(String real_address_1) {
		this.real_address_1 = real_address_1;
	}

	public String getReal_address_2() {
		return real_address_2;
	}

	public void setReal_address_2(String real_address_2) {
		this.real_address_2 = real_address_2;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	/** Return if address has a OTP method defined for delivery
	 @return true if address has an OTP method for confirm delivery. false otherwise
	 */
	public boolean getHas_otp_delivery(){
		return has_otp_delivery;
	}

	public void setHas_otp_delivery(boolean has_otp_delivery) {
		this.has_otp_delivery = has_otp_delivery;
	}

	/**
	 * Carries collapsed state, and in some cases whole instances, from the address list held in
	 * SessionCache to a freshly received list, then stores the result in the cache. For each new
	 * address, the first cached address that matches is used. If the cached address has a non-zero
	 * scenario id, the ids must be equal; otherwise the recycler ids must be equal and non-null.
	 * For example, a cached stop with scenario 42 and collapsed=false makes the new stop with
	 * scenario 42 collapsed=false as well.
	 */
	public static ArrayList<Address> keepCollapseConfiguration(SessionCache cache, ArrayList<Address> addresses){
		ArrayList<Address> oldAddresses = cache.getAddressList();
		ArrayList<Address> newAddresses = addresses;
		if(oldAddresses != null && newAddresses != null) {
			for (Address newAddress : newAddresses) {
				for (int index = 0; index < oldAddresses.size(); index++) {
					Address address = oldAddresses.get(index);
					if(address.getAddressScenarioId() != 0){
						if (address.getAddressScenarioId() == newAddress.getAddressScenarioId()) {
							// Copies the UI state before the possible replacement, so a replacing
							// cached instance keeps its own collapsed value.
							newAddress.setCollapsed(address.isCollapsed());
							if (address.getShouldUpdate())
								newAddresses.set(newAddresses.indexOf(newAddress), address);
							break;
						}
					}else{
						if(address.getmRecyclerId() != null && address.getmRecyclerId().equals(newAddress.getmRecyclerId())){
							newAddress.setCollapsed(address.isCollapsed());
							if (address.getShouldUpdate())
								newAddresses.set(newAddresses.indexOf(newAddress), address);
							break;
						}
					}
				}
			}
			cache.setAddressList(newAddresses);
			return newAddresses;
		}
		else if(newAddresses != null){
			cache.setAddressList(newAddresses);
			return newAddresses;
		}

		else{
			// When the new list is null, an empty list is returned and the cache is left
			// unchanged.
			newAddresses = new ArrayList<>();
		}
		return newAddresses;
	}

	public boolean isCheckpoint(){
		// True only for a non-empty id list whose first element equals 3; the Integer is unboxed
		// for the comparison.
		return getOrderTypeIds() != null && getOrderTypeIds().size() > 0 && getOrderTypeIds().get(0) == 3;
	}

	/**
	 * Marks each non-deposit stop available when the previous stop is a deposit and this stop is
	 * not closed, when the previous stop is closed, or when authorize_visit is true. Deposits are
	 * left unchanged. For example, [deposit, A open, B open] makes A available and B unavailable;
	 * closing A makes B available.
	 */
	public static ArrayList<Address> setAvailable(ArrayList<Address> list){
		if(list == null)
			return list;
		// Any exception, such as isDeposit failing on a null type, is printed and stops the loop;
		// later stops keep their earlier flag, and the list is still returned.
		try {
			for (int pos = 0; pos < list.size(); pos++) {
				Address address = list.get(pos);
				if(!address.isDeposit()) {
					// A non-deposit stop at position 0 has no previous stop, so it can only become
					// available through authorize_visit.
					if ((pos != 0 && list.get(pos - 1).isDeposit() && !address.getClosed()) ||
							(pos != 0 && list.get(pos - 1).getClosed()) || (address.getAuthorize_visit() != null && address.getAuthorize_visit())) {
						address.setIs_available(true);
					} else {
						address.setIs_available(false);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return list;
	}

}
