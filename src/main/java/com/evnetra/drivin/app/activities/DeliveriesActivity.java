/*
 * Hosts a DeliveriesFragment in the layout container and sets the toolbar as the action bar; the
 * static getIntent builds the intent that starts this screen.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.DeliveriesFragment;

public class DeliveriesActivity extends AppCompatActivity {
    private DeliveriesFragment mDeliveriesFragment;
    public static Intent getIntent(Context context){
        Intent intent=new Intent(context, DeliveriesActivity.class);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveries);
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
        // Looks the fragment up by tag first so a recreated activity reuses the one the framework
        // restored instead of adding a second; when it is found, the committed transaction is
        // empty.
        mDeliveriesFragment=(DeliveriesFragment)getFragmentManager().findFragmentByTag("fragment_deliveries");
        if (mDeliveriesFragment==null){
            mDeliveriesFragment=new DeliveriesFragment();
            fragmentTransaction.replace(R.id.layout,mDeliveriesFragment,"fragment_deliveries");
        }
        fragmentTransaction.commit();
       setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    }
}
