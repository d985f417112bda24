/*
 * Inspects the addresses of a route, grouped into trips by getVRT and marked as deposits, started
 * or finished, to find trips and their state. Also works out which custom fields an order's reason
 * or status makes required, trims order codes by a configured range, and decides whether the
 * driver may start a route or a trip. validateIsAbleToStartRoute, validateIsAbleToStartTrip and
 * getCurrentTripToStart read the first route from SessionCache, and the first two also read
 * AppSettings. setCustomfieldsRequiredByStatus uses findRelatedCustomFieldsByStatus for orders
 * without a reason.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.VisitType;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.CustomFieldType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RouteUtils {

    /**
     * Returns true as soon as any address is not accepted; an empty list returns false.
     */
    public static Boolean checkUnacceptedTrips(ArrayList<Address> addresses) {
        for (Address address: addresses
             ) {
            if (!address.is_accepted==true){
                return  true;
            }
        }
        return false;
    }

    /**
     * True only when every address in all_addresses has the same VRT as address, meaning the list
     * holds a single trip; an empty list also gives true.
     */
    public static boolean checkIsLastTrip(Address address, ArrayList<Address> all_addresses) {
        int vrt = address.getVRT();
        for(Address selitem:all_addresses) {
            if(vrt!=selitem.getVRT()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the VRT of the first address that is neither started nor finished. If there is none,
     * it falls back to the first address's VRT, so the list must not be empty.
     */
    public static int getFirstTripNotStarted(ArrayList<Address> addresses) {
        for (Address address : addresses
        ) {
            if (!address.getIsStarted() && !address.getIsFinished()) {
                    return address.getVRT();
            }
        }
        return addresses.get(0).getVRT();
    }

    /**
     * Prefers the trip of the first address that is started but not finished. Otherwise it returns
     * the first address's VRT if that address has not started, else the last address's VRT. For
     * example, when every address is started and finished, the last trip is returned. An empty
     * list throws on get(0).
     */
    public static int getCurrentTrip(ArrayList<Address> addresses) {
        for (Address address : addresses
        ) {

            if (address.getIsStarted() && !address.getIsFinished()) {
                return address.getVRT();
            }
        }

        if(!addresses.get(0).getIsStarted()){
            return addresses.get(0).getVRT();
        }else{
            return addresses.get(addresses.size()-1).getVRT();
        }

    }

    /**
     * Collects ids of the address's required custom fields that have a type whose id equals
     * order_status_id. A field is added once per matching type, so it can appear twice. When
     * has_to_clear_when_is_filled is true and every collected field has a non-blank value, the
     * list is emptied, so callers get fields only while some still need input.
     */
    public static ArrayList<Integer> findRelatedCustomFieldsByStatus(Integer order_status_id, Address address, boolean has_to_clear_when_is_filled) {
        ArrayList<Integer> related_ids = new ArrayList<>();
        for(CustomField cf: address.getCustomFields()) {

            if(cf.isRequired()){
                for(CustomFieldType cft:cf.getCustom_field_types()) {
                    if(cft.getId()==order_status_id) {
                        related_ids.add(cf.getId());
                    }
                }
            }

        }

        if(related_ids.size()>0) {
            boolean is_filled=true;
            for(Integer i:related_ids) {
                for(CustomField cf: address.getCustomFields()) {
                    if(i==cf.getId()) {
                        // A value of only whitespace counts as not filled.
                        if(cf.getValue()==null||cf.getValue().trim().isEmpty()){
                            is_filled=false;
                        }
                    }

                }

            }

            if(is_filled&&has_to_clear_when_is_filled) {
                related_ids.clear();
            }
        }
        return related_ids;
    }

    //update required attribute for custom fields
    public static ArrayList<CustomField> setCustomfieldsRequiredByStatus(ArrayList<CustomField> custom_fields, Address active_address, ArrayList<Reason> all_reasons){
        // Every flag is reset first, so flags from an earlier status do not linger. After that,
        // each order can only turn flags on.
        for(CustomField custom_field:custom_fields){
            custom_field.setRequired_by_status(false);
        }


        for(Orden orden : active_address.getOrders()) {
            // An order with a reason takes its required fields from that reason's custom fields,
            // matched by id against the passed list.
            if(orden.getReason_id()!=null) {
                for(int i=0;i<all_reasons.size();i++) {
                    Reason reason = all_reasons.get(i);
                    if(reason.getId()==orden.getReason_id()) {
                        for(CustomField custom_field:reason.getCustom_fields()){
                            for(CustomField cfvalue:custom_fields){
                                if(custom_field.getId()==cfvalue.getId()) {
                                    cfvalue.setRequired_by_status(true);
                                }
                            }
                        }
                    }

                }
            }else {

                // Orders without a reason use the address's status-linked required fields. The
                // branches for statuses 2, 3 and 4 do the same work with their own status id, and
                // any other status marks nothing. Passing false keeps already filled fields in the
                // list, so they stay marked as required.
                if(orden.getOrder_status_id()==2) {
                    ArrayList<Integer> related_ids = findRelatedCustomFieldsByStatus(2,
                            active_address,
                            false);
                    if(related_ids.size()>0) {
                        for(Integer id:related_ids) {
                            for(CustomField customField:custom_fields) {
                                if(id==customField.getId()) {
                                    customField.setRequired_by_status(true);
                                }
                            }
                        }
                    }
                } else if(orden.getOrder_status_id()==3) {
                    ArrayList<Integer> related_ids = findRelatedCustomFieldsByStatus(3,
                            active_address,
                            false);
                    if(related_ids.size()>0) {
                        for(Integer id:related_ids) {
                            for(CustomField customField:custom_fields) {
                                if(id==customField.getId()) {
                                    customField.setRequired_by_status(true);
                                }
                            }
                        }
                    }
                } else if(orden.getOrder_status_id()==4) {
                    ArrayList<Integer> related_ids = findRelatedCustomFieldsByStatus(4,
                            active_address,
                            false);
                    if(related_ids.size()>0) {
                        for(Integer id:related_ids) {
                            for(CustomField customField:custom_fields) {
                                if(id==customField.getId()) {
                                    customField.setRequired_by_status(true);
                                }
                            }
                        }
                    }
                }
            }

        }

        // The list passed in is changed in place and returned.
        return custom_fields;
    }

    /**
     * One range value keeps the suffix from that index. Two values are sorted and keep the
     * substring between them, so [5, 2] on "ABCDEFGH" becomes [2, 5] and gives "CDE". Any other
     * count leaves the code unchanged. An exception, such as an index past the code length, is
     * printed and the incoming code is returned.
     */
    public static String cutRangeOrderCode(String code,Context context){
        //load app settings
        try {
            AppSettings appSettings = SessionCache.getCache(context).getAppSettings();

            if(appSettings.getRange_order_code()!=null && appSettings.getRange_order_code().size()>0){
                ArrayList<Integer> range_code = appSettings.getRange_order_code();
                if(range_code.size()==1){
                    code = code.substring(range_code.get(0));
                }else if(range_code.size()==2){
                    Collections.sort(range_code, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer integer, Integer t1) {
                            return integer-t1;
                        }
                    });
                    code = code.substring(range_code.get(0),range_code.get(1));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return code;
    }

    //set the reason defined by the items in the order
    public static void setOrderReasonByItems(ArrayList<Orden> mListOrders){
        for(Orden orden:mListOrders){
            if(orden.getProductos()!=null && orden.getProductos().size() > 0){
                boolean diffReasons = false;
                Integer reason_id_check = orden.getProductos().get(0).getReasonId();
                for(Product product:orden.getProductos()){
                    Integer reason_id = product.getReasonId();
                    if(reason_id_check!=null && reason_id!=null) {
                        if(!reason_id_check.equals(reason_id)){
                            diffReasons = true;
                        }
                    }
                }
                if(!diffReasons && reason_id_check!=null){
                    orden.setReason_id(reason_id_check);
                }
            }
        }
    }

    /**
     * Looks only at the first route. Returns true when its address list is null, empty or made
     * only of deposits, and false when any non-deposit address exists. A null or empty route list
     * gives false.
     */
    public static boolean hasNoVisits(ArrayList<Route> route_list) {
        if(route_list!=null && route_list.size()>0){
            if(route_list.get(0).getAddresses()==null){
                return true;
            }else{
                Route current_route = route_list.get(0);
                for(Address address:current_route.getAddresses()){
                    if(address.isDeposit()==false)
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the status shared by all orders, 3 as soon as one differs from the one before it, or
     * 0 for an empty list. Statuses [2, 2, 4] return 3 at the third order.
     */
    public static int getGeneralOrderStatusId(ArrayList<Orden> orders) {
        int statusorden = 0;
        for(Orden ord: orders) {
            if(statusorden!=0&&statusorden!=ord.getOrder_status_id()) {
                statusorden  = 3;
                return statusorden;
            }
            statusorden = ord.getOrder_status_id();
        }
        return statusorden;
    }

    /**
     * True when any address in trip VNT is flagged as a revisit.
     */
    public static boolean checkThereIsRevisitInCurrentTrip(int VNT, ArrayList<Address> addresses){
        for (Address address : addresses){
            if (VNT == address.getVRT() && address.getRevisit()){
                return  true;
            }
        }
        return false;
    }

    /**
     * First deposit of trip VRT that has not started, or null.
     */
    public static Address getValidDepositAddressFromVRT(int VRT, ArrayList<Address> addresses){
        for (Address address : addresses) {
            if (VRT == address.getVRT() && address.isDeposit() && !address.getIsStarted()) {
                return address;
            }
        }
        return null;
    }

    /**
     * A route may start only when the VisitType check on its addresses is false. Load confirmation
     * must be off or the first address loaded. The checklist and odometer settings must be off.
     * Route acceptance must be off or the first address accepted. Then the server date must be on
     * or after the route's start date.
     */
    public static boolean validateIsAbleToStartRoute(Context activity) {
        SessionCache sessionCache = SessionCache.getCache(activity);
        AppSettings mAppSettings = sessionCache.getAppSettings();
        if(sessionCache.getRouteList()!=null&&sessionCache.getRouteList().size()>0) {
            Route route = sessionCache.getRouteList().get(0);

            if(!VisitType.checkIsLipigas(route.getAddresses()) &&
                    (!mAppSettings.getLoadConfirmation() || route.getAddresses().get(0).getIs_loaded())
                    && !mAppSettings.isAllow_checklist() && (!mAppSettings.isAllow_accept_route() || route.getAddresses().get(0).is_accepted) &&
                    !mAppSettings.ismAllowOdometer()) {
                Calendar calendar = Calendar.getInstance();
                Date date_current = calendar.getTime();
                // The date is overwritten with server time, so the comparison does not depend on
                // the device clock.
                date_current.setTime(TimeUtils.getServerTime(activity,true));
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                String current_date_calculated = dateformat.format(date_current);
                // The date part of the start time is the text before "T".
                String date_start_route_string = route.getStart_time().substring(0,route.getStart_time().indexOf("T"));
                try {
                    Date date_start_route = dateformat.parse(date_start_route_string);
                    int diferenceDate = dateformat.parse(current_date_calculated).compareTo(date_start_route);

                    // A route whose start date is later than the server date is refused until that
                    // day arrives. A ParseException is printed and falls through to false.
                    if (current_date_calculated.equals(date_start_route_string) || diferenceDate >= 0) {
                        return true;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * A trip may not start when load confirmation is on and the trip's address is not loaded, when
     * the VisitType check matches the route's addresses, or when the odometer or checklist setting
     * is on. Otherwise it may start if route acceptance is off or the address is accepted. Without
     * a route the result is false.
     */
    public static boolean validateIsAbleToStartTrip(Address item, Context activity) {
        SessionCache sessionCache = SessionCache.getCache(activity);
        AppSettings mAppSettings = sessionCache.getAppSettings();
        if(sessionCache.getRouteList()!=null &&sessionCache.getRouteList().size()>0) {
            Route route = sessionCache.getRouteList().get(0);
            if (mAppSettings.getLoadConfirmation() && !item.getIs_loaded()) {
                return false;
            }
            if (VisitType.checkIsLipigas(route.getAddresses())) {
                return false;
            }
            if (mAppSettings.ismAllowOdometer()) {
                return false;
            }
            if (mAppSettings.isAllow_checklist()) {
                return false;
            }
            if(!mAppSettings.isAllow_accept_route() || item.is_accepted)
                return true;
        }

        return false;
    }

    /**
     * Finds the first unstarted deposit of the first route. It is returned only when some address
     * with the trip number one lower is finished, so a deposit of trip 3 needs a finished address
     * of trip 2. Otherwise the result is null.
     */
    public static Address getCurrentTripToStart(Context activity) {
        SessionCache sessionCache = SessionCache.getCache(activity);

        if(sessionCache.getRouteList()!=null &&sessionCache.getRouteList().size()>0){
            Route route = sessionCache.getRouteList().get(0);
            Address current_depot = null;
            for(Address item:route.getAddresses()) {
                if(item.isDeposit() && !item.getIsStarted() ){
                    current_depot = item;
                    break;
                }
            }

            if(current_depot!=null){
                for(Address item:route.getAddresses()) {
                    if(item.getTripNumber()==current_depot.getTripNumber()-1 && item.getIsFinished()){
                        return current_depot;
                    }
                }
            }
        }

        return null;
    }
}
