/*
 * Shows one group notice in full and lets an admin edit or delete it. onCreate reads the group id,
 * notice and admin flag from the arguments, and onCreateView then binds them, so that order
 * matters. Links in the content are routed by classifyLink: web links act at once, while phone and
 * email links open a list built from actionsForType. Deletion runs on taskRunner, which onDestroy
 * cancels. On success it updates the local notice store, broadcasts the change and leaves the
 * page.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupNoticeDetailFragment extends BaseContainerFragment {

    EmojiconTextView contentText;
    private TextView titleText;
    private TextView infoView;
    private ImageView avatarView;
    GroupNoticeEntry notice;
    String groupId;

    ConfirmDialog dialog;
    LoadingDialog loadingDialog;
    private TaskRunner taskRunner;

    /**
     * Request code that onActivityResult treats as carrying an updated notice. Any other request
     * code is ignored.
     */
    private final static int REQ_CODE_UPDATE_NOTICE = 101;

    /**
     * The bundle keys written here are the ones onCreate reads back, so both sides must change
     * together. Presenting the fragment goes through ThreadDispatcher.postToMain rather than
     * happening directly.
     */
    public static void startGroupNoticeActivity(final Activity activity, final String groupId, final boolean isAdmin, final GroupNoticeEntry entry) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("extra_group_id", groupId);
                bundle.putBoolean("extra_is_admin", isAdmin);
                bundle.putSerializable("extra_group_notice_entry", entry);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, GroupNoticeDetailFragment.class, bundle, 1);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ld, null);

        titleText = (TextView) view.findViewById(R.id.amr);
        contentText = (EmojiconTextView) view.findViewById(R.id.rc);
        infoView = (TextView) view.findViewById(R.id.aah);
        avatarView = (ImageView) view.findViewById(R.id.a1z);

        titleText.setMaxLines(Integer.MAX_VALUE);
        contentText.setTextIsSelectable(true);
        contentText.setLinksClickable(true);
        contentText.setMaxAutoLinkMatchLength(5000);
        titleText.setTextIsSelectable(true);
        // Phone numbers, email addresses and web URLs in the content become link spans. The prefix
        // of each link later picks its handling in classifyLink.
        contentText.setAutoLinkMask(Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        contentText.setUrlSpanClickListener(linkClickListener);
        contentText.setMovementMethod(new LinkMovementMethod() {

            // Uptime of the last ACTION_DOWN that landed on a link. It is compared with the
            // long-press timeout to decide whether the matching ACTION_UP counts as a tap.
            private long lastDownTime = 0;
            private final long longPressTimeout = ViewConfiguration.getLongPressTimeout();

            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer,
                                        MotionEvent event) {
                int action = event.getAction();

                // Only presses and releases are interpreted here. Moves, cancels and other actions
                // go to Touch, so dragging still scrolls the text.
                if ((action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_DOWN)) {
                    // delegate to touch.
                    return Touch.onTouchEvent(widget, buffer, event);
                }

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to layout coordinates by removing padding and adding
                // scroll. A tap on a scrolled view then still maps to the right line and character
                // offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-length range returns the spans covering that one offset. When several
                // overlap, only the first is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // A release clicks only if it came within the long-press timeout of the press;
                    // a longer hold just clears the highlight. With a 500 ms timeout, a press at
                    // 1000 and a release at 1400 clicks, but a release at 1600 does not.
                    if (action == MotionEvent.ACTION_UP) {
                        // check elapsed time for ACTION_DOWN to ACTION_UP.
                        if (SystemClock.uptimeMillis() - lastDownTime < longPressTimeout) {
                            link[0].onClick(widget);
                        }

                        Selection.removeSelection(buffer);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Highlights the whole link while the finger is down and records the press
                        // time for the release check.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                        lastDownTime = SystemClock.uptimeMillis();
                    }

                    return true;
                } else {
                    // Off a link, any link highlight is dropped and Touch gets the event. False is
                    // still returned, so this method reports the event as not handled.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
        });

        // notice was filled in onCreate. If the arguments held none, bindNotice leaves the views
        // empty.
        bindNotice(notice);

        Button button = (Button) view.findViewById(R.id.w0);
        // isAdmin also comes from the arguments and defaults to false, so non-admins get neither
        // the edit button nor the delete icon.
        if (isAdmin) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticeEditFragment.open(activity, groupId, notice);
                }
            });

            // For admins, the title bar's positive icon is the delete entry point, and it asks for
            // confirmation first.
            titleBar.setPositiveIcon(R.drawable.ak1);
            titleBar.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Created before any view exists so that deleteNotice can submit to it; onDestroy cancels
        // whatever is still pending.
        taskRunner = new TaskRunner(this);

        // Without arguments, groupId and notice stay null and isAdmin stays false.
        if (bundle != null) {
            groupId = bundle.getString("extra_group_id");
            notice = (GroupNoticeEntry) bundle.getSerializable("extra_group_notice_entry");
            isAdmin = bundle.getBoolean("extra_is_admin");
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        taskRunner.cancelAll();
    }

    private void bindNotice(final GroupNoticeEntry notice) {
        // Also called from onActivityResult with a replacement notice, so it overwrites every
        // bound view. A null notice leaves the current views as they are.
        if (notice == null) {
            return;
        }
        // The publisher name, time and avatar are filled in later by GroupNoticeUtils on a worker,
        // while the title and content are set right away.
        GroupNoticeUtils.loadNoticeHeader(activity, notice, groupId, avatarView, infoView);

        contentText.setText(notice.content);
        titleText.setText(notice.title);
    }

    @Override protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout root, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.a3m);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are dropped before the request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CODE_UPDATE_NOTICE) {
            // The edited notice arrives under extra_entry and replaces the field, so a later
            // delete uses the updated one.
            notice = (GroupNoticeEntry) data.getSerializableExtra("extra_entry");
            bindNotice(notice);
        }
    }

    private void showDeleteDialog() {
        // Dismisses any earlier confirmation, so the dialog field holds at most one.
        DialogUtils.dismissDialog(dialog);

        dialog = new ConfirmDialog(getActivity(),
                getString(R.string.a3d));
        dialog.setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Any previous progress dialog is closed before a new one is shown. deleteNotice
                // closes this one in its finally block, whatever the outcome.
                DialogUtils.dismissDialog(loadingDialog);
                loadingDialog = null;

                loadingDialog = DialogHelper.createProgressDialog(getActivity(),
                        getString(R.string.g_));
                loadingDialog.show();
                deleteNotice();
            }
        });
        dialog.setNegativeButton(R.string.fm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
        dialog.show();
    }

    private void deleteNotice() {
        // The server call comes first. Local removal, the broadcast, the analytics event, the
        // success message and leaving the page happen only if that call returns without an
        // ApiException.
        taskRunner.submit(new TaskCallback() {
            @Override public void execute() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    GroupNoticeManager.deleteNotice(loginEntry, groupId, notice.id);
                    UserDataManager.getGroupNoticeManager().removeNotice(groupId, notice);
                    GroupNoticeUtils.broadcastNoticeChanged(groupId);
                    Analytics.logNetworkEventWithParam("GroupNotice", "EditNotice", "DeleteNotice");
                    SnackbarUtils.showSnackbar(activity, R.string.g9, Snackbar.LENGTH_SHORT);
                    presentDefault();
                } catch (ApiException e) {
                    FileLogger.info(Log.getStackTraceString(e));
                    // Two status numbers have their own messages, and any other ApiException shows
                    // the generic one. In every failure case the local store is left as it was.
                    if (e.statusNo == -13) {
                        SnackbarUtils.showSnackbar(activity, R.string.a2z, Snackbar.LENGTH_SHORT);
                    } else if (e.statusNo == -34) {
                        SnackbarUtils.showSnackbar(activity, R.string.a3g, Snackbar.LENGTH_SHORT);
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.n1, Snackbar.LENGTH_SHORT);
                    }
                } finally {
                    // Runs on success and on ApiException alike, so the progress dialog from
                    // showDeleteDialog closes once the call ends.
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }
        });
    }

    /**
     * Each array's order is the row order in showLinkActions, whose click handler indexes the
     * array by row position. Any type other than web, email or phone gives null.
     */
    private LinkCell.LinkAction[] actionsForType(int type) {

        LinkCell.LinkAction[] actions = null;
        switch (type) {
            case LINK_TYPE_WEB: {
                actions = new LinkCell.LinkAction[] {
                        LinkCell.LinkAction.OPEN
                };
                break;
            }
            case LINK_TYPE_EMAIL: {
                actions = new LinkCell.LinkAction[] {
                        LinkCell.LinkAction.SEND_MAIL,
                        LinkCell.LinkAction.SAVE,
                        LinkCell.LinkAction.COPY
                };
                break;
            }
            case LINK_TYPE_PHONE: {
                actions = new LinkCell.LinkAction[] {
                        LinkCell.LinkAction.CALL,
                        LinkCell.LinkAction.SEARCH_EVBENEX,
                        LinkCell.LinkAction.SAVE,
                        LinkCell.LinkAction.COPY
                };
                break;
            }
        }
        return actions;
    }

    private final static int LINK_TYPE_PHONE = 4;
    private final static int LINK_TYPE_EMAIL = 2;
    private final static int LINK_TYPE_WEB = 1;
    /**
     * Prefixes are tested in order and the first match wins. tel gives LINK_TYPE_PHONE and mailto
     * gives LINK_TYPE_EMAIL. Both http, which also covers https, and one other scheme prefix give
     * LINK_TYPE_WEB. Anything else gives -1.
     */
    public int classifyLink(String link) {
        if (link.startsWith("tel")) {
            return LINK_TYPE_PHONE;
        }
        if (link.startsWith("mailto")) {
            return LINK_TYPE_EMAIL;
        }
        if (link.startsWith("http")) {
            return LINK_TYPE_WEB;
        }
        if (link.startsWith("evbenex")) {
            return LINK_TYPE_WEB;
        }
        return -1;
    }

    private final EmojiconTextView.e linkClickListener = new EmojiconTextView.e() {
        // Time of the last tap that was acted on, shared by every link in this fragment.
        private long lastClickTime = 0;
        @Override public void a(View widget, String link, String entry) {
            long cur = System.currentTimeMillis();
            // Taps within 450 ms of the last accepted one are dropped, and a dropped tap does not
            // move lastClickTime. After an accepted tap at 1000 ms, a tap at 1300 is ignored, and
            // one at 1500 goes through because 500 is not under 450.
            if (Math.abs(cur - lastClickTime) < 450) {
                return;
            }
            lastClickTime = cur;

            int type = classifyLink(link);
            switch (type) {
                // Phone and email links offer a choice of actions, while web links act at once.
                case LINK_TYPE_PHONE: {
                    showLinkActions(activity, link, entry);
                    break;
                }
                case LINK_TYPE_WEB : {
                    if (link.startsWith("evbenex")) {
                        // For the non-http web prefix, the entry argument rather than the link is
                        // parsed as a UiAction. If parsing gives null, the tap does nothing.
                        final UiAction uiAction = UiAction.parse(entry);
                        if (uiAction != null) {
                            uiAction.dispatch(GroupNoticeDetailFragment.this.activity);
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", link);
                        bundle.putBoolean("web_enable_title", true);
                        WebViewActivity.launch(getContext(), WebViewActivity.class, CommonWebFragment.class, "", bundle);
                    }
                    break;
                }
                case LINK_TYPE_EMAIL: {
                    showLinkActions(activity, link, entry);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Set from the arguments in onCreate and read in onCreateView to decide whether the admin
     * controls appear.
     */
    boolean isAdmin = false;

    /**
     * Row 0 starts a new contact, and row 1 opens the system screen to add the value to a new or
     * existing contact. value becomes an email for LINK_TYPE_EMAIL and a phone number for
     * LINK_TYPE_PHONE. Any other type, or a null value, starts the screen with no prefilled field.
     */
    private void showAddContactDialog(final String value, final int type) {
        final Activity hostActivity = activity;
        // Skipped when there is no host activity or it is finishing, since the dialog and the
        // contact screens need a live activity.
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        final ListDialog dialog = new ListDialog(getContext());

        List<String> items = new ArrayList<>();
        items.add(getContext().getString(R.string.ay2));
        items.add(getContext().getString(R.string.ay7));
        dialog.setItems(items);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        // new contact
                        Intent intent = new Intent(Intent.ACTION_INSERT,Contacts.People.CONTENT_URI);
                        if (value != null) {
                            if (type == LINK_TYPE_EMAIL) {
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                            } else if (type == LINK_TYPE_PHONE) {
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                            }
                        }
                        hostActivity.startActivity(intent);
                        break;
                    }
                    case 1: {
                        // edit a exist contact
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType("vnd.android.cursor.item/person");
                        if (value != null) {
                            if (type == LINK_TYPE_EMAIL) {
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                            } else if (type == LINK_TYPE_PHONE) {
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                            }
                        }
                        hostActivity.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the dialog that was shown, or null when there is no live host activity. Row labels
     * follow the order of actionsForType, so a row position indexes actions directly.
     */
    protected Dialog showLinkActions(final Context context, final String link, final String text) {
        final Activity hostActivity = activity;
        if (hostActivity == null || hostActivity.isFinishing()) {
            return null;
        }

        final ListDialog dialog = new ListDialog(context);

        final List<String> items = new ArrayList<>();

        final int type = classifyLink(link);
        final LinkCell.LinkAction[] actions = actionsForType(type);
        for (final LinkCell.LinkAction action : actions) {
            items.add(action.getLabel());
        }

        dialog.setItems(items);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The chosen action runs through ThreadDispatcher.execute. Branches that open a
                // fragment or a dialog post that part back with ThreadDispatcher.postToMain.
                ThreadDispatcher.execute(new Runnable() {
                    @Override public void run() {
                        // Switches on the action's numeric type rather than on the enum constant,
                        // so these cases have to stay in line with getActionType.
                        int actionType = actions[position].getActionType();
                        switch (actionType) {
                            case 1:
                            case 5:
                            case 6: {
                                // web links open inside the app, others go to the system handler
                                if (type == LINK_TYPE_WEB) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_url", link);
                                    bundle.putBoolean("web_enable_title", true);
                                    WebViewActivity.launch(getContext(), WebViewActivity.class, CommonWebFragment.class, "", bundle);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    hostActivity.startActivity(intent);
                                }
                                break;
                            }
                            case 2: {
                                final Bundle param = new Bundle();
                                // The display text, not the link itself, is passed to
                                // SearchFriendsFragment as extra.member.
                                param.putString("extra.member", text);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override public void run() {
                                        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
                                                SearchFriendsFragment.class, param, 1);
                                    }
                                });
                                break;
                            }
                            case 3: {
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override public void run() {
                                        // The display text and the link type decide whether the
                                        // contact screen gets an email or a phone extra.
                                        showAddContactDialog(text, type);
                                    }
                                });
                                break;
                            }
                            case 4: {
                                ClipboardHelper.setClipboardText(AppContext.getContext(), text);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
            }
        });
        dialog.show();
        return dialog;
    }

    @Override
    public String getPageName() {
        return "groupNoticeList";
    }
}
