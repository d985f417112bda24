/*
 * Keeps a copy of an `Address` as a Realm record, so a stop's data can be stored and read back
 * through Realm. The copying constructor gathers the values from the `Address` getters. It writes
 * the result, custom field and time window lists as JSON text. It copies the image and order type
 * lists element by element into Realm lists. Both constructors first set the same defaults: empty
 * lists, update flags off and `is_georef` on. The copying constructor fills the lists only after
 * they exist and then overwrites the flags from the source. The remaining methods are plain
 * accessors over the public fields.
 */
package com.evnetra.drivin.app.RealmDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Result;
import com.evnetra.drivin.app.model.Time_windows;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.lang.reflect.Type;
import java.util.List;

public class AddressRealm extends RealmObject {
    public int id;
    public String type;
    public String code;
    public String address_1;
    public String address_2;
    /**
     * Held as `float`, which keeps about seven significant digits, so a coordinate such as
     * -33.4567891 survives only to about five decimals.
     */
    public float lat;
    public float lng;
    public String name;
    public String phone;
    public int position;
    public int original_position;
    public String delivery_time;
    public String delivery_time_human;
    /**
     * JSON text of the source's result list rather than a Realm relation; whoever reads it must
     * parse it back into a list.
     */
    public String results;
    public RealmList<String> images;
    public String signature;
    public String comment;
    /**
     * The boxed `Boolean` fields can hold null, whereas the primitive `boolean` fields below
     * default to false when nothing sets them.
     */
    public Boolean closed;
    public Boolean has_images;
    public Boolean has_signature;
    public int vehicle_result_trip_id;
    public int trip_number;
    public boolean should_update;
    public String edited_timestamp;
    public String start_datetime;
    public Boolean revisit;
    public String contact_phone;
    public String contact_email;
    public String contact_name;
    public boolean should_update_address;
    public int address_scenario_id;
    public boolean is_georef;
    /**
     * Integer ids stored as a Realm list of primitives; the copying constructor appends to it, so
     * it must be non-null beforehand.
     */
    public RealmList<Integer> order_type_id;
    public String area_level_3;
    /**
     * JSON text of the source's custom field list, written with the same `Gson` instance as
     * `results`.
     */
    public String custom_fields;
    public boolean has_pending_authorize;
    public Boolean authorize_visit;
    /**
     * JSON text of the source's time window list, stored the same way as `results` and
     * `custom_fields`.
     */
    public String time_windows;
    public boolean is_finished;
    public boolean is_started;
    public String recycler_id;

    /**
     * Realm needs a public no-argument constructor to create instances. This one sets the same
     * defaults as the copying constructor, with both lists empty and `is_georef` true.
     */
    public AddressRealm(){
        images = new RealmList<>();
        should_update = false;
        should_update_address = false;
        is_georef = true;
        order_type_id = new RealmList<>();
    }


