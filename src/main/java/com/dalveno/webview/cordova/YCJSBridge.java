package com.dalveno.webview.cordova;

import ai.evroza.videochat.R;
import ai.evroza.videochat.BaseWebFragment;
import ai.evroza.videochat.BridgePlugin;
import ai.evroza.videochat.CallbackContext;
import ai.evroza.videochat.FacebookShare;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.HostWhitelist;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.LoadingDialog;
import ai.evroza.videochat.OnValueChangedListener;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.ReportHelper;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.TransferBridge;
import ai.evroza.videochat.UiBind;
import ai.evroza.videochat.WeChatShare;
import ai.evroza.videochat.WhatsAppShare;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.FileApi;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dalveno.svc.DalvenoUiBindService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bridge plugin between Javascript calls and native calls.
 * 
 */
public class YCJSBridge extends BridgePlugin {

	private static final String ACTION_HIDE_MENU = "hideMenu";
	private static final String ACTION_HIDE_NAV = "hideNav";
	private static final String ACTION_RELOAD = "reload";
	private static final String ACTION_SHARE_TO_OTHERS = "shareToOthers";
	private static final String ACTION_SHARE_TO_CUSTOM = "shareToCustom";
	private static final String ACTION_SHARE_TO_EVBENEX = "shareToEvbeNex";
	private static final String ACTION_GET_PLATFORM = "getPlatform";
	private static final String ACTION_GET_VERSION_CODE = "getVersionCode";
	private static final String ACTION_ON_FOLLOW = "isFollow";
	private static final String ACTION_FOLLOW = "follow";
	private static final String ACTION_OPEN_EVBENEX_UI = "openEvbeNexUI";
	private static final String ACTION_GET_COOKIE = "getCookie";
	private static final String ACTION_CHECK_COOKIE = "checkCookie";
	private static final String ACTION_FRIEND_CNT = "getFriendCnt";
	private static final String ACTION_GET_PAY_RESULT = "getPaymentResult";
	private static final String ACTION_GET_USER_NAME = "getUserName";
	private static final String ACTION_GET_GENDER = "getGender";
	private static final String ACTION_GET_AVATAR = "getAvatar";
	private static final String ACTION_GET_NICKNAME = "getNickname";
	private static final String ACTION_REPORT_WEB_EVENT = "reportWebEvent";
	private static final String ACTION_IS_GROUP_MEMBER = "isGroupMember";



	/* Share channels */
	private static final String PARAM_CHANNEL_WECHAT = "WeChat";
	private static final String PARAM_CHANNEL_EVBENEX = "EvbeNex";
	private static final String PARAM_CHANNEL_FACEBOOK = "Facebook";
	private static final String PARAM_CHANNEL_MESSENGER = "Messenger";
	private static final String PARAM_CHANNEL_WHATAPP = "WhatApp";
	private static final String PARAM_CHANNEL_SMS = "SMS";

	private static final int ACTION_PARAM_0_SHARE_PLATFORM = 1;
	private static final int ACTION_PARAM_0_TITLE = 2;
	private static final int ACTION_PARAM_0_SUBTITLE = 3;
	private static final int ACTION_PARAM_0_LINK = 4;
	private static final int ACTION_PARAM_0_THUMBNAIL = 5;

	public static final int ACTION_PARAM_1_TITLE = 1;
	public static final int ACTION_PARAM_1_HTML = 2;
	public static final int ACTION_PARAM_1_LINK = 3;
	public static final int ACTION_PARAM_1_THUMB = 4;

	private BaseWebFragment webHost;
	public YCJSBridge() {
	}

