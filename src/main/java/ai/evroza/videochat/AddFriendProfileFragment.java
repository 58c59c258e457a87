/*
 * Shows the profile of a user who is not yet a friend. From it the viewer can send or accept a
 * friend request, send a follow-up request message, or block the user, and when the page is opened
 * from a group, the viewer can see and lift that user's ban in the group. onCreateView wires the
 * views, registers listeners and posts a task that picks buttons from the viewer's block labels;
 * showContact later stores the contact and sets the add button and pending message. Network work
 * runs on background threads, and UI changes are posted back to the main thread and skipped once
 * isActivityInvalid reports true. banEndTime is shared by the ban paths, and onDestroy undoes the
 * registrations.
 */
package ai.evroza.videochat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Serves as the contact callback (showContact), as the message-store listener whose onCallEvent
 * reacts to group manager changes, and as the click listener for its own buttons and the ban row.
 */
public class AddFriendProfileFragment extends BaseProfileFragment implements MessageStore.ContactCallback, View.OnClickListener {
  private View rootView;
  private CardView messageCard;
  private TextView messageText;
  private Button addButton;
  private Button blockButton;
  private Button unblockButton;
  private Button sendRequestButton;
  private Bitmap avatar;
  private ContactEntry contact;
  private ProgressDialog progressDialog;
  private View banView;
  private TextView banTitleText;
  private TextView banTimeText;
  private TaskRunner handler;
  private ListDialog optionsDialog;
  private ConfirmDialog inputDialog;
  private ConfirmDialog errorDialog;
  private ConfirmDialog blockDialog;
  /**
   * True when the arguments carry request type 2, or after sendFriendRequest gets result 1.
   * refreshButtonState then keeps the add button disabled with the sent-request text.
   */
  private boolean isRequestMode = false;

  /**
   * End of the viewed user's group ban, on the same clock as LoginEntry.getServerTime().
   * scheduleBanEnd writes it, and updateBanText, the ban row click and onActivityResult read it; 0
   * means no ban is scheduled.
   */
  private long banEndTime = 0;

  /**
   * Registered at the end of onCreateView for one action and unregistered in onDestroy; it
   * replaces the shown request message with the reply text carried in the broadcast.
   */
  BroadcastHelper.IntentListener replyReceiver = new BroadcastHelper.IntentListener() {
    @Override
    public void onReceive(Intent intent) {
      // Only this action was registered, but the check keeps other intents from clearing
      // messageText with a null extra.
      if ("action.friend.request.reply.change".equals(intent.getAction())) {
        String content = intent.getStringExtra("extra.friend.request.reply.msg");
        messageText.setText(content);
      }
    }
  };

  /**
   * Clears any items already on the title bar menu before inflating, so repeated setup does not
   * stack duplicate items. The menu item opens the invite dialog for the loaded contact and does
   * nothing until showContact has stored one.
   */
  @Override
  protected void setupTitleBar(YCTitleBar ycTitleBar) {
    super.setupTitleBar(ycTitleBar);
    Menu menu = ycTitleBar.getMenu();
    if (menu != null && menu.size() > 0){
      menu.clear();
    }
    ycTitleBar.inflateMenu(R.menu.o);
    ycTitleBar.getMenu().findItem(R.id.afu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (contact != null) {
          Bundle args = new Bundle();
          args.putString("key_source", "0");
          DialogHelper.showInviteDialog(containerActivity, contact.account, args);
        }
        // Returning false leaves the click unconsumed, so other handlers may still see it.
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      // Only type 2 switches on request mode; a missing key defaults to 0 and leaves it off.
      isRequestMode = args.getInt("add.friend.request.type", 0) == 2;
    }
    rootView = inflater.inflate(R.layout.pi, container, false);
    messageCard = (CardView) rootView.findViewById(R.id.b22);
    messageText = (TextView) rootView.findViewById(R.id.b20);
    sendRequestButton = (Button) rootView.findViewById(R.id.b21);
    addButton = (Button) rootView.findViewById(R.id.b1v);
    blockButton = (Button) rootView.findViewById(R.id.b1z);
    unblockButton = (Button) rootView.findViewById(R.id.b1y);
    banView = rootView.findViewById(R.id.b1w);
    TextView titleText = (TextView) banView.findViewById(R.id.amr);
    titleText.setText(R.string.a9m);
    banTitleText = (TextView) banView.findViewById(R.id.ak_);
    banTitleText.setText(R.string.a9q);
    banTimeText = (TextView) banView.findViewById(R.id.d2);
    banView.setOnClickListener(this);
    sendRequestButton.setOnClickListener(this);
    addButton.setOnClickListener(this);
    blockButton.setOnClickListener(this);

    // The root view must at least fill the space below the title bar. For example, a 1920 px
    // screen with a 168 px title bar and a translucent status bar at density 3 (26 dp = 78 px)
    // gives 1674 px.
    int h = ScreenUtils.getScreenHeight();
    h -= callback.getTitleBarHeight();
    if(DeviceInfo.hasTranslucentStatusBar()) {
      h -= ScreenUtils.dpToPx(26);
    }
    rootView.setMinimumHeight(h);

    // Registers for onCallEvent; the matching removeLoginListener is in onDestroy.
    MessageStore messageStore = UserDataManager.getChatManager();
    if (messageStore != null) {
      messageStore.addLoginListener(this);
    }
    // Owns the posted block-state task and the delayed hideBanRunnable; onDestroy removes the
    // runnable and releases it.
    handler = new TaskRunner(this);

    trackInviteShow();

    // Decides which action buttons to show. The viewer's profile labels hold blocked user ids,
    // which blockContact adds to, and the local contact's addSource decides whether blocking is
    // offered. If the viewer is logged out or has no profile, the buttons stay as inflated.
    handler.post(new TaskCallback() {
      @Override
      public void onRun() {
        if (isActivityInvalid()) {
          return;
        }

        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(loginEntry == null || !loginEntry.isLoggedIn()) {
          return;
        }

        // Stays 0 when the contact manager or the local entry is missing, which hides the block
        // button in updateActionButtons.
        int contactAddSource = 0;
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager != null) {
          ContactEntry entry = contactManager.getContact(subtitle);
          if (entry != null) {
            contactAddSource = entry.addSource;
          }
        }

        ContactEntry selfEntry = UserDataManager.getAccountManager().getProfile();
        if (selfEntry != null) {
          if ((selfEntry.labels != null) && selfEntry.labels.contains(subtitle)) {
            updateActionButtons(true, contactAddSource);
          } else {
            updateActionButtons(false, contactAddSource);
          }
        }
      }
    });

