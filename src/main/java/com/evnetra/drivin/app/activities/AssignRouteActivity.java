/*
 * Lets the driver assign a route by giving a vehicle code, either scanned as a QR code or typed,
 * and sends it to the server for the active vehicle's organization. Both tab fragments pass the
 * finished code to this activity through their listener interfaces. The activity then shows a
 * progress dialog and posts the request. A successful reply finishes it with RESULT_OK; any other
 * outcome keeps it open and shows a warning dialog with the server's message or a network error.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.ViewPagerAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.fragments.CodeAssignFragment;
import com.evnetra.drivin.app.fragments.QrAssignFragment;
import com.evnetra.drivin.app.session.SessionCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AssignRouteActivity extends AppCompatActivity implements CodeAssignFragment.OnTextCodeListener, QrAssignFragment.OnQRCodeListener {
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private CodeAssignFragment codeAssignFragment;
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_assign_route);

    tabLayout = findViewById(R.id.tabLayout);
    viewPager = findViewById(R.id.viewPager);

    // Tab order follows the AddFragment calls, so the QR tab comes first and the typed-code tab
    // second.
    codeAssignFragment = new CodeAssignFragment();
    ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    adapter.AddFragment(new QrAssignFragment(), getString(R.string.cod_qr_title));
    adapter.AddFragment(codeAssignFragment, getString(R.string.cod_title));
    viewPager.setAdapter(adapter);
    tabLayout.setupWithViewPager(viewPager);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public void onTextCodeFinish(String code) {
    // Typed codes and scanned codes take the same path to the server, and nothing in the request
    // tells them apart.
    makeApiCallAssignRoute(code);
    //aquí se asigna el route con el textCode
    Log.e(AssignRouteActivity.class.getSimpleName(), "onTextCodeFinish: " + code);
  }

  @Override
  public void onQRCodeFinish(String code) {
    makeApiCallAssignRoute(code);
    //aqui se asigna el route con el QR code
    Log.e(AssignRouteActivity.class.getSimpleName(), "onQRCodeFinish: " + code);
  }

  /**
   * Permite asinar el Route según el code
   *
   * @param code
   */
  private void makeApiCallAssignRoute(String code) {
    // Each call makes a new dialog and replaces the field, so dismissDialog only closes the dialog
    // from the latest request.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();
    SessionCache cache = SessionCache.getCache(this);
    // Builds the body {"vehicle_result": {"vehicle_code": code}}; only the outer jsonObject is
    // sent.
    JsonObject jsonObject = new JsonObject();
    JsonObject jsonObject2 = new JsonObject();
    jsonObject2.addProperty("vehicle_code", code);
    jsonObject.add("vehicle_result", jsonObject2);
    // The route is assigned under the organization of the cached active vehicle, so a vehicle must
    // already be active in the session before a code is submitted.
    int organization = cache.getActiveVehicle().getOrganizationId();
    retrofit2.Call<JsonObject> call = ApiUtils.obtenerCliente(AssignRouteActivity.this, true).assign_route(
        organization, jsonObject
    );
    // The request runs asynchronously, so these callbacks can run after the user has left the
    // screen.
    call.enqueue(new retrofit2.Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        dismissDialog();
        if (response.isSuccessful()) {
          JsonObject json = response.body().getAsJsonObject();
          // A 2xx reply can still report failure through success=false. Its "message" text is then
          // shown and the activity stays open, so another code can be tried.
          if (json.get("success").getAsBoolean()) {
            //aquí vemos cuando no hay errores, return un ok (RESULT OK)
            sendResultFinish();
          } else {
            MessageDialogFragment fragmentAssignError =
                MessageDialogFragment.newInstance(
                    getString(R.string.dialog_title_warning)
                    , json.get("message").getAsString()
                    , null
                    , true);
            fragmentAssignError.show(getSupportFragmentManager(), "error_novalid");
          }
        } else {
          // The error body's "message" is shown when it has one.
          String message = getString(R.string.network_error);
          try {
            // If the error body is not JSON or has no "message", the exception is caught and the
            // generic network error text stays as the message.
            message = new JSONObject(response.errorBody().string()).getString("message");
          } catch (JSONException | IOException e) {
            e.printStackTrace();
          }
          MessageDialogFragment.newInstance(
              getString(R.string.dialog_title_warning)
              , message
              , null
              , true).show(getSupportFragmentManager(), "error_novalid");
        }

      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        // Transport failures such as no connection or a timeout land here, so the user sees the
        // generic network error.
        dismissDialog();
        MessageDialogFragment fragmentAssignError = MessageDialogFragment.newInstance(
            getString(R.string.dialog_title_warning)
            , getString(R.string.network_error)
            , null
            , true);
        fragmentAssignError.show(getSupportFragmentManager(), "error_novalid");
      }
    });
  }

  /**
   * Permite mandar los cambios al padre
   */
  private void sendResultFinish() {
    // The result carries no extras; the caller only learns through RESULT_OK that assignment
    // succeeded.
    Intent data = new Intent();
    setResult(Activity.RESULT_OK, data);
    finish();
  }

  private void dismissDialog() {
    // A callback can arrive after the activity is destroyed, and this check skips dismissing a
    // dialog whose window is already gone.
    if (isDestroyed()) return;
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up navigation finishes without setting a result, so the caller receives the default
      // canceled result.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
