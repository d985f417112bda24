/*
 * Builds the folder paths under which photos are stored, both as relative keys and as absolute
 * local directories. Each get...Path method fills one format template with scenario and entity
 * ids. Each getLocalImages... method prefixes that relative path with the app's external Pictures
 * directory, "/.drivin/" and the given storage name. For example, scenario 5 and address scenario
 * 42 give "pod/scenarios/5/address_scenarios/42/".
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.os.Environment;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Route;

import java.io.File;

public class DrivinFileUtils {
    /**
     * The templates are public, static and not final, so any reassignment changes every path built
     * afterwards. Each template ends with "/", so the local paths built from them are directories.
     */
    public static String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";
    public static String photo_file_format_events = "pod/scenarios/%1$d/vehicle_results/%2$d/event_types/%3$d/";

    public static String photo_file_format_checklist = "pod/scenarios/%1$d/vehicle_result_trips/%2$d/checklists/";
    public static String photo_file_format_customfields = "pod/scenarios/%1$d/address_scenarios/%2$d/custom_fields/";

    /**
     * Only this variant returns a File; the others return the path as a String. The directory is
     * not created here.
     */
    public static File getLocalImagesDir(Address address, String localStorageName, int scenarioId, Context context) {
        String localPath = "/.drivin/" + localStorageName + "/" + DrivinFileUtils.getImagesPath(address, scenarioId);
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) .getAbsolutePath() + localPath);
    }

    private static String getImagesPath(Address address, int scenarioId) {
        return String.format(photo_file_format_address, scenarioId, address.getAddressScenarioId());
    }

    /**
     * For example, with storage name "s", scenario 5, route id 7 and event type 3, the result ends
     * in "/.drivin/s/pod/scenarios/5/vehicle_results/7/event_types/3/".
     */
    public static String getLocalImagesDirectoryForEvents(Integer eventTypeId, String localStorageName, int scenarioId, Route route, Context context) {
        String localPath = "/.drivin/" + localStorageName + "/" + DrivinFileUtils.getEventAWSImagesPath(eventTypeId, scenarioId, route);
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) .getAbsolutePath() + localPath;
    }

    public static String getEventAWSImagesPath(Integer eventTypeId, int scenarioId, Route route) {
        return String.format(photo_file_format_events, scenarioId, route.getId(), eventTypeId);
    }


    public static String getLocalImagesDirForChecklists(int scenarioTripId, String localStorageName, int scenarioId, Context applicationContext) {
        String localPath = "/.drivin/" + localStorageName + "/" + DrivinFileUtils.getChecklistsImagesPath(scenarioTripId, scenarioId);
        return applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) .getAbsolutePath() + localPath;
    }

    /**
     * The parameters come in the order (trip, scenario), but the template puts scenarioId first.
     * Trip 8 in scenario 5 therefore gives "pod/scenarios/5/vehicle_result_trips/8/checklists/".
     */
    public static String getChecklistsImagesPath(int scenarioTripId, int scenarioId) {
        return String.format(photo_file_format_checklist, scenarioId, scenarioTripId);
    }

    public static String getLocalImagesDirForCustomfields(String localStorageName, int addressScenarioId, int scenarioId, Context applicationContext) {
        String localPath = "/.drivin/" + localStorageName + "/" + DrivinFileUtils.getCustomfieldsImagesPath(addressScenarioId, scenarioId);
        return applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) .getAbsolutePath() + localPath;
    }

    /**
     * Same argument swap as the checklist path: address scenario 42 in scenario 5 gives
     * "pod/scenarios/5/address_scenarios/42/custom_fields/".
     */
    public static  String getCustomfieldsImagesPath(int addressScenarioId, int scenarioId) {
        return String.format(photo_file_format_customfields, scenarioId, addressScenarioId);
    }
}
