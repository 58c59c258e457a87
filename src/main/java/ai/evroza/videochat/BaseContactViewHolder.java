/*
 * Abstract base for list rows that show one contact. Subclasses fill the row in bindItem, while
 * the constructor inflates the row layout and keeps the shared collaborators: data source, contact
 * cache, message store and lifecycle. Avatars and nicknames load in two phases. First comes a
 * synchronous cache lookup or placeholder, then a background load whose result is posted to the
 * main thread. Each phase first tags the target view with the user id, and the main-thread step
 * applies a result only if the tag still matches and the activity is live, so a view rebound to
 * another user ignores stale results.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.HashSet;

/**
 * Subclasses look up their child views in rootView after super() returns, and the protected
 * helpers below rely on the fields the constructor sets.
 */
public abstract class BaseContactViewHolder {
    protected final int defaultRadius = 18;
    /**
     * default avatar size
     */
    private final int defaultSize = 45;

    protected LayoutInflater inflater;

    /**
     * context of current wrap page
     */
    protected final Activity activity;

    /**
     * view where current wrap page's content is located
     */
    public View rootView;

    /**
     * parent view the root view is inflated into
     */
    public ViewGroup parentView;

    protected AppSettings connectionHelper;

    protected ChatDataSource dataSource;

    protected BaseFragment2 lifecycleState;

    protected ContactManager contactCache;

    protected MessageStore messageRepository;

    protected LoginEntry loginInfo;

    /**
     * Taken from dataSource in the constructor and left null when dataSource is null; loadAvatar
     * and loadAvatarAsync then stop before any background work.
     */
    protected TaskRunner taskExecutor;

    /**
     * Subclass hook that fills rootView's children from one FtsRecord; the same holder can be
     * bound again to a different record.
     */
    public abstract void bindItem(FtsRecord ftsRecord, int position);

    /**
     * @param loginInfo      - login info
     * @param parentView        - parent view of current page
     * @param layout   - id of the xml resource which render view of the page
     */
    public BaseContactViewHolder(
            Activity activity,
            ChatDataSource dataSource,
            BaseFragment2 lifecycleState,
            LoginEntry loginInfo,
            MessageStore messageRepository,
            ContactManager contactCache,
            AppSettings connectionHelper,
            ViewGroup parentView,
            int viewType,
            LayoutInflater inflater,
            int layout
    ) {
        this.activity = activity;

        this.dataSource = dataSource;

        this.lifecycleState = lifecycleState;

        this.contactCache = contactCache;

        this.messageRepository = messageRepository;

        this.connectionHelper = connectionHelper;

        this.loginInfo = loginInfo;

        this.inflater = inflater;

        this.parentView = parentView;

        // inflate via parent ui context otherwise width and height layout params
        // would be lost after inflation
        this.rootView = this.inflater.inflate(layout, this.parentView ,false);

        // Without a data source there is no task runner, so avatars stay at the cached or
        // placeholder image.
        if (this.dataSource != null)
            this.taskExecutor = this.dataSource.getTaskRunner();
    }

