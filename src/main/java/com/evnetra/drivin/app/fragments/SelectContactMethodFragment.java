/*
 * A dialog that shows a contact's name and phone and offers call, SMS, WhatsApp and email actions.
 * The phone value may hold several comma-separated numbers. Each phone-based action uses the value
 * directly when it has no comma, and otherwise shows a list to pick one number. When the app
 * settings allow masked calls, calling instead asks the server for a masked number, built from the
 * active vehicle, the first route and the active address scenario in SessionCache. An option whose
 * data is null is disabled and drawn with a plain white rounded background. The name, phone and
 * email come only from newInstance.
 */
package com.evnetra.drivin.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectContactMethodFragment extends DialogFragment {

    /**
     * Prefix of the chat link; openWhatsapp appends the chosen number exactly as stored.
     */
    private static final String WHATS_APP_URI = "https://wa.me/";
    private String mName;
    private String mPhoneNumber;
    private String mEmail;
    private View mLayoutCall;
    private CustomProgressDialog progressDialog;

    /**
     * Copies the contact data into fields, not into fragment arguments, so a fragment re-created
     * by the system has them all null.
     */
    public static SelectContactMethodFragment newInstance(String name, String phoneNumber, String email, Context mContext) {
        SelectContactMethodFragment fragment = new SelectContactMethodFragment();
        fragment.mName = name;
        fragment.mPhoneNumber = phoneNumber;
        fragment.mEmail = email;
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The window exists once the dialog has started. It is stretched to full screen width,
        // with a height that wraps the content.
        final Window window = getDialog().getWindow();
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        progressDialog = new CustomProgressDialog();
        final View view = inflater.inflate(R.layout.fragment_select_contact_method, container, false);
        TextView contactMethodText = (TextView) view.findViewById(R.id.contact_method_text);
        // The label reads "<contact>: <name>", or "<contact>: <not specified>" when the name is
        // null or empty. A second line "<phone>: <number>" is added only when the phone is
        // non-empty.
        final String contact_place = getResources().getString(R.string.address_contact);
        String contact_name;
        if (mName != null && !mName.equals("")) {
            contact_name = contact_place +": "+ mName;
        } else {
            contact_name = contact_place +": "+ getString(R.string.not_specified);
        }
        if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
            String contact_phone = getString(R.string.phone) +": "+ mPhoneNumber;
            contact_name = contact_name +"\n"+ contact_phone;
        }
        contactMethodText.setText(contact_name);
        bindCallView(view);
        RelativeLayout layoutContactEmail = (RelativeLayout)view.findViewById(R.id.layout_contact_with_email);
        // The email option is enabled whenever the email is non-null, so an empty string still
        // counts as available.
        layoutContactEmail.setEnabled(mEmail!=null);
        layoutContactEmail.setClickable(mEmail!=null);
        if (!layoutContactEmail.isClickable()) {
            layoutContactEmail.setBackgroundResource(R.drawable.roundcorner_white);
        }
        layoutContactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens a mailto chooser for the address. Any failure is only printed.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mEmail, null));
                    startActivity(Intent.createChooser(i, null));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        RelativeLayout layoutContactSMS = (RelativeLayout)view.findViewById(R.id.layout_contact_with_SMS);
        layoutContactSMS.setEnabled(mPhoneNumber!=null);
        layoutContactSMS.setClickable(mPhoneNumber!=null);
        if (!layoutContactSMS.isClickable()) {
            layoutContactSMS.setBackgroundResource(R.drawable.roundcorner_white);
        }
        layoutContactSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A value such as "111,222" splits into two entries and shows a picker. A
                    // value without a comma goes straight to the SMS app with the whole string.
                    final String[] values = mPhoneNumber.split(",");
                    if(values.length==1) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", mPhoneNumber, null));
                        startActivity(i);
                    }else{
                        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.title_dialog_drivin));
                        builder.setItems( values, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", values[which], null));
                                startActivity(i);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        RelativeLayout layoutContactWhatsapp = (RelativeLayout)view.findViewById(R.id.layout_contact_whatsapp);
        layoutContactWhatsapp.setEnabled(mPhoneNumber!=null);
        layoutContactWhatsapp.setClickable(mPhoneNumber!=null);
        if (!layoutContactWhatsapp.isClickable()) {
            layoutContactWhatsapp.setBackgroundResource(R.drawable.roundcorner_white);
        }
        layoutContactWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same single-or-list choice as SMS, but each chosen number is opened as a
                    // chat link.
                    final String[] values = mPhoneNumber.split(",");
                    if(values.length==1) {
                        openWhatsapp(values[0]);
                    }else{
                        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.title_dialog_drivin));
                        builder.setItems( values, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openWhatsapp(values[which]);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        return view;
    }


    /**
     * Wires the call option. With masked calls allowed, the option stays active even without a
     * phone number, because the number comes from the server. Otherwise it dials the stored
     * numbers.
     */
    private void bindCallView(View view){
        mLayoutCall = view.findViewById(R.id.layout_contact_phone);
        SessionCache cache = SessionCache.getCache(getActivity());
        if(cache.getAppSettings().getAllow_masked_call()) {
            mLayoutCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callApiMaskedCall();
                }
            });
        }else{
            mLayoutCall.setEnabled(mPhoneNumber != null);
            mLayoutCall.setClickable(mPhoneNumber != null);
            if (!mLayoutCall.isClickable()) {
                mLayoutCall.setBackgroundResource(R.drawable.roundcorner_white);
            }

            mLayoutCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final String[] values = mPhoneNumber.split(",");
                        if(values.length==1) {
                            // ACTION_DIAL only opens the dialer with the number filled in. The
                            // user places the call, so no call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mPhoneNumber, null));
                            startActivity(intent);
                        }else{
                            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.title_dialog_drivin));
                            builder.setItems( values, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", values[which], null));
                                    startActivity(intent);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }


    }

    /**
     * Reads the organization, the first route's id and the active address's scenario id from the
     * session, then requests a masked number for that address.
     */
    private void callApiMaskedCall(){
        progressDialog.show(getFragmentManager(), "");
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        int org_id = sessionCache.getActiveVehicle().getOrganizationId();
        int routeId = sessionCache.getRouteList().get(0).getId();
        int addressScenarioId = sessionCache.getActiveAddress().getAddressScenarioId();

        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).getMaskedAddressCall(org_id, addressScenarioId, routeId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The progress dialog is closed before the detach check, so it goes away on every
                // response.
                progressDialog.dismissAllowingStateLoss();
                // The dialog may be closed by the time the response arrives.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful() ) {
                    JsonObject jsonObject = response.body();
                    // A success body carries response.message and response.detail. When the
                    // message is "ok", detail is the number to dial; otherwise detail is shown as
                    // an explanatory toast.
                    String message = jsonObject.get("response").getAsJsonObject().get("message").getAsString();
                    if(message.equals("ok")){
                        String maskedPhoneNumber = jsonObject.get("response").getAsJsonObject().get("detail").getAsString();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", maskedPhoneNumber, null));
                        startActivity(intent);
                    }else{
                        String detailMessage = jsonObject.get("response").getAsJsonObject().get("detail").getAsString();
                        Toast.makeText(getActivity(),detailMessage, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // The fallback text is the HTTP status, for example "Error 404". It is
                    // replaced by the "message" field when the error body is JSON that has one.
                    String errorMessage = "Error "+ response.code();
                    try {
                        final String jsonBody = response.errorBody().string();
                        final JSONObject jsonObject = new JSONObject(jsonBody);
                        errorMessage = jsonObject.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure the progress dialog closes and no message is shown.
                progressDialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Opens the chat link for one number. If no app can view the link, the exception message is
     * shown in a toast.
     */
    private void openWhatsapp(String number) {
        try {
            String url = WHATS_APP_URI +number;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
}
