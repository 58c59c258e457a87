/*
 * Hosts a chain of login and account pages in one activity, swapping fragments in a single
 * container by string page key. onCreate finishes any other live instance, records itself in a
 * static weak reference and registers key-to-fragment-class mappings. It then shows either the
 * page named in the intent or a pending page and login entry read from global config on an I/O
 * thread and shown on the main thread. Pages share values through a locked key-to-Serializable map
 * that is written to the saved-state bundle and cleared on destroy. Invite links from an intent
 * extra or the clipboard are queried on a background thread behind a progress dialog, and the
 * result steers which page or snackbar appears.
 */
package com.dalveno.ui.pager;

import ai.evroza.videochat.HostConfig;
import ai.evroza.videochat.PhoneAccountKitManager;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AuthBaseFragment;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.BaseCommonFragment;
import ai.evroza.videochat.BindEmailEnterFragment;
import ai.evroza.videochat.BindEmailStatusFragment;
import ai.evroza.videochat.BindEmailVerifyFragment;
import ai.evroza.videochat.ChangePasswordFragment;
import ai.evroza.videochat.ChangePhoneVerifyPasswordFragment;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.DialogHelper;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.DynamicLinkHelper;
import ai.evroza.videochat.EmailCheckFragment;
import ai.evroza.videochat.FileLogger;
import android.support.v4.app.FragmentTransaction;
import ai.evroza.videochat.GetBackAppealFragment;
import ai.evroza.videochat.GetBackEmailFragment;
import ai.evroza.videochat.GetBackPhoneFragment;
import ai.evroza.videochat.GroupInviteApi;
import ai.evroza.videochat.HttpPolicy;
import ai.evroza.videochat.IdcConfig;
import ai.evroza.videochat.InviteShareHelper;
import ai.evroza.videochat.KeyboardUtils;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.LoginPageKey;
import ai.evroza.videochat.LoginPhoneFragment;
import ai.evroza.videochat.LogUploader;
import ai.evroza.videochat.LrStartFragment;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.PhoneVerifyCodeFragment;
import ai.evroza.videochat.PhoneVerifyFragment;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.R;
import ai.evroza.videochat.RegisterVerifyCodeFragment;
import ai.evroza.videochat.ResetPasswordFragment;
import ai.evroza.videochat.ServiceInteractor;
import ai.evroza.videochat.ServiceProbeCallback;
import ai.evroza.videochat.SetPasswordPager;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.VerifyCodeFragment;
import ai.evroza.videochat.DalvenoServiceConnection;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.AccountRecoverFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoSplashActivity;
import com.facebook.CallbackManager;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/*
1. 创建单例 Activity，创建时检测是否已经存在旧的实例，并销毁上一个
2. 根据 pageKey 显示对应的页面。
3. 提供 pageKey 到对应 "页面" 的默认映射
 */
public class CommonPagerActivity extends BaseCallActivity{
	/**
	 * Filled by registerPages in onCreate and emptied in onDestroy; a key that is not registered
	 * makes createPage return null, so showPageNow does nothing.
	 */
	private PageBuilder pageBuilder = new PageBuilder();
	/**
	 * Shared values between pages; every access locks the map itself because putState is also
	 * called from the I/O thread that onCreate starts.
	 */
	private HashMap<String, Serializable> stateValues = new HashMap<>();
	/**
	 * currentPageKey and currentPage2 are set only by showPageNow after the commit; they feed
	 * getPageName, onBackPressed, isSpecialPage checks and onSaveInstanceState.
	 */
	private String currentPageKey = null;
	private BaseCommonFragment currentPage2 = null;
	private Dialog progressDialog;
	/**
	 * Static and weak, so the latest instance can be reached from anywhere without the field
	 * keeping a destroyed activity alive.
	 */
	static WeakReference<CommonPagerActivity> activityRef;

