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

/**
 * Serves three list modes chosen by mode. Mode 0 lists group members with their call state
 * (memberIds). Mode 1 lists group contacts for multi-select, excluding self (contactIds). Mode 2
 * lists members whose call result is ALIVE (invitedIds). getCount, getItem and getView switch on
 * the same values, and any other mode gives an empty list.
 */
public class GroupMemberAdapter extends BaseAdapter implements ResultCallback,View.OnClickListener,AdapterView.OnItemClickListener{
   private final int callType;
   private String groupId;

   private Activity activity;

   private Resources resources;


   private int memberLimit;
   private boolean isRestricted;

   private Dialog progressDialog;

   private LayoutInflater inflater;
   private CallRuntimeEntry currentCall;
   private String selfId = "";
   private boolean firstLoad =true;
   private boolean isGroupHost = false;
   private boolean isGroupLocked;

   private List<String> memberIds = new ArrayList<>();
   private List<String> invitedIds = new ArrayList<>();
   private List<String> contactIds = new ArrayList<>();

   private HashSet<String> selectedIds = new HashSet<>();

   private LinkedHashMap<String, CallRuntimeEntry.Member> memberStates= new LinkedHashMap<String,CallRuntimeEntry.Member>();
   private Map<String,Long> pendingTimes = new HashMap<>();
   private ContactStore contactManager;
   private int mode;
   private boolean loaded = false;
   private int dividerIndex = 0;
   private UserProfileManager userManager;
   private Handler uiHandler;

