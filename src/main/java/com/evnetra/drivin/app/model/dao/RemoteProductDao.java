/*
 * Applies a change to one order's products to the session cache and tells a listener when done.
 * updateByOrder derives the order status from its products' statuses and stamps the order and
 * every product with one server time. It attaches the last stored location, or 0,0 when none is
 * stored. It then writes the order into SessionCache, pushes the refreshed order list into the
 * active address, and sets that address's closeness flag before saving it back. The active address
 * must exist in the cache before the call.
 */
package com.evnetra.drivin.app.model.dao;

import android.content.Context;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.TimeUtils;

import java.util.ArrayList;

public class RemoteProductDao {
    private onUpdateComplete mListener;
    private Context mContext;

    public RemoteProductDao(Context context, onUpdateComplete listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public interface onUpdateComplete {

        void onTaskUpdateProductsOffline();
    }

    /**
     * With no products the order's current status is kept. Otherwise any product at status 1 gives
     * 1 unless pendant is true, any two neighbouring products with different statuses give 3, and
     * if all match their shared status is returned. Examples: statuses [1,2] with pendant false
     * give 1. [1,2] with pendant true gives 3. [2,2,4] gives 3, and [2,2] gives 2.
     */
    private int getAddressStatus(Orden tempOrder, boolean pendant) {

        if(tempOrder.getProductos().size() == 0)
            return tempOrder.getOrder_status_id();

        int mStatus = tempOrder.getProductos().get(0).getStatus_id();

        boolean newStatus = false;

        boolean anyInAdvance = false;

        for(Product product : tempOrder.getProductos()){

            // The flag is only re-tested while false, so once a status 1 product is seen it stays
            // true for the rest of the loop.
            if (!anyInAdvance){
                if (product.getStatus_id() == 1) {
                    anyInAdvance = true;
                } else{
                    anyInAdvance = false;
                }
            }
            // mStatus is reassigned to each product's status below, so this compares each product
            // with the one before it.
            if (product.getStatus_id() != mStatus){
                newStatus = true;
            }
            mStatus = product.getStatus_id();

        }

        // 1: some product in advance, 3: products with mixed states
        if (anyInAdvance && !pendant){
            mStatus = 1;
        } else if (newStatus){
            mStatus = 3;
        }

        return mStatus;
    }

    public void updateByOrder(Orden tempOrder, boolean pendant) {

        // TODO REVISAR ESTADO DE PEDIDO CUANDO HAY PRODUCTOS PENDIENTES
        // TODO Y SE HAN COMPLETADO OTROS PRODUCTOS

        SessionCache cache = SessionCache.getCache(mContext);
        LocationPreferences preferences = new LocationPreferences(mContext);

        LocationObject location = preferences.getLocationObject();

        String timestamp = String.valueOf(TimeUtils.getServerTime(mContext, true));

        // The status is derived from the statuses the products already have; the loop below only
        // changes their edited timestamps.
        int status = getAddressStatus(tempOrder, pendant);

        for (Product product : tempOrder.getProductos()) {
            product.setEditedTimestamp(timestamp);
        }
        tempOrder.setOrder_status_id(status);
        tempOrder.setEditedTimestamp(timestamp);

        // With no stored location the order is written with latitude and longitude 0, not left
        // with its earlier position.
        double lat = 0, lng = 0;

        if (location != null) {
            lat = location.getLat();
            lng = location.getLng();
        }

        tempOrder.setLatitude(lat);
        tempOrder.setLongitude(lng);

        // Speed, accuracy and location timestamp are set only when a location exists; otherwise
        // the order keeps whatever values it held.
        if (location != null) {
            double speed = location.getmSpeed();
            float accuracy = location.getmAccuracy();

            tempOrder.setmLocationTimestamp(location.getLocation_timestamp());

            tempOrder.setmSpeed(speed);
            tempOrder.setmAccuracy(accuracy);
        }

        // The order is stored first so that getOrdenList returns the list that already holds it;
        // the active address then gets that list and is flagged for update.
        cache.updateOrderList(tempOrder);
        ArrayList<Orden> mNewActiveList = cache.getOrdenList();
        cache.getActiveAddress().setOrders(mNewActiveList);
        cache.getActiveAddress().setShouldUpdate(true);

        // Verificamos si el cliente es georeferenciado
        if (cache.getActiveAddress().getIsGeoref() && tempOrder.getLocation() != null) {

            Address temp = cache.getActiveAddress();

            if (temp.getLocation().distanceTo(tempOrder.getLocation()) < cache.getmKnownStopArea()) {
                cache.getActiveAddress().setClose_to_position(true);
            }
            else {
                cache.getActiveAddress().setClose_to_position(false);
            }

        }
        else {
            cache.getActiveAddress().setClose_to_position(false);
        }

        cache.updateAddressList(cache.getActiveAddress());

        // The listener is optional; a null listener just skips the callback.
        if (mListener!=null)
            mListener.onTaskUpdateProductsOffline();
    }

}