	public final static int ANIM_TYPE_SLIDE = 1;
	public final static int ANIM_TYPE_FADE = 2;
	public final static int ANIM_TYPE_LR_MAIN = 3;

	private final static String KEY_CURRENT_PAGE = "currentPage";
	private final static String KEY_SAVED_STATE_KEYS = "keys";

	/**
	 * Stays null until the start-page branch in onCreate has run its invite check, then becomes
	 * true; onResume checks the clipboard again only when it is true.
	 */
	private Boolean inviteHandled = null;
	/**
	 * Blocks a second invite query while one is running; cleared in the posted result runnable.
	 */
	private boolean inviteInProgress = false;
	/**
	 * Last invite that the query returned, including an invalid group invite; cleared by
	 * onTipBarClicked.
	 */
	private GroupInviteApi.InviteInfo pendingInvite = null;
	private CallbackManager resultDispatcher = null;
	private boolean oauthPending = false;
	private String oauthToken = null;

	private boolean pendingFlag = false;
	/**
	 * Defaults to true, so isFacebookLogin is false unless the intent sets extra.ignore_ak to
	 * false.
	 */
	public boolean ignoreAk = true;
	public boolean keepAliveFlag = false;
	public int pagerFrom = 0;


	public CommonPagerActivity() {
		super("common_page");
	}

	@Override
	public void setStatusBarColorAndSave(int color) {
		super.setStatusBarColorAndSave(color);
	}

