/*
 * Lets a user set a new password. The accept button checks that both fields match and are at least
 * 8 characters long, and then changePassword sends the confirm field's text together with an
 * organization id read from the host activity's intent. A progress dialog covers the request. On
 * HTTP 200 a toast is shown and the activity finishes with RESULT_OK; otherwise a message dialog
 * shows the server's message. On network errors, the text shown is built from the response body
 * when it has the expected shape.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.ChangePasswordAPI;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {
    public static final String TAG = "fragment_change_password";

    protected EditText mNewPassword;
    protected EditText mNewPasswordConfirm;
    private CustomProgressDialog customProgressDialog;
    private NetworkManager mNetworkManager;

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Created once per fragment instance and shown and dismissed around each request.
        customProgressDialog = new CustomProgressDialog();
        mNetworkManager = NetworkManager.getNetworkManager(getActivity());
    }

    public void changePassword() {
        // organization_id defaults to 0 when the intent lacks it. The confirm field is sent
        // because the click handler already required it to equal the first field. The fragment
        // must be attached, since getActivity() is used without a check.
        ChangePasswordAPI api = new ChangePasswordAPI(
                getActivity(),
                getActivity().getIntent().getIntExtra("organization_id", 0),
                mNewPasswordConfirm.getText().toString());
        customProgressDialog.show(getFragmentManager(), "drivin_custom_dialog");
        api.setListener(new Response.Listener<ApiResponse<ChangePasswordAPI.ChangePasswordResponse>>() {
            @Override
            public void onResponse(ApiResponse<ChangePasswordAPI.ChangePasswordResponse> response) {
                customProgressDialog.dismissDialog();
                Activity activity;
                // Only a status of exactly 200 counts as success; any other status shows the
                // response's message in a dialog.
                if(response.getStatusCode() == 200){
                    // The activity is checked because the response may arrive after the fragment
                    // has been detached; in that case nothing is shown.
                    if((activity = getActivity())!= null ){
                        Toast.makeText(activity, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                        // The activity that started this one receives the extra "result" = 1
                        // together with RESULT_OK.
                        Intent sendResult = new Intent();
                        sendResult.putExtra("result", 1);
                        activity.setResult(Activity.RESULT_OK, sendResult);
                        activity.finish();
                    }

                } else{
                    activity = getActivity();
                    if(activity != null){
                        MessageDialogFragment.newInstance(
                                getString(R.string.title_dialog_drivin),
                                response.getMessage(), null, true)
                                .show(getFragmentManager(), "message");
                    }
                }


            }
        });
        api.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Returns early when the fragment is detached, because getString and
                // getFragmentManager below need an attached fragment.
                if(getActivity()== null){
                    return;
                }

                customProgressDialog.dismissDialog();
                StringBuilder sb = new StringBuilder();
                // Without a server response (e.g. timeout) the cause is shown, or a generic text
                // when there is no cause
                if (error.networkResponse == null) {
                    sb.append(error.getCause() != null ? error.getCause() : getString(R.string.network_error));
                } else {
                    try {
                        // The expected body shape is {"message":{"base":[...]}}, and the entries
                        // are joined with line breaks, so ["Too short","Reused"] becomes "Too
                        // short\nReused". Missing keys or a body that is not JSON throw
                        // JSONException and go to the catch below.
                        String errors = new String(error.networkResponse.data, "utf-8");
                        JSONObject jsonObject = new JSONObject(errors);
                        JSONObject jsonObject1 = jsonObject.getJSONObject("message");
                        JSONArray jsonArray = jsonObject1.getJSONArray("base");
                        for (int i = 0; i < jsonArray.length(); i++) {
                           if(i != 0){
                               sb.append("\n");
                           }
                           sb.append(jsonArray.getString(i));
                           Log.i("TAG", "onErrorResponse: " + sb);
                        }
                    } catch (UnsupportedEncodingException | JSONException ignored) {
                        // On an undecodable or unexpected body, any partial text is dropped and
                        // the error's cause is shown instead, or a generic text when there is none.
                        sb = new StringBuilder();
                        sb.append(error.getCause() != null ? error.getCause() : getString(R.string.error_retry));
                        ignored.printStackTrace();
                    }
                }
                MessageDialogFragment.newInstance(
                        getString(R.string.title_dialog_drivin),
                        sb.toString(), null, true)
                        .show(getFragmentManager(), "message");
            }
        });
        // The request runs through NetworkManager and completes later, so the progress dialog
        // stays up until one of the two listeners runs.
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_change_password, container, false);
        mNewPassword = (EditText) view.findViewById(R.id.new_password);
        mNewPasswordConfirm = (EditText) view.findViewById(R.id.new_password_confirm);
        LinearLayout acceptButton = view.findViewById(R.id.layout_login);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The match check runs first, so a mismatch is reported on the confirm field even
                // when both entries are short. The length check counts characters: "abcd1234" (8)
                // passes, while "abc123" (6) fails.
                if (!mNewPassword.getText().toString().equals(mNewPasswordConfirm.getText().toString())) {
                    mNewPasswordConfirm.setError("Contrase\u00f1as no coinciden");
                    return;
                }
                if ( mNewPassword.getText().toString().length() < 8 || mNewPasswordConfirm.getText().toString().length() < 8) {
                    mNewPassword.setError("La contrase\u00f1a debe ser mayor o igual a 8 digitos");
                    return;
                }
                changePassword();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
