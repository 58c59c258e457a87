/*
 * Draws one member row: an avatar ImageView and a single-line name TextView in a horizontal
 * LinearLayout sized from shared static dimensions. bind fills the row from the adapter's entry,
 * using a cached thumbnail when the contact manager has one. Otherwise it shows a default image
 * and, unless the list is flinging, fetches the thumbnail off the UI thread and posts it back.
 * boundPosition marks the index whose avatar is fully shown, so repeat binds do nothing. The
 * view's tag holds the bound entry, so a late avatar for a reused row is discarded.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;

class MemberCellView extends LinearLayout {

    /**
     * These sizes are computed once by initDimensions and shared by all cells; -1 means not yet
     * set.
     */
    static int textMargin = -1;
    static int cellHeight = -1;
    static int cellMargin = -1;
    static int padding = -1;

    static final boolean DEBUG = DebugFlags.ENABLED;

    final ChatRoomMemberAdapter adapter;

    /**
     * Set only once a real avatar bitmap is shown; -1 forces the next bind to run in full.
     */
    int boundPosition = -1;

    ImageView avatarView = null;
    TextView nameView = null;

    static void initDimensions() {
        if (textMargin > 0) {
            return;
        }

        textMargin = ScreenUtils.dpToPx(12);
        cellHeight = ScreenUtils.dpToPx(68);
        cellMargin = ScreenUtils.dpToPx(4);
        padding = ScreenUtils.dpToPx(8);
        FileLogger.info("init: text margin: " + textMargin + ", cell height: " + cellHeight + ", cell margin: " + cellMargin);
    }

    static ImageView createAvatarView(Context context, MemberCellView parent) {
        ImageView ret = new ImageView(context);
        int margin = ScreenUtils.dpToPx(10);
        // The avatar is a square sized from a dimension resource, with a 10dp margin on every
        // side.
        int dimen = (int) (context.getResources().getDimension(R.dimen.m3));
        LayoutParams p = new LayoutParams(dimen, dimen);
        p.setMargins(margin, margin, margin, margin);
        p.gravity = Gravity.CENTER;
        parent.addView(ret, p);
        return ret;
    }

    static TextView createNameView(Context context, MemberCellView parent) {
        TextView ret = new TextView(context);
        int margin = ScreenUtils.dpToPx(10);
        // Width 0 with weight 1 lets the name take all the width left after the avatar.
        LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(margin, margin, margin, margin);
        p.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        ret.setText("name");
        ret.setSingleLine(true);
        ret.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ret.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(ret, p);
        return ret;
    }

    public MemberCellView(Context context, ChatRoomMemberAdapter adapter) {
        super(context);
        this.adapter = adapter;

        MemberCellView.initDimensions();
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
        setBackgroundResource(R.drawable.ku);

        avatarView = createAvatarView(context, this);
        nameView = createNameView(context, this);
    }

    /**
     * Null or empty text hides the view and clears it; otherwise the view is shown with the text.
     * Visibility is written only when it actually changes.
     */
    static void setTextOrHide(TextView tv, String text) {
        if (DEBUG) ThreadUtils.ensureUiThread();
        if (TextUtils.isEmpty(text)) {
            if (tv.getVisibility() != GONE) {
                tv.setVisibility(GONE);
            }
            tv.setText("");
        } else {
            if (tv.getVisibility() != VISIBLE) {
                tv.setVisibility(VISIBLE);
            }
            tv.setText(text);
        }
    }

    public void bind(final ChatRoomMemberAdapter adapter, final int index) {
        if (DEBUG) ThreadUtils.ensureUiThread();
        if (boundPosition == index) {
            return;
        }

        final ContactEntry entry = (ContactEntry) adapter.getItem(index);
        // Out-of-range indexes give null. Only the name is hidden; the avatar and tag keep their
        // previous values.
        if (entry == null) {
            setTextOrHide(nameView, "");
            return;
        }

        setTag(entry);
        setTextOrHide(nameView, entry.getMaskedDisplayName());

        // contactManager stays null until openChat, loadMembers or loadAvatar fetches it. Until
        // then, no cache lookup happens.
        if (this.adapter.contactManager != null) {
            final Bitmap avatar = this.adapter.contactManager.getCachedRadiusThumb(entry.account);
            if (avatar != null) {
                avatarView.setImageBitmap(avatar);
                boundPosition = index;
                return;
            }
        }

        // show default avatar
        avatarView.setImageResource(R.drawable.av2);

        // boundPosition is left unchanged here, so the idle rebind in onScrollStateChanged retries
        // the fetch.
        if (adapter.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            // do not load while fling
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                loadAvatar(entry, index);
            }
        });
    }

    /**
     * Runs off the UI thread and skips rows that scrolled out of view. The bound check uses > and
     * lastVisible is exclusive. Example: with first 3 and last 11, indexes 3 through 11 still
     * load.
     */
    void loadAvatar(final ContactEntry entry, final int index) {
        if (adapter.contactManager == null) {
            adapter.contactManager = UserDataManager.getContactManager();
        }

        if (index < adapter.firstVisible || index > adapter.lastVisible) {
            return;
        }

        final Bitmap avatar = adapter.contactManager.getRadiusThumb(entry.account);
        if (avatar != null) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The identity check catches a view that was rebound to another contact while
                    // the thumbnail loaded.
                    if (getTag() == entry) {
                        boundPosition = index;
                        avatarView.setImageBitmap(avatar);
                    } else {
                        FileLogger.info("do not update since view changed");
                    }
                }
            });
        }
    }
}
