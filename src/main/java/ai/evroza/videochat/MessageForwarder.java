/*
 * Builds outgoing chat messages from a stored message or from shared content, asks the user to
 * confirm the recipient, and then sends them. The pattern is the same each time: contact and login
 * data are loaded on a worker thread with ThreadHelper.execute, the confirm dialog is posted to
 * the main thread with ThreadHelper.postToMain, and the send runs on another worker. After the
 * send, the calling Activity is finished with RESULT_OK and an intent naming the recipient.
 * forwardMessage decides how to build the message from isShareForwardMsg, srcEntry and secdMime.
 * In two share cases it blocks on a CountDownLatch while a nested worker parses secdMeta into a
 * news or richfun entry. forwardVideos builds one video message per id, and
 * confirmContactSelection only returns the chosen recipient.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.NewsEntry;
import com.dalveno.library.entry.NewsItemEntry;
import com.dalveno.library.entry.RichFunEntry;
import com.dalveno.library.entry.RichFunGifItemEntry;
import com.dalveno.library.entry.RichFunVideoItemEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.library.entry.VideoEntry;
import com.dalveno.ui.conversation.ConversationActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. Every public method returns at once and does its work asynchronously, so
 * callers learn the outcome only through the Activity result or finish.
 */
public class MessageForwarder {

    /**
     * 转发逻辑
     */
    public static void forwardMessage(final Activity activity, final String recipientHid, final String msgEntryUuid, final boolean isShareForwardMsg, final String secdMime, final String secdMeta) {
        // All lookups and message building in forwardMessage run off the main thread. msgEntryUuid
        // names a stored message to copy. secdMime and secdMeta describe shared content and also
        // override the mime of a copied message further down.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                //获取数据
                MessageEntry msgEntry = null;
                ContactEntry contactEntry = null;
                LoginEntry selfLoginEntry = null;
                // Uses a one-slot array because the anonymous Runnables can only capture
                // effectively final locals but must share this dialog. It stays null unless the
                // news or richfun branch shows a progress dialog.
                final Dialog[] progressDialog = new Dialog[1];
                //获取联系人资料
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager != null) {
                    // contactEntry stays null when there is no ContactManager or no matching
                    // contact. Display names then fall back to an empty string.
                    contactEntry = contactManager.getContact(recipientHid);
                }
                //获取自身资料
                selfLoginEntry = UserDataManager.getAccountManager().getLoginEntry();

                // Here nickName is only used for the blocked-contact snackbar. The confirm dialog
                // recomputes it from contactCopy.
                String nickName = (contactEntry == null ? "" : contactEntry.getMaskedDisplayName());

                //check 联系人状态
                if (contactEntry != null && selfLoginEntry != null && ContactHelper.isVisibleToLogin(contactEntry, selfLoginEntry)) {
                    final boolean isBlock = ContactHelper.isBlockedContact(contactEntry);
                    if (isBlock) {
                        // The contact's masked display name is the single format argument of this
                        // string.
                        SnackbarUtils.showSnackbar(activity, activity.getString(R.string.a47, nickName), -1);
                    } else {
                        // The value from ContactHelper.formatTimestamp, computed for this contact
                        // and the user's own hid, is the format argument of the non-blocked
                        // snackbar text.
                        final String value = ContactHelper.formatTimestamp(activity, contactEntry, selfLoginEntry.hid);
                        SnackbarUtils.showSnackbar(activity, activity.getString(R.string.i0, value), -1);
                    }
                    return;
                }

                //获取消息资料
                MessageStore chatManager = UserDataManager.getChatManager();
                // srcEntry is the stored original. It may be null for a pure share, and every
                // later branch and send case keys off whether it is present.
                final MessageEntry srcEntry = chatManager.loadMessage(msgEntryUuid);

                // Without a stored message, only share mode can continue, because only the share
                // branches can build a message from secdMeta.
                if (srcEntry == null && !isShareForwardMsg) {
                    return;
                }


