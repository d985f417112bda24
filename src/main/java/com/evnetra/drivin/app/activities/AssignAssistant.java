/*
 * Lets the user assign an assistant, by email, to the first route in the session's cached route
 * list. onCreate takes that list from SessionCache and shows the route's current first assistant.
 * The accept button sends the typed email with the active vehicle's organization id and the first
 * route's id. When the server's "success" flag is true, the local route gets a single new
 * assistant and the label is redrawn. A false flag shows the server's message, a network failure
 * shows a generic error, and the progress dialog field is shared between the request and its
 * callbacks.
 */
package com.evnetra.drivin.app.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Assistant;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignAssistant extends AppCompatActivity{

  private TextView mTextViewAssistantName;
  private ProgressDialog progressDialog;
  private EditText editTextCode;
  /**
   * Read from SessionCache in onCreate; setAssistantName and the success callback both work only
   * on element 0.
   */
  private ArrayList<Route> mRouteList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_assign_assistant);
    Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
    editTextCode = (EditText) findViewById(R.id.editTextCode);
    mTextViewAssistantName = (TextView) findViewById(R.id.mTextViewAssistantName);
    buttonAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Blank or whitespace-only input sends no request; the same trimmed text is what gets
        // sent.
        if(editTextCode.getText().toString().trim().isEmpty()) return;

        makeApiCallAssignAssistant(
          editTextCode.getText().toString().trim()
        );
      }
    });

    // Must be set before setAssistantName, which reads element 0 of this list.
    mRouteList = SessionCache.getCache(this).getRouteList();

    setAssistantName();

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  private void setAssistantName(){
    if(mRouteList.get(0).getAssistants() != null && mRouteList.get(0).getAssistants().size() > 0){
      Assistant assistant = mRouteList.get(0).getAssistants().get(0);
      String fullname = assistant.getFull_name();
      mTextViewAssistantName.setText(assistant.getEmail() + (fullname==null?"":"(" + fullname + ")"));
    }
  }

  private void makeApiCallAssignAssistant(String assistant_email) {
    String messageLoading = getString(R.string.loading);
    // Each call creates a new dialog and overwrites the field, so dismissDialog only closes the
    // most recent one.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(messageLoading);
    progressDialog.show();

    SessionCache cache = SessionCache.getCache(this);
    JsonObject jsonBody = new JsonObject();
    JsonObject vehicleResult = new JsonObject();
    int company_id = cache.getActiveVehicle().getOrganizationId();
    // The route id is read again from the cache rather than from mRouteList.
    int vehicle_result_id = cache.getRouteList().get(0).getId();
    vehicleResult.addProperty("assistant_email",assistant_email);
    // Resulting body: {"vehicle_result":{"assistant_email":"<typed email>"}}.
    jsonBody.add("vehicle_result",vehicleResult);

    Call<JsonObject> call = ApiUtils.obtenerCliente(this,true).assign_assistant(company_id,vehicle_result_id,jsonBody);
    call.enqueue(new Callback<JsonObject>() {

      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        dismissDialog();
        // A non-2xx response only dismisses the dialog and shows no message.
        if (response.isSuccessful()) {
          JsonObject body = response.body();
          JsonObject asJsonObject = body.getAsJsonObject();
          boolean success = asJsonObject.get("success").getAsBoolean();
          if (success) {
            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin), getString(R.string.success),
              null,true).show( getSupportFragmentManager(), "success");
            // The local route is updated without refetching: its assistants become one entry built
            // from the typed email and null, so the label shows the email alone.
            Assistant mAssistant = new Assistant(assistant_email,null);
            ArrayList<Assistant> assistants = new ArrayList<>();
            assistants.add(mAssistant);

            mRouteList.get(0).setAssistants(assistants);
            setAssistantName();
            editTextCode.setText("");
          } else {
            // success == false
            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), asJsonObject.get("message").getAsString(),
              null,true).show( getSupportFragmentManager(), "error_novalid");
          }
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissDialog();
        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.network_error),
          null,true).show( getSupportFragmentManager(), "error_novalid");
      }
    });
  }

  private void dismissDialog() {
    // Callbacks can arrive after the activity is destroyed; returning early keeps the dialog of a
    // dead activity untouched.
    if (isDestroyed()) {
      return;
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar Up arrow simply closes this screen.
    if (item.getItemId()==android.R.id.home){
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
