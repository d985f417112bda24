/*
 * Lists the images passed in the "list" extra and deletes the one the user confirms. An image
 * whose upload finished, or that has no upload record at all, is first deleted on the server,
 * through the address-image call when it has an address scenario id and otherwise through the
 * order-image call. It is removed locally only after a successful response. Any other image has
 * its pending upload canceled and is removed locally right away. Each local removal rescans the
 * address's picture folder, recomputes the image flags of the active address and its orders, and
 * writes the address back to the session cache; Save and Back both return RESULT_OK.
 */
package com.evnetra.drivin.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.ImageToDeleteAdapter;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.ImageObject;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteActivity extends AppCompatActivity implements ImageToDeleteAdapter.ImageDeleteAdapterListener {
    private ArrayList<ImageObject> imagesArrayList = new ArrayList<>();
    private ListView imagesListView;
    private ImageToDeleteAdapter adapter;
    private TextView txt_license_plate;
    private Button buttonSave;
    private CustomProgressDialog customProgressDialog;
    private TransferUtility transferUtility;

    /**
     * Path segments for the address's pictures: %1$d is the scenario id and %2$d the address
     * scenario id, e.g. 7 and 42 give pod/scenarios/7/address_scenarios/42/.
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);
        customProgressDialog = new CustomProgressDialog();
        // Replaces the initial empty list with the intent's; the adapter is built on this same
        // list, so removals below show up after notifyDataSetChanged.
        imagesArrayList = getIntent().getParcelableArrayListExtra("list");
        bindView();
        transferUtility = new UtilS3(this).getTransferUtility();
    }

    private void bindView() {
        adapter = new ImageToDeleteAdapter(this, imagesArrayList, this);
        imagesListView = (ListView) findViewById(R.id.imagesListView);
        imagesListView.setAdapter(adapter);
        txt_license_plate = (TextView) findViewById(R.id.txt_license_plate);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        txt_license_plate.setText(SessionCache.getCache(this).getActiveVehicle().getLicensePlate());
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });
    }

    private void exitActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onImageSelected(ImageObject imageObject, int position) {
        showMessageDelete(imageObject, position);
    }

    /**
     * position is captured when the dialog opens and is later used to remove the entry by index.
     */
    private void showMessageDelete(final ImageObject imageObject, int position) {
        String message = getString(R.string.sure_to_delete_image);
        final YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_drivin),
                message,
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        deleteImage(imageObject, position);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {
                    }
                },
                getString(R.string.accept),
                getString(R.string.cancel)
        );
        fragment.show(getSupportFragmentManager(), "yesno");
    }


    private void deleteImage(final ImageObject imageObject, final int position) {
        //si se ha subido la foto esta en AWS y hay que eliminarla..
        if (checkIsUploaded(imageObject)) {
            // A nonzero address scenario id marks an address image; zero means the image belongs
            // to an order.
            if (imageObject.getAddress_scenario_id() != 0) {
                deleteAddressImage(imageObject, position);
            } else {
                deleteOrderImage(imageObject, position);
            }

        } else {
            //Si no esta cargada se elimina localmente
            deleteLocalImage(imageObject, position);
        }
    }

    private void deleteOrderImage(final ImageObject imageObject, final int position) {
        final int organizationId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        JsonObject body = new JsonObject();
        // The server identifies the image by scenario, order and file name.
        body.addProperty("scenario_id", imageObject.getScenario_id());
        body.addProperty("order_id", imageObject.getOrder_id());
        body.addProperty("file_name", imageObject.getFileName());

        customProgressDialog.show(getSupportFragmentManager(),"progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).deleteOrderImage(organizationId, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    deleteLocalImage(imageObject, position);
                } else {
                    // Falls back to the HTTP code, e.g. "Error 404", when the error body has no
                    // "message" or isn't JSON.
                    String error = "Error " + response.code();
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        error = jObjError.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(DeleteActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            // On a network failure the dialog closes with no message, and the image stays in the
            // list and on disk.
            customProgressDialog.dismissDialog();
            }
        });
    }

    /**
     * Same flow as deleteOrderImage, but the body names the address scenario instead of the order.
     */
    private void deleteAddressImage( final ImageObject imageObject, final int position) {
         final int organizationId= SessionCache.getCache(this).getActiveVehicle().getOrganizationId() ;
        JsonObject body = new JsonObject();
        body.addProperty("scenario_id", imageObject.getScenario_id());
        body.addProperty("address_scenario_id", imageObject.getAddress_scenario_id());
        body.addProperty("file_name", imageObject.getFileName());

        customProgressDialog.show(getSupportFragmentManager(), "progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).deleteAddressImage(organizationId, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    deleteLocalImage(imageObject, position);
                } else {
                    String error = "Error " + response.code();
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        error = jObjError.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(DeleteActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
            }
        });
    }



    private void deleteLocalImage(ImageObject imageObject, int position) {
        try {
            // The result of delete is ignored, so the entry leaves the list even if the file could
            // not be removed; an out-of-range position throws and is caught, leaving the list as
            // it was.
            new File(imageObject.getFilePath()).delete();
            imagesArrayList.remove(position);
            adapter.notifyDataSetChanged();
            fixHasImage();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the flags from what is on disk rather than from the deleted image alone: all
     * start false and are set again by any remaining picture file.
     */
    private void fixHasImage() {
        SessionCache sessionCache = SessionCache.getCache(this);
        File folder = getLocalImagesDirectoryGeneral();
        File[] listOfFiles = folder.listFiles();
        Address address = sessionCache.getActiveAddress();
        address.setHasImage(false);
        ArrayList<Orden> orders = address.getOrders();
        for (Orden order : orders) {
            order.setHasImages(false);
        }
        // listFiles returns null when the folder does not exist, so every flag stays false.
        if (listOfFiles != null) {
            Log.d("Files", "Size: " + listOfFiles.length);

            for (int i = 0; i < listOfFiles.length; i++) {
                // Inside the "orders" directory each subfolder is named with an order id; a name
                // that isn't a number leaves order_id at 0 and that folder is skipped.
                if (listOfFiles[i].isDirectory() && listOfFiles[i].getName().equals("orders")) {

                    File dir = listOfFiles[i];

                    File[] orderFolders = dir.listFiles();

                    if (orderFolders != null && orderFolders.length > 0) {
                        for (int r = 0; r < orderFolders.length; r++) {

                            int order_id = 0;

                            File ordersDir = orderFolders[r];
                            try {
                                order_id = Integer.parseInt(ordersDir.getName());
                            } catch (Exception e) {

                            }

                            if (order_id != 0) {

                                File[] orderImages = ordersDir.listFiles();

                                if (orderImages != null && orderImages.length > 0) {
                                    for (int j = 0; j < orderImages.length; j++) {

                                        String fileName = orderImages[j].getName();
                                        // e.g. orders/15/picture_x.jpg sets hasImages on order 15
                                        // and hasImage on the address; a file in an order folder
                                        // with no matching order changes nothing.
                                        if (fileName.contains("picture") && fileName.contains(".jpg")) {
                                            Log.d("TAG", "Order File " + orderImages[j].getAbsolutePath());

                                            for (Orden order : address.getOrders()) {
                                                if (order.getId() == order_id) {
                                                    address.setHasImage(true);
                                                    order.setHasImages(true);
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Any other top-level entry, file or directory, whose name holds "picture" and
                    // ".jpg" marks the address as having an image.
                    String fileName = listOfFiles[i].getName();
                    if (fileName.contains("picture") && fileName.contains(".jpg")) {
                        Log.d("Files", "Pics: " + listOfFiles[i].getAbsolutePath());

                        address.setHasImage(true);

                    }
                }
            }
        }
        // The address is flagged for update and stored both as the active address and in the
        // address list.
        address.setShouldUpdate(true);
        sessionCache.setActiveAddress(address);
        sessionCache.updateAddressList(address);
    }


    private File getLocalImagesDirectoryGeneral() {

        SessionCache cache = SessionCache.getCache(this);
        int scenarioId = cache.getActiveScenario().getId();

        String address_scenario_path = String.format(photo_file_format_address, scenarioId, cache.getActiveAddress().getAddressScenarioId());

        // Builds <external Pictures dir>/.drivin/<deploy date>/ followed by the formatted address
        // path.
        String dir = "/.drivin/" + SessionCache.getCache(this).getActiveScenario().getDeploy_date() + "/" + address_scenario_path;
        File tempDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + dir);

        return tempDir;
    }

    /**
     * Looks for an upload record whose file path equals the image path; one that isn't COMPLETED
     * is canceled and forgotten, and the image counts as not uploaded.
     */
    private boolean checkIsUploaded(ImageObject imageObject) {
        // With no record matching the path, or only COMPLETED ones, the method returns true and
        // the image takes the server delete path.
        List<TransferObserver> transferObservers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        for (int i = 0; i < transferObservers.size(); i++) {
            TransferObserver observer = transferObservers.get(i);
            if (imageObject.getFilePath().equals(observer.getAbsoluteFilePath())) {
                if (!TransferState.COMPLETED.equals(observer.getState())) {
                    transferUtility.cancel(observer.getId());
                    transferUtility.deleteTransferRecord(observer.getId());
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Back returns RESULT_OK just as the Save button does, since each deletion was already carried
     * out when it was confirmed.
     */
    @Override
    public void onBackPressed() {
        exitActivity();
    }
}
