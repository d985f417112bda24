/*
 * Collects one order's identity, products, status and reason, custom text and number fields,
 * billing data, pickups, photos and the fix where the order was closed. Jackson uses the annotated
 * accessors, and their @JsonProperty names bring renamed getters such as getProductos, getLatitude
 * or getmSpeed back to the field-named keys. The items, drivin_pickups and images getters create
 * and store an empty list when the field is null, so callers can add to what they get back.
 * getIsCreditOrder is a static test on the payment text, and getLocation turns lat and lng into an
 * Android Location.
 */
package com.evnetra.drivin.app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An order of a visit. Read by Jackson (routes), by Gson (unassigned orders, Realm copies) and by
 * Java serialization (session cache), and passed between screens as a Parcelable. The field names
 * are the JSON keys, so Gson and Jackson read the same keys. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Orden implements Parcelable, Serializable {
    private int id;
    private String code;
    private String alt_code;
    private String description;
    private String address_1;
    private ArrayList<Product> items;
    /**
     * An int, so a missing key leaves 0, and setOrder_status_id changes it on the device.
     */
    private int order_status_id;
    /**
     * Integer so that "no reason" and "no type" stay null.
     */
    private Integer reason_id;
    private Integer order_type_id;
    private int supplier_id;
    private String tipo_visita;
    private double units_1;
    private int service_time;
    private String custom_1;
    private String custom_2;
    private String custom_3;
    private String custom_4;
    private String custom_5;
    private String custom_8;
    private String custom_9;
    private String custom_10;
    /**
     * Plain doubles: a missing number reads as 0.0 and can't be told apart from a real zero,
     * unlike the boxed fix fields below.
     */
    private double number_1;
    private double number_2;
    private double number_3;
    private String delivery_date;
    private Billing_information billing_information;
    private ArrayList<DrivinPickup> drivin_pickups;
    /**
     * A flag kept apart from images. setHasImages changes it without touching the list, and
     * getImages does not read it.
     */
    private boolean has_images;
    private ArrayList<String> images;
    private String edited_timestamp;
    /**
     * Where the order was closed, with the speed, accuracy and time of that fix. Null until set.
     */
    private Double lat;
    private Double lng;
    private Double speed;
    private Float accuracy;
    private Long location_timestamp;

    public Orden() {
    }

    protected Orden(Parcel in) {
        id = in.readInt();
        code = in.readString();
        alt_code = in.readString();
        description = in.readString();
        address_1 = in.readString();
        // writeList tags each element with its type, so readArrayList needs a class loader that
        // can find Product. A list written as null comes back null.
        items = in.readArrayList(Product.class.getClassLoader());
        order_status_id = in.readInt();
        // readValue returns null for a value written as null, and the cast restores the boxed
        // Integer.
        reason_id = (Integer) in.readValue(Integer.class.getClassLoader());
        order_type_id = (Integer) in.readValue(Integer.class.getClassLoader());
        supplier_id = in.readInt();
        tipo_visita = in.readString();
        units_1 = in.readDouble();
        service_time = in.readInt();
        custom_1 = in.readString();
        custom_2 = in.readString();
        custom_3 = in.readString();
        custom_4 = in.readString();
        custom_5 = in.readString();
        custom_8 = in.readString();
        custom_9 = in.readString();
        custom_10 = in.readString();
        number_1 = in.readDouble();
        number_2 = in.readDouble();
        number_3 = in.readDouble();
        delivery_date = in.readString();
        // readParcelable gives null when writeToParcel wrote a null billing_information, so the
        // field may be null after a round trip.
        billing_information = in.readParcelable(Billing_information.class.getClassLoader());
        drivin_pickups = in.readArrayList(DrivinPickup.class.getClassLoader());
        // The boolean travels as a byte, and any nonzero byte reads back as true, matching the 1
        // that writeToParcel writes.
        has_images = in.readByte() != 0;
        images = in.readArrayList(String.class.getClassLoader());
        edited_timestamp = in.readString();
        // The fix fields come back as boxed values or null, in the order lat, lng, speed,
        // accuracy, location_timestamp that writeToParcel uses.
        lat = (Double) in.readValue(Double.class.getClassLoader());
        lng = (Double) in.readValue(Double.class.getClassLoader());
        speed = (Double) in.readValue(Double.class.getClassLoader());
        accuracy = (Float) in.readValue(Float.class.getClassLoader());
        location_timestamp = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding a write here and a read at the same position in the Parcel
        // constructor; otherwise every later field reads shifted data.
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeString(alt_code);
        dest.writeString(description);
        dest.writeString(address_1);
        dest.writeList(items);
        dest.writeInt(order_status_id);
        // writeValue keeps null apart from every real value.
        dest.writeValue(reason_id);
        dest.writeValue(order_type_id);
        dest.writeInt(supplier_id);
        dest.writeString(tipo_visita);
        dest.writeDouble(units_1);
        dest.writeInt(service_time);
        dest.writeString(custom_1);
        dest.writeString(custom_2);
        dest.writeString(custom_3);
        dest.writeString(custom_4);
        dest.writeString(custom_5);
        dest.writeString(custom_8);
        dest.writeString(custom_9);
        dest.writeString(custom_10);
        dest.writeDouble(number_1);
        dest.writeDouble(number_2);
        dest.writeDouble(number_3);
        dest.writeString(delivery_date);
        // writeParcelable writes the class name before the data, and a null value as a null name,
        // which readParcelable turns back into null.
        dest.writeParcelable(billing_information, flags);
        dest.writeList(drivin_pickups);
        dest.writeByte((byte) (has_images ? 1 : 0));
        dest.writeList(images);
        dest.writeString(edited_timestamp);
        dest.writeValue(lat);
        dest.writeValue(lng);
        dest.writeValue(speed);
        dest.writeValue(accuracy);
        dest.writeValue(location_timestamp);
    }

    @Override
    public int describeContents() {
        // 0, because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild an Orden, and newArray sizes Orden[]
     * values read from a Parcel.
     */
    public static final Creator<Orden> CREATOR = new Creator<Orden>() {
        @Override
        public Orden createFromParcel(Parcel in) {
            return new Orden(in);
        }

        @Override
        public Orden[] newArray(int size) {
            return new Orden[size];
        }
    };

    /**
     * The payment condition sent in custom_2 names a credit sale either by its code (2, as
     * InvoiceHelper.findPaymentCondition reads it) or by its text ("CREDITO ..."). Null is not
     * credit.
     */
    public static boolean getIsCreditOrder(String custom_2) {
        if (custom_2 == null)
            return false;
        try {
            // The text is trimmed, parsed as a double and truncated. " 2 " and "2.0" give 2 and
            // true; "2.9" also truncates to 2 and gives true, while "3" gives false.
            return (int) Double.parseDouble(custom_2.trim()) == 2;
        } catch (NumberFormatException e) {
            // Any text that is not a number lands here. It is upper-cased in the default locale
            // and É becomes E, so "Crédito 30" becomes "CREDITO 30" and matches, while "Contado"
            // does not.
            return custom_2.toUpperCase().replace('\u00C9', 'E').contains("CREDITO");
        }
    }

    /**
     * The annotations fix the key names on the accessors. They matter most where the getter name
     * differs from the key, as with getProductos for items or getLatitude for lat.
     */
    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    public String getAlt_code() {
        return alt_code;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress_1() {
        return address_1;
    }

    /**
     * Never null: a missing list is replaced by a stored empty one.
     */
    @JsonProperty("items")
    public ArrayList<Product> getProductos() {
        // The new list is stored, so later calls share it, products added through the getter stay
        // on the order, and Jackson writes "items" as [] rather than null.
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    /**
     * Keeps a copy, so a caller that later clears or refills its own list does not empty the
     * order's products.
     */
    @JsonProperty("items")
    public void setItems(ArrayList<Product> items) {
        // A null argument also gives an empty list, so items is not null after this setter. The
        // copy is shallow: the Product objects themselves are still shared with the caller.
        this.items = items == null ? new ArrayList<Product>() : new ArrayList<>(items);
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }

    /**
     * Returns null when no reason is set, so unboxing the result into an int would throw.
     */
    public Integer getReason_id() {
        return reason_id;
    }

    public void setReason_id(Integer reason_id) {
        this.reason_id = reason_id;
    }

    @JsonProperty("order_type_id")
    public Integer getOrderTypeId() {
        return order_type_id;
    }

    @JsonProperty("order_type_id")
    public void setOrderTypeId(Integer orderTypeId) {
        this.order_type_id = orderTypeId;
    }

    public int getSupplier_id() {
        return supplier_id;
    }

    public String getTipo_visita() {
        return tipo_visita;
    }

    public void setTipo_visita(String tipo_visita) {
        this.tipo_visita = tipo_visita;
    }

    public double getUnits_1() {
        return units_1;
    }

    public int getService_time() {
        return service_time;
    }

    public String getCustom_1() {
        return custom_1;
    }

    public String getCustom_2() {
        return custom_2;
    }

    /**
     * getIsCreditOrder(getCustom_2()) can give a different answer after this call.
     */
    public void setCustom_2(String custom_2) {
        this.custom_2 = custom_2;
    }

    public String getCustom_3() {
        return custom_3;
    }

    public void setCustom_3(String custom_3) {
        this.custom_3 = custom_3;
    }

    public String getCustom_4() {
        return custom_4;
    }

    public void setCustom_4(String custom_4) {
        this.custom_4 = custom_4;
    }

    public String getCustom_5() {
        return custom_5;
    }

    public void setCustom_5(String custom_5) {
        this.custom_5 = custom_5;
    }

    public String getCustom_8() {
        return custom_8;
    }

    public String getCustom_9() {
        return custom_9;
    }

    public String getCustom_10() {
        return custom_10;
    }

    public double getNumber_1() {
        return number_1;
    }

    public double getNumber_2() {
        return number_2;
    }

    public double getNumber_3() {
        return number_3;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public Billing_information getBilling_information() {
        return billing_information;
    }

    /**
     * Never null: callers add pickups to the returned list, so a missing list is replaced by a
     * stored empty one.
     */
    public ArrayList<DrivinPickup> getDrivin_pickups() {
        if (drivin_pickups == null)
            drivin_pickups = new ArrayList<>();
        return drivin_pickups;
    }

    @JsonProperty("has_images")
    public boolean getHasImages() {
        return has_images;
    }

    @JsonProperty("has_images")
    public void setHasImages(boolean hasImages) {
        this.has_images = hasImages;
    }

    /**
     * Returns the stored list (created when missing), so paths added to it stay on the order.
     */
    @JsonProperty("images")
    public ArrayList<String> getImages() {
        // Jackson reads through this getter, so an order without photos is written with "images":
        // [] rather than null.
        if (images == null)
            images = new ArrayList<>();
        return images;
    }

    @JsonProperty("edited_timestamp")
    public String getEditedTimestamp() {
        return edited_timestamp;
    }

    @JsonProperty("edited_timestamp")
    public void setEditedTimestamp(String editedTimestamp) {
        this.edited_timestamp = editedTimestamp;
    }

    @JsonProperty("lat")
    public Double getLatitude() {
        return lat;
    }

    @JsonProperty("lat")
    public void setLatitude(Double latitude) {
        this.lat = latitude;
    }

    @JsonProperty("lng")
    public Double getLongitude() {
        return lng;
    }

    @JsonProperty("lng")
    public void setLongitude(Double longitude) {
        this.lng = longitude;
    }

    @JsonProperty("speed")
    public Double getmSpeed() {
        return speed;
    }

    @JsonProperty("speed")
    public void setmSpeed(Double speed) {
        this.speed = speed;
    }

    @JsonProperty("accuracy")
    public Float getmAccuracy() {
        return accuracy;
    }

    @JsonProperty("accuracy")
    public void setmAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    @JsonProperty("location_timestamp")
    public Long getmLocationTimestamp() {
        return location_timestamp;
    }

    @JsonProperty("location_timestamp")
    public void setmLocationTimestamp(Long locationTimestamp) {
        this.location_timestamp = locationTimestamp;
    }

    /**
     * The order's position as a Location with an empty provider name, or null while either
     * coordinate is missing.
     */
    @JsonIgnore
    public Location getLocation() {
        // Both coordinates are needed: a fix with only one of them gives null rather than a
        // Location placed at 0 on the other axis. @JsonIgnore keeps this out of JSON, so lat and
        // lng are written only under their own keys.
        if (lat == null || lng == null)
            return null;
        // Builds a new Location on each call with latitude and longitude only; speed, accuracy and
        // location_timestamp are not copied into it.
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
