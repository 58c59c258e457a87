/*
 * Shows one picture message in a chat list and keeps its image, its download progress and its send
 * state in step with the message that is currently bound. bindData resets the cell and shows a
 * cached image straight away if it can. Otherwise it shows a placeholder or a low-grade cached
 * bitmap and posts a PictureLoadTask, which builds a thumbnail or starts a download. Results come
 * back through onResult and the progress callbacks. Every async step checks bindedUuid, so work
 * for an old message is dropped once the cell is reused. Scroll events from the adapter stop or
 * restart the load for rows that leave or enter the visible range.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationList;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The cell registers itself as the listener for sends, image downloads, scroll events, clicks and
 * long clicks, so all of these callbacks update the same views and flags below.
 */
public class PictureMessageCell extends ChatCellView  implements  MessageSender.ProgressListener, ConversationItemListener, ImageDownloadTask.ImageLoadListener, View.OnClickListener, View.OnLongClickListener {

	private final int defaultLimit = 1000;
	public static final int screenMinSize = Math.min(ScreenUtils.getScreenHeight(),ScreenUtils.getScreenWidth());

	/**
	 * The cell's longest side is capped at 70% of the shorter screen side. For example, a 1000 px
	 * short side gives 700 px here and 100 px for minCellSize.
	 */
	public static final int maxCellSize = (int) ((Math.min(ScreenUtils.getScreenHeight(),ScreenUtils.getScreenWidth())) * 0.7);
	public static final int minCellSize = (int) ((Math.min(ScreenUtils.getScreenHeight(),ScreenUtils.getScreenWidth())) * 0.1);
	protected ConversationAdapter session = null;
	protected PictureLoadTask loadTask = null;
	/**
	 * Store cache slot that holds the full image; its presence decides whether the cell may show a
	 * thumbnail as final.
	 */
	final public int originalCacheType;
	/**
	 * Store cache slot for the thumbnail that is generated by loadThumbnail and shown as the final
	 * image.
	 */
	final public int thumbnailCacheType;
	/**
	 * Set only by a successful onResult; background loads and progress updates check it so they
	 * don't overwrite or cover a finished image.
	 */
	boolean imageLoaded = false;	
	RoundCornerFrameLayout roundCornerLayout = null;
	ImageView pictureView = null;
	LinearLayout progressContainer = null;
	CircularProgressView progressView = null;
	TextView progressText = null;
	ImageView overlayView = null;
	/**
	 * Scale type chosen by copyMessageDebugInfo from the message's stated size; it is applied only
	 * when the final bitmap arrives.
	 */
	ScaleType scaleType = ScaleType.CENTER;

	/**
	 * Runs on the adapter's uiHandler queue. It makes sure a thumbnail exists, then either starts
	 * a download or hands the bitmap to onResult on the main thread.
	 */
	final class PictureLoadTask extends StoppableRunnable {
		private final MessageStore store;
		final MessageEntry entry;
		private final ConversationAdapter adapter;
		
		PictureLoadTask(MessageStore store, MessageEntry entry, ConversationAdapter session) {
			this.store = store;
			this.entry = entry;
			this.adapter = session;
		}
		
