/*
 * Handles content shared into the app from the main activity and a few of its permission and
 * activity results. handleSplashIntent takes the nested share intent, keeps it in pendingIntent
 * and sends it through handleShareIntent, which branches on action and MIME type to the text,
 * rich-URL or media senders. Each sender checks login and the target hid on a worker thread, then
 * posts to the main thread to open ConversationActivity with a Bundle. A missing or unknown hid
 * opens the contact picker (request 13089), and a storage permission request (32) may defer media;
 * both results replay pendingIntent. Provider URIs are copied into a cache directory, and
 * cleanupReceivedFiles later deletes the recorded copies.
 */
package com.dalveno.ui.main.presenter;

import ai.evroza.videochat.R;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.StorageDirs;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ContactStore;
import ai.evroza.videochat.ServerIndex;
import ai.evroza.videochat.AccountManager2;
import ai.evroza.videochat.WeatherManager;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.LocationHelper;
import ai.evroza.videochat.ShareActivity;
import ai.evroza.videochat.ToastUtil;
import ai.evroza.videochat.PermissionHelper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class YCMainPresenter {
	
	final DalvenoMainActivity activity;
	
	public YCMainPresenter(DalvenoMainActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Share intent kept so it can be replayed after the contact picker result (13089) or the
	 * storage permission result (32).
	 */
	private Intent pendingIntent;
	/**
	 * Weather manager fetched on a worker thread the first time location weather is requested,
	 * then reused.
	 */
	private WeatherManager helper;
	/**
	 * The hid from "yc_chooser_hid" may be absent; the send methods then open the contact picker
	 * instead of sending.
	 */
	public void handleSplashIntent(Intent intent) {
		if (intent == null) return;
		
		Intent shareIntent = intent.getParcelableExtra("yc.splash.extras");
		if (shareIntent != null) {
			pendingIntent = shareIntent;
			final String hid = shareIntent.getStringExtra("yc_chooser_hid");
			handleShareIntent(shareIntent, hid);
		}
	}
	
	void handleShareIntent(final Intent intent, final String hid) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		final String type = intent.getType();
		
		// With a null MIME type nothing is sent and no analytics event is logged.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			// Handle a single item being sent
			if ("text/plain".equals(type)) {	
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(text)) {
                    // A web URL found anywhere in the text, not only text that is entirely a URL,
                    // makes the whole text go out as a rich URL message.
                    Matcher matcher = Patterns.WEB_URL.matcher(text);
                    if (matcher.find()) {
                        sendUrlToConversation(hid, text);
                    } else {
                        sendTextToConversation(hid, text);
                    }
                } else {
                    ToastUtil.showSnackbar(activity, R.string.k3, 0);
                }
			} else if (type.startsWith("image/")) {
				Uri imgUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imgUri != null) {
					// Media from a provider authority is sent at once; other URIs are sent only
					// when the permission helper returns false, otherwise they wait for the
					// request-32 result, which replays pendingIntent.
					if (!isNotFromFileProvider(imgUri) || 
							!PermissionHelper.requestReadExternalStorageForActivity(activity, 32)) {
						sendMediaToConversation(hid, type, imgUri);
					}
				}
			} else if (type.startsWith("video/")) {
                Uri videoUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (videoUri != null) {
                    if (!isNotFromFileProvider(videoUri) || !PermissionHelper.requestReadExternalStorageForActivity(activity, 32)) {
                        sendMediaToConversation(hid, type, videoUri);
                    }
                }
            }
			// Logged whether or not a send was started, including for MIME types that match no
			// branch above.
			Context appContext = AppContext.getContext();
			Analytics.logEventWithParam(appContext, "socialShare2", "yc_share", "receive_" + type);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
		    // The intent's single MIME type, possibly a wildcard, is passed for every URI in the
		    // batch.
		    final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		    
		    if (uris != null && !uris.isEmpty()) {
		        Uri[] urisArr = uris.toArray(new Uri[uris.size()]);
		        if (!isNotFromFileProvider(urisArr) || !PermissionHelper.requestReadExternalStorageForActivity(activity, 32)) {
				    sendMediaToConversation(hid, type, urisArr);
		        }
		    } else {
                ToastUtil.showSnackbar(activity, R.string.k3, 0);
		    }
		    Context appContext = AppContext.getContext();
            Analytics.logEventWithParam(appContext, "socialShare2", "yc_share", "multiple_receive_" + type);
		}
	}

	/**
	 * Opens the share screen in pick-only mode; onActivityResult reads "extra.select.hid" from
	 * request 13089 and replays pendingIntent with it.
	 */
	void pickContact() {
		Bundle params = new Bundle();
		params.putBoolean("only.pick_contact", true);
		DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ShareActivity.class, params, 13089, 1);
	}
	
	/**
	 * An empty hid opens the picker. Otherwise the worker thread checks login, the contact store
	 * and ensureCanSend, and only then does the main thread open the conversation with type "text"
	 * and the text as a one-element array.
	 */
	void sendTextToConversation(final String hid, final String text2) {
		if (TextUtils.isEmpty(hid)) {
			pickContact();
			return;
		}
	
		ThreadHelper.execute(new Runnable() {
			public void run() {
				AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
				if (accountManager2 == null) return;
				
				LoginEntry user = accountManager2.getLoginEntry();
				if (user == null || user.hid == null) {
					// not logged in
					return;
				}
			
				ContactStore contactStore = ServiceLocator.getContactManager();
				if (contactStore == null) return;
				
				if (!ensureCanSend(hid)) {
					return;
				}
				
				ThreadHelper.postToMain(new Runnable() {
					public void run() {
						if (isActivityGone()) return;
						
						Bundle b = new Bundle();
						b.putString("extra_send_msg_type", "text");
						b.putStringArray("extra_send_msg_data", new String[] {text2});
						ConversationActivity.openConversationWithBundle(activity, hid, b);
					}
				});

			}
		});
	}

	/**
	 * Each URI is resolved to a ReceiveSendInfo on a worker thread; one failing or non-image/video
	 * URI abandons the whole batch, so nothing is sent.
	 */
	void sendMediaToConversation(final String hid, final String mimeType, final Uri... uris) {
		if (uris == null || uris.length == 0) return;
		
		// Filled only on the worker thread and read on the main thread only after postToMain hands
		// it over.
		final ArrayList<ReceiveSendInfo> list = new ArrayList<>();
			
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
				if (accountManager2 == null) return;
				
				LoginEntry user = accountManager2.getLoginEntry();
				if (user == null || user.hid == null) {
					// not logged in
					return;
				}
				
				ServerIndex config = ServiceLocator.getGlobalConfig();
				if (config == null) return;

				Context context = AppContext.getContext();
				ContentResolver cr = context.getContentResolver();
				for (Uri uri : uris) {
					if (uri == null) continue;
					
					if (DebugFlags.enabled) {
						Logger.info("Receiving Send Uri : " + uri + "  , Uri path segments : " + uri.getPathSegments() + " ,Uri path : " + uri.getPath() + " ,scheme : " + uri.getScheme() + " ,encodePath : " + uri.getEncodedPath() + " ,authority : " + uri.getAuthority() + " ,lastPathSegment : " + uri.getLastPathSegment());
					}

					// Despite its name this holds the authority. Authorities containing
					// "fileprovider" or "provider.media" get their content copied into the cache;
					// all others are resolved through a MediaStore query. The test matches
					// isNotFromFileProvider.
					String scheme = uri.getAuthority();
					ReceiveSendInfo result;
					if (scheme != null && (scheme.toLowerCase(Locale.US).contains("fileprovider") || scheme.toLowerCase(Locale.US).contains("provider.media"))) {
						result = cacheFileProviderUri(context, cr, uri, mimeType);

						if (result != null && result.path != null) {
							// The copy's path is recorded in the receive-file cache history so
							// cleanupReceivedFiles can delete it; the changed entry is written
							// back.
							IndexEntry cacheEntry = config.getReceiveFileCacheHistory();
							cacheEntry.tags.add(result.path);
							config.setReceiveFileCacheHistory(cacheEntry);
						}
					} else {
						result = resolveMediaUri(context, cr, uri, mimeType);
					}
					if (DebugFlags.enabled) {
						Logger.info("Receiving Send Uri : " + uri + "  ,parse path : " + result);
					}
					// A null result ends processing for the whole batch. A result with a null path
					// from resolveMediaUri still passes the next check if its MIME type is image
					// or video.
					if (result == null) {
						return;
					}
					if (result.mimeType != null && (result.mimeType.startsWith("image/") || result.mimeType.startsWith("video/"))) {
						list.add(result);
					} else {
						ToastUtil.showSnackbar(activity, R.string.k3, 0);
						return;
					}
				}
				
				// Checked after all URIs are resolved, so copies already made stay recorded even
				// when the picker opens instead.
				if (!ensureCanSend(hid)) {
					return;
				}
				
				if (!list.isEmpty()) {
					ThreadHelper.postToMain(new Runnable() {
						public void run() {
						    if (activity == null || activity.isFinishing()) return;

							Bundle b = new Bundle();
							b.putString("extra_send_msg_type", "media");
							b.putParcelableArray("extra_send_msg_data", list.toArray(new ReceiveSendInfo[list.size()]));
							ConversationActivity.openConversationWithBundle(activity, hid, b);
						}
					});
				}
			}
		});
		
	}

	/**
	 * The cache file name joins authority and last path segment with no separator, e.g. authority
	 * "a.fileprovider" and segment "x.jpg" give "a.fileproviderx.jpg". An existing file of that
	 * name is returned without copying, and the MIME type is the intent's, not read from the
	 * content.
	 */
	private ReceiveSendInfo cacheFileProviderUri(Context context, ContentResolver cr, Uri mediaUri, String mimeType) {
		File file = new File(StorageDirs.getCacheDir2("recCache"), mediaUri.getAuthority() + mediaUri.getLastPathSegment());
		// The cache directory itself, used as the base for the containment check.
		File cacheDir = new File(StorageDirs.getCacheDir2("recCache"), "");

		// The decoded last segment can contain separators such as "../", so names resolving
		// outside the cache directory are refused.
		if (!isInsideDir(cacheDir, file)) {
			if (DebugFlags.enabled) {
				Logger.info("Receiving Send fileProvider path rejected : " + mediaUri);
			}
			ToastUtil.showSnackbar(activity, R.string.k3, 0);
			return null;
		}

		if (file.exists()) {
			ReceiveSendInfo result = new ReceiveSendInfo();
			result.mimeType = mimeType;
			result.path = file.getAbsolutePath();
			return result;
		} else {
			InputStream is = null;
			OutputStream os = null;

			try {
				is = cr.openInputStream(mediaUri);
				os = new FileOutputStream(file);
				byte[] buffer  = new byte[1024];
				int length;
				while( (length =is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.flush();

				ReceiveSendInfo result = new ReceiveSendInfo();
				result.mimeType = mimeType;
				result.path = file.getAbsolutePath();
				return result;
			} catch (Throwable e) {
				if (DebugFlags.enabled) {
					Logger.infoWithThrowable("Receiving Send Parse fileProvider error : " + mediaUri, e);
				}

				ToastUtil.showSnackbar(activity, R.string.k3, 0);
				// Closed before deleting so the partial copy can be removed; the finally block
				// closes both streams again.
				AppContext.closeQuietly(os);
				file.delete();
			} finally {
				AppContext.closeQuietly(is);
				AppContext.closeQuietly(os);
			}

			return null;
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator keeps
	 * "/c/recCache2/f" from matching base "/c/recCache". The directory itself, or any IOException,
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Has three outcomes: a row from a content query, checked by validateMedia; a file path for a
	 * "file" URI whose MIME type is guessed from the extension; or a null path with the intent's
	 * MIME type when neither applies.
	 */
	private ReceiveSendInfo resolveMediaUri(Context context, ContentResolver cr, Uri mediaUri, String mimeType) {
		List<String> pathSegments = mediaUri.getPathSegments();
		if (pathSegments == null || pathSegments.isEmpty()) {
			ToastUtil.showSnackbar(activity, R.string.k3, 0);
			return null;
		}

		Uri realUri = mediaUri;
		
		// a path segment may itself hold a nested content uri
		for (String segment : pathSegments) {
			if (segment != null && segment.contains("content")) {
				realUri = Uri.parse(segment);
				break;
			}
		}

		// Read below by index, so indices 0 to 4 must follow this column order.
		String[] filePathColumn = { Images.Media.DATA, Images.Media.MIME_TYPE, Images.Media.SIZE, Images.Media.WIDTH, Images.Media.HEIGHT };

		Cursor cursor = null;
		try {
			cursor = cr.query(realUri, filePathColumn, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				
				String filePath = cursor.getString(0);
				String theMimeType = cursor.getString(1);
				// Size is read as an int and then widened to validateMedia's long parameter.
				int size = cursor.getInt(2);
				String width = cursor.getString(3);
				String height = cursor.getString(4);
				if (DebugFlags.enabled) {
					Logger.info("Receiving Send filePath : " + filePath + " ,mimeType : " + theMimeType + " ,size : " + size + " ,width : " + width + " ,height : " + height);
				}
				if (!validateMedia(theMimeType, size)) {
					return null;
				}
				
				ReceiveSendInfo result = new ReceiveSendInfo();
				result.mimeType = theMimeType;
				result.path = filePath;
				return result;
			} else if ("file".equals(realUri.getScheme())) {
				String filePath = realUri.getPath();
				// Paths inside the app's own data directory are refused.
				if (filePath != null && isInsideDir(new File(context.getApplicationInfo().dataDir), new File(filePath))) {
					ToastUtil.showSnackbar(activity, R.string.k3, 0);
					return null;
				}
				String ext =  MimeTypeMap.getFileExtensionFromUrl(filePath);
				// This can be null for an unknown extension; sendMediaToConversation then rejects
				// the result because its MIME type is not image or video.
				String theMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				
				ReceiveSendInfo result = new ReceiveSendInfo();
				result.mimeType = theMimeType;
				result.path = filePath;
				return result;
			} else {
				if (DebugFlags.enabled) {
					Logger.info("Receiving Send Media failed : " + realUri);
				}
				
				ReceiveSendInfo result = new ReceiveSendInfo();
				result.mimeType = mimeType;
				result.path = null;
				return result;
			}
		} catch (Throwable e) {
			if (DebugFlags.enabled) {
				Logger.infoWithThrowable("Receiving Send Parse image uri error : " + realUri, e);
			}
			
			ToastUtil.showSnackbar(activity, R.string.k3, 0);
		} finally {
			AppContext.closeQuietly(cursor);
		}
		
		return null;
	}

	/**
	 * Images may be up to 5,000,000 bytes and videos up to 500,000,000; e.g. a 6,000,000-byte
	 * image shows R.string.lm and returns false. An empty MIME type and any other type also fail,
	 * each with its own snackbar.
	 */
	private boolean validateMedia(String mimeType, long size) {
		if (TextUtils.isEmpty(mimeType)) {
		    ToastUtil.showSnackbar(activity, R.string.ap7, 0);
			return false;
		} else if (mimeType.startsWith("image/")) {
			if (size > 5000000) {
				ToastUtil.showSnackbar(activity, R.string.lm, 0);
				return false;
			}
		} else if (mimeType.startsWith("video/")) {
			if (size > 500000000) {
				ToastUtil.showSnackbar(activity, R.string.ln, 0);
				return false;
			}
		} else {
            ToastUtil.showSnackbar(activity, R.string.k3, 0);
			return false;
		}
		
		return true;
	}

	/**
	 * Parcelable so the resolved batch can go into the Bundle for ConversationActivity as a
	 * parcelable array; path may be null.
	 */
	public static class ReceiveSendInfo implements Parcelable {
		
		public String mimeType; // image/jpeg
		public String path;

		public ReceiveSendInfo() {
			super();
		}

		@Override
		public String toString() {
			return "mimeType : [" + mimeType + "] ,path : [" + path + "]";
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The Parcel constructor must read the fields in this same order: mimeType, then path.
			dest.writeString(this.mimeType);
			dest.writeString(this.path);
		}

		protected ReceiveSendInfo(Parcel in) {
			this.mimeType = in.readString();
			this.path = in.readString();
		}

		public static final Parcelable.Creator<ReceiveSendInfo> CREATOR = new Parcelable.Creator<ReceiveSendInfo>() {
			@Override
			public ReceiveSendInfo createFromParcel(Parcel source) {
				return new ReceiveSendInfo(source);
			}

			@Override
			public ReceiveSendInfo[] newArray(int size) {
				return new ReceiveSendInfo[size];
			}
		};
	}

	public void onActivityResult(DalvenoMainActivity dalvenoMainActivity, int requestCode, int resultCode, Intent data) {
		// Picker result: an empty selection does nothing, otherwise the stored share intent is
		// replayed with the chosen hid.
		if (requestCode == 13089 && resultCode == Activity.RESULT_OK && data != null) {
			String hid = data.getStringExtra("extra.select.hid");
			if (!TextUtils.isEmpty(hid)) {
				handleShareIntent(pendingIntent, hid);
			}
		}  else if (requestCode == 986) {
            if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
                return;
            }
            
            if (helper != null) {
                helper.requestLocationWeather();
            } else {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        helper = ServiceLocator.getWeatherManager();
                        if (helper != null) {
                            helper.requestLocationWeather();
                        }
                    }
                });
            }
        }
		
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Storage permission granted: the share is replayed with the hid carried in the intent
		// itself, which may again lead to the picker.
		if (requestCode == 32) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingIntent != null) {
					handleShareIntent(pendingIntent, pendingIntent.getStringExtra("yc_chooser_hid"));
				}
			}
		} else if (requestCode == 32769) {
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        if (helper != null) {
		            helper.requestLocationWeather();
		        } else {
    		        ThreadHelper.execute(new Runnable() {
    		            @Override
                        public void run() {
    		                helper = ServiceLocator.getWeatherManager();
    		                if (helper != null) {
    		                    helper.requestLocationWeather();
    		                }
                        }
                    });
		        }
		    }
		} else if (requestCode == 32773) {
		    // The missed-call callback runs only when the permission was granted and the activity
		    // is still alive.
		    if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || activity == null || activity.isFinishing()) {
		        return;
		    }
		    
		    activity.startCallBack(activity, activity.missedCallThread);
		}
	}
	
	/**
	 * Deletes every recorded cache copy on a worker thread and removes those paths from the
	 * history. Iterating a copy keeps the loop unaffected by removeAll, and paths whose file could
	 * not be deleted are dropped from the history anyway.
	 */
	public void cleanupReceivedFiles() {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				ServerIndex config = ServiceLocator.getGlobalConfig();
				if (config == null) {
					return;
				}
				IndexEntry cacheEntry = config.getReceiveFileCacheHistory();
				LinkedHashSet<String> paths = new LinkedHashSet<>(cacheEntry.tags);
				for (String path : paths) {
					File file = new File(path);
					try {
						file.delete();
					} catch (Throwable ignore) {}
				}

				cacheEntry.tags.removeAll(paths);
				config.setReceiveFileCacheHistory(cacheEntry);
			}
		});
	}
	
	/**
	 * Called from worker threads. True when hid is a main contact, group or subscription;
	 * otherwise the picker is opened on the main thread. A null contact store returns false
	 * without opening the picker.
	 */
	boolean ensureCanSend(final String hid) {
		ContactStore contactStore = ServiceLocator.getContactManager();
		if (contactStore == null) return false;
		
		boolean b = contactStore.isMainContact(hid) || 
				contactStore.isInGroupsList(hid) || 
				contactStore.isSubscription(hid);
		if (!b) {
			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					if (isActivityGone()) return;
					
					pickContact();
				}
			});
			
		}
		return b;
	}
	
	/**
	 * Returns false as soon as any URI has a provider authority; null URIs are skipped and an
	 * empty array gives true.
	 */
	private boolean isNotFromFileProvider(Uri... uris) {
		for (Uri uri : uris) {
			if (uri != null) {
				String scheme = uri.getAuthority();
				if (scheme != null && (scheme.toLowerCase(Locale.US).contains("fileprovider") || scheme.toLowerCase(Locale.US).contains("provider.media"))) {
					return false;
				}
			}
		}

		return true;
	}
	
	boolean isActivityGone() {
		return (activity == null || activity.isFinishing());
	}

	/**
	 * Same flow as sendTextToConversation, but the message type is "browser_richurl", so the
	 * conversation screen receives the text as a rich URL.
	 */
	private void sendUrlToConversation(final String hid, final String text) {
		if (TextUtils.isEmpty(hid)) {
			pickContact();
			return;
		}

		ThreadHelper.execute(new Runnable() {
			public void run() {
				AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
				if (accountManager2 == null) return;

				LoginEntry user = accountManager2.getLoginEntry();
				if (user == null || user.hid == null) {
					// not logged in
					return;
				}

				ContactStore contactStore = ServiceLocator.getContactManager();
				if (contactStore == null) return;

				if (!ensureCanSend(hid)) {
					return;
				}

				ThreadHelper.postToMain(new Runnable() {
					public void run() {
						if (isActivityGone()) return;

						Bundle b = new Bundle();
						b.putString("extra_send_msg_type", "browser_richurl");
						b.putStringArray("extra_send_msg_data", new String[] {text});
						ConversationActivity.openConversationWithBundle(activity, hid, b);
					}
				});

			}
		});
	}
}
