/*
 * Filters Reason objects down to those matching an order status, an order type and a supplier, and
 * checks whether a batch of orders would all be offered the same reasons. A supplier id of zero
 * selects only reasons whose supplier list is empty or holds a null entry. Any other id selects
 * reasons whose supplier list contains that id. getAllReasonsByMassiveStatus reads the full reason
 * list from SessionCache, filters it for each order through getReasonsByStatusTypesSupplier, and
 * compares consecutive results with checkDiffBetweeenReasons.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ReasonsHelper {
    /**
     * The result keeps the order of all_reasons. Each reason is added at most once because the
     * inner break stops after the first matching supplier id: for supplier_id 7, a matching reason
     * with supplier_ids [3, 7, 7] is added once.
     */
    public static ArrayList<Reason> getReasons(ArrayList<Reason> all_reasons,int status_id, int supplier_id, int order_type_id){
        ArrayList<Reason> reason_list = new ArrayList<>();

        for(Reason reason : all_reasons){
            if(supplier_id!=0){
                for(Integer supplier_id_reason:reason.getSupplier_ids()){
                    // Null entries in supplier_ids are skipped, so they never match a nonzero
                    // supplier.
                    if(supplier_id_reason!=null && supplier_id_reason.equals(supplier_id) && reason.getOrder_type_id()==order_type_id && reason.getOrder_status_id()==status_id){
                        reason_list.add(reason);
                        break;
                    }
                }

            }else {
                //Without a supplier only reasons that have no supplier apply
                if(isReasonWithoutSupplier(reason)&& reason.getOrder_type_id()==order_type_id && reason.getOrder_status_id()==status_id){
                    reason_list.add(reason);
                }
            }

        }
        return reason_list;
    }

    /**
     * A reason counts as supplier-free when its supplier list is empty or holds at least one null.
     * So [null, 5] matches supplier 0 as well as supplier 5 in the filters. getSupplier_ids() must
     * not return null here, since size() is called on it directly.
     */
    private static boolean isReasonWithoutSupplier(Reason reason){
        if(reason.getSupplier_ids().size()==0){
            return true;
        }else{
            for(Integer supplier_reason_id: reason.getSupplier_ids()){
                if(supplier_reason_id==null){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the reasons shared by every order for the given status and the order types in
     * selectedItems, or null as soon as two consecutive orders yield different lists. An empty
     * ordenes skips the loop and returns the initial empty list. A null selectedItems becomes an
     * empty list, which makes every filtered list empty.
     */
    public static ArrayList<Reason> getAllReasonsByMassiveStatus(Context context, int status_id, ArrayList<Integer> selectedItems,ArrayList<Orden> ordenes){
        if(selectedItems==null)
            selectedItems = new ArrayList<>();

        ArrayList<Reason> reasons_by_status = new ArrayList<>();
        ArrayList<Reason> reasons = SessionCache.getCache(context).getAll_reasons();
        ArrayList<Reason> reasons_list_before = null;

        for(Orden orden:ordenes) {

            reasons_by_status = getReasonsByStatusTypesSupplier(reasons,status_id,selectedItems,
                    orden.getSupplier_id());

            // The first order has nothing to compare with. Each later order is compared only with
            // the one before it, and since each step must be equal, a non-null result means every
            // order got the same list.
            if(reasons_list_before!=null){
                if(checkDiffBetweeenReasons(reasons_list_before,reasons_by_status)){
                    return null;
                }
            }
            reasons_list_before=reasons_by_status;

        }
        return reasons_by_status;
    }

    /**
     * True when the lists differ in size or in the id at any position. Order matters: ids [4, 9]
     * against [9, 4] count as different.
     */
    private static boolean checkDiffBetweeenReasons(ArrayList<Reason> reasons_list_before_two ,ArrayList<Reason> reasons_by_status_two){
        boolean diff=false;
        if(reasons_list_before_two.size()==reasons_by_status_two.size()){
            for (int m=0;m<reasons_list_before_two.size();m++){
                if(reasons_list_before_two.get(m).getId()!=reasons_by_status_two.get(m).getId()){
                    diff=true;
                }

            }
        }else{
            return true;
        }

        return diff;
    }

    /**
     * Same matching as getReasons but over several order type ids. The outer loop is over reasons,
     * so a reason whose type id appears twice in selectedItems, such as [5, 5], is added twice.
     */
    private static ArrayList<Reason> getReasonsByStatusTypesSupplier(ArrayList<Reason> reasons, int status_id, ArrayList<Integer> selectedItems, int supplier_id){
        ArrayList<Reason> reasons_by_status = new ArrayList<>();
        for(Reason reason:reasons) {
            for(Integer type_id:selectedItems) {
                if(supplier_id!=0){
                    for(Integer supplier_id_reason:reason.getSupplier_ids()){
                        if(supplier_id_reason!=null && supplier_id_reason.equals(supplier_id) && reason.getOrder_type_id()==type_id && reason.getOrder_status_id()==status_id){
                            reasons_by_status.add(reason);
                            break;
                        }
                    }
                }else {
                    if(isReasonWithoutSupplier(reason)&& reason.getOrder_type_id()==type_id && reason.getOrder_status_id()==status_id){
                        reasons_by_status.add(reason);
                    }
                }
            }

        }

        return reasons_by_status;
    }

    /**
     * Linear search for the first reason with a matching id; returns null when none matches or the
     * list is empty.
     */
    public static Reason getReasonById(ArrayList<Reason> reasons,Integer id) {
        Reason reason = null;
        for(Reason rsn:reasons) {
            if(rsn.getId()==id){
                reason = rsn;
                break;
            }

        }
        return reason;
    }

}
