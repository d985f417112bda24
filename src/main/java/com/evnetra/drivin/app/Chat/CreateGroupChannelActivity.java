/*
 * Lets the user pick supervisors of the active vehicle's organization, name a private chat
 * channel, create it with the Twilio chat client and then ask the backend to add the chosen people
 * to it. onStart loads the supervisor list from the API into the selectable adapter. Each checkbox
 * toggle goes through onUserSelected, which keeps mSelectedIds and enables the create button only
 * while that list is non-empty. The button opens a name dialog, and createGroupChannel builds the
 * channel and then sends a JoinChannelRequest. On backend success the activity returns RESULT_OK
 * with the channel SID and finishes.
 */
package com.evnetra.drivin.app.Chat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.Chat.Adapters.SelectableUserListAdapter;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.EnterCodeDialogFragment;
import com.evnetra.drivin.app.session.SessionCache;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateGroupChannelActivity extends AppCompatActivity {

    // Extras
    public static final String EXTRA_NEW_CHANNEL_URL = "EXTRA_NEW_CHANNEL_URL";

    // Constants
    static final int STATE_SELECT_USERS = 0;

    // UI
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private Button mCreateButton;

    // RecyclerView
    private LinearLayoutManager mLayoutManager;
    private SelectableUserListAdapter mListAdapter;

    // Fields
    private List<String> mSelectedIds;

    // Data
    private String currentUserID;
    private CustomProgressDialog customProgressDialog;

    /**
     * Taken from the application object, so this screen uses the same chat client instance as the
     * rest of the app.
     */
    private ChatClientManager chatClientManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_channel);
        customProgressDialog = new CustomProgressDialog();
        currentUserID = String.valueOf(SessionCache.getCache(this).getActiveVehicle().getmUserId());
        chatClientManager = MainApplication.get().getChatClientManager();
        // Must exist before the checkbox listener can fire, since onUserSelected writes into it.
        // The same list instance is later handed to the name dialog and the join request.
        mSelectedIds = new ArrayList<>();
        mProgressBar = findViewById(R.id.mProgressBar);
        mCreateButton = findViewById(R.id.button_create_group_channel_create);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the live selection list, not a copy, so the dialog callback sees whatever
                // is selected when the name is confirmed.
                showDialogGroupName(mSelectedIds);
            }
        });



        // Stays disabled until at least one user is checked; getIdSupervisor also disables it
        // while loading.
        mCreateButton.setEnabled(false);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // UI
        mRecyclerView = findViewById(R.id.recycler_select_user);

        // Initialize
        mListAdapter = new SelectableUserListAdapter(CreateGroupChannelActivity.this);
        // The adapter reports each check or uncheck with the PusherUser built from the supervisor
        // response, and only its id is kept.
        mListAdapter.setItemCheckedChangeListener(new SelectableUserListAdapter.OnItemCheckedChangeListener() {
            @Override
            public void OnItemChecked(PusherUser user, boolean isChecked) {
                if (isChecked) {
                    // Add
                    onUserSelected(true, user.getId());
                } else {
                    // Remove
                    onUserSelected(false, user.getId());
                }
            }
        });

        setUpRecyclerView();
    }

    private void showDialogGroupName(List<String> usersId){
        // Guard for an empty selection; no dialog is shown and nothing is created.
        if (usersId.size() == 0){
            return;
        }
        EnterCodeDialogFragment.newInstance("Ingrese nombre del chat", null, null, null, new EnterCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String enteredText) {
                // An empty name is ignored, so no channel is created for a blank entry.
                if (enteredText.isEmpty()){
                    return;
                }
                createGroupChannel(usersId, enteredText);
            }

            @Override
            public void onDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "enter");




    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the supervisor list is requested again each time the screen
        // becomes visible, not only on first creation.
        getIdSupervisor();


    }

    private void getIdSupervisor() {
        int organizationId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        // The button is disabled for the duration of the request; only a later checkbox change in
        // onUserSelected turns it back on.
        mCreateButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        ApiUtils.obtenerCliente(this, true).getSupervisorIds(organizationId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                mProgressBar.setVisibility(View.INVISIBLE);
                if (response.isSuccessful() && response.body() != null) {
                    // Expects a body shaped like {"users":[{"id":..,"full_name":..}]}. For
                    // example, two entries produce two PusherUser rows, with "id" used as the
                    // value sent later to the backend.
                    JsonArray array = response.body().getAsJsonObject().get("users").getAsJsonArray();
                    List<PusherUser> listUsers = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        PusherUser user = new PusherUser(array.get(i).getAsJsonObject().get("id").getAsString(),
                                array.get(i).getAsJsonObject().get("full_name").getAsString());
                        listUsers.add(user);
                    }
                    // With zero supervisors there is nobody to chat with, so the user gets a toast
                    // and the screen closes itself.
                    if (listUsers.size() > 0) {
                        mListAdapter.setUserList(listUsers);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_supervisors_chat), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // A network failure only hides the progress bar and logs; the list stays empty and
                // the button stays disabled.
                Log.e("TAG", "onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Adding does not check for duplicates and removing drops one matching entry, so the list
     * stays correct only while check and uncheck events alternate per user. For example, checking
     * A and B gives size 2 (enabled), and unchecking both gives size 0 (disabled).
     */
    public void onUserSelected(boolean isSelected, String userId) {
        // Add or Remove
        if (isSelected) {
            // Add
            mSelectedIds.add(userId);
        } else {
            // Remove
            mSelectedIds.remove(userId);
        }

        if (mSelectedIds.size() > 0) {
            mCreateButton.setEnabled(true);
        } else {
            // Select at least 1 from others to create channel.
            mCreateButton.setEnabled(false);
        }
    }


    // This sets up a new group channel after a list of users are selected.
    private void createGroupChannel(List<String> usersId, String name) {

        // Show a progress dialog.
        customProgressDialog.show(getSupportFragmentManager(), "progress");

        // Create a group channel.

        chatClientManager.getChatClient().getChannels().channelBuilder().withFriendlyName(name).withType(Channel.ChannelType.PRIVATE).build(new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                // This is the second of two steps. The chat channel already exists at this point,
                // and the backend is asked to add the selected ids to it by its SID.
                JoinChannelRequest request = new JoinChannelRequest(channel.getSid(), usersId);
                // The organization id is read again from the session cache at call time rather
                // than kept from onCreate.
                ApiUtils.obtenerCliente(CreateGroupChannelActivity.this, true).joinChannel(SessionCache.getCache(CreateGroupChannelActivity.this).getActiveVehicle().getOrganizationId(), request).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The progress dialog is dismissed before either outcome is handled, so it
                        // never stays up after the backend replies.
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()){
                            Intent intent = new Intent();
                            // The caller receives the SID of the newly created channel under
                            // EXTRA_NEW_CHANNEL_URL.
                            intent.putExtra(EXTRA_NEW_CHANNEL_URL, channel.getSid());
                            setResult(RESULT_OK, intent);
                            finish();
                        }else {
                            // The channel built by the chat client stays in place here. Pressing
                            // create again builds a second channel rather than reusing this one.
                            Toast.makeText(CreateGroupChannelActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                        Toast.makeText(CreateGroupChannelActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                    }
                });

            };

            @Override
            public void onError(ErrorInfo errorInfo) {
                // The chat client could not build the channel, so no backend call is made.
                customProgressDialog.dismissDialog();
                Toast.makeText(CreateGroupChannelActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Payload for the join call, holding the new channel's SID and the ids chosen in the list.
     */
    public class JoinChannelRequest{

        String channelsid;
        List<String> user_has_organizations_has_role_id;

        public JoinChannelRequest(String channelsid, List<String> user_has_organizations_has_role_id) {
            this.channelsid = channelsid;
            this.user_has_organizations_has_role_id = user_has_organizations_has_role_id;
        }
    }

    /**
     * One selectable row: the id and display name read from each supervisor entry returned by
     * getSupervisorIds.
     */
    public class PusherUser{

        String name;
        String id;

        public PusherUser(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }



    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mListAdapter);
        // A vertical list with a divider between rows.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
