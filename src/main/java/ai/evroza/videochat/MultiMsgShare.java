/*
 * Forwards a batch of stored messages to several contacts or groups, off the UI thread.
 * shareMessages first calls initData to fetch the services and login user. It then polls the
 * priority queue and sends each message that is still stored to every recipient in parallel on
 * per-name executors, waiting for all of them before the next message. For each recipient,
 * shareToContact either records the recipient as skipped, or deep-copies the message, builds a
 * thumbnail, rewrites identity fields and dispatches by type. ShareResult keeps the first nonzero
 * code set (1 setup failure, 2 skipped recipients, 3 missing message) plus a count.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.RichUrlEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MultiMsgShare
{
  private AccountManager2 accountService;
  private AccountListener chatManager;
  private ContactStore contactStore;
  private LoginEntry loginUser;
  private MessageActions messageSender;
  private List<String> skippedNames;
  /**
   * Shared by all recipient threads of a call; setCodeOnce means the first problem reported
   * decides the code.
   */
  private ShareResult result = new ShareResult();
  
  /**
   * Works on a deep copy so that per-recipient edits never touch the stored message. Bit 1 of the
   * flags is cleared on the copy.
   */
  private static MessageEntry copyMessage(MessageEntry message)
  {
    MessageEntry copy = MessageEntry.deepCopy(message);
    if ((copy.flags & 1L) == 1L) {
      copy.flags &= ~1L;
    }
    return copy;
  }
  
  /**
   * Runs while the copy still carries the source message's uuid and metaJson, which prepareMessage
   * later replaces. Only text/abstract messages get bytes. With exactly one rich URL, the cached
   * URL image is center-cropped to 100x100 JPEG and metaJson is rebuilt from that URL; otherwise
   * cached kind-8 bytes are used. Other messages return null.
   */
  private byte[] buildThumbnail(MessageEntry message)
  {
    boolean empty = TextUtils.isEmpty(message.metaJson);
    byte[] thumbnail = null;
    if ((!empty) && (!TextUtils.isEmpty(message.mimeType)) && ("text/abstract".equals(message.mimeType)))
    {
      if ((message.richUrls != null) && (message.richUrls.length == 1))
      {
        Bitmap bitmap = chatManager.getUrlBitmap(message.textAbstract.url);
        if ((bitmap != null) && (!bitmap.isRecycled()))
        {
          thumbnail = BitmapUtil.toByteArray(BitmapUtil.cropCenter(bitmap, false, 100, 100), Bitmap.CompressFormat.JPEG, 100);
          RichUrlEntry richUrl = message.richUrls[0];
          if (richUrl != null) {
            message.metaJson = RichUrlEntry.toJsonArray(richUrl).toString();
          }
        }
      }
      else
      {
        thumbnail = chatManager.getBitmapBytes(8, message);
      }
    }
    return thumbnail;
  }
  
  private boolean checkData()
  {
    if ((contactStore != null) && (messageSender != null) && (skippedNames != null) && (loginUser != null) && (chatManager != null)) {
      return true;
    }
    // Debug builds fail loudly on missing dependencies instead of returning false.
    if (DebugFlags.enabled) {
      throw new RuntimeException("MultiMsgShare initData ERROR");
    }
    return false;
  }
  
  /**
   * Types 6 and 8 are re-encoded from the original, 22 is sent as video, and 30 is forwarded as a
   * file using the original. Every other type caches the thumbnail under the copy's new identity
   * and is sent with it.
   */
  private void dispatchMessage(MessageEntry original, byte[] thumbnail, MessageEntry copy, String peer)
  {
    int type = copy.type;
    if ((type != 6) && (type != 8))
    {
      if (type != 22)
      {
        if (type != 30)
        {
          if ((thumbnail != null) && (thumbnail.length > 0))
          {
            AccountListener manager = ServiceLocator.getChatManager();
            if (manager != null) {
              manager.putBitmap(8, copy, thumbnail);
            }
          }
          messageSender.sendMessageWithExtra(false, copy, thumbnail, false);
        }
        else
        {
          FileTransferManager.INSTANCE.forwardFile(original, peer, true);
        }
      }
      else
      {
        messageSender.sendVideoMessage(false, true, copy);
      }
    }
    else
    {
      messageSender.sendRecodedImage(copy, original);
    }
  }
  
  /**
   * Must run off the UI thread. Returns null when setup fails; otherwise it removes in place, and
   * returns, the messages that are no longer stored or are flagged eliminated.
   */
  public PriorityQueue<MessageEntry> removeUnsendable(PriorityQueue<MessageEntry> queue)
  {
    ThreadUtils.ensureNonUiThread();
    ShareResult initResult = new ShareResult();
    if (!initData())
    {
      initResult.setCodeOnce(1);
      return null;
    }
    ArrayList<MessageEntry> unsendable = new ArrayList();
    for (MessageEntry message : queue)
    {
      MessageEntry stored = chatManager.loadMessage(message.uuid);
      if ((stored == null) || (stored.hasEliminateFlag)) {
        unsendable.add(message);
      }
    }
    queue.removeAll(unsendable);
    return queue;
  }
  
  /**
   * Recomputes the type from the mime type and makes the copy a new outgoing message from the
   * login user. It gets a fresh uuid and the current time, and extraFlags holds the message's
   * index in the batch. Mentions are stripped. Types 23 and 25 increment the forward depth and log
   * a forward event, scoped "group" when the peer passes isNumber802Or803.
   */
  private MessageEntry prepareMessage(MessageEntry message, String peer, int index)
  {
    message.type = MessageEntry.getTypeForMime(message.mimeType);
    // Rich URL forwards drop the body and carry their URLs rebuilt from metaJson.
    if ("text/richurl-x".equals(message.mimeType))
    {
      message.body = "";
      message.richUrls = RichUrlEntry.fromString(message.metaJson);
    }
    message.senderHid = loginUser.hid;
    message.senderId = peer;
    message.uuid = UUID.randomUUID().toString();
    message.conversationId = null;
    message.recipientHid = null;
    message.timestamp = System.currentTimeMillis();
    message.subType = 1;
    message.receiptTime = 1L;
    message.extraFlags = index;
    message.extraProperties = null;
    if (message.hasMentions())
    {
      message.metaJson = "";
      if (message.mentions != null)
      {
        message.mentions.clear();
        message.mentions = null;
      }
    }
    if (message.type == 23)
    {
      String scope = "1v1";
      if (IdUtils.isNumber802Or803(peer)) {
        scope = "group";
      }
      if (message.richFun != null) {
        message.richFun.fwDepth++;
      }
      Analytics.logEventWithParam(AppContext.getContext(), "pageReadDailyBuzz", "richFunNewsPageForwardSucceed", scope);
    }
    if (message.type == 25)
    {
      String scope = "1v1";
      if (IdUtils.isNumber802Or803(peer)) {
        scope = "group";
      }
      if (message.richFun != null)
      {
        message.richFun.fwDepth++;
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "pageReadDailyBuzz", "richFun" + message.richFun.showType + "ForwardSucceed", scope);
      }
    }
    return message;
  }
  
  /**
   * Runs concurrently on executor threads, once per recipient for each message.
   */
  private void shareToContact(MessageEntry message, String peer, int index)
  {
    ContactEntry contact = contactStore.getContact(peer);
    if (contact == null)
    {
      if (DebugFlags.enabled) {
        Logger.error("loadContact Error:" + peer);
      }
      return;
    }
    try
    {
      // Refreshes the banned status; on ApiException the contact keeps its previous value.
      contact.groupBannedSwitch = GroupApi.getGroupBannedStatus(loginUser, contact);
    }
    catch (ApiException ignored) {}
    if (ArrayUtils.isVisibleToLogin(contact, loginUser))
    {
      String displayName = contact.getMaskedDisplayName();
      // Locked because every recipient thread may add here and set the result code at once; names
      // are kept once each.
      synchronized (skippedNames)
      {
        result.setCodeOnce(2);
        if (!skippedNames.contains(displayName)) {
          skippedNames.add(displayName);
        }
      }
      return;
    }
    MessageEntry copy = copyMessage(message);
    if (copy == null) {
      return;
    }
    // The thumbnail is built before prepareMessage, which may clear metaJson and replaces the
    // uuid.
    byte[] thumbnail = buildThumbnail(copy);
    prepareMessage(copy, peer, index);
    dispatchMessage(message, thumbnail, copy, peer);
  }
  
  private boolean initData()
  {
    if (contactStore == null) {
      contactStore = ServiceLocator.getContactManager();
    }
    if (messageSender == null) {
      messageSender = MessageActions.getInstance();
    }
    if (accountService == null) {
      accountService = ServiceLocator.getAccountManager();
    }
    if ((accountService != null) && (loginUser == null)) {
      loginUser = accountService.getLoginEntry();
    }
    if (chatManager == null) {
      chatManager = ServiceLocator.getChatManager();
    }
    // Cleared on every call so skipped counts reflect only the current share.
    if (skippedNames == null) {
      skippedNames = new ArrayList();
    }
    skippedNames.clear();
    return checkData();
  }
  
  /**
   * Reads contactStore and loginUser, so initData must already have run through removeUnsendable
   * or shareMessages. Drops, in place, names with no contact and names for which
   * ArrayUtils.isVisibleToLogin is true.
   */
  public ArrayList<String> removeUnshareable(ArrayList<String> names)
  {
    ThreadUtils.ensureNonUiThread();
    ArrayList<String> unshareable = new ArrayList();
    for (String name : names)
    {
      ContactEntry contact = contactStore.getContact(name);
      if ((contact == null) || (ArrayUtils.isVisibleToLogin(contact, loginUser))) {
        unshareable.add(name);
      }
    }
    names.removeAll(unshareable);
    return names;
  }
  
  public ShareResult shareMessages(List<String> names, PriorityQueue<MessageEntry> queue)
  {
    ThreadUtils.ensureNonUiThread();
    if (!initData())
    {
      result.setCodeOnce(1);
      return result;
    }
    int missingCount = 0;
    // Starts at -1 so that the first sendable message gets index 0; messages that are skipped do
    // not advance it.
    int messageIndex = -1;
    while ((queue != null) && (!queue.isEmpty()))
    {
      MessageEntry queued = queue.poll();
      if (queued == null) {
        break;
      }
      final MessageEntry stored = chatManager.loadMessage(queued.uuid);
      if ((stored != null) && (!stored.hasEliminateFlag))
      {
        messageIndex++;
        // Send to every recipient in parallel and wait before the next message
        final CountDownLatch latch = new CountDownLatch(names.size());
        for (final String name : names)
        {
          final int index = messageIndex;
          ExecutorPool.getExecutor(ExecutorPool.indexFor(name)).submit(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                shareToContact(stored, name, index);
              }
              finally
              {
                latch.countDown();
              }
            }
          });
        }
        try
        {
          // If interrupted, the wait is logged in debug builds and the loop moves on to the next
          // message.
          latch.await();
        }
        catch (InterruptedException e)
        {
          if (DebugFlags.enabled) {
            Logger.errorWithThrowable("shareMessages ERROR", e);
          }
        }
        continue;
      }
      result.setCodeOnce(3);
      // Counts missing messages only while code 3 holds. If a skipped recipient already set code
      // 2, missing messages go uncounted.
      if (result.getCode() == 3) {
        missingCount++;
      }
    }
    // For code 2 the message is the number of distinct skipped names. For code 3 it is the missing
    // count, so one missing message with no skips gives "3 1".
    if ((!skippedNames.isEmpty()) && (result.getCode() == 2)) {
      result.message = "" + skippedNames.size();
    }
    if (result.getCode() == 3) {
      result.setMessage("" + missingCount);
    }
    return result;
  }
  
  public static class ShareResult
  {
    private int code = 0;
    private String message = "";
    
    public int getCode()
    {
      return code;
    }
    
    /**
     * Only the first nonzero code sticks; later calls are ignored until a new ShareResult is made.
     */
    public void setCodeOnce(int code)
    {
      if (this.code == 0) {
        this.code = code;
      }
    }
    
    public void setMessage(String message)
    {
      this.message = message;
    }
    
    @Override
    public String toString()
    {
      return code + " " + message;
    }
  }
}
