/*
 * Shows one message search hit: the contact's avatar and name, a content line with the keyword
 * highlighted, and a time. bindItem fills the row. Rows with memberCount 2 are highlighted on a
 * background thread using rich-link data cached in maps shared with the owning fragment; other
 * rows are highlighted right away from the indexed text. A click clears search focus, opens the
 * matching screen after a delay and, in the background, updates unread counts and logs analytics.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.fts.ui.YCFtsActivity;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.HashMap;
import java.util.Map;

public class SearchMessageViewHolder extends BaseContactViewHolder implements View.OnClickListener {

    public ImageView avatarView;
    public TextView nameView, contentView, timeView;

    /**
     * Both caches come from the fragment, so every holder created by that fragment reads and fills
     * the same maps, keyed by message id.
     */
    private Map<Long, RichUrlEntry> entryCache;
    private Map<Long, String> textCache;
    String keyword;

    /**
     * The entry currently bound. Background work compares against its id to discard results meant
     * for an earlier binding.
     */
    FtsSearchEntry.GroupItem item;

    public SearchMessageViewHolder(Activity activity, ChatDataSource chatDataSource, BaseFragment2 fragment2, LoginEntry loginEntry, MessageStore messageRepository, ContactManager contactCache, AppSettings userSettings, ViewGroup viewGroup, int type, LayoutInflater layoutInflater, int layoutId) {
        super(activity, chatDataSource, fragment2, loginEntry, messageRepository, contactCache, userSettings, viewGroup, type, layoutInflater, layoutId);
        avatarView = (ImageView) rootView.findViewById(R.id.ayh);
        nameView = (TextView) rootView.findViewById(R.id.ayi);
        contentView = (TextView) rootView.findViewById(R.id.ayk);
        timeView = (TextView) rootView.findViewById(R.id.ayj);

        rootView.setOnClickListener(this);

        // Throws ClassCastException unless fragment2 is a MessageListFragment.
        MessageListFragment fragment = (MessageListFragment) fragment2;
        this.entryCache = fragment.getRichUrlEntries();
        this.textCache = fragment.getTextByMsgId();
    }

    @Override
    public void bindItem(FtsRecord item, int position) {
        // The id stored here is the docId that toRichItems copied, and it is used as the message
        // id for lookups.
        this.item = (FtsSearchEntry.GroupItem) item.entry.data;
        contentView.setTag(this.item.id);

        // msgId carries the search keyword here, and it is later passed on when opening the
        // conversation.
        this.keyword = item.msgId;

        loadContactInfo(this.item.contactId);
        String prefix = "";
        // memberCount holds the content kind; codes without a case, 2 included, get no prefix.
        switch (this.item.memberCount) {
            case 3:
                prefix = "File: ";
                break;

            case 4:
                prefix = "Name Card: ";
                break;

            case 5:
                prefix = "Location: ";
                break;

            case 6:
                prefix = "Event: ";
                break;

            case 7:
                prefix = "Contacts: ";
                break;
        }
        
        final int contentType = this.item.computeScore();
        // Kind 2 needs the full message and its rich link, which may have to be loaded, so the
        // work is done asynchronously. Until it posts, contentView keeps whatever text it already
        // shows.
        if(this.item.memberCount == 2) {
            highlightMatch(item, contentType);

        } else {
            bindContent(item, prefix, contentType);
        }
        applyVisibility(contentView, View.VISIBLE);

        // 显示时间
        boolean today = DateUtils.isToday(this.item.timestamp);
        String timeStr = TimeFormatter.formatTimeWithDate(this.activity, this.item.timestamp, today);
        timeView.setText(timeStr);
        applyVisibility(timeView, View.VISIBLE);
    }

    /**
     * Runs off the main thread. It finds the message body and first rich link, decides which of
     * them contains the keyword, and posts highlighted text to contentView only if this holder is
     * still bound to the same id. Keyword checks are case-insensitive, while the highlighter gets
     * the original-case keyword.
     */
    private void highlightMatch(final FtsRecord item, final int contentType) {
        final String keyword = item.msgId.toLowerCase();
        // Captures the item now, because this.item can change when the row is rebound before the
        // task runs.
        final FtsSearchEntry.GroupItem groupItem = this.item;
        // 被关键字匹配的内容(包括消息文字、标题和描述)
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                RichUrlEntry entry = entryCache.get(groupItem.id);
                String text = textCache.get(groupItem.id);

                // 可能之前没有取过 RichUrlEntry，需要重新取一次
                if(entry == null) {
                    // On a cache miss the message is loaded and its first rich link and body are
                    // cached for later binds. A message with no rich links returns early, leaving
                    // the content line unchanged.
                    MessageEntry msg = SearchIndexManager.getMessage(groupItem.contactId, groupItem.id);
                    if(msg != null && msg.richUrls != null && msg.richUrls.length > 0) {
                        entry = msg.richUrls[0];
                        entryCache.put(groupItem.id, entry);
                        text = msg.body;
                        if(!TextUtils.isEmpty(text)) {
                            textCache.put(groupItem.id, text);
                        }
                    }else {
                        return;
                    }
                }

                try {
                    switch (contentType) {
                        // 匹配消息正文和标题或描述
                        case 1:
                        case 3: {
                            String matchText = "";
                            // 此处要精细控制条件，以消息原文为主
                            int matchIndex = 0;
                            // matchIndex is a bit mask: 1 means the body contains the keyword and
                            // 2 means the link text does. The body is blanked when it does not
                            // match.
                            if (!TextUtils.isEmpty(text) && text.toLowerCase().contains(keyword)) {
                                matchIndex += 1;

                            } else {
                                text = "";
                            }
                            if (entry != null && entry.text.toLowerCase().contains(keyword)) {
                                matchIndex += 2;
                                matchText = entry.text;
                            }

                            // When both match (3), the link text wins. For example, body "hello"
                            // and link text "Hello world" with keyword "hello" give 3, so "Hello
                            // world" is highlighted. A result of 0 posts nothing.
                            switch (matchIndex) {
                                case 1: {
                                    final SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(text, item.msgId, 18);
                                    // The id captured at bind time is compared on the main
                                    // thread. If the row was rebound in between, the two ids
                                    // differ and the stale text is dropped.
                                    final Long tag = groupItem.id;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tag == null || tag != SearchMessageViewHolder.this.item.id) {
                                                return;
                                            }
                                            contentView.setText(builder);
                                        }
                                    });

                                    break;
                                }
                                // 单独匹配描述或者标题
                                case 2:
                                case 3: {
                                    final SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(matchText, item.msgId, 18);
                                    final Long tag = groupItem.id;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tag == null || tag != SearchMessageViewHolder.this.item.id) {
                                                return;
                                            }
                                            contentView.setText(builder);
                                        }
                                    });
                                    break;
                                }
                            }
                            break;
                        }
                        // 匹配链接标题
                        case 2: {
                            if (entry == null) {
                                break;
                            }
                            // 先匹配标题
                            int matchIndex = 0;
                            // For link titles the same mask is built from entry.msg (1) and
                            // entry.desc (2). Only desc is checked for emptiness first.
                            if (entry.msg.toLowerCase().contains(keyword)) {
                                matchIndex += 1;
                            }
                            // 匹配描述
                            if (!TextUtils.isEmpty(entry.desc) && entry.desc.toLowerCase().contains(keyword)) {
                                matchIndex += 2;
                            }

                            // Again the second source wins when both match, so a hit in both title
                            // and description shows the description.
                            switch (matchIndex) {
                                case 1: {
                                    final SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(entry.msg, item.msgId, 18);
                                    final Long tag = groupItem.id;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tag == null || tag != SearchMessageViewHolder.this.item.id) {
                                                return;
                                            }
                                            contentView.setText(builder);
                                        }
                                    });
                                    break;
                                }
                                // 单独匹配描述或者标题
                                case 2:
                                case 3: {
                                    final SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(entry.desc, item.msgId, 18);
                                    final Long tag = groupItem.id;
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tag == null || tag != SearchMessageViewHolder.this.item.id) {
                                                return;
                                            }
                                            contentView.setText(builder);
                                        }
                                    });
                                    break;

                                }

                            }
                            break;

                        }
                        default: {
                            // Other content types show the body without highlighting, which may be
                            // null if it was never cached.
                            final String plainText = text;
                            final Long tag = groupItem.id;
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (tag == null || tag != SearchMessageViewHolder.this.item.id) {
                                        return;
                                    }
                                    SearchMessageViewHolder.this.contentView.setText(plainText);
                                }
                            });
                        }
                    }

                }catch (Exception e) {
                    // Any failure is swallowed, so the row keeps its earlier text, and it is
                    // logged only when debug logging is on.
                    if(DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("handleLinkHighlight error", e);
                    }
                }
            }
        });
    }

    /**
     * Highlights synchronously from the indexed fields: types 1 and 3 use groupId (the index
     * content) and type 2 uses groupName (contentExt). The prefix is inserted after highlighting,
     * so it is never highlighted itself.
     */
    private void bindContent(FtsRecord item, String prefix, final int contentType) {
        switch (contentType) {
            case 1: {
                SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(this.item.groupId, item.msgId, 18);
                if(!TextUtils.isEmpty(prefix)) {
                    builder.insert(0, prefix);
                }
                contentView.setText(builder);

                break;
            }

            case 2: {
                SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(this.item.groupName, item.msgId, 18);
                if(!TextUtils.isEmpty(prefix)) {
                    builder.insert(0, prefix);
                }
                contentView.setText(builder);
                break;
            }
            case 3: {
                SpannableStringBuilder builder = SearchTextUtils.highlightKeywordTrimmed(this.item.groupId, item.msgId, 18);
                if(!TextUtils.isEmpty(prefix)) {
                    builder.insert(0, prefix);
                }
                contentView.setText(builder);
                break;
            }

            default:
                // Unknown types show groupId as plain text with no prefix.
                contentView.setText(this.item.groupId);
        }

    }

    /**
     * Navigation and bookkeeping run on separate paths. Opening the screen is posted to the main
     * thread, while unread and analytics work runs on taskExecutor, so neither one waits for the
     * other.
     */
    @Override
    public void onClick(View v) {
        // 清除搜索框焦点
        try {
            ((YCFtsActivity) activity).clearSearchFocus();

            // Navigation waits 300 ms after focus is cleared. Exceptions from the cast or from
            // navigation are caught and only logged in debug builds.
            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        pushConversation();
                    } catch (Exception e) {
                        if(DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("pushConversation error", e);
                        }
                    }
                }
            }, 300);
        }catch (Exception e) {
            if(DebugFlags.enabled) {
                FileLogger.infoWithThrowable("pushConversation error", e);
            }
        }

        // Without an executor the unread and analytics work is skipped, but the navigation already
        // scheduled still happens.
        if (taskExecutor == null) {
            return;
        }
        taskExecutor.execute(new TaskCallback() {
            @Override
            public void onRun() {
                // For these two account kinds the conversation's unread count is cleared and the
                // activity gets the new total. The team branch also sets a user-settings flag
                // first.
                if(AccountUtils.isTeamAccount(item.contactId)) {
                    UserDataManager.getUserSettings().setHasEverShowEvbenexTeam(true);
                    messageRepository.clearUnreadCount(item.contactId);
                    DalvenoMainActivity dalvenoActivity = activity instanceof DalvenoMainActivity ? (DalvenoMainActivity) activity : null;
                    if (dalvenoActivity != null) {
                        dalvenoActivity.onProgressChanged(messageRepository.sumUnreadCount(null));
                    }
                }else if(AccountUtils.isGroupNotification(item.contactId)) {
                    messageRepository.clearUnreadCount(item.contactId);
                    DalvenoMainActivity dalvenoActivity = activity instanceof DalvenoMainActivity ? (DalvenoMainActivity) activity : null;
                    if (dalvenoActivity != null) {
                        dalvenoActivity.onProgressChanged(messageRepository.sumUnreadCount(null));
                    }
                }

                // 如果有跳转过去，那么记录这次点击
                if(PhoneNumberHelper.isNumber809Strict(item.contactId)) {
                    // Resolves the thread's header message. If that message has type 17, one more
                    // hop loads the message whose uuid is its conversationId, and no further hops
                    // are made.
                    String headerUuid = messageRepository.getHeaderUuid(item.contactId);
                    MessageEntry entry = messageRepository.loadStoredMessage(headerUuid);
                    if(entry != null && entry.type == 17) {
                        headerUuid = entry.conversationId;
                        entry = messageRepository.loadStoredMessage(headerUuid);
                    }
                    // 这次点击记录到日志
                    HashMap<String, String> args = new HashMap<>();
                    // The event is logged only when a message was found, using its sender's
                    // international number, its uuid and its mimeType.
                    if(entry != null) {
                        args.put("message_click", PhoneNumberHelper.hidToInternationalNumber(entry.senderId));
                        args.put("message_entry", entry.uuid);
                        args.put("type_subscription", String.valueOf(entry.mimeType));
                        Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", args);
                    }
                }
            }
        });
    }

    /**
     * Chooses one of three destinations from the contact id: two special accounts open deep-link
     * screens, and everything else opens the conversation. A link that fails to parse does
     * nothing.
     */
    private void pushConversation() {
        if(AccountUtils.isTbhAccount(item.contactId)) {
            DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/TBHRoot");
            if(router != null) {
                HashMap<String, String> bundleForToBeHero = new HashMap<>();
                bundleForToBeHero.put("tbh_conversation_hid", item.contactId);
                bundleForToBeHero.put("position", "message_center");
                router.dispatch(activity, bundleForToBeHero);
            }
        }else if(AccountUtils.isGroupNotification(item.contactId)) {
            DeepLinkRouter router = DeepLinkRouter.parse("evbenex://ui/GroupNotification");
            if(router != null){
                router.dispatch(activity, null);
            }
        }else {
            // 尝试获取消息，有了消息就传递进去，以便定位
            MessageEntry message = SearchIndexManager.getMessage(item.contactId, item.id);
            if(message != null) {
                ConversationActivity.openConversationWithExtras(activity, item.contactId, message.uuid, keyword);

            }else {
                ConversationActivity.openConversation(activity, item.contactId);
            }
        }
    }

    /**
     * Loads the avatar, then shows the name from the fast cache, or looks the contact up in the
     * background when the cache misses.
     */
    private void loadContactInfo(final String contactId) {
        loadAvatar(contactId, avatarView, 0);

        // A one-element array so the anonymous Runnable can read the captured value.
        final ContactEntry[] contacts = {contactCache.getContactDirect(contactId)};
        if (contacts[0] != null) {
            String contactDisplayName = ArrayUtils.maskContactName(contactId, contacts[0]);
            nameView.setText(contactDisplayName);
        }

        if (contacts[0] == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // This branch runs only when the direct lookup failed, so getContact is always
                    // called here.
                    final ContactEntry entry = contacts[0] == null ? contactCache.getContact(contactId) : null;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if the screen is destroyed or avatarView's tag no
                            // longer equals contactId, meaning the row now shows someone else.
                            if (lifecycleState.isDestroyed() || !contactId.equals(avatarView.getTag())) {
                                return;
                            }
                            if (entry != null) {
                                nameView.setText(entry.getMaskedDisplayName());
                            }
                        }
                    });
                }
            });
        }
    }
}
