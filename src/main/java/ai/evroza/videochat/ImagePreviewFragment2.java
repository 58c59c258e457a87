/*
 * Shows one chat image as a pager page, and a long press offers to save it, forward it, or act on
 * a QR code found in it. On view creation, a worker thread resolves the message store. The main
 * thread then shows a thumbnail and either starts a full download or shows the full image,
 * animated when the MIME type is image/gif. Download callbacks arrive through loadListener; they
 * show or hide the spinner, and the finished download reloads the image. Each asynchronous
 * placement rechecks the image view's tag against messageUuid and, where an activity check is
 * coded, that the activity is still alive.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dalveno.imagePreview.PreviewDragContainer;
import com.dalveno.imagePreview.ScaleForPreviewImageView;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public class ImagePreviewFragment2 extends BaseFragment implements View.OnLongClickListener{

	public PreviewDragContainer dragContainer;

	private ViewPager pager;
	
	/**
	 * Assigned by the creator before the view exists; onCreateView reads it once, so a later
	 * assignment is never attached.
	 */
	public View.OnClickListener clickListener;

	public String account;

	public MessageEntry message;

	/**
	 * Used as the image view's tag, which isStaleView compares against before any image is placed.
	 */
	public String messageUuid;

	private ScaleForPreviewImageView imageView;

	private View contentView2;
	
	private CircularProgressView progressView;
	
	/**
	 * Filled lazily on a worker thread in initManagerAndLoad; loadMessage and the load helpers run
	 * only after that assignment.
	 */
	MessageStore dataSource;

	/**
	 * Runs the QR check for the long-press menu off the UI thread; resumed in present and
	 * destroyed in onDestroy.
	 */
	private TaskRunner taskRunner = new TaskRunner(this);

	// The download listener's onStart would clash with the fragment's own onStart, so the download
	// callbacks come through this object.
	private final ImageDownloadTask.ImageLoadListener loadListener = new ImageDownloadTask.ImageLoadListener() {
		@Override
		public void onStart() {
			onLoadStart();
		}

		@Override
		public void onProgress(boolean indexed, long have, long total) {
			ImagePreviewFragment2.this.onProgress(indexed, have, total);
		}

		@Override
		public void onResult(boolean success, Bitmap bitmap, MessageEntry msg) {
			ImagePreviewFragment2.this.onResult(success, bitmap, msg);
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		dragContainer = (PreviewDragContainer)inflater.inflate(R.layout.jx, null);
		
		contentView2 = dragContainer.findViewById(R.id.a8l);
		
		imageView = (ScaleForPreviewImageView)contentView2.findViewById(R.id.a28);
	
		imageView.setOnClickListener(clickListener);

		imageView.setOnLongClickListener(this);
		
		progressView = (CircularProgressView)contentView2.findViewById(R.id.aee);
		
		// The range is set, but the spinner stays indeterminate; onProgress only makes it visible
		// and never shows the byte counts.
		progressView.setMaxProgress(100);
		
		progressView.setIsIndeterminate(true);

		imageView.setTag(messageUuid);
		
		initManagerAndLoad();

		return dragContainer;
	}
	
	public void setViewPager(ViewPager viewPager) {
		this.pager = viewPager;
	}

	/**
	 * The store lookup runs off the main thread, and loadMessage is posted back to main because it
	 * touches views.
	 */
	private void initManagerAndLoad() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if(dataSource == null) {
					dataSource = UserDataManager.getChatManager();
				}
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						loadMessage(message);
					}
				});
			}
		});
	}

	/**
	 * Called when another pager page becomes primary; recenters any zoom and stops the spinner.
	 */
	public void release() {
		if(imageView != null) {
			imageView.recenterAnimated();
		}

		hideProgress();
	}
	
	private void showProgress() {
		if(progressView != null) {
			progressView.setVisibility(View.VISIBLE);
			
			progressView.startSpinning();
		}
	}
	
	private void hideProgress() {
		if(progressView != null) {
			progressView.stopSpinning();
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a thumbnail first, using kind 7 if the store has it and kind 1 otherwise. If kind 0 is
	 * missing, or a download for this uuid is already active, startDownload runs on a worker
	 * thread. The spinner is shown immediately only for an active download; otherwise onLoadStart
	 * shows it. If kind 0 is present and no download is running, it is shown right away, as a GIF
	 * when mimeType is image/gif.
	 */
	private void loadMessage(final MessageEntry entry) {
		//first load thumb
		
		int thumbKind = dataSource.hasBitmap(7, entry)? 7 : 1;
		
		loadBitmapInto(imageView, thumbKind, entry);
		
		boolean isDownloading = dataSource.isDownloadActive(entry.uuid);
		
		if(dataSource.hasBitmap(0, entry) == false || isDownloading) {
			if(isDownloading) {
				showProgress();
			}
		
			//start download orgin 
			ThreadDispatcher.execute(new Runnable() {
			
				@Override
				public void run() {
					dataSource.startDownload(entry.uuid, account, loadListener, entry);
				}
			});
		} else {
			if(entry.mimeType.equals("image/gif")) {
				loadGifInto(imageView, entry);
			} else {
				loadBitmapInto(imageView, 0, entry);
			}
		}
	}
	
	/**
	 * Does nothing if the store lacks this kind or the view is tagged for another message. A cache
	 * hit is set synchronously. A miss is decoded on a worker and posted back, where the activity
	 * and tag are checked again because either may have changed meanwhile. A null decode leaves
	 * the current image in place.
	 */
	private void loadBitmapInto(final ImageView target, final int type, final MessageEntry entry) {
		if(dataSource.hasBitmap(type, entry) == false) {
			return;
		}

		if(isStaleView(target)) {
			return;
		}

		Bitmap bitmap = dataSource.getBitmapFromCache(type, entry);
	
		if(bitmap != null) {
			target.setImageBitmap(bitmap);
		} else {
			ThreadDispatcher.execute(new Runnable() {
				
				@Override
				public void run() {
					final Bitmap loaded = dataSource.getBitmap(type, entry);
					if(loaded != null) {
						ThreadDispatcher.postToMain(new Runnable() {
							
							@Override
							public void run() {
								Activity activity = getActivity();
								
								if(activity == null || activity.isFinishing()) {
									return;
								}

								if(isStaleView(target)) {
									return;
								}
								
								target.setImageBitmap(loaded);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Stale only when the tag is a String that differs from messageUuid; a null or non-String tag
	 * counts as current. Example: tag "a" with messageUuid "b" gives true.
	 */
	private boolean isStaleView(ImageView target) {
		Object tag = target.getTag();

		if(tag != null && (tag instanceof String)) {
			if(!((String)tag).equals(messageUuid)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Reads the raw kind-0 bytes on a worker and builds an animated GifDrawable. An IOException
	 * leaves the drawable null, so nothing is shown. On main, seekTo(0) rewinds it to the first
	 * frame before start.
	 */
	private void loadGifInto(final ImageView target, final MessageEntry entry) {
		if(dataSource.hasBitmap(0, entry) == false) {
			return;
		}

		if(isStaleView(target)) {
			return;
		}

		ThreadDispatcher.execute(new Runnable() {
				
			@Override
			public void run() {
				final byte[] bytes = dataSource.getBitmapBytes(0, entry);
				
				if(bytes != null) {
					GifDrawable drawable = null;
					
					try {
						drawable = new GifDrawableBuilder().from(bytes).setAnimated(true).build();
					} catch (IOException e) {

					}
					
					if(drawable != null) {
						final GifDrawable drawable2 = drawable;
						ThreadDispatcher.postToMain(new Runnable() {
								
							@Override
							public void run() {
								Activity activity = getActivity();
									
								if(activity == null || activity.isFinishing()) {
									return;
								}

								if(isStaleView(target)) {
									return;
								}
									
								drawable2.seekTo(0);
									
								target.setImageDrawable(drawable2);
									
								drawable2.start();
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void presentDefault() {
		super.presentDefault();
	}

	public void onLoadStart() {
		showProgress();
	}
	
	public void onProgress(boolean indexed, long have, long total) {
		if(progressView.getVisibility() == View.GONE) {
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reloads from the store using the message field, not the passed bitmap. If kind 0 is still
	 * absent, both loaders return early and the thumbnail stays; the spinner is hidden either way.
	 */
	public void onResult(boolean success, Bitmap bitmap, MessageEntry msg) {
		if(message.mimeType.equals("image/gif")) {
			loadGifInto(imageView, message);
		} else {
			loadBitmapInto(imageView, 0, message);
		}

		hideProgress();
	}
	
	/**
	 * Offers SAVE alone when notifyFlag is set, otherwise SAVE and FORWARD. The dialog opens at
	 * once. A background decode of the full image then adds QRCODE, on the UI thread, if a code is
	 * found. Returning true consumes the long press; a null message returns false.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		if(message == null) {
			return false;
		}
			
		final ListDialog dialog = new ListDialog(getActivity());

		ChatCellView.MessageAction[] actions;
		if(message.notifyFlag) {
			actions = new ChatCellView.MessageAction[]{
					ChatCellView.MessageAction.SAVE,
			};
		} else {
			actions = new ChatCellView.MessageAction[]{
					ChatCellView.MessageAction.SAVE,
					ChatCellView.MessageAction.FORWARD
			};
		}

		final List<ChatCellView.MessageAction> items = new ArrayList<ChatCellView.MessageAction>();
		for (ChatCellView.MessageAction action : actions) {
			items.add(action);
		}

		taskRunner.runInBackground(new TaskCallback() {
			@Override
			public void doInBackground() {
				if(isActivityGone()) {
					return;
				}

				final QrDecodeResult targetResult = getShareTarget();
				if(targetResult != null) {
					taskRunner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							items.add(ChatCellView.MessageAction.QRCODE);
							dialog.setItems(items);
						}
					});
				}
			}
		});

		// Set before show so the dialog has entries without waiting for the QR check.
		dialog.setItems(items);

		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Item handling runs on a worker thread; the share branch posts back to main
				// because it starts a fragment from the activity.
				ThreadDispatcher.execute(new Runnable() {
					@Override
					public void run() {
						switch (items.get(position).getActionId()) {
							case 2:
								ThreadDispatcher.postToMain(new Runnable() {
									@Override
									public void run() {
										Activity activity = (Activity) getContext();
										if (activity != null && !activity.isFinishing()) {
											Bundle payload = new Bundle();
											payload.putString("extra_msg_entry_uuid", message.uuid);
											DalvenoContainerActivity.presentFragment(activity, ShareActivity.class, payload);
											ActivityTransition.pageStart(activity);
										}
									}
								});
								break;
							case 4:
								// A true return defers the save; onRequestPermissionsResult with
								// request code 4 calls saveImage once the permission is granted.
								if (PermissionChecker3.requestWriteExternalStorage(getActivity(), ImagePreviewFragment2.this, 4, true)) {
									return;
								}
								saveImage();
								break;
							case 14:
								shareImage();
								break;
							default:
								break;
						}

					}
				});
			}
		});

		dialog.show();

		return true;
	}

	/**
	 * Decodes on the calling thread, which is the item handler's worker, and switches to the UI
	 * thread only to show the result or a snackbar.
	 */
	private void shareImage() {
		final QrDecodeResult target = getShareTarget();

		taskRunner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(target != null) {
					QrScannerLauncher.showResult(getActivity(), target.toString(), false);
				} else {
					SnackbarUtils.showSnackbar(getActivity(), R.string.t6, 0);
				}
			}
		});
	}

	private QrDecodeResult getShareTarget() {
		// Reads the store from UserDataManager directly rather than through dataSource.
		return QrScannerLauncher.decodeBitmap(UserDataManager.getChatManager().getBitmap(0, message));
	}

	/**
	 * For GIFs, writes the raw bytes to a timestamped .gif in the image directory. If that
	 * directory is missing or not a directory, the file goes to the external storage root. The
	 * stream is closed in finally, and the media scan runs even when the write failed. Other
	 * images are saved from the full bitmap, or captured from imageView when no bitmap is
	 * available.
	 */
	private void saveImage() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if(message == null)
					return;
				if(message.mimeType.equals("image/gif")) { //gif type
					byte[] gifBytes = UserDataManager.getChatManager().getBitmapBytes(0, message);
					if(gifBytes != null && gifBytes.length > 0) {
						String fileName = "EvbeNex-" + TimeUtils.formatNow() + ".gif";
						File imageDir = StorageDirs.getImageDir();
						File targetFile = new File(imageDir, fileName);
						if(!imageDir.exists() || !imageDir.isDirectory()) {
							targetFile = new File(Environment.getExternalStorageDirectory(), fileName);
						}
						FileOutputStream stream = null;

						try {
							stream = new FileOutputStream(targetFile);
							stream.write(gifBytes);
							stream.flush();
						} catch (Throwable throwable) {
							FileLogger.infoWithThrowable("failed to save gif", throwable);
						} finally {
							AppContext.closeQuietly(stream);
						}
						PictureUtils.scanMediaFile(AppContext.getContext(), targetFile.getAbsolutePath());
					}
				} else {//normal type
					Bitmap bitmap = UserDataManager.getChatManager().getBitmap(0, message);
					if(bitmap != null) {
						PictureUtils.saveBitmap(getContext(), bitmap, contentView2);
					} else {
						PictureUtils.captureScreenshot(getContext(), imageView, null);
					}
				}
			}
		});
	}

	@Override
	public String getPageName() {
		return getClass().getName();
	}

    @Override
    protected int getPresentType() {
        return 4;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == 4) {
			// Only the first grant result is checked, matching the single permission requested for
			// saving.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveImage();
			}
		}
	}

	/**
	 * Detaches loadListener so download callbacks stop reaching this fragment; skipped if
	 * dataSource was never resolved.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if(dataSource != null) {
			dataSource.removeDownloadListener(loadListener);
		}
	}

	@Override
	public void present(int type) {
		super.present(type);

		if(taskRunner != null) {
			taskRunner.resume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(taskRunner != null) {
			taskRunner.destroy();
		}
	}
	
}
