/*
 * Shows one wallet contract and lets the current user act on it, from either the first-party or
 * the second-party side. The fragment arguments supply the peer id, party type and contract token.
 * onCreateView binds the views, and then loadContract fetches the contract on a TaskRunner
 * background task and stores it in contractEntry. updateContractEntry then resets the per-state
 * flags, maps any arbitration state to a display state, lets handleStatus pick the statusHelper
 * delegate, and posts the screen refresh. That refresh, done through loadContractInfo, fills the
 * texts, buttons, progress bar, the single countdownTimer and the pay panel. Button taps send the
 * action string through loadContractByToken, sometimes after a confirm dialog, and incoming
 * messages about this token trigger a reload.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.ContractInfoEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.WalletContractEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.contract.widget.FlexTextView;
import com.dalveno.ui.contract.widget.StateProgressBar;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements MessageCallback so that bindClickEvents can register it for onMessage with the
 * chat manager. It implements OnClickListener so that one onClick, switching on the view id,
 * handles the pay panel, transfer, expand and both action buttons.
 */
public class ContractHandlerFragment extends BaseContainerFragment implements MessageCallback, View.OnClickListener {
  private static final String TAG = "YCContractHandlerFragment";
  private final int appealNoteRes = R.string.uk;
  /**
   * Passed to statusProgress by applyStates as the labels of the four steps. The companion array
   * below gives their completed forms, and the fourth entry is the same resource in both arrays.
   */
  private final int[] stateLabels = {R.string.z6, R.string.z2, R.string.z4, R.string.z0};
  private final int[] completedStateLabels = {R.string.z5, R.string.z1, R.string.z3, R.string.z0};
  /**
   * Holds the delegate that handleStatus picks for the current display state. The title, subtitle,
   * detail, note, hint, level, enabled flag and action strings used by the buttons and timers are
   * all read through it. A state that handleStatus does not list leaves the previous delegate in
   * place.
   */
  private DelegatingActionConfig statusHelper = new DelegatingActionConfig();

  private View rootView;
  private ViewStub infoStub;
  private FlexTextView statusText;
  private TextView expandButton;
  private StateProgressBar statusProgress;
  private TextView ownerNameText;
  private TextView counterpartNameText;
  private TextView countdownText;
  private TextView deadlineText;
  private TextView amountText;
  private LinearLayout actionBar;
  private TextView counterpartText;
  private View detailDivider;
  private TextView detailText;
  private View appealDivider;
  private ImageView pageAvatar;
  private TextView pageNameText;
  private LinearLayout appealPanel;
  private LinearLayout buttonBar;
  private View leftButtonDivider;
  private View rightButtonDivider;
  private TextView primaryActionButton;
  private TextView secondaryActionButton;
  private View payDivider;
  private TextView payAmountText;
  private TextView payHintText;
  private LinearLayout payPanel;
  private TextView ruleText;
  private TextView transferButton;
  private TextView secondaryPromptText;
  private LinearLayout contractInfoPanel;
  private ImageView peerAvatar;
  private TextView peerNameText;
  private TextView peerDetailTextA;
  private TextView peerDetailTextB;
  private TextView peerDetailTextC;
  private Handler handler = new Handler();
  private ConfirmDialog arbitrationDialog;
  private ConfirmDialog confirmDialog;
  private ConfirmDialog messageDialog;
  /**
   * Set in onResume and cleared in onPause; onMessage ignores type-33 arbitration results while it
   * is false.
   */
  private boolean resumed;
  /**
   * Only one timer runs at a time. Each start*Timer method cancels the previous timer first,
   * loadContract cancels it before re-rendering, and onDestroy cancels it.
   */
  private CountDownTimer countdownTimer;
  private LoadingDialog loadingDialog;
  private LoadingDialog waitDialog;
  private ConfirmDialog oweDialog;
  /**
   * Set by onMessage when an arbitration result arrives while appealPending is true;
   * logAppealFailure then skips the "fail" event.
   */
  private boolean appealResultReported;
  private DetailDialog payDialog;
  private WalletPasswordDialog transferDialog;
  /**
   * Keeps the most recent error-701 dialog so that onDestroy can dismiss it.
   */
  private ConfirmDialog activeDialog = null;
  private ConfirmDialog tipDialog;
  private LoginEntry loginEntry;
  private UserProfileManager accountManager;
  private MessageStore walletListener;
  /**
   * Refreshed at the start of every loadContract. updateAppealPanel reads coin precision from it,
   * and the DetailDialog builder in showPaymentDialog receives it.
   */
  private DonateConfig walletSession;
  /**
   * The last contract returned by loadContract. It stays null until a fetch succeeds, which is why
   * onClick, hideLoading and openWalletCheck check it before use.
   */
  private WalletContractEntry contractEntry;

  /**
   * Set only for the first party in INIT or OFFERED. startCountdown then writes a running timer
   * into countdownText instead of the delegate title and subtitle.
   */
  private boolean pendingFlag = false;
  /**
   * Set by setupEventListener only when both wallet flags are off. Together with
   * secondPartyPending, it decides in updateTransferButton whether the transfer button and prompt
   * appear.
   */
  private boolean transferEligible = false;
  /**
   * Set only for the second party in INIT or OFFERED.
   */
  private boolean secondPartyPending = false;
  /**
   * Set in INAPPEAL_MATCH. The secondary button then opens the contract's group conversation
   * instead of sending an action.
   */
  private boolean appealMatched = false;
  /**
   * Set in INAPPEAL_RESULT so that updateProgress drops the progress note even when the delegate
   * is enabled.
   */
  private boolean noAppealProgress = false;
  /**
   * While true, a tap on the primary button only shows a toast with remainingText. It is set in
   * FULFILLED and ACKEXPIRED, and resetStates does not clear it. Only the onFinish of
   * startPendingTimer or startAppealTimer sets it back to false.
   */
  private boolean releaseFlag = false; //显示appealAck的订单
  /**
   * Formatted remaining time, written on each tick by updateCountdownText or startAppealTimer and
   * inserted into the primary-button toast.
   */
  private String remainingText = "";

  /**
   * Set in INAPPEAL_COMPLETE and left untouched by resetStates. When a subtitle exists and the
   * delegate is enabled, startCountdown uses it to choose the release timer over the pending
   * timer.
   */
  private boolean appealCompleted = false;
  /**
   * 默认隐藏仲裁规则
   */
  private boolean ruleVisible;
  /**
   * Cleared on the first call to showOwePrompt, so the owe prompt appears at most once per
   * fragment instance, however many reloads follow.
   */
  private boolean firstOweFlag = true;
  /**
   * Set for the first party in INIT or OFFERED. onClick then swaps the primary confirm text for
   * the daily cancel-limit message.
   */
  private boolean pendingCancelFlag = false;
  /**
   * Copied from limitReached for the second party in INIT or OFFERED. While true, the secondary
   * button shows limitTipText instead of sending the action.
   */
  private boolean showLimitTip = false;
  /**
   * Worked out in loadContract from availableContract and availableCancelCnt before
   * updateContractEntry runs, so handleStatus reads the value for the same fetch.
   */
  private boolean limitReached = false;
  private String limitTipText = "";
  /**
   * The primary tap logs this event with cancelEventValue when that value is set, and otherwise
   * with eventParams when those are not null.
   */
  private String cancelEventName = ""; // 第一类cancel事件
  private String cancelEventValue = "" ; // 第二类cancel事件
  private HashMap<String, String> eventParams;

  /**
   * The secondary tap logs this event only when both the name and the value are non-empty.
   */
  private String actionEventName = ""; // 第一类事件
  private String actionEventValue = ""; // 第二类事件
  /**
   * True from showWaitDialog until the wait dialog is dismissed or its 5000 ms timeout runs;
   * logAppealFailure acts only while it holds.
   */
  private boolean appealPending;
  /**
   * Chooses which button receives the countdown text and the label restored when a timer finishes.
   * updateActionButtons sets it true for a shown title and false for a shown detail, so the detail
   * button wins when both are shown. With neither shown, the previous value stays.
   */
  private boolean primaryActionShown; // 显示primary Action

