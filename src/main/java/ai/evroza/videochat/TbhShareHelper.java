/*
 * Shares a link through one of five channels, chosen by index, and logs analytics for the invite
 * tap and the chosen channel. It turns shareInfo.invitePosition into a position label and builds a
 * base URL from shareType, userId, resultId and the system language. Types other than the two
 * known ones use shareInfo.url instead. Each channel appends its own "?source=" tag to that base
 * URL before handing it over. The class holds no state and has only static members.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

public class TbhShareHelper {

    /**
     * Values for ShareCallback.shareType. Any other value makes shareResult use shareInfo.url
     * unchanged.
     */
    public final static int HOME_TYPE = 0;
    public final static int RESULT_TYPE = 1;

    /**
     * Values for ShareCallback.invitePosition, each mapped to an analytics position label in
     * shareResult.
     */
    public final static int INVITE_BUTTON_MIDDLE = 0;
    public final static int INVITE_BUTTON_NO_FRIEND = 1;
    public final static int INVITE_BUTTON_EMPTY = 2;
    public final static int INVITE_BUTTON_HOME_TOP = 3;
    public final static int INVITE_BUTTON_RECEIVE = 4;

    public static void shareResult(int index, View container, Activity activity, ShareCallback shareInfo) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (shareInfo == null) {
            return;
        }
        // An unknown invitePosition leaves statPos empty. That skips the invite_click event, but
        // the channel event below is still logged with pos "".
        String statPos = "";
        if (shareInfo.invitePosition == INVITE_BUTTON_MIDDLE) {
            statPos = "middle";
        } else if (shareInfo.invitePosition == INVITE_BUTTON_NO_FRIEND) {
            statPos = "no_friend";
        } else if (shareInfo.invitePosition == INVITE_BUTTON_EMPTY) {
            statPos = "home_empty";
        } else if (shareInfo.invitePosition == INVITE_BUTTON_HOME_TOP) {
            statPos = "home_top";
        } else if (shareInfo.invitePosition == INVITE_BUTTON_RECEIVE) {
            statPos = "receive";
        }
        if (!TextUtils.isEmpty(statPos)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("invite_click", "1");
            map.put("pos", statPos);
            Analytics.logNetworkEvent("tbh", map);
        }
        String title = shareInfo.title;
        String message = shareInfo.message;
        String extraInfo = shareInfo.extraInfo;
        String language = LocaleUtils.getSystemLanguage();
        // Normalises the language code for the URL. For example "zh_CN" lowercases to "zh_cn" and
        // becomes "zh". Any other value is used as returned.
        if (language.toLowerCase().contains("zh_cn")) {
            language = "zh";
        }
        String url;
        // HOME_TYPE puts userId and the language into the URL. RESULT_TYPE also adds resultId
        // between them.
        if (shareInfo.shareType == HOME_TYPE) {
            url = String.format(Locale.US, "https://app.example/activity/tbh/%s/comment/%s",
                    shareInfo.userId, language);
        } else if (RESULT_TYPE == shareInfo.shareType) {
            url = String.format(Locale.US, "https://app.example/activity/tbh/%s/%s/result/%s",
                    shareInfo.userId, shareInfo.resultId, language);
        } else {
            url = shareInfo.url;
        }
        String appName = "";
        // The index picks the channel. 0 and 1 use FacebookShare with modes 1 and 2, 2 copies to
        // the clipboard, 3 opens the system chooser, and 4 uses WhatsAppShare. Any other index
        // shares nothing.
        switch (index) {
            case 0: {
                String fbMessage = url;
                appName = "Facebook";
                // Each channel tags the same base URL differently. Here base becomes base +
                // "?source=fb".
                fbMessage = fbMessage + "?source=fb";
                FacebookShare shareFb = new FacebookShare(activity, container, 1);
                shareFb.setText(title, message);
                shareFb.setExtraInfo(extraInfo);
                shareFb.setUrl(fbMessage);
                shareFb.share();
            }
            break;
            case 1:
                appName = "Messenger";
                String messengerMessage = url;
                messengerMessage = messengerMessage + "?source=ms";
                FacebookShare shareMessenger = new FacebookShare(activity, container, 2);
                shareMessenger.setText(title, message);
                shareMessenger.setExtraInfo(extraInfo);
                shareMessenger.setUrl(messengerMessage);
                shareMessenger.share();
                break;
            case 2:
                String copyMessage = url;
                copyMessage = copyMessage + "?source=cl";
                // String.valueOf turns a null message into the text "null". The clipboard case
                // sets no appName, so no channel event is logged for it.
                String clipboardContent = String.valueOf(message) + " " + copyMessage;
                ClipboardHelper.setClipboardText(AppContext.getContext(), clipboardContent);
                ToastUtil.showSnackbar(container, R.string.b8o, -1);
                break;
            case 3:
                appName = "more";
                String moreMessage = url;
                moreMessage = moreMessage + "?source=more";
                // A plain-text ACTION_SEND intent wrapped in a chooser, so the user picks the
                // receiving app.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", String.valueOf(message) + "  \n " + moreMessage);
                intent.setType("text/plain");
                activity.startActivity(Intent.createChooser(intent, AppContext.getContext().getString(R.string.avk)));
                break;
            case 4:
                appName = "whatsApp";
                String whatsappMessage = url;
                whatsappMessage = whatsappMessage + "?source=wa";
                WhatsAppShare shareDialog = new WhatsAppShare(activity, container);
                String whatsappContent = String.valueOf(message) + "  \n " + whatsappMessage;
                shareDialog.setText(whatsappContent, whatsappContent);
                shareDialog.share();
                break;
            default:
                break;
        }
        // Logged for indices 0, 1, 3 and 4 only, because only they set appName.
        if (!TextUtils.isEmpty(appName)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("select_app_source", appName);
            map.put("pos", statPos);
            Analytics.logNetworkEvent("tbh", map);
        }
    }
}
