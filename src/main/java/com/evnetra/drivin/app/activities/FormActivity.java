/*
 * Shows a server-supplied checklist for the vrt_id from the launching intent and posts the user's
 * answers back. getInfoChecklist fetches the checklists, and showDialogItemsChecklist filters them
 * by status and asks the user to pick one. The chosen checklist's sections are kept in
 * originalSectionArrayList, and the visible subset in sectionArrayList backs the FormListAdapter.
 * Row events come back through the listener callbacks, which fill each Form's value from dialogs,
 * pickers, the camera, a signature pad or the video screen; photos and signatures are uploaded to
 * S3 and their file names stored on the form. currentForm carries the target form across
 * startActivityForResult. The save button runs checkValidations, then sendFormToServer.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.FormListAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.EnterCodeDialogFragment;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.RegisterSignatureDialog;
import com.evnetra.drivin.app.model.Checklist.ChecklistResponse;
import com.evnetra.drivin.app.model.Checklist.ChecklistResult;
import com.evnetra.drivin.app.model.Checklist.Checklists;
import com.evnetra.drivin.app.model.Checklist.Form;
import com.evnetra.drivin.app.model.Checklist.Option;
import com.evnetra.drivin.app.model.Checklist.Section;
import com.evnetra.drivin.app.model.Checklist.ValueResponse;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter's listener, so each tap on a row (text, boolean, select, image, video,
 * signature, observation) lands in one of the onFormListSelected callbacks below.
 */
