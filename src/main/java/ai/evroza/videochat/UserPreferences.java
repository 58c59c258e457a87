/*
 * Keeps per-user settings, flags and timestamps in the prefStore key-value store. Most of them sit
 * behind boxed fields that act as lazy caches: a getter reads the store once while its field is
 * null and keeps the result, and the matching setter updates the field and writes the store in the
 * same call. Values tied to a conversation, policy or config name are kept under keys built by
 * appending that id to a fixed prefix, and are read straight from the store with no cache. Two
 * refresh methods fetch the server-side app configuration and the user settings off the UI thread,
 * limit themselves to one fetch per 24 hours through a stored timestamp, and hand the parsed JSON
 * to ServerConfigApplier. Changes to and removals of server config rules are announced to the rest
 * of the app through broadcast intents.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.dalveno.data.entry.ContactCardEntry;
import com.dalveno.data.entry.ContactCardListEntry;
import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.RateEntry;
import com.dalveno.data.entry.RelationEntry;
import com.dalveno.library.entry.GroupPopUpIconConfigsEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.tool.InstantGroupEntry;
import com.dalveno.ui.call.map.LocationEntry;

import java.io.Externalizable;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONObject;

public class UserPreferences {

    private static String cachedStaticText = "";

    /**
     * Backing store passed in by the constructor. Apart from the call settings that
     * resetNotificationSettings writes to the "CallsSet" SharedPreferences, every persisted value
     * in this class is read from and written to this store.
     */
    private final Preferences prefStore;

    /**
     * Boxed fields such as this one act as lazy caches. Null means the value has not been read
     * from prefStore yet; the getter fills the field on its first call, and later calls return the
     * field without touching the store. No lock is taken around these checks.
     */
    Boolean displayNameAsChinese = null;
    Boolean reservedFlagB = null;
    Boolean reservedFlagC = null;
    Boolean showNotification = null;
    /**
     * Cache used by isShowNotification and setShowNotification. The showNotification field above
     * is a separate field, and these two methods leave it untouched.
     */
    Boolean showNotificationValue = null;
    Boolean enabledAudioNotify = null;
    /**
     * setVibraNotifyEnabled writes this field and the four below it. isVibraNotifyEnabled reads
     * the store on every call instead, so these fields have no effect on the values it returns.
     */
    Boolean messageVibraNotify = null;
    Boolean groupVibraNotify = null;
    Boolean friendsRequestVibraNotify = null;
    Boolean notificationVibraNotify = null;
    Boolean friendsRecommendationsVibraNotify = null;

    /**
     * Holds the value returned by getRefreshFriendListTime, which is -1 when no time was ever
     * stored. Callers can therefore tell "never refreshed" apart from a real epoch-millisecond
     * stamp.
     */
    Long refreshFriendListTime = null;
    Boolean refreshActiveFriendsDone = null;
    Long refreshActiveFriendsTime = null;
    Boolean registerUser = null;
    Boolean newUser = null;
    Boolean needShowNewFriendDialog = null;
    Boolean needShowActiveUserDialog = null;
    Boolean needShowWelcomeDialog = null;

    String cameraFlashType = null;

    Boolean bindedFacebook = null;
    Long lastCheckFacebookBindTime = null;
    Long lastShowBindFacebookTipsTime = null;
    Long lastRefreshAccountContactsTime = null;
    Boolean openRetouchEffect = null;
    Boolean reservedFlagZ = null;
    Boolean noRemindNetVideocall = null;
    Boolean reservedFlagUpperB = null;
    Boolean reservedFlagUpperC = null;
    Boolean reservedFlagUpperD = null;
    Boolean reservedFlagUpperE = null;
    Boolean sendInviteVipGroupMessage= null;
    String reservedTextG = null;
    String businessMsgWaitingQueue= null;
    Boolean reservedFlagUpperI = null;
    String reservedTextJ = null;
    Long lastCheckRequestAndRecommendTime = null;
    LocationEntry lastMapLocation = null;
    Boolean forceEnableChatroom = null;
    Integer reservedCountN = null;
    Integer softInputPanelHeight = null;
    Boolean largeStickerAutoplay = null;
    Boolean speakerPhoneOff = null;
    Boolean sendReadUiReceipt = null;
    Boolean conversationVoiceInputTutorial = null;
    String serverSideAppConfig = null;
    Long reservedValueU = null;

    private Boolean stickerStoreHasNewPkg = null;
    private Boolean showGiffyTips = null;
    private Boolean judgeShowGiffyTips = null;
    private Boolean showShopTips = null;
    private Boolean judgeShowShopTips = null;

    Boolean reservedFlagV = null;
    Boolean reservedFlagW = null;

    Boolean showMainContactProgress = null;

    String checkEnchantmentSigninAlarmId = null;
    Boolean chatfunEnchantmentSignin = null;
    Integer reservedCountAa = null;
    private final String dailyTrendingKey = "key.dailytrending_feature_available";
    private Boolean reservedFlagAH = null;
    private Boolean reservedFlagAI = null;
    Long newUserLoginTime = null;
    Boolean reservedFlagAc = null;
    Integer videoAutoDownloadType = null;
    Long reservedValueAe = null;
    Boolean reservedFlagAf = null;
    Integer reservedCountAg = null;
    /**
     * Held only in memory and never written to prefStore, so it starts as null in every new
     * instance, and getExtraValue returns null until setExtraValue has been called.
     */
    Integer extraValue = null;
    Boolean pingPongPassTutorial = null;
    private final Object lockObject = new Object();
    Boolean reservedFlagAj = null;
    Boolean reservedFlagAk = null;
    Boolean reservedFlagAl = null;
    private final String lastEnterFriendsAppwallKey = "key.last_enter_friends_appwall_day";
    private String cachedText = "";
    Boolean lastStartEnable = null;
    Boolean timezoneEnable = null;
    Boolean blockAddMeFriendInGroup = null;
    Boolean reservedFlagAp = null;

    private Boolean duobaoEverEnter = null;
    private Boolean dreameEverEnter = null;
    Long duobaoLastCheckTime = null;
    Boolean duobaoAcceptService = null;
    Long userFirstLoginCheckTime = null;
    Boolean hasUserFirstLoginTimeFlag = null;
    Boolean needShowRecommendPageForNewUser = null;
    Boolean needShowRecommendPageForLoginUser = null;
    Boolean needShowRecommendPageForLoginUserFlag = null;

    private Boolean reservedFlagAP = null;
    private Boolean reservedFlagAQ = null;
    private Boolean reservedFlagAR = null;
    /**
     * Key used by setRemoveStrangerSocialAfterReg. Unlike most keys in this class, it lives in an
     * instance field rather than a literal at the call site.
     */
    private String removeStrangerSocialKey = "key.bool.reg.after.remove.stranger.social";
    private Boolean removeStrangerSocialAfterReg = null;

    private Boolean reservedFlagAu = null;
    private String friendGuessUserKey = null;

    private Boolean keyboardEnterSendMessageEnabled = null;

    private Boolean tbhEverEnter = null;
    private Boolean walletSignUpEverEnter = null;
    private Long yeeNotificationPermissionReport = null;
    private Boolean conversationWithdrawOneMessage = null;
    private Boolean conversationWithdrawRecentMessage = null;

    private Boolean groupDiscoveryIconConfig = null;
    private Boolean googlePlayServicesVersionFinished = null;

    Boolean hasEverShowEvbenexTeam;

    Boolean showInviteFriends;
    Integer enterFunctionFlag;
    private Boolean messageChannelPriority;
    private Boolean groupChannelPriority;
    
    /**
     * Package-private, so instances are created by code in this package. The constructor only
     * keeps the store; no value is read until its getter is first called.
     */
    UserPreferences(Preferences prefStore) {
        this.prefStore = prefStore;
    }

    void initDefaults() {
    }

    public void release() {
    }

    public boolean isDisplayNameAsChinese() {
        if (displayNameAsChinese == null) {
            // The default follows the device locale's language code at first read and is used only
            // when the key is absent. For example, a zh_CN device compares "zh" with
            // Locale.CHINESE's "zh" and defaults to true, while an en_US device defaults to false.
            // After the first call, the result stays cached even if the locale changes.
            boolean defaultValue = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
            displayNameAsChinese = prefStore.getBoolean(
                                    "key.prog.display_name_as_chinese", defaultValue);
        }
        return displayNameAsChinese;
    }

    public boolean isShowNotification() {
        if (showNotificationValue == null) {
            // The key ends in an underscore. Keep the exact spelling, or values saved under it can
            // no longer be read.
            showNotificationValue = prefStore.getBoolean("key.prog.show_notification_", false);
        }

        return showNotificationValue;
   }

    public void setShowNotification(boolean showNotification) {
        // The cache is updated before the write, and the store's result is not checked, so this
        // instance reports the new value even if persisting it fails.
        showNotificationValue = showNotification;
        prefStore.putBoolean("key.prog.show_notification_", showNotification);
    }

    public boolean isEnabledAudioNotify() {
        if (enabledAudioNotify == null) {
            enabledAudioNotify = prefStore.getBoolean("key.prog.enabled_audio_notify", true);
        }

        return enabledAudioNotify;
    }

    public void setEnabledAudioNotify(boolean enableAudioNotify) {
        enabledAudioNotify = enableAudioNotify;
        prefStore.putBoolean("key.prog.enabled_audio_notify", enableAudioNotify);
    }

    public boolean isVibraNotifyEnabled(String type) {
        // Null or empty types return false without touching the store.
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        // Type names are compared case-sensitively, and every known type defaults to true when
        // nothing has been stored. For example, "Groups" with no saved value returns true, while
        // "groups" matches no branch and falls through to false.
        if (type.equals("Messages")) {
            return prefStore.getBoolean("key.prog.message_enabled_vibra_notify", true);
        }

        if (type.equals("Groups")) {
            return prefStore.getBoolean("key.prog.group_enabled_vibra_notify", true);
        }

        if (type.equals("Friends_Request")) {
            return prefStore.getBoolean("key.prog.friends_request_enabled_vibra_notify", true);
        }

        if (type.equals("Notification")) {
            return prefStore.getBoolean("key.prog.notification_enabled_vibra_notify", true);
        }

        if (type.equals("Friends_Recommendations")) {
            return prefStore.getBoolean("key.prog.friends_recommendations_enabled_vibra_notify", true);
        }

        return false;
    }

    public void setVibraNotifyEnabled(String type, boolean enable) {
        // Null or empty types are ignored with no log and no write. Unknown non-empty types reach
        // the final else branch, which only logs.
        if (TextUtils.isEmpty(type)) {
            return;
        }

        if (type.equals("Messages")) {
            messageVibraNotify = enable;
            prefStore.putBoolean("key.prog.message_enabled_vibra_notify", enable);
        } else if (type.equals("Groups")) {
            groupVibraNotify = enable;
            prefStore.putBoolean("key.prog.group_enabled_vibra_notify", enable);
        } else if (type.equals("Friends_Request")) {
            friendsRequestVibraNotify = enable;
            prefStore.putBoolean("key.prog.friends_request_enabled_vibra_notify", enable);
        } else if (type.equals("Notification")) {
            notificationVibraNotify = enable;
            prefStore.putBoolean("key.prog.notification_enabled_vibra_notify", enable);
        } else if (type.equals("Friends_Recommendations")) {
            friendsRecommendationsVibraNotify = enable;
            prefStore.putBoolean("key.prog.friends_recommendations_enabled_vibra_notify",enable);
        } else {
            Logger.info("[wq]set enabled vibra failed");
        }
    }

    /**
     * Only the message and group vibration keys and the two custom ringtone keys are removed. The
     * friend-request, notification and recommendation vibration settings keep their stored values.
     * After this call, isVibraNotifyEnabled("Messages") returns its default of true again, because
     * that getter reads the store rather than the cached fields, which are not cleared here.
     */
    public void resetNotificationSettings(){
        prefStore.remove("key.prog.message_enabled_vibra_notify");
        prefStore.remove("key.prog.group_enabled_vibra_notify");
        prefStore.remove("key.message.custom.ringtone");
        prefStore.remove("key.group.custom.ringtone");

        Context context = AppContext.getContext();

        // Call settings live in a separate SharedPreferences file opened with MODE_MULTI_PROCESS.
        // This mode makes Android check the file on disk for changes even when it is already
        // loaded, so another process of the app can see these values.
        SharedPreferences setPrefs = context.getSharedPreferences("CallsSet",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor settingsEditor = setPrefs.edit();
        // The device's default phone ringtone URI is stored in its string form, replacing any
        // custom call ringtone.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        settingsEditor.putString("CallsRingtone", defaultUri.toString());
        settingsEditor.putBoolean("CallsVibrateSwitch", true);
        // commit writes synchronously and returns only after the disk write, unlike apply. Its
        // boolean result is ignored.
        settingsEditor.commit();
    }

    public long getRefreshFriendListTime() {
        if (refreshFriendListTime == null) {
            // A default of -1 marks "never refreshed", as does the active-friends timestamp below.
            // The Facebook timestamps further down default to 0 instead.
            refreshFriendListTime = prefStore.getLong("key.prog.refresh_friend_list_time_stamp", -1L);
        }
        return refreshFriendListTime;
    }

    public boolean setRefreshFriendListTime(long time) {
        refreshFriendListTime = time;
        // Returns the store's write result, while the cache is already updated whatever that
        // result is.
        return prefStore.putLong("key.prog.refresh_friend_list_time_stamp", time);
    }

    public boolean isRefreshActiveFriendsDone() {
        if (refreshActiveFriendsDone == null) {
            refreshActiveFriendsDone = prefStore.getBoolean("key.prog.refresh_active_friends_done", false);
        }
        return refreshActiveFriendsDone;
    }

    public boolean setRefreshActiveFriendsDone(boolean isRefreshDone) {
        refreshActiveFriendsDone = isRefreshDone;
        return prefStore.putBoolean("key.prog.refresh_active_friends_done", isRefreshDone);
    }

    public long getRefreshActiveFriendsTime() {
        if (refreshActiveFriendsTime == null) {
            refreshActiveFriendsTime = prefStore.getLong("key.prog.refresh_active_friends_time_stamp", -1L);
        }
        return refreshActiveFriendsTime;
    }

    public boolean setRefreshActiveFriendsTime(long time) {
        refreshActiveFriendsTime = time;
        return prefStore.putLong("key.prog.refresh_active_friends_time_stamp", time);
    }

    public boolean setRegisterUser(boolean isRegister) {
        // Only a setter exists for this flag in this class. The cached field is written but never
        // read here.
        registerUser = isRegister;
        return prefStore.putBoolean("key.prog.is_register_user", isRegister);
    }

    public boolean isNewUser() {
        if (newUser == null) {
            newUser = prefStore.getBoolean("key.prog.is_new_user", false);
        }
        return newUser;
    }

    public boolean setNewUser(boolean newUser) {
        this.newUser = newUser;
        return prefStore.putBoolean("key.prog.is_new_user", newUser);
    }

    public boolean isNeedShowNewFriendDialog() {
        if (needShowNewFriendDialog == null) {
            needShowNewFriendDialog = prefStore.getBoolean("key.prog.need_show_new_friend_dialog", false);
        }
        return needShowNewFriendDialog;
    }

    public boolean setNeedShowNewFriendDialog(boolean needShowNewFriendDialog) {
        this.needShowNewFriendDialog = needShowNewFriendDialog;
        return prefStore.putBoolean("key.prog.need_show_new_friend_dialog", needShowNewFriendDialog);
    }

    public boolean isNeedShowActiveUserDialog() {
        if (needShowActiveUserDialog == null) {
            needShowActiveUserDialog = prefStore.getBoolean("key.prog.need_show_active_user_dialog", false);
        }
        return needShowActiveUserDialog;
    }

    public boolean setNeedShowActiveUserDialog(boolean needShowActiveUserDialog) {
        this.needShowActiveUserDialog = needShowActiveUserDialog;
        return prefStore.putBoolean("key.prog.need_show_active_user_dialog", needShowActiveUserDialog);
    }

    public boolean isNeedShowWelcomeDialog() {
        if (needShowWelcomeDialog == null) {
            // Unlike the other dialog flags, this one defaults to true, so it reads as pending
            // until setNeedShowWelcomeDialog(false) is stored.
            needShowWelcomeDialog = prefStore.getBoolean("key.prog.need_show_welcome_dialog", true);
        }
        return needShowWelcomeDialog;
    }

    public boolean setNeedShowWelcomeDialog(boolean needShowWelcomeDialog) {
        this.needShowWelcomeDialog = needShowWelcomeDialog;
        return prefStore.putBoolean("key.prog.need_show_welcome_dialog", needShowWelcomeDialog);
    }

    public String getCameraFlashType() {
        if (cameraFlashType == null) {
            // Falls back to the Camera API's FLASH_MODE_AUTO constant when no flash type has been
            // saved. The key uses underscores where other keys use dots.
            cameraFlashType = prefStore.getString("key_prog_camera_flash_type", Camera.Parameters.FLASH_MODE_AUTO);
        }
        return cameraFlashType;
    }

    public boolean setCameraFlashType(String cameraFlashType) {
        this.cameraFlashType = cameraFlashType;
        return prefStore.putString("key_prog_camera_flash_type", cameraFlashType);
    }

    public boolean isBindedFacebook() {
        if (bindedFacebook == null) {
            bindedFacebook = prefStore.getBoolean("key.prog.binded_facebook", false);
        }
        return bindedFacebook;
    }

    public boolean setBindedFacebook(boolean isBind) {
        bindedFacebook = isBind;
        return prefStore.putBoolean("key.prog.binded_facebook", isBind);
    }

    public long getLastCheckFacebookBindTime() {
        if (lastCheckFacebookBindTime == null) {
            // Defaults to 0 rather than -1, so a caller comparing against the current time sees
            // the last check as long past.
            lastCheckFacebookBindTime = prefStore.getLong("key.prog.last_check_facebook_bind_time", 0L);
        }
        return lastCheckFacebookBindTime;
    }

    public boolean setLastCheckFacebookBindTime(long time) {
        lastCheckFacebookBindTime = time;
        return prefStore.putLong("key.prog.last_check_facebook_bind_time", time);
    }

    public long getLastShowBindFacebookTipsTime() {
        if (lastShowBindFacebookTipsTime == null) {
            lastShowBindFacebookTipsTime = prefStore.getLong("key.prog.last_show_bind_facebook_tips_time", 0L);
        }
        return lastShowBindFacebookTipsTime;
    }

    public boolean setLastShowBindFacebookTipsTime(long time) {
        lastShowBindFacebookTipsTime = time;
        return prefStore.putLong("key.prog.last_show_bind_facebook_tips_time", time);
    }

    public boolean setLastRefreshAccountContactsTime(long time) {
        lastRefreshAccountContactsTime = time;
        return prefStore.putLong("key.prog.last_refresh_account_contacts_time", time);
    }

    public boolean isOpenRetouchEffect() {
        if (openRetouchEffect == null) {
            openRetouchEffect = prefStore.getBoolean("key.prog.open_retouch_effect_flag", false);
        }
        return openRetouchEffect;
    }

    public boolean setOpenRetouchEffect(boolean isOpen) {
        openRetouchEffect = isOpen;
        return prefStore.putBoolean("key.prog.open_retouch_effect_flag", isOpen);
    }

    public boolean isNoRemindNetVideocall() {
        if (noRemindNetVideocall == null) {
            noRemindNetVideocall = prefStore.getBoolean("key.prog.no_remind_net_videocall", false);
        }
        return noRemindNetVideocall;
    }

    public boolean setNoRemindNetVideocall(boolean noRemind) {
        // The assignment inside the argument updates the cache before the store write, so the
        // field changes even if the write fails.
        return prefStore.putBoolean("key.prog.no_remind_net_videocall", noRemindNetVideocall = noRemind);
    }

    public boolean isSendInviteVipGroupMessage() {
        if (sendInviteVipGroupMessage == null) {
            // Defaults to true when nothing is stored. The key contains "grpup"; that spelling has
            // to stay as is to find existing values.
            sendInviteVipGroupMessage = prefStore.getBoolean("key.prog.send_invite_vip_grpup_message", true);
        }
        return sendInviteVipGroupMessage;
    }

    public boolean setSendInviteVipGroupMessage(boolean sendSnap) {
        return prefStore.putBoolean("key.prog.send_invite_vip_grpup_message", sendInviteVipGroupMessage = sendSnap);
    }

    public boolean isBusinessMsgSent(String conversationId) {
        // No cache: each call reads the store under a key built from the conversation id. For
        // example, "c1" gives "key.prog.business_msg_sent_prefix-c1", which reads false until set.
        return prefStore.getBoolean("key.prog.business_msg_sent_prefix-" + conversationId, false);
    }

    public boolean setBusinessMsgSent(String conversationId, boolean sent) {
        return prefStore.putBoolean("key.prog.business_msg_sent_prefix-" + conversationId, sent);
    }

    public boolean isBusinessMsgVersion(String conversationId, String version) {
        // Each conversation and version pair has its own key. For example, conversation "c1" with
        // version "2" uses "key.prog.business_msg_version_prefix-c1-2", so a new version reads
        // false even if an older one was marked.
        return prefStore.getBoolean("key.prog.business_msg_version_prefix-" + conversationId + "-" + version, false);
    }

    public boolean setBusinessMsgVersion(String conversationId, String version, boolean sent) {
        return prefStore.putBoolean("key.prog.business_msg_version_prefix-" + conversationId + "-" + version, sent);
    }

    public String getBusinessMsgWaitingQueue() {
        if (businessMsgWaitingQueue == null) {
            // Empty string when nothing was stored. This class does not interpret the queue's
            // format; it only stores and returns the string callers give it.
            businessMsgWaitingQueue = prefStore.getString("key.prog.business_msg_waiting_queue", "");
        }
        return businessMsgWaitingQueue;
    }

    public boolean setBusinessMsgWaitingQueue(String queue) {
        businessMsgWaitingQueue = queue;
        return prefStore.putString("key.prog.business_msg_waiting_queue", queue);
    }

    // for waiting queue id extra, we won't cache it...
    public Intent getBusinessMsgWaitingQueueExtra(String conversationId) {
        // The Intent is stored as the URI string made by Intent.toUri(0) in the setter and rebuilt
        // with the matching flag 0.
        String uri = prefStore.getString("key.prog.business_msg_waiting_queue_extra_prefix-" + conversationId, "");
        try {
            return Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean setBusinessMsgWaitingQueueExtra(String conversationId, Intent extra) {
        // A null extra stores an empty string rather than deleting the key.
        // removeBusinessMsgWaitingQueueExtra is the way to delete the entry.
        String uri = extra == null ? "" : extra.toUri(0);
        return prefStore.putString("key.prog.business_msg_waiting_queue_extra_prefix-" + conversationId, uri);
    }

    public boolean removeBusinessMsgWaitingQueueExtra(String conversationId) {
        return prefStore.remove("key.prog.business_msg_waiting_queue_extra_prefix-" + conversationId);
    }

    public boolean setLastCheckRequestAndRecommendTime(long time) {
        lastCheckRequestAndRecommendTime = time;
        return prefStore.putLong("key.prog.last_check_request_and_recommend_time", time);
    }

    public boolean isForceSendBusinessMessage(String query, boolean defaultValue) {
        // There is no cache here, so the caller supplies the fallback used for any query with no
        // stored value.
        return prefStore.getBoolean("key.prog.force_send_business_message_prefix-" + query, defaultValue);
    }

    public boolean setForceSendBusinessMessage(String query, boolean forceSend) {
        return prefStore.putBoolean("key.prog.force_send_business_message_prefix-" + query, forceSend);
    }

    public LocationEntry getLastMapLocation() {
        if (lastMapLocation == null) {
            // The stored object is accepted only if it is a LocationEntry. Otherwise the field
            // stays null, and the store is read again on the next call.
            Object object = prefStore.getSerializable("key.prog.last-map-location-info", (Serializable) null);
            if (object instanceof LocationEntry) {
                lastMapLocation = (LocationEntry) object;
            }
        }
        return lastMapLocation;
    }

    public boolean setLastMapLocation(LocationEntry entry) {
        // Passing null clears the cache, so the next getLastMapLocation call reads the store
        // again.
        lastMapLocation = entry;
        return prefStore.putSerializable("key.prog.last-map-location-info", (Serializable) entry);
    }

    public boolean isForceEnableChatroom() {
        if (forceEnableChatroom == null) {
            // Defaults to true when the key was never written.
            forceEnableChatroom = prefStore.getBoolean("key.prog.chatroom.force_enable_chatroom", true);
        }
        return forceEnableChatroom;
    }

    public void setForceEnableChatroom(boolean enable) {
        prefStore.putBoolean("key.prog.chatroom.force_enable_chatroom", enable);
        forceEnableChatroom = enable;
    }

    public int getSoftInputPanelHeight() {
        if (softInputPanelHeight == null) {
            softInputPanelHeight = prefStore.getInt("key.prog.conversation.SOFT_INPUT_PANEL_HEIGHT", -1);
            // A negative result, including the -1 fallback for a missing key, is replaced by 280
            // dp converted through DisplayUtils.dpToPx. This fallback is cached in memory but not
            // written back to the store.
            if (softInputPanelHeight < 0) {
                softInputPanelHeight = DisplayUtils.dpToPx(280);
            }
        }
        return softInputPanelHeight;
    }

    public void setSoftInputPanelHeight(int height) {
        // Any value is accepted and cached. A negative height is replaced by the fallback only
        // after a new instance reads it back from the store.
        softInputPanelHeight = height;
        prefStore.putInt("key.prog.conversation.SOFT_INPUT_PANEL_HEIGHT", height);
    }

    public boolean isLargeStickerAutoplay() {
        if (largeStickerAutoplay == null) {
            largeStickerAutoplay = prefStore.getBoolean("key.prog.autoplay.large_sticker", false);
        }
        return largeStickerAutoplay;
    }

    public void setLargeStickerAutoplay(boolean autoplay) {
        largeStickerAutoplay = autoplay;
        prefStore.putBoolean("key.prog.autoplay.large_sticker", autoplay);
    }

    public boolean isSpeakerPhoneOff() {
        if (speakerPhoneOff == null) {
            speakerPhoneOff = prefStore.getBoolean("key.prog.conversation.set_speaker_phone_off", false);
        }
        return speakerPhoneOff;
    }

    public void setSpeakerPhoneOff(boolean autoplay) {
        speakerPhoneOff = autoplay;
        prefStore.putBoolean("key.prog.conversation.set_speaker_phone_off", autoplay);
    }

    public boolean isSendReadUiReceipt() {
        if (sendReadUiReceipt == null) {
            sendReadUiReceipt = prefStore.getBoolean("key.prog.conversation.set_send_read_ui_receipt", true);
        }
        return sendReadUiReceipt;
    }

    public void setSendReadUiReceipt(boolean autoplay) {
        sendReadUiReceipt = autoplay;
        prefStore.putBoolean("key.prog.conversation.set_send_read_ui_receipt", autoplay);
    }

    public boolean isNotifyEnabled() {
        // Read from the store on every call. This flag and the preview flag below have no cache
        // field.
        return prefStore.getBoolean("key.prog.conversation.set_notify_enabled", true);
    }

    public void setNotifyEnabled(boolean enabled) {
        prefStore.putBoolean("key.prog.conversation.set_notify_enabled", enabled);
    }

    public boolean isPreviewEnabled() {
        return prefStore.getBoolean("key.prog.conversation.set_preview_enabled", true);
    }

    public void setPreviewEnabled(boolean enabled) {
        prefStore.putBoolean("key.prog.conversation.set_preview_enabled", enabled);
    }

    public boolean isConversationVoiceInputTutorial() {
        if (conversationVoiceInputTutorial == null) {
            conversationVoiceInputTutorial = prefStore.getBoolean("key.prog.conversation.conversation_voice_input_tutorial", true);
        }
        return conversationVoiceInputTutorial;
    }

    public void setConversationVoiceInputTutorial(boolean autoplay) {
        conversationVoiceInputTutorial = autoplay;
        prefStore.putBoolean("key.prog.conversation.conversation_voice_input_tutorial", autoplay);
    }

    public boolean isHasFollowSubscription(String conversationId) {
        // A per-conversation key with no cache. Each conversation id has its own entry, which
        // defaults to false.
        return prefStore.getBoolean("key.prog.has_follow_subscription_suffix-" + conversationId, false);
    }

    public boolean setHasFollowSubscription(String conversationId, boolean config) {
        return prefStore.putBoolean("key.prog.has_follow_subscription_suffix-" + conversationId, config);
    }

    public JSONObject getServerSideAppConfig() {
        JSONObject appConfig = null;
        // The raw JSON string is loaded once, and null or empty values are normalized to "". The
        // field is therefore non-null afterwards, and this getter never re-reads the store.
        // refreshServerSideAppConfig replaces the field when a fetch succeeds.
        if (serverSideAppConfig == null) {
            // The config is kept as a Serializable string, with "" passed as the fallback for a
            // missing key. The result is cast straight to String.
            String serverSideAppConfigJson = (String) prefStore.getSerializable("key.prog.Server_Side_App_Configuration", (Serializable) "");
            if (TextUtils.isEmpty(serverSideAppConfigJson)) {
                serverSideAppConfigJson = "";
            }
            serverSideAppConfig = serverSideAppConfigJson;
        }
        try {
            // A new JSONObject is parsed on every call, so callers get separate objects. The
            // method returns null when no config is stored.
            if (!TextUtils.isEmpty(serverSideAppConfig)) {
                appConfig = new JSONObject(serverSideAppConfig);
            }
        } catch (Throwable e) {
            Logger.infoWithThrowable("could not load server side config", e);
        }
        return appConfig;
    }

    /**
     * Marks the stored server-side app config as cleared by dropping its refresh time, so the next
     * refreshServerSideAppConfig fetches it again whatever the 24-hour throttle says.
     */
    public void setConfigCleared(boolean cleared) {
        // A false argument does nothing. Removing the timestamp makes the refresh read the 0
        // fallback: with lastRefresh 0, the check now < 0 + 86,400,000 fails for any current time,
        // so the next call fetches.
        if (cleared) {
            prefStore.remove("key.prog.Server_Side_App_Configuration.TimeStamp");
        }
    }

    public boolean refreshServerSideAppConfig(boolean force) {
        // Checked before the connectivity test and the blocking network fetch below.
        ThreadUtils.ensureNonUiThread();
        if (!NetworkChecker.isCachedConnected()) {
            // When offline, the method returns false without touching the stored timestamp, so the
            // next call tries again.
            return false;
        }
        final long now = System.currentTimeMillis();
        final long lastRefresh = prefStore.getLong("key.prog.Server_Side_App_Configuration.TimeStamp", 0L);
        // Skips the fetch unless force is set or 24 hours (86,400,000 ms) have passed since the
        // stored time. For example, a refresh at 10:00 throttles calls until 10:00 the next day.
        // When the stored time is not earlier than now, for instance after the clock moved back,
        // the lastRefresh < now test fails and no throttle applies.
        if (!force && lastRefresh < now && now < lastRefresh + (1000L * 60L * 60L * 24L)) {
            return false;
        }
        AccountManager2 manager = ServiceLocator.getAccountManager();
        // A missing account manager is treated like a logged-out user.
        LoginEntry loginEntry = manager == null ? null : manager.getLoginEntry();
        // Without a valid login the method returns false and leaves the timestamp alone, so the
        // fetch is retried on the next call.
        if (loginEntry != null && loginEntry.isValid()) {
            String serverSideAppConfigJson;
            boolean failedToRetrieve = false;
            try {
                // Any Throwable from the fetch, not just I/O errors, counts as a failed retrieval.
                serverSideAppConfigJson = LoginAnalytics.fetchFunctionConfig(loginEntry);
            } catch (Throwable e) {
                Logger.infoWithThrowable("failed to update server side app config", e);
                serverSideAppConfigJson = "";
                failedToRetrieve = true;
            }
            // A null response is normalized to "". It is then stored as a successful but empty
            // config.
            if (TextUtils.isEmpty(serverSideAppConfigJson)) {
                serverSideAppConfigJson = "";
            }

            if (failedToRetrieve) {
                // allow the next attempt within two hours instead of a full day
                long nextTryTime = Math.max(now - (1000L * 60L * 60L * 22L), lastRefresh + (1000L * 60L * 60L * 2L));
                prefStore.putLong("key.prog.Server_Side_App_Configuration.TimeStamp", nextTryTime);
                return false;
            }

            // The cache, the stored copy and the timestamp are updated before the config is
            // applied, so even an empty response counts as success and blocks refetching for 24
            // hours. Parsing "" throws JSONException, which the catch below logs.
            serverSideAppConfig = serverSideAppConfigJson;
            prefStore.putSerializable("key.prog.Server_Side_App_Configuration", (Serializable) serverSideAppConfigJson);
            prefStore.putLong("key.prog.Server_Side_App_Configuration.TimeStamp", now);

            try {
                JSONObject serverSideApp = new JSONObject(serverSideAppConfigJson);
                // The global config and this object are both passed in, so the applier can write
                // settings back through this class.
                ServerConfigApplier.applyConfList(ServiceLocator.getGlobalConfig(), this, serverSideApp);
            } catch (Throwable t) {
                Logger.infoWithThrowable("Try to refresh sub config list error.", t);
            }
            // True means the config was fetched and stored, even when applying it failed.
            return true;
        }
        return false;
    }

    /**
     * Works like refreshServerSideAppConfig but with separate stored keys and timestamp. The
     * result is not kept in serverSideAppConfig, so getServerSideAppConfig never returns these
     * settings. Apply failures are logged as errors, not info.
     */
    public boolean refreshServerSideUserSettingsConfig(boolean force) {
        ThreadUtils.ensureNonUiThread();
        if (!NetworkChecker.isCachedConnected()) {
            return false;
        }
        final long now = System.currentTimeMillis();
        final long lastRefresh = prefStore.getLong("key.prog.Server_Side_user_settings_Configuration.TimeStamp", 0L);
        // Same 24-hour window and clock-skew behaviour as the app-config throttle, tracked by the
        // user-settings timestamp.
        if (!force && lastRefresh < now && now < lastRefresh + (1000L * 60L * 60L * 24L)) {
            return false;
        }
        AccountManager2 manager = ServiceLocator.getAccountManager();
        LoginEntry loginEntry = manager == null ? null : manager.getLoginEntry();
        if (loginEntry != null && loginEntry.isValid()) {
            String serverSideAppConfigJson;
            boolean failedToRetrieve = false;
            try {
                serverSideAppConfigJson = UserApi.getSettings(loginEntry);
            } catch (Throwable e) {
                Logger.infoWithThrowable("failed to update server side user settings config", e);
                serverSideAppConfigJson = "";
                failedToRetrieve = true;
            }
            if (TextUtils.isEmpty(serverSideAppConfigJson)) {
                serverSideAppConfigJson = "";
            }

            if (failedToRetrieve) {
                // allow the next attempt within two hours instead of a full day
                long nextTryTime = Math.max(now - (1000L * 60L * 60L * 22L), lastRefresh + (1000L * 60L * 60L * 2L));
                prefStore.putLong("key.prog.Server_Side_user_settings_Configuration.TimeStamp", nextTryTime);
                return false;
            }

            // No in-memory copy is kept. Only the store and the timestamp are updated before the
            // switches are applied.
            prefStore.putSerializable("key.prog.Server_Side_user_settings_Configuration", (Serializable) serverSideAppConfigJson);
            prefStore.putLong("key.prog.Server_Side_user_settings_Configuration.TimeStamp", now);

            try {
                JSONObject serverSideApp = new JSONObject(serverSideAppConfigJson);
                ServerConfigApplier.applySwitches(this, serverSideApp);
            } catch (Throwable t) {
                Logger.errorWithThrowable("failed to refresh server side user settings config", t);
            }
            return true;
        }
        return false;
    }

    public Boolean isHasNewStickerPkg() {
        if (stickerStoreHasNewPkg == null) {
            // Defaults to false. Like the tip flags below, this getter returns a boxed Boolean.
            stickerStoreHasNewPkg = prefStore.getBoolean("key.prog.sticker-store.has.new.pkg", false);
        }
        return stickerStoreHasNewPkg;
    }

    public void setHasNewStickerPkg(boolean hasNew) {
        stickerStoreHasNewPkg = hasNew;
        prefStore.putBoolean("key.prog.sticker-store.has.new.pkg", hasNew);
    }

    public FunctionConfigEntry getServerSubConfig(String configName) {
        // One entry per config name. Null is returned when nothing is stored or the stored object
        // is not a FunctionConfigEntry.
        Externalizable entry = prefStore.getExternalizable("key.prog.Server_sub_config_prefix-" + configName, (Externalizable) null);
        if (entry instanceof FunctionConfigEntry) {
            return (FunctionConfigEntry) entry;
        }
        return null;
    }

    public boolean updateServerSubConfig(FunctionConfigEntry subConfig) {
        // Null configs and configs with an empty name are rejected with false. The key comes from
        // subConfig.name, so getServerSubConfig with that name reads the entry back.
        if (subConfig == null || TextUtils.isEmpty(subConfig.name)) {
            return false;
        }
        Logger.info("update server sub config for "+subConfig.name);
        return prefStore.putExternalizable("key.prog.Server_sub_config_prefix-" + subConfig.name, subConfig);
    }

    public boolean removeServerSubConfig(String configName) {
        // An empty name returns false without touching the store.
        if(TextUtils.isEmpty(configName)) {
            return false;
        }
        return prefStore.remove("key.prog.Server_sub_config_prefix-" + configName);
    }

    public Boolean isShowGiffyTips() {
        if (showGiffyTips == null) {
            showGiffyTips = prefStore.getBoolean("key.prog.sticker-store.show_giffy_tips", false);
        }
        return showGiffyTips;
    }

    public void setShowGiffyTips(boolean show) {
        showGiffyTips = show;
        prefStore.putBoolean("key.prog.sticker-store.show_giffy_tips", show);
    }

    public Boolean isJudgeShowGiffyTips() {
        if (judgeShowGiffyTips == null) {
            judgeShowGiffyTips = prefStore.getBoolean("key.prog.sticker-store.judge.show_giffy_tips", false);
        }
        return judgeShowGiffyTips;
    }

    public void setJudgeShowGiffyTips(boolean show) {
        judgeShowGiffyTips = show;
        prefStore.putBoolean("key.prog.sticker-store.judge.show_giffy_tips", show);
    }

    public Boolean isShowShopTips() {
        if (showShopTips == null) {
            showShopTips = prefStore.getBoolean("key.prog.sticker-store.show_shop_tips", false);
        }
        return showShopTips;
    }

    public void setShowShopTips(boolean show) {
        showShopTips = show;
        prefStore.putBoolean("key.prog.sticker-store.show_shop_tips", show);
    }

    public Boolean isJudgeShowShopTips() {
        if (judgeShowShopTips == null) {
            judgeShowShopTips = prefStore.getBoolean("key.prog.sticker-store.judge.show_shop_tips", false);
        }
        return judgeShowShopTips;
    }

    public void setJudgeShowShopTips(boolean show) {
        judgeShowShopTips = show;
        prefStore.putBoolean("key.prog.sticker-store.judge.show_shop_tips", show);
    }

    public ContactCardEntry getMainContactCard(String appName) {
        // Looked up by appName, while setMainContactCard keys by entry.cardName, so this returns
        // the card whose cardName equals appName.
        Externalizable entry = prefStore.getExternalizable("key.prog.main_contact_card_prefix-" + appName, (Externalizable) null);
        if (entry instanceof ContactCardEntry) {
            return (ContactCardEntry) entry;
        }
        return null;
    }

    public boolean setMainContactCard(ContactCardEntry entry) {
        // A null entry returns false and writes nothing.
        if(entry == null){
            return false;
        }
        return prefStore.putExternalizable("key.prog.main_contact_card_prefix-" + entry.cardName, entry);
    }

    public ContactCardListEntry getMainContactCardList() {
        // The whole list lives under one fixed key. Any non-ContactCardListEntry object reads as
        // null.
        Externalizable entry = prefStore.getExternalizable("key.prog.main_contact_card_entry_list", (Externalizable) null);
        if (entry instanceof ContactCardListEntry) {
            return (ContactCardListEntry) entry;
        }
        return null;
    }

    public boolean setMainContactCardList(ContactCardListEntry entryList) {
        // The list is passed straight to the store without a null check, unlike
        // setMainContactCard.
        return prefStore.putExternalizable("key.prog.main_contact_card_entry_list", entryList);
    }

    public boolean isShowMainContactProgress() {
        if (showMainContactProgress == null) {
            // The app version code is appended to the key, so each version keeps its own flag. For
            // example, version code 57 reads "key.prog.show_main_contact_progress57", and after an
            // upgrade the new key starts at the default of true.
            showMainContactProgress = prefStore.getBoolean("key.prog.show_main_contact_progress" + AppInfo.getVersionCode(), true);
        }
        return showMainContactProgress;
    }

    public String getCheckEnchantmentSigninAlarmId() {
        if (checkEnchantmentSigninAlarmId == null) {
            checkEnchantmentSigninAlarmId = prefStore.getString("key.prog.check_enchantment_signin_alarm_ID", "");
        }
        // Logs the value on every call, including calls served from the cache.
        Logger.info("Enchantment: getCheckEnchantmentSigninAlarmID: " + checkEnchantmentSigninAlarmId);
        return checkEnchantmentSigninAlarmId;
    }

    public boolean setCheckEnchantmentSigninAlarmId(String alarmId) {
        checkEnchantmentSigninAlarmId = alarmId;
        Logger.info("Enchantment: set mCheckEnchantmentSigninAlarmID: " + alarmId);
        return prefStore.putString("key.prog.check_enchantment_signin_alarm_ID", alarmId);
    }

    public boolean isChatfunEnchantmentSignin() {
        if (chatfunEnchantmentSignin == null) {
            // Defaults to true, and the getter logs its result on each call.
            chatfunEnchantmentSignin = prefStore.getBoolean("key.prog.chatfun_enchantment_signin", true);
        }
        Logger.info("Enchantment: get mChatfunEnchantmentSignin: " + chatfunEnchantmentSignin);
        return chatfunEnchantmentSignin;
    }

    public boolean setNewUserLoginTime(long time) {
        newUserLoginTime = time;
        return prefStore.putLong("key.prog.new_user_login_time", time);
    }

    public int getVideoAutoDownloadType() {
        if (videoAutoDownloadType == null) {
            // Defaults to 3 when no type has been stored.
            videoAutoDownloadType = prefStore.getInt("key.prog.video_auto_download_type", 3);
        }
        return videoAutoDownloadType;
    }

    public boolean setVideoAutoDownloadType(int type) {
        videoAutoDownloadType = type;
        return prefStore.putInt("key.prog.video_auto_download_type", type);
    }

    public void setExtraValue(int value) {
        this.extraValue = value;
    }

    public Integer getExtraValue() {
        return this.extraValue;
    }

    public RateEntry getRateEntry() {
        Externalizable entry = prefStore.getExternalizable("key.prog.rate_entry", (Externalizable) null);
        // Cast without an instanceof check, unlike the sub-config and contact-card getters. Any
        // stored object is treated as a RateEntry.
        if (entry != null) {
            return (RateEntry) entry;
        }
        // The first call with nothing stored creates a default RateEntry and persists it. Later
        // calls then read that stored entry back instead of creating new ones.
        RateEntry rateEntry = new RateEntry();
        prefStore.putExternalizable("key.prog.rate_entry", rateEntry);
        return rateEntry;
    }

    public boolean setRateEntry(RateEntry entry) {
        return prefStore.putExternalizable("key.prog.rate_entry", entry);
    }

    public long getLastRateTime() {
        // No cache: read from the store on every call, with 0 when never set.
        return prefStore.getLong("key.prog.last_rate_time", 0L);
    }

    public boolean setLastRateTime(long time) {
        return prefStore.putLong("key.prog.last_rate_time", time);
    }

    public boolean setPingPongPassTutorial(boolean setTrue) {
        pingPongPassTutorial = setTrue;
        return prefStore.putBoolean("key.prog.ping_pong_pass_tutorial", setTrue);
    }

    public String getServerConfigRule(String policy) {
        // Empty string when no rule is stored for the policy.
        return prefStore.getString("key.prog.Server_config_rule_prefix-" + policy, "");
    }

    public boolean setServerConfigRule(String policy, String rule) {
        if (TextUtils.isEmpty(policy))
            return false;
        // The old rule is read before the write, so the comparison below sees the previous value
        // rather than the one being stored.
        String lastRule = getServerConfigRule(policy);
        boolean result = prefStore.putString("key.prog.Server_config_rule_prefix-" + policy, rule);
        // The broadcast is sent only when the write succeeded and the value changed. For example,
        // changing from an absent rule (read as "") to "on" broadcasts the policy name and "on",
        // while writing "on" again sends nothing. TextUtils.equals treats null and "" as
        // different.
        if (result && !TextUtils.equals(lastRule, rule)) {
            Intent intent = new Intent("dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
            intent.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME", policy);
            intent.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_VALUE", rule);
            Broadcasts.send(intent);
        }
        return result;
    }
    
    public boolean removeServerConfigRule(String policy) {
        if (TextUtils.isEmpty(policy))
            return false;
        // Presence and old value are captured before the removal, since both are gone afterwards.
        boolean hasKey = prefStore.contains("key.prog.Server_config_rule_prefix-" + policy);
        String lastRule = prefStore.getString("key.prog.Server_config_rule_prefix-" + policy, "");
        boolean result = prefStore.remove("key.prog.Server_config_rule_prefix-" + policy);
        // Removing a policy that was never stored sends no broadcast, even if remove returns true.
        // The intent carries the rule that was removed.
        if (hasKey && result) {
            Intent intent = new Intent("dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
            intent.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME", policy);
            intent.putExtra("dalveno.key.EXTRAS_KEY_CONFIG_VALUE", lastRule);
            Broadcasts.send(intent);
        }
        return result;
    }

    public boolean setRelationFof(RelationEntry relationEntry){
        return prefStore.putExternalizable("key.prog.relation_fof", relationEntry);
    }

    public RelationEntry getRelationFof(){
        // Cast without a type check. Null is returned when nothing is stored.
        Externalizable relationEntry = prefStore.getExternalizable("key.prog.relation_fof", (Externalizable)null);
        if(relationEntry != null){
            return (RelationEntry)relationEntry;
        }
        return null;
    }

    public boolean setRelationAlarmUid(String uid){
        return prefStore.putString("key.prog.relation_alarm_uid", uid);
    }

    public String getRelationAlarmUid(){
        // Defaults to null, unlike most string getters in this class, which default to "".
        return prefStore.getString("key.prog.relation_alarm_uid", (String)null);
    }

    public boolean isLastStartEnable() {
        if (lastStartEnable == null) {
            lastStartEnable = prefStore.getBoolean("key.bool_last_start_enable", true);
        }
        return lastStartEnable;
    }

    public boolean setLastStartEnable(boolean enabled) {
        lastStartEnable = enabled;
        return prefStore.putBoolean("key.bool_last_start_enable", enabled);
    }

    public boolean isTimezoneEnable() {
        if (timezoneEnable == null) {
            timezoneEnable = prefStore.getBoolean("key.bool_timezone_enable", true);
        }
        return timezoneEnable;
    }

    public boolean setTimezoneEnable(boolean enabled) {
        timezoneEnable = enabled;
        return prefStore.putBoolean("key.bool_timezone_enable", enabled);
    }

    public boolean isBlockAddMeFriendInGroup() {
        if (blockAddMeFriendInGroup == null) {
            blockAddMeFriendInGroup = prefStore.getBoolean("key.bool_block_add_me_friend_in_group", false);
        }
        return blockAddMeFriendInGroup;
    }

    public boolean setBlockAddMeFriendInGroup(boolean block){
        blockAddMeFriendInGroup = block;
        return prefStore.putBoolean("key.bool_block_add_me_friend_in_group", block);
    }

    public String getLastSyncCommentNameVersionName(){
        // Returns "" until updateLastSyncCommentNameVersionName has run once.
        return prefStore.getString("key.long_last_sync_comment_name_version_name", "");
    }

    public boolean updateLastSyncCommentNameVersionName(){
        // Stores whatever version name AppInfo reports at call time. Callers can compare it with
        // the getter to see whether a sync already ran for this version.
        return prefStore.putString("key.long_last_sync_comment_name_version_name", AppInfo.getVersionName());
    }

    public void setHasEverShowEvbenexTeam(boolean hasShow) {
        // Only a writer exists in this class. The cached field and key are set but not read here.
        hasEverShowEvbenexTeam = hasShow;
        prefStore.putBoolean("key.has.ever.show-evbenex-team", hasShow);
    }

    public boolean isShowInviteFriends() {
        if(showInviteFriends == null){
            // Defaults to true, so the invite entry shows until false is stored.
            showInviteFriends = prefStore.getBoolean("key.main.contact.show_invite_friends", true);
        }
        return showInviteFriends;
    }

    public boolean isDuobaoEverEnter() {
        // The "ever enter" flags start false. The mark methods only ever set them to true, and no
        // method in this class sets them back to false.
        if (duobaoEverEnter == null)
            duobaoEverEnter = prefStore.getBoolean("key.duobao.ever_enter", false);
        return duobaoEverEnter.booleanValue();
    }

    public boolean markDuobaoEverEnter() {
        // The cache is set before the write, so a failed write still reads as entered until a new
        // instance is created.
        duobaoEverEnter = true;
        return prefStore.putBoolean("key.duobao.ever_enter", true);
    }

    public boolean isDreameEverEnter() {
        if (dreameEverEnter == null)
            dreameEverEnter = prefStore.getBoolean("key.dreame.ever_enter", false);
        return dreameEverEnter;
    }

    public boolean markDreameEverEnter() {
        dreameEverEnter = true;
        return prefStore.putBoolean("key.dreame.ever_enter", true);
    }

    public long getDuobaoLastCheckTime() {
        if (duobaoLastCheckTime == null)
            duobaoLastCheckTime = prefStore.getLong("key.duobao.last_check_time", 0L);
        return duobaoLastCheckTime.longValue();
    }

    public boolean setDuobaoLastCheckTime(long time) {
        duobaoLastCheckTime = time;
        return prefStore.putLong("key.duobao.last_check_time", time);
    }

    public boolean isDuobaoAcceptService() {
        if (duobaoAcceptService == null)
            duobaoAcceptService = prefStore.getBoolean("key.duobao.accept_service", false);
        // This stays false until acceptDuobaoService stores true. The class offers no way to
        // revoke it.
        return duobaoAcceptService.booleanValue();
    }

    public boolean acceptDuobaoService() {
        duobaoAcceptService = true;
        return prefStore.putBoolean("key.duobao.accept_service", true);
    }

    public boolean setUserFirstLoginCheckTime(long time) {
        userFirstLoginCheckTime = time;
        return prefStore.putLong("key.user.first_login_check_time", time);
    }

    public boolean hasUserFirstLoginTimeFlag() {
        if (hasUserFirstLoginTimeFlag == null)
            hasUserFirstLoginTimeFlag = prefStore.getBoolean("key.has.user.first.login.time.flag", false);
        return hasUserFirstLoginTimeFlag.booleanValue();
    }

    public boolean markUserFirstLoginTimeFlag() {
        hasUserFirstLoginTimeFlag = true;
        return prefStore.putBoolean("key.has.user.first.login.time.flag", true);
    }

    public int getEnterFunctionFlag(){
        if(enterFunctionFlag == null){
            // Defaults to 0 when nothing has been stored.
            enterFunctionFlag = prefStore.getInt("key.enter_function_flag", 0);
        }
        return enterFunctionFlag;
    }

    public boolean setEnterFunctionFlag(int enterFunctionFlag){
        this.enterFunctionFlag = enterFunctionFlag;
        return prefStore.putInt("key.enter_function_flag", this.enterFunctionFlag);
    }

    public boolean isNeedShowRecommendPageForNewUser() {
        if (needShowRecommendPageForNewUser == null)
            needShowRecommendPageForNewUser = prefStore.getBoolean("key.need.show.recommend-page.for.newuser", false);
        return needShowRecommendPageForNewUser.booleanValue();
    }

    public boolean setNeedShowRecommendPageForNewUser(boolean val) {
        needShowRecommendPageForNewUser = val;
        return prefStore.putBoolean("key.need.show.recommend-page.for.newuser", val);
    }

    public boolean isNeedShowRecommendPageForLoginUser() {
        if (needShowRecommendPageForLoginUser == null)
            needShowRecommendPageForLoginUser = prefStore.getBoolean("key.need.show.recommend-page.for.loginuser", false);
        return needShowRecommendPageForLoginUser.booleanValue();
    }

    public boolean setNeedShowRecommendPageForLoginUser(boolean val) {
        needShowRecommendPageForLoginUser = val;
        return prefStore.putBoolean("key.need.show.recommend-page.for.loginuser", val);
    }

    public boolean isNeedShowRecommendPageForLoginUserFlag() {
        if (needShowRecommendPageForLoginUserFlag == null)
            needShowRecommendPageForLoginUserFlag = prefStore.getBoolean("key.need.show.recommend-page.for.loginuser.flag", false);
        return needShowRecommendPageForLoginUserFlag.booleanValue();
    }

    public boolean setNeedShowRecommendPageForLoginUserFlag(boolean flag) {
        needShowRecommendPageForLoginUserFlag = flag;
        return prefStore.putBoolean("key.need.show.recommend-page.for.loginuser.flag", flag);
    }

    public boolean setRemoveStrangerSocialAfterReg(boolean remove) {
        removeStrangerSocialAfterReg = remove;
        // Uses the removeStrangerSocialKey field as its key. No getter in this class reads it.
        return prefStore.putBoolean(removeStrangerSocialKey, remove);
    }

    public String getFriendGuessUserKey(){
        if(friendGuessUserKey == null){
            // Defaults to "" when no key was saved.
            friendGuessUserKey = prefStore.getString("key.friend.guess.user_key", "");
        }
        return friendGuessUserKey;
    }

    public boolean setFriendGuessUserKey(String userKey){
        friendGuessUserKey = userKey;
        return prefStore.putString("key.friend.guess.user_key", friendGuessUserKey);
    }

    public boolean isKeyboardEnterSendMessageEnabled() {
        if (keyboardEnterSendMessageEnabled == null)
            keyboardEnterSendMessageEnabled = prefStore.getBoolean("key.keyboard.enter.send.message_enabled", false);
        return keyboardEnterSendMessageEnabled;
    }

    public boolean setKeyboardEnterSendMessageEnabled(boolean enabled) {
        keyboardEnterSendMessageEnabled = enabled;
        return prefStore.putBoolean("key.keyboard.enter.send.message_enabled", keyboardEnterSendMessageEnabled);
    }

    public boolean isTbhEverEnter() {
        if (tbhEverEnter == null)
            tbhEverEnter = prefStore.getBoolean("key.tbh.ever_enter", false);
        return tbhEverEnter.booleanValue();
    }

    public boolean markTbhEverEnter() {
        tbhEverEnter = true;
        return prefStore.putBoolean("key.tbh.ever_enter", true);
    }

    public boolean isWalletSignUpEverEnter() {
        if (walletSignUpEverEnter == null)
            walletSignUpEverEnter = prefStore.getBoolean("key.wallet.sign.up.ever_enter", false);
        return walletSignUpEverEnter.booleanValue();
    }

    public boolean markWalletSignUpEverEnter() {
        walletSignUpEverEnter = true;
        return prefStore.putBoolean("key.wallet.sign.up.ever_enter", true);
    }

    public long getYeeNotificationPermissionReport() {
        if (yeeNotificationPermissionReport == null) {
            // Defaults to -1 when nothing has been reported.
            yeeNotificationPermissionReport = prefStore.getLong("key.yee.notification.permission_report", -1L);
        }
        return yeeNotificationPermissionReport;
    }

    public boolean setYeeNotificationPermissionReport(long time) {
        yeeNotificationPermissionReport = time;
        return prefStore.putLong("key.yee.notification.permission_report", yeeNotificationPermissionReport);
    }

    public boolean setWebCookieUser(String userId) {
        // No cache: written and read straight from the store, and the getter returns "" when
        // unset.
        return prefStore.putString("key.user.web.cookie.user", userId);
    }

    public String getWebCookieUser() {
        return prefStore.getString("key.user.web.cookie.user", "");
    }

    public boolean isConversationWithdrawOneMessage() {
        if (conversationWithdrawOneMessage == null) {
            // Both withdraw options below default to true.
            conversationWithdrawOneMessage = prefStore.getBoolean("key.prog.conversation.conversation_withdraw_one_message", true);
        }
        return conversationWithdrawOneMessage;
    }

    public void setConversationWithdrawOneMessage(boolean withdraw) {
        conversationWithdrawOneMessage = withdraw;
        prefStore.putBoolean("key.prog.conversation.conversation_withdraw_one_message", withdraw);
    }

    public boolean isConversationWithdrawRecentMessage() {
        if (conversationWithdrawRecentMessage == null) {
            conversationWithdrawRecentMessage = prefStore.getBoolean("key.prog.conversation.conversation_withdraw_recent_message", true);
        }
        return conversationWithdrawRecentMessage;
    }

    public void setConversationWithdrawRecentMessage(boolean withdraw) {
        conversationWithdrawRecentMessage = withdraw;
        prefStore.putBoolean("key.prog.conversation.conversation_withdraw_recent_message", withdraw);
    }

    public boolean setGroupPopUpIconConfig(GroupPopUpIconConfigsEntry entry) {
        return prefStore.putExternalizable("key.group.popup.icon.config", entry);
    }

    public GroupPopUpIconConfigsEntry getGroupPopUpIconConfig() {
        // Cast without a type check. Null is returned when nothing is stored.
        return (GroupPopUpIconConfigsEntry) prefStore.getExternalizable("key.group.popup.icon.config", (Externalizable) null);
    }

    public boolean isGroupDiscoveryIconConfig() {
        if (groupDiscoveryIconConfig == null) {
            groupDiscoveryIconConfig = prefStore.getBoolean("key.group.discovery.icon.config", false);
        }
        return groupDiscoveryIconConfig;
    }
    public boolean markGroupDiscoveryIconConfig() {
        // A one-way flag: nothing in this class resets it to false.
        groupDiscoveryIconConfig = true;
        return prefStore.putBoolean("key.group.discovery.icon.config", groupDiscoveryIconConfig);
    }

    public boolean setInstantGroupWaitingRoomInfo(InstantGroupEntry entry) {
        return prefStore.putExternalizable("key.instant.group.waiting.room.info", entry);
    }

    public InstantGroupEntry getInstantGroupWaitingRoomInfo() {
        // Cast without a type check. Null is returned when no waiting-room info is stored.
        return (InstantGroupEntry) prefStore.getExternalizable("key.instant.group.waiting.room.info", (Externalizable) null);
    }

    public void setMainTabOrderString(String order) {
        // Null or empty orders are ignored, so this method cannot clear the saved order. The
        // getter returns "" only when nothing was ever stored.
        if (!TextUtils.isEmpty(order)) {
            prefStore.putString("key.main.tab.order.string", order);
        }
    }

    public String getMainTabOrderString() {
        return prefStore.getString("key.main.tab.order.string", "");
    }

    public void setMainCurrentTabOrderString(String order) {
        // Same rule as setMainTabOrderString: an empty value leaves the previous current order in
        // place.
        if (!TextUtils.isEmpty(order)) {
            prefStore.putString("key.main.current.tab.order.string", order);
        }
    }

    public String getMainCurrentTabOrderString() {
        return prefStore.getString("key.main.current.tab.order.string", "");
    }

    public void setGooglePlayServicesVersionFinished(boolean finished) {
        googlePlayServicesVersionFinished = finished;
        // The store is written from the freshly cached field, so the two always hold the same
        // value after this call.
        prefStore.putBoolean("key.statistic.google.play.services.version.finished", googlePlayServicesVersionFinished);
    }

    public boolean isGooglePlayServicesVersionFinished() {
        if (googlePlayServicesVersionFinished == null) {
            googlePlayServicesVersionFinished = prefStore.getBoolean("key.statistic.google.play.services.version.finished", false);
        }
        return googlePlayServicesVersionFinished;
    }

    public void setMessageCustomRingtone(String ringtone) {
        // Empty values are ignored. Clearing goes through clearMessageCustomRingtone or
        // resetNotificationSettings, which both remove this key.
        if (!TextUtils.isEmpty(ringtone)) {
            prefStore.putString("key.message.custom.ringtone", ringtone);
        }
    }

    public String getMessageCustomRingtone() {
        return prefStore.getString("key.message.custom.ringtone", "");
    }

    public void clearMessageCustomRingtone() {
        prefStore.remove("key.message.custom.ringtone");
    }

    public void setGroupCustomRingtone(String ringtone) {
        // Empty values are ignored. Clear the group ringtone with clearGroupCustomRingtone or
        // resetNotificationSettings.
        if (!TextUtils.isEmpty(ringtone)) {
            prefStore.putString("key.group.custom.ringtone", ringtone);
        }
    }

    public String getGroupCustomRingtone() {
        return prefStore.getString("key.group.custom.ringtone", "");
    }

    public void clearGroupCustomRingtone() {
        prefStore.remove("key.group.custom.ringtone");
    }

    public void setMessageChannelPriority(boolean isMessageChannelPriority) {
        messageChannelPriority = isMessageChannelPriority;
        prefStore.putBoolean("key.message.channel.priority", messageChannelPriority);
    }

    public boolean isMessageChannelPriority() {
        if (messageChannelPriority == null) {
            // Both channel priority flags default to true when never set.
            messageChannelPriority = prefStore.getBoolean("key.message.channel.priority", true);
        }
        return messageChannelPriority;
    }

    public void setGroupChannelPriority(boolean isGroupChannelPriority) {
        groupChannelPriority = isGroupChannelPriority;
        prefStore.putBoolean("key.group.channel.priority", groupChannelPriority);
    }

    public boolean isGroupChannelPriority() {
        if (groupChannelPriority == null) {
            groupChannelPriority = prefStore.getBoolean("key.group.channel.priority", true);
        }
        return groupChannelPriority;
    }
}
