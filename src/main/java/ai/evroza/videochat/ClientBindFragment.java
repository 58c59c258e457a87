/*
 * Shows a bind request from another client device and lets the user accept, reject, take the
 * device offline or leave. The entry is read from the CallManager in onCreate, and a
 * "SideClientBind" push handler, added on a worker, updates the page when a state change or a new
 * request arrives. Each action runs on a ThreadDispatcher worker. It saves the entry's action and
 * state, overwrites them with the response, calls the server and/or CallManager.handleClientBind,
 * and restores the saved values on failure. Results are posted to the main thread. Static fields
 * expose whether a page is resumed, a weak reference to the latest instance, and per-nonce reject
 * times shared by all instances.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

public class ClientBindFragment extends BaseContainerFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Keyed by the entry nonce. rejectStartTimes holds the first reject of the current one-hour
     * window, and rejectRepeatTimes holds the latest reject inside that window. Both are cleared
     * for a nonce on a successful accept or timeout response.
     */
    public static HashMap<String, Long> rejectStartTimes = new HashMap<>();
    public static HashMap<String, Long> rejectRepeatTimes = new HashMap<>();

    /**
     * The entry being answered. It is null when none was loaded or after an offline push, and
     * every action method then returns false.
     */
    private ClientBindEntry bindEntry;
    /**
     * True when the entry's action is not "Request". The page then shows the loading layout, and
     * leaving sends no cancel.
     */
    private boolean isPassive;

    /**
     * Static so isShowing() can be read without a live instance. Set in onResume and cleared in
     * onPause.
     */
    private static boolean resumed;
    private LinearLayout requestLayout;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private TextView backText;
    private TextView deviceIdText;
    private TextView rejectText;
    private Button acceptButton;
    private Button offlineButton;
    private CheckBox autoAcceptBox;

    /**
     * The old bind read before an accept, written back if the accept fails.
     */
    private ClientBindEntry previousEntry;
    /**
     * savedAction and savedStatus are shared by every action method. They hold the entry's values
     * before the overwrite so that a failure can restore them.
     */
    private String savedAction;
    private String savedStatus;
    private LinearLayout resultLayout;
    private ConfirmDialog confirmDialog;
    /**
     * Set on each accept click: true when the request is under 180000 ms old. Once true, leaving
     * the page no longer sends a cancel.
     */
    private boolean withinWindow = false;
    private LoginEntry loginEntry;

    private ProgressDialog progressDialog = null;


    /**
     * Start of the accept window. It is set when a request is shown, and again by refreshContent
     * and by request packets.
     */
    private long requestTime;

    /**
     * Weak, so the static field does not keep a destroyed fragment alive. onDestroy clears it only
     * while it still points to that instance.
     */
    public static WeakReference<ClientBindFragment> instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, not on a worker: the checks below and onCreateView need the entry at once.
        CallManager rm = UserDataManager.getCallRuntimeManager();
        if (rm != null) {
            bindEntry = rm.loadClientBind();
        }
        if (bindEntry != null) {
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        }
        instance = new WeakReference<>(this);
        NotificationHelper.cancelNotificationById(R.id.b5f);
        if (bindEntry != null) {
            if (bindEntry.action.equals("Request")) {
                // a request is shown only once
                if (bindEntry.enterFragmentTimes > 0) {
                    presentDefault();
                    return;
                }
                bindEntry.enterFragmentTimes++;
                isPassive = false;
                // Starts the three-minute window that the accept click checks.
                this.requestTime = System.currentTimeMillis();
            } else {
                isPassive = true;
            }
            // Registration runs off the main thread. The type, 10 and the handler must match the
            // removal in onDestroy.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    PushDispatcher.addPacketHandler("SideClientBind", 10, packetHandler);
                }
            });
        } else {
            presentDefault();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dy, container, false);
        requestLayout = (LinearLayout) root.findViewById(R.id.zb);
        loadingLayout = (LinearLayout) root.findViewById(R.id.za);
        resultLayout = (LinearLayout) root.findViewById(R.id.zc);
        // The result layout stays hidden until a timeout response succeeds.
        resultLayout.setVisibility(View.GONE);
        statusText = (TextView) root.findViewById(R.id.z9);
        backText = (TextView) root.findViewById(R.id.z5);
        backText.setOnClickListener(this);
        deviceIdText = (TextView) root.findViewById(R.id.ze);
        rejectText = (TextView) root.findViewById(R.id.zd);
        Paint paint = rejectText.getPaint();
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rejectText.setOnClickListener(this);
        acceptButton = (Button) root.findViewById(R.id.z8);
        acceptButton.setOnClickListener(this);
        offlineButton = (Button) root.findViewById(R.id.z6);
        offlineButton.setOnClickListener(this);
        autoAcceptBox = (CheckBox) root.findViewById(R.id.z7);
        autoAcceptBox.setOnCheckedChangeListener(this);
        if (bindEntry != null) {
            // The listener is attached first. If isNotify is true, the box changes state and
            // onCheckedChanged runs, which saves the flag and the entry again.
            autoAcceptBox.setChecked(bindEntry.isNotify);
        }
        if (bindEntry != null) {
            // show only the last four characters of the device id
            String deviceId = bindEntry.url;
            // For example, "ABCDEF12" shows "EF12"; a value of four characters or fewer is shown
            // whole.
            String dIdSubfix = deviceId.length() > 4 ? deviceId.substring(deviceId.length() - 4, deviceId.length()) : deviceId;
            deviceIdText.setText(": " + dIdSubfix);
        }
        if (isPassive) {
            requestLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(R.string.b5g);
        } else {
            requestLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            statusText.setText(R.string.b5e);
        }
        progressDialog = null;
        // Created anew for each view. Because it cannot be cancelled, only code dismisses it: a
        // result, a failure or the 10-second fallback.
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setCancelable(false);
        return root;
    }

    @Override
    protected void initTitleBar(final DalvenoContainerActivity act, AppBarLayout titleBarContainer, YCTitleBar titleBar) {
        setStatusBarColor(act.getResources().getColor(R.color.gx));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * A new request arrived while this page is open: reload the stored entry and show the request
     * layout again, as the push handler does for a request packet.
     */
    public void refreshContent() {
        // Returns without change when no entry is stored or the views are not yet created.
        // Otherwise it counts the entry as shown and restarts the accept window.
        CallManager rm = UserDataManager.getCallRuntimeManager();
        ClientBindEntry entry = rm == null ? null : rm.loadClientBind();
        if (entry == null || requestLayout == null) {
            return;
        }
        bindEntry = entry;
        bindEntry.enterFragmentTimes++;
        isPassive = !"Request".equals(entry.action);
        requestTime = System.currentTimeMillis();
        requestLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        statusText.setText(R.string.b5e);
    }

    private Dialog showProgressDialog() {
        // Dismissing first avoids stacking the dialog. This needs onCreateView to have run, since
        // progressDialog is created there.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog.show();
        return progressDialog;
    }

    public void backToMain() {
        DialogUtils.dismissDialog(progressDialog);
        // When a live main activity exists, this page closes with present type 3. Otherwise the
        // main activity is started first and this page closes with the default type.
        DalvenoMainActivity mainActivity = DalvenoMainActivity.openCallActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            presentWithAnim(3);
        } else {
            final Intent intent = new Intent(getActivity(), DalvenoMainActivity.class);
            startActivity(intent);
            presentDefault();
        }
    }

    @Override
    public void hideLoading() {
        // Same as the back click: an unanswered request of our own gets a cancel response before
        // leaving.
        if (!isPassive && !withinWindow) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    cancelRequest(bindEntry);
                }
            });
        }
        backToMain();
    }

    @Override
    public void onClick(View v) {
        // Back is handled before the network check, so it works offline.
        if (v.getId() == R.id.z5) {
            if (!isPassive && !withinWindow) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        cancelRequest(bindEntry);
                    }
                });
            }
            backToMain();
            return;
        }
        // With no network, no dialog is shown and nothing is sent.
        if (!NetworkMonitor.isConnected()) {
            ToastUtil.showSnackbar(acceptButton, R.string.ft, Snackbar.LENGTH_SHORT);
            return;
        }
        // Shown for every other click. showOfflineConfirm dismisses it again at once, and the
        // default case dismisses it too.
        showProgressDialog();
        scheduleProgressDismiss();
        switch (v.getId()) {
            case R.id.z6:
                showOfflineConfirm();
                break;
            case R.id.z8:
                // a request older than three minutes is answered with a timeout
                withinWindow = System.currentTimeMillis() - requestTime < 180000;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (loginEntry == null) {
                            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                        }
                        // Login is attempted before the server or local call below.
                        if (!loginEntry.isLoggedIn()) {
                            FileLogger.info("wait for login before accept other devices");
                            LoginManager.peekInstance().loginWithoutRelogin();
                        }
                        boolean handleCmdRet = withinWindow
                                ? acceptDevice(bindEntry) : timeoutRequest(bindEntry);
                        if (handleCmdRet) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(progressDialog);
                                    if (withinWindow) {
                                        backToMain();
                                    } else {
                                        // After a timeout response the page stays open and shows
                                        // the result layout.
                                        requestLayout.setVisibility(View.GONE);
                                        loadingLayout.setVisibility(View.GONE);
                                        resultLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            if (withinWindow) {
                                BroadcastHelper.sendState("Online");
                            }
                        } else {
                            // Resetting the flag lets a later back press send a cancel again.
                            withinWindow = false;
                            DialogUtils.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(acceptButton, R.string.ft, Snackbar.LENGTH_SHORT);
                        }
                    }
                });
                break;
            case R.id.zd:
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean handleCmdRet = rejectDevice(bindEntry);
                        if (handleCmdRet) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    backToMain();
                                }
                            });
                        } else {
                            DialogUtils.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(rejectText, R.string.ft, Snackbar.LENGTH_SHORT);
                        }
                    }
                });
                break;
            // Any other id only dismisses the dialog shown above.
            default:
                DialogUtils.dismissDialog(progressDialog);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // The in-memory entry is updated at once. The notification flag and the whole entry are
        // then saved on a worker, even when the entry is null.
        if (bindEntry != null) {
            bindEntry.isNotify = isChecked;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager rm = UserDataManager.getCallRuntimeManager();
                if (rm != null) {
                    rm.setPcNotification(isChecked);
                    rm.setClientBind(bindEntry);
                }
            }
        });
    }

    private void showOfflineConfirm() {
        DialogUtils.dismissDialog(progressDialog);
        DialogUtils.dismissDialog(confirmDialog);
        // The negative button has no listener and just closes the dialog. The positive button runs
        // the unbind on a worker and, on success, returns to main and broadcasts "Offline".
        String title = getResources().getString(R.string.b5i);
        confirmDialog = new ConfirmDialog(getActivity(), title);
        confirmDialog.setNegativeButton(R.string.bb, null);
        confirmDialog.setPositiveButton(R.string.ak, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                progressDialog.show();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean handleCmdRet = unbindDevice(bindEntry);
                        if (handleCmdRet) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    backToMain();
                                    BroadcastHelper.sendState("Offline");
                                }
                            });
                        } else {
                            DialogUtils.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(offlineButton, R.string.ft, Snackbar.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
        confirmDialog.show();
    }

    /**
     * Marks the entry "StateChange"/"UnBinded", calls the server with false, and only on success
     * applies it locally. A false result or an ApiException restores the saved action and state.
     */
    private boolean unbindDevice(ClientBindEntry bindEntry) {
        ThreadUtils.ensureNonUiThread();
        if (loginEntry == null) {
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        }
        if (!loginEntry.isLoggedIn()) {
            FileLogger.info("wait for login before accept other devices");
            LoginManager.peekInstance().loginWithoutRelogin();
        }
        if (bindEntry == null) {
            return false;
        }
        savedAction = bindEntry.action;
        savedStatus = bindEntry.state;
        bindEntry.action = "StateChange";
        bindEntry.state = "UnBinded";
        try {
            boolean apiRet = ClientBindApi.setSideBinding(loginEntry, bindEntry.to, bindEntry.nonce, bindEntry.url,
                    false);
            if (apiRet) {
                apiRet = CallManager.handleClientBind(bindEntry);
            }
            if (!apiRet) {
                bindEntry.action = savedAction;
                bindEntry.state = savedStatus;
            }
            return apiRet;
        } catch (ApiException e) {
            bindEntry.action = savedAction;
            bindEntry.state = savedStatus;
            int errorCode = e.statusNo;
            if (DebugFlags.DEBUG) {
                FileLogger.info("[wq] logout PC exception, ,errorCode: " + errorCode);
            }
            handleLoginError(errorCode);
            e.printStackTrace();
        }
        return false;
    }

    private boolean acceptDevice(ClientBindEntry bindEntry) {
        ThreadUtils.ensureNonUiThread();
        if (loginEntry == null) {
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        }
        if (!loginEntry.isLoggedIn()) {
            FileLogger.info("wait for login before accept other devices");
            LoginManager.peekInstance().loginWithoutRelogin();
        }
        CallManager rm = UserDataManager.getCallRuntimeManager();
        if (rm == null || bindEntry == null) {
            return false;
        }
        savedAction = bindEntry.action;
        savedStatus = bindEntry.state;
        // The old bind is read and cleared before the server call, and written back on failure or
        // exception so that it is not lost.
        previousEntry = rm.loadOldClientBind();
        bindEntry.action = "Response";
        bindEntry.state = "Acceptted";
        rm.clearOldClientBind();
        try {
            boolean apiRet = ClientBindApi.setSideBinding(loginEntry, bindEntry.to, bindEntry.nonce, bindEntry.url,
                    true);
            if (apiRet) {
                MessageStore ms = UserDataManager.getChatManager();
                if (ms != null) {
                    // Sent along with the accept, e.g. 350 peers become the first 200 in the
                    // returned order; a null list leaves session unchanged.
                    String[] peers = ms.listPeersExcluding(new String[]{AccountUtils.getSelfId()});
                    if (peers != null) {
                        // at most 200 peers are sent along
                        if (peers.length > 200) {
                            peers = Arrays.copyOfRange(peers, 0, 200);
                        }
                        bindEntry.session = peers;
                    }
                }
                apiRet = CallManager.handleClientBind(bindEntry);
            }
            if (!apiRet) {
                bindEntry.action = savedAction;
                bindEntry.state = savedStatus;
                rm.saveOldClientBind(previousEntry);
            } else {
                // A successful accept ends any reject tracking for this nonce.
                rejectStartTimes.remove(bindEntry.nonce);
                rejectRepeatTimes.remove(bindEntry.nonce);
            }
            return apiRet;
        } catch (ApiException e) {
            bindEntry.action = savedAction;
            bindEntry.state = savedStatus;
            rm.saveOldClientBind(previousEntry);
            int errorCode = e.statusNo;
            if (DebugFlags.DEBUG) {
                FileLogger.info("[wq] login PC exception, ,errorCode: " + errorCode);
            }
            handleLoginError(errorCode);
            e.printStackTrace();
        }
        return false;
    }

    private void handleLoginError(int errorCode) {
        // Only two codes act: -1 shows the network snackbar, and 704 returns to main and
        // broadcasts "Offline". Any other code is ignored apart from the caller's logging.
        if (errorCode == -1) {
            ToastUtil.showSnackbar(offlineButton, R.string.ft, Snackbar.LENGTH_SHORT);
        } else if (errorCode == 704) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    backToMain();
                    BroadcastHelper.sendState("Offline");
                }
            });
        }
    }

    /**
     * Local only: no server call, just the CallManager response with state "Cancel".
     */
    private boolean cancelRequest(ClientBindEntry bindEntry) {
        if (bindEntry == null) {
            return false;
        }
        savedAction = bindEntry.action;
        savedStatus = bindEntry.state;
        bindEntry.action = "Response";
        bindEntry.state = "Cancel";
        boolean handleCmdRet = CallManager.handleClientBind(bindEntry);
        if (!handleCmdRet) {
            bindEntry.action = savedAction;
            bindEntry.state = savedStatus;
        }
        return handleCmdRet;
    }

    private boolean rejectDevice(ClientBindEntry bindEntry) {
        if (bindEntry == null) {
            return false;
        }
        savedAction = bindEntry.action;
        savedStatus = bindEntry.state;
        bindEntry.action = "Response";
        bindEntry.state = "Rejectted";
        boolean handleCmdRet = CallManager.handleClientBind(bindEntry);
        if (!handleCmdRet) {
            bindEntry.action = savedAction;
            bindEntry.state = savedStatus;
        }
        // track repeated rejections of the same session within one hour
        String ssId = bindEntry.nonce;
        long now = System.currentTimeMillis();
        if (rejectStartTimes.containsKey(ssId)) {
            if (now - rejectStartTimes.get(ssId) < 3600000) {
                rejectRepeatTimes.put(ssId, now);
            } else {
                rejectRepeatTimes.remove(ssId);
                rejectStartTimes.put(ssId, now);
            }
        } else {
            rejectStartTimes.put(ssId, now);
        }
        return handleCmdRet;
    }

    /**
     * Answers an expired request locally with state "Timeout" and, on success, clears reject
     * tracking for the nonce.
     */
    private boolean timeoutRequest(ClientBindEntry bindEntry) {
        if (bindEntry == null) {
            return false;
        }
        savedAction = bindEntry.action;
        savedStatus = bindEntry.state;
        bindEntry.action = "Response";
        bindEntry.state = "Timeout";
        boolean handleCmdRet = CallManager.handleClientBind(bindEntry);
        if (!handleCmdRet) {
            bindEntry.action = savedAction;
            bindEntry.state = savedStatus;
        } else {
            rejectStartTimes.remove(bindEntry.nonce);
            rejectRepeatTimes.remove(bindEntry.nonce);
        }
        return handleCmdRet;
    }

    private PushDispatcher.PacketHandler packetHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handle(PushPacket packet, byte[] data) {
            // Returns -1 for other packet types and 1 once this type is taken. View work is posted
            // to the main thread.
            if (!"SideClientBind".equals(packet.type)) {
                return -1;
            }
            final PayloadSideClientBind payload = (PayloadSideClientBind) packet;
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if ("StateChange".equals(payload.act)) {
                        if ("Offline".equals(payload.bindState) || "UnBinded".equals(payload.bindState)) {
                            // The entry is cleared after leaving, so any later action on this page
                            // returns false.
                            backToMain();
                            bindEntry = null;
                        } else if ("Online".equals(payload.bindState)) {
                        }
                    } else if ("Request".equals(payload.act)) {
                        requestTime = System.currentTimeMillis();
                        isPassive = false;
                        requestLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.GONE);
                        statusText.setText(R.string.b5e);
                        // The entry is rebuilt from the packet and counted as shown, as in
                        // onCreate. If it cannot be parsed, the page closes.
                        bindEntry = ClientBindEntry.fromJson(payload.serialize());
                        if (bindEntry == null) {
                            presentDefault();
                        } else {
                            bindEntry.enterFragmentTimes++;
                            String deviceId = bindEntry.url;
                            String dIdSubfix = deviceId.length() > 4 ?
                                    deviceId.substring(deviceId.length() - 4, deviceId.length())
                                    : deviceId;
                            deviceIdText.setText(":" + dIdSubfix);
                        }
                    }
                }
            });
            return 1;
        }
    };

    /**
     * Reads the static flag, so it reports on whichever instance last resumed or paused, not on a
     * particular one.
     */
    public static boolean isShowing() {
        return resumed;
    }

    /**
     * Null when no instance was recorded, after onDestroy, or once the fragment is collected.
     */
    public static ClientBindFragment getInstance() {
        if (instance != null) {
            return instance.get();
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                PushDispatcher.removePacketHandler("SideClientBind", 10, packetHandler);
            }
        });
        // Leaves the field alone if a newer instance has already replaced it.
        if (instance != null && instance.get() == this) {
            instance = null;
        }
    }

    private void scheduleProgressDismiss() {
        // Fallback: after 10000 ms the dialog is dismissed if still showing and the activity is
        // alive, so a stalled worker cannot leave it up.
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        DialogUtils.dismissDialog(progressDialog);
                    }
                }
            }
        }, 10000);
    }

    @Override
    public String getPageName() {
        return "loginPcNotify";
    }

    @Override
    protected int getPresentType() {
        return 3;
    }
}
