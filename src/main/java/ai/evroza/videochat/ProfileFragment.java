/*
 * Shows one account's profile page: a header with avatar, name and a masked id, plus a content
 * page chosen by profile type and relationship. openProfile gathers the arguments off the main
 * thread and then presents this fragment. initViews reads those arguments and picks the content
 * page through showContent or loadFragment. loadAvatar then fills the header and the content page
 * from the contact manager, falling back to the network. Content pages call back through
 * setContactChanged, checkFriendAdded and refresh, and the static weak instance lets other code
 * reach the live page.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentTransaction;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoShowIconActivity;

import java.lang.ref.WeakReference;

public class ProfileFragment extends BaseContainerFragment {

    //who is displayed in this view
    private String account;
    private boolean hasRelationship = false;
    /**
     * 1 picks a person page and 2 the ContactProfileFragment page, as openProfile sets it; any
     * other value, including this -1 default, leaves no content page, so initViews closes the
     * page.
     */
    private int profileType = -1;
    private String fancyAddType = "Other";
    private String groupId;
    private String from;
    private int addFriendRequestType;
    private boolean contactChanged;

    private ContactEntry contactEntry;
    private Bitmap avatar;

    private BaseProfileFragment contentFragment;

    /**
     * Weak, so a static handle never keeps a destroyed page alive; getInstance returns null once
     * it is collected or cleared.
     */
    private static WeakReference<ProfileFragment> instance;

    private View rootView;
    private View headerView;
    private ImageView avatarView;
    private TextView nameView;
    private View headerContainer;
    private TextView accountView;

    private FrameLayout fragmentContainer;

    /**
     * Runs loadAvatar's work and applyAvatar's view updates; cancelled in presentDefault and
     * destroyed in onDestroy, so no queued task touches views after the page is gone.
     */
    private TaskRunner taskQueue = new TaskRunner(this);
    /**
     * Stays -1 until the first onResume, which lets onPause skip timing a visit that never
     * resumed.
     */
    private long lastResumeTime = -1;

    public static ProfileFragment getInstance() {
        if (instance != null) {
            return instance.get();
        }
        return null;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, so the newest page wins; onDestroy only clears it if it still
        // points at this page.
        instance = new WeakReference<ProfileFragment>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ou, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    protected void setupTitleBar(final DalvenoContainerActivity container, final AppBarLayout bar,
                                 YCTitleBar titleBar) {
        titleBar.setTitle(R.string.ge);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the page through presentDefault, which also cancels
                // pending avatar work.
                presentDefault();
            }
        });

        setStatusBarColor(container.getResources().getColor(R.color.gx));
    }

    private void initViews(View rootView) {
        headerView = rootView.findViewById(R.id.b0q);
        avatarView = (ImageView) rootView.findViewById(R.id.b0p);
        headerContainer = rootView.findViewById(R.id.b0s);
        nameView = (TextView) rootView.findViewById(R.id.b0r);
        accountView = (TextView) rootView.findViewById(R.id.b0t);

        fragmentContainer = (FrameLayout) rootView.findViewById(R.id.b0o);

        // Without arguments every field keeps its default and account stays null, so the empty
        // check below closes the page.
        Bundle args = getArguments();
        if (args != null) {
            account = args.getString("user.account", "");
            hasRelationship = args.getBoolean("key.prog.has_relationship", false);
            profileType = args.getInt("key.prog.profile_type", -1);
            fancyAddType = args.getString("key.prog.fancy_add_type", "Other");
            // An explicit empty string in the arguments is mapped to "Other" as well, so later
            // comparisons never see an empty value.
            if (TextUtils.isEmpty(fancyAddType)) {
                fancyAddType = "Other";
            }
            groupId = args.getString("group.id", "");
            from = args.getString("extra_from", "");
            addFriendRequestType = args.getInt("add.friend.request.type", 4);
        }

        if (TextUtils.isEmpty(account)) {
            presentDefault();
            return;
        }

        // showContent already stores the page in contentFragment; assigning its result here keeps
        // the same reference.
        if (profileType == 1) {
            contentFragment = showContent(hasRelationship);
            if ("QRCode".equals(fancyAddType)) {
                Analytics.logAlternateEventWithParam(AppContext.get(), "QRcode", "OpenQRcode", "Friends");
            }
        } else if (profileType == 2) {
            contentFragment = loadFragment(R.id.b0o, ContactProfileFragment.class.getName());
            if ("QRCode".equals(fancyAddType)) {
                Analytics.logAlternateEventWithParam(AppContext.get(), "QRcode", "scanQRcode", "Channel");
            }
        }
        // Also reached when loadFragment could not build the page, so the header is never filled
        // without a content page to receive the contact.
        if (contentFragment == null) {
            presentDefault();
            return;
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DalvenoShowIconActivity.class);
                intent.putExtra("extra_string_account", account);
                ProfileFragment.this.startActivity(intent);
                PageAnimation.pageFinishRight(getActivity());
            }
        });

        // Runs only once a content page exists, because applyAvatar and bindContact call into
        // contentFragment without a null check.
        loadAvatar();
    }

    public int getHeaderHeight() {
        // Before layout the header reports height 0, so the fixed dimension stands in; this keeps
        // getTopOffset usable during the first layout.
        if (headerView != null && headerView.getHeight() > 0) {
            return headerView.getHeight();
        } else {
            return AppContext.get().getResources().getDimensionPixelOffset(R.dimen.km);
        }
    }

    //where to show the content part
    public BaseProfileFragment showContent(boolean hasRelationship) {
        BaseProfileFragment contentFragment = null;
        this.hasRelationship = hasRelationship;
        // A known relationship gets ContactDetailFragment; otherwise AddFriendProfileFragment,
        // whose arguments are then replaced with a bundle holding only the request type, so that
        // page does not see the parent's copied arguments.
        if (hasRelationship) {
            contentFragment = loadFragment(R.id.b0o, ContactDetailFragment.class.getName());
        } else {
            contentFragment = loadFragment(R.id.b0o, AddFriendProfileFragment.class.getName());
            Bundle args = new Bundle();
            args.putInt("add.friend.request.type", addFriendRequestType);
            contentFragment.setArguments(args);
        }
        if (contentFragment != null) {
            // Passes whatever contact and avatar are already loaded, which lets checkFriendAdded
            // switch pages without reloading; both may still be null on the first call from
            // initViews.
            contentFragment.showContact(contactEntry, avatar);
        }
        this.contentFragment = contentFragment;
        return this.contentFragment;
    }

    BaseProfileFragment loadFragment(int containerId, String fragmentClass) {
        // Loads the page class by name; a missing class, a failed instantiation or a class that is
        // not a BaseProfileFragment each end in null, which callers treat as "no content page".
        Class<?> clazz = ClassLoaderUtil.loadClass(getActivity().getClassLoader(), fragmentClass);
        if (clazz == null) {
            return null;
        }

        Fragment f = null;
        try {
            f = (Fragment) clazz.newInstance();
            // The child starts with the same argument bundle as this page, so it can read the same
            // keys.
            f.setArguments(getArguments());
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (!(f instanceof BaseProfileFragment)) {
            return null;
        }

        BaseProfileFragment bpf = (BaseProfileFragment) f;
        // init runs before the transaction, so the child has its parent, title bar and account
        // before its own lifecycle starts.
        bpf.init(this, titleBar, account, hasRelationship, groupId, fancyAddType);
        FragmentTransaction transcation = getActivity().getSupportFragmentManager().beginTransaction();
        transcation.setCustomAnimations(R.anim.ah, R.anim.ai);
        transcation.replace(containerId, f);
        transcation.setTransition(4099);
        // commitAllowingStateLoss lets the swap happen even after the activity saved its state, as
        // with the delayed showContent(true) in checkFriendAdded; the replace itself is carried
        // out later, not inside this call.
        transcation.commitAllowingStateLoss();
        return bpf;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Where the page was opened from (argument "extra_from"), e.g. "from.message".
     */
    public String getSource() {
        return from;
    }

    /**
     * The entry action the page was opened with; the same "extra_from" argument, e.g.
     * "from.dynamiclink.action.invite" for a dynamic-link invite.
     */
    public String getEntryAction() {
        return from;
    }

    /**
     * The title bar height; before layout the theme's action bar size stands in.
     */
    public int getTitleBarHeight() {
        // Height 0 means the bar is not laid out yet; the theme's actionBarSize is tried next and
        // 56 dp is the last resort.
        if (titleBar != null && titleBar.getHeight() > 0) {
            return titleBar.getHeight();
        }
        android.util.TypedValue value = new android.util.TypedValue();
        if (getActivity() != null
                && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return android.util.TypedValue.complexToDimensionPixelSize(value.data,
                    getResources().getDisplayMetrics());
        }
        return DisplayUtils.dpToPx(56);
    }

    /**
     * Where the content part starts: below the title bar and the profile header.
     */
    public int getTopOffset() {
        return getTitleBarHeight() + getHeaderHeight();
    }

    /**
     * Content pages report a change of the relationship (friend added or removed); the page then
     * returns RESULT_OK to whoever opened it.
     */
    public void setContactChanged(boolean changed) {
        contactChanged = changed;
        if (changed) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    public boolean isContactChanged() {
        return contactChanged;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Called by content pages after an add-friend action; returns early if the activity is gone or
     * no content page exists.
     */
    public void checkFriendAdded() {
        if (isActivityGone()) return;
        if (contentFragment == null) return;

        // from is "" rather than null whenever arguments were present, and contentFragment is only
        // set in that case, so the check above guards this equals call.
        if (from.equals("from.chatroom")) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    Analytics.logEventWithParam(AppContext.get(), "chatroom_new", "CRAddFriendSuccess", String.valueOf(1));
                }
            });
        }
        // The friendship lookup runs on a dispatcher thread; only a positive answer hops back to
        // the main thread, and the activity check is repeated there because it may have closed in
        // between.
        if (profileType == 1 && !hasRelationship) { // 只有 profile 页面，并且先前还不是好友的时候才需要检查是否已经是好友了
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactManager cm = UserDataManager.id();
                    if (cm != null && cm.isFriend(account)) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityGone()) {
                                    showContent(true);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void refresh() {
        // Callers may be on any thread; the view work in refreshIfVisible always runs on the main
        // thread.
        if (ThreadUtils.isUiThread()) {
            refreshIfVisible();
        } else {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    refreshIfVisible();
                }
            });
        }
    }

    private void refreshIfVisible() {
        if (isActivityGone()) return;
        if (contentFragment == null) return;
        // Only a person page without a relationship reloads, since that header may still show the
        // default avatar or no contact.
        if (profileType == 1 && !hasRelationship) {
            loadAvatar();
        }
    }

    public void loadAvatar() {
        // Looks for the avatar in order: bundled image for system accounts, large cached avatar,
        // small cached avatar, then the default drawable; the contact is taken from
        // getContactEntry, then queryContactEntry. The network is used only for what is still
        // missing.
        taskQueue.execute(new TaskCallback() {
            @Override
            public void doWork() {
                ContactManager cm = UserDataManager.id();
                if (cm != null) {
                    final int screenWidth = ScreenUtils.getScreenWidth();
                    // The crop target is the screen width by the fixed header height from
                    // getHeaderHeight's fallback, not the header's measured size.
                    final int screenHeight = AppContext.get().getResources().getDimensionPixelOffset(R.dimen.km);
                    ContactEntry entry = cm.getContactEntry(account);
                    boolean isDefaultAvatar = false;
                    boolean hasLocalFace = false;

                    Bitmap avatar = null;
                    if (AccountManager2.isSystemAccount(account)) {
                        avatar = BitmapFactory.decodeResource(AppContext.get().getResources(), R.drawable.ahx);
                    }
                    if (avatar == null) {
                        avatar = cm.getLargeAvatar(account);
                    }

                    if (entry == null) {
                        entry = cm.queryContactEntry(account);
                    }
                    if (avatar == null) {
                        avatar = cm.getAvatar(account);
                    }

                    // hasLocalFace ends up true for any avatar not taken from the default
                    // drawable, including the bundled system-account image.
                    if (avatar == null) {
                        avatar = BitmapFactory.decodeResource(AppContext.get().getResources(), R.drawable.ama);
                        isDefaultAvatar = true;
                    } else {
                        hasLocalFace = true;
                    }
                    if (avatar != null) {
                        avatar = ImageUtils.cropCenter(avatar, isDefaultAvatar, screenWidth, screenHeight);
                    }

                    // Fast path: with both a known contact and a real avatar, nothing is fetched.
                    if (entry != null && hasLocalFace) {
                        applyAvatar(entry, avatar);
                        return;
                    }

                    //load contact
                    if (entry == null && cm.loadContactEntry(account)) {
                        entry = cm.queryContactEntry(account);
                    }

                    //load avatar if needed
                    if (!hasLocalFace) {
                        // The portrait download needs a logged-in account; otherwise the default
                        // image cropped above is used.
                        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
                        if (le != null && le.isLoggedIn()) {
                            try {
                                byte[] data = UserApi.getUserPortrait(le, account);
                                // The downloaded bytes are decoded only if ImageUtils accepts them
                                // as an image, then cached through saveAvatar before cropping, so
                                // the next visit takes the local path.
                                if (ImageUtils.isImage(data)) {
                                    avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    if (avatar != null) {
                                        cm.saveAvatar(account, avatar);
                                        avatar = ImageUtils.cropCenter(avatar, true, screenWidth, screenHeight);
                                        ProfileFragment.this.avatar = avatar;
                                    }
                                }
                            } catch (Throwable e) {
                                if (DebugFlags.DEBUG) {
                                    FileLogger.infoWithThrowable("failed get face image for: " + account, e);
                                }
                            }
                        }
                    }
                    // Reached even when both entry and avatar are missing; bindContact then shows
                    // the masked account name.
                    applyAvatar(entry, avatar);
                } else {
                    presentDefault();
                }
            }
        });
    }

    private void applyAvatar(final ContactEntry entry, final Bitmap avatar) {
        // View updates are handed to taskQueue.post and skipped if the activity has gone by then.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) return;

                // A missing or recycled bitmap keeps the previous avatar, both on screen and in
                // the field passed to the content page.
                if (avatar != null && !avatar.isRecycled()) {
                    avatarView.setImageBitmap(avatar);
                    ProfileFragment.this.avatar = avatar;
                }
                bindContact(entry);
                // bindContact already passed the new entry; this second call sends the stored
                // contactEntry, which a null entry leaves as it was.
                contentFragment.showContact(contactEntry, ProfileFragment.this.avatar);

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contentFragment != null) {
            // Results are forwarded because content pages may start activities through this host
            // fragment.
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lastResumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stay time is logged only for pages opened from a message; the duration is taken here on
        // the calling thread, so the dispatcher's delay is not counted.
        if ("from.message".equals(from) && lastResumeTime > 0) {
            //log how long you have stayed in this page
            final long stayTime = SystemClock.elapsedRealtime() - lastResumeTime;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    Analytics.logAlternateEventWithParam(AppContext.get(), "stayTimeKeys", "MessageDetail_1v1", String.valueOf(stayTime));
                }
            });
        }
    }

    private int retryCount = 0;
    private int refreshCount = 0;
    private int[] colorIds = null;

    @Override
    public void presentDefault() {
        // Cancelling first means a finished download cannot call applyAvatar after the page starts
        // to close.
        if (taskQueue != null) taskQueue.cancel();
        super.presentDefault();
    }

    @Override
    public void onDestroy() {
        if (taskQueue != null) taskQueue.destroy();
        // An older page being destroyed must not clear the handle a newer page set in onCreate.
        if (ProfileFragment.getInstance() == this) ProfileFragment.clearInstance();
        super.onDestroy();
        try {
            // Errors from this view check are ignored so they cannot break destruction.
            ScreenUtils.checkView(rootView);
        } catch (Throwable e) {

        }
    }

    private void bindContact(ContactEntry entry) {
        if (entry != null) {
            contactEntry = entry;
            String userName = entry.getMaskedDisplayName();
            nameView.setText(userName);

            // The id line is shown only when the id differs from the display name; otherwise the
            // header shrinks to the shorter height.
            if (!TextUtils.isEmpty(entry.ycid) && !entry.ycid.equals(userName)) {
                String num = entry.ycid;
                // mask the middle digits of a phone-like id
                if (!TextUtils.isEmpty(entry.ycid)
                        && (TextUtils.isDigitsOnly(entry.ycid)
                        || (entry.ycid.startsWith("+") && TextUtils.isDigitsOnly(entry.ycid.substring(1))))) {
                    // For a digit-only id, optionally with a leading "+", four stars replace the
                    // characters from length-6 to length-2; "1234567890" becomes "1234****90",
                    // "12345" becomes "****45" and "12" becomes "****12".
                    int length = entry.ycid.length();
                    int start = length > 6 ? length - 6 : 0;
                    int end = length > 2 ? length - 2 : 0;
                    num = entry.ycid.substring(0, start) + "****" + entry.ycid.substring(end);
                }
                // If the masked id equals the name, the name line is hidden so the header does not
                // show the same text twice.
                if (!TextUtils.isEmpty(num) && num.equals(userName)) {
                    nameView.setVisibility(View.GONE);
                }
                accountView.setText(getString(R.string.gi) + ": " + num);
                accountView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
                lp.height = AppContext.get().getResources().getDimensionPixelOffset(R.dimen.jc);
                headerContainer.setLayoutParams(lp);
            } else {
                accountView.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
                lp.height = AppContext.get().getResources().getDimensionPixelOffset(R.dimen.j8);
                headerContainer.setLayoutParams(lp);
            }

        } else {
            // Without a contact only the masked account is shown and the taller id layout is
            // undone.
            nameView.setText(ContactHelper.maskContactName(account, entry));
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            accountView.setVisibility(View.GONE);

            ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
            lp.height = AppContext.get().getResources().getDimensionPixelOffset(R.dimen.j8);
            headerContainer.setLayoutParams(lp);
        }
        // Every path through bindContact, including a null entry, ends by pushing the current
        // contact and avatar to the content page.
        contentFragment.showContact(entry, avatar);
    }

    public static void openProfile(final Activity activity, final String account, final boolean needLookUp, final String fancyAddType, Bundle extras, final int animation) {
        // The caller's extras bundle is filled in directly rather than copied, so keys put here
        // are visible to the caller.
        final Bundle args = extras == null ? new Bundle() : extras;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager cm = UserDataManager.id();
                if (cm == null) return;

                // The method returns quietly when there is no contact manager or no account, and
                // later when a lookup fails, so nothing is presented in those cases.
                if (TextUtils.isEmpty(account)) return;
                args.putString("user.account", account);
                // A caller-supplied "present_flags" is kept; 4 is only the default.
                if (!args.containsKey("present_flags")) {
                    args.putInt("present_flags", 4);
                }

                boolean hasRelationship;
                int profileType;
                // Channel accounts get profile type 2 with subscription as the relationship; every
                // other account gets type 1 with friendship.
                if (AccountUtils.isChannelThread(account)) {
                    profileType = 2;
                    hasRelationship = cm.isSubscribed(account);
                } else {
                    profileType = 1;
                    hasRelationship = cm.isFriend(account);
                }

                if (DebugFlags.DEBUG && !needLookUp && !hasRelationship) {
                    TextUtils.isEmpty(fancyAddType);
                }
                args.putBoolean("key.prog.has_relationship", hasRelationship);
                args.putInt("key.prog.profile_type", profileType);
                if (!hasRelationship) {
                    // The request type is stored only without a relationship; initViews falls back
                    // to 4 when the key is absent.
                    int requestType = ContactHelper.getContactState(cm, account);
                    args.putInt("add.friend.request.type", requestType);
                }
                // With a lookup, the contact's own add source wins over the argument. Without
                // one, an empty argument is left out and initViews uses "Other".
                if (needLookUp) {
                    ContactEntry entry = cm.queryContactEntry(account);
                    if (entry == null) {
                        String[] users = {account};
                        FileLogger.info("[tm]contact entry is null, start reloading entry");
                        // The reload result decides whether to continue; after it the cached entry
                        // is tried before the database query.
                        boolean containsLocal = UserDataManager.id().reloadContacts(users, false, true);
                        if (!containsLocal) {
                            FileLogger.info("reload contact entry failed, return");
                            return;
                        }
                        entry = cm.getContactEntry(account);
                        if (entry == null) {
                            entry = cm.queryContactEntry(account);
                        }
                        if (entry == null) {
                            FileLogger.info("contact entry is null after reload, return");
                            return;
                        }
                    }
                    args.putString("key.prog.fancy_add_type", entry.source);
                } else if (!TextUtils.isEmpty(fancyAddType)) {
                    args.putString("key.prog.fancy_add_type", fancyAddType);
                }

                // All lookups above run on a dispatcher thread; only the presentation is posted to
                // the main thread.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, ProfileFragment.class, args, animation);
                    }
                });
            }
        });
    }

    @Override
    public String getPageName() {
        return "profile";
    }

}
