/*
 * Builds a chat settings page of seven rows: four on/off rows, a row that opens the video guide, a
 * mode row that picks one of three values in a dialog, and a row that shows and clears the cache
 * size. Each switch row loads its saved value on a worker through ThreadHelper.execute and sets
 * its switch on the main thread through ThreadHelper.postToMain, skipping the update once the
 * activity is gone. Every row uses this fragment as click listener, and onClick tells rows apart
 * by view identity. The cache row keeps the raw byte count in a view tag, set by loadCacheSize, so
 * that clearing can report how much was freed.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.video.DalvenoVideoGuideActivity;

public class ChatSettingsFragment extends BaseFragment implements
        View.OnClickListener {

    private View notifyRow;
    private SwitchCompat notifySwitch;
    private View enterSendRow;
    private SwitchCompat enterSendSwitch;
    private View guideRow;
    private View previewRow;
    private SwitchCompat previewSwitch;
    private View readReceiptRow;
    private SwitchCompat readReceiptSwitch;
    private View modeRow;
    /**
     * Holds the current mode's label on the mode row, written only through updateModeText.
     */
    private TextView modeText;
    private View cacheRow;
    /**
     * Shows the formatted cache size; its R.id.axv tag carries the same size as a Long for the
     * analytics event after clearing.
     */
    private TextView cacheSizeText;
    /**
     * Dismissed and cleared in onDestroy; the progress dialog used while clearing the cache in
     * onClick is a separate local.
     */
    private ProgressDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.oh, container,
                false);
        initViews(contentView);
        return contentView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity parent,
                                 AppBarLayout appBar, YCTitleBar ab) {
        ab.setTitle(R.string.a_b);
        ab.setNavigationIcon(R.drawable.ah1);
        ab.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Each block finds one row and fills the same child ids: R.id.amr gets the title text,
     * R.id.ak_ the summary or current value, and R.id.aku is the switch, hidden on rows that have
     * no on/off state.
     */
    private void initViews(View contentView) {
        // enter send
        {
            enterSendRow = contentView.findViewById(R.id.b2r);
            TextView titleView = (TextView) enterSendRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.b8j);
            TextView summaryView = (TextView) enterSendRow
                    .findViewById(R.id.ak_);
            summaryView.setText(R.string.b8k);
            enterSendRow.findViewById(R.id.amn).setVisibility(
                    View.GONE);
            enterSendSwitch = (SwitchCompat) enterSendRow
                    .findViewById(R.id.aku);
            // Neither clickable nor focusable, so taps land on the row and onClick is the only
            // path that changes the switch.
            enterSendSwitch.setClickable(false);
            enterSendSwitch.setFocusable(false);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Defaults to off when no UserPreferences is available.
                    boolean e = false;
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        e = settings.isKeyboardEnterSendMessageEnabled();
                    }
                    final boolean enabled = e;
                    ThreadHelper
                            .postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    enterSendSwitch
                                            .setChecked(enabled);
                                }
                            });
                }
            });
            enterSendRow.setOnClickListener(this);
        }
        {
            // This row has no switch; a tap opens the video guide after a camera permission check
            // in onClick.
            guideRow = contentView.findViewById(R.id.b2v);
            ((TextView) guideRow
                    .findViewById(R.id.amr))
                    .setText(R.string.b8l);
            guideRow.findViewById(R.id.a1z).setVisibility(
                    View.GONE);
            guideRow.setOnClickListener(this);
        }
        {
            notifyRow = contentView.findViewById(R.id.b2u);
            TextView titleView = (TextView) notifyRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.awr);
            TextView summaryView = (TextView) notifyRow
                    .findViewById(R.id.ak_);
            summaryView.setText(R.string.aws);
            notifySwitch = (SwitchCompat) notifyRow
                    .findViewById(R.id.aku);
            notifySwitch.setClickable(false);
            notifySwitch.setFocusable(false);
            notifyRow.setOnClickListener(this);

            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Defaults to off when no UserPreferences is available.
                    boolean e = false;
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        e = settings.isNotifyEnabled();
                    }
                    final boolean enabled = e;
                    ThreadHelper
                            .postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    notifySwitch
                                            .setChecked(enabled);
                                }
                            });
                }
            });
        }
        {
            previewRow = contentView.findViewById(R.id.b2w);
            TextView titleView = (TextView) previewRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.on);
            TextView summaryView = (TextView) previewRow
                    .findViewById(R.id.ak_);
            summaryView.setText(R.string.oo);
            previewSwitch = (SwitchCompat) previewRow
                    .findViewById(R.id.aku);
            previewSwitch.setClickable(false);
            previewSwitch.setFocusable(false);
            previewRow.setOnClickListener(this);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Defaults to off when no UserPreferences is available.
                    boolean e = false;
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        e = settings.isPreviewEnabled();
                    }
                    final boolean enabled = e;
                    ThreadHelper
                            .postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    previewSwitch
                                            .setChecked(enabled);
                                }
                            });
                }
            });
        }
        {
            readReceiptRow = contentView.findViewById(R.id.b2q);
            TextView titleView = (TextView) readReceiptRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.o9);
            TextView summaryView = (TextView) readReceiptRow
                    .findViewById(R.id.ak_);
            summaryView.setText(R.string.o8);
            readReceiptSwitch = (SwitchCompat) readReceiptRow
                    .findViewById(R.id.aku);
            readReceiptSwitch.setClickable(false);
            readReceiptSwitch.setFocusable(false);
            readReceiptRow.setOnClickListener(this);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Unlike the other switches, read receipts default to on when no preferences
                    // object is available.
                    boolean e = true;
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        e = settings.isSendReadUiReceipt();
                    }
                    final boolean enabled = e;
                    ThreadHelper
                            .postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    readReceiptSwitch
                                            .setChecked(enabled);
                                }
                            });
                }
            });
        }
        {
            modeRow = contentView.findViewById(R.id.b2p);
            TextView titleView = (TextView) modeRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.aa1);
            modeText = (TextView) modeRow.findViewById(R.id.ak_);
            modeRow.findViewById(R.id.aku).setVisibility(
                    View.GONE);
            modeRow.setOnClickListener(this);

            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Mode 0 matches no case in updateModeText, so with no settings the summary
                    // keeps whatever text the layout gives it.
                    int m = 0;
                    UserSettings settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        m = settings.getMode();
                    }
                    final int mode = m;
                    ThreadHelper
                            .postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    updateModeText(mode);
                                }
                            });
                }
            });
        }
        // cache size related
        {
            // Clicks open a confirmation and then clear the cache; the summary view shows the size
            // loaded by loadCacheSize.
            cacheRow = contentView.findViewById(R.id.b30);
            TextView titleView = (TextView) cacheRow
                    .findViewById(R.id.amr);
            titleView.setText(R.string.nv);
            cacheSizeText = (TextView) cacheRow
                    .findViewById(R.id.ak_);
            cacheRow.findViewById(R.id.aku).setVisibility(
                    View.GONE);
            cacheRow.setOnClickListener(this);
            loadCacheSize();
        }
    }

    /**
     * Maps a stored mode to its label: 1, 2 and 3 each have their own string, and any other value
     * leaves modeText unchanged. showModeDialog pairs its values with the same strings.
     */
    private void updateModeText(int i) {
        switch (i) {
            case 1:
                modeText.setText(R.string.aa0);
                break;
            case 2:
                modeText.setText(R.string.a_z);
                break;
            case 3:
                modeText.setText(R.string.aa2);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == enterSendRow) {
            final boolean on = !enterSendSwitch.isChecked();
            enterSendSwitch.setChecked(on);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        settings.setKeyboardEnterSendMessageEnabled(on);
                    }
                }
            });
            // Logged for every toggle of this row, whether or not the value could be saved.
            Analytics.logNetworkEventWithParam("message", "uiaction",
                    on ? "enterissendOn" : "enterissendOff");
        } else if (v == guideRow) {
            // When requestCameraFragment returns true the guide is not opened here;
            // onRequestPermissionsResult opens it once request code 16 comes back granted.
            if (PermissionHelper.requestCameraFragment(this,
                    16)) {
                return;
            }
            openVideoGuide();
        } else if (v == notifyRow) {
            final boolean on = !notifySwitch.isChecked();
            notifySwitch.setChecked(on);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        settings.setNotifyEnabled(on);
                    }
                }
            });
        } else if (v == previewRow) {
            final boolean on = !previewSwitch.isChecked();
            previewSwitch.setChecked(on);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        settings.setPreviewEnabled(on);
                    }
                }
            });
        } else if (v == readReceiptRow) {
            final boolean on = !readReceiptSwitch.isChecked();
            readReceiptSwitch.setChecked(on);
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    UserPreferences settings = ServiceLocator
                            .getUserPreferences();
                    if (settings != null) {
                        settings.setSendReadUiReceipt(on);
                    }
                }
            });
        } else if (v == modeRow) {
            showModeDialog();
        } else if (v == cacheRow) {
            // Asks for confirmation first; the click event at the end of this branch is logged as
            // soon as the dialog is shown, whether or not the user confirms.
            String msg = getResources().getString(
                    R.string.nw);
            final AppDialog confirmDialog = new AppDialog(
                    getActivity(), msg);
            // The negative handler is empty, so cancelling changes nothing in this fragment.
            confirmDialog.setNegativeButton(R.string.bb,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    }, 3);
            confirmDialog.setPositiveButton(R.string.kt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            String loadingMsg = getString(R.string.nz);
                            // The progress dialog stays up while trimCache runs on the I/O
                            // executor.
                            final ProgressDialog loading = ProgressDialogs
                                    .createProgressDialog(activity,
                                            loadingMsg);
                            loading.show();
                            ThreadHelper.executeIo(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getResources().getString(R.string.ny);
                                        // If trimCache throws, nothing is posted and no success
                                        // event is logged; the failure only goes to the log and
                                        // the finally block still dismisses the progress dialog.
                                        ServiceLocator.trimCache();
                                        ThreadHelper
                                                .postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Dismissed before the isActivityGone check so the
                                                        // progress dialog closes even when the views are no
                                                        // longer updated.
                                                        DialogUtil
                                                                .dismissDialog(loading);
                                                        if (isActivityGone()) {
                                                            return;
                                                        }
                                                        // After a successful trim the row shows the
                                                        // formatted size of 0 bytes and is disabled, so it
                                                        // cannot be tapped again on this screen.
                                                        String sizeStr = AppContext
                                                                .get()
                                                                .getString(
                                                                        R.string.nx,
                                                                        ByteFormatter
                                                                                .formatSize(0L));
                                                        cacheSizeText
                                                                .setText(sizeStr);
                                                        cacheRow.setEnabled(false);
                                                        ToastUtil.showSnackbar(
                                                                contentView,
                                                                R.string.ny,
                                                                -1);
                                                        // The tag exists only once loadCacheSize has
                                                        // finished; if clearing completes first, the size
                                                        // event is skipped.
                                                        Object tag = cacheSizeText
                                                                .getTag(R.id.axv);
                                                        if (tag != null
                                                                && tag instanceof Long) {
                                                            long size = ((Long) tag)
                                                                    .longValue();
                                                            Analytics
                                                                    .logEventWithDuration(
                                                                            AppContext
                                                                                    .get(),
                                                                            "clean_cache_size",
                                                                            size);
                                                        }
                                                    }
                                                });
                                        // Logged on the I/O thread right after posting, so it runs
                                        // whether or not the activity is still there.
                                        Analytics
                                                .logEventWithParam(
                                                        AppContext
                                                                .get(),
                                                        "clean_cache",
                                                        "clean_success",
                                                        "y");
                                    } catch (Throwable e) {
                                        Logger.infoWithThrowable(
                                                "failed to trim cache", e);
                                    } finally {
                                        DialogUtil
                                                .dismissDialog(loading);
                                    }
                                }
                            });
                        }
                    }, 3);
            confirmDialog.show();
            Analytics.logEventWithParam(AppContext.get(),
                    "clean_cache", "click_clean", "y");
        }
    }

    /**
     * Reads the stored mode afresh on a worker, then builds the radio dialog on the main thread,
     * giving up if the activity is gone, null or finishing.
     */
    private void showModeDialog() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                int m = 0;
                UserSettings settings = ServiceLocator.getUserPreferences();
                if (settings != null) {
                    m = settings.getMode();
                }
                final int mode = m;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity host = getActivity();
                        if (isActivityGone() || host == null
                                || host.isFinishing()) {
                            return;
                        }

                        // labels and values are parallel arrays: position 0 is mode 2, position 1
                        // is mode 3, position 2 is mode 1, each with the same label updateModeText
                        // uses. Example: tapping the second item selects mode 3 and the
                        // R.string.aa2 label.
                        final String[] labels = new String[] {
                                AppContext.get().getResources()
                                        .getString(R.string.a_z),
                                AppContext.get().getResources()
                                        .getString(R.string.aa2),
                                AppContext.get().getResources()
                                        .getString(R.string.aa0) };
                        final int values[] = new int[] { 2, 3, 1 };
                        final AlertDialogBuilder mDialog = new AlertDialogBuilder(
                                host);
                        mDialog.setButtonStyle(1);
                        mDialog.setTitle(R.string.aa1);
                        final RadioIntAdapter adapter = new RadioIntAdapter(
                                host, values, labels);
                        adapter.setSelectedValue(mode);
                        mDialog.setAdapter(adapter);
                        // Item taps only move the selection inside the adapter; nothing is saved
                        // until the positive button is pressed.
                        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent,
                                    View view, int position,
                                    long id) {
                                int mode = values[position];
                                adapter.setSelectedValue(mode);
                            }
                        });
                        mDialog.setPositiveButton(R.string.r8,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        final int selected = adapter
                                                .getSelectedValue();
                                        // Picking the mode that was stored when the dialog opened
                                        // does nothing; otherwise the label changes at once and
                                        // the new mode is saved on a worker.
                                        if (selected != mode) {
                                            updateModeText(selected);
                                            ThreadHelper
                                                    .execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            UserSettings store = ServiceLocator
                                                                    .getUserPreferences();
                                                            if (store != null) {
                                                                store.setMode(selected);
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                        mDialog.show();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes loadingDialog and any AppUpdateManager dialog for this activity before the
        // fragment goes away.
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
        if (AppUpdateManager.getInstance() != null) {
            AppUpdateManager
                    .getInstance().dismissDialog(activity);
        }
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // 16 is the request code passed to requestCameraFragment in onClick; the guide opens only
        // when the first result is a grant, and a denial does nothing.
        if (requestCode == 16) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openVideoGuide();
            }
        }
    }

    /**
     * Starts the video guide activity, then applies ActivityTransition.pageStartUp to the host
     * activity; reached from onClick when no permission request is pending, or from
     * onRequestPermissionsResult.
     */
    private void openVideoGuide() {
        Intent intent = new Intent(activity,
                DalvenoVideoGuideActivity.class);
        startActivity(intent);
        ActivityTransition.pageStartUp(activity);
    }

    // cache size related
    private void loadCacheSize() {
        // Measures the cache and builds the display string on a worker, so only the text and tag
        // updates run on the main thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                long s = ServiceLocator.getCacheSize();
                final long size = s;
                final String sizeStr = AppContext
                        .get().getString(
                                R.string.nx,
                                ByteFormatter
                                        .formatSize(size));
                ThreadHelper
                        .postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityGone()) {
                                    return;
                                }
                                cacheSizeText
                                        .setText(sizeStr);
                                // The raw byte count is kept beside the text so the cache-clearing
                                // path can log the size that was freed.
                                cacheSizeText
                                        .setTag(
                                                R.id.axv,
                                                size);
                            }
                        });
            }
        });
    }
}
