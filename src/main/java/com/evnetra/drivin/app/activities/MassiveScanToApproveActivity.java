package com.evnetra.drivin.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.PickupHelper;
import com.evnetra.drivin.app.utils.ScanToApproveHelper;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;

/**
 * Scans codes one after another and returns, with RESULT_OK, the Serializable ArrayList<String>
 * "codes" of those that match something still pending. "pickup" matches pickup codes instead of
 * order or product codes; "inside_order" limits the match to the active order instead of the
 * active address.
 */
public class MassiveScanToApproveActivity extends AppCompatActivity {

    private DecoratedBarcodeView mBarcodeView;
    private TextView mTextViewResult;
    private ArrayAdapter<String> mAdapter;
    private final ArrayList<String> mCodes = new ArrayList<>();
    private BeepManager mBeepManager;
    private boolean mPickup;
    private boolean mInsideOrder;
    private String mLastCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massive_scan_to_approve);

        setTitle(R.string.screen_scan);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPickup = getIntent().getBooleanExtra("pickup", false);
        mInsideOrder = getIntent().getBooleanExtra("inside_order", false);

        mTextViewResult = findViewById(R.id.textViewResult);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mCodes);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);
        mBeepManager = new BeepManager(this);

        mBarcodeView = findViewById(R.id.barcodeView);
        mBarcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                onCodeScanned(result.getText());
            }
        });

        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("codes", mCodes);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * The camera reports the same code on every frame it stays in view, so only a change of code
     * counts as a new scan.
     */
    private void onCodeScanned(String code) {
        if (code == null || code.equals(mLastCode)) {
            return;
        }
        mLastCode = code;
        mBeepManager.playBeepSoundAndVibrate();

        Boolean found = findPending(code);
        String status;
        if (containsIgnoreCase(code)) {
            status = getString(R.string.code_already_saved);
        } else if (found == null) {
            status = getString(R.string.not_found);
        } else if (!found) {
            status = getString(R.string.code_already_saved);
        } else {
            status = getString(R.string.found);
            mCodes.add(code);
            mAdapter.notifyDataSetChanged();
        }
        mTextViewResult.setText(code + ": " + status);
    }

    /**
     * True for a match still pending, false for a match already approved, null for no match.
     */
    private Boolean findPending(String code) {
        SessionCache cache = SessionCache.getCache(this);
        Orden orden = cache.getActiveOrden();
        if (mPickup) {
            return mInsideOrder ? PickupHelper.checkFindPickupByCodeInsideOrder(code, orden)
                    : PickupHelper.checkFindPickupByCode(code, cache.getActiveAddress());
        }
        final Boolean[] found = new Boolean[1];
        ScanToApproveHelper.OnScanHelperListener listener = new ScanToApproveHelper.OnScanHelperListener() {
            @Override
            public void onFound(Boolean status, Orden mOrden) {
                found[0] = status;
            }
        };
        if (mInsideOrder) {
            ScanToApproveHelper.findBycodeInsideOrder(code, this, orden, listener);
        } else {
            ScanToApproveHelper.findBycode(code, this, cache.getActiveAddress(), listener);
        }
        return found[0];
    }

    private boolean containsIgnoreCase(String code) {
        for (String c : mCodes) {
            if (c.equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