	@Override
	protected void release() {
		super.release();
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		FileLogger.info("execute : action : " + action + " ,args : " + args + " ,callback context : " + callbackContext);
		final boolean[] result = {false};
		
		final WebView webView = webHost == null ? null : webHost.getWebView();
		if (webView != null) {
			if (ThreadUtils.isUiThread()){
				result[0] = executeAction(action, args, callbackContext);
			} else {
				final CountDownLatch latch = new CountDownLatch(1);
				webView.post(new Runnable() {
					public void run() {
						try {
							result[0] = executeAction(action, args, callbackContext);
						} catch (JSONException e) {
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (Throwable e) {
				}
			}
		}
		return result[0];
	}


	private boolean executeAction(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String targetUrl = webView == null ? "" : webView.getUrl();
		if (!HostWhitelist.isAllowed(targetUrl)) {
			FileLogger.info("Not allow execute js. Url : " + targetUrl);
			callbackContext.error("Host not allow execute.");
			return false;
		}
		if (ACTION_GET_VERSION_CODE.equals(action)) {
			callbackContext.success(HostWhitelist.getVersion());
			return true;
		}
		if (ACTION_GET_PLATFORM.equals(action)) {
			callbackContext.success("Android");
			return true;
		}

		if (ACTION_SHARE_TO_OTHERS.equals(action)) {
			String sharePlatform = args.getString(ACTION_PARAM_0_SHARE_PLATFORM);
			String title = args.getString(ACTION_PARAM_0_TITLE);
			String contentsInfo = args.getString(ACTION_PARAM_0_SUBTITLE);
			String link = args.getString(ACTION_PARAM_0_LINK);
			String imgUrl = args.getString(ACTION_PARAM_0_THUMBNAIL);
			if (TextUtils.isEmpty(sharePlatform) || TextUtils.isEmpty(link) || TextUtils.isEmpty(imgUrl)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			}
			if (TextUtils.isEmpty(title)) {
				title = link;
			}
			webHost.showShareDialog(sharePlatform, title, contentsInfo, link, imgUrl, true);
			callbackContext.success();
			return true;
		}

		if (ACTION_SHARE_TO_EVBENEX.equals(action)) {
			String shareType = args.getString(ACTION_PARAM_1_TITLE);
			String title = args.getString(ACTION_PARAM_1_HTML);
			String subTitle = args.getString(ACTION_PARAM_1_LINK);
			String thumb = args.getString(ACTION_PARAM_1_THUMB);
			if (TextUtils.isEmpty(shareType) || TextUtils.isEmpty(thumb)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			}
			if (TextUtils.isEmpty(title)) {
				title = thumb;
			}
			webHost.shareRichUrl(shareType, title, subTitle, thumb, new OnValueChangedListener() {
				@Override
				public void onChanged(final boolean success) {
					if (success) {
						callbackContext.success();
					} else {
						callbackContext.error("Cancelled");
					}
				}
			}, true);
			return true;
		}

		// Share to the channel given by the page
		if (ACTION_SHARE_TO_CUSTOM.equals(action)){
			String channelType = args.getString(ACTION_PARAM_0_SHARE_PLATFORM);
			String title = args.optString(ACTION_PARAM_0_TITLE);
			String contentsInfo = args.optString(ACTION_PARAM_0_SUBTITLE);
			String thumb = args.optString(4);
			String link = args.optString(5);
			String url = args.getString(6);

			if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link) || TextUtils.isEmpty(url)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			}

			if (TextUtils.isEmpty(contentsInfo)) {
				contentsInfo = link;
			}

			boolean share = shareToChannel(channelType, title, contentsInfo, thumb, link, url);
			if (share) {
				callbackContext.success();
				return true;
			} else {
				callbackContext.error("Share failed!");
				return true;
			}
		}

		// Hide or show the navigation bar
		if (ACTION_HIDE_NAV.equals(action)){
			if (ThreadUtils.isUiThread()){
				try {
					boolean isHide = args.getBoolean(ACTION_PARAM_1_TITLE);
					webHost.showNavBar(!isHide);
					callbackContext.success();
					return true;
				} catch (JSONException e) {
					callbackContext.error("IllegalArgumentException");
					return true;
				}
			}else{
				final CountDownLatch latch = new CountDownLatch(1);
				webHost.getHostActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							boolean isHide = args.getBoolean(ACTION_PARAM_1_TITLE);
							webHost.showNavBar(!isHide);
							callbackContext.success();
						} catch (JSONException e) {
							callbackContext.error("IllegalArgumentException");
						}
						latch.countDown();
					}
				});
				try {
					latch.wait();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				return true;
			}
		}

		if (ACTION_RELOAD.equals(action)){
			callbackContext.success();
			return true;
		}

