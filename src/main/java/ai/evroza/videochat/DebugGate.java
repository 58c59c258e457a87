/*
 * Debug screen fragment that turns a long list of buttons into test actions. onCreateView looks
 * each button up in the inflated layout and makes this fragment its click listener, and onClick
 * dispatches on the view ID. Some cases flip static flags of other classes or persisted settings,
 * some send broadcasts limited to this package, some open test pages through
 * DalvenoContainerActivity, and the rest call the helpers below, which build local test messages,
 * contacts, menus and notifications or exercise network, IPC and file code. Slow work goes to
 * ThreadHelper.execute, BackgroundTask or the TaskRunner made in onCreate, and results come back
 * through FileLogger, toasts and snackbars. onCreate and onDestroy pair the creation and release
 * of the presenter, the executor and the file-transfer progress listener. File upload runs
 * pickFileForUpload, then onActivityResult with code 11008, then sendFileByUri, which resolves a
 * path with getPathFromUri and hands it to FileTransferManager.
 */
package ai.evroza.videochat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.jni.mp4ToTS;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.library.entry.TextAbstractEntry;
import com.dalveno.library.entry.TreasureBoxEntranceEntry;
import com.dalveno.library.entry.VideoEntry;
import com.dalveno.library.entry.menu.DynamicMenu;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.pager.CommonPagerActivity;
import com.dalveno.video.player.MediaWaterMark;
import com.dalveno.webview.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugGate extends BaseContainerFragment implements FileApi.TransferListener, View.OnClickListener {


    AtomicInteger counter = new AtomicInteger(0);

    public static Boolean debugFlag = false;
    
    public static boolean wifiEmojiTestEnabled;
    
    /** XOR 输出流测试用的随机密钥 */
    private static byte[] xorKey;
    static {
        // Runs once when the class is loaded and fills the shared 8-byte key from SecureRandom.
        // Because the key is static, every instance and every runCipherBenchmark call in the same
        // process use this one key; runCipherBenchmark finds it already set and reuses it.
        if (xorKey == null) {
            SecureRandom random = new SecureRandom();
            xorKey = new byte[8];
            random.nextBytes(xorKey);
        }
    }

    /**
     * Both are created in onCreate and released in onDestroy. The fragment is retained, so they
     * outlive any single view and are not rebuilt on rotation. presenter is set back to null after
     * release, while executor is only shut down; runStressTest submits work to the executor and
     * runNatTraversal hands it to AwardFlow.
     */
    private EventPresenter presenter;
    private TaskRunner executor;

    /**
     * Assigned in onCreateView, so it stays null until the first view is created. addTestContacts
     * calls toPinyin on it for every generated contact.
     */
    private CountryCodeResolver fileManager;
    /**
     * The inflated root. pickImageForResult passes it to PictureUtils, and the two port tasks look
     * up and re-enable buttons through it after their worker finishes.
     */
    private View rootView;
    /**
     * A single final instance, so the exact object added to the progress tracker in onCreate is
     * the one handed to removeListener in onDestroy.
     */
    private final ProgressNotifier.TransferListener transferListener = new TransferProgressListener();//文件发送监听
    /**
     * Asks the platform to keep this instance across configuration changes. onCreate and onDestroy
     * are then skipped when the activity is recreated and only the view is rebuilt, so fields such
     * as uuidCache, pingPongController and the executor survive a rotation.
     */
    public DebugGate() {
        setRetainInstance(true);
    }

    /**
     * Filled by resetUuidCache the first time it is empty and never cleared afterwards, so the
     * value lasts as long as this retained instance.
     */
    private String uuidCache = null;
    /**
     * One controller per fragment, shared by startRandomPortTask, which maps a port through it,
     * and stopFirstTask, which stops it; both call it from ThreadHelper worker threads.
     */
    private UpnpPortManager pingPongController = new UpnpPortManager();

    /**
     * Sets the title and navigation icon. A tap on the navigation icon calls presentDefault from
     * the base container fragment.
     */
    @Override
    protected void initTitleBar(DalvenoContainerActivity zhponentActivity, AppBarLayout titleContainer,
            YCTitleBar titleBar) {
        titleBar.setTitle(R.string.oc);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Progress sink that only writes to FileLogger. As a static nested class with a private
     * constructor it holds no reference to the fragment and only DebugGate can create it, so the
     * FileTransferManager singleton keeps just this small object while it is registered.
     */
    static class TransferProgressListener implements ProgressNotifier.TransferListener {

        private TransferProgressListener() {}

        @Override
        public void onUploadProgress(String messageId,
                                     FileProgress transferProgress) {
            FileLogger.info("upload progress: msg - "+messageId+" progress: "+transferProgress.toString());
        }

        @Override
        public void onDownloadProgress(String fid,
                                       FileProgress transferProgress) {
            FileLogger.info("download progress: fid - " + fid + " progress: " + transferProgress.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers take this fragment. Because onCreate runs once per retained instance they
        // are built once, and the listener registered right after is removed at the end of
        // onDestroy, so registration spans the fragment's life rather than its view's.
        presenter = new EventPresenter(this);
        executor = new TaskRunner(this);
        //文件发送监听
        FileTransferManager.INSTANCE.progressTracker.addListener(transferListener);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: the presenter is released and then dropped, the executor is
        // shut down, and the same listener object is unregistered from the progress tracker.
        presenter.release();
        executor.shutdown();
        presenter = null;

        //文件发送监听
        FileTransferManager.INSTANCE.progressTracker.removeListener(transferListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself; attaching here too would give the view a parent before the manager
        // adds it.
        View _root_ = inflater.inflate(R.layout.fa, container, false);
        // Every button below shares this fragment as its click listener and onClick tells them
        // apart by getId. A new button needs both a line here and a case in the switch; a wired ID
        // with no case falls to the default branch and does nothing.
        _root_.findViewById(R.id.gv).setOnClickListener(this);
        _root_.findViewById(R.id.f4).setOnClickListener(this);
        _root_.findViewById(R.id.gc).setOnClickListener(this);
        _root_.findViewById(R.id.gx).setOnClickListener(this);
        _root_.findViewById(R.id.f9).setOnClickListener(this);
        _root_.findViewById(R.id.e9).setOnClickListener(this);
        _root_.findViewById(R.id.f0).setOnClickListener(this);
        _root_.findViewById(R.id.kc).setOnClickListener(this);
        _root_.findViewById(R.id.e8).setOnClickListener(this);
        _root_.findViewById(R.id.f1).setOnClickListener(this);
        _root_.findViewById(R.id.ez).setOnClickListener(this);
        _root_.findViewById(R.id.f3).setOnClickListener(this);
        _root_.findViewById(R.id.f5).setOnClickListener(this);
        _root_.findViewById(R.id.f2).setOnClickListener(this);
        _root_.findViewById(R.id.im).setOnClickListener(this);
        _root_.findViewById(R.id.hs).setOnClickListener(this);
        _root_.findViewById(R.id.h6).setOnClickListener(this);
        _root_.findViewById(R.id.gw).setOnClickListener(this);
        _root_.findViewById(R.id.hf).setOnClickListener(this);
        _root_.findViewById(R.id.io).setOnClickListener(this);
        _root_.findViewById(R.id.i2).setOnClickListener(this);
        _root_.findViewById(R.id.i_).setOnClickListener(this);
        _root_.findViewById(R.id.j0).setOnClickListener(this);
        _root_.findViewById(R.id.iy).setOnClickListener(this);
        _root_.findViewById(R.id.hc).setOnClickListener(this);
        _root_.findViewById(R.id.hb).setOnClickListener(this);
        _root_.findViewById(R.id.ic).setOnClickListener(this);
        _root_.findViewById(R.id.hk).setOnClickListener(this);
        _root_.findViewById(R.id.h2).setOnClickListener(this);
        _root_.findViewById(R.id.he).setOnClickListener(this);
        _root_.findViewById(R.id.j5).setOnClickListener(this);
        _root_.findViewById(R.id.ja).setOnClickListener(this);
        _root_.findViewById(R.id.jg).setOnClickListener(this);
        _root_.findViewById(R.id.h1).setOnClickListener(this);
        _root_.findViewById(R.id.hd).setOnClickListener(this);
        _root_.findViewById(R.id.jj).setOnClickListener(this);
        _root_.findViewById(R.id.ix).setOnClickListener(this);
        _root_.findViewById(R.id.jf).setOnClickListener(this);
        _root_.findViewById(R.id.jn).setOnClickListener(this);
        _root_.findViewById(R.id.hj).setOnClickListener(this);
        _root_.findViewById(R.id.k3).setOnClickListener(this);
        _root_.findViewById(R.id.ib).setOnClickListener(this);
        _root_.findViewById(R.id.ji).setOnClickListener(this);
        _root_.findViewById(R.id.k2).setOnClickListener(this);
        _root_.findViewById(R.id.jc).setOnClickListener(this);
        _root_.findViewById(R.id.j7).setOnClickListener(this);
        _root_.findViewById(R.id.jp).setOnClickListener(this);
        _root_.findViewById(R.id.gp).setOnClickListener(this);
        _root_.findViewById(R.id.gs).setOnClickListener(this);
        _root_.findViewById(R.id.fq).setOnClickListener(this);
        _root_.findViewById(R.id.fs).setOnClickListener(this);
        _root_.findViewById(R.id.i0).setOnClickListener(this);
        _root_.findViewById(R.id.iz).setOnClickListener(this);
        _root_.findViewById(R.id.ia).setOnClickListener(this);
        _root_.findViewById(R.id.ka).setOnClickListener(this);
        _root_.findViewById(R.id.is).setOnClickListener(this);
        _root_.findViewById(R.id.iq).setOnClickListener(this);
        _root_.findViewById(R.id.it).setOnClickListener(this);
        _root_.findViewById(R.id.i9).setOnClickListener(this);
        _root_.findViewById(R.id.jq).setOnClickListener(this);
        _root_.findViewById(R.id.gr).setOnClickListener(this);
        _root_.findViewById(R.id.ht).setOnClickListener(this);
        _root_.findViewById(R.id.e3).setOnClickListener(this);
        _root_.findViewById(R.id.i8).setOnClickListener(this);
        _root_.findViewById(R.id.in).setOnClickListener(this);
        _root_.findViewById(R.id.jo).setOnClickListener(this);
        _root_.findViewById(R.id.jl).setOnClickListener(this);
        _root_.findViewById(R.id.ir).setOnClickListener(this);
        _root_.findViewById(R.id.hz).setOnClickListener(this);
        _root_.findViewById(R.id.hq).setOnClickListener(this);
        _root_.findViewById(R.id.g8).setOnClickListener(this);
        _root_.findViewById(R.id.fo).setOnClickListener(this);
        _root_.findViewById(R.id.gg).setOnClickListener(this);
        _root_.findViewById(R.id.gh).setOnClickListener(this);
        _root_.findViewById(R.id.fp).setOnClickListener(this);
        _root_.findViewById(R.id.hh).setOnClickListener(this);
        _root_.findViewById(R.id.ge).setOnClickListener(this);
        _root_.findViewById(R.id.f6).setOnClickListener(this);
        _root_.findViewById(R.id.jb).setOnClickListener(this);
        _root_.findViewById(R.id.abx).setOnClickListener(this);
        _root_.findViewById(R.id.fb).setOnClickListener(this);
        _root_.findViewById(R.id.ih).setOnClickListener(this);
        _root_.findViewById(R.id.kv).setOnClickListener(this);
        _root_.findViewById(R.id.fc).setOnClickListener(this);
        _root_.findViewById(R.id.kz).setOnClickListener(this);
        _root_.findViewById(R.id.lo).setOnClickListener(this);
        _root_.findViewById(R.id.ks).setOnClickListener(this);
        _root_.findViewById(R.id.l1).setOnClickListener(this);
        _root_.findViewById(R.id.gy).setOnClickListener(this);
        _root_.findViewById(R.id.l0).setOnClickListener(this);
        _root_.findViewById(R.id.kw).setOnClickListener(this);
        _root_.findViewById(R.id.lk).setOnClickListener(this);
        _root_.findViewById(R.id.la).setOnClickListener(this);
        _root_.findViewById(R.id.ln).setOnClickListener(this);
        _root_.findViewById(R.id.lx).setOnClickListener(this);
        _root_.findViewById(R.id.ly).setOnClickListener(this);
        _root_.findViewById(R.id.m1).setOnClickListener(this);
        _root_.findViewById(R.id.ls).setOnClickListener(this);
        _root_.findViewById(R.id.lt).setOnClickListener(this);
        _root_.findViewById(R.id.lv).setOnClickListener(this);
        _root_.findViewById(R.id.lr).setOnClickListener(this);
        _root_.findViewById(R.id.lu).setOnClickListener(this);
        // Built from the application context rather than the activity, so holding it in a field of
        // a retained fragment does not tie it to an activity that is later recreated. It is
        // created again on each view creation.
        fileManager = CountryCodeResolver.create(getActivity().getApplicationContext());
        rootView = _root_;
        return _root_;
    }


    /**
     * Builds a new AssetModel and starts an AwardFlow with the base class's activity field and
     * this fragment's executor. The only effect visible here is logging the boolean the flow
     * reports through its callback.
     */
    private void runNatTraversal() {
        AssetModel asset = AssetModel.create();
        new AwardFlow(activity, executor, asset, new AwardFlow.AwardCallback() {
            @Override
            public void onResult(boolean result) {
                FileLogger.info("doNateResult:" + result);
            }
        }).start();
    }

    /**
     * Works on a BackgroundTask thread. It stops with a log line when no wallet manager is
     * available, does nothing when there is no new-user treasure box entry, and otherwise opens
     * the box by its id with an empty second argument. An ApiException is logged and swallowed, so
     * the click gives no visible feedback either way.
     */
    private void openTreasureBox() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                YeeWalletManager mYeeWallet = ServiceLocator.getWalletManager();
                if (mYeeWallet == null) {
                    FileLogger.info("yee wallet get wallet data is null");
                    return;
                }
                TreasureBoxEntranceEntry entry = mYeeWallet.getNewUserTreasureBoxEntry();
                if (entry != null) {
                    try {
                        mYeeWallet.openTreasureBox(entry.id, "");
                    } catch (ApiException e) {
                        FileLogger.info("openTreasureBox error = " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * On a BackgroundTask thread, calls YeeWalletApi.createRp only when a login entry exists; with
     * no login nothing happens, and an ApiException is only logged.
     */
    private void syncLoginEntry() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
                boolean isLogin = login == null ? false : true;
                if (isLogin) {
                    try {
                        YeeWalletApi.createRp(login);
                    } catch (ApiException e) {
                        FileLogger.info(e.toString());
                    }
                }
            }
        }).start();
    }
	
    /**
     * Floods the executor with 1301 tasks: 1000 that sleep 700 ms, one extra 1200 ms task, then
     * 300 that sleep 500 ms. If TaskRunner ran them one at a time the sleeps alone would add up to
     * 700,000 + 1,200 + 150,000 = 851,200 ms; the log lines show the real order and overlap.
     */
    private void runStressTest() {
        for (int i=0;i<1000;i++) {
            final int id=i;
            // The extra task is submitted just before the regular task of the same round, so two
            // log lines carry id 500 and their order can be checked against the two sleep lengths.
            if(i==500) {
                executor.submit(new TaskCallback() {
                    @Override
                    public void execute() {
                        try {
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        FileLogger.info("local runnable ***  "+id);
                    }
                });
            }
            executor.submit(new TaskCallback() {
                @Override
                public void execute() {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    FileLogger.info("local runnable ===&&&&&  "+id);
                }
            });
        }
        for (int i=0;i<300;i++) {
            final int j=i;
            executor.submit(new TaskCallback() {
                @Override
                public void execute() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    FileLogger.info("network runnable ===  "+j);
                }
            });
        }

    }

    /**
     * Presents TestWalletFragment with no arguments bundle; the lv button reaches it.
     */
    private void openSettingsPage() {
        DalvenoContainerActivity.presentFragment(getActivity(), TestWalletFragment.class, null);
    }

    /**
     * Starts DalvenoContainerActivity with the fragment class name in the fragment_name extra, the
     * same launch pattern the other open*Page helpers use, instead of presentFragment.
     */
    private void openDynamicLinkPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", DynamicLinkFragment.class.getName());
        getActivity().startActivity(intent);

    }

    @Override
    public void onClick(View _v_) {

        // Dispatch on the clicked view's ID. Cases that only flip in-memory static fields run on
        // the main thread, while many of those that save data, call services or loop are handed to
        // ThreadHelper or BackgroundTask first. The default branch ignores IDs without a case.
        switch(_v_.getId()) {
            case R.id.gv:
                openDebugToolsPage();
                break;
            case R.id.f4:
                // 开启UDP over TCP
                Intent udpOverTcpIntent = new Intent("dalveno.action.ACTION_SET_UDP_OVER_TCP");
                // setPackage restricts delivery to receivers in this app's own package, so the
                // broadcast does not reach other apps; the f3 and f5 cases use the same pattern
                // with actions taken from UdpTunnelManager.
                udpOverTcpIntent.setPackage(AppContext.getContext().getPackageName());
                AppContext.getContext().sendBroadcast(udpOverTcpIntent);
                break;
            case R.id.gc:
                cycleAudioMode();
                break;
            case R.id.gx:
                DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), TcpUdpTestFragment.class, null, 1);
                break;
            case R.id.f9:
                //强制切换HTTPS 模式测试用
                String debugModeMsg = HostConfig.debugEnabled ? "取消强制切换" : "强制切换到HTTPS模式";
                // The message is picked from the value before the flip, so it names the state
                // being entered: while debugEnabled is false the toast announces forcing HTTPS and
                // the flag becomes true, and the next click shows the cancel text and sets it back
                // to false.
                HostConfig.debugEnabled = !HostConfig.debugEnabled;
                StyledToastUtils.showToast(debugModeMsg, Toast.LENGTH_LONG);
                break;
            case R.id.e9:
                DalvenoContainerActivity.presentFragment(getActivity(), AudioRecorderFragment.class, null);
                break;
            case R.id.f0:
                //测试聊天室开关
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reads, inverts and writes the persisted forced-entry setting on a worker
                        // thread, reports the new value in a snackbar, then asks the chat room
                        // manager to refresh its enter config with true.
                        boolean chatRoomEnable = ServiceLocator.getSettings().isChatRoomEntryForced();
                        chatRoomEnable = !chatRoomEnable;
                        ServiceLocator.getSettings().setChatRoomEntryForced(chatRoomEnable);
                        SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "强制打开聊天室入口: " + chatRoomEnable, 0);
                        ServiceLocator.getChatRoomManager().updateEnterConfig(true);
                    }
                });
                break;
            case R.id.kc:
                openVideoTestPage();
                break;
            case R.id.e8:
                openAudioDebugPage();
                break;
            case R.id.f1:
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "Enabling Echo Test ...", 0);
                break;
            case R.id.ez:
                showBatchSendDialog();
                break;
            case R.id.f3:
                Intent udpPushIntent = new Intent(UdpTunnelManager.forcePushUdpAction);
                udpPushIntent.setPackage(AppContext.getContext().getPackageName());
                AppContext.getContext().sendBroadcast(udpPushIntent);
                break;
            case R.id.f5:
                Intent udpServerIntent = new Intent(UdpTunnelManager.forceUdpServerAction);
                udpServerIntent.setPackage(AppContext.getContext().getPackageName());
                AppContext.getContext().sendBroadcast(udpServerIntent);
                break;
            case R.id.f6:
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TransitionTestFragment.class, null, 1);
                break;
            case R.id.f2:
                // ask profile 测试
                ConversationActivity.forceAskProfile = !ConversationActivity.forceAskProfile;
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "Force ask profile for joining chat room: " + ConversationActivity.forceAskProfile, 0);
                break;
            case R.id.im:
                // Like the f2, hs, gy, i9, lt and lu cases, this flips a static field of another
                // class directly, with no call into the settings objects that the f0 and kz cases
                // write through.
                MessageSender.simulateFailure = !MessageSender.simulateFailure;
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "测试消息发送失败: " + MessageSender.simulateFailure, 0);
                break;
            case R.id.hs:
                StickerMessageView.largeImageAllowed = !StickerMessageView.largeImageAllowed;
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "WiFi下测试大表情文件: " + StickerMessageView.largeImageAllowed, 0);
                break;
            case R.id.h6:
                // printCacheInfo itself only posts to ThreadHelper, so this BackgroundTask thread
                // exists just to call it and catch the checked DeprecatedChatException it
                // declares; the logging and the flush happen on the ThreadHelper worker.
                new BackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DebugGate.this.printCacheInfo();
                        } catch (DeprecatedChatException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case R.id.gw:
                // Shown through the fragment manager under the tag "dialog"; the dialog writes its
                // result straight into SimulationMode, with no callback into this fragment.
                SimRegisterDialogFragment.newInstance().show(getFragmentManager(), "dialog");
                break;
            case R.id.gy:
                ServiceLocator.threadCheckEnabled = !ServiceLocator.threadCheckEnabled;
                StyledToastUtils.showToast("线程检查" + (ServiceLocator.threadCheckEnabled ? "已打开" : "已关闭"), Toast.LENGTH_LONG);
                break;
            case R.id.hf:
                // 故意触发空指针崩溃
                ((Object) null).notifyAll();
                break;
            case R.id.io:
                testSocketConnection();
                break;
            case R.id.i2:
                openTestFriendPage();
                break;
            case R.id.i_:
                openGroupTestPage();
                break;
            case R.id.j0:
                new BackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on its own BackgroundTask thread because the loop makes 500,000
                        // send calls and sleeps five seconds after each of its 100 outer passes,
                        // which would hold the main thread for minutes.
                        runPushSendLoop();
                    }
                }).start();
                break;
            case R.id.iy:
                dumpPacketInfo();
                break;
            case R.id.hc:
                // The hc, hb and ic buttons call three helpers that each start DalvenoCallActivity
                // with a plain intent and no extras, so all three open the same screen in the same
                // way.
                startCallActivityAlt();
                break;
            case R.id.hb:
                startCallActivity();
                break;
            case R.id.ic:
                startCallActivityThird();
                break;
            case R.id.hk:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Binder calls block the calling thread until the remote side answers, so
                        // this IPC test runs on a ThreadHelper worker.
                        runDatagramTask();
                    }
                });
                break;
            case R.id.h2:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Saves 1000 generated contacts one at a time, so the whole batch stays
                        // off the main thread.
                        addTestContacts();
                    }
                });
                break;
            case R.id.he:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        emptyTaskThree();
                    }
                });
                break;
            case R.id.j5:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        printContactNames();
                    }
                });
                break;
            case R.id.jg:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        runWorkerTask();
                    }
                });
            case R.id.h1:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        emptyTaskTwo();
                    }
                });
                break;
            case R.id.hd:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        emptyTaskFour();
                    }
                });
                break;
            case R.id.jf:
                emptyTaskOne();
                break;
            case R.id.jj:
                ThreadHelper.execute(new Runnable() {
                    public void run() {
                        openAudioTestActivity();
                }});
                break;
            case R.id.ix:
                openCallBackgroundPage();
                break;
            case R.id.ja:
                // Ends the process through ProcessUtils; the in-memory state changed by the toggle
                // cases in this switch goes with it.
                ProcessUtils.exitProcess();
                break;
            case R.id.jn:
                pickImageForResult();
                break;
            case R.id.jp:
                openWidgetTestPage();
                break;
            case R.id.k2:
                openVoiceMessageTestPage();
                break;
            case R.id.jc:
                resetUuidCache();
                break;
            case R.id.ji:
                listAppFileTimes();
                break;
            case R.id.k3:
                try {
                    // The benchmark runs on the main thread; an IOException from the XOR stream is
                    // printed and the click ends there.
                    runCipherBenchmark();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.hj:
                runListSelfTest();
                break;
            case R.id.hz:
                // Initialises the account kit first, whatever the flag file state. With external
                // storage mounted the flag file evbenex/.evbenex-ak is toggled: deleted when it
                // exists as a regular file, otherwise created with a four-byte body. The snackbar
                // word comes from akEnabled, the state before the click, so deleting shows the
                // close text and creating shows the open text; a failed write is only printed and
                // the snackbar still reports opening.
                PhoneAccountKitManager.getInstance().initAccountKit(AppContext.getContext());
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    File akFlag = new File(Environment.getExternalStorageDirectory(), "evbenex/.evbenex-ak");
                    boolean akEnabled = akFlag.exists() && akFlag.isFile();
                    if (akEnabled) {
                        akFlag.delete();
                    } else {
                        try {
                            FileOutputStream akOut = new FileOutputStream(akFlag);
                            akOut.write("test".getBytes());
                            akOut.flush();
                            akOut.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), (akEnabled ? "关闭" : "打开") + "Account Kit", 0);
                    // This break leaves the failure snackbar below for the case where external
                    // storage is not mounted.
                    break;
                }
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "Failed change Account Kit state", 0);
                break;
            case R.id.i9:
                MapConfig.useGoogleMap = !MapConfig.useGoogleMap;
                Toast.makeText(AppContext.getContext(), "Use google map : " + MapConfig.useGoogleMap, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ih:
                compressVideoTest();
                break;
            case R.id.iq:
                // Catches Throwable, so a JSONException while building the packet, or anything
                // else thrown before the worker is posted, is printed instead of propagating out
                // of onClick.
                try {
                    sendJsonTestMessage();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            // Unlike the toggles, this case only ever sets ConversationInputPanel.enabled to true;
            // no button on this page sets it back.
            case R.id.ir:
                // 开启新 sticker 页面
                ConversationInputPanel.enabled = true;
                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "已打开新sticker 管理页面", 0);
                break;
            case R.id.is:
                openWebViewPage();
                break;
            case R.id.it:
                postCallLogNotifications();
                break;
            case R.id.jb:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reads yc_rule from the app directory, one rule per line. Before that a
                        // factor named ad_enable is registered that reports value 1 with type 2 on
                        // every call, so rules naming it evaluate against that constant. Each
                        // line's result is logged next to the rule text.
                        File ruleFile = new File(StorageDirs.getAppDir(), "yc_rule");
                        RuleEvaluator evaluator = new RuleEvaluator();
                        FileLogger.info(" \n\n\n\n ==== test : factor ====\n");
                        evaluator.registerFactor("ad_enable", new RuleFactors.Factor() {
                            @Override
                            public Object getValue() {
                                return 1;
                            }

                            @Override
                            public int getType() {
                                return 2;
                            }
                        });
                        FileInputStream fis = null;
                        InputStreamReader isr = null;
                        BufferedReader reader = null;
                        try {
                            fis = new FileInputStream(ruleFile);
                            isr = new InputStreamReader(fis);
                            reader = new BufferedReader(isr);
                            String rule;
                            while ((rule = reader.readLine()) != null) {
                                FileLogger.info("### evaluate : " + evaluator.evaluate(rule) + " , rule : " + rule + "\n\n");
                            }
                        } catch (Throwable t) {
                            // Any read or evaluation error stops the loop at that line and is
                            // logged once with the exception; lines after it are not evaluated.
                            FileLogger.info("==== test factor read error", t);
                        } finally {
                            // Runs whether the loop ended normally or by an exception, and
                            // closeSilently is called for each of the three, including any still
                            // null because an earlier constructor threw.
                            AppContext.closeSilently(fis);
                            AppContext.closeSilently(isr);
                            AppContext.closeSilently(reader);
                        }
                    }
                });
                break;
            case R.id.jl:
                listSubscriptions();
                break;
            case R.id.i0:
                formatHidTest();
                break;
            case R.id.fb:
                DalvenoContainerActivity.presentFragment(getActivity(), MessageTestFragment.class, null);
                break;
            case R.id.fc:
                DalvenoContainerActivity.presentFragment(getActivity(), ServiceTestFragment.class, null);
                break;
            case R.id.jo:
                sendPingPongLink();
                break;
            case R.id.in:
                sendRichUrlCards();
                break;
            case R.id.i8:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Looks up two hard-coded IDs through GiphyApi on a worker and logs
                        // whatever the call returns.
                        FileLogger.info("result: " + GiphyApi.fetchByIds(new String[] {"feqkVgjJpYtjy", "7rzbxdu0ZEXLy"}));
                    }
                });
                break;
            case R.id.ia:
                openIdentifierTestPage();
                break;
            case R.id.fo:
                //打开连通性探测
                Bundle bundle1=new Bundle();
                bundle1.putInt("scenerio", 1);
                DalvenoContainerActivity.presentFragment(getActivity(), NetworkConnFragment.class, bundle1);
                break;
            case R.id.fp:
                Bundle bundle2 = new Bundle();
                // Opens the full-screen player on a hard-coded HLS playlist with auto-play
                // switched on through the bundle; the 2 is passed unchanged to
                // FullScreenVideoFragment.launch.
                bundle2.putBoolean("action.auto_play", true);
                FullScreenVideoFragment.launch(getActivity(),
                        "http://media.blacktrash.org/stsp.m3u8", 2, bundle2);
                break;
            case R.id.jq:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendUnknownTypeMessage();
                    }
                });
                break;
            case R.id.hq:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // isDeleteSuccess stays false when deleteMeAccount throws, so an
                        // ApiException is reported in the snackbar as a failed deletion.
                        boolean isDeleteSuccess = false;
                        LoginEntry selfLogin = ServiceLocator.getAccountManager().getLoginEntry();
                        try {
                            isDeleteSuccess = AccountApi.deleteMeAccount(selfLogin);
                        } catch (ApiException e) {
                            e.printStackTrace();
                        }
                        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), isDeleteSuccess ? "删除成功" : "删除失败", 0);
                    }
                });
                break;
            case R.id.ht:
                setDynamicMenu();
                break;
            case R.id.gp:
                startRandomPortTask();
                break;
            case R.id.gs:
                stopFirstTask();
                break;
            case R.id.hh:
                addWatermarkTest();
                break;
            case R.id.fq:
                openCountryPickerPage();
                break;
            case R.id.lo:
                sendPingPongCard();
                break;
            case R.id.fs:
                openCommonPager();
                break;
            case R.id.j7:
                runEmptyTask();
                break;
            case R.id.g8:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry self = ServiceLocator.getAccountManager().getLoginEntry();
                        ServiceLocator.getStickerManager().removeFavoritesFromLocal();
                    }
                });
                break;
            case R.id.ka:
                unbindFacebook();
                break;
            case R.id.gg:
                sendChatHallLink();
                break;
            case R.id.gh:
                sendVideoMessage();
                break;
            case R.id.gr:
                DalvenoContainerActivity.presentFragment(getActivity(), StickerFavoriteFragment.class, null);
                break;
            case R.id.l1:
                stopSessionTask();
                break;
            case R.id.kw:
                openDynamicLinkPage();
                break;
            case R.id.lk:
                runStressTest();
                break;
            case R.id.ln:
                // 文件上传
                pickFileForUpload();
                break;
            case R.id.l0:
                // Shows the value from DeviceId.getDeviceId in a dialog with one positive button
                // and no click action; the log line records only that the dialog was shown, not
                // the value.
                ConfirmDialog deviceTokenDialog = new ConfirmDialog(getActivity());
                deviceTokenDialog.setTitle("Device Token");
                deviceTokenDialog.setMessage(DeviceId.getDeviceId());
                deviceTokenDialog.setPositiveButton(R.string.kt, null);
                deviceTokenDialog.show();
                FileLogger.info("deviceToken(tk=) shown");
                break;
            case R.id.kz:
                //对强制启动一次PingPong进行赋值，再次点击该按钮，还原为false
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppPreferences appPreferences = ServiceLocator.getAppPreferences();
                        if (appPreferences != null) {
                            // 根据当前值生成变更值
                            boolean pre = appPreferences.isPingPongForced();
                            boolean action = !pre;
                            appPreferences.setPingPongForced(action);
                            StyledToastUtils.showToast(pre ? "关闭PingPong" : "强制启用PingPong", Toast.LENGTH_LONG);
                        }
                    }
                });
                break;
            case R.id.ks:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        //性别接口
                        ContactEntry self = ServiceLocator.getAccountManager().getSelfContact();
                        // Sets gender to 0 and stores the contact through both the account manager
                        // and the contact manager, so both copies of the own contact hold gender
                        // 0, then clears the ping-pong tutorial-passed setting.
                        self.gender = 0;
                        ServiceLocator.getAccountManager().updateSelfContact(self);
                        ServiceLocator.getContactManager().saveContact(self);
                        ServiceLocator.getSettings().setPingPongPassTutorial(false);
                        StyledToastUtils.showToast("取消性别设置和pingpong的初始化标记", Toast.LENGTH_LONG);
                    }
                });
                break;
            case R.id.la:
                DalvenoContainerActivity.presentFragment(getActivity(), TestPageFragment.class, null);
                break;
            case R.id.lt:
                ChatCellView.uuidCopyEnabled = !ChatCellView.uuidCopyEnabled;
                StyledToastUtils.showToast(ChatCellView.uuidCopyEnabled ? "开启获取UUID模式": "关闭获取UUID模式", Toast.LENGTH_LONG);
                break;
            case R.id.lu:
                ConversationActivity.titleLongPressEnabled = ! ConversationActivity.titleLongPressEnabled;
                StyledToastUtils.showToast(ConversationActivity.titleLongPressEnabled ? "开启打印UUID模式": "关闭打印UUID模式"  , Toast.LENGTH_LONG);
                break;
            case R.id.lv:
                openSettingsPage();
                break;
            case R.id.lr:
                runNatTraversal();
                break;
            case R.id.lx:
                // The card and its JSON are built on the click thread and captured as finals by
                // the worker, which only fills and saves the message. The body carries the JSON
                // array while richUrls carries the same card as an object, so both forms describe
                // one card.
                final JSONArray richUrlJSONArray = new JSONArray();
                final RichUrlEntry card = new RichUrlEntry();
                card.img = "http://img0.gao7.com/files/appleimage/D79/D79B245F-0760-4963-BE03-3813B600ED5D.jpg";
                card.banner = "http://n1.itc.cn/img8/wb/smccloud/recom/2015/05/28/143275230127312380.JPEG";
                card.text = "强哥好帅啊！";
                card.desc = "强哥帅吗？";
                card.url = "evbenex://ui/YEEWallet";
                richUrlJSONArray.put(RichUrlEntry.toJson(card));

                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The own account is both the key passed to saveMessage and the sender.
                        // This case takes it from AccountUtils.getSelfAccount, while the helper
                        // senders use AccountManager2.getSelfId; the direction, subType, type and
                        // readEndTime values match sendChatHallLink and sendPingPongCard, which
                        // build the same text/richurl-x layout.
                        final String peer = AccountUtils.getSelfAccount();
                        MessageEntry message = new MessageEntry();
                        message.direction = 5;
                        message.richUrls = new RichUrlEntry[]{card};
                        message.body = richUrlJSONArray.toString();
                        message.mimeType = "text/richurl-x";
                        message.uuid = UUID.randomUUID().toString();
                        message.senderId = peer;
                        message.readEndTime = -1;
                        message.subType = 5;
                        message.timestamp = System.currentTimeMillis();
                        message.type = 11;
                        message.senderHid = peer;
                        ServiceLocator.getMessageManager().saveMessage(peer, message);

                        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
                    }
                });
                break;
            case R.id.ls:
                Intent intent2 = new Intent(getActivity(), DalvenoContainerActivity.class);
                intent2.putExtra("fragment_name", DataConvertFragment.class.getName());
                getActivity().startActivity(intent2);
                break;
            case R.id.m1:
                //打开宝箱
                openTreasureBox();
                break;
            case R.id.ly:
                syncLoginEntry();
                break;
            default:
                break;
        }

    }

    void compressVideoTest() {
        // Runs on a worker thread with fixed paths. The end line is logged only after the
        // conversion returns.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                mp4ToTS ts = new mp4ToTS();
                ts.convertToHLSWithGop("/sdcard/DCIM/Camera/VID_20170321_180917.mp4", "/sdcard/VID_20170321_180917.m3u8", 1);
                FileLogger.info("MP4 compress end");
            }
        });
    }

    void addWatermarkTest() {
        // Runs on the click thread. A missing image file ends the test after printing the trace,
        // before any decoding.
        FileInputStream bitmapStream = null;
        try {
            bitmapStream = new FileInputStream("/sdcard/water.jpg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // ARGB_8888 stores four bytes per pixel with alpha, so for example a 100 x 100 watermark
        // image takes 40,000 bytes in memory.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, opts);
        // The stream is closed as soon as decoding returns, since the bitmap holds its own pixels
        // from then on.
        AppContext.closeSilently(bitmapStream);
        MediaWaterMark waterMark =
                new MediaWaterMark(bitmap, 10, 34, 2);
        waterMark.convertToTs(320, 240);
        // The watermark is released before the bitmap it was built from is recycled, so its last
        // use of the bitmap comes before the pixels are freed.
        waterMark.release();
        bitmap.recycle();
    }

    /**
     * 发送一条摘要卡片消息
     */
    void sendPingPongLink() {
        // The card JSON is filled on the click thread. A JSONException is only printed, and the
        // message is still saved with whatever keys were added before the failure.
        final JSONObject obj = new JSONObject();
        try {
            obj.put("title", "Demo：路痴老婆引发的创业");
            obj.put("subtitle", "Demo创始人李强");
            obj.put("desc", "2015年5月19日，Demo创始人李强对新京报记者表示，这个行业的机会窗口大概还有一两年.");
            obj.put("button", "查看详情");
            obj.put("img", "http://img5.imgtn.bdimg.com/it/u=718723926,4075319901&fm=21&gp=0.jpg");
            obj.put("url", "http://news.sina.com.cn/o/2015-05-28/023931884234.shtml");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String peer = AccountManager2.getSelfId();
                MessageEntry newMsg = new MessageEntry();
                newMsg.direction = 5;
                newMsg.body = obj.toString();
                // The same JSONObject feeds both the raw body and the parsed textAbstract. Type 14
                // with mime text/abstract is the pairing this sender uses, unlike the type 11 rich
                // URL senders.
                newMsg.textAbstract = TextAbstractEntry.fromJsonObject(obj);
                newMsg.mimeType = "text/abstract";
                newMsg.uuid = UUID.randomUUID().toString();
                newMsg.senderId = peer;
                newMsg.readEndTime = -1;
                newMsg.subType = 5;
                newMsg.timestamp = System.currentTimeMillis();
                newMsg.type = 14;
                newMsg.senderHid = peer;

                ServiceLocator.getMessageManager().saveMessage(peer, newMsg);

                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
            }
        });
    }

    /**
     * 发送本地 TS 视频消息
     */
    void sendVideoMessage() {
        // Runs on the calling thread, here the click handler. It reads a fixed .ts file under
        // evbenex/videomessage on external storage.
        final String peer = AccountManager2.getSelfId();
        MessageEntry newMsg = new MessageEntry();
        newMsg.direction = 5;
        newMsg.video = new VideoEntry();
        File external = Environment.getExternalStorageDirectory();
        File videoDir = new File(external, "evbenex/videomessage");
        // The path is hard-coded and not checked before reading, so an absent file surfaces as a
        // RuntimeException from setDataSource and ends the method after logging.
        String videoPath = videoDir.getAbsolutePath() + "/" + "IMG_6821.ts";

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // 高度、宽度、以及时长
        int width;
        int height;
        long duration;
        try {
            retriever.setDataSource(videoPath);
            // extractMetadata returns text. Integer.valueOf and Long.valueOf throw
            // NumberFormatException, a RuntimeException, for null or non-numeric text, so a file
            // without width, height or duration also ends in the logged return; a duration of
            // "12345" becomes 12345 ms.
            width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            FileLogger.info("read video metadata failed", e);
            return;
        } finally {
            // Released right after reading, whether or not the reading succeeded.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        // Reached only when all three reads succeeded, which is also why the compiler accepts
        // these locals as definitely assigned.
        newMsg.video.width = width;
        newMsg.video.height = height;
        newMsg.video.duration = duration;

        // The mime type names an MPEG transport stream, matching the .ts file read above; type 22
        // goes with it in this sender.
        newMsg.mimeType = "video/MP2T";
        newMsg.uuid = UUID.randomUUID().toString();
        newMsg.senderId = peer;
        newMsg.readEndTime = -1;
        newMsg.subType = 5;
        newMsg.timestamp = System.currentTimeMillis();
        newMsg.type = 22;
        newMsg.senderHid = peer;

        ServiceLocator.getMessageManager().saveMessage(peer, newMsg);

        SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
    }

    /**
     * 测试一组URL卡片
     */
    void sendRichUrlCards() {
        // Four cards go into two parallel forms in the same order: their JSON in the body array
        // and the objects in richUrls. card1 alone has a banner and card3 has an empty
        // description, so the set mixes cards with and without optional fields.
        final JSONArray richUrlJSONArray = new JSONArray();

        final RichUrlEntry card1 = new RichUrlEntry();
        card1.img = "http://img0.gao7.com/files/appleimage/D79/D79B245F-0760-4963-BE03-3813B600ED5D.jpg";
        card1.banner = "http://n1.itc.cn/img8/wb/smccloud/recom/2015/05/28/143275230127312380.JPEG";
        card1.text = "强哥好帅啊！";
        card1.desc = "强哥帅吗？";
        card1.url = "http://www.demo.example";
        richUrlJSONArray.put(RichUrlEntry.toJson(card1));

        final RichUrlEntry card2 = new RichUrlEntry();
        card2.img = "http://img0.imgtn.bdimg.com/it/u=638883758,2121887314&fm=15&gp=0.jpg";
        card2.text = "好莱坞电影里的抗美援朝：让美军绝望的战场";
        card2.desc = "2015年03月05日14:03  观察者网";
        card2.url = "http://finance.ifeng.com/a/20160321/14280176_0.shtml";
        richUrlJSONArray.put(RichUrlEntry.toJson(card2));

        final RichUrlEntry card3 = new RichUrlEntry();
        card3.img = "http://www.kejik.com/image/20151105/1446722581414.jpg";
        card3.text = "女子悬赏10万寻丢失宠物狗";
        card3.desc = "";
        card3.url = "http://news.china.com/social/1007/20160321/22216952.html";
        richUrlJSONArray.put(RichUrlEntry.toJson(card3));

        final RichUrlEntry card4 = new RichUrlEntry();
        card4.img = "http://easyread.ph.126.net/15ENx6wzzx0_bf8AP-UHmQ==/8796093022330281965.jpg";
        card4.text = "一个不经意的习惯损失好几千 听到“嗡嗡”声注意";
        card4.desc = "小赵是一名业务员，经常开着自己的小车东奔西跑";
        card4.url = "http://www.baidu.com";
        richUrlJSONArray.put(RichUrlEntry.toJson(card4));
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String peer = AccountManager2.getSelfId();
                MessageEntry newMsg = new MessageEntry();
                newMsg.direction = 5;
                newMsg.body = richUrlJSONArray.toString();
                newMsg.richUrls = new RichUrlEntry[] { card1, card2, card3, card4 };
                newMsg.mimeType = "text/richurl-x";
                newMsg.uuid = UUID.randomUUID().toString();
                newMsg.senderId = peer;
                newMsg.readEndTime = -1;
                newMsg.subType = 5;
                newMsg.timestamp = System.currentTimeMillis();
                newMsg.type = 11;
                newMsg.senderHid = peer;
                ServiceLocator.getMessageManager().saveMessage(peer, newMsg);
                
                // 再发送占位卡片，卡片是为了占位
                MessageEntry ad = new MessageEntry();
                ad.direction = newMsg.direction;
                ad.senderId = newMsg.senderId;
                ad.subType = newMsg.subType;
                ad.conversationId = newMsg.conversationId;
                ad.mimeType = "application/adplaceholder";
                ad.type = MessageEntry.getTypeForMime(ad.mimeType);
                ad.readEndTime = System.currentTimeMillis();
                ad.timestamp = newMsg.timestamp;
                ad.uuid = newMsg.uuid + "|Ad-" + 1;
                ad.hasAd = 1;
                ServiceLocator.getMessageManager().saveMessage(peer, ad);

                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
            }
        });

    }

    /**
     * 发送打开聊天大厅的卡片
     */
    void sendChatHallLink() {
        // One card whose url is an in-app scheme link, saved with the same message fields as the
        // lx case and sendPingPongCard; these three differ only in the card's fields and, for the
        // lx case, in how the own ID is looked up.
        final JSONArray richUrlJSONArray = new JSONArray();

        final RichUrlEntry card = new RichUrlEntry();
        card.img = "http://img0.gao7.com/files/appleimage/D79/D79B245F-0760-4963-BE03-3813B600ED5D.jpg";
        card.banner = "http://n1.itc.cn/img8/wb/smccloud/recom/2015/05/28/143275230127312380.JPEG";
        card.text = "强哥好帅啊！";
        card.desc = "强哥帅吗？";
        card.url = "evbenex://ui/openChatHall";
        richUrlJSONArray.put(RichUrlEntry.toJson(card));

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String peer = AccountManager2.getSelfId();
                MessageEntry newMsg = new MessageEntry();
                newMsg.direction = 5;
                newMsg.richUrls = new RichUrlEntry[]{card};
                newMsg.body = richUrlJSONArray.toString();
                newMsg.mimeType = "text/richurl-x";
                newMsg.uuid = UUID.randomUUID().toString();
                newMsg.senderId = peer;
                newMsg.readEndTime = -1;
                newMsg.subType = 5;
                newMsg.timestamp = System.currentTimeMillis();
                newMsg.type = 11;
                newMsg.senderHid = peer;
                ServiceLocator.getMessageManager().saveMessage(peer, newMsg);

                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
            }
        });

    }

    /**
     * 发送打开 PingPong 的卡片
     */
    void sendPingPongCard() {
        // Same layout as sendChatHallLink with its own text, description and in-app link, so the
        // two cards can be told apart in the conversation.
        final JSONArray richUrlJSONArray = new JSONArray();

        final RichUrlEntry card = new RichUrlEntry();
        card.img = "http://img0.gao7.com/files/appleimage/D79/D79B245F-0760-4963-BE03-3813B600ED5D.jpg";
        card.banner = "http://n1.itc.cn/img8/wb/smccloud/recom/2015/05/28/143275230127312380.JPEG";
        card.text = "PingPong！";
        card.desc = "PingPong？Desc";
        card.url = "evbenex://ui/openPingPong";
        richUrlJSONArray.put(RichUrlEntry.toJson(card));

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String peer = AccountManager2.getSelfId();
                MessageEntry newMsg = new MessageEntry();
                newMsg.direction = 5;
                newMsg.richUrls = new RichUrlEntry[]{card};
                newMsg.body = richUrlJSONArray.toString();
                newMsg.mimeType = "text/richurl-x";
                newMsg.uuid = UUID.randomUUID().toString();
                newMsg.senderId = peer;
                newMsg.readEndTime = -1;
                newMsg.subType = 5;
                newMsg.timestamp = System.currentTimeMillis();
                newMsg.type = 11;
                newMsg.senderHid = peer;
                ServiceLocator.getMessageManager().saveMessage(peer, newMsg);

                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "发送成功", 0);
            }
        });

    }

    /**
     * 设置动态菜单
     */
    void setDynamicMenu() {
        // Builds the menu JSON and stores it on the user's own contact, on a worker. It returns
        // silently when the contact manager or the own contact is absent. The result holds
        // lastModify set to now and a menu array of three entries: one url item, a subMenu of
        // eight url items and a subMenu of three url items, every url item pointing at the same
        // demo address.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ContactManager contactManager = ServiceLocator.getContactManager();
                if (contactManager == null) {
                    return;
                }
                String selfId = AccountManager2.getSelfId();
                ContactEntry selfContact = contactManager.getContact(selfId);
                if(selfContact == null){
                    return;
                }
                JSONObject dynamicMenu = new JSONObject();
                try {
                    dynamicMenu.put("lastModify", System.currentTimeMillis());
                    JSONArray menuJSONArray = new JSONArray();
                    JSONObject menu1JsonObj = new JSONObject();
                    menu1JsonObj.put("name", "实时天气");
                    menu1JsonObj.put("url", "http://www.demo.example");
                    menu1JsonObj.put("type", "url");
                    menuJSONArray.put(menu1JsonObj);

                    JSONObject menuParentJsonObj = new JSONObject();
                    menuParentJsonObj.put("type", "subMenu");
                    menuParentJsonObj.put("name", "城市列表");

                    JSONArray subMenuJSONArray = new JSONArray();
                    JSONObject menu2JsonObj1 = new JSONObject();
                    menu2JsonObj1.put("name", "北京");
                    menu2JsonObj1.put("url", "http://www.demo.example");
                    menu2JsonObj1.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj1);

                    JSONObject menu2JsonObj2 = new JSONObject();
                    menu2JsonObj2.put("name", "上海");
                    menu2JsonObj2.put("url", "http://www.demo.example");
                    menu2JsonObj2.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj2);

                    JSONObject menu2JsonObj3 = new JSONObject();
                    menu2JsonObj3.put("name", "广州");
                    menu2JsonObj3.put("url", "http://www.demo.example");
                    menu2JsonObj3.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj3);

                    JSONObject menu2JsonObj4 = new JSONObject();
                    menu2JsonObj4.put("name", "深圳");
                    menu2JsonObj4.put("url", "http://www.demo.example");
                    menu2JsonObj4.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj4);

                    JSONObject menu2JsonObj5 = new JSONObject();
                    menu2JsonObj5.put("name", "南宁");
                    menu2JsonObj5.put("url", "http://www.demo.example");
                    menu2JsonObj5.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj5);

                    JSONObject menu2JsonObj6 = new JSONObject();
                    menu2JsonObj6.put("name", "福州");
                    menu2JsonObj6.put("url", "http://www.demo.example");
                    menu2JsonObj6.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj6);

                    JSONObject menu2JsonObj7 = new JSONObject();
                    menu2JsonObj7.put("name", "长沙");
                    menu2JsonObj7.put("url", "http://www.demo.example");
                    menu2JsonObj7.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj7);

                    JSONObject menu2JsonObj8 = new JSONObject();
                    menu2JsonObj8.put("name", "武昌");
                    menu2JsonObj8.put("url", "http://www.demo.example");
                    menu2JsonObj8.put("type", "url");
                    subMenuJSONArray.put(menu2JsonObj8);
                    menuParentJsonObj.put("subMenu", subMenuJSONArray);
                    menuJSONArray.put(menuParentJsonObj);

                    JSONObject menu3JsonObj = new JSONObject();
                    menu3JsonObj.put("type", "subMenu");
                    menu3JsonObj.put("name", "我的设置");

                    JSONArray subMenuJSONArray1 = new JSONArray();
                    JSONObject subMenu1JsonObj = new JSONObject();
                    subMenu1JsonObj.put("name", "更改昵称");
                    subMenu1JsonObj.put("url", "http://www.demo.example");
                    subMenu1JsonObj.put("type", "url");
                    subMenuJSONArray1.put(subMenu1JsonObj);

                    JSONObject subMenu2JsonObj = new JSONObject();
                    subMenu2JsonObj.put("name", "我的反馈");
                    subMenu2JsonObj.put("url", "http://www.demo.example");
                    subMenu2JsonObj.put("type", "url");
                    subMenuJSONArray1.put(subMenu2JsonObj);

                    JSONObject subMenu3JsonObj = new JSONObject();
                    subMenu3JsonObj.put("name", "设置密码/更改邮箱／更改配置");
                    subMenu3JsonObj.put("url", "http://www.demo.example");
                    subMenu3JsonObj.put("type", "url");
                    subMenuJSONArray1.put(subMenu3JsonObj);

                    menu3JsonObj.put("subMenu", subMenuJSONArray1);
                    menuJSONArray.put(menu3JsonObj);

                    dynamicMenu.put("menu", menuJSONArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON becomes a DynamicMenu and menuMtime is copied from its parsed
                // lastModify, so the stored time is the one written into the JSON above; after a
                // JSONException the partly built object is parsed as it stands.
                selfContact.dynamicMenu = DynamicMenu.fromJson(dynamicMenu);
                selfContact.menuMtime = selfContact.dynamicMenu.lastModify;
                contactManager.saveContact(selfContact);

                SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "Demo Team add dynamic menu success", -1);
            }
        });

    }

    /**
     * 发送各种通知，用于查看通知样式
     */
    private void postCallLogNotifications() {
        // Posts fourteen sample notifications through RemindHelper on the calling thread, each
        // keyed by a different R.id value. Every call passes a title, a content line and a third
        // text joining the two with a comma. The first five open DalvenoMainActivity with call-log
        // extras; the rest open DalvenoContainerActivity on AddFriendFragment.
        final Context context = AppContext.getContext();
        Intent mainIntent = new Intent(context, DalvenoMainActivity.class);
        mainIntent.putExtra("from", "call_log_notification");
        // With FLAG_ONE_SHOT the pending intent can be sent only once, so a second tap on the same
        // notification does not relaunch the activity through it.
        PendingIntent intent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        RemindHelper.showNotification(
                R.id.b57,
                context.getString(R.string.awn, "小红"),
                context.getString(R.string.awm),
                context.getString(R.string.awn, "小红") + "," + context.getString(R.string.awm),
                intent
        );

        Intent newIntent1 = new Intent(context, DalvenoMainActivity.class);
        newIntent1.putExtra("from", "call_log_notification");
        newIntent1.putExtra("ice ==", "oowej");
        PendingIntent intent1 = PendingIntent.getActivity(context, 0, newIntent1, PendingIntent.FLAG_ONE_SHOT);
        RemindHelper.showNotification(
                R.id.b58,
                context.getString(R.string.awp, "小红"),
                context.getString(R.string.awo),
                context.getString(R.string.awp, "小红") + "," + context.getString(R.string.awo),
                intent1
        );

        Intent newIntent2 = new Intent(context, DalvenoMainActivity.class);
        newIntent2.putExtra("from", "call_log_notification");
        // The call-log notices add a notify type plus a bundle of name, number and calllog_id;
        // putExtras merges the bundle into the extras already on the intent instead of replacing
        // them.
        newIntent2.putExtra("evbenex_calllog_notify_type", "evbenex_calllog_notify_type-HUNG_UP");
        Bundle bundle2 = new Bundle();
        bundle2.putString("name", "小红");
        bundle2.putString("number", "10086");
        bundle2.putLong("calllog_id", 89789l);
        newIntent2.putExtra("wee ==", "oerewowej");
        newIntent2.putExtras(bundle2);
        PendingIntent intent2 = PendingIntent.getActivity(context, 0, newIntent2, PendingIntent.FLAG_ONE_SHOT);
        RemindHelper.showNotification(
                R.id.b56,
                context.getString(R.string.awh, "小红"),
                context.getString(R.string.awg),
                context.getString(R.string.awh, "小红") + "," + context.getString(R.string.awg),
                intent2
        );

        Intent newIntent3 = new Intent(context, DalvenoMainActivity.class);
        newIntent3.putExtra("from", "call_log_notification");
        newIntent3.putExtra("evbenex_calllog_notify_type", "evbenex_calllog_notify_type-HUNG_UP");
        Bundle bundle3 = new Bundle();
        bundle3.putString("name", "小红");
        bundle3.putString("number", "10086");
        bundle3.putLong("calllog_id", 436243l);
        newIntent3.putExtra("wee erew==", "weeeeghh");
        newIntent3.putExtras(bundle3);
        PendingIntent intent3 = PendingIntent.getActivity(context, 0, newIntent3, PendingIntent.FLAG_ONE_SHOT);
        RemindHelper.showNotification(
                R.id.b5h,
                context.getString(R.string.awl, "小红"),
                context.getString(R.string.awk),
                context.getString(R.string.awl, "小红") + "," + context.getString(R.string.awk),
                intent3
        );

        Intent newIntent4 = new Intent(context, DalvenoMainActivity.class);
        newIntent4.putExtra("from", "call_log_notification");
        newIntent4.putExtra("evbenex_calllog_notify_type", "evbenex_calllog_notify_type-HUNG_UP");
        Bundle bundle4 = new Bundle();
        bundle4.putString("name", "小红");
        bundle4.putString("number", "10086");
        bundle4.putLong("calllog_id", 7942749l);
        newIntent4.putExtra("weettteeg ==", "uuyyhhhjj");
        newIntent4.putExtras(bundle4);
        PendingIntent intent4 = PendingIntent.getActivity(context, 0, newIntent4, PendingIntent.FLAG_ONE_SHOT);
        RemindHelper.showNotification(
                R.id.b5i,
                context.getString(R.string.awj, "小红"),
                context.getString(R.string.awi),
                context.getString(R.string.awj, "小红") + "," + context.getString(R.string.awi),
                intent4
        );




        Intent  feedbackIntent1 = new Intent(context, DalvenoContainerActivity.class);
        feedbackIntent1.putExtra("fragment_name", AddFriendFragment.class.getName());
        // With FLAG_UPDATE_CURRENT, if a matching pending intent already exists its extras are
        // replaced with these instead of a new one being made.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, feedbackIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        RemindHelper.showNotification(R.id.b5_,
                context.getString(R.string.ayq),
                context.getString(R.string.ayo, "小红"),
                context.getString(R.string.ayq) + "," + context.getString(R.string.ayo, "小红"),
                pendingIntent1);

        //加好友
        Intent  feedbackIntent = new Intent(context, DalvenoContainerActivity.class);
        feedbackIntent.putExtra("fragment_name", AddFriendFragment.class.getName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemindHelper.showNotification(R.id.b5n,
                context.getString(R.string.ayq),
                context.getString(R.string.ayp, "小红", "2"),
                context.getString(R.string.ayq) + "," + context.getString(R.string.ayp, "小红", "2"),
                pendingIntent);


        // From here on the last seven notifications reuse pendingIntent and differ only in their
        // R.id key and strings.
        RemindHelper.showNotification(R.id.widget_service_class,
                context.getString(R.string.g1),
                context.getString(R.string.g0, "小红", "2"),
                context.getString(R.string.g1) + "," + context.getString(R.string.g0, "小红", "2"),
                pendingIntent);

        RemindHelper.showNotification(R.id.widget_name,
                context.getString(R.string.g1),
                context.getString(R.string.g0, "小红", "100"),
                context.getString(R.string.g1) + "," + context.getString(R.string.g0, "小红", "100"),
                pendingIntent);

        RemindHelper.showNotification(R.id.widget_class,
                context.getString(R.string.g1),
                context.getString(R.string.b7u),
                context.getString(R.string.g1) + "," + context.getString(R.string.b7u),
                pendingIntent);


        RemindHelper.showNotification(R.id.widget_time,
                context.getString(R.string.g4),
                context.getString(R.string.g3, "小红"),
                context.getString(R.string.g4) + "," + context.getString(R.string.g3, "小红"),
                pendingIntent);


        RemindHelper.showNotification(R.id.widget_time2,
                context.getString(R.string.g4),
                context.getString(R.string.g2, "小红", "35"),
                context.getString(R.string.g4) + "," + context.getString(R.string.g2, "小红", "35"),
                pendingIntent);

        RemindHelper.showNotification(R.id.bottomview,
                context.getString(R.string.ayq),
                context.getString(R.string.ayp, "小红", "2"),
                context.getString(R.string.ayq) + "," + context.getString(R.string.ayp, "小红", "2"),
                pendingIntent);

        RemindHelper.showNotification(R.id.cCw,
                context.getString(R.string.ayq),
                context.getString(R.string.ayo, "小红"),
                context.getString(R.string.ayq) + "," + context.getString(R.string.ayo, "小红"),
                pendingIntent);
    }

    private void openVideoTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", VideoTestFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * 测试未知类型消息
     */
    private void sendUnknownTypeMessage() {
        // Saves a plain-text body under a made-up mime type with type -1. Unlike the card senders
        // it sets no readEndTime, so that field keeps MessageEntry's default; it runs on whatever
        // thread calls it, a worker in the jq case.
        String peer = AccountManager2.getSelfId();
        MessageEntry message = new MessageEntry();
        message.direction = 5;
        message.body = "This is unknown type message";
        message.mimeType = "test_unknown_type_message";
        message.uuid = UUID.randomUUID().toString();
        message.senderId = peer;
        message.subType = 5;
        message.timestamp = System.currentTimeMillis();
        message.type = -1;
        message.senderHid = peer;

        ServiceLocator.getMessageManager().saveMessage(peer, message);
    }

    /**
     * 测试发送JSON消息，rich url
     */
    private void sendJsonTestMessage() throws JSONException {
        // Builds a push-style packet with top-level keys c, f, t, s, l and a, plus an m object
        // holding ctime, uuid, MIMETYPE and hasAd. The packet is then parsed from its string form
        // on a worker.
        JSONObject JsonObjFather = new JSONObject();

        JsonObjFather.put("c", "HyperText");
        JsonObjFather.put("f", "++809102");
        JsonObjFather.put("t", "+809102");
        JsonObjFather.put("s", "+809102");
        JsonObjFather.put("l", 32);
        JsonObjFather.put("a", 5);

        JSONObject JsonMetaObj = new JSONObject();

        JsonMetaObj.put("ctime", System.currentTimeMillis()); // 消息时间
        JsonMetaObj.put("uuid", UUID.randomUUID().toString()); // 设置消息 UUID
        JsonMetaObj.put("MIMETYPE", "text/richurl-x"); // 类型
        JsonMetaObj.put("hasAd", 1); // 广告

        JSONArray urlObjArray = new JSONArray();

        JSONObject urlObj = new JSONObject();
        urlObj.put("img", "http://www.qqtouxiang888.com/uploads/allimg/110816/2233022608-7.jpg");
        urlObj.put("url", "http://geek.csdn.net/news/detail/36684");
        urlObj.put("text", "创业者靠什么成功？编者按：本文作者Jessica Livingston是《Founders at Work》的作者，同时也是Y Combinator的合伙人");
        urlObj.put("desc", "前段时间我无意中发现自己为《Founders at Work》写的序言，那是2006年写下的，令我惊讶的是，这些文字今天依然很贴切：初创企业总会发生奇妙的事，尤其在起步阶段，创始人是唯一见证这一切的人。想知道究竟发生了什么的最好方法就是去问创始人，于是我这样做了。");

        urlObjArray.put(urlObj);

        JsonObjFather.put("m", JsonMetaObj);

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                PushPacket packet = null;

                try {
                    packet = PushPacket.parseType(JsonObjFather.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When parseType throws, packet stays null and null instanceof is false, so the
                // method returns after the printed trace, just as it does for a parsed packet of
                // any other class.
                if (!(packet instanceof PayloadHyperText)) {
                    return;
                }

                PayloadHyperText payloadHyperText = (PayloadHyperText) packet;
                // Only a PayloadHyperText reaches the message manager; null is passed as the
                // second argument of saveHyperText.
                ServiceLocator.getMessageManager().saveHyperText(payloadHyperText, null);
            }
        });
    }

    /**
     * 打开 WebView 页面
     */
    private void openWebViewPage() {
        final String testUrl = "http://blog.example/article/details/13769731/";
        // The URL and a flag turning the title on travel in the bundle; the container activity
        // class, CommonWebFragment and an empty string are passed to startFragmentActivity with
        // it.
        Bundle bundle = new Bundle();
        bundle.putString("web_url", testUrl);
        bundle.putBoolean("web_enable_title", true);
        WebViewActivity.startFragmentActivity(getActivity(), WebViewActivity.class, CommonWebFragment.class, "", bundle);
    }

    /**
     * 测试时解绑 Facebook
     */
    private void unbindFacebook() {
        // Asks for confirmation first; only the positive button starts the work, on a
        // BackgroundTask thread. With no login the result is false and nothing else runs. After a
        // successful unbind the bound state is queried again and stored with the check time.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessage("remove Facebook bind");
        confirmDialog.setPositiveButton("Unbind", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new BackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
                        boolean result = login == null ? false : FacebookLogin.unbindFacebook(login);
                        SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "Unbind facebook : " + result, -1);
                        if (result) {
                            AppSettings settings = ServiceLocator.getSettings();
                            try {
                                boolean bindState = FacebookLogin.isFacebookBound(login);
                                SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "Facebook bindquery : " + bindState, -1);
                                settings.setBindedFacebook(bindState);
                                settings.setLastCheckFacebookBindTime(System.currentTimeMillis());
                            } catch (ApiException e) {
                                // Only statusNo -21 is recorded, as not bound with the check time;
                                // any other status leaves both settings untouched.
                                if (e.statusNo == -21) {
                                    // not bind
                                    settings.setBindedFacebook(false);
                                    settings.setLastCheckFacebookBindTime(System.currentTimeMillis());
                                }
                            }

                        }
                    }
                }).start();
            }
        });
        confirmDialog.show();
    }

    /**
     * 测试分页功能
     */
    private void openCommonPager() {
        Intent intent = new Intent(getActivity(), CommonPagerActivity.class);
        getActivity().startActivity(intent);
    }

    private void openIdentifierTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", TestIdentifierFragment.class.getName());
        getActivity().startActivity(intent);
    }

    private void openAudioDebugPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", AudioDebugFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * 测试 HID 编号转换
     */
    private void formatHidTest() {
        final String iid = "+8613000000000";
        // Logs the HID derived from a hard-coded international number, so the conversion's output
        // format can be read in the log.
        FileLogger.info("format hid " + PhoneNumberHelper.internationalNumberToHid(iid));
    }

    private void openGroupTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", GroupTestFragment.class.getName());
        getActivity().startActivity(intent);
    }

    private void openTestFriendPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", TestFriendFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * 设置消息批量发送的条数
     */
    private void showBatchSendDialog() {
        // Inflated with a null parent because the view is handed to ConfirmDialog rather than
        // added to a layout here.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.oa, null);
        EditText input = (EditText) view.findViewById(R.id.qp);
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), view);
        // The number input type brings up a numeric keyboard, but the text is still parsed in the
        // positive handler, which is where bad values are caught.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("请输入批量发送的条数");
        confirmDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationActivity.batchSendEnabled = false;
                ConversationActivity.sMaxItems = 0;
                SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "Enabling batch send on messaging: " + ConversationActivity.batchSendEnabled, 0);
            }
        });
        confirmDialog.setPositiveButton("开启批量发送", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Parsing comes before the flag is set, so a bad value never enables batch
                    // sending. "25" gives sMaxItems 25 and batchSendEnabled true; an empty field
                    // or a value past Integer.MAX_VALUE such as "3000000000" throws
                    // NumberFormatException, and the catch resets both fields to off and 0.
                    ConversationActivity.sMaxItems = Integer.parseInt(input.getText().toString());
                    ConversationActivity.batchSendEnabled = true;
                    SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "Enabling batch send on messaging: " + ConversationActivity.batchSendEnabled, 0);
                } catch (Throwable t) {
                    ConversationActivity.batchSendEnabled = false;
                    ConversationActivity.sMaxItems = 0;
                    SnackbarUtils.showSnackbar(DebugGate.this.getActivity().getWindow().getDecorView(), "Wrong number, close batch send" + ConversationActivity.batchSendEnabled, 0);
                }

            }
        });

        confirmDialog.show();

    }

    private void openCountryPickerPage() {
        DalvenoContainerActivity.presentFragment(getActivity(), CountryPickerFragment.class, null);
    }

    private void openDebugToolsPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", DebugToolsFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * 在默认、AudioTrack、OpenSL 三种音频模式间轮换
     */
    private void cycleAudioMode() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                int current = AudioModeConfig.getMode();
                // (current + 1) % 3 cycles 0, 1, 2, 0. An out-of-range value is pulled back only
                // as far as Java's remainder allows: 5 becomes 0 and -1 becomes 0, but -2 gives
                // -1, which describeMode prints as an unknown mode.
                int next = (current + 1) % 3;
                AudioModeConfig.setMode(next);
                StyledToastUtils.showToast(describeMode(current) + " --> " + describeMode(next), Toast.LENGTH_LONG);
            }

            String describeMode(int mode) {
                switch (mode) {
                    case 0:
                        return "默认(设备配置文件)";
                    case 1:
                        return "传统 AudioTrack 模式";
                    case 2:
                        return "新 OpenSL 模式";
                    default:
                        return "未知模式: " + mode;
                }
            }
        });
    }

    /**
     * 拉取订阅列表及详情
     */
    void listSubscriptions() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry login = ServiceLocator.getAccountManager().getLoginEntry();
                // The raw deque is filled by getSubscriptions; if that call throws, whatever it
                // had added is kept and still walked. Elements are cast to String because the
                // deque is raw.
                CircularDeque subscriptionIds = new CircularDeque<>();
                try {
                    ContactService.getSubscriptions(login, subscriptionIds);
                } catch (ApiException e) {
                    FileLogger.info("list subscription failed", e);
                }
                FileLogger.info("list subscription empty : " + subscriptionIds.isEmpty());
                for (int i = 0; i < subscriptionIds.size(); i++) {
                    try {
                        // Each ID's profile is fetched separately with its own catch, so one
                        // failure does not stop the rest; afterwards the whole list is fetched
                        // again in one batch call.
                        ContactService.getContactProfile(login, (String) subscriptionIds.get(i), System.currentTimeMillis());
                    } catch (ApiException e) {
                        FileLogger.info("subscription detail failed", e);
                    }
                }
                CircularDeque<ContactEntry> details = new CircularDeque<>();
                try {
                    ContactService.getSubscriptionProfiles(login, details, subscriptionIds, System.currentTimeMillis());
                } catch (ApiException e) {
                    FileLogger.info("subscription details failed", e);
                }
            }
        });
    }

    /**
     * FileApi.TransferListener callbacks; this page takes no action on them.
     */
    @Override
    public void onResponse(int statusCode, String url,
                           InputStream entityStream) {

    }

    @Override
    public void onFailure(String error, int notSufficientFunds) {

    }

    @Override
    public void onProgress(String url, int totalBlocks, long blockLength,
                           long currentBlock) {

    }

    private void openAudioTestActivity() {
        Intent intent = new Intent(DebugGate.this.getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", AudioTestFragment.class.getName());
        DebugGate.this.getActivity().startActivity(intent);
    }

    /**
     * Public and static with a no-argument constructor, which the fragment manager needs to
     * recreate a DialogFragment after a configuration change. All the state it changes lives in
     * SimulationMode's static fields.
     */
    public static class SimRegisterDialogFragment extends android.support.v4.app.DialogFragment {

        static SimRegisterDialogFragment newInstance() {
            return new SimRegisterDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EditText inputView = new EditText(getActivity());
            inputView.setHint("输入手机号转入模拟注册模式，清除转入正常模式。无需输入 +86");
            // Prefills the field with the value kept in SimulationMode.lastSmsTime when it is
            // positive, so reopening the dialog shows the value parsed last time instead of a
            // blank field.
            if (SimulationMode.lastSmsTime > 0) {
                inputView.setText("" + SimulationMode.lastSmsTime);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setView(inputView);
            builder.setPositiveButton("切换模拟注册", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String phoneNumber = inputView.getText().toString();
                    // Empty input switches back to real registration with lastSmsTime -1.
                    // Otherwise +86 is prefixed and the number parsed; a positive result turns
                    // simulation on and is kept, while zero or a negative result falls back to
                    // real mode with -1, the same state as clearing the field.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        SimulationMode.lastSmsTime = -1;
                        SimulationMode.simulateEnabled = false;
                        SnackbarUtils.showSnackbar(SimRegisterDialogFragment.this.getActivity().getWindow().getDecorView(), "现在是真实注册模式", 0);
                    }
                    else {
                        phoneNumber = "+86" + phoneNumber;
                        // 验证手机号是否合法
                        SimulationMode.lastSmsTime = PhoneNumberHelper.parseInternationalNumber(phoneNumber);
                        if (SimulationMode.lastSmsTime > 0) {
                            SimulationMode.simulateEnabled = true;
                            SnackbarUtils.showSnackbar(SimRegisterDialogFragment.this.getActivity().getWindow().getDecorView(), "模拟注册模式：" + SimulationMode.lastSmsTime, 0);
                        }
                        else {
                            SimulationMode.lastSmsTime = -1;
                            SimulationMode.simulateEnabled = false;
                            SnackbarUtils.showSnackbar(SimRegisterDialogFragment.this.getActivity().getWindow().getDecorView(), "无法识别你的输入。现在是真实注册模式", 0);
                        }
                    }

                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * 打印并刷新缓存信息
     */
    void printCacheInfo() throws DeprecatedChatException {
        // The cache info is logged before the flush, so the log shows the cache as it was before
        // this click changed it.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                FileLogger.info("found cache: " + ServiceLocator.getCacheInfo());
                ServiceLocator.flushCache();
            }
        });
    }

    /**
     * 测试 Socket 连接与发送
     */
    void testSocketConnection() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    runSocketTest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            void runSocketTest() throws IOException {
                // The three-argument Socket constructor with true opens a stream socket to the
                // hard-coded host and port. A connection error is thrown here, before the try, so
                // there is no socket to close and the catch in run prints it.
                final Socket sock = new Socket("203.0.113.10", 8080, true);
                try {
                    final InputStream is = new BufferedInputStream(sock.getInputStream(), 8192);
                    final OutputStream os = new BufferedOutputStream(sock.getOutputStream(), 8192);
                    FileLogger.info("sock=" + sock + ", is=" + is + ", os=" + os);
                    // A single pass with i = 0: it logs, flushes the still-empty output buffer and
                    // requests a GC, so no bytes are written to the peer. The finally block closes
                    // the socket whether or not a step threw.
                    for (int i = 0; i < 1; i++) {
                        new ArrayList<Integer>(1000);
                        FileLogger.info("Running: pass = " + i);
                        os.flush();
                        System.gc();
                    }
                    FileLogger.info("test finished successfully");
                } finally {
                    sock.close();
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. A successful result with code 10007 logs a thumbnail, one with
        // 11008 and a data URI sends the file, and any other successful code is ignored; non-OK
        // results go to the superclass. The codes and data are logged at the end.
        if (resultCode == -1) {
            if (requestCode != 10007) {
                if (requestCode == 11008 && data.getData() != null) {
                    sendFileByUri(data.getData());
                }
            } else {
                FileLogger.info("bitmap got: " + PictureUtils.getThumbnailBitmap(data.getData()));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        FileLogger.info("reqCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
    }

    private void pickImageForResult() {

        // The capture intent is built around rootView and started from the activity with request
        // code 10007.
        Intent picture = PictureUtils.createCaptureIntent(rootView);
        getActivity().startActivityForResult(picture, 10007);
    }

    private void openCallBackgroundPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", CallBackgroundFragment.class.getName());
        getActivity().startActivity(intent);
    }

    private void openVoiceMessageTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", TestVoiceMessageFragment.class.getName());
        getActivity().startActivity(intent);
    }
    /**
     * 测试XOR输出流性能
     */
    private void runCipherBenchmark() throws IOException {
        SecureRandom random = new SecureRandom();
        if (xorKey == null) {
            xorKey = new byte[8];
            random.nextBytes(xorKey);
        }

        // One 1 KiB block of random bytes is written 10,000 times. After each write the wrapper is
        // flushed and the byte sink reset, so memory stays near one block; without the reset the
        // sink would grow to 10,240,000 bytes.
        final byte[] data = new byte[1024];
        random.nextBytes(data);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final XorOutputStream words = new XorOutputStream(baos, xorKey);

        final long start = System.nanoTime();
        for (int i = 0; i < 10000; ++i) {
            words.write(data);
            words.flush();
            baos.reset();
        }
        // Total elapsed nanoseconds divided by the pass count with integer division: 25,000,000 ns
        // over 10,000 passes logs 2500 for one write, flush and reset.
        final long end = System.nanoTime() - start;
        final long iteration = end / 10000;
        FileLogger.info("single time: " + iteration);

        AppContext.closeQuietly(words);
    }

    private void listAppFileTimes() {
        // Lists the app's data directory, the parent of getFilesDir, and logs the entries'
        // modification times before and after sorting.
        File appRoot = getActivity().getFilesDir().getParentFile();
        File[] files = appRoot.listFiles();
        FileLogger.info("before: " + fetchFileTimes(files));

        // The raw Comparator casts both arguments to File. Long.compare sorts oldest first and,
        // unlike subtracting the two times and casting to int, cannot overflow; times 5000 and
        // 1000 compare as positive, so the 1000 entry moves first.
        Arrays.sort(files, new Comparator()
{
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }
            
            public int compareFiles(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        FileLogger.info("after: " + fetchFileTimes(files));
    }

    private void runListSelfTest() {
        // Adds 0 to 31, then removes at index 0, at the last index, at size()/2, and at the
        // constant indices 1 and 18, so head, tail, middle and interior positions are all hit. If
        // size() drops by one per removal, it reports 30 before the third call and the middle
        // index is 15.
        CircularDeque<Integer> list = new CircularDeque<Integer>();
        list.disposed = true;
        for(int i = 0; i < 32; ++i) {
            list.addLast(i);
        }

        list.removeAt(0);
        list.removeAt(list.size() - 1);
        list.removeAt(list.size() / 2);

        list.removeAt(1);
        list.removeAt(18);
    }

    void runWorkerTask() {
        // Only obtains the SessionManager instance; any effect comes from that call creating or
        // returning it.
        SessionManager.getInstance();
    }

    private void openPhoneNumberTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", PhoneNumberTestFragment.class.getName());
        getActivity().startActivity(intent);
    }

    private void stopSessionTask() {
        // Asks the recommend manager, when one is available, to fetch relations; without one the
        // click does nothing.
        RecommendManager relation = ServiceLocator.getRecommendManager();
        if (relation != null) {
            relation.fetchRelations();
        }
    }

    private void resetUuidCache() {
        // Creates a UUID only while the field is empty, so repeated clicks keep the first value
        // for the life of this retained instance.
        if (TextUtils.isEmpty(uuidCache)) {
            uuidCache = UUID.randomUUID().toString();
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {}
        });
    }

    private void runDatagramTask() {
        // A missing binder gives a null interface. The exception that startChannel then throws is
        // caught with the rest.
        DiagramChannel datagram = DiagramChannel.DiagramChannelStub.asInterface(BinderLookup.getBinder("dalveno.datagram"));
        try {
            datagram.startChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 在设定范围内申请一个可用端口
     */
    private void startRandomPortTask() {
        // Disables the gs button, which runs stopFirstTask, while a free port between 10000 and
        // 65535 is found and mapped on a worker; stopFirstTask mirrors this by disabling gp. The
        // re-enable is posted to the main thread because views may only be touched there.
        rootView.findViewById(R.id.gs).setEnabled(false);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                int port = NetworkHelper.findFreePort(10000, 65535);
                pingPongController.mapPort(port);
                // 结束后释放按钮
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById(R.id.gs).setEnabled(true);
                    }
                });
            }
        });
    }

    private void stopFirstTask() {
        rootView.findViewById(R.id.gp).setEnabled(false);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                pingPongController.stop();
                // 结束后释放按钮
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById(R.id.gp).setEnabled(true);
                    }
                });
            }
        });
    }

    private void runEmptyTask() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Appends each lastModified value followed by a tab, so two files at 1000 and 2000 give
     * "1000\t2000\t" and an empty array gives an empty string.
     */
    private static String fetchFileTimes(File[] files) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < files.length; ++i) {
            buffer.append(files[i].lastModified());
            buffer.append("\t");
        }
        return buffer.toString();
    }

    private void addTestContacts() {
        // Saves 1000 generated contacts on the calling thread, a worker in the h2 case. Each
        // account ID comes from pidToHid on a constant base plus a random value below 100,000,000,
        // so separate draws can produce the same ID.
        ContactManager manager = ServiceLocator.getContactManager();

        Random random = new Random();
        for (int i = 0; i < 1000; ++i) {
            ContactEntry entry = new ContactEntry();
            String peer = PhoneNumberHelper.pidToHid(8618300000000l + random.nextInt(100000000));
            entry.setAccountId(peer);
            entry.nickname = "Tester";
            // The name carries the index and the entry's hashCode, so rows stay distinguishable in
            // the log even when names would otherwise repeat.
            entry.name = "测试用户-" + i + "-" + entry.hashCode();
            entry.location = "beijing";
            // The sort key starts with a letter cycling a to z by index: i = 0 gives a and i = 27
            // gives b. The char is joined to the string " - ", so it prints as a letter, not a
            // number.
            entry.extras.put("sortKey", (char)('a' + i % 26) + " - " + UUID.randomUUID());
            entry.signature = "manifesto: " + UUID.randomUUID();
            entry.extras.put("email", "tester@mail.example");
            entry.extras.put("imType", "QQ");
            entry.extras.put("imAccount", "12345678");
            entry.workHistory = "Tapas";
            // Computed after the name fields are set, from getMaskedDisplayName, and relies on
            // fileManager, which onCreateView assigns.
            entry.extras.put("displayNamePinyin", fileManager.toPinyin(entry.getMaskedDisplayName()));
            // Gender cycles 0, 1, 2 with the index, so i = 4 gets 1.
            entry.gender = i % 3;

            entry.updatedAt = System.currentTimeMillis();

            manager.saveContact(entry);
        }
    }

    private void printContactNames() {
        // Reads back the main contact group and logs each display name with its stored pinyin
        // extra, which shows what addTestContacts wrote.
        ContactManager manager = ServiceLocator.getContactManager();

        String[] peers = manager.getGroupAccounts("contact.group.name.main_contact");
        for (String peer : peers) {
            ContactEntry entry = manager.getContact(peer);

            StringBuilder sb = new StringBuilder();
            sb.append("displayName = ");
            sb.append(entry.getMaskedDisplayName());
            sb.append(", displayNamePinyin = ");
            sb.append(entry.extras.get("displayNamePinyin"));
            FileLogger.info(sb.toString());
        }
    }

    private void runPushSendLoop() {
        // Looks up the push binder and checks it once before sending; an exception there is
        // printed and sending still starts.
        PushChannel push = PushChannel.Stub.asInterface(BinderLookup.getBinder("dalveno.push"));

        try {
            push.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 100 passes × 1000 rounds × 5 payload kinds = 500,000 sendRequest calls. j picks the
        // payload: 0 a default call, 1 and 2 an empty notification, 3 a sample protocol error, 4 a
        // sample registration. Even j (0, 2 and 4) adds an extra holding a random UUID between
        // [extra] tags, so three of every five requests carry one.
        for (int k = 0; k < 100; ++k) {
            for (int i = 0; i < 1000; ++i)
                for (int j = 0; j < 5; ++j) {
                    String payload = null;
                    switch (j) {
                    case 0: {
                        payload = PayloadCall.createDefault().serialize();
                        break;
                    }
                    case 1:
                    case 2:
                        payload = PayloadNotification.createEmpty().serialize();
                        break;
                    case 3:
                        payload = ProtocolErrorPacket.createSample().serialize();
                        break;
                    case 4:
                        payload = PushRegPacket.createSample().serialize();
                        break;
                    }
                    byte[] rawPayload = null;
                    try {
                        // US-ASCII is a charset every Java platform must support, so getBytes
                        // succeeds here and the catch is never reached with it.
                        rawPayload = payload.getBytes("US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    byte[] rawExtra = null;
                    if (j % 2 == 0) {
                        rawExtra = ("[extra]" + UUID.randomUUID().toString() + "[/extra]").getBytes();
                    }
                    try {
                        push.sendRequest(6, rawPayload, rawExtra);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // A RemoteException rebinds by looking the service up again and rechecking
                        // it; the failed request is not retried and the loop moves on to the next
                        // payload.
                        push = PushChannel.Stub.asInterface(BinderLookup.getBinder("dalveno.push"));
                        try {
                            push.isConnected();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            // The count shown is 1000 × (k + 1), the rounds finished so far, for example 3000
            // after the third pass, each round having sent five requests; a five-second pause
            // follows every pass.
            SnackbarUtils.showSnackbar(getActivity().getWindow().getDecorView(), "send: " + 1000 * (k + 1) + " packets", -1);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs once, stopping the push channel after the last pass.
        for (int i = 0; i < 1; ++i) {
            try {
                push.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查看打印格式
     */
    void dumpPacketInfo() {
        // Fills a PayloadCall with constant test values, including a default CallOptions, and logs
        // the serialize output on the calling thread.
        PayloadCall call = new PayloadCall();
        call.action = 1;
        call.from = "from-tester";
        call.to = "to-tester";
        call.lifetime = 64L;
        call.callId = "pc-id";
        call.state = "pc-state";
        call.options = new CallOptions();
        call.fromDesc = "pc.from-desc";
        FileLogger.info("dump: " + call.serialize());
    }

    /**
     * 开启打电话页面
     */
    private void startCallActivity() {
        // Uses the fragment's startActivity with a plain intent and no extras;
        // startCallActivityAlt and startCallActivityThird do exactly the same.
        startActivity(new Intent(getActivity(), DalvenoCallActivity.class));
    }

    private void startCallActivityAlt() {
        startActivity(new Intent(getActivity(), DalvenoCallActivity.class));
    }

    private void startCallActivityThird() {
        startActivity(new Intent(getActivity(), DalvenoCallActivity.class));
    }

    private void openWidgetTestPage() {
        Intent intent = new Intent(getActivity(), DalvenoContainerActivity.class);
        intent.putExtra("fragment_name", TestWidgetFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * 测试上传
     */
    private void pickFileForUpload() {
        // Accepts any MIME type, limited to openable content, through a chooser. Started from the
        // fragment, so the result comes back to this fragment's onActivityResult with 11008; if
        // starting fails the toast asks for a file manager.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//无类型限制
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的文件"), 11008);
        } catch (Exception ex) {
            Toast.makeText(AppContext.getContext(), "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendFileByUri(Uri uri) {
        FileLogger.info("sk send file " + uri );
        // A null path, from an unsupported scheme or an empty query, ends with a toast. The file
        // must exist and be a regular file before FileTransferManager.sendFile is called with its
        // path and a hard-coded second argument.
        String filePath = getPathFromUri(AppContext.getContext(), uri);
        FileLogger.info("sk get file: " + filePath);
        if (filePath == null) {
            Toast.makeText(AppContext.getContext(), "文件地址获取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(filePath);
        boolean success = file!=null&&file.exists()&&file.isFile();
        if (success) {
            FileTransferManager.INSTANCE.sendFile(file.getPath(),"AAAH1vuLdys=");
        }
         else{
            Toast.makeText(AppContext.getContext(), "文件获取失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;
        // Content URIs query the _data column and take column 0 of the first row, file URIs use
        // the path part, and any other scheme, including a null one, returns null. The scheme
        // match ignores case, and the cursor is closed whether or not it had a row.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(0);
                }
                cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    private void emptyTaskOne() {}

    private void emptyTaskTwo() {}

    private void emptyTaskThree() {}

    private void emptyTaskFour() {}

    @Override
    public String getPageTag() {
        // The tag this page reports to the base container fragment.
        return "test";
    }

}
