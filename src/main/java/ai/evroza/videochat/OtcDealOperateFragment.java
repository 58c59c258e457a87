/*
 * Shows one OTC contract, loaded by the token in the fragment arguments, and lets the user act on
 * it. fetchOrder queries the contract on a TaskRunner worker, then applyOrder clears the
 * per-status fields, maps any appeal status onto a page stage and lets one applyXxx method set
 * labels, action codes, countdown flags and detail-row resource arrays; updateUi then turns those
 * fields into views on the main thread. Button clicks either open a confirm dialog or call
 * submitAction, which sends an action code and re-applies the returned contract. Chat messages and
 * group events that name the same token trigger a refetch, and detail rows are drawn from view
 * pools shared by both row containers.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.OTCAllCurrencyEntry;
import com.dalveno.library.entry.OTCPaymentEntry;
import com.dalveno.library.entry.WalletOtcEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens three ways: ProgressListener for unread-count changes, MessageCallback for incoming chat
 * entries, and OnClickListener for the title areas, the profile block and the two action buttons.
 */
public class OtcDealOperateFragment extends BaseContainerFragment implements MessageStore.ProgressListener, MessageCallback, View.OnClickListener {

    private static final String LOG_TAG = "YCOtcDealOperateFragment";

    private FrameLayout topTitleLayout;
    private FrameLayout chatButtonLayout;
    private TextView statusText;
    private YCTitleBar titleBar11;

    // 顶部的角色/金额展示区
    private LinearLayout profileLayout;
    private TextView roleLabel;
    private TextView primaryValue;
    private TextView secondaryValue;
    private TextView totalText;

    // 支付信息/付款要求区块的 UI
    private TextView timeText;
    private LinearLayout detailContainer;
    private LinearLayout extraDetailContainer;

    // 对方用户信息区
    private ImageView avatarView;
    private TextView nicknameText;
    private TextView contactText;

    // 底部操作区
    private LinearLayout buttonBar;
    private View leftButtonView;
    private View rightButtonView;
    private TextView leftActionText;
    private TextView rightActionText;
    private LoadingDialog loadingDialog;
    private LoadingDialog submittedDialog;
    private ContactManager contactStore;

    // 消息未读角标与扩展提示信息
    private TextView unreadBadge;
    private TextView unreadBadgeTop;
    private TextView extraStatusText;
    private TextView amountValueText;

    // 全局句柄与资源
    private ClipboardManager clipboardManager;
    /**
     * Used both to run work on a background thread (runTask) and to post results back to the main
     * thread. Created in onCreate, recreated in onCreateView if missing, and cleared then set to
     * null in onDestroyView.
     */
    private TaskRunner handler;
    private ConfirmDialog alertDialog;
    private ConfirmDialog forceLogoutDialog;
    /**
     * Time of the last accepted click, read and updated only by isDoubleClick.
     */
    private long lastClickTime = 0L;

    // 网络与状态相关字段
    private Runnable refreshTask;
    /**
     * One timer shared by the release and appeal countdowns; each start method cancels the
     * previous timer first, so at most one runs at a time.
     */
    private CountDownTimer countDownTimer;
    private MessageStore messageManager;
    private String token;
    /**
     * Hid of the other party: fromHid when the user is toHid, otherwise toHid. It is empty until
     * the first contract loads and is used for the profile page, contact loading and winner
     * comparisons.
     */
    private String counterpartAccount = "";
    /**
     * Latest formatted remaining time, written by both timers and read by the click toast and the
     * right-button hint.
     */
    private String countdownText;
    private ViewGroup parentContainer;
    private LayoutInflater inflater;
    private PaymentSelectedListener paymentPickListener;

    private static final int SCROLL_THRESHOLD_DP = 48;
    private int scrollThreshold;
    private NestedScrollView scrollView;

    private boolean resumed;
    /**
     * Taken from the arguments; when true the arbitration stage leaves the right button without a
     * label, so it is hidden.
     */
    private boolean appealEnter = false;

    /**
     * True when the logged-in hid equals the contract's toHid; chooses which branch every applyXxx
     * method takes.
     */
    private boolean isBuyer;

    // 申诉已匹配仲裁员（INAPPEAL_MATCH）时为 true
    private boolean appealState = false;
    // 申诉模式，影响倒计时的取值和提示文字
    private boolean appealMode = false;

    // 详情行的标题与图标资源
    private int[] labelIds = null;
    private int[] iconIds;
    private int[] detailLabelIds;
    private int[] detailIconIds;

    /**
     * Records which pool an inflated row view belongs to, so recycleRows can return it to the
     * matching list.
     */
    private Map<View, String> viewTagMap = new HashMap<>();


    /**
     * selectedPayment is only defaulted to the first entry when nothing is selected yet, so a
     * user's choice survives later refetches.
     */
    private List<OTCPaymentEntry> paymentEntries;
    private OTCPaymentEntry selectedPayment;
    private ConfirmDialog paymentPickerDialog;
    private ConfirmDialog confirmDialog;
    private ConfirmDialog infoDialog;

    /**
     * Set by applyFulfilled; makes updateUi start the release timer, and while true a click on a
     * button labelled R.string.tp shows a toast instead of acting. The release timer clears it
     * when it finishes.
     */
    private boolean releaseCountdown;
    /**
     * Set for the winning party in the completed-appeal stage; updateUi consumes it once to show
     * the dialog with the remaining time.
     */
    private boolean pendingCountdownRefresh = false;
    // 卖家待付款时在右侧按钮上附加倒计时
    private boolean showCancelHint = false;
    /**
     * When true the fiat total becomes the primary value and the coin amount the secondary one.
     */
    private boolean swapRoles = false;

    /**
     * Value of the R.string.acv field; its row shows empty text, and this value is passed to the
     * image dialog when that row is clicked.
     */
    private String copyPayValue;
    private boolean showPaymentDetails = false;
    /**
     * Ensures the page-view analytics event is sent once per fragment instance, on the first
     * update that has a tracking page.
     */
    private boolean firstPageView = true;

    private String trackingPage = "";
    private String leftLabel = "";
    private String rightLabel = "";
    /**
     * Action codes for the left and right buttons. Contract codes such as CANCEL, ACKNOWLEDGE and
     * FULFILL are sent to the server; ENTER_WALLET and ENTER_APPEAL_GROUP are handled in onClick.
     */
    private String primaryAction;
    private String secondaryAction;
    private boolean countdownVisible = false;
    /**
     * For these three resource fields, -1 means nothing to show; resetState sets all of them back
     * to -1.
     */
    private int extraHintRes = -1;
    private int statusTextRes;
    private int timeHintRes;
    private WalletOtcEntry orderEntry;

    private CustomDialog payQrDialog;
    private ConfirmDialog tipDialog;
    private ImageClickCallback copyImageCallback;

    private OTCAllCurrencyEntry currencyEntry = null;

    public final String lineTag = "line";
    public final String labelTag = "label";
    public final String linesLabelTag = "lines_label";



    /**
     * Pools of detached row views, refilled by recycleRows and drained from the head by addRow and
     * addLinesRow; shared by both row containers.
     */
    private List<View> labelViewPool = new ArrayList<>();
    private List<View> linesLabelViewPool = new ArrayList<>();
    private List<View> lineViewPool = new ArrayList<>();

