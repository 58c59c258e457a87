/*
 * Fills one contact row of a pick-contact list and handles taps on it. bind first shows whatever
 * contact data and avatar ContactManager already holds for the item's label. It then loads the
 * missing parts through ThreadDispatcher and applies them only if the row still shows the same
 * item. ContactSelectionState decides whether the plain or the selection layout is visible, and
 * supplies per-account states and a renderer for highlighted text. A tap opens the next screen at
 * once, or first asks the wallet manager on a PriorityThread whether the peer qualifies, then
 * opens the screen or shows the host's coin dialog.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class TransferTargetHolder implements View.OnClickListener {
    private Activity activity;
    public ViewGroup parent;
    public View rootView;
    /**
     * Shared selection state; its mode decides which layout is visible and which TextView receives
     * the name.
     */
    private ContactSelectionState selectionState;
    private RedPacketPickContactFragment host;
    private LayoutInflater inflater;
    private ContactManager contactCache;
    /**
     * Passed on as extra.package.type when a tap opens the send-red-package screen.
     */
    private String packageType;
    /**
     * The item last bound; background loads compare against it to drop results for a row that has
     * since been rebound.
     */
    private LabelValueItem currentItem;
    /**
     * Created on first use and reused for every later highlighted rendering.
     */
    private ForegroundColorSpan highlightSpan;
    /**
     * Only one of normalView and selectView is visible at a time; bind chooses which.
     */
    private View normalView;
    private View selectView;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView subtitleText;
    private TextView amountText;
    private ImageView badgeImage;

    public TransferTargetHolder(Activity activity, RedPacketPickContactFragment host, ContactSelectionState selectionState, ContactManager contactCache, ViewGroup parent, int planId, LayoutInflater inflater, int itemRes, String packageType) {
        this.activity = activity;
        this.selectionState = selectionState;
        this.host = host;
        this.inflater = inflater;
        this.contactCache = contactCache;
        this.parent = parent;
        this.packageType = packageType;
        // Inflated without attaching to parent; this holder handles clicks on the whole row.
        this.rootView = this.inflater.inflate(itemRes, this.parent, false);
        this.rootView.setOnClickListener(this);
        this.normalView = this.rootView.findViewById(R.id.a92);
        this.selectView = this.rootView.findViewById(R.id.ahj);
        this.nameText = (TextView) this.rootView.findViewById(R.id.r2);
        this.subtitleText = (TextView) this.rootView.findViewById(R.id.r3);
        this.amountText = (TextView) this.rootView.findViewById(R.id.ahe);
        this.avatarImage = (ImageView) this.rootView.findViewById(R.id.r0);
        this.badgeImage = (ImageView) this.rootView.findViewById(R.id.a0m);
    }

    /**
     * Items that are null or have an empty label are skipped, leaving the previous contents.
     * Cached contact data and avatar are shown at once, with cleared text and the default avatar
     * when absent.
     */
    public void bind(final LabelValueItem item, final int position) {
        if (item == null || TextUtils.isEmpty(item.label)) {
            return;
        }
        this.currentItem = item;
        if (this.selectionState.isSelectionMode()) {
            this.setVisibilityIfChanged(this.selectView, View.VISIBLE);
            this.setVisibilityIfChanged(this.normalView, View.GONE);
        } else {
            this.setVisibilityIfChanged(this.selectView, View.GONE);
            this.setVisibilityIfChanged(this.normalView, View.VISIBLE);
        }
        final String label = item.label;
        boolean fetchEntry = false;
        ContactEntry entry = this.contactCache.getContactDirect(label);
        boolean fetchBitmap = false;
        Bitmap cachedBitmap = this.contactCache.getCachedRadiusThumb(label);
        this.bindContact(entry, position, item.value);
        this.setAvatar(cachedBitmap);
        if (cachedBitmap == null) {
            fetchBitmap = true;
        }
        if (entry == null) {
            fetchEntry = true;
        }
        // load whatever was missing from the cache in the background
        if (fetchEntry || fetchBitmap) {
            final boolean finalFetchEntry = fetchEntry;
            final boolean finalFetchBitmap = fetchBitmap;
            // Only the missing pieces are loaded: a cached contact with no cached thumbnail
            // fetches just the thumbnail.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry loadedEntry = null;
                    Bitmap loadedBitmap = null;
                    if (finalFetchEntry) {
                        loadedEntry = TransferTargetHolder.this.contactCache.getContact(label);
                    }
                    if (finalFetchBitmap) {
                        loadedBitmap = TransferTargetHolder.this.contactCache.getRadiusThumb(label);
                    }
                    // Nothing is posted when both loads come back null, so the placeholder
                    // contents stay.
                    if (loadedEntry != null || loadedBitmap != null) {
                        final ContactEntry finalEntry = loadedEntry;
                        final Bitmap finalBitmap = loadedBitmap;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Compared by reference: if the row was rebound to another item
                                // while loading, these results are dropped.
                                if (TransferTargetHolder.this.currentItem != item) {
                                    return;
                                }
                                if (finalEntry != null) {
                                    TransferTargetHolder.this.bindContact(finalEntry, position, item.value);
                                }
                                if (finalBitmap != null) {
                                    TransferTargetHolder.this.setAvatar(finalBitmap);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A null bitmap falls back to the default avatar drawable, so each bind replaces any picture
     * left from a previous contact.
     */
    private void setAvatar(Bitmap bitmap) {
        if (bitmap != null) {
            this.avatarImage.setImageBitmap(bitmap);
        } else {
            this.avatarImage.setImageResource(R.drawable.av2);
        }

    }

    /**
     * In normal mode the name goes to nameText. In selection mode amountText gets the name or the
     * rendered match text, and the subtitle may carry the match text; keyword is the item's value,
     * passed to the renderer. A null entry clears both name views and hides the subtitle and
     * badge.
     */
    private void bindContact(ContactEntry entry, int position, String keyword) {
        int state = -1;
        SpannableString highlighted = null;
        if (entry != null) {
            String displayName = entry.getName();
            if (this.selectionState.isSelectionMode()) {
                if (this.selectionState.selectionStates != null && this.selectionState.selectionRenderer != null) {
                    // The state is looked up by the contact's account; with no state, no state map
                    // or no renderer, nothing is rendered and the plain name is shown.
                    Integer stateValue = this.selectionState.selectionStates.get(entry.account);
                    if (stateValue != null) {
                        state = stateValue.intValue();
                        if (this.highlightSpan == null) {
                            this.highlightSpan = new ForegroundColorSpan(this.activity.getResources().getColor(R.color.cz));
                        }

                        highlighted = this.selectionState.selectionRenderer.render(this.activity, entry, keyword, state, this.highlightSpan);
                    }
                }

                if (highlighted != null) {
                    // State 5 shows the rendered text in place of the name, with the subtitle
                    // hidden; any other state keeps the name and puts the rendered text in the
                    // subtitle.
                    if (5 == state) {
                        this.amountText.setText(highlighted);
                        this.setVisibilityIfChanged(this.subtitleText, View.GONE);
                    } else {
                        this.amountText.setText(displayName);
                        this.subtitleText.setText(highlighted);
                        this.setVisibilityIfChanged(this.subtitleText, View.VISIBLE);
                    }
                } else {
                    this.amountText.setText(displayName);
                    this.setVisibilityIfChanged(this.subtitleText, View.GONE);
                }
            } else {
                this.nameText.setText(displayName);
                this.setVisibilityIfChanged(this.subtitleText, View.GONE);
            }

            // The badge icon comes from the certified level, and the badge is shown only when
            // certified is above 0.
            this.badgeImage.setImageResource(ContactHelper.getOnlineIcon(entry.certified));
            this.badgeImage.setVisibility(entry.certified > 0 ? View.VISIBLE : View.GONE);
        } else {
            this.nameText.setText((CharSequence) null);
            this.amountText.setText((CharSequence) null);
            this.setVisibilityIfChanged(this.subtitleText, View.GONE);
            this.setVisibilityIfChanged(this.badgeImage, View.GONE);
        }

    }

    /**
     * Skips setVisibility when the view already has the requested visibility, avoiding redundant
     * calls on repeated binding.
     */
    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }

    }

    /**
     * Acts only on taps on this row that has a bound item with a non-empty label and a host. If
     * the host asks for a wallet check, its loading indicator is shown and the check runs on a
     * PriorityThread; otherwise navigate runs straight away.
     */
    @Override
    public void onClick(View view) {
        if (view != null && view == this.rootView && this.currentItem != null && this.host != null) {
            final String peerId = this.currentItem.label;
            if (!TextUtils.isEmpty(peerId) && this.host != null) {
                if (this.host.isCheckSupportWallet()) {
                    this.host.showLoading();
                    (new PriorityThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing wallet manager, account manager or login hides the loading
                            // indicator and ends the tap without navigating.
                            DonateConfig walletManager = UserDataManager.getWalletManager();
                            if (walletManager == null) {
                                TransferTargetHolder.this.host.hideLoading();
                            } else {
                                AccountManager2 accountManager = UserDataManager.getAccountManager();
                                if (accountManager == null) {
                                    TransferTargetHolder.this.host.hideLoading();
                                } else {
                                    LoginEntry loginEntry = accountManager.getLoginEntry();
                                    if (loginEntry == null) {
                                        TransferTargetHolder.this.host.hideLoading();
                                    } else {
                                        final Boolean canTransfer = walletManager.checkUnlinkedInvite(loginEntry, TransferTargetHolder.this.activity, peerId);
                                        // A null answer ends the thread here without posting
                                        // anything to the host.
                                        if (canTransfer == null) {
                                            return;
                                        }

                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The answer is applied only if the host fragment is
                                                // still alive: true opens the next screen, false
                                                // shows the host's coin dialog.
                                                if (ActivityState.isFragmentAlive(TransferTargetHolder.this.host)) {
                                                    TransferTargetHolder.this.host.hideLoading();
                                                    if (canTransfer.booleanValue()) {
                                                        TransferTargetHolder.this.navigate(peerId);
                                                    } else {
                                                        TransferTargetHolder.this.host.createCoinDialog();
                                                    }

                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    })).start();
                } else {
                    this.navigate(peerId);
                }

            }
        }
    }

    /**
     * Chooses the destination from the host's action: the transfer screen, a result carrying the
     * picked peer id, or by default the send-red-package screen. Both screen branches pass the
     * peer id as extra.peer.id with extra.finish-anim set to 1.
     */
    private void navigate(String peerId) {
        String action = this.host.getAction();
        Intent intent;
        // The transfer branch also reports an entry click and passes the host's coin type, then
        // calls presentDefault on the host.
        if ("action.enter.transfer".equals(action)) {
            WalletReporter.reportSimple("YeeWalletInternalTransferEntryClick", "FromYeeWallet");
            Bundle transferArgs = new Bundle();
            transferArgs.putInt("present_flags_input_mode", 34);
            transferArgs.putInt("present_flags", 34);
            transferArgs.putString("extra.peer.id", peerId);
            transferArgs.putInt("extra.finish-anim", 1);
            transferArgs.putBoolean("key_extra_change_user", true);
            transferArgs.putString("extra_coin_type", this.host.getCoinType());
            DalvenoContainerActivity.presentFragmentWithAnim(this.activity, TransferViaContactFragment.class, transferArgs, 1);
            this.host.presentDefault();
        } else if ("action.select.user".equals(action)) {
            intent = new Intent();
            intent.putExtra("extra_select_hid", peerId);
            // -1 is Activity.RESULT_OK; the caller receives the peer id under extra_select_hid.
            this.host.setResultWithIntent(-1, intent);
            this.host.presentDefault();
        } else {
            // The default branch asks the send screen to go back to the conversation and does not
            // call presentDefault.
            Bundle sendArgs = new Bundle();
            sendArgs.putInt("present_flags", 34);
            sendArgs.putString("extra.peer.id", peerId);
            sendArgs.putBoolean("extra.back-to-conversation", true);
            sendArgs.putInt("extra.finish-anim", 1);
            sendArgs.putString("extra.package.type", this.packageType);
            DalvenoContainerActivity.presentFragmentWithAnim(this.activity, SendRedPackageFragment.class, sendArgs, 1);
        }

    }
}
