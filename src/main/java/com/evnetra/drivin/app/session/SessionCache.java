/*
 * Holds the signed-in driver's session state in memory and mirrors each value to persistent
 * storage so it survives a process restart. The account name, tracking start time, push token and
 * drivin token go to a private SharedPreferences file. Lists and selected objects (vehicle,
 * scenarios, routes, reasons, addresses, orders, event types, deliveries, settings, stop values,
 * GPS flag) go to separate files under the app files directory through the inherited save and load
 * helpers. One shared instance comes from getCache, whose constructor restores the eagerly cached
 * values at once; most setters update the field and then write it, and most getters return the
 * field. clear wipes memory, preferences and files, while clearSession only drops the account and
 * the preferences.
 */
package com.evnetra.drivin.app.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.utils.AccountUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Relies on AbstractCache for the save and load helpers that serialize one object per file.
 */
public class SessionCache extends AbstractCache {
	/**
	 * Bare file names resolved by getCacheFile. PATH_TOKEN_PUSH, PATH_TOKEN_DRIVIN and
	 * PATH_PASSWORD are used as preference keys instead, while several KEY_ constants below double
	 * as file names for the stop values and the GPS flag.
	 */
	private final static String PATH_PREVIOUS_SESSION = "previous_user.cache";
	private final static String PATH_VEHICLES = "vehicles.cache";
	private final static String PATH_ACTIVE_VEHICLE = "active_vehicle.cache";
	private final static String PATH_SCENARIOS = "scenarios.cache";
	private final static String PATH_ACTIVE_SCENARIO = "active_scenario.cache";
	private final static String PATH_ROUTES = "routes.cache";
	private final static String PATH_REASONS = "reasons.cache";
	private final static String PATH_REASONS_APPROVED = "reasons_approved.cache";
	private final static String PATH_REASONS_GIVERECEIVE = "reasons_givereceive.cache";
	private final static String PATH_REASONS_AUTHVISIT = "reasons_authvisit.cache";
	private final static String PATH_REASONS_ALLREASONS = "all_reasons.cache";
	private final static String PATH_REASONS_DRIVIN_REASONS = "drivin_reasons.cache";
	private final static String PATH_ACTIVE_REASON = "active_reason.cache";
	private final static String PATH_ADDRESSES = "addresses.cache";
	private final static String PATH_ORDERS = "orders.cache";
	private final static String PATH_ACTIVE_ORDER = "active_order.cache";
	private final static String PATH_ACTIVE_ADDRESS = "active_address.cache";
	private final static String PATH_ORDENES = "ordenes.cache";
	private final static String PATH_ACTIVE_ORDEN = "active_orden.cache";
	private final static String PATH_ACTIVE_PRODUCTO = "active_producto.cache";
	private final static String PATH_TOKEN_PUSH = "active_token_push.cache";
	private final static String PATH_EVENT_TYPES = "event_types.cache";
	private final static String PATH_DRIVIN_EVENT_TYPES = "drivin_event_types.cache";
	private final static String PATH_ALL_EVENT_TYPES = "all_event_types.cache";
	private final static String PATH_DELIVERIES = "deliveries.cache";
	private final static String PATH_APP_SETTINGS = "app_settings.cache";
	private final static String PATH_TOKEN_DRIVIN = "token.drivin";
	private final static String PATH_PASSWORD = "password.drivin";


	/**
	 * The new account that has successfully logged on
	 */
	private Account mActiveSession;

	/**
	 * Account name of the user whose data filled the file cache; clearOldUserCache compares
	 * against it to decide whether cached data belongs to someone else.
	 */
	private String mPreviousUser;
	private Vehicle mActiveVehicle;
	private ArrayList<Scenario> mScenarioList;
	private Scenario mActiveScenario;
	private ArrayList<Route> mRouteList;
	private ArrayList<Reason> mReasonList;
	private ArrayList<Reason> mReasonApprovedList;
	private ArrayList<Reason> mReasonsGiveReceive;
	private ArrayList<Reason> mReasonsAuthVisit;
	private ArrayList<Reason> all_reasons;
	private ArrayList<Reason> drivin_reasons;
	private Reason mActiveReason;
	private ArrayList<Address> mAddressList;
	private Address mActiveAddress;
	private ArrayList<Orden> mOrdenList;
	private Orden mActiveOrden;
	private Product mActiveProduct;
	private ArrayList<EventType> mEventTypes;
	private ArrayList<EventType> drivin_event_types;
	private ArrayList<EventType> all_event_types;
	private ArrayList<DrivinDelivery> mDeliveryList;
	private AppSettings mAppSettings;
	/**
	 * Tracking start time restored from preferences; 0 means none recorded.
	 */
	private long mStartTime;

