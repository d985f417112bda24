/*
 * Records a short video for an event, compresses it into the event's local folder, previews it and
 * uploads it to the S3 bucket, then returns the file name to the caller. The floating button calls
 * dispatchTakeVideoIntent, which asks for camera and storage permissions first;
 * onRequestPermissionsResult calls it again once both are granted. The camera writes to a
 * temporary file whose path is kept in currentVideoPath. onActivityResult passes that file to
 * VideoCompressAsyncTask, whose onPostExecute deletes the raw capture and stores the result in
 * compressedVideoFile. The save button uploads compressedVideoFile and finishes with RESULT_OK,
 * and does nothing until a compression has succeeded.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.iceteck.silicompressorr.SiliCompressor;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

@SuppressWarnings({"EmptyMethod", "ConstantConditions", "StatementWithEmptyBody"})
public class VideoActivity extends AppCompatActivity {

    // Request code that onActivityResult uses to pick out the camera's reply.
    static final int REQUEST_VIDEO_CAPTURE = 1;

    private MediaController mediaControls;

    private TransferUtility transferUtility;

    private FloatingActionButton mFloatingActionButton;

    private VideoView videoView;

    private TextView textViewPlate;

    private Button buttonSave;

    // The file: URI of the raw camera capture. It is set in onActivityResult and deleted by
    // onPostExecute after compression, whether or not compression succeeded.
    private Uri tempVideoUri;

    // Output of the last successful compression. It stays null until then, which makes the save
    // button do nothing.
    private File compressedVideoFile;

    // Taken from the launching intent's "event_id" extra. Together with the session's active
    // scenario and first route, it selects both the local folder and the S3 key prefix.
    private int event_id;

    // Absolute path of the file the camera is told to write. It is saved in onSaveInstanceState
    // and restored in onCreate, so it survives the activity being recreated while the camera app
    // is in front.
    private String currentVideoPath;

    private CustomProgressDialog customProgressDialog;

    // Handle of the upload in progress, kept so that onPause can detach its listener.
    private TransferObserver uploadObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        customProgressDialog = new CustomProgressDialog();

        SessionCache sessionCache = SessionCache.getCache(this);
        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the activity must be started with extras; a
        // missing "event_id" key gives 0.
        event_id = extras.getInt("event_id");
        // Restores the capture path written by onSaveInstanceState; without it, onActivityResult
        // would have no file to compress after a recreation.
        if (savedInstanceState != null) currentVideoPath = savedInstanceState.getString("currentVideoPath");

        //views
        mFloatingActionButton = findViewById(R.id.mFloatingActionButton);
        buttonSave = findViewById(R.id.buttonSave);

        //video
        videoView = findViewById(R.id.videoView);
        mediaControls = new MediaController(this);
        mediaControls.setAnchorView(videoView);
        textViewPlate = findViewById(R.id.textViewPlate);
        videoView.setMediaController(mediaControls);

        transferUtility = new UtilS3(this).getTransferUtility();

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakeVideoIntent();
            }
        });

        // Requires the session to have an active vehicle, whose plate labels the screen.
        textViewPlate.setText(sessionCache.getActiveVehicle().getLicensePlate());

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVideoToAmazon();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    private void uploadVideoToAmazon() {
        // Nothing is uploaded until VideoCompressAsyncTask has set compressedVideoFile.
        if(compressedVideoFile == null) return;
        String videoName = compressedVideoFile.getName();

        // The S3 key is the event's image path for the active scenario and first route, followed
        // by the compressed file's name. get(0) requires at least one route.
        String path = DrivinFileUtils.getEventAWSImagesPath(event_id,
                SessionCache.getCache(this).getActiveScenario().getId(),
                SessionCache.getCache(this).getRouteList().get(0));
        path += videoName;

        uploadObserver = transferUtility.upload(
                getString(R.string.s3_bucket),
                path,
                compressedVideoFile
        );

        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Logs progress as a whole percentage; for example, 512 of 2048 bytes gives
                // (512/2048)*100 = 25.
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " percentDone: %"
                        + (int)((((float) bytesCurrent / bytesTotal) * 100)));
            }

            @Override
            public void onError(int id, Exception ex) {
                // The message is built from the application context, so it does not depend on this
                // activity still being shown.
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), getString(R.string.s3_upload_error), Toast.LENGTH_SHORT).show();
            }
        });

        // Finishes as soon as the upload is queued, without waiting for it to complete; the result
        // carries only the file name.
        setFinishIntent(compressedVideoFile.getName());
    }

    // Returns the name under the "video" extra with RESULT_OK and closes the screen.
    private void setFinishIntent(String video_name) {
        Intent intent = new Intent();
        intent.putExtra("video", video_name);
        setResult(RESULT_OK, intent);
        finish();
    }



    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private void dispatchTakeVideoIntent() {
        // Both permissions are needed. If either is missing, both are requested under code 500,
        // and onRequestPermissionsResult calls this method again once all are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 500);
            return;
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Does nothing when no app on the device handles ACTION_VIDEO_CAPTURE.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {

            File videoFile = null;
            try {
                // Passing false makes createTemporaryFile use File.createTempFile, so each capture
                // gets a unique name starting with tmp and ending in .mp4. A null result means
                // storage permission is missing.
                videoFile = createTemporaryFile("tmp", ".mp4",false);
                if (videoFile == null) return;
                currentVideoPath = videoFile.getAbsolutePath();
            } catch (IOException ignored) {
                return;
            }

            // The camera app receives a content URI from the FileProvider, which it can write to,
            // instead of a raw file path.
            Uri videoURI = FileProvider.getUriForFile(this,
                                            "com.drivin.mobile.app.provider",
                                                         videoFile);

            // Limits recording to 10 seconds.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    // Returns a file in the event's local folder, or null without storage permission. With
    // isArnoma true, the name is part, an underscore, a formatted timestamp and ext, and nothing
    // is created on disk. With false, File.createTempFile creates an empty file with a unique
    // name.
    public File createTemporaryFile(String part, String ext, boolean isArnoma) throws IOException {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {


            File tempDir = new File(DrivinFileUtils.getLocalImagesDirectoryForEvents(event_id,
                                        SessionCache.getCache(this).getActiveScenario().getDeploy_date(),
                                        SessionCache.getCache(this).getActiveScenario().getId(),
                                        SessionCache.getCache(this).getRouteList().get(0), getApplicationContext()));

            if (!tempDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempDir.mkdirs();
            }

            if(isArnoma) {
                String timeStamp = DateUtils.getFormatedDateForImages(this);
                String videoFileName = part + "_" + timeStamp;
                return new File(tempDir, videoFileName + ext);
            }

            return File.createTempFile(part, ext, tempDir);
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        /*-- after video capture is completed --*/
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            // Kept so onPostExecute can delete the raw capture once compression is done.
            // The camera writes where EXTRA_OUTPUT says and need not hand the video back.
            tempVideoUri = Uri.fromFile(new File(currentVideoPath));

            // Compression output goes into the same event folder. mkdirs() returns false when the
            // folder already exists, so isDirectory() covers that case; compression is skipped
            // only when the folder cannot be made.
            File f = new File(DrivinFileUtils.getLocalImagesDirectoryForEvents(event_id,
                    SessionCache.getCache(this).getActiveScenario().getDeploy_date(),
                    SessionCache.getCache(this).getActiveScenario().getId(),
                    SessionCache.getCache(this).getRouteList().get(0), getApplicationContext()));

            if(f.mkdirs() || f.isDirectory()) {
                // The dialog shown here is dismissed in onPostExecute.
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // Passes the capture's file: URI string and the output folder as paths[0] and
                // paths[1].
                new VideoCompressAsyncTask(this).execute(tempVideoUri.toString(), f.getPath());
            }
        }
    }


    // Compresses the capture off the main thread, then on the main thread swaps the preview to the
    // compressed copy. As an inner class, it writes the activity's fields directly.
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

        Context mContext;

        public VideoCompressAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... paths) {
            String filePath = null;
            try {
                // Returns the path of the compressed file. A URISyntaxException leaves null, which
                // onPostExecute treats as failure.
                filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return filePath;
        }


        @Override
        protected void onPostExecute(String compressedFilePath) {
            super.onPostExecute(compressedFilePath);

            // The raw capture is deleted first, even when compression failed.
            deletePrevius(tempVideoUri);

            customProgressDialog.dismissDialog();

            if(compressedFilePath == null) return;

            File imageCompressed = new File(compressedFilePath);

            compressedVideoFile = imageCompressed;
            // For example, 2,621,440 bytes is 2560 KB, which is at least 1024, so it is shown as
            // 2.5 MB; 512,000 bytes stays as 500.0 KB. The text is only logged.
            float length = imageCompressed.length() / 1024f; // Size in KB
            String value;
            if (length >= 1024)
                value = length / 1024f + " MB";
            else
                value = length + " KB";
            String text = String.format(Locale.US, "\nName: %s\nSize: %s", imageCompressed.getName(), value);
            Log.e("Silicompressor", "onPostExecute: " + text);

            Log.i("Silicompressor", "Path: " + compressedFilePath);

            // Previews the compressed copy rather than the raw capture, which has just been
            // deleted.
            videoView.setVideoPath(compressedFilePath);
            videoView.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("TAG", "onRequestPermissionsResult: " + requestCode);
        // Each grant is checked against its permission. Any denial shows a toast, and no capture
        // starts.
        if (requestCode == 500) {
            boolean righToUseCamera = true;
            for (int i=0; i<permissions.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) righToUseCamera = false;
            }

            if (righToUseCamera) dispatchTakeVideoIntent();
            else Toast.makeText(this, R.string.enable_permissions, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentVideoPath", currentVideoPath);
    }

    @Override
    protected void onPause() {
        // Detaches the listener so that no progress or error callbacks reach this activity after
        // it pauses; the transfer itself is not cancelled here.
        if(uploadObserver != null) uploadObserver.cleanTransferListener();
        super.onPause();
    }

    // Deletes the file behind a file: URI. A failed delete is ignored, and any exception, such as
    // one from a null URI, is only printed.
    private void deletePrevius(Uri previousImage) {
        try {
            File fdelete = new File(previousImage.getPath());
            //noinspection ResultOfMethodCallIgnored
            fdelete.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