   /**
    * Avatar thumbnails load on this separate pool, which destroy shuts down.
    */
   final WorkerPool bitmapLoader = new WorkerPool(
         new CircularDeque<Runnable>(), 0, 2, 0, 1);
   /**
    * Removes pending invites older than 5000 ms and redraws only when something was removed. Ids
    * are collected first so pendingTimes is not changed while its key set is iterated. It is
    * reached through message 15, queued 5000 ms after each sendInvite or addRecentMembers call, so
    * every later entry gets its own sweep.
    */
   private Runnable expireRunnable = new Runnable() {
      @Override
      public void run() {
         if( activity == null || activity.isFinishing() ) return;

         if( pendingTimes.size() > 0 ){
            Set<String> ids = pendingTimes.keySet();
            long current = System.currentTimeMillis();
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
               refreshView();
            }
         }

      }
   };

   /**
    * Consumes every touch, so the row is never pressed or item-clicked. getMemberView sets it on
    * each member row and clears it only where the host may open the member menu.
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
         // Posted to main because the state set below is read by getView. memberStates is replaced
         // wholesale. Members now ALIVE lose their pending mark, so their row shows the live state
         // at once.
         ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
               // check activity status
                  if( activity == null || activity.isFinishing() ) return;
                  currentCall = callentry;
                  // owner must be non-null whenever a call entry is present.
                  isGroupHost = currentCall == null ? false : currentCall.owner.equals(selfId);
                  if(currentCall!= null){
                     memberStates = (LinkedHashMap<String,CallRuntimeEntry.Member>)currentCall.getMembers();
                     for(String m :memberIds){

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
    * Starts binding the contact manager without waiting, then starts the load, whose task waits
    * for that binding, then registers for call-state updates on groupId.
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
    * True when the group contact's owner equals selfId. getContactDirect is tried first;
    * getContact is used only when that returns null.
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
    * With needWaiting true the caller blocks until the dispatched task has run, so call it that
    * way only off the main thread, as loadData's task does. The inner null check stops a later
    * task from registering the listener (request code 57) again once the field is set.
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
    * Does nothing once data has loaded or the activity is finishing. Whichever load finishes
    * dismisses the dialog.
    */
   public void showProgress(){
      if( isLoaded() ) return;
      final Activity host = activity;
      if( host == null || host.isFinishing() ) return;

      progressDialog = DialogHelper.showDialogWithMessage(host, resources.getString(R.string.g_));
      progressDialog.show();
   }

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

   private Handler getUiHandler() {

      if( uiHandler != null )return uiHandler;

      // Runs on ThreadDispatcher's internal looper, not the main looper. The runnables posted here
      // by scheduleMemberAction and scheduleInviteMember run there too.
      uiHandler = new Handler(ThreadDispatcher.getInternalLooper()){

         @Override
         public void handleMessage(Message msg) {
            // Codes 1 to 14 carry the snackbar text as a String in msg.obj. Code 15 is the expiry
            // sweep; it is posted to the main thread because expireRunnable redraws the list.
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
    * Each what has at most one queued message. The progress/failure pairs rely on this. The
    * progress text is queued with a 1000 ms delay and cancelled on success, so fast commands show
    * nothing. On failure the error is sent at once with removeWhat set to the progress code, so
    * only the error appears. Pairs in use: 1/2, 3/4, 5/6, 7/8.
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
    * isNew shows the progress dialog on the main thread, whatever thread calls this; reloads with
    * isNew false refresh silently. The load always runs in a dispatched task that first waits for
    * the contact manager.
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

   private void loadContactList(){
      /* data */
      final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
      final ContactStore manager = UserDataManager.getContactManager();

      // Returning here skips the post below, so loaded stays false and the dialog is not
      // dismissed.
      if( loginEntry == null ) return;
      if( manager == null ) return;

      final ContactEntry groupEntry = manager.getContact(groupId);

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

         final Collator instance = Collator.getInstance();
         // The arguments reach compareMembers swapped, so the net order is: ids with a nickname,
         // ascending by the locale Collator, then ids without one, then empty ids. Example: "Bo",
         // "Al" and an unnamed id sort as Al, Bo, unnamed. Each comparison looks up both contacts,
         // and this runs inside the task dispatched by loadData.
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
                     return -1;
                  }
               }
            }
         });
      }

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
    * The group's own voiceCallLimit wins when positive; otherwise the global default applies.
    */
   private int resolveLimit(ContactEntry entry) {
      if (entry != null && entry.voiceCallLimit > 0) {
         return entry.voiceCallLimit;
      }
      return UserDataManager.getGlobalConfig().getDefaultGroupCallLimit();
   }

   /**
    * Groups whose memberLimit exceeds LARGE_GROUP_THRESHOLD are restricted: checkboxes, the hint
    * and the re-invite icons are hidden.
    */
   private boolean isExceedingThreshold(ContactEntry entry) {
      if (entry != null && entry.memberLimit > GroupCallDetailFragment.LARGE_GROUP_THRESHOLD) {
         return true;
      }
      return false;
   }

   public void setMemberLimit( int limit ){
      memberLimit = limit;
   }

   /**
    * Only ALIVE members go into invitedIds, and without a call runtime entry the list is empty. A
    * missing contact store returns before posting, so loaded stays false and the progress dialog
    * stays up.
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
      if( store == null ) return;

      ContactEntry contactEntry = store.getContact(groupId);
      final int limit = resolveLimit(contactEntry);
      final boolean restricted = isExceedingThreshold(contactEntry);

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
    * Requests fresh call state, then merges the group's members into memberIds. Only the first
    * load sorts with MemberComparator and sets dividerIndex. Later loads keep the existing order,
    * drop ids no longer in the group and append new ones at the end, so rows do not jump.
    */
   private void loadGroupMembers(){
      CallCommands.currCallState(groupId);
      /* data */
      LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
      final ContactStore manager = UserDataManager.getContactManager();

      if( manager == null ){
         return;
      }
      ContactEntry contactEntry = manager.getContact(groupId);
      final int limit = resolveLimit(contactEntry );
      final boolean restricted = isExceedingThreshold(contactEntry);

      String[] memberIdArray = manager.getGroupMemberArray(groupId);
      final CallRuntimeEntry currentCall = UserDataManager.getCallRuntimeManager().loadRuntimeEntry(groupId);

      if(userManager == null){
         userManager = UserDataManager.getAccountManager();
      }
      final List<String> list = new ArrayList<>();
      for( String memberId : memberIdArray ){
         list.add(memberId);
      }
      if( firstLoad ){
         Comparator comparator = new CallRuntimeEntry.MemberComparator(manager,currentCall);
         Collections.sort(list,comparator);
      }
      /* check status */

      if (list != null) {

         if( loginEntry != null ){
            isGroupLocked = isSelfInGroup();
         }
         /* set data */

         ThreadDispatcher.postToMainDelayed(new Runnable(){
            @Override
            public void run() {

               if( activity == null || activity.isFinishing() ) return;
               memberLimit = limit;
               isRestricted = restricted;

               if( firstLoad ){
                  memberIds.addAll(list);
                  if( currentCall != null ){
                     dividerIndex = currentCall.activeCount;
                  }
                  firstLoad = false;
                  DialogUtils.dismissDialog(progressDialog);

               }else{
                  List<String> inserts = new ArrayList<>();

                  for( String s : list ){
                     if( !memberIds.contains(s) ){
                        inserts.add(s);
                     }
                  }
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
               // Runs after every merge, so the call owner stays at index 0 even when appended as
               // new.
               if( currentCall != null && !TextUtils.isEmpty(currentCall.owner) ){
                  memberIds.remove(currentCall.owner);
                  memberIds.add(0,currentCall.owner);
               }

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
      // For request 32, result 3 with params is debounced: each arrival restarts a 350 ms timer,
      // so a burst causes one reload. Every other result reloads at once.
      if (requestCode == 32) {
         if (resultCode == 3 && param != null) {
            ThreadDispatcher.getInternalHandler().removeCallbacks(refreshRunnable);
            ThreadDispatcher.getInternalHandler().postDelayed(refreshRunnable, 350);
            return;
         }
      }
      loadData(false);
   }

   private Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         loadData(false);
      }
   };

   /* view */

   public void refreshView(){
      // Any open member popup is closed on every refresh, since the row it was opened for may have
      // changed or moved.
      super.notifyDataSetChanged();

      if( popupRef != null && popupRef.get() != null){
         popupRef.get().close();
      }
   }

   @Override
   public int getCount() {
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

   /**
    * With more items than memberLimit, reports memberLimit - 1. Example: a limit of 9 with 12
    * items gives 8; 6 items give 6.
    */
   public int getDisplayCount() {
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
         return convertView;
      }

   }

   private View getContactView(int position, View convertView, ViewGroup parent){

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

      holder.id = memberId;

      // header view
      if( isRestricted ){
         setVisibilitySafe(holder.checkBox, View.GONE);
      }
      else{
         setVisibilitySafe(holder.checkBox, View.VISIBLE);
      }
      holder.checkBox.setChecked(selectedIds.contains(memberId));
      ContactStore manager = contactManager;

      ContactEntry member = null;

      setVisibilitySafe(holder.avatar, View.VISIBLE);

      if (memberId.equals(selfId)) {
         member = userManager == null ? null : userManager.getCachedProfile();
      } else {
         member = manager.getContactDirect(memberId);
      }
      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setBitmap(avatarBitmap);
      if (member != null) {
         holder.nameView.setText((member.getMaskedDisplayName()));
      } else {
         holder.nameView.setText(null);
      }
      // A missing name or avatar is fetched off the main thread. The result is applied only if the
      // row still shows memberId.
      final boolean bLoadName = member == null;
      final boolean bLoadAvatar = avatarBitmap == null;

      if( bLoadName ){
         final SelectHolder xholder = holder;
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

   /**
    * Empty in restricted groups. Once the contacts reach memberLimit, the hint shows memberLimit -
    * 1 as the count; a limit of 9 shows 8, matching the cap in onItemClick.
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

      holder.id = memberId;

      // header view

      ContactStore manager = contactManager;

      ContactEntry member = null;

      if( memberId.equals(selfId) ){
         member = userManager == null ? null : userManager.getCachedProfile();
      }
      else{
         member = manager.getContactDirect(memberId);
      }

      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setBitmap(avatarBitmap);

      if( member != null ){
         bindText(holder.nameView, member.getMaskedDisplayName());
      }
      else{
         bindText(holder.nameView, null);
      }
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
      holder.id = memberId;
      CallRuntimeEntry.Member member = null;
      boolean isActiveHost = false;
      if( currentCall != null ){
         member = memberStates.get(memberId);
         isActiveHost = memberId.equals(currentCall.owner);
      }

      /* UI interactive */

      rowView.setOnTouchListener(blockTouchListener);

      // The divider label goes on the row at dividerIndex - 1, the last of the first activeCount
      // rows. Example: dividerIndex 3 with 5 members puts it on position 2. With dividerIndex 0,
      // or equal to the list size, no row shows it.
      if( position == dividerIndex - 1 && dividerIndex != memberIds.size() ){
         holder.nameView.setVisibility(View.VISIBLE);
      }
      else{
         holder.nameView.setVisibility(View.GONE);
      }

      /* Action buttons */

      setVisibilitySafe(holder.actionIcon, View.GONE);
      // Every action view is reset first because rows are recycled; the branches below only switch
      // things on.
      setVisibilitySafe(holder.menuButton, View.GONE);
      holder.isMuted = false;

      holder.actionIcon.setOnClickListener(null);
      holder.actionIcon.setFocusable(true);
      holder.actionIcon.setClickable(true);
      holder.actionIcon.setBackgroundResource(R.drawable.h3);

      setVisibilitySafe(holder.statusView, View.GONE);

      // An id in pendingTimes was invited within the last 5000 ms. That local mark overrides the
      // call entry's state until expireRunnable drops it or the member turns ALIVE.
      boolean isInCall = pendingTimes.containsKey(memberId);

      if (DalvenoApplication.debugEnabled){
         FileLogger.info("Group call details. Get view : "+memberId+" ,member : "+(member == null?"member is null." :member.toString())+" ,mIsGroupHost : "+isGroupHost+" ,is in Calling map : "+isInCall);
      }

      if( !isInCall ){

         if( member != null ){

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

               // Only the host, on an ALIVE row that is neither the call owner nor self, gets
               // touches back so onItemClick can open the menu. The icon here is display-only and
               // not clickable, so the tap reaches the row.
               if( isGroupHost && (!isActiveHost && !android.text.TextUtils.equals(memberId, selfId))){
                  rowView.setOnTouchListener(null);
                  holder.actionIcon.setImageResource(R.drawable.akq);
                  holder.actionIcon.setFocusable(false);
                  holder.actionIcon.setClickable(false);
                  setVisibilitySafe(holder.actionIcon, View.VISIBLE);
               }
            }
            else if( "INVITE".equals(member.result) ){

               showAddAction(holder, memberId);

            }
            else if( "LEAVE".equals(member.result) ){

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
               if (DalvenoApplication.debugEnabled) {
                  FileLogger.error("Group state result error : " + member.result);
               }
               showRemoveAction(holder, memberId);
            }

         }
         else{
            showRemoveAction(holder, memberId);
         }

      }
      else{

         showAddAction(holder, memberId);

      }

      ContactStore manager = contactManager;

      ContactEntry caseAdmin = null;

      // Self's name comes from the cached profile, others from the contact store; a miss is filled
      // in asynchronously below.
      if( memberId.equals(selfId) ){
         caseAdmin = userManager == null ? null : userManager.getCachedProfile();
      }
      else{
         caseAdmin = manager.getContactDirect(memberId);
      }

      Bitmap avatarBitmap = manager.getCachedRadiusThumb(memberId);
      holder.avatar.setBitmap(avatarBitmap);

      if( caseAdmin != null ){
         bindText(holder.infoView, caseAdmin.getMaskedDisplayName());
      }
      else{
         bindText(holder.infoView, null);
      }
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
                           xholder.avatar.setBitmap(avatar);
                        }
                     }
                  });
               }
            }
         });

      }

      holder.menuButton.setTag(memberId);
      holder.menuButton.setOnClickListener(this);

      return rowView;
   }

   /**
    * The member state is captured now, so the mute or unmute direction follows the state at menu
    * selection, not the state after the 330 ms delay.
    */
   private void scheduleMemberAction( final String memberId){
      final CallRuntimeEntry.Member member = memberStates.get(memberId);
      getUiHandler().postDelayed(new Runnable(){
         public void run(){
            setMemberMuted(memberId, member);
         }
      },330);
   }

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
    * Shown for pending and INVITE rows. Tapping the icon drops the pending mark and sends
    * cancelCall for that id.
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
    * Shown for members who left, did not answer, rejected, have an unknown result or have no
    * state. Tapping re-invites through sendInvite unless the call is full. In a restricted group
    * the icon stays hidden, so no re-invite is offered.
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
    * Empty ids and members already ALIVE are ignored. The id is marked pending with the current
    * time so its row switches at once. Message 15, 5000 ms later, clears the mark if the member
    * never joins. callType 1 logs voice analytics, 2 logs video, any other value logs nothing.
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

   private void removeUser(final String id ){
      ThreadDispatcher.execute(new Runnable(){

         @Override
         public void run() {
            CallCommands.cancelCall(groupId, id);
         }
      });
   }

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
    * Sends kickInCall for the member. The progress text names the member, and codes 3/4 follow the
    * progress/failure pattern of sendDelayedMessage.
    */
   private void promoteMember(final String memberId) {
      ThreadDispatcher.execute(new Runnable() {
         public void run() {
            String userName = contactManager.getContact(memberId).getMaskedDisplayName();
            sendDelayedMessage(3, resources.getString(R.string.b2w, userName), 1000L, false, -1);
            if (CallCommands.kickInCall(groupId, memberId)) {
               cancelMessage(3);
            } else {
               sendDelayedMessage(4, resources.getString(R.string.b2v), 0L, true, 3);
            }
         }
      });
   }

   private void setMemberMuted(final String memberId, final CallRuntimeEntry.Member member) {
      ThreadDispatcher.execute(new Runnable() {
         public void run() {

            // A member with no known state counts as not silent and is muted.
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

   public void toggleAllMute(){
      final List<String> batch = new ArrayList<String>();
      // Targets the opposite of the current all-muted state. Only members whose silent flag
      // differs are sent, skipping self and ids with no call state. Codes 5 to 8 are shared with
      // single mute, so bulk and single requests replace each other's queued messages.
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
    * True only when at least one ALIVE non-owner member exists and all such members are silent;
    * the owner and non-ALIVE members are ignored. Example: owner plus two silent ALIVE members
    * gives true; the owner alone gives false.
    */
   public boolean isEveryoneMuted(){
      boolean memberMute = false;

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

   public int getCallSize(){
      return currentCall == null ? 0 : currentCall.activeCount;
   }

   /**
    * memberLimit is 0 until a load sets it, so until then this returns true and showRemoveAction
    * refuses re-invites.
    */
   public boolean isFull(){
      return getCallSize() >= memberLimit;
   }

   /**
    * Moves each id to the top of memberIds, inserting it if absent, marks it pending and schedules
    * the same 5000 ms expiry as sendInvite. A failed addInCall for the batch shows message 10.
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

   private void setVisibilitySafe(View textView , int visible ){
      if( textView.getVisibility() != visible )
         textView.setVisibility(visible);
   }

   ////////////////////// Click listener

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if( mode == 0 ){

         // Only the host gets a menu, and only for ALIVE members other than self while a call is
         // known.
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
         showMemberMenu(holder.actionIcon,memberId,holder.isMuted);

      }
      else if( mode == 1 ){

         SelectHolder holder = ((SelectHolder) view.getTag());

         if( selectedIds.contains(holder.id) ){
            selectedIds.remove(holder.id);
         }
         else{
            // Rejects the pick that would make size + 1 reach memberLimit, so at most memberLimit
            // - 1 ids can be selected; a limit of 9 allows 8. A memberLimit of 0 or less means no
            // cap.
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

   public void toggleSelectAll(){

      // Does nothing when the contacts could not all fit under the cap. With a limit of 9, 8
      // contacts can all be selected but 9 cannot.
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
   public WeakReference<MemberPopupMenu> popupRef = null;
   private void showMemberMenu(View anchorView , final String id , boolean muteModel){

      MemberPopupMenu menu = new MemberPopupMenu(activity);
      menu.setCallback(new OptionMenuAdapter.PopupMenuCallback() {
         @Override
         public void onMenuModeChange(OptionMenuAdapter menu) {

         }

         @Override
         public boolean onMenuItemSelected(OptionMenuAdapter menu, MenuItem item) {
            // Item ids are the title string resources. The mute item keeps id b2g even when its
            // title is b37.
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
      // The invite item (b22) is offered only to the host and only when isGroupLocked is false.
      // isSelfInGroup sets that flag when the group contact's owner equals selfId.
      if (!isGroupLocked && this.isGroupHostFlag()) {
         menu.add(0, R.string.b22, 0, activity.getString(R.string.b22));
      }
      menu.add(0, R.string.b2_, 0, activity.getString(R.string.b2_));
      menu.add(0, R.string.b2g, 0, activity.getString(muteModel ? R.string.b37 : R.string.b2g));

      /* anchor */

      AnchoredPopup popus = new AnchoredPopup(activity, anchorView);
      popus.setMenu(menu);
      popus.setGravity(0);
      popus.setForceShowIcon(true);

      int[] location = new int[2];
      anchorView.getLocationOnScreen(location);

      // The menu is estimated at 50 dp per item; 3 items give 150 dp. If it would run past the
      // screen bottom, the popup is moved up by that height.
      int offset = menu.size()*ScreenUtils.dpToPx(50);

      final int x = location[0] + anchorView.getWidth() - ScreenUtils.dpToPx(8);
      int y = location[1] - anchorView.getHeight() / 2 + ScreenUtils.dpToPx(3);
      if( y + offset > ScreenUtils.getScreenHeight() ){
         y -= offset;
      }

      popus.show(x, y);
      // Held weakly so the adapter does not keep a dismissed menu alive; refreshView closes it and
      // MemberPopupMenu.close clears it.
      popupRef = new WeakReference<>(menu);
   }

   public boolean isAllContactsSelected(){
      for( String s : contactIds ){
         if( !selectedIds.contains(s) ){
            return false;
         }
      }
      return true;
   }

   public int getSelectedCount(){

      return selectedIds.size();
   }

   /**
    * The selection is copied now, and calling waits until self is ALIVE in the call. The first
    * attempt comes after 1500 ms, then one every 2000 ms. retryTimes stops after 15 retries, 16
    * attempts in all, about 31.5 s.
    */
   public void callSelectedMembers(){

      if( selectedIds.size() > 0 ){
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
    * Returns false until the call exists and self is an alive member. It then adds the ids and
    * shows a snackbar naming the member (one id, only when the contact is found) or giving the
    * count.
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

      // The tag is the member id set by getMemberView on the menu button. Self opens the profile
      // editor; anyone else opens the profile page with the group id.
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
    * Unregisters the contact listener in a dispatched task, falling back to the global manager if
    * binding never finished. It also shuts down the avatar pool and drops the progress dialog.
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
         }
      });
      bitmapLoader.shutdown();
      DialogUtils.dismissDialog(progressDialog);
      progressDialog = null;
   }

   class MemberPopupMenu extends OptionMenuAdapter {

      MemberPopupMenu(Context context) {
         super(context);
      }

      @Override
      public void close() {
         FileLogger.info("close top popup menu");
         super.close();
         // Clears the referent, not the field. popupRef stays non-null but get() returns null,
         // which refreshView checks.
         popupRef.clear();
      }
   }

   ////////// class inner

   static class MemberHolder{

      /**
       * Async callbacks compare id to skip rows recycled for another member. nameView is the
       * divider label, and the display name goes to infoView. isMuted picks the mute or unmute
       * title in the member menu.
       */
      public ContactFaceView avatar;
      public TextView infoView;
      public TextView nameView;
      public TextView statusView;
      public ImageView menuButton;
      public View rowView;
      public View checkRow;
      public ImageView actionIcon;

      public String id;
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
      public String id;

      private SelectHolder() {}

      public void bindViews(View rowView) {
         this.avatar = ((ContactFaceView) rowView.findViewById(R.id.cn));
         this.nameView = (TextView) rowView.findViewById(R.id.amr);
         this.checkBox = ((CheckBox) rowView.findViewById(R.id.of));
      }
   }
}