	private static SessionCache sSessionCache;
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	private static final String PREFERENCES = "preferences.pref";
	private static final String KEY_ACTIVE_SESSION = "active_session.cache";
	private static final String KEY_TRACKING_START_TIME = "tracking_start_time.cache";
	private static final String KEY_STOP_TIME = "stop_time.cache";
	private static final String KEY_STOP_AREA = "stop_area.cache";
	private static final String KEY_KNOWN_STOP_AREA = "known_stop_area.cache";
	private static final String KEY_STOP_ID = "stop_id.cache";
	private static final String KEY_USE_GPS_TRACKER = "use_gps_tracker.cache";
	/**
	 * Static and not persisted, so it starts false in each new process and clear does not touch
	 * it.
	 */
	private static boolean force_sync = false;

	private String mTokenPush;
	private String mTokenDrivin;
	private String mPassword;
	private int mStopTime;
	private int mStopArea;
	private int mStopId = 0;
	private int mKnownStopArea;
	private boolean mUseGpsTracker;


	public static void setForceSync(boolean value) {
		force_sync = value;
	}

	public static boolean getForceSync() {
		return force_sync;
	}

	/**
	 * Lazily builds the shared instance; synchronized so two threads cannot both construct it and
	 * run the restore twice. Only the context passed on the first call is kept and used for all
	 * later file and preference access.
	 */
	public static synchronized SessionCache getCache(Context context) {
		if (sSessionCache == null) {
			sSessionCache = new SessionCache(context);
		}
		return sSessionCache;
	}

	public SessionCache(Context context) {
		mContext = context;
		// Mode 0 is Context.MODE_PRIVATE, so the preference file is private to the app.
		mSharedPreferences = context.getSharedPreferences(PREFERENCES, 0);
		// Reads every eagerly cached file on the calling thread before returning, so the first
		// getCache call blocks on disk I/O.
		blockingRestore();
	}

	/**
	 * Each cache file sits directly in the app's private files directory; path must be a bare name
	 * such as "routes.cache".
	 */
	private File getCacheFile(String path) {
		return new File(mContext.getFilesDir(), path);
	}