    /**
     * avoid repeatedly setting visibility and invoking {@link View#requestLayout()} internally.
     *
     * @param view                               - view instance
     * @param visibility - target visibility
     */
    protected void applyVisibility(final View view, final int visibility) {
        // A null view is ignored, so callers may pass views that a layout lacks.
        if (view == null) {
            return;
        }

        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * load default contact's avatar
     *
     * @param userId    - target contact
     * @param avatar    - avatar instance
     */
    protected void loadAvatar(final String userId, final ImageView avatar, final int radiusDp) {
        // These fixed images set the tag and return before any cache lookup or
        // background load.
        if (AccountUtils.isOfficialAccount(userId)) {
            avatar.setTag(userId);
            avatar.setImageResource(R.drawable.arg);
            return;
        }

        if (AccountUtils.isServiceAccount(userId)) {
            avatar.setTag(userId);
            avatar.setImageResource(R.drawable.ahx);
            return;
        }

        // A null id leaves both the image and the tag of the view unchanged; the account checks
        // above still run with it.
        if (userId == null) {
            return;
        }

        final Bitmap cached = contactCache.getCachedRadiusThumb(userId);

        // The tag is set before any image, so the background step below can tell whether this view
        // was rebound to another user in the meantime.
        avatar.setTag(userId);

        // A cached thumbnail is final and no background load follows; otherwise a placeholder
        // chosen by account type stays until the load finishes.
        if (cached != null) {
            avatar.setImageBitmap(cached);
        } else {
            if (ContactTypeChecks.isTypeOne(userId)) {
                avatar.setImageResource(R.drawable.ajx);
            } else if (TextUtils.equals(userId, AccountUtils.getSupportAccountId())) {
                avatar.setImageResource(R.drawable.atj);
            } else if (TextUtils.equals(userId, AccountUtils.getSystemAccountId())) {
                avatar.setImageResource(R.drawable.afr);
            } else {
                avatar.setImageResource(R.drawable.av2);
            }
        }

        if (taskExecutor == null) {
            return;
        }

        if (cached == null) {
            taskExecutor.submit(new TaskCallback() {
                @Override
                public void execute() {
                    // Runs on the task runner; cached is always null inside this branch, so this
                    // is the slower thumbnail lookup.
                    Bitmap circle = cached == null ? contactCache.getRadiusThumb(userId) : null;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The result is dropped if the activity has finished or the view now
                            // carries another user's id.
                            if (lifecycleState.isActivityFinished()) {
                                return;
                            }

                            if (userId.equals(avatar.getTag())) {
                                if (circle != null) {
                                    avatar.setImageBitmap(circle);
                                } else {
                                    // No thumbnail exists, so fall back to fetching the portrait:
                                    // size 0 selects the 45 dp default, and needDecrypt true means
                                    // the loaded-id set cannot skip the fetch.
                                    loadAvatarAsync(userId, avatar, 0, true);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void loadAvatarAsync(final String userId, final ImageView avatar, final int size, boolean needDecrypt) {
        if (!TextUtils.isEmpty(userId) && avatar != null && dataSource != null) {
            // Ids whose portrait was already applied; the set comes from dataSource, and a user id
            // is added to it after a successful load below.
            final HashSet loadedSet = dataSource.getLoadedAvatarIds();

            boolean needLoad = true;
            if (loadedSet.contains(userId)) {
                needLoad = false;
            }
            // A load is skipped only when the id is already loaded and needDecrypt is false; the
            // call in loadAvatar always passes true.
            if (!needLoad && !needDecrypt) {
                return;
            }

            if (taskExecutor == null) {
                return;
            }

            taskExecutor.submit(new TaskCallback() {
                @Override
                public void execute() {
                    byte[] bytes = null;
                    try {
                        // make sure avatar holder is containing target content
                        String currentTag = (String) avatar.getTag();
                        if (!TextUtils.equals(userId, currentTag)) {
                            return;
                        }

                        UserProfileManager userManager = UserDataManager.getAccountManager();
                        if (userManager == null) {
                            return;
                        }

                        // Null or empty bytes end the task with nothing posted, which leaves the
                        // placeholder in place.
                        bytes = UserApi.getUserPortrait(userManager.getLoginEntry(), userId);
                        if (bytes != null && bytes.length > 0) {
                            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (image != null) {
                                // The contact cache is fetched from UserDataManager here if the
                                // holder was built without one.
                                if (contactCache == null) {
                                    contactCache = UserDataManager.getContactManager();
                                }

                                if (contactCache != null) {
                                    contactCache.saveFaceBitmap(userId, image);
                                }
                            }
                            // Crops the image to a circle sized in pixels from size dp, where 0
                            // means defaultSize; for example, size 0 gives 45 dp converted to
                            // pixels.
                            final Bitmap resultCircle = ImageUtils.toCircle(image, ScreenUtils.dpToPxFloat(size == 0 ? defaultSize : size));
                            taskExecutor.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(activity)) {
                                        return;
                                    }

                                    // make sure avatar holder is containing target content
                                    String currentTag = (String) avatar.getTag();
                                    if (!TextUtils.equals(userId, currentTag)) {
                                        return;
                                    }

                                    if (null != resultCircle) {
                                        avatar.setImageBitmap(resultCircle);
                                        // Recording the id lets later calls with needDecrypt false
                                        // skip this user.
                                        loadedSet.add(userId);
                                    } else {
                                        avatar.setImageResource(R.drawable.av2);
                                    }
                                }
                            });
                        }
                    } catch (DeprecatedChatException ex) {
                        if (DebugFlags.DEBUG) {
                            FileLogger.info("[YEE_WALLET] " + ex.getMessage());
                        }
                    }
                }
            });

            return;
        }
    }

    protected void showNickname(final TextView textView, final String userId) {
        textView.setTag(userId);

        // The direct lookup is synchronous; on a miss, getContact runs on a worker thread instead.
        final ContactEntry cached = contactCache.getContactDirect(userId);

        if (cached == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry entry = cached == null ? contactCache.getContact(userId) : null;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (lifecycleState.isActivityFinished()) {
                                return;
                            }

                            if (userId.equals(textView.getTag())) {
                                if (null != entry) {
                                    textView.setText(String.format("Nickname: %s", entry.nickname));
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // A cache hit is still applied through a main-thread post, under the same finished and
            // tag checks, so the text changes only after this method returns.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (lifecycleState.isActivityFinished()) {
                        return;
                    }

                    if (userId.equals(textView.getTag())) {
                        textView.setText(String.format("Nickname: %s", cached.nickname));
                    }
                }
            });
        }
    }
}
