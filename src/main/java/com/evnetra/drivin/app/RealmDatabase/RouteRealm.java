/*
 * Converts the addresses stored under a Realm route into a new list of Address model objects ready
 * to send. RouteRealm is a Realm entity keyed by route_id that owns an ordered RealmList of
 * AddressRealm records. The static converter walks that list in order and copies each record into
 * a fresh Address field by field. Most fields are copied as they are, but results, custom fields
 * and time windows are kept on the record as JSON text, and Gson parses them back into typed
 * lists.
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
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RouteRealm extends RealmObject {

    /**
     * Realm uses route_id as the primary key, so each stored route has a distinct route_id.
     */
    @PrimaryKey
    private int route_id;

    private RealmList<AddressRealm> address_List;

    /**
     * Starting with an empty RealmList means a newly created, unmanaged route returns an empty
     * list rather than null from getAddressRealmList, so the converter's size() loop works before
     * any address is added.
     */
    public RouteRealm() {
        this.address_List = new RealmList<AddressRealm>();
    }

    public int getRoute_id() {
        return route_id;
    }

    public void setRoute_id(int route_id) {
        this.route_id = route_id;
    }

    public RealmList<AddressRealm> getAddressRealmList() {
        return address_List;
    }

    public void setAddressRealmList(RealmList<AddressRealm> address_List) {
        this.address_List = address_List;
    }

    /**
     * The output keeps the RealmList order, and a route with no addresses gives an empty
     * ArrayList. Each pass builds a new Address, so changing the returned objects does not change
     * the stored records.
     */
    public static ArrayList<Address> getListAddressObjectToSend(RouteRealm route_realm){

        ArrayList<Address> address_list_to_send = new ArrayList<>();

        for(int i = 0; i<route_realm.getAddressRealmList().size(); i++){

            Address mAddress = new Address();
            AddressRealm mAddressRealm = route_realm.getAddressRealmList().get(i);

            // The TypeTokens capture the generic list element types so Gson can rebuild typed
            // lists from each record's JSON text. serializeNulls only affects writing JSON and
            // makes no difference to this parsing.
            Type type_result = new TypeToken<ArrayList<Result>>() {}.getType();
            Type type_custom = new TypeToken<List<CustomField>>(){}.getType();
            Type type_time_windows = new TypeToken<List<Time_windows>>(){}.getType();
            Gson gson = new GsonBuilder().serializeNulls().create();


            mAddress.setType(mAddressRealm.getType());
            mAddress.setId(mAddressRealm.getId());
            mAddress.setCode(mAddressRealm.getCode());
            mAddress.setAddress_1(mAddressRealm.getAddress_1());
            mAddress.setAddress_2(mAddressRealm.getAddress_2());
            mAddress.setmAreaLevel3(mAddressRealm.getArea_level_3());
            mAddress.setLat(mAddressRealm.getLat());
            mAddress.setLng(mAddressRealm.getLng());

            mAddress.setName(mAddressRealm.getName());
            mAddress.setPhone(mAddressRealm.getPhone());
            mAddress.setPosition(mAddressRealm.getPosition());
            mAddress.setOriginalPosition(mAddressRealm.getOriginal_position());
            mAddress.setDelivery_time(mAddressRealm.getDelivery_time());
            mAddress.setDelivery_time_human(mAddressRealm.getDelivery_time_human());
            // When the stored JSON string is null, Gson returns null, so the Address gets a null
            // results list, not an empty one.
            mAddress.setResults((ArrayList<Result>) gson.fromJson(mAddressRealm.getResults(), type_result) );

            // Images and, further down, order type ids are copied into new ArrayLists, so the
            // Address does not keep a reference to a live Realm list.
            mAddress.setImages(new ArrayList<String>(mAddressRealm.getImages()));
            mAddress.SetSignatureUrl(mAddressRealm.getSignature());
            mAddress.SetComment(mAddressRealm.getComment());
            mAddress.setClosed(mAddressRealm.getClosed());
            mAddress.setHasImage(mAddressRealm.getHas_images());
            mAddress.setHasSignature(mAddressRealm.getHas_signature());

            mAddress.setVRT(mAddressRealm.getVehicle_result_trip_id());
            mAddress.setTripNumber(mAddressRealm.getTrip_number());
            mAddress.setShouldUpdate(mAddressRealm.isShould_update());
            mAddress.setEditedTimestamp(mAddressRealm.getEdited_timestamp());
            mAddress.setmStartDateTime(mAddressRealm.getStart_datetime());

            mAddress.setRevisit(mAddressRealm.getRevisit());
            mAddress.setContactPhone(mAddressRealm.getContact_phone());
            mAddress.setContactEmail(mAddressRealm.getContact_email());
            mAddress.setContactName(mAddressRealm.getContact_name());
            mAddress.setShouldUpdateAddress(mAddressRealm.isShould_update_address());
            mAddress.setAddressScenarioId(mAddressRealm.getAddress_scenario_id());
            mAddress.setIsGeoref(mAddressRealm.isIs_georef());

            mAddress.setOrderTypeIds(new ArrayList<>(mAddressRealm.getOrder_type_id()));

            // For a List type, Gson builds an ArrayList, which is why casting the List-typed
            // result to ArrayList works here and for time windows below.
            mAddress.setCustomFields( (ArrayList<CustomField>) gson.fromJson(mAddressRealm.getCustom_fields(), type_custom) );

            mAddress.setHas_pending_authorize(mAddressRealm.isHas_pending_authorize());

            mAddress.setAuthorize_visit(mAddressRealm.getAuthorize_visit());
            mAddress.setTime_windows( (ArrayList<Time_windows>) gson.fromJson(mAddressRealm.getTime_windows(), type_time_windows) );

            mAddress.setIsFinished(mAddressRealm.isIs_finished());
            mAddress.setIsStarted(mAddressRealm.isIs_started());

            mAddress.setmRecyclerId(mAddressRealm.getRecycler_id());

            address_list_to_send.add(mAddress);
        }


        return address_list_to_send;
    }
}
