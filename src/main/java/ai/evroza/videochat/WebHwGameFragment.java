package ai.evroza.videochat;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.dalveno.svc.DalvenoUiBindService;
import com.dalveno.webview.jsinterface.InJavaScriptLocalObj;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHwGameFragment extends BaseWebFragment {
	
	private boolean hasLoadedOnce = false;
	private List<String> hwUrls = null;

	@Override
	protected void onViewReady(LayoutInflater inflater, ViewGroup container, final WebView webView) {
		super.onViewReady(inflater, container, webView);
		if (titleBar != null) {
			titleBar.setNavigationIcon(R.drawable.ah1);
			titleBar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishHost();
				}
			});
		}
		webView.addJavascriptInterface(new InJavaScriptLocalObj(getActivity(), this), "local_obj");

		final Bundle ymArgs = getArguments();
		String startUrl = ymArgs == null ? "" : ymArgs.getString("web_url");
		if (TextUtils.isEmpty(startUrl)) {
			finishHost();
			return;
		}

		loadUrl(startUrl);
		createBridge();
		FileLogger.info("syy origin url is " + startUrl);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimeType,
										long contentLength) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					String host = uri.getHost();
					if (host != null) {
						// Hand the download over to a browser, preferring Chrome
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setPackage("com.android.chrome");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							FileLogger.info("SYY- Chrome browser presumably not installed, choose the first browser.");
							intent.setPackage(null);
							PackageManager packageManager = getContext().getPackageManager();
							List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
							FileLogger.info("SYY- Browsers ,the list is = " + resolveInfoList);
							if ( resolveInfoList.size() > 0 ) {
								ResolveInfo resolveInfo = resolveInfoList.get(0);
								ActivityInfo activityInfo = resolveInfo.activityInfo;
								ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
								FileLogger.info("SYY ComponentName = " + name);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent(name);
								startActivity(intent);
							} else {
								intent.setPackage(null);
								startActivity(intent);
							}
						}
					} else {
						onReceivedError(-2, "Not allow download file.", url);
					}
				}
			}
		});
	}

	@Override
	protected void onPageFinishedHook(final WebView webView, final String url) {
		super.onPageFinishedHook(webView, url);
		FileLogger.info("SYY-onWebPageFinished, url = " + url);

		if (!hasLoadedOnce) {
			hasLoadedOnce = true;
			if (PermissionChecker3.requestReadPhoneState(this, 32768)) {
				return;
			}
		}

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(url) && null != hwUrls && hwUrls.size() != 0) {
					// Compare the page address without its query string
					String[] strings = TextUtils.split(url, "\\?");
					if (strings.length == 0) {
						return;
					}

					final String finalUrl = strings[0];
					FileLogger.info("SYY UC hw urls are : " + hwUrls + " // final Url domain is : " + finalUrl);
					if (!TextUtils.isEmpty(finalUrl) && hwUrls.contains(finalUrl)) {
						final String phoneNumber = initConfig();
						if (!TextUtils.isEmpty(phoneNumber)) {
							webView.post(new Runnable() {
								@Override
								public void run() {
									FileLogger.info("SYY- send  curUserPhoneNumber = " + phoneNumber);
									WebView webView =  getWebView();
									if (webView != null) {
										String currentUrl = webView.getUrl();
										if (TextUtils.isEmpty(currentUrl)) {
											return;
										}
										String[] currentParts = TextUtils.split(currentUrl, "\\?");
										if (currentParts.length == 0 || !finalUrl.equals(currentParts[0]) || !hwUrls.contains(currentParts[0])) {
											return;
										}
										reportEvent("huaweiAdPassPhoneNumber");
										webView.loadUrl("javascript:if(window.getMobileNumber){window.getMobileNumber(" + JSONObject.quote(phoneNumber) + ");}");
									}
								}
							});
						}
					}
				}
			}
		});
	}

	private String initConfig() {
		UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
		if (null == uiBind) {
			return "";
		}
		String userPhoneNumber = "";
		try {
			userPhoneNumber = uiBind.getToken();
			if (TextUtils.isEmpty(userPhoneNumber)) {
				userPhoneNumber = uiBind.getAccount();
			}

			if (TextUtils.isEmpty(userPhoneNumber)) {
				return "";
			}
		} catch (RemoteException e) {
			return "";
		}

		return userPhoneNumber;
	}

	public static void reportEvent(final String typeName) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
				if (null == uiBind) {
					return;
				}

				final Map<String, String> reportInfo = new HashMap<>();
				reportInfo.put("eventType", typeName);
				try {
					long elapsedSeconds = uiBind.getElapsedTime();
					if (elapsedSeconds != -1L) {
						reportInfo.put("eventTime", String.valueOf(elapsedSeconds));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(reportInfo.toString());
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected String getStartUrl() {
		return "webHWGame";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			KeyboardUtils.hideKeyboard(getWebView());
		} catch (Exception ignored) {
		}
	}

	private void createBridge() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				UiBind uiBind = DalvenoUiBindService.getUiBind(AppContext.get());
				if (null == uiBind) {
					return;
				}

				try {
					hwUrls = uiBind.getNames();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				FileLogger.info("syy hw urls = " + hwUrls);
			}
		});
	}
}
