/*
 * Shows the active address's custom fields whose ids are in the launching intent's "list" extra,
 * and lets the driver fill each one by typing or by taking a photo. Text goes through a dialog
 * whose positive click sets the field value. A photo goes through camera capture into a temp file,
 * then compression into a named picture file, then an S3 upload whose file name becomes the field
 * value. currentPhotoPath and currentCustomField carry a capture from takeImage to
 * onActivityResult and are kept in the instance state so they survive a recreated screen. Save
 * checks that every field is filled, writes the address back to the session cache and returns
 * RESULT_OK.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.CustomFieldsNewAdapter;
import com.evnetra.drivin.app.dialogs.EnterCustomFieldValueDialogFragment;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CustomFieldsActivity extends AppCompatActivity implements CustomFieldsNewAdapter.OnCustomFieldListener {

    private TextView textViewTitle;
    private Toolbar toolbar;
    private ListView listViewCustomFields;
    private Button buttonSave;
    private Address address;
    /**
     * The fields shown and validated, in the order of the address's own list; these are the same
     * objects that list held, so edits made through the adapter change those objects.
     */
    private ArrayList<CustomField> filteredCustomFields;
    private CustomFieldsNewAdapter customFieldsEventAdapter;
    /**
     * Ids of the fields to show, read from the "list" extra; an id matching no field is ignored
     * and a repeated id adds nothing.
     */
    private ArrayList<Integer> integerArrayList;
    private TransferUtility transferUtility;
    /**
     * Observer of the latest upload only; onPause detaches its listener, while uploadObservers
     * keeps every upload for onDestroy.
     */
    private TransferObserver uploadObserver;
    private final ArrayList<TransferObserver> uploadObservers = new ArrayList<>();

    private Reason reason;

    /**
     * Absolute path of the temp file the camera writes into, set before launching the capture and
     * read back in onActivityResult.
     */
    private String currentPhotoPath;
    /**
     * Field that the pending capture will fill.
     */
    private CustomField currentCustomField;
    /**
     * Request code shared by the permission request and the camera launch.
     */
    static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Status id from the intent, defaulting to 0; it sets the title only when no reason was
     * passed.
     */
    private int order_status_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_fields);

        // Installs a VM policy built with no detections or penalties, replacing any policy set
        // earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        UtilS3 utilS3 = new UtilS3(this);

        transferUtility = utilS3.getTransferUtility();

        bindViews();

        address = SessionCache.getCache(this).getActiveAddress();
        ArrayList<CustomField> customFields = address.getCustomFields();
        filteredCustomFields = new ArrayList<>();
        // getExtras() and the "list" extra must both be present; the filter loop below calls
        // contains on this list.
        integerArrayList = getIntent().getExtras().getIntegerArrayList("list");
        reason = getIntent().getParcelableExtra("reason");
        order_status_id = getIntent().getIntExtra("order_status_id", 0);

        // A passed reason takes precedence over order_status_id for the title.
        if (reason != null) {
            textViewTitle.setText(getString(R.string.required_fields_for) + ": " + "\"" + reason.getDescription() + "\"");

        } else {

            String order_status = "";

            // 2: fully accepted, 3: partially accepted, 4: fully rejected
            switch (order_status_id) {
                case 2:
                    order_status = getString(R.string.status_full_accepted);
                    break;
                case 3:
                    order_status = getString(R.string.status_partially);
                    break;
                case 4:
                    order_status = getString(R.string.status_full_rejected);
                    break;
            }

            // With any id other than 2, 3 or 4, including the default 0, order_status stays empty
            // and the title ends in a pair of empty quotes.
            textViewTitle.setText(getString(R.string.required_fields_for) + ": " + "\"" + order_status + "\"");

        }


        // Keeps the address's order, not the order of ids; e.g. fields 5, 9 and 12 with list [12,
        // 5] yield [5, 12].
        for (int i = 0; i < customFields.size(); i++) {
            CustomField customField = customFields.get(i);
            int id = customField.getId();
            if (integerArrayList.contains(id)) {
                filteredCustomFields.add(customField);
            }
        }

        customFieldsEventAdapter = new CustomFieldsNewAdapter(this, R.layout.item_custom_field_events, filteredCustomFields, true, this);
        listViewCustomFields.setAdapter(customFieldsEventAdapter);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The pending capture state is read here so it is set as soon as the screen is rebuilt;
        // onRestoreInstanceState repeats the same reads.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPhotoPath")) {
                currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            }
            if (savedInstanceState.containsKey("currentCustomField")) {
                currentCustomField = savedInstanceState.getParcelable("currentCustomField");
            }
        }
    }

    private void bindViews() {
        listViewCustomFields = (ListView) findViewById(R.id.listViewCustomFields);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first field whose value is null or only whitespace shows the message dialog
                // and stops, so nothing is written to the session cache.
                for (CustomField customField : filteredCustomFields) {
                    if (customField.getValue() == null ||
                            customField.getValue().trim().isEmpty()) {
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin), getString(R.string.must_fill_required_fields), null, true);
                        dialog.show(getSupportFragmentManager(), "msg");
                        return;
                    }
                }
                // The edited address is stored both as the active address and in the address list.
                SessionCache cache = SessionCache.getCache(CustomFieldsActivity.this);
                cache.setActiveAddress(address);
                cache.updateAddressList(address);
                sendResultFinish();
            }
        });
    }


    /**
     * The result intent carries no extras; the caller learns only that the fields were saved.
     */
    private void sendResultFinish() {
        setResult(RESULT_OK, new Intent());
        finish();
    }




    public void takeImage(CustomField customField) {
        // If either permission is missing, both are requested and no capture starts in this call;
        // the camera opens only on a later call once both are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // The path is recorded before launch because the camera app writes the picture
                    // into this file and returns no path of its own.
                    photoFile = createTemporaryFile("tmp", ".jpg");
                    currentPhotoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(this, getString(R.string.store_file_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    this.currentCustomField = customField;
                    // The authority string must match the one the FileProvider is declared with,
                    // or getUriForFile throws IllegalArgumentException.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.drivin.mobile.app.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI);

                    takePictureIntent.putExtra("android.intent.extra.screenOrientation", 14);


                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

                }
            }
        }
    }

    /**
     * The directory comes from the active scenario's deploy date and id plus the address's
     * scenario id and is created if absent; createTempFile needs a prefix of at least three
     * characters, which "tmp" just meets, and adds a generated part so names don't collide.
     */
    public File createTemporaryFile(String part, String ext) throws IOException {


        File tempDir = new File(DrivinFileUtils.getLocalImagesDirForCustomfields(
                SessionCache.getCache(this).getActiveScenario().getDeploy_date(),
                address.getAddressScenarioId(),
                SessionCache.getCache(this).getActiveScenario().getId(), getApplicationContext()));
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }


    /**
     * Joins the directory string and the file name with no separator, so the directory string must
     * end in one; e.g. name "picture" and part ".jpg" give picture_<formatted date>.jpg in the
     * custom-field images directory.
     */
    private String createDestinationFilePath(String name, String part) {
        String filePath = DrivinFileUtils.getLocalImagesDirForCustomfields(
                SessionCache.getCache(this).getActiveScenario().getDeploy_date(),
                address.getAddressScenarioId(),
                SessionCache.getCache(this).getActiveScenario().getId(),getApplicationContext());

        String file = name + "_" + DateUtils.getFormatedDateForImages(this) + part;
        String filePathDst = filePath + file;
        return filePathDst;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or another request code does nothing here beyond the super call.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            String name = "picture";
            String part = ".jpg";
            String pathFile = createDestinationFilePath(name, part);
            File file2 = null;
            try {
                // Compresses the raw capture at the quality from app settings into the destination
                // path; any exception leaves file2 null and leads to the error toast.
                file2 = CompressHelper.compressImage(SessionCache.getCache(this).getAppSettings().getQuality_image(), currentPhotoPath, pathFile, true, getApplicationContext(),null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file2 != null) {
                // A recreated screen restored the field as a copy; the value goes to the one shown.
                for (CustomField field : filteredCustomFields) {
                    if (field.getId() == currentCustomField.getId()) currentCustomField = field;
                }
                //uploading to aws here
                saveImageToAws(Uri.fromFile(file2), currentCustomField);
            } else {
                Toast.makeText(this, getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void saveImageToAws(Uri uri, CustomField customField) {

        // The S3 key is the remote custom-field folder for this address and scenario followed by
        // the local file name, so the stored value and the key share that name.
        String fileName = uri.getLastPathSegment();
        String KEY = DrivinFileUtils.getCustomfieldsImagesPath(
                address.getAddressScenarioId(),
                SessionCache.getCache(this).getActiveScenario().getId())
                + fileName;

        Log.i("TAG", "saveImageToAws: " + KEY);


        String path = uri.getPath();
        File file = new File(path);

        uploadObserver =
                transferUtility.upload(
                        getString(R.string.s3_bucket),
                        KEY, file
                );

        // Kept so onDestroy can detach every listener, not only the latest one.
        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division avoids integer truncation; e.g. 512 of 2048 bytes gives 0.25 *
                // 100 = 25.
                int percentage = (int) (((float) bytesCurrent / bytesTotal) * 100);
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal
                        + " percentDone: %" + percentage);
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
            }

        });

        // The value is set when the upload is queued, not when it completes, so the Save check
        // passes right after a photo is compressed.
        customField.setValue(fileName);
        customFieldsEventAdapter.notifyDataSetChanged();

    }


    @Override
    public void onPause() {
        // Only the latest upload's listener is removed here.
        if (uploadObserver != null) {
            uploadObserver.cleanTransferListener();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (TransferObserver observer : uploadObservers)
            observer.cleanTransferListener();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without setting a result, so the caller gets RESULT_CANCELED and
        // the session cache is not updated.
        if ( item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClickEnterText(int position) {
        final CustomField customField = filteredCustomFields.get(position);
        // The dialog opens with the field's current value and its caps setting; a positive click
        // may store an empty string, which Save then rejects.
        EnterCustomFieldValueDialogFragment dialog = EnterCustomFieldValueDialogFragment.newInstance(
                customField.getTitle(),
                null,
                customField.getValue(),
                customField.getCaps(),
                new EnterCustomFieldValueDialogFragment.EnterCustomFieldValueDialogListener() {
                    @Override
                    public void onDialogPositiveClick(String text) {
                        customField.setValue(text);
                        customFieldsEventAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDialogNegativeClick() {

                    }
                }
        );
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClickTakeImage(int position) {
        takeImage(filteredCustomFields.get(position));
    }

    @Override
    public void onClickTakeDocument(int position) {
        // Documents are captured through the same camera path as images.
        takeImage(filteredCustomFields.get(position));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending capture so onActivityResult can finish it if the screen was destroyed
        // while the camera app was in front.
        outState.putParcelable("currentCustomField", currentCustomField);
        outState.putString("currentPhotoPath", currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("currentPhotoPath")) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        if (savedInstanceState.containsKey("currentCustomField")) {
            currentCustomField = savedInstanceState.getParcelable("currentCustomField");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


}
