/*
 * Applies pickup changes to the orders held in the session cache and stamps each changed order
 * with an edit time and the stored device location. rejectAllPending and saveOrder both recompute
 * order status from the pickups through getOrderStatus, write the orders back to the cache and set
 * the given address as the active one. The code lookups match pickups ignoring case, and
 * updatePickupsByListCode marks each scanned match as loaded and saves its order through
 * saveOrder.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.DrivinPickup;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PickupHelper {
	/**
	 * Every pickup still in status 1 becomes status 4 with zero loaded units, on each order not in
	 * status 17. Each of those orders then gets its status recomputed and is stamped with the same
	 * time and the last stored location, using zeros when no location is stored.
	 */
	public static void rejectAllPending(Context pContext, Address address, Reason selected) {
		LocationObject location = new LocationPreferences(pContext).getLocationObject();
		SessionCache mCache = SessionCache.getCache(pContext);
		ArrayList<Orden> ordenes = mCache.getOrdenList();
		// The edit time is the cached server time when it is not zero, and otherwise the device
		// time in GMT milliseconds, kept as a string.
		String time = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
		String serverTime = String.valueOf(SettingsCache.getCache(pContext).getServerTime());
		if(!serverTime.equals("0"))	time = serverTime;
		double lat = location == null ? 0.0 : location.getLat();
		double lng = location == null ? 0.0 : location.getLng();
		for(Orden ord : ordenes){
			if(ord.getOrder_status_id() != 17){
				for (DrivinPickup pickup : ord.getDrivin_pickups()) {
					if (pickup.getPickup_status_id() == 1) {
						pickup.setPickup_status_id(4);
						pickup.setLoaded_units(0);
					}
				}
				ord.setOrder_status_id(getOrderStatus(ord, true));
				if(ord.getOrder_status_id() == 4)
					ord.setReason_id(selected == null ? null : selected.getId());
				ord.setEditedTimestamp(time);
				ord.setLatitude(lat);
				ord.setLongitude(lng);
				double speed = location == null ? 0.0 : location.getmSpeed();
				float accuracy = location == null ? 0 : location.getmAccuracy();
				long locationTimestamp = location == null ? 0L : location.getLocation_timestamp();
				ord.setmLocationTimestamp(locationTimestamp);
				ord.setmSpeed(speed);
				ord.setmAccuracy(accuracy);
			}
		}
		// Closeness is decided from the first order only: its location is compared with the active
		// address location against the cached stop-area distance. An address that is not
		// georeferenced, or a first order with no location, is never marked close.
		if(mCache.getActiveAddress().getIsGeoref()  && ordenes.get(0).getLocation() != null) {
			float distance = mCache.getActiveAddress().getLocation().distanceTo(ordenes.get(0).getLocation());
			float stopDist = mCache.getmKnownStopArea();
			if (distance < stopDist) {
				address.setClose_to_position(true);
			} else
				address.setClose_to_position(false);
		} else {
			address.setClose_to_position(false);
		}

		mCache.setOrdenList(ordenes);
		address.setOrders(ordenes);
		mCache.setActiveAddress(address);
	}

	/**
	 * Status comes from the pickups, and no pickups gives 4. If every pickup shares one status,
	 * that status is returned, so [2,2] gives 2, while [2,4] gives 3. The value 1 for pending
	 * pickups is returned only when pending is false.
	 */
	private static int getOrderStatus(Orden orden, boolean pending) {
		if(orden.getDrivin_pickups().size() == 0) return 4;
		int result = orden.getDrivin_pickups().get(0).getPickup_status_id();
		boolean pendientes = false;
		boolean mixtas = true;
		for(DrivinPickup pick : orden.getDrivin_pickups()){
			// pendientes latches true as soon as any pickup has status 1.
			if(pendientes == false)
				pendientes = pick.getPickup_status_id() == 1;
			// Each pickup is compared with the one before it, so any change along the list marks
			// the order as mixed.
			if(pick.getPickup_status_id() != result)
				mixtas = false;
			result = pick.getPickup_status_id();
		}

		if(pendientes && !pending) return 1;
		if(!mixtas) return 3;
		return result;
	}

	public static void saveOrder(Context pContext, Address address, Orden orden) {
		orden.setOrder_status_id(getOrderStatus(orden, true));
		SessionCache mSession = SessionCache.getCache(pContext);
		String time = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
		String serverTime = String.valueOf(SettingsCache.getCache(pContext).getServerTime());
		if(!serverTime.equals("0"))	time = serverTime;
		orden.setEditedTimestamp(time);

		LocationObject location = new LocationPreferences(pContext).getLocationObject();
		double lat = 0.0, lng = 0.0, speed = 0.0;
		float accuracy = 0;
		long locationTimestamp = 0L;
		if(location != null) {
			lat = location.getLat();
			lng = location.getLng();
			locationTimestamp = location.getLocation_timestamp();
			speed = location.getmSpeed();
			accuracy = location.getmAccuracy();
		}
		orden.setLatitude(lat);
		orden.setLongitude(lng);
		orden.setmSpeed(speed);
		orden.setmAccuracy(accuracy);
		orden.setmLocationTimestamp(locationTimestamp);

		// The order is written to the session list before the address takes that list, so the
		// address holds the updated order.
		mSession.updateOrderList(orden);
		address.setOrders(mSession.getOrdenList());
		address.setShouldUpdate(true);
		// Pickups in status 2 get the same edit time as their loaded_at, but only when they have
		// none yet, so an earlier load time is kept.
		for(DrivinPickup pick : orden.getDrivin_pickups()){
			if(pick.getPickup_status_id() == 2) {
				if(pick.getLoaded_at() == null || pick.getLoaded_at().isEmpty())
					pick.setLoaded_at(time);
			}
		}
		mSession.setActiveAddress(address);
	}

	/**
	 * The first pickup whose code matches, ignoring case, decides the result: false if it is
	 * already in status 2, true otherwise. Null means no pickup in the address has that code.
	 */
	public static Boolean checkFindPickupByCode(String code, Address address) {
		for(Orden orden : address.getOrders()){
			for(DrivinPickup p : orden.getDrivin_pickups()){
				if(p.getCode() != null && p.getCode().equalsIgnoreCase(code)){
					if(p.getPickup_status_id() == 2) return false;
					else return true;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same rule as checkFindPickupByCode, limited to one order.
	 */
	public static Boolean checkFindPickupByCodeInsideOrder(String code, Orden orden) {
		for(DrivinPickup p : orden.getDrivin_pickups()){
			if(p.getCode()!= null && p.getCode().equalsIgnoreCase(code)){
				if(p.getPickup_status_id() == 2) return false;
				else return true;
			}
		}
		return null;
	}
	
	/**
	 * Every pickup that matches a scanned code, across all orders, gets one loaded unit and status
	 * 2. Its order is saved once per matched pickup, and each save recomputes the status and
	 * timestamps.
	 */
	public static void updatePickupsByListCode(Address address, ArrayList<String> scanned, Context context) {
		for(String code: scanned){
			for(Orden orden : address.getOrders()){
				for(DrivinPickup p : orden.getDrivin_pickups()){
					if(p.getCode()!= null && p.getCode().equalsIgnoreCase(code)){
						p.setLoaded_units(1);
						p.setPickup_status_id(2);
						saveOrder(context,address,orden);
					}
				}
			}
		}
	}
}
