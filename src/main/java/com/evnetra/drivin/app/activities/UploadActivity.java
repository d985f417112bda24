/*
 * Lists the S3 upload transfers known to the TransferUtility, lets the user pause, resume, cancel
 * or delete the selected row or pause and resume everything, and on leaving reports finished
 * address scenarios to the server. onCreate builds the adapter and buttons; each onResume reloads
 * the transfers through initData, building one map per observer so that observers and
 * transferRecordMaps stay parallel by index. UploadListener callbacks call updateList, which
 * refills those maps in place, and checkedIndex is the shared selection that every button and
 * updateButtonAvailability read. onPause detaches the listeners, and Save or Back sends the
 * completed scenario ids before finishing.
 */
package com.evnetra.drivin.app.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.UtilS3;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG = "UploadActivity";
    /**
     * Position of the selected row in both observers and transferRecordMaps, or INDEX_NOT_CHECKED
     * (-1) when nothing is selected; the per-row buttons check it against observers.size() before
     * use.
     */
    private int checkedIndex;
    /**
     * Filtered upload observers; index i must describe the same transfer as transferRecordMaps
     * index i, because updateList and the delete button address both lists by one index.
     */
    private List<TransferObserver> observers;
    private ListView imagesListView;
    /**
     * Rows backing the SimpleAdapter; each map holds the keys bound in initUI (filePath, checked,
     * fileName, progress, bytes, state, percentage, circleProgress).
     */
    private ArrayList<HashMap<String, Object>> transferRecordMaps;
    private static final int INDEX_NOT_CHECKED = -1;
    private SimpleAdapter simpleAdapter;
    private Button btnPause, btnResume, btnCancel, btnDelete, btnPauseAll, buttonResumeAll, buttonSave;
    private TextView txt_license_plate;
    private UtilS3 utilS3;
    private TransferUtility transferUtility;
    /**
     * Taken from the intent, 0 when absent; 0 turns off key filtering in filterObservers and makes
     * Save and Back finish without the server call.
     */
    private int scenario_id;
    private CustomProgressDialog customProgressDialog;
    /**
     * Read after initUI, so the updateButtonAvailability call inside initUI sees the default
     * false; the setting applies from the first initData in onResume onward.
     */
    private boolean force_image_upload_end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        scenario_id = getIntent().getIntExtra("scenario_id", 0);
        customProgressDialog = new CustomProgressDialog();
        utilS3 = new UtilS3(this);
        transferUtility = utilS3.getTransferUtility();
        checkedIndex = INDEX_NOT_CHECKED;
        transferRecordMaps = new ArrayList<HashMap<String, Object>>();
        // initUI must run before onResume, because initData notifies simpleAdapter and
        // updateButtonAvailability touches the buttons it finds.
        initUI();
        force_image_upload_end = SessionCache.getCache(UploadActivity.this).getAppSettings().isForce_img_upload_end();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, which also re-registers the listeners that onPause
        // removed.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (observers != null && !observers.isEmpty()) {
            // Clears listeners that were registered earlier so that they don't leak non
            // needed references of this activity.
            for (TransferObserver observer : observers) {
                observer.cleanTransferListener();
            }
        }
    }

    /**
     * Rebuilds the whole list from the TransferUtility: clears the selection, fetches all UPLOAD
     * transfers, filters them and adds one map per remaining observer in the same order.
     */
    void initData() {
        transferRecordMaps.clear();
        checkedIndex = INDEX_NOT_CHECKED;
        updateButtonAvailability();
        observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        observers = filterObservers(observers);
        // A single listener instance is shared by all active transfers, since every callback just
        // refreshes every row.
        TransferListener listener = new UploadListener();
        for (TransferObserver observer : observers) {
            // For each transfer we will add a HashMap,
            // which stores some info for each transfer record.
            // The info will be displayed in ListView.
            observer.refresh();
            HashMap<String, Object> map = new HashMap<String, Object>();

            // Each row starts unchecked, matching the selection reset above.
            utilS3.fillMap(map, observer, false, getFileName(observer.getAbsoluteFilePath()));
            transferRecordMaps.add(map);

            // Sets listeners to in progress transfers
            if (TransferState.WAITING.equals(observer.getState())
                    || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
                    || TransferState.IN_PROGRESS.equals(observer.getState())) {
                observer.setTransferListener(listener);
            }
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps an observer only if its local file still exists and, when scenario_id is non-zero, its
     * key contains the id as text; this is a substring test, so for scenario_id 12 keys containing
     * 112 or 120 also pass.
     */
    private List<TransferObserver> filterObservers(List<TransferObserver> obs) {
        List<TransferObserver> list = new ArrayList<>();
        for (int i = 0; i < obs.size(); i++) {
            TransferObserver observer = obs.get(i);
            if (scenario_id != 0) {
                if (observer.getKey().contains(String.valueOf(scenario_id)) && new File(observer.getAbsoluteFilePath()).exists())
                    list.add(observer);
            } else if (new File(observer.getAbsoluteFilePath()).exists()) {
                list.add(observer);
            }
        }
        return list;
    }


    private void initUI() {
        // The key array and the view id array are matched by position, so each key fills the view
        // at the same index.
        simpleAdapter = new SimpleAdapter(
                this, transferRecordMaps, R.layout.record_item,
                new String[]{"filePath", "checked", "fileName", "progress", "bytes", "state", "percentage", "circleProgress"},
                new int[]{R.id.imageView, R.id.radioButton1, R.id.textFileName, R.id.progressBar1,
                        R.id.textBytes, R.id.textState, R.id.textPercentage, R.id.progressCicleBar});
        // Returning true marks the view as handled; returning false for any other id leaves it to
        // SimpleAdapter's default binding.
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch (view.getId()) {
                    case R.id.textState:
                        ((TextView) view).setText(getTranslatedText((TransferState) data));
                        return true;

                    case R.id.textFileName:
                        ((TextView) view).setText((String) data);
                        return true;

                    case R.id.textBytes:
                        ((TextView) view).setText((String) data);
                        return true;

                    case R.id.progressBar1:
                        ((ProgressBar) view).setProgress((int) data);
                        return true;

                    case R.id.progressCicleBar:
                        ((ProgressBar) view).setVisibility(((Boolean) data) ? View.VISIBLE : View.INVISIBLE);
                        return true;

                    case R.id.textPercentage:
                        ((TextView) view).setText((String) data);
                        return true;

                    case R.id.radioButton1:
                        ((RadioButton) view).setChecked((Boolean) data);
                        return true;

                    case R.id.imageView:
                        ImageView imageView = (ImageView) view;
                        File file = new File((String) data);

                        // The extension is matched with contains on the whole name, so ".pdf"
                        // anywhere in it picks the document icon; any file that is neither pdf nor
                        // mp4 is loaded by Picasso as an image.
                        if (file.getName().contains(".pdf")) {
                            imageView.setImageResource(R.drawable.ic_file_black);
                        } else if (file.getName().contains(".mp4")) {
                            imageView.setImageResource(R.drawable.ic_videocam_black);
                        } else {
                            Picasso.with(UploadActivity.this).load(file).into((ImageView) view);
                        }
                        return true;
                }

                return false;
            }
        });

        imagesListView = findViewById(R.id.imagesListView);
        imagesListView.setAdapter(simpleAdapter);
        imagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resets last checked list item
                if (checkedIndex != position) {
                    transferRecordMaps.get(position).put("checked", true);
                    if (checkedIndex >= 0) {
                        transferRecordMaps.get(checkedIndex).put("checked", false);
                    }

                    checkedIndex = position;
                    updateButtonAvailability();
                    simpleAdapter.notifyDataSetChanged();
                }
            }
        });

        btnPause = findViewById(R.id.buttonPause);
        btnResume = findViewById(R.id.buttonResume);
        btnCancel = findViewById(R.id.buttonCancel);
        btnDelete = findViewById(R.id.buttonDelete);
        btnPauseAll = findViewById(R.id.buttonPauseAll);
        buttonResumeAll = findViewById(R.id.buttonResumeAll);
        buttonSave = findViewById(R.id.buttonSave);
        txt_license_plate = findViewById(R.id.txt_license_plate);
        // The header shows the active vehicle's plate from the session cache.
        txt_license_plate.setText(SessionCache.getCache(this).getActiveVehicle().getLicensePlate());

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap when nothing is selected or the index no longer fits the list.
                if (checkedIndex < 0 || checkedIndex >= observers.size()) {
                    return;
                }

                // pause returns false when the transfer cannot be paused, and the user then sees a
                // toast.
                if (!transferUtility.pause(observers.get(checkedIndex).getId())) {
                    Toast.makeText(UploadActivity.this, getString(R.string.cant_pause_transfer_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedIndex < 0 || checkedIndex >= observers.size()) {
                    return;
                }

                // resume returns null when the transfer cannot be resumed, which the toast below
                // reports.
                TransferObserver observer = transferUtility.resume(observers.get(checkedIndex).getId());
                // A listener is attached again because transfers that were paused when initData
                // ran never received one.
                observers.get(checkedIndex).setTransferListener(new UploadListener());

                if (observer == null) {
                    Toast.makeText(UploadActivity.this, getString(R.string.cannot_pause_msg), Toast.LENGTH_SHORT).show();
                }
                // After resuming, the selection is cleared so the per-row buttons become disabled.
                transferRecordMaps.get(checkedIndex).put("checked", false);
                checkedIndex = INDEX_NOT_CHECKED;
                updateButtonAvailability();
                simpleAdapter.notifyDataSetChanged();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedIndex < 0 || checkedIndex >= observers.size()) {
                    return;
                }

                // A failed cancel is reported with a toast, but the selection is cleared either
                // way.
                if (!transferUtility.cancel(observers.get(checkedIndex).getId())) {
                    Toast.makeText(UploadActivity.this, getString(R.string.cant_cancel_msg), Toast.LENGTH_SHORT).show();
                }
                transferRecordMaps.get(checkedIndex).put("checked", false);
                checkedIndex = INDEX_NOT_CHECKED;
                updateButtonAvailability();
                simpleAdapter.notifyDataSetChanged();
            }
        });


        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedIndex < 0 || checkedIndex >= observers.size()) {
                    return;
                }
                // The record is deleted from the TransferUtility, then removed at the same index
                // from both lists to keep them parallel before updateList refills the remaining
                // rows.
                transferUtility.deleteTransferRecord(observers.get(checkedIndex).getId());
                observers.remove(checkedIndex);
                transferRecordMaps.remove(checkedIndex);

                checkedIndex = INDEX_NOT_CHECKED;
                updateButtonAvailability();
                updateList();
            }
        });

        btnPauseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses every upload the TransferUtility knows about, including ones hidden by
                // filterObservers; rows refresh only through listener callbacks.
                transferUtility.pauseAllWithType(TransferType.UPLOAD);
            }
        });

        buttonResumeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes each listed transfer that is not COMPLETED and gives it a fresh
                // listener, then clears the selection.
                if (observers.size() > 0) {
                    for (int i = 0; i < observers.size(); i++) {
                        if (observers.get(i).getState() != TransferState.COMPLETED) {
                            transferUtility.resume(observers.get(i).getId());
                            observers.get(i).setTransferListener(new UploadListener());
                            transferRecordMaps.get(i).put("checked", false);
                        }
                    }
                    checkedIndex = INDEX_NOT_CHECKED;
                    updateButtonAvailability();
                    simpleAdapter.notifyDataSetChanged();
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save and Back share the same rule: finish directly when there is no scenario or
                // nothing completed, otherwise report the completed ids first.
                ArrayList<Integer> address_scenario_ids = getTotalImagesUploaded();
                if (scenario_id == 0 || address_scenario_ids.size() == 0)
                    finish();
                else
                    makeApiCallCheckImage(address_scenario_ids);
            }
        });

        updateButtonAvailability();
    }

    /**
     * Maps each known state to a localized label, with WAITING_FOR_NETWORK sharing the waiting
     * text; any other state falls back to the enum name.
     */
    private String getTranslatedText(TransferState data) {
        String text = data.toString();
        if (data.equals(TransferState.COMPLETED)) {
            text = getString(R.string.completed);
        } else if (data.equals(TransferState.CANCELED)) {
            text = getString(R.string.canceled);
        } else if (data.equals(TransferState.FAILED)) {
            text = getString(R.string.failed);
        } else if (data.equals(TransferState.IN_PROGRESS)) {
            text = getString(R.string.in_progress);
        } else if (data.equals(TransferState.WAITING)) {
            text = getString(R.string.waiting);
        } else if (data.equals(TransferState.WAITING_FOR_NETWORK)) {
            text = getString(R.string.waiting);
        } else if (data.equals(TransferState.PAUSED)) {
            text = getString(R.string.paused);
        }
        return text;
    }

    public String getFileName(String getAbsoluteFilePath) {
        return new File(getAbsoluteFilePath).getName();
    }

    /**
     * Uses the first route in the session cache and the active vehicle's organization id as the
     * path values, shows a progress dialog during the call, and finishes the activity when the
     * call completes, whatever the response.
     */
    private void makeApiCallCheckImage(ArrayList<Integer> address_scenario_ids) {
        SessionCache cache = SessionCache.getCache(this);
        int route_id = cache.getRouteList().get(0).getId();
        int vehicle_id = cache.getActiveVehicle().getOrganizationId();
        // An empty list returns before the dialog is shown and without finishing the activity.
        if (address_scenario_ids.size() == 0) return;
        RequestBodyImage request = new RequestBodyImage(address_scenario_ids);
        customProgressDialog.show(getSupportFragmentManager(), "");
        ApiUtils
                .obtenerCliente(this, true)
                .check_images(vehicle_id, route_id, request)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            boolean status = jsonObject.get("success").getAsBoolean();
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                        t.printStackTrace();
                        finish();
                        Toast.makeText(UploadActivity.this, t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("TAG", "onFailure: " + t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Gson serializes this as a JSON body such as {"address_scenario_id":[5,9]}.
     */
    public class RequestBodyImage {
        @SerializedName("address_scenario_id")
        ArrayList<Integer> addressScenarioIds;

        RequestBodyImage(ArrayList<Integer> address_scenario_ids) {
            this.addressScenarioIds = address_scenario_ids;
        }
    }

    @Override
    public void onBackPressed() {
        // With no scenario or no completed uploads the normal back behaviour runs; otherwise
        // finishing happens in the API callback.
        ArrayList<Integer> address_scenario_ids = getTotalImagesUploaded();
        if (scenario_id == 0 || address_scenario_ids.size() <= 0)
            super.onBackPressed();
        else
            makeApiCallCheckImage(address_scenario_ids);
    }

    /**
     * Gets scenario ids from the local paths of COMPLETED uploads: the segment after
     * "address_scenarios" is parsed, so ".../address_scenarios/42/photo.jpg" gives 42, and a
     * second file under 42 adds nothing.
     */
    private ArrayList<Integer> getTotalImagesUploaded() {
        ArrayList<Integer> address_scenario_ids = new ArrayList<>();
        for (TransferObserver observer : observers) {
            if (observer.getState().equals(TransferState.COMPLETED)) {
                try {
                    String[] splits = observer.getAbsoluteFilePath().split("/");
                    for (int i = 0; i < splits.length; i++) {
                        if (splits[i].equals("address_scenarios")) {
                            // A missing or non-numeric next segment throws, the catch below logs
                            // it and that observer is skipped.
                            int as_id = Integer.parseInt(splits[i + 1]);
                            if (!address_scenario_ids.contains(as_id)) {
                                address_scenario_ids.add(as_id);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return address_scenario_ids;
    }

    /**
     * Refreshes each existing map in place from its observer, keeping the check mark on
     * checkedIndex; it needs transferRecordMaps to be at least as long as observers and in the
     * same order.
     */
    void updateList() {
        for (int i = 0; i < observers.size(); i++) {
            TransferObserver observer = observers.get(i);
            HashMap<String, Object> map = transferRecordMaps.get(i);
            utilS3.fillMap(map, observer, i == checkedIndex, getFileName(observer.getAbsoluteFilePath()));
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Pause, resume and cancel follow the selection, while delete stays disabled whenever the
     * force image upload setting is on.
     */
    private void updateButtonAvailability() {
        final boolean isChecked = checkedIndex >= 0;
        btnPause.setEnabled(isChecked);
        btnResume.setEnabled(isChecked);
        btnCancel.setEnabled(isChecked);
        if (force_image_upload_end) {
            btnDelete.setEnabled(false);
        } else {
            btnDelete.setEnabled(isChecked);
        }
    }

    /**
     * Every callback rebuilds all rows through updateList, whichever transfer id fired it.
     */
    class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
            updateList();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));
            updateList();
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            updateList();
        }
    }
}
