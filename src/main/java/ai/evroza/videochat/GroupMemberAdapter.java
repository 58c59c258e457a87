/*
 * Backs a list in one of three modes: the members of a group call with their live call state (mode
 * 0), a contact picker for choosing people to call (mode 1), or the members currently alive in the
 * call (mode 2). Data loads on worker threads through ThreadDispatcher and is applied on the main
 * thread, followed by refreshView. A call-state listener and contact-manager result callbacks
 * trigger reloads. People invited from this screen are kept in pendingTimes and shown as being
 * called until the call reports them or a 5000 ms expiry message clears them. The nested
 * MemberList is a separate adapter for the group's full member list, with search, selection and
 * manager-role changes.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.AbsListView;
import com.dalveno.cmp.PinnedHeaderListView;

/**
 * Serves as its own contact-manager ResultCallback, as the click listener for each member row's
 * menu button, and as the item-click listener that the owning list must register; destroy must be
 * called to undo the registrations the constructor starts.
 */
public class GroupMemberAdapter extends BaseAdapter implements ResultCallback,View.OnClickListener,AdapterView.OnItemClickListener{
   /**
    * Picks which analytics events sendInvite logs: 1 and 2 each log their own set, and any other
    * value logs none.
    */
   private final int callType;
   private String groupId;

   private Activity activity;

   private Resources resources;


   /**
    * Set from resolveLimit on every load. isFull compares the active call size against it, and
    * mode 1 selection stops at one less than it.
    */
   private int memberLimit;
   /**
    * True when the group's memberLimit is above the large-group threshold. It hides the picker
    * checkboxes, empties the hint text and hides the re-invite icon in showRemoveAction.
    */
   private boolean isRestricted;

   private Dialog progressDialog;

   private LayoutInflater inflater;
   /**
    * Latest call snapshot. Both the call-state listener and the loaders replace it, and a null
    * value means no call is known.
    */
   private CallRuntimeEntry currentCall;
   /**
    * Assigned only in loadGroupMembers' main-thread step. Until then, and always in modes 1 and 2,
    * it stays empty, so the self checks in the row builders match only an empty id.
    */
   private String selfId = "";
   /**
    * The first group-member load sorts the list and takes it whole. Later loads merge into the
    * existing order instead.
    */
   private boolean firstLoad =true;
   /**
    * True when the current call's owner equals selfId. It gates the host-only member menu and the
    * kick icon on other alive members.
    */
   private boolean isGroupHost = false;
   /**
    * Holds isSelfInGroup's result. When true, the first entry of the member menu is left out.
    */
   private boolean isGroupLocked;

   /**
    * Row source for mode 0, kept in display order with the call owner moved to the front.
    */
   private List<String> memberIds = new ArrayList<>();
   /**
    * Row source for mode 2: ids whose call state was ALIVE at load time.
    */
   private List<String> invitedIds = new ArrayList<>();
   /**
    * Row source for mode 1: group members other than the logged-in user, sorted by nickname.
    */
   private List<String> contactIds = new ArrayList<>();

   /**
    * Ids ticked in mode 1. Its size is capped at memberLimit - 1 by onItemClick.
    */
   private HashSet<String> selectedIds = new HashSet<>();

   /**
    * Per-member call state keyed by id. The call-state listener replaces the whole map, and
    * getMemberView, menus and mute logic read it.
    */
   private LinkedHashMap<String, CallRuntimeEntry.Member> memberStates= new LinkedHashMap<String,CallRuntimeEntry.Member>();
   /**
    * Maps an id to the time it was invited from this screen. While an id is here, its row shows
    * the pending state regardless of server state; it leaves when the member turns ALIVE, the
    * cancel icon is tapped, or 5000 ms pass.
    */
   private Map<String,Long> pendingTimes = new HashMap<>();
   private ContactStore contactManager;
   private int mode;
   private boolean loaded = false;
   /**
    * The call's activeCount at the first load. The row just before this index shows its nameView
    * as a divider line.
    */
   private int dividerIndex = 0;
   private UserProfileManager userManager;
   private Handler uiHandler;

   /**
    * Worker pool used only for avatar thumbnail loads, so name lookups and image loads run on
    * separate executors. destroy shuts it down.
    */
   final WorkerPool bitmapLoader = new WorkerPool(
         new CircularDeque<Runnable>(), 0, 2, 0, 1);
   /**
    * Posted to the main thread by handler message 15. It drops pending invites at least 5000 ms
    * old; for example, an invite stamped at t=0 is removed when the check runs at t=5000 or later,
    * and the row falls back to its server state.
    */
   private Runnable expireRunnable = new Runnable() {
      @Override
      public void run() {
         if( activity == null || activity.isFinishing() ) return;

         if( pendingTimes.size() > 0 ){
            Set<String> ids = pendingTimes.keySet();
            long current = System.currentTimeMillis();
            // Ids are collected first and removed afterwards, because removing from pendingTimes
            // while iterating its keySet would throw ConcurrentModificationException.
            List<String> removes = new ArrayList<>();
            for( String id : ids ){
               if( (current - pendingTimes.get(id)) >= 5000 ){
                  removes.add(id);
               }
            }
            if( removes.size() > 0 ){
               for( String id : removes ){
                  pendingTimes.remove(id);
               }
               // The list is redrawn only when at least one entry expired.
               refreshView();
            }
         }

      }
   };

