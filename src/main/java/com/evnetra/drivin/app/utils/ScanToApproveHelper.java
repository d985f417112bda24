/*
 * Matches a scanned code against the orders of the active address when the scan setting is 2, or
 * against their products for any other setting, or against one order's products. The find methods
 * only report the result to a listener. The findAndUpdate methods instead set the match to status
 * 2 through updateOrder or updateProduct. Those methods stamp server time, the last stored
 * location and the reason, recompute invoice amounts, and write the order and active address back
 * into SessionCache. getOrderStatus derives an order's status from its products after one product
 * changes.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ScanToApproveHelper {
    /**
     * The find methods call onFound with (true, order) when the match is not yet at status 2,
     * (false, null) when it already is, and (null, null) when nothing matched.
     */
    public interface OnScanHelperListener{
        void onFound(Boolean status, Orden mOrden);
    }

    /**
     * Calls the listener exactly once and stops at the first match. Codes are compared ignoring
     * case.
     */
    public static void findBycode(String code, Context context, Address activeAddress, OnScanHelperListener listener){
        int code_type = SessionCache.getCache(context).getAppSettings().getAllow_scan_order();
        for(Orden orden:activeAddress.getOrders()){
            if(code_type==2){
                //scan order
                if(orden.getCode().equalsIgnoreCase(code)){
                    //found
                    //validate orden status
                    if(orden.getOrder_status_id()==2){
                        //is already marked, call listener with status (true->order has changed status, false->order is already on finished status)
                        listener.onFound(false,null);
                    }else {
                        //call callback with true  status to indicate there was a change
                        listener.onFound(true, orden);
                    }
                    return;
                }

            }else{
                //scan product
                if(orden.getProductos().size()>0) {
                    for (Product product : orden.getProductos()) {
                        if (product.getCode().equalsIgnoreCase(code)) {
                            if(product.getStatus_id()== 2){
                                listener.onFound(false,null);
                            }else {
                                listener.onFound(true, orden);
                            }
                            return;
                        }
                    }
                }
            }
        }
        // Reached only when no order or product matched.
        listener.onFound(null,null);

    }

    /**
     * Same search as findBycode, but it changes the match instead of reporting it. In order mode
     * it stops at the first matching order. In product mode it keeps scanning after an update, so
     * every matching product not yet at status 2 is updated. It returns entirely when it meets a
     * matching product already at status 2, leaving later matches untouched.
     */
    public static void findAndUpdateBycode(String code, Context context, Address activeAddress,Integer reason_id){
        int code_type = SessionCache.getCache(context).getAppSettings().getAllow_scan_order();
        for(Orden orden:activeAddress.getOrders()){
            if(code_type==2){
                //scan order
                if(orden.getCode().equalsIgnoreCase(code)){
                    //found
                    //validate orden status
                    if(orden.getOrder_status_id()==2){
                        return;
                    }else {
                        updateOrder(orden,context,reason_id);
                    }
                    return;
                }

            }else{
                //scan product
                if(orden.getProductos().size()>0) {
                    for (Product product : orden.getProductos()) {
                        if (product.getCode().equalsIgnoreCase(code)) {
                            if(product.getStatus_id()== 2){
                                return;
                            }else {
                                updateProduct(product,orden,context,reason_id);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Like product mode of findBycode, but limited to one order and independent of the scan
     * setting.
     */
    public static void findBycodeInsideOrder(String code, Context context, Orden orden, OnScanHelperListener listener){
        if(orden.getProductos().size()>0) {
            for (Product product : orden.getProductos()) {
                if (product.getCode().equalsIgnoreCase(code)) {
                    if(product.getStatus_id()== 2){
                        listener.onFound(false,null);
                    }else {
                        listener.onFound(true, orden);
                    }
                    return;
                }
            }
        }
        listener.onFound(null,null);
    }

    /**
     * Updates every product of the order with this code that is not yet at status 2. It stops
     * entirely at the first matching product already at status 2.
     */
    public static void findAndUpdateBycodeInsideOrder(String code, Context context, Orden orden,Integer reason_id){
        if(orden.getProductos().size()>0) {
            for (Product product : orden.getProductos()) {
                if (product.getCode().equalsIgnoreCase(code)) {
                    if(product.getStatus_id()== 2){
                        return;
                    }else {
                        updateProduct(product,orden,context,reason_id);
                    }
                }
            }
        }
    }

    /**
     * Marks one product as fully delivered with status 2 and the given reason. It then recomputes
     * the order's status from all its products, so the order changes only as far as its products
     * allow.
     */
    private static void updateProduct(Product product, Orden order, Context context, Integer reason_id) {
        SessionCache sessionCache = SessionCache.getCache(context);
        String currentDate = String.valueOf(TimeUtils.getServerTime(context, true));

        product.setDelivered_units(product.getUnits());
        product.setStatus_id(2);
        product.setReasonId(reason_id);
        product.setEditedTimestamp(currentDate);

        int statusorder;
        AppSettings appSettings = sessionCache.getAppSettings();
        statusorder = getOrderStatus(order, appSettings.isAllow_close_pending_addresses());
        order.setOrder_status_id(statusorder);

        // For invoice orders, amounts are first rebuilt from the products and then from the order,
        // in that order.
        if (InvoiceHelper.isInvoice(order)) {
            InvoiceHelper.setAmountValueByProducts(
                    order,
                    order.getProductos(),
                    SessionCache.getCache(context)
                            .getAppSettings()
                            .getRound_invoice());
        }

        if (InvoiceHelper.isInvoice(order)) {
            InvoiceHelper.setAmountValueByOrder(order, SessionCache.getCache(context).getAppSettings().getRound_invoice());
        }

        LocationPreferences locationPreferences = new LocationPreferences(context);
        LocationObject mLastLocation = locationPreferences.getLocationObject();
        // Without a stored location the coordinates become 0, 0, while speed, accuracy and
        // location timestamp keep their earlier values.
        double lat = 0;
        double lng = 0;
        order.setEditedTimestamp(currentDate);

        if (mLastLocation != null) {
            lat  = mLastLocation.getLat();
            lng = mLastLocation.getLng();
        }

        order.setLatitude(lat);
        order.setLongitude(lng);
        if (mLastLocation != null) {
            double mSpeedOrder = mLastLocation.getmSpeed();
            float mAccuracyOrder = mLastLocation.getmAccuracy();
            long mLocationTimestampOrder = mLastLocation.getLocation_timestamp();
            order.setmLocationTimestamp(mLocationTimestampOrder);
            order.setmSpeed(mSpeedOrder);
            order.setmAccuracy(mAccuracyOrder);
        }

        // This path also makes the order the active session order; updateOrder does not.
        sessionCache.setActiveOrden(order);

        sessionCache.updateOrderList(order);

        // The active address gets the session order list, so it sees the changed order. It is then
        // flagged for update and written back through updateAddressList.
        ArrayList<Orden> ordenes_temp = sessionCache.getOrdenList();
        sessionCache.getActiveAddress().setOrders(ordenes_temp);

        sessionCache.getActiveAddress().setShouldUpdate(true);

        // Close-to-position is true only for a georeferenced address, an order with a location,
        // and a distance below the known stop area; otherwise it is false.
        if (sessionCache.getActiveAddress().getIsGeoref() && order.getLocation() != null && sessionCache.getActiveAddress().getLocation().distanceTo(order.getLocation()) < sessionCache.getmKnownStopArea()) {
            sessionCache.getActiveAddress().setClose_to_position(true);
        } else {
            sessionCache.getActiveAddress().setClose_to_position(false);
        }

        sessionCache.updateAddressList(sessionCache.getActiveAddress());

    }

    /**
     * Sets the order and each of its products to status 2 with all units delivered and the given
     * reason, and stamps them with one server time string.
     */
    public static void updateOrder(Orden order,Context context, Integer reason_id) {
        SessionCache sessionCache = SessionCache.getCache(context);
        order.setOrder_status_id(2);
        order.setReason_id(reason_id);

        if (InvoiceHelper.isInvoice(order)) {
            InvoiceHelper.setAmountValueByOrder(order, SessionCache.getCache(context).getAppSettings().getRound_invoice());
        }

        LocationPreferences locationPreferences = new LocationPreferences(context);
        LocationObject mLastLocation = locationPreferences.getLocationObject();
        double lat = 0;
        double lng = 0;

        String current_date = String.valueOf(TimeUtils.getServerTime(context, true));
        if (order.getProductos() != null && order.getProductos().size() > 0) {
            for (Product product : order.getProductos()) {
                product.setStatus_id(2);
                product.setDelivered_units(product.getUnits());
                product.setReasonId(reason_id);
                product.setEditedTimestamp(current_date);

            }
        }


        order.setEditedTimestamp(current_date);

        if (mLastLocation != null) {
            lat  = mLastLocation.getLat();
            lng = mLastLocation.getLng();
        }

        order.setLatitude(lat);
        order.setLongitude(lng);
        if (mLastLocation != null) {
            double mSpeedOrder = mLastLocation.getmSpeed();
            float mAccuracyOrder = mLastLocation.getmAccuracy();
            long mLocationTimestampOrder = mLastLocation.getLocation_timestamp();
            order.setmLocationTimestamp(mLocationTimestampOrder);
            order.setmSpeed(mSpeedOrder);
            order.setmAccuracy(mAccuracyOrder);
        }

        sessionCache.updateOrderList(order);
        ArrayList<Orden> ordenes_temp = sessionCache.getOrdenList();
        sessionCache.getActiveAddress().setOrders(ordenes_temp);
        sessionCache.getActiveAddress().setShouldUpdate(true);

        if (sessionCache.getActiveAddress().getIsGeoref() && order.getLocation() != null && sessionCache.getActiveAddress().getLocation().distanceTo(order.getLocation()) < sessionCache.getmKnownStopArea()) {
            sessionCache.getActiveAddress().setClose_to_position(true);
        } else {
            sessionCache.getActiveAddress().setClose_to_position(false);
        }

        sessionCache.updateAddressList(sessionCache.getActiveAddress());

    }

    // METHOD THAT VALIDATES THE STATUS THAT TAKE THE FINAL ORDER BASED ON THE STATUS OF PRODUCTS
    private static int getOrderStatus(Orden order, boolean mAllowMixedOrder) {
        // An empty product list keeps the current status. Any product at status 1 returns 1 unless
        // mAllowMixedOrder, taken from allow_close_pending_addresses, is true. Otherwise products
        // that differ give 3, and identical ones give their shared status. For example, [2, 1]
        // gives 1 with the setting off and 3 with it on, while [2, 2] gives 2.
        ArrayList<Product> productList = order.getProductos();

        if (productList.size() == 0) {
            return order.getOrder_status_id();
        }

        boolean pending = false;
        boolean mixed = false;

        int status = productList.get(0).getStatus_id();

        for (Product product : productList) {
            if (!pending) {
                pending = product.getStatus_id() == 1;
            }

            // Each product is compared with the one before it, so a single change anywhere in the
            // list sets mixed.
            if (product.getStatus_id() != status) {
                mixed = true;
            }

            status = product.getStatus_id();
        }

        if (pending && !mAllowMixedOrder) {
            return 1;
        } else if (mixed) {
            return 3;
        } else {
            return status;
        }
    }
}
