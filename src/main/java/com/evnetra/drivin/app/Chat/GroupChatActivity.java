/*
 * Shows one chat channel and keeps it current. onCreate looks through the channels ChannelManager
 * holds for the SID passed in the intent and finishes if none matches; otherwise it loads the
 * latest messages and the members' user descriptors. Fetched and live messages become
 * MessageDetails, which GroupChatAdapter shows newest first in a reversed list, and scrolling to
 * the oldest row fetches a larger batch. A ChannelListener, attached in onResume and removed in
 * onDestroy, keeps the list, member names, typing line and read marks up to date. Sent text shows
 * at once as a pending local entry while the channel sends it.
 */
package com.evnetra.drivin.app.Chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.Chat.Adapters.GroupChatAdapter;
import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.evnetra.drivin.app.Chat.model.ChannelModel;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.session.SessionCache;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.User;
import com.twilio.chat.UserDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GroupChatActivity extends AppCompatActivity {

    private static final int CHANNEL_LIST_LIMIT = 30;
    private static final String LOG_TAG = GroupChatActivity.class.getSimpleName();

    private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_CHAT";
    private static final String CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT";

    private static final String STATE_CHANNEL_URL = "STATE_CHANNEL_URL";

    private RecyclerView mRecyclerView;
    private GroupChatAdapter mChatAdapter;
    private LinearLayoutManager mLayoutManager;

    private ImageButton mMessageSendButton, buttonInfo;
    private EditText mMessageEditText;
    private TextView mTextViewChatName, mCurrentEventText;
    private ImageView mImageViewStatus;
    private ProgressBar progressBar;
    private InputMethodManager mIMM;
    private boolean isTyping;
    private View mCurrentEventLayout;
    private String channelSid;
    private ChannelManager channelManager;
    private ChatClientManager chatClientManager;
    /**
     * Batch size for the next fetch of last messages. It starts at 25 and grows by 10 after each
     * successful fetch, so the first fetch asks for 25 and the second for 35.
     */
    private int limit = 25;
    /**
     * Maps member identity to user descriptor and is filled by getUsersInfo. getName falls back to
     * the raw identity when an entry is missing, and the map is handed to ChannelManager before
     * the info screen opens.
     */
    private HashMap<String, UserDescriptor> userDescriptorHashMap = new HashMap<>();
    private ArrayList<ChannelModel> channelList;
    private String currentUserID;
    private Channel mChannel;
    /**
     * Last consumed message indexes of the other members, cleared and rebuilt by each
     * getUserReadStatus call.
     */
    ArrayList<Long> longArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Identity that marks the user's own member and messages: the active vehicle's user id
        // from the session cache, as a string, compared against member identities below.
        currentUserID = String.valueOf(SessionCache.getCache(this).getActiveVehicle().getmUserId());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        chatClientManager = MainApplication.get().getChatClientManager();
        mIMM = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // The extra holds a channel SID; the activity only works with channels that ChannelManager
        // already holds.
        channelSid = getIntent().getExtras().getString("GROUP_CHANNEL_URL");

        channelManager = ChannelManager.getInstance();
        // The loop has no break, so it scans every channel even after a match.
        for (Channel channel : channelManager.getChannels()) {
            if (channel.getSid().equals(channelSid)) {
                mChannel = channel;
            }
        }
        // Every later step uses mChannel for views, fetches and listeners, so nothing can run
        // without it.
        if (mChannel == null) {
            finish();
            return;
        }
        Log.d(LOG_TAG, channelSid);
        // The adapter is created and given its click listeners before setUpRecyclerView attaches
        // it to the list.
        mChatAdapter = new GroupChatAdapter(this, currentUserID);
        setUpChatListAdapter();

        bindViews();
        setUpRecyclerView();
        // Input stays disabled until the first fetch returns and its callback re-enables it.
        enableButtonsView(false);
        // The message fetch and the member lookup are both started here and may finish in either
        // order; the adapter receives the message list and the user map separately.
        fethTwilioMessages(limit);
        getUsersInfo();
    }

    private void bindViews() {
        buttonInfo = findViewById(R.id.buttonInfo);
        mRecyclerView = findViewById(R.id.recycler_group_chat);
        mTextViewChatName = findViewById(R.id.mTextViewChatName);
        mImageViewStatus = findViewById(R.id.mImageViewStatus);
        mCurrentEventLayout = findViewById(R.id.layout_group_chat_current_event);
        mCurrentEventText = findViewById(R.id.text_group_chat_current_event);
        progressBar = findViewById(R.id.progressBar);
        mMessageEditText = findViewById(R.id.edittext_group_chat_message);
        mMessageSendButton = findViewById(R.id.button_group_chat_send);

        mTextViewChatName.setText("");
        // Each edit that leaves text sends a typing signal to the channel, and the send button
        // follows whether the box is empty.
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    setTypingStatus(false);
                } else {
                    setTypingStatus(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mMessageSendButton.setEnabled(true);
                } else {
                    mMessageSendButton.setEnabled(false);
                }
            }
        });

        mMessageSendButton.setEnabled(false);
        mMessageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userInput = mMessageEditText.getText().toString();
                // Guards the empty case, since enableButtonsView(true) after a fetch enables the
                // button even when the box has no text.
                if (userInput.length() > 0) {
                    sendUserMessage(userInput);
                    // Clearing the box triggers the watcher, which disables the button again.
                    mMessageEditText.setText("");
                }
            }
        });
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info screen reads member names from ChannelManager, so the current map is
                // stored there first; the channel itself goes in the intent as a Parcelable.
                channelManager.setCurrentInfoUsers(userDescriptorHashMap);
                startActivity(ShowInfoChatActivity.getIntent(GroupChatActivity.this, mChannel));
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Switches the list, info button, input box and send button together, blocking input while a
     * fetch is pending.
     */
    private void enableButtonsView(boolean enabled) {
        mRecyclerView.setEnabled(enabled);
        buttonInfo.setEnabled(enabled);
        mMessageEditText.setEnabled(enabled);
        mMessageSendButton.setEnabled(enabled);
    }

    /**
     * Fetches the newest limit messages and walks the returned list from its end, so the last
     * returned message becomes entry 0. For example, a returned order of 10, 11, 12 becomes 12,
     * 11, 10, which the reversed layout draws with 12 at the bottom.
     */
    private void fethTwilioMessages(int limit) {
        progressBar.setVisibility(View.VISIBLE);
        mChannel.getMessages().getLastMessages(limit, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> listMessages) {
                progressBar.setVisibility(View.GONE);
                // Grows the batch for the next call, 25 to 35 for example, so a later scroll to
                // the top fetches the whole window plus ten more messages.
                GroupChatActivity.this.limit = GroupChatActivity.this.limit + 10;

                List<MessageDetails> messageList = new ArrayList<>();
                Log.i(LOG_TAG, "fetchMessages: SUCCESS " + listMessages.size());
                for (int i = listMessages.size() - 1; i >=0; i--) {
                    final Message message = listMessages.get(i);
                    messageList.add(new MessageDetails(message.getSid(),
                            MessageDetails.STATE_LOADED, message.getAuthor(),
                            message.getMessageBody(), null, message.getDateCreatedAsDate(),
                            "text", false, message.getMessageIndex()));
                }
                // The adapter's list is replaced by the new window, not appended to.
                GroupChatActivity.this.mChatAdapter.setMessagesList(messageList);
                enableButtonsView(true);
                // Once the list is loaded, every message is marked consumed for this user and the
                // others' read mark is recomputed.
                setConsumedMessages();
                getUserReadStatus();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // Input is re-enabled on failure too, so the screen does not stay blocked.
                progressBar.setVisibility(View.GONE);
                enableButtonsView(true);
            }
        });
    }

    /**
     * Requests descriptors for the channel's members through ChannelManager, then sets the header.
     * With exactly two members it subscribes to the other member for name and presence; otherwise
     * it shows the channel's friendly name and hides the status dot.
     */
    private void getUsersInfo() {
        channelManager.getUserInfo(mChannel, new TaskCompletionListener<HashMap<String, UserDescriptor>, String>() {
            @Override
            public void onSuccess(HashMap<String, UserDescriptor> value) {
                // Replacing the map keeps getName and the info screen in step with the latest
                // lookup.
                userDescriptorHashMap = value;
                GroupChatActivity.this.mChatAdapter.setUserHashmap(value);
            }

            @Override
            public void onError(String error) {
            }
        });
        // A channel with exactly two members gets a one-to-one header showing the other person.
        if (mChannel.getMembers().getMembersList().size() == 2) {
            for (Member member : mChannel.getMembers().getMembersList()) {
                if (!member.getIdentity().equals(currentUserID)) {
                    subscribeToUser(member);
                }
            }
        } else {
            mTextViewChatName.setText(mChannel.getFriendlyName());
            mImageViewStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the last consumed index of each other member who has one and passes the smallest to
     * the adapter as the read mark. Members with no consumed index are skipped, so they do not
     * hold the mark back; if none has one, the adapter is left unchanged.
     */
    private void getUserReadStatus() {
        longArrayList.clear();
        for (Member member : mChannel.getMembers().getMembersList()) {
            if (!member.getIdentity().equals(currentUserID)) {
                if(member.getLastConsumedMessageIndex()!=null){
                    longArrayList.add(member.getLastConsumedMessageIndex());
                }
            }
        }
        if(this.longArrayList.size()>0)
        {
            // For example, if the others have consumed 3, 7 and 5, then messages up to index 3
            // have been read by all of them.
            Long lastCommonMessageIndex = getLastCommomConsumedMessageIndex(this.longArrayList);
            this.mChatAdapter.setReadMessages(lastCommonMessageIndex);
        }
    }
    /**
     * Returns the smallest index in the list, the last message that every member has read.
     * Example: [3, 7, 5] gives 3. The only caller passes a non-empty list.
     */
    private long getLastCommomConsumedMessageIndex(ArrayList<Long> longArrayList) {
        // Starting at Long.MAX_VALUE means the first element always replaces it.
        long lowestIndex = Long.MAX_VALUE;

        for (Long index: longArrayList){
            if (index<=lowestIndex){
                lowestIndex=index;
            }
        }

        return lowestIndex;
    }

    /**
     * Subscribes to the other member's user so the header shows their friendly name, with a green
     * dot when online and a different drawable when offline.
     */
    private void subscribeToUser(Member member) {
        member.getAndSubscribeUser(new CallbackListener<User>() {
            @Override
            public void onSuccess(User user) {
                if (user.isOnline()) {
                    mImageViewStatus.setImageResource(R.drawable.green_circle);
                } else {
                    mImageViewStatus.setImageResource(R.drawable.group_channel_unread_background);
                }
                mTextViewChatName.setText(user.getFriendlyName());
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("TAG", "onResume: USERS: "+mChannel.getMembers().getMembersList().size());
        // Removing first means resuming again does not add the listener twice, so each event is
        // handled once.
        mChannel.removeListener(mDefaultChannelListener);
        mChannel.addListener(mDefaultChannelListener);
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate finishes early without a channel
        if (mChannel != null) {
            mChannel.removeListener(mDefaultChannelListener);
        }
    }

    /**
     * Passes channel events to the adapter and header. It stays attached from the first onResume
     * until onDestroy, so events are also handled while the activity is paused.
     */
    private ChannelListener mDefaultChannelListener = new ChannelListener() {
        @Override
        public void onMessageAdded(Message message) {
            MessageDetails messageDetails = new MessageDetails(message.getSid(),
                    MessageDetails.STATE_LOADED, message.getAuthor(),
                    message.getMessageBody(), null, message.getDateCreatedAsDate(),
                    "text", false, message.getMessageIndex());
            // New messages go to position 0, the bottom of the reversed list, and are marked
            // consumed at once.
            mChatAdapter.addFirst(messageDetails);
            setConsumedMessages();
        }

        @Override
        public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
            // Rebuilt from the updated message, so the adapter receives its current body.
            MessageDetails messageDetails = new MessageDetails(message.getSid(),
                    MessageDetails.STATE_LOADED, message.getAuthor(),
                    message.getMessageBody(), null, message.getDateCreatedAsDate(),
                    "text", false, message.getMessageIndex());
            mChatAdapter.update(messageDetails);
        }

        @Override
        public void onMessageDeleted(Message message) {
            // The adapter removes the entry by SID.
            mChatAdapter.delete(message.getSid());
        }

        @Override
        public void onMemberAdded(Member member) {
            // Member changes re-run the descriptor lookup and the header setup.
            getUsersInfo();
        }

        @Override
        public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
            getUsersInfo();
            // The read mark is recomputed from the members' current consumed indexes.
            getUserReadStatus();
        }

        @Override
        public void onMemberDeleted(Member member) {
            getUsersInfo();
        }

        @Override
        public void onTypingStarted(Channel channel, Member member) {
            // Shows "<name> <is typing string>", using the descriptor's friendly name when one is
            // known.
            setTypingIndicator(member, true);
        }

        @Override
        public void onTypingEnded(Channel channel, Member member) {
            setTypingIndicator(member, false);
        }

        @Override
        public void onSynchronizationChanged(Channel channel) {

        }
    };


    private void setConsumedMessages() {
        // Marks every message in the channel consumed for the current user; the result is only
        // logged.
        mChannel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long result) {
                Log.i("TAG", "setConsumedMessages onSuccess: "+result);
            }
        });
    }

    /**
     * There is one shared typing line: the latest start overwrites the text, and any member's end
     * hides it.
     */
    private void setTypingIndicator(Member member, boolean isTyping) {
        if (isTyping) {
            mCurrentEventLayout.setVisibility(View.VISIBLE);
            mCurrentEventText.setText(String.format("%s %s", getName(member), getString(R.string.is_typing)));
        } else {
            mCurrentEventLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to the identity when the map has no descriptor for this member.
     */
    private String getName(Member member) {
        if (userDescriptorHashMap.get(member.getIdentity()) != null) {
            return userDescriptorHashMap.get(member.getIdentity()).getFriendlyName();
        } else {
            return member.getIdentity();
        }
    }

    /**
     * Sets up a {@link RecyclerView} then defines its {@link LinearLayoutManager},
     * {@link com.evnetra.drivin.app.Chat.Adapters.GroupChatAdapter}
     * and a {@link RecyclerView.OnScrollListener}.
     */
    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(this);
        // A reversed layout puts adapter position 0 at the bottom, so a newest-first list shows
        // the newest message at the bottom.
        mLayoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mChatAdapter);

        // Loads more messages once the oldest one is visible
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The last adapter position holds the oldest message, at the top. The check runs
                // on each scroll state change, and each time it passes it starts a fetch with the
                // grown limit.
                if (mLayoutManager.findLastVisibleItemPosition() == mChatAdapter.getItemCount() - 1) {
                    fethTwilioMessages(limit);
                }
            }
        });
    }



    /**
     * Only true sends a signal; false, passed when the box is emptied, does nothing.
     */
    private void setTypingStatus(boolean isTyping) {
        if (mChannel == null) {
            return;
        }
        if (isTyping) {
            mChannel.typing();
        }
    }

    private void setUpChatListAdapter() {
        mChatAdapter.setItemClickListener(new GroupChatAdapter.OnItemClickListener() {
            @Override
            public void onUserMessageItemClick(MessageDetails message) {
                // Clicks on failed messages return before any other check.
                if (mChatAdapter.isFailedMessage(message)) {
                    return;
                }
                if (mChatAdapter.isTempMessage(message)) {
                }
            }

        });
        mChatAdapter.setItemLongClickListener(new GroupChatAdapter.OnItemLongClickListener() {
            @Override
            public void onUserMessageItemLongClick(MessageDetails message, int position) {

            }
        });

    }

    /**
     * The local copy is added at once, without waiting for the send. It has no SID and a message
     * index of 0; the channel's copy replaces it, or it is marked failed if the send fails.
     */
    private void sendUserMessage(String message) {
        // The two-argument constructor leaves the state pending and sets createdAt to now.
        MessageDetails newMessage = new MessageDetails(message, currentUserID);
        Message.Options options = Message.options();
        options.withBody(message);
        mChannel.getMessages().sendMessage(options, new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                Log.i("TAG", "onSuccess: "+message);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // The callback changes the same object that the adapter holds, so a full refresh
                // redraws its state.
                newMessage.setState(MessageDetails.STATE_FAILED);
                mChatAdapter.notifyDataSetChanged();
            }
        });

        mChatAdapter.addFirst(newMessage);
    }

    /**
     * Adapter-side form of a message, built from a channel message (state loaded) or from local
     * input (pending, or failed after a send error). As an inner class, each instance holds a
     * reference to the activity.
     */
    public class MessageDetails {
        public static final String STATE_PENDING = "pending";
        public static final String STATE_LOADED = "loaded";
        public static final String STATE_FAILED = "failed";

        private String id;
        private String userId;
        private String userName;
        /**
         * The channel's message index; left at 0 for entries built from local input.
         */
        private long messageIndex;
        private String message;
        private Date createdAt;
        private String state = STATE_PENDING;
        private String type = "text";
        private boolean read = false;

        public MessageDetails(String message, String userId) {
            this.message = message;
            this.userId = userId;
            this.createdAt = new Date();
        }

        public MessageDetails(String id, String state,
                              String userId, String message, String userName,
                              Date createdAt, String type, boolean read, long messageIndex) {
            this.id = id;
            this.state = state;
            this.userId = userId;
            this.message = message;
            this.userName = userName;
            this.createdAt = createdAt;
            this.type = type;
            this.read = read;
            this.messageIndex = messageIndex;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public long getMessageIndex() {
            return messageIndex;
        }

        public void setMessageIndex(long messageIndex) {
            this.messageIndex = messageIndex;
        }
    }
}
