/*
 * Shows one red packet's details: the sender, amount, message and claim status, with a list of
 * claimed slices. onCreate reads the arguments and shows a loading dialog. onCreateView then
 * starts two background paths that share fields: loadAdapter gets the wallet service and login
 * entry and builds the adapter, while the TaskRunner task fetches the packet by detailToken and
 * decides whether the current user sent it. Each path binds the packet via bindPackageDetail when
 * it sees both the adapter and the fetched packet. loadSenderInfo fills the avatar and name, and
 * onResult rebinds when the contact listener reports request code 32.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.RedPackageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.math.BigDecimal;

public class RedPacketDetailFragment extends BaseContainerFragment implements ResultCallback, View.OnClickListener {
    private RecyclerView itemList;
    private RedPacketDetailAdapter itemAdapter;
    private LinearLayoutManager layoutManager = null;
    private ImageView avatar;
    private TextView senderName;
    private TextView messageText;
    private TextView amountText;
    private TextView nameText;
    private ViewGroup rootView;
    /**
     * Registered with request code 32 inside the fetch task and removed in onDestroyView; its
     * callbacks arrive in onResult.
     */
    private ContactManager messageListener;
    /**
     * Set on a worker thread by loadAdapter. bindPackageDetail's RANDOM/SPLIT sender branches and
     * onResult read this field, not the parameter.
     */
    private DonateConfig walletService;
    /**
     * Stays null until getRedPacketDetail succeeds. Every bind path checks it, so a failed fetch
     * leaves the detail views unbound.
     */
    private YeeWalletApi.RedPacket packageInfo;
    /**
     * Filled by loadAdapter if still null, then overwritten by the fetch task. Its hid is compared
     * with slice hids to find the current user's slice.
     */
    private LoginEntry loginEntry;
    private LinearLayout takenLayout = null;
    private TextView walletLink = null;
    private TextView statusText = null;
    private TextView resultText = null;
    private TextView selfOnlyText = null;
    private String state = null;
    /**
     * Starts from the "extra.is.self" argument. The fetch task may set it to true when the
     * packet's sender matches the logged-in user, and the shown code never resets it to false. It
     * chooses the avatar source, whether selfOnlyText is shown, whether the SINGLE list is hidden,
     * and which bindPackageDetail branch runs.
     */
    private boolean isSelf = false;

    private RedPackageEntry redPackage = null;
    /**
     * Comes from the arguments at first, then is replaced by the formatted sender hid of the
     * fetched packet. It is the key for every contact and avatar lookup in loadSenderInfo.
     */
    private String sender = null;
    /**
     * Token passed to getRedPacketDetail. onCreate falls back to redPackage.token when it is
     * empty.
     */
    private String detailToken = null;
    public TaskRunner taskRunner = null;
    private Dialog loadingDialog = null;

    /**
     * When true, setupTitleBar skips adding the positive button and onCreateView disables it and
     * blanks its text.
     */
    private boolean showRightTitleBtn = false;

    /**
     * Sets up the title bar: navigation closes the page, and the positive button opens the red
     * packet list and reports a click event.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity paramActivity, AppBarLayout appBarLayout, YCTitleBar yctitleBar) {
        super.setupTitleBar(paramActivity,appBarLayout,yctitleBar);

        yctitleBar.setTitle(R.string.aks);
        yctitleBar.setNavigationIcon(R.drawable.ah1);

        yctitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                closePage(1);
            }
        });
        if (!showRightTitleBtn) {
            yctitleBar.setPositiveText(R.string.al0);
            yctitleBar.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramAnonymousView) {
                    Bundle b = new Bundle();
                    b.putInt("present_flags", 2);
                    // Opens RedPacketListFragment with mode 1 and no arguments; the Bundle built
                    // just above is not passed.
                    DalvenoContainerActivity.presentFragmentWithAnim(activity, RedPacketListFragment.class, null,1);
                    WalletReporter.reportSimple("RPMyRedPacketClick", "RPMyRedPacketFromDetail");
                }
            });
        }
        // A StateListAnimator with a single empty state set matches every view state, so the app
        // bar's elevation is animated to 0 in all states and it draws no shadow. StateListAnimator
        // needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator listAnimaotr = new StateListAnimator();
            listAnimaotr.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", new float[] { 0.0F }));
            appBarLayout.setStateListAnimator(listAnimaotr);
        }
        setTitleBarColor(R.color.he);
        titleBar.setBackgroundColor(getColorValue(R.color.he));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must be read here, before onCreateView, because onCreateView uses redPackage,
        // isSelf and showRightTitleBtn to set the first visibility of the views.
        super.onCreate(savedInstanceState);
        Bundle localBundle = this.getArguments();
        if (localBundle != null) {

            showRightTitleBtn = localBundle.getBoolean("extra.show.right.title_btn");
            this.state = localBundle.getString("extra.state");
            this.isSelf = localBundle.getBoolean("extra.is.self", false);
            this.redPackage = ((RedPackageEntry) localBundle.getSerializable("extra.token"));
            this.sender = localBundle.getString("extra.sender");
            this.detailToken = localBundle.getString("extra.detail.token");

        }

        // detailToken falls back to the token of the serialized packet. With neither available,
        // presentDefault() is called.
        if (TextUtils.isEmpty(detailToken)) {
            if (redPackage != null) {
                detailToken = redPackage.token;
            }else{
                presentDefault();
            }
        }

        // The dialog is shown before any view exists. Only the fetch task's UI posts dismiss it,
        // whether the fetch succeeds or fails.
        Dialog loadingDialog = DialogHelper.createProgressDialog(this.getActivity(), AppContext.get().getString(R.string.b8e));
        loadingDialog.show();
        this.loadingDialog = loadingDialog;
        // Created here and released in onDestroyView. The fetch task and loadSenderInfo both run
        // through it and post back with postToUi.
        taskRunner = new TaskRunner(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up once here; the background paths' UI posts and bindPackageDetail
        // write to these fields later.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.q8, container, false);
        this.itemList = ((RecyclerView) this.rootView.findViewById(R.id.aff));
        this.avatar = ((ImageView) this.rootView.findViewById(R.id.xl));
        this.senderName = ((TextView) this.rootView.findViewById(R.id.aag));
        this.messageText = ((TextView) this.rootView.findViewById(R.id.a_0));
        this.amountText = ((TextView) this.rootView.findViewById(R.id.cu));
        this.nameText = ((TextView) this.rootView.findViewById(R.id.akx));

        this.takenLayout = ((LinearLayout) this.rootView.findViewById(R.id.cx));
        this.walletLink = ((TextView) this.rootView.findViewById(R.id.cv));
        this.statusText = ((TextView) this.rootView.findViewById(R.id.cz));
        this.resultText = ((TextView) this.rootView.findViewById(R.id.aez));
        this.walletLink.setOnClickListener(this);

        this.selfOnlyText = ((TextView) this.rootView.findViewById(R.id.afk));

        if (showRightTitleBtn) {
            titleBar.setPositiveEnable(false);
            titleBar.setPositiveText("");
        }

        // First guess from the arguments only: a SINGLE packet viewed by someone other than its
        // sender has no slice list to show. The fetch task checks this again once isSelf may have
        // changed.
        if ((this.redPackage != null) && ("SINGLE".equals(this.redPackage.type)) && (!this.isSelf)) {
            this.itemList.setVisibility(View.GONE);
        }
        FileLogger.info("mIsSelf:" + this.isSelf);
        if (!this.isSelf) {
            this.selfOnlyText.setVisibility(View.GONE);
        }

        // Shows the message from the serialized packet right away. bindPackageDetail overwrites it
        // with the fetched message.
        if ((this.redPackage != null) && (!TextUtils.isEmpty(redPackage.message))) {
            this.messageText.setText(this.redPackage.message);
        }

        // Vertical layout manager (orientation 1, not reversed). It catches any Throwable from a
        // layout pass and logs it, so a failed layout does not crash the fragment.
        this.layoutManager = new LinearLayoutManager(this.getActivity(), 1, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler paramAnonymousRecycler, RecyclerView.State paramAnonymousState) {
                try {
                    super.onLayoutChildren(paramAnonymousRecycler, paramAnonymousState);
                    return;
                } catch (Throwable e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };

        this.itemList.setLayoutManager(this.layoutManager);
        this.itemList.setHasFixedSize(true);

        // Runs alongside the fetch task below. Either one may finish first, so both check for the
        // adapter and the packet before binding.
        loadAdapter();
        this.taskRunner.execute(new TaskCallback() {
            @Override
            public void doWork() {

                messageListener = UserDataManager.getContactManager();
                // Request code 32 here is the one onResult tests for.
                messageListener.addListener(RedPacketDetailFragment.this, 32);

                DonateConfig walletService = UserDataManager.getWalletManager();
                try {
                    // Throws ApiException on failure. packageInfo then stays null and the task
                    // ends on the dismiss-only post.
                    packageInfo = walletService.getRedPacketDetail(detailToken);

                    // The sender is replaced with the formatted hid so that it matches the login
                    // entry's hid in the comparison below and serves as the lookup key in
                    // loadSenderInfo.
                    sender = PhoneNumberHelper.formatHid(packageInfo.fromHid);
                    UserProfileManager localFindcyuserSign = UserDataManager.getAccountManager();
                    if (localFindcyuserSign != null) {
                        LoginEntry localLoginEntry = localFindcyuserSign.getLoginEntry();
                        if ((localLoginEntry != null) && (localLoginEntry.hid.equals(sender))) {
                            RedPacketDetailFragment.this.isSelf = true;
                        }
                    }

                    // Refreshes the views that depend on isSelf, which may just have become true.
                    // It then reloads the sender info, because sender now holds the fetched hid.
                    taskRunner.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!RedPacketDetailFragment.this.isActivityAlive()) {
                                return;
                            }

                            if (!RedPacketDetailFragment.this.isSelf) {
                                RedPacketDetailFragment.this.selfOnlyText.setVisibility(View.GONE);
                            } else {
                                RedPacketDetailFragment.this.selfOnlyText.setVisibility(View.VISIBLE);
                            }

                            if (((RedPacketDetailFragment.this.redPackage != null) && "SINGLE".equals(RedPacketDetailFragment.this.redPackage.type))
                                    && (!RedPacketDetailFragment.this.isSelf)) {
                                RedPacketDetailFragment.this.itemList.setVisibility(View.GONE);
                            } else {
                                RedPacketDetailFragment.this.itemList.setVisibility(View.VISIBLE);
                            }

                            loadSenderInfo();
                        }
                    });
                }catch (ApiException localApiException){
                    // A statusNo of -1 gets a generic snackbar anchored on amountText. Response
                    // codes 900 and 901 carry a detail message parsed into a record, whose label
                    // is shown on the activity content view (16908290 is android.R.id.content).
                    if (localApiException.statusNo == -1) {
                        SnackbarUtils.showSnackbar(amountText, R.string.n1, 0);
                    } else if ((localApiException.responseCode == 900) || (localApiException.responseCode == 901)) {
                        YeeWalletApi.PendingRecord localPendingRecord = YeeWalletManager.parseErrorDetail(localApiException.getDetailMessage());
                        Activity localActivity = RedPacketDetailFragment.this.getActivity();
                        if ((localPendingRecord != null) && (!TextUtils.isEmpty(localPendingRecord.label)) && (localActivity != null)) {
                            SnackbarUtils.showSnackbar(localActivity.findViewById(16908290), localPendingRecord.label, -1);
                        }
                    }
                }
                // Runs whether or not the fetch succeeded, so loginEntry is set before the bind
                // below reads its hid.
                UserProfileManager accountManager = UserDataManager.getAccountManager();
                loginEntry = accountManager.getLoginEntry();

                // If the adapter is not built yet, this branch is skipped. loadAdapter's
                // main-thread post will then bind, since packageInfo is already set. The return
                // keeps the dismiss-only post from also running.
                if ((itemAdapter != null) && (packageInfo != null)) {
                    taskRunner.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }

                            DialogUtils.dismissDialog(RedPacketDetailFragment.this.loadingDialog);
                            itemAdapter.setPacket(packageInfo);

                            bindPackageDetail(walletService, packageInfo, loginEntry.hid);
                        }
                    });
                    return;
                }
                // Reached when the fetch failed or the adapter did not exist yet. Only the loading
                // dialog is dismissed here.
                taskRunner.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissDialog(RedPacketDetailFragment.this.loadingDialog);
                    }
                });
            }
        });

        // First pass uses the sender from the arguments. The fetch task calls this again with the
        // fetched sender.
        loadSenderInfo();
        return rootView;
    }

    /**
     * Fills the avatar and name in two stages. First, on the UI thread, it uses getContactDirect
     * and the cached bitmaps, with the default drawable when none is cached. If the contact or the
     * bitmap is still missing, a background thread calls getContact and loads the avatar, then
     * posts both to the main thread. That post happens only when a contact was found, so a missing
     * contact leaves the first-stage image in place.
     */
    private void loadSenderInfo() {
        taskRunner.execute(new TaskCallback() {
            @Override
            public void doWork() {
                final ContactManager contactManager = UserDataManager.getContactManager();
                taskRunner.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        ContactEntry data = contactManager.getContactDirect(sender);
                        Bitmap userImg = null;
                        // For the current user's own packet the account's avatar is used; for
                        // anyone else, the contact's rounded thumbnail for sender.
                        if (isSelf) {
                            userImg = UserDataManager.getAccountManager().getCachedAvatar();
                            if (userImg != null)
                                avatar.setImageBitmap(userImg);
                            else
                                avatar.setImageResource(R.drawable.av2);
                        } else {
                            userImg = contactManager.getCachedRadiusThumb(sender);
                            if (userImg != null)
                                avatar.setImageBitmap(userImg);
                            else
                                avatar.setImageResource(R.drawable.av2);
                        }

                        if (data != null) {
                            final String name = data.getName();
                            senderName.setText(name);
                        }

                        // Either gap triggers the slower lookup, even when the other part was
                        // already filled from cache.
                        if (data == null || userImg == null) {
                            ThreadDispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final ContactEntry data = contactManager.getContact(sender);
                                    FileLogger.info("data:" + data + ", mSender:" + sender);
                                    if (data != null) {
                                        final String name = data.getName();
                                        final Bitmap userImg;
                                        if (isSelf) {
                                            userImg = UserDataManager.getAccountManager().loadAvatar();
                                        } else {
                                            userImg = contactManager.getRadiusThumb(sender);
                                        }

                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (userImg != null)
                                                    avatar.setImageBitmap(userImg);
                                                else
                                                    avatar.setImageResource(R.drawable.av2);
                                                senderName.setText(name);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the header and result texts from the fetched packet. SINGLE packets format the whole
     * amount. RANDOM and SPLIT packets look up the current user's slice by comparing selfHid with
     * each formatted slice hid, and summarize progress for the sender. Any other type leaves
     * everything except the currency and message unchanged.
     */
    private void bindPackageDetail(DonateConfig walletService, YeeWalletApi.RedPacket packageInfo, String selfHid) {
        nameText.setText(packageInfo.currency);
        messageText.setText(packageInfo.message);
        if ("SINGLE".equals(packageInfo.type)) {
            // The amount is scaled to the currency's coin precision. This formatted string is
            // reused in the result texts below.
            String amountText0 = DecimalUtils.formatScaled(packageInfo.amount, walletService.getCoinPrecision(packageInfo.currency));
            amountText.setText(amountText0);
            // Sender's view of a SINGLE packet: the claim block and wallet link are hidden and a
            // status line is shown. The REFUNDED/REFUND case and the default case fill the same
            // result template with count "1" and amount plus currency; they differ only in the
            // status string.
            if (isSelf) {
                takenLayout.setVisibility(View.GONE);
                walletLink.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                if ("ALLTAKEN".equals(packageInfo.state)) {
                    resultText.setText(getString(R.string.aly));
                    statusText.setText(R.string.aly);
                } else if (("REFUNDED".equals(packageInfo.state)) || ("REFUND".equals(packageInfo.state))) {
                    resultText.setText(getString(R.string.alu, new Object[]{"1", amountText0 + packageInfo.currency}));
                    statusText.setText(R.string.alx);
                } else {
                    resultText.setText(getString(R.string.alu, new Object[]{"1", amountText0 + packageInfo.currency}));
                    statusText.setText(R.string.am1);
                }
            } else {
                // Receiver's view: the result text is cleared and the claim block and wallet link
                // are shown. The amount is reformatted with formatScaledDecimal(amount, 6,
                // precision) when a precision is known, otherwise the earlier string is kept.
                this.resultText.setText("");
                this.walletLink.setVisibility(View.VISIBLE);
                this.takenLayout.setVisibility(View.VISIBLE);
                Integer coinPrecision =  walletService.getCoinPrecision(packageInfo.currency);
                String amount0;
                if (coinPrecision != null) {
                    amount0 = DecimalUtils.formatScaledDecimal(packageInfo.amount, 6, coinPrecision);
                } else {
                    amount0 = amountText0;
                }
                amountText.setText(amount0);
            }
        } else {
            if (("RANDOM".equals(packageInfo.type)) || ("SPLIT".equals(packageInfo.type))) {
                boolean isMySelf = false;
                YeeWalletApi.RedPacketSlice slice = null;
                // Scans every slice; if several match selfHid, the last one wins.
                for (int i = 0; i < packageInfo.slices.size(); i++) {
                    YeeWalletApi.RedPacketSlice slice0 = packageInfo.slices.get(i);
                    if (selfHid.equals(PhoneNumberHelper.formatHid(slice0.hid))) {
                        slice = slice0;
                        isMySelf = true;
                    }
                }

                // Shows the user's own claimed slice amount, or an empty string when the currency
                // has no known precision.
                if (isMySelf) {
                    this.takenLayout.setVisibility(View.VISIBLE);
                    this.walletLink.setVisibility(View.VISIBLE);
                    Integer localInteger1 = walletService.getCoinPrecision(packageInfo.currency);
                    String amount0;
                    if (localInteger1 != null) {
                        amount0 = DecimalUtils.formatScaled(slice.amount, localInteger1);
                    } else {
                        amount0 = "";
                    }
                    this.amountText.setText(amount0);
                } else {
                    // INVISIBLE keeps the claim block's space in the layout, while the wallet link
                    // is removed entirely.
                    this.takenLayout.setVisibility(View.INVISIBLE);
                    this.walletLink.setVisibility(View.GONE);
                }

                if (isSelf) {
                    Integer precision;
                    String total;
                    // INIT: the slice amounts are summed as BigDecimal from their strings, so
                    // "0.1" + "0.2" gives exactly 0.3 with no floating-point rounding. The result
                    // reads taken/count and total/amount; for example, 2 of 5 slices taken shows
                    // "2/5".
                    if (packageInfo.state.equals("INIT")) {
                        BigDecimal sum = null;
                        total = "0";
                        if (packageInfo.slices.size() > 0) {
                            for (int i = 0; i < packageInfo.slices.size(); i++) {
                                YeeWalletApi.RedPacketSlice slice0 = packageInfo.slices.get(i);
                                if (slice0 != null) {
                                    if (sum == null) {
                                        sum = new BigDecimal(slice0.amount);
                                    } else {
                                        sum = sum.add(new BigDecimal(slice0.amount));
                                    }
                                }
                            }

                            Integer precision2 = this.walletService.getCoinPrecision(packageInfo.currency);
                            // Without a known precision the claimed total falls back to "0", even
                            // when slices exist.
                            if (precision2 != null) {
                                total = DecimalUtils.formatScaled(sum.toString(), precision2);
                            } else {
                                total = "0";
                            }
                        }

                        precision = this.walletService.getCoinPrecision(packageInfo.currency);
                        // When the precision is unknown, the part after the slash is empty,
                        // leaving for example "0.3/".
                        String amountStr = total + "/" + (precision != null
                                ? DecimalUtils.formatScaled(packageInfo.amount, precision) + " " + packageInfo.currency : "");

                        resultText.setText(getString(R.string.al1, new Object[]{String.valueOf(packageInfo.slices.size()) + "/" + packageInfo.count, amountStr}));
                    } else if (packageInfo.state.equals("ALLTAKEN")) {
                        precision = this.walletService.getCoinPrecision(packageInfo.currency);
                        String book_amount = "";
                        if (precision != null) {
                            book_amount = DecimalUtils.formatScaled(packageInfo.amount, precision) + packageInfo.currency;
                        }
                        String book_time = "0";
                        long time = 0;
                        for (int i = 0; i < packageInfo.slices.size(); i++) {
                            YeeWalletApi.RedPacketSlice slice0 = packageInfo.slices.get(i);
                            if (slice0 != null && time < slice0.time) {
                                time = slice0.time;
                            }
                        }
                        // The duration shown comes from the packet's finishTime.
                        book_time = FormatUtils.formatDurationText(AppContext.get(), packageInfo.finishTime);
                        resultText.setText(getString(R.string.al3, new Object[]{String.valueOf(packageInfo.count), book_amount, book_time}));
                    } else {
                        // Any sender state other than INIT or ALLTAKEN shows the status line, then
                        // the same claimed-total summary as INIT.
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.al8);

                        BigDecimal sum = null;
                        total = "0";
                        if (packageInfo.slices.size() > 0) {
                            for (int i = 0; i < packageInfo.slices.size(); i++) {
                                YeeWalletApi.RedPacketSlice slice0 = packageInfo.slices.get(i);
                                if (slice0 != null) {
                                    if (sum == null) {
                                        sum = new BigDecimal(slice0.amount);
                                    } else {
                                        sum = sum.add(new BigDecimal(slice0.amount));
                                    }
                                }
                            }
                            Integer precision2 = this.walletService.getCoinPrecision(packageInfo.currency);
                            if (precision2 != null) {
                                total = DecimalUtils.formatScaled(sum.toString(), precision2);
                            } else {
                                total = "0";
                            }
                        }

                        precision = this.walletService.getCoinPrecision(packageInfo.currency);
                        String amountStr = total + "/" + (precision != null
                                ? DecimalUtils.formatScaled(packageInfo.amount, precision) + " " + packageInfo.currency : "");
                        resultText.setText(getString(R.string.al1, new Object[]{String.valueOf(packageInfo.slices.size()) + "/" + packageInfo.count, amountStr}));
                    }
                } else if (packageInfo.state.equals("INIT")) {
                    resultText.setText(getString(R.string.alz, new Object[]{packageInfo.slices.size(), packageInfo.count}));
                } else if (packageInfo.state.equals("ALLTAKEN")) {
                    resultText.setText(getString(R.string.am0,
                            new Object[]{String.valueOf(packageInfo.count), String.valueOf(FormatUtils.formatDurationChinese(packageInfo.finishTime))}));
                } else {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.al8);
                    resultText.setText(getString(R.string.alz, new Object[]{packageInfo.slices.size(), packageInfo.count}));
                }
            }
        }
    }

    /**
     * Gets the wallet service and, if missing, the login entry on a worker thread. It then builds
     * the adapter on the main thread, binding right away if the fetch task has already stored
     * packageInfo.
     */
    private void loadAdapter() {
        ThreadDispatcher.execute(new Runnable() {

            @Override
            public void run() {
                walletService = UserDataManager.getWalletManager();

                if (loginEntry == null) {
                    loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Skips building the adapter once the activity is gone or finishing, so
                        // the views are not touched after the page closes.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        itemAdapter = new RedPacketDetailAdapter(activity, RedPacketDetailFragment.this,
                                walletService);

                        itemList.setAdapter(itemAdapter);
                        if ((itemAdapter != null) && (packageInfo != null)) {
                            itemAdapter.setPacket(packageInfo);

                            bindPackageDetail(walletService, packageInfo, loginEntry.hid);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only the wallet link is registered with this listener. It dispatches a parsed UI action and
     * does nothing if parsing returns null.
     */
    @Override
    public void onClick(View view) {
        if (view == this.walletLink) {
            UiAction action = UiAction.parse("evbenex://ui/YEEWallet");
            if(action != null){
                action.dispatch(activity);
            }
        }
    }

    @Override
    public String getPageName() {
        return "redPackageDetail";
    }

    /**
     * Releasing the runner and removing the contact listener stops later posts and onResult
     * callbacks from reaching views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.taskRunner != null) {
            this.taskRunner.release();
        }
        if (this.messageListener != null) {
            this.messageListener.removeListener(this);
        }
    }

    /**
     * Handles only request code 32 with non-null data. It refreshes the list and rebinds, but only
     * once the wallet service, the packet and the login entry are all loaded, since
     * bindPackageDetail needs all three.
     */
    @Override
    public void onResult(int requestCode, int resultCode, String[] permissions) {
        if ((requestCode == 32) && (permissions != null) && (this.taskRunner != null)) {
            this.taskRunner.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (!RedPacketDetailFragment.this.isActivityAlive()) {
                        return;
                    }

                    if ((RedPacketDetailFragment.this.walletService != null) && (RedPacketDetailFragment.this.packageInfo != null) && (RedPacketDetailFragment.this.loginEntry != null)) {
                        RedPacketDetailFragment.this.itemAdapter.notifyDataSetChanged();
                        RedPacketDetailFragment.this.bindPackageDetail(RedPacketDetailFragment.this.walletService, RedPacketDetailFragment.this.packageInfo, RedPacketDetailFragment.this.loginEntry.hid);
                    }
                }
            });
        }
    }
}