	@Override
	public void setStatusBarColorRes(int colorRes) {
		super.setStatusBarColorRes(colorRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes a different live instance that the static reference still points to, so only
		// one of these activities stays active.
		CommonPagerActivity peek = getActiveInstance();
		if(peek != null && peek != this && !peek.isFinishing()){
			peek.finish();
		}

		PhoneAccountKitManager.getInstance().checkAvailability();
		// Uses a 16-bit window format only when DeviceInfo.needsPixelFormat reports it.
		if (DeviceInfo.needsPixelFormat()) {
			getWindow().setFormat(PixelFormat.RGB_565);
		}

		Intent intent = getIntent();

		// Runs before any page is created, so a pagerTracker stored here is already in the map
		// when the first page reads it.
		handleIntent(intent);

		// When reopened from recents, a background check for saved credentials sends the user to
		// the splash screen and finishes this activity; the page setup below still runs meanwhile.
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY){
			FileLogger.info("launched from history");
			ThreadDispatcher.executeIo(new Runnable() {
				@Override
				public void run() {
					final boolean silentLogin = LoginManager.peekInstance().hasSavedCredential();
					FileLogger.info("silentLogin=" + silentLogin);
					if(silentLogin){
						FileLogger.info("has been logined, start splash activity now");
						Intent intent = new Intent(CommonPagerActivity.this, DalvenoSplashActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		NetworkMonitor.addListener(networkListener);

		if(activityRef != null && activityRef.get() != null && activityRef.get() != CommonPagerActivity.this){
			// 有旧的实例,则销毁旧实例
			activityRef.get().finish();
		}
		// Records this instance after any older one has been told to finish; onDestroy clears it
		// only if it still points here.
		activityRef = new WeakReference<>(CommonPagerActivity.this);

		// The layout must exist before showPageNow replaces fragments into R.id.y.
		setContentView(R.layout.ad);
		setStatusBarColorRes(R.color.gx);

		// Must come before any showPage call, otherwise createPage finds no class for the key.
		registerPages(pageBuilder);

		clearCallListener();

		// A non-empty oauth token extra marks the oauth flow as pending and stores the token for
		// pages to read.
		final String pageToShow = intent.getStringExtra("extra_str_main_pager");
		String oauthToken = intent.getStringExtra("evbenex.extra_oauth_token");
		if (!TextUtils.isEmpty(oauthToken)) {
			setOauthPending(true);
			this.setOauthToken(oauthToken);
		}
		final Bundle extras = intent.hasExtra("extra_arguments")? intent.getBundleExtra("extra_arguments") : null;
		// With an explicit page, the page appears at once; animType -1 matches no switch case, so
		// no custom animation is used.
		if (!TextUtils.isEmpty(pageToShow)) {
			// 直接主页面
			String from = getIntent().getStringExtra("extra_str_from");
			if(!TextUtils.isEmpty(from)){
				putState("from",from);
			}

			showPageOnMainThread(pageToShow, extras, "lr_activity_create", -1);
		}else{
			// With no page in the intent, the page is resolved from global config on an I/O
			// thread.
			ThreadDispatcher.executeIo(new Runnable() {
				@Override
				public void run() {
					String resolvedPageKey = UserDataManager.getGlobalConfig().getPendingPageKey();
					if(TextUtils.isEmpty(resolvedPageKey)){
						resolvedPageKey = LrStartFragment.pagerName();
					}else{
						LoginEntry pendingLoginEntry = UserDataManager.getGlobalConfig().getPendingLoginEntry();
						int pendingRetryCount = UserDataManager.getGlobalConfig().getPendingRetryCount();
						String pendingLoginAction = UserDataManager.getGlobalConfig().getPendingAction();
						// A non-success key needs retries left and a stored action. Example: key X
						// with retry count 0 is invalid and falls back to the start page; the
						// success key only needs a login entry.
						boolean invalidPage = !LoginPageKey.getSuccessKey().equals(resolvedPageKey) && (pendingRetryCount <=0 || pendingLoginAction == null);
						if(pendingLoginEntry == null || invalidPage){
							resolvedPageKey = LrStartFragment.pagerName();
						}else{
							// The retry count is copied into the entry before it is stored as
							// "loginEntry", so the next page sees both together.
							pendingLoginEntry.retryCount = pendingRetryCount;
							putState("loginEntry", pendingLoginEntry);
							if(pendingLoginAction != null){
								putState("action", pendingLoginAction);
							}
						}
					}
					final String resolvedPageKeyFinal = resolvedPageKey;
					// Posts to the main thread and drops the result if the activity is finishing,
					// for example after the history path has started the splash screen.
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if(isFinishing()){
								return;
							}
							showPageOnMainThread(resolvedPageKeyFinal, extras, "lr_activity_create", -1);


							// Invite links are handled only when the start page is the one shown.
							if(!TextUtils.isEmpty(resolvedPageKeyFinal) && resolvedPageKeyFinal.equals(LrStartFragment.pagerName())) {
								Intent intent = CommonPagerActivity.this.getIntent();
								if(intent != null){
									String scheme = intent.getStringExtra("dalveno.extra.scheme_invite");
									if (!TextUtils.isEmpty(scheme)){
										handleSchemeInvite(scheme, intent);
										// Blanks the extra after use so this intent's link is not
										// handled again and onResume's empty-extra check can pass.
										intent.putExtra("dalveno.extra.scheme_invite", "");
									}else{
										String deferredScheme = InviteShareHelper.readInviteFromClipboard();
										if (!TextUtils.isEmpty(deferredScheme)){
											handleSchemeInvite(deferredScheme, intent);
										}
									}
									// Set even when neither the intent nor the clipboard held an
									// invite, which allows onResume to check the clipboard again.
									inviteHandled = true;
								}
							}
						}
					});
					// Clears the pending config after reading it, so a stored page and entry are
					// used for one startup only.
					UserDataManager.getGlobalConfig().setPendingPageKey(null);
					UserDataManager.getGlobalConfig().setPendingLoginEntry(null);
					UserDataManager.getGlobalConfig().setPendingRetryCount(-1);
					UserDataManager.getGlobalConfig().setPendingAction(null);
				}
			});
		}
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				UserDataManager.getGlobalConfig().preload();
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only updates ignoreAk and the tracker; getIntent() still returns the original intent
		// because setIntent is not called.
		handleIntent(intent);
	}

	protected void handleIntent(final Intent intent) {
		if(intent == null){
			return;
		}
		// Acts only when the extra is present; an existing tracker is reused, marked with extra 3
		// and source 2, and stored again.
		if(intent.hasExtra("extra.ignore_ak")){
			ignoreAk = intent.getBooleanExtra("extra.ignore_ak",false);
			AuthBaseFragment.RegisterTracker registerPagerTracker = getState("pagerTracker");
			if(registerPagerTracker == null){
				registerPagerTracker = new AuthBaseFragment.RegisterTracker();
			}
			registerPagerTracker.extra = 3;
			registerPagerTracker.source = 2;
			putState("pagerTracker",registerPagerTracker);
		}
	}

	@Override
	protected String getPageName(){
		// Reports the current fragment's title, or "unknown" before the first page is shown.
		if(currentPage2 != null){
			return currentPage2.getPagerTitle();
		}
		return "unknown";
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		DynamicLinkHelper.saveDynamicLink(this);

		// Checks the clipboard again only after startup invite handling, only when initCallTip
		// finds no usable pending invite, and only when the scheme extra is empty.
		if (inviteHandled != null && inviteHandled && intent != null && !initCallTip() &&
				TextUtils.isEmpty(getIntent().getStringExtra("dalveno.extra.scheme_invite"))){
			String deferredScheme = InviteShareHelper.readInviteFromClipboard();
			handleSchemeInvite(deferredScheme, intent);
		}
	}

	/**
	 * getCurrent and getInstance both return getActiveInstance, which can be null or an instance
	 * that is finishing.
	 */
	public static CommonPagerActivity getCurrent() {
		return getActiveInstance();
	}

	public static CommonPagerActivity getInstance() {
		return getActiveInstance();
	}

	/**
	 * The flow started from Facebook Account Kit, which the intent turns off with extra.ignore_ak.
	 */
	public boolean isFacebookLogin() {
		return !ignoreAk;
	}

	/**
	 * Back to the start page of the login flow.
	 */
	public void restartLogin() {
		// Uses the current key as the from value and the slide animation.
		showPage(LrStartFragment.pagerName(), currentPageKey, ANIM_TYPE_SLIDE);
	}

	/**
	 * Null before any instance is created and after the registered instance is destroyed.
	 */
	public static CommonPagerActivity getActiveInstance(){
		if(activityRef == null){
			return null;
		}
		return activityRef.get();
	}

	/**
	 * 注册页面
	 */
	private void registerPages(PageBuilder pageBuilder) {
		// Each key comes from the page class's static method; addPage2 skips a null or empty key,
		// and a repeated key replaces the earlier class.
		pageBuilder.addPage2(LrStartFragment.pagerName(), LrStartFragment.class);
		pageBuilder.addPage2(LoginPhoneFragment.getTipHeight(), LoginPhoneFragment.class);
		pageBuilder.addPage2(RegisterVerifyCodeFragment.getTipHeight(), RegisterVerifyCodeFragment.class);
		pageBuilder.addPage2(LoginPageKey.getSuccessKey(), LoginPageKey.class);
		pageBuilder.addPage2(AccountRecoverFragment.getTipHeight(), AccountRecoverFragment.class);
		pageBuilder.addPage2(GetBackPhoneFragment.getTipHeight(), GetBackPhoneFragment.class);
		pageBuilder.addPage2(GetBackEmailFragment.getTipHeight(), GetBackEmailFragment.class);
		pageBuilder.addPage2(GetBackAppealFragment.getTipHeight(), GetBackAppealFragment.class);
		pageBuilder.addPage2(ResetPasswordFragment.getTipHeight(), ResetPasswordFragment.class);
		pageBuilder.addPage2(EmailCheckFragment.getTipHeight(), EmailCheckFragment.class);
		pageBuilder.addPage2(PhoneVerifyFragment.getTipHeight(), PhoneVerifyFragment.class);
		pageBuilder.addPage2(BindEmailVerifyFragment.getTipHeight(), BindEmailVerifyFragment.class);
		pageBuilder.addPage2(BindEmailEnterFragment.getTipHeight(), BindEmailEnterFragment.class);
		pageBuilder.addPage2(BindEmailStatusFragment.getTipHeight(), BindEmailStatusFragment.class);
		pageBuilder.addPage2(ChangePasswordFragment.getTipHeight(),ChangePasswordFragment.class);
		pageBuilder.addPage2(SetPasswordPager.getTagName(),SetPasswordPager.class);
		pageBuilder.addPage2(ChangePhoneVerifyPasswordFragment.getTipHeight(),ChangePhoneVerifyPasswordFragment.class);
		pageBuilder.addPage2(PhoneVerifyCodeFragment.getTipHeight(), PhoneVerifyCodeFragment.class);
		pageBuilder.addPage2(VerifyCodeFragment.getTipHeight(), VerifyCodeFragment.class);
	}

	private void handleSchemeInvite(final String scheme, Intent intent) {
		// Must run on the UI thread, since the flags and dialog fields below are used without
		// locks.
		ThreadUtils.ensureUiThread();

		// Ignores the call while a query is running or when the scheme is empty.
		if (inviteInProgress || TextUtils.isEmpty(scheme)) {
			return;
		}

		final String type = intent.getStringExtra("dalveno.extra.scheme_type");
		// A missing type or the scheme type "invite" is handled; any other type returns before
		// the dialog is shown.
		if(!TextUtils.isEmpty(type) && !"invite".equals(type)) {
			return;
		}

		inviteInProgress = true;

		progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.b5a));
		progressDialog.show();

		final long startTime = System.currentTimeMillis();
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				GroupInviteApi.InviteInfo temp = null;
				try {
					// An ApiException leaves temp null, which later shows the failure snackbar.
					temp = GroupInviteApi.queryInvite(scheme);
				} catch (ApiException e) {
					if (DebugFlags.enabled) {
						e.printStackTrace();
					}
				}

				// Keeps the dialog up for at least 2000 ms. Example: a 600 ms query posts the
				// result after 1400 ms, while a 2500 ms query posts it at once.
				int deltaTime = (int) (System.currentTimeMillis() - startTime);
				if (deltaTime <= 2000) {
					deltaTime = 2000 - deltaTime;
				} else {
					deltaTime = 0;
				}

				final GroupInviteApi.InviteInfo finalTemp = temp;
				ThreadDispatcher.postToMainDelayed(new Runnable() {
					@Override
					public void run() {
						// Cleared before the finishing check, so the flag is reset even when the
						// result is dropped.
						inviteInProgress = false;
						if (isFinishing()) {
							return;
						}

						DialogUtils.dismissDialog(progressDialog);
						if (finalTemp == null){
							int text = R.string.b4w;
							SnackbarUtils.showSnackbar(getWindow().getDecorView(), text, -1);
						} else {
							// Valid group or group-call invites open the start page with from
							// "lr_group_invite", and friend invites open it with
							// "lr_friend_invite" whatever their valid flag; other cases show a
							// snackbar.
							pendingInvite = finalTemp;
							if (finalTemp.isGroup() || finalTemp.isGroupCall()) {
								if (finalTemp.valid) {
									showPage(LrStartFragment.pagerName(), "lr_group_invite", -1);
								} else {
									// 不可用的邀请
									SnackbarUtils.showSnackbar(
											getWindow().getDecorView(),
											R.string.b4u,
											-1);
								}
							} else if (finalTemp.isFriend()) {
								showPage(LrStartFragment.pagerName(), "lr_friend_invite", -1);
							} else {
								// 不知道是什么类型的
								SnackbarUtils.showSnackbar(
										getWindow().getDecorView(),
										R.string.b5_,
										-1);
							}

						}
					}
				}, deltaTime);
			}
		}).start();
	}

	/**
	 * True only for the three bind-email keys; a null key gives false because TextUtils.equals
	 * accepts null.
	 */
	private boolean isSpecialPage (String pageKey) {
		if (TextUtils.equals(pageKey,BindEmailVerifyFragment.getTipHeight())){
			return true;
		}
		if (TextUtils.equals(pageKey,BindEmailEnterFragment.getTipHeight())){
			return true;
		}
		if (TextUtils.equals(pageKey,BindEmailStatusFragment.getTipHeight())){
			return true;
		}
		return false;
	}

	/**
	 * 显示页面
	 * @param pageKey pageKey
	 */
	public void showPage(String pageKey, String from, int animType) {
		// Passes no args, so showPageNow builds an empty bundle holding only from_key.
		showPageOnMainThread(pageKey, null, from, animType);
	}


	/**
	 * 显示页面
	 * @param pageKey pageKey
	 */
	public void showPageOnMainThread(final String pageKey, final Bundle args, final String from, final
	int animType) {
		// On the main thread the page is shown at once; from another thread it is posted, and
		// finishing is checked again because it may change before the post runs.
		if (isFinishing()) {
			return;
		}

		if(Looper.myLooper() == Looper.getMainLooper()){
			showPageNow(pageKey, args, from, animType);
		}else{
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					if(isFinishing()){
						return;
					}
					showPageNow(pageKey, args, from, animType);
				}
			});
		}
	}

	private void showPageNow(String pageKey, Bundle args, String from, int animType){
		// The transaction is begun before the page check; when createPage returns null it is
		// dropped uncommitted and the current page stays.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		BaseCommonFragment fragment = pageBuilder.createPage(pageKey);
		if (fragment == null) {
			return;
		}
		if(args == null){
			args = new Bundle();
		}

		// A from_key already in the caller's args wins over the from parameter.
		if(!args.containsKey("from_key")){
			args.putString("from_key", from);
		}

		if(args != null){
			fragment.setArguments(args);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Any other animType, such as -1, leaves the default transition.
		switch (animType){
			default:
				break;
			case ANIM_TYPE_SLIDE:
				transaction.setCustomAnimations(R.anim.al,R.anim.ao);
				break;
			case ANIM_TYPE_FADE:
				transaction.setCustomAnimations(R.anim.an,R.anim.am);
				break;
			case ANIM_TYPE_LR_MAIN:
				transaction.setCustomAnimations(R.anim.ah,R.anim.ai);
				break;
		}
		// Replaces the container's content without adding to the back stack, so back presses go
		// through onBackPressed and finishPager.
		transaction.replace(R.id.y, fragment);
		// Committing while allowing state loss avoids an exception after onSaveInstanceState, but
		// such a change can be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
		currentPageKey = pageKey;
		currentPage2 = fragment;
	}

	public void applyDefaultStatusBar() {
		if(isFinishing()){
			return;
		}
	}
	public <T extends Serializable> void putState(String key, T value) {
		synchronized (stateValues) {
			stateValues.put(key, value);
		}
	}

	/**
	 * Casts without a check; a value of another type throws ClassCastException where the caller
	 * assigns it, and a missing key gives null.
	 */
	public <T extends Serializable> T getState(String key) {
		synchronized (stateValues) {
			return (T) stateValues.get(key);
		}
	}

	public void removeState(String key) {
		synchronized (stateValues) {
			stateValues.remove(key);
		}
	}

	/**
	 * 清空保存的状态数据
	 */
	public void resetStatusBar() {
		// Clears every shared value, including loginEntry, action, from and pagerTracker.
		synchronized (stateValues) {
			stateValues.clear();
		}
	}

	class PageBuilder {

		private HashMap<String, Class<? extends BaseCommonFragment>> pages = new HashMap<>();

		private PageBuilder() {
		}

		/**
		 * Returns false for an empty key or null class; otherwise replaces any earlier class for
		 * the key.
		 */
		public boolean addPage2(String pageKey, Class<? extends BaseCommonFragment> page) {
			if(TextUtils.isEmpty(pageKey) || page == null){
				return false;
			}else{
				pages.put(pageKey, page);
				return true;
			}
		}

		/**
		 * Uses reflection, so each page class needs an accessible no-argument constructor; any
		 * failure is printed and yields null like an unknown key.
		 */
		public BaseCommonFragment createPage(String pageKey) {
			Class<? extends BaseCommonFragment> page = pages.get(pageKey);
			if(page == null){
				FileLogger.error("Cannot create Page. No page has been added! Call PageBuilder#addPage(pageKey, pageClass) to add pages to the page builder. " + pageKey);
				return null;
			}else{
				try {
					return page.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				return null;
			}

		}

		public void clear(){
			pages.clear();
		}
	}


	private HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();


	/**
	 * True for a pending friend invite, or for any pending invite marked valid; false when none
	 * exists or a non-friend invite is invalid.
	 */
	public boolean initCallTip() {
		if (this.pendingInvite == null) {
			return false;
		}
		if (!this.pendingInvite.isFriend() && this.pendingInvite.valid == false) {
			return false;
		}
		if (this.pendingInvite.isFriend()) {
			return true;
		}
		return true;
	}

	/**
	 * Returns the pending invite, which may be null.
	 */
	public GroupInviteApi.InviteInfo createTipClickListener() {
		return pendingInvite;
	}

	public void onTipBarClicked() {
		this.pendingInvite = null;
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it is still this instance, so a newer instance's
		// registration survives the older one's destroy.
		if(activityRef != null && CommonPagerActivity.this == activityRef.get()){
			activityRef = null;
		}

		// getCurrentFocus can be null; the resulting exception is caught and printed.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		try{
			ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
			KeyboardUtils.hideKeyboard(container);
			container.removeAllViews();
		}catch (Exception e){}

		NetworkMonitor.removeListener(networkListener);
		DialogUtils.dismissDialog(progressDialog);

		// After super.onDestroy the page map, bitmap cache, pending invite and shared values are
		// all cleared.
		super.onDestroy();
		pageBuilder.clear();
		bitmapCache.clear();
		onTipBarClicked();
		synchronized (stateValues){
			stateValues.clear();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is delegated to the current page; if finishPager throws, the error is logged and
		// default back behavior runs.
		if (currentPage2 != null) {
			try {
				currentPage2.finishPager();
			}
			catch(Throwable e)
			{
				FileLogger.errorWithThrowable("error handling back key", e);
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		// Resets the oauth token and pending flag before the task moves to the background.
		clearNotifications();
		return super.moveTaskToBack(nonRoot);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the key as "currentPage", then each shared value under its own key and a "keys"
		// list joined by "|". Example: from and action give "from|action", with the trailing
		// separator removed.
		if(!TextUtils.isEmpty(currentPageKey)){
			//保存当前的pagerkey
			outState.putString(KEY_CURRENT_PAGE, currentPageKey);
		}

		synchronized (stateValues){
			// An empty map returns before the builder is used, so deleteCharAt never runs on an
			// empty builder.
			if(stateValues.isEmpty()){
				return;
			}
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, Serializable> skey : stateValues.entrySet()){
				outState.putSerializable(skey.getKey(), skey.getValue());
				sb.append(skey.getKey()).append("|");
			}
			sb.deleteCharAt(sb.length()-1);
			outState.putString(KEY_SAVED_STATE_KEYS, sb.toString());
		}
	}

	public CallbackManager openCallActivity() {
		// Created lazily once; onActivityResult forwards results only after this has been called.
		if (resultDispatcher == null) {
			resultDispatcher = CallbackManager.Factory.create();
		}
		return resultDispatcher;
	}

	public void setOauthPending(boolean pending) {
		this.oauthPending = pending;
	}

	public boolean scheduleRequestCheck() {
		return this.oauthPending;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	/**
	 * Returns the stored token: null if never set, "" after clearNotifications.
	 */
	public String updateCallTip() {
		return this.oauthToken;
	}

	private void clearNotifications() {
		setOauthToken("");
		setOauthPending(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultDispatcher != null) {
			resultDispatcher.dispatchResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish() {
		// Every finish resets the oauth state, including the one on the history path.
		clearNotifications();

		super.finish();
	}

	@Override
	protected boolean canShowTip() {
		// This and the next two overrides return true only while a bind-email page is current.
		return isSpecialPage(this.currentPageKey) ;
	}

	@Override
	public boolean shouldShowCallTip() {
		return isSpecialPage(this.currentPageKey) ;
	}

	@Override
	protected boolean shouldStopSounds() {
		return isSpecialPage(this.currentPageKey) ;
	}

	/**
	 * upload debug logs
	 */
	void clearCallListener(){
		// Runs only on wifi, on a background thread, and collects regular files from the private
		// debug directory.
		if(NetworkMonitor.isWifi()){
			new PriorityThread(new Runnable() {
				@Override
				public void run() {
					java.io.File dir = AppContext.get().getDir("debug", Context.MODE_PRIVATE);
					String[] names = dir.list();
					if (names == null || names.length == 0) {
						return;
					}

					long dirSize = 0;
					final int maxCount = 64;
					final int maxSzie = 8 * 1024 * 1024;
					LinkedList<java.io.File> fileList = new LinkedList<File>();
					for (String name : names) {
						if (name == null) {
							continue;
						}

						java.io.File file = new java.io.File(dir, name);
						if (file.isFile()) {
							fileList.add(file);
							FileLogger.info("prepare send debug file: " + file);
							dirSize += file.length();
						}
						/* avoid exceed max count and size limit */
						if (dirSize > maxSzie || fileList.size() >= maxCount) {
							break;
						}
					}
					if (!fileList.isEmpty()) {
						LoginEntry entry = UserDataManager.getGlobalConfig().getPendingLoginEntry();
						// The token is authTs and pid modulo 10000 from the pending login entry,
						// for example pid 1234567 gives 4567; with no entry the device id is used.
						String url = HostConfig.getStatUrl("https://upload.example/") + "index.php?pkg=ai.evroza.videochat&tk=" + (entry != null ? (entry.authTs + "_" + entry.pid%10000L) : HttpPolicy.getDeviceId());
						LogUploader uploader = new LogUploader(url, fileList);
						uploader.upload();
					}

				}
			}).start();
		}
	}

	/**
	 * Acts only when connected and no IdcConfig instance exists; it then sends a probe message
	 * through the service binder, and a RemoteException is only printed.
	 */
	public static void logout(){
		if(!NetworkMonitor.isConnected()){
			return;
		}
		IdcConfig idcConfig = IdcConfig.getInstance();
		if(idcConfig != null){
			FileLogger.info("no need to update idc for common pages. current idc: " + idcConfig);
			return;
		}
		DalvenoServiceConnection connection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
              ai.evroza.videochat.ServiceInteractor.getBinder("dalveno.connection"));
		// The probe callback ignores every result it receives.
		ServiceProbeCallback probeCallback = new ServiceProbeCallback.Stub() {
				@Override
				public void reportProbeResult(long tag, int age, int probe, int total, String server) {
				}
			};
		if(connection != null){
		try {
			FileLogger.info("probe for idc now, existing: " + IdcConfig.getInstance());
			connection.sendMessage(System.currentTimeMillis(), 1, probeCallback, -1, "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * On each change to a connected network, logout runs on a new background thread so the binder
	 * call stays off the main thread.
	 */
	private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
		@Override
		public void onNetworkChanged(NetworkInfo NetState) {
			if(NetState != null){
				if (NetState.isConnected()) {
					new PriorityThread(new Runnable() {
						@Override
						public void run() {
							logout();
						}
					}).start();
				}
			}
		}
	};
}