    /**
     * Flattens an `Address` into this record. The lists are created before any `addAll` call, and
     * the defaults are set first so the assignments below can overwrite them.
     */
    public AddressRealm(Address address) {
        images = new RealmList<>();
        should_update = false;
        should_update_address = false;
        is_georef = true;
        order_type_id = new RealmList<>();
        Type resultsType = new TypeToken<List<Result>>() {}.getType();
        Type customFieldsType = new TypeToken<List<CustomField>>() {}.getType();
        Type timeWindowsType = new TypeToken<List<Time_windows>>() {}.getType();
        // `serializeNulls` keeps null properties of each element as explicit `null` entries in the
        // JSON instead of dropping them. A null list passed to `toJson` becomes the text "null".
        Gson gson = new GsonBuilder().serializeNulls().create();

        this.type = address.getType();
        this.id = address.getId();
        this.code = address.getCode();
        this.address_1 = address.getAddress_1();
        this.address_2 = address.getAddress_2();
        this.area_level_3 = address.getmAreaLevel3();
        this.lat = address.getLat();
        this.lng = address.getLng();
        this.name = address.getName();
        this.phone = address.getPhone();
        this.position = address.getPosition();
        this.original_position = address.getOriginalPosition();
        this.delivery_time = address.getDelivery_time();
        this.delivery_time_human = address.getDelivery_time_human();
        // If the address has no results, this stores the four-letter string "null", not a Java
        // null.
        this.results = gson.toJson(address.getResults());
        // Unlike the order type ids below, the image list is appended without a null check.
        this.images.addAll(address.getImages());
        this.signature = address.getSignatureUrl();
        this.comment = address.getComment();
        this.closed = address.getClosed();
        this.has_images = address.getHasImage();
        this.has_signature =  address.getHasSignature();
        this.vehicle_result_trip_id = address.getVRT();
        this.trip_number = address.getTripNumber();
        // Replaces the `false` default set at the top of the constructor with the source's value.
        this.should_update = address.getShouldUpdate();
        this.edited_timestamp = address.getEditedTimestamp();
        this.start_datetime = address.getmStartDateTime();
        this.revisit = address.getRevisit();
        this.contact_phone = address.getContactPhone();
        this.contact_email = address.getContactEmail();
        this.contact_name = address.getContactName();
        this.should_update_address = address.getShouldUpdateAddress();
        this.address_scenario_id = address.getAddressScenarioId();
        // Overrides the `true` default with the source's geo-reference flag.
        this.is_georef = address.getIsGeoref();
        // The list was just created empty, so each id appears once per copy in the source's order.
        // An address may come without order types; the list then stays empty.
        if (address.getOrderTypeIds() != null)
            this.order_type_id.addAll(address.getOrderTypeIds());
        // Stored as JSON text; with an empty custom field list this is "[]".
        this.custom_fields = gson.toJson(address.getCustomFields());
        this.has_pending_authorize = address.isHas_pending_authorize();
        this.authorize_visit = address.getAuthorize_visit();
        // Time windows follow the same JSON-text scheme as results and custom fields.
        this.time_windows = gson.toJson(address.getTime_windows());
        this.is_finished = address.getIsFinished();
        this.is_started = address.getIsStarted();
        this.recycler_id = address.getmRecyclerId();

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public void setAddress_2(String address_2) {
        this.address_2 = address_2;
    }

    public String getArea_level_3() {
        return area_level_3;
    }

    public void setArea_level_3(String area_level_3) {
        this.area_level_3 = area_level_3;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOriginal_position() {
        return original_position;
    }

    public void setOriginal_position(int original_position) {
        this.original_position = original_position;
    }

    public String getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(String delivery_time) {
        this.delivery_time = delivery_time;
    }

    public String getDelivery_time_human() {
        return delivery_time_human;
    }

    public void setDelivery_time_human(String delivery_time_human) {
        this.delivery_time_human = delivery_time_human;
    }

    public String getResults() {
        return results;
    }

    /**
     * Expects JSON text in the shape written by the copying constructor, since readers parse this
     * string back into a list.
     */
    public void setResults(String results) {
        this.results = results;
    }

    public RealmList<String> getImages() {
        return images;
    }

    /**
     * Replaces the whole list reference rather than appending, unlike the copying constructor.
     */
    public void setImages(RealmList<String> images) {
        this.images = images;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getClosed() {
        return closed;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    public Boolean getHas_images() {
        return has_images;
    }

    public void setHas_images(Boolean has_images) {
        this.has_images = has_images;
    }

    public Boolean getHas_signature() {
        return has_signature;
    }

    public void setHas_signature(Boolean has_signature) {
        this.has_signature = has_signature;
    }

    public int getVehicle_result_trip_id() {
        return vehicle_result_trip_id;
    }

    public void setVehicle_result_trip_id(int vehicle_result_trip_id) {
        this.vehicle_result_trip_id = vehicle_result_trip_id;
    }

    public int getTrip_number() {
        return trip_number;
    }

    public void setTrip_number(int trip_number) {
        this.trip_number = trip_number;
    }

    public boolean isShould_update() {
        return should_update;
    }

    public void setShould_update(boolean should_update) {
        this.should_update = should_update;
    }

    public String getEdited_timestamp() {
        return edited_timestamp;
    }

    public void setEdited_timestamp(String edited_timestamp) {
        this.edited_timestamp = edited_timestamp;
    }

    public String getStart_datetime() {
        return start_datetime;
    }

    public void setStart_datetime(String start_datetime) {
        this.start_datetime = start_datetime;
    }

    public Boolean getRevisit() {
        return revisit;
    }

    public void setRevisit(Boolean revisit) {
        this.revisit = revisit;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public String getContact_email() {
        return contact_email;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public boolean isShould_update_address() {
        return should_update_address;
    }

    public void setShould_update_address(boolean should_update_address) {
        this.should_update_address = should_update_address;
    }

    public int getAddress_scenario_id() {
        return address_scenario_id;
    }

    public void setAddress_scenario_id(int address_scenario_id) {
        this.address_scenario_id = address_scenario_id;
    }

    public boolean isIs_georef() {
        return is_georef;
    }

    public void setIs_georef(boolean is_georef) {
        this.is_georef = is_georef;
    }

    public RealmList<Integer> getOrder_type_id() {
        return order_type_id;
    }

    /**
     * Swaps in a new list; callers that append later rely on this not being null.
     */
    public void setOrder_type_id(RealmList<Integer> order_type_id) {
        this.order_type_id = order_type_id;
    }

    public String getCustom_fields() {
        return custom_fields;
    }

    /**
     * Takes JSON text in the same format the copying constructor writes for custom fields.
     */
    public void setCustom_fields(String custom_fields) {
        this.custom_fields = custom_fields;
    }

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

    public String getTime_windows() {
        return time_windows;
    }

    /**
     * Takes JSON text in the same format the copying constructor writes for time windows.
     */
    public void setTime_windows(String time_windows) {
        this.time_windows = time_windows;
    }

    public boolean isIs_finished() {
        return is_finished;
    }

    public void setIs_finished(boolean is_finished) {
        this.is_finished = is_finished;
    }

    public boolean isIs_started() {
        return is_started;
    }

    public void setIs_started(boolean is_started) {
        this.is_started = is_started;
    }

    public String getRecycler_id() {
        return recycler_id;
    }

    public void setRecycler_id(String recycler_id) {
        // Stores the given string as is, like the other setters, with no parsing or checks.
        this.recycler_id = recycler_id;
    }
}
