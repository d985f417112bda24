/*
 * Shows the Message list handed over in the starting intent and reports back only through the
 * activity result. The accept button is the one path that returns RESULT_OK.
 */
package com.evnetra.drivin.app.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ShowMessagesAdapter;
import com.evnetra.drivin.app.model.Message;

import java.util.ArrayList;

/**
 * Shows the plan's messages ("messages" extra). The accept button reports them read with
 * RESULT_OK; leaving any other way returns RESULT_CANCELED and the plan is not opened.
 */
public class MessagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setTitle(R.string.act_title_messages);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // A missing extra becomes an empty list, so the adapter always gets a list and the screen
        // shows no rows instead of failing.
        ArrayList<Message> messages = getIntent().getParcelableArrayListExtra("messages");
        if (messages == null) {
            messages = new ArrayList<>();
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row clicks do nothing; the listener is here only because the adapter's constructor takes
        // one.
        recyclerView.setAdapter(new ShowMessagesAdapter(this, messages, new ShowMessagesAdapter.OnAssignOrderClickListener() {
            @Override
            public void onClick(int item) {
                // Each row already shows the whole message.
            }
        }));

        findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish() to reach the caller; without it the
                // default RESULT_CANCELED is returned.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