  private String peerId = "";
  /**
   * dispatchByParty and handleStatus compare this against the two literal party strings. Any other
   * value renders no contract view at all.
   */
  private String partyType = "contract.first.party";
  /**
   * Created on first use in showTransferDialog and kept afterwards, so every password attempt and
   * retry sends the same request number.
   */
  private String transferRequestNo = null;
  /**
   * 合约token
   */
  private String contractToken = "";
  /**
   * Created in onCreate and released in onDestroy. execute runs a callback off the main thread,
   * while post and postDelayed run Runnables on it.
   */
  TaskRunner taskRunner = null;
  /**
   * The time of the last accepted tap, read and written only by isDoubleClick.
   */
  private long lastClickTime = 0L;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Each argument is optional. A missing party type falls back to the first party, and a missing
    // token to an empty string that is still sent to contractDetails.
    super.onCreate(savedInstanceState);
    taskRunner = new TaskRunner(this);
    Bundle arguments = getArguments();
    if (arguments != null) {
      if (arguments.containsKey("extra.peer.id")) {
        this.peerId = arguments.getString("extra.peer.id");
      }
      this.partyType = arguments.getString("extra.party.type", "contract.first.party");
      this.contractToken = arguments.getString("extra_token", "");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The order below matters: bindViews must run before setupEventListener, bindClickEvents and
    // applyStates, because all three touch bound views, and applyStates starts the first fetch.
    this.rootView = inflater.inflate(R.layout.e3, container, false);

    setTitleBarColor(R.color.a3);
    YCTitleBar action = (YCTitleBar) rootView.findViewById(R.id.a8h);
    action.setTitle(getString(R.string.z9));
    action.setPositiveIcon(R.drawable.aiw);
    action.setNavigationIcon(R.drawable.ao3);

    // The navigation icon closes the page through hideLoading, which also hands back the
    // contract's token and states as the activity result.
    action.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideLoading();
      }
    });
    setupMenu(action);
    // bind views
    bindViews(rootView);
    setupEventListener();

    bindClickEvents();

    // state machine
    applyStates();
    return this.rootView;
  }

  private void setupEventListener() {
    // Reads both wallet flags off the main thread. If either flag is set, it posts a hide of the
    // transfer button and prompt; a null wallet manager returns early and leaves transferEligible
    // false.
    taskRunner.execute(new TaskCallback() {
      @Override
      public void execute() {
        WalletManager walletManager = UserDataManager.getWalletManager();
        if (walletManager == null) {
          return;
        }
        boolean contractFirstEnter = walletManager.isContractFirstEnter();
        boolean contractNoAgreement = walletManager.isContractShowAgreement();
        if (!contractFirstEnter && !contractNoAgreement) {
          transferEligible = true;
        } else {
          taskRunner.post(new Runnable() {
            public void run() {
              transferButton.setVisibility(View.GONE);
              secondaryPromptText.setVisibility(View.GONE);
            }
          });
        }
      }
    });

  }

  /**
   * Only the expand and transfer buttons are wired here, because bindViews already set listeners
   * on the two action buttons and the pay panel.
   */
  private void bindClickEvents()  {
    expandButton.setOnClickListener(this);
    transferButton.setOnClickListener(this);

    // Registers this fragment for onMessage callbacks; onDestroy removes it through
    // removeReceiptListener.
    walletListener = UserDataManager.getChatManager();
    if (walletListener != null) {
      walletListener.addReceiptFlag(this, 1);
    }
  }

  // state machine
  private void applyStates() {
    // The labels must be set before loadContract, whose later render calls setCurState on this
    // progress bar.
    statusProgress.setStates(stateLabels);
    statusProgress.setStatesComplete(completedStateLabels);

    loadContract(contractToken);
  }

  // bind views
  private void bindViews(View base) {
    // The stub holds the peer info panel, which toggleInfoPanel inflates lazily, so the peer views
    // stay null until then.
    infoStub = (ViewStub) base.findViewById(R.id.av9);

    statusText = (FlexTextView) base.findViewById(R.id.zm);
    statusProgress = (StateProgressBar) base.findViewById(R.id.ae_);
    expandButton = (TextView) base.findViewById(R.id.aqq);
    ownerNameText = (TextView) base.findViewById(R.id.and);
    counterpartNameText = (TextView) base.findViewById(R.id.ane);
    countdownText = (TextView) base.findViewById(R.id.asj);
    deadlineText = (TextView) base.findViewById(R.id.aq7);
    amountText = (TextView) base.findViewById(R.id.aq1);
    actionBar = (LinearLayout) base.findViewById(R.id.a6r);
    counterpartText = (TextView) base.findViewById(R.id.aq2);
    detailDivider = base.findViewById(R.id.xq);
    detailText = (TextView) base.findViewById(R.id.aq3);

    appealDivider = base.findViewById(R.id.aur);
    pageAvatar = (ImageView) base.findViewById(R.id.a4e);
    pageNameText = (TextView) base.findViewById(R.id.atb);
    appealPanel = (LinearLayout) base.findViewById(R.id.a7f);

    buttonBar = (LinearLayout) base.findViewById(R.id.a6k);
    leftButtonDivider = base.findViewById(R.id.auo);
    rightButtonDivider = base.findViewById(R.id.auu);
    primaryActionButton = (TextView) base.findViewById(R.id.arh);
    secondaryActionButton = (TextView) base.findViewById(R.id.ari);

    primaryActionButton.setOnClickListener(this);
    secondaryActionButton.setOnClickListener(this);

    // These lookups use the rootView field rather than base; they work because onCreateView passes
    // rootView as base.
    payPanel = (LinearLayout) rootView.findViewById(R.id.a6d);
    payDivider = rootView.findViewById(R.id.auq);
    payAmountText = (TextView) rootView.findViewById(R.id.apg);
    payHintText = (TextView) rootView.findViewById(R.id.apf);
    // The pay panel acts only when the loaded contract's fstate is INIT; onClick checks this.
    payPanel.setOnClickListener(this);

    ruleText = (TextView) rootView.findViewById(R.id.ape);
    // The rule text is two string resources joined together, and ruleVisible decides whether it is
    // shown.
    String rulePrefix = this.getString(R.string.uf);
    String ruleSuffix = this.getString(R.string.um);
    String ruleFull = rulePrefix.concat(ruleSuffix);
    // Only the appended second string is coloured. Example: with rulePrefix of length 10 and ruleSuffix of
    // length 4, the span covers [10,14).
    SpannableString spannableString = new SpannableString(ruleFull);
    spannableString.setSpan(new ForegroundColorSpan(getColorValue(R.color.f0)),
                            rulePrefix.length(),
                            ruleFull.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ruleText.setText(spannableString);

    transferButton = (TextView) base.findViewById(R.id.ap1);
    secondaryPromptText = (TextView) base.findViewById(R.id.ap2);
  }

  /**
   * The stub still has a parent only before its first inflate. The first show therefore inflates
   * it and binds the peer views, and later shows just make the panel visible again. Hiding acts
   * only after inflation, because contractInfoPanel is null before that. Both show paths reload
   * the peer info.
   */
  private void toggleInfoPanel(boolean showPanel) {
    if (showPanel) {
      if (infoStub.getParent() != null) {
        View peerInfoView = infoStub.inflate();
        contractInfoPanel = (LinearLayout) peerInfoView.findViewById(R.id.a7g);
        peerAvatar = (ImageView) peerInfoView.findViewById(R.id.a4f);
        peerNameText = (TextView) peerInfoView.findViewById(R.id.atc);
        peerDetailTextA = (TextView) peerInfoView.findViewById(R.id.atd);
        peerDetailTextB = (TextView) peerInfoView.findViewById(R.id.ase);
        peerDetailTextC = (TextView) peerInfoView.findViewById(R.id.ar2);

        loadPeerInfo();
      } else {
        contractInfoPanel.setVisibility(View.VISIBLE);
        loadPeerInfo();
      }
    } else {
      if (infoStub.getParent() == null) {
        contractInfoPanel.setVisibility(View.GONE);
      }
    }
  }

  private void loadPeerInfo() {
    // Runs off the main thread. It resolves the contact from the cache first and then from a full
    // lookup, and stops if neither finds one. It then posts the masked name and the avatar, and
    // finally asks the server for the peer's contract statistics.
    taskRunner.execute(new TaskCallback() {
      public void execute() {
      String hid = PhoneNumberHelper.formatHid(peerId);
      ContactManager contactManager = UserDataManager.getContactManager();
      if (contactManager == null) {
        return;
      }
      ContactEntry contact = contactManager.getContactDirect(hid);
      if (contact == null) {
        contact = contactManager.getContact(hid);
      }
      if (contact == null) {
        return;
      }
      final String name = ContactHelper.maskContactName(hid, contact);
      // An empty masked name leaves the previous text in place.
      if (!TextUtils.isEmpty(name)) {
        taskRunner.post(new Runnable() {
          public void run() {
            if (!ActivityState.isActivityAlive(activity)) {
              return;
            }
            peerNameText.setText(name);
          }
        });
      }

      // A cached rounded thumbnail is tried before generating one; with no bitmap at all, the post
      // falls back to a built-in drawable.
      Bitmap bitmap = contactManager.getCachedRadiusThumb(hid);
      if (bitmap == null) {
        bitmap = contactManager.getRadiusThumb(hid);
      }
      final Bitmap finalBitmap = bitmap;
        taskRunner.post(new Runnable() {
          public void run() {
            if(!ActivityState.isActivityAlive(activity)) {
              return;
            }
            if (finalBitmap != null) {
              peerAvatar.setImageBitmap(finalBitmap);
            } else {
              peerAvatar.setImageResource(R.drawable.av2);
            }
          }
      });

      // The statistics request needs a logged-in entry; without one the name and avatar still show
      // but the counters stay unchanged.
      UserProfileManager userProfileManager = UserDataManager.getAccountManager();
      LoginEntry loginEntry = userProfileManager.getLoginEntry();
      if (loginEntry == null || !loginEntry.isLoggedIn()) {
        FileLogger.info("le:" + loginEntry + " not valid, return");
        return;
      }

      try {
        final ContractInfoEntry contractInfo = WalletApi.requestContractProfile(loginEntry, contractToken, peerId);
        if (contractInfo == null) {
          return;
        }
          taskRunner.post(new Runnable() {
            public void run() {
              // Both counters are numbers shown as plain text by concatenating them with an empty
              // string.
              peerDetailTextB.setText(contractInfo.contractCount + "");
              peerDetailTextC.setText(contractInfo.lostArbitrationCount + "");
            }
          });
      } catch (ApiException e) {
        // Errors map to snackbars. A responseCode or statusNo of -1 gives one message, and 900 or
        // 901 show the label parsed from the error detail, only when it is non-empty. 606 and 801
        // have their own messages, and any other code gets a default one.
        if (e.responseCode == -1 || e.statusNo == -1) {
          SnackbarUtils.showSnackbar(rootView, R.string.aqz, -1);
        } else if (e.responseCode == 900 || e.responseCode == 901) {
          YeeWalletApi.PendingRecord pendingRecord = WalletManager.parseErrorDetail(e.getDetailMessage());
          if (!TextUtils.isEmpty(pendingRecord.label)) {
            SnackbarUtils.showSnackbar(rootView, pendingRecord.label, -1);
          }
        } else if (e.responseCode == 606) {
          SnackbarUtils.showSnackbar(rootView, R.string.amn, -1);
        } else if (e.responseCode == 801) {
          SnackbarUtils.showSnackbar(rootView, R.string.apn, -1);
        } else {
          SnackbarUtils.showSnackbar(rootView, R.string.b9s, -1);
        }
      }

    }
  });

  }


  private void loadPeerAvatar() {
    // Same contact lookup as loadPeerInfo, but it fills the appeal panel's name and avatar. When
    // no bitmap is found it returns early and leaves the current image, with no fallback drawable.
    taskRunner.execute(new TaskCallback() {
      public void execute() {
      String hid = PhoneNumberHelper.formatHid(peerId);
      ContactManager contactManager = UserDataManager.getContactManager();
      if (contactManager == null) {
        return;
      }

      ContactEntry contact = contactManager.getContactDirect(hid);
      if (contact == null) {
        contact = contactManager.getContact(hid);
      }
      if (contact == null) {
        return;
      }

      final String name = ContactHelper.maskContactName(hid, contact);
      if (!TextUtils.isEmpty(name)) {
        taskRunner.post(new Runnable() {
          public void run() {
            if (!ActivityState.isActivityAlive(activity)) {
              return;
            }
            pageNameText.setText(name);
          }
        });

      }

      Bitmap bitmap = contactManager.getCachedRadiusThumb(hid);
      if (bitmap == null) {
        bitmap = contactManager.getRadiusThumb(hid);
      }

      final Bitmap finalBitmap = bitmap;
      if (finalBitmap == null) {
        return;
      }

      taskRunner.post(new Runnable() {
        public void run() {
          if (!ActivityState.isActivityAlive(activity)) {
            return;
          }
          pageAvatar.setImageBitmap(finalBitmap);
        }
      });
    }
  });
  }

  @Override
  public void onResume() {
    super.onResume();
    this.resumed = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    this.resumed = false;
  }

  /**
   * Both party branches end in loadContractInfo. The second party first hides the action bar and
   * detail divider.
   */
  private void dispatchByParty(WalletContractEntry contract) {
    switch (this.partyType) {
      case "contract.first.party":
        showFirstPartyView(contract);
        break;
      case "contract.second.party":
        showSecondPartyView(contract);
        break;
    }
  }

  private void showSecondPartyView(WalletContractEntry contract) {
    actionBar.setVisibility(View.GONE);
    detailDivider.setVisibility(View.GONE);

    loadContractInfo(contract);
  }

  private void showFirstPartyView(WalletContractEntry contract) {
    loadContractInfo(contract);
  }

  private void loadContractInfo(final WalletContractEntry contract) {
    // The formatting is done off the main thread, and then one post refreshes the whole screen.
    // Inside the post, updateProgress and updateActionButtons must run before startCountdown,
    // because the timers read the button visibility and primaryActionShown that
    // updateActionButtons sets. Any exception in the post is swallowed, and logError records it
    // only in debug builds.
    this.taskRunner.execute(new TaskCallback() {
      public void execute() {
      UserProfileManager profileManager = UserDataManager.getAccountManager();
      if (profileManager == null) {
        return;
      }

      final LoginEntry entry = profileManager.getLoginEntry();
      if (entry == null || !entry.isLoggedIn()) {
        FileLogger.info("le:" + entry + " not valid, return");
        return;
      }

      WalletManager walletManager = UserDataManager.getWalletManager();
      if (walletManager == null) {
        return;
      }

      // leftMilSec feeds the auto-release timers and aLeftMilSec the appeal timers; startCountdown
      // picks between them.
      long autoReleaseMilSec = contract.leftMilSec;
      long appealMilSec = contract.aLeftMilSec;

      if (autoReleaseMilSec <= 0) { // 倒计时已结束时显示为0
        autoReleaseMilSec = 0;
      }
      if (appealMilSec <= 0) { // 倒计时已结束时显示为0
        appealMilSec = 0;
      }

      // With no known precision for the fee symbol, both the fee and the amount become empty
      // strings. Otherwise the fee text ends with a space and the fee symbol.
      Integer precision = walletManager.getCoinPrecision(contract.feeSymbol);
      final String feeStr = precision != null ? DecimalUtils.formatScaled(contract.fee, precision) + " " + contract.feeSymbol : "";
      final String amountStr = precision != null ? DecimalUtils.formatScaledDecimal(contract.amount, 8, precision) : "";
      // The creation time is formatted here, and the post below shows it in amountText.
      final String timeStr = DateTimeUtils.formatDateTime(contract.ctime);
      final String amount = amountStr;

      final long aLeftMilSec = appealMilSec;
      final long leftMilSec = autoReleaseMilSec;
      taskRunner.post(new Runnable() {
        public void run() {
          try {
            if (!isActivityAlive()) {
              return;
            }

            amountText.setText(timeStr);
            counterpartText.setText(feeStr);
            updateProgress();
            updateActionButtons();

            detailText.setText(contract.token);

            setTitleText(contract.message);

            updateBottomBar();
            updateTransferButton();

            // The owner line is the delegate's cancel text followed directly by the amount string,
            // with no separator.
            ownerNameText.setText(statusHelper.getCancelText(activity) + amount);
            counterpartNameText.setText(contract.symbol);
            startCountdown(aLeftMilSec, leftMilSec);
            // Runs last because it also refreshes the pay panel from the stored contractEntry
            // field rather than from this method's argument.
            updateRuleView();
          } catch (Exception e) {
            logError(e);
          }
        }
      });
    }
  });
  }

  private static void logError(Throwable t) {
    // Messages are written only when DebugFlags.enabled is on, prefixed with TAG without a
    // separator.
    if (DebugFlags.enabled) {
      FileLogger.info(TAG + t.getMessage());
    }
  }

  private void updateBottomBar() {
    // The delegate's isVisible decides whether the appeal panel shows. Each time it is shown,
    // loadPeerAvatar runs again to fill the peer name and picture.
    if (this.statusHelper.isVisible()) {
      appealPanel.setVisibility(View.VISIBLE);
      appealDivider.setVisibility(View.VISIBLE);
      loadPeerAvatar();
    } else {
      appealPanel.setVisibility(View.GONE);
      appealDivider.setVisibility(View.GONE);
    }
  }

  private void setTitleText(final String title) {
    // The text is first set collapsed. The check waits for a post because getLayout is only
    // available after the view has been laid out.
    statusText.setText(title);
    statusText.setFlexStatus(false);
    statusText.post(new Runnable() {
      public void run() {
      try {
        // Any ellipsis on the last allowed line means the text is cut, so the expand button
        // appears. Otherwise, or if the layout lookup throws, the text is marked expanded and the
        // button hidden.
        if (statusText.getLayout().getEllipsisCount(statusText.getMaxLines() - 1) > 0) {
          expandButton.setVisibility(View.VISIBLE);
        } else {
          statusText.setFlexStatus(true);
          expandButton.setVisibility(View.GONE);
        }
      } catch (Exception e) {
        statusText.setFlexStatus(true);
        expandButton.setVisibility(View.GONE);
      }
    }
  });
  }

  private void startCountdown(long aLeftMilSec, long leftMilSec) {
    // A pending first party gets a running timer in countdownText. Otherwise the delegate title
    // goes there and the subtitle decides the rest. Because every start*Timer cancels the previous
    // timer, only the last one started here keeps running. For example, with releaseFlag set and
    // the delegate enabled, the silent appeal timer is replaced at once by the release timer.
    deadlineText.setVisibility(View.GONE);
    if (pendingFlag) {
      if (statusHelper.isEnabled()) {
        updateTimerText(aLeftMilSec);
        startReleaseTimer(aLeftMilSec);
      } else {
        updateTimerText(leftMilSec);
        startReleaseTimer(leftMilSec);
      }
    } else {
      countdownText.setText(statusHelper.getTitle(activity));
      if (TextUtils.isEmpty(statusHelper.getSubtitle(activity))) {
        deadlineText.setVisibility(View.GONE);
        // The appeal timer fed with leftMilSec only updates remainingText for the primary-button
        // toast and clears releaseFlag when it ends.
        if (releaseFlag) {
          startAppealTimer(leftMilSec);
        }
        if (statusHelper.isEnabled()) {
          updateTimerText(aLeftMilSec);
          startReleaseTimer(aLeftMilSec);
        }
      } else {
        // With a subtitle, the text goes in deadlineText. The pending timer writes its countdown
        // into the action button, and the release timer is used instead only once the appeal is
        // completed.
        deadlineText.setVisibility(View.VISIBLE);
        deadlineText.setText(statusHelper.getSubtitle(activity));
        if (statusHelper.isEnabled()) {
          if (appealCompleted) {
            updateTimerText(aLeftMilSec);
            startReleaseTimer(aLeftMilSec);
          } else {
            updateCountdownText(aLeftMilSec);
            startPendingTimer(aLeftMilSec);
          }
        } else {
          updateCountdownText(leftMilSec);
          startPendingTimer(leftMilSec);
        }
      }
    }
  }


  private void updateRuleView() {
    // ruleVisible is set only by INAPPEAL_RESULT, and updateContractEntry clears it first for
    // every arbitration-mapped state.
    if (ruleVisible) {
      ruleText.setVisibility(View.VISIBLE);
    } else {
      ruleText.setVisibility(View.GONE);
    }

    updateAppealPanel(contractEntry);
  }

  private void updateTransferButton() {

    // Both flags must hold. Showing the pair also sets the wallet's show-agreement flag, and
    // setupEventListener reads that flag through isContractShowAgreement.
    if (transferEligible && secondPartyPending) {
      transferButton.setVisibility(View.VISIBLE);
      secondaryPromptText.setVisibility(View.VISIBLE);

      UserDataManager.getWalletManager().setContractShowAgreement(true);

    } else {
      transferButton.setVisibility(View.GONE);
      secondaryPromptText.setVisibility(View.GONE);
    }
  }

  private void updateProgress() {
    // The progress note appears only when the delegate is enabled and the state is not
    // INAPPEAL_RESULT. Its text is the resource wrapped in brackets, such as "(" + text + ")".
    statusProgress.setCurState(statusHelper.getLevel());
    if (statusHelper.isEnabled() && !noAppealProgress) {
      StringBuffer sb = new StringBuffer().append("(")
          .append(this.getString(R.string.uk))
          .append(")");
      statusProgress.setNote(statusHelper.getIconRes(), sb.toString());
    } else {
      statusProgress.clearNote();

    }
  }

  private void updateActionButtons() {

    // The delegate's title drives the primary button and its detail drives the secondary one; an
    // empty string hides that button.
    if (TextUtils.isEmpty(statusHelper.getTitle(activity))) {
      primaryActionButton.setVisibility(View.GONE);
    } else {
      primaryActionButton.setVisibility(View.VISIBLE);
      primaryActionShown = true;
      primaryActionButton.setText(statusHelper.getTitle(activity));
    }

    if (TextUtils.isEmpty(statusHelper.getDetail(activity))) {
      secondaryActionButton.setVisibility(View.GONE);
    } else {
      secondaryActionButton.setVisibility(View.VISIBLE);
      primaryActionShown = false;
      secondaryActionButton.setText(statusHelper.getDetail(activity));
    }

    // Weights keep a lone button centered. It gets weight 5 and each divider 1.5, so among these
    // four views it takes 5 of 8 units. With both buttons shown, they get weights 3 and 5 and the
    // dividers 0, giving 3/8 and 5/8.
    if (primaryActionButton.getVisibility() == View.VISIBLE &&
        secondaryActionButton.getVisibility() == View.GONE) {
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) primaryActionButton.getLayoutParams();
      layoutParams.weight = 5;
      layoutParams.gravity = Gravity.CENTER;
      primaryActionButton.setLayoutParams(layoutParams);
      setButtonsWeighted();

    } else if (primaryActionButton.getVisibility() == View.GONE &&
        secondaryActionButton.getVisibility() == View.VISIBLE) {

      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) secondaryActionButton.getLayoutParams();
      layoutParams.weight = 5;
      layoutParams.gravity = Gravity.CENTER;
      secondaryActionButton.setLayoutParams(layoutParams);
      setButtonsWeighted();

    } else if (primaryActionButton.getVisibility() == View.VISIBLE &&
               secondaryActionButton.getVisibility() == View.VISIBLE) {
      LinearLayout.LayoutParams layoutParams1 =
          (LinearLayout.LayoutParams) primaryActionButton.getLayoutParams();
      layoutParams1.weight = 3;
      layoutParams1.gravity = Gravity.NO_GRAVITY;
      primaryActionButton.setLayoutParams(layoutParams1);
      LinearLayout.LayoutParams layoutParams2 =
          (LinearLayout.LayoutParams) secondaryActionButton.getLayoutParams();
      layoutParams2.weight = 5;
      layoutParams2.gravity = Gravity.NO_GRAVITY;
      secondaryActionButton.setLayoutParams(layoutParams2);

      resetButtonsWeight();
    } else {
      resetButtonsWeight();
    }

    // The whole bar is hidden only when neither button is visible.
    if (secondaryActionButton.getVisibility() == View.GONE &&
        primaryActionButton.getVisibility() == View.GONE) {
      buttonBar.setVisibility(View.GONE);
    } else {
      buttonBar.setVisibility(View.VISIBLE);
    }
  }

  private void setButtonsWeighted() {

    LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) leftButtonDivider.getLayoutParams();
    layoutParams3.weight = 1.5F;
    leftButtonDivider.setLayoutParams(layoutParams3);
    LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) rightButtonDivider.getLayoutParams();
    layoutParams4.weight = 1.5F;
    rightButtonDivider.setLayoutParams(layoutParams4);
  }

  private void resetButtonsWeight() {
    // Zero divider weight lets the buttons' own weights share the row.
    LinearLayout.LayoutParams layoutParams3 =
        (LinearLayout.LayoutParams) leftButtonDivider.getLayoutParams();
    layoutParams3.weight = 0F;
    leftButtonDivider.setLayoutParams(layoutParams3);
    LinearLayout.LayoutParams layoutParams4 =
        (LinearLayout.LayoutParams) rightButtonDivider.getLayoutParams();
    layoutParams4.weight = 0F;
    rightButtonDivider.setLayoutParams(layoutParams4);
  }

  private void handleStatus(String state, WalletContractEntry contract) {
    // Picks the delegate and the analytics names for a display state and party type. For appeal
    // states it also looks at beforeAppealState and at whether peerId matches the accuser or the
    // winner. Flags set here rely on resetStates having cleared them beforehand. Unlisted states
    // change nothing.
    switch (state) {
      case "FULFILLED":
      case "ACKEXPIRED":
        // The cancel event has no value, so the primary tap logs it with eventParams, marking the
        // party as A for the first party and B for the second.
        releaseFlag = true;
        ContractTransferTracker.logEvent("pg_release_show", "pg_release_show");
        if (partyType.equals("contract.first.party")) {
          cancelEventName = "btn_release_appeal_click";
          eventParams = new HashMap<>();
          eventParams.put("party", "A");

          actionEventName = "btn_release_release_click";
          actionEventValue = "btn_release_release_click";
          statusHelper.setDelegate(new AppealAcknowledgeNotedActionOption());
        } else {
          cancelEventName = "btn_release_appeal_click";
          eventParams = new HashMap<>();
          eventParams.put("party", "B");

          actionEventName = "btn_release_cancel_click";
          actionEventValue = "btn_release_cancel_click";
          statusHelper.setDelegate(new AppealCancelActionOption());
        }
        break;
      case "ESTABLISHED":
        ContractTransferTracker.logEvent("pg_pay_show", "pg_pay_show");
        // For the first party in ESTABLISHED, no cancel event is set, so the primary tap logs
        // nothing.
        if (partyType.equals("contract.first.party")) {
          actionEventName = "pg_pay_release_click";
          actionEventValue = "pg_pay_release_click";
          statusHelper.setDelegate(new AppealAcknowledgeActionOption());
        } else {
          cancelEventName = "pg_pay_cancelc_click";
          cancelEventValue = "pg_pay_cancelc_click";

          actionEventName = "pg_pay_paid_click";
          actionEventValue = "pg_pay_paid_click";

          statusHelper.setDelegate(new CancelFulfillActionOption());
        }
        break;
      case "INIT":
      case "OFFERED":
        ContractTransferTracker.logEvent("pg_contract_pending_show", "pg_contract_pending_show");
        if (partyType.equals("contract.first.party")) {
          pendingFlag = true;
          pendingCancelFlag = true;
          cancelEventName = "btn_pending_cancel_click";
          cancelEventValue = "btn_pending_cancel_click";
          statusHelper.setDelegate(new CancelOnlyActionOption());
        } else {
          cancelEventName = "btn_refuse_click";
          cancelEventValue = "btn_refuse_click";

          actionEventName = "btn_accept_click";
          actionEventValue = "btn_accept_click";

          secondPartyPending = true;
          // showLimitTip copies the limit that loadContract worked out for this fetch, so a second
          // party over the limit sees the tip instead of accepting.
          showLimitTip = limitReached;
          statusHelper.setDelegate(new DefaultOptionText());
        }
        break;
      case "DENIED":
      case "DENIED_REFUNDED":
        if (partyType.equals("contract.first.party")) {
          statusHelper.setDelegate(new DisabledSellConfig());
        } else {
          statusHelper.setDelegate(new DisabledPriorityZeroAltActionOption());
        }
        break;
      case "CANCELLED_REFUNDED":
      case "CANCELLED":
      case "EXPIRED_REFUNDED":
      case "EXPIRED":
        if (partyType.equals("contract.first.party")) {
          statusHelper.setDelegate(new DisabledBuyConfig());
        } else {
          statusHelper.setDelegate(new DisabledPriorityZeroActionOption());
        }
        break;
      case "ACKNOWLEDGED_TRANSFERRED":
      case "ACKNOWLEDGED":
        if (partyType.equals("contract.first.party")) {
          statusHelper.setDelegate(new DisabledActionOption());
        } else {
          statusHelper.setDelegate(new DisabledPriorityFourActionOption());
        }
        break;
      case "INAPPEAL_UNMATCH":
        reportAppealShow(contract);
        // The appeal states split on whether the contract was ESTABLISHED before the appeal, and
        // then on whether the peer filed it, giving four delegates.
        if (contract.beforeAppealState.equals("ESTABLISHED")) {
          if (peerId.equals(contract.accuserHid)) {
            statusHelper.setDelegate(new EnabledLevelTwoAltActionOption());
          } else {
            statusHelper.setDelegate(new ConfirmBuyAltConfig());
          }
        } else {
          if (peerId.equals(contract.accuserHid)) {
            statusHelper.setDelegate(new EnabledLevelThreeAltActionOption());
          } else {
            statusHelper.setDelegate(new DefaultActionOption());
          }
        }
        break;
      case "INAPPEAL_MATCH":
        appealMatched = true;
        reportAppealShow(contract);
        if (contract.beforeAppealState.equals("ESTABLISHED")) {
          if (peerId.equals(contract.accuserHid)) {
            statusHelper.setDelegate(new EnabledLevelTwoFooterActionOption());
          } else {
            statusHelper.setDelegate(new ReceiveBuyConfig());
          }
        } else {
          if (peerId.equals(contract.accuserHid)) {
            statusHelper.setDelegate(new EnabledLevelThreeFooterActionOption());
          } else {
            statusHelper.setDelegate(new ReceiveSellConfig());
          }
        }
        break;
      // The delegate depends on the pre-appeal state, whether the peer won, and which party is
      // viewing, giving eight combinations.
      case "INAPPEAL_COMPLETE":
        appealCompleted = true;
        reportAppealShow(contract);

        if (contract.beforeAppealState.equals("ESTABLISHED")) {
          if (peerId.equals(contract.winnerHid)) {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new ConfirmBuyConfig());
            } else {
              statusHelper.setDelegate(new EnabledLevelTwoActionOption());
            }
          } else {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new ConfirmBuyLostConfig());
            } else {
              statusHelper.setDelegate(new EnabledLevelTwoLostActionOption());
            }
          }
        } else {
          if (peerId.equals(contract.winnerHid)) {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new AckSellConfig());
            } else {
              statusHelper.setDelegate(new EnabledLevelThreeActionOption());
            }
          } else {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new ConfirmSellConfig());
            } else {
              statusHelper.setDelegate(new EnabledLevelThreeLostActionOption());
            }
          }
        }
        break;
      case "INAPPEAL_RESULT": // 自动仲裁结果
        // This comes after updateContractEntry has cleared ruleVisible, so for INAPPEAL_RESULT the
        // rule text ends up visible.
        ruleVisible = true;
        noAppealProgress = true; // 无仲裁进度
        if (contract.beforeAppealState.equals("ESTABLISHED")) {
          if (peerId.equals(contract.winnerHid)) {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new PendingBuyConfig());
            } else {
              statusHelper.setDelegate(new EnabledPriorityZeroActionOption());
            }
          } else {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new PendingSellConfig());
            } else {
              statusHelper.setDelegate(new EnabledPriorityFourActionOption());
            }
          }
        } else {
          if (peerId.equals(contract.winnerHid)) {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new PendingBuyAltConfig());
            } else {
              statusHelper.setDelegate(new EnabledPriorityZeroAltActionOption());
            }
          } else {
            if (partyType.equals("contract.first.party")) {
              statusHelper.setDelegate(new PendingSellAltConfig());
            } else {
              statusHelper.setDelegate(new EnabledPriorityFourAltActionOption());
            }
          }
        }
        break;
    }

  }

  private void reportAppealShow(WalletContractEntry contract) {
    // Logs which side is shown the appeal. It logs "A" when the peer is both sender and accuser,
    // or neither; it logs "B" when the peer is exactly one of the two. It logs nothing when the
    // contract or either id is missing.
    if (contract == null || TextUtils.isEmpty(contract.fromHid) || TextUtils.isEmpty(contract.accuserHid)) {
      return; // 数据缺失，不报点
    }

    if (peerId.equals(contract.fromHid)) {
      if (peerId.equals(contract.accuserHid)) {
        HashMap<String, String> params = new HashMap<>();
        params.put("party", "A");
        ContractTransferTracker.logEventWithParams("btn_appeal_show", params);
      } else {
        HashMap<String, String> params = new HashMap<>();
        params.put("party", "B");
        ContractTransferTracker.logEventWithParams("btn_appeal_show", params);
      }
    } else {
      if (peerId.equals(contract.accuserHid)) {
        HashMap<String, String> params = new HashMap<>();
        params.put("party", "B");
        ContractTransferTracker.logEventWithParams("btn_appeal_show", params);
      } else {
        HashMap<String, String> params = new HashMap<>();
        params.put("party", "A");
        ContractTransferTracker.logEventWithParams("btn_appeal_show", params);
      }
    }
  }

  private void updateSecondaryView(String state) {
    // Uses the raw contract state, not the mapped display state, so the peer panel shows only for
    // OFFERED and INIT.
    switch (state) {
      case "OFFERED":
      case "INIT":
        toggleInfoPanel(true);
        break;
      default:
        toggleInfoPanel(false);
        break;

    }
  }


  private void loadContractByToken(final String token) {
    // Sends the action string to the server together with the contract token, and renders the
    // contract the server returns. Both the server call and the rendering run off the main thread.
    // The finally block hides the loading dialog on the main thread, whether the call succeeded,
    // returned null or threw ApiException.
    showLoading();
    taskRunner.execute(new TaskCallback() {
      @Override
      @SuppressLint("StringFormatInvalid")
      public void execute() {
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
          return;
        }

        LoginEntry loginEntry = accountManager.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          FileLogger.info("le:" + loginEntry + " not valid, return");
          return;
        }

        try {
          WalletContractEntry contractEntry = WalletApi.handleContract(loginEntry, contractToken, token);
          if (contractEntry == null) {
            return;
          }

          updateContractEntry(contractEntry);

        } catch (ApiException e) {
          if (e.responseCode == -1 || e.statusNo == -1) {
            SnackbarUtils.showSnackbar(rootView, R.string.aqz, -1);
          } else if (e.responseCode == 900 || e.responseCode == 901) {
            YeeWalletApi.PendingRecord pendingRecord = WalletManager.parseErrorDetail(e.getDetailMessage());
            if (!TextUtils.isEmpty(pendingRecord.label)) {
              SnackbarUtils.showSnackbar(rootView, pendingRecord.label, -1);
            }
          } else if (e.responseCode == 606) {
            SnackbarUtils.showSnackbar(rootView, R.string.amn, -1);
          } else if (e.responseCode == 801) {
            SnackbarUtils.showSnackbar(rootView, R.string.apn, -1);
          } else if (e.responseCode == 700) {
            SnackbarUtils.showSnackbar(rootView, R.string.xc, -1);
          } else if (e.responseCode == 701) {
            // A 701 error shows a dialog that a touch outside cannot cancel; its button closes the
            // page through presentDefault. The dialog is stored so that onDestroy can dismiss it.
            taskRunner.post(new Runnable() {
              public void run() {
                if (!isActivityAlive()) {
                  return;
                }

                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(R.string.aur);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    presentDefault();
                  }
                });
                activeDialog = dialog;

                dialog.show();

              }
            });

          } else if (e.responseCode == 702) {
            SnackbarUtils.showSnackbar(rootView, R.string.xd, -1);
          } else if (e.responseCode == 704) {
            SnackbarUtils.showSnackbar(rootView, R.string.xb, -1);
          } else if (e.responseCode == 708) {
            // For 708, the detail JSON's responseHeader.msg goes into a formatted message dialog.
            // Bad JSON falls back to the default snackbar, and a null detail shows nothing.
            String detail = e.getDetailMessage();
            if (detail != null) {
              try {
                JSONObject jsonObject = new JSONObject(detail);
                JSONObject responseHeader = jsonObject.optJSONObject("responseHeader");
                String msg = responseHeader.optString("msg");
                final String finalMsg = getString(R.string.xa, msg);
                final String okText = getString(R.string.wz);
                taskRunner.post(new Runnable() {
                  public void run() {
                    showMessageDialog(finalMsg, okText);
                  }
                });
              } catch (JSONException e1) {
                SnackbarUtils.showSnackbar(rootView, R.string.b9s, -1);
              }
            }

          } else if (e.responseCode == 709) {
            SnackbarUtils.showSnackbar(rootView, R.string.x_, -1);
          } else if (e.responseCode == 710) {
            SnackbarUtils.showSnackbar(rootView, R.string.xg, -1);
          } else if (e.responseCode == 712) {
            SnackbarUtils.showSnackbar(rootView, R.string.x8, -1);
          } else {
            SnackbarUtils.showSnackbar(rootView, R.string.b9s, -1);
          }
        } finally {
          taskRunner.post(new Runnable() {
            public void run() {
              DialogUtils.dismissDialog(loadingDialog);
            }
          });

        }
      }
    });
  }

  private void loadContract(final String token) {
    // The main fetch used on open, after an appeal, after a payment and on matching messages. It
    // refreshes walletSession, stores the result in contractEntry, cancels the running timer so
    // the new render can start its own, and works out the contract limit before handing off to
    // updateContractEntry.
    showLoading();
    taskRunner.execute(new TaskCallback() {
      @Override
      @SuppressLint("StringFormatInvalid")
      public void execute() {
        walletSession = UserDataManager.getWalletManager();

        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
          // Without a logged-in account it returns before the try block, so it hides the loading
          // dialog itself here.
          postDismissLoading();
          return;
        }

        LoginEntry loginEntry = accountManager.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          FileLogger.info("le:" + loginEntry + " not valid, return");
          postDismissLoading();
          return;
        }
        try {
          WalletContractEntry contractEntry = WalletApi.contractDetails(loginEntry, token);
          if (contractEntry == null) {
            // A null entry leaves the screen as it was, and the finally block still hides the
            // loading dialog.
            return;
          }

          // 保存全局合约对象
          ContractHandlerFragment.this.contractEntry = contractEntry;

          if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
          }

          // The concurrent-contract limit is checked before the daily cancel limit. For example,
          // an availableContract of 0 with a maxPending of 3 gives a tip formatted with "3" even
          // if cancels remain.
          if (contractEntry.availableContract <= 0) {
            limitReached = true;
            limitTipText = getString(R.string.xa, contractEntry.maxPending + ""); // 超过同时进行的合约数量
          } else if (contractEntry.availableCancelCnt <= 0) {
            limitReached = true;
            limitTipText = getString(R.string.x8);
          } else {
            limitReached = false;
          }

          updateContractEntry(contractEntry);

        } catch (ApiException e) {
          if (e.responseCode == -1 || e.statusNo == -1) {
            SnackbarUtils.showSnackbar(rootView, R.string.aqz, -1);
          } else if (e.responseCode == 900 || e.responseCode == 901) {
            YeeWalletApi.PendingRecord pendingRecord = WalletManager.parseErrorDetail(e.getDetailMessage());
            if (!TextUtils.isEmpty(pendingRecord.label)) {
              SnackbarUtils.showSnackbar(rootView, pendingRecord.label, -1);
            }
          } else if (e.responseCode == 606) {
            SnackbarUtils.showSnackbar(rootView, R.string.amn, -1);
          } else if (e.responseCode == 801) {
            SnackbarUtils.showSnackbar(rootView, R.string.apn, -1);
          } else if (e.responseCode == 700) {
            SnackbarUtils.showSnackbar(rootView, R.string.xc, -1);
          } else if (e.responseCode == 701) {
            taskRunner.post(new Runnable() {
              public void run() {
                if (!isActivityAlive()) {
                  return;
                }

                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(R.string.aur);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    presentDefault();
                  }
                });
                activeDialog = dialog;

                dialog.show();
              }

            });

          } else if (e.responseCode == 702) {
            SnackbarUtils.showSnackbar(rootView, R.string.xd, -1);
          } else if (e.responseCode == 704) {
            SnackbarUtils.showSnackbar(rootView, R.string.xb, -1);
          } else if (e.responseCode == 708) {
            String detail = e.getDetailMessage();
            if (detail != null) {
              try {
                JSONObject jsonObject = new JSONObject(detail);
                JSONObject responseHeader = jsonObject.optJSONObject("responseHeader");
                String msg = responseHeader.optString("msg");
                String finalMsg = getString(R.string.xa, msg);
                String okText = getString(R.string.wz);
                // Unlike the 708 branch of loadContractByToken, this one calls showMessageDialog
                // inline instead of posting it.
                showMessageDialog(finalMsg, okText);
              } catch (JSONException e1) {
                SnackbarUtils.showSnackbar(rootView, R.string.b9s, -1);
              }
            }
          } else if (e.responseCode == 709) {
            SnackbarUtils.showSnackbar(rootView, R.string.x_, -1);
          } else if (e.responseCode == 710) {
            SnackbarUtils.showSnackbar(rootView, R.string.xg, -1);
          } else {
            SnackbarUtils.showSnackbar(rootView, R.string.b9s, -1);
          }
        } finally {
          taskRunner.post(new Runnable() {
            public void run() {
              DialogUtils.dismissDialog(loadingDialog);
            }
          });
        }
      }
    });
  }

  private void updateContractEntry(final WalletContractEntry contractEntry) {
    // Runs on the calling thread, which for loadContract is the background task. Flags and the
    // delegate are therefore settled before the posted UI refresh reads them.
    resetStates();

    // state
    final String state = contractEntry.state;
    String astate = contractEntry.astate;
    // With no arbitration state, the contract state is used directly. Otherwise astate maps to an
    // INAPPEAL_* display state, and unmapped values such as MANUAL_EXECUTED fall back to the
    // contract state.
    if (TextUtils.isEmpty(astate)) {
      handleStatus(state, contractEntry);
    } else {
      // 仲裁状态映射为显示状态
      String s;
      switch (astate) {
        case "INIT":
          s = "INAPPEAL_UNMATCH";
          break;
        case "ARBITERREADY":
          s = "INAPPEAL_MATCH";
          break;
        case "EXECUTED":
        case "DECIDED":
          s = "INAPPEAL_COMPLETE";
          break;
        case "AUTO_EXECUTED":
          s = "INAPPEAL_RESULT";
          break;
        default:
          s = state;
          break;
      }
      ruleVisible = false;
      handleStatus(s, contractEntry);
    }

    taskRunner.post(new Runnable() {
      @Override
      public void run() {
        if (!isActivityAlive()) {
          return;
        }
        // The peer panel uses the raw state, while dispatchByParty renders the entry through the
        // delegate chosen above.
        updateSecondaryView(state);
        dispatchByParty(contractEntry);
      }
    });
  }

  private void updateAppealPanel(WalletContractEntry contractEntry) {
    // The pay panel shows while the contract is INAPPEAL or ARBITRATIONCOMPLETE, or when astate is
    // MANUAL_EXECUTED. The amount is set only when the fee symbol and its precision are known, and
    // is otherwise left as it was.
    if (contractEntry == null) {
      return;
    }

    if (contractEntry.state.equals("INAPPEAL")
        || contractEntry.state.equals("ARBITRATIONCOMPLETE")
        || "MANUAL_EXECUTED".equals(contractEntry.astate)) {
      payPanel.setVisibility(View.VISIBLE);
      payDivider.setVisibility(View.VISIBLE);

      String amountStr = "";
      if (!TextUtils.isEmpty(contractEntry.fsymbol) && walletSession != null) {
        Integer precision = walletSession.getCoinPrecision(contractEntry.fsymbol);
        if (precision != null) {
          amountStr = DecimalUtils.scaleDown(contractEntry.famount, precision).toPlainString();
          payAmountText.setText(amountStr.concat(" ").concat(contractEntry.fsymbol));
        }
      }
      String hint = "(".concat(getString(R.string.we)).concat(")");
      payHintText.setText(hint);

      // The hint and the owe prompt need an INIT fstate and a non-empty peerId. The prompt's first
      // argument is true when the peer is not the accuser, and showOwePrompt shows it at most
      // once.
      if (!isInitState(contractEntry.fstate) || TextUtils.isEmpty(peerId)) {
        payHintText.setVisibility(View.GONE);
      } else {
        payHintText.setVisibility(View.VISIBLE);
        showOwePrompt(!peerId.equals(contractEntry.accuserHid),
                      amountStr.concat(" ").concat(contractEntry.fsymbol));
      }

    } else {
      payPanel.setVisibility(View.GONE);
      payDivider.setVisibility(View.GONE);
    }
  }

  private boolean isInitState(String state) {
    // A null state is not INIT, because the literal is on the left of equals.
    if ("INIT".equals(state)) {
      return true;
    }
    return false;
  }

  private void postDismissLoading() {
    taskRunner.post(new Runnable() {
      public void run() {
        DialogUtils.dismissDialog(loadingDialog);
      }
    });
  }

  private void showLoading() {
    // Posted to the main thread, and skipped if the fragment is no longer alive. The dialog is
    // created once with an empty message and reused. showProgress shares the same field, so the
    // message depends on which method created the dialog first.
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (!ActivityState.isFragmentAlive(ContractHandlerFragment.this)) {
          return;
        }
        if (loadingDialog == null) {
          loadingDialog = DialogUtil.createProgressDialog(getActivity(), "");
        }
        if (!loadingDialog.isShowing()) {
          loadingDialog.show();
        }
      }
    });
  }

  private void showWaitDialog() {
    // Shows the wait dialog after an appeal submission and marks appealPending. After 5000 ms it
    // dismisses the dialog, logs failure unless a result was reported, and clears the flag. For
    // example, if onMessage dismisses the dialog at 3 s, the dismiss listener clears
    // appealPending, so the 5 s callback's logAppealFailure returns early.
    if (waitDialog == null) {
      waitDialog = DialogUtil.createProgressDialog(getActivity(), getString(R.string.vb));
      waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          logAppealFailure();
        }
      });
    }

    waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        appealPending = false;
      }
    });

    if (!waitDialog.isShowing()) {
      waitDialog.show();
    }

    appealPending = true;
    taskRunner.postDelayed(new Runnable() {
      @Override
      public void run() {
        DialogUtils.dismissDialog(waitDialog);
        logAppealFailure();
        appealPending = false;
      }
    }, 5000);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 16 is the one openWalletCheck uses for the appeal page; a successful return
    // starts the wait dialog and reloads the contract.
    if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
      SnackbarUtils.showSnackbar(activity, R.string.u1, -1);

      showWaitDialog();
      loadContract(contractToken);
    }
  }

  @Override
  public void onMessage(int code, int subCode, String desc, final MessageEntry message) {
    // Type 9 messages reload the contract when they concern this token or its related token and
    // are contract or arbitration updates. Type 33 messages are arbitration results for this
    // contract, handled only while the page is resumed.
    if (message == null) {
      return;
    }

    if (9 == message.type) {
      if (message.groupEvent != null &&
          (contractToken.equals(message.groupEvent.contractToken)
              || contractToken.equals(message.groupEvent.relatedToken))) {
        boolean needUpdate = "updateContract".equals(
            message.groupEvent.action) || "updateArbitration".equals(
            message.groupEvent.eventType);
        // An empty contractToken never reloads, even on a matching event.
        if (!TextUtils.isEmpty(contractToken) && needUpdate) {
          loadContract(contractToken);
        }
      }
    } else if (33 == message.type) {
      if (!resumed) {
        return;
      }

      if (message.arbitrate == null || !contractToken.equals(message.arbitrate.contractToken)) {
        return; // 非当前合约仲裁结果
      }

      // The wait and owe dialogs are closed before the reload so that the fresh render is not
      // hidden behind them.
      DialogUtils.dismissDialog(waitDialog);
      DialogUtils.dismissDialog(oweDialog);

      loadContract(contractToken);
      if (appealPending) {
        appealResultReported = true;
        ContractTransferTracker.logEvent("pg_appeal_match_res", "success");
      }

      // One second later it shows the result alert, unless one is already showing. Its button
      // opens a conversation with the message sender.
      taskRunner.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isActivityAlive()) {
            return;
          }
          if (arbitrationDialog == null || !arbitrationDialog.isShowing()) {
            arbitrationDialog = DialogFactory.showAlert(activity, getString(R.string.va), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                openConversation(message.senderId);
              }
            });
          }
        }
      }, 1000);
    }
  }

  private void openConversation(String senderId) {
    // An empty sender id does nothing. Otherwise the conversation opens without the keyboard, and
    // this page closes.
    if (!TextUtils.isEmpty(senderId)) {
      Bundle params = new Bundle();
      params.putBoolean("extra_action_show_keyboard", false);
      ConversationActivity.openConversationWithBundle(activity, senderId, params);
      presentDefault();
    }
  }

  private void openPayment() {

    // Payment goes ahead only when the wallet unlocks and the fragment is still alive when the
    // callback fires.
    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
      @Override
      public void onUnlocked(boolean unlocked) {
        if (!ActivityState.isFragmentAlive(ContractHandlerFragment.this)) {
          return;
        }
        if (unlocked) {
          showPaymentDialog(contractEntry);
        }
      }
    });
  }

  private void showPaymentDialog(WalletContractEntry contractEntry) {
    // Shows the amount and symbol still owed from the stored contract. Its confirm button leads to
    // the password dialog.
    DetailDialog.Builder builder = new DetailDialog.Builder(activity, walletSession);
    builder.setPrice(contractEntry.famount, contractEntry.fsymbol);
    builder.setFooter(getString(R.string.atu));
    builder.setCaption(getString(R.string.ud), R.drawable.aif);
    builder.setConfirmListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTransferDialog();
      }
    });
    payDialog = builder.build();
    payDialog.show();
  }

  private void showTransferDialog() {
    // The request number is created once and reused, so a retry after a failed password is sent
    // under the same number.
    if (TextUtils.isEmpty(transferRequestNo)) {
      transferRequestNo = UUID.randomUUID().toString();
    }

    // Any earlier pay or password dialog is closed before a new password dialog is built.
    DialogUtils.dismissDialog(payDialog);
    DialogUtils.dismissDialog(transferDialog);

    transferDialog = new WalletPasswordDialog(activity);
    transferDialog.setAuthHandler(taskRunner);

    transferDialog.setTextListener(new WalletPasswordDialog.TextListener() {
      @Override
      public void onText(String requestNo) {
        // Offline input is cleared and reported inside the dialog without any request being sent.
        if (!NetworkMonitor.isConnected()) {
          transferDialog.resetInput();
          SnackbarUtils.showSnackbar(transferDialog.findViewById(R.id.ag9),
                  getString(R.string.aqz),
                  -1);
          return;
        }

        submitTransfer(transferRequestNo, requestNo, contractEntry.ftoken);
        DialogUtils.dismissDialog(payDialog);
      }
    });
    transferDialog.show();
  }

  private void submitTransfer(final String requestNo, final String text, final String ftoken) {
    // Pays the owed amount with the entered password text and the contract's ftoken, off the main
    // thread. It caches the account manager and login entry in fields. On success it reloads the
    // contract and closes the dialog. On failure it reports the error inside the password dialog
    // and resets its input.
    showProgress();

    taskRunner.execute(new TaskCallback() {
      @Override
      @SuppressLint("StringFormatInvalid")
      public void execute() {
        if (accountManager == null) {
          accountManager = UserDataManager.getAccountManager();
        }

        if (accountManager != null) {
          loginEntry = accountManager.getLoginEntry();
        }

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          return;
        }

        try {
          Boolean result = WalletApi.payByDefendant(loginEntry, requestNo, text, ftoken);
          final View v = transferDialog.findViewById(R.id.ag9);
          // The loading dialog is dismissed before the result is checked, so both outcomes hide
          // it.
          DialogUtils.dismissDialog(loadingDialog);

          if (result != null && result) {
            taskRunner.post(new Runnable() {
              public void run() {
                if (!isActivityAlive()) {
                  return;
                }
                loadContract(contractToken);
                transferDialog.resetInput();
                DialogUtils.dismissDialog(transferDialog);
                SnackbarUtils.showSnackbar(activity, R.string.yf, -1);
              }
            });
          } else {
            SnackbarUtils.showSnackbar(v, R.string.ye, -1);
            if (transferDialog != null) {
              transferDialog.resetInput();
            }
          }
        } catch (final ApiException e) {
          if (e.responseCode == -1 || e.statusNo == -1) {
            SnackbarUtils.showSnackbar(
                    transferDialog.getKeyboardView(), R.string.aqz, -1);
          } else if (e.responseCode == 900 || e.responseCode == 901) {
            YeeWalletApi.PendingRecord pendingRecord =
                    WalletManager.parseErrorDetail(e.getDetailMessage());
            if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label)) {
              SnackbarUtils.showSnackbar(
                      transferDialog.getKeyboardView(), pendingRecord.label, -1);
            }
          } else if (e.responseCode == 621 ||
                  e.responseCode == 622 ||
                  e.responseCode == 602) {
            // For 621, 622 and 602, the error detail is parsed into a VerifyResult and handed to
            // the password dialog. JSON errors here are ignored.
            String response = e.getDetailMessage();
            try {
              JSONObject jsonObject = new JSONObject(response);
              if (jsonObject != null) {
                final VerifyResult verifyResult = VerifyResult.fromJson(jsonObject, false);
                if (verifyResult != null) {
                  taskRunner.post(new Runnable() {
                    public void run() {
                      if (!isActivityAlive()) {
                        return;
                      }
                      transferDialog.setWalletInfo(verifyResult);
                    }
                  });
                }
              }
            } catch (JSONException jsonException) {
            }
          } else if (e.responseCode == 709) {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.x_,
                    -1);
          } else if (e.responseCode == 710) {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.xg,
                    -1);
          } else if (e.responseCode == 700) {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.xc,
                    -1);
          } else if (e.responseCode == 701) {
            taskRunner.post(new Runnable() {
              public void run() {
                if (!isActivityAlive()) {
                  return;
                }

                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(R.string.aur);
                dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    presentDefault();
                  }
                });
                activeDialog = dialog;

                dialog.show();
              }
            });

          } else if (e.responseCode == 702) {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.xd,
                    -1);
          } else if (e.responseCode == 704) {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.xb,
                    -1);
          } else if (e.responseCode == 708) {
            String detail = e.getDetailMessage();
            if (detail != null) {
              try {
                JSONObject jsonObject = new JSONObject(detail);
                JSONObject responseHeader = jsonObject.optJSONObject("responseHeader");
                String msg = responseHeader.optString("msg");
                final String finalMsg = getString(R.string.xa, msg);
                final String okText = getString(R.string.wz);
                taskRunner.post(new Runnable() {
                  public void run() {
                    showMessageDialog(finalMsg, okText);
                  }
                });
              } catch (JSONException e2) {
                SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.b9s,
                    -1);
              }
            }
          } else {
            SnackbarUtils.showSnackbar(transferDialog.getKeyboardView(),
                    R.string.b9s,
                    -1);
          }
          // After any ApiException, the loading dialog is hidden and the password input is cleared
          // if the dialog is still showing.
          DialogUtils.dismissDialog(loadingDialog);
          taskRunner.post(new Runnable() {
            public void run() {
              if (!isActivityAlive()) {
                return;
              }
              if (transferDialog != null && transferDialog.isShowing()) {
                transferDialog.resetInput();
              }
            }
          });
        }
      }
    });
  }

  public void showProgress() {
    // Unlike showLoading this is not posted, so it must be called on the main thread, as
    // submitTransfer's caller is.
    if (loadingDialog == null) {
      loadingDialog = DialogUtil.createProgressDialog(activity, getString(R.string.vs));
    }
    if (!loadingDialog.isShowing()) {
      loadingDialog.show();
    }
  }

  private void showOwePrompt(boolean firstParty , String amountText) {
    // The title depends on firstParty. The message inserts the amount text, which can be just " "
    // plus the symbol when precision was unknown. Showing the prompt is logged as an event, and
    // the pay choice leads to openPayment.
    if (!firstOweFlag) {
      return;
    }
    firstOweFlag = false;

    String title = firstParty ?activity.getString(R.string.wd) :
        activity.getString(R.string.wa);
    String message = activity.getString(R.string.wb, amountText);

    oweDialog = DialogFactory.showTitledDialog(
        activity,
        title,
        message,
        R.string.w_,
        R.string.w9,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openPayment();
            ContractTransferTracker.logEvent("btn_owe_pay", "contract");
          }
        },
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismissDialog(oweDialog);
            ContractTransferTracker.logEvent("btn_owe_no", "contract");
          }
        });
    ContractTransferTracker.logEvent("pg_owe_show", "contract");
  }

  @Override
  public void hideLoading() {
    // When a contract is loaded, its token, state and fstate are returned as RESULT_OK before the
    // page closes; without one, the page closes with no result.
    if (contractEntry != null) {
      Intent data = new Intent();
      data.putExtra("token", contractEntry.token);
      data.putExtra("state", contractEntry.state);
      data.putExtra("fstate", contractEntry.fstate);
      setResultWithIntent(Activity.RESULT_OK ,data);
    }
    presentDefault();
  }

  private void setupMenu(YCTitleBar titleBar) {
    // Existing items are cleared first, so calling it again does not duplicate the menu. Unknown
    // item ids return false so that other handlers can take them.
    Menu menu = titleBar.getMenu();
    if (menu != null && menu.size() > 0) {
      menu.clear();
    }
    titleBar.inflateMenu(R.menu.q);
    titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item != null) {
          switch (item.getItemId()) {
            case R.id.al:
              openWebHelp();
              break;
            case R.id.am: {
              Bundle params = new Bundle();
              // The records page opens with request code -1 and an empty bundle.
              DalvenoContainerActivity.presentFragmentForResult(getActivity(), ContractRecordFragment.class, params, -1);
              break;
            }
            default:
              return false;
          }
        }
        return true;
      }
    });
  }

  private void openWebHelp() {
    // Fetches the agreement URL and opens it through a UI route with the URL appended as is. Only
    // 900 and 901 errors show a message. The finally block hides the loading dialog, except when
    // the early login checks return.
    showLoading();
    taskRunner.execute(new TaskCallback() {
      @Override
      public void execute() {
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
          return;
        }

        LoginEntry loginEntry = accountManager.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          FileLogger.info("le:" + loginEntry + " not valid, return");
          return;
        }

        try {
          final String url = WalletApi.requestUserAgreement(loginEntry);
          taskRunner.post(new Runnable() {
            @Override
            public void run() {
              UiAction router = UiAction.parse("evbenex://ui/web".concat("?url=").concat(url));
              if (router != null) {
                router.dispatch(activity);
              }
            }
          });
        } catch (ApiException e) {
          if (e.responseCode == 900 || e.responseCode == 901) {
            YeeWalletApi.PendingRecord pendingRecord = WalletManager.parseErrorDetail(e.getDetailMessage());
            Activity hostActivity = getActivity();
            if (pendingRecord != null && !TextUtils.isEmpty(pendingRecord.label) && hostActivity != null) {
              SnackbarUtils.showSnackbar(hostActivity.findViewById(android.R.id.content), pendingRecord.label, -1);
            }
          }
        } finally {
          taskRunner.post(new Runnable() {
            @Override
            public void run() {
              DialogUtils.dismissDialog(loadingDialog);
            }
          });
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    // Every dialog is dismissed and nulled, the timer is stopped and the message listener is
    // removed. The task runner is released last, so background callbacks no longer post to a dead
    // view.
    super.onDestroy();
    DialogUtils.dismissDialog(loadingDialog);
    loadingDialog = null;
    DialogUtils.dismissDialog(waitDialog);
    waitDialog = null;

    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    DialogUtils.dismissDialog(arbitrationDialog);
    arbitrationDialog = null;
    DialogUtils.dismissDialog(confirmDialog);
    confirmDialog = null;
    DialogUtils.dismissDialog(messageDialog);
    messageDialog = null;

    if (walletListener != null) {
      walletListener.removeReceiptListener(this);
      walletListener = null;
    }

    DialogUtils.dismissDialog(payDialog);
    payDialog = null;
    DialogUtils.dismissDialog(transferDialog);
    transferDialog = null;
    DialogUtils.dismissDialog(loadingDialog);
    loadingDialog = null;
    DialogUtils.dismissDialog(oweDialog);
    oweDialog = null;
    DialogUtils.dismissDialog(activeDialog);
    activeDialog = null;
    DialogUtils.dismissDialog(tipDialog);
    tipDialog = null;

    if (taskRunner != null) {
      taskRunner.release();
    }
  }

  private void logAppealFailure() {
    // Logs the "fail" result only while an appeal is pending and no success was reported for it.
    if (!appealPending) {
      return;
    }

    if (!appealResultReported) {
      ContractTransferTracker.logEvent("pg_appeal_match_res", "fail");
    }
  }

  @Override
  public void onClick(View v) {
    // Every case except the expand toggle is guarded by isDoubleClick.
    switch (v.getId()) {
      case R.id.a6d:
        if (contractEntry == null) {
          return;
        }

        if(isDoubleClick()) {
          return;
        }

        if (isInitState(contractEntry.fstate)) {
          openPayment();
        }
        break;
      case R.id.ap1:
        if(isDoubleClick()) {
          return;
        }
        openWebHelp();
        break;
      case R.id.aqq:
        // Toggles between collapsed and expanded text and swaps the button label to match.
        if (statusText.getFlexStatus()) {
          statusText.setFlexStatus(false);
          expandButton.setText(R.string.y7);
        } else {
          statusText.setFlexStatus(true);
          expandButton.setText(R.string.y5);
        }
        break;
      case R.id.arh:
        if(isDoubleClick()) {
          return;
        }
        // The cancel event is logged with its value if set, and otherwise with eventParams.
        if (!TextUtils.isEmpty(cancelEventName)) {
          if (!TextUtils.isEmpty(cancelEventValue)) {
            ContractTransferTracker.logEvent(cancelEventName, cancelEventValue);
          } else if (eventParams != null) {
            ContractTransferTracker.logEventWithParams(cancelEventName, eventParams);
          }
        }
        // In the release states, the primary button only shows the remaining appeal time until a
        // timer clears releaseFlag.
        if (releaseFlag) {
          StyledToastUtils.showCenterToast(getString(R.string.yw, remainingText), Toast.LENGTH_SHORT);
          break;
        }
        String confirmText = statusHelper.getFooter(activity);

        String action = statusHelper.getTitle(activity);
        // A pending first-party cancel replaces the delegate footer with the daily cancel-limit
        // text, or with a fallback string when no contract is loaded.
        if (pendingCancelFlag) {
          if (contractEntry != null) {
            confirmText = getString(R.string.x7, contractEntry.maxCancelCntPerDay + "");
          } else {
            confirmText = getString(R.string.x9);
          }
        }

        // When the delegate title equals this resource, the button opens the appeal flow through
        // the wallet check instead of sending an action.
        if (getString(R.string.tp).equals(action)) {
          openWalletCheck();
          return;
        }

        // With no confirm text, the action is sent at once; otherwise the confirm dialog sends it.
        if (TextUtils.isEmpty(confirmText)) {
          loadContractByToken(statusHelper.getAction());
        } else {
          showConfirmDialog(confirmText, statusHelper.getAction(), statusHelper.getTitle(activity));

        }
        break;
      case R.id.ari:
        if(isDoubleClick()) {
          return;
        }
        // The secondary event is logged only when both its name and value are set.
        if (!TextUtils.isEmpty(actionEventName) && !TextUtils.isEmpty(actionEventValue)) {
          ContractTransferTracker.logEvent(actionEventName, actionEventValue);
        }
        if (appealMatched) {
          if (contractEntry != null) {
            openConversation(contractEntry.groupHid);
          }
          break;
        }
        // A second party over the contract limit gets the tip text, and no request is made.
        if (showLimitTip) {
          tipDialog = new ConfirmDialog(activity);
          tipDialog.setMessage(limitTipText);
          tipDialog.setPositiveButton(R.string.kt, null);
          tipDialog.show();
          break;
        }
        // The note decides whether the secondary action needs confirmation, and getTypeName
        // supplies the action string sent to the server.
        String underlineText = statusHelper.getNote(activity);
        if (TextUtils.isEmpty(underlineText)) {
          loadContractByToken(statusHelper.getTypeName());
        } else {
          showConfirmDialog(underlineText, statusHelper.getTypeName(), statusHelper.getDetail(activity));
        }
        break;
    }
  }



  private void openWalletCheck() {
    // After the wallet unlocks, it opens the appeal page for this contract with request code 16,
    // which onActivityResult handles.
    TransactionUiHelper.openWallet(activity, new TransactionUiHelper.WalletUnlockCallback() {
      @Override
      public void onUnlocked(boolean unlocked) {
        if (!ActivityState.isFragmentAlive(ContractHandlerFragment.this)) {
          return;
        }
        if (unlocked) {
          if (contractEntry == null) {
            return;
          }
          Bundle params = new Bundle();
          params.putString("EXTRA_CONTRACT_TOKEN", contractEntry.token);
          DalvenoContainerActivity.presentFragmentForResultWithAnim(
              activity, ContractAppealFragment.class, params, 16,
              1);
        }
      }
    });
  }

  private void showMessageDialog(String title, String okText) {
    // Skipped when the host activity is gone or finishing; the single button only dismisses the
    // dialog.
    if (this.activity == null || this.activity.isFinishing()) {
      return;
    }
    this.messageDialog = DialogFactory.showMessageDialog(this.activity, title, okText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
  }

  private void showConfirmDialog(String msg, final String type, final String label) {
    // The dialog's listener dismisses it and sends type through loadContractByToken; label is
    // passed as the dialog's second button text.
    if (activity == null) {
      return;
    }

    String ok = getString(R.string.wz);
    this.confirmDialog = DialogFactory.showTextAlert(this.activity, msg, ok, label, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        loadContractByToken(type);
      }
    });
  }

  protected boolean isDoubleClick() {
    // Rejects a tap within 500 ms of the last accepted one, and a rejected tap does not move the
    // window. For example, taps at 1000, 1300 and 1600 ms give accept, reject (300 ms), accept
    // (600 ms). The absolute difference also rejects taps when the clock moves back less than 500
    // ms.
    long now = System.currentTimeMillis();
    boolean overDT = Math.abs(now - this.lastClickTime) < 500;
    if (overDT) {
      return true;
    } else {
      this.lastClickTime = now;
      return false;
    }
  }

  private void startPendingTimer(long leftMilsec) {
    // Writes the countdown into the shown action button once a second. When it finishes,
    // deadlineText shows the delegate hint or is hidden, the plain button label comes back, and
    // releaseFlag is cleared.
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    countdownTimer = new CountDownTimer(leftMilsec, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        updateCountdownText(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        if (!isActivityAlive()) {
          return;
        }

        if (!TextUtils.isEmpty(statusHelper.getHint(activity))) {
          deadlineText.setText(statusHelper.getHint(activity));
        } else {
          deadlineText.setVisibility(View.GONE);
        }

        if (primaryActionShown) {
          primaryActionButton.setText(statusHelper.getTitle(activity));
        } else  {
          secondaryActionButton.setText(statusHelper.getDetail(activity));
        }

        if (releaseFlag) {
          releaseFlag = false;
        }
      }
    };

    countdownTimer.start();
  }

  private void startAppealTimer(long leftMilsec) {
    // Keeps only remainingText current for the primary-button toast and changes no views. When it
    // ends, it clears releaseFlag, so the primary button starts acting again.
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    countdownTimer = new CountDownTimer(leftMilsec, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        remainingText = TimeFormatter.formatSecondsDuration(millisUntilFinished / 1000);
      }

      @Override
      public void onFinish() {
        if (releaseFlag) {
          releaseFlag = false;
        }
      }
    };

    countdownTimer.start();
  }

  private void startReleaseTimer(long leftMilsec) {
    // Ticks into countdownText through updateTimerText. At the end it shows the delegate hint, or
    // a zero countdown when there is no hint.
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

    countdownTimer = new CountDownTimer(leftMilsec, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
        updateTimerText(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        if (!isActivityAlive()) {
          return;
        }

        if (!TextUtils.isEmpty(statusHelper.getHint(activity))) {
          countdownText.setText(statusHelper.getHint(activity));
        } else {
          updateTimerText(0);
        }
      }
    };

    countdownTimer.start();
  }


  private void updateCountdownText(long millisUntilFinished) {
    // Nothing is drawn when both action buttons are hidden. Otherwise the label goes on the first
    // line and "remaining" on the second, each sized by a different dimension. For example, with a
    // 6-character label the first span covers [0,6) and the second covers [6,end), including the
    // newline. Milliseconds are cut to whole seconds, so 61999 ms gives 61 s.
    if (!isActivityAlive()) {
      return;
    }
    if (primaryActionButton.getVisibility() == View.GONE &&
        secondaryActionButton.getVisibility() == View.GONE) {
      return;
    }
    remainingText = TimeFormatter.formatSecondsDuration(millisUntilFinished / 1000);
    String remainText = getString(R.string.z8, remainingText);

    StringBuffer stringBuffer = new StringBuffer();

    if (primaryActionShown) {
      String action = statusHelper.getTitle(activity);
      if (action == null) {
        action = "";
      }
      stringBuffer.append(action).append("\n").append(remainText);

      SpannableString builder = new SpannableString(stringBuffer.toString());
      builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l5)),
                      0,
                      action.length(),
                      Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l3)),
                      action.length(),
                      builder.length(),
                      Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      primaryActionButton.setText(builder);

    } else {
      String detail = statusHelper.getDetail(activity);
      if (detail == null) {
        detail = "";
      }
      stringBuffer.append(detail).append("\n").append(remainText);

      SpannableString builder = new SpannableString(stringBuffer.toString());
      builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l5)),
                      0,
                      detail.length(),
                      Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.l3)),
                      detail.length(),
                      builder.length(),
                      Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      secondaryActionButton.setText(builder);
    }

  }

  private void updateTimerText(long millisUntilFinished) {
    // Shows the remaining time, two spaces, then the delegate title, or the subtitle when the
    // title is empty. For example, 125000 ms passes 125 seconds to the formatter. With a subtitle
    // and an enabled delegate, it also refreshes the action button's countdown.
    String leftText = TimeFormatter.formatSecondsDuration(millisUntilFinished / 1000);
    StringBuffer stringBuffer = new StringBuffer();
    String title = statusHelper.getTitle(activity);
    String subtitle = statusHelper.getSubtitle(activity);

    String sb = TextUtils.isEmpty(title) ? subtitle : title;


    stringBuffer.append(leftText).append("  ").append(sb);
    countdownText.setText(stringBuffer.toString());

    if (!TextUtils.isEmpty(statusHelper.getSubtitle(activity)) && statusHelper.isEnabled()) {
      updateCountdownText(millisUntilFinished);
    }
  }

  private void resetStates() {
    // Clears only the flags that handleStatus sets for a state. releaseFlag, appealCompleted,
    // ruleVisible, limitReached and limitTipText are left for other code to manage.
    pendingFlag = false;
    secondPartyPending = false;
    appealMatched = false;
    noAppealProgress = false;
    pendingCancelFlag = false;
    showLimitTip = false;
    cancelEventName = "";
    cancelEventValue = "";
    eventParams = null;
    actionEventName = "";
    actionEventValue = "";
  }

  @Override
  public String getPageName() {
    return "YCContractHandlerFragment";
  }
}
