/*
 * Checks the forced-update prompt on the plans screen. A remote-config properties file, located
 * through a system property, sets the required version. Each plans screen built after the file is
 * written either shows no YesNoDialogFragment or shows one whose positive button opens the store
 * page. The finally block clears the property and deletes the file, so neither outlasts the test.
 */
package com.evnetra.drivin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateCheckerTest {

    private static final String STORE = "https://play.google.com/store/apps/details?id=com.evnetra.drivin.app";

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void plansScreenOffersTheStoreOnlyWhenRemoteConfigRequiresANewerVersion() throws Exception {
        // The test logs in once and reuses the returned intent to build two separate plans
        // screens.
        Intent plans = StandIns.logIn("chofer@evnetra.cl", "clave123");
        File config = File.createTempFile("remote-config", ".properties");
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, config.getPath());
        try {
            // An equal version must not prompt, so this screen is the negative case.
            requireVersion(config, "1.0"); // the installed one
            ScenariosActivity current = Robolectric.buildActivity(ScenariosActivity.class, plans).setup().get();
            // Waiting for plan rows gives the screen time to finish loading before the dialog's
            // absence is asserted.
            StandIns.waitFor(() -> ((ListView) current.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
            assertNull(updateDialog(current));

            // 1.0.1 is a newer patch version than 1.0, so the second screen must prompt.
            requireVersion(config, "1.0.1");
            ScenariosActivity outdated = Robolectric.buildActivity(ScenariosActivity.class, plans).setup().get();
            StandIns.waitFor(() -> updateDialog(outdated) != null);
            AlertDialog dialog = (AlertDialog) updateDialog(outdated).getDialog();
            assertEquals(outdated.getString(R.string.new_version_available), shadowOf(dialog).getTitle());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's work is posted to the main looper, and idling runs it so the view intent
            // is started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(outdated).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The expected data is the same URL that requireVersion writes as
            // force_update_store_url.
            assertEquals(STORE, store.getDataString());
        } finally {
            System.clearProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY);
            config.delete();
        }
    }

    /**
     * Returns the first YesNoDialogFragment among the screen's fragments, or null when none has
     * been added.
     */
    private static YesNoDialogFragment updateDialog(ScenariosActivity plans) {
        for (Fragment fragment : plans.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof YesNoDialogFragment) return (YesNoDialogFragment) fragment;
        }
        return null;
    }

    private static void requireVersion(File config, String version) throws Exception {
        // Each call rewrites the whole file in UTF-8, keeping the flag on and the store URL fixed
        // while only the version changes.
        Files.write(config.toPath(), ("force_update_required=true\nforce_update_current_version=" + version
                + "\nforce_update_store_url=" + STORE + "\n").getBytes("UTF-8"));
    }
}
