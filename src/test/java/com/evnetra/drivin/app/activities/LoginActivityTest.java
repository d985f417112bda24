package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void logInOpensThePlansScreen() throws Exception {
        Intent next = StandIns.logIn("chofer@evnetra.cl", "clave123");
        assertEquals(ScenariosActivity.class.getName(), next.getComponent().getClassName());
    }
}