public class FormActivity extends AppCompatActivity implements FormListAdapter.FormListAdapterListener {
    ListView listView;
    private FormListAdapter formListAdapter;
    /**
     * Backs the adapter, which was built with this same list object, so it is only changed in
     * place with clear and addAll. Assigning a new list here would leave the adapter showing the
     * old one.
     */
    private ArrayList<Section> sectionArrayList = new ArrayList<>();
    /**
     * Every section of the chosen checklist. Visibility flags are set on these objects, and
     * sectionArrayList is rebuilt from this list each time.
     */
    private ArrayList<Section> originalSectionArrayList = new ArrayList<>();
    private String checklistCode;
    /**
     * True only when checklistCode is "OV". sendFormToServer then adds the active address's
     * scenario id to the checklist it posts.
     */
    private boolean is_on_visit;
    private CustomProgressDialog customProgressDialog;
    private LinearLayoutManager mLayoutManager;
    /**
     * Read from the "vrt_id" extra. It is used in the fetch and post requests, the local image
     * directories, the S3 keys and the extra passed to the video screen.
     */
    private int vrt_id;
    private TextView textViewTitle;
    private Button buttonSave;
    private Checklists currentChecklist;
    private Toolbar toolbar;
    /**
     * Content URI handed to the camera as its output target. It is written to and read from the
     * instance state so it survives recreation.
     */
    private Uri mImageUri;
    /**
     * The form waiting for a camera or video result. It is set just before the activity is started
     * and is not saved in the instance state, so it is null after a recreation.
     */
    private Form currentForm;
    /**
     * Most recent upload started by either upload method. onPause clears only this one's listener.
     */
    private TransferObserver uploadObserver;
    /**
     * Every upload started here, kept so onDestroy can clear each listener.
     */
    private final ArrayList<TransferObserver> uploadObservers = new ArrayList<>();
    /**
     * Also used as the permission request code, both for the camera and for the signature path.
     */
    private static int REQUEST_TAKE_PHOTO =700;
    private TransferUtility transferUtility;
    /**
     * Taken from the "status_id" extra. Zero disables status filtering of the checklist list.
     */
    private int status_id_filter;
    /**
     * Absolute path of the temp file the camera writes into. onActivityResult reads it as the
     * source for compression, so it is kept in the instance state.
     */
    private String currentPhotoPath;
    /**
     * Request code for VideoChecklistActivity, checked in onActivityResult.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Installs a VM policy built with no detections set, replacing any earlier VM policy for
        // the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.checklistCode = bundle.getString("code");
            // getInt returns 0 for a missing key, so a missing "status_id" means no status
            // filtering.
            this.vrt_id = bundle.getInt("vrt_id");
            status_id_filter = bundle.getInt("status_id");
        }

        // checklistCode comes only from the "code" extra, and the same value selects which
        // checklists getInfoChecklist requests.
        if(checklistCode.equals("OV")){
            is_on_visit=true;
        }

        listView = findViewById(R.id.listView);
        listView.setDivider(null);

        customProgressDialog = new CustomProgressDialog();
        toolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.textViewTitle);
        buttonSave = findViewById(R.id.buttonSave);
        // Saving runs validation first; the post happens only when every required visible form has
        // an answer.
        buttonSave.setOnClickListener(v -> checkValidations());

        // The adapter gets the same sectionArrayList object, so later in-place changes followed by
        // notifyDataSetChanged refresh the list.
        formListAdapter = new FormListAdapter(FormActivity.this, 0, sectionArrayList,this);
        listView.setAdapter(formListAdapter);

        // Must run after the extras are read, because the request uses vrt_id and checklistCode.
        getInfoChecklist();

        // Created before any upload can start, because uploads only follow user taps on rows after
        // the checklist loads.
        transferUtility = new UtilS3(FormActivity.this).getTransferUtility();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Retrieve data on rotation
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            if (savedInstanceState.containsKey("currentPhotoPath")) {
                currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            }
            if (savedInstanceState.containsKey("mImageUri")) {
                // onRestoreInstanceState reads the same two keys again later, so both paths leave
                // the same values.
                mImageUri = savedInstanceState.getParcelable("mImageUri");
            }
        }
    }


    //region => Form Validations
    private void checkValidations() {

        // Walks only sectionArrayList, so required forms in hidden conditional sections are
        // skipped. The first missing answer shows a message and returns without posting. Form
        // types not named below, such as image or signature forms, are never treated as missing.
        // Example: a required "select" whose value exists but whose value_options is null stops
        // validation here.
        for (Section section: sectionArrayList) {
            if(section.getForms()!=null){
                for (Form form: section.getForms()) {
                    if(form.isRequired()){
                        if(form.getForm_type().equals("boolean")) {
                            // A boolean answer counts only when value_bool is non-null, so an
                            // untouched switch fails even though false would be a valid answer.
                            if(form.getValue()==null || form.getValue().getValue_bool()==null){
                                showMessage(getString(R.string.title_dialog_drivin),"Faltan preguntas por responder");
                                return;
                            }
                        }
                        if(form.getForm_type().equals("select")|| form.getForm_type().equals("select_multiple")) {
                            // Any non-null option list passes, whatever its size.
                            if(form.getValue()==null ||form.getValue().getValue_options()==null){
                                showMessage(getString(R.string.title_dialog_drivin),"Faltan preguntas por responder");
                                return;
                            }
                        }
                        // Text, numeric, date and time answers are all stored as value_text, so
                        // one null check covers them.
                        if( form.getForm_type().equals("text")||
                                form.getForm_type().equals("integer")||
                                form.getForm_type().equals("float")||
                                form.getForm_type().equals("date")||
                                form.getForm_type().equals("time")) {
                            if(form.getValue()==null ||form.getValue().getValue_text()==null){
                                showMessage(getString(R.string.title_dialog_drivin),"Faltan preguntas por responder");
                                return;
                            }
                        }
                    }
                }
            }
        }
        sendFormToServer();
    }

    private void sendFormToServer() {
        // Dismissed in both callbacks. On a network failure the screen stays open, so the user can
        // press save again.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        // getOrganizationId is read from the active vehicle, so an active vehicle must be set in
        // the session.
        int organizationId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();

        // Replaces the checklist's sections with the visible list before criticality is computed
        // and the result is built.
        currentChecklist.setSections(sectionArrayList);
        // Computed from the sections just set, so only answers in visible sections count.
        int has_criticality=checkCriticality(currentChecklist);
        currentChecklist.setHas_criticality(has_criticality);

        if(is_on_visit){
            currentChecklist.setAddress_scenario_id(SessionCache.getCache(this).getActiveAddress().getAddressScenarioId());
        }
        ChecklistResult checklistResult=new ChecklistResult(currentChecklist);

        // Posts the organization id, vrt_id and result. A success closes the screen with
        // RESULT_OK, and an HTTP error shows its status code and keeps the screen open.
        ApiUtils.obtenerCliente(this, true).postForm(organizationId,vrt_id,checklistResult).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    exitActivity();
                }else{
                    showMessage(getString(R.string.title_dialog_drivin),"Error "+response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns the highest has_criticality among boolean forms answered true, or 0 when none apply.
     * Example: form A with criticality 2 answered true, B with 3 answered false and C with 1
     * answered true gives 2. Non-boolean forms never raise the result.
     */
    private int checkCriticality(Checklists checklist) {
        int has_criticality=0;
        for (Section section:checklist.getSections()) {

            if(section.getForms()!=null){
                for (Form form: section.getForms()) {
                    if(form.getHas_criticality()!=0){
                        if(form.getForm_type().equals("boolean")) {
                            if(form.getValue()!=null && form.getValue().getValue_bool()){
                               int current_criticality=form.getHas_criticality();
                                if(current_criticality>has_criticality)
                                    has_criticality=current_criticality;
                            }
                        }
                    }
                }
            }
        }

        return has_criticality;
    }

