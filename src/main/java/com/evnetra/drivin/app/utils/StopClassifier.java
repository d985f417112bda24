package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.SettingsCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class StopClassifier {

	//compute Known Stops
	private  int	STOP_DETECTION_MAX_DISTANCE 	= 300;
	/**
	 * Events gathered by the latest computeKnownStops call; the list is replaced on every call, so
	 * it only ever holds the most recent stop's events.
	 */
	private ArrayList<DrivinStop.EventsTime> mEventsTimeArrayList;
	private String mCurrentTime;
	/**
	 * Scenario ids of the in-range, non-deposit addresses that passed checkKnownStop; a non-empty
	 * list is what makes computeKnownStops return true.
	 */
	private ArrayList<Integer> mAddressScenariosIds = new ArrayList<Integer>();
	private Context mContext;
	private String type_stop;

	public StopClassifier(Context context, int stopMaxDistance) {
		mContext = context;
		// A zero or negative argument keeps the default of 300, which is compared against
		// Location.distanceTo in metres.
		if(stopMaxDistance>0)
			STOP_DETECTION_MAX_DISTANCE =  stopMaxDistance;
		Log.i("TAG","StopClassifier: "+stopMaxDistance);
	}

	//compute Known
	public boolean computeKnownStops(DrivinStop successfulStop, ArrayList<Address> addressList){
		// Resetting both lists and the type first keeps each classification independent of earlier
		// stops.
		mAddressScenariosIds = new ArrayList<Integer>();
		mEventsTimeArrayList = new ArrayList<DrivinStop.EventsTime>();
		type_stop = DrivinStop.UNKNOWN_STOP;

		// Server time is read once per call so every address is judged against the same instant;
		// it is kept as a string and parsed back with Double.valueOf later.
		mCurrentTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());

		Location loc = successfulStop.getLocation();
		for (Address a: addressList){
			// The distance is truncated to whole metres, so 300.9 becomes 300 and still passes the
			// default limit.
			int distance = (int) loc.distanceTo(a.getLocation());
			if (distance <= STOP_DETECTION_MAX_DISTANCE){
				// Deposit addresses never add ids or events; they only mark the stop as a
				// warehouse stop.
				if (!a.getType().equalsIgnoreCase("DEPOSIT")){
					if (checkKnownStop(successfulStop, a)){
						checkEventsTime(successfulStop, a);
						mAddressScenariosIds.add(a.getAddressScenarioId());
						type_stop = DrivinStop.PLANNED_STOP;
					}
				} else {//tipo de popu de almacenes
					// A deposit only sets WAREHOUSE_STOP while nothing is planned yet, and a later
					// planned match overwrites it, so PLANNED_STOP wins in either order.
					if (type_stop.equals(DrivinStop.UNKNOWN_STOP)){
						type_stop = DrivinStop.WAREHOUSE_STOP;
					}
				}
			}
		}

		if (mAddressScenariosIds.size() > 0){
			return true;
		} else {
			return false;
		}
	}

	private boolean checkKnownStop(DrivinStop successfulStop, Address a) {


		// Only a closed address without revisit needs the time check; any other address counts as
		// known straight away.
		boolean knownStopByAddress = (a.getClosed() && !a.getRevisit())? false : true;
		if (knownStopByAddress)
			return true;
		else return checkTimeBetweenStopAndPOD(successfulStop, a);
	}


	//comprueba si el inicio de la parada es anterior a la hora del POD editado
	private boolean checkTimeBetweenStopAndPOD(DrivinStop successfulStop, Address a) {


		boolean knownStopByAddress = false;
		try{
			String time = a.getEditedTimestamp();

			// Estimates the stop start as server time minus the duration in minutes turned into
			// milliseconds, e.g. duration 10 subtracts 600000.
			double unfilteredTimestamp = Double.valueOf(mCurrentTime) - Double.valueOf(successfulStop.getDuration())*60*1000;

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			// Zero-padded HH:mm strings compare in clock order, but the date is dropped, so stops
			// crossing midnight compare only by hour and minute.
			String stopTime = dateFormat.format(unfilteredTimestamp);
			String podTime = dateFormat.format(Double.valueOf(time));

			if (String.valueOf(stopTime).compareTo(podTime) < 0) {
				knownStopByAddress = true;
			}

		}catch (Exception e){

		}

		// A missing or non-numeric edited timestamp lands in the catch and leaves false, so the
		// address is not counted.
		return knownStopByAddress;
	}

	/**
	 * The call order fixes the event order in the list: the RV event, then TWV, EST, and finally
	 * check-in/check-out.
	 */
	private void checkEventsTime(DrivinStop successfulStop, Address a) {

		checkRevisitEvent(a, successfulStop);
		checkViolation(a, mCurrentTime);
		checkExtendedServiceTime(a, successfulStop);
		checkCheckinCheckOutEvents(a, successfulStop);
	}

	private void checkCheckinCheckOutEvents(Address a, DrivinStop successfulStop) {
		if(successfulStop.getmEventsTimeArrayList()==null)
			return;
		for(DrivinStop.EventsTime eventsTime : successfulStop.getmEventsTimeArrayList()){
			if(eventsTime.getId_addressScenario() == a.getAddressScenarioId() && (eventsTime.getType().equals("CHECKIN") || eventsTime.getType().equals("CHECKOUT") )) {
				// The contains check stops the same event object from being added twice when the
				// same address is handled more than once.
				if(!mEventsTimeArrayList.contains(eventsTime))
					mEventsTimeArrayList.add(eventsTime);
			}

		}
	}

	//comprobar si check revisit tiene que añadirse, y cual eliminarse
	private void checkRevisitEvent(Address a, DrivinStop stop) {
		// A revisit address gets a new RV event; otherwise an RV event already on the stop is
		// reused, and its duration is overwritten on the stop's own object.
		if(a.getRevisit()){

			DrivinStop.EventsTime eventsTime = new DrivinStop.EventsTime();

			eventsTime.setId_addressScenario(a.getAddressScenarioId());
			eventsTime.setType("RV");
			eventsTime.setDuration(stop.getDuration());

			mEventsTimeArrayList.add(eventsTime);
		}else{
			DrivinStop.EventsTime eventsTimeRemoved = checkExistingRevisitEvent(stop.getmEventsTimeArrayList(), a.getAddressScenarioId());
			if(eventsTimeRemoved != null){
				eventsTimeRemoved.setDuration(stop.getDuration());
				mEventsTimeArrayList.add(eventsTimeRemoved);
			}
		}
	}

	//check si existe RV en eventsete para añadir a mEventsTimeArrayList para enviar stop
	private DrivinStop.EventsTime checkExistingRevisitEvent(ArrayList<DrivinStop.EventsTime> eventsTimeArrayList, int mAddressScenarioId) {
		if(eventsTimeArrayList==null)
			return null;
		for(DrivinStop.EventsTime eventsTime : eventsTimeArrayList){
			// Only the first RV event for the scenario is returned.
			if(eventsTime.getId_addressScenario() == mAddressScenarioId && eventsTime.getType().equals("RV")){
				return  eventsTime;
			}
		}
		return null;
	}

	public ArrayList<Integer> getAddressScenariosIds(){
		return mAddressScenariosIds;
	}

	//comprobar si hay violation
	private void checkViolation(Address a, String currentTime) {
		//si el tiempo actual es menor que el final del ventana horaria, no hay violacion

		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		// Uses the device clock's current HH:mm for the window check.
		String time=dateFormat.format(c.getTime());

		String timeWindowEnd= a.getTimeWindowEndHuman();

		// Reaching the window end exactly already counts as a violation, since the comparison is
		// >= on HH:mm strings.
		if (time.compareTo(timeWindowEnd) >= 0 ) {
			//calcular EventsTime
			DrivinStop.EventsTime eventsTime = new DrivinStop.EventsTime();

			eventsTime.setId_addressScenario(a.getAddressScenarioId());
			eventsTime.setType("TWV");
			//calcular duration
			try {

				// Both times parse onto the same base day, so the difference is the minutes past
				// the window end, e.g. 14:45 against 14:00 gives 2700000 ms, i.e. 45 minutes.
				long elapsedTime = dateFormat.parse(time).getTime() -  dateFormat.parse(timeWindowEnd).getTime();
				long elapsedhours = elapsedTime / (60 * 60 * 1000);



				int elapsedMins = (int) (elapsedTime / (60 * 1000));

				eventsTime.setDuration(elapsedMins);

			}catch (ParseException e) {
				e.printStackTrace();
				// A window end that is not HH:mm skips adding the event.
				return;
			}

			mEventsTimeArrayList.add(eventsTime);

		}
	}

	//comprobar si deben calcularse el EST
	private void checkExtendedServiceTime(Address a, DrivinStop successfulStop) {
		if(successfulStop.getDuration()!=null) {
			// The expected service time comes from the address KPI map under "service_time" and is
			// compared with the stop duration as a plain number.
			double adressExpectedPerformanceTime = Double.valueOf(a.getKPI().get("service_time").toString());
			double currentPerformanceTime = successfulStop.getDuration();
			if(currentPerformanceTime>adressExpectedPerformanceTime){
				//calcular EventsTime
				DrivinStop.EventsTime eventsTime = new DrivinStop.EventsTime();

				eventsTime.setId_addressScenario(a.getAddressScenarioId());
				eventsTime.setType("EST");

				//calcular duration
				eventsTime.setDuration(currentPerformanceTime-adressExpectedPerformanceTime);

				mEventsTimeArrayList.add(eventsTime);
			}
		}
	}


	public ArrayList<DrivinStop.EventsTime> getmEventsTimeArrayList() {
		return mEventsTimeArrayList;
	}

	public String getType_stop() {
		return type_stop;
	}

	public void setType_stop(String type_stop) {
		this.type_stop = type_stop;
	}
}
