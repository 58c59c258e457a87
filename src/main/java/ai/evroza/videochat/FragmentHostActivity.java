package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.svc.DalvenoUiBindService;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.util.HashMap;

public class FragmentHostActivity extends AppActivity {

	BaseWebFragment currentFragment;
	private boolean pausedFlag = false;

	final static HashMap<String, Class<?>> fragmentClassCache = new HashMap<String, Class<?>>();

	private YCTitleBar titleBar;

	public static boolean debugMode = false;

	public static boolean startFragmentActivity(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args) {
		Intent intent = buildFragmentIntent(context, fragmentHostCls, fragmentCls, title, args);
		if (intent == null) {
			FileLogger.info("Prepare intent failed. by " + context);
			return false;
		}
		try {
			FileLogger.info("start activity: " + intent + " by " + context);
			context.startActivity(intent);
			if (context instanceof Activity) {
				PageAnimation.pageStart((Activity) context);
			}
			return true;
		} catch (Throwable e) {
			FileLogger.errorWithThrowable("failed to present activity with " + fragmentCls, e);
			return false;
		}
	}

	public static boolean launch(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args) {
		return startFragmentActivity(context, fragmentHostCls, fragmentCls, title, args);
	}

	public static boolean start(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args) {
		return startFragmentActivity(context, fragmentHostCls, fragmentCls, title, args);
	}

	public static boolean presentFragment(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args) {
		return startFragmentActivity(context, fragmentHostCls, fragmentCls, title, args);
	}

	public static boolean openWebPage(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args) {
		return startFragmentActivity(context, fragmentHostCls, fragmentCls, title, args);
	}

	/**
	 * Like startFragmentActivity, with the given Intent flags added to the page's intent.
	 */
	public static boolean openWebPageWithMode(Context context, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args, int intentFlags) {
		Intent intent = buildFragmentIntent(context, fragmentHostCls, fragmentCls, title, args);
		if (intent == null) {
			FileLogger.info("Prepare intent failed. by " + context);
			return false;
		}
		intent.addFlags(intentFlags);
		try {
			context.startActivity(intent);
			if (context instanceof Activity) {
				PageAnimation.pageStart((Activity) context);
			}
			return true;
		} catch (Throwable e) {
			FileLogger.errorWithThrowable("failed to present activity with " + fragmentCls, e);
			return false;
		}
	}

	public static boolean startFragmentActivityForResult(Activity activity, Class<?> fragmentHostCls, Class<?> fragmentCls, String title, Bundle args, int requestCode) {
		Intent intent = buildFragmentIntent(activity, fragmentHostCls, fragmentCls, title, args);
		if (intent == null) {
			FileLogger.info("Prepare intent failed. by " + activity);
			return false;
		}
		try {
			FileLogger.info("start activity: " + intent + " by " + activity);
			activity.startActivityForResult(intent, requestCode);
			if (activity instanceof Activity) {
				PageAnimation.pageStart(activity);
			}
			return true;
		} catch (Throwable e) {
			FileLogger.errorWithThrowable("failed to present activity with " + fragmentCls, e);
			return false;
		}
	}

