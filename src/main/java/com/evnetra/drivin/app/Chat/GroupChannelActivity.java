/*
 * Shows the user's chat channels with the most recently updated first, and keeps that list in step
 * with chat client events. onCreate wires the list and calls checkTwilioClient. That call either
 * connects the shared chat client for the active organization first or goes straight to asking
 * ChannelManager for the channels. Loaded channels and those arriving through ChatClientListener
 * callbacks are stored by SID in the channels map. refreshChannelList rebuilds the sorted
 * adapterContents from that map. The activity is registered as ChannelManager's listener on each
 * load and unregistered in onDestroy. A tap opens GroupChatActivity for joined channels, a long
 * press offers deletion, and the FAB starts CreateGroupChannelActivity once the first load has
 * finished.
 */
package com.evnetra.drivin.app.Chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evnetra.drivin.app.Chat.Adapters.GroupChannelListAdapter;
import com.evnetra.drivin.app.Chat.listeners.LoadChannelListener;
import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.evnetra.drivin.app.Chat.model.ChannelModel;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.session.SessionCache;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GroupChannelActivity extends AppCompatActivity implements ChatClientListener {

    private static final String TAG = GroupChannelActivity.class.getSimpleName();

    private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_LIST";
    private static final String CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHANNEL_LIST";

    private static final int CHANNEL_LIST_LIMIT = 15;

    // Extra constants
    public static final String EXTRA_GROUP_CHANNEL = "GROUP_CHANNEL_URL";
    /**
     * Has the same string value as EXTRA_GROUP_CHANNEL, so both constants name one extra; it
     * carries a channel SID.
     */
    public static final String EXTRA_GROUP_CHANNEL_URL = "GROUP_CHANNEL_URL";

    // Intent request codes
    private static final int INTENT_REQUEST_NEW_GROUP_CHANNEL = 302;

    // UI
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefresh;
    private FloatingActionButton mCreateChannelFab;

    // RecyclerView
    private GroupChannelListAdapter mChannelListAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * The source of truth for the list, keyed by channel SID. Repeated add, join or update events
     * for one channel replace its entry instead of duplicating it.
     */
    private HashMap<String, ChannelModel> channels = new HashMap<>();
    /**
     * This exact list instance is given to the adapter. It is therefore cleared and refilled in
     * place by refreshChannelList rather than being replaced.
     */
    private ArrayList<ChannelModel> adapterContents = new ArrayList<>();

    private ChannelManager channelManager;

    private String userId;

    private CustomProgressDialog customProgressDialog;

    private ChatClientManager chatClientManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_channel);
        customProgressDialog = new CustomProgressDialog();
        // A shared instance, so channel loading and deletion go through the same manager other
        // screens use.
        channelManager = ChannelManager.getInstance();

        // Set up action bar
        Toolbar toolbar = findViewById(R.id.toolbar_group_channel);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // The active vehicle's user id as a string, passed to the adapter when it is constructed.
        userId = String.valueOf(SessionCache.getCache(this).getActiveVehicle().getmUserId());

        Log.i(TAG, "onCreateView: " + userId);

        // UI
        mRecyclerView = findViewById(R.id.recycler_group_channel_list);
        mSwipeRefresh = findViewById(R.id.swipe_layout_group_channel_list);
        mCreateChannelFab = findViewById(R.id.fab_group_channel_list);
        // Enabled only after populateChannels delivers its first result, so a channel cannot be
        // created before the client is connected.
        mCreateChannelFab.setEnabled(false);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefresh.setRefreshing(true);
                // A pull-to-refresh runs the same connect-or-load path as startup. The spinner is
                // stopped either when the load completes or when connecting fails.
                checkTwilioClient();
            }
        });

        mCreateChannelFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChannelActivity.this, CreateGroupChannelActivity.class);
                // Starts the creation screen for a result, using request code 302.
                startActivityForResult(intent, INTENT_REQUEST_NEW_GROUP_CHANNEL);
            }
        });

        // Initialize
        mChannelListAdapter = new GroupChannelListAdapter(this, adapterContents, userId);
        setUpRecyclerView();
        setUpChannelListAdapter();
        checkTwilioClient();

    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void setActionBarTitle(String title){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

    }



    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mChannelListAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mChannelListAdapter.getItemCount();
            }
        });
    }


    private void setUpChannelListAdapter() {
        mChannelListAdapter.setOnItemClickListener(channel -> enterGroupChannel(channel));

        mChannelListAdapter.setOnItemLongClickListener(new GroupChannelListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(ChannelModel channel) {
                // Only channels the user is not participating in, or whose status is unknown, get
                // the options dialog; a long press on joined or invited channels does nothing.
                if (channel.getStatus() == Channel.ChannelStatus.NOT_PARTICIPATING || channel.getStatus() == Channel.ChannelStatus.UNKNOWN){
                    showChannelOptionsDialog(channel);
                }
            }
        });
    }

    private void showChannelOptionsDialog(ChannelModel channelModel){

        // The Channel object is resolved asynchronously from the model, and the dialog appears
        // only once that succeeds.
        channelModel.getChannel(new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                AlertDialog.Builder kalert = new AlertDialog.Builder(GroupChannelActivity.this);
                kalert.setItems(new String[]{getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu has a single item, so index 0 is delete.
                        if (which == 0){
                            deleteCurrentChannel(channel);
                        }

                    }
                });
                kalert.show();
            }
        });


    }

    private void deleteCurrentChannel(Channel channel){

        customProgressDialog.show(getSupportFragmentManager(), "progress");
        // On success the list is not edited here; the row disappears when the client reports
        // onChannelDeleted.
        channelManager.deleteChannelWithHandler(channel, new StatusListener() {
            @Override
            public void onSuccess() {
                customProgressDialog.dismissDialog();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                customProgressDialog.dismissDialog();
                Log.e(TAG, "deleteChannel onError: " + errorInfo.getMessage());
                Toast.makeText(GroupChannelActivity.this, errorInfo.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkTwilioClient(){
        // Fetched again on every check so that a client connected elsewhere in the app is picked
        // up.
        chatClientManager = MainApplication.get().getChatClientManager();
        // A null client means no connection yet. The client must connect before ChannelManager can
        // list channels.
        if (chatClientManager.getChatClient() == null){
            initializeClient();
        }else {
            populateChannels();
        }
    }

    private void initializeClient(){
        chatClientManager.connectClient(SessionCache.getCache(getApplicationContext()).getActiveVehicle().getOrganizationId(), new TaskCompletionListener<Void, String>() {
            @Override
            public void onSuccess(Void aVoid) {
                populateChannels();
            }

            @Override
            public void onError(String message) {
                // On a connect error the spinner is stopped, the message is shown and a retry
                // dialog is offered; the FAB stays disabled.
                if(mSwipeRefresh.isRefreshing()){
                    mSwipeRefresh.setRefreshing(false);
                }
                Toast.makeText(GroupChannelActivity.this, message, Toast.LENGTH_SHORT).show();
                showDialogRetry();
            }
        });
    }

    private void populateChannels(){
        // The listener is registered before loading so that later add, update and delete events
        // reach this screen's map.
        channelManager.setChannelListener(GroupChannelActivity.this);
        channelManager.populateChannels(new LoadChannelListener() {
            @Override
            public void onChannelsFinishedLoading(List<Channel> channelList) {
                if(mSwipeRefresh.isRefreshing()){
                    mSwipeRefresh.setRefreshing(false);
                }

                Log.i(TAG, "onChannelsFinishedLoading: " + channelList.size());
                // Entries are only added or overwritten here, never cleared. A channel missing
                // from a later load stays in the map until onChannelDeleted removes it.
                for (Channel channel : channelList){
                    channels.put(channel.getSid(), new ChannelModel(channel));
                }
                mCreateChannelFab.setEnabled(true);
                refreshChannelList();
            }

        });
    }

    /**
     * Opens {@link GroupChatActivity} corresponding to the selected {@code channel}
     *
     * @param channel a {@link ChannelModel} selected from {@link #mChannelListAdapter}
     */
    void enterGroupChannel(ChannelModel channel) {
        channel.getChannel(new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                // Only a joined channel opens the chat screen; any other status does nothing on
                // tap.
                if (channel.getStatus() == Channel.ChannelStatus.JOINED){
                    // Start a group channel activity.
                    Intent intent = new Intent(GroupChannelActivity.this, GroupChatActivity.class);
                    intent.putExtra(EXTRA_GROUP_CHANNEL_URL, channel.getSid());
                    startActivity(intent);
                }else {
                    if (channel.getStatus() == Channel.ChannelStatus.INVITED){
                    }
                }



            }
        });



    }

    private void refreshChannelList(){
        adapterContents.clear();
        adapterContents.addAll(channels.values());
        // Sorts in ascending order of last update and then reverses. For example, update times 10,
        // 30 and 20 sort to 10, 20, 30 and display as 30, 20, 10. Equal times also end up in
        // reversed order.
        Collections.sort(adapterContents, new Comparator<ChannelModel>() {
            public int compare(ChannelModel o1, ChannelModel o2) {
                return o1.getDateUpdatedAsDate().compareTo(o2.getDateUpdatedAsDate());
            }
        });
        Collections.reverse(adapterContents);
        // A full redraw, because the contents are rebuilt from the map each time.
        mChannelListAdapter.notifyDataSetChanged();
    }

    private void showDialogRetry(){
        // The connect callback can arrive after the activity is gone, when a dialog fragment can
        // no longer be shown.
        if (isDestroyed()){
            return;
        }
        YesNoDialogFragment.newInstance("Drivin", "Ha ocurrido un error, \u00bfDesea intentar nuevamente?", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // A retry only reconnects; the success path of initializeClient then loads the
                // channels.
                initializeClient();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }, getString(R.string.accept), getString(R.string.cancel)).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener so ChannelManager stops calling into, and holding on to, a
        // destroyed activity.
        channelManager.setChannelListener(null);
        super.onDestroy();
    }

    @Override
    public void onChannelAdded(Channel channel) {
        channels.put(channel.getSid(), new ChannelModel(channel));
        refreshChannelList();
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        // A fresh model is built from the updated channel. Any foundedName already stored for this
        // SID is copied over so an update does not drop it.
        ChannelModel channelModel = new ChannelModel(channel);
        if (channels.get(channel.getSid()) != null && channels.get(channel.getSid()).getFoundedName() != null){
            channelModel.setFoundedName(channels.get(channel.getSid()).getFoundedName());
        }
        channels.put(channel.getSid(), channelModel);
        refreshChannelList();

    }

    @Override
    public void onChannelDeleted(Channel channel) {
        // Removing the SID from the map and rebuilding is the only way a deleted channel leaves
        // the list.
        channels.remove(channel.getSid());
        refreshChannelList();
    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        Log.e("chat", "Received onChannelSynchronizationChange callback for channel |"
                + channel.getFriendlyName() + "| with new status " + channel.getStatus().toString());
        // Nothing in the map changes here; the list is only re-sorted and redrawn so the row
        // reflects the new status.
        refreshChannelList();
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.e(TAG, "onError: " );
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason reason) {
        Log.e("chat", "Received onUserUpdated callback for " + reason.toString());
    }

    @Override
    public void onUserSubscribed(User user) {
        Log.e("chat", "Received onUserSubscribed callback");
    }

    @Override
    public void onUserUnsubscribed(User user) {
        Log.e("chat", "Received onUserUnsubscribed callback");
    }

    @Override
    public void onChannelJoined(Channel channel) {
        // A joined channel is stored like an added one, replacing any earlier entry for the same
        // SID.
        channels.put(channel.getSid(), new ChannelModel(channel));
        refreshChannelList();
    }

    @Override
    public void onChannelInvited(Channel channel) {

    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
        Log.e("chat", "Received onClientSynchronization callback " + synchronizationStatus.toString());
    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {
        Log.d("chat", "Received new push notification");
    }

    @Override
    public void onAddedToChannelNotification(String s) {

    }

    @Override
    public void onInvitedToChannelNotification(String s) {

    }

    @Override
    public void onRemovedFromChannelNotification(String s) {

    }

    @Override
    public void onNotificationSubscribed() {

    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {

    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
        Log.e(TAG, "Transport state changed to " + connectionState.toString());
    }

    @Override
    public void onTokenExpired() {
        Log.e(TAG, "onTokenExpired: "  );
        // When the client reports an expired token, a new one is fetched for the active
        // organization and handed to the client. A failed fetch is only logged.
        AccessTokenFetcher accessTokenFetcher = new AccessTokenFetcher(getApplicationContext());
        int organizationId = SessionCache.getCache(getApplicationContext()).getActiveVehicle().getOrganizationId();
        accessTokenFetcher.fetch(organizationId, new TaskCompletionListener<String, String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("TAG", "onSuccess: accessTokenFetcher");
                chatClientManager.getChatClient().updateToken(response, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        Log.e(TAG, "onToken UPDATED: " );
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError: " + errorMessage );
            }
        });
    }

    @Override
    public void onTokenAboutToExpire() {
        // Only logged; the token is refreshed solely through onTokenExpired.
        Log.e(TAG, "onTokenAboutToExpire: "  );
    }
}
