/*
 * Hosts the products fragment for an order and vehicle passed in the starting intent, while the
 * address comes from the session cache. onCreate hands the order and vehicle to the fragment as
 * arguments, and the options menu offers logout. It also offers a dialog to add an event for the
 * address, shown depending on the settings, the vehicle and the address state.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.ProductsFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

public class ProductsActivity extends AppCompatActivity {

    private ProductsFragment mProductsFragment;
    private Orden mOrden;
    private Address mAddress;
    private Vehicle mVehicle;

    /**
     * Both objects are cast to Parcelable and sent as extras, which onCreate reads back and
     * forwards to the fragment.
     */
    public static Intent getIntent(Context context, Orden order, Vehicle vehicle){
        Intent intent = new Intent(context, ProductsActivity.class);
        intent.putExtra("orden", (Parcelable) order);
        intent.putExtra("vehicle", (Parcelable) vehicle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        mOrden = getIntent().getParcelableExtra("orden");
        mAddress = SessionCache.getCache(this).getActiveAddress();
        mVehicle = getIntent().getParcelableExtra("vehicle");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // After recreation the fragment is found by its tag and kept, so its state is not
        // replaced, and the transaction commits with no change.
        mProductsFragment = (ProductsFragment) getSupportFragmentManager().findFragmentByTag("fragment_products");

        if ( mProductsFragment == null) {
            mProductsFragment = new ProductsFragment();
            Bundle args = new Bundle();
            args.putParcelable("orden", mOrden);
            args.putParcelable("vehicle", mVehicle);
            mProductsFragment.setArguments(args);
            transaction.replace(R.id.layout, mProductsFragment, "fragment_products");
        }

        transaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.products_menu, menu);

        AppSettings settings = SessionCache.getCache(this).getAppSettings();

        // Assistant vehicles never see the add-event item; for others it needs events enabled in
        // settings and an address that is open or marked for revisit, so a closed address with
        // revisit true still shows it.
        if(mVehicle.isIs_assistant()){
            MenuItem add_event = menu.findItem(R.id.action_add_event);
            add_event.setVisible(false);
        }
        else {
            MenuItem add_event = menu.findItem(R.id.action_add_event);
            add_event.setVisible(settings.getEvents() && (!mAddress.getClosed() || mAddress.getRevisit()));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            logout();
            return true;
        }

        if (id == R.id.action_add_event) {
            // The event dialog gets the address scenario, id and code; the item is not marked
            // handled here and falls through to the superclass call.
            AddEventFragment eventFragment = AddEventFragment.newInstance(mAddress.getAddressScenarioId(), mAddress.getId(), mAddress.getCode(), false, false, true, null, null, null);
            eventFragment.show(this.getSupportFragmentManager(), "add event");
        }
        return super.onOptionsItemSelected(item);
    }



    public void logout() {
        SessionManager.logout(this);
    }
}