	private static Intent buildFragmentIntent(Context context, Class<?> fragmentHost, Class<?> fragmentCls, String title, Bundle args) {
		FileLogger.info("Present cls : " + fragmentCls);

		if (context == null) {
			FileLogger.info("Invalid context : " + context);
			return null;
		}
		if (fragmentCls == null || !Fragment.class.isAssignableFrom(fragmentCls)) {
			FileLogger.info("bad fragment supplied: " + fragmentCls);
			return null;
		}

		ThreadUtils.ensureUiThread();

		Intent i = new Intent(context, fragmentHost);
		i.setPackage(context.getPackageName());
		i.putExtra("fragment_name", fragmentCls.getName());

		i.putExtra("fragment_title", title);

		if (args != null) {
			i.putExtra("fragment_args", args);
		}
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Remember the class so onCreate can resolve it without a class loader lookup
		fragmentClassCache.put(fragmentCls.getName(), fragmentCls);

		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		LocaleHelper.wrapContext(this);

		Intent i = getIntent();
		if (i == null) {
			finish();
			return;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		String fragmentName = i.getStringExtra("fragment_name");

		Class<?> fragmentCls = fragmentClassCache.get(fragmentName);
		if (fragmentCls == null) {
			fragmentCls = ClassLoaderUtil.loadClass(getClassLoader(), fragmentName);
			fragmentClassCache.put(fragmentName, fragmentCls);
		}

		if (fragmentCls == null) {
			FileLogger.info("Error: fragment not found - " + fragmentName);
			finish();
			return;
		}

		Object fragment;
		try {
			fragment = fragmentCls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			fragment = null;
		}

		if (fragment == null || !(fragment instanceof BaseWebFragment)) {
			FileLogger.info("Error: " + fragmentName + " is not a fragment");
			finish();
			return;
		}

		setContentView(R.layout.al);
		titleBar = (YCTitleBar) findViewById(R.id.an2);
		titleBar.setTitle(i.getStringExtra("fragment_title"));
		Bundle extras = i.getExtras();
		if (extras != null && extras.containsKey("fragment_args")) {
			Parcelable parcelable = extras.getParcelable("fragment_args");
			if (parcelable instanceof Bundle) {
				((Fragment) fragment).setArguments((Bundle) parcelable);
			}
		}

		BaseWebFragment baseFragment = (BaseWebFragment)fragment;
		baseFragment.bindHost(this, titleBar);
		showFragment(R.id.avg, baseFragment);

		new PriorityThread() {
			@Override
			public void runBody() {
				try {
					UiBind uiBind = DalvenoUiBindService.getUiBind(FragmentHostActivity.this.getApplicationContext());
					if (null != uiBind) {
						UrlWhitelist.parse(uiBind.getSignature());
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	public void setContentView(int layoutResID) {
		View contentContainer = findViewById(android.R.id.content);
		if (contentContainer == null) {
			return;
		}
		ViewUtils2.setVisibility(contentContainer, View.VISIBLE);
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		ViewUtils2.setVisibility(findViewById(android.R.id.content), View.VISIBLE);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewUtils2.setVisibility(findViewById(android.R.id.content), View.VISIBLE);
		super.setContentView(view, params);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		try {
			super.attachBaseContext(LocaleHelper.wrapContext(newBase));
		} catch (Throwable t) {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.wrapContext(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, DalvenoUiService.class);
		intent.setAction("yc.actions.USER_SESSION_TRACKER_START");
		intent.putExtra("name", getSessionName());
		if (!ServiceStarter.startServiceSafely(this, intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			FileLogger.info("[startService] failed, try JobIntentService");
			intent = new Intent(this, DalvenoUiJobIntentService.class);
			intent.setAction("yc.actions.USER_SESSION_TRACKER_START");
			intent.putExtra("name", getSessionName());
			DalvenoUiJobIntentService.enqueueWork(this, intent);
		}
	}

	protected String getSessionName() {
		if (currentFragment != null) {
			return currentFragment.getStartUrl();
		}
		return "webview";
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pausedFlag) {
			try {
				Context context = AppContext.get();
				Intent intent = new Intent(context, DalvenoUiService.class);
				intent.setAction("dalveno.actions.WEBVIEW_ONRESUME");
				if (!ServiceStarter.startServiceSafely(context, intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					FileLogger.info("[startService] failed, try JobIntentService");
					intent = new Intent(context, DalvenoUiJobIntentService.class);
					intent.setAction("dalveno.actions.WEBVIEW_ONRESUME");
					DalvenoUiJobIntentService.enqueueWork(context, intent);
				}
			} catch (Exception e) {
				FileLogger.infoWithThrowable("failed to mark ui service start", e);
			}
			pausedFlag = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausedFlag = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent(this, DalvenoUiService.class);
		intent.setAction("yc.actions.USER_SESSION_TRACKER_STOP");
		intent.putExtra("name", getSessionName());
		if (!ServiceStarter.startServiceSafely(this, intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			FileLogger.info("[startService] failed, try JobIntentService");
			intent = new Intent(this, DalvenoUiJobIntentService.class);
			intent.setAction("yc.actions.USER_SESSION_TRACKER_STOP");
			intent.putExtra("name", getSessionName());
			DalvenoUiJobIntentService.enqueueWork(this, intent);
		}
	}

	private void showFragment(int containerId, Fragment fragment) {
		if (fragment instanceof BaseWebFragment) {
			currentFragment = (BaseWebFragment) fragment;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(containerId, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null && currentFragment.isExternalHost()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (currentFragment != null) {
			currentFragment.handleIntent(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		if (currentFragment != null) {
			currentFragment.handleRequest(intent, requestCode, options);
		}

		boolean cond = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
		if (cond) {
			super.startActivityForResult(intent, requestCode, options);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentFragment != null) {
			currentFragment.handlePluginResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
		PageAnimation.pageFinish(this);
	}
}