		// Hide or show the menu
		if (ACTION_HIDE_MENU.equals(action)){
			if (ThreadUtils.isUiThread()){
				try {
					boolean isHide = args.getBoolean(ACTION_PARAM_1_TITLE);
					webHost.showShareMenu(!isHide);
					callbackContext.success();
					return true;
				} catch (JSONException e) {
					callbackContext.error("IllegalArgumentException");
					return true;
				}
			}else{
				final CountDownLatch latch = new CountDownLatch(1);
				webHost.getHostActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							boolean isHide = args.getBoolean(ACTION_PARAM_1_TITLE);
							webHost.showShareMenu(!isHide);
							callbackContext.success();
						} catch (JSONException e) {
							callbackContext.error("IllegalArgumentException");
						}
						latch.countDown();
					}
				});
				try {
					latch.wait();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				return true;
			}
		}

		if (ACTION_ON_FOLLOW.equals(action)){
			new Thread(){
				@Override
				public void run(){
					boolean enable = false;
					try {
						String uiBindUri = PhoneNumberHelper.formatHid(args.getString(ACTION_PARAM_1_TITLE));
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if(uiBind!=null) {
							enable = uiBind.isEnabled(uiBindUri);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(enable){
						callbackContext.success();
						ReportHelper.reportEvent(webHost.hostActivity, 2, "yc_webview", "wv_ui_actions", "subscription_followed", null, null, null);
					} else {
						callbackContext.error("non-follow");
						ReportHelper.reportEvent(webHost.hostActivity, 2, "yc_webview", "wv_ui_actions", "subscription_non_follow", null, null, null);

                    }
				}
			}.start();

			return true;
		}

		if (ACTION_FOLLOW.equals(action)){
			new Thread(){
				@Override
				public void run(){
					ReportHelper.reportEvent(webHost.hostActivity, 2, "yc_webview", "wv_ui_actions", "subscription_start_follow", null, null, null);
					int r;
					try {
						String uiBindUri = PhoneNumberHelper.formatHid(args.getString(ACTION_PARAM_1_TITLE));
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if(uiBind!=null)
							r = uiBind.getLevel(uiBindUri);
						else
							r = 0;
					} catch (Exception e) {
						e.printStackTrace();
						r = 5;
					}
                    if(r==1){
						callbackContext.success(r);
						ReportHelper.reportEvent(webHost.hostActivity, 2, "yc_webview", "wv_ui_actions",
								"subscription_follow_success", null, null, null);
					} else {
						callbackContext.error(r);
						ReportHelper.reportEvent(webHost.hostActivity, 2, "yc_webview", "wv_ui_actions",
								"subscription_follow_failed"+r, null, null, null);

                    }
				}
			}.start();

			return true;
		}

		if (ACTION_OPEN_EVBENEX_UI.equals(action)) {
			final String uri = args.getString(ACTION_PARAM_1_TITLE);
			if (TextUtils.isEmpty(uri) || uri.indexOf("evbenex://ui") != 0) {
				callbackContext.error("IllegalArgumentException");
				return true;
			} else {
				new Thread() {
					@Override
					public void run() {
						UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
						if (uiBind == null) {
							return;
						}
						int resultCode=0;
						try {
							if(uri.contains("evbenex://ui/submitTransfer")){
								uiBind.registerCallback(new TransferBridge.ResponseCallback() {
									@Override
									public void onResponse(int resultCode){
										FileLogger.info("callBack response code = "+resultCode);
										if(resultCode == 200) {
											callbackContext.success(resultCode);
										}
										else {
											callbackContext.error(resultCode);
										}
									}
								});
							}
							resultCode = uiBind.getPriority(uri);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						FileLogger.info("response code = "+resultCode);
						if (resultCode == -1) {
							callbackContext.error("IllegalArgumentException");
						} else if(resultCode == 0 && !uri.contains("evbenex://ui/submitTransfer")) {
							callbackContext.success();
						}
					}
				}.start();
				return true;
			}
		}
		//get cookie
		if (ACTION_GET_COOKIE.equals(action)) {
			final String cookieKey  = args.getString(ACTION_PARAM_1_TITLE);
			if (TextUtils.isEmpty(cookieKey)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			} else {
				new Thread() {
					@Override
					public void run() {
						boolean success = false;
						try {
							UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
							if (uiBind != null) {
								String cookieR = uiBind.lookupValue(cookieKey);
								callbackContext.success(cookieR);
								success = true;
							}
						} catch (Exception e) {
						}
						if (!success) {
							callbackContext.error("Get cookie failed.");
						}
					}
				}.start();
			}
			return true;
		}
		//check cookie
		if (ACTION_CHECK_COOKIE.equals(action)) {
			final String cookieKey  = args.getString(ACTION_PARAM_1_TITLE);
			if (TextUtils.isEmpty(cookieKey)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			} else {
				new Thread() {
					@Override
					public void run() {
						boolean success = false;
						try {
							UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
							if (uiBind != null) {
								boolean cookieR = uiBind.isBlocked(cookieKey);
								if(cookieR){
									callbackContext.success(1);
								}
								else{
									callbackContext.success(0);
								}
								success = true;
							}
						} catch (Exception e) {
						}
						if (!success) {
							callbackContext.error("check cookie failed.");
						}
					}
				}.start();
			}
			return true;
		}
		//get user name
		if (ACTION_GET_USER_NAME.equals(action) || ACTION_GET_NICKNAME.equals(action)) {
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					boolean success = false;

					try {
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if (uiBind != null) {
							String cookieR = uiBind.getLocale();
							callbackContext.success(cookieR);
							success = true;
						}
					} catch (Exception e) {
					}

					if (!success) {
						callbackContext.error("Get User name failed.");
					}
				}
			});
			return true;
		}
		//get gender
		if (ACTION_GET_GENDER.equals(action)){
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					boolean success = false;

					try {
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if (uiBind != null) {
							String cookieR = uiBind.getAddress();
							callbackContext.success(cookieR);
							success = true;
						}
					} catch (Exception e) {
					}

					if (!success) {
						callbackContext.error("Get User name failed.");
					}
				}
			});
			return true;
		}
		//get user avatar
		if (ACTION_GET_AVATAR.equals(action)){
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					boolean success = false;

					try {
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if (uiBind != null) {
							String cookieR = uiBind.getRegion();
							callbackContext.success(cookieR);
							success = true;
						}
					} catch (Exception e) {
					}

					if (!success) {
						callbackContext.error("Get User name failed.");
					}
				}
			});
			return true;
		}
		//get friend count
		if (ACTION_FRIEND_CNT.equals(action)) {
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
				boolean success = false;

					try {
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if (uiBind != null) {
							int cookieR = uiBind.getStatus();
							callbackContext.success(cookieR);
							success = true;
						}
					} catch (Exception e) {
					}

					if (!success) {
						callbackContext.error("Get friend Cnt failed.");
					}
				}
			});
			return true;
		}
		//get payment result
		if (ACTION_GET_PAY_RESULT.equals(action)) {
			final String orderId  = args.getString(ACTION_PARAM_1_TITLE);
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					boolean success = false;
					try {
						UiBind uiBind = DalvenoUiBindService.getUiBind(webHost.hostActivity);
						if (uiBind != null) {
							int payR = uiBind.getCount(orderId);
							if(payR != -1){
								callbackContext.success(payR);
							}
							success = true;
						}
					} catch (Exception e) {
					}

					if (!success) {
						callbackContext.error("Get pay result failed.");
					}
				}
			});
			return true;
		}


		if (ACTION_REPORT_WEB_EVENT.equals(action)) {
			final String eventCode = args.getString(ACTION_PARAM_1_TITLE);
			final String mode = args.getString(ACTION_PARAM_1_HTML);
			if (TextUtils.isEmpty(eventCode) || TextUtils.isEmpty(mode)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			} else {
				new Thread() {
					@Override
					public void run() {
						UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
						if (uiBind == null) {
							return;
						}
						boolean goodToGo = false;
						try {
							goodToGo = uiBind.isAllowed(eventCode, mode);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (goodToGo) {
							callbackContext.success();
						} else {
							callbackContext.error("IllegalArgumentException");
						}
					}
				}.start();
				return true;
			}
		}

		if (ACTION_IS_GROUP_MEMBER.equals(action)) {
			final String groupId = args.getString(ACTION_PARAM_1_TITLE);
			if (TextUtils.isEmpty(groupId)) {
				callbackContext.error("IllegalArgumentException");
				return true;
			} else {
				new Thread() {
					@Override
					public void run() {
						UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
						if (uiBind == null) {
							return;
						}
						boolean goodToGo = false;
						try {
							goodToGo = uiBind.isSelected(groupId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (goodToGo) {
							callbackContext.success();
						} else {
							callbackContext.error("false");
						}
					}
				}.start();
				return true;
			}
		}

		callbackContext.error("Not action found!");
		return false;
	}

	private boolean shareToChannel(String shareChannelType, String title, String contentInfo,
								   String thumb, String link, String url){

		boolean result = false;
		if (webHost == null
				|| webHost.hostActivity == null
				|| webHost.hostActivity.isFinishing()){
			return result;
		}
		if (PARAM_CHANNEL_MESSENGER.equals(shareChannelType)){

			if(!PackageHelper.isPackageInstalled(webHost.hostActivity, "com.facebook.orca")){
				return false;
			}
			showShareDialog(thumb, title, contentInfo, link);

			result = true;
		} else if (PARAM_CHANNEL_FACEBOOK.equals(shareChannelType)) {
			FacebookShare fbShare= new FacebookShare(webHost.hostActivity,
					webHost.hostActivity.findViewById(android.R.id.content), 1);
			fbShare.setExtraInfo(thumb);
			fbShare.setText(title, contentInfo);
			fbShare.setUrl(link);
			fbShare.share();

			result = true;
		} else if (PARAM_CHANNEL_WHATAPP.equals(shareChannelType)) {
			if(!PackageHelper.isPackageInstalled(webHost.hostActivity, "com.whatsapp")){
				return false;
			}
			WhatsAppShare whatAppShare = new WhatsAppShare(webHost.hostActivity,
					webHost.hostActivity.findViewById(android.R.id.content));
			whatAppShare.setText(url, null);
			whatAppShare.share();
			result = true;
		} else if (PARAM_CHANNEL_WECHAT.equals(shareChannelType)) {
			IWXAPI weChatApi = WXAPIFactory.createWXAPI(webHost.hostActivity, "YOUR_WECHAT_APP_ID", true);
			boolean isWeChatEnable = weChatApi.isAvailable();
			if (!isWeChatEnable){
				return false;
			}
			shareWithThumbnail(thumb, title, contentInfo, link);
			result = true;
		} else if (PARAM_CHANNEL_EVBENEX.equals(shareChannelType)){
			webHost.shareRichUrl(title, contentInfo, thumb, link, null, true);
			result = true;
		} else if (PARAM_CHANNEL_SMS.equals(shareChannelType)){
			return false;
		}
		return result;
	}

	private void showShareDialog(String url, String title, String body, String defMsg) {
		if (webHost == null
				|| webHost.hostActivity == null
				|| webHost.hostActivity.isFinishing()) {
			return;
		}

		final FacebookShare fbShare = new FacebookShare(webHost.hostActivity,
				webHost.hostActivity.findViewById(android.R.id.content), 2);
		fbShare.setExtraInfo(url);
		fbShare.setText(title, body);// text
		fbShare.setUrl(defMsg);// url
		fbShare.share();
	}

    private void shareWithThumbnail(final String image, final String title, final String body, final String url) {
	    if (webHost == null
                || webHost.hostActivity == null
                || webHost.hostActivity.isFinishing()) {
            return;
        }

        final ProgressDialog dialog = new LoadingDialog(webHost.hostActivity);
        dialog.setMessage(webHost.hostActivity.getString(R.string.progress_message));
        dialog.setCancelable(false);
        dialog.show();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
				Bitmap thumb = null;
            	if (!TextUtils.isEmpty(image)) {
					byte[] data = FileApi.downloadBytes(image);
					if (data != null && data.length > 0) {
						Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						thumb = ImageUtils.cropCenter(bm, true, 100, 100);
					}
				}

				final Bitmap finalThumb = thumb;
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (webHost == null
								|| webHost.hostActivity == null
								|| webHost.hostActivity.isFinishing()) {
							return;
						}

						DialogUtils.dismissDialog(dialog);
						WeChatShare weChatShare = new WeChatShare(webHost.hostActivity,
								webHost.hostActivity.findViewById(android.R.id.content),
								1);
						weChatShare.setText(title, body);
						weChatShare.setImage(finalThumb, false);
						weChatShare.setUrl(url);
						weChatShare.share();
					}
				});
			}
		});
    }

	@Override
	public Boolean allowsRemoteUrl(String url) {
		return false;
	}

	@Override
	public Boolean allowsLocalUrl(String fileUrl) {
		return true;
	}

	@Override
	public Boolean isPluginEnabled(String pluginName) {
		return true;
	}

	@Override
	public Boolean shouldOverrideUrl(String url) {
		return true;
	}

	public void setWebHost(BaseWebFragment webHost) {
		this.webHost = webHost;
	}
}