                // The branch order matters. A rich-URL share without a stored message is built
                // straight from secdMeta, with its link entries parsed by RichUrlEntry.fromString.
                if (isShareForwardMsg && srcEntry == null && "text/richurl-x".equals(secdMime)) {
                    msgEntry = new MessageEntry();
                    msgEntry.direction = 5;
                    msgEntry.metaJson = secdMeta;
                    msgEntry.richUrls = RichUrlEntry.fromString(secdMeta);
                    msgEntry.mimeType = secdMime;
                    msgEntry.notifyFlag = false;
                    msgEntry.type = MessageEntry.getTypeForMime(secdMime);

                } else if (isShareForwardMsg && MessageEntry.getTypeForMime(secdMime) == 6) {
                    // Chosen for any share whose secdMime maps to type 6, even when srcEntry
                    // exists. metaJson is left empty, and the type 6 send case later hands
                    // srcEntry to sendRecodedImage together with this new entry.
                    msgEntry = new MessageEntry();
                    msgEntry.direction = 5;
                    msgEntry.metaJson = "";
                    msgEntry.mimeType = secdMime;
                    msgEntry.notifyFlag = false;
                    msgEntry.type = MessageEntry.getTypeForMime(secdMime);
                } else if (isShareForwardMsg && srcEntry == null && "application/news".equals(secdMime)) {
                    //分享新闻的消息类型
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    // The outer worker waits on countDownLatch until the nested worker stores the
                    // built news message in messageEntries[0]. If the activity is already gone the
                    // latch is released with nothing stored, messageEntries[0] stays null, and the
                    // later null check ends the forward.
                    final MessageEntry[] messageEntries = new MessageEntry[1];
                    // Hops to the main thread because the progress dialog must be created and
                    // shown there. The JSON work is then passed to another worker so the UI thread
                    // is not held.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Releasing the latch in the else path is needed. Without it the outer
                            // worker would wait forever once the activity is finishing.
                            if (activity != null && !activity.isFinishing()) {
                                progressDialog[0] = DialogHelper.createProgressDialog(activity, activity.getString(R.string.g_));
                                progressDialog[0].show();
                                ThreadHelper.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = "";
                                        String digest = "";
                                        String shareImageUrl = "";
                                        String link = "";
                                        String itemId = "";
                                        String originUrl = "";
                                        String convertUrl = "";
                                        String itemSiteName = "";
                                        String appLink = "";
                                        String sourceName = "";
                                        int pageShowStyle = 0;
                                        try {
                                            // Fields read before a JSONException keep their values
                                            // and the rest keep their defaults. For example, meta
                                            // that is not JSON leaves every string empty and
                                            // pageShowStyle at 0, yet a news item is still built
                                            // and sent.
                                            JSONObject jsonObject = new JSONObject(secdMeta);
                                            title = jsonObject.optString("title",  "");
                                            link = jsonObject.optString("link", "");
                                            shareImageUrl = jsonObject.optString("imageUrl", "");
                                            // A missing digest falls back to the title just read.
                                            // For example, meta with only a title gives the item
                                            // the same desc and title.
                                            digest = jsonObject.optString("digest", title);
                                            itemId = jsonObject.optString("itemId", "");
                                            originUrl = jsonObject.optString("originUrl", "");
                                            convertUrl = jsonObject.optString("convertUrl", "");
                                            pageShowStyle = jsonObject.optInt("pageShowStyle", 0);
                                            itemSiteName = jsonObject.optString("itemSiteName", "");
                                            appLink = jsonObject.optString("shareurl", "");
                                            // sourceName is the host part of the link, and stays
                                            // empty when there is no link. The link is parsed
                                            // last, so a URISyntaxException leaves all the other
                                            // fields already filled and only sourceName empty.
                                            if (!TextUtils.isEmpty(link)) {
                                                URI uri = new URI(link);
                                                sourceName = uri.getHost();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        }
                                        NewsItemEntry newsItemEntry = new NewsItemEntry();
                                        newsItemEntry.title = title;
                                        newsItemEntry.desc = digest;
                                        newsItemEntry.img = shareImageUrl.isEmpty() ? "" : shareImageUrl;
                                        newsItemEntry.url = link;
                                        newsItemEntry.siteUrl = sourceName;
                                        newsItemEntry.itemId = itemId;
                                        newsItemEntry.originUrl = originUrl;
                                        newsItemEntry.convertUrl = convertUrl;
                                        newsItemEntry.pageShowStyle = pageShowStyle;
                                        newsItemEntry.itemSiteName = itemSiteName;
                                        newsItemEntry.shareUrl = appLink;
                                        final MessageEntry msg = new MessageEntry();
                                        // Type 23 with mime application/news is what the confirm
                                        // handler checks to log the news analytics event and
                                        // increment news.fwDepth.
                                        msg.type = 23;
                                        msg.mimeType = "application/news";
                                        msg.direction = 5;
                                        msg.news = new NewsEntry();
                                        // Each share produces exactly one news item in the
                                        // NewsEntry list.
                                        msg.news.news.add(newsItemEntry);
                                        // metaJson is regenerated from news, so it holds only
                                        // the fields copied above and not the raw secdMeta.
                                        msg.metaJson = msg.news.toJson().toString();
                                        messageEntries[0] = msg;
                                        // The slot is written before countDown, so the waiting
                                        // thread reads the finished message after await returns.
                                        // CountDownLatch orders these actions across threads.
                                        countDownLatch.countDown();
                                    }
                                });
                                // This dismiss runs on the main thread right after the parse task
                                // is queued. The outer worker passes progressDialog[0] to
                                // DialogUtils.dismissDialog again after the latch returns.
                                DialogUtils.dismissDialog(progressDialog[0]);
                            } else {
                                countDownLatch.countDown();
                            }
                        }
                    });
                    try {
                        // Waits with no timeout. Any Throwable, such as an interrupt, is only
                        // logged, and then messageEntries[0] may still be null.
                        countDownLatch.await();
                    } catch (Throwable throwable) {
                        String message = "rich fun news shared error:" + throwable.getMessage();
                        FileLogger.info(message);
                    }
                    // Null here when the activity was gone, and the forward then stops at the msg
                    // null check.
                    msgEntry = messageEntries[0];
                } else if (isShareForwardMsg && srcEntry == null && "application/richfun".equals(secdMime)) {
                    //分享达人秀的消息类型
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    // Uses the same latch and slot handoff as the news branch, but here secdMeta
                    // is parsed into a richfun entry.
                    final MessageEntry[] messageEntries = new MessageEntry[1];
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !activity.isFinishing()) {
                                progressDialog[0] = DialogHelper.createProgressDialog(activity, activity.getString(R.string.g_));
                                progressDialog[0].show();
                                ThreadHelper.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String TAG_ITEMID = "itemId";
                                        final String TAG_TITLE = "title";
                                        final String TAG_THUMBNAIL = "thumbnail";
                                        final String TAG_SHOWTYPE = "showType";
                                        final String TAG_URL = "url";
                                        final String TAG_PICLENGTH = "piclength";
                                        final String TAG_PICWIDTH = "picwidth";
                                        final String TAG_DESCRIPTION = "description";
                                        final String TAG_DURATION = "duration";
                                        final String TAG_AUTHOR = "author";
                                        final String TAG_SHAREURL = "shareurl";
                                        final String TAG_VIDEO = "video";
                                        final String TAG_GIF = "gif";
                                        final String TAG_PIC = "pic";
                                        String itemId = "";
                                        String title = "";
                                        String thumbnail = "";
                                        String url = "";
                                        String shareUrl = "";
                                        long piclength = 0;
                                        long picwidth = 0;
                                        String description = "";
                                        long duration = 0;
                                        String author = "";
                                        JSONObject jsonObject;
                                        String showType = "";
                                        try {
                                            jsonObject = new JSONObject(secdMeta);
                                            showType = jsonObject.optString(TAG_SHOWTYPE, "");
                                            // Unlike the other keys, itemId is read with
                                            // getString, so a missing itemId throws. In that case
                                            // showType is already set, but title, thumbnail,
                                            // shareUrl and the type-specific fields all stay at
                                            // their defaults.
                                            itemId = jsonObject.getString(TAG_ITEMID);
                                            title = jsonObject.optString(TAG_TITLE, "");
                                            thumbnail = jsonObject.optString(TAG_THUMBNAIL, "");
                                            shareUrl = jsonObject.optString(TAG_SHAREURL, "");
                                            // Only video reads duration and author. gif and pic
                                            // share the url, size and description keys, and any
                                            // other showType reads only the common fields.
                                            if (TAG_VIDEO.equals(showType)) {
                                                duration = jsonObject.optLong(TAG_DURATION, 0);
                                                author = jsonObject.optString(TAG_AUTHOR, "");
                                            } else if (TAG_GIF.equals(showType) || TAG_PIC.equals(showType)) {
                                                url = jsonObject.optString(TAG_URL, "");
                                                piclength = jsonObject.optLong(TAG_PICLENGTH, 0);
                                                picwidth = jsonObject.optLong(TAG_PICWIDTH, 0);
                                                description = jsonObject.optString(TAG_DESCRIPTION, "");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        final MessageEntry msg = new MessageEntry();
                                        // Type 25 is what the confirm handler checks to bump
                                        // richFun.fwDepth and log an event named after showType.
                                        msg.type = 25;
                                        msg.mimeType = "application/richfun";
                                        msg.direction = 5;
                                        msg.richFun = new RichFunEntry();
                                        // When showType is none of video, gif or pic, no item is
                                        // added and richFun.showType is not assigned here. The
                                        // message is still built and can still be sent.
                                        if (TAG_VIDEO.equals(showType)) {
                                            RichFunVideoItemEntry videoItemEntry = new RichFunVideoItemEntry();
                                            videoItemEntry.itemId = itemId;
                                            videoItemEntry.title = title;
                                            videoItemEntry.duration = duration;
                                            videoItemEntry.author = author;
                                            videoItemEntry.thumbnail = thumbnail;
                                            videoItemEntry.shareUrl = shareUrl;
                                            msg.richFun.showType = TAG_VIDEO;
                                            msg.richFun.videos.add(videoItemEntry);
                                        } else if (TAG_GIF.equals(showType) || TAG_PIC.equals(showType)) {
                                            RichFunGifItemEntry gifItemEntry = new RichFunGifItemEntry();
                                            gifItemEntry.itemId = itemId;
                                            gifItemEntry.title = title;
                                            gifItemEntry.thumbnail = thumbnail;
                                            gifItemEntry.url = url;
                                            gifItemEntry.picWidth = picwidth;
                                            gifItemEntry.picLength = piclength;
                                            gifItemEntry.description = description;
                                            gifItemEntry.shareUrl = shareUrl;
                                            msg.richFun.showType = showType;
                                            msg.richFun.gifOrPics.add(gifItemEntry);
                                        }
                                        // As with news, metaJson is rebuilt from the entry, so it
                                        // carries only the fields copied into the item and not the
                                        // raw secdMeta.
                                        msg.metaJson = msg.richFun.toJson().toString();
                                        messageEntries[0] = msg;
                                        countDownLatch.countDown();
                                    }
                                });
                                DialogUtils.dismissDialog(progressDialog[0]);
                            } else {
                                // This keeps the outer worker from waiting forever when the
                                // activity is gone.
                                countDownLatch.countDown();
                            }
                        }
                    });
                    try {
                        countDownLatch.await();
                    } catch (Throwable throwable) {
                        String message = "rich fun news shared error:" + throwable.getMessage();
                        FileLogger.info(message);
                    }
                    msgEntry = messageEntries[0];
                } else {
                    // A plain forward, or a share whose stored message exists and whose mime
                    // matched no earlier branch. Deep copying keeps the edits below off the stored
                    // srcEntry.
                    msgEntry = srcEntry == null ? null : MessageEntry.deepCopy(srcEntry);
                    // Only bit 0 changes. For example, flags 5 (binary 101) become 4 (binary 100),
                    // while flags 4 are left alone.
                    if (msgEntry != null && (msgEntry.flags & 1L) == 1L) {
                        // 转发时清除最低标志位
                        msgEntry.flags &= ~1L;
                    }
                }

                final MessageEntry msg = msgEntry;
                // Closes the progress dialog, if one was shown, once the latch wait is over.
                DialogUtils.dismissDialog(progressDialog[0]);
                // Reached when the source vanished, or the activity finished before a news or
                // richfun message was built.
                if (msg == null) {
                    return;
                }

                byte[] thumbData = null;
                // Applies to whichever branch built msg, as long as both secdMime and secdMeta are
                // non-empty. mimeType and type are replaced by those for secdMime. For example, a
                // copied text message shared with text/richurl-x meta becomes that rich-URL type.
                if (!TextUtils.isEmpty(secdMime) && !TextUtils.isEmpty(secdMeta)) {
                    // The mime from before the override is kept so the next check can tell that
                    // the source was a text/abstract message.
                    String orignMime = msg.mimeType;
                    msg.mimeType = secdMime;
                    msg.type = MessageEntry.getTypeForMime(secdMime);
                    if ("text/richurl-x".equals(secdMime)) {
                        msg.metaJson = secdMeta;
                        msg.body = "";
                        msg.richUrls = RichUrlEntry.fromString(secdMeta);
                        MessageStore chatManagerTemp = UserDataManager.getChatManager();
                        if (chatManagerTemp != null) {
                            //并且有图片的，需要压缩下
                            if (msg.richUrls != null && msg.richUrls.length == 1 && "text/abstract".equals(orignMime)) {
                                Bitmap paiBitmap = chatManagerTemp.getUrlBitmap(msg.textAbstract.url);
                                // When the cached bitmap is missing or recycled, there is no
                                // thumbnail and metaJson stays the raw secdMeta. Otherwise
                                // metaJson is rebuilt from the first link entry alone.
                                if (paiBitmap != null && !paiBitmap.isRecycled()) {
                                    Bitmap bitmap = ImageUtils.cropCenter(paiBitmap, false, 100, 100);
                                    thumbData = ImageUtils.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 100);
                                    RichUrlEntry urlEntry0 = msg.richUrls[0];
                                    if (urlEntry0 != null) {
                                        final JSONArray jsonArray = RichUrlEntry.toJsonArray(urlEntry0);
                                        msg.metaJson = jsonArray.toString();
                                    }
                                }
                            } else {
                                // Any other rich-URL case asks the store for bytes under key 8 for
                                // srcEntry. srcEntry is null for share-only links built in the
                                // first branch.
                                thumbData = chatManagerTemp.getBitmapBytes(8, srcEntry);
                            }
                        }
                    }
                }

                DialogUtils.dismissDialog(progressDialog[0]);

                //设置数据结构
                selfLoginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (selfLoginEntry == null) {
                    return;
                }
                // senderId holds the recipient's hid here. The share case for type 11 later passes
                // msg.senderId to sendRichUrlToConversation as the conversation to open.
                msg.senderHid = selfLoginEntry.hid;
                msg.senderId = recipientHid;
                // A fresh uuid is needed so the copy is stored and sent as a new message, not
                // under the original's id.
                msg.uuid = UUID.randomUUID().toString();
                // conversationId and recipientHid are cleared so the send path does not reuse the
                // original message's routing values.
                msg.conversationId = null;
                msg.recipientHid = null;
                msg.timestamp = System.currentTimeMillis();
                msg.subType = 1;

                msg.receiptTime = 1L;
                //清空消息的附加信息
                msg.extraProperties = null;

                //转发的消息需要移除@标记
                if (msg.hasMentions()) {
                    msg.metaJson = "";
                    if (msg.mentions != null) {
                        msg.mentions.clear();
                        msg.mentions = null;
                    }
                }
                // These final copies let the dialog callbacks capture the contact and thumbnail,
                // since the locals they copy are reassigned.
                final ContactEntry contactCopy = contactEntry;
                final byte[] thumbnailCopy = thumbData;

                //确认对话框
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissDialog(progressDialog[0]);
                        // When the activity is already finishing, the built message is dropped
                        // without a dialog.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                        final String nickName = (contactCopy == null ? "" : contactCopy.getMaskedDisplayName());
                        confirmDialog.setMessage(activity.getResources().getString(R.string.axq, nickName));
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sending and analytics run off the main thread after the click.
                                ThreadHelper.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fwDepth is increased on the entry object before the send
                                        // call. The page label is group when
                                        // PhoneNumberHelper.isNumber802Or803 accepts the
                                        // recipient, and 1v1 otherwise.
                                        if (msg.type == 23) {
                                            String page = "1v1";
                                            if (PhoneNumberHelper.isNumber802Or803(recipientHid)) {
                                                page = "group";
                                            }
                                            if (msg.news != null) {
                                                msg.news.fwDepth++;
                                            }
                                            Analytics.logEventWithParam(AppContext.getContext(), "pageReadDailyBuzz", "richFunNewsPageForwardSucceed", page);
                                        }
                                        if (msg.type == 25) {
                                            String page = "1v1";
                                            if (PhoneNumberHelper.isNumber802Or803(recipientHid)) {
                                                page = "group";
                                            }
                                            if (msg.richFun != null) {
                                                msg.richFun.fwDepth++;
                                                // The event name includes showType. For example, a
                                                // video share logs the name made of richFun, then
                                                // video, then ForwardSucceed.
                                                Analytics.logAlternateEventWithParam(AppContext.getContext(), "pageReadDailyBuzz", "richFun" + msg.richFun.showType + "ForwardSucceed", page);
                                            }
                                        }

                                        MessageSender sender = MessageSender.getInstance();
                                        // Dispatch follows msg.type, which may already have been
                                        // replaced from secdMime. Types 6 and 8 are re-encoded
                                        // with srcEntry as the source. Type 22 goes through the
                                        // video sender, type 30 is forwarded as a file from
                                        // srcEntry rather than msg, and type 11 in share mode only
                                        // opens a conversation.
                                        switch (msg.type) {
                                            case 6:
                                            case 8:
                                                sender.sendRecodedImage(msg, srcEntry);
                                                break;
                                            case 22:
                                                sender.sendVideoMessage(false, true, msg);
                                                break;
                                            case 30:
                                                FileTransferManager.INSTANCE.forwardFile(srcEntry, recipientHid, false);
                                                break;
                                            case 11:
                                                if (isShareForwardMsg) {
                                                    // Share mode relies on at least one parsed rich URL
                                                    // and forwards only the first URL.
                                                    String url = msg.richUrls[0].url;
                                                    sendRichUrlToConversation(msg.senderId, url, activity);
                                                    break;
                                                }
                                                // 非分享的链接消息按普通消息发送
                                            default:
                                                // When thumbnail bytes exist, they are stored in the
                                                // chat store under key 8 for the new message before
                                                // sendMessageWithExtra also receives them.
                                                if (thumbnailCopy != null && thumbnailCopy.length > 0) {
                                                    MessageStore chatManager = UserDataManager.getChatManager();
                                                    if (chatManager != null) {
                                                        chatManager.putBitmap(8, msg, thumbnailCopy);
                                                    }
                                                }
                                                sender.sendMessageWithExtra(false, msg, thumbnailCopy, false);
                                        }

                                        // The recipient hid goes into both the select and the
                                        // conversation extras, and the source uuid is added. The
                                        // Activity is finished even when the type 11 branch only
                                        // scheduled a conversation to open.
                                        Intent intent = new Intent();
                                        intent.putExtra("extra.select.hid", recipientHid);
                                        intent.putExtra("extra_to_conversation_id", recipientHid);
                                        intent.putExtra("extra_msg_entry_uuid", msgEntryUuid);
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                        //临时消息分享后，更新原消息的状态
                                        if (srcEntry != null && srcEntry.subType == 5 && srcEntry.recallTime != -1L
                                                && !srcEntry.hasEliminateFlag) {
                                            MessageStore chatManager = UserDataManager.getChatManager();
                                            if (chatManager != null) {
                                                String sha1Key = null;
                                                String linkUrl = null;
                                                // The link comes from the new message's first rich
                                                // URL, or failing that from the source's first rich
                                                // URL. If neither exists, sha1Key stays null and is
                                                // passed as null.
                                                if (msg.richUrls != null && msg.richUrls.length > 0) {
                                                    linkUrl = msg.richUrls[0].url;
                                                }
                                                if (TextUtils.isEmpty(linkUrl) && srcEntry.richUrls != null && srcEntry.richUrls.length > 0) {
                                                    linkUrl = srcEntry.richUrls[0].url;
                                                }
                                                if (!TextUtils.isEmpty(linkUrl)) {
                                                    // The key is produced by DigestUtil.sha1Utf8 from
                                                    // the chosen link, so the same link always yields
                                                    // the same key.
                                                    sha1Key = DigestUtil.sha1Utf8(linkUrl);
                                                }
                                                chatManager.markReceipted(srcEntry.senderId, srcEntry.uuid, 128, sha1Key);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.bb, null);
                        confirmDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Sends a batch of stored videos to one recipient after a single confirmation. It has no
     * contact visibility or block check, and it returns without a dialog when there is no login.
     */
    public static void forwardVideos(final Activity activity, final String recipientHid, final String[] videoIds) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // 获取数据
                ContactEntry entry = null;
                final LoginEntry loginEntry;
                //获取联系人资料
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager != null) {
                    entry = contactManager.getContact(recipientHid);
                }
                //获取自身资料
                loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry == null) {
                    return;
                }
                final String senderHid = loginEntry.hid;
                final VideoManager videoManager = UserDataManager.getVideoManager();
                // Builds one message per id, in input order. An empty videoIds array still shows
                // the dialog, and confirming then sends nothing.
                final MessageEntry[] msgs = new MessageEntry[videoIds.length];
                for (int i = 0; i < msgs.length; i++) {
                    // Each id is looked up in the VideoManager, and its file key, fid, dimensions,
                    // size and duration are copied into a new VideoEntry.
                    FilePackageEntry video = videoManager.getVideo(videoIds[i]);
                    MessageEntry msg = new MessageEntry();
                    msg.video = new VideoEntry();
                    msg.video.videoUUID = video.tarFileKey;
                    msg.video.videoFID = video.fid;
                    msg.video.width = video.width;
                    msg.video.height = video.height;
                    msg.video.size = video.size;
                    msg.video.duration = video.duration;
                    // These are the same type and mime used for type 22 in forwardMessage, so
                    // every message here goes through the video sender.
                    msg.type = 22;
                    msg.mimeType = "video/MP2T";
                    msg.senderHid = senderHid;
                    msg.senderId = recipientHid;
                    msg.uuid = UUID.randomUUID().toString();
                    msg.timestamp = System.currentTimeMillis();
                    msg.direction = 5;
                    msg.subType = 5;
                    msg.timestamp = System.currentTimeMillis();
                    // The value left on each message is subType 1, the same one forwardMessage
                    // sets on forwarded messages.
                    msg.subType = 1;
                    msgs[i] = msg;
                }
                final ContactEntry contactEntry = entry;
                // The confirm dialog and its result handling follow forwardMessage, but the result
                // intent here carries no source uuid.
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                        final String nickName = (contactEntry == null ? "" : contactEntry.getMaskedDisplayName());
                        confirmDialog.setMessage(activity.getResources().getString(R.string.axq, nickName));
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ThreadHelper.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageSender sender = MessageSender.getInstance();
                                        // Sends in array order with the same sendVideoMessage
                                        // flags as forwardMessage's type 22 case, then finishes
                                        // the Activity once all the calls have returned.
                                        for (int i = 0; i < msgs.length; i++) {
                                            sender.sendVideoMessage(false, true, msgs[i]);
                                        }

                                        Intent intent = new Intent();
                                        intent.putExtra("extra.select.hid", recipientHid);
                                        intent.putExtra("extra_to_conversation_id", recipientHid);
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                    }
                                });
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.bb, null);
                        confirmDialog.show();
                    }
                });
            }
        });
    }

    /**
     * 确定弹窗，返回
     */
    public static void confirmContactSelection(final Activity activity, final String recipientHid) {
        // Only confirms the chosen recipient and sends nothing. The contact is looked up off the
        // main thread just to put its masked name into the dialog text.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // 获取数据
                ContactEntry entry = null;
                //获取联系人资料
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager != null) {
                    entry = contactManager.getContact(recipientHid);
                }
                final ContactEntry contactEntry = entry;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                        final String nickName = (contactEntry == null ? "" : contactEntry.getMaskedDisplayName());
                        confirmDialog.setMessage(activity.getResources().getString(R.string.axq, nickName));
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns just the selected hid under extra.select.hid with
                                // RESULT_OK. The caller decides what to do with it.
                                Intent intent = new Intent();
                                intent.putExtra("extra.select.hid", recipientHid);
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.bb, null);
                        confirmDialog.show();
                    }
                });
            }
        });
    }

    /**
     * 发送链接到会话
     */
    private static void sendRichUrlToConversation(final String hid, final String url, final Activity activity) {
        // Opens the conversation with hid and asks it to send a single rich URL. It stops silently
        // if the account manager, the login, the login hid or the contact manager is missing. The
        // contact manager is fetched only to check that it exists.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }
                LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || loginEntry.hid == null) {
                    return;
                }
                final ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The URL goes to ConversationActivity.openConversationWithBundle as a
                        // one-element string array under extra_send_msg_data, with
                        // extra_send_msg_type set to richurl. No message entry is built here.
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_send_msg_type", "richurl");
                        bundle.putStringArray("extra_send_msg_data", new String[]{url});
                        ConversationActivity.openConversationWithBundle(activity, hid, bundle);
                    }
                });
            }
        });
    }

}
