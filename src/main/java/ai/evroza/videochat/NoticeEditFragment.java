/*
 * Lets a user write a new group notice or change an existing one, then saves it to the server.
 * open packs the group id and an optional entry into arguments and presents this screen for a
 * result. onCreate turns those arguments into groupId, notice and isNew. onCreateView fills the
 * title and body editors and attaches live length counters. The title bar's confirm button
 * validates the trimmed text and copies it into notice, then showConfirmDialog asks for
 * confirmation. On confirmation saveNotice sends an add or edit call, updates the cached notice
 * store, broadcasts the change and returns the saved entry to the caller with RESULT_OK.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class NoticeEditFragment extends BaseContainerFragment {

    /**
     * Sent unchanged as the MIME type on every add and edit call in saveNotice.
     */
    String mimeType = "text/plain";
    String groupId = "";
    GroupNoticeEntry notice = null;
    /**
     * Chooses between the add and edit calls in saveNotice. It stays true when no arguments
     * arrive, so that case is handled as a new notice.
     */
    private boolean isNew = true;
    private TaskRunner taskRunner;

    ScrollView scrollView;
    EmojiconEditText titleEdit;
    EmojiconEditText contentEdit;
    TextView titleCounter;
    TextView contentCounter;

    /**
     * Both dialogs are kept in fields so a previous instance can be dismissed before a new one
     * replaces it, and so saveNotice can close the progress dialog when it finishes.
     */
    ConfirmDialog pendingDialog;
    LoadingDialog progressDialog;

    /**
     * Runs on the main thread through ThreadDispatcher, so any thread may call it. The result
     * comes back under request code 101, and a null entry opens the screen in new-notice mode.
     */
    public static void open(final Activity activity, final String groupId, final GroupNoticeEntry entry) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("extra_gid", groupId);
                args.putSerializable("extra_entry", entry);
                DalvenoContainerActivity.presentFragmentForResult(activity, NoticeEditFragment.class, args, 101);
            }
        });
        
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskRunner = new TaskRunner(this);
		Bundle config = getArguments();
        // Without arguments groupId stays empty, notice stays null and isNew keeps its default of
        // true.
        if (config == null) {
            return;
        }
        groupId = config.getString("extra_gid");
        notice = (GroupNoticeEntry) config.getSerializable("extra_entry");

        // An entry whose id is empty still counts as new. Its title and body prefill the editors,
        // but saving goes through addNotice rather than editNotice.
        isNew = notice == null || TextUtils.isEmpty(notice.id);
        if (isNew) {
            Analytics.logNetworkEventWithParam("GroupNotice", "EditNotice", "AddFromPlus");
        } else {
            Analytics.logNetworkEventWithParam("GroupNotice", "EditNotice", "AddFromMessage");
        }
    }

	@Override
	public void onDestroy() {
        super.onDestroy();
        taskRunner.cancelAll();
	}

    @Override
    public String getPageName() {
        return "groupNoticeEdit";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lb, null);

        titleEdit = (EmojiconEditText) v.findViewById(R.id.w8);
        contentEdit = (EmojiconEditText) v.findViewById(R.id.w3);
        scrollView = (ScrollView) v.findViewById(R.id.agv);

        titleCounter = (TextView) v.findViewById(R.id.amz);
        contentCounter = (TextView) v.findViewById(R.id.c8);

        // The counter limits of 300 and 5000 are the same limits the confirm handler enforces
        // before saving.
        titleEdit.addTextChangedListener(new TextLimitWatcher(activity, titleCounter, 300));
        contentEdit.addTextChangedListener(new TextLimitWatcher(activity, contentCounter, 5000));

        // Editor actions are cleared on both fields first. The content field keeps
        // IME_ACTION_NONE, and only the title field is reconfigured below, after its text has been
        // set.
        titleEdit.setOnEditorActionListener(null);
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
        contentEdit.setOnEditorActionListener(null);
        contentEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);

        // Placing the selection at the text's length puts the cursor after the existing text
        // instead of at the start.
        if (notice != null) {
            titleEdit.setText(notice.title);
            titleEdit.setSelection(notice.title.length());
            contentEdit.setText(notice.content);
            contentEdit.setSelection(notice.content.length());
        } else {
            titleEdit.setText("");
            contentEdit.setText("");
        }

        // A plain single-class text input with IME_ACTION_DONE makes the keyboard show a Done key
        // on the title instead of inserting line breaks.
        titleEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Capture soft enters in a singleLine EditText that is the last EditText.
                    	titleEdit.clearFocus();
                    	((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        return false;  // Let system handle all other null KeyEvents
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    // Capture most soft enters in multi-line EditTexts and all hard enters.
                    // They supply a zero actionId and a valid KeyEvent rather than
                    // a non-zero actionId and a null event like the previous cases.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // We capture the event when key is first pressed.
                    } else {
                        return true;   // We consume the event when the key is released.
                    }
                } else {
                    // We let the system handle it when the event is not null but the action isn't EditorInfo.IME_NULL
                    return false;
                }

                // We consume the event when the actionId is IME_ACTION_DONE, or when it is
                // EditorInfo.IME_NULL and the key is pressed down.
                return true;
            }
        });
        // Focuses the title when the screen opens, so typing starts there.
        titleEdit.requestFocus();
        titleEdit.requestFocusFromTouch();
        return v;
    }

	@Override
	protected void setupTitleBar(DalvenoContainerActivity activity,
			AppBarLayout appBarLayout, YCTitleBar titleBar) {
		titleBar.setTitle(R.string.a3f);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the navigation icon reports RESULT_CANCELED, so the caller gets
                // no entry back.
                setResultCode(Activity.RESULT_CANCELED);
                presentDefault();
            }
        });
        titleBar.setPositiveIcon(R.drawable.ah4);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: empty title, title over 300, empty body, body
                // over 5000. The first check that fails shows its message and stops. Lengths are
                // counted after trimming, so a 302-character title that ends in two spaces passes
                // as 300.
                String title = titleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();

                if (TextUtils.isEmpty(title)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.a3i, Snackbar.LENGTH_SHORT);
                    return;
                }

                if (title.length() > 300) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.a2w, Snackbar.LENGTH_SHORT);
                    return;
                }

                if (TextUtils.isEmpty(content)) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.a3h, Snackbar.LENGTH_SHORT);
                    return;
                }

                if (content.length() > 5000) {
                    SnackbarUtils.showSnackbar(scrollView, R.string.a2x, Snackbar.LENGTH_SHORT);
                    return;
                }

                // A new notice opened without an entry gets a fresh object here. saveNotice reads
                // the title and body from this field, so they must be stored before the confirm
                // dialog appears.
                if (notice == null) {
                    notice = new GroupNoticeEntry();
                }
                notice.title = title;
                notice.content = content;

                showConfirmDialog();
            }
        });
	}

    /**
     * Refreshes a "( current / max )" counter after every edit. The other two TextWatcher
     * callbacks do nothing.
     */
    class TextLimitWatcher implements TextWatcher {

        TextView counterView;
        int maxLength;
        Context context;

        TextLimitWatcher(
                Context context,
                TextView counterView,
                int maxLength) {

            this.counterView = counterView;
            this.maxLength = maxLength;
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Counts trimmed length, the same way the confirm handler validates, so leading and
            // trailing spaces never count toward the limit.
            int len = editable.toString().trim().length();
            updateCounter(context, counterView, len, maxLength);
        }

        void updateCounter(Context context, TextView counterView, int current, int max) {
            String currentStr = current + "";
            String maxStr = " / " + max;

            // Only the number is coloured. For current 12 and max 300 the text is "( 12 / 300 )",
            // and the span runs from index 2 to index 4, covering just "12". It uses colour fq
            // while within the limit and gh once over it.
            SpannableStringBuilder counterStr = new SpannableStringBuilder("( " + currentStr + maxStr + " )");
            if (current <= max) {
                counterStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.fq)), "( ".length(), ("( " + currentStr).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                counterStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gh)), "( ".length(), ("( " + currentStr).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            counterView.setText(counterStr);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Submits the save to taskRunner, which onDestroy cancels. The task depends on isNew, groupId
     * and the title and body already copied into notice by the confirm handler.
     */
    private void saveNotice() {

        taskRunner.submit(new TaskCallback() {
            @Override
            public void execute() {
                LoginEntry myself = UserDataManager.getAccountManager().getLoginEntry();
                GroupNoticeStore store = UserDataManager.getGroupNoticeManager();

                try {
                    if (isNew) {
                        // The server's returned entry is inserted at the front of the cached list
                        // for this group.
                        GroupNoticeEntry newEntry = GroupNoticeManager.addNotice(myself, groupId, mimeType, notice.title, notice.content);
                        store.addNoticeFirst(groupId, newEntry); // modify cache
                        Analytics.logNetworkEventWithParam("GroupNotice", "EditNotice", "CreateNotice");

                        // notice is replaced with the server's entry, so the last-popup record and
                        // the result intent both carry the saved version.
                        notice = newEntry;
                    } else {
                        // Editing reuses the existing notice id. The returned entry is moved to
                        // the top of the cache rather than added again.
                        GroupNoticeEntry newEntry = GroupNoticeManager.editNotice(myself, groupId, notice.id, mimeType, notice.title, notice.content);
                        store.moveNoticeToTop(groupId, newEntry); // modify cache
                        Analytics.logNetworkEventWithParam("GroupNotice", "EditNotice", "EditNotice");

                        notice = newEntry;
                    }
                    UserDataManager.getGroupNoticeManager().setLastPopupEntry(groupId, notice);
                    // The broadcast lets open notice lists for this group reload from the cache
                    // that was just updated.
                    GroupNoticeUtils.broadcastNoticeChanged(groupId);

                    SnackbarUtils.showSnackbar(scrollView, R.string.a3j, Snackbar.LENGTH_SHORT);

                    Intent data = new Intent();
                    data.putExtra("extra_entry", notice);
                    // The caller receives the saved entry under "extra_entry" with RESULT_OK, and
                    // then this screen closes.
                    setResultWithIntent(Activity.RESULT_OK, data);
                    presentDefault();

                } catch (ApiException e) {
                    FileLogger.info(Log.getStackTraceString(e));
                    if (e.statusNo == -13) {
                        SnackbarUtils.showSnackbar(scrollView, R.string.a2y, Snackbar.LENGTH_SHORT);
                    } else if (e.statusNo == -34) {
                        SnackbarUtils.showSnackbar(scrollView, R.string.a3g, Snackbar.LENGTH_SHORT);
                    } else {
                        SnackbarUtils.showSnackbar(scrollView, R.string.n1, Snackbar.LENGTH_SHORT);
                    }
                } finally {
                    // Runs after success and after an ApiException alike, so the progress dialog
                    // never stays up once the call returns.
                    DialogUtils.dismissDialog(progressDialog);
                }
            }
        });
    }

    private void showConfirmDialog() {
        // Any earlier confirm dialog is closed first, so repeated taps on the confirm button don't
        // stack dialogs.
        DialogUtils.dismissDialog(pendingDialog);
        pendingDialog = new ConfirmDialog(activity, getString(R.string.a3e));

        pendingDialog.getMessageView().setTextColor(activity.getResources().getColor(R.color.me));
        pendingDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any earlier progress dialog is closed before a new one is created and shown.
                // saveNotice later dismisses the dialog held in this field.
                DialogUtils.dismissDialog(progressDialog);

                progressDialog = null;
                progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.g_));
                progressDialog.show();

                saveNotice();
            }
        });
        pendingDialog.setNegativeButton(R.string.fm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
        pendingDialog.show();
    }
}
