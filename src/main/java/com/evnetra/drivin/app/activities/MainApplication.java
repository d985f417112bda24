package com.evnetra.drivin.app.activities;

import android.app.Application;

import com.evnetra.drivin.app.Chat.ChatClientManager;
import com.evnetra.drivin.app.utils.PreferenceUUIDUtils;

import io.realm.Realm;

public class MainApplication extends Application {

    private static MainApplication sInstance;

    private ChatClientManager mChatClientManager;

    public static MainApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Realm.init(this);
        PreferenceUUIDUtils.init(this);
        mChatClientManager = new ChatClientManager(this);
    }

    public ChatClientManager getChatClientManager() {
        return mChatClientManager;
    }
}
