package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.DocumentAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Captures a document for the active address: each camera photo is one page (only one unless
 * multi-page documents are allowed), saved as "document_<date>.pdf" in the address picture folder,
 * uploaded to S3 under the same relative key as the visit photos, and the address is marked as
 * having a document. The documents already saved are listed; a tap opens one.
 */
public class DocumentActivity extends AppCompatActivity {

    private static final int REQUEST_TAKE_PAGE = 1;
    private static final String PROVIDER = "com.drivin.mobile.app.provider";

    private Address mAddress;
    private Scenario mScenario;
    private File mDir;
    private String mCurrentPhotoPath;
    private final ArrayList<String> mPages = new ArrayList<>();
    private final ArrayList<String> mDocuments = new ArrayList<>();
    private DocumentAdapter mAdapter;
    private TextView mTextViewPages;
    private boolean mMultipage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        setTitle(R.string.screen_document);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SessionCache cache = SessionCache.getCache(this);
        mAddress = cache.getActiveAddress();
        mScenario = cache.getActiveScenario();
        mMultipage = cache.getAppSettings().isAllow_document_multipage();
        mDir = DrivinFileUtils.getLocalImagesDir(mAddress, mScenario.getDeploy_date(), mScenario.getId(), getApplicationContext());
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            mPages.addAll(savedInstanceState.getStringArrayList("pages"));
        }

        mTextViewPages = findViewById(R.id.textViewPages);
        mTextViewPages.setVisibility(mMultipage ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DocumentAdapter(this, mDocuments, new DocumentAdapter.OnDocumentClickListener() {
            @Override
            public void onClick(int rowPos) {
                openDocument(new File(mDocuments.get(rowPos)));
            }
        });
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.buttonTakePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePage();
            }
        });
        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setVisibility(mMultipage ? View.VISIBLE : View.GONE);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocument();
            }
        });

        loadDocuments();
    }

    private void loadDocuments() {
        mDocuments.clear();
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".pdf")) {
                    mDocuments.add(file.getAbsolutePath());
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        mTextViewPages.setText(getString(R.string.act_document_pages, mPages.size()));
    }

    private void takePage() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_TAKE_PAGE);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        try {
            mDir.mkdirs();
            File photo = File.createTempFile("tmp", ".jpg", mDir);
            mCurrentPhotoPath = photo.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, PROVIDER, photo));
            startActivityForResult(intent, REQUEST_TAKE_PAGE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.store_file_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TAKE_PAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PAGE || resultCode != RESULT_OK) {
            return;
        }
        String page = new File(mDir, "page_" + mPages.size() + "_" + DateUtils.getFormatedDateForImages(this) + ".jpg").getAbsolutePath();
        try {
            CompressHelper.compressImage(SessionCache.getCache(this).getAppSettings().getQuality_image(),
                    mCurrentPhotoPath, page, true, getApplicationContext(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        mPages.add(page);
        if (mMultipage) {
            mTextViewPages.setText(getString(R.string.act_document_pages, mPages.size()));
        } else {
            saveDocument();
        }
    }

    /**
     * One PDF page per photo, each page the size of its photo. The page photos are deleted once
     * the PDF is written.
     */
    private void saveDocument() {
        if (mPages.isEmpty()) {
            Toast.makeText(this, R.string.must_register_document, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(mDir, "document_" + DateUtils.getFormatedDateForImages(this) + ".pdf");
        PdfDocument pdf = new PdfDocument();
        try {
            for (int i = 0; i < mPages.size(); i++) {
                Bitmap bitmap = BitmapFactory.decodeFile(mPages.get(i));
                PdfDocument.Page page = pdf.startPage(
                        new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create());
                page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                pdf.finishPage(page);
                bitmap.recycle();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdf.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.store_file_error, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            pdf.close();
        }
        for (String page : mPages) {
            new File(page).delete();
        }
        mPages.clear();

        String key = String.format(DrivinFileUtils.photo_file_format_address, mScenario.getId(),
                mAddress.getAddressScenarioId()) + file.getName();
        new UtilS3(this).getTransferUtility().upload(getString(R.string.s3_bucket), key, file);

        SessionCache cache = SessionCache.getCache(this);
        mAddress.setHas_document(true);
        mAddress.setShouldUpdate(true);
        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);
        setResult(RESULT_OK);
        finish();
    }

    private void openDocument(File file) {
        Uri uri = FileProvider.getUriForFile(this, PROVIDER, file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", mCurrentPhotoPath);
        outState.putStringArrayList("pages", mPages);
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
