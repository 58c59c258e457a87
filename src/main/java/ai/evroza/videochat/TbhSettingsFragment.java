/*
 * A settings page with one row that shows and toggles a no-disturb flag for a fixed account, whose
 * hid comes from IdUtils.internationalNumberToHid on a constant number. bindViews reads that
 * account's contact on a worker thread and sets the switch to the inverse of contact.pinned, or
 * calls presentDefault when no contact is found. Tapping the row sends the new setting through
 * ContactService on a PriorityThread. On success it writes the value back into the stored contact
 * and then flips the switch on the main thread. A non-cancelable loading dialog covers the request
 * and is dismissed whatever the outcome.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.net.URLEncoder;

public class TbhSettingsFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout noDisturbItem;
    private SwitchCompat noDisturbSwitch;
    private ProgressDialog2 loadingDialog;
    private View rootView;
    private TbhManager tbhManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleBar.setTitle(getString(R.string.oh));
        applyBackground(R.color.l6);
    }

    private void applyBackground(int colorResId) {
        setTitleBarColor(colorResId);
        titleBar.setBackgroundColor(getColorValue(colorResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.qz, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    protected void setupTitleBar(final DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.ao0);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    private void bindViews(View view) {
        noDisturbItem = (LinearLayout) view.findViewById(R.id.b3a);
        noDisturbItem.setOnClickListener(this);

        TextView title = (TextView) noDisturbItem.findViewById(R.id.amr);
        title.setText(R.string.ao0);
        noDisturbSwitch = (SwitchCompat) noDisturbItem.findViewById(R.id.aku);
        // The switch ignores touch and focus, so the row's click listener is the only way to
        // change it. The switch moves only after the server has accepted the change.
        noDisturbSwitch.setClickable(false);
        noDisturbSwitch.setFocusable(false);
        // Besides reading the contact, this also turns the TbhManager off, as the result page
        // does.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (tbhManager == null) {
                    tbhManager = ServiceLocator.getTbhManager();
                }
                if (tbhManager != null) {
                    tbhManager.setEnabled(false);
                }
                final ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore != null) {
                    // Must be the same constant that onClick uses, or the switch would show one
                    // account and the tap would change another.
                    String attentionHid = IdUtils.internationalNumberToHid("+80900000000");
                    ContactEntry contact = contactStore.getContactDirect(attentionHid);
                    // getContactDirect is tried first and getContact only when it returns null.
                    // With no contact store nothing is posted and the switch keeps its layout
                    // default.
                    if (contact == null) {
                        contact = contactStore.getContact(attentionHid);
                    }
                    if (contact != null) {
                        final boolean isNoDisturb = contact.pinned;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                // The switch is checked when pinned is false. Example:
                                // pinned=false gives a checked switch.
                                noDisturbSwitch.setChecked(!isNoDisturb);
                            }
                        });
                    } else {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (DebugFlags.debugEnabled) {
                                    Logger.info("[TBH_J] not attention TBH official");
                                }
                                presentDefault();
                            }
                        });
                    }
                }
            }
        });
    }

    private void setNoDisturb(final String accountHid, final boolean isNoDisturb) {

        // When offline, the tap shows a snackbar and sends nothing.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(rootView, R.string.b49, -1);
            return;
        }
        showLoading();
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The finally block posts the dialog dismissal even when updateNoDisturb
                    // throws an unchecked exception.
                    updateNoDisturb();
                } finally {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissDialog(loadingDialog);
                            loadingDialog = null;
                        }
                    });
                }
            }

            private void updateNoDisturb() {
                LoginEntry loginEntry = SubscriptionHelper.currentLogin();
                // true sends "noDisturb=1", false "noDisturb=0", the value the account's refresh
                // reads back into the contact. URL encoding leaves "0" and "1" unchanged.
                String config = "noDisturb=" + URLEncoder.encode((isNoDisturb ? "1" : "0"));
                // A one-element array lets the posted Runnable read a value assigned after the
                // declaration. An ApiException leaves it false.
                final boolean[] result = {false};
                try {
                    result[0] = ContactService.setSubscriptionConfig(loginEntry, accountHid, config);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                // The local contact is changed only after the server accepts, so a failed request
                // leaves pinned as it was.
                if (result[0]) {
                    ContactStore contactStore = ServiceLocator.getContactManager();
                    if (contactStore != null) {
                        ContactEntry contact = contactStore.getContact(accountHid);
                        if (contact != null) {
                            contact.pinned = isNoDisturb;
                            contactStore.saveContact(contact);
                        }
                    }
                }

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Skips every view update when the activity has gone.
                        if (isActivityGone()) {
                            return;
                        }
                        if (result[0]) {
                            // Worked case: the switch is checked (pinned=false), so a tap sends
                            // isNoDisturb=true. On success pinned becomes true and the switch
                            // unchecks. The next tap sends false.
                            noDisturbSwitch.setChecked(!isNoDisturb);
                        } else {
                            ToastUtil.showSnackbar(rootView, R.string.b49, -1);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v == noDisturbItem) {
            boolean isNoDisturb = noDisturbSwitch.isChecked();
            setNoDisturb(IdUtils.internationalNumberToHid("+80900000000"), isNoDisturb);
        }
    }

    /**
     * Replaces any earlier loading dialog with a new non-cancelable one. The finally block in
     * setNoDisturb dismisses it and clears the field.
     */
    private Dialog showLoading() {
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
        loadingDialog = new ProgressDialog2(getActivityContext());
        loadingDialog.setMessage(getString(R.string.b4_));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        return loadingDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog still showing if the page dies during a request.
        DialogUtil.dismissDialog(loadingDialog);
    }

    @Override
    public String getPageName() {
        return "settings";
    }
}
