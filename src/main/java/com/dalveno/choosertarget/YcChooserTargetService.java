/*
 * Builds the direct-share targets shown in the system share sheet from the chat peer list. It
 * takes the peer ids from the message store and keeps those that pass the PhoneNumberHelper checks
 * and have a contact entry. Each kept peer becomes a ChooserTarget that opens the splash activity
 * with the peer id in its extras. An empty list is returned when either manager is unavailable.
 */
package com.dalveno.choosertarget;

import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.MessageStore;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.R;
import ai.evroza.videochat.UserDataManager;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoSplashActivity;

import java.util.ArrayList;
import java.util.List;

public class YcChooserTargetService extends ChooserTargetService {
    private static final int YC_MAX_COUNT = 8;

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        // Every target points at this package's splash activity, whichever activity the share
        // sheet matched, so the chosen peer travels only in the extras bundle.
        ComponentName componentName = new ComponentName(this.getPackageName(), DalvenoSplashActivity.class.getCanonicalName());
        ArrayList<ChooserTarget> targets = new ArrayList<>();
        MessageStore store = UserDataManager.getChatManager();
        ContactManager contactManager = UserDataManager.getContactManager();
        if (store == null || contactManager == null) {
            return targets;
        }
        String[] peersList = store.listPeersExcluding(null);
        if (peersList != null && peersList.length > 0) {
            // The cap of YC_MAX_COUNT is applied before filtering, so skipped ids still use up
            // slots: with 10 peers, of which 3 among the first 8 are skipped, only 5 targets come
            // back.
            final int total = peersList.length > YC_MAX_COUNT ? YC_MAX_COUNT : peersList.length;
            for (int i = 0; i < total; i++) {
                String hid = peersList[i];
                if (TextUtils.isEmpty(hid)) {
                    continue;
                }
                // Ids matched by any of these checks are never offered as share targets.
                if (PhoneNumberHelper.isNumber809(hid) ||
                PhoneNumberHelper.isNumber809Strict(hid) ||
                PhoneNumberHelper.isNumber801(hid) ||
                PhoneNumberHelper.isNumber803(hid) ||
                PhoneNumberHelper.isDefaultHid(hid)) {
                    continue;
                }
                ContactEntry contactEntry = contactManager.getContact(hid);
                if (contactEntry == null) {
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putString("yc_chooser_hid", hid);
                Bitmap thumbBitmap = contactManager.getRadiusThumb(hid);
                // Falls back to a bundled drawable when no rounded thumbnail exists for the peer.
                Icon thumbIcon = thumbBitmap == null ? Icon.createWithResource(this, R.drawable.ak3) : Icon.createWithBitmap(thumbBitmap);
                // Every target gets the same score of 1, so no peer is ranked above another here.
                ChooserTarget target = new ChooserTarget(
                        contactEntry.getMaskedDisplayName(),
                        thumbIcon,
		        1f,
                        componentName,
                        bundle
                );
                targets.add(target);
            }
        }
        return targets;
    }
}
