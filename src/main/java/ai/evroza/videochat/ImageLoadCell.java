/*
 * Loads message images into an ImageView from either a cache keyed by the message entry or a URL
 * cache backed by a download. Cache misses are filled on a worker thread and the result is applied
 * on the main thread. Each miss stamps the view with a tag: the entry uuid under b4y, or the URL
 * under b50. The result is applied only if that tag still matches, so a view rebound to another
 * message before the load ends is left alone. loadImageAndThumb adds a progress bar, a play
 * overlay and a sized placeholder, and arms an ImageHandler that cancels the download and hides
 * the bar after 30 seconds.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalveno.library.entry.MessageEntry;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.Future;

abstract class ImageLoadCell extends BaseMessageCell {

	/**
	 * Created per cell; its delayed messages carry the download Future and the ProgressBar for the
	 * 30-second timeout set in loadImageAndThumb.
	 */
	private Handler handler = new ImageHandler(this);

	public ImageLoadCell(Context context, LayoutInflater inflater, int mode, long maxBubbleWidth) {
		super(context, inflater, mode, maxBubbleWidth);
	}
	
	/**
	 * A null or malformed url falls back to the bitmap cached for the entry; otherwise the URL
	 * cache is used. On a miss, defImgRes is shown at once and replaced when the worker finishes.
	 * With isCrop the bitmap is center-cropped to width x height before it is shown.
	 */
	protected void loadImage(
			final ChatManager faceLoader, 
			final MessageEntry e, 
			final ImageView view, 
			String url, 
			final boolean isCrop, 
			final int width, 
			final int height, 
			final int defImgRes) {

		ThreadUtils.ensureUiThread();

		if (view == null) {
			return;
		}
		
		if (faceLoader == null) {
			view.setImageResource(defImgRes);
			return;
		}

		// new URL throws for null or malformed text, for example "abc" with no protocol; either
		// way url becomes empty below and the entry-cache path is taken.
		URL imgUrl = null;
		try {
			imgUrl = new URL(url);
		} catch (Throwable t) {
			Logger.info("Error image url : " + url);
		}

		if (null == imgUrl) {
			url = "";
		}

		final String finalUrl1 = url;
		// Both tags are cleared first, so a load still pending from an earlier bind of this
		// recycled view no longer matches and its result is dropped.
		view.setTag(R.id.b50, null);
		view.setTag(R.id.b4y, null);
		
		if (TextUtils.isEmpty(finalUrl1)) {
			// Cache hit: the bitmap is shown directly and no tag is set, since nothing runs later.
			Bitmap bmpImage = faceLoader.getBitmapFromCache(8, e);
			if (null != bmpImage) {
				Bitmap compressedImage = isCrop ? resizeBitmap(bmpImage, width, height) : bmpImage;
				view.setImageBitmap(compressedImage);
			} else {
				// The uuid tag lets the posted callback tell whether the view still shows e when
				// the bitmap arrives.
				view.setTag(R.id.b4y, e.uuid);
				view.setImageResource(defImgRes);
				ThreadHelper.submit(new Runnable() {
					@Override
					public void run() {
						final Bitmap downingBmp = faceLoader.getBitmap(8, e);
						final Bitmap newBitmap = isCrop ? resizeBitmap(downingBmp, width, height) : downingBmp;
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								// Applied only while the view is still tagged with this entry's
								// uuid; a null result restores defImgRes.
								Object tagObj = view.getTag(R.id.b4y);
								if (tagObj instanceof String) {
									String tag = (String)tagObj;
									if (tag.equals(e.uuid)) {
										try {
											if (null != newBitmap) {
												view.setImageBitmap(newBitmap);
											} else {
												view.setImageResource(defImgRes);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							}
						});
					}
				});
				
			}

			return;
		}

		// URL path: a hit in the URL cache is shown at once without any tag.
		Bitmap b = faceLoader.getUrlBitmapFallback(finalUrl1);
		if (null != b) {
			Bitmap compressedImage = isCrop ? resizeBitmap(b, width, height) : b;
			view.setImageBitmap(compressedImage);
			return;
		} else {
			view.setTag(R.id.b50, finalUrl1);
			view.setImageResource(defImgRes);
			ThreadHelper.submit(new Runnable() {
				@Override
				public void run() {
					// On a miss the worker downloads the bytes, stores them and reads the cache
					// back, so the shown bitmap always comes from the cache. A null or empty
					// download leaves downingBmp null, and the callback then shows defImgRes.
					Bitmap downingBmp = faceLoader.getUrlBitmap(finalUrl1);
					if (null == downingBmp) {
						byte[] bmpData = FileApi.downloadBytes(finalUrl1);
						if (bmpData != null && bmpData.length > 0) {
							faceLoader.putUrlBitmap(finalUrl1, bmpData);
							downingBmp = faceLoader.getUrlBitmap(finalUrl1);
						}
					}
					final Bitmap newBitmap = isCrop ? resizeBitmap(downingBmp, width, height) : downingBmp;
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							Object tag = view.getTag(R.id.b50);
									
							if (tag instanceof String) {
								String tagStr = (String) tag;
								
								if (finalUrl1.equals(tagStr)) {
									try {
										if (null != newBitmap ) {
											view.setImageBitmap(newBitmap);
										} else {
											view.setImageResource(defImgRes);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}								
									
						}
					});
				}
			});
		}
	}

	/**
	 * Always delegates to BitmapUtil.cropCenter with the requested size, whatever the aspect of
	 * the source.
	 */
	private Bitmap resizeBitmap(Bitmap fakeBitmap, int width, int height) {
		return BitmapUtil.cropCenter(fakeBitmap, false, width, height);
	}

	/**
	 * Uses the same two-path lookup as loadImage, but crops with fitBitmap and draws through
	 * bindImageView, which gives a sized placeholder instead of a resource. It also toggles
	 * playImg for video thumbnails and keeps bar visible until the image is bound. sourceUrl picks
	 * the path, thumbUrl only feeds applyVideoVisibility, and widthStr and heightStr size the
	 * placeholder.
	 */
	protected void loadImageAndThumb(final ChatManager faceLoader,
									 final MessageEntry e, final ImageView imageView,
									 final ImageView playImg,
									 final String sourceUrl, final String thumbUrl,
									 final boolean isCrop, final int width,
									 final int height, final int defImgRes,
									 final String widthStr, final String heightStr, final ProgressBar bar) {

		ThreadUtils.ensureUiThread();

		if (imageView == null) {
			return;
		}

		// Not ready, give up loading image
		if (faceLoader == null) {
			imageView.setVisibility(View.GONE);
			this.requestLayout();
			return;
		}

		// Shown before any lookup. The paths below hide it once their image is bound, and the URL
		// download path also hides it after 30 seconds.
		showProgress(bar);

		URL imgUrl = null;
		try {
			imgUrl = new URL(sourceUrl);
		} catch (Throwable t) {
			Logger.info("Error image url : " + sourceUrl);
		}

		// A null or malformed sourceUrl gives an empty finalUrl1, which selects the entry-cache
		// path; the unmodified sourceUrl is still what bindImageView checks against.
		final String finalUrl1 = null == imgUrl ? "" : sourceUrl;
		imageView.setTag(R.id.b50, null);
		imageView.setTag(R.id.b4y, null);

		if (TextUtils.isEmpty(finalUrl1)) {
			Bitmap bmpImage = faceLoader.getBitmapFromCache(8, e);
			if (null != bmpImage) {
				Bitmap compressedImage = isCrop ?  fitBitmap(bmpImage, width, height) : bmpImage;
				bindImageView(imageView, compressedImage, sourceUrl, widthStr, heightStr);
				applyVideoVisibility(playImg, compressedImage, thumbUrl);
				hideProgress(bar);
			} else {
				if (null != bar) {
					bar.setTag(R.id.b4y, e.uuid);
				}
				imageView.setTag(R.id.b4y, e.uuid);
				// Binding null draws the sized placeholder while the worker runs.
				bindImageView(imageView, null, sourceUrl, widthStr, heightStr);
				ThreadHelper.submit(new Runnable() {
					@Override
					public void run() {
						final Bitmap downingBmp = faceLoader.getBitmap(8, e);
						final Bitmap newBitmap = isCrop ? fitBitmap(downingBmp,width, height) : downingBmp;
						ThreadHelper.postToMain(new Runnable() {
							@Override
							public void run() {
								Object tagObj = imageView.getTag(R.id.b4y);
								if (tagObj instanceof String) {
									String tag = (String)tagObj;
									if (tag.equals(e.uuid)) {
										try {
											bindImageView(imageView, newBitmap, sourceUrl, widthStr, heightStr);
											applyVideoVisibility(playImg, newBitmap, thumbUrl);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										// Hidden only when the tag still matches, so a stale
										// result leaves the bar to the current binding.
										hideProgress(bar);
									}
								}
							}
						});
					}
				});

			}

			return;
		}

		Bitmap b = faceLoader.getUrlBitmapFallback(finalUrl1);

		if (null != b) {
			Bitmap compressedImage = isCrop ?  fitBitmap(b, width, height) : b;
			bindImageView(imageView, compressedImage, sourceUrl, widthStr, heightStr);
			applyVideoVisibility(playImg, compressedImage, thumbUrl);
			hideProgress(bar);
			return;
		} else {
			if (null != bar) {
				bar.setTag(R.id.b50, finalUrl1);
			}
			imageView.setTag(R.id.b50, finalUrl1);
			bindImageView(imageView, null, sourceUrl, widthStr, heightStr);

			final String localUrl = finalUrl1;
			// The returned Future is kept so the timeout message below can cancel it.
			final Future future = ScheduledSubmitter.submitTask(new Runnable() {
				@Override
				public void run() {
					Bitmap downingBmp = faceLoader.getUrlBitmap(localUrl);
					if (null == downingBmp) {
						byte[] bmpData = FileApi.downloadRichImage(localUrl);
						if (bmpData != null && bmpData.length > 0) {
							faceLoader.putUrlBitmap(localUrl, bmpData);
							downingBmp = faceLoader.getUrlBitmap(localUrl);
						}
					}
					final Bitmap newBitmap = isCrop ? fitBitmap(downingBmp, width, height) : downingBmp;

					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							Object tag = imageView.getTag(R.id.b50);

							if (tag instanceof String) {
								String tagStr = (String) tag;

								if (localUrl.equals(tagStr)) {
									try {
										bindImageView(imageView, newBitmap, sourceUrl,widthStr, heightStr);
										applyVideoVisibility(playImg, newBitmap, thumbUrl);
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									hideProgress(bar);
								}
							}

						}
					});

				}
			});

			// After 30 * 1000 ms the handler cancels the task if it is not done. A task still
			// queued will not run, and a running one is asked to interrupt.
			Message msg = Message.obtain();
			msg.what = ImageHandler.DISMISS_WHAT;
			msg.obj = future;
			handler.sendMessageDelayed(msg, 30 * 1000);// 30 seconds delay


			// Hides bar at the same 30-second mark whether or not the image has arrived by then.
			Message msg1 = Message.obtain();
			msg1.what = ImageHandler.HIDE_PROGRESS;
			msg1.obj = bar;
			handler.sendMessageDelayed(msg1, 30 * 1000);// 30 seconds delay

		}

	}

	/**
	 * Crops only portrait targets: when width < height it returns a centered width x width square,
	 * otherwise the bitmap unchanged. A -1 in either size means the bitmap's own size is used. For
	 * example, a 120x200 bitmap with -1,-1 becomes 120x120, while a 300x200 bitmap comes back as
	 * is. A null input gives null.
	 */
	private Bitmap fitBitmap(Bitmap fakeBitmap, int width, int height) {
		if (null == fakeBitmap) {
			return null;
		}

		if (width == -1 || height == -1) {
			width = fakeBitmap.getWidth();
			height = fakeBitmap.getHeight();
		}

		if (width < height) {
			return BitmapUtil.cropCenter(fakeBitmap, false, width, width);
		}

		return fakeBitmap;
	}

	/**
	 * Writes only while the view's untagged tag equals url. With no bitmap it draws a placeholder
	 * 10 px wide and 10*min(w,h)/w px high, at least 1 px. For example widthStr "400" and heightStr "300" give
	 * 10x7. Portrait sizes always give 10x10.
	 */
	private void bindImageView(ImageView callback, Bitmap bmp, String url, String widthStr, String heightStr) {
		if (null == callback) {
			return;
		}
		boolean valid = callback.getTag().equals(url);

		if (!valid) {
			return;
		}

		if (null != bmp) {
			callback.setImageBitmap(bmp);
		} else {
			int width = -1, height = -1;
			try {
				// Sizes are parsed as floats, truncated and made positive, so "-400.7" gives 400.
				// A null or unparsable string leaves -1 and takes the background-color branch.
				width = Math.abs((int)(Float.valueOf(widthStr).floatValue()));
				height = Math.abs((int)(Float.valueOf(heightStr).floatValue()));
			} catch (Exception ex) {}
			if (width > 0 && height > 0 ) {
				int localHeight = 10 * (height > width ? width : height);
				Bitmap newBmp = Bitmap.createBitmap(10, Math.max(1, localHeight/width), Bitmap.Config.ARGB_8888);
				int color = getResources().getColor(R.color.is);
				newBmp.eraseColor(color);
				callback.setImageBitmap(newBmp);
			} else {
				callback.setBackgroundColor(getResources().getColor(R.color.is));
			}
		}
		// Shown and relaid out on every accepted bind, the placeholder case included.
		callback.setVisibility(View.VISIBLE);
		this.requestLayout();
	}

	/**
	 * The play overlay appears only when thumbUrl is exactly "video.other" and a bitmap was
	 * loaded; any other value, or a null bitmap, hides it.
	 */
	public void applyVideoVisibility(ImageView view, Bitmap b, String thumbUrl) {

		if (null == view) {
			return;
		}

		if (!TextUtils.isEmpty(thumbUrl) && thumbUrl.equals("video.other") && b != null) {
			view.setVisibility(View.VISIBLE);
		}

		else {
			view.setVisibility(View.GONE);
		}
	}

	public void showProgress(ProgressBar bar) {
		if (null != bar) {
			bar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress(ProgressBar bar) {
		if (null != bar) {
			bar.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the cell weakly, so queued delayed messages do not keep a discarded cell reachable;
	 * once the cell is collected, messages are ignored.
	 */
	static class ImageHandler extends Handler {
		private WeakReference<ImageLoadCell> wrCell;
		public static final int DISMISS_WHAT = 0x00000001;
		public static final int HIDE_PROGRESS = 0x00000002;

		public ImageHandler(ImageLoadCell cell) {
			wrCell = new WeakReference<ImageLoadCell>(cell);
		}

		@Override
		public void handleMessage(Message msg) {
			ImageLoadCell cell = wrCell.get();
			if (null == cell) {
				return;
			}

			switch (msg.what) {
				case DISMISS_WHAT:
					if (msg.obj instanceof Future) {
						Future f = (Future) msg.obj;
						if (!f.isDone()) {
							f.cancel(true);
						}
					}
					break;
				case HIDE_PROGRESS:
					if (msg.obj instanceof ProgressBar) {
						cell.hideProgress((ProgressBar)msg.obj);
					}
					default:
						break;
			}


		}
	}



}