    // Registered after the views exist, because the receiver writes to messageText.
    BroadcastHelper.register(replyReceiver, "action.friend.request.reply.change");
    return rootView;
  }

  /**
   * Reposts to the handler so the visibility changes run after isActivityInvalid is checked. A
   * blocked user shows only the unblock button. Otherwise the add button shows, and block shows
   * only when addSource is 1, the case in which the add button accepts the user's request through
   * addContact.
   */
  private void updateActionButtons(final boolean addToBlockList, final int contactAddSource) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }

        if (addToBlockList) {
          addButton.setVisibility(View.GONE);
          blockButton.setVisibility(View.GONE);
          unblockButton.setVisibility(View.VISIBLE);
        } else {
          if (contactAddSource == 1) {
            blockButton.setVisibility(View.VISIBLE);
          } else {
            blockButton.setVisibility(View.GONE);
          }
          addButton.setVisibility(View.VISIBLE);
          unblockButton.setVisibility(View.GONE);
        }
      }
    });
  }

  private void trackInviteShow() {
    Analytics.logNetworkEventWithParam("User_invite", "Invite_show", "Add_friend");
  }

  /**
   * Stores the contact and avatar that the other methods read. contact stays null until this runs,
   * so the add, invite and pending-message paths do nothing before then.
   */
  @Override
  public void showContact(ContactEntry contact, Bitmap avatar) {
    this.contact = contact;
    this.avatar = avatar;
    refreshButtonState();
  }

  /**
   * Picks one of three add-button states: disabled with the sent text in request mode, and
   * otherwise enabled with the accept text when addSource is 1 or the send-request text for any
   * other source. With no contact it leaves the button alone but still loads the pending message.
   */
  private void refreshButtonState() {
    if (contact != null) {
      if (isRequestMode) {
        addButton.setEnabled(false);
        addButton.setText(R.string.ff);
      } else {
        if (contact.addSource == 1) {

          addButton.setEnabled(true);
          addButton.setText(R.string.fk);
        } else {
          addButton.setEnabled(true);
          addButton.setText(R.string.fj);
        }
      }
    }
    if (!TextUtils.isEmpty(subtitle)) {
      showPendingMessage();
    }
  }

  /**
   * Re-queries the ban state on every resume, so a change made in BannedTimeFragment or elsewhere
   * shows up on return.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshBanStatus();
  }

  /**
   * Runs off the main thread and returns without touching the ban row when the group id, group
   * entry, user id, account or login is missing, or when the viewed user is a manager or the
   * owner. A viewer who is neither in the group nor a contact of it gets the row hidden.
   */
  public void refreshBanStatus() {
    if (TextUtils.isEmpty(contactId)) {
      return;
    }
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
          return;
        }
        ContactEntry group = contactManager.getContact(contactId);
        if (group == null) {
          return;
        }
        // managers and the owner of the group cannot be banned
        if (TextUtils.isEmpty(subtitle) || group.aliases.contains(subtitle) || group.owner.equals(subtitle)) {
          return;
        }
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
          return;
        }
        final LoginEntry loginEntry = accountManager.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          return;
        }
        if (!ContactHelper.isEntryContainedIn(group, loginEntry.hid)
            && !ContactHelper.isContactOfEntry(group, loginEntry.hid)) {
          setBanVisibility(View.GONE);
          return;
        }

        // The finally block runs even when the status request throws, so the row is then shown
        // from whatever timestamp the group entry already holds.
        try {
          GroupApi.getGroupBannedStatus(loginEntry, group);
        } catch (ApiException e) {
          e.printStackTrace();
        } finally {
          // scheduleBanEnd sets banEndTime before returning, so updateBanText two lines later
          // formats the new value.
          scheduleBanEnd(ContactHelper.getTimestamp(group, subtitle));
          setBanVisibility(View.VISIBLE);
          updateBanText(banEndTime, loginEntry.getServerTime());
        }
      }
    });
  }

  /**
   * Hides only the ban title and time; the row itself stays visible so the user can still open
   * BannedTimeFragment.
   */
  private Runnable hideBanRunnable = new Runnable() {
    @Override
    public void run() {
      if (isActivityInvalid()) {
        return;
      }
      setBanInfo(View.GONE, null);
    }
  };

  /**
   * Stores ts and then, on a background thread, posts hideBanRunnable to fire when the ban ends.
   * For example, ts 1,000,060,000 with server time 1,000,000,000 gives a 60,000 ms delay, while a
   * past or zero ts gives 0 and hides the details at once. Removing the earlier callback first
   * means only the latest end time counts.
   */
  public void scheduleBanEnd(final long ts) {
    this.banEndTime = ts;
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        UserProfileManager accountManager = UserDataManager.getAccountManager();
        if (accountManager == null) {
          return;
        }
        LoginEntry loginEntry = accountManager.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          return;
        }
        long delay = 0;
        if (ts - loginEntry.getServerTime() > 0) {
          delay = ts - loginEntry.getServerTime();
        }
        if (delay < Long.MAX_VALUE) {
          handler.removeCallbacks(hideBanRunnable);
          handler.postDelayed(hideBanRunnable, delay);
        }
      }
    });
  }

  /**
   * Can be called from any thread, since the change is posted to the main thread.
   */
  public void setBanVisibility(final int visible) {
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }
        banView.setVisibility(visible);
      }
    });
  }

  /**
   * A null time is only used together with GONE, so no empty label is left visible.
   */
  public void setBanInfo(final int visible, final String time) {
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }
        banTitleText.setVisibility(visible);
        banTimeText.setVisibility(visible);
        banTimeText.setText(time);
      }
    });
  }

  /**
   * Shows the end time only while the ban is still running on the server clock; otherwise it hides
   * the details. Callers pass banEndTime, which is also the value formatted, using
   * SimpleDateFormat's device-default time zone.
   */
  public void updateBanText(long endTime, long serverTime) {
    if (endTime > serverTime) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      Date resultDate = new Date(banEndTime);
      setBanInfo(View.VISIBLE, AppContext.get().getString(R.string.a9y,
          dateFormat.format(resultDate)));
    } else {
      setBanInfo(View.GONE, null);
    }
  }

  private void showPendingMessage() {
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        ContactManager contactManager = UserDataManager.getContactManager();
        // The stored request text is the one sendRequestMessage saved after a successful send;
        // with no contact manager it counts as empty, which hides the card.
        final String pendingMessage =
            contactManager == null ? "" : contactManager.getContactRequest(subtitle);
        ContactEntry e = contact;
        // Only addSource 1, 2 and 3 allow the card, and a null contact never does.
        final boolean sourceAvailable = e != null
            && ((e.addSource == 1)
              || (e.addSource == 3)
              || (e.addSource == 2));
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }
            if (sourceAvailable && !TextUtils.isEmpty(pendingMessage)) {
              messageCard.setVisibility(View.VISIBLE);
              messageText.setText(pendingMessage);
            } else {
              messageCard.setVisibility(View.GONE);
            }
          }
        });
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v == sendRequestButton) {
      showRequestDialog();
    } else if (v == addButton) {
      if (callback != null) {
        // Logs the send-invite event only when the page was entered from a dynamic invite link.
        if ("from.dynamiclink.action.invite".equals(callback.getEntryAction())) {
          Analytics.logNetworkEventWithParam(
              "User_invite", "GetInvite_behavior", "Send_invite");
          FileLogger.info("[KAI] enter from dynamic");
        }
      }

      if (contact == null) {
        return;
      }

      // With addSource 1 the button accepts the other user's request directly. addContact makes
      // network calls, so it runs on a background thread, while other sources first ask for a
      // request message.
      if (contact.addSource == 1) {
        ThreadDispatcher.execute(new Runnable() {
          @Override
          public void run() {
            addContact(contact);
          }
        });
      } else {
        showAddDialog();
      }
    } else if (v == banView) {
      // While the ban is still running, the row offers to lift it. Otherwise it opens
      // BannedTimeFragment for the user and group with request code 10000, whose result
      // onActivityResult handles.
      ThreadDispatcher.execute(new Runnable() {
        @Override
        public void run() {
          UserProfileManager accountManager = UserDataManager.getAccountManager();
          if (accountManager != null) {
            LoginEntry loginEntry = accountManager.getLoginEntry();
            if (loginEntry != null
                    && loginEntry.isLoggedIn()
                    && banEndTime > loginEntry.getServerTime()) {
              ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                  showOptions(getContext(), Option.BANNEDCANCEL, Option.CANCEL);
                }
              });
              return;
            }
          }
          Bundle args = new Bundle();
          args.putString("extra.hid", subtitle);
          args.putString("extra.groupid", contactId);
          DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(AddFriendProfileFragment.this,
              BannedTimeFragment.class, args, 10000,
              1);
        }
      });
    }else if (v == blockButton) {
      // Dismisses any earlier block dialog so that only one exists; onDestroy dismisses the last
      // one.
      DialogUtils.dismissDialog(blockDialog);
      blockDialog = new ConfirmDialog(containerActivity, getString(R.string.ajc));
      blockDialog.setNegativeButton(R.string.aja, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          HashMap<String, String> mapExtra = new HashMap<String, String>();
          mapExtra.put("block", "cancel");
          mapExtra.put("position", "request");
          Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", mapExtra);
          dialog.dismiss();
        }
      });
      blockDialog.setPositiveButton(R.string.aje, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          blockContact();
        }
      });
      blockDialog.show();
      // The click, cancel and confirm steps each log a personal_block event with a different block
      // value.
      HashMap<String, String> mapExtra = new HashMap<String, String>();
      mapExtra.put("block", "click");
      mapExtra.put("position","request");
      Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", mapExtra);
    }
  }

  /**
   * Holds the response code of a failed blacklist update. blockContact updates the cache and
   * buttons only while this still equals HTTP_OK. It is reset before each request, and the catch
   * below records a failure.
   */
  private int errorCode = HttpURLConnection.HTTP_OK;
  /**
   * Requires a connection, then shows a reused progress dialog and calls updateBlacklist on a
   * background thread. On success it adds the user to the profile labels, which the startup check
   * in onCreateView reads, swaps the buttons to unblock and broadcasts the block. Each early
   * return dismisses the progress dialog.
   */
  private void blockContact() {
    HashMap<String, String> mapExtra = new HashMap<String, String>();
    mapExtra.put("block", "confirm");
    mapExtra.put("position","request");
    Analytics.logAlternateEventWithMap(AppContext.get(), "personal_block", mapExtra);
    if (!NetworkMonitor.isConnected()) {
      SnackbarUtils.showSnackbar(containerActivity, R.string.ft, -1);
      return;
    }
    if (progressDialog == null) {
      progressDialog = DialogHelper.createProgressDialog(containerActivity,
              AppContext.get().getString(R.string.g_));
    }
    progressDialog.show();
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          DialogUtils.dismissDialog(progressDialog);
          return;
        }
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if (entry == null || !entry.isLoggedIn()) {
          DialogUtils.dismissDialog(progressDialog);
          return;
        }
        // Resetting here means a failure from an earlier attempt cannot block the cache update of
        // this one.
        errorCode = HttpURLConnection.HTTP_OK;
        try {
          boolean result = ContactApi.updateBlacklist(entry, 1, false, new String[]{subtitle});
          FileLogger.info("[rb] stranger join blacklist result: " + result);
          if (!result) {
            errorCode = -1;
          }
        } catch (ApiException e) {
          // add failed
          errorCode = e.responseCode;
          FileLogger.debug("[rb] stranger join blacklist failed, errorCode:" + errorCode + ",extraMsg:" + e.getDetailMessage());
        } finally {
          DialogUtils.dismissDialog(progressDialog);
        }

        if (errorCode == HttpURLConnection.HTTP_OK) {
          // add to cache
          ContactEntry entry1 = UserDataManager.getAccountManager().getProfile();
          // The contains check keeps a second block from adding the same id twice.
          if (entry1 != null && entry1.labels != null && !entry1.labels.contains(subtitle)) {
            entry1.labels.add(subtitle);
            UserDataManager.getAccountManager().updateProfile(entry1);
            UserDataManager.getContactManager().saveContact(entry1);
          }

          ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
              if (isActivityInvalid()) {
                return;
              }
              addButton.setVisibility(View.GONE);
              blockButton.setVisibility(View.GONE);
              unblockButton.setVisibility(View.VISIBLE);
            }
          });

          BroadcastHelper.send("blocked.apply.add.friend");
        }
      }
    });
  }
  /**
   * Builds a list dialog from the given options in their argument order and maps a tapped row back
   * to its Option by position. One ListDialog is reused, and a call while it is showing returns
   * early, so repeated taps do not rebuild it. Actions run on a background thread: type 1 calls
   * applyBan and type 2 only dismisses.
   */
  protected void showOptions(Context ctx, final Option... options) {
    final List<Option> optionList =  new ArrayList<Option>();
    for (Option option : options) {
      optionList.add(option);
    }

    // create appropriate dialog
    if (optionsDialog == null) {
      optionsDialog = new ListDialog(ctx);
    }
    if (optionsDialog.isShowing()) {
      return;
    }

    // setup options and display dialog
    List<String> optionStringList = new ArrayList<String>();
    for (Option option : optionList) {
      optionStringList.add(AppContext.get().getString(option.getTitleRes()));
    }
    optionsDialog.setItems(optionStringList);

    optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        ThreadDispatcher.execute(new Runnable() {
          @Override
          public void run() {
            switch (optionList.get(position).getActionType()) {
              case 1:
                applyBan();
                break;
              case 2:
                DialogUtils.dismissDialog(optionsDialog);
                break;
              default:
                break;
            }
          }
        });
      }
    });

    optionsDialog.show();
  }

  /**
   * Each option pairs the title shown in the list with the action type that showOptions switches
   * on.
   */
  public enum Option {
    BANNEDCANCEL(R.string.a9n,1),
    CANCEL(R.string.bb,2);

    private int titleRes;
    private int actionType;

    Option(int titleRes, int actionType) {
      this.titleRes = titleRes;
      this.actionType = actionType;
    }

    public int getTitleRes() {
      return this.titleRes;
    }

    public int getActionType() {
      return this.actionType;
    }

    @Override
    public String toString() {
      return AppContext.get().getString(this.titleRes);
    }
  }

  /**
   * Returns true at once, whatever the outcome. The real result reaches onBanResult on the main
   * thread after the options dialog is dismissed. Every early return inside the try still passes
   * through finally, so a missing account, login, manager or group is reported as false.
   */
  public boolean applyBan() {
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        boolean result = false;
        try {
          UserProfileManager accountManager = UserDataManager.getAccountManager();
          if (accountManager == null) {
            return;
          }
          LoginEntry loginEntry = accountManager.getLoginEntry();
          if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
          }
          ContactManager contactManager = UserDataManager.getContactManager();
          if (contactManager == null) {
            return;
          }
          ContactEntry group = contactManager.getContact(contactId);
          if (group == null) {
            return;
          }
          try {
            // Passes a length of 0L for the viewed user in this group; a thrown ApiException shows
            // a toast for its status and leaves result false.
            result = GroupApi.banGroupMember(loginEntry, group, subtitle, 0L);
          } catch (ApiException e) {
            if (containerActivity != null) {
              ErrorToaster.showToast(containerActivity, e.statusNo);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          final boolean banned = result;
          ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
              DialogUtils.dismissDialog(optionsDialog);
              onBanResult(banned);
            }
          });
        }
      }
    });
    return true;
  }

  /**
   * On success, scheduling 0 makes the hide task run with no delay, so the ban details disappear
   * before the snackbar is read. A false result changes nothing.
   */
  public void onBanResult(boolean ban) {
    if (ban) {
      scheduleBanEnd(0);
      if (containerActivity != null) {
        SnackbarUtils.showSnackbar(containerActivity, R.string.a9p, -1);
      }
    }
  }

  private void showAddDialog() {
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        // Tries a normal login first and a silent login once if that is not enough; if both fail
        // the dialog never opens.
        LoginManager.peekInstance().loginWithoutRelogin();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          LoginManager.peekInstance().loginSilently();
          loginEntry = UserDataManager.getAccountManager().getLoginEntry();
          if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("relogin failed");
            return;
          }
        }

        ContactEntry entry = UserDataManager.getAccountManager().getProfile();
        if (entry != null){
          // An id in extraLabels wins over one in labels, the blocked list, so each case shows its
          // own snackbar and no dialog.
          if (entry.extraLabels != null && entry.extraLabels.contains(subtitle)) {
            SnackbarUtils.showSnackbar(containerActivity, R.string.ajg, -1);
            return;
          } else if (entry != null && entry.labels != null && entry.labels.contains(subtitle)) {
            SnackbarUtils.showSnackbar(containerActivity, R.string.ajf, -1);
            return;
          }
        }

        if (entry == null) {
          return;
        }
        // The viewer's masked display name is formatted into the dialog message.
        final String account = entry.getMaskedDisplayName();
        final Bundle args = getArguments();
        if (args != null) {
          args.getString("extra_from");
        }
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }

            String message = containerActivity.getString(R.string.fy, account);
            String hint = containerActivity.getString(R.string.a7s);

            inputDialog =
                DialogHelper.buildEditTextDialog(containerActivity, message, hint, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        if (isActivityInvalid()) {
                          return;
                        }
                        if (inputDialog != null) {
                          // When offline, the input dialog stays open and an error dialog is shown
                          // over it.
                          if (!NetworkMonitor.isConnected()) {
                            showErrorDialog(containerActivity, DialogHelper.getResultMessage(containerActivity, -1));
                            return;
                          }

                          // The text is trimmed before sending, and the request then runs on its
                          // own PriorityThread while the progress dialog stays up until
                          // sendFriendRequest posts its dismissal.
                          EditText editText =
                              (EditText) inputDialog.findViewById(R.id.qp);
                          final String text = editText.getText().toString().trim();

                          dialog.dismiss();

                          if (progressDialog == null) {
                            progressDialog = DialogHelper.createProgressDialog(containerActivity,
                                AppContext.get().getString(R.string.g_));
                          }
                          progressDialog.show();

                          new PriorityThread(new Runnable() {
                            @Override
                            public void run() {
                              sendFriendRequest(contact, text);
                            }
                          }).start();
                        }
                        if (AccountManager2.isSystemAccount(subtitle)){
                          Analytics.logEventWithParam(AppContext.get(),"ycSantaClaus","addSantaClausContact","1");
                        }

                        Analytics.logNetworkEventWithParam("User_invite", "Invite_click", "Add_friend");

                        FirebaseAnalyticsTracker.getInstance().setUserProperty("inviteActions", "invite_actions", "share");
                        Analytics.logAlternateEventWithParam(AppContext.get(), "invited_friends","invited_friends","share");
                      }
                    }, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    });
            inputDialog.show();
          }
        });
      }
    });
  }

  private void showRequestDialog() {
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }

        // Uses the same login retry as showAddDialog; this dialog refuses only ids in extraLabels,
        // not blocked ones.
        LoginManager.peekInstance().loginWithoutRelogin();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          LoginManager.peekInstance().loginSilently();
          loginEntry = UserDataManager.getAccountManager().getLoginEntry();
          if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("relogin failed");
            return;
          }
        }

        ContactEntry entry = UserDataManager.getAccountManager().getProfile();
        if (entry != null && entry.extraLabels != null && entry.extraLabels.contains(subtitle)) {
          SnackbarUtils.showSnackbar(containerActivity, R.string.ajd, -1);
          return;
        }

        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {

            if (isActivityInvalid()) {
              return;
            }

            String hint = AppContext.get().getString(R.string.a7r);
            inputDialog =
                    DialogHelper.buildHintInputDialog(containerActivity, hint, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        if (isActivityInvalid()) {
                          return;
                        }
                        if (inputDialog != null) {
                          if (!NetworkMonitor.isConnected()) {
                            showErrorDialog(containerActivity, DialogHelper.getResultMessage(containerActivity, -1));
                            return;
                          }
                          EditText editText =
                                  (EditText) inputDialog.findViewById(R.id.qp);
                          final String text = editText.getText().toString().trim();

                          dialog.dismiss();

                          if (progressDialog == null) {
                            progressDialog = DialogHelper.createProgressDialog(containerActivity,
                                    AppContext.get().getString(R.string.g_));
                          }
                          progressDialog.show();

                          new PriorityThread(new Runnable() {
                            @Override
                            public void run() {
                              sendRequestMessage(text);
                            }
                          }).start();
                        }
                        if (AccountManager2.isSystemAccount(subtitle)){
                          Analytics.logEventWithParam(AppContext.get(),"ycSantaClaus","addSantaClausContact","1");
                        }
                      }
                    }, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    });
            // The positive button starts disabled and the watcher enables it only while the field
            // has text, so an empty message cannot be confirmed.
            EditText editText = (EditText) inputDialog.findViewById(R.id.qp);
            editText.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

              }

              @Override
              public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

              }

              @Override
              public void afterTextChanged(Editable s) {
                Button okBtn = inputDialog.getPositiveButton();
                if (TextUtils.isEmpty(s)) {
                  if (okBtn.isEnabled()) {
                    okBtn.setEnabled(false);
                  }
                } else {
                  if (!okBtn.isEnabled()) {
                    okBtn.setEnabled(true);
                  }
                }
              }
            });
            Button okBtn = inputDialog.getPositiveButton();
            okBtn.setEnabled(false);
            inputDialog.show();
          }
        });
      }
    });
  }

  /**
   * Sends a request message to the viewed user as a push payload on channel 3. Success is reported
   * later to pushCallback, which dismisses the progress dialog. If the send is accepted, the text
   * is stored as the contact request, so showPendingMessage shows it on later visits, and the card
   * is shown at once.
   */
  private void sendRequestMessage(final String text) {
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        LoginManager.peekInstance().loginWithoutRelogin();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
          LoginManager.peekInstance().loginSilently();
          loginEntry = UserDataManager.getAccountManager().getLoginEntry();
          if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("relogin failed");
            DialogUtils.dismissDialog(progressDialog);
            return;
          }
        }

        // Returning here leaves the progress dialog to be dismissed by nothing but a later call.
        ContactEntry self = UserDataManager.getAccountManager().getProfile();
        if (self == null) {
          return;
        }
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager == null) {
          return;
        }

        // Both ends are written as international numbers derived from the ids, and the uuid links
        // this send to the pushCallback result.
        PayloadHyperText payload = new PayloadHyperText();
        payload.from = PhoneNumberHelper.hidToInternationalNumber(loginEntry.hid);
        payload.to = PhoneNumberHelper.hidToInternationalNumber(subtitle);
        payload.action = 6;
        payload.ctime = System.currentTimeMillis();
        // The product is 5,184,000, which is 60 days when read as seconds.
        payload.lifetime = 60L * 60 * 24 * 30 * 2;
        payload.uuid = UUID.randomUUID().toString();
        payload.mimeType = "text/plain";
        payload.body3 = text;
        payload.addContactRequest = false;
        payload.senderName = self.name;
        try {
          payload.payloadText = payload.toJsonString();
        } catch (JSONException e) {
          return;
        }

        final boolean sendResult = PushDispatcher.sendPacketWithCallback(
            3, payload.serialize(), null, payload.uuid,
                pushCallback);
        // Storing only on an accepted send keeps a failed message from appearing as pending later.
        if (sendResult) {
          contactManager.setContactRequest(subtitle, text);
        }

        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {

            if (isActivityInvalid()) {
              return;
            }
            DialogUtils.dismissDialog(progressDialog);
            if (!sendResult) {
              showErrorDialog(containerActivity, getString(R.string.fs));
            } else {
              messageCard.setVisibility(View.VISIBLE);
              messageText.setText(text);
            }
          }
        });
      }
    });
  }

  /**
   * Can be called from background threads, which addContact and sendFriendRequest do.
   */
  private void showErrorDialog(final Context context, final String message) {
    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }
        // Rebuilt on each call, so its message and context come from the latest call.
        DialogUtils.dismissDialog(errorDialog);
        errorDialog = null;
        if (errorDialog == null) {
          errorDialog =
                  DialogHelper.createMessageDialog(context, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });
        }
        errorDialog.show();
      }
    });
  }

  /**
   * Runs on a background thread. When offline it shows an error and stops. It then checks the same
   * two label lists as showAddDialog, but by contact.account, shows the progress dialog and calls
   * acceptFriendRequest. Only result 1 adds the friend, disables the button with the added text
   * and tells the callback that the contacts changed.
   */
  private void addContact(ContactEntry contact) {
    if (!NetworkMonitor.isConnected()) {
      ThreadDispatcher.postToMain(new Runnable() {
        @Override
        public void run() {
          if (isActivityInvalid()) {
            return;
          }
          showErrorDialog(containerActivity, DialogHelper.getResultMessage(containerActivity, -1));
        }
      });

      return;
    }

    ContactEntry entry = UserDataManager.getAccountManager().getProfile();
    if (entry != null){
      if (entry.extraLabels != null && entry.extraLabels.contains(contact.account)) {
        SnackbarUtils.showSnackbar(containerActivity, R.string.ajg, -1);
        return;
      } else if (entry != null && entry.labels != null && entry.labels.contains(contact.account)) {
        SnackbarUtils.showSnackbar(containerActivity, R.string.ajf, -1);
        return;
      }
    }

    // Stays -1 if the call throws, which falls to the default case and leaves the button as it
    // was.
    int result = -1;

    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }
        if (progressDialog == null) {
          progressDialog =
                  DialogHelper.createProgressDialog(containerActivity, containerActivity.getString(R.string.g_));
        }
        progressDialog.show();
      }
    });

    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
    // The invite info comes from the contact's own source fields, unlike sendFriendRequest, which
    // may fill them from the group.
    String inviteInfo = ContactCodes.InviteInfo.buildFromContact(contact);


    try {
      result = ContactApi.acceptFriendRequest(loginEntry, contact.account, inviteInfo);
    } catch (ApiException e) {
      // Status -33 gets a snackbar, and any other status gets the general error dialog.
      if (e.statusNo == -33) {
        SnackbarUtils.showSnackbar(containerActivity, R.string.ru, -1);
      } else {
        showErrorDialog(containerActivity, DialogHelper.getResultMessage(containerActivity, e.statusNo));
      }
    }

    ThreadDispatcher.postToMain(new Runnable() {
      @Override
      public void run() {
        if (isActivityInvalid()) {
          return;
        }
        if (progressDialog != null && progressDialog.isShowing()){
          progressDialog.dismiss();
        }
      }
    });

    switch (result) {
      case 1:
        ContactHelper.addFriend(loginEntry, contact, contact.source, null);
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }
            addButton.setEnabled(false);
            addButton.setText(R.string.fl);
            callback.setContactChanged(true);
          }
        });
        break;
      default:
        break;
    }
  }

  /**
   * Runs on a PriorityThread and sends the request with invite info describing where the user was
   * found. For example, with contactName "Group", an empty contact.sourceDetail and contactId
   * "g1", the detail becomes "g1" and an empty sourceTag becomes the group's name; outside a group
   * both come from the contact even when empty.
   */
  protected void sendFriendRequest(final ContactEntry contact, final String text) {
    final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
    int result = -1;

    String sourceTag = null;
    ContactEntry groupEntry = null;
    if (!TextUtils.isEmpty(contactId)) {
      groupEntry = UserDataManager.getContactManager().getContact(contactId);
    }
    if (groupEntry != null) {
      sourceTag = groupEntry.getName();
    }
    final String sourceName = contactName;
    boolean fromGroup = TextUtils.equals(sourceName, "Group");
    // within a group, missing source details fall back to the group id and the group name
    final String sourceDetail =
        !fromGroup || !TextUtils.isEmpty(contact.sourceDetail) ? contact.sourceDetail : contactId;
    if (!fromGroup || !TextUtils.isEmpty(contact.sourceTag)) {
      sourceTag = contact.sourceTag;
    }


    try {
      String inviteInfo = ContactCodes.InviteInfo.buildByJson(sourceName, sourceDetail, sourceTag);
      result =
          ContactApi.sendFriendRequest(loginEntry, contact.account, inviteInfo, text);
    } catch (ApiException e) {
      if (e.statusNo == -33) {
        SnackbarUtils.showSnackbar(containerActivity, R.string.ru, -1);
      } else {
        showErrorDialog(containerActivity, DialogHelper.getResultMessage(containerActivity, e.statusNo));
      }
      e.printStackTrace();
    } finally {
      // The progress dialog is dismissed whether the call returns or throws.
      ThreadDispatcher.postToMain(new Runnable() {
        @Override
        public void run() {
          if (isActivityInvalid()) {
            return;
          }
          if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
          }
        }
      });
    }

    final ContactManager contactManager = UserDataManager.getContactManager();
    if (contactManager == null) {
      return;
    }

    // Read before any of the posted changes below, so it reflects whether the account was known
    // before this request.
    final boolean alreadyContact = contactManager.hasContactEntry(contact.account);

    switch (result) {
      // Results 4 and 5 show a status message built from the result code itself.
      case 4:
      case 5:
        final int code = result;
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }
            showErrorDialog(containerActivity, DialogHelper.getStatusMessage(containerActivity, code));
          }
        });
        break;
      case 1:
        final String sourceTagFinal = sourceTag;
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }


            // Turning on request mode makes later refreshButtonState calls keep the sent state.
            isRequestMode = true;
            addButton.setEnabled(false);
            addButton.setText(R.string.ff);

            if (!alreadyContact) {
              contactManager.hasTemporaryContact();
              contactManager.hasTemporaryFace();
            }

            // Records the add time and puts the account first in the invite group and into the
            // recommend-and-request group without reordering it there, before saving the entry
            // with type 2 and the chosen source.
            contactManager.setAddTime(contact.account, System.currentTimeMillis());
            contactManager.addMembersToGroup("contact.group.name.invite_contact", new String[] {contact.account});
            contactManager.moveMemberToFirst("contact.group.name.invite_contact", contact.account);
            contactManager.addMemberToGroup("contact.group.name.recommend_and_request", contact.account, ContactManager.MemberOrder.DoNotChange);
            messageCard.setVisibility(View.VISIBLE);
            ContactHelper.addContactEntry(contact, text, 2, sourceName, sourceDetail, sourceTagFinal);
            messageText.setText(text);
          }
        });
        break;
      // Result 2 saves and activates the contact instead of recording a request, marks it as
      // System for a system account, and shows the accept text on a disabled button.
      case 2:
        final String sourceTagCopy = sourceTag;
        ThreadDispatcher.postToMain(new Runnable() {
          @Override
          public void run() {
            if (isActivityInvalid()) {
              return;
            }
            if (AccountManager2.isSystemAccount(contact.account)){
              contact.source = "System";
            }
            contactManager.saveContact(contact);
            if (!alreadyContact) {
              contactManager.hasTemporaryContact();
              contactManager.hasTemporaryFace();
            }
            contactManager.addMembersToGroup("contact.group.name.invite_contact", new String[] {contact.account});
            contactManager.moveMemberToFirst("contact.group.name.invite_contact", contact.account);
            contactManager.addMemberToGroup("contact.group.name.recommend_and_request", contact.account, ContactManager.MemberOrder.DoNotChange);
            ContactHelper.activateContact(loginEntry, contact, text, sourceName, sourceDetail, sourceTagCopy);
            addButton.setEnabled(false);
            addButton.setText(R.string.fk);
            callback.setContactChanged(true);
          }
        });
        break;
      default:
        break;
    }
  }

  /**
   * Removes the pending hide task before releasing the handler, then drops the listener and
   * receiver registrations made in onCreateView.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    DialogUtils.dismissDialog(blockDialog);
    blockDialog = null;
    if (handler != null) {
      if (hideBanRunnable != null) {
        handler.removeCallbacks(hideBanRunnable);
      }
      handler.release();
    }
    MessageStore messageStore = UserDataManager.getChatManager();
    if (messageStore != null) {
      messageStore.removeLoginListener(this);
    }
    BroadcastHelper.unregister(replyReceiver);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK; any other result, or no data, is ignored.
    if ((resultCode != -1) || data == null) {
      return;
    }
    if (requestCode == 10000) {
      long resultTime = data.getLongExtra("extra.time", 0);
      // A positive time is the new ban end chosen in BannedTimeFragment. A negative time carries
      // an error code to show before re-querying the status, and 0 does nothing.
      if (resultTime > 0) {
        scheduleBanEnd(resultTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date resultDate = new Date(banEndTime);
        setBanInfo(View.VISIBLE, AppContext.get().getString(R.string.a9y,
            dateFormat.format(resultDate)));
        SnackbarUtils.showSnackbar(getActivity(), R.string.a9r, -1);
      } else if (resultTime < 0) {
        int code = data.getIntExtra("extra.errorcode", 0);
        ErrorToaster.showToastOnView(rootView, code);
        refreshBanStatus();
      }
    }
  }

  /**
   * Keeps the ban row in step with group manager changes, whose affected ids arrive in detail.
   * Managers and the owner cannot be banned, and only members can manage bans. So a promoted
   * viewed user hides the row, and a viewer who loses the manager role hides it, while a demoted
   * viewed user shows it again with its ban time.
   */
  @Override
  public void onCallEvent(String method, ContactEntry chatRoom, LoginEntry profile,
      List<String> detail) {
    if (chatRoom == null || profile == null || detail == null) {
      return;
    }
    if (method.equals("GroupRemoveManager")) {
      if (detail.contains(subtitle)) {
        // When the viewer is demoted in the same event, the viewer cannot manage the ban, so the
        // row stays hidden.
        if (detail.contains(profile.hid)) {
          setBanVisibility(View.GONE);
        } else if (ContactHelper.isEntryContainedIn(chatRoom, profile.hid)
            || ContactHelper.isContactOfEntry(chatRoom, profile.hid)) {
          setBanVisibility(View.VISIBLE);
          scheduleBanEnd(ContactHelper.getTimestamp(chatRoom, subtitle));
          updateBanText(banEndTime, profile.getServerTime());
        }
      } else if (detail.contains(profile.hid)) {
        setBanVisibility(View.GONE);
      }
    } else if (method.equals("GroupAddManager")
        || method.equals("GroupOwnerChange")) {
      if (detail.contains(subtitle)) {
        setBanVisibility(View.GONE);
      } else if (detail.contains(profile.hid)) {
        // If the viewer became a manager, the row is hidden when the viewed user is a member or
        // contact of the group, and otherwise shown with the stored timestamp.
        if (ContactHelper.isEntryContainedIn(chatRoom, subtitle)
            || ContactHelper.isContactOfEntry(chatRoom, subtitle)) {
          setBanVisibility(View.GONE);
        } else {
          setBanVisibility(View.VISIBLE);
          scheduleBanEnd(ContactHelper.getTimestamp(chatRoom, subtitle));
          updateBanText(banEndTime, profile.getServerTime());
        }
      }
    }
  }

  /**
   * Receives the outcome of the push sent by sendRequestMessage. The progress dialog is always
   * dismissed, and statuses -1 and -2 also show the send-failed error dialog.
   */
  PushDispatcher.PushStatusListener pushCallback = new PushDispatcher.PushStatusListener() {
    @Override
    public void onResult(String uuid, int status) {
      ThreadDispatcher.postToMain(new Runnable() {
        @Override
        public void run() {
          if (isActivityInvalid()) {
            return;
          }
          DialogUtils.dismissDialog(progressDialog);
        }
      });

      FileLogger.info("push send: " + uuid + ", result: " + status);

      // Status 0 only dismisses again, and statuses other than 0, -1 and -2 rely on the dismissal
      // posted above.
      switch (status) {
        case 0:
          if (isActivityInvalid()) {
            return;
          }
          DialogUtils.dismissDialog(progressDialog);
          break;
        case -2:
        case -1:
          if (isActivityInvalid()) {
            return;
          }
          DialogUtils.dismissDialog(progressDialog);
          showErrorDialog(containerActivity, getString(R.string.fs));
          break;
        default:
          break;
      }
    }
  };
}
