/*
 * Lets a user photograph a route, compress each photo and upload it to an S3 bucket, showing local
 * and new photos in an image slider. On creation it lists previously compressed JPEGs from a
 * per-scenario folder under the app's external Pictures directory and loads them into the slider.
 * A camera capture writes to a temporary file, and on return the photo is compressed into a
 * "picture_" file in that same folder. That file is then uploaded under a key that mirrors the
 * local sub-path. When an upload completes, the file is appended to the slider. Leaving the screen
 * reports the photo count and a has-photo flag back to the caller.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TakeRoutePhotoActivity extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener,
        BaseSliderView.OnSliderClickListener {

    /**
     * Read from the "vrt" intent extra; it fills the second slot of the path format, so it selects
     * the trip folder both locally and in S3.
     */
    int vrt;
    private static final int REQUEST_TAKE_PHOTO = 100;
    private FloatingActionButton mFloatingActionButton;
    private Button mButton_back;
    private String mGeneric_name;
    private Uri mImageUri;
    /**
     * Incremented on each completed upload, while the result count sent back is taken from mImages
     * instead.
     */
    private int mCountPicture;
    private boolean mHasRoutePicture;
    /**
     * Absolute paths of the images currently shown, the ones found at start plus each one whose
     * upload completed.
     */
    public ArrayList<String> mImages;
    private SliderLayout mDemoSlider;
    private CustomProgressDialog customProgressDialog;
    private TransferUtility transferUtility;
    private TransferObserver uploadObserver;
    private final ArrayList<TransferObserver> uploadObservers = new ArrayList<>();
    private SessionCache sessionCache;
    private Route route;
    private String currentPhotoPath;
    /**
     * Relative path with two integer slots, the scenario id and vrt; it always ends in a slash, so
     * a file name can be appended directly.
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/vehicle_result_trips/%2$d/";
    private int quality_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_route_photo);
        // A VmPolicy built with nothing enabled is installed, replacing whichever VM policy was
        // active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // getExtras() is dereferenced directly, so the launching intent must carry extras
        // including "vrt".
        vrt = getIntent().getExtras().getInt("vrt");
        customProgressDialog = new CustomProgressDialog();
        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.mFloatingActionButton);
        mButton_back = (Button) findViewById(R.id.mButton_back);
        sessionCache = SessionCache.getCache(this);
        // Only the first route in the cached list is used; its code becomes the caption on every
        // slide.
        route = sessionCache.getRouteList().get(0);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeImage();
            }
        });
        mButton_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRoutePhoto();
            }
        });
        //AWS initialization
        UtilS3 utilS3 = new UtilS3(this);
        transferUtility = utilS3.getTransferUtility();
        Toolbar toolbar = (Toolbar) findViewById(R.id.drivin_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The folder listing must happen before onCompleteGenerate, which builds slides from
        // mImages.
        mImages = retrieveList();
        if (mImages.size() != 0) {
            mHasRoutePicture = true;
        } else {
            mHasRoutePicture = false;
        }
        mGeneric_name = route.getCode();
        onCompleteGenerate();
        // Stored values below 50 are raised to 70, so a setting of 30 becomes 70 while 80 stays
        // 80.
        quality_image = sessionCache.getAppSettings().getQuality_image();
        if (quality_image < 50) {
            quality_image = 70;
        }
        // Restores the temporary photo path and URI when the activity is recreated, since
        // onActivityResult needs currentPhotoPath to find the captured image.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPhotoPath")) {
                currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            }
            if (savedInstanceState.containsKey("mImageUri")) {
                mImageUri = savedInstanceState.getParcelable("mImageUri");
            }
        }
    }

    /**
     * Adds one captioned, center-cropped slide per path in mImages. Transformer, indicator,
     * animation and the ten-second duration are set inside the loop, so with an empty list this
     * method leaves them unset.
     */
    public void onCompleteGenerate() {
        for (String mImage : mImages) {
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView.description(mGeneric_name)
                    .image(new File(mImage))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", mGeneric_name);
            mDemoSlider.addSlider(textSliderView);
            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            mDemoSlider.setDuration(10000L);
            mDemoSlider.addOnPageChangeListener(this);
        }
    }

    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Returns absolute paths of files whose names contain both "picture" and ".jpg". Camera temp
     * files are created with the "tmp" prefix, so they are skipped while compressed results are
     * kept. Returns an empty list when the folder is missing, because listFiles then returns null.
     */
    public ArrayList<String> retrieveList() {
        ArrayList<String> images = new ArrayList<>();
        File mediaStorageDir = getLocalImagesDir();
        Log.d("Files", "Path: " + mediaStorageDir.getAbsolutePath());
        File[] files = mediaStorageDir.listFiles();
        if (files != null) {
            Log.d("Files", "Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                final String fileName = files[i].getName();
                if (fileName.contains("picture") && fileName.contains(".jpg")) {
                    images.add(files[i].getAbsolutePath());
                    Log.d("Files", "Pics: " + files[i].getAbsolutePath());
                }
                Log.d("Files", "FileName:" + files[i].getName());
            }
        }
        return images;
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling finishes the activity, so the caller
        // still receives the count.
        finishRoutePhoto();
        super.onBackPressed();
    }

    /**
     * Opens the camera only when both camera and storage permissions are granted and some app can
     * handle the capture intent. Otherwise it requests both permissions with request code 1, and
     * the user must tap again once they are granted.
     */
    public void takeImage() {
        final int camera = ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        final int writeExternalStorage = ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (camera == PackageManager.PERMISSION_GRANTED && writeExternalStorage == PackageManager.PERMISSION_GRANTED) {
            final Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (captureImage.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createTemporaryFile("tmp", ".jpg");
                    currentPhotoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    Log.e("TakeRoutePhotoActivity", "Could not create photo file", ex);
                    Toast.makeText(this, getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
                }
                if (photoFile != null) {
                    // The camera app receives a content URI for the temp file and writes the
                    // full-size image there; the path is kept in currentPhotoPath for later
                    // compression.
                    mImageUri = FileProvider.getUriForFile(this, "com.drivin.mobile.app.provider", photoFile);
                    captureImage.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    captureImage.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    startActivityForResult(captureImage, REQUEST_TAKE_PHOTO);
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Creates a uniquely named file such as "tmp<digits>.jpg" in the images folder, creating that
     * folder first if needed. Without storage permission it requests it with code 300 and returns
     * null.
     */
    public File createTemporaryFile(String part, String ext) throws IOException {
        final int storagePermissionGranted = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionGranted == PackageManager.PERMISSION_GRANTED) {
            File tempDir = getLocalImagesDir();
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            return File.createTempFile(part, ext, tempDir);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
        }
        return null;
    }

    /**
     * For example, with scenario id 7 and vrt 12 the folder is <external Pictures>/.drivin/<deploy
     * date>/pod/scenarios/7/vehicle_result_trips/12/.
     */
    private File getLocalImagesDir(){
        String imagesDirAddress = "/.drivin/" + getDateDir() + "/" + getImagesPath();
        return new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + imagesDirAddress);
    }

    private String getDateDir(){
        return sessionCache.getActiveScenario().getDeploy_date();
    }

    private String getImagesPath(){
        int scenarioId = sessionCache.getActiveScenario().getId();
        return String.format(photo_file_format_address, scenarioId, vrt);
    }

    /**
     * Builds the same folder as getLocalImagesDir and appends prefix, an underscore, a formatted
     * timestamp and the postfix, giving a name like "picture_<timestamp>.jpg".
     */
    private String createDestinationFilePath(String prefix, String postfix){
        String dirPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/.drivin/" + getDateDir() + "/" + getImagesPath();
        String fileName = prefix + "_" + DateUtils.getFormatedDateForImages(this) + postfix;
        return dirPath + fileName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes skip compression and go straight to the
        // superclass.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            final String fileName = createDestinationFilePath("picture", ".jpg");
            File picture = null;
            try {
                int compressQuality = SessionCache.getCache(this).getAppSettings().getQuality_image();
                // Reads the captured temp file and writes the compressed copy to fileName. Any
                // exception leaves picture null, which shows the not-saved toast instead of
                // uploading.
                picture = CompressHelper.compressImage(compressQuality,
                        currentPhotoPath, fileName, true, getApplicationContext() , null);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            if (picture != null){
                saveImageToAws(Uri.fromFile(picture));
            }
            else{
                Toast.makeText(this, getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The S3 key is the relative folder plus the file name, for example
     * "pod/scenarios/7/vehicle_result_trips/12/picture_<timestamp>.jpg", so bucket and device
     * share one layout. The observer is kept so onDestroy can detach its listener.
     */
    public void saveImageToAws(final Uri imageUri) {
        final String key =  getImagesPath() + imageUri.getLastPathSegment();
        final String filepath = imageUri.getPath();
        final File upfile = new File(filepath);
        showProgressDialog();
        uploadObserver = transferUtility.upload(getString(R.string.s3_bucket), key, upfile);
        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED adds the image to the slider; other states such as paused or
                // canceled leave the UI unchanged.
                if (state == TransferState.COMPLETED) {
                    mHasRoutePicture = true;
                    mCountPicture++;
                    dismissProgressDialog();
                    Toast.makeText(TakeRoutePhotoActivity.this, R.string.s3_upload_success, Toast.LENGTH_SHORT).show();
                    addImageToSlider(filepath);
                }
            }
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Example: 512 of 2048 bytes gives 25. If bytesTotal is 0, float division yields
                // NaN or Infinity, and the int cast turns these into 0 or Integer.MAX_VALUE.
                float percentDonef = (bytesCurrent / (bytesTotal * 1f)) * 100;
                dismissProgressDialog();
                int percentDone = (int) percentDonef;
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " percentDone: %"
                        + percentDone);
            }
            @Override
            public void onError(int id, Exception ex) {
                if (getApplicationContext() != null) {
                    dismissProgressDialog();
                    Toast.makeText(getApplicationContext(), getString(R.string.s3_upload_error), Toast.LENGTH_SHORT).show();
                    // Deleting the compressed file keeps a failed upload from reappearing in
                    // retrieveList the next time the screen opens.
                    if (upfile.exists()) {
                        upfile.delete();
                    }
                }
            }
        });
    }

    /**
     * Exceptions from showing the dialog, for example after state has been saved, are swallowed so
     * the upload still starts.
     */
    private void showProgressDialog() {
        try {
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception e) {

        }
    }

    private void dismissProgressDialog() {
        try {
            // dismissAllowingStateLoss lets the progress callbacks dismiss even after
            // onSaveInstanceState; other exceptions are ignored.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    /**
     * Appends one slide without reapplying the slider settings from onCompleteGenerate. Adding the
     * path to mImages raises the count sent back by finishRoutePhoto.
     */
    public void addImageToSlider(String file) {
        mImages.add(file);
        File imgFile = new File(file);
        TextSliderView textSliderView = new TextSliderView(this);
        textSliderView.description(mGeneric_name)
                .image(imgFile)
                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                .setOnSliderClickListener(this);
        textSliderView.bundle(new Bundle());
        textSliderView.getBundle()
                .putString("extra", mGeneric_name);
        mDemoSlider.addSlider(textSliderView);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Returns RESULT_OK with the number of shown images, the has-photo flag and a fixed result
     * code of 200, then closes the screen.
     */
    public void finishRoutePhoto() {
        Intent intent = new Intent();
        intent.putExtra("count_picture", mImages.size());
        intent.putExtra("has_route_picture", mHasRoutePicture);
        intent.putExtra("result", 200);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow ends the screen the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            finishRoutePhoto();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The URI and path of a capture still in progress survive recreation while the camera app
        // is in front.
        outState.putParcelable("mImageUri", mImageUri);
        outState.putString("currentPhotoPath", currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState.containsKey("currentPhotoPath")) {
            currentPhotoPath = inState.getString("currentPhotoPath");
        }
        if (inState.containsKey("mImageUri")) {
            mImageUri = inState.getParcelable("mImageUri");
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onDestroy() {
        // Detaching the listeners stops pending transfers from calling back into this destroyed
        // activity's dialog, toasts or slider.
        for (TransferObserver observer : uploadObservers)
            observer.cleanTransferListener();
        super.onDestroy();
    }
}
