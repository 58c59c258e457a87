package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

/**
 * Search-result row for a contact match. The switch in bindItem picks which contact fields fill
 * the name and detail lines. A click opens the contact's profile.
 */
public class MessageHolder extends BaseContactViewHolder implements View.OnClickListener {

    FtsItems.ContactItem item;

    public ImageView avatarView;
    public TextView nameView;
    public TextView detailView;
    public TextView badgeView;

    public MessageHolder(final Activity activity, ChatDataSource chatDataSource, BaseFragment2 fragment, LoginEntry mine, MessageStore messageStore, ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType, LayoutInflater inflater, int resLayout) {
        super(activity, chatDataSource, fragment, mine, messageStore, contactManager, appSettings, parent, viewType, inflater, resLayout);
        avatarView = rootView.findViewById(R.id.ayh);
        nameView = rootView.findViewById(R.id.ayi);
        detailView = rootView.findViewById(R.id.ayk);
        badgeView = rootView.findViewById(R.id.ayj);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord record, int position) {
        // record.entry.data must be a ContactItem. Any other type throws ClassCastException here.
        item = (FtsItems.ContactItem) record.entry.data;
        loadAvatar(item.contactId, avatarView, 0);
        // Computed once per bind. Any value outside 1 to 15 falls to the default branch.
        final int score = item.computeScore();
        final String highlightPrefix = activity.getResources().getString(R.string.a1m);
        final String noteHighlightPrefix = activity.getResources().getString(R.string.a1h);
        final String customNameHighlightPrefix = activity.getResources().getString(R.string.a1k);
        // the score tells which fields matched the query and decides what each line shows
        switch (score) {
            // Only the alias fills this row. The detail line is hidden so text from an earlier
            // bind does not stay visible.
            case 1: {
                applyVisibility(detailView, View.GONE);

                // record.msgId is passed as the keyword to highlight in every branch.
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.alias, record.msgId);
                nameView.setText(nb);
                break;
            }
            case 2: {
                // The name line is filled from the contact cache, possibly later from a worker
                // thread.
                loadContactName(item.contactId);

                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.nickname, record.msgId);
                // The prefix is inserted after highlighting, so the spans shift along with the
                // text and the prefix itself is never highlighted.
                nb.insert(0, highlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 3: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.alias, record.msgId);

                nameView.setText(nb);

                nb = SearchTextUtils.highlightKeyword(item.nickname, record.msgId);
                nb.insert(0, highlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 4: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);

                applyVisibility(detailView, View.VISIBLE);
                showNickname(detailView, item.contactId);
                break;
            }
            case 5: {
                applyVisibility(detailView, View.VISIBLE);
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.alias, record.msgId);
                // This branch uses the custom-name prefix rather than the general one.
                nb.insert(0, customNameHighlightPrefix);
                detailView.setText(nb);

                nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);
                nameView.setText(nb);
                break;
            }
            case 6: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);

                nb = SearchTextUtils.highlightKeyword(item.nickname, record.msgId);
                nb.insert(0, highlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 7: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.nickname, record.msgId);
                nb.insert(0, highlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 8: {
                loadContactName(item.contactId);

                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 9: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.alias, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 10: {
                loadContactName(item.contactId);

                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 11: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.alias, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.nickname, record.msgId);
                nb.insert(0, highlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            // Cases 12 to 15 all render the same way: remark on the name line, note with the note
            // prefix below.
            case 12: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 13: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 14: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            case 15: {
                SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.remark, record.msgId);

                nameView.setText(nb);
                nb = SearchTextUtils.highlightKeyword(item.note, record.msgId);
                nb.insert(0, noteHighlightPrefix);
                applyVisibility(detailView, View.VISIBLE);
                detailView.setText(nb);
                break;
            }
            default:
                // No field-specific layout: the name comes from the cache and the detail line is
                // hidden.
                loadContactName(item.contactId);
                applyVisibility(detailView, View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Sent on every click, even when nothing opens.
        Broadcasts.send("fts.action.CLICK_HEADER");
        v.getTag(R.id.ayq);
        // A click before the first bind, or on an item without a contact id, opens nothing.
        if (this.item != null && !TextUtils.isEmpty(item.contactId)) {
            // Keeps a quick second tap from opening the profile twice.
            ViewUtils.disableClickTemporarily(v);
            ProfileFragment.openProfile(activity, item.contactId, true, "", null, 1);
        }
    }

    /**
     * Fills the name line from the cached entry when present. Otherwise it fetches the entry on a
     * worker thread and applies it on the main thread.
     */
    private void loadContactName(final String contactId) {
        // One-element array so the anonymous Runnable can read the lookup result through a final
        // local.
        final ContactEntry[] entryHolder = new ContactEntry[1];
        entryHolder[0] = contactCache.getContactDirect(contactId);
        if (entryHolder[0] != null) {
            String displayStr = ArrayUtils.maskContactName(contactId, entryHolder[0]);
            nameView.setText(displayStr);
        }
        // On a cache miss the name line keeps its current text until the fetch returns. A null
        // fetch leaves it unchanged.
        if (entryHolder[0] == null) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry entryUpdated = null;
                    if (entryHolder[0] == null) {
                        entryUpdated = contactCache.getContact(contactId);
                    }
                    final ContactEntry entry = entryUpdated;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have finished while the fetch ran.
                            if (lifecycleState.isActivityFinished()) {
                                return;
                            }
                            // Relies on avatarView being tagged with the contact id of the current
                            // bind. If the row now shows another contact, the result is dropped.
                            if (!contactId.equals(avatarView.getTag())) {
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
