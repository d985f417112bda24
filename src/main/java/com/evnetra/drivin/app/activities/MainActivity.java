package com.evnetra.drivin.app.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

/**
 * The launcher: the plans screen when a session is active, the login screen otherwise.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionCache cache = SessionCache.getCache(getApplicationContext());
        Vehicle vehicle = cache.getActiveVehicle();
        Intent next;
        if (cache.getActiveSession() != null && vehicle != null) {
            next = ScenariosActivity.getIntent(this, vehicle, cache.getScenarioList());
        } else {
            next = LoginActivity.getIntent(this);
        }
        startActivity(next);
        finish();
    }
}
