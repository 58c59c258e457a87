/*
 * Renders one video message in a conversation list: a thumbnail sized to the clip's aspect ratio,
 * a status text, a status icon, a spinner and a play button, chosen mostly from the numeric
 * video.state of the bound MessageEntry. bindData lays the cell out and queues a task on the
 * adapter's worker pool. That task asks the subscription store's registerVideo for the current
 * state, saves any change through messageStore, and posts back to the main thread to pick a
 * setStatus combination. Clicks, long clicks, upload callbacks and package callbacks follow the
 * same two-step pattern. They do the lookup away from the main thread, then on the main thread
 * re-check that the activity is alive and that the cell still shows the same message uuid before
 * touching views, because cells are reused for other messages. Any attached ExoPlayer is released
 * when the cell is rebound to another message, detached, stopped or destroyed.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.FilePackageEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class VideoClipCell extends BaseMessageCell implements Player.EventListener, FilePackageCallback, VideoManager.PlaybackListener, MessageActions.ProgressListener, View.OnClickListener, View.OnLongClickListener {
	private ViewGroup videoContainer;
	private ViewGroup rootView;
	private TextureView videoView;
	private ImageView thumbnailView;
	private ImageView playButton;
	/**
	 * Shows at most one of four drawables picked by setStatus; its tag holds the drawable id last
	 * set, so setStatus can skip a setImageResource call when the image would not change.
	 */
	private ImageView statusIcon4;
	private TextView infoText;
	/**
	 * Spinner shown only while the setStatus visibility argument has bit 16 set; startSpin rotates
	 * it.
	 */
	private ImageView loadingView;

	/**
	 * Shorter of the two screen sides, in pixels.
	 */
	static final int minScreenSize = Math.min(DisplayUtils.getScreenHeight(), DisplayUtils.getScreenWidth());
	/**
	 * One fifth of the shorter screen side, e.g. 216 px on a 1080 px wide screen; bindData passes
	 * it to resizeView in place of a video width or height that is zero or negative, which also
	 * keeps resizeView from dividing by a zero height.
	 */
	static final int minThumbSize = (int) (Math.min(DisplayUtils.getScreenHeight(), DisplayUtils.getScreenWidth()) * 0.2);
	/**
	 * Shared by every cell and computed once, on the first bindData that finds it still zero;
	 * resizeView uses it as the length of the longer side of the video area.
	 */
	static int contentWidth;

	/**
	 * Uuid of the message last bound here; when bindData sees a different uuid the cell is being
	 * reused, and the player is released first.
	 */
	private String currentMessageId = null;
	private SimpleExoPlayer player;
	/**
	 * Latest download request; a replaced task is flagged stopped before the new one is created.
	 */
	private StoppableRunnable downloadTask = null;
	/**
	 * Latest stop-download request, replaced the same way as downloadTask.
	 */
	private StoppableRunnable prepareTask = null;

	/**
	 * Cleared together with the player in showNoAccessToast.
	 */
	private Handler handler;

	/**
	 * Queued by updateState for every state except -1, -7 and -8: refreshes the state from
	 * registerVideo, saves it if it changed, then maps the stored state to a setStatus call on the
	 * main thread.
	 */
	final StoppableRunnable stateCheckTask = new StoppableRunnable() {
		@Override
		public void run() {
			// updateState removes and re-queues this instance, so a queued run that has been
			// flagged stopped ends here.
			if (getStopped())
				return;

			// Fields are copied into locals because the cell can be rebound to another message
			// while the task runs.
			final ConversationAdapter loadingExecutor = conversationData;
			final MessageEntry current = messageEntry;
			final AccountListener messageStore = VideoClipCell.this.messageStore;
			final String msgUuid = current.uuid;
			if (loadingExecutor == null || current == null)
				return;
			// registerVideo is given this cell, so later package callbacks for this video reach
			// onPackageUpdate, onPackageChanged and onPackageStatus.
			final int newState = loadingExecutor.subscriptionStore.registerVideo(current.video.videoUUID, current.video.videoFID,
					VideoClipCell.this, current.senderHid, current.senderId, false);
			if (messageStore != null) {
				// Only a changed state is written back, avoiding a store update on every bind.
				if (current.video.state != newState) {
					current.video.state = newState;
					messageStore.updateMessage(current);
				}
			}

			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					if ( isDestroyed() )
						return;

					final ConversationAdapter loadingExecutor = conversationData;
					final MessageEntry current = messageEntry;
					// The uuid captured before the post must still match; otherwise the cell now
					// shows another message and the result is dropped.
					if (loadingExecutor == null || current == null || !current.uuid.equals(msgUuid))
						return;

					final boolean self;
					if ( ConversationAdapter.selfContact == null ) {
						self = false;
					} else {
						self = current.senderHid.equals(ConversationAdapter.selfContact.account);
					}
					Logger.info("show video: " + current.video.videoUUID + " as: " + current.video.state);
					// The switch reads the stored state, which the lines above have just set to
					// newState when messageStore was available.
					switch (current.video.state) {
						case -6:
							setStatus(current, 2, 1, null);
							break;
						case -5:
							if ( current.subType == 1) {
								setStatus(current, 2, 1, null);
							} else {
								setStatus(current, 1, 1, 0);
							}
							break;
						case -4:
						case -2:
						case -1:
							// Example: an own message in state -1 gets visibility 1, which shows
							// only the duration, with icon bit 8; someone else's gets visibility
							// 8, which shows duration and size.
							setStatus(current, (self ? 1 : 8), 8, 0);
							break;
						case -3:
							if (self) {
								setStatus(current, 1, 1, 0);
							} else {
								setStatus(current, 8, 2, 0);
							}
							break;
						case 1:
							// State 1 reads the download-mode setting on the worker pool and only
							// touches views after posting back to the main thread.
							loadingExecutor.workerPool.execute(new Runnable() {
								@Override
								public void run() {
									int settingMode = ServiceLocator.getUserSettings().getVideoDownloadMode();
									ThreadHelper.postToMain(new Runnable() {
										@Override
										public void run() {
											if ( isDestroyed() )
												return;

											// Download starts by itself only when the network is
											// connected and the mode is 2, or the mode is 3 and
											// the connection is Wi-Fi; otherwise the cell shows
											// duration, size and the bit-2 icon.
											if (NetworkChecker.isConnected() &&
													(settingMode == 2 || (settingMode == 3 && NetworkChecker.isWifi()))) {
												// Visibility 20 is bits 16 and 4: spinner plus the
												// percent text, starting at 0. Icon 48 is bits 32
												// and 16: status icon hidden and play button shown.
												setStatus(current, 20, 48, 0);
												updateRewardVisibility(current);
											} else {
												setStatus(current, 8, 2, 0);
											}
										}
									});
								}
							});
							break;
						case 2:
							setStatus(current, 20, 48, null);
							updateRewardVisibility(current);
							break;
						case 4:
							setStatus(current, 1, 1, 0);
							break;
						default:
							break;
					}
				}
			});
		}
	};

	/**
	 * Queued by updateState for states -7 and -8 only; it moves the cell out of those states once
	 * registerVideo reports 4 or 2.
	 */
	private StoppableRunnable statusTask = new StoppableRunnable() {
		@Override
		public void run() {
			if (getStopped())
				return;

			final ConversationAdapter loadingExecutor = conversationData;
			final MessageEntry current = messageEntry;
			final String msgUuid = current.uuid;
			if (loadingExecutor == null || current == null)
				return;

			final int newState = loadingExecutor.subscriptionStore.registerVideo(current.video.videoUUID, current.video.videoFID,
					VideoClipCell.this, current.senderHid, current.senderId, false);

			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					if ( isDestroyed() )
						return;

					final ConversationAdapter loadingExecutor = conversationData;
					final MessageEntry current = messageEntry;

					final AccountListener messageStore = VideoClipCell.this.messageStore;
					if (loadingExecutor == null || current == null || !current.uuid.equals(msgUuid) || messageStore == null) {
						return;
					}

					// Only states -7 and -8 are handled; any other stored state, or a newState
					// other than 4 or 2, leaves the cell as it is.
					if (current.video.state == -7) {
						if (newState == 4) {
							setStatus(current, 1, 1, 0);
							// The new state is set on the entry in memory only; this task does not
							// call messageStore.updateMessage.
							current.video.state = newState;
						} else if (newState == 2) {
							setStatus(current, 20, 48, null);
							updateRewardVisibility(current);
							current.video.state = newState;
						}
					} else if (current.video.state == -8) {
						if (newState == 4) {
							setStatus(current, 1, 1, 0);
							current.video.state = newState;
						} else if (newState == 2) {
							setStatus(current, 20, 48, null);
							updateRewardVisibility(current);
							current.video.state = newState;
						}
					}
				}
			});
		}
	};

	/**
	 * Inflates the cell layout, rounds the frame's corners to 6 dp and wires click and long-click
	 * handling. Clicks on rootView reach onClick but match neither of its view branches.
	 */
	public VideoClipCell(Context context, LayoutInflater inflater, long layoutTime) {
		super(context, inflater, 20, layoutTime);

		rootView = (ViewGroup) inflater.inflate(R.layout.hx, null);
		((RoundCornerFrameLayout)rootView.findViewById(R.id.au1)).setRoundCornerInDP(6);

		videoView = (TextureView) rootView.findViewById(R.id.am9);
		videoView.requestFocus();

		videoContainer = (ViewGroup) rootView.findViewById(R.id.au2);
		thumbnailView = (ImageView) rootView.findViewById(R.id.au6);
		statusIcon4 = (ImageView) rootView.findViewById(R.id.au4);
		infoText = (TextView) rootView.findViewById(R.id.au5);
		loadingView = (ImageView) rootView.findViewById(R.id.au3);
		playButton = (ImageView) rootView.findViewById(R.id.au0);

		setContentView(rootView);

		// Both the container and the root take long clicks, so the action menu opens from anywhere
		// on the cell.
		videoContainer.setOnClickListener(this);
		rootView.setOnClickListener(this);


		rootView.setOnLongClickListener(this);
		videoContainer.setOnLongClickListener(this);

		playButton.setOnClickListener(this);
	}

	@Override
	public void onRefresh() {
		final MessageEntry entry = messageEntry;

		if (entry == null) {
			return;
		}
		if (entry.video.state != 4) {
			conversationData.uiHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					VideoManager videoManager = ServiceLocator.getVideoManager();
					videoManager.stopDownload(entry.video.videoUUID, entry.video.videoFID, VideoClipCell.this);
				}
			});
		}
	}

	@Override
    public boolean bindData(ConversationAdapter loadingExecutor, MessageEntry _entry, int position, ContactManager messageStore, MessageStore messageFetcher,
                            CircularDeque<MessageEntry> cellAdapter, ContactEntry noneedNow, Bitmap onNeedNow, long layoutTime) {
		// Example: on a 1080 px screen with a 48 px resend button and 8 px margins, a 40 px avatar
		// with 8 px margins and a bubbleMarginStart of 12, contentWidth is 1080 − 64 − 56 − 12 =
		// 948.
		if (contentWidth == 0) {
			ViewGroup.MarginLayoutParams sentProgressParams = (ViewGroup.MarginLayoutParams) resendButton.getLayoutParams();
			ViewGroup.MarginLayoutParams avatarParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
			contentWidth = DisplayUtils.getScreenWidth() - sentProgressParams.width - sentProgressParams.leftMargin - sentProgressParams.rightMargin - avatarParams.width -
					avatarParams.leftMargin - avatarParams.rightMargin - bubbleMarginStart;
		}
		final MessageEntry current = _entry;
		final boolean self;
		// Without a self contact the message is treated as someone else's.
		if (noneedNow == null) {
			self = false;
		} else {
			self = current.senderHid.equals(noneedNow.account);
		}

		// Own messages get bubbleMarginEnd on the right; others get no right margin.
		ViewGroup.MarginLayoutParams bubbleMargins = (ViewGroup.MarginLayoutParams) bubbleLayout.getLayoutParams();
		if (!self) {
			bubbleMargins.rightMargin = 0;
		} else {
			bubbleMargins.rightMargin = bubbleMarginEnd;
		}
		setCellMode(self);

		// An empty currentMessageId means a first bind, so nothing is released; a different uuid
		// means the cell is being reused.
		if (!TextUtils.isEmpty(currentMessageId) && !currentMessageId.equals(_entry.uuid)) {
			showNoAccessToast();
		}
		currentMessageId = _entry.uuid;

		bindCell(loadingExecutor, _entry, position, messageStore, cellAdapter, noneedNow, onNeedNow);

		// Any running spin is cleared here; setStatus starts it again when the new state needs the
		// spinner.
		loadingView.clearAnimation();
		// Registers this cell as a subscription-store listener; cancelSendTimeout removes it
		// again.
		refreshGroupState();

		if (self) {
			// Only own messages are bound to MessageActions, so upload progress reaches
			// onUploadProgress.
			MessageActions.getInstance().bindSender(bindedUuid, this);
		}

        // Unknown dimensions fall back to minThumbSize, which gives a square frame when both are
        // missing.
        resizeView(_entry.video.width > 0 ? _entry.video.width : minThumbSize, _entry.video.height > 0 ? _entry.video.height : minThumbSize);

        updateState(current, self, loadingExecutor, false);
        isSelfAdmin();
        return true;
	}

	/**
	 * Sets an immediate status from the stored state and queues the matching background task.
	 * refreshReward is true only when the full-screen preview returns; then the default branch
	 * keeps the current status and only re-queues stateCheckTask.
	 */
	private void updateState(MessageEntry current, boolean self, ConversationAdapter loadingExecutor, boolean refreshReward) {
        if (BuildChecker.isSupported()) {
            switch (current.video.state) {
                case -1:
                    setStatus(current, (self ? 1 : 8), 8, 0);
                    break;
                case -8:
                    setStatus(current, 8, 2, 0);
                    // Removing before enqueueing keeps a single queued copy of the task when the
                    // cell is bound again quickly.
                    loadingExecutor.workerPool.remove(statusTask);
                    loadingExecutor.workerPool.enqueue(statusTask);
                    break;
                case -7:
                    setStatus(current, 8, 4, 0);
                    loadingExecutor.workerPool.remove(statusTask);
                    loadingExecutor.workerPool.enqueue(statusTask);
                    break;
                default:
                    if (!refreshReward) {
                        setStatus(current, (self ? 1 : 8), (self ? 1 : 2), 0);
                    }
                    loadingExecutor.workerPool.remove(stateCheckTask);
                    loadingExecutor.workerPool.enqueue(stateCheckTask);
                    break;
            }
        } else {
            // When BuildChecker.isSupported() is false, no task is queued and the cell shows
            // duration, size and the bit-2 icon.
            setStatus(current, 8, 2, 0);
        }
	}

	/**
	 * visibility picks the text: bit 4 shows R.string.apg with percent, else bit 2 R.string.aph
	 * with percent, else bit 8 duration plus size, else duration alone; bit 16 adds the spinner.
	 * iconFlags picks the icon by priority 1, 2, 8, 4, otherwise hides it; bit 16 shows the play
	 * button. A null percent leaves the text unchanged.
	 */
	private void setStatus(MessageEntry entry, int visibility, int iconFlags, Integer percent) {
		ThreadUtils.ensureUiThread();
		if ((visibility & 4) == 4) {
			if (percent != null) {
				String string = activity.getString(R.string.apg, percent);
				infoText.setText(string);
			}
		} else if ((visibility & 2) == 2) {
			if (percent != null) {
				String string = activity.getString(R.string.aph, percent);
				infoText.setText(string);
			}
		} else if ((visibility & 8) == 8) {
			String string = FileFormatter.formatDuration(entry.video.duration) + " - " + ByteFormatter.formatSize(entry.video.size);
			infoText.setText(string);
		} else {
			String string = FileFormatter.formatDuration(entry.video.duration);
			infoText.setText(string);
		}

		// A spin that is still running is left alone, so repeated progress updates do not restart
		// the rotation.
		if ((visibility & 16) == 16) {
			setVisibilityIfChanged(loadingView, View.VISIBLE);
			Animation animation = loadingView.getAnimation();
			if (animation == null || animation.hasEnded()) {
				loadingView.clearAnimation();
				startSpin(loadingView);
			}
		} else {
			loadingView.clearAnimation();
			setVisibilityIfChanged(loadingView, View.GONE);
		}

		// An untagged icon counts as -1, which never equals a drawable id, so the first call
		// always sets an image.
		int tag = (statusIcon4.getTag() == null) ? -1 : (int) statusIcon4.getTag();
		// Bits are tested in a fixed order, so with iconFlags 17 (bits 16 and 1) the bit-1
		// drawable wins and the play button is also shown.
		if ((iconFlags & 1) == 1) {
			if (tag != R.drawable.amo) {
				this.statusIcon4.setImageResource(R.drawable.amo);
				this.statusIcon4.setTag(R.drawable.amo);
			}
			setVisibilityIfChanged(this.statusIcon4, View.VISIBLE);
		} else if ((iconFlags & 2) == 2) {
			if (tag != R.drawable.amq) {
				this.statusIcon4.setImageResource(R.drawable.amq);
				this.statusIcon4.setTag(R.drawable.amq);
			}
			setVisibilityIfChanged(this.statusIcon4, View.VISIBLE);
		} else if ((iconFlags & 8) == 8) {
			if (tag != R.drawable.amm) {
				this.statusIcon4.setImageResource(R.drawable.amm);
				this.statusIcon4.setTag(R.drawable.amm);
			}
			setVisibilityIfChanged(this.statusIcon4, View.VISIBLE);
		} else if ((iconFlags & 4) == 4) {
			if (tag != R.drawable.amp) {
				this.statusIcon4.setImageResource(R.drawable.amp);
				this.statusIcon4.setTag(R.drawable.amp);
			}
			setVisibilityIfChanged(this.statusIcon4, View.VISIBLE);
		} else if ((iconFlags & (0x20)) == (0x20)) {
			if (tag != 0) {
				this.statusIcon4.setImageResource(0);
				this.statusIcon4.setTag(0);
			}
			setVisibilityIfChanged(this.statusIcon4, View.GONE);
		} else {
			if (tag != 0) {
				this.statusIcon4.setImageResource(0);
				this.statusIcon4.setTag(0);
			}
			setVisibilityIfChanged(this.statusIcon4, View.GONE);
		}

		if ((iconFlags & 0x10) == 0x10) {
			setVisibilityIfChanged(playButton, View.VISIBLE);
		} else {
			setVisibilityIfChanged(playButton, View.GONE);
		}
	}

	/**
	 * Rotates around the view's centre at a constant rate: 3579139 turns over 2147483400 ms is
	 * exactly one turn per 600 ms, lasting about 24.8 days.
	 */
	private void startSpin(View target) {
		if (target != null) {
			target.clearAnimation();
			// spins practically forever
			RotateAnimation rotate = new RotateAnimation(0.0f, 3579139 * 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			LinearInterpolator lin = new LinearInterpolator();
			rotate.setInterpolator(lin);
			rotate.setDuration(2147483400);
			target.startAnimation(rotate);
		}
	}

	/**
	 * Shows the thumbnail from the bitmap cache at once, or clears it and loads it through the
	 * adapter's uiHandler, posting the result back to the main thread.
	 */
	private void isSelfAdmin() {
		ThreadUtils.ensureUiThread();
		final MessageEntry message = messageEntry;
		setVisibilityIfChanged(thumbnailView, View.VISIBLE);
		Bitmap thumbnail = messageStore.getBitmapFromCache(1, messageEntry);
		// The uuid tag lets the delayed load check that the view still belongs to the same
		// message.
		thumbnailView.setTag(messageEntry.uuid);
		if (thumbnail != null) {
			thumbnailView.setImageBitmap(thumbnail);
		} else {
			thumbnailView.setImageBitmap(null);
			final MessageEntry message2 = messageEntry;
			conversationData.uiHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					final Bitmap thumbnail = messageStore.getBitmap(1, message);
					if (thumbnail != null) {
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if ( isDestroyed() )
									return;

								Object tag = thumbnailView.getTag();
								// A bitmap for a message the cell no longer shows is dropped, so a
								// reused cell never gets a stale thumbnail.
								if (tag != null && tag instanceof String && ((String) tag).equals(message2.uuid)) {
									thumbnailView.setImageBitmap(thumbnail);
								}
							}
						});
					} else {
						Logger.info("no thumbnail found for message: " + bindedUuid + ", video: " + message.video.videoUUID);
					}
				}
			});
		}
	}

	/**
	 * Detaches and stops the player if one is attached, then resets the cell to duration only with
	 * the bit-1 icon. When no player is attached, nothing changes.
	 */
	private void showNoAccessToast() {
		if (player != null) {
			player.removeListener(this);
			player.setVideoTextureView(null);
			player.stop();
			player.setVideoListener(null);
			player = null;
			handler = null;
			setStatus(messageEntry, 1, 1, 0);
		}
	}

	@Override
	public void onStart2() {
		showNoAccessToast();
	}

	@Override
	public void onDestroy() {
		showNoAccessToast();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// resume the spinner once attached
		if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
			loadingView.clearAnimation();
			startSpin(loadingView);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		showNoAccessToast();
	}

	@Override
	public void cancelSendTimeout() {
		showAdminWithdrawTip();
	}

	private void refreshGroupState() {
		if (conversationData != null) {
			if (conversationData.subscriptionStore != null) {
				conversationData.subscriptionStore.addListener(this);
			}
		}
	}

	private void showAdminWithdrawTip() {
		if (conversationData != null && conversationData.subscriptionStore != null) {
			conversationData.subscriptionStore.removeListener(this);
		}
	}

    /**
     * Time of the last accepted click. Example: clicks at 1000 ms and 1200 ms: the second is
     * ignored (200 < 300); a click at 1350 ms is accepted, measured from 1000 ms because ignored
     * clicks do not update this value.
     */
    long lastClickTime = 0L;
    @Override
    public void onClick(View v) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 300L) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // Each click must also pass AccessGate and the hardware-decode check; the decode check
        // shows a snackbar when it fails.
        if (!AccessGate.isAllowed()) {
            return;
        }

        if (!MediaUrlResolver.isHardwareDecodeAllowed()) {
            ToastUtil.showSnackbar(activity, R.string.a_n, 0);
            return;
        }

        if (v == videoContainer) {
            checkAndOpen();
        } else if (v == playButton) {
            // The play button stops this video's download and shows duration, size and the bit-2
            // icon.
            copyMessageDebugInfo(messageEntry);
            setStatus(messageEntry, 8, 2, 0);
        }
    }

	/**
	 * Opens the full-screen MessagePreviewFragment for this message; a finishing or missing
	 * activity cancels the open.
	 */
	private void startProgressTimer() {
		Activity activity = (Activity) getContext();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		Bundle data = new Bundle();
		data.putString("intent_message_uuid", messageEntry.uuid);
		data.putString("intent_conversation_id", messageEntry.senderId);
		data.putString(MessagePreviewFragment.uuidKey, messageEntry.uuid);
		data.putSerializable("entry", messageEntry);
		data.putString("account", conversationData.conversationId);
		data.putInt("present_flags", 2);
		Logger.info("PlayTest Bundle entry = " + messageEntry + " video fid " + messageEntry.video.videoFID);
		// Request code 801 is the one onActivityResult matches to refresh the cell when the
		// preview closes.
		DalvenoContainerActivity.startForResult(activity, MessagePreviewFragment.class, data, 801);
		ActivityTransition.pageFinishRight(this.activity);
		sendPending();

        Analytics.logEventWithParam(AppContext.getContext(),"VideoMsg","videoPLAY","videoPlayFullScreen");
	}

	/**
	 * Recomputes the sender side and refreshes the state without overwriting the current status,
	 * since the preview may have changed the download state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		Logger.info("VideoClipCell finish onActivityResult request code " + requestCode + " result code " + resultCode + " intent " + data);
		if (requestCode == 801) {
			boolean self;
			if (ConversationAdapter.selfContact != null) {
				self = messageEntry.senderHid.equals(ConversationAdapter.selfContact.account);
			} else {
				self = false;
			}
			updateState(messageEntry, self, conversationData, true);
		}
	}

	/**
	 * Handles a tap on the video. On the IO executor it refreshes the state from registerVideo,
	 * then on the main thread decides from that new state whether to open the preview, start a
	 * download or show a snackbar.
	 */
	private void checkAndOpen() {
		ThreadHelper.executeIo(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}

				ConversationAdapter loadingExecutor = conversationData;
				final MessageEntry current = messageEntry;
				if (loadingExecutor == null || current == null)
					return;

				final int newState;
				newState = loadingExecutor.subscriptionStore.registerVideo(current.video.videoUUID, current.video.videoFID,
						VideoClipCell.this, current.senderHid, current.senderId, false);

				// A fresh state is saved only when it differs, is not -3, and a cached connection
				// is reported; the switch below still acts on newState even when it was not saved.
				if (newState != current.video.state && newState != -3 && NetworkChecker.isCachedConnected()) {
					current.video.state = newState;
					AccountListener messageStore = VideoClipCell.this.messageStore;
					if (messageStore != null) {
						messageStore.updateMessage(current);
					}
				}

				final String msgUuid = current.uuid;
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						if (isDestroyed() )
							return;

						final ConversationAdapter loadingExecutor = conversationData;
						final MessageEntry current = messageEntry;
						if (loadingExecutor == null || current == null || !current.uuid.equals(msgUuid))
							return;

						boolean self = ConversationAdapter.selfContact == null ? false : current.senderHid.equals(ConversationAdapter.selfContact.account);
						switch (newState) {
							case -6:
							case -5:
								// States -6 and -5 first hand the message to sendMessageDeferred,
								// then open the preview.
								updateLayoutMargins(current);
								startProgressTimer();
								break;
							case -4:
							case -2:
								if (self) {
									setStatus(current, 1, 8, 0);
								} else {
									setStatus(current, 8, 8, 0);
								}
								ToastUtil.showSnackbar(activity, R.string.aa4, 0);
								break;
							case -3:
								ToastUtil.showSnackbar(activity, R.string.n1, 0);
								break;
							case -1:
								ToastUtil.showSnackbar(activity, R.string.aa3, 0);
								break;
							// State 1 starts the download only with a cached connection; without
							// one it shows the R.string.n1 snackbar.
							case 1:
								if (!NetworkChecker.isCachedConnected()) {
									ToastUtil.showSnackbar(activity, R.string.n1, 0);
								} else {
									setStatus(current, 20, 48, 0);
									updateRewardVisibility(current);
								}
								break;
							case 3:
								// State 3 opens the preview and also starts a download.
								startProgressTimer();
								updateRewardVisibility(current);
								break;
							case 4:
								startProgressTimer();
								break;
							default:
								break;
						}
					}
				});
			}
		});
	}

	/**
	 * Despite its name, this stops the download of the given message's video, after flagging both
	 * earlier tasks stopped.
	 */
	private void copyMessageDebugInfo(final MessageEntry current) {
		ThreadUtils.ensureUiThread();
		if (prepareTask != null) {
			prepareTask.setStopped(true);
		}
		if (downloadTask != null) {
			downloadTask.setStopped(true);
		}
		prepareTask = new StoppableRunnable() {
			@Override
			public void run() {
				ConversationAdapter loadingExecutor = conversationData;
				VideoManager videoManager = conversationData.subscriptionStore;
				if (loadingExecutor == null || videoManager == null) {
					return;
				}
				videoManager.stopDownload(current.video.videoUUID, current.video.videoFID, VideoClipCell.this);
			}
		};
		ThreadHelper.execute(prepareTask);
	}

	/**
	 * Starts downloading the given message's video through the subscription store, after flagging
	 * both earlier tasks stopped.
	 */
	private void updateRewardVisibility(final MessageEntry current) {
		ThreadUtils.ensureUiThread();
		if (prepareTask != null) {
			prepareTask.setStopped(true);
		}
		if (downloadTask != null) {
			downloadTask.setStopped(true);
		}
		downloadTask = new StoppableRunnable() {
			@Override
			public void run() {
				ConversationAdapter loadingExecutor = conversationData;
				VideoManager videoManager = conversationData.subscriptionStore;
				if (loadingExecutor == null || videoManager == null) {
					return;
				}
				videoManager.downloadVideo(current.video.videoUUID, current.video.videoFID, VideoClipCell.this, current.senderHid, current.senderId);
			}
		};
		ThreadHelper.execute(downloadTask);
	}

	/**
	 * Sends the message again through sendMessageDeferred, but only if the cell still shows that
	 * message when the task runs.
	 */
	private void updateLayoutMargins(final MessageEntry message) {
		if (message == null) {
			return;
		}
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				MessageEntry entry = messageEntry;
				if (entry == null || !entry.uuid.equals(message.uuid)) {
					return;
				}
				MessageActions.getInstance().sendMessageDeferred(true, message);
			}
		});
	}

	/**
	 * Shows the message's action menu. The state is refreshed on the IO executor first, and the
	 * menu is chosen on the main thread.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (!AccessGate.isAllowed()) {
			return false;
		}

		ThreadHelper.executeIo(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}

				ConversationAdapter loadingExecutor = conversationData;
				final MessageEntry current = messageEntry;
				if (loadingExecutor == null || current == null)
					return;
				final int newState;
				newState = loadingExecutor.subscriptionStore.registerVideo(current.video.videoUUID, current.video.videoFID,
						VideoClipCell.this, current.senderHid, current.senderId, false);
				// States -7 and -8 are kept as they are, so a long click does not overwrite the
				// local states set by onPackageChanged.
				if (current.video.state != -7 &&
						current.video.state != -8 &&
						current.video.state != newState
						) {
					current.video.state = newState;
					AccountListener messageStore = VideoClipCell.this.messageStore;
					if (messageStore != null) {
						messageStore.updateMessage(current);
					}
				}

				final String msgUuid = current.uuid;
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						if ( isDestroyed() )
							return;

						final ConversationAdapter loadingExecutor = conversationData;
						final MessageEntry current = messageEntry;
						if (loadingExecutor == null || current == null || !current.uuid.equals(msgUuid))
							return;
						switch (current.video.state) {
							// States 4, -6 and -5 offer save, forward and delete, plus donate when
							// the reward icon is visible; every other state offers delete only.
							case 4:
							case -6:
							case -5:
								if (rewardIcon.getVisibility() == VISIBLE) {
									BaseMessageCell.MessageAction[] actions = new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.SAVE,
											BaseMessageCell.MessageAction.FORWARD, BaseMessageCell.MessageAction.DELETE, BaseMessageCell.MessageAction.DONATE};
									showActionMenu(getContext(), messageEntry, actions);
								} else {
									BaseMessageCell.MessageAction[] actions = new BaseMessageCell.MessageAction[]{BaseMessageCell.MessageAction.SAVE,
											BaseMessageCell.MessageAction.FORWARD, BaseMessageCell.MessageAction.DELETE};
									showActionMenu(getContext(), messageEntry, actions);
								}
								break;
							default:
								showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
								break;
						}
					}
				});
			}
		});
		// The long click is consumed at once, even though the menu appears only after the
		// background lookup.
		return true;
	}

	/**
	 * The longer video side is set to contentWidth. Example with contentWidth 948: 1280×720 has
	 * proportion 1.78, so 948×533; 720×1280 gives 533×948; a square clip gives 948×948.
	 */
	private void resizeView(int videoWidth, int videoHeight) {
		float videoProportion = videoWidth * 1.0f/ videoHeight;
		int screenWidth = contentWidth;
        int newHeight, newWidth;
		if (videoWidth > videoHeight) {
			newWidth = screenWidth;
			newHeight = (int)(newWidth / videoProportion);
		} else if (videoWidth < videoHeight){
			newHeight = screenWidth;
			newWidth = (int)(newHeight * videoProportion);
		} else {
			newHeight = screenWidth;
			newWidth = screenWidth;
		}
		// The texture view and its container get the same size, so the video fills the rounded
		// frame.
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		lp.width = newWidth;
		lp.height = newHeight;
		videoView.setLayoutParams(lp);

		lp = videoContainer.getLayoutParams();
		lp.width = newWidth;
		lp.height = newHeight;
		videoContainer.setLayoutParams(lp);
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (isDestroyed()) {
			return;
		}
		switch (playbackState) {
			// A finished clip seeks back to the start and plays again, so an attached player
			// loops.
			case Player.STATE_ENDED:
				if (player != null) {
					player.seekTo(0L);
					player.setPlayWhenReady(true);
				}
				break;
			case Player.STATE_BUFFERING:
			case Player.STATE_IDLE:
			case Player.STATE_READY:
				break;
		}
	}

	/**
	 * Treats a missing or finishing activity as destroyed; every posted callback checks this
	 * before touching views.
	 */
	private boolean isDestroyed() {
		Activity activity = this.activity;
		return activity == null || activity.isFinishing();
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	/**
	 * Another message has asked for playback; if the account and id are not this cell's sender id
	 * and uuid, the local player is released.
	 */
	@Override
	public void onPlaybackRequest(final String account, final String id) {
		if (account == null || id == null) {
			return;
		}
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}
				if (!account.equals(messageEntry.senderId) || !id.equals(messageEntry.uuid)) {
					showNoAccessToast();
				}
			}
		});
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {

	}

	/**
	 * Turns download progress into a percentage. Example: 3,000,000 of an entry size of 12,000,000
	 * bytes gives 25.
	 */
	@Override
	public void onPackageUpdate(final String videoId, final FilePackageEntry entry, final int status, final long value) {
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if ( isDestroyed() )
					return;

				MessageEntry current = messageEntry;
				if (current == null || !current.video.videoUUID.equals(videoId) || entry == null) {
					return;
				}

				// In state 3 the bit-1 icon and the play button are shown with the spinner;
				// otherwise the icon is hidden and only the play button is shown.
				if (current.video.state == 3) {
					setStatus(current, 20, 17, (int)(100 * value / entry.size));
				} else {
					setStatus(current, 20, 48, (int)(100 * value / entry.size));
				}
			}
		});
	}

	/**
	 * Reacts to a package change for this cell's video. A true status sets -8, content present
	 * shows the bit-1 icon, and any other case refreshes the state and usually sets -7.
	 */
	@Override
	public void onPackageChanged(final String videoId, final FilePackageEntry entry, final boolean hasContent, final boolean status) {
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if ( isDestroyed() )
					return;

				final MessageEntry current = messageEntry;
				if (current == null) {
					return;
				}
				if (!current.video.videoUUID.equals(videoId)) {
					return;
				}
				// State -8 is set at once on the main thread and saved through messageStore from
				// ThreadHelper.execute.
				if (status) {
					setStatus(current, 8, 2, 0);
					current.video.state = -8;
					ThreadHelper.execute(new Runnable() {
						@Override
						public void run() {
							AccountListener messageStore = VideoClipCell.this.messageStore;
							if (messageStore != null) {
								messageStore.updateMessage(current);
							}
						}
					});
					return;
				}

				if (hasContent) {
					setStatus(current, 1, 1, 0);
					return;
				}

				// otherwise re-check the state in the background
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						// The refresh goes through ServiceLocator.getVideoManager() rather than
						// the adapter's subscription store.
						final int newState = ServiceLocator.getVideoManager().registerVideo(current.video.videoUUID, current.video.videoFID,
								VideoClipCell.this, current.senderHid, current.senderId, false);
						AccountListener messageStore = VideoClipCell.this.messageStore;
						if (messageStore != null && current.video.state != newState) {
							current.video.state = newState;
							messageStore.updateMessage(current);
						}

						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								if ( isDestroyed() )
									return;

								final ConversationAdapter loadingExecutor = conversationData;
								final MessageEntry current1 = messageEntry;
								// The result is dropped if the cell now shows another message; the
								// entry itself was already saved above.
								if (loadingExecutor == null || current1 == null || !current1.uuid.equals(current.uuid))
									return;
								// States -4, -2 and -1 are kept as they are; any other state
								// becomes -7 and is saved, which updateState later handles by
								// queueing statusTask.
								switch (current.video.state) {
									case -4:
									case -2:
									case -1:
										setStatus(current, 8, 8, 0);
										break;
									default:
										current.video.state = -7;
										setStatus(current, 8, 4, 0);
										ThreadHelper.execute(new Runnable() {
											@Override
											public void run() {
												AccountListener messageStore = VideoClipCell.this.messageStore;
												if (messageStore != null) {
													messageStore.updateMessage(current);
												}
											}
										});
										break;
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Applies a package status for this cell's video directly to the entry; state 3 also shows the
	 * spinner, the bit-1 icon and the play button.
	 */
	@Override
	public void onPackageStatus(final String videoId, final FilePackageEntry entry, final int status, final int packageSize) {
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if ( isDestroyed() )
					return;

				final MessageEntry current = messageEntry;
				if (current == null) {
					return;
				}
				if (!current.video.videoUUID.equals(videoId)) {
					return;
				}
				if (entry == null) {
					return;
				}

				// Updates are ignored when the package has no slices. The status is written into
				// the state in memory only.
				if (entry.slices == null || entry.slices.isEmpty()) {
					return;
				}

				current.video.state = status;
				if (status == 3) {
					setStatus(current, 20, 17, null);
				}
			}
		});
	}

	/**
	 * Sets the status for the message's send subType after the base class update. For an own
	 * message in state -4, -2 or -1 it switches to subType 3 and shows the resend button.
	 */
	@Override
	public boolean updateSendState(MessageEntry entry, boolean self) {
		boolean resending = super.updateSendState(entry, self);
		boolean admin;
		if (conversationData != null && ConversationAdapter.selfContact != null) {
			admin = entry.senderHid.equals(ConversationAdapter.selfContact.account);
		} else {
			admin = false;
		}
		// subType 1 shows the bit-2 text with the bit-1 icon. Subtypes 2 and 3 show duration only
		// with that icon. In states -4, -2 and -1 every subtype shows duration only with the bit-8
		// icon.
		switch (entry.subType) {
			case 1:
				if (entry.video.state != -4 && entry.video.state != -1 &&
				entry.video.state != -2) {
					setStatus(entry, 2, 1, null);
				} else {
					setStatus(entry, 1, 8, 0);
				}
				break;
			case 2:
				if (entry.video.state != -4 && entry.video.state != -1 &&
						entry.video.state != -2) {
					setStatus(entry, 1, 1, 0);
				} else {
					setStatus(entry, 1, 8, 0);
				}
				break;
			case 3:
				if (entry.video.state != -4 && entry.video.state != -1 &&
						entry.video.state != -2) {
					setStatus(entry, 1, 1, 0);
				} else {
					setStatus(entry, 1, 8, 0);
				}
				break;
			default:
				break;
		}
		// Only the sender's own messages get the resend handling below; the base class result is
		// returned either way.
		if (!admin) {
			return resending;
		}
		if (entry.video.state == -4 || entry.video.state == -2 || entry.video.state == -1) {
			entry.subType = 3;
			setVisibilityIfChanged(resendButton, View.VISIBLE);
			setVisibilityIfChanged(sendProgress, View.GONE);
			resendButton.setImageResource(R.drawable.acy);
		}
		return resending;
	}

	/**
	 * Refreshes the state on the calling thread and saves it if it changed. States 1, 4, -6 and -5
	 * send through sendMessageDeferred; states -4, -2 and -1 show a snackbar and switch the cell
	 * to the resend button.
	 */
	@Override
	protected void sendEntry(final MessageEntry message) {
		final int newState = ServiceLocator.getVideoManager().registerVideo(message.video.videoUUID, message.video.videoFID,
				VideoClipCell.this, message.senderHid, message.senderId, false);
		if (newState != message.video.state) {
			message.video.state = newState;
			AccountListener messageStore = VideoClipCell.this.messageStore;
			if (messageStore != null) {
				messageStore.updateMessage(message);
			}
		}

		switch (message.video.state) {
			case 1:
			case 4:
			case -6:
			case -5:
				MessageActions.getInstance().sendMessageDeferred(true, message);
				break;
			case -4:
			case -2:
			case -1:
				ToastUtil.showSnackbar(activity, R.string.aa4, 0);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        MessageEntry entry = messageEntry;
						if (isDestroyed() ) {
							return;
						}
                        if (entry == null || !entry.uuid.equals(message.uuid)) {
							return;
						}
						// Marks the message for resend with subType 3, the same value
						// updateSendState sets for these states.
						message.subType = 3;
						setVisibilityIfChanged(resendButton, View.VISIBLE);
						setVisibilityIfChanged(sendProgress, View.GONE);
						resendButton.setImageResource(R.drawable.acy);
                    }
                });
				break;
			default:
				break;
		}
	}

	@Override
	public void onUploadProgress(final String uuid, int percent, long bytesSend, long totalSize) {
		ThreadHelper.postToMain(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}
				MessageEntry current = messageEntry;
				// Progress for a message this cell no longer shows is ignored.
				if (current != null && current.uuid.equals(uuid)) {
					// Progress comes in thousandths (MessageSender.updateProgress): 750 is shown as 75.
					setStatus(current, 2, 1, percent / 10);
				}
			}
		});
	}

	@Override
	public void openMessageEntry(MessageEntry entry, Bundle data) {
		if (!AccessGate.isBlocked(this)) {
			saveToFile(entry);
		}
	}

	/**
	 * The position is not used; the message currently bound is saved.
	 */
	public void saveCurrent(int position) {
		saveToFile(messageEntry);
	}

	/**
	 * Exports the video through the subscription store, but only if the adapter is set and the
	 * cell still shows the given message when the task runs.
	 */
	private void saveToFile(final MessageEntry message) {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				final MessageEntry current = messageEntry;
				if (conversationData == null || current == null || !current.uuid.equals(message.uuid)) {
					return;
				}
				if (DebugFlags.debugMode) {
					Logger.info("video click save to file" + message.video.videoUUID);
				}
				conversationData.subscriptionStore.exportVideoToFile(activity, message.video.videoUUID);
			}
		});
	}

	/**
	 * Progress updates arrive through onPackageUpdate, so this callback does nothing.
	 */
	@Override
	public void onPackageProgress(String videoId, FilePackageEntry entry, int status, long value) {
	}
}
