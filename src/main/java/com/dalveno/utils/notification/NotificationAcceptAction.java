package com.dalveno.utils.notification;

import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.ContactApi;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.NotificationManagers;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.UserDataManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

/**
 * The "accept" button of a friend-request notification: accepts the request of the account in
 * "extra.friends.request.account" and removes the notification once the server took it.
 */
public class NotificationAcceptAction extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"ai.evroza.videochat.ACTION_FRIENDS_REQUEST_ACCEPT".equals(intent.getAction())) {
            return;
        }
        final String account = intent.getStringExtra("extra.friends.request.account");
        if (TextUtils.isEmpty(account)) {
            return;
        }
        final PendingResult pending = goAsync();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    accept(account);
                } finally {
                    pending.finish();
                }
            }
        });
    }

    private static void accept(String account) {
        if (UserDataManager.getAccountManager() == null) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null) {
            return;
        }
        ContactManager contacts = UserDataManager.getContactStore();
        ContactEntry contact = contacts == null ? null : contacts.getContact(account);
        String name = contact != null && !TextUtils.isEmpty(contact.getName()) ? contact.getName() : account;
        try {
            int result = ContactApi.acceptFriendRequest(loginEntry, account, name);
            FileLogger.info("accept friend request from notification: " + result);
            NotificationManagers.cancelNotificationById(R.id.b5e);
        } catch (ApiException e) {
            FileLogger.infoWithThrowable("accept friend request failed", e);
        }
    }
}
