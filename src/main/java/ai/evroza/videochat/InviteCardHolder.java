/*
 * Shows a promo card that invites the user to find friends through Facebook or WhatsApp, chosen by
 * the card name. A card tap checks the network, then either opens Facebook friends or starts
 * account binding, or fetches a WhatsApp invite link behind a progress dialog before sharing. The
 * close button opens a small popup; tapping it removes the card from the adapter and, in the
 * background, updates the saved card settings and moves the card to the end of the saved list.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalveno.data.entry.ContactCardEntry;
import com.dalveno.data.entry.ContactCardListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class InviteCardHolder extends BaseContactHolder implements View.OnClickListener {
    public CardView cardView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageButton closeButton;
    public ImageView iconView;
    /**
     * Set by bind. While it is null, every tap is ignored.
     */
    private ContactCardItem currentItem;

    public InviteCardHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, ContactStore store, AppSettings settings, ViewGroup parent, int spanCount, LayoutInflater inflater, int cardType) {
        super(activity, fragment, adapter, store, settings, parent, spanCount, inflater, cardType);
        this.cardView = (CardView) this.rootView;
        this.titleView = (TextView) this.rootView.findViewById(R.id.b0k);
        this.subtitleView = (TextView) this.rootView.findViewById(R.id.b0h);
        this.closeButton = (ImageButton) this.rootView.findViewById(R.id.b0j);
        this.iconView = (ImageView) this.rootView.findViewById(R.id.b0i);
        // The card listener is set once here, while the close button's listener is set in bind.
        this.cardView.setOnClickListener(this);
    }

    @Override
    public void bind(ContactCardItem item, int position) {
        this.currentItem = item;
        // Only facebook and whatsapp set content. Any other card name leaves the views showing
        // whatever the previous bind put there.
        if ("facebook".equals(item.contactCard.cardName)) {
            this.cardView.setCardBackgroundColor(this.hostActivity.getResources().getColor(R.color.f_));
            this.titleView.setText(R.string.a8d);
            this.subtitleView.setText(R.string.a8c);
            this.iconView.setImageResource(R.drawable.alt);
        } else if ("whatsapp".equals(item.contactCard.cardName)) {
            this.cardView.setCardBackgroundColor(this.hostActivity.getResources().getColor(R.color.fc));
            this.titleView.setText(R.string.a8g);
            this.subtitleView.setText(R.string.a8f);
            this.iconView.setImageResource(R.drawable.alr);
        }
        this.closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        final ContactCardItem item = this.currentItem;
        if (item != null) {
            if (view == this.closeButton) {
                showClosePopup(view, item);
            } else if (view == this.cardView) {
                if ("facebook".equals(item.contactCard.cardName)) {
                    openFacebookCard(item);
                    // The open helper runs first, and the click is logged in both cases, with a
                    // _not_network suffix when offline.
                    if (NetworkChecker.isConnected()) {
                        Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_facebook");
                    } else {
                        Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_facebook_not_network");
                    }
                } else if ("whatsapp".equals(item.contactCard.cardName)) {
                    openWhatsappCard(item);
                    if (NetworkChecker.isConnected()) {
                        Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_whatsapp");
                    } else {
                        Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_whatsapp_not_network");
                    }
                }
            }
        }
    }

    private void showClosePopup(View view, final ContactCardItem item) {
        View contentView = this.inflater.inflate(R.layout.p6, null, false);
        // -2 is WRAP_CONTENT for both sides. Focusable true plus setOutsideTouchable let a tap
        // outside the popup dismiss it.
        final PopupWindow popup = new PopupWindow(contentView, -2, -2, true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        final int[] viewCoords = new int[2];
        view.getLocationOnScreen(viewCoords);
        final int margin = ScreenUtils.dpToPx(3);
        // The freshly inflated view has not been measured yet, so this first x is corrected by the
        // layout listener once the real width is known. Example: view at x 500, width 60, popup
        // width 200, margin 9 px gives 500 − 200 + 60 − 9 = 351, putting the popup's right edge 9
        // px inside the view's right edge.
        final int popupX = (viewCoords[0] - contentView.getMeasuredWidth()) + view.getWidth() - margin;
        final int popupY = viewCoords[1] + margin;
        // Re-anchor the popup once its real size is known
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastWidth = 0;
            private int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                int width = contentView.getWidth();
                int height = contentView.getHeight();
                // Only growth triggers an update. A smaller size keeps the old position and the
                // stored last size.
                if (width > this.lastWidth || height > this.lastHeight) {
                    if (popup.isShowing()) {
                        popup.update(((viewCoords[0] - width) + view.getWidth()) - margin, viewCoords[1] + margin, width, height);
                    }
                    this.lastWidth = width;
                    this.lastHeight = height;
                }
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The card leaves the list at once on the UI thread, and the saved settings are
                // updated afterwards on a background thread.
                adapter.removeItem(item);
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactCardEntry card = appSettings.getMainContactCard(item.contactCard.cardName);
                        // Type is incremented and timestamp set to -1 before the card is saved.
                        // Then the card name is moved to the end of the stored list, and that list
                        // is saved too.
                        card.type++;
                        card.timestamp = -1;
                        appSettings.setMainContactCard(card);
                        ContactCardListEntry cardList = appSettings.getMainContactCardList();
                        cardList.moveToEnd(item.contactCard.cardName);
                        appSettings.setMainContactCardList(cardList);
                        if ("facebook".equals(item.contactCard.cardName)) {
                            Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_facebook_close");
                        } else if ("whatsapp".equals(item.contactCard.cardName)) {
                            Analytics.logEventWithParam(AppContext.getContext(), "yc_main_contact", "click", "c_card_whatsapp_close");
                        }
                    }
                });
            }
        });
        // Gravity 0 places the popup at raw screen coordinates, which matches the values taken
        // from getLocationOnScreen.
        popup.showAtLocation(view, 0, popupX, popupY);
    }

    /**
     * Offline shows a snackbar. Online reads the binding state off the UI thread and then, back on
     * it, opens FacebookFriendFragment if bound, or otherwise asks the list fragment to bind an
     * account. A null fragment means nothing happens.
     */
    private void openFacebookCard(final ContactCardItem item) {
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(this.cardView.getRootView(), this.hostActivity.getString(R.string.a8e), -1);
        } else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean binded = appSettings.isBindedFacebook();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (binded) {
                                DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, FacebookFriendFragment.class, null, 1);
                                return;
                            }
                            ContactListFragment fragment = adapter.getFragment();
                            if (fragment != null) {
                                fragment.bindFacebookAccount();
                            }
                        }
                    });
                }
            });
        }
    }

    private void openWhatsappCard(ContactCardItem item) {
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(this.cardView.getRootView(), this.hostActivity.getString(R.string.a8e), -1);
        } else {
            inviteViaWhatsapp(this.hostActivity);
        }
    }

    /**
     * Must run on the UI thread, since it creates and shows the dialog. Each outcome is posted
     * back and acts only if the activity is still alive: an invalid login shows fu, a found link
     * opens WHATSAPP sharing, and a null link, including one left null after an ApiException,
     * shows b8r. The progress dialog is dismissed in every case.
     */
    private void inviteViaWhatsapp(final Activity activity) {
        ThreadUtils.ensureUiThread();
        if (activity != null && !activity.isFinishing()) {
            final Dialog progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.b8e));
            progressDialog.show();
            try {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry loginEntry = null;
                        GroupInviteApi.InviteLink link = null;
                        UserProfileManager profileManager = ServiceLocator.getAccountManager();
                        if (profileManager != null) {
                            loginEntry = profileManager.getLoginEntry();
                        }
                        if (loginEntry == null || !loginEntry.isValid()) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && !activity.isFinishing()) {
                                        DialogUtils.dismissDialog(progressDialog);
                                        ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.fu, -1);
                                    }
                                }
                            });
                            return;
                        }
                        try {
                            link = InviteLinkApi.queryInviteLink(loginEntry, "WHATSAPP");
                        } catch (ApiException e) {
                            if (DebugFlags.enabled) {
                                e.printStackTrace();
                            }
                        }
                        if (link != null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && !activity.isFinishing()) {
                                        DialogUtils.dismissDialog(progressDialog);
                                        ShareHelper2.shareInviteLink(hostActivity, null, rootView, "WHATSAPP", null);
                                    }
                                }
                            });
                            return;
                        }
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    DialogUtils.dismissDialog(progressDialog);
                                    ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.b8r, -1);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // Covers a failure to schedule the background work. The dialog is closed and the
                // error snackbar shown in the same way as for a missing link.
                if (DebugFlags.enabled) {
                    e.printStackTrace();
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing()) {
                            DialogUtils.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.b8r, -1);
                        }
                    }
                });
            }
        }
    }
}
