/*
 * Builds Firebase Dynamic Links for sharing invites, and handles dynamic links that open the app
 * by routing each one on its action query parameter. Incoming links are read through
 * FirebaseDynamicLinks from the activity's intent and tagged with an isGotLogin flag. They are
 * then either stored in the global config by saveDynamicLink for a later fetchDynamicLink, or
 * handled at once. Share-invite links are answered automatically when the user's hid is in toid
 * and the sender is not yet a contact; otherwise the sender's profile opens. friendguess links
 * open an in-app web page, yeeInviteLik links go to the wallet manager, and other actions are
 * dispatched as in-app UI routes. Config and network work runs on worker threads, and UI work is
 * posted to the main thread after rechecking that the activity is alive.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLinkHelper {
    /**
     * Internal hand-off from resolveDynamicLink to fetchDynamicLink; the string it receives
     * already carries the isGotLogin flag appended by appendLoginFlag.
     */
    interface LinkCallback{
        void onLinkResolved(String link);
    }
    /**
     * Receives the link to share; from shareInviteLink it is called at most once, and only while
     * the activity is alive.
     */
    public interface ShareCallback {
        void onShareLink(String link);
    }
    /**
     * Told on the main thread, with the inviter's id, after an invite link has been answered
     * successfully.
     */
    public interface LinkListener{
        void onLinkReady(String from);
    }

    /**
     * Returns without calling back when params or callback is null. The server-side invite record
     * is sent only for the shareInviteLink action with a sender and at least one recipient; it
     * runs on its own thread, so the callback below does not wait for it.
     */
    public static void shareInviteLink(Activity activity, InviteLinkParams params, ShareCallback callback){
        if (params == null || callback == null) {
            return;
        }
        if ("shareInviteLink".equals(params.action) && !TextUtils.isEmpty(params.fromId) && params.toIds != null && params.toIds.length > 0) {
            sendInviteRecord(params.fromId, params.toIds);
        }
        notifyDefaultLink(activity, buildShortLink(buildInviteQuery(params), params), callback);
    }

    /**
     * Hands the callback a fixed link read from string resources; if the activity is no longer
     * alive the callback is never invoked, so callers must not depend on it firing.
     */
    private static void notifyDefaultLink(Activity activity, String shotLink, ShareCallback callback){
        if(!ActivityState.isActivityAlive(activity)){
            return;
        }
        String defaultLink = activity.getString(R.string.ayz);
        callback.onShareLink(defaultLink);
        Logger.info("[LINK] not support GooglePlay Services, default Link:" + defaultLink);
    }

    /**
     * Yields an empty string when the action is empty and "?action=X" for any other non-invite
     * action; for shareInviteLink it adds each non-empty field. Example: fromId u1, toIds [u2,u3]
     * and position home give ?action=shareInviteLink&fromid=u1&toid=u2u3&position=home.
     */
    private static String buildInviteQuery(InviteLinkParams params) {
        StringBuilder query = new StringBuilder();
        // The SMS invite fills accountId, phoneNumbers and inviteTag instead.
        String fromId = !TextUtils.isEmpty(params.fromId) ? params.fromId : params.accountId;
        String[] toIds = params.toIds != null ? params.toIds : params.phoneNumbers;
        String position = !TextUtils.isEmpty(params.position) ? params.position : params.inviteTag;

        if ("shareInviteLink".equals(params.action)) {
            query.append("?");
            query.append("action");
            query.append("=");
            query.append("shareInviteLink");

            if (!TextUtils.isEmpty(fromId)) {
                query.append("&");
                query.append("fromid");
                query.append("=");
                query.append(fromId);
            }

            if (toIds != null && toIds.length > 0) {
                query.append("&");
                query.append("toid");
                query.append("=");
                // Ids are joined with no separator; handleShareInvite looks for its own hid inside
                // this joined string and hashes it as is, and sendInviteRecord hashes the same
                // joined form, so both sides must stay in step.
                for (String tid : toIds) {
                    query.append(tid);
                }
            }

            if (!TextUtils.isEmpty(position)) {
                query.append("&");
                query.append("position");
                query.append("=");
                query.append(position);
            }

            // The key is spelled shareID with capitals; handleShareInvite reads the same spelling.
            if (!TextUtils.isEmpty(params.shareId)) {
                query.append("&");
                query.append("shareID");
                query.append("=");
                query.append(params.shareId);
            }
        } else {
            if (!TextUtils.isEmpty(params.action)) {
                query.append("?");
                query.append("action");
                query.append("=");
                query.append(params.action);
            }
        }

        return query.toString();
    }

    // returns the long dynamic link, or an empty string
    private static String buildShortLink(String query, InviteLinkParams params){
        DynamicLink.Builder builder = buildDynamicLinkBuilder(query, params);

        // buildDynamicLink assembles the long link locally from the builder's parameters, without
        // a network request.
        Uri dynamicLinkUri = builder.buildDynamicLink().getUri();
        if(dynamicLinkUri!=null) {
            Logger.info("[LINK] LongLink:" + dynamicLinkUri.toString());
            return dynamicLinkUri.toString();
        }
        return "";
    }

    /**
     * The query string is appended to a fixed host to form the deep link carried inside the
     * dynamic link, so "?action=x" ends up as that host followed by "/?action=x". The platform
     * parameters send devices without the app to the store pages, and on Android, installs older
     * than version 8301 are sent to the Play Store fallback.
     */
    private static DynamicLink.Builder buildDynamicLinkBuilder(String shareUrl, InviteLinkParams params){
        final String AppStoreId = "000000000";
        final String IosBundleId = "com.example.videoapp";
        final String Package_Name = "com.example.videoapp";
        String long_url = "https://www.linkhost.example/".concat(shareUrl);


        Uri googlePlayUri = Uri.parse("https://play.google.com/store/apps/details?id=".concat(Package_Name));
        Uri appStoreIdUri = Uri.parse("https://itunes.apple.com/cn/app/sample-app/id".concat(AppStoreId).concat("?mt=8"));
        Uri baseLink = Uri.parse(long_url);
        String Domain_prefix = "dynamiclinks.example";
        String Domain_prefix_preview = "";

        DynamicLink.AndroidParameters.Builder aDB = new DynamicLink.AndroidParameters.Builder(Package_Name)
                                    .setFallbackUrl(googlePlayUri)
                                    .setMinimumVersion(8301);

        DynamicLink.IosParameters.Builder iDB = new DynamicLink.IosParameters.Builder(IosBundleId)
                .setAppStoreId(AppStoreId)
                .setFallbackUrl(appStoreIdUri).setMinimumVersion("")
                .setIpadFallbackUrl(appStoreIdUri);

        if (!TextUtils.isEmpty(Domain_prefix_preview)){
            iDB.setIpadBundleId(Domain_prefix_preview);
        }

        if(!TextUtils.isEmpty("firebasejump")){
            iDB.setCustomScheme("firebasejump");
        }


        // Campaign fields map as campaignName to source, campaignMedium to medium, campaignContent
        // to campaign, socialExtra1 to term and socialExtra2 to content; empty fields are left
        // unset.
        DynamicLink.GoogleAnalyticsParameters.Builder aSIB = new DynamicLink.GoogleAnalyticsParameters.Builder();
        if(!TextUtils.isEmpty(params.campaignName)){
            aSIB.setSource(params.campaignName);
        }
        if(!TextUtils.isEmpty(params.campaignMedium)){
            aSIB.setMedium(params.campaignMedium);
        }
        if(!TextUtils.isEmpty(params.campaignContent)){
            aSIB.setCampaign(params.campaignContent);
        }
        if(!TextUtils.isEmpty(params.socialExtra1)){
            aSIB.setTerm(params.socialExtra1);
        }
        if(!TextUtils.isEmpty(params.socialExtra2)){
            aSIB.setContent(params.socialExtra2);
        }

        // The iTunes Connect tokens come from iosBundleId (affiliate), iosAppStoreId (campaign)
        // and iosFallbackUrl (provider), each set only when non-empty.
        DynamicLink.ItunesConnectAnalyticsParameters.Builder aGB = new DynamicLink.ItunesConnectAnalyticsParameters.Builder();
        if(!TextUtils.isEmpty(params.iosBundleId)){
            aGB.setAffiliateToken(params.iosBundleId);
        }
        if(!TextUtils.isEmpty(params.iosAppStoreId)){
            aGB.setCampaignToken(params.iosAppStoreId);
        }
        if(!TextUtils.isEmpty(params.iosFallbackUrl)){
            aGB.setProviderToken(params.iosFallbackUrl);
        }

        // Title, description and image feed the link's social preview; socialImageUrl is parsed
        // exactly as given.
        DynamicLink.SocialMetaTagParameters.Builder aAB = new DynamicLink.SocialMetaTagParameters.Builder();
        if(!TextUtils.isEmpty(params.socialTitle)){
            aAB.setTitle(params.socialTitle);
        }
        if(!TextUtils.isEmpty(params.socialDescription)){
            aAB.setDescription(params.socialDescription);
        }
        if(!TextUtils.isEmpty(params.socialImageUrl)){
            aAB.setImageUrl(Uri.parse(params.socialImageUrl));
        }

        // All parameter groups are attached even when their builders were left with nothing set.
        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(baseLink).setDynamicLinkDomain(Domain_prefix)
                .setAndroidParameters(aDB.build())
                .setIosParameters(iDB.build())
                .setGoogleAnalyticsParameters(aSIB.build())
                .setItunesConnectAnalyticsParameters(aGB.build())
                .setSocialMetaTagParameters(aAB.build());

        return linkBuilder;
    }

    /**
     * Returns at once if the activity is gone. On a worker thread it prefers a link stored earlier
     * by saveDynamicLink and clears it so it is handled only once; with none stored it resolves
     * the activity's intent and handles that result instead.
     */
    public static void fetchDynamicLink(final Activity activity, final LinkListener listener){
        if(!ActivityState.isActivityAlive(activity)){
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                String dynamicLinkUriStr = "";

                ServerIndex ss = ServiceLocator.getGlobalConfig();
                if(ss!=null){
                    dynamicLinkUriStr = ss.getDynamicLink();
                    if(!TextUtils.isEmpty(dynamicLinkUriStr)) {
                        Logger.info("[LINK] get dynamic link from local:" + dynamicLinkUriStr);
                        // Clearing happens before handling, so an early return later in
                        // handleLinkAction drops the link rather than replaying it on the next
                        // fetch.
                        ss.setDynamicLink(null);
                    }
                }

                if(TextUtils.isEmpty(dynamicLinkUriStr)) {
                    resolveDynamicLink(activity, new LinkCallback() {
                        @Override
                        public void onLinkResolved(String link) {
                            if (!TextUtils.isEmpty(link)) {
                                handleLinkAction(activity, link, listener);
                            }
                        }
                    }, false);
                }else {
                    handleLinkAction(activity, dynamicLinkUriStr, listener);
                }

            }
        });
    }

    private static void handleLinkAction(final Activity activity,String dynamicLinkUriStr, final LinkListener listener) {
        if (TextUtils.isEmpty(dynamicLinkUriStr)) {
            return;
        }

        Uri dynamicLinkUri = Uri.parse(dynamicLinkUriStr);
        if (dynamicLinkUri == null) {
            return;
        }

        String action = dynamicLinkUri.getQueryParameter("action");
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("shareInviteLink".equals(action)) {
            handleShareInvite(activity, dynamicLinkUri, listener);
        }else if("friendguess".equals(action)) {
            handleFriendGuess(activity, dynamicLinkUri);
        }else if("yeeInviteLik".equals(action)){
            handleYeeInvite(activity, dynamicLinkUri);
        } else { // UI actions
            handleUiAction(activity, action);
        }
    }

    /**
     * Needs both the k and cc query parameters and a wallet manager; the full link is stored on
     * the manager before openWalletAfterCheck runs.
     */
    private static void handleYeeInvite(Activity activity, Uri dynamicLink){
        if (!ActivityState.isActivityAlive(activity)) {
            return;
        }

        if(dynamicLink == null){
            return;
        }

        String k = dynamicLink.getQueryParameter("k");
        String cc = dynamicLink.getQueryParameter("cc");

        if(TextUtils.isEmpty(k) || TextUtils.isEmpty(cc)){
            return;
        }


        final DonateConfig walletManager = ServiceLocator.getWalletManager();
        if (walletManager == null) {
            return;
        }
        walletManager.setUnlinkedInviteLink(dynamicLink.toString());
        walletManager.openWalletAfterCheck(null, activity, k, cc);
    }

    /**
     * Stores the extra value as the friend-guess user key, opens the whole incoming link in the
     * in-app web page and reports the open. When user settings are missing nothing happens at all,
     * not even the report.
     */
    private static void handleFriendGuess(final Activity activity, Uri dynamicLink){

        final String url = dynamicLink.toString();
        final String extra = dynamicLink.getQueryParameter("extra");
        final String isGotLogin = dynamicLink.getQueryParameter("isGotLogin");
        final String source = dynamicLink.getQueryParameter("source");
        final String pos = dynamicLink.getQueryParameter("pos");
        final String topicId = dynamicLink.getQueryParameter("topicId");

        UserPreferences store = ServiceLocator.getUserSettings();
        if (store == null) { // do nothing if user settings not prepared
            return;
        }
        if (!TextUtils.isEmpty(extra)) {
            store.setFriendGuessUserKey(extra);
        }

        if (!TextUtils.isEmpty(url)) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(activity)) {
                        return;
                    }


                    // The full dynamic link is URL-encoded into the url parameter so its own query
                    // survives inside the route; for example "a&b" is carried as "a%26b".
                    StringBuilder action = new StringBuilder("evbenex://ui/web");
                    action.append("?");
                    action.append("url");
                    action.append("=");
                    action.append(URLEncoder.encode(url));
                    if (DebugFlags.enabled) {
                        Logger.info("LINK:action:"+action.toString());
                    }
                    DeepLinkRouter router = DeepLinkRouter.parse(action.toString());
                    if (router != null) {
                        router.dispatch(activity);
                    }
                }
            });
        }


        // Runs as soon as the main-thread post is queued, not after it runs, so the report goes
        // out whether or not the page opens.
        reportFriendGuess(isGotLogin, source, pos, topicId);
    }

    /**
     * The yc_friendguess rule is a JSON object whose "rules" string is evaluated by RuleEvaluator;
     * only when that evaluates true is a non-empty entranceUrl returned. Every other path,
     * including unparsable JSON, yields an empty string rather than null.
     */
    public static String getFriendGuessUrl(UserPreferences store){
        if (store == null) { // do nothing if user settings not prepared
            return "";
        }

        String ruleObst = store.getServerConfigRule("yc_friendguess");
        if(TextUtils.isEmpty(ruleObst)){
            return "";
        }
        boolean show=false;
        String rules;
        String entranceUrl;
        try{
            rules = new JSONObject(ruleObst).optString("rules");
            RuleEvaluator evaluator = new RuleEvaluator();
            show = evaluator.evaluate(rules);
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
        if(show){
            try {
                entranceUrl = new JSONObject(ruleObst).optString("entranceUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            if(TextUtils.isEmpty(entranceUrl)){
                return "";
            }
            return entranceUrl;
        }
        return "";

    }

    /**
     * Same rule handling as getFriendGuessUrl, read from the yc_dreame config key instead.
     */
    public static String getDreameUrl(UserPreferences store){
        if (store == null) { // do nothing if user settings not prepared
            return "";
        }

        String ruleObst = store.getServerConfigRule("yc_dreame");
        if(TextUtils.isEmpty(ruleObst)){
            return "";
        }
        boolean show=false;
        String rules;
        String entranceUrl;
        try{
            rules = new JSONObject(ruleObst).optString("rules");
            RuleEvaluator evaluator = new RuleEvaluator();
            show = evaluator.evaluate(rules);
        }catch (JSONException e){
            e.printStackTrace();
            return "";
        }
        if(show){
            try {
                entranceUrl = new JSONObject(ruleObst).optString("entranceUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            if(TextUtils.isEmpty(entranceUrl)){
                return "";
            }
            return entranceUrl;
        }
        return "";
    }

    private static void handleUiAction(final Activity activity, final String action) {
        Logger.info("[LINK] action:"+action);
        if (TextUtils.isEmpty(action) || !action.startsWith("evbenex://ui/")) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(activity)) {
                    return;
                }
                DeepLinkRouter router = DeepLinkRouter.parse(action);
                if (router != null) {
                    router.dispatch(activity);
                }
            }
        });
    }

    /**
     * Reads the link parameters on the caller's thread, then checks login on a worker thread. If
     * toid is missing or lacks the user's hid, or the sender is already a main contact, the
     * sender's profile opens and Enter_profile is reported; otherwise the invite is answered
     * automatically.
     */
    private static void handleShareInvite(final Activity activity, Uri dynamicLink, final LinkListener listener) {

        if (!ActivityState.isActivityAlive(activity)) {
            return;
        }

        final String fromId = dynamicLink.getQueryParameter("fromid");
        if (TextUtils.isEmpty(fromId)) {
            return;
        }

        final String toId = dynamicLink.getQueryParameter("toid");
        final String position = dynamicLink.getQueryParameter("position");
        final String shareId = dynamicLink.getQueryParameter("shareID");
        final String isGotLogin = dynamicLink.getQueryParameter("isGotLogin");


        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AccountManager2 manager = ServiceLocator.getAccountManager();
                final LoginEntry myLoginEntry = manager !=null?manager.getLoginEntry():null;
                if (myLoginEntry == null) {
                    return;
                }
                Logger.info("[LINK] own hid:"+myLoginEntry.hid);
                // Comparing hids keeps users from answering their own invite links.
                if (fromId.equals(myLoginEntry.hid)) { // from myself, do nothing
                    Logger.info("[LINK] from myself,do nothing");
                    return;
                }

                ContactStore contactStore = ServiceLocator.getContactManager();
                boolean isContact = contactStore != null ? contactStore.isMainContact(fromId) : false;
                if (TextUtils.isEmpty(toId) || !toId.contains(myLoginEntry.hid) || isContact) {

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // open Friend Add Page
                            openFriendAddPage(activity, fromId);
                            reportInviteClick(isGotLogin, position, shareId, "Enter_profile");

                        }
                    });
                } else {
                    acceptInviteFriend(activity, fromId, toId, listener, myLoginEntry, isGotLogin, position, shareId);
                }
            }
        });
    }

    /**
     * Stores the intent's dynamic link, tagged with login state, in the global config for a later
     * fetchDynamicLink, without handling it now.
     */
    public static void saveDynamicLink(Activity activity){
        resolveDynamicLink(activity, null, true);
    }

    /**
     * Nothing happens without an intent. On success with a non-empty link, a worker thread appends
     * isGotLogin, saves the result when toSave is set and passes it to the callback; failures are
     * only logged, so the callback does not fire then.
     */
    private static void resolveDynamicLink(final Activity activity, final LinkCallback callback, final boolean toSave){
        Intent intent = activity.getIntent();
        if(intent == null){
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addSuccessListener(activity, new OnSmsSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData linkData) {
                if (linkData != null) {
                    final Uri deepLink = linkData.getLink();
                    if(deepLink != null) {
                        if (TextUtils.isEmpty(deepLink.toString())) { // it is abnormal
                            return;
                        }
                        Logger.info("[LINK] original dynamic link:" + deepLink);

                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                String dynamicLinkUriStr = deepLink.toString();
                                AccountManager2 am = ServiceLocator.getAccountManager();
                                if (am != null) {
                                    LoginEntry entry = am.getLoginEntry();
                                    // Login only when a login entry reports isLoggedIn; No_login
                                    // when there is no account manager, no entry, or the entry is
                                    // not logged in.
                                    if (entry != null && entry.isLoggedIn()) {
                                        dynamicLinkUriStr = appendLoginFlag(dynamicLinkUriStr, true);
                                    } else {
                                        dynamicLinkUriStr = appendLoginFlag(dynamicLinkUriStr, false);
                                    }
                                } else {
                                    dynamicLinkUriStr = appendLoginFlag(dynamicLinkUriStr, false);
                                }

                                if(toSave) {
                                    ServerIndex ss = ServiceLocator.getGlobalConfig();
                                    if (ss != null) {
                                        ss.setDynamicLink(dynamicLinkUriStr);
                                        Logger.info("[LINK] saved dynamic link:" + dynamicLinkUriStr);
                                    }
                                }

                                Logger.info("[LINK] report dynamic link:"+dynamicLinkUriStr);

                                if(callback!=null) {
                                    callback.onLinkResolved(dynamicLinkUriStr);
                                }



                            }
                        });
                    }
                    // Runs on the listener's thread rather than the worker, and is skipped only
                    // when the link string is empty; a null link is ignored inside
                    // trackInviteStep.
                    trackInviteStep(deepLink);
                }

            }

            private void trackInviteStep(Uri deepLink) {
                if (deepLink == null) {
                    return;
                }
                String action = deepLink.getQueryParameter("action");
                // Only yeeInviteLik links record this step of the wallet invite funnel.
                if ("yeeInviteLik".equals(action)) {
                    Analytics.logNetworkEventWithParam("InviteFriendsGetYEE", "Step4_GetDynamicLink", "DynamicLink");
                }
            }
        }).addOnFailureListener(new FailureListener() {
            @Override
            public void onFailure(Exception e) {

                Logger.info("[LINK] getAndSaveDynamicLink:onFailure:" + e.getMessage());
            }
        });
    }

    /**
     * Appends with "&", so the input should already carry a query string: "?action=a" becomes
     * "?action=a&isGotLogin=Login" when log is true, or ends in "&isGotLogin=No_login" otherwise.
     * Empty input is returned unchanged.
     */
    private static String appendLoginFlag(String dynamicLinkStr, boolean log) {
        if (TextUtils.isEmpty(dynamicLinkStr)) {
            return dynamicLinkStr;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(dynamicLinkStr);

        String isGotLogin = "No_login"; // the default not login state
        if (log) {
            isGotLogin = "Login";
        }

        builder.append("&");
        builder.append("isGotLogin");
        builder.append("=");
        builder.append(isGotLogin);

        return builder.toString();
    }

    /**
     * Runs on its own PriorityThread and needs a login entry. The hash covers inviteId plus the
     * ids joined with no separator, while the ids sent to the server are comma-joined: for [a,b]
     * the hash input is inviteId followed by "ab" and the list is "a,b". Any failure, network
     * included, is caught and logged.
     */
    private static void sendInviteRecord(final String inviteId, final String[] toIds) {
        PriorityThread task = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                AccountManager2 manager = ServiceLocator.getAccountManager();
                final LoginEntry myLoginEntry = manager != null ? manager.getLoginEntry() : null;
                if (myLoginEntry == null) {
                    return;
                }

                StringBuilder arg = new StringBuilder();
                for (String mid : toIds) {
                    arg.append(mid);
                }

                String verify = computeVerifyHash(inviteId, arg.toString());
                if (TextUtils.isEmpty(verify)) {
                    return;
                }
                StringBuilder extra = new StringBuilder();
                for (int i =0;i<toIds.length;i++) {
                    extra.append(toIds[i]);
                    if(i<toIds.length-1) {
                        extra.append(",");
                    }
                }

                try {
                    String uploadConRelation = ContactDetail.Relation.buildByJson("FriendInvite", "", "");
                    boolean success = ContactApi.inviteFriend(myLoginEntry, extra.toString(), uploadConRelation, verify);

                    Logger.info("[LINK] " + inviteId + " request " + extra.toString() + " inviteKey record success:" + success);
                } catch (Throwable e) {
                    Logger.info("[LINK] request faild:"+e.getMessage());
                }
            }
        });
        task.start();
    }

    /**
     * Exits early without a report if there is no login entry or the activity is gone. The worker
     * rechecks both the activity and toid because time may pass before it runs. The hash covers
     * the inviter id plus the raw toid string, matching what sendInviteRecord hashed on the
     * inviter's side.
     */
    private static void acceptInviteFriend(final Activity activity,
                                           final String inviteId,
                                           final String toId,
                                           final LinkListener listener,
                                           final LoginEntry myLoginEntry,
                                           final String isGotLogin,
                                           final String position,
                                           final String shareId
    ) {

        if (myLoginEntry == null) {
            return;
        }

        if (!ActivityState.isActivityAlive(activity)) {
            return;
        }

        PriorityThread task = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(activity)) {
                    return;
                }

                if (!toId.contains(myLoginEntry.hid)) {
                    Logger.info("[LINK] failed response people");
                    return;
                }

                String verify = computeVerifyHash(inviteId, toId);
                if (TextUtils.isEmpty(verify)) {
                    return;
                }

                try {
                    String uploadConRelation = ContactDetail.Relation.buildByJson("FriendInvite", "", "");
                    boolean success = ContactApi.answerInvite(myLoginEntry, inviteId, uploadConRelation, verify);

                    Logger.info("[LINK] " + inviteId + " request " + toId + " become friend success:" + success);

                    // Without success, or without a listener, the else branch reports Auto_fail
                    // and opens the inviter's profile so the user can add them by hand.
                    if(success&&listener!=null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLinkReady(inviteId);
                                reportInviteClick(isGotLogin, position, shareId, "Auto_success");
                            }
                        });
                    }else {
                        reportInviteClick(isGotLogin, position, shareId, "Auto_fail");
                        if (!TextUtils.isEmpty(inviteId)) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // open Friend Add Page
                                    openFriendAddPage(activity, inviteId);

                                }
                            });
                        }
                    }

                } catch (Throwable e) {
                    // Thrown errors get the same Auto_fail report and profile fallback as a failed
                    // answer.
                    Logger.info("[LINK] become friend fail:"+e.getMessage());
                    reportInviteClick(isGotLogin, position, shareId, "Auto_fail");

                    if (!TextUtils.isEmpty(inviteId)) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // open Friend Add Page
                                openFriendAddPage(activity, inviteId);

                            }
                        });
                    }
                }
            }
        });
        task.start();
    }

    /**
     * Joins sid and extra, takes Md5Util.sha1 of the result and lowercases it; for example, sid u1
     * with extra u2u3 hashes "u1u2u3". An empty result makes both callers stop before any request.
     */
    private static String computeVerifyHash(String sid, String extra) {
        StringBuilder arg = new StringBuilder();
        arg.append(sid);
        arg.append(extra);

        String verify = Md5Util.sha1(arg.toString()).toLowerCase();
        Logger.info("[LINK] become friend verify str:"+verify);

        return verify;
    }

    /**
     * The FriendInvite add type matches the relation type sent in the invite API calls, and
     * extra_from marks the profile as opened from a dynamic-link invite.
     */
    private static void openFriendAddPage(Activity activity, String hid) {
        if(!ActivityState.isActivityAlive(activity)){
            return;
        }

        Bundle args = new Bundle();
        args.putString("extra_from", "from.dynamiclink.action.invite");
        args.putString("key.prog.fancy_add_type", "FriendInvite");

        ProfileFragment.openProfile(activity, hid, false, "", args, 1);
    }

    /**
     * Missing values become placeholders so every key is always present: login status falls back
     * to No_login, and position, share id and outcome fall back to NULL.
     */
    private static void reportInviteClick(String isGotLogin, String position, String shareId, String auto_status){

        if(TextUtils.isEmpty(isGotLogin)){
            isGotLogin = "No_login";
        }
        String GetInvite_status=isGotLogin;

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("GetInvite_status", GetInvite_status);

        if(!TextUtils.isEmpty(position)){
            map.put("GetInvite_position",position);
        }else {
            map.put("GetInvite_position","NULL");
        }

        if(!TextUtils.isEmpty(shareId)){
            map.put("GetInvite_txt",shareId);
        }else {
            map.put("GetInvite_txt","NULL");
        }

        if(!TextUtils.isEmpty(auto_status)){
            map.put("GetInvite_success",auto_status);
        }else {
            map.put("GetInvite_success","NULL");
        }

        Analytics.logNetworkEvent("User_invite",map);
    }

    /**
     * Sends a friendGuess report on a worker thread; pos and topicId are sent as valueOne and
     * valueTwo. userId is added only when there is a login entry, and valueThree is 1 for Login, 0
     * for No_login and absent otherwise. JSON errors are logged only when DebugFlags.enabled is
     * set.
     */
    private static void reportFriendGuess(final String isGotLogin, final String source, final String valueOne, final String valueTwo){
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountManager2 am = ServiceLocator.getAccountManager();
                    LoginEntry entry = null;
                    if (am != null) {
                        entry = am.getLoginEntry();
                    }


                    ReportEntry reportEntry = new ReportEntry();
                    reportEntry.event = "friendGuess";
                    reportEntry.module = "friendGuess";

                    JSONObject jsonObject = new JSONObject();
                    if (entry != null) {
                        jsonObject.put("userId", entry.hid);
                    }
                    jsonObject.put("eventName", "friendGuess");
                    jsonObject.put("source", source);
                    jsonObject.put("key", "dynamicOpen");
                    jsonObject.put("valueOne", valueOne);
                    jsonObject.put("valueTwo", valueTwo);

                    if("Login".equals(isGotLogin)){
                        jsonObject.put("valueThree","1");
                    }else if("No_login".equals(isGotLogin)){
                        jsonObject.put("valueThree","0");
                    }

                    reportEntry.data = jsonObject;
                    YcReporter.sendReport(reportEntry);
                } catch (JSONException e) {
                    if (DebugFlags.enabled) {
                        Logger.info("[LINK] reportFriendGuess parse error");
                    }
                }

            }
        });

    }
}
