/*
 * Renders one chat-message row: a FrameLayout base that inflates the shared row layout (time bar,
 * avatar, name, bubble, send-state views, reward badge) and lets each subclass place its own
 * bubble content through setContentView, which also creates the multi-select checkbox. createCell
 * picks the subclass from a cell type that resolveCellType derives from a MessageEntry. A bind
 * first goes through bindEntry, which stores the message and its stores in fields; subclasses then
 * call bindCell, which lays out the time bar, sender name and avatar, send state, reward views and
 * margins. Background threads recompute the group-role flags that showActionMenuWith reads to
 * build the long-press menu. Group actions such as recall, member removal, manager change, notice
 * and quote run their network or store work off the UI thread and post UI updates back, rechecking
 * that the activity is not finishing.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 聊天气泡的基类
 */
public abstract class ChatCellView extends FrameLayout {

  /**
   * Shared by every cell because it is static. onRecallResult reacts only to an entry whose uuid
   * equals this value, and then clears it to null so a later result for the same uuid is ignored.
   */
  private static String pendingRecallUuid;
  /**
   * Enables the UUID copy menu entry, which also needs DalvenoApplication.debugEnabled.
   */
  public static boolean uuidCopyEnabled;
  /**
   * These pixel sizes are shared by all cells and filled once by loadDimens when the first cell is
   * constructed. The value -1 means not loaded yet, and loadDimens checks only avatarSize to
   * decide whether to load.
   */
  protected static int marginSmall = -1;
  protected static int avatarSize = -1;
  protected static int sideMargin = -1;
  protected static int contentPadding = -1;
  protected static int cellSpacing = -1;
  protected static int bubbleMarginEnd = -1;
  protected static int bubbleMarginStart = -1;
  protected static int nameTopMargin = -1;
  protected static int timeBarHeight = -1;
  protected static int bubbleMaxWidth = -1;
  protected static int checkBoxOffset = -1;
  protected static int checkBoxSize = -1;
  /**
   * Refers to this view itself. It is the target for row clicks in multi-select mode and the
   * parent that the selection checkbox is inserted into.
   */
  public final FrameLayout rootLayout;
  protected final int cellType;
  /**
   * Bit 1 turns on the sender name and bit 2 the gender icon. The constructor reads them once.
   */
  protected final long flags;
  protected final TextView timeText;
  protected final FrameLayout bubbleContainer;
  protected final LinearLayout bubbleLayout;
  protected final ImageView resendButton;
  protected final CircularProgressView sendProgress;
  protected final ImageView statusIcon;
  protected final ImageView avatarView;
  protected final TextView nameText;
  protected final LinearLayout contentContainer;
  protected final ConversationActivity activity;
  protected final ImageView rewardIcon;
  protected final FrameLayout rewardContainer;
  protected final TextView rewardText;
  protected final ImageView rewardBadge;
  /**
   * A copy of the time bar's margins as inflated, taken before bindCell overwrites them, so that
   * rows other than the last can get the original margins back.
   */
  private final ViewGroup.MarginLayoutParams timeTextMargins;
  /**
   * Holds the activity's mInputResponder. Its isFriend result gates avatar clicks and the action
   * menu, and when it is a GroupConversationAtHandler, long-pressing the avatar inserts a mention.
   */
  protected final ConversationInputHandler conversationAdapter;
  /**
   * Holds the activity's mConversationAdapter. isGroup on it decides whether group remarks are
   * used for names, and setGroupManager calls refresh on it after a change.
   */
  protected final ConversationAdapter conversationData;
  /**
   * Stays null until a subclass calls setContentView. bindEntry, bindCell and the menu all use it,
   * so setContentView must run before the first bind.
   */
  public CheckBox selectBox;
  protected boolean showUserName = false;
  protected boolean showUserGender = false;
  /**
   * Set by bindEntry from the sender of the bound message. Avatar-loading jobs compare it with
   * their captured sender to detect that the recycled row now shows another message.
   */
  protected String senderId = "";
  /**
   * The uuid of the bound message, or empty before the first bind. bindEntry uses it to report a
   * new binding, and updateSendState refuses any entry with a different uuid.
   */
  protected String bindedUuid = "";
  protected ContactEntry contactEntry = null;
  protected Bitmap avatarBitmap = null;
  protected int position = -1;
  /**
   * bindEntry resets it to -1 and setBindPosition sets it.
   */
  protected int pendingPosition = -1;
  protected MessageEntry messageEntry = null;
  protected CircularDeque<MessageEntry> messageList = null;
  protected ContactManager contactStore = null;
  protected MessageStore messageStore = null;
  /**
   * Three states: null hides the avatar and name, true lays the avatar, name and bubble out on the
   * right, and false lays them out on the left. Code that unboxes it must handle null first, as
   * isCellModeOn does.
   */
  protected Boolean cellMode = false;
  protected View contentView;
  /**
   * These flags are computed by updateAdminState and refreshGroupState, and showActionMenuWith
   * reads them to decide which group actions the menu offers.
   */
  protected boolean kickOutAllowed = false;
  protected boolean managerToggleAllowed = false;
  protected boolean noticeAllowed = false;
  protected boolean isManager = false;
  protected boolean isOwner = false;
  protected boolean isGroupAdmin = false;
  /**
   * isGroupAdmin and isTargetAdmin come from isGroupMember, for the sender and for this cell's
   * contactEntry respectively.
   */
  protected boolean isTargetAdmin = false;
  /**
   * Both dialogs are dismissed in onDetachedFromWindow so none outlives the row's window.
   */
  private ListDialog actionDialog = null;
  private ListDialog confirmDialog = null;
  /**
   * Set from the activity's mMainThreadPoster by startProgressTimer. timeoutRunnable uses it to
   * run its work.
   */
  private TaskRunner scheduler;
  /**
   * quoteMessage sets this to QUOTE's action id. The menu's dismiss listener then resets it to -1
   * and moves focus to the input box.
   */
  private int lastActionType = -1;
  private View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Every click on the avatar or the resend button is ignored unless the input handler reports
      // isFriend.
      if (!conversationAdapter.isFriend()) {
        return;
      }
      if (v == resendButton) {
        resendMessage();
      } else if (v == avatarView) {
        final MessageEntry entry = messageEntry;
        if (entry == null) {
          return;
        }
        // Cells with cellMode true and system conversations do not open anything from the avatar.
        if (cellMode || AccountUtils.isSystemConversation(activity.mConversationId)) {
          return;
        }
        // When the sender equals the conversation id, openChatInfo chooses between group details
        // and a profile. Any other sender's profile opens directly, with the group id attached
        // when the conversation is a special account.
        if (entry.senderHid.equals(activity.mConversationId)) {
          openChatInfo(entry.senderHid);
        } else {
          String fromType = null;
          Bundle extra = new Bundle();
          if (ContactManager.isSpecialAccount(activity.mConversationId)) {
            extra.putString("group.id", activity.mConversationId);
            fromType = "Group";
          }
          extra.putString("extra_from", "from.message");
          ProfileFragment.openProfile(activity, entry.senderHid, true, fromType, extra, 1);
        }
      }
    }
  };

  private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

    @Override
    public boolean onLongClick(View v) {
      if (TextUtils.isEmpty(senderId)) {
        if (DebugFlags.enabled) {
          FileLogger.info("Group user face long click : bind sender is empty.");
        }
        return false;
      }

      if (cellMode != null && cellMode) {
        if (DebugFlags.enabled) {
          FileLogger.info("Group user face long click : self==.");
        }
        return false;
      }

      if (!PhoneNumberHelper.isNumber802Or803(activity.mConversationId)) {
        if (DebugFlags.enabled) {
          FileLogger.info("Group user face long click : no group account. : "
              + PhoneNumberHelper.hidToInternationalNumber(activity.mConversationId));
        }
        return false;
      }

      // When isSelfAdmin is true, a snackbar explains the restriction and the press is consumed
      // without a mention.
      if (isSelfAdmin()) {
        showNoAccessToast();
        return true;
      }

      final ConversationInputHandler handler = conversationAdapter;
      if (handler != null && handler instanceof GroupConversationAtHandler) {
        // The contact check runs on an IO thread and the insertion is posted back to the main
        // thread. Each hop rechecks the activity, because it may finish in between.
        ThreadDispatcher.executeIo(new Runnable() {

          @Override
          public void run() {
            Activity acti = activity;
            if (acti == null || acti.isFinishing()) {
              return;
            }
            View contentView = acti.findViewById(android.R.id.content);
            boolean isAllowed = ContactHelper
                .checkContactAllowedWithToast(contentView, activity.mConversationId, true);

            // No mention is inserted when the sender is the conversation itself. The name comes
            // from the name view as currently shown.
            boolean isSelf = activity.mConversationId.equals(senderId);
            if (isAllowed && !isSelf) {
              ThreadDispatcher.postToMain(new Runnable() {

                @Override
                public void run() {
                  Activity acti = activity;
                  if (acti == null || acti.isFinishing()) {
                    return;
                  }
                  ((GroupConversationAtHandler) handler)
                      .insertMention(senderId, nameText.getText().toString());
                }
              });
            }
          }
        });

      }
      return true;
    }
  };
  private Dialog progressDialog = null;
  /**
   * scheduleSendTimeout posts this 180 s after a send starts. If the bound entry is still subType
   * 1 (sending), it reruns updateSendState, which marks the entry failed (subType 3) when the
   * sender no longer has it queued.
   */
  protected Runnable sendTimeoutRunnable = new Runnable() {

    @Override
    public void run() {
      final MessageEntry entry = messageEntry;
      if (entry == null || entry.subType != 1) {
        return;
      }

      updateSendState(entry, false);
    }
  };
  /**
   * startProgressTimer posts this 5 s after a progress dialog appears. If that dialog is still
   * showing, it is dismissed and a snackbar is shown in its place.
   */
  private Runnable timeoutRunnable = new Runnable() {

    @Override
    public void run() {
      scheduler.runTask(new TaskCallback() {

        @Override
        public void onExecute() {
          if (activity == null || activity.isFinishing()) {
            return;
          }

          if (progressDialog != null && progressDialog.isShowing()) {
            DialogUtils.dismissDialog(progressDialog);
            SnackbarUtils.showSnackbar(activity, R.string.a7p, -1);
          }
        }

      });
    }
  };

  /**
   * The order matters here: loadDimens must run before marginSmall is used, and the layout must be
   * inflated before findViewById. The context must be a ConversationActivity, because it is cast
   * to one.
   */
  public ChatCellView(Context context, LayoutInflater inflater, int type,
      long flags) {
    super(context);
    this.cellType = type;
    this.flags = flags;
    loadDimens(context.getResources());
    // A freshly constructed view has no layout params, so new RecyclerView params are created. The
    // height is then forced to WRAP_CONTENT either way.
    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
    }

    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The default bottom gap is 2 × marginSmall. bindCell narrows it to one marginSmall when a
    // status icon is shown.
    layoutParams.setMargins(0, 0, 0, marginSmall * 2);
    setLayoutParams(layoutParams);
    rootLayout = this;
    // Row clicks go to onCellClick, which acts only in multi-select modes. bindEntry makes the row
    // clickable only in those modes.
    rootLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onCellClick();
      }
    });
    // Inflates the shared row into this view. Each findViewById below expects its id to exist in
    // this layout.
    inflater.inflate(R.layout.h9, this);

    timeText = (TextView) findViewById(R.id.a_9);
    timeTextMargins = new ViewGroup.MarginLayoutParams(
        (ViewGroup.MarginLayoutParams) timeText.getLayoutParams());
    bubbleContainer = (FrameLayout) findViewById(R.id.a_4);
    bubbleLayout = (LinearLayout) findViewById(R.id.a_3);
    resendButton = (ImageView) findViewById(R.id.a_6);
    sendProgress = (CircularProgressView) findViewById(R.id.a_5);
    statusIcon = (ImageView) findViewById(R.id.a_1);
    avatarView = (ImageView) findViewById(R.id.a_7);
    nameText = (TextView) findViewById(R.id.a_8);
    contentContainer = (LinearLayout) findViewById(R.id.a_u);

    rewardIcon = (ImageView) findViewById(R.id.vg);
    rewardContainer = (FrameLayout) findViewById(R.id.vi);
    rewardText = (TextView) findViewById(R.id.vh);
    rewardBadge = (ImageView) findViewById(R.id.vn);

    // Throws ClassCastException if the context is not a ConversationActivity. The two fields read
    // below come from that activity.
    activity = (ConversationActivity) context;
    conversationAdapter = activity.mInputResponder;

    conversationData = activity.mConversationAdapter;

    // Worked example: flags 3 shows both the name and the gender icon, flags 2 shows only the
    // gender icon, and flags 0 shows neither.
    setShowUserName((this.flags & 1L) == 1L);
    setShowUserGender((this.flags & 2L) == 2L);

    avatarView.setOnClickListener(clickListener);
    // Mention-on-long-press is wired only when the input handler is a group handler.
    if (conversationAdapter instanceof GroupConversationAtHandler) {
      avatarView.setOnLongClickListener(longClickListener);
    }

    resendButton.setOnClickListener(clickListener);
  }

  /**
   * Runs the contact check on an IO thread. It returns quietly when the check fails, the activity
   * is finishing, or there is no peer contact or contact manager. When isFriendOnline is true it
   * opens GroupDetailFragment for the peer account; otherwise it opens the sender's profile.
   * Either way the screen opens on the main thread.
   */
  private void openChatInfo(final String senderHid) {
    ThreadDispatcher.executeIo(new Runnable() {
      @Override
      public void run() {
        if (ContactHelper.checkContactAllowed(activity.getWindow().getDecorView(),
            activity.mConversationId)) {
          final ConversationActivity activity = ChatCellView.this.activity;
          if (activity == null || activity.isFinishing()) {
            return;
          }

          final ContactEntry peerContact = ChatCellView.this.activity.mPeerContact;
          if (peerContact == null) {
            return;
          }
          final String peerAccount = peerContact.account;

          ContactManager contactManager = UserDataManager.getContactManager();
          if (contactManager == null) {
            FileLogger.info("unable to load contacts data");
            return;
          }
          if (ContactHelper.isFriendOnline(activity.mConversationId)) {

            ThreadDispatcher.postToMain(new Runnable() {
              @Override
              public void run() {
                try {
                  Bundle pageArgs = new Bundle();
                  pageArgs.putString("dalveno_extra_group_id", peerAccount);
                  pageArgs.putInt("present_flags", 4);
                  DalvenoContainerActivity.presentFragmentWithAnim(activity,
                      GroupDetailFragment.class, pageArgs, 1);
                } catch (Throwable th) {
                  FileLogger.info("failed open group settings");
                }
              }
            });
          } else {
            ThreadDispatcher.postToMain(new Runnable() {
              @Override
              public void run() {
                String fromType = null;

                Bundle extra = new Bundle();
                if (ContactManager.isSpecialAccount(activity.mConversationId)) {
                  extra.putString("group.id", activity.mConversationId);
                  fromType = "Group";
                }
                extra.putString("extra_from", "from.message");
                ProfileFragment.openProfile(activity, senderHid, true, fromType, extra, 1);
              }
            });
          }
        }
      }
    });

  }

  /**
   * Maps a cell type to its subclass. Several types share a class: 7 and 22 give ContactCardCell,
   * and 17, 21, 23, 24 and 25 give CollapsedCell. Any type without a case, including 0, 11 and 19,
   * falls to HelpLinkCell.
   */
  public static ChatCellView createCell(Activity activity, LayoutInflater layoutInflater,
      int cellType, long flags) {
    FileLogger.info("creating cell with type: " + cellType);
    switch (cellType) {
      case 1: {
        return new CallHintCell(activity, layoutInflater, flags);
      }
      case 2: {
        return new LinkCell(activity, layoutInflater, flags);
      }

      case 3: {
        return new DoodleCell(activity, layoutInflater, flags);
      }

      case 4: {
        return new PictureMessageCell(activity, layoutInflater, flags);
      }

      case 5: {
        return new AudioMessageCell(activity, layoutInflater, flags);
      }

      case 6: {
        return new SingleUrlCardCell(activity, layoutInflater, flags);
      }

      case 7: {
        return new ContactCardCell(activity, layoutInflater, flags);
      }

      case 8: {
        return new ReminderCell(activity, layoutInflater, flags);
      }

      case 9: {
        return new FriendMessageCell(activity, layoutInflater, flags);
      }

      case 10: {
        return new InformerCell(activity, layoutInflater, flags);
      }

      case 12: {
        return new GifMessageCell(activity, layoutInflater, flags);
      }

      case 13: {
        return new MultiUrlCardCell(activity, layoutInflater, flags);
      }

      case 14: {
        return new RichUrlCell(activity, layoutInflater, flags);
      }

      case 15: {
        return new StickerMessageView(activity, layoutInflater, flags);
      }

      case 16: {
        return new PlaceholderCell(activity, layoutInflater, flags);
      }

      case 17:
      case 21:
      case 23:
      case 24:
      case 25: {
        return new CollapsedCell(activity, layoutInflater, flags);
      }

      case 18: {
        return new EliminatedMessageCell(activity, layoutInflater, flags);
      }

      case 20: {
        return new VideoClipCell(activity, layoutInflater, flags);
      }

      case 22: {
        return new ContactCardCell(activity, layoutInflater, flags);
      }

      case 26: {
        return new LocationCell(activity, layoutInflater, flags);
      }

      case 27: {
        return new ChatTitleCell(activity, layoutInflater, flags);
      }

      case 28: {
        return new RedPacketMessageView(activity, layoutInflater, flags);
      }

      case 29: {
        return new FileMessageCell(activity, layoutInflater, flags);
      }

      case 30: {
        return new TransferCell(activity, layoutInflater, flags);
      }

      case 31: {
        return new TransferMessageCell(activity, layoutInflater, flags);
      }
      case 32: {
        return new ContractCell(activity, layoutInflater, flags);
      }

      case 33: {
        return new AppealCell(activity, layoutInflater, flags);
      }

      case 34: {
        return new OtcOrderCell(activity, layoutInflater, flags);
      }

      case 35: {
        return new OtcArbitrateCell(activity, layoutInflater, flags);
      }

      case 36: {
        return new OtcContractCell(activity, layoutInflater, flags);
      }

      case 37: {
        return new SystemTipCell(activity, layoutInflater, flags);
      }

      default: {
        return new HelpLinkCell(activity, layoutInflater, flags);
      }
    }
  }

  /**
   * 根据 MessageEntry 找出对应的 cell 类型
   *
   * @param message
   * @return cellType
   */
  public static int resolveCellType(MessageEntry message) {
    // A null message gives 11. createCell has no case for 11, so it builds a HelpLinkCell.
    if (message == null) {
      FileLogger.info("found empty cell");
      return 11;
    }

    // The elimination flags are checked before the type: hasEliminateFlag gives 18 and wins over
    // hasEliminate, which gives 27.
    if (message.hasEliminateFlag) {
      return 18;
    }
    if (message.hasEliminate) {
      return 27;
    }
    // Message types mostly map to cell types that are not equal to them. Worked examples: type 20
    // gives 5, type 29 gives 30, type 30 gives 29, and types 35 to 38 give 34 to 37.
    switch (message.type) {
      case 1:
      case 2:
      case 3:
      case 4: {
        return 1;
      }

      case 5: {
        return 2;
      }

      case 6: {
        // Images with mimeType image/gif get cell 12 (GifMessageCell); all other images get cell
        // 4.
        if (message.mimeType.equals("image/gif")) {
          return 12;
        }
        return 4;
      }

      case 8: {
        return 3;
      }

      case 9: {
        return 9;
      }

      case 10: {
        return 7;
      }

      case 11: {
        // Worked example: one rich URL gives 6, three give 13, and a null or empty array gives 11.
        if (message.richUrls != null) {
          if (message.richUrls.length == 1) {
            return 6;
          }
          if (message.richUrls.length > 1) {
            return 13;
          }
        }
        return 11;
      }

      case 12: {
        return 8;
      }

      case 13: {
        return 10;
      }

      case 14: {
        return 14;
      }

      case 15: {
        return 15;
      }

      case 16: {
        return 16;
      }

      case 17: {
        return 17;
      }

      case 20: {
        return 5;
      }

      case 22: {
        return 20;
      }

      case 23: {
        return 21;
      }

      case 24: {
        return 22;
      }

      case 25: {
        // showType video gives 23, gif gives 24 and pic gives 25, and all three become
        // CollapsedCell. Any other showType gives 0.
        if (message.richFun.showType.equals("video")) {
          return 23;
        }
        if (message.richFun.showType.equals("gif")) {
          return 24;
        }
        if (message.richFun.showType.equals("pic")) {
          return 25;
        }
        return 0;
      }

      case 26: {
        return 26;
      }

      case 27: {
        return 27;
      }

      case 28: {
        return 28;
      }

      case 29: {
        return 30;
      }

      case 30: {
        return 29;
      }

      case 31: {
        return 31;
      }

      case 32: {
        return 32;
      }

      case 33: {
        return 33;
      }

      case 35: {
        return 34;
      }

      case 36: {
        return 35;
      }

      case 37: {
        return 36;
      }

      case 38: {
        return 37;
      }

      // Unknown types log the raw JSON and return 0, which createCell renders as HelpLinkCell.
      default: {
        FileLogger.info("found unkown cell: [" + message.originalJson + "]");
        return 0;
      }
    }
  }

  /**
   * The sizes are static, so only the first call reads resources and later calls return at the
   * avatarSize check. It must run on the UI thread, which ensureUiThread enforces.
   */
  private static void loadDimens(Resources resource) {
    if (avatarSize != -1) {
      return;
    }

    ThreadUtils.ensureUiThread();
    marginSmall = resource.getDimensionPixelSize(R.dimen.lt);
    avatarSize = resource.getDimensionPixelSize(R.dimen.lq);
    sideMargin = resource.getDimensionPixelSize(R.dimen.lr);
    contentPadding = resource.getDimensionPixelSize(R.dimen.lv);
    cellSpacing = resource.getDimensionPixelSize(R.dimen.lw);
    bubbleMarginEnd = resource.getDimensionPixelSize(R.dimen.ln);
    bubbleMarginStart = resource.getDimensionPixelSize(R.dimen.lo);
    nameTopMargin = resource.getDimensionPixelSize(R.dimen.lp);
    timeBarHeight = resource.getDimensionPixelSize(R.dimen.lx);
    bubbleMaxWidth = resource.getDimensionPixelSize(R.dimen.ly);
    checkBoxOffset = resource.getDimensionPixelSize(R.dimen.ls);
    checkBoxSize = resource.getDimensionPixelSize(R.dimen.lu);

  }

  /**
   * Subclasses call this once with their bubble content. The margins and gravity depend on
   * cellMode and showUserName at the moment of the call, so those must be set first.
   */
  protected void setContentView(View view) {
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);

    boolean leftSide = true;
    //没有渲染头像的 cell
    if (cellMode == null) {
      layoutParams.setMargins(0, 0, 0, 0);
    } else {
      // A font scale of zero or less is treated as 1. Worked example: nameTopMargin 20 px at scale
      // 1.3 gives a top margin of 26 px, and 0 when the name is hidden.
      float fontScale = ScreenUtils.getFontScale(activity);
      if (fontScale <= 0) {
        fontScale = 1;
      }
      //显示昵称时，根据字体缩放调整昵称上方的间距
      int nameTop = showUserName ? (int) ((float) nameTopMargin * fontScale) : 0;
      int width = bubbleMarginEnd;
      layoutParams.setMargins(width, nameTop, width, 0);
      //不显示名字的话，高度直接填满
      if (!showUserName) {
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
      }
      // cellMode false keeps left gravity and true switches to right gravity.
      leftSide = !cellMode;
    }
    if (leftSide) {
      layoutParams.gravity = Gravity.LEFT;
    } else {
      layoutParams.gravity = Gravity.RIGHT;
    }

    bubbleLayout.setLayoutParams(layoutParams);
    contentContainer.addView(view);
    // Draws the bubble above its siblings inside the container.
    bubbleContainer.bringChildToFront(bubbleLayout);
    contentView = view;
    // A subclass that implements OnClickListener receives clicks on its content view.
    if (this instanceof OnClickListener) {
      contentView.setOnClickListener((OnClickListener) this);
    }

    //多选框初始化及布局
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(checkBoxSize, checkBoxSize);
    // The 32 here is raw pixels, not dp. bindCell and updateLayoutMargins use the same 32, so the
    // checkbox and bubble offsets line up.
    params.setMargins(32, 0, 0, 0);
    params.gravity = Gravity.TOP;
    // Each cell gets its own checkbox. It is added hidden, and updateCheckBox shows it when
    // multi-select is active.
    selectBox = new CheckBox(getContext(), null, R.style.oi);
    selectBox.setLayoutParams(params);
    selectBox.setClickable(true);
    selectBox.setBackgroundResource(R.drawable.cj);
    // Tapping the box passes the currently bound entry and the box to the activity, which reads
    // its checked state.
    selectBox.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.onMultiSelect(messageEntry, selectBox);
      }
    });
    // Inserted at index 0, so the box is drawn beneath the other children. When it is added,
    // rootLayout swaps the LinearLayout params for FrameLayout params, which is the type bindCell
    // casts them to.
    rootLayout.addView(selectBox, 0);
    selectBox.setVisibility(GONE);
  }

  /**
   * Each cell type implements the binding of its own content with the same arguments bindEntry
   * takes, plus a mark value.
   */
  public abstract boolean bindData(ConversationAdapter convDataAdapter, MessageEntry entry,
      int position,
      ContactManager contactStore, MessageStore messageStore,
      CircularDeque<MessageEntry> messageList, ContactEntry myAccount, Bitmap image,
      long mark);

  public int getCellType() {
    return cellType;
  }

  /**
   * Empty lifecycle hooks forwarded by the conversation screen. Subclasses override only the ones
   * they need.
   */
  public void onStart2() {

  }

  /** The conversation screen resumed; cells with animations or maps restart them. */
  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {

  }

  public void onDestroy() {

  }

  public void onRefresh() {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  /**
   * Dismisses any menu, confirm or progress dialog this row opened, so that a removed or recycled
   * row leaves no dialog behind.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    DialogUtils.dismissDialog(actionDialog);
    DialogUtils.dismissDialog(confirmDialog);
    DialogUtils.dismissDialog(progressDialog);
  }

  public void onEntryUpdated(MessageEntry newEntry) {

  }

  /**
   * Recomputes the group-role flags off the main thread, then redraws the title icon on the main
   * thread if the activity is still alive.
   */
  public void refreshState() {

    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        refreshGroupState();
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            final Activity activity = ChatCellView.this.activity;
            if (activity == null || activity.isFinishing()) {
              return;
            }
            updateNameIcon();
          }
        });
      }
    });
  }

  /**
   * The owner icon wins over the manager icon. Anyone else gets no left drawable.
   */
  private void updateNameIcon() {
    //更新群主、管理员的头衔图标
    if (isOwner) {
      nameText
          .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ajy, 0, 0, 0);
    } else if (isManager) {
      nameText
          .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ajv, 0, 0, 0);
    } else {
      nameText.setCompoundDrawablesWithIntrinsicBounds(
          0, 0, 0, 0);
    }
  }

  /**
   * Removes the pending send timeout. Nothing happens when there is no main handler.
   */
  public void cancelSendTimeout() {
    Handler mainHandler = ThreadDispatcher.getMainHandler();
    if (mainHandler != null && sendTimeoutRunnable != null) {
      //取消发送超时的 Runnable
      mainHandler.removeCallbacks(sendTimeoutRunnable);
    }
  }

  public String getBindedUUID() {
    return bindedUuid;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void setBindPosition(int pos) {
    pendingPosition = pos;
  }

  /**
   * Delegates to sendPendingEntry with the bound entry and a null source.
   */
  public boolean sendPending() {
    return sendPendingWith((String) null);
  }

  public boolean sendPendingWith(String from) {
    return sendPendingEntry(messageEntry, from);
  }

  /**
   * Acts only on an entry with subType 5 that has no deliverStartTime (-1) and is not eliminated,
   * and only when a store is bound. Marking the receipt with status 4 runs on a background thread,
   * so a true result means the work was scheduled, not finished.
   */
  public boolean sendPendingEntry(final MessageEntry entry, final String from) {
    final MessageStore store = messageStore;
    if (store == null) {
      return false;
    }

    if (entry == null || entry.subType != 5) {
      return false;
    }

    if (entry.deliverStartTime != -1 || entry.hasEliminateFlag) {
      return false;
    }

    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        store.markReceipted(entry.senderId, entry.uuid, 4, from);
      }
    });

    return true;
  }

  /**
   * @return 是否绑定到了一个新的 entry
   */
  public final boolean bindEntry(ConversationAdapter convDataAdapter, MessageEntry entry,
      int position,
      ContactManager contactStore, MessageStore messageStore,
      CircularDeque<MessageEntry> messageList, ContactEntry myAccount,
      Bitmap myAccountImage, long unreadMarkTimestamp) {
    // True when nothing was bound yet or the uuid changed. Worked example: rebinding the same uuid
    // after an update returns false, while a recycled row given another message returns true.
    boolean acquired = TextUtils.isEmpty(bindedUuid) || !entry.uuid.equals(bindedUuid);
    if (DebugFlags.enabled) {
      FileLogger.info("pre bind data my account : " + myAccount);
    }
    // Everything below is stored before any layout work, because bindCell, the menu, the click
    // listeners and background jobs all read these fields.
    senderId = entry.senderHid;
    bindedUuid = entry.uuid;
    this.position = position;
    this.pendingPosition = -1;
    this.messageEntry = entry;
    this.contactStore = contactStore;
    this.messageStore = messageStore;
    this.messageList = messageList;
    this.contactEntry = myAccount;
    this.avatarBitmap = myAccountImage;
    this.updateCheckBox(entry);
    // The row is clickable only in the delete and forward multi-select modes, where a tap toggles
    // selection.
    if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL ||
        activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD) {
      rootLayout.setClickable(true);
    } else {
      rootLayout.setClickable(false);
    }
    return acquired;
  }

  /**
   * Does nothing unless the conversation id passes isNumber802. It sets the icon image for cell
   * types 4, 12, 15 and 28, and hides the icon for messages from self, from the peer or a bot, and
   * for alarm reminders. It shows the YEE amount when the entry carries one and is not eliminated,
   * and then positions the reward container next to the bubble.
   */
  public void updateRewardBadge(String peer, MessageEntry entry, ContactEntry self) {
    if (!PhoneNumberHelper.isNumber802(activity.mConversationId)) {
      return;
    }

    int cellType = resolveCellType(entry);
    if (cellType == 4 || cellType == 12 || cellType == 15 || cellType == 28) {
      rewardIcon.setImageResource(R.drawable.agd);
    }

    if (entry.senderHid.equals(self.account)) {
      rewardIcon.setVisibility(View.GONE);
    }

    if (entry.senderHid.equals(peer) || AccountUtils.isBotAccount(entry.senderHid)) {
      rewardIcon.setVisibility(View.GONE);
    }

    if (entry.alarm != null && "REMINDER_ALARM".equals(entry.alarm.state)) {
      rewardIcon.setVisibility(View.GONE);
    }

    //更新打赏指示
    if (entry.extraProperties != null && entry.extraProperties.containsKey("YEE")
        && !entry.hasEliminateFlag && !entry.hasEliminate) {
      YeeWalletManager wallet = UserDataManager.getWalletManager();
      String scaleNumber = "";
      if (wallet != null) {
        Integer scale = wallet.getCoinScale("YEE");
        if (scale != null) {
          // Commas are stripped so Double.valueOf can parse a grouped number. Worked example:
          // "1,234,567" becomes 1234567, which is above 999999, so "999999+" is shown. With no
          // wallet or no scale, the text stays empty.
          scaleNumber = DecimalUtils
              .formatScaled(entry.extraProperties.get("YEE"), scale)
              .replace(",", "");
          if (Double.valueOf(scaleNumber) > 999999L) {
            scaleNumber = "999999+";
          }
        }
      }
      rewardText.setText(scaleNumber);
      if (entry.donatedByMyself) {
        rewardBadge.setVisibility(View.VISIBLE);
      } else {
        rewardBadge.setVisibility(View.GONE);
      }
      rewardContainer.setVisibility(View.VISIBLE);
    } else {
      rewardContainer.setVisibility(View.GONE);
    }

    //重新布局打赏指示的位置
    contentView.measure(0, 0);
    rewardContainer.measure(0, 0);
    statusIcon.measure(0, 0);
    int maxWidth = getResources().getDisplayMetrics().widthPixels;
    int contentWidth = contentView.getMeasuredWidth();
    int awardWidth = (rewardContainer.getVisibility() == View.VISIBLE) ? rewardContainer
        .getMeasuredWidth() : 0;
    int statusWidth = statusIcon.getMeasuredWidth();
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rewardContainer.getLayoutParams();
    // Caps the content width at the screen width minus two paddings, so margins are computed as if
    // the bubble fits on screen.
    if (contentWidth > (maxWidth - contentPadding * 2)) {
      contentWidth = maxWidth - contentPadding * 2;
    }

    // Own messages put the reward container on the right, 12 dp up. Worked example with 8 dp = 16
    // px: content 300, award 60 and status 20 gives 300 ≥ 96, so the right margin is
    // contentPadding + 240. Content 80 is below 96, so the right margin is contentPadding + 20 +
    // 16.
    if (entry.senderHid.equals(self.account)) {
      params.gravity = Gravity.RIGHT;
      if (contentWidth < awardWidth + statusWidth + dpToPx(8)) {
        params.rightMargin = contentPadding + statusWidth + dpToPx(8);
      } else {
        params.rightMargin = contentPadding + (contentWidth - awardWidth);
      }
      params.topMargin = -dpToPx(12);
    } else {
      params.gravity = Gravity.LEFT;
      // Cell type 2 gets an extra 6 dp on the left. Other types use contentPadding alone, 3 dp
      // below the bubble.
      if (resolveCellType(entry) == 2) {
        params.leftMargin = contentPadding + dpToPx(6);
      } else {
        params.leftMargin = contentPadding;
      }
      params.topMargin = dpToPx(3);
    }
    params.width = awardWidth;
    rewardContainer.setLayoutParams(params);
  }

  /**
   * Rounds to the nearest pixel. Worked example: 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75,
   * which truncates to 8.
   */
  private int dpToPx(float dp) {
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5f);
  }

  /**
   * Returns early when the mode is unchanged, so repeated binds do not redo layout. The null mode
   * hides the avatar and name and touches no layout params.
   */
  protected void setCellMode(Boolean on) {
    if (on == cellMode) {
      return;
    }

    cellMode = on;

    if (cellMode == null) {
      setVisibilityIfChanged(avatarView, View.GONE);
      setVisibilityIfChanged(nameText, View.GONE);
      return;
    }

    setVisibilityIfChanged(avatarView, View.VISIBLE);
    // The name reappears only when name display was enabled by the flags.
    if (showUserName) {
      setVisibilityIfChanged(nameText, View.VISIBLE);
    }

    // True puts the avatar, name and bubble on the right, with the bubble's left margin set to
    // bubbleMarginStart. The else branch mirrors this on the left, with the bubble's left margin
    // set to bubbleMarginEnd.
    if (cellMode) {

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) avatarView
          .getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = avatarSize;
      layoutParams.height = avatarSize;
      layoutParams.gravity = Gravity.RIGHT;
      layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
      avatarView.setLayoutParams(layoutParams);

      layoutParams = (FrameLayout.LayoutParams) nameText.getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.RIGHT;
      layoutParams.setMargins(0, 0, contentPadding, 0);
      nameText.setLayoutParams(layoutParams);

      layoutParams = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.RIGHT;
      layoutParams.leftMargin = bubbleMarginStart;
      bubbleLayout.setLayoutParams(layoutParams);
    } else {

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) avatarView
          .getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = avatarSize;
      layoutParams.height = avatarSize;
      layoutParams.gravity = Gravity.LEFT;
      layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
      avatarView.setLayoutParams(layoutParams);

      layoutParams = (FrameLayout.LayoutParams) nameText.getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.LEFT;
      layoutParams.setMargins(contentPadding, 0, 0, 0);
      nameText.setLayoutParams(layoutParams);

      layoutParams = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
      if (layoutParams == null) {
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }

      layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.LEFT;
      layoutParams.leftMargin = bubbleMarginEnd;
      bubbleLayout.setLayoutParams(layoutParams);
    }
  }

  /**
   * Must run on the UI thread. It reads the entry at adapterPos + 1 in messages as the next
   * message, and uses the adapter's item count to detect the last row. Sender info is skipped when
   * cellMode is null. Send state, reward views, the background role refresh and the margins
   * follow, in that order.
   */
  protected final void bindCell(final ConversationAdapter convDataAdapter,
      final MessageEntry messageEntry,
      int adapterPos, final ContactManager contactStore, CircularDeque<MessageEntry> messages,
      ContactEntry myAccount, Bitmap myAccountImage) {
    ThreadUtils.ensureUiThread();
    final int size = messages.size();
    boolean showTime = true;
    // There is no next entry when size ≤ adapterPos + 1. For example, size 5 at adapterPos 4 gives
    // null, so the time bar shows.
    MessageEntry nextEntry = size <= (adapterPos + 1) ? null : messages.get(adapterPos + 1);
    // Worked example: timestamps 1,000,000 and 800,000 differ by 200,000 ms, which is within
    // 300,000, so the bar is hidden. A negative difference also hides it.
    if (nextEntry != null && (messageEntry.timestamp - nextEntry.timestamp) <= (5 * 60 * 1000L)) {
      //与下一条消息间隔不超过5分钟，不显示时间栏
      showTime = false;
    }

    if (showTime) {
      String timeDisplay = TimeFormatter.formatTimeWithDate(getContext(), messageEntry.timestamp, true);
      timeText.setText(timeDisplay);
      // Only the last row gets 2 × marginSmall above and below. Other rows get the margins saved
      // in the constructor back, undoing a previous bind as the last row.
      if ((convDataAdapter.getItemCount() - 1) == adapterPos) {
        //最后一项，增加上下边距
        ((LinearLayout.LayoutParams) timeText.getLayoutParams())
            .setMargins(0, marginSmall * 2, 0, marginSmall * 2);
      } else {
        ((LinearLayout.LayoutParams) timeText.getLayoutParams()).setMargins(
            timeTextMargins.leftMargin, timeTextMargins.topMargin,
            timeTextMargins.rightMargin, timeTextMargins.bottomMargin);
      }
    }
    setVisibilityIfChanged(timeText, showTime ? View.VISIBLE : View.GONE);

    // The checkbox's top margin follows the time bar so the box lines up with the bubble. Worked
    // example: bar height 40, marginSmall 4 and offset 6 give 40 + 16 + 6 = 62. The last row uses
    // 4 × 6 + 6 = 30 instead.
    if (showTime) {
      LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) timeText.getLayoutParams();

      FrameLayout.LayoutParams checkboxParams = (FrameLayout.LayoutParams) selectBox
          .getLayoutParams();
      checkboxParams.setMargins(32, timeParams.height + marginSmall * 2 * 2 + checkBoxOffset, 0, 0);
      if ((convDataAdapter.getItemCount() - 1) == adapterPos) {
        checkboxParams.setMargins(32, marginSmall * 6 + checkBoxOffset, 0, 0);
      }
    } else {
      FrameLayout.LayoutParams checkboxParams = (FrameLayout.LayoutParams) selectBox
          .getLayoutParams();
      checkboxParams.setMargins(32, checkBoxOffset, 0, 0);
    }

    // INVISIBLE keeps room for the status icon until showSendStatusIcon fills it, and the row's
    // bottom gap shrinks to one marginSmall.
    if (shouldShowStatus(messageEntry)) {
      setVisibilityIfChanged(statusIcon, View.INVISIBLE);
      ((RecyclerView.LayoutParams) getLayoutParams()).setMargins(0, 0, 0, marginSmall);
    } else {
      setVisibilityIfChanged(statusIcon, View.GONE);
      ((RecyclerView.LayoutParams) getLayoutParams()).setMargins(0, 0, 0, marginSmall * 2);
    }

    if (cellMode != null) {

      // A message counts as one's own only when myAccount is given and its account equals the
      // sender.
      boolean shouldHide = (myAccount == null) ? false
          : messageEntry.senderHid.equals(myAccount.account);
      if (shouldHide) {
        String remark = "";
        // Own name order: the group remark for this account, then the masked display name. The own
        // avatar comes from the bitmap passed in.
        if (conversationData != null && conversationData.isGroup && activity != null
            && activity.mPeerContact != null
            && activity.mPeerContact.remarkMap != null) {
          remark = activity.mPeerContact.remarkMap.get(myAccount.account);
        }
        if (TextUtils.isEmpty(remark)) {
          remark = myAccount.getMaskedDisplayName();
        }
        nameText.setText(remark);
        nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setAvatar(myAccountImage, messageEntry.senderHid);
        setGenderIcon(myAccount);
        updateAdminState(contactStore, myAccount);
      } else {
        // For other senders, the cached contact and thumbnail are read directly, so the bind never
        // waits on loading.
        final ContactEntry entry = contactStore.getContactDirect(messageEntry.senderHid);
        Bitmap thumbnail = contactStore.getCachedRadiusThumb(messageEntry.senderHid);
        if (entry != null) {
          String remark = "";
          if (conversationData != null && conversationData.isGroup && activity != null
              && activity.mPeerContact != null) {
            remark = entry.getMaskedName(activity.mPeerContact);
          }
          if (TextUtils.isEmpty(remark)) {
            remark = entry.getMaskedDisplayName();
          }
          nameText.setText(remark);
          setGenderIcon(entry);
          updateAdminState(contactStore, entry);
        } else {
          nameText.setText("");
          nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        setAvatar(thumbnail, messageEntry.senderHid);

        // If either the contact or the thumbnail is missing, it is loaded on the activity's face
        // executor and applied later.
        if ((entry == null || thumbnail == null) && activity != null &&
            activity.mFaceLoadExecutor != null) {
          activity.mFaceLoadExecutor.execute(new Runnable() {

            @Override
            public void run() {
              // The sender is checked here, again after the profile refresh, and once more on the
              // main thread, because the recycled row may be rebound at any of these points.
              if (!messageEntry.senderHid.equals(senderId)) {
                FileLogger.info("cell binded to another entry, no need to load data");
                return;
              }

              if (convDataAdapter.isAttached()) {
                return;
              }

              ContactEntry contact = contactStore.getContact(messageEntry.senderHid);
              Bitmap bitmap = contactStore.getRadiusThumb(messageEntry.senderHid);
              if (contact == null) {
                String[] targetHids = new String[]{messageEntry.senderHid};
                // After a successful profile refresh, the direct cache is tried first and then the
                // full getters, for both the contact and the thumbnail.
                if (contactStore.refreshContactProfilesFull(targetHids, false, true)) {
                  contact = contactStore.getContactDirect(messageEntry.senderHid);
                  if (contact == null) {
                    contact = contactStore.getContact(messageEntry.senderHid);
                  }

                  bitmap = contactStore.getCachedRadiusThumb(messageEntry.senderHid);
                  if (bitmap == null) {
                    bitmap = contactStore.getRadiusThumb(messageEntry.senderHid);
                  }
                }
              }

              if (!messageEntry.senderHid.equals(senderId)) {
                return;
              }

              if (convDataAdapter.isAttached()) {
                return;
              }

              // Role flags are refreshed on this background thread, so updateNameIcon on the main
              // thread shows current roles.
              refreshGroupState();
              final ContactEntry finalContact = contact;
              final Bitmap finalBitmap = bitmap;
              ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                  if (messageEntry.senderHid.equals(senderId)) {
                    if (finalContact != null) {
                      String remark = "";
                      if (conversationData != null &&
                          conversationData.isGroup && activity != null &&
                          activity.mPeerContact != null &&
                          activity.mPeerContact.remarkMap != null) {
                        // A contact's customName wins here over the group remark, then the masked
                        // display name. The synchronous path above uses getMaskedName instead.
                        if (TextUtils.isEmpty(finalContact.customName)) {
                          remark = activity.mPeerContact.remarkMap
                              .get(finalContact.account);
                        } else {
                          remark = finalContact.customName;
                        }
                      }
                      if (TextUtils.isEmpty(remark)) {
                        remark = finalContact.getMaskedDisplayName();
                      }
                      nameText.setText(remark);
                      updateNameIcon();
                    }
                    setAvatar(finalBitmap, messageEntry.senderHid);
                  } else {
                    FileLogger.info("binded to another message...");
                  }

                }
              });
            }

          });
        }
      }
    }
    //刷新消息发送状态
    updateSendState(messageEntry, false);
    // Runs after the send state, so its hiding of the reward views is not overridden by the
    // send-state update.
    updateRewardVisibility(messageEntry);

    final MessageEntry boundEntry = this.messageEntry;
    // For group-style senders, the two member flags are computed on a background thread. The menu
    // may read their previous values until that finishes.
    if (boundEntry != null && PhoneNumberHelper.isNumber802Or803(boundEntry.senderId)) {

      ThreadDispatcher.execute(new Runnable() {
        @Override
        public void run() {
          final Activity acti = activity;
          if (acti == null || acti.isFinishing()) {
            return;
          }

          isGroupAdmin = ChatCellView.this.isGroupMember(boundEntry.senderHid);
          isTargetAdmin = contactEntry == null ? false
              : ChatCellView.this.isGroupMember(contactEntry.account);
        }
      });
    }
    // Margins come last because they depend on cellMode, the multi-select mode and the entry's
    // type and state.
    updateLayoutMargins(messageEntry);
  }

  /**
   * Reads the group contact from the direct cache only. When the sender id is not group-style or
   * the group is not cached, every permission and role flag is cleared along with the title icon.
   * Requires messageEntry to be bound.
   */
  private void updateAdminState(ContactManager contactStore, ContactEntry senderEntry) {
    if (PhoneNumberHelper.isNumber802Or803(messageEntry.senderId)) {
      ContactEntry groupData = contactStore.getContactDirect(messageEntry.senderId);
      if (groupData != null) {
        kickOutAllowed = canKickOut(groupData, senderEntry);
        managerToggleAllowed = canSetManager(groupData, senderEntry);
        noticeAllowed = canSetNotice(groupData, senderEntry);
        isManager = groupData.aliases.contains(senderEntry.account);
        isOwner = groupData.owner.equals(senderEntry.account);

        updateNameIcon();
      } else {
        kickOutAllowed = false;
        managerToggleAllowed = false;
        noticeAllowed = false;
        isManager = false;
        isOwner = false;

        nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
    } else {
      kickOutAllowed = false;
      managerToggleAllowed = false;
      noticeAllowed = false;
      isManager = false;
      isOwner = false;

      nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
  }

  /**
   * Scans the member array of the group named by the bound entry's senderId and returns true if
   * any member equals hid. There is no early exit, so the whole array is always scanned.
   */
  protected boolean isGroupMember(String hid) {
    boolean result = false;
    String[] senderAliases = contactStore.getGroupMemberArray(messageEntry.senderId);
    for (String alias : senderAliases) {
      if (alias.equals(hid)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Precedence: the system-conversation icon, then the official-account icon, then the given
   * bitmap, then the default avatar.
   */
  private void setAvatar(Bitmap bitmap, String address) {
    if (activity != null && AccountUtils.isSystemConversation(activity.mConversationId)) {
      avatarView.setImageResource(R.drawable.arg);
    } else if (activity != null && AccountUtils.isOfficialAccount(address)) {
      avatarView.setImageResource(R.drawable.ahx);
    } else if (null != bitmap) {
      avatarView.setImageBitmap(bitmap);
    } else {
      avatarView.setImageResource(R.drawable.av2);
    }
  }

  /**
   * targetEntry is this cell's contactEntry, the account passed to bindEntry. It returns false for
   * missing data, type 9 entries and group-style senders. Otherwise it is true when the target
   * owns the group and the user does not, or when the target is a manager and the user is neither
   * owner nor manager.
   */
  private boolean canKickOut(ContactEntry groupData, ContactEntry userEntry) {
    ContactEntry targetEntry = contactEntry;
    MessageEntry entry = messageEntry;
    if (groupData == null || userEntry == null || targetEntry == null || entry == null) {
      return false;
    }
    if (entry.type == 9 || PhoneNumberHelper
        .isNumber802Or803(entry.senderHid)) {
      return false;
    }
    final boolean isTargetOwner = groupData.owner.equals(targetEntry.account);
    final boolean isUserOwner = groupData.owner.equals(userEntry.account);
    //发送者既不是群主也不是管理员
    final boolean isUserPlainMember = !isUserOwner && !groupData.aliases.contains(userEntry.account);
    final boolean isTargetManager = groupData.aliases.contains(targetEntry.account);

    if ((isTargetOwner && !isUserOwner) || (isTargetManager && isUserPlainMember)) {
      return true;
    }
    return false;
  }

  /**
   * True only when this cell's contactEntry is the group owner and userEntry is not.
   */
  private boolean canSetManager(ContactEntry groupData, ContactEntry userEntry) {
    ContactEntry targetEntry = contactEntry;
    if (groupData == null || userEntry == null || targetEntry == null) {
      return false;
    }
    final boolean isTargetOwner = groupData.owner.equals(targetEntry.account);
    final boolean isUserOwner = groupData.owner.equals(userEntry.account);

    if (isTargetOwner && !isUserOwner) {
      return true;
    }
    return false;
  }

  /**
   * True for plain-text messages when this cell's contactEntry is the group's owner or one of its
   * managers (aliases).
   */
  private boolean canSetNotice(ContactEntry groupData, ContactEntry userEntry) {
    ContactEntry targetEntry = contactEntry;
    MessageEntry entry = messageEntry;
    if (targetEntry == null || groupData == null || userEntry == null) {
      return false;
    }
    if (entry.mimeType.equals("text/plain") && (targetEntry.account
        .equals(groupData.owner) || groupData.aliases.contains(targetEntry.account))) {
      return true;
    }
    return false;
  }

  /**
   * Skips redundant setVisibility calls and returns whether anything changed. A null view is
   * ignored and gives false.
   */
  protected boolean setVisibilityIfChanged(View view, int flag) {
    boolean changed = false;
    if (view == null) {
      return changed;
    }
    if (view.getVisibility() != flag) {
      view.setVisibility(flag);
      changed = true;
    }
    return changed;
  }

  /**
   * Applies the visibility right away. setCellMode with null can still hide the name later.
   */
  protected void setShowUserName(boolean show) {
    showUserName = show;
    setVisibilityIfChanged(nameText, showUserName ? View.VISIBLE : View.GONE);
  }

  protected void setShowUserGender(boolean show) {
    showUserGender = show;
  }

  /**
   * Reports null as off.
   */
  protected boolean isCellModeOn() {
    if (cellMode != null) {
      return cellMode;
    }
    return false;
  }

  /**
   * Acts only when gender display is on. Gender 1, 2 and anything else map to three drawables,
   * sized 13 dp because setCompoundDrawables needs bounds. The icon goes on the right and replaces
   * any other compound drawable, such as a role icon.
   */
  private void setGenderIcon(ContactEntry contact) {
    int resId;
    int gender = contact.gender;

    if (showUserGender) {
      switch (gender) {
        case 1:
          resId = R.drawable.ad5;
          break;

        case 2:
          resId = R.drawable.acv;
          break;

        default:
          resId = R.drawable.ae1;
          break;
      }

      Drawable drawable = getResources().getDrawable(resId);
      int dpSize = ScreenUtils.dpToPx(13);
      drawable.setBounds(0, 0, dpSize, dpSize);
      int dpPadding = ScreenUtils.dpToPx(4);
      nameText.setCompoundDrawablePadding(dpPadding);
      nameText.setCompoundDrawables(null, null, drawable, null);
    }
  }

  /**
   * 长按菜单
   */
  protected Dialog showActionMenu(final Context context, final MessageEntry entry,
      final MessageAction... ignoredItems) {
    // The menu opens only in NORMAL mode, and null is returned in multi-select modes.
    if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.NORMAL) {
      return showActionMenuWith(context, entry, null, ignoredItems);
    }
    return null;
  }

  /**
   * Returns null when the peer is not a friend or there is no entry. The items passed in are
   * listed first and role-dependent actions are appended. Taps run on a background thread and
   * dispatch on the action id, so changing an enum id changes which branch runs.
   */
  protected Dialog showActionMenuWith(final Context context, final MessageEntry entry,
      final Bundle extra,
      final MessageAction... ignoredItems) {
    if (!conversationAdapter.isFriend() || entry == null) {
      return null;
    }
    final List<MessageAction> items = new ArrayList<MessageAction>();
    for (MessageAction action : ignoredItems) {
      items.add(action);
    }

    // Report is offered for isNumber803 conversations, and only on left-side cells.
    if (PhoneNumberHelper.isNumber803(entry.senderId) && cellMode != null && !cellMode) {
      items.add(MessageAction.REPORTUSER);
    }

    if (isGroupAdmin && kickOutAllowed) {
      items.add(MessageAction.KICKOUT);
    }
    if (isGroupAdmin && managerToggleAllowed) {
      items
          .add(isManager ? MessageAction.REMOVEGROUPMANAGER : MessageAction.ADDGROUPMANAGER);
    }
    if (noticeAllowed) {
      items.add(MessageAction.SETGROUPNOTICE);
    }

    if (DalvenoApplication.debugEnabled && uuidCopyEnabled) {
      items.add(MessageAction.UUIDCOPY);
    }
    final LoginEntry loginEntry = activity.mLoginInfo;
    //撤回群成员的消息
    if (loginEntry != null && loginEntry.getServerTime() > 0) {
      if ((entry.subType == 2
          || entry.subType == 5)
          && kickOutAllowed
          && this.messageStore.isDisplayable(entry)
          && entry.timestamp >= loginEntry.getServerTime() - 172800000L
          && !isWithdrawable(entry, loginEntry)) {
        items.add(MessageAction.WITHDRAWRECENT);
      }
    }

    final ListDialog listDialog = new ListDialog(context);
    // Labels are built in the same order as items, so a tapped position indexes items directly.
    List<String> textItems = new ArrayList<String>();
    for (MessageAction action : items) {
      textItems.add(AppContext.getContext().getString(action.getTextRes()));
    }
    //引用消息后，菜单关闭时让输入框获取焦点
    listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        // Focus is requested 200 ms after the dismiss, and only after a quote.
        if (lastActionType == MessageAction.QUOTE.getActionId()) {
          lastActionType = -1;
          ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
              conversationAdapter.requestInputFocus();
            }
          }, 200);
        }

      }
    });
    listDialog.setItems(textItems);
    listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The click handler runs off the main thread. Branches that touch views post back to it.
        ThreadDispatcher.execute(new Runnable() {

          @Override
          public void run() {
            final MessageAction action = items.get(position);
            switch (action.getActionId()) {
              case 4:
              case 5: {
                openMessageEntry(entry, extra);
                break;
              }

              case 1: {
                //复制文本
                copyOrShareText(entry, extra);
                break;
              }

              case 2: {
                //转发
                ThreadDispatcher.postToMain(new Runnable() {
                  // Forward and delete both enter their multi-select mode with this row already
                  // checked.
                  @Override
                  public void run() {
                    activity.setMultiSelectMode(
                        ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD);
                    selectBox.setChecked(true);
                    activity.onMultiSelect(messageEntry, selectBox);
                  }
                });
                break;
              }

              case 7: {
                reportMessage(entry);
                break;
              }
              case 8: {
                showExitGroupDialog(entry, activity.mPeerContact);
                break;
              }
              case 12: {
                restoreMessageState(entry);
                break;
              }

              case 3: {
                //删除
                ThreadDispatcher.postToMain(new Runnable() {
                  @Override
                  public void run() {
                    activity.setMultiSelectMode(
                        ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL);
                    selectBox.setChecked(true);
                    activity.onMultiSelect(messageEntry, selectBox);
                  }
                });
                break;
              }
              case 6: {
                restoreMessageState(entry);
                break;
              }
              case 9: {
                kickOut(entry);
                break;
              }
              case 10: {
                removeGroupManager(entry);
                break;
              }
              case 11: {
                setGroupNotice(entry);
                break;
              }
              case 13: {
                quoteMessage(context, entry);
                break;
              }
              case 15: {
                copyMessageDebugInfo(entry);
                break;
              }

              case 16: {
                showAwardPanel(context, entry, ChatCellView.this.position);
                break;
              }

              // Shows a non-cancelable progress dialog with the 5 s timeout, then calls
              // eliminateMsg on a PriorityThread. If the action's id matches DELETE, only the
              // tapped entry is sent; otherwise all recent messages from that sender in this group
              // are. A positive count shows a tip, and status codes -1 and -34 get their own
              // snackbars.
              case 17: {
                ThreadDispatcher.postToMain(new Runnable() {
                  @Override
                  public void run() {

                    final Activity acti = activity;
                    if (acti == null || acti.isFinishing()) {
                      return;
                    }
                    final LoadingDialog loading = new LoadingDialog(acti);
                    loading.setMessage(AppContext.getContext().getString(R.string.ap8));
                    loading.setCancelable(false);
                    DialogUtils.showDialog(loading);
                    progressDialog = loading;
                    startProgressTimer();

                    new PriorityThread(new Runnable() {

                      @Override
                      public void run() {
                        try {
                          LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                          boolean isRecallSingle =
                              action.getActionId() == MessageAction.DELETE.getActionId();
                          List<String> recalledMsgList;
                          if (isRecallSingle) {
                            recalledMsgList = new LinkedList<String>();
                            recalledMsgList.add(entry.uuid);
                            Analytics
                                .logNetworkEventWithParam("message", "uiaction", "RecallGroupSingle");
                          } else {
                            //撤回发送者最近的消息
                            recalledMsgList = uuidsOf(messageStore
                                .listRecentFromSender(entry.senderHid, entry.senderId));
                            Analytics
                                .logNetworkEventWithParam("message", "uiaction", "RecallGroupAll");
                          }

                          int eliminatedCount = GroupApi
                              .eliminateMsg(loginEntry, entry.senderId, recalledMsgList,
                                  entry.senderHid, isRecallSingle);
                          DialogUtils.dismissDialog(loading);
                          if (eliminatedCount > 0) {
                            if (isRecallSingle) {
                              showWithdrawTip();
                            } else {
                              showAdminWithdrawTip();
                            }
                          } else {
                            SnackbarUtils.showSnackbar(activity, R.string.as, -1);
                          }

                        } catch (ApiException e) {
                          FileLogger.infoWithThrowable("eliminateMsg error: ", e);
                          if (e.statusNo == -1) {
                            SnackbarUtils
                                .showSnackbar(activity, R.string.a7o, -1);
                          } else if (e.statusNo == -34) {
                            SnackbarUtils
                                .showSnackbar(activity, R.string.a79, -1);
                          } else {
                            SnackbarUtils.showSnackbar(activity, R.string.as, -1);
                          }
                        } finally {
                          // Dismissing again in finally closes the dialog on every path, including
                          // unexpected exceptions.
                          DialogUtils.dismissDialog(loading);
                        }
                      }

                    }).start();

                  }
                });

                break;
              }

              default:
                break;
            }
          }
        });
      }

    });
    listDialog.show();
    // Kept so that onDetachedFromWindow can dismiss it.
    actionDialog = listDialog;

    return listDialog;
  }

  /**
   * For group-style sender ids, the result is isVisibleToLogin of the group contact. For any other
   * sender id it is false.
   */
  private boolean isSelfAdmin() {
    if (!PhoneNumberHelper.isNumber802Or803(messageEntry.senderId)) {
      return false;
    }

    boolean inGroup = ContactHelper
        .isVisibleToLogin(contactStore.getContact(messageEntry.senderId), activity.mLoginInfo);
    return inGroup;
  }

  /**
   * Blocked peers get one fixed message. Otherwise the message includes a time string formatted
   * from the peer contact and the own account.
   */
  private void showNoAccessToast() {
    if (ContactHelper.isBlockedContact(activity.mPeerContact)) {
      SnackbarUtils.showSnackbar(activity, R.string.a46, -1);
    } else {
      String expiredTime = ContactHelper
          .formatTimestamp(activity, activity.mPeerContact,
              activity.mSelfContact.account);
      SnackbarUtils.showSnackbar(activity,
          activity.getString(R.string.i0, expiredTime),
          -1);
    }
  }

  /**
   * Works only in debug builds. It copies "{from : …, to : …, source : …} ,msg : " followed by the
   * raw JSON, or by "{ uuid : … }" when there is none, and then shows a toast.
   */
  private void copyMessageDebugInfo(final MessageEntry message) {
    if (!DalvenoApplication.debugEnabled) {
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{from : ")
            .append(PhoneNumberHelper.hidToInternationalNumber(message.senderId))
            .append(" ,to : ")
            .append(PhoneNumberHelper.hidToInternationalNumber(contactEntry.account))
            .append(" ,source : ")
            .append(PhoneNumberHelper.hidToInternationalNumber(message.senderHid))
            .append("}")
            .append(" ,msg : ");
        if (TextUtils.isEmpty(message.originalJson)) {
          builder.append("{ uuid : ").append(message.uuid).append("}");
        } else {
          builder.append(message.originalJson);
        }
        ClipboardHelper.setClipboardText(activity, builder.toString());
        StyledToastUtils.showToast(R.string.aon, 1);
      }
    });
  }

  /**
   * Keeps the input order and sizes the list to match.
   */
  private static List<String> uuidsOf(List<MessageEntry> entries) {
    List<String> uuids = new ArrayList<String>(entries.size());
    for (MessageEntry e : entries) {
      uuids.add(e.uuid);
    }
    return uuids;
  }

  /**
   * The latest-message pointer is moved before the deletion, while the entry can still be compared
   * with the stored latest uuid.
   */
  public void restoreMessageState(MessageEntry entry) {
    String peerAccount = entry.recipientHid;
    if (UserDataManager.getChatManager().getLatestMessageUuid(entry.senderId)
        .equals(entry.uuid)) {
      UserDataManager.getChatManager()
          .updateLatestMessage(entry.senderId, peerAccount);
    }
    UserDataManager.getChatManager()
        .deleteMessage(entry.senderId, entry.uuid);
  }

  /**
   * 将群成员移出群，可同时举报、拉黑、撤回其消息
   */
  private void showExitGroupDialog(final MessageEntry entry, final ContactEntry peerContact) {
    // Returns quietly when the sender is not a known contact.
    ContactEntry mi = UserDataManager.getContactManager()
        .getContact(entry.senderHid);
    if (mi == null) {
      return;
    }

    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.ch, null);

        //退出群
        final AppCompatCheckBox exitCheckBox = (AppCompatCheckBox) container
            .findViewById(R.id.a4q);
        Context context = AppContext.getContext();
        exitCheckBox.setText(R.string.a2q);
        // The removal box is checked and disabled, so removal always happens. Report, blacklist
        // and withdraw are optional.
        exitCheckBox.setChecked(true);
        exitCheckBox.setEnabled(false);

        //举报
        final AppCompatCheckBox reportCheckBox = (AppCompatCheckBox) container
            .findViewById(R.id.afv);
        reportCheckBox.setText(R.string.a3t);

        //拉黑
        final AppCompatCheckBox blacklistCheckBox = (AppCompatCheckBox) container
            .findViewById(R.id.bd);
        blacklistCheckBox
            .setText(context.getString(R.string.a2d));

        //撤回
        final AppCompatCheckBox withdrawCheckBox = (AppCompatCheckBox) container
            .findViewById(R.id.w_);
        withdrawCheckBox
            .setText(context.getString(R.string.a7_));

        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(R.string.zz);
        confirmDialog.setPositiveButton(R.string.kt,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface di, int which) {
                // The box states are read on the click, before the worker thread starts.
                final boolean reportedUser = reportCheckBox.isChecked();
                final boolean blockedUser = blacklistCheckBox.isChecked();
                final boolean withdrawAll = withdrawCheckBox.isChecked();
                // With no network, a snackbar is shown on this cell and the dialog's action stops
                // there.
                if (!NetworkMonitor.isConnected()) {
                  SnackbarUtils
                      .showSnackbar(ChatCellView.this, R.string.n1, 0);
                  return;
                }
                final LoadingDialog dialog = new LoadingDialog(activity);
                dialog.setMessage(AppContext.getContext().getString(R.string.ap8));
                dialog.setCancelable(false);
                DialogUtils.showDialog(dialog);
                progressDialog = dialog;
                startProgressTimer();
                new PriorityThread(new Runnable() {
                  @Override
                  public void run() {
                    LoginEntry loginInfo = UserDataManager.getAccountManager()
                        .getLoginEntry();
                    if (loginInfo == null) {
                      DialogUtils.dismissDialog(dialog);
                      SnackbarUtils
                          .showSnackbar(activity, R.string.k4, -1);
                      return;
                    }
                    try {
                      exitGroup(dialog, entry, withdrawAll, reportedUser,
                          blockedUser);
                    } finally {
                      DialogUtils.dismissDialog(dialog);
                    }
                  }
                }).start();
              }
            });
        confirmDialog.setButton(R.string.bb, null, 3);
        confirmDialog.setCustomView(container);
        DialogUtils.showDialog(confirmDialog);
      }
    });
  }

  /**
   * Runs on a worker thread in this order: recall recent messages, remove the member, report,
   * blacklist, then refresh the roles. Each step catches its own ApiException, so a failed step
   * does not stop the ones after it.
   */
  private void exitGroup(Dialog dialog, MessageEntry message, boolean withdrawAll,
      boolean reportedUser, boolean blockedUser) {
    LoginEntry loginInfo = UserDataManager.getAccountManager().getLoginEntry();
    if (loginInfo == null) {
      SnackbarUtils.showSnackbar(activity, R.string.k4, -1);
      return;
    }
    ContactManager contactManager = UserDataManager.getContactManager();

    if (withdrawAll) {
      List<String> recalledMsgList = uuidsOf(messageStore
          .listRecentFromSender(message.senderHid, message.senderId));

      try {
        int statusCode = 0;
        statusCode =
            GroupApi.eliminateMsg(loginInfo, message.senderId, recalledMsgList,
                message.senderHid, false);
        // A non-negative count is treated as success, which dismisses the dialog and shows the
        // admin tip.
        if (statusCode >= 0) {
          DialogUtils.dismissDialog(dialog);
          showAdminWithdrawTip();
        }
      } catch (ApiException e) {
        SnackbarUtils.showSnackbar(activity, R.string.as, -1);
      }
    }

    String groupId = message.senderId;
    boolean reset = false;
    String[] memberUuids = new String[]{message.senderHid};
    try {
      reset = GroupApi.kickGroupMembers(loginInfo, groupId, memberUuids);
      // On success, the removed member is also dropped from the cached group's manager list. The
      // contact is saved only when that list actually changed.
      if (reset) {
        if (contactManager != null) {
          refreshGroupState();

          ContactEntry contactEntry = contactManager.getContact(groupId);
          boolean modified = false;
          for (int i = 0; i < memberUuids.length; i++) {
            String removedMember = memberUuids[i];
            contactManager.removeGroupMember(groupId, removedMember);
            if (contactEntry != null && contactEntry.aliases.contains(removedMember)) {
              contactEntry.aliases.remove(removedMember);
              modified = true;
            }
          }
          if (modified) {
            contactManager.saveContact(contactEntry);
          }
        }
        Analytics.logNetworkEventWithParam("GroupAction", "ExitGroup", "Admin");
      }
    } catch (ApiException e) {
      // Status -13 gets its own message, and any other failure gets a generic one.
      if (e.statusNo == -13) {
        SnackbarUtils.showSnackbar(activity, R.string.fs, 0);
      } else {
        SnackbarUtils.showSnackbar(activity, R.string.b2t, 0);
      }
    }

    if (reportedUser) {
      try {
        String description = "";
        description = AppContext.getContext().getResources()
            .getString(R.string.anb);
        UserReporter
            .reportUser(loginInfo, message.senderHid, description, "0", "");
      } catch (ApiException e) {
        SnackbarUtils.showSnackbar(activity, R.string.b2t, -1);
      }
    }

    if (blockedUser && contactManager != null) {
      try {
        contactManager
            .addOrRemoveGroupBlacklist(groupId, true, new String[]{message.senderHid});
      } catch (ApiException e) {
        // Only status 830 is reported, by closing the progress dialog and showing a message. Other
        // blacklist failures show nothing.
        if (e.statusNo == 830) {
          DialogUtils.dismissDialog(progressDialog);
          SnackbarUtils.showSnackbar(activity, R.string.v5, -1);
        }
      }
    }

    refreshGroupState();
  }

  /**
   * Requires a logged-in account. The report dialog opens on the main thread, using the sender and
   * the message uuid.
   */
  public void reportMessage(final MessageEntry message) {
    final LoginEntry loginInfo = UserDataManager.getAccountManager().getLoginEntry();
    if (loginInfo == null || !loginInfo.isLoggedIn()) {
      return;
    }
    if (activity == null || !(activity instanceof ConversationActivity)) {
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        DialogHelper
            .showReportDialog(activity, loginInfo, message.senderHid, message.uuid);
      }
    });
  }

  public void openMessageEntry(MessageEntry entry, Bundle extra) {
    openMessageDetail(getContext(), entry, extra);
  }

  /**
   * Blocked when isSelfAdmin is true. lastActionType is set first, so that dismissing the menu
   * gives the input focus. The sender name is resolved off the main thread before the text is
   * built.
   */
  public void quoteMessage(final Context context, final MessageEntry message) {
    if (isSelfAdmin()) {
      showNoAccessToast();
      return;
    }

    lastActionType = MessageAction.QUOTE.getActionId();

    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        final String senderName;
        ContactEntry contact = UserDataManager.getContactManager()
            .getContact(message.senderHid);
        // For an unknown contact, the name shown on the row is used. Otherwise the group remark is
        // used, then the contact's name.
        if (contact == null) {
          senderName = nameText.getText().toString();
        } else {
          String remark = "";
          if (activity.mPeerContact.remarkMap != null) {
            remark = activity.mPeerContact.remarkMap.get(contact.account);
          }
          if (TextUtils.isEmpty(remark)) {
            remark = contact.name;
          }
          senderName = remark;
        }

        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            final Activity acti = activity;
            if (acti == null || acti.isFinishing()) {
              return;
            }
            StringBuilder builder = new StringBuilder();
            // Worked example: body "hi" from sender N has no divider, so the result is "「 N: hi 」"
            // followed by a divider line. A body already ending in a quote block keeps that block,
            // and the new prefix goes after the last divider.
            int index = message.body.lastIndexOf("- - - -");
            //消息中没有引用分隔线
            if (index == -1) {
              builder.append("\u300c ");
              builder.append(senderName);
              builder.append(": ");
              builder.append(message.body);
              builder.append(" \u300d");
              builder.append("\n- - - - - - - - - - - - - - -\n");
            } else {
              builder.append(message.body);
              index += "- - - -".length();
              String builderStr = "\u300c " + senderName + ": ";

              // When the divider ends the body, a newline and the prefix are appended, so the
              // closing mark follows the empty quote.
              if (index == message.body.length()) {
                builder.append('\n');
                builder.append(builderStr);
              } else {
                // Worked example: a 29-character divider line matches the last "- - - -" at offset
                // 22. Adding 7 reaches the newline after it, so nothing is inserted, and the
                // prefix goes in right after that newline.
                if (message.body.charAt(index) != '\n') {
                  builder.insert(index, '\n');
                }
                builder.insert(index + 1, builderStr);
              }

              builder.append(" \u300d");
              builder.append("\n- - - - - - - - - - - - - - -\n");
            }
            // Only a ConversationActivity context gets the text. It replaces the input contents
            // and puts the cursor at the end.
            if (context instanceof ConversationActivity) {
              final EmojiconEditText editText = ((ConversationActivity) context).mInputBar
                  .getActiveInputBar()
                  .getInputEdit();
              if (editText != null) {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.setText(builder.toString());
                editText.setSelection(builder.length());
              }

            }
          }
        });
      }
    });

  }

  /**
   * Text selection: the body, or, for an empty rich-URL body, the first rich URL's msg, falling
   * back to its url. A share extra with the rich-URL mime type and a non-empty message overrides
   * both. The clipboard write is posted to the main thread.
   */
  public void copyOrShareText(final MessageEntry entry, Bundle extra) {
    String text = entry.body;
    if (TextUtils.isEmpty(entry.body) && entry.mimeType.equals("text/richurl-x")
        && entry.richUrls != null && entry.richUrls.length > 0) {
      //找到其中的文字
      RichUrlEntry richUrl = entry.richUrls[0];
      if (richUrl != null) {
        text = TextUtils.isEmpty(richUrl.msg) ? richUrl.url : richUrl.msg;
      }
    }
    if (extra != null && "text/richurl-x".equals(
        extra.getString("share-target-mime-type"))) {
      String shareText = extra.getString("share-target-mime-msg");
      if (!TextUtils.isEmpty(shareText)) {
        text = shareText;
      }
    }

    final String copyText = text;
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        ClipboardHelper.setClipboardText(AppContext.getContext(), copyText);
      }
    });
  }

  /**
   * Binds the award panel to this row's reward icon and container at the given position. It then
   * logs, on a background thread, whether the YEE balance is below or at least 1 YEE, expressed at
   * the wallet's scale.
   */
  public void showAwardPanel(final Context context, final MessageEntry messageEntry,
      final int position) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        activity.bindItem(rewardIcon, bubbleContainer, position);
        ThreadDispatcher.execute(new Runnable() {
          @Override
          public void run() {
            StatisticsAnalytics2
                .reportToChannel("message_award", "btn_awd_click", "btn_awd_list");
            LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry != null) {
              BigInteger balance = PayHelper.findCoinBalance(loginEntry, "YEE");
              if (balance != null) {
                YeeWalletManager wallet = UserDataManager.getWalletManager();
                if (wallet != null) {
                  Integer scale = wallet.getCoinScale("YEE");
                  if (scale != null) {
                    BigInteger yee = DecimalUtils.scaleToBigInteger("1", scale);
                    if (balance.compareTo(yee) < 0) {
                      StatisticsAnalytics2
                          .reportToChannel("message_award", "btn_awd_click", "bal_less_1YEE");
                    } else {
                      StatisticsAnalytics2
                          .reportToChannel("message_award", "btn_awd_click", "bal_more_1YEE");
                    }
                  }
                }
              }
            }
          }
        });
      }
    });
  }

  public void removeGroupManager(MessageEntry messageEntry) {
    setGroupManager(messageEntry, false);
  }

  /**
   * Only plain-text messages can become a notice. The notice has an empty title and the message
   * body as content, and the group id is taken from the bound entry, not the argument.
   */
  public void setGroupNotice(MessageEntry messageEntry) {
    //只有文本消息可以设为群公告
    if (messageEntry.mimeType.equals("text/plain")) {
      GroupNoticeEntry entry = new GroupNoticeEntry();
      entry.title = "";
      entry.content = messageEntry.body;
      NoticeEditFragment.open(activity, this.messageEntry.senderId, entry);
    }
  }

  /**
   * Looks up the sender's contact off the UI thread and returns quietly if it is missing. It then
   * confirms with a name taken from customName, the group remark or the masked account. Confirming
   * calls setGroupManager with true.
   */
  public void kickOut(final MessageEntry message) {
    final Activity acti = activity;
    if (acti == null || acti.isFinishing()) {
      return;
    }
    ThreadDispatcher.executeIo(new Runnable() {

      @Override
      public void run() {
        final ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
          return;
        }

        final ContactEntry entry = contactManager.getContact(message.senderHid);
        if (entry == null) {
          return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            final ConversationActivity acti = activity;
            if (acti == null || acti.isFinishing()) {
              return;
            }
            String remark = "";
            if (acti != null && acti.mPeerContact != null
                && acti.mPeerContact.remarkMap != null) {
              if (TextUtils.isEmpty(entry.customName)) {
                remark = acti.mPeerContact.remarkMap.get(entry.account);
              } else {
                remark = entry.customName;
              }
            }
            if (TextUtils.isEmpty(remark)) {
              remark = ContactHelper.maskContactName(entry.account, entry);
            }
            final ConfirmDialog dialog = new ConfirmDialog(acti);
            dialog.setMessageText(acti.getString(R.string.a2c, remark));
            dialog.setNegativeButton(R.string.bb, null);
            dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                setGroupManager(message, true);
              }

            });

            DialogUtils.showDialog(dialog);
          }
        });
      }
    });
  }

  /**
   * With no network, a snackbar is shown and nothing else happens. The loading dialog is posted to
   * the main thread while the worker thread starts at once. Status 830 closes the dialog and
   * returns early; any other path refreshes the adapter and shows a success or failure snackbar.
   */
  private void setGroupManager(final MessageEntry message, final boolean setAsManager) {
    if (!NetworkMonitor.isConnected()) {
      SnackbarUtils.showSnackbar(this, R.string.n1, 0);
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {

      @Override
      public void run() {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(AppContext.getContext().getString(R.string.ap8));
        dialog.show();
        progressDialog = dialog;
      }
    });
    new PriorityThread(new Runnable() {

      @Override
      public void run() {
        boolean success = false;
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager != null) {
          try {
            success = contactManager
                .addOrRemoveGroupManager(message.senderId, setAsManager,
                    new String[]{message.senderHid});
          } catch (ApiException e) {
            FileLogger
                .info("got exception while addOrRemoveGroupManager for groupId:" + message.senderId
                    + ", e.msg:" + e.getMessage());
            if (e.statusNo == 830) {
              DialogUtils.dismissDialog(progressDialog);
              SnackbarUtils
                  .showSnackbar(activity, R.string.v5, 0);
              return;
            }
          }
        }

        if (success) {
          // Roles are refreshed only after a successful change, on this worker thread, before the
          // UI is told.
          refreshGroupState();
        }

        final boolean finalSuccess = success;
        ThreadDispatcher.postToMain(new Runnable() {

          @Override
          public void run() {
            final Activity acti = activity;
            if (acti == null || acti.isFinishing()) {
              return;
            }
            if (conversationData != null) {
              conversationData.refresh();
            }

            int message = setAsManager ? R.string.a30 : R.string.a32;
            SnackbarUtils.showSnackbar(activity, finalSuccess ? message : R.string.b2t, 0);
            DialogUtils.dismissDialog(progressDialog);
          }

        });
      }

    }).start();
  }

  /**
   * Recomputes every role and permission flag from the contact store, and it is called from
   * background threads. For a non-group sender id, all seven flags are cleared. If the group or
   * the sender is missing, the member flags are still set but the rest are cleared.
   */
  private void refreshGroupState() {
    if (PhoneNumberHelper.isNumber802Or803(messageEntry.senderId)) {
      ContactEntry groupInfo = contactStore.getContact(messageEntry.senderId);
      ContactEntry senderInfo = contactStore.getContact(messageEntry.senderHid);
      isGroupAdmin = isGroupMember(messageEntry.senderHid);
      isTargetAdmin = isGroupMember(contactEntry.account);

      if (groupInfo != null && senderInfo != null) {
        kickOutAllowed = canKickOut(groupInfo, senderInfo);
        managerToggleAllowed = canSetManager(groupInfo, senderInfo);
        noticeAllowed = canSetNotice(groupInfo, senderInfo);
        isManager = groupInfo.aliases.contains(senderInfo.account);
        isOwner = groupInfo.owner.equals(senderInfo.account);
      } else {
        kickOutAllowed = false;
        managerToggleAllowed = false;
        noticeAllowed = false;
        isManager = false;
        isOwner = false;
      }
    } else {
      kickOutAllowed = false;
      managerToggleAllowed = false;
      noticeAllowed = false;
      isManager = false;
      isOwner = false;
      isGroupAdmin = false;
      isTargetAdmin = false;
    }
  }

  /**
   * Must run off the UI thread, because the message is loaded from the chat store first.
   */
  public static void openMessageById(Context context, String uuid, Bundle extra) {
    ThreadUtils.ensureNonUiThread();
    MessageEntry entry = UserDataManager.getChatManager().getMessage(uuid);
    openMessageDetail(context, entry, extra);
  }

  /**
   * Opening is posted to the main thread with the message uuid plus any extras, under request code
   * 4352. Analytics for isNumber809Strict senders runs right away on the calling thread, and the
   * position defaults to "0" when no extra supplies one.
   */
  public static void openMessageDetail(final Context context, final MessageEntry messageEntry,
      final Bundle extra) {
    ThreadDispatcher.postToMain(new Runnable() {

      @Override
      public void run() {
        Activity acti = (Activity) context;
        if (acti == null || acti.isFinishing()) {
          return;
        }
        Bundle pageArgs = new Bundle();
        pageArgs.putString("extra_msg_entry_uuid", messageEntry.uuid);
        if (extra != null) {
          pageArgs.putAll(extra);
        }
        DalvenoContainerActivity
            .presentFragmentForResult(acti, ShareActivity.class,
                pageArgs,
                4352);
        PageAnimation.pageStart(acti);
      }

    });
    if (PhoneNumberHelper.isNumber809Strict(messageEntry.senderId)) {
      HashMap<String, String> tempMap = new HashMap<>();
      tempMap.put("subscription_entry",
          PhoneNumberHelper.hidToInternationalNumber(messageEntry.senderId));
      tempMap.put("message_entry", messageEntry.uuid);
      if (extra != null && extra.get("share-target-mime-position") != null) {
        tempMap.put("pos_subscription",
            extra.get("share-target-mime-position").toString());
      } else {
        tempMap.put("pos_subscription", "0");
      }

      if (extra != null && extra.get("share-target-mime-url") != null) {
        tempMap.put("message_entry_url",
            extra.get("share-target-mime-url").toString());
      }
      tempMap.put("type_subscription", String.valueOf(messageEntry.mimeType));
      tempMap.put("message_share", messageEntry.uuid);
      Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", tempMap);
    }
  }


  /**
   * Removing before posting keeps at most one pending timeout per cell. The delay is 180,000 ms,
   * which is 3 minutes.
   */
  protected void scheduleSendTimeout() {
    Handler mainHandler = ThreadDispatcher.getMainHandler();
    //移除发送超时的 Runnable
    mainHandler.removeCallbacks(sendTimeoutRunnable);
    //3分钟后检查发送是否超时
    mainHandler.postDelayed(sendTimeoutRunnable, 180000L);
  }

  /**
   * Must run on the UI thread, and it updates only the cell bound to this uuid. Within 180 s of
   * the timestamp, or when forced, a message not queued in the sender after 5 s turns from sending
   * (1) to failed (3). Worked example: sent 2 s ago with subType 3, it becomes 1. When 200 s old
   * and still 1, it becomes 3. Returns true only while sending or failed.
   */
  public boolean updateSendState(final MessageEntry messageData, boolean startPending) {
    ThreadUtils.ensureUiThread();
    if (messageData == null) {
      return false;
    }
    // Stops a recycled row from showing the send state of a message it no longer displays.
    if (!bindedUuid.equals(messageData.uuid)) {
      FileLogger.info("attempt to bind to another cell, could not update this: " + bindedUuid);
      return false;
    }
    if (messageEntry != messageData) {
      FileLogger.info("message entry updated: " + messageData);
    }
    messageEntry = messageData;
    long currentTime = System.currentTimeMillis();
    long diff = currentTime - messageData.timestamp;
    //时间差在 0~180s 之间或强制重发，且对方可见时，消息可能仍在发送中
    if ((0 < diff && diff < 180000L || startPending)
        && !ContactHelper.isVisibleToLogin(activity.mPeerContact, activity.mLoginInfo)) {
      MessageSender sender = MessageSender.getInstance();
      if (diff >= 5000L && (sender == null || !sender.isPending(messageData.uuid))) {
        //消息不在发送队列中，不再显示发送中状态
        if (messageData.subType == 1) {
          FileLogger.info("message not in sending queue, mark as send failed - " + messageData.uuid);
          messageData.subType = 3;
        }
      } else {
        if (messageData.subType == 3 || startPending) {
          messageData.subType = 1;
        }
        // A forced restart stamps the current time, so the 180 s window starts again.
        if (startPending) {
          messageData.timestamp = currentTime;
        }
      }
    } else if (messageData.subType == 1) {
      messageData.subType = 3;
    }

    // States 2 and 5 show the status icon and then fall through to hide the progress views below.
    // State 1 shows the spinner and arms the timeout, and state 3 shows the resend button; both
    // return right away.
    switch (messageData.subType) {
      case 2:
      case 5: {
        showSendStatusIcon(messageData);
        break;
      }

      case 1: {
        setVisibilityIfChanged(resendButton, View.GONE);
        setVisibilityIfChanged(sendProgress, View.VISIBLE);
        sendProgress.startRotating();

        FileLogger.info("start rotating when begin sending: " + startPending);
        scheduleSendTimeout();
        return true;
      }

      case 3: {
        setVisibilityIfChanged(resendButton, View.VISIBLE);
        setVisibilityIfChanged(sendProgress, View.GONE);
        sendProgress.stopRotating();
        resendButton.setImageResource(R.drawable.acy);

        FileLogger.info("stop rotating when send failed: " + startPending);
        return true;
      }

      default:
        break;
    }

    // Cells with cellMode true keep the resend slot's space with INVISIBLE, while other cells
    // collapse it.
    if (cellMode != null && cellMode) {
      setVisibilityIfChanged(resendButton, View.INVISIBLE);
      setVisibilityIfChanged(sendProgress, View.GONE);
      sendProgress.stopRotating();
    } else {
      setVisibilityIfChanged(resendButton, View.GONE);
      setVisibilityIfChanged(sendProgress, View.GONE);
      sendProgress.stopRotating();
    }

    return false;
  }

  /**
   * Acts only on subType 2. A value of -1 means the time is not set, so the icon shows delivered,
   * then send started, then the third icon.
   */
  protected void showSendStatusIcon(MessageEntry entry) {
    if (!shouldShowStatus(entry)) {
      return;
    }
    if (entry.subType == 2) {
      if (entry.deliverEndTime != -1) {
        statusIcon.setImageResource(R.drawable.ae0);
      } else if (entry.sendStartTime != -1) {
        statusIcon.setImageResource(R.drawable.adx);
      } else {
        statusIcon.setImageResource(R.drawable.adz);
      }
      setVisibilityIfChanged(statusIcon, View.VISIBLE);
    }
  }

  /**
   * Acts only on failed (subType 3) entries. The entry is first marked as sending with a fresh
   * timestamp and the UI is updated, then sendEntry runs on a background thread after a delay: 0
   * ms, or 3000 ms when simulateFailure is set. If the visibility check fails, a snackbar explains
   * why instead.
   */
  protected void resendMessage() {
    final MessageEntry entry = this.messageEntry;
    if (entry == null) {
      return;
    }

    if (entry.subType == 3) {
      if (!ContactHelper.isVisibleToLogin(activity.mPeerContact, activity.mLoginInfo)) {
        int delayMillis = 0;
        if (MessageSender.simulateFailure) {
          delayMillis = 3000;
        }

        entry.timestamp = System.currentTimeMillis();
        entry.subType = 1;
        updateSendState(entry, true);
        final Runnable sendRunnable = new Runnable() {
          @Override
          public void run() {
            sendEntry(entry);
          }
        };
        ThreadDispatcher.executeDelayed(sendRunnable, delayMillis);
      } else {
        if (ContactHelper.isBlockedContact(activity.mPeerContact)) {
          SnackbarUtils.showSnackbar(activity, activity.getString(R.string.a46), -1);
        } else {
          String expiredTime = ContactHelper
              .formatTimestamp(activity, activity.mPeerContact, contactEntry.account);
          SnackbarUtils.showSnackbar(activity,
              activity.getString(R.string.i0, expiredTime),
              -1);
        }
      }
    } else {
      FileLogger.info("entry: " + entry.uuid + " status: " + entry.subType);
    }
  }

  /**
   * Subclasses may override this to send their own kinds of entry.
   */
  protected void sendEntry(MessageEntry entry) {
    MessageSender.getInstance().sendMessageWithFlag(true, entry);
  }

  /**
   * No status for subType 5 or for official or notice senders. bindCell and showSendStatusIcon
   * both use this.
   */
  protected boolean shouldShowStatus(MessageEntry entry) {
    return entry.subType != 5 && !AccountUtils
        .isOfficialAccount(entry.senderId) && !AccountUtils
        .isNoticeAccount(entry.senderId);
  }

  /**
   * Matches the checkbox's own click handling. Rows whose box is INVISIBLE or GONE ignore the tap.
   */
  protected void onCellClick() {
    if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL
        || activity.getMultiSelectMode() ==
        ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD) {
      if (selectBox.getVisibility() == VISIBLE) {
        //与多选框的点击处理一致
        selectBox.setChecked(!selectBox.isChecked());
        activity.onMultiSelect(messageEntry, selectBox);
      }
    }
  }

  //多选模式下拦截子 View 的触摸事件
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // In the delete and forward modes, every touch is taken from the children, so only the row's
    // click handler runs.
    if (activity.getMultiSelectMode() != ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL &&
        activity.getMultiSelectMode() != ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD) {
      return super.onInterceptTouchEvent(ev);
    } else {
      return true;
    }
  }

  /**
   * Ignores results for any other uuid. An eliminated entry gets the tip, shown from a background
   * thread as showWithdrawTip requires; otherwise a failure snackbar is shown.
   */
  public void onRecallResult(MessageEntry entry) {
    if (!entry.uuid.equals(pendingRecallUuid)) {
      return;
    }
    DialogUtils.dismissDialog(progressDialog);
    pendingRecallUuid = null;
    if (entry.hasEliminateFlag) {
      ThreadDispatcher.execute(new Runnable() {
        @Override
        public void run() {
          showWithdrawTip();
        }
      });
    } else {
      if (activity == null || activity.isFinishing()) {
        return;
      }
      SnackbarUtils.showSnackbar(activity, R.string.as, -1);
    }
  }

  /**
   * Must run off the UI thread. The tip appears only while the setting is on, and the setting is
   * turned off right after posting, so the tip shows at most once per enable.
   */
  public void showWithdrawTip() {
    ThreadUtils.ensureNonUiThread();
    final AppSettings settings = UserDataManager.getUserSettings();
    if (settings == null) {
      return;
    }
    if (!settings.isConversationWithdrawOneMessage()) {
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (activity != null && !activity.isFinishing()) {
          ConfirmDialog confirmDialog = new ConfirmDialog(activity);
          confirmDialog.setTitle(R.string.a7c);
          confirmDialog.setMessageRes(R.string.a7d);
          confirmDialog.setPositiveButton(R.string.nl, null);
          confirmDialog.show();
        }
      }
    });
    settings.setConversationWithdrawOneMessage(false);
  }

  /**
   * Works like showWithdrawTip, but for the setting that covers recalling recent messages.
   */
  private void showAdminWithdrawTip() {
    ThreadUtils.ensureNonUiThread();
    final AppSettings settings = UserDataManager.getUserSettings();
    if (settings == null) {
      return;
    }
    if (!settings.isConversationWithdrawRecentMessage()) {
      return;
    }
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (activity != null && !activity.isFinishing()) {
          ConfirmDialog confirmDialog = new ConfirmDialog(activity);
          confirmDialog.setTitle(AppContext.getContext().getString(R.string.a7_));
          confirmDialog.setMessageRes(R.string.a7a);
          confirmDialog.setPositiveButton(R.string.nl, null);
          confirmDialog.show();
        }
      }
    });
    settings.setConversationWithdrawRecentMessage(false);
  }

  /**
   * Does nothing unless the conversation passes isNumber802. The first group of cell types always
   * hides both reward views, and the second shows them only when the wallet has rewards enabled.
   * Types in neither group, such as 11 and 34 to 37, leave both views as they were.
   */
  private void updateRewardVisibility(MessageEntry entry) {
    if (!PhoneNumberHelper.isNumber802(activity.mConversationId)) {
      return;
    }
    switch (resolveCellType(entry)) {
      case 0:
      case 1:
      case 3:
      case 9:
      case 10:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 21:
      case 23:
      case 24:
      case 25:
      case 27:
      case 30:
      case 31:
      case 32:
      case 33:
        rewardIcon.setVisibility(View.GONE);
        rewardContainer.setVisibility(View.GONE);
        break;
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 12:
      case 15:
      case 20:
      case 22:
      case 26:
      case 28:
      case 29: {
        YeeWalletManager wallet = UserDataManager.getWalletManager();
        if (wallet != null ? wallet.isRewardEnabled() : false) {
          rewardIcon.setVisibility(View.VISIBLE);
          rewardContainer.setVisibility(View.VISIBLE);
        }
        break;
      }
      default:
        break;
    }
  }


  /**
   * Pairs a label resource with the id that the menu switch dispatches on. The ids 1 to 17 are
   * unique, and toString returns the label text.
   */
  public enum MessageAction {
    QUOTE(R.string.fp, 13),
    DONATE(R.string.fo, 16),
    COPY(R.string.jv, 1),
    FORWARD(R.string.jz, 2),
    DELETE(R.string.a78, 3),
    DELETE_ONLY(R.string.jw, 12),
    SAVE(R.string.k0, 4),
    SAVESTICKER(R.string.ju, 5),
    CLOSE(R.string.b00, 6),
    REPORTUSER(R.string.alg, 7),
    KICKOUT(R.string.zz, 8),
    ADDGROUPMANAGER(R.string.a31, 9),
    REMOVEGROUPMANAGER(R.string.a33, 10),
    SETGROUPNOTICE(R.string.a2u, 11),
    QRCODE(R.string.a68, 14),
    UUIDCOPY(R.string.aom, 15),
    WITHDRAWRECENT(R.string.a7_, 17);

    private int textRes;
    private int actionId;

    MessageAction(int textRes, int actionId) {
      this.textRes = textRes;
      this.actionId = actionId;
    }

    public int getTextRes() {
      return textRes;
    }

    public int getActionId() {
      return actionId;
    }

    @Override
    public String toString() {
      return AppContext.getContext().getString(textRes);
    }
  }

  /**
   * Pairs a label with type ids 1 to 4. WITHDRAW and ADMIN_WITHDRAW share a label.
   */
  public enum WithdrawType {
    ONLY_ME(R.string.a7e, 1),
    WITHDRAW(R.string.a7c, 2),
    ADMIN_WITHDRAW(R.string.a7c, 3),
    ADMIN_WITHDRAW_RECENT(R.string.a7_, 4);

    private int textRes;
    private int typeId;

    WithdrawType(int textRes, int typeId) {
      this.textRes = textRes;
      this.typeId = typeId;
    }

    public int getTextRes() {
      return textRes;
    }

    public int getTypeId() {
      return typeId;
    }
  }

  protected void setWithdrawSpec(final MessageEntry msg) {
    // Acts only on reminders in the REMINDER_CREATED state. The state changes at once on the
    // calling thread, while the calendar and alarm cleanup runs on a background thread.
    if ((msg.alarm != null) && msg.alarm.state.equals("REMINDER_CREATED")) {

      msg.alarm.state = "REMINDER_DELETED";
      ThreadDispatcher.execute(new Runnable() {

        @Override
        public void run() {
          CalendarHelper.removeAlarmFromCalendar(AppContext.getContext(), msg.alarm);
          UserDataManager.getCalendarAlarmManager().removeAlarm(msg.alarm.id);
          AlarmEventManager.handleReminderChange(msg.alarm);
        }

      });

    }
  }

  /**
   * True for alarm reminders in the REMINDER_ALARM state, or for a red-package message whose
   * sender is the logged-in account. The menu offers recall-recent only when this is false.
   */
  protected boolean isWithdrawable(MessageEntry msg, LoginEntry userEntry) {
    if (msg.alarm != null && "REMINDER_ALARM".equals(msg.alarm.state)) {
      return true;
    }

    return msg.redPackage != null && msg.senderHid.equals(userEntry.hid);
  }

  /**
   * Replaces any pending timeout with a new one 5000 ms out. Nothing is scheduled if the activity
   * has no poster.
   */
  private void startProgressTimer() {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    scheduler = activity.mMainThreadPoster;
    if (scheduler != null) {
      scheduler.removeTask(timeoutRunnable);
      scheduler.postTaskDelayed(timeoutRunnable, 5000L);
    }
  }

  private void updateCheckBox(MessageEntry msg) {

    if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD) {
      // Forward excludes eliminated entries, alarms, and types -1, 1 to 4, 9, 10, 20, 24 and 27.
      // It also excludes type 30 without a local file, and type 22 unless video.state is -6, -5
      // or 4.
      if (!msg.hasEliminateFlag && !msg.hasEliminate && msg.type != 9 && msg.type != 27
          && msg.alarm == null
          && (msg.type != 30 || hasLocalFile(msg))
          && (msg.type != 22 || msg.video.state == -6 || msg.video.state == -5
          || msg.video.state == 4)
          && msg.type != 20
          && (msg.type < 1 || msg.type > 4)
          && msg.type != -1
          && msg.type != 10
          && msg.type != 24) {
        selectBox.setVisibility(View.VISIBLE);
      } else {
        selectBox.setVisibility(View.INVISIBLE);
      }
    } else if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL) {
      // Delete mode allows type 9 only for GroupCreate events, and hides the box with GONE where
      // forward mode uses INVISIBLE.
      if (!msg.hasEliminateFlag && !msg.hasEliminate && msg.type != 27
          && (msg.type != 9 || msg.groupEvent.eventType.equals("GroupCreate"))) {
        selectBox.setVisibility(View.VISIBLE);
      } else {
        selectBox.setVisibility(View.GONE);
      }
    } else if (activity.getMultiSelectMode() == ConversationActivity.MultiSelectMode.NORMAL) {
      // Leaving multi-select unchecks the box, so a later multi-select starts clean.
      selectBox.setChecked(false);
      selectBox.setVisibility(View.GONE);
    }
  }

  /**
   * Cells with cellMode null only adjust GroupCreate rows, which gain room for the checkbox on
   * both sides in multi-select. Left-side bubbles in multi-select scroll their container right to
   * make room. Worked example: checkBoxSize 60 and sideMargin 20 give scrollTo(-82, 0), which
   * shifts the content 82 px right.
   */
  private void updateLayoutMargins(MessageEntry msg) {
    // 处理没有头像的 cell
    if (cellMode == null) {
      if (msg.type == 9 && msg.groupEvent.eventType
          .equals("GroupCreate")) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
        if (activity.getMultiSelectMode() !=
            ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD &&
            activity.getMultiSelectMode() !=
                ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL) {
          params.leftMargin = 0;
          params.rightMargin = 0;
        } else {
          params.rightMargin = params.leftMargin = checkBoxSize + 32;
        }
        bubbleLayout.setLayoutParams(params);
      }
      return;
    }

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
    if (!cellMode) { // 气泡在左侧
      if (activity.getMultiSelectMode() !=
          ConversationActivity.MultiSelectMode.MULTI_SELECT_FORWARD &&
          activity.getMultiSelectMode() !=
              ConversationActivity.MultiSelectMode.MULTI_SELECT_DEL) {
        bubbleContainer.scrollTo(0, 0);
        // Type 30 uses bubbleMarginStart on the right, and every other type uses bubbleMarginEnd.
        if (messageEntry.type == 30) {
          params.rightMargin = bubbleMarginStart;
        } else {
          params.rightMargin = bubbleMarginEnd;
        }
      } else {
        bubbleContainer.scrollTo(-32 - checkBoxSize + sideMargin / 2, 0);
        if (messageEntry.type == 30) {
          // In multi-select, type 30 keeps bubbleMarginStart unless it is sending (1), failed (3),
          // or subType 5 with no local file. In those cases the right margin becomes checkBoxSize
          // + 32 - sideMargin / 2.
          if (messageEntry.subType != 1
              && messageEntry.subType != 3
              && (messageEntry.subType != 5 || hasLocalFile(messageEntry))) {
            params.rightMargin = bubbleMarginStart;
          } else {
            params.rightMargin = checkBoxSize + 32 - sideMargin / 2;
          }
        } else {
          params.rightMargin = bubbleMarginEnd;
        }
      }
      bubbleLayout.setLayoutParams(params);
    } else { // 气泡在右侧
      // Right-side bubbles never shift, so the scroll resets and both margins are restored.
      bubbleContainer.scrollTo(0, 0);
      params.leftMargin = bubbleMarginStart;
      params.rightMargin = bubbleMarginEnd;
    }
  }

  private boolean hasLocalFile(MessageEntry msg) {
    // True only when the entry has a file path that exists and is a regular file. A null entry,
    // null metadata or a null path gives false.
    if (msg != null && msg.fileMeta != null && msg.fileMeta.path != null) {
      File file = new File(msg.fileMeta.path);
      return file.exists() && file.isFile();
    }
    return false;
  }
}
