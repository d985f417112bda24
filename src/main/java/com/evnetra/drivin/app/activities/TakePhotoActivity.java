/*
 * Lets the user attach photos to the address held as active in the session cache, or to one of
 * that address's orders, and shows the photos already stored for it in an auto-cycling slider.
 * Pictures come from the camera or the gallery. Either way they return through onActivityResult,
 * are compressed into a "picture_<date>.jpg" file and are queued for S3 upload under the same
 * relative path they use on disk. The activity then adds each one to the slider, to
 * imagesArrayList and to the cached address or order. ordenSelected decides which folder and key a
 * new picture goes to: null means the address, otherwise that order. mImageUri, currentPhotoPath
 * and ordenSelected are kept in the instance state so a capture can finish after the activity is
 * recreated. A return from DeleteActivity rescans the folder and rebuilds the slider from scratch.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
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
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.ImageObject;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.PathUtil;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for slider pages, slide clicks and the product DAO completion callback.
 * Only onSliderClick and the page callbacks are left empty. onTaskUpdateProductsOffline shows a
 * success toast.
 */
public class TakePhotoActivity extends AppCompatActivity implements
        ViewPagerEx.OnPageChangeListener, BaseSliderView.OnSliderClickListener,
        RemoteProductDao.onUpdateComplete {

    public static final String TAG = "Drivin_Take_Photo";
    /**
     * These three request codes let onActivityResult tell a camera capture, a gallery pick and a
     * return from DeleteActivity apart.
     */
    static final int REQUEST_TAKE_PHOTO = 2;
    private static final int PICK_IMAGE = 100;
    private static final int request_code_delete = 101;
    /**
     * Absolute paths of the JPEGs shown in the slider. retrieveList replaces the whole list, and
     * addImageToSlider appends to it after each upload.
     */
    public ArrayList<String> mImagesAddress;
    /**
     * During a capture this holds the FileProvider URI of the temporary file the camera writes
     * into. After compression it holds a file URI of the final picture, and saveImageToAws uploads
     * the file at its path.
     */
    private Uri mImageUri;
    /**
     * The address code, used as the description and the "extra" bundle value of each slide built
     * in onCompleteGenerate.
     */
    private String mGeneric_name;
    private SliderLayout mDemoSlider;
    private Button mButton_back;
    private Context mContext;
    private Address mAddress;
    /**
     * Absolute path of the temporary capture file. onActivityResult hands it to CompressHelper as
     * the source image.
     */
    private String currentPhotoPath;
    /**
     * The placeholders are scenario id, address scenario id and, for orders, order id. For
     * example, 7 and 42 give "pod/scenarios/7/address_scenarios/42/". The trailing slash lets a
     * file name be appended directly. The same string serves as the local subfolder and as the S3
     * key prefix.
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";
    private String photo_file_format_orden = "pod/scenarios/%1$d/address_scenarios/%2$d/orders/%3$d/";
    /**
     * The S3 key of the most recent upload: the relative folder plus the file name.
     */
    private String mFinalPath;
    private FloatingActionButton mFloatingActionButton;
    private FloatingActionButton mFloatingActionButtonGallery;
    /**
     * JPEG quality passed to every compress call. bindView raises any configured value below 50 to
     * 70.
     */
    private int quality_image;
    /**
     * One ImageObject per stored picture, passed to DeleteActivity. Address pictures carry the
     * address scenario id and order id 0. Order pictures carry 0 and the order id.
     */
    private ArrayList<ImageObject> imagesArrayList = new ArrayList<>();
    /**
     * Null means a new picture belongs to the address. A value routes it to that order's folder,
     * S3 key and image list.
     */
    private Orden ordenSelected;
    private TransferUtility transferUtility;
    /**
     * uploadObserver is the latest upload only. uploadObservers collects every upload started by
     * this instance so onDestroy can detach all their listeners.
     */
    private TransferObserver uploadObserver;
    private final ArrayList<TransferObserver> uploadObservers = new ArrayList<>();

    /**
     * Builds an intent with no extras; the activity reads the address it works on from the session
     * cache instead.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, TakePhotoActivity.class);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        // With no active address there is nothing to attach photos to. The activity finishes
        // before bindView, which dereferences mAddress.
        mAddress = SessionCache.getCache(this).getActiveAddress();
        if (mAddress == null) {
            finish();
            return;
        }

        // A freshly built VmPolicy has no checks enabled, so setting it replaces any VM policy
        // installed earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());
        mContext = getApplicationContext();
        // The TransferUtility is built once here and reused by every later call to saveImageToAws.
        UtilS3 s3Util = new UtilS3(this);
        transferUtility = s3Util.getTransferUtility();

        bindView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // bindView has already run by this point. That is harmless, because the initial scan uses
        // the address folder and ignores ordenSelected.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPhotoPath"))
                currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            if (savedInstanceState.containsKey("mImageUri"))
                mImageUri = savedInstanceState.getParcelable("mImageUri");
            if (savedInstanceState.containsKey("ordenSelected"))
                ordenSelected = savedInstanceState.getParcelable("ordenSelected");
        }
    }

    /**
     * Reads the app settings, wires the three buttons and fills the slider with pictures already
     * on disk. It must run after mAddress is set and after setContentView, because it looks up
     * views and reads the address code.
     */
    private void bindView() {
        final AppSettings appSettings = SessionCache.getCache(mContext)
                .getAppSettings();
        quality_image = appSettings.getQuality_image();
        Log.i(TAG, "bindView: " + quality_image);
        // Worked example: a setting of 30 becomes 70, while 50 or 90 is kept as it is.
        if (quality_image < 50)
            quality_image = 70;
        mDemoSlider = findViewById(R.id.slider);
        mFloatingActionButton = findViewById(R.id.mFloatingActionButton);
        mFloatingActionButtonGallery = findViewById(R.id.mFloatingActionButtonGallery);
        // The gallery button stays visible only when the settings allow gallery pictures.
        if (!appSettings.ismGalleryPicture())
            mFloatingActionButtonGallery.hide();

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When per-order pictures are allowed, the user first picks an order in the
                // dialog. Otherwise ordenSelected is cleared so an earlier order choice cannot
                // redirect this picture into an order folder.
                if (appSettings.ismAllowPictureOrder())
                    showPictureDialog(false);
                else {
                    ordenSelected = null;
                    takeImage();
                }

            }
        });

        mFloatingActionButtonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettings.ismAllowPictureOrder())
                    showPictureDialog(true);
                else {
                    ordenSelected = null;
                    openGallery();
                }
            }
        });

        mButton_back = findViewById(R.id.mButton_back);
        mButton_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The code is read before retrieveList and onCompleteGenerate, because every slide built
        // there uses it as its description.
        mGeneric_name = mAddress.getCode();

        mImagesAddress = retrieveList();
        onCompleteGenerate();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);
        // Assistant vehicles never see the add-event item. For others it shows only when events
        // are enabled and the address is either still open or marked for revisit. For example, a
        // closed address with revisit set still shows it.
        boolean hasAssistantConfig = SessionCache.getCache(this).getActiveVehicle().isIs_assistant();
        if (hasAssistantConfig)
            menu.findItem(R.id.action_add_event).setVisible(false);
        else
            menu.findItem(R.id.action_add_event).setVisible(
                    SessionCache.getCache(this).getAppSettings().getEvents() && (!mAddress.getClosed()
                            || mAddress.getRevisit()));

        menu.findItem(R.id.action_delete).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_add_event) {
            AddEventFragment.newInstance(mAddress.getAddressScenarioId(),
                    mAddress.getId(),
                    mAddress.getCode(), false, false, true, null, null, null).show(getSupportFragmentManager(), "add event");
        } else if (id == android.R.id.home)
            finish();
        else if (id == R.id.action_delete) {
            gotoDeleteScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        SessionManager.logout(this);
    }

    /**
     * Lists the address's order codes with checkboxes pre-checked for orders that already have
     * images, but uses the list as a single pick. With no orders the dialog opens with an empty
     * list.
     */
    private void showPictureDialog(final boolean isGallery) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.make_picture_relate_order));
        final ArrayList<Orden> ordenArrayList = mAddress.getOrders();

        String[] ordersArray = new String[ordenArrayList.size()];
        boolean[] ordenHasPics = new boolean[ordenArrayList.size()];
        int counter = 0;
        for (Orden orden : ordenArrayList) {
            ordersArray[counter] = orden.getCode();
            boolean hasImages = orden.getHasImages();
            ordenHasPics[counter] = hasImages;
            counter++;
        }
        // Each tap flips the clicked row back to its previous state, so the checkboxes keep
        // showing only which orders already had pictures when the dialog opened.
        builder.setMultiChoiceItems(ordersArray, ordenHasPics, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                ((AlertDialog) dialogInterface).getListView().setItemChecked(which, !isChecked);
                // The tapped order becomes ordenSelected before capture or gallery starts, so the
                // new file, its S3 key and the cache update all go to that order.
                ordenSelected = ordenArrayList.get(which);
                if (isGallery)
                    openGallery();
                else
                    takeImage();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        // Auto-cycling is stopped while the screen is not visible. onCompleteGenerate and the
        // delete return are the only places that start it again.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onResume() {
        // Re-reads the active address so changes stored in the session cache while this screen was
        // hidden are picked up. It then starts the SDK's TransferService, through which
        // TransferUtility runs queued uploads.
        mAddress = SessionCache.getCache(this).getActiveAddress();
        mContext.startService(new Intent(mContext, TransferService.class));
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Scans the address folder and returns the absolute paths of its pictures, rebuilding
     * imagesArrayList as a side effect. Top-level files whose names contain "picture" and ".jpg"
     * count as address pictures. A subfolder named "orders" holds one folder per numeric order id.
     * For example, ".../orders/913/picture_x.jpg" becomes ImageObject(path, name, 0, scenarioId,
     * 913). Temporary "tmp" capture files never match.
     */
    public ArrayList<String> retrieveList() {
        ArrayList<String> stringArrayList = new ArrayList<>();
        imagesArrayList = new ArrayList<>();

        // Get the local images directory.
        File path = getLocalImagesDirectoryGeneral();

        Log.d("Files", "Path: " + path.getAbsolutePath());

        // Get a list of all the files within the folder.
        File[] files = path.listFiles();

        // listFiles returns null when the folder does not exist yet, for example before any
        // picture is taken, and the method then returns an empty list.
        if (files != null) {

            Log.d("Files", "Size: " + files.length);
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory() && files[i].getName().equals("orders")) {
                    File[] orders = files[i].listFiles();
                    if (orders != null && orders.length > 0) {
                        for (int j = 0; j < orders.length; j++) {
                            File order = orders[j];
                            int orderId = 0;
                            // A folder name that is not a number leaves orderId at 0, and the
                            // check below skips that folder.
                            try {
                                orderId = Integer.parseInt(order.getName());
                            } catch (Exception e) {
                            }

                            if (orderId != 0) {
                                File[] orderPictures = order.listFiles();
                                if (orderPictures != null && orderPictures.length > 0) {
                                    for (int k = 0; k < orderPictures.length; k++) {
                                        String fileName = orderPictures[k].getName();
                                        if (fileName.contains("picture") && fileName.contains(".jpg")) {
                                            Log.d(TAG, "Order File " + orderPictures[k].getAbsolutePath());
                                            stringArrayList.add(orderPictures[k]
                                                    .getAbsolutePath());
                                            ImageObject imageObject = new ImageObject(orderPictures[k]
                                                    .getAbsolutePath(), fileName, 0, SessionCache.getCache(this).getActiveScenario().getId(),
                                                    orderId);
                                            imagesArrayList.add(imageObject);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    String fileName = files[i].getName();
                    // Add the filename to an array.
                    if (fileName.contains("picture") && fileName.contains(".jpg")) {
                        stringArrayList.add(files[i].getAbsolutePath());
                        Log.d("Files", "Pics: " + files[i].getAbsolutePath());
                        ImageObject imageObject = new ImageObject(files[i]
                                .getAbsolutePath(), files[i].getName(), mAddress.getAddressScenarioId(), SessionCache.getCache(this).getActiveScenario().getId(),
                                0);
                        imagesArrayList.add(imageObject);
                    }
                    Log.d("Files", "FileName:" + files[i].getName());
                }

            }
        }
        return stringArrayList;

    }

    /**
     * Always the address folder, whatever ordenSelected is, so order folders are reached only
     * through its "orders" subfolder. The path is the app's external Pictures directory, then the
     * active scenario's getDeploy_date value, then the address format string.
     */
    private File getLocalImagesDirectoryGeneral() {
        int scenarioId = SessionCache.getCache(this).getActiveScenario().getId();
        String localPath = String.format(photo_file_format_address, scenarioId, mAddress.getAddressScenarioId());
        String drivinWorkPath = "/.drivin/" + SessionCache.getCache(this).getActiveScenario().getDeploy_date() + "/" + localPath;
        return new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + drivinWorkPath);
    }

    /**
     * Adds one slide per path in mImagesAddress. The transformer, indicator, animation and
     * auto-cycle are set inside the loop, so with an empty list none of them are applied and
     * nothing cycles.
     */
    public void onCompleteGenerate() {
        for (String path : mImagesAddress) {
            TextSliderView textSliderView = new TextSliderView(this);
            File imgFile = new File(path);
            textSliderView
                    .description(mGeneric_name)
                    .image(imgFile)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);

            // Each slide carries the address code under "extra" in its bundle.
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", mGeneric_name);

            mDemoSlider.addSlider(textSliderView);

            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            mDemoSlider.startAutoCycle();
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Requires both camera and storage permission. If either is missing, it asks for both with
     * request code 1 and returns without capturing. onRequestPermissionsResult only delegates to
     * super, so the user has to tap again after granting.
     */
    public void takeImage() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // createTempFile gives the file a unique "tmp...jpg" name in the address or
                    // order folder chosen by ordenSelected. That name lacks "picture", so
                    // retrieveList never lists it.
                    photoFile = createTemporaryFile("tmp", ".jpg", false);
                    currentPhotoPath = photoFile.getAbsolutePath();
                    Log.i(TAG, "takeImage: " + photoFile.getAbsolutePath());
                } catch (IOException ex) {
                    Toast.makeText(mContext,
                            ex.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string has to match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    mImageUri = FileProvider.getUriForFile(this,
                            "com.drivin.mobile.app.provider",
                            photoFile);
                    if (mImageUri != null)
                        Log.i(TAG, "URI Image: " + mImageUri.getPath());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    // Grant the camera app read and write access to the output URI
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            } else {
                Toast.makeText(mContext,
                        "No camera application found.",
                        Toast.LENGTH_SHORT).show();

            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Shrinks the picture at mImageUri: it decodes at half resolution, rotates by EXIF
     * orientation, writes a JPEG at quality_image to a new "picture_<date>.jpg", and points
     * mImageUri at that file. A null URI only shows a toast.
     */
    public void generateLowQualityImage() {
        if (mImageUri == null) {
            Toast.makeText(mContext,
                    R.string.error_file_path,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        float maxHeight = 816.0f;
        float maxWidth = 612.0f;

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        //         by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
        //         you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(mImageUri.getPath(), options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        //         max Height and width values of the compressed image is taken as 816x612
        //         width and height values are set maintaining the aspect ratio of the image
        float imgRatio = actualWidth / actualHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {

            imgRatio = maxWidth / maxHeight;
            if (imgRatio < actualWidth / actualHeight) {
                actualHeight = (actualHeight / actualWidth) * actualHeight;
            } else if (imgRatio > actualWidth / actualHeight) {
                actualWidth = (int) ((imgRatio / actualHeight) * actualWidth);
            } else {
                actualHeight = (int) maxHeight;
            }
        }

        //         setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = 2;

        //         inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
        //         this options allow android to claim the bitmap memory if it runs low on memory

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            //         load the bitmap from its path
            bmp = BitmapFactory.decodeFile(mImageUri.getPath(), options);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Matrix matrix = new Matrix();

        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(
                    mImageUri.getPath());
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Standard EXIF orientation values: 6, 3 and 8 need 90, 180 and 270 degree rotations. Any
        // other value leaves the matrix as the identity.
        switch (orientation) {
            case 6:
                matrix.postRotate(90);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            case 8:
                matrix.postRotate(270);
                break;
        }
        // If decoding failed, for example after the OutOfMemoryError caught above, the method
        // returns with the original file and mImageUri left unchanged.
        if (bmp == null)
            return;
        scaledBitmap = Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(),
                matrix, true);


        //         delete the original image from disk
        File previousFile = new File(mImageUri.getPath());
        // The original is removed before the compressed copy is written. If writing then throws,
        // only a toast reports it and mImageUri keeps the old path.
        previousFile.delete();
        try {
            File compressedImagePath = createTemporaryFile("picture", ".jpg", true);
            FileOutputStream out = new FileOutputStream(compressedImagePath);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality_image, out);

            out.close();

            mImageUri = Uri.fromFile(compressedImagePath);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a copy of the image at imagePath that fits within the 612 by 816 box with its aspect
     * ratio kept. It returns the new file, or null when decoding or allocating the target bitmap
     * fails. Worked examples, width by height: 4000x3000 becomes 612x459, 2000x4000 becomes
     * 408x816, and 3000x4000, whose ratio equals 0.75, becomes 612x816.
     */
    public File compressImage(String imagePath) {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        //         by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
        //         you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        //         max Height and width values of the compressed image is taken as 816x612
        float imgRatio = (float) actualWidth / actualHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxWidth / maxHeight) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxWidth / maxHeight) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        //         width and height values are set maintaining the aspect ratio of the image

        //         setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        //         inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
        //         this options allow android to claim the bitmap memory if it runs low on memory

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            //         load the bitmap from its path
            bmp = BitmapFactory.decodeFile(imagePath, options);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (bmp == null || scaledBitmap == null)
            return null;
        // After the second decode, options.outWidth and outHeight hold the decoded size. For a
        // 4000x3000 source the sample size works out to 7, which BitmapFactory rounds down to the
        // power of two 4, giving 1000x750. That makes ratioX = 612 / 1000 = 0.612.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the canvas centre while drawing the bitmap centred on that point makes the
        // decoded image exactly fill the target. In the example it is drawn at (-194, -145.5) and
        // shrunk toward (306, 229.5).
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //         check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(
                    imagePath);
            // A missing tag yields 0 and no rotation. If the EXIF data cannot be read, the scaled
            // bitmap is kept unrotated.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix newMatrix = new Matrix();
            if (orientation == 6) {
                newMatrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                newMatrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                newMatrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    newMatrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        FileOutputStream out = null;
        File compressedImagePath = null;
        try {
            // The file name is fixed before the stream opens. If opening or writing fails
            // afterwards, the method still returns this File even though its contents may be
            // missing.
            compressedImagePath = createTemporaryFile("picture", ".jpg", true);
            out = new FileOutputStream(compressedImagePath);

            //         write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality_image, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return compressedImagePath;

    }

    /**
     * Returns 1 when neither source side exceeds its target. Otherwise it starts from the smaller
     * of the two rounded side ratios, which keeps the larger decoded image, then raises the value
     * by one until the decoded pixel count is no more than twice the target's.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        final int heightCompare = options.outHeight;
        final int widthCompare = options.outWidth;
        int halfSize = 1;
        if (heightCompare > reqWidth || widthCompare > reqHeight) {

            int inSampleSizeHeight = Math.round((float) heightCompare / reqWidth); // 736 /400 = 1.84 ~ 2
            int inSampleSizeWidth = Math.round((float) widthCompare / reqHeight); // 552 / 275 = 2.00 ~ 2
            halfSize = (inSampleSizeHeight < inSampleSizeWidth) ? inSampleSizeHeight : inSampleSizeWidth;

            // Increase the inSampleSize until the decoded pixel count is at most twice the target
            // pixel count, to avoid an extreme amount of memory consumption

            while ((float) (heightCompare * widthCompare) / (halfSize * halfSize) > reqWidth * reqHeight * 2) {
                halfSize += 1;
            }
        }
        Log.i(TAG, "calculateInSampleSize: " + halfSize);
        return halfSize;
    }

    /**
     * Appends one slide for a new upload without rebuilding the slider. Unlike onCompleteGenerate,
     * the description and "extra" come from the active address's getAddress_1, and auto-cycle is
     * not restarted here.
     */
    public void addImageToSlider(String path) {
        mImagesAddress.add(path);

        TextSliderView textSliderView = new TextSliderView(mContext);
        File imgFile = new File(path);

        textSliderView
                .description(SessionCache.getCache(mContext).getActiveAddress()
                        .getAddress_1())
                .image(imgFile)
                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                .setOnSliderClickListener(this);

        textSliderView.bundle(new Bundle());
        textSliderView.getBundle()
                .putString(
                        "extra",

                        SessionCache.getCache(mContext).getActiveAddress()
                                .getAddress_1());

        mDemoSlider.addSlider(textSliderView);

    }

    /**
     * The folder follows ordenSelected, and it is created if it is missing. With isForReal, the
     * name is part + "_" + the formatted date + ext, and the file is not created. Otherwise
     * createTempFile creates an empty file with a unique name.
     */
    public File createTemporaryFile(String part, String ext, boolean isForReal) throws IOException {
        File tempDir = getLocalImagesDirectory();
        if (!tempDir.exists())
            tempDir.mkdirs();
        if (isForReal) {
            String date = DateUtils.getFormatedDateForImages(this);
            String filename = part + "_" + date;
            return new File(tempDir, filename + ext);
        } else
            return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Same layout as getLocalImagesDirectoryGeneral, but this one resolves to the order folder
     * whenever ordenSelected is set.
     */
    private File getLocalImagesDirectory() {
        String drivinWorkPath = "/.drivin/" + SessionCache.getCache(this).getActiveScenario().getDeploy_date() + "/" + getDrivinImagesPath(false);
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + drivinWorkPath);
    }

    /**
     * Returns the relative folder shared by local storage and S3 keys. For example, scenario 7,
     * address scenario 42 and order 913 give "pod/scenarios/7/address_scenarios/42/orders/913/".
     * Without an order it gives the address folder.
     */
    private String getDrivinImagesPath(boolean isForS3) {
        int scenarioId = SessionCache.getCache(this).getActiveScenario().getId();
        if (ordenSelected != null) {
            return String.format(photo_file_format_orden, scenarioId, mAddress.getAddressScenarioId(), ordenSelected.getId());
        }
        return String.format(photo_file_format_address, scenarioId, mAddress.getAddressScenarioId());
    }

    /**
     * Builds the S3 key from the relative folder and the file's last path segment, for example
     * "pod/scenarios/7/address_scenarios/42/picture_<date>.jpg", and queues the upload. The
     * slider, imagesArrayList and cache are updated right away rather than when the upload
     * completes. A failed upload is reported only by a toast.
     */
    public void saveImageToAws() {
        if (mImageUri == null) {
            Toast.makeText(mContext, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        final String fileName = mImageUri.getLastPathSegment();
        mFinalPath = getDrivinImagesPath(true);
        mFinalPath += fileName;
        Log.i(TAG, "saveImageToAws: " + mFinalPath);
        final String path = mImageUri.getPath();
        File file = new File(path);
        uploadObserver =
                transferUtility.upload(mContext.getString(R.string.s3_bucket),
                        mFinalPath, file);
        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // Used only for logging. When total is 0 the float division gives NaN or infinity,
                // and the int cast turns those into 0 or Integer.MAX_VALUE.
                float doneParcent = ((float) current / (float) total) * 100.0f;
                Log.i(TAG, "ID: " + id + " bytesCurrent: " + current + " bytesTotal: " + total + " percentDone: %" + (int) doneParcent);
            }

            @Override
            public void onError(int id, Exception ex) {
                // mContext is the application context set in onCreate, so the toast does not
                // depend on this activity still being shown.
                if (mContext != null)
                    Toast.makeText(mContext, mContext.getString(R.string.s3_upload_error),
                            Toast.LENGTH_SHORT).show();
            }

        });
        addImageToSlider(path);

        // The ImageObject fields mirror retrieveList: 0 for the address id on order pictures, and
        // 0 for the order id on address pictures. A later rescan therefore produces the same
        // entries.
        if (ordenSelected != null) {
            updateOrder(path, ordenSelected);
            ImageObject image = new ImageObject(path, fileName, 0, SessionCache.getCache(this).getActiveScenario().getId(),
                    ordenSelected.getId());
            imagesArrayList.add(image);
        } else if (mAddress != null) {
            updateAddressScenario(path);
            ImageObject image = new ImageObject(path, fileName, mAddress.getAddressScenarioId(), SessionCache.getCache(this).getActiveScenario().getId(),
                    0);
            imagesArrayList.add(image);
        }
    }


    /**
     * Matches by id rather than by reference, because ordenSelected can be a different instance,
     * such as one rebuilt from saved state. It then flags the address as having images and needing
     * an update, and writes it back as both the active address and its entry in the cached list.
     */
    private void updateOrder(String path, Orden ordenSelected) {
        ArrayList<Orden> ordenArrayList = mAddress.getOrders();
        for (Orden orden : ordenArrayList) {
            if (orden.getId() == ordenSelected.getId()) {
                orden.getImages().add(path);
                orden.setHasImages(true);
                break;
            }
        }

        SessionCache sessionCache = SessionCache.getCache(mContext);
        mAddress.setHasImage(true);
        mAddress.setShouldUpdate(true);
        sessionCache.setActiveAddress(mAddress);
        sessionCache.updateAddressList(mAddress);
    }

    @Override
    public void onPause() {
        // Only the most recent upload's listener is detached here; onDestroy detaches the
        // listeners of every upload started by this instance.
        if (uploadObserver != null)
            uploadObserver.cleanTransferListener();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (TransferObserver observer : uploadObservers)
            observer.cleanTransferListener();
        super.onDestroy();
    }

    /**
     * Records the path on the address itself, flags it for update and stores it in the session
     * cache as the active address and in the address list.
     */
    public void updateAddressScenario(String path) {
        SessionCache sessionCache = SessionCache.getCache(mContext);
        mAddress.setHasImage(true);
        mAddress.getImages().add(path);
        mAddress.setShouldUpdate(true);
        sessionCache.setActiveAddress(mAddress);
        sessionCache.updateAddressList(mAddress);
    }

    /**
     * A camera result is compressed from currentPhotoPath, a gallery result from the path PathUtil
     * resolves for the picked URI. Both are written to a fresh "picture_<date>.jpg" and uploaded.
     * Any exception in either path shows the "picture not saved" dialog instead. A delete result
     * rebuilds the slider from disk.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                String outputFile = createDestinationFilePath("picture", ".jpg");
                // The FileProvider URI from takeImage is passed along with the capture path.
                // mImageUri is replaced by a file URI of the compressed output before
                // saveImageToAws reads it.
                mImageUri = Uri.fromFile(
                        CompressHelper.compressImage(quality_image, currentPhotoPath, outputFile,
                                true,
                                getApplicationContext(), mImageUri));
                saveImageToAws();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                MessageDialogFragment
                        .newInstance(
                                getString(R.string.title_dialog_drivin),
                                getString(R.string.error_picture_not_saved),
                                null, true)
                        .show(getSupportFragmentManager(), "message");
            }

        }

        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            // Get the Image from data

            if (data != null && data.getData() != null) {
                try {
                    Uri imageUri = data.getData();
                    // The gallery hands back a content URI; PathUtil turns it into a file path for
                    // CompressHelper.
                    String imagePath = PathUtil.getPath(this, imageUri);

                    String outputFile = createDestinationFilePath("picture", ".jpg");

                    mImageUri = Uri.fromFile(
                            CompressHelper.compressImage(quality_image, imagePath, outputFile,
                                    false,
                                    getApplicationContext(), null));
                    saveImageToAws();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MessageDialogFragment
                            .newInstance(
                                    getString(R.string.title_dialog_drivin),
                                    getString(R.string.error_picture_not_saved),
                                    null, true)
                            .show(getSupportFragmentManager(), "message");
                }
            }
        }

        if (requestCode == request_code_delete && resultCode == RESULT_OK) {
            mDemoSlider.removeAllSliders();
            mDemoSlider.removeSliderAt(0);
            mDemoSlider
                    .setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider
                    .setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            mDemoSlider.startAutoCycle();
            // Rescanning disk also rebuilds imagesArrayList inside retrieveList, so the next
            // delete screen and the slider both reflect the files DeleteActivity removed.
            mImagesAddress = retrieveList();
            onCompleteGenerate();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the folder chosen by ordenSelected if needed and returns the absolute path for a new
     * file named filename + "_" + the formatted date + fileType, without creating that file. For
     * example, "picture" and ".jpg" give ".../address_scenarios/42/picture_<date>.jpg".
     */
    private String createDestinationFilePath(String filename, String fileType) {
        String drivinWorkPath = "/.drivin/" + SessionCache.getCache(this).getActiveScenario().getDeploy_date() + "/" + getDrivinImagesPath(false);
        String date = DateUtils.getFormatedDateForImages(this);
        filename = filename + "_" + date + fileType;
        File myDirectory = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + drivinWorkPath);
        if (!myDirectory.exists()) {
            myDirectory.mkdirs();
        }
        return getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + drivinWorkPath + filename;
    }

    /**
     * Callback from the product DAO; it only shows the "picture saved" toast.
     */
    @Override
    public void onTaskUpdateProductsOffline() {
        Toast.makeText(mContext, mContext.getString(R.string.dialog_picture_saved_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same camera and storage check as takeImage, but asks with request code 2. The
     * chooser asks for any openable image through ACTION_GET_CONTENT.
     */
    private void openGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            String chooseFile = "Select Image";
            startActivityForResult(Intent.createChooser(intent, chooseFile), PICK_IMAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only delegates, so a grant does not resume the capture, pick or delete that triggered
        // the request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens DeleteActivity only when at least one picture is known, passing imagesArrayList as
     * parcelables. Its result comes back under request_code_delete.
     */
    private void gotoDeleteScreen() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (imagesArrayList.size() > 0) {
                Intent intent = new Intent(this, DeleteActivity.class);
                intent.putParcelableArrayListExtra("list", imagesArrayList);
                startActivityForResult(intent, request_code_delete);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ordenSelected is written only when set, so a missing key on restore leaves the field
        // null and the picture goes to the address.
        outState.putParcelable("mImageUri", mImageUri);
        outState.putString("currentPhotoPath", currentPhotoPath);
        if (ordenSelected != null)
            outState.putParcelable("ordenSelected", ordenSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Mirrors the restore in onCreate; this callback runs after onStart, so both paths end
        // with the same values.
        if (savedInstanceState.containsKey("currentPhotoPath"))
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        if (savedInstanceState.containsKey("mImageUri"))
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        if (savedInstanceState.containsKey("ordenSelected"))
            ordenSelected = savedInstanceState.getParcelable("ordenSelected");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPageSelected(int position) {

    }


}
