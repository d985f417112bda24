/*
 * Lists the members of a chat channel, which comes in the intent as a Parcelable, and shows the
 * member count in the header. Names come from the user descriptor map held by ChannelManager,
 * which the chat screen stores before opening this one. Members without a descriptor show their
 * identity, and the current user's row gets a suffix.
 */
package com.evnetra.drivin.app.Chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.session.SessionCache;
import com.twilio.chat.Channel;
import com.twilio.chat.Member;

import java.util.ArrayList;
import java.util.List;

public class ShowInfoChatActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextView textViewTitle;
    private ProgressBar mProgressBar;
    private Channel mChannel;
    private LinearLayoutManager mLayoutManager;
    private ListView listView;
    private String userId;

    private ChannelManager channelManager;

    private String mRoomId;

    private ArrayAdapter<String> adapter;
    private ArrayList<String> stringList;

    /**
     * The intent carries the Channel object itself, not a URL, under the GROUP_CHANNEL_URL key,
     * and onCreate reads it back with the same key.
     */
    public static Intent getIntent(Context context, Channel mChannelURL) {
        Intent intent = new Intent(context, ShowInfoChatActivity.class);

        Bundle extras = new Bundle();
        extras.putParcelable("GROUP_CHANNEL_URL", mChannelURL);

        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_info_chat);
        mChannel = (Channel) getIntent().getExtras().getParcelable("GROUP_CHANNEL_URL");
        // Compared against member identities to tag the current user's row.
        userId =String.valueOf(SessionCache.getCache(this).getActiveVehicle().getmUserId());
        mToolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.textViewTitle);
        mProgressBar = findViewById(R.id.mProgressBar);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is cleared because the header text view shows the participant
            // count instead.
            getSupportActionBar().setTitle("");
        }
        listView = findViewById(R.id.listView);
        channelManager = ChannelManager.getInstance();
        getUsersInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finishing, the call still falls through to the superclass and returns its
            // result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private void setUpRecyclerView() {
    }

    private void getUsersInfo() {
        // With three members the title reads "3 " followed by the participants string.
        textViewTitle.setText(mChannel.getMembers().getMembersList().size()+" "+getString(R.string.participants));
        listView.setAdapter(getAdapterForSpinner(mChannel.getMembers().getMembersList()));

    }

    /**
     * Turns each member into one display string, in member-list order: the friendly name from
     * ChannelManager's map when present, otherwise the identity. The row whose identity equals the
     * session user id gets a suffix. The list and the adapter are stored in fields and rebuilt on
     * every call.
     */
    public ArrayAdapter<String> getAdapterForSpinner(List<Member> optionsList) {

        stringList = new ArrayList<>();
        for (int index = 0; index < optionsList.size(); index++) {
            String userName;
            if(channelManager.getUserDescriptorHashMap().get(optionsList.get(index).getIdentity())!=null){
                userName = channelManager.getUserDescriptorHashMap().get(optionsList.get(index).getIdentity()).getFriendlyName();
            }else{
                userName = optionsList.get(index).getIdentity();
            }
            if(optionsList.get(index).getIdentity().equals(userId))
            {
                userName = userName+" (T\u00fa)";
            }

            stringList.add(userName);
        }
        adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, stringList);
        return adapter;
    }
}