   /**
    * Returning true consumes every touch on the row, so the list never gets the gesture and
    * onItemClick does not fire. getMemberView installs this by default and removes it only for
    * rows the host may manage.
    */
   @SuppressLint("ClickableViewAccessibility")
   private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v , MotionEvent event) {
         return true;
      }
   };

   private CallStatsReporter.CallStateListener callListener = new CallStatsReporter.CallStateListener() {
      @Override
      public void onCallStateChanged(String entryPeerId ,final CallRuntimeEntry callentry) {
         // The callback may come from any thread, while adapter fields are read by getView. All
         // updates are therefore posted to the main thread.
         ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
               // check activity status
                  if( activity == null || activity.isFinishing() ) return;
                  currentCall = callentry;
                  // Host status is recomputed on every state change, so a change of owner is
                  // picked up without a reload.
                  isGroupHost = currentCall == null ? false : currentCall.owner.equals(selfId);
                  if(currentCall!= null){
                     // The whole member map is replaced, not merged, so members missing from the
                     // new snapshot lose their state and fall back to the re-invite action.
                     memberStates = (LinkedHashMap<String,CallRuntimeEntry.Member>)currentCall.getMembers();
                     for(String m :memberIds){

                        // A member the server now reports ALIVE leaves the pending map right away
                        // instead of waiting out the 5000 ms expiry.
                        CallRuntimeEntry.Member member = memberStates.get(m);
                        if(member!=null){
                           if("ALIVE".equals(member.result)){
                              pendingTimes.remove(m);
                           }
                        }
                     }
                  }
                  refreshView();

            }
         });
      }
   };

   /**
    * style becomes mode (0, 1 or 2). The order matters: contact-manager binding starts without
    * waiting, loadData(true) shows the progress dialog and loads on a worker that waits for the
    * binding, and the call listener is added last.
    */
   public GroupMemberAdapter( Activity activity , String groupId , int style, int callType){
      this.groupId = groupId;
      this.activity = activity;
      this.mode = style;
      resources = this.activity.getResources();
      inflater = LayoutInflater.from(activity);
      this.callType = callType;
      bindContactManager(false);
      loadData( true );
      registerCallListener();
   }

   /**
    * Returns true when the group contact's owner is selfId. getContact is consulted only when
    * getContactDirect returns null, and a missing contact in both gives false.
    */
   private boolean isSelfInGroup() {
      ContactEntry contactDirect = UserDataManager.getContactManager().getContactDirect(groupId);
      if (contactDirect != null) {
         if (contactDirect.owner.equals(selfId)) {
            return true;
         }
      } else {
         ContactEntry contactEntry = UserDataManager.getContactManager().getContact(groupId);
         if (contactEntry != null && contactEntry.owner.equals(selfId)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Binds the shared contact store and registers this adapter for its results with code 57. The
    * null check is repeated inside the task so a second call cannot register twice. When the store
    * is still unavailable the field stays null and a later call tries again; with needWaiting the
    * caller blocks on the latch until the attempt finishes.
    */
   private void bindContactManager(boolean needWaiting) {
      if (contactManager == null) {
         final CountDownLatch countDownLatch = new CountDownLatch(1);
         ThreadDispatcher.execute(new Runnable() {
            @Override public void run() {
               ContactStore manager = UserDataManager.getContactManager();
               if (manager != null && contactManager == null) {
                  contactManager = manager;
                  contactManager.registerListener(GroupMemberAdapter.this, 57);
               }
               countDownLatch.countDown();
            }
         });
         if (needWaiting) {
            try {
               countDownLatch.await();
            } catch (Throwable th) {
               th.printStackTrace();
            }
         }
      }
   }

   /**
    * Does nothing once data has loaded or when the activity is gone. The dialog is kept so each
    * loader can dismiss it after posting its results.
    */
   public void showProgress(){
      if( isLoaded() ) return;
      final Activity host = activity;
      if( host == null || host.isFinishing() ) return;

      progressDialog = DialogHelper.showDialogWithMessage(host, resources.getString(R.string.g_));
      progressDialog.show();
   }

   /**
    * Runs on a worker thread. An empty groupId means no listener is added, so the call state is
    * then only what the loaders read.
    */
   private void registerCallListener(){
      ThreadDispatcher.execute(new Runnable() {
         @Override
         public void run() {
            CallStatsReporter.CallStateListener listener =callListener;
            String peerId = groupId;
            if( listener != null && !TextUtils.isEmpty(peerId) ){
               UserDataManager.getCallRuntimeManager().addCallListener(peerId, listener);
            }
         }
      });
   }

   /**
    * Created lazily on ThreadDispatcher's internal looper, not the main looper. Codes 1 to 14 show
    * msg.obj as a snackbar. Code 15 forwards expireRunnable to the main thread because it changes
    * adapter state.
    */
   private Handler getUiHandler() {

      if( uiHandler != null )return uiHandler;

      uiHandler = new Handler(ThreadDispatcher.getInternalLooper()){

         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
                  // A queued message can outlive the screen, so it is dropped once the activity is
                  // finishing.
                  if (activity == null || activity.isFinishing()) {
                     return;
                  }
                  String m = (String) msg.obj;
                  SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), m, -1);
                  break;
               case 15:
                  ThreadDispatcher.postToMain(expireRunnable);
                  break;
               default:
                  break;
            }
         }
      };

      return uiHandler;
   }

   /**
    * Removes any queued message with the same code first, so at most one of each code is waiting,
    * and can also cancel removeWhat. Callers queue a progress message 1000 ms out, cancel it if
    * the command succeeds sooner, or replace it at once with an error code. For example,
    * inviteMember queues code 1; a failing addInCall sends code 2 at 0 ms and removes code 1.
    * Synchronized because worker threads call it concurrently.
    */
   private synchronized void sendDelayedMessage(int what, Object obj, long delay, boolean isRemove, int removeWhat) {
      Handler handler = getUiHandler();
      handler.removeMessages(what);
      if (isRemove) {
         handler.removeMessages(removeWhat);
      }
      Message message = handler.obtainMessage();
      message.what = what;
      message.obj = obj;
      handler.sendMessageDelayed(message, delay);
   }

   private synchronized void cancelMessage(int what) {
      getUiHandler().removeMessages(what);
   }

   /**
    * isNew shows the progress dialog, directly when already on the main thread and otherwise by
    * posting. The loader chosen by mode then runs on a worker; any mode other than 0, 1 or 2 loads
    * nothing and never dismisses the dialog.
    */
   private void loadData(final boolean isNew){

      if( isNew ){

         if( ThreadUtils.isUiThread() ){
            showProgress();
         }
         else{
            ThreadDispatcher.postToMain(new Runnable() {
               @Override
               public void run() {
                  showProgress();
               }
            });
         }

      }

      ThreadDispatcher.execute(new Runnable() {
         @Override
         public void run() {

            // Blocks this worker until the contact store is bound, so the listener registration is
            // in place before the data is read.
            bindContactManager(true);
            if( mode == 0 ){
               loadGroupMembers();
            }
            else if( mode == 2 ){
               loadCallMembers();
            }
            else if( mode == 1){
               loadContactList();
            }

         }
      });
   }

   /**
    * Mode 1 loader. It collects the group's members except the logged-in user, sorts them by
    * nickname, and hands the list, limit and restriction flag to the main thread in one step.
    */
   private void loadContactList(){
      /* data */
      final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
      final ContactStore manager = UserDataManager.getContactManager();

      // Returning here posts nothing, so loaded stays false and the progress dialog is not
      // dismissed by this path.
      if( loginEntry == null ) return;
      if( manager == null ) return;

      final ContactEntry groupEntry = manager.getContact(groupId);

      // Without a login id the filter compares against an empty string and keeps every non-empty
      // member id.
      String userId = loginEntry != null && !TextUtils.isEmpty(loginEntry.hid) ? loginEntry.hid : "";

      final List<String> list = new ArrayList<>();

      final int limit = resolveLimit(groupEntry);
      final boolean restricted = isExceedingThreshold(groupEntry);

      if( manager != null ){
         String[] memberIdArray = UserDataManager.getContactManager().getGroupMemberArray(groupId);

         if( memberIdArray != null && memberIdArray.length > 0 ){
            for( String memberId : memberIdArray ){
               if( !userId.equals(memberId) ){
                  list.add(memberId);
               }
            }
         }

         // In effect, members with a nickname come first in locale collation order, and members
         // without one follow in their existing order because Collections.sort is stable. An empty
         // id sorts after a non-empty one. Each comparison looks up both contacts again through
         // manager.getContact.
         final Collator instance = Collator.getInstance();
         Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
               return compareMembers((String) lhs, (String) rhs);
            }

            public int compareMembers(String rhs, String lhs) {
               if (TextUtils.isEmpty(lhs)) {
                  return -1;
               } else if (TextUtils.isEmpty(rhs)) {
                  return 1;
               } else {
                  String lhsName = null;
                  ContactEntry lhsEntry = manager.getContact(lhs);
                  if (lhsEntry != null) {
                     lhsName = lhsEntry.nickname;
                  }

                  if (!TextUtils.isEmpty(lhsName)) {
                     String rhsName = null;
                     ContactEntry rhsEntry = manager.getContact(rhs);
                     if (rhsEntry != null) {
                        rhsName = rhsEntry.nickname;
                     }

                     return !TextUtils.isEmpty(rhsName) ? instance.compare(rhsName, lhsName) : 1;
                  } else {
                     ContactEntry rhsEntry = manager.getContact(rhs);
                     return rhsEntry != null && !TextUtils.isEmpty(rhsEntry.nickname) ? -1 : 0;
                  }
               }
            }
         });
      }

      // contactIds is replaced rather than merged. selectedIds is left as it is, so earlier picks
      // survive a reload.
      ThreadDispatcher.postToMain(new Runnable(){
         @Override
         public void run() {

            if( activity == null || activity.isFinishing() ) return;

            memberLimit = limit;
            isRestricted = restricted;

            contactIds.clear();
            contactIds.addAll(list);

            loaded = true;
            refreshView();
            DialogUtils.dismissDialog(progressDialog);
         }
      });

   }

   /**
    * Uses the group's own voiceCallLimit when it is positive, otherwise the global default; a
    * group with voiceCallLimit 0, or a null entry, gets the default.
    */
   private int resolveLimit(ContactEntry entry) {
      if (entry != null && entry.voiceCallLimit > 0) {
         return entry.voiceCallLimit;
      }
      return UserDataManager.getGlobalConfig().getDefaultGroupCallLimit();
   }

   /**
    * Groups whose memberLimit exceeds largeGroupThreshold are restricted: checkboxes, the hint
    * and the re-invite icons are hidden.
    */
   private boolean isExceedingThreshold(ContactEntry entry) {
      if (entry != null && entry.memberLimit > GroupCallDetailFragment.largeGroupThreshold) {
         return true;
      }
      return false;
   }

   /**
    * Only holds until the next load, because every loader writes memberLimit again from
    * resolveLimit.
    */
   public void setMemberLimit( int limit ){
      memberLimit = limit;
   }

   /**
    * Mode 2 loader. It reads the runtime call entry for the group and keeps only ids whose result
    * is ALIVE, in the member map's iteration order. With no call manager or no call the list is
    * simply empty.
    */
   private void loadCallMembers(){
      /* data */
      final CallStatsReporter manager = UserDataManager.getCallRuntimeManager();

      List<String> list = new ArrayList<String>();
      CallRuntimeEntry currentCall = null;
      if( manager != null ){
         currentCall = manager.loadRuntimeEntry(groupId);

         if( currentCall != null ){

            Map<String, CallRuntimeEntry.Member> members = currentCall.getMembers();
            for( String key : members.keySet() ){
               CallRuntimeEntry.Member member = members.get(key);
               if( member != null && "ALIVE".equals(member.result) ){
                  list.add(key);
               }
            }
         }
      }

      final CallRuntimeEntry entry = currentCall;

      final ContactStore store = UserDataManager.getContactManager();
      // Without a contact store nothing is posted, so the progress dialog stays up and loaded
      // stays false.
      if( store == null ) return;

      ContactEntry contactEntry = store.getContact(groupId);
      final int limit = resolveLimit(contactEntry);
      final boolean restricted = isExceedingThreshold(contactEntry);

      // The call snapshot, limit and list are applied together on the main thread, so getView
      // never sees a new list with an old limit.
      ThreadDispatcher.postToMain(new Runnable(){
         @Override
         public void run() {

            if( activity == null || activity.isFinishing() ) return;

            GroupMemberAdapter.this.currentCall = entry;
            memberLimit = limit;
            isRestricted = restricted;
            invitedIds.clear();
            invitedIds.addAll(list);

            loaded = true;
            refreshView();
            DialogUtils.dismissDialog(progressDialog);
         }
      });

   }

   /**
    * Mode 0 loader. It first calls CallCommands.currCallState for the group, then reads the member
    * ids and the stored call entry. The first load sorts with CallRuntimeEntry.MemberComparator;
    * later loads merge into the current order so existing rows keep their positions.
    */
   private void loadGroupMembers(){
      CallCommands.currCallState(groupId);
      /* data */
      LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
      final ContactManager manager = UserDataManager.getContactManager();

      if( manager == null ){
         return;
      }
      ContactEntry contactEntry = manager.getContact(groupId);
      final int limit = resolveLimit(contactEntry );
      final boolean restricted = isExceedingThreshold(contactEntry);

      // A null member array is treated as empty, which on a later load removes every existing row
      // except the call owner, who is added back.
      String[] memberIdArray = manager.getGroupMemberArray(groupId);
      final CallRuntimeEntry currentCall = UserDataManager.getCallRuntimeManager().loadRuntimeEntry(groupId);

      if(userManager == null){
         userManager = UserDataManager.getAccountManager();
      }
      final List<String> list = new ArrayList<>();
      for( String memberId : memberIdArray != null ? memberIdArray : new String[0] ){
         list.add(memberId);
      }
      if( firstLoad ){
         Comparator comparator = new CallRuntimeEntry.MemberComparator(manager,currentCall);
         Collections.sort(list,comparator);
      }
      /* check status */

      if (list != null) {

         // isGroupLocked is refreshed only when a login exists; otherwise it keeps its previous
         // value.
         if( loginEntry != null ){
            isGroupLocked = isSelfInGroup();
         }
         /* set data */

         ThreadDispatcher.postToMainDelayed(new Runnable(){
            @Override
            public void run() {

               // Runs on the main thread: memberIds, dividerIndex, selfId and the host flag are
               // all written here so getView reads one consistent state.
               if( activity == null || activity.isFinishing() ) return;
               memberLimit = limit;
               isRestricted = restricted;

               // The first pass takes the sorted list whole, sets the divider from the call's
               // activeCount and dismisses the progress dialog; only this pass dismisses it in
               // mode 0.
               if( firstLoad ){
                  memberIds.addAll(list);
                  if( currentCall != null ){
                     dividerIndex = currentCall.activeCount;
                  }
                  firstLoad = false;
                  DialogUtils.dismissDialog(progressDialog);

               }else{
                  // Merge example: current [A,B,C] and new [C,D,A] removes B and appends D, giving
                  // [A,C,D]; existing rows keep their relative order and newcomers go to the end.
                  List<String> inserts = new ArrayList<>();

                  for( String s : list ){
                     if( !memberIds.contains(s) ){
                        inserts.add(s);
                     }
                  }
                  // Walks backwards so that removing index i does not shift entries that have not
                  // been checked yet.
                  for( int i = memberIds.size()-1; i >= 0 ; i-- ){
                     String oldId = memberIds.get(i);
                     boolean hasId = false;
                     for( String id : list ){
                        if( oldId.equals(id) ){
                           hasId = true;
                           break;
                        }
                     }
                     if( !hasId ){
                        memberIds.remove(i);
                     }
                  }
                  memberIds.addAll(inserts);
               }

               if( loginEntry != null ){
                  selfId = loginEntry.hid;
               }
               else{
                  selfId = "";
               }

               GroupMemberAdapter.this.currentCall = currentCall;
               // The owner is removed and re-inserted at index 0, so the owner is listed once and
               // first, even if the group list lacked them.
               if( currentCall != null && !TextUtils.isEmpty(currentCall.owner) ){
                  memberIds.remove(currentCall.owner);
                  memberIds.add(0,currentCall.owner);
               }

               // Host status is recomputed after selfId is set, because the comparison needs the
               // logged-in id.
               isGroupHost = GroupMemberAdapter.this.currentCall != null ? currentCall.owner.equals(selfId) : false;
               loaded = true;
               refreshView();

            }
         }, 0);
      }
   }

   /// ------- listener

   @Override
   public void onResult(int requestCode, int resultCode, String[] param) {
      // A result with code 32, result 3 and parameters is debounced: each one cancels the pending
      // reload and schedules a new one 350 ms out, so a burst of such events triggers one reload.
      // Every other result reloads at once.
      if (requestCode == 32) {
         if (resultCode == 3 && param != null) {
            ThreadDispatcher.getInternalHandler().removeCallbacks(refreshRunnable);
            ThreadDispatcher.getInternalHandler().postDelayed(refreshRunnable, 350);
            return;
         }
      }
      loadData(false);
   }

   /**
    * Reloads without the progress dialog, since isNew is false.
    */
   private Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         loadData(false);
      }
   };

   /* view */

   public void refreshView(){
      // Every redraw also closes any open member popup, so a menu never stays over rows that may
      // now show different members.
      super.notifyDataSetChanged();

      if( popupRef != null && popupRef.get() != null){
         popupRef.get().close();
      }
   }

   @Override
   public int getCount() {
      // The list read depends on mode; any other mode reports no rows.
      if( mode == 0 ){
         return memberIds.size();
      }
      else if( mode == 1 ){
         return contactIds.size();
      }
      else if( mode == 2 ){
         return invitedIds.size();
      }
      else{
         return 0;
      }
   }

   public int getDisplayCount() {
      // Caps the shown count just below the limit once it is exceeded: with memberLimit 9, 12 rows
      // give 8 while exactly 9 rows give 9.
      return getCount() > memberLimit ? memberLimit - 1 : getCount();
   }

   @Override
   public Object getItem(int position){
      if( mode == 0 ){
         return memberIds.get(position);
      }
      else if( mode == 1 ){
         return contactIds.get(position);
      }
      else if( mode == 2 ){
         return invitedIds.get(position);
      }
      else{
         return null;
      }
   }

   @Override
   public long getItemId(int position){
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent){
      if( mode == 0 ){
         return getMemberView(position, convertView, parent);
      }
      else if( mode == 1 ){
         return getContactView(position, convertView, parent);
      }
      else if( mode == 2 ){
         return getInvitedView(position, convertView, parent);
      }
      else{
         // An unknown mode returns the recycled view untouched, which may be null.
         return convertView;
      }

   }

   private View getContactView(int position, View convertView, ViewGroup parent){

      // Standard holder reuse: a new row inflates the layout and stores its holder in the tag, and
      // a recycled row reads the holder back.
      View rowView = convertView;
      SelectHolder holder;

      if (rowView == null) {
         rowView = inflater.inflate(R.layout.mt, parent , false);

         holder = new SelectHolder();
         holder.bindViews(rowView);

         rowView.setTag(holder);
      } else {
         holder = (SelectHolder) rowView.getTag();
      }

      // UI interactive
      rowView.setOnTouchListener(null);

      // data
      final String memberId = (String) getItem(position);

      // The id is stored before any async load starts; the posted callbacks compare against it to
      // drop results for a recycled row.
      holder.id = memberId;

      // header view
      if( isRestricted ){
         // Restricted groups hide the checkbox, but the row can still be tapped and still changes
         // selectedIds in onItemClick.
         setVisibilitySafe(holder.checkBox, View.GONE);
      }
      else{
         setVisibilitySafe(holder.checkBox, View.VISIBLE);
      }
      // Check state is always set from selectedIds, because a recycled row may carry another
      // member's state.
      holder.checkBox.setChecked(selectedIds.contains(memberId));
      ContactStore manager = contactManager;

      ContactEntry member = null;

      setVisibilitySafe(holder.avatar, View.VISIBLE);

      // The logged-in user's name comes from the cached profile and everyone else's from the
      // store's direct lookup; either can be null, which triggers the background load below.
      if (memberId.equals(selfId)) {
         member = userManager == null ? null : userManager.getCachedProfile();
      } else {
         member = manager.getContactDirect(memberId);
      }
      // A cached thumbnail shows at once; a null one is set too, which clears the picture left by
      // a recycled row until the async load finishes.
      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setFaceBitmap(avatarBitmap);
      if (member != null) {
         holder.nameView.setText((member.getMaskedDisplayName()));
      } else {
         holder.nameView.setText(null);
      }
      // The flags are computed once and captured, so the background tasks do only the loads that
      // the cached lookups missed.
      final boolean bLoadName = member == null;
      final boolean bLoadAvatar = avatarBitmap == null;

      if( bLoadName ){
         final SelectHolder xholder = holder;
         // The name is looked up on a general ThreadDispatcher worker and posted back; the result
         // is used only if the activity is alive and the holder still shows this member.
         ThreadDispatcher.execute(new Runnable(){
            @Override
            public void run() {
               ContactEntry caseAdmin = null;
               if( bLoadName ){
                  if(memberId.equals(selfId)){
                     caseAdmin = (userManager != null ? userManager.getProfile() : null);
                  }
                  else{
                     caseAdmin = contactManager.getContact(memberId);
                  }
               }
               final ContactEntry member = caseAdmin;

               if( bLoadName && member != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadName && member != null ){
                           xholder.nameView.setText(member.getMaskedDisplayName());
                        }
                     }
                  });
               }
            }
         });

      }
      if( bLoadAvatar ){
         final SelectHolder xholder = holder;
         // Thumbnails go through bitmapLoader instead of the general worker, and are applied under
         // the same activity and holder-id checks as names.
         bitmapLoader.execute(new Runnable(){
            @Override
            public void run() {
               Bitmap caseAdmin = null;
               if( bLoadAvatar ){
                  caseAdmin = contactManager.getRadiusThumb(memberId);
               }
               final Bitmap avatar = caseAdmin;

               if( bLoadAvatar && avatar != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadAvatar &&avatar != null ){

                           xholder.avatar.setFaceBitmap(avatar);
                        }
                     }
                  });
               }
            }
         });

      }
      return rowView;
   }

   /**
    * An empty hint for restricted groups; a limit message once the picker holds at least
    * memberLimit contacts (limit 9 and 9 contacts formats "8"); otherwise the default hint.
    */
   public String getHintText(){
      if( this.isRestricted ){
         return "";
      }
      else if( this.memberLimit > 0 && this.contactIds.size() >= this.memberLimit ){
         return activity.getString(R.string.jn,String.valueOf( memberLimit-1));
      }
      else{
         return activity.getString(R.string.b2b);
      }
   }

   /* invite view */

   private View getInvitedView(int position, View convertView, ViewGroup parent){

      // Mode 2 row: avatar and masked name only, with the same cache-first then async-load pattern
      // as the picker row, but a RoundCornerView avatar and no checkbox or touch handling.
      View rowView = convertView;
      InvitedHolder holder;

      if (rowView == null) {
         rowView = inflater.inflate(R.layout.ms, parent , false);

         holder = new InvitedHolder();
         holder.bindViews(rowView);

         rowView.setTag(holder);
      } else {
         holder = (InvitedHolder) rowView.getTag();
      }

      // data
      final String memberId = (String) getItem(position);

      // The holder id is the key the async callbacks check before writing into the row.
      holder.id = memberId;

      // header view

      ContactStore manager = contactManager;

      ContactEntry member = null;

      // The logged-in user is read from the cached profile, which is null until userManager is
      // set.
      if( memberId.equals(selfId) ){
         member = userManager == null ? null : userManager.getCachedProfile();
      }
      else{
         member = manager.getContactDirect(memberId);
      }

      // Setting a null bitmap clears any image left over from a recycled row until the load
      // completes.
      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setBitmap(avatarBitmap);

      if( member != null ){
         bindText(holder.nameView, member.getMaskedDisplayName());
      }
      else{
         bindText(holder.nameView, null);
      }
      // Only missing data triggers background work: a cached name and avatar mean no tasks are
      // queued for this row.
      final boolean bLoadName = member == null;
      final boolean bLoadAvatar = avatarBitmap == null;

      if( bLoadName ){
         final InvitedHolder xholder = holder;
         ThreadDispatcher.execute(new Runnable(){
            @Override
            public void run() {
               ContactEntry caseAdmin = null;
               if( bLoadName ){
                  if(memberId.equals(selfId)){
                     caseAdmin = (userManager != null ? userManager.getProfile() : null);
                  }
                  else{
                     caseAdmin = contactManager.getContact(memberId);
                  }
               }
               final ContactEntry member = caseAdmin;

               if( bLoadName && member != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadName && member != null ){
                              bindText(xholder.nameView, member.getMaskedDisplayName());
                        }
                     }
                  });
               }
            }
         });

      }
      if( bLoadAvatar ){
         final InvitedHolder xholder = holder;
         bitmapLoader.execute(new Runnable(){
            @Override
            public void run() {
               Bitmap caseAdmin = null;
               if( bLoadAvatar ){
                  caseAdmin = contactManager.getRadiusThumb(memberId);
               }
               final Bitmap avatar = caseAdmin;

               if( bLoadAvatar && avatar != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadAvatar &&avatar != null ){

                           xholder.avatar.setBitmap(avatar);
                        }
                     }
                  });
               }
            }
         });

      }

      return rowView;
   }

   /* member view */

   private View getMemberView(int position, View convertView, ViewGroup parent){
      // Mode 0 row. It picks the status text, action icon, mute marker and touch behaviour from
      // pendingTimes and the member's call result, then fills in name and avatar using the
      // cache-first, async-load pattern.
      View rowView = convertView;
      MemberHolder holder;
      if (rowView == null) {
         rowView = inflater.inflate(R.layout.mp, parent , false);

         holder = new MemberHolder();
         holder.bindViews(rowView);

         rowView.setTag(holder);
      } else {
         holder = (MemberHolder) rowView.getTag();
      }
      // data
      final String memberId = (String) getItem(position);
      // This id is checked by the async name and avatar callbacks and read by onItemClick to find
      // the tapped member.
      holder.id = memberId;
      CallRuntimeEntry.Member member = null;
      boolean isActiveHost = false;
      // With no call, member stays null and the row gets the re-invite action further down.
      if( currentCall != null ){
         member = memberStates.get(memberId);
         isActiveHost = memberId.equals(currentCall.owner);
      }

      /* UI interactive */

      rowView.setOnTouchListener(blockTouchListener);

      // The divider shows on the row just before dividerIndex, unless the divider would come after
      // the last row: with dividerIndex 3 and 5 members row 2 shows it, and with dividerIndex 0 no
      // row matches.
      if( position == dividerIndex - 1 && dividerIndex != memberIds.size() ){
         holder.nameView.setVisibility(View.VISIBLE);
      }
      else{
         holder.nameView.setVisibility(View.GONE);
      }

      /* Action buttons */

      setVisibilitySafe(holder.actionIcon, View.GONE);
      // Every bind resets the icons, the mute marker, the click handling and the status, because
      // recycled rows still carry the previous member's setup and each branch below sets only what
      // it needs.
      setVisibilitySafe(holder.menuButton, View.GONE);
      holder.isMuted = false;

      holder.actionIcon.setOnClickListener(null);
      holder.actionIcon.setFocusable(true);
      holder.actionIcon.setClickable(true);
      holder.actionIcon.setBackgroundResource(R.drawable.h3);

      setVisibilitySafe(holder.statusView, View.GONE);

      // A member invited from this screen less than 5000 ms ago counts as being called, whatever
      // the server state says.
      boolean isInCall = pendingTimes.containsKey(memberId);

      if (DalvenoApplication.debugEnabled){
         FileLogger.info("Group call details. Get view : "+memberId+" ,member : "+(member == null?"member is null." :member.toString())+" ,mIsGroupHost : "+isGroupHost+" ,is in Calling map : "+isInCall);
      }

      if( !isInCall ){

         if( member != null ){

            // Alive members show the status line. The call owner instead shows its own icon
            // without a background and hides the status. Others show the alive text plus the mute
            // marker when silent, and isMuted is stored for the menu label.
            if( "ALIVE".equals(member.result) ){
               setVisibilitySafe(holder.statusView, View.VISIBLE);
               if( isActiveHost ){
                  holder.actionIcon.setImageResource(R.drawable.ak2);
                  holder.actionIcon.setBackgroundResource(0);
                  setVisibilitySafe(holder.actionIcon, View.VISIBLE);
                  holder.statusView.setVisibility(View.GONE);
               }
               else{
                  if(member.silent ){
                     holder.menuButton.setVisibility(View.VISIBLE);
                     holder.isMuted = true;

                  }
                  holder.statusView.setText(R.string.b2j);
               }

               // For the host, every alive member other than the owner and self has the touch
               // block removed, so onItemClick can open the member menu, and shows a non-clickable
               // icon.
               if( isGroupHost && (!isActiveHost && !android.text.TextUtils.equals(memberId, selfId))){
                  rowView.setOnTouchListener(null);
                  holder.actionIcon.setImageResource(R.drawable.akq);
                  holder.actionIcon.setFocusable(false);
                  holder.actionIcon.setClickable(false);
                  setVisibilitySafe(holder.actionIcon, View.VISIBLE);
               }
            }
            else if( "INVITE".equals(member.result) ){

               // INVITE rows and locally pending rows get the same cancel action: a status text
               // and an icon whose tap cancels the call to that member.
               showAddAction(holder, memberId);

            }
            else if( "LEAVE".equals(member.result) ){

               // LEAVE, NOANSWER and REJECT all get the re-invite action, each with its own status
               // text.
               showRemoveAction(holder, memberId);

               holder.statusView.setText(R.string.b2k);
               setVisibilitySafe(holder.statusView, View.VISIBLE);
            }
            else if( "NOANSWER".equals(member.result) ){

               showRemoveAction(holder, memberId);

               holder.statusView.setText(R.string.b2l);
               setVisibilitySafe(holder.statusView, View.VISIBLE);
            }
            else if( "REJECT".equals(member.result) ){

               showRemoveAction(holder, memberId);

               holder.statusView.setText(R.string.b2m);
               setVisibilitySafe(holder.statusView, View.VISIBLE);

            }
            else{
               // Any other result is logged when debugging is on and treated like a member who is
               // not in the call.
               if (DalvenoApplication.debugEnabled) {
                  FileLogger.error("Group state result error : " + member.result);
               }
               showRemoveAction(holder, memberId);
            }

         }
         else{
            // No state for this member in the call: offer the re-invite action.
            showRemoveAction(holder, memberId);
         }

      }
      else{

         showAddAction(holder, memberId);

      }

      ContactStore manager = contactManager;

      ContactEntry caseAdmin = null;

      // Name and avatar are filled as in the other row types, but the name goes into infoView
      // because nameView serves as the divider here.
      if( memberId.equals(selfId) ){
         caseAdmin = userManager == null ? null : userManager.getCachedProfile();
      }
      else{
         caseAdmin = manager.getContactDirect(memberId);
      }

      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setFaceBitmap(avatarBitmap);

      if( caseAdmin != null ){
         bindText(holder.infoView, caseAdmin.getMaskedDisplayName());
      }
      else{
         bindText(holder.infoView, null);
      }
      // Each missing piece gets its own background task; both are checked against the holder id
      // before being applied.
      final boolean bLoadName = caseAdmin == null;
      final boolean bLoadAvatar = avatarBitmap == null;

      if( bLoadName ){
         final MemberHolder xholder = holder;
         ThreadDispatcher.execute(new Runnable(){
            @Override
            public void run() {
               ContactEntry caseAdmin = null;
               if( bLoadName ){
                  if(memberId.equals(selfId)){
                     caseAdmin = (userManager != null ? userManager.getProfile() : null);
                  }
                  else{
                     caseAdmin = contactManager.getContact(memberId);
                  }
               }
               final ContactEntry member = caseAdmin;

               if( bLoadName && member != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadName && member != null ){
                           bindText(xholder.infoView, member.getMaskedDisplayName());
                        }
                     }
                  });
               }
            }
         });

      }
      if( bLoadAvatar ){
         final MemberHolder xholder = holder;
         bitmapLoader.execute(new Runnable(){
            @Override
            public void run() {
               Bitmap caseAdmin = null;
               if( bLoadAvatar ){
                  caseAdmin = contactManager.getRadiusThumb(memberId);
               }
               final Bitmap avatar = caseAdmin;

               if( bLoadAvatar && avatar != null ){

                  ThreadDispatcher.postToMain(new Runnable() {
                     @Override
                     public void run() {

                        if( activity == null || activity.isFinishing() ) return;
                        // the row may have been recycled for another member
                        if( !memberId.equals(xholder.id) ) return;

                        if( bLoadAvatar &&avatar != null ){
                           xholder.avatar.setFaceBitmap(avatar);
                        }
                     }
                  });
               }
            }
         });

      }

      // The menu button carries the member id in its tag, and onClick uses it to open that
      // member's profile.
      holder.menuButton.setTag(memberId);
      holder.menuButton.setOnClickListener(this);

      return rowView;
   }

   /**
    * The member's state is captured now, so the mute or unmute decision in setMemberMuted follows
    * the state when the menu was used, not when it runs 330 ms later on the handler's looper.
    */
   private void scheduleMemberAction( final String memberId){
      final CallRuntimeEntry.Member member = memberStates.get(memberId);
      getUiHandler().postDelayed(new Runnable(){
         public void run(){
            setMemberMuted(memberId, member);
         }
      },330);
   }

   /**
    * Delays the invite by 330 ms on the internal handler.
    */
   private void scheduleInviteMember( final String memberId){
      getUiHandler().postDelayed(new Runnable(){
         public void run(){
            inviteMember(memberId);
         }
      },330);
   }

   private void bindText( TextView view , String text ){
      view.setText(text);
   }

   /**
    * Cancel action. The id travels in the icon's tag, so a recycled row's listener always reads
    * the id bound last. A tap drops the pending mark at once and asks the server to cancel the
    * call to that member.
    */
   private void showAddAction(MemberHolder holder , final String memberId){
      holder.statusView.setText(R.string.b2i);
      setVisibilitySafe(holder.statusView, View.VISIBLE);

      holder.actionIcon.setImageResource(R.drawable.aij);
      holder.actionIcon.setTag(memberId);
      holder.actionIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String id = (String) v.getTag();
            pendingTimes.remove(id);
            removeUser(id);
         }
      });

      setVisibilitySafe(holder.actionIcon, View.VISIBLE);

   }

   /**
    * Re-invite action. It is hidden in restricted groups. A tap checks isFull first and shows a
    * limit snackbar instead of inviting when the call is at the limit.
    */
   private void showRemoveAction(final MemberHolder holder ,final String memberId){

      if( isRestricted ){
         setVisibilitySafe(holder.actionIcon, View.GONE);
         return;
      }
      setVisibilitySafe(holder.actionIcon, View.VISIBLE);

      holder.actionIcon.setImageResource(R.drawable.aim);
      holder.actionIcon.setTag(memberId);
      holder.actionIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            if(isFull()){
               SnackbarUtils.showSnackbar(holder.actionIcon,R.string.jm,-1);
               return;
            }
            String id = (String) v.getTag();
            sendInvite(id);
         }
      });
   }
   /**
    * Skips empty ids and members already alive. Otherwise it marks the id pending and redraws
    * right away, queues message 15 for 5000 ms so the mark can expire, then asks the server on a
    * worker. Each call queues its own message 15, because sendEmptyMessageDelayed does not replace
    * earlier ones.
    */
   private void sendInvite(final String memberId){

      if (android.text.TextUtils.isEmpty(memberId)) {
         return;
      }
      CallRuntimeEntry.Member member = memberStates.get(memberId);
      if (member != null && "ALIVE".equals(member.result)) {
         return;
      }
      pendingTimes.put(memberId, System.currentTimeMillis());
      refreshView();
      getUiHandler().sendEmptyMessageDelayed(15,5000);
      ThreadDispatcher.execute(new Runnable(){

         @Override
         public void run() {
            CallCommands.addInCall(groupId, new String[]{memberId});
            // Analytics are logged after the request returns; only callType 1 or 2 produces
            // events.
            if(callType == 1){
               Analytics.logNetworkEventWithParam("GroupCallAction","Callinvite","Voice_AddUser" );
               ActionTracker.getInstance().setUserProperty("callType","call_type", "voice");
               ActionTracker.getInstance().setUserProperty("usedFunctions","used_functions", "voice");
               Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type", "call_type", "voice" );
               Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions", "used_functions", "voice" );
            }else if( callType == 2){
               Analytics.logNetworkEventWithParam("GroupCallAction","Callinvite","Video_AddUser" );
               ActionTracker.getInstance().setUserProperty("callType","call_type", "video");
               ActionTracker.getInstance().setUserProperty("usedFunctions","used_functions", "video");
               Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type", "call_type", "video" );
               Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions", "used_functions", "video" );
            }
         }
      });
   }

   /**
    * Sends the cancel request on a worker. The row changes again only when new call state arrives
    * or the pending mark expires.
    */
   private void removeUser(final String id ){
      ThreadDispatcher.execute(new Runnable(){

         @Override
         public void run() {
            CallCommands.cancelCall(groupId, id);
         }
      });
   }

   /**
    * Uses the delayed-message pattern: progress text queued 1 s out, cancelled on success,
    * replaced at once by an error on failure.
    */
   private void inviteMember(final String memberId) {
      this.sendDelayedMessage(1, resources.getString(R.string.b2u), 1000L, false, -1);
      ThreadDispatcher.execute(new Runnable() {
         public void run() {
            if (CallCommands.addInCall(groupId, memberId)) {
               cancelMessage(1);
            } else {
               sendDelayedMessage(2, resources.getString(R.string.b2t), 0L, true, 1);
            }
         }
      });
   }

   /**
    * Calls kickInCall for the member. The progress message includes the contact's masked name, or
    * an empty name when the contact is unknown, and uses codes 3 and 4.
    */
   private void promoteMember(final String memberId) {
      ThreadDispatcher.execute(new Runnable() {
         public void run() {
            ContactEntry contact = contactManager.getContact(memberId);
            String userName = contact != null ? contact.getMaskedDisplayName() : "";
            sendDelayedMessage(3, resources.getString(R.string.b2w, userName), 1000L, false, -1);
            if (CallCommands.kickInCall(groupId, memberId)) {
               cancelMessage(3);
            } else {
               sendDelayedMessage(4, resources.getString(R.string.b2v), 0L, true, 3);
            }
         }
      });
   }

   /**
    * A member with no known state, or one not silent, gets muted with codes 5 and 6; a silent
    * member gets unmuted with codes 7 and 8.
    */
   private void setMemberMuted(final String memberId, final CallRuntimeEntry.Member member) {
      ThreadDispatcher.execute(new Runnable() {
         public void run() {

            if ((member != null ? !member.silent : true)) {
               sendDelayedMessage(5, resources.getString(R.string.b33), 1000L, false, -1);
               if (CallCommands.silent(groupId, memberId)) {
                  cancelMessage(5);
               } else {
                  sendDelayedMessage(6, resources.getString(R.string.b32), 0L, true, 5);
               }
            } else {
               sendDelayedMessage(7, resources.getString(R.string.b36), 1000L, false, -1);
               if (CallCommands.unsilent(groupId, memberId)) {
                  cancelMessage(7);
               } else {
                  sendDelayedMessage(8, resources.getString(R.string.b35), 0L, true, 7);
               }
            }

         }
      });
   }

   public boolean isLoaded(){
      return loaded;
   }

   /**
    * Flips the whole call: when not everyone is muted it mutes, otherwise it unmutes. Only members
    * whose state would change are sent, and self and members with no state are skipped. Example: A
    * silent and B not silent means not everyone is muted, so the batch is [B] and it is muted.
    */
   public void toggleAllMute(){
      final List<String> batch = new ArrayList<String>();
      final boolean state = !isEveryoneMuted();
      for( String member : memberIds ){

         if( member.equals(selfId) ) continue;

         CallRuntimeEntry.Member m = memberStates.get(member);
         if( m != null && state && !m.silent ){
            batch.add(member);
         }
         else if( m != null && !state && m.silent ){
            batch.add(member);
         }
      }
      if( batch.size() > 0 ){
         ThreadDispatcher.execute(new Runnable(){
            @Override
            public void run() {
               // The batch is copied into an array because the silent and unsilent commands take
               // an id array.
               String[] idArray = new String[batch.size()];
               for( int i = 0 ; i < idArray.length ; i++ ){
                  idArray[i] = batch.get(i);
               }

               if( state ){
                  // mute
                  sendDelayedMessage(5, resources.getString(R.string.b33), 1000L, false, -1);
                  if( CallCommands.silent(groupId, idArray) ){
                     cancelMessage(5);
                  }
                  else{
                     sendDelayedMessage(6, resources.getString(R.string.b32), 0L, true, 5);
                  }
               }
               else{
                  // unmute
                  sendDelayedMessage(7, resources.getString(R.string.b36), 1000L, false, -1);
                  if( CallCommands.unsilent(groupId, idArray) ){
                     cancelMessage(7);
                  }
                  else{
                     sendDelayedMessage(8, resources.getString(R.string.b35), 0L, true, 7);
                  }
               }
            }
         });
      }
   }

   /**
    * Looks only at ALIVE members other than the owner. It returns false as soon as one is not
    * silent, and true only if at least one such member exists; a call where only the owner is
    * alive gives false.
    */
   public boolean isEveryoneMuted(){
      boolean memberMute = false;

      // With no call or no member states nothing counts as muted.
      if( currentCall == null || memberStates.isEmpty() || memberIds == null ){
         return false;
      }

      for( String key : memberStates.keySet() ){
         CallRuntimeEntry.Member member = memberStates.get(key);
         if( member == null || !"ALIVE".equals(member.result) ) continue;

         if( !currentCall.owner.equals(key) && !member.silent){
            return false;
         }
         else if( !currentCall.owner.equals(key) ){
            memberMute =true;
         }
      }

      return memberMute;
   }

   public boolean isGroupHostFlag(){
      return isGroupHost;
   }

   /**
    * The active call size, or 0 when no call is known.
    */
   public int getCallSize(){
      return currentCall == null ? 0 : currentCall.activeCount;
   }

   /**
    * Example: memberLimit 9 and activeCount 9 gives true, so the re-invite tap is refused.
    */
   public boolean isFull(){
      return getCallSize() >= memberLimit;
   }

   /**
    * Puts the ids at the top and marks them pending. Each one is inserted at index 0, so [X,Y]
    * ends up as Y then X. It changes memberIds directly, which getView reads on the main thread,
    * and it does not redraw; a failed request shows message 10.
    */
   public void addRecentMembers( final String[] ids ) {
      long current = System.currentTimeMillis();
      for( String memberId : ids ){
         if(memberIds.contains(memberId)){
            memberIds.remove(memberId);
         }
         memberIds.add(0,memberId);
         pendingTimes.put(memberId,current);
      }
      // One expiry check is queued for the whole batch, since all ids share the same timestamp.
      getUiHandler().sendEmptyMessageDelayed(15,5000);
      ThreadDispatcher.execute(new Runnable(){

         @Override
         public void run() {
            if( !CallCommands.addInCall(groupId, ids)) {
               sendDelayedMessage(10, resources.getString(R.string.b2q), 0L, false, -1);
            }
         }
      });
   }

   /**
    * Calls setVisibility only when the value changes.
    */
   private void setVisibilitySafe(View textView , int visible ){
      if( textView.getVisibility() != visible )
         textView.setVisibility(visible);
   }

   ////////////////////// Click listener

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Mode 0: only the host can open a member menu, and only for another alive member while a
      // call is known; rows the host cannot manage still block touches, so they never get here.
      if( mode == 0 ){

         if( !isGroupHost )return;

         MemberHolder holder = ((MemberHolder) view.getTag());

         String memberId = holder.id;

         if( TextUtils.isEmpty(memberId) || memberId.equals(selfId) || currentCall == null ){
            return;
         }

         CallRuntimeEntry.Member member = memberStates.get(memberId);
         if(member == null || !"ALIVE".equals(member.result)) {
            return;
         }
         // The menu is anchored to the action icon, and the mute label follows the isMuted value
         // stored at the last bind.
         showMemberMenu(holder.actionIcon,memberId,holder.isMuted);

      }
      else if( mode == 1 ){

         // Mode 1 toggles the tapped id. Adding stops when the new size would reach memberLimit:
         // with limit 9 an eighth pick is allowed (7+1=8), a ninth is refused with a snackbar.
         SelectHolder holder = ((SelectHolder) view.getTag());

         if( selectedIds.contains(holder.id) ){
            selectedIds.remove(holder.id);
         }
         else{
            if( memberLimit > 0 && selectedIds.size()+1 >= memberLimit ){
               if( activity != null ){
                  SnackbarUtils.showSnackbar(view, activity.getString(R.string.jn,String.valueOf( memberLimit-1)), -1);
               }
                return;
            }
            selectedIds.add(holder.id);
         }
         refreshView();
      }
   }

   /**
    * Does nothing when the picker holds at least memberLimit contacts, since selecting all would
    * pass the cap. Otherwise it clears the selection when everything is already ticked and ticks
    * every contact when not.
    */
   public void toggleSelectAll(){

      if( memberLimit > 0 && contactIds.size() >= memberLimit )return;

      if( isAllContactsSelected() ){
         selectedIds.clear();
         refreshView();
      }
      else{
         for( String s : contactIds ){
            selectedIds.add(s);
         }
         refreshView();
      }

   }
   /**
    * Holds the open member menu weakly, so refreshView can close it without the adapter keeping a
    * closed menu alive; the menu clears the reference when it closes.
    */
   public WeakReference<MemberPopupMenu> popupRef = null;
   /**
    * Builds the host's member menu. The string resource ids double as item ids, and
    * onMenuItemSelected matches on them to invite after 330 ms, kick, or toggle mute after 330 ms.
    */
   private void showMemberMenu(View anchorView , final String id , boolean muteModel){

      MemberPopupMenu menu = new MemberPopupMenu(activity);
      menu.setCallback(new OptionMenuAdapter.PopupMenuCallback() {
         @Override
         public void onMenuModeChange(OptionMenuAdapter menu) {

         }

         @Override
         public boolean onMenuItemSelected(OptionMenuAdapter menu, MenuItem item) {
            if (item.getItemId() == R.string.b22) {
               scheduleInviteMember(id);
            } else if (item.getItemId() == R.string.b2_) {
               promoteMember(id);
            } else if (item.getItemId() == R.string.b2g) {
               scheduleMemberAction(id);
            }
            return true;
         }
      });
      // The first item is offered only when isGroupLocked is false and this user hosts the call.
      if (!isGroupLocked && this.isGroupHostFlag()) {
         menu.add(0, R.string.b22, 0, activity.getString(R.string.b22));
      }
      menu.add(0, R.string.b2_, 0, activity.getString(R.string.b2_));
      menu.add(0, R.string.b2g, 0, activity.getString(muteModel ? R.string.b37 : R.string.b2g));

      /* anchor */

      AnchoredPopup popus = new AnchoredPopup(activity, anchorView);
      popus.setMenu(menu);
      popus.setGravity(Gravity.NO_GRAVITY);
      popus.setForceShowIcon(true);

      int[] location = new int[2];
      anchorView.getLocationOnScreen(location);

      // Estimates the menu height as 50 dp per item; three items give 150 dp.
      int offset = menu.size()*ScreenUtils.dpToPx(50);

      // x sits 8 dp inside the anchor's right edge, and y starts 3 dp below the anchor's vertical
      // middle.
      final int x = location[0] + anchorView.getWidth() - ScreenUtils.dpToPx(8);
      int y = location[1] - anchorView.getHeight() / 2 + ScreenUtils.dpToPx(3);
      // If the estimated height would run past the screen bottom, the menu is moved up by that
      // height so it opens above the anchor.
      if( y + offset > ScreenUtils.getScreenHeight() ){
         y -= offset;
      }

      popus.show(x, y);
      popupRef = new WeakReference<>(menu);
   }

   /**
    * Returns true for an empty contact list, because no unselected contact exists.
    */
   public boolean isAllContactsSelected(){
      for( String s : contactIds ){
         if( !selectedIds.contains(s) ){
            return false;
         }
      }
      return true;
   }

   /**
    * How many members can be picked: one less than memberLimit, the same bound onItemClick keeps.
    */
   public int getSelectLimit(){
      return memberLimit - 1;
   }

   public int getSelectedCount(){

      return selectedIds.size();
   }

   /**
    * Copies the selection and, when logged in, tries to add the members 1500 ms later on the
    * internal handler. A failed attempt retries every 2000 ms; the counter is checked before each
    * repost, so at most 16 attempts run, the last about 31.5 s after the call.
    */
   public void callSelectedMembers(){

      if( selectedIds.size() > 0 ){
         // A one-element array serves as a mutable counter that the anonymous Runnable can update
         // across reposts.
         final int[] retryTimes = new int[1];
         retryTimes[0] = 0;

         final String[] array = new String[selectedIds.size()];
         int i = 0;
         for( String s : selectedIds ){
            array[i++] = s;
         }
         UserProfileManager accountManager = UserDataManager.getAccountManager();
         final LoginEntry loginEntry = accountManager == null ? null : accountManager.getLoginEntry();
         if( loginEntry == null ){
            FileLogger.info("Login state error! "+loginEntry);
            return;
         }
         final String callGid = groupId;
         ThreadDispatcher.postToInternalDelayed(new Runnable() {
            @Override
            public void run() {
               if (!tryCallMembers(loginEntry, callGid, array)) {
                  FileLogger.info("Retry call members times : " + retryTimes[0]);
                  if (retryTimes[0] >= 15) return;
                  ThreadDispatcher.postToInternalDelayed(this, 2000);
                  retryTimes[0]++;
               }
            }
         }, 1500);
      }
   }

   /**
    * Succeeds only when the logged-in user is alive in the group's call. It then sends the add
    * request without checking its result and shows a snackbar with the contact's name for one
    * member, or the count for several.
    */
   boolean tryCallMembers(LoginEntry loginEntry, String callGid, String[] array) {
      final CallStatsReporter manager = UserDataManager.getCallRuntimeManager();
      CallRuntimeEntry currentCall = null;
      if (manager != null) {
         currentCall = manager.loadRuntimeEntry(callGid);
         if (currentCall != null && loginEntry != null) {
            CallRuntimeEntry.Member currentMember = currentCall.getMember(loginEntry.hid);
            if (currentMember != null && currentMember.isAlive()) {
               FileLogger.info("Call members : " + array.length);
               CallCommands.addInCall(callGid, array);
               Context context = AppContext.getContext();
               if (array.length == 1) {
                  ContactStore store = UserDataManager.getContactManager();
                  if (store != null) {
                     ContactEntry contact = store.getContact(array[0]);
                     if (contact != null) {
                        String msg = context.getString(R.string.b2r, contact.getMaskedDisplayName());
                        SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(),msg, -1);
                     }
                  }
               } else {
                  String msg = context.getString(R.string.b2s,String.valueOf(array.length));
                  SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), msg, -1);
               }
               return true;
            }
         }
      }
      return false;
   }
   /////////////////// Click event

   @Override
   public void onClick(View v) {

      // Menu-button click: the tag holds the member id. The logged-in user opens their own profile
      // editor; anyone else opens a profile page with the group id passed as "group.id".
      String id = (String) v.getTag();

      if( TextUtils.isEmpty(id) ){
         return;
      }

      if( id.equals(selfId) ){

         Intent intent = DalvenoContainerActivity.buildIntent(activity, MeEditorFragment.class);
         activity.startActivity(intent);
         PageAnimation.pageStartUp(activity);

      }
      else{
         final Bundle args = new Bundle();
         args.putString("group.id", groupId);
         ProfileFragment.openProfile(activity, id, false, "Group", args, 1);
      }
   }

   /**
    * Unregisters from the contact store and the call manager on a worker, using the bound store or
    * fetching it if none was bound. It then shuts down the avatar pool and dismisses the progress
    * dialog.
    */
   public void destroy(){
      ThreadDispatcher.execute(new Runnable() {
         @Override
         public void run() {
            ContactStore manager = contactManager;
            if (manager == null) {
               manager = UserDataManager.getContactManager();
            }
            if (manager != null) {
               manager.unregisterListener(GroupMemberAdapter.this);
            }
            UserDataManager.getCallRuntimeManager().removeCallListener(groupId, callListener);
         }
      });
      bitmapLoader.shutdown();
      DialogUtils.dismissDialog(progressDialog);
      progressDialog = null;
   }

   /**
    * Popup used for the member menu. Closing it also clears popupRef, so a later refreshView finds
    * nothing to close.
    */
   class MemberPopupMenu extends OptionMenuAdapter {

      MemberPopupMenu(Context context) {
         super(context);
      }

      @Override
      public void close() {
         FileLogger.info("close top popup menu");
         super.close();
         popupRef.clear();
      }
   }

   ////////// class inner

   static class MemberHolder{

      public ContactFaceView avatar;
      /**
       * Shows the member's display name in a member row.
       */
      public TextView infoView;
      /**
       * Shown only on the divider row; the member name itself goes into infoView.
       */
      public TextView nameView;
      public TextView statusView;
      public ImageView menuButton;
      public View rowView;
      public View checkRow;
      public ImageView actionIcon;

      /**
       * The member id currently bound to the row, checked by async callbacks before they write.
       */
      public String id;
      /**
       * Set from the member's silent flag at bind time and read by onItemClick to label the mute
       * menu entry.
       */
      public boolean isMuted;

      private MemberHolder() {}

      public void bindViews(View rowView) {
         this.rowView = rowView.findViewById(R.id.n8);
         this.nameView = ((TextView) rowView.findViewById(R.id.mx));
         this.checkRow = rowView.findViewById(R.id.cp);
         this.avatar = ((ContactFaceView) rowView.findViewById(R.id.cn));
         this.menuButton = ((ImageView) rowView.findViewById(R.id.a9_));
         this.infoView = (TextView) rowView.findViewById(R.id.amr);
         this.statusView = (TextView) rowView.findViewById(R.id.ak_);
         this.actionIcon = ((ImageView) rowView.findViewById(R.id.a1z));
      }

   }

   static class InvitedHolder {

      public RoundCornerView avatar;
      public TextView nameView;
      public String id;

      private InvitedHolder() {}

      public void bindViews(View rowView) {
         this.avatar = ((RoundCornerView) rowView.findViewById(R.id.cn));
         this.nameView = (TextView) rowView.findViewById(R.id.amr);
      }
   }

   static class SelectHolder{

      public ContactFaceView avatar;
      public TextView nameView;
      public CheckBox checkBox;
      /**
       * The bound member id, used both by the recycled-row checks and by onItemClick to toggle
       * selection.
       */
      public String id;

      private SelectHolder() {}

      public void bindViews(View rowView) {
         this.avatar = ((ContactFaceView) rowView.findViewById(R.id.cn));
         this.nameView = (TextView) rowView.findViewById(R.id.amr);
         this.checkBox = ((CheckBox) rowView.findViewById(R.id.of));
      }
   }

   /**
    * The group's member list with search, selection and manager roles, for the manager page
    * (GroupMemberFragment).
    */
   public static class MemberList extends AbstractListAdapter implements ResultCallback, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
       private String groupId;
       private LayoutInflater inflater;
       private Activity activity;

       /**
        * Switches getCount, itemAt and the row layout between the search results and the full
        * member list.
        */
       private boolean searching = false;
       private List<String> searchResults = new ArrayList<>();

       /**
        * The query whose results are showing, passed to the highlighter. searchQuery holds the
        * latest normalized input, which may be newer.
        */
       private String searchKey;
       private Runnable searchRunnable;
       private String searchQuery;
       private SearchIndex searchIndex;
       /**
        * Maps each result id to its match index from the search index; bindName uses it to decide
        * where the highlighted text goes.
        */
       private Map<String, Integer> searchMatches = new HashMap<>();
       private ForegroundColorSpan highlightSpan;
       private ContactEntry groupContact;
       /**
        * Replaced as a whole on each load; an empty array means nothing loaded yet, so getCount is
        * 0 before the first load.
        */
       private String[] memberIds = new String[0];
       private List<String> selectedIds = new ArrayList<>();
       /**
        * The group owner followed by the group's aliases. In selection mode their checkboxes show
        * checked and disabled.
        */
       private List<String> managerIds = new ArrayList<>();
       private ContactManager contactManager;
       private LoginEntry loginEntry;
       private UserProfileManager accountManager;
       /**
        * Pool for avatar loads only; release shuts it down.
        */
       final TaskExecutor taskExecutor = new TaskExecutor(new CircularDeque<Runnable>(), 0, 2, 0, 1);
       private ListDialog listDialog = null;
       private LoadingDialog progressDialog = null;
       /**
        * Written on the worker thread in loadMembers from the ContactHelper checks on groupId.
        */
       boolean canManage = false;
       /**
        * Keeps reloads from registering the listener twice; detach resets it.
        */
       private boolean listenerRegistered = false;
       private boolean selectionMode = false;
       private boolean loaded = false;

       /**
        * Loading starts right away; the list stays empty until the posted result arrives.
        */
       public MemberList(final Activity activity, String groupId) {
           this.activity = activity;
           this.groupId = groupId;

           inflater = LayoutInflater.from(activity);
           loadMembers();
       }

       /**
        * Any contact-manager event reloads the whole member list.
        */
       @Override
       public void onResult(int eventType, int resultCode, String[] hids) {
           reload();
       }

       /**
        * Runs on a worker. It fetches the login and account manager once, registers for contact
        * results with code 27 on first success, and reads the members, owner and aliases. Lists
        * and the store reference are then applied together on the main thread.
        */
       private void loadMembers() {
           ThreadDispatcher.execute(new Runnable() {
               @Override
               public void run() {
                   if (loginEntry == null) {
                       loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                   }
                   if (accountManager == null) {
                       accountManager = ServiceLocator.getAccountManager();
                   }
                   ContactManager tmpContactManager = ServiceLocator.getContactManager();
                   // Registration is tied to the first store found; if none is available, a later
                   // reload tries again.
                   if ((tmpContactManager != null) && (!listenerRegistered)) {
                       tmpContactManager.registerListener(MemberList.this, 27);
                       listenerRegistered = true;
                   }
                   if (ContactHelper.isCurrentUser(groupId) || ContactHelper.isCurrentUserContact(groupId)) {
                       canManage = true;
                   } else {
                       canManage = false;
                   }
                   final String[] tmpMemberIds = tmpContactManager != null ? tmpContactManager.getGroupMemberArray(groupId) : null;
                   List<String> list = new ArrayList<>();
                   if (tmpMemberIds != null && tmpMemberIds.length > 0) {
                       for (String hid : tmpMemberIds) {
                           list.add(hid);
                       }
                   }
                   final List<String> tmpManagerIds = new ArrayList<>();
                   ContactEntry tmpGroupContact = null;
                   if (tmpContactManager != null) {
                       tmpGroupContact = tmpContactManager.getContact(groupId);
                   }
                   // A missing group contact leaves the manager list empty, so no checkbox is
                   // locked.
                   if (tmpGroupContact != null) {
                       tmpManagerIds.add(tmpGroupContact.owner);
                       tmpManagerIds.addAll(tmpGroupContact.aliases);
                   }
                   FileLogger.info("list.size:" + list.size());
                   final ContactEntry loadedGroup = tmpGroupContact;
                   ThreadDispatcher.postToMain(new Runnable() {
                       @Override
                       public void run() {
                           if (MemberList.this.activity == null || MemberList.this.activity.isFinishing()) {
                               return;
                           }
                           // The store reference is set in the same main-thread step that fills
                           // memberIds, so every row drawn afterwards can use contactManager.
                           MemberList.this.groupContact = loadedGroup;
                           contactManager = tmpContactManager;
                           memberIds = tmpMemberIds != null ? tmpMemberIds : new String[0];
                           managerIds = tmpManagerIds;
                           loaded = true;
                           // An index built for an earlier search is given the new ids, so results
                           // come from current members.
                           if (null != searchIndex) {
                               searchIndex.updateContactIds(memberIds);
                           }
                           notifyDataSetChanged();
                       }
                   });
               }
           });
       }

       public void reload() {
           loadMembers();
       }

       private void setVisibilityIfChanged(View v, int visibility) {
           if (v.getVisibility() != visibility) {
               v.setVisibility(visibility);
           }
       }

       /**
        * Searching rows use the select layout and normal rows the other one. Selection mode
        * decides checkbox visibility and state before the name and avatar are bound from cache,
        * with missing parts loaded in the background.
        */
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           final String memberId = itemAt(position);

           final ViewHolder holder;
           if (convertView == null) {
               convertView = inflater.inflate(R.layout.h7,
                       parent, false);
               holder = new ViewHolder();
               holder.rootView = convertView;
               holder.nameView = convertView.findViewById(R.id.tf);
               holder.primaryNameView = convertView.findViewById(R.id.th);
               holder.matchView = convertView.findViewById(R.id.tj);
               holder.avatarView = convertView.findViewById(R.id.ta);
               holder.subtitleView = convertView.findViewById(R.id.tb);
               holder.normalRow = convertView.findViewById(R.id.te);
               holder.selectRow = convertView.findViewById(R.id.ti);
               holder.checkBox = convertView.findViewById(R.id.t9);
               convertView.setTag(holder);
           } else {
               holder = (ViewHolder) convertView.getTag();
           }

           if (searching) {
               setVisibilityIfChanged(holder.selectRow, View.VISIBLE);
               setVisibilityIfChanged(holder.normalRow , View.GONE);
           } else {
               setVisibilityIfChanged(holder.selectRow, View.GONE);
               setVisibilityIfChanged(holder.normalRow , View.VISIBLE);
           }

           holder.memberId = memberId;

           // Order matters: the manager rule runs after the selection state and overrides it, and
           // the self and owner rules run last and hide the box whatever was set before.
           if (selectionMode) {
               holder.checkBox.setVisibility(View.VISIBLE);
               if (selectedIds.contains(memberId)) {
                   holder.checkBox.setChecked(true);
               } else {
                   holder.checkBox.setChecked(false);
               }
               if (managerIds.contains(memberId)) {
                   holder.checkBox.setEnabled(false);
                   holder.checkBox.setChecked(true); // for manager default select
               } else {
                   holder.checkBox.setEnabled(true);
               }
               // The logged-in user and the group owner never get a checkbox.
               if (loginEntry != null && memberId.equals(loginEntry.hid)) {
                   holder.checkBox.setVisibility(View.GONE);
               } else if (groupContact != null && groupContact.owner.equals(memberId)) {
                   holder.checkBox.setVisibility(View.GONE);
               }
           } else {
               holder.checkBox.setVisibility(View.GONE);
           }

           ContactEntry contactEntry = contactManager.getContactDirect(memberId);
           Bitmap avatarBitmap = contactManager.getCachedRadiusThumb(memberId);
           bindName(holder, contactEntry, position, searchKey);
           bindAvatar(holder, avatarBitmap);

           // Only missing data is loaded. The position and search key are captured so a late name
           // is highlighted against the query in effect when the row was bound.
           final boolean shouldLoadAvatar = (avatarBitmap == null);
           final boolean shouldLoadContact = (contactEntry == null);
           final int shouldLoadPosition = position;
           final String shouldLoadSearchKey = searchKey;

           if (shouldLoadContact) {
               ThreadDispatcher.execute(new Runnable() {
                   @Override
                   public void run() {
                       final ContactEntry contactFromAsyncLoad
                               = (shouldLoadContact) ? contactManager.getContact(memberId) : null;
                       if (shouldLoadContact && contactFromAsyncLoad != null) {
                           ThreadDispatcher.postToMain(new Runnable() {
                               @Override
                               public void run() {
                                   // A recycled row now showing another member ignores the late
                                   // result.
                                   if (!memberId.equals(holder.memberId)) {
                                       return;
                                   }
                                   if (shouldLoadContact  && contactFromAsyncLoad != null) {
                                       bindName(holder, contactFromAsyncLoad, shouldLoadPosition, shouldLoadSearchKey);
                                   }

                               }
                           });
                       }
                   }
               });
           }

           if (shouldLoadAvatar) {
               // Avatars load on the adapter's own pool and are applied only if the holder still
               // shows the same member.
               this.taskExecutor.execute(new Runnable() {
                   @Override
                   public void run() {
                       final Bitmap avatarFromAsyncLoad
                               = (shouldLoadAvatar) ? contactManager.getRadiusThumb(memberId) : null;
                       if (shouldLoadAvatar && avatarFromAsyncLoad != null) {
                           ThreadDispatcher.postToMain(new Runnable() {
                               @Override
                               public void run() {
                                   if (!memberId.equals(holder.memberId)) {
                                       return;
                                   }

                                   if (shouldLoadAvatar && avatarFromAsyncLoad != null) {
                                       bindAvatar(holder, avatarFromAsyncLoad);
                                   }
                               }
                           });
                       }
                   }
               });
           }
           return convertView;
       }

       /**
        * Stops the avatar pool and dismisses any list or progress dialog. Listener removal is done
        * separately by detach.
        */
       public void release() {
           taskExecutor.shutdown();
           DialogUtils.dismissDialog(listDialog);
           listDialog = null;
           DialogUtils.dismissDialog(progressDialog);
       }

       public static class ViewHolder {
           public TextView nameView;
           public RoundCornerView avatarView;
           public TextView subtitleView;
           public View rootView;
           public TextView primaryNameView;
           public TextView matchView;

           public View normalRow;
           public View selectRow;
           public CheckBox checkBox;
           public String memberId;

       }

       /**
        * While searching, a name with a recorded match gets highlighted text from the search
        * index: for match index 5 it replaces the primary name, and for other indices it appears
        * in matchView under the plain masked name. Outside search, nameView shows the contact's
        * customName, else the group's remark for the account, else the masked display name.
        */
       private void bindName(final ViewHolder holder, final ContactEntry contact, final int position, final String keyword) {

           String maskedRemarkName = null;
           if (contact != null) {
               String maskedName = contact.getMaskedDisplayName();
               if (searching) {
                   SpannableString highlightName = null;
                   int matchIndex = -1;
                   if (searchMatches != null && searchIndex != null) {
                       Integer index = searchMatches.get(contact.account);
                       if (index != null) {
                           matchIndex = index;
                           // The highlight span is created once and reused for every row.
                           if (highlightSpan == null) {
                               highlightSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.cz));
                           }
                           highlightName = searchIndex.highlightMatch(activity, contact, keyword, index, highlightSpan);
                       }
                   }
                   if (highlightName != null) {
                       if (5 == matchIndex) {
                           holder.primaryNameView.setText(highlightName);
                           setVisibilityIfChanged(holder.matchView, View.GONE);
                       } else {
                           holder.primaryNameView.setText(maskedName);
                           holder.matchView.setText(highlightName);
                           setVisibilityIfChanged(holder.matchView, View.VISIBLE);
                       }
                   } else {
                       holder.primaryNameView.setText(maskedName);
                       setVisibilityIfChanged(holder.matchView, View.GONE);
                   }
               } else {
                   // Remarks apply only when the group contact and its remark map are present;
                   // otherwise the masked name is used.
                   if (groupContact != null && groupContact.remarkMap != null) {
                       String tmpName;
                       if (TextUtils.isEmpty(contact.customName)) {
                           tmpName = groupContact.remarkMap.get(contact.account);
                       } else {
                           tmpName = contact.customName;
                       }
                       if (!TextUtils.isEmpty(tmpName)) {
                           maskedRemarkName = tmpName;
                       }
                   }
                   if (TextUtils.isEmpty(maskedRemarkName)) {
                       maskedRemarkName = maskedName;
                   }
                   holder.nameView.setText(maskedRemarkName);
                   setVisibilityIfChanged(holder.matchView, View.GONE);
               }
           } else {
               // Reached only with a null contact, so this condition fails and the name is cleared
               // until the async load supplies one.
               if (groupContact != null && groupContact.remarkMap != null && contact != null) {
                   if (TextUtils.isEmpty(contact.customName)) {
                       maskedRemarkName = groupContact.remarkMap.get(contact.account);
                   } else {
                       maskedRemarkName = contact.customName;
                   }
               }
               holder.nameView.setText(maskedRemarkName);
               setVisibilityIfChanged(holder.matchView, View.GONE);
           }
       }

       /**
        * Reads from the search results or from memberIds depending on searching; out-of-range
        * positions give null.
        */
       public String itemAt(int position) {
           if (searching) {
               int size = searchResults.size();
               if (position >= 0 && position < size) {
                   return searchResults.get(position);
               }
           } else {
               if (position >= 0 && position < memberIds.length) {
                   return memberIds[position];
               }
           }
           return null;
       }

       @Override
       public Object getItem(int position) {
           return itemAt(position);
       }

       @Override
       public long getItemId(int position) {
           return position;
       }

       @Override
       public int getCount() {
           int size;
           if (searching) {
               size = searchResults.size();
           } else {
               size = memberIds.length;
           }
           return size;
       }

       public int getSelectedCount() {
           return selectedIds.size();
       }

       /**
        * Treats position 1 as the first member, one below the list's own indexing, and reads from
        * the search results while searching.
        */
       public boolean isManagerAt(int position) {
           String memberId;
           if (searching) {
               memberId = searchResults.get(position - 1);
           } else {
               memberId = memberIds[position - 1];
           }
           return managerIds.contains(memberId);
       }

       private void bindAvatar(ViewHolder holder, final Bitmap avatarBitmap) {
           holder.avatarView.setBitmap(avatarBitmap);
       }

       @Override
       public void onScrollStateChanged(AbsListView view, int scrollState) {

       }

       /**
        * Lets a pinned-header list reposition its header for the first visible row; other list
        * types are ignored.
        */
       @Override
       public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
           if (view instanceof PinnedHeaderListView) {
               PinnedHeaderListView listView = (PinnedHeaderListView) view;
               listView.configureHeaderView(firstVisibleItem);
           }
       }

       /**
        * Returning true consumes the long press, so it does not also count as a normal click.
        */
       @Override
       public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
           toggleManagerRole(position);
           return true;
       }

       /**
        * Position 0 is ignored and position n maps to memberIds[n - 1], even while search results
        * are showing. A worker checks the ContactHelper conditions, then a one-item dialog offers
        * to add or remove the manager role, chosen by isContactOfUserId.
        */
       protected void toggleManagerRole(int position) {
           if (position == 0) {
               return;
           }
           final String memberId = memberIds[position - 1];
           ThreadDispatcher.executeIo(new Runnable() {
               @Override
               public void run() {
                   // No dialog appears unless ContactHelper.isCurrentUser(groupId) holds, and none
                   // appears when isContactOfUser(groupId, memberId) holds.
                   if (!ContactHelper.isCurrentUser(groupId)) {
                       return;
                   }
                   if (ContactHelper.isContactOfUser(groupId, memberId)) {
                       return;
                   }
                   final boolean isManager = ContactHelper.isContactOfUserId(groupId, memberId);
                   ThreadDispatcher.postToMain(new Runnable() {
                       @Override
                       public void run() {
                           if (activity == null || activity.isFinishing()) {
                               return;
                           }
                           ListDialog dialog = new ListDialog(activity);
                           List<String> items = new ArrayList<>();
                           items.add(AppContext.get().getResources().getString(isManager ? R.string.a33 : R.string.a31));
                           dialog.setItems(items);
                           dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                               @Override
                               public void onItemClick(AdapterView<?> parent, View view,
                                                       final int position, long id) {
                                   // The dialog has a single item, so position 0 is the only
                                   // action. The loading dialog is stored on the adapter so
                                   // release can dismiss it.
                                   if (position == 0) {
                                       final LoadingDialog progressDialog = new LoadingDialog(activity);
                                       progressDialog.setMessage(AppContext.get().getString(R.string.ap8));
                                       progressDialog.show();
                                       MemberList.this.progressDialog = progressDialog;
                                       // The request runs on its own thread. Passing !isManager
                                       // means an existing manager is removed and anyone else is
                                       // added.
                                       new PriorityThread(
                                               new Runnable() {
                                                   public void run() {
                                                       final ContactManager contactManager =
                                                               ServiceLocator.getContactManager();
                                                       boolean result = false;
                                                       if (contactManager != null) {
                                                           try {
                                                               result = contactManager.addOrRemoveGroupManager(
                                                                       groupId, !isManager,
                                                                       new String[]{memberId});
                                                           } catch (ApiException e) {
                                                               FileLogger.info("got exception while addOrRemoveGroupManager for groupId:" + groupId + ", e.msg:" + e.getMessage());
                                                               // Status 830 gets its own message and skips the
                                                               // generic result; any other API error leaves result
                                                               // false and shows the failure text.
                                                               if (e.statusNo == 830) {
                                                                   DialogUtils.dismissDialog(MemberList.this.progressDialog);
                                                                   SnackbarUtils.showSnackbar(activity, R.string.v5, 0);
                                                                   return;
                                                               }
                                                           }
                                                       }
                                                       final boolean isSuccess = result;
                                                       ThreadDispatcher.postToMain(new Runnable() {

                                                           @Override
                                                           public void run() {
                                                               SnackbarUtils.showSnackbar(activity, (isSuccess ? R.string.ny : R.string.ap5), 0);
                                                               DialogUtils.dismissDialog(MemberList.this.progressDialog);
                                                           }
                                                       });
                                                   }
                                               }).start();
                                   }
                               }
                           });
                           dialog.show();
                           listDialog = dialog;
                       }
                   });
               }
           });
       }

       /**
        * Leaving selection mode clears all picks; entering it keeps the list empty until rows are
        * toggled.
        */
       public void setSelectionMode(boolean selectionMode) {
           this.selectionMode = selectionMode;
           if (!this.selectionMode) {
               selectedIds.clear();
           }
           notifyDataSetChanged();
       }
       public boolean isLoaded() {
           return loaded;
       }

       public boolean isSearching() {
           return searching;
       }

       /**
        * Returns the live list, so changes made by the caller also change the adapter's selection.
        */
       public List<String> getSelectedIds() {
           return selectedIds;
       }

       /**
        * An empty query cancels any pending search and shows the full list at once. Otherwise the
        * search runs 300 ms after the last keystroke on the internal handler, so typing "ab" then
        * "abc" quickly runs one search for "abc". A single Runnable is created once and reused.
        */
       public void filterMembers(String query) {
           boolean clear = TextUtils.isEmpty(query);
           // The normalized query is stored before scheduling, so the posted search always reads
           // the latest input.
           searchQuery = SearchIndex.normalize(query);

           if (!clear) {
               if (searchRunnable == null) {
                   searchRunnable = new Runnable() {
                       public void run() {
                           // The search index is built on first use from the current memberIds,
                           // and loadMembers keeps it updated afterwards.
                           if (searchIndex == null) {
                               searchIndex = new SearchIndex();
                               searchIndex.updateContactIds(memberIds);
                           }
                           final String query = searchQuery;
                           final LinkedHashMap<String, Integer> resultMap
                                   = searchIndex.searchContacts(query, 1, 2, 3, 4, 5, 6);
                           final List<String> ids = new ArrayList<>();
                           for (String id : resultMap.keySet()) {
                               ids.add(id);
                           }
                           ThreadDispatcher.postToMain(new Runnable() {
                               public void run() {
                                   // The result is checked against the latest input on the main
                                   // thread. If the box was cleared meanwhile the list resets, and
                                   // if the text changed the search runs again instead of showing
                                   // stale results.
                                   if (TextUtils.isEmpty(searchQuery)) {
                                       searching = false;
                                       if (searchResults != null) {
                                           searchResults.clear();
                                       }
                                       if (searchMatches != null) {
                                           searchMatches.clear();
                                       }
                                       notifyDataSetChanged();
                                   } else if (!searchQuery.equals(query)) {
                                       // query changed meanwhile, search again
                                       ThreadDispatcher.getInternalHandler().post(searchRunnable);
                                   } else {
                                       // Results, match indices and the key used for highlighting
                                       // are swapped in together before the redraw.
                                       searchKey = query;
                                       searchResults = ids;
                                       searchMatches = resultMap;
                                       searching = true;
                                       notifyDataSetChanged();
                                   }
                               }
                           });
                       }
                   };
               }
               // for quick input, interval wait
               ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
               // Removing first means a burst of keystrokes leaves one pending search.
               ThreadDispatcher.getInternalHandler().postDelayed(searchRunnable, 300);
           } else {
               ThreadDispatcher.getInternalHandler().removeCallbacks(searchRunnable);
               searching = false;
               if (searchResults != null) {
                   searchResults.clear();
               }
               if (searchMatches != null) {
                   searchMatches.clear();
               }
               notifyDataSetChanged();
           }
       }

       /**
        * Tapping the logged-in user's own row never changes the selection.
        */
       public void toggleSelection(int position) {
           String memberId = itemAt(position);
           if (loginEntry != null && memberId.equals(loginEntry.hid)) {
               return;
           }
           toggleSelection(memberId);
       }

       /**
        * Adds or removes the id and redraws. Managers are not filtered here; their rows only look
        * locked in getView.
        */
       public void toggleSelection(String memberId) {
           if (selectedIds.contains(memberId)) {
               selectedIds.remove(memberId);
           } else {
               selectedIds.add(memberId);
           }
           notifyDataSetChanged();
       }

       /**
        * Does nothing without a group id. The logged-in user opens their own editor, anyone else
        * opens a profile with "group.id" set.
        */
       public void openMember(int position) {
           String memberId = itemAt(position);
           if (TextUtils.isEmpty(groupId)) {
               return;
           }
           if (loginEntry != null && memberId.equals(loginEntry.hid)) {
               DalvenoContainerActivity.presentFragmentWithAnim(activity, MeEditorFragment.class, null, 1);
           } else {
               Bundle extraData = new Bundle();
               extraData.putString("group.id", groupId);
               ProfileFragment.openProfile(activity, memberId, false, "Group", extraData, 1);
           }
       }

       /**
        * Unregisters on a worker, falling back to a fresh store lookup when none was bound, so a
        * later loadMembers can register again.
        */
       public void detach() {
           ThreadDispatcher.execute(new Runnable() {
               @Override
               public void run() {
                   ContactManager contactManager = MemberList.this.contactManager;
                   if (contactManager == null) {
                       contactManager = ServiceLocator.getContactManager();
                   }
                   if (contactManager != null) {
                       contactManager.unregisterListener(MemberList.this);
                       listenerRegistered = false;
                   }
               }
           });
           // The flag is also reset at once when a store is bound, before the worker runs.
           if (contactManager != null) {
               listenerRegistered = false;
           }
       }
   }
}
