/*
 * Hosts DetailScenarioFragment for the scenario and vehicle passed in the intent and offers only a
 * logout menu. While an instance is alive, a process-wide uncaught-exception handler first stores
 * "active_detalle_scenario" = false in the "OURINFO" preferences. It then passes the crash to the
 * handler that was the default when onCreate ran. onDestroy puts that earlier handler back. Back
 * navigation either returns to the previous screen or, when this is the task root, opens
 * ScenariosActivity with the same vehicle.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.DetailScenarioFragment;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

import java.util.ArrayList;

public class DetailScenarioActivity extends AppCompatActivity {

    private Vehicle mVehicle;
    private Scenario mScenario;

    private DetailScenarioFragment mDetailScenarioFragment;

    private ArrayList<Route> mRouteList;

    /**
     * The default handler captured in onCreate; onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;
    /**
     * Kept so onDestroy can tell whether the current default is still this instance's handler.
     */
    private Thread.UncaughtExceptionHandler mCrashHandler;

    /**
     * The "scenario" and "vehicle" keys must match the reads in onCreate; both casts require
     * Parcelable models.
     */
    public static Intent getIntent(Context context, Scenario scenario, Vehicle vehicle) {
        Intent intent = new Intent(context, DetailScenarioActivity.class);
        intent.putExtra("scenario", (android.os.Parcelable) scenario);
        intent.putExtra("vehicle", (android.os.Parcelable) vehicle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_scenario);

        final SessionCache cache = SessionCache.getCache(this);

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mPreviousHandler = defaultHandler;

        // Configuración del manejador para la interceptación de errores
        mCrashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {

                // Marca el detalle de escenario como inactivo y delega al manejador por defecto
                SharedPreferences sharedPref = getSharedPreferences("OURINFO", 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("active_detalle_scenario", false);
                // commit writes synchronously, so the flag is stored before the default handler
                // ends the process.
                editor.commit();

                defaultHandler.uncaughtException(paramThread, paramThrowable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);

        mVehicle = getIntent().getParcelableExtra("vehicle");
        mScenario = getIntent().getParcelableExtra("scenario");

        mRouteList = cache.getRouteList();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // created and added only when none exists; otherwise two copies would be stacked.
        mDetailScenarioFragment = (DetailScenarioFragment) fragmentManager.findFragmentByTag(DetailScenarioFragment.TAG);
        if (mDetailScenarioFragment == null) {

            mDetailScenarioFragment = new DetailScenarioFragment();

            Bundle args = new Bundle();
            args.putParcelable("vehicle", mVehicle);
            args.putParcelable("scenario", mScenario);
            mDetailScenarioFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.layout, mDetailScenarioFragment, DetailScenarioFragment.TAG);
            transaction.commit();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        // Put back the handler that was current before this instance installed its own.
        if (Thread.getDefaultUncaughtExceptionHandler() == mCrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // If this is not the task root, finishing returns to the previous screen. Otherwise
        // ScenariosActivity is started first, so Back does not leave the app.
        if (!isTaskRoot()) {
            finish();
        } else {
            Intent intent = ScenariosActivity.getIntent(getApplicationContext(), mVehicle);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scenarios, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Logout is the only item handled here; every other id goes to the superclass.
            case R.id.action_logout:
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void logout() {
        SessionManager.logout(this);
    }
}