    public OtcDealOperateFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new TaskRunner(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives an empty token; if the fragment has no arguments at all, token
            // stays null.
            token = bundle.getString("extra_token", "");
            appealEnter = bundle.getBoolean("extra_appeal_enter", false);
        }
    }

    /**
     * Registers this fragment for unread counts and receipts, then calls onProgressChanged(0) so
     * the badge gets its first refresh 300 ms later.
     */
    private void registerMsgFlag() {
        messageManager = UserDataManager.getChatManager();
        if (messageManager != null) {
            messageManager.addUnreadListener(this);
        }

        if (messageManager != null) {
            messageManager.addReceiptFlag(this, 1);
        }

        onProgressChanged(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before loadOrder because the posted UI update writes into them; handler
        // is recreated here because onDestroyView sets it to null while the fragment itself can
        // survive.
        View contentView = inflater.inflate(R.layout.e6, container, false);
        this.inflater = inflater;
        if (handler == null) {
            handler = new TaskRunner(this);
        }
        this.parentContainer = container;
        bindViews(contentView);
        loadOrder();
        registerMsgFlag();

        return contentView;
    }

    private void loadOrder() {
        fetchOrder(token);
    }

    private void showLoading() {
        // Always posted to the main thread; the single loading dialog is created lazily, reused,
        // and only shown if not already visible. The finally blocks of fetchOrder and submitAction
        // dismiss it.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(OtcDealOperateFragment.this)) {
                    return;
                }

                if (loadingDialog == null) {
                    loadingDialog = DialogHelper.createProgressDialog(getActivity(), "");
                }

                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * Runs the query on a worker thread; the contract is stored in orderEntry, applied, and all
     * view changes are posted back to the main thread by updateUi.
     */
    private void fetchOrder(final String contractToken) {
        showLoading();
        handler.runTask(new TaskCallback() {
            @Override
            public void execute() {

                AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    FileLogger.info("le:" + loginEntry + " not valid, return");
                    return;
                }

                try {
                    // Stored in the shared field that later main-thread runnables, click handlers
                    // and the payment picker read.
                    orderEntry = OtcContractApi.queryContract(loginEntry, contractToken);

                    DonateConfig walletManager = UserDataManager.getWalletManager();
                    if (walletManager != null) {
                        currencyEntry = walletManager.getCachedOtcAllCurrency();

                        // 没有币种符号时再获取一次
                        if (currencyEntry == null || currencyEntry.currencyMarks == null || currencyEntry.currencyMarks.size() == 0) {
                            try {
                                currencyEntry = walletManager.fetchOtcAllCurrency();
                            } catch (ApiException apiError) {
                                SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                            }
                        }
                    }

                    paymentEntries = orderEntry == null ? null : orderEntry.payments;
                    if (paymentEntries != null && paymentEntries.size() > 0) {

                        if (selectedPayment == null) {
                            selectedPayment = paymentEntries.get(0);
                        }
                    }
                    // The old timer is cancelled before the new status is applied, so a countdown
                    // from a previous status cannot keep ticking; updateUi starts a fresh one.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
						countDownTimer = null;
					}
                    if (orderEntry != null) {
                        // Example: user hid H1, toHid H1, fromHid H2 gives counterpart H2 and
                        // isBuyer true; with toHid H2 the counterpart is H2 and isBuyer is false.
                        counterpartAccount = TextUtils.equals(loginEntry.hid, orderEntry.toHid) ? orderEntry.fromHid : orderEntry.toHid;
                        isBuyer = TextUtils.equals(loginEntry.hid, orderEntry.toHid);
                        applyOrder(orderEntry);
                    } else {
						// This return is inside the try, so the finally block still dismisses the
						// loading dialog.
						return;
					}
                } catch (ApiException apiError) {
                    // Either field equal to -1 maps to R.string.aqz; codes 900 and 901 carry a
                    // detail message parsed into a record whose label is shown only when
                    // non-empty; 728 and 710 have their own handling and any other code shows
                    // R.string.b9s.
                    if (apiError.responseCode == -1 || apiError.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
					} else if (apiError.responseCode == 900 || apiError.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(apiError.getDetailMessage());
                        if (!TextUtils.isEmpty(record.label)) {
                            SnackbarUtils.showSnackbar(activity, record.label, -1);
                        }
					} else if (apiError.responseCode == 728) {
						SnackbarUtils.showSnackbar(activity, R.string.ad9, -1);
					} else if (apiError.responseCode == 710) {
                        // Built on the main thread and not cancelable by touching outside; both
                        // buttons finish the activity, and the positive one also calls
                        // PayHelper.openWebsite first.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                forceLogoutDialog = new ConfirmDialog(activity);
                                forceLogoutDialog.setCanceledOnTouchOutside(false);
                                forceLogoutDialog.setMessage(R.string.am2);
                                forceLogoutDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PayHelper.openWebsite();
                                        activity.finish();
                                    }
                                });
                                forceLogoutDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                });
                                forceLogoutDialog.show();
                            }
                        });
                    } else {
						SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
					}
				} finally {
                    // Runs after success, after any ApiException and after the early return inside
                    // the try, posting the dismissal to the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    });
                }
            }
        });
    }

    private void bindViews(View rootView) {
        setTitleBarColor(R.color.a3);
        titleBar11 = rootView.findViewById(R.id.a8h);
        titleBar11.setNavigationIcon(R.drawable.ao3);
        titleBar11.setBackgroundColor(Color.WHITE);
        // The title text starts fully transparent and is faded in by the scroll listener below.
        titleBar11.setTitleTextColor(Color.argb(0, 0x26, 0x26, 0x26));
        titleBar11.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });

        statusText = rootView.findViewById(R.id.asl);
        profileLayout = rootView.findViewById(R.id.a7f);
        profileLayout.setOnClickListener(this);

        timeText = rootView.findViewById(R.id.asi);
        roleLabel = rootView.findViewById(R.id.ash);
        primaryValue = rootView.findViewById(R.id.asg);
        secondaryValue = rootView.findViewById(R.id.ask);
        totalText = rootView.findViewById(R.id.at_);
        chatButtonLayout = rootView.findViewById(R.id.yt);

        scrollView = (NestedScrollView) rootView.findViewById(R.id.aki);

        topTitleLayout = rootView.findViewById(R.id.yq);
        extraStatusText = rootView.findViewById(R.id.aq7);

        amountValueText = rootView.findViewById(R.id.atf);

        topTitleLayout.setOnClickListener(this);
        chatButtonLayout.setOnClickListener(this);

        buttonBar = rootView.findViewById(R.id.a6z);
        leftButtonView = rootView.findViewById(R.id.auo);
        rightButtonView = rootView.findViewById(R.id.auu);
        leftActionText = rootView.findViewById(R.id.arh);
        rightActionText = rootView.findViewById(R.id.ari);
        leftActionText.setOnClickListener(this);
        rightActionText.setOnClickListener(this);
        unreadBadge = rootView.findViewById(R.id.ata);
        unreadBadgeTop = rootView.findViewById(R.id.at2);

        avatarView = (ImageView) rootView.findViewById(R.id.a4f);
        nicknameText = (TextView) rootView.findViewById(R.id.atc);
        contactText = (TextView) rootView.findViewById(R.id.atd);

        detailContainer = (LinearLayout) rootView.findViewById(R.id.a70);
        extraDetailContainer = (LinearLayout) rootView.findViewById(R.id.a6y);

        // Clears whatever the layout placed in the two containers so they hold only pooled rows.
        detailContainer.removeAllViews();
        extraDetailContainer.removeAllViews();

        scrollThreshold = ScreenUtils.dpToPx(SCROLL_THRESHOLD_DP);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Alpha is scrollY over the 48 dp threshold, capped at 1. Example at 3x density:
                // threshold 144 px and scrollY 72 give alpha 0.5, so the chat button is at 0.5,
                // the top title layout at (1 - 0.5)^2 = 0.25 and the title text at alpha 127;
                // squaring makes the top layout fade faster than the chat button appears.
                float alpha = scrollY * 1.0f / scrollThreshold;
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                chatButtonLayout.setAlpha(alpha);
                float alphaHash = (1.0f - alpha);
                topTitleLayout.setAlpha(alphaHash * alphaHash);
                titleBar11.setTitleTextColor(Color.argb((int) (alpha * 255), 0x26, 0x26, 0x26));
            }
        });
        // Cached here for CopyClickListener; if it is null, copy clicks do nothing.
        clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }


    /**
     * Rows are recycled before the null check so a status without payment details leaves the
     * container empty. The R.string.acx field uses the multi-line row, R.string.acv only records
     * its value and shows an empty row, and any other field gets a single-line row when its value
     * is non-empty.
     */
    private void fillPaymentRows(WalletOtcEntry entry) {

        if (detailContainer != null) {
            recycleRows(detailContainer);
        }
        if (labelIds == null || iconIds == null || detailContainer == null) {
            return;
        }
        try {
            for (int i = 0; i < labelIds.length; i++) {
                String value = PaymentFieldConfig.getInstance().getFieldValue(labelIds[i], entry, selectedPayment);
                if (labelIds[i] == R.string.acx && !TextUtils.isEmpty(value)) {
                    addLinesRow(detailContainer, labelIds[i], iconIds[i], value);
                } else if (labelIds[i] == R.string.acv) {
                    if(!TextUtils.isEmpty(value)) {
                        copyPayValue = value;
                        addRow(detailContainer, labelIds[i], iconIds[i], "");
                    }
                } else {
                    if (!TextUtils.isEmpty(value)) {
                        addRow(detailContainer, labelIds[i], iconIds[i], value);
                    }
                }
            }
        } catch (Exception e) {
            if(DebugFlags.enabled) {
                if(e!=null) FileLogger.error(e.getMessage());
            }
        }
    }


    /**
     * Every child goes back to the pool named by its tag, then the container is emptied so the
     * views are detached and can be added to a container again.
     */
    private void recycleRows(LinearLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {

            View child = container.getChildAt(i);
            String tag = viewTagMap.get(child);

            if (tag.equals(lineTag)) {
                lineViewPool.add(child);
            } else if (tag.equals(labelTag)) {
                labelViewPool.add(child);
            } else if (tag.equals(linesLabelTag)) {
                linesLabelViewPool.add(child);
            }
        }

        container.removeAllViews();
    }


    /**
     * Same recycle-then-fill pattern as fillPaymentRows, but values that are only whitespace are
     * skipped here as well, and every row is single-line.
     */
    private void fillDetailRows(WalletOtcEntry entry) {
        if (extraDetailContainer != null) {
            recycleRows(extraDetailContainer);
        }
        if (detailLabelIds == null || detailIconIds == null || extraDetailContainer == null) {
            return;
        }
        try {
            for (int i = 0; i < detailLabelIds.length; i++) {
                String value = PaymentFieldConfig.getInstance().getFieldValue(detailLabelIds[i], entry, selectedPayment);
                if (value != null && !TextUtils.isEmpty(value.trim())) {
                    addRow(extraDetailContainer, detailLabelIds[i], detailIconIds[i], value);
                }
            }
        } catch (Exception e) {
            if(DebugFlags.enabled) {
                if(e!=null) FileLogger.error(e.getMessage());
            }
        }
    }

    /**
     * Each row is a divider line (R.layout.n9) followed by a label row (R.layout.n_), each taken
     * from the head of its pool or inflated with parentContainer for layout params but not
     * attached. Only newly inflated views get a tag entry; pooled views keep theirs.
     */
    private void addRow(LinearLayout container, int labelRes, int iconRes, String value) {

        View lineView = null;
        View rowView = null;
        if (lineViewPool.size() > 0) {
            lineView = lineViewPool.get(0);
            lineViewPool.remove(0);
        }
        if (lineView == null) {
            lineView = inflater.inflate(R.layout.n9, parentContainer, false);
            viewTagMap.put(lineView, lineTag);
        }
        if (labelViewPool.size() > 0) {
            rowView = labelViewPool.get(0);
            labelViewPool.remove(0);
        }
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.n_, parentContainer, false);
            viewTagMap.put(rowView, labelTag);
        }
        bindRow(rowView, labelRes, iconRes, value);

        container.addView(lineView);
        container.addView(rowView);
    }

    /**
     * Same as addRow except the label row comes from the multi-line pool and inflates R.layout.na.
     */
    private void addLinesRow(LinearLayout container, int labelRes, int iconRes, String value) {

        View lineView = null;
        View rowView = null;
        if (lineViewPool.size() > 0) {
            lineView = lineViewPool.get(0);
            lineViewPool.remove(0);
        }
        if (lineView == null) {
            lineView = inflater.inflate(R.layout.n9, parentContainer, false);
            viewTagMap.put(lineView, lineTag);
        }
        if (linesLabelViewPool.size() > 0) {
            rowView = linesLabelViewPool.get(0);
            linesLabelViewPool.remove(0);
        }
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.na, parentContainer, false);
            viewTagMap.put(rowView, linesLabelTag);
        }
        bindRow(rowView, labelRes, iconRes, value);

        container.addView(lineView);
        container.addView(rowView);
    }

    /**
     * The click listener is cleared first because a pooled view may still carry one from its
     * previous use. An iconRes of -1 hides the icon and clears its image; R.drawable.an5 makes the
     * row copy its value and R.drawable.ag3 opens the image dialog.
     */
    private void bindRow(View rowView, int labelRes, int iconRes, String value) {

        rowView.setOnClickListener(null);
        TextView labelView = (TextView) rowView.findViewById(R.id.at1);
        labelView.setText(labelRes);

        TextView valueView = (TextView) rowView.findViewById(R.id.apy);
        valueView.setText(value);

        if (iconRes != -1) {
            ImageView icon = (ImageView) rowView.findViewById(R.id.a4a);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);

            if (iconRes == R.drawable.an5) {
                rowView.setOnClickListener(new CopyClickListener(labelRes, valueView));
            } else if (iconRes == R.drawable.ag3) {
                rowView.setOnClickListener(new ActionClickListener(ACTION_COPY));
            }
        } else {
            ImageView icon = (ImageView) rowView.findViewById(R.id.a4a);
            icon.setImageResource(0);
            icon.setVisibility(View.GONE);
        }

        if (labelRes != -1 && !TextUtils.isEmpty(value)) {
            // For the payment-method row the text "[pay]  value" is built and the first five
            // characters, "[pay]", are replaced by the method's logo span. Any exception leaves
            // the plain value, and the picker listener set afterwards replaces any icon listener
            // set above.
            if (labelRes == R.string.acq) {
                try {
                    int paymentIcon = PaymentMethods.getInstance().getLogoResId(selectedPayment.paymentType);
                    if (paymentIcon != -1) {
                        String text = "[pay]  " + value;
                        SpannableString spannable = new SpannableString(text);
                        VerticalImageSpan imageSpan = new VerticalImageSpan(activity, paymentIcon);
                        spannable.setSpan(imageSpan, 0, "[pay]".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        valueView.setText(spannable);
                    }
                }catch (Exception e){}
                rowView.setOnClickListener(new ActionClickListener(ACTION_PICK_PAY));
            }

        }
    }


    /**
     * Called at the start of every applyOrder so labels, actions and flags from a previous status
     * do not carry over. isBuyer, counterpartAccount, selectedPayment and firstPageView are not
     * touched here.
     */
    private void resetState() {

        iconIds = null;
        labelIds = null;
        detailLabelIds = null;
        detailIconIds = null;
        countdownVisible = false;
        showCancelHint = false;
        leftLabel = "";
        rightLabel = "";
        primaryAction = "";
        secondaryAction = "";
        appealState = false;
        releaseCountdown = false;
        swapRoles = false;
        extraHintRes = -1;
        statusTextRes = -1;
        timeHintRes = -1;
        showPaymentDetails = false;
        pendingCountdownRefresh = false;
        copyPayValue = "";
        trackingPage = "";
        appealMode = false;
    }

    /**
     * Runs on the worker thread. A non-empty aStatus replaces the contract status with a page
     * stage: INIT becomes INAPPEAL_UNMATCH, ARBITERREADY becomes INAPPEAL_MATCH, EXECUTED falls
     * through with DECIDED to INAPPEAL_COMPLETE, AUTO_EXECUTED becomes INAPPEAL_RESULT, and other
     * values keep entry.status. Example: status FULFILLED with aStatus ARBITERREADY leads to
     * applyAppealMatch.
     */
    private void applyOrder(WalletOtcEntry entry) {
        resetState();
        String status = entry.aStatus;
        String orderStatus = entry.status;

        if (!TextUtils.isEmpty(status)) {
            // 申诉状态映射为页面使用的申诉阶段
            switch (status) {
                case "INIT":
                    orderStatus = "INAPPEAL_UNMATCH";
                    break;
                case "ARBITERREADY":
                    orderStatus = "INAPPEAL_MATCH";
                    break;
                case "EXECUTED":

                case "DECIDED":
                    orderStatus = "INAPPEAL_COMPLETE";
                    break;
                case "AUTO_EXECUTED":
                    orderStatus = "INAPPEAL_RESULT";
                    break;
                default:
                    break;
            }
            applyStatus(orderStatus, entry);
        } else {
            applyStatus(orderStatus, entry);
        }

        // Both callers assign orderEntry to the entry they pass in first, so orderEntry and entry
        // are the same object here.
        updateUi(orderEntry);
        loadContactInfo();
    }

    /**
     * Strings are formatted on the calling thread; only the posted runnable touches views. With no
     * wallet manager or no known precision, the amount display stays empty and the fee text on
     * entry.extra is set to empty.
     */
    private void updateUi(WalletOtcEntry entry) {
        DonateConfig walletManager = UserDataManager.getWalletManager();
        Integer precision = null;
        if (walletManager != null) {
            precision = walletManager.getCoinPrecision(entry.symbol);
        }
        String amountDisplay = "";
        if (precision != null) {
            amountDisplay = DecimalUtils.formatScaledTo(entry.amount, precision, 8) + entry.symbol;
        }

        String priceDisplay = "";
        if (!TextUtils.isEmpty(entry.price)) {
            try {
                priceDisplay = DecimalUtils.formatAmount(new BigDecimal(entry.price));
            } catch (Exception e) {
                priceDisplay = entry.price;
            }
        }

        String totalDisplay = "";
        if (entry.currencyAmount != null) {
            totalDisplay = DecimalUtils.formatAmount(entry.currencyAmount);
        }

        if (precision != null) {
            // Written onto the entry itself rather than a local variable.
            entry.extra = DecimalUtils.formatScaled(entry.fee, precision) + " " + entry.feeSymbol;
        } else {
            entry.extra = "";
        }

        final String finalAmountDisplay = amountDisplay;
        final String finalPriceDisplay = priceDisplay;
        final String finalTotalDisplay = totalDisplay;

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (!isActivityAlive()) {
                    return;
                }
                if (firstPageView && !TextUtils.isEmpty(trackingPage)) {
                    firstPageView = false;
                    OtcAnalytics.trackEvent("pg_deal_pay", trackingPage);
                }

                String currencyMark = "";
                // The mark is looked up by the contract's fiat currency code; it stays empty when
                // marks were never loaded or the currency is empty.
                if (currencyEntry != null && currencyEntry.currencyMarks != null && currencyEntry.currencyMarks.size() > 0 && !TextUtils.isEmpty((orderEntry.currency))) {
                    currencyMark = currencyEntry.currencyMarks.get(orderEntry.currency);
                }

                scrollView.setVisibility(View.VISIBLE);

                // The R.string.aca status, used by all appeal stages except the result stage, is
                // shown in red; every other status uses R.color.eu.
                statusText.setText(statusTextRes == -1 ? "" : getString(statusTextRes));
                if (statusTextRes == R.string.aca) {
                    statusText.setTextColor(Color.RED);
                } else {
                    statusText.setTextColor(getResources().getColor(R.color.eu));
                }

                titleBar11.setTitle(statusTextRes == -1 ? "" : getString(statusTextRes));

                // When the countdown is visible, the time line is written by updateCountdownText
                // on each tick instead.
                if (!countdownVisible) {
                    timeText.setText(timeHintRes == -1 ? "" : getString(timeHintRes));
                }
                if (swapRoles) {
                    roleLabel.setText(R.string.acm);
                    primaryValue.setText(currencyMark.concat(finalTotalDisplay));
                    secondaryValue.setText(finalAmountDisplay);
                } else {
                    roleLabel.setText(R.string.acl);
                    primaryValue.setText(finalAmountDisplay);
                    secondaryValue.setText(currencyMark.concat(finalTotalDisplay));
                }

                totalText.setText(currencyMark.concat(finalPriceDisplay));

                // Negative times are clamped to 0, and appeal mode uses the appeal time. One of
                // the two timers is started on every update, even for stages without a countdown;
                // a 0 ms timer goes straight to onFinish.
                long timeLeftMilSec = entry.leftMilSec > 0 ? entry.leftMilSec : 0;
                long aLeftMilSec = entry.aLeftMilSec > 0 ? entry.aLeftMilSec : 0;
                if (appealMode) {
                    timeLeftMilSec = aLeftMilSec;
                }
                if (releaseCountdown) {
                    startReleaseCountdown(timeLeftMilSec);
                } else {
                    startAppealCountdown(timeLeftMilSec);
                }
                if (pendingCountdownRefresh) {
                    pendingCountdownRefresh = false;
                    // Shows the dialog once with the remaining time in whole seconds, e.g. 90000
                    // ms becomes 90 s before formatting.
                    showConfirmAppealDialog(FormatUtils.formatSecondsDuration(timeLeftMilSec / 1000L));
                }
                if (extraHintRes != -1) {
                    extraStatusText.setText(extraHintRes == -1 ? "" : getString(extraHintRes));
                    extraStatusText.setVisibility(View.VISIBLE);
                } else {
                    extraStatusText.setVisibility(View.GONE);
                }

                // labelIds must be set before fillPaymentRows below, which reads them.
                if (showPaymentDetails && selectedPayment != null) {
                    int[][] resources = PaymentFieldConfig.getInstance().getResourceIdsForType(selectedPayment.paymentType);
                    labelIds = resources[0];
                    iconIds = resources[1];
                } else {
                    labelIds = null;
                    iconIds = null;
                }

                if (appealMode) {
                    amountValueText.setText(entry.aTip);
                } else {
                    amountValueText.setText(entry.tip);
                }
                fillPaymentRows(entry);
                fillDetailRows(entry);
                refreshUnread();
                // Button labels are applied last; on later ticks updateCountdownText may overwrite
                // the right button's text with the countdown hint.
                updateActionButtons();
            }
        });
    }

    /**
     * Groups raw contract statuses and page appeal stages onto one method each. Any other status
     * leaves the state from resetState: no buttons, no status text and no detail rows.
     */
    private void applyStatus(String status, WalletOtcEntry entry) {
        switch (status) {
            case "INIT":
            case "OFFERED":
            case "ESTABLISHED":
                applyPending(entry);
                break;
            case "CANCELLED":
            case "DENIED":
            case "EXPIRED":
            case "EXPIRED_REFUNDED":
            case "CANCELLED_REFUNDED":
            case "DENIED_REFUNDED":
                applyCancelled();
                break;
            case "FULFILLED":
            case "ACKEXPIRED":
                applyFulfilled(entry);
                break;
            case "ACKNOWLEDGED":
            case "ACKNOWLEDGED_TRANSFERRED":
                applyAcknowledged();
                break;
            case "INAPPEAL_UNMATCH":
                applyAppealUnmatch();
                break;
            case "INAPPEAL_MATCH":
                applyAppealMatch();
                break;

            case "INAPPEAL_COMPLETE":
                applyAppealComplete(entry);
                break;

            case "INAPPEAL_RESULT":
                applyAppealResult(entry);
                break;
            default:
                break;
        }
    }

    /**
     * The texts depend on the role and on whether the counterpart is winnerHid. Both outcomes
     * offer only the right button with ENTER_WALLET, and show the reduced detail rows without
     * payment details.
     */
    private void applyAppealResult(WalletOtcEntry entry) {

        if (!counterpartAccount.equals(entry.winnerHid)) {
            if (isBuyer) {
                swapRoles = false;
                statusTextRes = R.string.acc;
                timeHintRes = R.string.acm;
            } else {
                swapRoles = true;
                statusTextRes = R.string.acd;
                timeHintRes = R.string.ace;
            }
        } else {
            if (isBuyer) {
                swapRoles = false;
                statusTextRes = R.string.acd;
                timeHintRes = R.string.acm;
            } else {
                swapRoles = true;
                statusTextRes = R.string.acc;
                timeHintRes = R.string.acl;
            }
        }

        rightLabel = getString(R.string.acn);
        secondaryAction = "ENTER_WALLET";

        showPaymentDetails = false;

        detailLabelIds = PaymentFieldConfig.getInstance().reducedLabels;

        detailIconIds = PaymentFieldConfig.getInstance().reducedIcons;
    }

    /**
     * Uses the appeal time and appeal tip and keeps the countdown text visible. Only when the
     * counterpart is the winner does the user get a button (ACKNOWLEDGE for the buyer, CANCEL for
     * the seller) and the one-time remaining-time dialog.
     */
    private void applyAppealComplete(WalletOtcEntry entry) {
        // 进入“申诉中”阶段
        appealMode = true;  //进入申诉模式
        countdownVisible = true;

        if (!counterpartAccount.equals(entry.winnerHid)) {
            if (isBuyer) {
                swapRoles = false;
                timeHintRes = R.string.ac7;
            } else {
                swapRoles = true;
                timeHintRes = R.string.ac_;
            }
        } else {
            if (isBuyer) {
                swapRoles = false;
                rightLabel = getString(R.string.acz, new Object[]{entry.symbol});
                secondaryAction = "ACKNOWLEDGE";
                timeHintRes = R.string.ac9;
                pendingCountdownRefresh = true;

            } else {
                swapRoles = true;
                rightLabel = getString(R.string.acf);
                secondaryAction = "CANCEL";
                timeHintRes = R.string.ac8;
                pendingCountdownRefresh = true;
            }
        }
        trackingPage = "appeal";
        statusTextRes = R.string.aca;
        showPaymentDetails = true;
        detailLabelIds = PaymentFieldConfig.getInstance().extendedLabels;
        detailIconIds = PaymentFieldConfig.getInstance().extendedIcons;

    }

    /**
     * appealState makes a right-button click open the arbitration chat instead of sending any
     * action code.
     */
    private void applyAppealMatch() {
        appealState = true;
        appealMode = true;
        if (isBuyer) {
            swapRoles = false;
        } else {
            swapRoles = true;
        }

        if (!appealEnter) {
            rightLabel = getString(R.string.x5);
            secondaryAction = "ENTER_APPEAL_GROUP";
        }
        timeHintRes = R.string.ac6;
        statusTextRes = R.string.aca;
        showPaymentDetails = true;
        trackingPage = "appeal";

        detailLabelIds = PaymentFieldConfig.getInstance().extendedLabels;

        detailIconIds = PaymentFieldConfig.getInstance().extendedIcons;
    }

    /**
     * Appeal waiting for an arbitrator: no labels are set, so both buttons are hidden.
     */
    private void applyAppealUnmatch() {
        appealMode = true;
        if (isBuyer) {
            swapRoles = false;
        } else {
            swapRoles = true;
        }

        timeHintRes = R.string.acb;
        statusTextRes = R.string.aca;
        showPaymentDetails = true;
        trackingPage = "appeal";
        detailLabelIds = PaymentFieldConfig.getInstance().extendedLabels;

        detailIconIds = PaymentFieldConfig.getInstance().extendedIcons;
    }

    /**
     * Only the seller gets a button, which opens the wallet.
     */
    private void applyAcknowledged() {
        if (isBuyer) {
            timeHintRes = R.string.aci;
            swapRoles = false;
        } else {
            timeHintRes = R.string.acj;
            swapRoles = true;
            rightLabel = getString(R.string.acn);
            secondaryAction = "ENTER_WALLET";
        }
        statusTextRes = R.string.ach;
        showPaymentDetails = false;
        detailLabelIds = PaymentFieldConfig.getInstance().reducedLabels;

        detailIconIds = PaymentFieldConfig.getInstance().reducedIcons;
    }

    /**
     * Both roles get a button labelled R.string.tp. The tp check in onClick returns before any
     * action code is used, so that button shows a toast during the countdown and opens the appeal
     * page afterwards; only the other button sends its code.
     */
    private void applyFulfilled(WalletOtcEntry entry) {
        releaseCountdown = true;
        if (isBuyer) {
            statusTextRes = R.string.ad7;
            timeHintRes = R.string.ad5;
            leftLabel = getString(R.string.tp);
            rightLabel = getString(R.string.acz, new Object[]{entry.symbol});
            primaryAction = "ACKNOWLEDGE";
            secondaryAction = "ACKNOWLEDGE";
            swapRoles = false;
        } else {
            statusTextRes = R.string.ad8;
            timeHintRes = R.string.ad6;
            leftLabel = getString(R.string.acf);
            rightLabel = getString(R.string.tp);
            primaryAction = "CANCEL";
            secondaryAction = "ACKNOWLEDGE";
            swapRoles = true;
        }
        trackingPage = "release";
        showPaymentDetails = true;
        detailLabelIds = PaymentFieldConfig.getInstance().extendedLabels;

        detailIconIds = PaymentFieldConfig.getInstance().extendedIcons;
    }

    /**
     * No labels are set, so both buttons and the button bar are hidden.
     */
    private void applyCancelled() {

        if (isBuyer) {
            timeHintRes = R.string.acm;
            swapRoles = false;
        } else {
            timeHintRes = R.string.acl;
            swapRoles = true;
        }
        statusTextRes = R.string.acg;
        showPaymentDetails = false;
        detailLabelIds = PaymentFieldConfig.getInstance().reducedLabels;
        detailIconIds = PaymentFieldConfig.getInstance().reducedIcons;
    }

    /**
     * The buyer gets labels but no action codes, so both buttons are shown disabled. The seller
     * gets CANCEL and FULFILL, the extra hint and the countdown on the right button. Unlike other
     * stages, swapRoles is false for both roles.
     */
    private void applyPending(WalletOtcEntry entry) {
        if (isBuyer) {
            statusTextRes = R.string.ad3;
            timeHintRes = R.string.ad1;
            leftLabel = getString(R.string.tp);
            rightLabel = getString(R.string.acz, new Object[]{entry.symbol});
        } else {
            statusTextRes = R.string.ad4;
            timeHintRes = R.string.ad2;
            leftLabel = getString(R.string.acf);
            rightLabel = getString(R.string.yg);
            showCancelHint = true;
            extraHintRes = R.string.acp;
            primaryAction = "CANCEL";
            secondaryAction = "FULFILL";
        }
        trackingPage = "pay";
        swapRoles = false;
        showPaymentDetails = true;
        detailLabelIds = PaymentFieldConfig.getInstance().simpleLabels;

        detailIconIds = PaymentFieldConfig.getInstance().simpleIcons;
    }

    // 500ms 内的重复点击视为无效
    protected boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();

        // A rejected click does not update lastClickTime, so the 500 ms window is measured from
        // the last accepted click: accepted at 1000, rejected at 1400, accepted at 1600.
        if (Math.abs(currentTime - lastClickTime) < 500L) {
            return true;
        }

        lastClickTime = currentTime;

        return false;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.yq:
            case R.id.yt:
                if (isDoubleClick()) return;
                // The chat opens only when the contract has a group hid.
                if (orderEntry != null && !TextUtils.isEmpty(orderEntry.otcContractGroupHid)) {
                    OtcAnalytics.trackEvent("btn_chat", trackingPage);
                    openChat(orderEntry.otcContractGroupHid);
                }
                break;
            case R.id.a7f:
                if (isDoubleClick()) return;
                OtcAnalytics.trackEvent("btn_profile", trackingPage);
                Bundle bundle = new Bundle();
                // Presents the counterpart's profile page with the counterpart hid.
                bundle.putInt("present_flags", 32);
                bundle.putString("extra_account", counterpartAccount);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcUserInfoFragment.class, bundle, 1);
                break;
            case R.id.arh:
                if (isDoubleClick()) return;
                if (releaseCountdown && getString(R.string.tp).equals(leftLabel)) {
                    StyledToastUtils.showCenterToast(getString(R.string.yw, new Object[]{countdownText}),
                            Toast.LENGTH_SHORT);
                    return;
                }
                if (getString(R.string.tp).equals(leftLabel)) {
                    openAppealPage();
                    return;
                }
                // showConfirmDialog returns true when it showed a dialog, and then the dialog's
                // button submits; otherwise the code is submitted at once.
                if (!showConfirmDialog(primaryAction, orderEntry)) {
                    submitAction(primaryAction);
                }
                break;
            case R.id.ari:
                if (isDoubleClick()) return;
                if (releaseCountdown && getString(R.string.tp).equals(rightLabel)) {
                    StyledToastUtils.showCenterToast(getString(R.string.yw,
                            new Object[]{countdownText}), Toast.LENGTH_SHORT);
                    return;
                }

                // Checked before the action codes, so during arbitration the right button only
                // opens the arbitration group chat.
                if (appealState) {
                    if (orderEntry != null && !TextUtils.isEmpty(orderEntry.arbitrationGroupHid)) {
                        openChat(orderEntry.arbitrationGroupHid);
                    }
                } else {
                    if (TextUtils.equals("ENTER_WALLET", secondaryAction)) {
                        if(isBuyer) {
                            OtcAnalytics.trackEvent("btn_wallet", "buy");
                        }else {
                            OtcAnalytics.trackEvent("btn_wallet", "sell");
                        }
                        UiAction uiAction = UiAction.parse("evbenex://ui/YEEWallet");
                        if (uiAction != null) {
                            uiAction.dispatch(activity);
                        }
                    } else {
                        if (getString(R.string.tp).equals(rightLabel)) {
                            openAppealPage();
                            return;
                        }
                        if (!showConfirmDialog(secondaryAction, orderEntry)) {
                            submitAction(secondaryAction);
                        }
                    }
                }

        }
    }

    private void openChat(String chatAccount) {
        if (!TextUtils.isEmpty(chatAccount)) {
            Bundle conversationExtra = new Bundle();
            conversationExtra.putBoolean("extra_action_show_keyboard", false);
            ConversationActivity.openConversationWithBundle(activity, chatAccount, conversationExtra);
        }
    }

    /**
     * Only updates countdownText, which the toast shows; nothing on screen changes per tick. When
     * it finishes, tp-labelled buttons switch from the toast to opening the appeal page.
     */
    private void startReleaseCountdown(long millisUntilFinished) {

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText = FormatUtils.formatSecondsDuration(millisUntilFinished / 1000L);
            }

            @Override
            public void onFinish() {

                if (releaseCountdown) {
                    releaseCountdown = false;
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onProgressChanged(int count) {
        // Debounce: each event cancels the pending refresh and schedules a new one 300 ms later,
        // so events at 0, 100 and 200 ms give one refresh at 500 ms.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    refreshUnread();
                }
            };
        }
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 300L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed gates handling of arbitration messages in onMessage.
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onMessage(int type, int extra, final String sessionId, final MessageEntry entry) {

        if (entry == null) {
            return;
        }

        // Type 36 entries carrying this contract's token trigger a refetch, with a toast first
        // when their state is EXPIRED.
        if (36 == entry.type) {
            if (entry.otcContract != null
                    && token.equals(entry.otcContract.token)
                    && !TextUtils.isEmpty(token)) {
                if(TextUtils.equals(entry.otcContract.state,"EXPIRED")){
                    StyledToastUtils.showCenterToast(R.string.abi, Toast.LENGTH_SHORT);
                }
                fetchOrder(token);
            }
        } else if (38 == entry.type) {

            // Arbitration entries are handled only while the page is resumed and the contract
            // token matches.
            if (!resumed) {
                return;
            }
            if (entry.otcArbitrate == null || !token.equals(entry.otcArbitrate.contractToken)) {
                return;
            }

            StyledToastUtils.showCenterToast(R.string.aev, Toast.LENGTH_SHORT);
            DialogUtils.dismissDialog(submittedDialog);
            fetchOrder(token);

            // One second later an alert is shown unless one is already showing; its button opens
            // the chat with the message's sender and leaves the page.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return;
                    }
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        String content = getString(R.string.va);
                        alertDialog = DialogFactory.showAlert(activity, content, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openChatAndFinish(entry.senderId);
                            }
                        });
                    }
                }
            }, 1000L);
        } else if (9 == entry.type) {
            // Group events for either the contract token or the appeal token trigger a refetch
            // only for the updateArbitration event type.
            if (entry.groupEvent != null && (token.equals(entry.groupEvent.contractToken)
                    || token.equals(entry.groupEvent.appealToken))) {
                boolean flag = "updateArbitration".equals(entry.groupEvent.eventType);
                if (!TextUtils.isEmpty(token) && flag) {
                    fetchOrder(token);
                }
            }
        }
    }

    private void openChatAndFinish(String senderId) {
        if (!TextUtils.isEmpty(senderId)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("extra_action_show_keyboard", false);
            ConversationActivity.openConversationWithBundle(activity, senderId, bundle);
            // Same call as the title bar's navigation icon.
            presentDefault();
        }
    }

    private void showPaymentPicker() {
        if (!isActivityAlive()) {
            return;
        }

        if (paymentEntries != null && paymentEntries.size() > 0) {
            // The listener captures this list, so the picked index matches the names array built
            // from it.
            final List<OTCPaymentEntry> payments = paymentEntries;
            String[] names = new String[payments.size()];
            for (int i = 0; i < payments.size(); i++) {
                OTCPaymentEntry item = payments.get(i);
                names[i] = PaymentMethods.getInstance().getDisplayName(item.paymentType);
            }
            paymentPickListener = new PaymentSelectedListener() {
                @Override
                public void onPaymentSelected(int which) {
                    selectedPayment = payments.get(which);

                    // The selection is always stored, but rows are redrawn only when payment
                    // details are shown. Detail rows also read selectedPayment and pick up the
                    // change on the next updateUi.
                    if (showPaymentDetails && selectedPayment != null) {
                        int[][] resources = PaymentFieldConfig.getInstance().getResourceIdsForType(selectedPayment.paymentType);
                        String typString = PaymentFieldConfig.getInstance().getPaymentCode(selectedPayment.paymentType);
                        if(!TextUtils.isEmpty(typString)) {
                            HashMap<String, String> others = new HashMap<>();
                            others.put("btn_switch_pay", typString);
                            others.put("fiat", orderEntry.currency);
                            others.put("status", trackingPage);
                            OtcAnalytics.trackEvent(others);
                        }
                        labelIds = resources[0];
                        iconIds = resources[1];
                        fillPaymentRows(orderEntry);
                    }
                }
            };
            paymentPickerDialog = DialogHelper.showListDialog(activity, names, paymentPickListener);
            paymentPickerDialog.show();
        }
    }

    private void refreshUnread() {
        if (orderEntry == null) {
            return;
        }

        String contactAccount = orderEntry.otcContractGroupHid;
        if (TextUtils.isEmpty(contactAccount)) {
            unreadBadge.setVisibility(View.GONE);
            unreadBadgeTop.setVisibility(View.GONE);

            return;
        }

        int unreadCount = messageManager.getUnreadCount(contactAccount);
        if (unreadCount > 0) {
            String content;
            // Counts above 99 are capped: 150 shows "99+", 7 shows "7". Both badges always show
            // the same text.
            if (unreadCount > 99) {
                content = "99+";
            } else {
                content = String.valueOf(unreadCount);
            }
            unreadBadge.setText(content);
            unreadBadge.setVisibility(View.VISIBLE);

            unreadBadgeTop.setText(content);
            unreadBadgeTop.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.GONE);
            unreadBadgeTop.setVisibility(View.GONE);
        }
    }

    /**
     * An empty label hides a button and an empty action code disables it. A single visible button
     * gets weight 5, centred, with both spacer views at 1.5; two visible buttons get 3 and 5 and
     * the spacers drop to 0.
     */
    private void updateActionButtons() {
        if (TextUtils.isEmpty(leftLabel)) {
            leftActionText.setVisibility(View.GONE);
        } else {
            leftActionText.setVisibility(View.VISIBLE);
            leftActionText.setText(leftLabel);
            if (TextUtils.isEmpty(primaryAction)) {
                leftActionText.setEnabled(false);
            } else {
                leftActionText.setEnabled(true);
            }
        }

        if (TextUtils.isEmpty(rightLabel)) {
            rightActionText.setVisibility(View.GONE);
        } else {
            rightActionText.setVisibility(View.VISIBLE);
            rightActionText.setText(rightLabel);
            if (TextUtils.isEmpty(secondaryAction)) {
                rightActionText.setEnabled(false);
            } else {
                rightActionText.setEnabled(true);
            }
        }

        if (leftActionText.getVisibility() == View.VISIBLE && rightActionText.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftActionText.getLayoutParams();
            params.weight = 5.0f;
            params.gravity = Gravity.CENTER;
            leftActionText.setLayoutParams(params);
            setButtonsHalfWeight();
        } else if (leftActionText.getVisibility() == View.GONE && rightActionText.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightActionText.getLayoutParams();
            params.weight = 5.0f;
            params.gravity = Gravity.CENTER;
            rightActionText.setLayoutParams(params);
            setButtonsHalfWeight();
        } else if (leftActionText.getVisibility() == View.VISIBLE && rightActionText.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftActionText.getLayoutParams();
            params.weight = 3.0f;
            params.gravity = Gravity.NO_GRAVITY;
            leftActionText.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) rightActionText.getLayoutParams();
            params.weight = 5.0f;
            params.gravity = Gravity.NO_GRAVITY;
            rightActionText.setLayoutParams(params);
            resetButtonWeights();
        } else {
            resetButtonWeights();
        }

        // 两个动作按钮都隐藏时隐藏整个操作栏
        if (rightActionText.getVisibility() == View.GONE && leftActionText.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.GONE);
        } else {
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    private void setButtonsHalfWeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftButtonView.getLayoutParams();
        params.weight = 1.5f;
        leftButtonView.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) rightButtonView.getLayoutParams();
        params.weight = 1.5f;
        rightButtonView.setLayoutParams(params);
    }

    private void resetButtonWeights() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftButtonView.getLayoutParams();
        params.weight = 0.0f;
        leftButtonView.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) rightButtonView.getLayoutParams();
        params.weight = 0.0f;
        rightButtonView.setLayoutParams(params);
    }

    /**
     * Unlike the release timer, each tick redraws the countdown text; onFinish writes a final zero
     * if the activity is still alive.
     */
    private void startAppealCountdown(long millisUntilFinished) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(millisUntilFinished, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCountdownText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!isActivityAlive()) {
                    return;
                }
                updateCountdownText(0L);
            }
        };
        countDownTimer.start();
    }

    private void updateCountdownText(long millisUntilFinished) {

        if (!isActivityAlive()) {
            return;
        }
        countdownText = FormatUtils.formatSecondsDuration(millisUntilFinished / 1000L);
        // Example: countdown text "10:00" followed by the hint from timeHintRes on the time line.
        if (countdownVisible) {
            StringBuffer countdownBuffer = new StringBuffer();
            countdownBuffer.append(countdownText);
            countdownBuffer.append(getString(timeHintRes));
            timeText.setText(countdownBuffer.toString());
        }

        // Puts the countdown under the right button's label on a second line: the label part uses
        // dimension l5 and the rest l3. With label "Go", the first span covers characters 0-2 and
        // the second from 2 to the end.
        if (showCancelHint) {
            if (rightActionText.getVisibility() == View.GONE) {
                return;
            }
            String appealTimeString = getString(R.string.z8, new Object[]{countdownText});
            StringBuffer linesBuffer = new StringBuffer();
            String label = rightLabel;
            if (label == null) {
                label = "";
            }
            linesBuffer.append(label).append("\n").append(appealTimeString);
            SpannableString spannLabel = new SpannableString(linesBuffer.toString());
            spannLabel.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l5)), 0, label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannLabel.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l3)), label.length(), spannLabel.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            rightActionText.setText(spannLabel);
        }
    }

    /**
     * Shows cached contact data first, then loadAvatar and loadNickname fetch fresh data from the
     * server and overwrite it. If no contact is found locally, the method returns before those
     * server loads. contactStore set here is also used by loadNickname to save the result.
     */
    private void loadContactInfo() {
        handler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                String hid = IdUtils.formatHid(counterpartAccount);
                contactStore = UserDataManager.getContactManager();
                if (contactStore == null) {
                    return;
                }

                ContactEntry contactEntry = contactStore.getContactDirect(hid);
                if (contactEntry == null) {
                    contactEntry = contactStore.getContact(hid);
                }
                if (contactEntry == null) {
                    return;
                }

                String displayNickname = ContactHelper.maskContactName(hid, contactEntry);
                if (!TextUtils.isEmpty(displayNickname)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            nicknameText.setText(displayNickname);
                        }
                    });
                }
                Bitmap cachedAvatar = contactStore.getCachedRadiusThumb(hid);
                if (cachedAvatar == null) {
                    // Falls back from the cached thumbnail to getRadiusThumb; the default
                    // R.drawable.av2 image is shown when both are null.
                    cachedAvatar = contactStore.getRadiusThumb(hid);
                }
                final Bitmap finalAvatar = cachedAvatar;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityState.isActivityAlive(activity)) {
                            return;
                        }

                        if (finalAvatar != null) {
                            avatarView.setImageBitmap(finalAvatar);
                        } else {
                            avatarView.setImageResource(R.drawable.av2);
                        }
                    }
                });

                loadAvatar(hid, avatarView);
                loadNickname(hid, nicknameText);
            }
        });
    }


    /**
     * CANCEL puts entry.maxCancelCount in the message, ACKNOWLEDGE has a title and a checkbox
     * text, and FULFILL only has content. Any other code shows no dialog and returns false, so the
     * caller submits it directly.
     */
    private boolean showConfirmDialog(final String actionType, WalletOtcEntry entry) {
        String title = "";
        String content = "";
        String checkText = "";
        String confirmText = "";
        String actionText;
        boolean needConfirm = true;

        switch (actionType) {
            case "CANCEL":
                title = getString(R.string.abm);
                content = getString(R.string.abo,
                        new Object[]{entry.maxCancelCount});
                checkText = getString(R.string.abn);
                confirmText = getString(R.string.wz);
                actionText = getString(R.string.acf);
                break;
            case "ACKNOWLEDGE":
                title = getString(R.string.ah4);
                checkText = getString(R.string.ah5);
                confirmText = getString(R.string.wz);
                actionText = rightLabel;
                break;

            case "FULFILL":
                content = getString(R.string.afi);
                confirmText = getString(R.string.wz);
                actionText = rightLabel;
                break;
            default:
                actionText = "";
                needConfirm = false;
                break;
        }
        if (needConfirm) {
            confirmDialog = DialogFactory.showCheckboxDialog(activity,
                    title, content, checkText, confirmText, actionText, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitAction(actionType);
                        }
                    });
        }
        return needConfirm;
    }

    /**
     * Sends the action code with this page's token; a non-null result replaces orderEntry and is
     * applied like a fresh fetch. A null result leaves the page unchanged, and the finally block
     * still dismisses the loading dialog.
     */
    private void submitAction(final String actionType) {
        showLoading();
        handler.runTask(new TaskCallback() {
            @Override
            public void execute() {

                AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    FileLogger.info("le:" + loginEntry + " not valid, return");
                    return;
                }

                try {
                    WalletOtcEntry result = OtcContractApi.operateContract(loginEntry, token, actionType);
                    if (result == null) {
                        return;
                    }
                    orderEntry = result;
                    applyOrder(orderEntry);
                } catch (ApiException apiError) {
                    if (apiError.responseCode == -1 || apiError.statusNo == -1) {
                        SnackbarUtils.showSnackbar(activity, R.string.aqz, -1);
					} else if (apiError.responseCode == 900 || apiError.responseCode == 901) {
                        YeeWalletApi.PendingRecord record = YeeWalletManager.parseErrorDetail(apiError.getDetailMessage());
                        if (!TextUtils.isEmpty(record.label)) {
                            SnackbarUtils.showSnackbar(activity, record.label, -1);
                        }
					} else if (apiError.responseCode == 606) {
                        SnackbarUtils.showSnackbar(activity, R.string.amn, -1);
                    } else if (apiError.responseCode == 801) {
                        SnackbarUtils.showSnackbar(activity, R.string.apn, -1);
                    } else if (apiError.responseCode == 725) {
                        // For code 725 the message comes from responseHeader.msg in the JSON
                        // detail and is shown in an alert; detail that is not valid JSON falls
                        // back to the generic snackbar.
                        String detail = apiError.getDetailMessage();
                        if (detail != null) {
                            try {
                                JSONObject json = new JSONObject(detail);
                                JSONObject responseHeader = json.optJSONObject("responseHeader");
                                final String msg = responseHeader.optString("msg");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlert(getString(R.string.adr,
                                                new Object[]{msg}), getString(R.string.wz));
                                    }
                                });
                            } catch (JSONException jsonError) {
                                SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
                            }
                        }
                    } else if (apiError.responseCode == 728) {
						SnackbarUtils.showSnackbar(activity, R.string.ad9, -1);
					} else if (apiError.responseCode == 731) {
						SnackbarUtils.showSnackbar(activity, R.string.ad0, -1);
					} else if (apiError.responseCode == 726) {
						SnackbarUtils.showSnackbar(activity, getString(R.string.adq), -1);
					} else {
						SnackbarUtils.showSnackbar(activity, R.string.b9s, -1);
					}
				} finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    });
                }
            }
        });
    }

    /**
     * Kept in tipDialog so onDestroyView can dismiss it.
     */
    private void showAlert(String message, String buttonText) {

        if (!isActivityAlive()) {
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        tipDialog = DialogFactory.showMessageDialog(activity, message, buttonText, listener);
    }


    /**
     * Fetches the contact from the server, stores it in contactStore when available, and posts the
     * masked name. DeprecatedChatException is logged only in debug builds.
     */
    private void loadNickname(final String peerToken, final TextView textView) {
        if (TextUtils.isEmpty(peerToken) || textView == null) {
            return;
        }

        handler.runTask(new TaskCallback() {
            @Override
            public void execute() {
                AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    FileLogger.info("le:" + loginEntry + " not valid, return");
                    return;
                }

                try {
                    ContactEntry contactEntry = ContactApi.getContactInfo(loginEntry, peerToken);
                    if (contactEntry == null) {
                        return;
                    }
                    if (contactStore != null) {
                        contactStore.saveContact(contactEntry);
                    }
                    final String nickname = ContactHelper.maskContactName(peerToken, contactEntry);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return;
                            }
                            textView.setText(nickname);
                        }
                    });

                } catch (DeprecatedChatException deprecatedChatException) {
                    if(DebugFlags.enabled) {
                        FileLogger.info("[YEE_WALLET] " + deprecatedChatException.getMessage());
                    }
                }
            }
        });
    }

    private void loadAvatar(final String peerToken, final ImageView imageView) {

        // 如果没有传递有效的 peerToken 或 imageView，则不执行头像加载
        if (TextUtils.isEmpty(peerToken) || imageView == null) {
            return;
        }
        // 在后台线程中获取当前登录用户的账号信息
        handler.runTask(new TaskCallback() {
            @Override
            public void execute() {

                AccountManager2 accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    // 如果 accountManager 为空，则直接返回
                    return;
                }

                // 获取当前登录的用户信息
                LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    // 如果用户信息为空或者用户未登录，则直接返回
                    FileLogger.info("le:" + loginEntry + " not valid, return");
                    return;
                }

                try {
                    // 获取指定用户的头像数据
                    byte[] data = ContactApi.getUserPortrait(loginEntry, peerToken);
                    if (data != null && data.length > 0) {
                        // 如果头像数据有效，将其转换为 Bitmap 对象
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // 将 Bitmap 转换为圆形图片
                        final Bitmap circleBitmap = ImageUtils.toCircle(bitmap,
                                ScreenUtils.dpToPxFloat(45));
                        // Both the view update and the save happen only when the circle conversion
                        // succeeds; the saved bitmap is the decoded original, not the circle.
                        if (circleBitmap != null) {
                            // 在主线程中更新 UI
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    imageView.setImageBitmap(circleBitmap);
                                }
                            });

                            // 获取联系人管理对象，保存原始头像
                            ContactManager contactManager = UserDataManager.getContactManager();
                            if (contactManager != null) {
                                contactManager.saveFaceBitmap(peerToken, bitmap);
                            }
                        }
                    }
                } catch (DeprecatedChatException deprecatedChatException) {
                }
            }
        });
    }

    /**
     * 打开申诉页面
     */
    private void openAppealPage() {
        // Runs only after the wallet unlock reports success; the appeal page is presented for
        // result with request code 16, which onActivityResult handles.
        TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean success) {
                if (!ActivityState.isFragmentAlive(OtcDealOperateFragment.this)) {
                    return;
                }
                if (success) {
                    // 检查合约实体
                    if (orderEntry == null) {
                        return;
                    }
                    // 打开申诉页面
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_CONTRACT_TOKEN", orderEntry.token);
                    bundle.putInt("key_appeal_type", 1);
                    DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ContractAppealFragment.class, bundle, 16, 1);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a submitted appeal, a snackbar and the 5-second submitted dialog are shown and the
        // contract is fetched again.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            SnackbarUtils.showSnackbar(activity, R.string.u1, -1);
            showAppealSubmitted();
            fetchOrder(token);
        }
    }

    /**
     * The dialog is created once and reused; it is dismissed after 5 s, or earlier when an
     * arbitration message arrives in onMessage.
     */
    private void showAppealSubmitted() {
        if (submittedDialog == null) {
            submittedDialog = DialogHelper.createProgressDialog(getActivity(),
                    getString(R.string.vb));
            submittedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
        if (!submittedDialog.isShowing()) {
            submittedDialog.show();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog(submittedDialog);
            }
        }, 5000L);
    }

    private void showConfirmAppealDialog(String timeText) {
        if (!isActivityAlive()) {
            return;
        }
        String content = getString(R.string.abh, new Object[]{timeText});
        infoDialog = DialogFactory.showMessageDialog(activity, content, getString(R.string.wz), null);
    }

    /**
     * Sends the copy analytics event, then opens the image dialog with the given text only when a
     * wallet manager exists.
     */
    private void showCopyPayDialog(String tipString) {

        String typString = PaymentFieldConfig.getInstance().getFieldKey(R.string.acv);
        String payString = PaymentFieldConfig.getInstance().getPaymentCode(selectedPayment.paymentType);
        HashMap<String, String> others = new HashMap<>();
        others.put("btn_copy_pay", typString);
        others.put("pay_way", payString);
        OtcAnalytics.trackEvent(others);

        copyImageCallback = new ImageClickCallback() {
            @Override
            public void onImageClick(final ImageView factQrView) {
                if (!isActivityAlive()) {
                    return;
                }

                // A true result stops here without saving; otherwise the image's bitmap is saved
                // if the view holds a BitmapDrawable, and the R.string.ku snackbar is shown if
                // not.
                if (PermissionChecker3.requestWriteExternalStorage(getActivity(),
                        OtcDealOperateFragment.this,
                        4,
                        true)) {
                    return;
                }

                Drawable outImage = factQrView.getDrawable();
                if (outImage != null
                        && outImage instanceof BitmapDrawable
                        && ((BitmapDrawable) outImage).getBitmap() != null) {
                    showQrImage(((BitmapDrawable) outImage).getBitmap(), factQrView);
                    return;
                }
                SnackbarUtils.showSnackbar(factQrView, getString(R.string.ku), -1);
            }
        };
        DonateConfig walletManager = UserDataManager.getWalletManager();
        if (walletManager != null) {
            payQrDialog = DialogFactory.showImageDialog(activity, tipString, walletManager,
                    copyImageCallback);
        }
    }


    private void showQrImage(final Bitmap bitmap, final ImageView snackView) {

        // Saving runs off the main thread through ThreadDispatcher.execute.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    PictureUtils.saveBitmap(getContext(), bitmap, snackView);
                } else {
                    SnackbarUtils.showSnackbar(snackView, getString(R.string.ku), -1);
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.dismissDialog(tipDialog);
        loadingDialog = null;
        if (handler != null) {
            // Pending tasks are cleared before the cleanup task removes the unread listener; the
            // handler is then set to null, which onProgressChanged checks.
            handler.clear();

            handler.runCleanupTask(new CleanupTask() {
                @Override
                public void execute() {
                    MessageStore messageStore = UserDataManager.getChatManager();
                    if (messageStore != null) {
                        messageStore.removeUnreadListener(OtcDealOperateFragment.this);
                    }
                }
            });
        }

        handler = null;
        // Cancelled so ticks cannot write into the destroyed views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (messageManager != null) {
            messageManager.removeReceiptListener((MessageCallback) OtcDealOperateFragment.this);
            messageManager = null;
        }

        DialogUtils.dismissDialog(submittedDialog);
        submittedDialog = null;
        DialogUtils.dismissDialog(alertDialog);

        DialogUtils.dismissDialog(paymentPickerDialog);
        paymentPickerDialog = null;

        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = null;

        DialogUtils.dismissDialog(infoDialog);
        infoDialog = null;
        DialogUtils.dismissDialog(payQrDialog);
        payQrDialog = null;

        DialogUtils.dismissDialog(forceLogoutDialog);

        // Pooled views and their tags belong to the destroyed view tree, so they are dropped and a
        // recreated view starts with empty pools.
        linesLabelViewPool.clear();
        lineViewPool.clear();
        labelViewPool.clear();
        viewTagMap.clear();
    }

    @Override
    public String getPageTag() {
        return LOG_TAG;
    }

    /**
     * Passed to the image dialog; it is called with the view that holds the image to save.
     */
    public interface ImageClickCallback {

        public void onImageClick(ImageView factQrView);
    }

    /**
     * Receives the index picked in the list dialog, which matches the order of paymentEntries.
     */
    public interface PaymentSelectedListener {

        public void onPaymentSelected(int which);
    }

    /**
     * Codes compared by ActionClickListener: ACTION_COPY opens the image dialog and
     * ACTION_PICK_PAY opens the payment picker.
     */
    public final int ACTION_COPY = 1;
    public final int ACTION_PICK_PAY = 2;
    public class ActionClickListener implements View.OnClickListener {

        private int action;

        public ActionClickListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            // copyPayValue is read at click time, so it reflects the latest fillPaymentRows.
            if (action == ACTION_PICK_PAY) {
                showPaymentPicker();
            } else if (action == ACTION_COPY) {
                showCopyPayDialog(copyPayValue);
            }
        }
    }

    /**
     * Copies the row's current text, as shown at click time, as both the clip label and the
     * content, sends an analytics event with the field key and the payment code, and shows a
     * toast. Nothing happens when the clipboard service was not obtained.
     */
    public class CopyClickListener implements View.OnClickListener {
        private TextView textView;
        private int payKey;

        public CopyClickListener(int payKey, TextView textView) {
            this.textView = textView;
            this.payKey = payKey;
        }

        @Override
        public void onClick(View v) {
            if (textView != null) {
                String tipString = this.textView.getText().toString();
                if (clipboardManager != null) {
                    String typString = PaymentFieldConfig.getInstance().getFieldKey(payKey);
                    String payString = PaymentFieldConfig.getInstance().getPaymentCode(selectedPayment.paymentType);
                    HashMap<String, String> others = new HashMap<>();
                    others.put("btn_copy_pay", typString);
                    others.put("pay_way", payString);
                    OtcAnalytics.trackEvent(others);
                    ClipData clipData = ClipData.newPlainText(tipString, tipString);
                    clipboardManager.setPrimaryClip(clipData);
                    StyledToastUtils.showCenterToast(R.string.aqe, Toast.LENGTH_SHORT);
                }
            }
        }
    }

}