    /**
     * Sets RESULT_OK with an empty intent. This is also the path taken when no checklist is
     * available, so the caller gets RESULT_OK in that case as well.
     */
    public void exitActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void showMessage(String title, String message) {
        // Shows the message in a dialog fragment tagged "msg".
        MessageDialogFragment.newInstance(title, message, null,true).show(getSupportFragmentManager(), "msg");
    }
    //endregion => Form Validations

    //region Retrieve Forms
    private void getInfoChecklist(){
        // Shown while the request runs and dismissed in both callbacks before any result handling.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        int organizationId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();

        // The fetch uses the same organization id source as the post and filters by checklistCode
        // on the server side.
        ApiUtils.obtenerCliente(this, true).getForm(organizationId,vrt_id,checklistCode).enqueue(new Callback<ChecklistResponse>() {
            @Override
            public void onResponse(Call<ChecklistResponse> call, Response<ChecklistResponse> response) {
                customProgressDialog.dismissDialog();

                // An empty or missing checklist list closes the screen. An HTTP error shows a toast
                // and closes it too.
                if (response.isSuccessful()) {
                   if(response.body()!=null && response.body().getChecklists()!=null && response.body().getChecklists().size()!=0){
                        showDialogItemsChecklist(response.body());
                    }else{
                        Toast.makeText(FormActivity.this,getString(R.string.no_checklist),Toast.LENGTH_SHORT).show();
                        exitActivity();
                    }
                }else {
                    Toast.makeText(FormActivity.this,"Error "+response.code(),Toast.LENGTH_SHORT).show();
                    // finish without setResult, so the caller gets the default canceled result,
                    // unlike the empty-list path above.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ChecklistResponse> call, Throwable t) {
                customProgressDialog.dismissDialog();
                t.printStackTrace();
                Toast.makeText(FormActivity.this,getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Lets the user pick one checklist from a list. The list is filtered first when
     * status_id_filter is non-zero, and an empty filtered list closes the screen with a toast.
     */
    private void showDialogItemsChecklist(ChecklistResponse checklistResponse) {
        final ArrayList<Checklists> arrayList;
        if(status_id_filter != 0){ //si es 0 no se realiza el filtro por estado
            arrayList=filterChecklistsByStatus(checklistResponse.getChecklists(), status_id_filter);
            if(arrayList.size() == 0){
                Toast.makeText(FormActivity.this,getString(R.string.no_checklist),Toast.LENGTH_SHORT).show();
                exitActivity();
                return;
            }
        }else{
            arrayList = checklistResponse.getChecklists();
        }

        String[] items = new String[arrayList.size()];
        for (int i=0;i<arrayList.size();i++) {
            // Labels come from each checklist's name field, in the same order as arrayList, so
            // "which" in the click handler indexes both.
            items[i]=arrayList.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the list cannot be dismissed without picking a checklist.
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking sets currentChecklist, which sendFormToServer needs, and enables save.
                // The section lists are appended to, not cleared.
                currentChecklist=arrayList.get(which);
                buttonSave.setEnabled(true);
                textViewTitle.setText(currentChecklist.name);
                originalSectionArrayList.addAll(currentChecklist.getSections());
                // The first display uses the server's own is_visible flags, because
                // checkForConditionalEvents has not run yet.
                sectionArrayList.addAll(filterSectionList());
                formListAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Keeps each checklist whose order_statuses contains an entry with the given id, in input
     * order. A checklist with a null or empty status list is dropped. The inner loop does not stop
     * at a match, so a checklist is added once for each matching status entry. Example: filter 5
     * with A=[3,5], B=[4], C=null gives [A].
     */
    private ArrayList<Checklists> filterChecklistsByStatus(ArrayList<Checklists> all_checklists, int status_id_filter) {
        ArrayList<Checklists> checklists_arr_filter = new ArrayList<>();

        for(Checklists checklists_el : all_checklists){
            List<Checklists.ChecklistStatus> checklistsStatusArrayList = checklists_el.getOrder_statuses();
            if(checklistsStatusArrayList != null && checklistsStatusArrayList.size() > 0){
                for(Checklists.ChecklistStatus checklistStatus : checklistsStatusArrayList){
                    if(checklistStatus.getId() == status_id_filter){
                        checklists_arr_filter.add(checklists_el);
                    }
                }
            }
        }
        return checklists_arr_filter;
    }

    /**
     * Rebuilds the visible list in original order. Non-conditional sections are always kept;
     * conditional ones only while their is_visible flag is true.
     */
    private ArrayList<Section> filterSectionList() {
        ArrayList<Section> list=new ArrayList<>();
        for (Section section:originalSectionArrayList) {

            if(!section.isIs_conditional()){
                list.add(section);
            }else{
                if(section.getIs_visible()){
                    list.add(section);
                }
            }
        }

        return list;
    }
    //endregion

    //region Take Photo
    public void takeImage(Form form) {

        // Both camera and storage permissions are needed. If either is missing, both are requested
        // and the method returns without starting the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                // The file name is "tmp" plus random digits plus ".jpg", placed in the checklist
                // image directory.
                photoFile = createTemporaryFile("tmp",".jpg");
                currentPhotoPath = photoFile.getAbsolutePath(); //importante en este punto
            } catch (IOException ex) {
                Toast.makeText(this, getString(R.string.store_file_error), Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Set only once the camera is about to start, so a failed file creation leaves the
                // previous target untouched.
                this.currentForm=form;
                // A FileProvider content URI lets the camera app write to this app's file; the
                // authority string must match the app's declared provider.
                mImageUri = FileProvider.getUriForFile(this,"com.drivin.mobile.app.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                takePictureIntent.putExtra("android.intent.extra.screenOrientation",ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @NonNull
    public File createTemporaryFile(String part, String ext) throws IOException
    {
        // The directory depends on vrt_id and on the active scenario's deploy date and id, so an
        // active scenario must be set. File.createTempFile inserts random digits between part and
        // ext, for example "tmp" and ".jpg" give a name like "tmp8412.jpg".
        File tempDir= new File(DrivinFileUtils.getLocalImagesDirForChecklists(vrt_id, SessionCache.getCache(this).getActiveScenario().getDeploy_date(),SessionCache.getCache(this).getActiveScenario().getId(),getApplicationContext()));
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    private String createDestinationFilePath(String type, String ext) {
        String filePath=DrivinFileUtils.getLocalImagesDirForChecklists(vrt_id, SessionCache.getCache(this).getActiveScenario().getDeploy_date(),SessionCache.getCache(this).getActiveScenario().getId(),getApplicationContext());
        // The directory string and file name are joined with no separator, so the directory path
        // must already end with one. Example: type "picture" and ext ".jpg" give
        // "<dir>picture_<formatted date>.jpg".
        String fileName=type+"_"+ DateUtils.getFormatedDateForImages(this)+ext;
        filePath+=fileName;
        return filePath;
    }

    /**
     * Opens a 12-hour time picker set to the current time. The chosen hour and minute replace
     * those fields in today's date, and the time is formatted as text with its marker.
     */
    private void openTimePicker(Form form) {
        final Calendar mcurrentDate=Calendar.getInstance();

        TimePickerDialog myTimeDialog = new TimePickerDialog(FormActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                mcurrentDate.set(Calendar.HOUR_OF_DAY,i);
                mcurrentDate.set(Calendar.MINUTE,i1);
                String time= DateUtils.formatTimeWithMarker(mcurrentDate.getTime().getTime());
                // Replaces the whole value with a text-only ValueResponse, which is where
                // checkValidations looks for date and time answers.
                form.setValue(new ValueResponse(time));
                formListAdapter.notifyDataSetChanged();
            }
        }, mcurrentDate.get(Calendar.HOUR_OF_DAY), mcurrentDate.get(Calendar.MINUTE), false);

        myTimeDialog.setTitle("Seleccione Hora");
        myTimeDialog.show();
    }

    /**
     * Opens a spinner-style date picker starting at today. Calendar's zero-based month is passed
     * through unchanged both ways, so the picker and the calendar agree.
     */
    private void openDatePicker(Form form) {
        final Calendar mcurrentDate=Calendar.getInstance();
        int year = mcurrentDate.get(Calendar.YEAR);
        int month = mcurrentDate.get(Calendar.MONTH);
        int day = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog myDateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // Only the date fields change; the time of day stays as it was when the picker
                // opened, and only the date is formatted.
                mcurrentDate.set(i,i1,i2);
                String time= DateUtils.formatDateyyyyMMdd(mcurrentDate.getTime());
                form.setValue(new ValueResponse(time));
                formListAdapter.notifyDataSetChanged();
            }
        }, year, month, day);
        myDateDialog.getDatePicker().setSpinnersShown(true);
        myDateDialog.getDatePicker().setCalendarViewShown(false);
        myDateDialog.setTitle("Seleccione Fecha");
        myDateDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            SessionCache sessionCache=SessionCache.getCache(this);

            // The compressed copy goes to a new "picture_" file, separate from the camera's temp
            // file at currentPhotoPath.
            String filePath = createDestinationFilePath("picture", ".jpg");
            File compressedFile = null;
            try {
                //Comprimir image //envio path original y retorna el path nuevo //comprimir imgaen
                compressedFile = CompressHelper.compressImage(sessionCache.getAppSettings().getQuality_image(), currentPhotoPath, filePath, true, getApplicationContext(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If compression fails, or the form was lost with a recreated screen, nothing is
            // uploaded and the form gets no image name.
            if(compressedFile!=null && currentForm!=null){
                //Subir la imagen a S3
                saveImageToAws(Uri.fromFile(compressedFile),currentForm);
            }else {
                Toast.makeText(this, getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
            }

        }else if(requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK){
            // VideoActivity must return the file path in the "video" extra.
            Bundle extras = data.getExtras();
            // data is used without a null check, so a RESULT_OK from the video screen must carry
            // an intent with extras.
            String video_path = extras.getString("video");
            if (currentForm != null) {
                // Overwrites any earlier video path on the form.
                currentForm.setVideo(video_path);
                formListAdapter.notifyDataSetChanged();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the local file's name as the last part of the S3 key, under the checklist image path
     * for vrt_id and the active scenario. The upload runs in the background; the name is added to
     * the form's images as soon as the upload is queued, before any transfer callback runs.
     */
    public void saveImageToAws(Uri imageUri, Form form)  {

        String imageName = imageUri.getLastPathSegment();
        String keyFinal=DrivinFileUtils.getChecklistsImagesPath(vrt_id, SessionCache.getCache(this).getActiveScenario().getId())+imageName;
        Log.i("TAG", "saveImageToAws: "+keyFinal);

        String fileSource=imageUri.getPath();
        File file = new File(fileSource);

        // Bucket name comes from a string resource; the returned observer reports this transfer's
        // progress.
        uploadObserver = transferUtility.upload(getString(R.string.s3_bucket), keyFinal, file);
        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // bytesCurrent is cast to float before dividing, so the result is not cut down to
                // an integer. Example: 512 of 2048 bytes gives 25.
                float percentage = (float) bytesCurrent/bytesTotal*100f;
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " percentDone: %" + ((int)percentage));
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
            }

        });

        // The first image creates the list; later images are appended, so one form can hold
        // several image names.
        if(form.getImages()==null){
            ArrayList<String> list=new ArrayList<>();
            list.add(imageName);
            form.setImages(list);
        }else{
            form.getImages().add(imageName);
        }
        formListAdapter.notifyDataSetChanged();
    }

    //endregion

    //region => Other Actions

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes without setResult, so the caller gets the default canceled
        // result.
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        // Only the most recent upload's listener is removed here, so its callbacks no longer reach
        // this activity; every upload's listener is removed in onDestroy.
        if (uploadObserver != null)
            uploadObserver.cleanTransferListener();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener on every upload started by this activity, including ones older than
        // uploadObserver.
        for (TransferObserver observer : uploadObservers)
            observer.cleanTransferListener();
        super.onDestroy();
    }

    @Override
    public void onFormListSelectedObservation(final Form form){

        // Pre-fills the dialog with the current observation. Confirming replaces it, and
        // cancelling leaves it as it was.
        EnterCodeDialogFragment enterCodeDialogFragment=EnterCodeDialogFragment.newInstance("Ingrese Observación", null, form.getObservation(), null, new EnterCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String code) {
                form.setObservation(code);
                formListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDialogNegativeClick() {

            }
        });
        enterCodeDialogFragment.show(getSupportFragmentManager(),"enter");
    }

    @Override
    public void onFormListSelectedEnterText(final Form form) {

        // Date and time forms go to the pickers instead of a text dialog, so their values always
        // come from the formatters.
        if(form.getForm_type()!=null && form.getForm_type().equals("date")){
            openDatePicker(form);
            return;
        }

        if(form.getForm_type()!=null && form.getForm_type().equals("time")){
            openTimePicker(form);
            return;
        }

        // Pre-fill stays null unless the form already has a text value.
        String text=null;
        if(form.getValue()!=null) {
            if(form.getValue().getValue_text()!=null) {
                text = form.getValue().getValue_text();
            }
        }

        // Passes the form type along with the description and current text. Confirming replaces
        // any earlier value, including any options or boolean, with the entered text.
        EnterCodeDialogFragment enterCodeDialogFragment=EnterCodeDialogFragment.newInstance(form.getDescription(), null, text,form.getForm_type(), new EnterCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String code) {
                form.setValue(new ValueResponse(code));
                formListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDialogNegativeClick() {

            }
        });
        enterCodeDialogFragment.show(getSupportFragmentManager(),"enter");
    }

    @Override
    public void onFormListSelectedBool(final Form form, int position, boolean checked) {
        // Replaces the value with a boolean-only ValueResponse on every toggle.
        form.setValue(new ValueResponse(checked));
        formListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFormListSelectedImageButton(Form form, int position) {
        takeImage(form);
    }

    @Override
    public void onFormListSelectedSimple(final Form form, int position) {

        // One label per option, from each option's value text, in options order, so "which"
        // indexes getOptions directly.
        String[] items = new String[form.getOptions().size()];
        for (int i=0;i<form.getOptions().size();i++) {
            items[i]=form.getOptions().get(i).getValue();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<Option> options=new ArrayList<>();
                // Stores the very Option object from getOptions. checkForConditionalEvents
                // compares options by identity, so this is what lets a choice open a conditional
                // section.
                options.add(form.getOptions().get(which));
                form.setValue(new ValueResponse(options));

                //region Conditional
                checkForConditionalEvents();

                sectionArrayList.clear();
                sectionArrayList.addAll(filterSectionList());
                //endregion

                formListAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * The first pass hides every section and collects the conditional_section codes of the options
     * currently chosen in conditional "select" questions across all sections. The second pass runs
     * only if any code was found and shows the conditional sections whose code is in that list.
     * Example: option "No" names section "S2"; choosing it shows S2, and choosing another option
     * leaves the list empty, so S2 stays hidden. Non-conditional sections are unaffected because
     * filterSectionList ignores their flag.
     */
    private void checkForConditionalEvents() {
        ArrayList<String> sections_conditional=new ArrayList<>();
        for (Section section:originalSectionArrayList) {

            section.setIs_visible(false);
            if(section.getForms()==null) continue;
            for (Form formAux:section.getForms()) {
                if(formAux.getForm_type().equals("select") && formAux.isConditional_question()) {
                    if(formAux.getValue()!=null && formAux.getOptions()!=null && formAux.getOptions().size()>0){
                        for (Option option:formAux.getOptions()) {
                            // Uses ==, so an option matches only when the stored value is the same
                            // object as one of the form's options, and only the first stored
                            // option is checked.
                            if(option == formAux.getValue().getValue_options().get(0)){
                                if(option.isConditional() && option.getConditional_section()!=null){
                                    sections_conditional.add(option.getConditional_section());
                                }
                            }
                        }
                    }
                }
            }
        }
        if(sections_conditional.size()>0){
            for (Section section:originalSectionArrayList) {

                section.setIs_visible(false);

                boolean is_visible=false;
                if(section.isIs_conditional()){
                    // Conditional sections turn visible only when their code was collected above.
                    is_visible=getShouldSetVisible(section.getCode(),sections_conditional);
                    section.setIs_visible(is_visible);
                }
            }
        }
    }

    /**
     * Linear search with equals. A null code never matches, because equals on a String returns
     * false for null.
     */
    private boolean getShouldSetVisible(String code, ArrayList<String> sections_conditional) {
        for (String str:sections_conditional){
            if(str.equals(code))
                return true;
        }
        return false;
    }

    /**
     * Marks as visible every section whose non-null code equals the given code, leaving every
     * other flag untouched.
     */
    private void setVisibleSection(String option_conditional_section) {
        for (Section section:originalSectionArrayList) {
            if(section.getCode()!=null && section.getCode().equals(option_conditional_section)) {
                section.setIs_visible(true);
            }
        }
    }

    //region multiple
    @Override
    public void onFormListSelectedMultiple(final Form form, int position) {

        String[] items = new String[form.getOptions().size()];
        // The dialog flips entries of this same array as the user taps, and the positive button
        // reads it back, so the click listener only needs to log.
        final boolean[] checked=new boolean[form.getOptions().size()];

        for (int i=0;i<form.getOptions().size();i++) {
            items[i]=form.getOptions().get(i).getValue();

            if(form.getValue()!=null && form.getValue().getValue_options()!=null){
                for (Option option:form.getValue().getValue_options()) {
                    if(form.getOptions().get(i).getValue().equals(option.getValue())){
                        checked[i]=true;
                        break;
                    }
                }
            }else{
                checked[i]=false;
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(form.getDescription());
        dialogBuilder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                Log.i("TAG", "onClick: "+which+" "+isChecked);
            }
        });
        dialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("TAG", "onClick: "+checked);
                ArrayList<Option> options=new ArrayList<>();
                for (int i=0;i<checked.length;i++) {
                    if(checked[i]){
                        options.add(form.getOptions().get(i));
                    }
                }
                // With nothing checked, the previous answer is left unchanged rather than cleared.
                if(options.size()>0) {
                    form.setValue(new ValueResponse(options));
                    formListAdapter.notifyDataSetChanged();
                }
            }
        });
        // Cancelling discards the toggles, because only the positive handler copies them into the
        // form.
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    //endregion

    @Override
    public void OnFormListSelectedVideoButton(Form form, int pos){
        openVideoActivity(form);
    }

    /**
     * Records the target form before leaving, so onActivityResult can attach the returned path.
     * The video screen gets vrt_id as an extra.
     */
    private void openVideoActivity(Form form) {
        this.currentForm = form;
        Intent videoActivityIntent = new Intent(this, VideoChecklistActivity.class);
        videoActivityIntent.putExtra("vrt_id", vrt_id);
        startActivityForResult(videoActivityIntent, REQUEST_VIDEO_CAPTURE);
    }

    @Override
    public void onFormListSelectedSignatureButton(Form form, int position) {

        // Same permission gate and request code as takeImage, even though no camera is opened
        // here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
            return;
        }
        // When the signature dialog returns a bitmap, it is saved to a local file; if saving
        // succeeds the file is uploaded and recorded on the form, otherwise a toast is shown.
        RegisterSignatureDialog.newInstance(new RegisterSignatureDialog.OnRegisterSignatureListener() {
            @Override
            public void onSignatureFinished(Bitmap file_signature) {
                File file_path = saveSignature(file_signature);
                if (file_path != null){
                    saveSignatureImageToAws(Uri.fromFile(file_path), form);
                }else {
                    Toast.makeText(FormActivity.this, getString(R.string.store_file_error), Toast.LENGTH_SHORT).show();
                }
            }
        }).show(getSupportFragmentManager(), "");
    }

    /**
     * Returns a File for "<part>_<formatted date><ext>" in the checklist image directory, creating
     * the directory if needed. The file itself is only created when something writes to it.
     */
    public File createSignatureFile(String part, String ext) throws IOException
    {
        String filePath=DrivinFileUtils.getLocalImagesDirForChecklists(vrt_id, SessionCache.getCache(this).getActiveScenario().getDeploy_date(),SessionCache.getCache(this).getActiveScenario().getId(),getApplicationContext());
        String fileName=part+"_"+DateUtils.getFormatedDateForImages(this)+ext;
        File tempDir= new File(filePath);
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        return new File(tempDir,fileName);
    }

    public File saveSignature(Bitmap bitmap_signature) {
        try {
            File signature = createSignatureFile("signature",".jpg");

            FileOutputStream fos = new FileOutputStream(signature);
            // Writes the bitmap as PNG, a lossless format that ignores the quality argument.
            bitmap_signature.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            return signature;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while creating or writing the file makes the method return null, which the
        // caller reports with a toast.
        return null;
    }

    /**
     * Same upload steps and key layout as saveImageToAws, but the file name is stored as the
     * form's single signature.
     */
    public void saveSignatureImageToAws(Uri imageUri, Form form)  {

        String imageName = imageUri.getLastPathSegment();
        String keyFinal=DrivinFileUtils.getChecklistsImagesPath(vrt_id, SessionCache.getCache(this).getActiveScenario().getId())+imageName;

        Log.i("TAG", "saveImageToAws: "+keyFinal);
        String fileSource=imageUri.getPath();
        File file = new File(fileSource);

        uploadObserver = transferUtility.upload(getString(R.string.s3_bucket), keyFinal, file);
        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                float percentage = (float) bytesCurrent/bytesTotal*100f;
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " percentDone: %" + ((int)percentage));
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
            }

        });

        // Replaces any earlier signature name on the form, so only the latest upload is
        // referenced.
        form.setSignature(imageName);
        formListAdapter.notifyDataSetChanged();
    }
    //endregion

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save mImageUri & currentPhotoPath directly to the bundle
        outState.putParcelable("mImageUri", mImageUri);
        // Saved even when null, so the keys are always present in a bundle written here.
        outState.putString("currentPhotoPath", currentPhotoPath);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
    /**
     * Runs only when there is saved state and after onStart. It reads the same keys as onCreate,
     * so the values end up the same.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore value of members from saved state
        if (savedInstanceState.containsKey("currentPhotoPath")) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        if (savedInstanceState.containsKey("mImageUri")) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }
}
