package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrawingView;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Signature pad for the active address. The signature is saved as "signature_<date>.jpg" in the
 * address picture folder (where PrinterActivity looks for it), uploaded to S3 under the same
 * relative key as the visit photos, and the address is marked as signed.
 */
public class DrawingActivity extends AppCompatActivity {

    private DrawingView mDrawingView;
    private boolean mSigned;

    public static Intent getIntent(Context context) {
        return new Intent(context, DrawingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        setTitle(R.string.screen_signature);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDrawingView = findViewById(R.id.drawingView);
        mDrawingView.setListener(new DrawingView.DrawingOperations() {
            @Override
            public void drawingStart() {
                mSigned = true;
            }
        });

        findViewById(R.id.buttonClean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.clean();
                mSigned = false;
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
    }

    private void saveSignature() {
        Bitmap bitmap = mDrawingView.getBitmapFromDrawer();
        if (!mSigned || bitmap == null) {
            Toast.makeText(this, R.string.must_register_signature, Toast.LENGTH_SHORT).show();
            return;
        }
        SessionCache cache = SessionCache.getCache(this);
        Address address = cache.getActiveAddress();
        Scenario scenario = cache.getActiveScenario();

        File dir = DrivinFileUtils.getLocalImagesDir(address, scenario.getDeploy_date(), scenario.getId(), getApplicationContext());
        File file = new File(dir, "signature_" + DateUtils.getFormatedDateForImages(this) + ".jpg");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.store_file_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String key = String.format(DrivinFileUtils.photo_file_format_address, scenario.getId(),
                address.getAddressScenarioId()) + file.getName();
        new UtilS3(this).getTransferUtility().upload(getString(R.string.s3_bucket), key, file);

        address.setHasSignature(true);
        address.setShouldUpdate(true);
        cache.setActiveAddress(address);
        cache.updateAddressList(address);
        setResult(RESULT_OK);
        finish();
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
