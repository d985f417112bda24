/*
 * Carries billing details for a business, such as tax id, address, payment terms, billed amounts
 * and a few custom fields, as a Jackson-mapped bean that is also Parcelable and Serializable. No
 * accessor carries @JsonProperty, so Jackson takes each JSON key from the accessor name;
 * getBusiness_name, for example, pairs with business_name. The billed amounts and billed quantity
 * are held as strings, while payment_term, number_1 and number_2 are numeric. The Parcel
 * constructor and writeToParcel list all twenty-four fields in one fixed order, and that order
 * must stay matched on both sides whenever a field is added, removed or moved.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Billing_information implements Parcelable, Serializable {

    /**
     * Protected, so other code gets instances from a parcel through CREATOR. It reads the fields
     * back in the exact sequence writeToParcel wrote them; a single mismatch would shift every
     * later value into the wrong field.
     */
    protected Billing_information(Parcel in) {
        business_name = in.readString();
        tax_id = in.readString();
        payment_option = in.readString();
        address = in.readString();
        state = in.readString();
        city = in.readString();
        business_activity = in.readString();
        due_date = in.readString();
        payment_term = in.readInt();
        billed = in.readByte() != 0;
        folio = in.readString();
        billed_net_amount = in.readString();
        billed_tax_amount = in.readString();
        billed_total_amount = in.readString();
        payment_method = in.readString();
        billed_quantity = in.readString();
        purchase_order = in.readString();
        // The list is rebuilt with Integer's class loader, which fits the Integer elements that
        // writeList stores.
        liter_quantity = in.readArrayList(Integer.class.getClassLoader());
        custom_1 = in.readString();
        custom_2 = in.readString();
        number_1 = in.readDouble();
        number_2 = in.readDouble();
        description = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(business_name);
        dest.writeString(tax_id);
        dest.writeString(payment_option);
        dest.writeString(address);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(business_activity);
        dest.writeString(due_date);
        dest.writeInt(payment_term);
        dest.writeInt(billed ? 1 : 0);
        dest.writeString(folio);
        dest.writeString(billed_net_amount);
        dest.writeString(billed_tax_amount);
        dest.writeString(billed_total_amount);
        dest.writeString(payment_method);
        dest.writeString(billed_quantity);
        dest.writeString(purchase_order);
        // writeList tags each element with its type, so liter_quantity must hold only values the
        // parcel can write, such as Integer.
        dest.writeList(liter_quantity);
        dest.writeString(custom_1);
        dest.writeString(custom_2);
        dest.writeDouble(number_1);
        dest.writeDouble(number_2);
        dest.writeString(description);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a parcel, through the
     * protected constructor.
     */
    public static final Creator<Billing_information> CREATOR = new Creator<Billing_information>() {
        @Override
        public Billing_information createFromParcel(Parcel in) {
            return new Billing_information(in);
        }

        @Override
        public Billing_information[] newArray(int size) {
            return new Billing_information[size];
        }
    };

    public Billing_information() {
    }

    /**
     * business_name and tax_id have getters but no setters, as do address, state, city,
     * business_activity and payment_term. Code outside this class cannot change them through a
     * setter, so they are filled through deserialization or a parcel.
     */
    private String business_name;
    private String tax_id;
    private String payment_option;
    public String getBusiness_name() {
        return business_name;
    }
    public String getTax_id() {
        return tax_id;
    }
    public String getPayment_option() {
        return payment_option;
    }

    public void setPayment_option(String payment_option) {
        this.payment_option = payment_option;
    }

    public String getAddress() {
        return address;
    }
    public String getState() {
        return state;
    }
    public String getCity() {
        return city;
    }
    public String getBusiness_activity() {
        return business_activity;
    }
    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public int getPayment_term() {
        return payment_term;
    }
    public boolean isBilled() {
        return billed;
    }

    public void setBilled(boolean billed) {
        this.billed = billed;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getBilled_net_amount() {
        return billed_net_amount;
    }

    public void setBilled_net_amount(String billed_net_amount) {
        this.billed_net_amount = billed_net_amount;
    }

    public String getBilled_tax_amount() {
        return billed_tax_amount;
    }

    public void setBilled_tax_amount(String billed_tax_amount) {
        this.billed_tax_amount = billed_tax_amount;
    }

    public String getBilled_total_amount() {
        return billed_total_amount;
    }

    public void setBilled_total_amount(String billed_total_amount) {
        this.billed_total_amount = billed_total_amount;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getBilled_quantity() {
        return billed_quantity;
    }

    public void setBilled_quantity(String billed_quantity) {
        this.billed_quantity = billed_quantity;
    }

    public String getPurchase_order() {
        return purchase_order;
    }

    public void setPurchase_order(String purchase_order) {
        this.purchase_order = purchase_order;
    }

    public ArrayList<Integer> getLiter_quantity() {
        return liter_quantity;
    }

    public void setLiter_quantity(ArrayList<Integer> liter_quantity) {
        this.liter_quantity = liter_quantity;
    }

    public String getCustom_1() {
        return custom_1;
    }

    public void setCustom_1(String custom_1) {
        this.custom_1 = custom_1;
    }

    public String getCustom_2() {
        return custom_2;
    }

    public void setCustom_2(String custom_2) {
        this.custom_2 = custom_2;
    }

    public double getNumber_1() {
        return number_1;
    }

    public void setNumber_1(double number_1) {
        this.number_1 = number_1;
    }

    public double getNumber_2() {
        return number_2;
    }

    public void setNumber_2(double number_2) {
        this.number_2 = number_2;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String address;
    private String state;
    private String city;
    private String business_activity;
    private String due_date;
    /**
     * The only int among the fields, written with writeInt and read with readInt.
     */
    private int payment_term;
    private boolean billed;
    private String  folio;
    private String  billed_net_amount;
    private String  billed_tax_amount;
    private String  billed_total_amount;
    private String  payment_method;
    private String  billed_quantity;
    private String  purchase_order;
    /**
     * Declared as a concrete ArrayList, which matches the return type of readArrayList in the
     * Parcel constructor and can also go through Java serialization.
     */
    private ArrayList<Integer>  liter_quantity;
    private String  custom_1;
    private String  custom_2;
    /**
     * number_1 and number_2 are primitives, so they stay 0.0 when the JSON leaves them out.
     */
    private double number_1;
    private double number_2;
    private String  description;
    /**
     * email is last in both parcel methods, so a new field placed after it must be appended at the
     * end of both methods.
     */
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
