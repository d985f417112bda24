/*
 * Lists the addresses of the session's deliveries and opens DeliveryFragment so the user can add
 * one. The list is rebuilt from SessionCache when the view is created, on resume, on
 * pull-to-refresh, and when the dialog calls back through DeliveryActions.refresh. When there are
 * no deliveries, the whole refresh layout is hidden.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Delivery;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class DeliveriesFragment extends Fragment implements DeliveryFragment.DeliveryActions {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    public static final String TAG = "fragment_deliveries";

    public DeliveriesFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeliveries();
    }

    /**
     * Reads the cached list each time, so it needs the views bound in onCreateView; stopping the
     * spinner ends a pull-to-refresh gesture.
     */
    public void refreshDeliveries() {
        SessionCache cache = SessionCache.getCache(getActivity());
        ArrayList<DrivinDelivery> deliveries = cache.getDeliveryList();
        setDeliveriesList(deliveries);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds a new adapter on each call from every delivery's address; with zero deliveries, the
     * layout holding the list and its pull-to-refresh is set to GONE and the previous adapter
     * stays attached.
     */
    private void setDeliveriesList(ArrayList<DrivinDelivery> drivinDeliveries) {
        ArrayList<String> addresses = new ArrayList<>();
        for (DrivinDelivery delivery : drivinDeliveries) {
            addresses.add(delivery.getAddress());
        }
        if (addresses.size() > 0) {
            mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, addresses);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
        }
        else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }


    private void setDeliveriesList(Delivery[] deliveries) {
        ArrayList<String> addresses = new ArrayList<>();
        for (Delivery delivery : deliveries) {
            addresses.add(delivery.getAdrress1());
        }
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, addresses);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deliveries, container, false);
        mListView = v.findViewById(R.id.list_deliveries);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh);
        // Pulling down only rereads the session cache through refreshDeliveries.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDeliveries();
            }
        });

        LinearLayout mLayoutAddDelivery = v.findViewById(R.id.layout_add_delivery);
        mLayoutAddDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeliveryFragment deliveryFragment = DeliveryFragment.newInstance();
                // The dialog reports back through refresh, so a new delivery shows up as soon as
                // it is saved.
                deliveryFragment.setListener(DeliveriesFragment.this);
                deliveryFragment.show(getFragmentManager(), "dialog_add_delivery");
            }
        });


        // Runs after the views above are bound, because refreshDeliveries uses the refresh layout.
        refreshDeliveries();

        return v;
    }

    @Override
    public void refresh() {
        refreshDeliveries();
    }

}