		@Override
		public void run() {
			
			FileLogger.info("start image load task:" +entry.uuid);
			// Set when the cell is rebound, scrolled off screen or its send timeout is cancelled;
			// onConversationItemAction clears it again to resume.
			if (getStopped()) {
				FileLogger.info("image load task cancelled since rebinded to another");
				return;
			}
			String uuid = entry.uuid;
			// The cell may have been rebound to another message while this task waited in the
			// queue.
			if (!uuid.equals(bindedUuid)) {
				return;
			}
			final boolean fullImageExist = store.hasBitmap(originalCacheType, entry);
			Bitmap bmp = store.getBitmap(thumbnailCacheType, entry);
			if (bmp == null) {
				// A missing thumbnail is built from the full image, which also caches it for the
				// next bind.
				bmp = loadThumbnail(store, entry);
			}
			// Checked again because loading the thumbnail can take long enough for the cell to be
			// rebound.
			if (!uuid.equals(bindedUuid)) {
				return;
			}
			// Without a thumbnail or a full image on disk, the image is downloaded instead. With
			// cell mode on, this only happens for subType 2 or 5.
			if (bmp == null || !fullImageExist) {
				final boolean cellMode = isCellModeOn();
				if (!cellMode || (cellMode && entry.subType == 2) || entry.subType == 5) {
					messageStore.startDownload(entry.uuid, conversationData.conversationId, PictureMessageCell.this, entry);
				}
				return;
			}
			final Bitmap result = bmp;
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					// The bind may change again between posting and running on the main thread.
					if (!entry.uuid.equals(bindedUuid))
						return;
					onResult(true, result, entry);
				}
			});
		}
	}
	
	/**
	 * Weak reference, so holding the shown bitmap here does not keep it alive once the view drops
	 * it.
	 */
	WeakReference<Bitmap> cachedBitmap = null;
	/**
	 * Highest download percentage reported so far; -1 after each bind, so the first report is
	 * always taken.
	 */
	int progress = -1;
	
	PictureMessageCell(Context context, LayoutInflater inflater, int layoutId, long myAccountId, int originalCacheType, int thumbnailCacheType) {
		super(context, inflater, layoutId, myAccountId);
		this.originalCacheType = originalCacheType;
		this.thumbnailCacheType = thumbnailCacheType;
		initViews(inflater);
	}

	/**
	 * Uses layout id 4 and cache slots 0 (full image) and 7 (thumbnail).
	 */
	public PictureMessageCell(Context context, LayoutInflater inflater, long myAccountId) {
		super(context, inflater, 4, myAccountId);
		originalCacheType = 0;
		thumbnailCacheType = 7;
		initViews(inflater);
	}


	private void initViews(LayoutInflater inflater) {
		this.roundCornerLayout = (RoundCornerFrameLayout)inflater.inflate(R.layout.ho, this, false);
		this.roundCornerLayout.setRoundCornerInDP(6);
		this.pictureView = (ImageView)roundCornerLayout.findViewById(R.id.ama);
		this.progressContainer = (LinearLayout)roundCornerLayout.findViewById(R.id.amc);
		this.progressView = (CircularProgressView)roundCornerLayout.findViewById(R.id.amd);
		this.progressView.setMaxProgress(100);
		this.progressText = (TextView)roundCornerLayout.findViewById(R.id.ame);
		this.overlayView = (ImageView)roundCornerLayout.findViewById(R.id.amf);
		pictureView.setMaxHeight(maxCellSize);
		pictureView.setMaxWidth(maxCellSize);
		pictureView.setOnClickListener(this);
		pictureView.setOnLongClickListener(this);
		// Returning false only logs the touch and lets the click and long-click listeners still
		// receive it.
		pictureView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FileLogger.info("Picture Cell on touch event action "+event.getAction());
				return false;
			}
		});
		// Progress and overlay start hidden; the bind and load callbacks show them as needed.
		setVisibilityIfChanged(progressContainer, GONE);
		setVisibilityIfChanged(overlayView, GONE);
		setContentView(roundCornerLayout);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Adapter position of the current bind, compared with the visible range in
	 * onConversationItemAction.
	 */
	private int position2 = -1;
	@Override
	public boolean bindData(ConversationAdapter session, final MessageEntry entry, int position, ContactManager contactManager, final MessageStore store, CircularDeque<MessageEntry> cachedEntries,
			ContactEntry contact, Bitmap defaultAvatar, long chatHistoryLimit) {
		
		final int oldPosition = position2;
		position2 = position;
		
		// With no contact the message is never treated as self-sent.
		final boolean selfMessage = contact == null ? false :  entry.senderHid.equals(contact.account);
		setCellMode(selfMessage);
		
		conversationData.addScrollListener(this);
		bindCell(session, entry, position, contactManager, cachedEntries, contact, defaultAvatar);
		
		// Per-bind state must be reset before any load starts, or a reused cell would keep the
		// last message's loaded flag and progress.
		imageLoaded = false;
		cachedBitmap = null;
		progress = -1;
		
		this.session = session;
		
		// The previous task is stopped and removed from the queue. Its download is cancelled only
		// when the cell now shows a different message, so rebinding the same message keeps its
		// download running.
		final PictureLoadTask oldRet = this.loadTask;
		FileLogger.info("bindToData position:" +position +", oldPosition:"+oldPosition +", entry.uuid:"+entry.uuid+"， loadTask："+loadTask);
		loadTask = null;
		if (oldRet != null) {
			oldRet.setStopped(true);
			this.session.uiHandler.removeCallbacks(oldRet);
			messageStore.removeListener(this);
			FileLogger.info("try to cancel download task, entry.uuid:"+entry.uuid+", loadTask.entry.uuid:"+oldRet.entry.uuid + ", positon:"+position);
			if (!entry.uuid.equals(oldRet.entry.uuid)) 
				messageStore.cancelDownload(oldRet.entry.uuid ,null);
		}

		// Sizes the views from the message's stated dimensions before any bitmap is set, so the
		// row height is stable while loading.
		copyMessageDebugInfo(entry);
		
		if (selfMessage) {
			MessageSender.getInstance().bindSender(bindedUuid, this);
			progressView.setIsIndeterminate(true);
		}
		else {
			progressView.setVisibility(GONE);
			progressView.setIsIndeterminate(false);
		}
		boolean imagefullExist = store.hasBitmap(originalCacheType, entry);
		Bitmap bmp = store.getBitmapFromCache(thumbnailCacheType, entry);
		// Fast path: both a cached thumbnail and the full image exist, so the final image is shown
		// at once with no task.
		if (bmp != null && imagefullExist) {
			this.onResult(true, bmp, entry);
		} else {
			boolean thumbLoaded = false;
			// Cache slot 1 is used as an interim preview until the final image arrives.
			boolean thumbnailExist = store.hasBitmap(1, entry);
			if (thumbnailExist) {
				bmp = store.getBitmapFromCache(1, entry);
				if (bmp != null) {
					pictureView.setImageBitmap(bmp);
					thumbLoaded = true;
				}
			}
			
			// In cell mode, or while a download runs, the progress text stays blank. Otherwise the
			// container is shown with a string resource.
			if (isCellModeOn() || messageStore.isDownloadActive(bindedUuid)) {
				progressText.setText("");
			} else {
				setVisibilityIfChanged(progressContainer, VISIBLE);
				progressText.setText(R.string.a0t);
			}
			
			if (!thumbLoaded) {
				pictureView.setScaleType(ScaleType.CENTER);
				pictureView.setImageResource(R.drawable.bv);
			}
			// Reads slot 1 off the main thread when it was not in memory. It checks imageLoaded
			// and the bind on both threads, because either can change between the read and the
			// post.
			if (thumbnailExist) {
				ThreadDispatcher.execute(new Runnable() {
					@Override
					public void run() {
						if (imageLoaded) {
							return;
						}
						if (!entry.uuid.equals(bindedUuid)) {
							return;
						}
						final Bitmap b = store.getBitmap(1, entry);
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								if (!entry.uuid.equals(bindedUuid)) {
									return;
								}
								if (imageLoaded) {
									return;
								}
								if (b != null) {
									pictureView.setScaleType(ScaleType.FIT_CENTER);
									pictureView.setImageBitmap(b);
								} else {
									pictureView.setScaleType(ScaleType.CENTER);
									pictureView.setImageResource(R.drawable.bv);
								}
							}
						});
						
					}
				});
			}
			
			// Posted at the front so the visible row loads before older queued work.
			loadTask = new PictureLoadTask(store, entry, session);
			this.session.uiHandler.postAtFrontOfQueue(loadTask);
		}
		
		return true;
	}
	
	/**
	 * Despite its name, this sizes the picture, progress and overlay views from hypertext width
	 * and height, each multiplied by 100. A zero on either side leaves the layout as it is.
	 */
	protected void copyMessageDebugInfo(MessageEntry entry) {
		if (entry != null && entry.hypertext != null){
			int width = entry.hypertext.width * 100;
			int height = entry.hypertext.height * 100;
			if (width == 0 || height == 0) {
				return;
			}
			// Small images keep their size. For example, 3x2 becomes 300x200, which fits under a
			// 700 cap, so it is shown at that size with FIT_CENTER.
			if ((width <= maxCellSize) && (height <= maxCellSize)) {
				ViewGroup.LayoutParams lp = pictureView.getLayoutParams();
				lp.height = height;
				lp.width = width;
				pictureView.setLayoutParams(lp);
				scaleType = ScaleType.FIT_CENTER;
				
				ViewGroup.LayoutParams lp_progressContainer = progressContainer.getLayoutParams();
				lp_progressContainer.height = height;
				lp_progressContainer.width = width;
				progressContainer.setLayoutParams(lp_progressContainer);
				
				ViewGroup.LayoutParams lp_progressOverlay = overlayView.getLayoutParams();
				lp_progressOverlay.height = height;
				lp_progressOverlay.width = width;
				overlayView.setLayoutParams(lp_progressOverlay);
			}
			else {
				// Larger images are fitted to the cap by their aspect ratio. With a 700 cap,
				// 4000x1000 gives ratio 4 and 700x175 with FIT_CENTER. 10000x500 gives a height of
				// 35, which is raised to 100 with CENTER_CROP.
				float aspectRatio = width * 1.0F / height;
				int aspectWidth = maxCellSize;
				int aspectHeight = maxCellSize;
				if (aspectRatio > 1) {
					aspectHeight = (int) (aspectWidth / aspectRatio);
					if (aspectHeight < minCellSize) {
						aspectHeight = minCellSize;
						ViewGroup.LayoutParams lp = pictureView.getLayoutParams();
						lp.height = aspectHeight;
						lp.width = aspectWidth;
						pictureView.setLayoutParams(lp);
						scaleType = ScaleType.CENTER_CROP;
						
						ViewGroup.LayoutParams lp_progressContainer = progressContainer.getLayoutParams();
						lp_progressContainer.height = aspectHeight;
						lp_progressContainer.width = aspectWidth;
						progressContainer.setLayoutParams(lp_progressContainer);
						
						ViewGroup.LayoutParams lp_progressOverlay = overlayView.getLayoutParams();
						lp_progressOverlay.height = aspectHeight;
						lp_progressOverlay.width = aspectWidth;
						overlayView.setLayoutParams(lp_progressOverlay);
						
					}
					else {
						ViewGroup.LayoutParams lp = pictureView.getLayoutParams();
						lp.height = aspectHeight;
						lp.width = aspectWidth;
						pictureView.setLayoutParams(lp);
						scaleType = ScaleType.FIT_CENTER;
						
						ViewGroup.LayoutParams lp_progressContainer = progressContainer.getLayoutParams();
						lp_progressContainer.height = aspectHeight;
						lp_progressContainer.width = aspectWidth;
						progressContainer.setLayoutParams(lp_progressContainer);
						
						ViewGroup.LayoutParams lp_progressOverlay = overlayView.getLayoutParams();
						lp_progressOverlay.height = aspectHeight;
						lp_progressOverlay.width = aspectWidth;
						overlayView.setLayoutParams(lp_progressOverlay);
					}
				}
				else {
					// A ratio of 1 or less lands here, so square images take the full 700x700. A
					// narrow image such as ratio 0.05 gives a width of 35, which is raised to 100
					// and cropped.
					aspectWidth = (int) (aspectWidth * aspectRatio);
					if (aspectWidth < minCellSize) {
						aspectWidth = minCellSize;
						ViewGroup.LayoutParams lp = pictureView.getLayoutParams();
						lp.height = aspectHeight;
						lp.width = aspectWidth;
						pictureView.setLayoutParams(lp);
						scaleType = ScaleType.CENTER_CROP;
						
						ViewGroup.LayoutParams lp_progressContainer = progressContainer.getLayoutParams();
						lp_progressContainer.height = aspectHeight;
						lp_progressContainer.width = aspectWidth;
						progressContainer.setLayoutParams(lp_progressContainer);
						
						ViewGroup.LayoutParams lp_progressOverlay = overlayView.getLayoutParams();
						lp_progressOverlay.height = aspectHeight;
						lp_progressOverlay.width = aspectWidth;
						overlayView.setLayoutParams(lp_progressOverlay);
						
					}
					else {
						ViewGroup.LayoutParams lp = pictureView.getLayoutParams();
						lp.height = aspectHeight;
						lp.width = aspectWidth;
						pictureView.setLayoutParams(lp);
						scaleType = ScaleType.FIT_CENTER;
						
						ViewGroup.LayoutParams lp_progressContainer = progressContainer.getLayoutParams();
						lp_progressContainer.height = aspectHeight;
						lp_progressContainer.width = aspectWidth;
						progressContainer.setLayoutParams(lp_progressContainer);
						
						ViewGroup.LayoutParams lp_progressOverlay = overlayView.getLayoutParams();
						lp_progressOverlay.height = aspectHeight;
						lp_progressOverlay.width = aspectWidth;
						overlayView.setLayoutParams(lp_progressOverlay);
					}
				}
			}
		}
	}

	@Override
	protected void sendEntry(MessageEntry messageEntry) {
		MessageSender.getInstance().resendMessage(messageEntry);
	}
	
	@Override
	public void onClick(View v) {
		// Opens the preview screen first. The analytics event is logged only for senders that pass
		// the strict number check.
		updateNameIcon();
		if (PhoneNumberHelper.isNumber809Strict(messageEntry.senderId)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("subscription_entry", PhoneNumberHelper.hidToInternationalNumber(messageEntry.senderId));
			params.put("message_entry", messageEntry.uuid);
			params.put("type_subscription",String.valueOf(messageEntry.mimeType));
			params.put("pos_subscription", String.valueOf(0));
			params.put("message_entry_click",messageEntry.uuid);
			Analytics.logAlternateEventWithMap(AppContext.getContext(),
					"subscriptionEvent", params);
		}
		sendPending();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false when logged out leaves the long press unconsumed and shows no menu.
		if (!conversationAdapter.isLoggedIn())
			return false;
		// Messages with notifyFlag offer only save and delete. Donate appears only while the
		// reward icon is visible.
		if (messageEntry.notifyFlag) {
			showActionMenu(getContext(),messageEntry, MessageAction.SAVE, MessageAction.DELETE);
		} else if (rewardIcon.getVisibility() == VISIBLE){
			showActionMenu(getContext(),messageEntry, MessageAction.SAVE, MessageAction.FORWARD, MessageAction.DONATE, MessageAction.DELETE);
		} else {
			showActionMenu(getContext(),messageEntry, MessageAction.SAVE, MessageAction.FORWARD, MessageAction.DELETE);
		}
		return true;
	}
	@Override
	public void cancelSendTimeout() {
		super.cancelSendTimeout();
		messageStore.removeListener(this);
		// Besides the send timeout, this stops any pending load and cancels the download for the
		// current message.
		final PictureLoadTask oldRet = this.loadTask;
		if (oldRet != null) {
			oldRet.setStopped(true);
			this.session.uiHandler.removeCallbacks(oldRet);
			messageStore.removeListener(this);
			messageStore.cancelDownload(bindedUuid ,null);
		}
	}
	
	@Override
	public void onStart() {
		FileLogger.info("onLoadStart uuid:"+bindedUuid);
		// The progress container stays hidden if the image is already shown, since a late start
		// callback must not cover it.
		if (imageLoaded) {
			setVisibilityIfChanged(progressContainer, GONE);
		} else {
			setVisibilityIfChanged(progressContainer, VISIBLE);
			progressText.setText("0%");
		}
	}
	
	@Override
	public void onProgress(boolean indeterminate, long current, long total) {
		ThreadUtils.ensureUiThread();
		// Tenths of a percent are taken first, then truncated to a whole percent. For example, 490
		// of 500 gives 980, then 98, which hides the progress. A zero total gives 0.
		int percent = total > 0 ? (int) (current * 1000 / total) : 0;
		percent /= 10;
		if (current > 0 && percent >= 98) {
			setVisibilityIfChanged(progressContainer, GONE);
		} else {
			if (!imageLoaded) {
				setVisibilityIfChanged(progressContainer, VISIBLE);
			}
			String strPercent = percent + " %";
			progressView.setProgress(percent);
			progressText.setText(strPercent);
		}
	}
	
	/**
	 * Decodes the full image scaled to maxCellSize, stores it as a JPEG at quality 60 in the
	 * thumbnail slot, and returns what the store then holds. This can be null if the full image is
	 * missing.
	 */
	public Bitmap loadThumbnail(MessageStore store, MessageEntry entry) {
		Bitmap originalBmp = store.getBitmapScaled(0, entry, maxCellSize);
		if (originalBmp != null) {
			byte[] data = ImageUtils.toByteArray(originalBmp,
					Bitmap.CompressFormat.JPEG, 60);
			store.putBitmap(thumbnailCacheType, entry, data);
		}
		return store.getBitmap(thumbnailCacheType, entry);
	}
	
	@Override
	public void onResult(boolean success, Bitmap result, MessageEntry entry) {
		ThreadUtils.ensureUiThread();
		// A null entry skips the bind check and is applied to the current message.
		if (entry != null && !this.bindedUuid.equals(entry.uuid)){
			return;
		}
		if (!imageLoaded) {
			boolean cellModeOn = isCellModeOn();
			// The progress is hidden under the same cell-mode conditions in which PictureLoadTask
			// starts a download.
			if (!cellModeOn || (cellModeOn && messageEntry.subType == 2) || messageEntry.subType == 5) {
				setVisibilityIfChanged(progressContainer, GONE);
			}
		}
		FileLogger.info("result:" + success + ", mBindedMessageUUID:" + bindedUuid);
		
		if (success) {
			imageLoaded = true;
			cachedBitmap = new WeakReference<Bitmap>(result);
			pictureView.setScaleType(scaleType);
			pictureView.setImageBitmap(result);
			pictureView.setBackgroundResource(0);
		} else {
			cachedBitmap = null;
		}
	}
	
	@Override
	public void onProgress(String uuid, int percentage, long received, long size) {
		// Lower or repeated percentages are ignored, so progress never moves backwards.
		if (progress >= percentage) {
			return;
		}
		progress = percentage;
	}

	@Override
	public boolean updateSendState(MessageEntry entry, boolean justSend) {
		ThreadUtils.ensureUiThread();
		long timeNow = System.currentTimeMillis();
		long timeDiff = timeNow - entry.timestamp;
		// Send state is reconsidered only within 3 minutes of the timestamp (or right after
		// sending), and not when both logins are the same. Any other message still at subType 1 is
		// marked 3.
		if (((timeDiff > 0 && timeDiff < 180000L) || justSend) && !ContactHelper.isSameLogin(activity.selfLogin, activity.peerLogin)) {
			MessageSender sender = MessageSender.getInstance();
			// After 5 seconds, a message at subType 1 that the sender no longer reports as pending
			// is marked failed. Otherwise a failed or just-sent message goes back to 1, and a new
			// send restarts its timestamp.
			if (timeDiff >= 5000L && (sender == null || !sender.isPending(entry.uuid))) {
				if (entry.subType == 1) {
					// message not found in send queue but still in sending state
					FileLogger.info("message not in sending queue, mark as send failed - " + entry.uuid);
					entry.subType = 3;
				}
			} else {
				if (entry.subType == 3 || justSend) {
					entry.subType = 1;
				}
				if (justSend) {
					entry.timestamp = timeNow;
				}
			}
		} else {
			if (entry.subType == 1) {
				entry.subType = 3;
			}
		}
		switch (entry.subType) {
		case 1:
			setVisibilityIfChanged(resendButton, GONE);
			// The spinner and text are reset only when the container was actually made visible by
			// this call.
			if (setVisibilityIfChanged(progressContainer, VISIBLE)) {
				progressView.setVisibility(VISIBLE);
				progressText.setText("");
			}
			
			FileLogger.error("start rotating when begin sending: " + justSend);
			scheduleSendTimeout();
			// The return value is true for subType 1 and 3 and false for the others.
			return true;
		case 2:
		case 5:
			showSendStatusIcon(entry);
			if(isCellModeOn()) {
				setVisibilityIfChanged(progressContainer, GONE);
				setVisibilityIfChanged(progressView, GONE);
			}
			setVisibilityIfChanged(resendButton, GONE);
			setVisibilityIfChanged(sendProgress, GONE);
			setVisibilityIfChanged(progressView, GONE);
			return false;
		case 3:
			setVisibilityIfChanged(resendButton, VISIBLE);
			setVisibilityIfChanged(sendProgress, GONE);
			resendButton.setImageResource(R.drawable.acy);
			setVisibilityIfChanged(progressContainer, GONE);
			setVisibilityIfChanged(progressView, GONE);
			FileLogger.error("stop rotating when send failed: "+justSend);
			return true;
		default:
			setVisibilityIfChanged(resendButton, GONE);
			setVisibilityIfChanged(sendProgress, GONE);
			setVisibilityIfChanged(progressView, GONE);
			return false;
		}
	}
	
	public boolean updateNameIcon() {
		if (messageEntry == null)
			return false;
		// The context must be an Activity, or the cast throws. A finishing activity opens nothing.
		Activity activity = (Activity) getContext();
		if (activity == null || activity.isFinishing()) {
			return false;
		}
		
		// The preview receives the message both by uuid and as a serialized entry, plus the
		// adapter's conversation id.
		Bundle bundle = new Bundle();
		bundle.putString("intent_message_uuid", messageEntry.uuid);
		bundle.putString("intent_conversation_id", messageEntry.senderId);
		
		bundle.putString(MessagePreviewFragment.uuidKey, messageEntry.uuid);
		bundle.putSerializable("entry", messageEntry);

		bundle.putString("account", session.conversationId);
		bundle.putInt("present_flags", 11);
		
		DalvenoContainerActivity.presentFragmentForResult(activity, MessagePreviewFragment.class,
				bundle, 801);
		PageAnimation.pageFinishRight(activity);
		return true;
	}

	@Override
	public void openMessageEntry(MessageEntry entry, Bundle bundle) {
		// Unless the adapter blocks this cell, opening the message saves its image.
		if (conversationAdapter.shouldBlock(this))
			return;
		updateRewardVisibility(entry);
	}
	
	/**
	 * Saves the message's image on a background thread. GIF bytes are written to a timestamped
	 * file and passed to the media scanner. Other types save the cached full bitmap, or a
	 * screenshot of the picture view if there is none.
	 */
	private void updateRewardVisibility(final MessageEntry entry) {

		ThreadDispatcher.execute(new Runnable() {

			@Override
			public void run() {
				if (entry == null)
					return;
				if (entry.mimeType.equals("image/gif")) {
					byte[] data = UserDataManager.getChatManager().getBitmapBytes(0, entry);
					if (data != null && data.length > 0) {
						String fileName = "EvbeNex-"
								+ TimeUtils.formatNow() + ".gif";
						File imageDir = StorageDirs.getImageDir();
						File file = new File(imageDir, fileName);
						// The file goes to the root of external storage when the image directory
						// is missing or not a directory.
						if (!imageDir.exists() || !imageDir.isDirectory()) {
							file = new File(Environment.getExternalStorageDirectory(), fileName);
						}
						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(file);
							fileOutputStream.write(data);
							fileOutputStream.flush();
						} catch (Throwable e) {
							FileLogger
									.infoWithThrowable("failed to save gif", e);
						} finally {
							AppContext.closeQuietly(fileOutputStream);
						}
						// The scan runs after the write attempt whether or not it succeeded.
						PictureUtils.scanMediaFile(AppContext.getContext(), file.getAbsolutePath());
					}
				} else {
					Bitmap bitmap = UserDataManager.getChatManager().getBitmap(0,
							entry);
					if (bitmap != null) {
						PictureUtils.saveBitmap(getContext(), bitmap,
								roundCornerLayout);
					} else {
						PictureUtils
								.captureScreenshot(getContext(), pictureView, null);
					}
				}
			}
		});
	}


	/**
	 * Saves the bound message's image the same way as openMessageEntry.
	 */
	public void saveCurrentImage(int viewSource){
		updateRewardVisibility(messageEntry);
	}

	@Override
	public void onConversationItemAction(ConversationList listView, ConversationAdapter adapter, int action, int firstPos, int lastPos) {
		// Only action 0 is handled. Rows inside the visible range resume loading; rows outside it
		// stop.
		if (action == 0) {
			FileLogger.info("mPosition:" + position2 + ", firstVisiblePosition:" + firstPos + ", lastVisiblePosition: " + lastPos);
			if (position2 >= firstPos && position2 <= lastPos) {
				if (imageLoaded) {
					return;
				}
				// Clearing the stop flag and reposting at the front resumes a task that was
				// stopped when the row scrolled away.
				if (loadTask != null) {
					conversationData.uiHandler.removeCallbacks(loadTask);
					loadTask.setStopped(false);
					conversationData.uiHandler.postAtFrontOfQueue(loadTask);
				}
			} else {
				final PictureLoadTask oldRet = this.loadTask;
				if (oldRet != null) {
					oldRet.setStopped(true);
					conversationData.uiHandler.removeCallbacks(oldRet);
					// An active download is cancelled. Once it is done, the callback restores the
					// idle progress text and may restart the download.
					if (messageStore.isDownloadActive(oldRet.entry.uuid)) {
						messageStore.cancelDownload(oldRet.entry.uuid, new ImageLoadTask.LoadDoneCallback() {
							@Override
							public void onLoadDone() {
								if (activity == null || activity.isFinishing()) {
									return;
								}
								ThreadDispatcher.postToMain(new Runnable() {
									@Override
									public void run() {
										if (activity == null || activity.isFinishing()) {
											return;
										}
										// The UI is left untouched if the cell was rebound or the
										// image already loaded while the cancel finished.
										if (!oldRet.entry.uuid.equals(bindedUuid) || imageLoaded) {
											return;
										}
										if (!isCellModeOn() && !messageStore.isDownloadActive(bindedUuid)) {
											setVisibilityIfChanged(progressContainer, VISIBLE);
											setVisibilityIfChanged(progressView, GONE);
											progressText.setText(R.string.a0t);
										} else {
											progressText.setText("");
										}
									}
								});
								FileLogger.info("onTaskCancelled:" + messageStore.isDownloadActive(oldRet.entry.uuid));
								// If the download is still running or the full image arrived,
								// nothing more is needed. Otherwise the download is started again
								// so the image still arrives later.
								if (messageStore.isDownloadActive(oldRet.entry.uuid) || messageStore.hasBitmap(0, oldRet.entry)) {
									//continue download.
								} else { //if cancelled, we need to trigger it for download.
									messageStore.startDownload(oldRet.entry.uuid, conversationData.conversationId, PictureMessageCell.this, oldRet.entry);
								}
							}
						});
					}
				}
			}
		}
	}



}