	@SuppressLint("CommitPrefEdits")
	private void blockingRestore() {
		// restore the active session from Shared Preferences
		String activeSessionName = mSharedPreferences.getString(KEY_ACTIVE_SESSION, null);
		// A missing name, as after clearSession, is passed on as null and AccountUtils decides
		// what that yields.
		mActiveSession = AccountUtils.getUserAccount(mContext, activeSessionName);

		// restore the previous user (for use with clearOldUserCache)
		mPreviousUser = (String) load(getCacheFile(PATH_PREVIOUS_SESSION));

		// getLong throws if the key holds a value of another type; the entry is then overwritten
		// with 0 so later reads succeed.
		try {
			// Restore all the other stuff...
			mStartTime = mSharedPreferences.getLong(KEY_TRACKING_START_TIME, 0);
		} catch (Exception e) {
			// The stored start time could not be read as a long, fall back to 0
			mSharedPreferences.edit().putLong(KEY_TRACKING_START_TIME, 0).apply();
			mStartTime = 0;
		}

		// Use GPS Tracker, enabled unless stored otherwise
		if (load(getCacheFile(KEY_USE_GPS_TRACKER)) != null) {
			// The file is read once to test for presence and again for the value; with no file the
			// tracker counts as enabled.
			mUseGpsTracker = (boolean) load(getCacheFile(KEY_USE_GPS_TRACKER));
		} else {
			mUseGpsTracker = true;
		}

		// Token Push
		mTokenPush = mSharedPreferences.getString(PATH_TOKEN_PUSH, "");

		// Each file yields whatever object was saved, or null; the unchecked casts assume each
		// file was written by the matching setter. The give/receive, auth-visit, all and drivin
		// reason lists are not restored here; their getters read the files on demand.
		mActiveVehicle = (Vehicle) load(getCacheFile(PATH_ACTIVE_VEHICLE));
		mScenarioList = (ArrayList<Scenario>) load(getCacheFile(PATH_SCENARIOS));
		mActiveScenario = (Scenario) load(getCacheFile(PATH_ACTIVE_SCENARIO));
		mRouteList = (ArrayList<Route>) load(getCacheFile(PATH_ROUTES));
		mReasonList = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS));
		mReasonApprovedList = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_APPROVED));

		mActiveReason = (Reason) load(getCacheFile(PATH_ACTIVE_REASON));
		mAddressList = (ArrayList<Address>) load(getCacheFile(PATH_ADDRESSES));
		mActiveAddress = (Address) load(getCacheFile(PATH_ACTIVE_ADDRESS));
		mOrdenList = (ArrayList<Orden>) load(getCacheFile(PATH_ORDENES));
		mActiveOrden = (Orden) load(getCacheFile(PATH_ACTIVE_ORDEN));
		mScenarioList = (ArrayList<Scenario>) load(getCacheFile(PATH_SCENARIOS));

		// Event types
		mEventTypes = (ArrayList<EventType>) load(getCacheFile(PATH_EVENT_TYPES));

		// Event types
		drivin_event_types = (ArrayList<EventType>) load(getCacheFile(PATH_DRIVIN_EVENT_TYPES));

		all_event_types = (ArrayList<EventType>) load(getCacheFile(PATH_ALL_EVENT_TYPES));

		// Delivery list
		mDeliveryList = (ArrayList<DrivinDelivery>) load(getCacheFile(PATH_DELIVERIES));

		// App settings
		mAppSettings = (AppSettings) load(getCacheFile(PATH_APP_SETTINGS));

		// Stop Settings

		if (load(getCacheFile(KEY_STOP_TIME)) != null) {
			// Saved as a boxed Integer by setStopTime, hence the cast; no file gives 0. The three
			// stop values below follow the same rule.
			mStopTime = (Integer) load(getCacheFile(KEY_STOP_TIME));
		} else {
			mStopTime = 0;
		}

		if (load(getCacheFile(KEY_STOP_AREA)) != null) {
			mStopArea = (Integer) load(getCacheFile(KEY_STOP_AREA));
		} else {
			mStopArea = 0;
		}
        if (load(getCacheFile(KEY_STOP_ID)) != null) {
            mStopId = (Integer) load(getCacheFile(KEY_STOP_ID));
        } else {
            mStopId = 0;
        }
        if (load(getCacheFile(KEY_KNOWN_STOP_AREA )) != null) {
			mKnownStopArea = (Integer) load(getCacheFile(KEY_KNOWN_STOP_AREA));
		} else {
			mKnownStopArea = 0;
		}
	}

	/**
	 * Clears the cache if the newAccount is not the same as the previously cached account
	 */
	public void clearOldUserCache(Account newAccount) {
		// Clears when there is no record of a previous user or the names differ: previous
		// "driver1" and new "driver2" wipes everything, while "driver1" again keeps it. clear also
		// erases mPreviousUser, so the caller needs setPreviousUser afterwards for the next
		// comparison to work. newAccount must not be null.
		if (mPreviousUser == null || !newAccount.name.equals(mPreviousUser)) {
			clear();
		}
	}

	/**
	 * Clears the active session and all values in the shared preferences
	 */
	@SuppressLint("CommitPrefEdits")
	public void clearSession() {
		// Only the account field and preferences are reset; file caches and other fields stay, and
		// mTokenPush and mStartTime keep their in-memory values although their preference entries
		// are gone.
		mActiveSession = null;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Clears all values and user information in memory, the shared preferences and the file cache
	 */
	@SuppressLint("CommitPrefEdits")
	public void clear() {
		// clear everything
		mActiveSession = null;
		// Stop values and start time are zeroed below, but mUseGpsTracker keeps its in-memory
		// value; because its file is deleted, the next restore reads it as true.
		mPreviousUser = null;
		mActiveVehicle = null;
		mRouteList = null;
		mReasonList = null;
		mReasonApprovedList = null;
		mReasonsGiveReceive = null;
		mReasonsAuthVisit = null;
		all_reasons = null;
		drivin_reasons = null;
		mDeliveryList = null;
		mActiveReason = null;
		mAppSettings = null;
		mAddressList = null;
		mActiveAddress = null;
		mActiveOrden = null;
		mOrdenList = null;
		mScenarioList = null;
		mTokenPush = null;
		mEventTypes = null;
		drivin_event_types = null;
		all_event_types = null;
		mActiveScenario = null;


		// reset the stored values
        mStartTime = 0;
        mStopArea = 0;
        mStopTime = 0;
        mKnownStopArea = 0;
        mStopId = 0;

		// Clearing preferences also removes the active account name, start time, push token and
		// drivin token entries.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.apply();

		// reset the file cache
		getCacheFile(PATH_PREVIOUS_SESSION).delete();
		getCacheFile(PATH_VEHICLES).delete();
		getCacheFile(PATH_ACTIVE_VEHICLE).delete();
		getCacheFile(PATH_ROUTES).delete();
		getCacheFile(PATH_REASONS).delete();
		getCacheFile(PATH_REASONS_APPROVED).delete();
 		getCacheFile(PATH_ACTIVE_REASON).delete();
		getCacheFile(PATH_ADDRESSES).delete();
		getCacheFile(PATH_ACTIVE_ADDRESS).delete();
		getCacheFile(PATH_ORDENES).delete();
		getCacheFile(PATH_ACTIVE_ORDEN).delete();
        getCacheFile(PATH_ORDERS).delete();
		getCacheFile(PATH_SCENARIOS).delete();
        getCacheFile(KEY_USE_GPS_TRACKER).delete();
		getCacheFile(PATH_EVENT_TYPES).delete();
		getCacheFile(PATH_DRIVIN_EVENT_TYPES).delete();
		getCacheFile(PATH_ALL_EVENT_TYPES).delete();
		getCacheFile(PATH_ACTIVE_SCENARIO).delete();
		getCacheFile(PATH_DELIVERIES).delete();
		getCacheFile(PATH_APP_SETTINGS).delete();
		getCacheFile(KEY_STOP_TIME).delete();
		getCacheFile(KEY_STOP_AREA).delete();
		getCacheFile(KEY_STOP_ID).delete();
		getCacheFile(KEY_KNOWN_STOP_AREA).delete();
		getCacheFile(PATH_REASONS_GIVERECEIVE).delete();
		getCacheFile(PATH_REASONS_AUTHVISIT).delete();
		getCacheFile(PATH_REASONS_ALLREASONS).delete();
		getCacheFile(PATH_REASONS_DRIVIN_REASONS).delete();
	}

	/**
	 * Creates the list on first use, appends, then rewrites the whole list to disk on every call,
	 * so each write grows with the list.
	 */
	public void addDelivery(DrivinDelivery delivery) {
		if (null == mDeliveryList) {
			mDeliveryList = new ArrayList<>();
		}
		mDeliveryList.add(delivery);
		save(mDeliveryList, getCacheFile(PATH_DELIVERIES));
	}

	public void setDeliveryList(ArrayList<DrivinDelivery> deliveryList) {
		mDeliveryList = deliveryList;
		save(deliveryList, getCacheFile(PATH_DELIVERIES));
	}

	/**
	 * An empty list created here is kept in memory but not written; changes callers make to the
	 * returned list reach disk only through setDeliveryList or a later addDelivery.
	 */
	public ArrayList<DrivinDelivery> getDeliveryList() {
		if (null == mDeliveryList) {
			mDeliveryList = new ArrayList<>();
		}
		return mDeliveryList;
	}

	/**
	 * Replaces every order whose id equals updOrden's, not just the first, then rewrites the file
	 * even when nothing matched. With no list loaded nothing happens and updOrden is not added.
	 */
	public void updateOrderList (Orden updOrden) {
		if (mOrdenList != null) {
			Orden auxOrden;
			for (int i = 0; i < mOrdenList.size(); i++) {
				auxOrden = mOrdenList.get(i);
				if (auxOrden.getId() == updOrden.getId()) {
					mOrdenList.set(i, updOrden);
				}
			}

			setOrdenList(mOrdenList);
		}
	}

	/**
	 * Matches by scenario id when updAddress has a nonzero one, otherwise by recycler id. For
	 * example, scenario id 7 replaces every entry with scenario id 7; scenario id 0 with recycler
	 * id "r1" replaces entries whose recycler id is "r1"; 0 with a null recycler id replaces
	 * nothing but still rewrites the file.
	 */
	public void updateAddressList(Address updAddress) {
		if (mAddressList != null) {
			Address auxAddress;
			for (int i = 0; i < mAddressList.size(); i++) {
				auxAddress = mAddressList.get(i);
				if (updAddress.getAddressScenarioId() != 0) {
					if (auxAddress.getAddressScenarioId() == updAddress.getAddressScenarioId()) {
						mAddressList.set(i, updAddress);
					}
				} else if (updAddress.getmRecyclerId() != null && updAddress.getmRecyclerId().equals(auxAddress.getmRecyclerId())) {
					mAddressList.set(i, updAddress);
				}
			}

			setAddressList(mAddressList);
		}
	}

	/**
	 * Stored in preferences rather than a file, so clearSession removes it from disk;
	 * blockingRestore reads it back with an empty-string default.
	 */
	public void setTokenPush(String tokenPush) {
		mTokenPush = tokenPush;
		mSharedPreferences.edit().putString(PATH_TOKEN_PUSH, mTokenPush).apply();
	}

	/**
	 * The int is boxed to Integer for save, matching the Integer cast used when restoring.
	 */
	public void setStopTime(int StopTime) {
		mStopTime = StopTime;
		save(StopTime, getCacheFile(KEY_STOP_TIME));
	}

	public int getStopTime() {
		return  mStopTime;
	}

	public void setStopArea(int StopArea) {
		mStopArea = StopArea;
		save(StopArea, getCacheFile(KEY_STOP_AREA));
	}

	public int getStopArea() {
		return mStopArea;
	}

	public void setStopId(int StopId) {
		mStopId = StopId;
		save(StopId, getCacheFile(KEY_STOP_ID));
	}

	public int getStopId() {
		return mStopId;
	}

    /**
     * Kept in its own file, so clearSession leaves it unchanged while clear deletes it.
     */
    public void setUseGpsTracker(boolean UseGpsTracker) {
        mUseGpsTracker = UseGpsTracker;
        save(UseGpsTracker, getCacheFile(KEY_USE_GPS_TRACKER));
    }

    public boolean getUseGpsTracker() {
		return mUseGpsTracker;
    }

    public String getTokenPush() {
		return mTokenPush;
	}

	public String getPreviousUser() {
		return mPreviousUser;
	}

	/**
	 * Saved to a file rather than preferences, so it survives clearSession and clearOldUserCache
	 * can still compare after a restart.
	 */
	public void setPreviousUser(String previousUser) {
		mPreviousUser = previousUser;
		// Also update the file cache so we remember after restart
		save(mPreviousUser, getCacheFile(PATH_PREVIOUS_SESSION));
	}

	public Account getActiveSession() {
		return mActiveSession;
	}

	/**
	 * Sets the given account as the active account in the session preferences,
	 * but does not store to the database
	 */
	public void setActiveSession(Account selectedAccount) {
		// selectedAccount must not be null, because its name is written to preferences on the next
		// line.
		mActiveSession = selectedAccount;
		// Also update the account in the SharedPreferences (persistence)
		mSharedPreferences.edit().putString(KEY_ACTIVE_SESSION, mActiveSession.name).apply();
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long start) {
		mStartTime = start;
		// Also persist the start time in the SharedPreferences
		mSharedPreferences.edit().putLong(KEY_TRACKING_START_TIME, start).apply();
	}

	public Vehicle getActiveVehicle() {
		return mActiveVehicle;
	}

	public void setActiveVehicle(Vehicle vehicle) {
		mActiveVehicle = vehicle;
		save(mActiveVehicle, getCacheFile(PATH_ACTIVE_VEHICLE));
	}

	public ArrayList<Reason> getReasonList() {
		return mReasonList;
	}

	public ArrayList<Reason> getReasonApprovedList() {
		return mReasonApprovedList;
	}

	public void setReasonList(ArrayList<Reason> reasonsList) {
		mReasonList = reasonsList;
		save(mReasonList, getCacheFile(PATH_REASONS));
	}

	public void setReasonApprovedList(ArrayList<Reason> reasonsList) {
		mReasonApprovedList = reasonsList;
		save(mReasonApprovedList, getCacheFile(PATH_REASONS_APPROVED));
	}

	/**
	 * Reads the file on every call instead of trusting the field. A missing file gives a new empty
	 * list that is not stored, so edits to it are lost unless passed to the setter.
	 */
	public ArrayList<Reason> getmReasonsGiveReceive() {
		mReasonsGiveReceive = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_GIVERECEIVE));
		if (mReasonsGiveReceive == null) {
			return new ArrayList<>();
		}
		return mReasonsGiveReceive;
	}

	public void setmReasonsGiveReceive(ArrayList<Reason> ReasonsGiveReceive) {
		mReasonsGiveReceive = ReasonsGiveReceive;
		save(mReasonsGiveReceive, getCacheFile(PATH_REASONS_GIVERECEIVE));
	}

	public ArrayList<Reason> getmReasonsAuthVisit() {
		// Same read-on-each-call rule and unstored empty fallback as getmReasonsGiveReceive.
		mReasonsAuthVisit = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_AUTHVISIT));
		if (mReasonsAuthVisit == null) {
			return new ArrayList<>();
		}
		return mReasonsAuthVisit;
	}

	public void setmReasonsAuthVisit(ArrayList<Reason> ReasonsAuthVisit) {
		mReasonsAuthVisit = ReasonsAuthVisit;
		save(mReasonsAuthVisit, getCacheFile(PATH_REASONS_AUTHVISIT));
	}

	public ArrayList<Reason> getAll_reasons() {
		// Same read-on-each-call rule and unstored empty fallback as getmReasonsGiveReceive.
		all_reasons = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_ALLREASONS));
		if (all_reasons == null) {
			return new ArrayList<>();
		}
		return all_reasons;
	}

	public void setAll_reasons(ArrayList<Reason> AllReasons) {
		all_reasons = AllReasons;
		save(all_reasons, getCacheFile(PATH_REASONS_ALLREASONS));
	}

	public ArrayList<Reason> getDrivinReasons() {
		// Same read-on-each-call rule and unstored empty fallback as getmReasonsGiveReceive.
		drivin_reasons = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_DRIVIN_REASONS));
		if (drivin_reasons == null) {
			return new ArrayList<>();
		}
		return drivin_reasons;
	}

	public void setDrivinReasons(ArrayList<Reason> drivinReasons) {
		drivin_reasons = drivinReasons;
		save(drivin_reasons, getCacheFile(PATH_REASONS_DRIVIN_REASONS));
	}

	public Reason getActiveReason() {
		 return mActiveReason;
	}

	public void setActiveReason(Reason reason) {
		mActiveReason = reason;
		save(mActiveReason, getCacheFile(PATH_ACTIVE_REASON));
	}

	public void setAppSettings(AppSettings appSettings) {
		mAppSettings = appSettings;
		save(mAppSettings, getCacheFile(PATH_APP_SETTINGS));
	}

	public AppSettings getAppSettings () {
		// When unset, each call returns a fresh default AppSettings that is not kept, so changes
		// to it persist only if passed to setAppSettings.
		if (mAppSettings == null) {
			return new AppSettings();
		}
		return mAppSettings;
	}

	public ArrayList<Scenario> getScenarioList() {
		return mScenarioList;
	}

	public void setScenarioList(ArrayList<Scenario> scenarioList) {
		mScenarioList = scenarioList;
		save(mScenarioList, getCacheFile(PATH_SCENARIOS));
	}

	public Scenario getActiveScenario() {
		return mActiveScenario;
	}

	public void setActiveScenario(Scenario scenario) {
		mActiveScenario = scenario;
		save(mActiveScenario, getCacheFile(PATH_ACTIVE_SCENARIO));
	}

	public ArrayList<Route> getRouteList() {
		return mRouteList;
	}

	public void setRouteList(ArrayList<Route> routeList) {
		mRouteList = routeList;
		save(mRouteList, getCacheFile(PATH_ROUTES));
	}

	public ArrayList<Address> getAddressList() {
		// The empty fallback is not stored, so mAddressList stays null and updateAddressList does
		// nothing until setAddressList is called.
		if (mAddressList == null) {
			return new ArrayList<>();
		}
		return mAddressList;
	}

	public void setAddressList(ArrayList<Address> addressList) {
		mAddressList = addressList;
		save(mAddressList, getCacheFile(PATH_ADDRESSES));
	}

	public boolean isAddressActive() {
		// Needs both a selected address and a nonzero start time from TrackingService, not this
		// cache's mStartTime; with an address set but a tracking start of 0 the result is false.
		return (mActiveAddress != null && TrackingService.getStartTime() != 0) ? true : false;
	}

	public Address getActiveAddress() {
		return mActiveAddress;
	}

	public void setActiveAddress(Address address) {
		mActiveAddress = address;
		save(mActiveAddress, getCacheFile(PATH_ACTIVE_ADDRESS));
	}

	public Orden getActiveOrden() {
		return mActiveOrden;
	}

	public void setActiveOrden(Orden orden) {
		mActiveOrden = orden;
		save(mActiveOrden, getCacheFile(PATH_ACTIVE_ORDEN));
	}

	public void setActiveProducto(Product product) {
		mActiveProduct = product;
		save(mActiveProduct, getCacheFile(PATH_ACTIVE_PRODUCTO));
	}

    public ArrayList<Orden> getOrdenList() {
        return mOrdenList;
    }

	public void setOrdenList(ArrayList<Orden> ordenList) {
		mOrdenList = ordenList;
		save(mOrdenList, getCacheFile(PATH_ORDENES));
	}

	public ArrayList<EventType> getEventTypes() {
		return mEventTypes;
	}

	public void setEventTypes(ArrayList<EventType> eventTypes) {
		mEventTypes = eventTypes;
		save(mEventTypes, getCacheFile(PATH_EVENT_TYPES));
	}

	public ArrayList<EventType> getDrivin_event_types() {
		return drivin_event_types;
	}

	public void setDrivin_event_types(ArrayList<EventType> drivinEventTypes) {
		drivin_event_types = drivinEventTypes;
		save(drivin_event_types, getCacheFile(PATH_DRIVIN_EVENT_TYPES));
	}

	public ArrayList<EventType> getAll_event_types() {
		return all_event_types;
	}

	public void setAll_event_types(ArrayList<EventType> allEventTypes) {
		all_event_types = allEventTypes;
		save(all_event_types, getCacheFile(PATH_ALL_EVENT_TYPES));
	}

	public String getmTokenDrivin() {
		// Read from preferences on every call; an absent key gives an empty string, as after
		// clearSession or clear.
		mTokenDrivin = mSharedPreferences.getString(PATH_TOKEN_DRIVIN, "");
		return mTokenDrivin;
	}

	public void setmTokenDrivin(String mTokenDrivin) {
		// Preferences are written before the field; both end up holding the new token.
		mSharedPreferences.edit().putString(PATH_TOKEN_DRIVIN, mTokenDrivin).apply();
		this.mTokenDrivin = mTokenDrivin;
	}

	public int getmKnownStopArea() {
		return mKnownStopArea;
	}

	public void setmKnownStopArea(int mknownStopArea) {
		mKnownStopArea = mknownStopArea;
		save(mKnownStopArea, getCacheFile(KEY_KNOWN_STOP_AREA));
	}

	/**
	 * Read from the active account, where the authenticator keeps the password, not from the
	 * preferences.
	 */
	public String getmPassword() {
		// Needs an active session to be set. The value comes from AccountManager for that account,
		// not from the field filled by setmPassword.
		mPassword = AccountManager.get(mContext).getPassword(getActiveSession());
		return mPassword;
	}

	public void setmPassword (String password) {
		// The password is not kept in plain text in the preferences; a copy left there is
		// removed.
		mSharedPreferences.edit().remove(PATH_PASSWORD).apply();
		this.mPassword = password;
	}
}
