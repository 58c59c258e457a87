/*
 * Edits the signed-in user's profile from one scrolling screen of rows plus a grid of uploaded
 * photos. Profile data is read on worker threads through ThreadHelper.execute, and views are only
 * touched inside ThreadHelper.postToMain blocks that first check the activity is alive. Row clicks
 * open dialogs, child screens or the camera and gallery, and their results come back through
 * onActivityResult. A new avatar can be scaled, EXIF-rotated and cropped before it is saved.
 * Broadcasts registered in onCreateView keep the photo grid and rows current, and onDestroyView
 * unregisters them and shuts the executor, so views and receivers live only between those two
 * calls.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.UserPhotoListEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Profile editor for the signed-in user. Each edit is written at once to the account and contact
 * stores and shown in its row. The profileChanged and avatarChanged flags then make onResume
 * upload the changes and report RESULT_OK; a profile edit is also uploaded once it is stored, as a
 * dialog's edit is followed by no resume and a child editor's result is stored after onResume.
 */
public class MeEditorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes 2 to 7 tag results from child screens. REQUEST_CODE_SCHOOL and
     * REQUEST_CODE_WORK equal the literal 6 and 7 that onClick launches with and that the switch
     * in onActivityResult matches. bindYearDescription uses them to choose which history field to
     * rewrite. Permission request codes 1, 2 and 5 are a separate numbering and are handled only
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_USER_NAME = 3;
    private static final int REQUEST_CODE_NATIVE_LANGUAGE = 4;
    private static final int REQUEST_CODE_SIGNATURE = 5;
    private static final int REQUEST_CODE_SCHOOL = 6;
    private static final int REQUEST_CODE_WORK = 7;
    /**
     * Image request codes. GALLERY tags the fallback pick intent and DRAWER the preferred one.
     * CAMERA_CROP tags the capture intent, and CROP tags the crop screen that both the drawer and
     * camera paths can start.
     */
    private static final int PICK_IMAGE_FROM_GALLERY = 1000;
    private static final int PICK_IMAGE_FROM_DRAWER = 1001;
    private static final int CROP = 1002;
    private static final int CAMERA_CROP = 1003;
    /**
     * Row names do not match what the rows hold; bindViews decides it. idRow shows the display
     * name in nameView, and nameRow shows the ycid in nameValue. albumRow shows the social-account
     * binding state in accountText. languageRow shows contact.location in locationText, and
     * locationRow shows contact.hometown in hometownText. photoRow shows educationHistory in
     * yearValue, and descriptionRow shows workHistory in descriptionValue.
     */
    private View avatarRow;
    private View idRow;
    private View nameRow;
    private View albumRow;
    private View genderRow;
    private View birthdayRow;
    private View languageRow;
    private View locationRow;
    private View photoRow;
    private View descriptionRow;
    private View nativeLanguageRow;
    private View signatureRow;
    private ContactFaceView avatarView;
    private TextView nameView;
    private TextView nameValue;
    private TextView phoneText;
    private TextView accountText;
    private TextView locationText;
    private TextView hometownText;
    private TextView yearValue;
    private TextView languageText;
    private TextView descriptionValue;
    private TextView birthdayText;
    private TextView genderText;
    private TextView genderLabel;
    private TextView signatureView;
    private View phoneRow;
    /**
     * Shown only while a camera photo is decoded, rotated and rewritten in the CAMERA_CROP branch,
     * and dismissed and nulled when that work fails or once the crop step is started.
     */
    private ProgressDialog saveProgressDialog;
    private ProgressDialog uploadProgressDialog;
    /**
     * Built lazily by showAvatarPicker and nulled when an item is picked, so the next avatar click
     * builds it again.
     */
    private ListDialog photoPickerDialog;
    /**
     * Created fresh in each onCreateView and handed to the photo grid adapter; onDestroyView shuts
     * it down and nulls it.
     */
    public TaskExecutor requestQueue;
    /**
     * Gets first claim on activity results and permission results; when it reports a code as
     * handled, this fragment does nothing more with it.
     */
    UserPhotoUploader photoController = null;
    RecyclerView photoList;
    PhotoListAdapter photoAdapter;
    /**
     * Both flags are set on the main thread by dialogs and on worker threads by result handlers.
     * No shown code sets them back to false, so once set, every later onResume calls
     * saveLoginState again.
     */
    private boolean profileChanged = false;
    private boolean avatarChanged = false;
    /**
     * The last avatar bitmap chosen. saveLoginState stores it in the contact store under
     * contact.account.
     */
    private Bitmap pendingAvatar;
    /**
     * The one profile object that every edit path changes in place and passes to saveProfile and
     * saveContact. bindContact replaces it, so the last bind wins. onClick ignores all rows until
     * it is non-null.
     */
    private ContactEntry contact;
    private AppDialog bindDialog;
    /**
     * Set from the access token in the login callback's onAccountResult; the token is read later
     * by the bind task submitted in onSuccess.
     */
    private String facebookId;
    private String facebookToken;
    private LoginFlow facebookLoginHelper = null;

    /**
     * Created once in the constructor rather than per view, and cancelled but not nulled in
     * onDestroyView; it runs the account-bind task started from bindFacebook.
     */
    private TaskRunner taskRunner;
    /**
     * Defaults to "mfrom". bindViews overwrites it from the arguments, and it becomes "" when the
     * arguments lack that key.
     */
    private String fromSource = "mfrom";

    public MeEditorFragment() {
        super();
        fromSource = "mfrom";
        taskRunner = new TaskRunner(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView nulls this executor, so each new view needs its own before bindViews hands
        // it to the photo adapter.
        requestQueue = new  TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 5);
        View retView = inflater.inflate(R.layout.oq, container, false);

        bindViews(retView);
        // listen to profile changes
        Broadcasts.register(profileReceiver, "dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED");
        // Both actions reach the same listener, which tells them apart by action string; the
        // pairing unregister happens in onDestroyView.
        Broadcasts.register(profileReceiver, "dalveno.actions.ACTION_PROFILE_UPDATED");
        return retView;
    }

    @Override
    protected void initTitleBar(DalvenoContainerActivity containerActivity, AppBarLayout toolbarContainer, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.b_1);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Every row follows one pattern: the amr child gets the label, the ak_ child holds the value,
     * the aku child is hidden, and the row routes clicks to onClick. The photo grid has four
     * columns with square cells (screen width minus 56dp) / 4 wide. For example, if the screen is
     * 1080 pixels and dpToPx(56) gives 168, each cell is (1080 − 168) / 4 = 228 pixels.
     */
    private void bindViews(View retView) {
        // photos
        photoList = (RecyclerView) retView.findViewById(R.id.a5q);
        photoList.setLayoutManager(new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false));
        photoController = new UserPhotoUploader(this);
        photoAdapter = new PhotoListAdapter(
                activity,
                this,
                photoController,
                requestQueue,
                (DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(56)) / 4);
        // The adapter starts loading the photo list before it is attached. It also gets the
        // controller as its listener, so upload events from the controller update the grid.
        photoAdapter.loadPhotos();
        photoList.setAdapter(photoAdapter);
        photoController.setListener(photoAdapter);

        // avatar
        avatarRow = retView.findViewById(R.id.azz);
        avatarView = (ContactFaceView) avatarRow.findViewById(R.id.azy);
        avatarRow.setOnClickListener(this);

        idRow = retView.findViewById(R.id.b01);
        // t is reused to set each row's label and is not kept afterwards.
        TextView t = (TextView) idRow.findViewById(R.id.amr);
        t.setText(R.string.b9k);
        nameView = (TextView) idRow.findViewById(R.id.ak_);
        idRow.findViewById(R.id.aku).setVisibility(View.GONE);
        idRow.setOnClickListener(this);


        nameRow = retView.findViewById(R.id.b03);
        t = (TextView) nameRow.findViewById(R.id.amr);
        t.setText(R.string.me_editor_id);
        nameValue = (TextView) nameRow.findViewById(R.id.ak_);
        nameRow.findViewById(R.id.aku).setVisibility(View.GONE);
        nameRow.setOnClickListener(this);

        // phone
        phoneRow = retView.findViewById(R.id.b02);
        t = (TextView) phoneRow.findViewById(R.id.amr);
        t.setText(R.string.b9j);
        phoneText = (TextView) phoneRow.findViewById(R.id.ak_);
        phoneRow.findViewById(R.id.aku).setVisibility(View.GONE);
        phoneRow.setOnClickListener(this);

        albumRow = retView.findViewById(R.id.b00);
        t = (TextView) albumRow.findViewById(R.id.amr);
        t.setText(R.string.azo);
        accountText = (TextView) albumRow.findViewById(R.id.ak_);
        albumRow.findViewById(R.id.aku).setVisibility(View.GONE);
        albumRow.setOnClickListener(this);

        // gender
        genderRow = retView.findViewById(R.id.azu);
        genderLabel = (TextView) genderRow.findViewById(R.id.amr);
        genderLabel.setText(R.string.b9_);
        genderText = (TextView) genderRow.findViewById(R.id.ak_);
        genderRow.findViewById(R.id.aku).setVisibility(View.GONE);
        genderRow.setOnClickListener(this);

        // birth
        birthdayRow = retView.findViewById(R.id.azt);
        t = (TextView) birthdayRow.findViewById(R.id.amr);
        t.setText(R.string.b96);
        birthdayText = (TextView) birthdayRow.findViewById(R.id.ak_);
        birthdayRow.findViewById(R.id.aku).setVisibility(View.GONE);
        birthdayRow.setOnClickListener(this);

        languageRow = retView.findViewById(R.id.azs);
        t = (TextView) languageRow.findViewById(R.id.amr);
        t.setText(R.string.hg);
        locationText = (TextView) languageRow.findViewById(R.id.ak_);
        languageRow.findViewById(R.id.aku).setVisibility(View.GONE);
        languageRow.setOnClickListener(this);

        locationRow = retView.findViewById(R.id.azv);
        t = (TextView) locationRow.findViewById(R.id.amr);
        t.setText(R.string.a6y);
        hometownText = (TextView) locationRow.findViewById(R.id.ak_);
        locationRow.findViewById(R.id.aku).setVisibility(View.GONE);
        locationRow.setOnClickListener(this);

        photoRow = retView.findViewById(R.id.ay7);
        t = (TextView) photoRow.findViewById(R.id.amr);
        t.setText(R.string.a6v);
        yearValue = (TextView) photoRow.findViewById(R.id.ak_);
        // Education and work values may need two lines, so these two rows allow it, while the
        // other value views keep their layout default.
        yearValue.setMaxLines(2);
        photoRow.findViewById(R.id.aku).setVisibility(View.GONE);
        photoRow.setOnClickListener(this);

        descriptionRow = retView.findViewById(R.id.b4v);
        t = (TextView) descriptionRow.findViewById(R.id.amr);
        t.setText(R.string.a75);
        descriptionValue = (TextView) descriptionRow.findViewById(R.id.ak_);
        descriptionValue.setMaxLines(2);
        descriptionRow.findViewById(R.id.aku).setVisibility(View.GONE);
        descriptionRow.setOnClickListener(this);

        // languages
        nativeLanguageRow = retView.findViewById(R.id.azw);
        t = (TextView) nativeLanguageRow.findViewById(R.id.amr);
        t.setText(R.string.a71);
        languageText = (TextView) nativeLanguageRow.findViewById(R.id.ak_);
        nativeLanguageRow.findViewById(R.id.aku).setVisibility(View.GONE);
        nativeLanguageRow.setOnClickListener(this);

        // Signature
        signatureRow = retView.findViewById(R.id.b09);
        t = (TextView) signatureRow.findViewById(R.id.amr);
        t.setText(R.string.a73);
        signatureView = (TextView) signatureRow.findViewById(R.id.ak_);
        signatureRow.findViewById(R.id.aku).setVisibility(View.GONE);
        signatureRow.setOnClickListener(this);



        // The first profile load runs on a worker because refreshProfile reads the account manager
        // before it posts to the main thread. onStart runs it again, so a first show loads twice.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                refreshProfile();
            }
        });


        // Read after the rows are bound. A missing arguments bundle leaves the constructor's
        // default in place.
        Bundle args = getArguments();
        if (args != null) {
            fromSource = args.getString("extra_from_toMeEditor", "");
        }
    }

    /**
     * Loads in two phases. Whatever the account manager has cached is bound at once. If the cached
     * profile or the cached face is missing, a second worker fetches both and binds them too. So a
     * cached profile with no cached face is shown twice, first from cache and then from the fetch.
     * Each main-thread block checks the activity is still alive before touching views. The album
     * row is refreshed on every call, whatever the profile path did.
     */
    private void refreshProfile() {
        AccountManager2 am = ServiceLocator.getAccountManager();
        // With no account manager the screen cannot show anything, so it calls presentDefault and
        // stops, skipping the album row refresh as well.
        if (am == null) {
            presentDefault();
            return;
        }
        final ContactEntry cachedContact = am.getCachedProfile();
        final Bitmap cachedFace = am.getCachedFace();

        boolean needRequest = false;
        if (cachedContact == null) {
            needRequest = true;
        }
        if (cachedFace == null) {
            needRequest = true;
        }

        // show whatever is cached at once, then load what is missing
        if (cachedContact != null || cachedFace != null) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return ;
                    }
                    if (cachedContact != null) {
                        bindContact(cachedContact);
                    }

                    if (cachedFace != null) {
                        avatarView.setFaceBitmap(cachedFace);
                    }
                }
            });
        }
        if (needRequest) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    AccountManager2 am = ServiceLocator.getAccountManager();
                    if (am == null) {
                        presentDefault();
                        return;
                    }
                    // Called again inside the worker rather than reused from the outer scope,
                    // since this block may run after the outer call has returned.
                    final ContactEntry contact = am.getProfile();
                    final Bitmap face = am.getUserFace();
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityAlive()) {
                                return ;
                            }
                            if (contact != null) {
                                bindContact(contact);
                            }
                            if (face != null) {
                                avatarView.setFaceBitmap(face);
                            }
                        }
                    });
                }
            });
        }

        refreshAlbumRow();
    }

    /**
     * Stores the entry as the current contact, then fills every row. Each value falls back to a
     * placeholder string when empty. A gender of zero or less and a birthday of exactly 0 count as
     * unset, which is why the date picker never stores 0. Location and hometown keys are turned
     * into display names through ConfigListParser and fall back to the raw key when no name is
     * found. Education and work hold structured history, and only the school or employer name
     * extracted by ContactEntry is shown.
     */
    private void bindContact(ContactEntry entry) {
        if (isActivityGone()) {
            return ;
        }
        if (entry == null) {
            return ;
        }

        this.contact = entry;
        if (TextUtils.isEmpty(entry.name)) {
            nameView.setText(entry.getMaskedDisplayName());
        } else {
            nameView.setText(entry.name);
        }

        if (TextUtils.isEmpty(entry.ycid)) {
            nameValue.setText(R.string.b97);
        } else {
            nameValue.setText(entry.ycid);
        }

        phoneText.setText(entry.phoneNumber);

        // contact is the same object as entry after the assignment above, so this reads the new
        // value.
        if (contact.gender <= 0) {
            genderText.setText(R.string.b97);
        } else {
            genderText.setVisibility(View.VISIBLE);
            genderText.setText(describeGender(entry.gender));
        }

        if (entry.birthday == 0) {
            birthdayText.setText(R.string.b97);
        } else {
            birthdayText.setVisibility(View.VISIBLE);
            birthdayText.setText(TimeZoneInfo.formatDate(entry.birthday));
        }

        if (TextUtils.isEmpty(entry.location)) {
            locationText.setText(R.string.t_);
        } else {
            String display = ConfigListParser.formatDisplayName(this.activity.getApplicationContext(), entry.location);
            if (TextUtils.isEmpty(display)) {
                locationText.setText(entry.location);
            } else {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(display);
            }
        }
        if (TextUtils.isEmpty(entry.signature)) {
            signatureView.setText(R.string.a77);
        } else {
            if (TextUtils.isEmpty(entry.signature)) {
                signatureView.setText(R.string.a77);
            } else {
                signatureView.setVisibility(View.VISIBLE);
                signatureView.setText(entry.signature);
            }
        }

        if (TextUtils.isEmpty(entry.hometown)) {
            hometownText.setText(R.string.ta);
        } else {
            String display = ConfigListParser.formatDisplayName(this.activity.getApplicationContext(), entry.hometown);
            if (TextUtils.isEmpty(display)) {
                hometownText.setText(entry.hometown);
            } else {
                hometownText.setVisibility(View.VISIBLE);
                hometownText.setText(display);
            }
        }

        if (TextUtils.isEmpty(entry.educationHistory)) {
            yearValue.setText(R.string.a6u);
        } else {
            // When the history text is present but yields no school name, the row shows the same
            // placeholder as when it is empty.
            String display = ContactEntry.schoolName(entry.educationHistory);
            if (TextUtils.isEmpty(display)) {
                yearValue.setText(R.string.a6u);
            } else {
                yearValue.setVisibility(View.VISIBLE);
                yearValue.setText(display);
            }
        }

        if (TextUtils.isEmpty(entry.workHistory)) {
            descriptionValue.setText(R.string.a74);
        } else {
            String display = ContactEntry.employerName(entry.workHistory);
            if (TextUtils.isEmpty(display)) {
                descriptionValue.setText(R.string.a74);
            } else {
                descriptionValue.setVisibility(View.VISIBLE);
                descriptionValue.setText(display);
            }
        }

        // Both native and other languages go into one line of text; an empty result from
        // describeLanguages gets the placeholder.
        String languages = LanguageNames.describeLanguages(entry.nativeLanguage, entry.languages);
        if (TextUtils.isEmpty(languages)) {
            languageText.setText(R.string.tb);
        } else {
            languageText.setVisibility(View.VISIBLE);
            languageText.setText(languages);
        }
    }

    /**
     * Maps gender 1 and 2 to their two labels; 0, negatives and any other value get the third
     * label. The gender dialog only offers 1 and 2.
     */
    private String describeGender(int gender) {

        if (gender == 1) {
            return getString(R.string.b9b);
        } else if (gender == 2) {
            return getString(R.string.b9a);
        } else {
            return getString(R.string.b9c);
        }
    }

    /**
     * Reads the binding state on a worker and applies it on the main thread. A bound account
     * removes the row's click listener, so bindFacebook cannot be started again from here. An
     * unbound account restores this fragment as the listener. A missing settings object leaves the
     * row as it was.
     */
    private void refreshAlbumRow() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                UserSettings userSettings = ServiceLocator.getUserSettings();
                if (userSettings == null) {
                    return;
                }
                final boolean bindedFacebook = userSettings.isBindedFacebook();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return ;
                        }
                        if (bindedFacebook) {
                            accountText.setText(R.string.b98);
                            albumRow.setOnClickListener(null);
                        } else {
                            accountText.setText(R.string.b99);
                            albumRow.setOnClickListener(MeEditorFragment.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs every time the fragment becomes visible, including on return from a child editor, so
     * rows pick up changes other screens stored.
     */
    @Override
    public void onStart() {
        super.onStart();

        // refresh profile
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                refreshProfile();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from a child editor resumes this fragment, so pending edits are uploaded here.
        // The child editor's own result is stored and uploaded by its worker, which runs later.
        // With no change the result stays RESULT_CANCELED.
        if (profileChanged || avatarChanged) {
            saveLoginState();
        } else {
            setResultCode(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Releases what onCreateView and bindViews set up: the broadcast listener, all four dialogs,
     * the executor, and any queued tasks on taskRunner. The dialog fields are nulled so a later
     * view does not reuse dismissed instances.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Broadcasts.unregister(profileReceiver);

        DialogUtil.dismissDialog(bindDialog);
        bindDialog = null;

        DialogUtil.dismissDialog(saveProgressDialog);
        saveProgressDialog = null;

        DialogUtil.dismissDialog(uploadProgressDialog);
        uploadProgressDialog = null;

        DialogUtil.dismissDialog(photoPickerDialog);
        photoPickerDialog = null;

        if (requestQueue != null) {
            requestQueue.shutdown();
            requestQueue = null;
        }

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }
    }

    /**
     * RESULT_OK is set at once on the calling thread, which is often itself a worker. The upload
     * runs on another worker and needs a login entry. If the entry is not logged in, one quiet
     * login attempt is made, and a null entry means nothing is uploaded. Both flags are read when
     * the worker runs, not when it was queued. The avatar path also stores pendingAvatar under
     * contact.account, so contact must have been bound by then.
     */
    private void saveLoginState() {
        setResultCode(Activity.RESULT_OK);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                boolean uploadSuccess = false;
                if (loginEntry != null) {
                    if (loginEntry.isLoggedIn()) {
                        uploadSuccess = true;
                    }
                }
                if (loginEntry != null && !uploadSuccess) {
                    uploadSuccess = LoginManager.peekInstance().loginWithoutRelogin();
                }
                Logger.info("login user avaliable: " + uploadSuccess);
                if (uploadSuccess) {
                    if (profileChanged) {
                        // Only a failed profile upload is reported to the user, with a short
                        // snackbar; the face upload's outcome is not checked here.
                        if (!ServiceLocator.getAccountManager().uploadProfileChanges()) {
                            ToastUtil.showSnackbar(activity, R.string.b4q, Snackbar.LENGTH_SHORT);
                        }
                    }
                    if (avatarChanged) {
                        ServiceLocator.getAccountManager().uploadFaceChanges();
                        ServiceLocator.getContactManager().saveFaceBitmap(contact.account, pendingAvatar);
                    }
                }
            }
        });
    }

    /**
     * Every click is ignored until a contact has been bound, because each branch reads or changes
     * contact.
     */
    @Override
    public void onClick(View view) {
        if (contact == null) {
            return;
        }
        if (view == avatarRow) {
            showAvatarPicker();
        } else if (view == idRow) {
            Bundle args = new Bundle();
            args.putString("extra_from", MeEditorFragment.class.getName());
            args.putString("extra_string_name", contact.name);
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(
                    this,
                    NameEditFragment.class,
                    args,
                    REQUEST_CODE_USER_NAME,
                    1);
        } else if (view == nameRow) {
            // The ycid can only be set once: when one exists this row shows a snackbar, and
            // otherwise IdentityFragment opens without a request code, so nothing returns to
            // onActivityResult from it.
            if (!TextUtils.isEmpty(contact.ycid)) {
                ToastUtil.showSnackbar(this.activity, R.string.tk, Snackbar.LENGTH_LONG);
                return;
            }
            DalvenoContainerActivity.presentFragment(this.activity, IdentityFragment.class, null);
        } else if (view == albumRow) {
            bindFacebook();
        } else if (view == genderRow) {
            showGenderDialog();
        } else if (view == birthdayRow) {
            showBirthdayPicker();
        } else if (view == languageRow) {
            // The cascading dialog is built with false for location and with true for the hometown
            // row below; otherwise both branches work the same way. An unchanged key only closes
            // the dialog. A changed key is stored at once on the contact, both stores are written
            // on a worker that then starts the upload, and the row text is set right away.
            final CascadingListDialog languageDialog = new CascadingListDialog(this.activity, false);
            languageDialog.setResultListener(new CascadingListDialog.OnResultListener() {
                @Override
                public void onResult(String key, String name) {
                    if (contact == null) {
                        return ;
                    }
                    boolean isUndefined = false;
                    // An empty key or name shows the "undefined" string for a moment. The
                    // display-name lookup below then replaces that text or hides the value.
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(name)) {
                        isUndefined = true;
                    }

                    if (!key.equals(contact.location)) {
                        contact.location = key;
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                ServiceLocator.getAccountManager().saveProfile(contact);
                                ServiceLocator.getContactManager().saveContact(contact);
                                profileChanged = true;
                                saveLoginState();
                            }
                        });
                        locationText.setText(isUndefined ? getString(R.string.b9i) : name);

                        ViewGroup.LayoutParams or = languageRow.getLayoutParams();

                        // Unlike bindContact, which falls back to the raw key, this path hides the
                        // value when the key has no display name.
                        if (TextUtils.isEmpty(contact.location)) {
                            locationText.setVisibility(View.GONE);
                        } else {
                            String display = ConfigListParser.formatDisplayName(activity.getApplicationContext(), contact.location);
                            if (TextUtils.isEmpty(display)) {
                                locationText.setVisibility(View.GONE);
                            } else {
                                locationText.setVisibility(View.VISIBLE);
                                locationText.setText(display);
                            }
                        }
                        // Also set here on the main thread, so onResume sees the change even if
                        // the worker has not run yet.
                        profileChanged = true;
                    }
                    DialogUtil.dismissDialog(languageDialog);
                }
            });
            languageDialog.show();
        } else if (view == nativeLanguageRow) {
            Bundle args = new Bundle();
            args.putString("extra.native-language", contact.nativeLanguage);
            // Sends the current native language and language list to the language screen under
            // request code 4, which onActivityResult handles as REQUEST_CODE_NATIVE_LANGUAGE.
            args.putStringArrayList("extra.languages", contact.languages);
            DalvenoContainerActivity.presentActivityForResultWithAnim(
                    activity,
                    UserProfileLanguageFragment.class,
                    args,
                    REQUEST_CODE_NATIVE_LANGUAGE,
                    1);
        } else if (view == locationRow) {
            final CascadingListDialog languageDialog = new CascadingListDialog(this.activity, true);
            languageDialog.setResultListener(new CascadingListDialog.OnResultListener() {
                @Override
                public void onResult(String key, String name) {
                    boolean isUndefined = false;
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(name)) {
                        isUndefined = true;
                    }

                    // This branch has no null check on contact inside the callback, unlike the
                    // location branch above.
                    if (!key.equals(contact.hometown)) {
                        contact.hometown = key;
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                ServiceLocator.getAccountManager().saveProfile(contact);
                                ServiceLocator.getContactManager().saveContact(contact);
                                profileChanged = true;
                                saveLoginState();
                            }
                        });
                        hometownText.setText(isUndefined ? getString(R.string.b9i) : name);

                        // As with location, the hometown value is hidden rather than showing the
                        // raw key when no display name is found.
                        if (TextUtils.isEmpty(contact.hometown)) {
                            hometownText.setVisibility(View.GONE);
                        } else {
                            String display = ConfigListParser.formatDisplayName(activity.getApplicationContext(), contact.hometown);
                            if (TextUtils.isEmpty(display)) {
                                hometownText.setVisibility(View.GONE);
                            } else {
                                hometownText.setVisibility(View.VISIBLE);
                                hometownText.setText(display);
                            }
                        }

                        profileChanged = true;
                    }
                    DialogUtil.dismissDialog(languageDialog);
                }
            });
            languageDialog.show();
        } else if (view == signatureRow) {
            Bundle args = new Bundle();
            args.putString("extra_string_name", contact.signature);
            // The signature screen gets the current signature under the same extra key the name
            // editor uses. Its result returns as REQUEST_CODE_SIGNATURE.
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(
                    this,
                    UserProfileSignatureFragment.class,
                    args,
                    REQUEST_CODE_SIGNATURE,
                    1);
        } else if (view == photoRow) {
            // Here extra_from is 0 and the result returns as code 6, stored in contact.educationHistory.
            // descriptionRow passes 1 and code 7, stored in contact.workHistory.
            Bundle args = new Bundle();
            args.putInt("extra_from", 0);
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(
                    this,
                    UserProfileHistoryEditFragment.class,
                    args,
                    6,
                    1);
        } else if (view == descriptionRow) {
            Bundle args = new Bundle();
            args.putInt("extra_from", 1);
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(
                    this,
                    UserProfileHistoryEditFragment.class,
                    args,
                    7,
                    1);
        } else if (view == phoneRow) {
            // The phone number cannot be edited here; the row only shows the same snackbar as an
            // already-set ycid.
            ToastUtil.showSnackbar(this.activity, R.string.tk, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * values and labels are parallel arrays, so list position 0 means gender 1 and position 1
     * means gender 2. Taps only move the adapter's selection. Nothing is stored until the positive
     * button is pressed, and then only if the chosen value differs from contact.gender.
     */
    private void showGenderDialog() {

        final int[] values = new int[]{1, 2};
        String[] labels = new String[] {
                AppContext.getContext().getResources().getString(R.string.b9b),
                AppContext.getContext().getResources().getString(R.string.b9a)
        };
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setStyle(1);
        builder.setTitle(R.string.b9_);

        // fill the list content
        final RadioIntAdapter adapter = new RadioIntAdapter(getContext(), values, labels);
        adapter.setSelectedValue(contact.gender);
        builder.setAdapter(adapter);
        builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // Tapping the second entry gives position 1, so values[1] is 2.
                int newValue = values[position];
                adapter.setSelectedValue(newValue);
            }
        });

        builder.setPositiveButton(R.string.r8, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int choice = adapter.getSelectedValue();
                if (choice != contact.gender) {
                    contact.gender = choice;
                    // Captured as a final local so the worker saves the object this choice was
                    // written into.
                    final ContactEntry entry = contact;
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getAccountManager().saveProfile(entry);
                            ServiceLocator.getContactManager().saveContact(entry);
                            profileChanged = true;
                            saveLoginState();
                        }
                    });

                    genderText.setText(describeGender(choice)); // update ui directly
                    profileChanged = true;
                }
            }
        });
        builder.show();
    }

    /**
     * The picker opens on the stored birthday. An unset birthday of 0 opens on the epoch date in
     * the device's time zone, which can be the last day of 1969 west of UTC. The chosen date is
     * stored as local midnight. Future dates are rejected with a snackbar, and an unchanged date
     * does nothing.
     */
    private void showBirthdayPicker() {

        // get current value
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(contact.birthday);
        final int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // pop up
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, y);
                c.set(Calendar.MONTH, m);
                c.set(Calendar.DAY_OF_MONTH, d);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long newValue = c.getTimeInMillis();
                // 0 means unset in bindContact, so a date whose local midnight is exactly the
                // epoch is stored as 1. For example, choosing 1970-01-01 in a UTC time zone gives
                // 0, which becomes 1.
                if (newValue == 0) {
                    newValue = 1;
                }
                long now = System.currentTimeMillis();
                if (newValue != contact.birthday) {
                    // Compared with the current time, so today's date passes because its midnight
                    // is already past.
                    if (newValue < now) {
                        contact.birthday = newValue;
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                // This path writes the contact store before the account profile,
                                // and it calls refreshProfile before rebinding so the new value is
                                // bound last.
                                ServiceLocator.getContactManager().saveContact(contact);
                                ServiceLocator.getAccountManager().saveProfile(contact);

                                refreshProfile();
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        bindContact(contact);
                                        // Here the flag and the upload are handled on the main
                                        // thread, after the rebind.
                                        profileChanged = true;
                                        saveLoginState();
                                    }
                                });
                            }
                        });
                    } else {
                        ToastUtil.showSnackbar(activity, R.string.ak0, Snackbar.LENGTH_LONG);
                    }
                }
            }
        };
        DatePickerDialog dlg = new DatePickerDialog(
                this.activity,
                R.style.n3,
                listener,
                year,
                month,
                day);
        dlg.show();
    }

    /**
     * A leftover temp file is deleted first so an old capture is not mistaken for the new one.
     * Nothing happens while storage is not ready. Item 0 is the camera and item 1 the album. Each
     * permission helper returns true when it had to ask. The flow then stops, and
     * onRequestPermissionsResult resumes it with the same codes, 1 and 5 for the camera and 2 for
     * the album.
     */
    private void showAvatarPicker() {

        PictureUtils.deleteTempFile();
        if (!AppContext.isStorageReady()) {
            return;
        }

        if (photoPickerDialog == null) {
            photoPickerDialog = new ListDialog(activity);
            String camera = getString(R.string.a8t);
            String album = getString(R.string.a8p);
            List<String> items = new ArrayList<String>();
            items.add(camera);
            items.add(album);
            photoPickerDialog.setItems(items);
            photoPickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // The dialog is only dismissed and forgotten while the activity is alive;
                        // otherwise the field keeps the old instance.
                        if (!isActivityGone()) {
                            DialogUtil.dismissDialog(photoPickerDialog);
                            photoPickerDialog = null;
                        }
                        if (PermissionHelper.requestCameraFragment(MeEditorFragment.this, 1)) {
                            return;
                        }
                        if (PermissionHelper.requestWriteExternalStorageFragment(MeEditorFragment.this, 5)) {
                            return;
                        }
                        launchCameraCrop();
                    } else if (position == 1) {
                        if (!isActivityGone()) {
                            DialogUtil.dismissDialog(photoPickerDialog);
                            photoPickerDialog = null;
                        }
                        if (PermissionHelper.requestWriteExternalStorageFragment(MeEditorFragment.this, 2)) {
                            return;
                        }
                        launchGalleryPicker();
                    }
                }
            });
        }
        photoPickerDialog.show();
    }

    /**
     * The capture intent is built from contentView. A null intent or a launch exception ends the
     * attempt with no message to the user.
     */
    private void launchCameraCrop() {
        Intent cameraIntent = PictureUtils.createCaptureIntent(this.contentView);
        if (cameraIntent != null) {
            try {
                startActivityForResult(cameraIntent, CAMERA_CROP);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the intent from getPickImageIntent, tagged DRAWER. It falls back to the older pick
     * intent, tagged GALLERY, and shows a snackbar only when neither can be built.
     */
    private void launchGalleryPicker() {
        Intent pickIntent = PictureUtils.getPickImageIntent();
        try {
            if (pickIntent != null) {
                startActivityForResult(pickIntent, PICK_IMAGE_FROM_DRAWER);
            } else {
                Intent oldPickIntent = PictureUtils.createPickImageIntent();
                if (oldPickIntent != null) {
                    startActivityForResult(oldPickIntent, PICK_IMAGE_FROM_GALLERY);
                } else {
                    ToastUtil.showSnackbar(
                            this.contentView,
                            R.string.b8d,
                            Snackbar.LENGTH_SHORT
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The login helper sees every result first, cancelled ones included, since the account login
     * returns here too. After that only RESULT_OK goes on. The photo controller can then claim the
     * code before this switch looks at it. Avatar results only update the view, pendingAvatar and
     * avatarChanged, and save the face locally; the upload waits for onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (facebookLoginHelper != null) {
            facebookLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (photoController != null && photoController.onActivityResult(requestCode, resultCode, data)) {
            return ;
        }
        Logger.info("requestCode:" + requestCode);
        switch (requestCode) {
            case PICK_IMAGE_FROM_GALLERY: {
                // The picked URI is turned into a file path and decoded scaled. Nothing is cropped
                // on this path.
                final Bitmap bitmap = PictureUtils.decodeScaledBitmap(PictureUtils.getPathFromUri(data.getData()));
                PictureUtils.deleteTempFile();
                if (bitmap != null) {
                    avatarView.setFaceBitmap(bitmap); // update ui directly
                    pendingAvatar = bitmap;
                    avatarChanged = true;
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getAccountManager().saveFace(bitmap);
                        }
                    });
                }
                break;
            }
            // Some pickers return no URI and write the image to the temp file instead, so that
            // path is tried before giving up. Document and content URIs go through the crop
            // screen. Other URIs, such as the temp file, are decoded and used directly.
            case PICK_IMAGE_FROM_DRAWER: {
                Uri selectedImageUri = null;
                if (data != null) {
                    selectedImageUri = data.getData();
                }
                if (selectedImageUri == null) {
                    String parpath = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(parpath)) {
                        selectedImageUri = Uri.fromFile(new File(parpath));
                    }
                }
                if (selectedImageUri == null) {
                    return;
                }
                final String path = FilePathResolver.resolvePath(activity, selectedImageUri);
                if (DocumentsHelper.isDocumentUri(activity, selectedImageUri) || selectedImageUri.getScheme().equals("content")) {
                    try {
                        Intent intent = PictureUtils.createCropIntent(path);
                        startActivityForResult(intent, CROP);
                    } catch (ActivityNotFoundException e) {
                        // With no crop app installed, the image is loaded at 500 by 500 on a
                        // worker. The face is saved from that worker, and the view and flags are
                        // updated in a main-thread post that checks the activity first.
                        ThreadHelper.execute(new Runnable() {
                            public void run() {
                                final Bitmap map = BitmapUtil.loadBitmap(path, 500, 500);
                                if (map != null) {
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }
                                            avatarView.setFaceBitmap(map);
                                            pendingAvatar = map;
                                            avatarChanged = true;
                                        }
                                    });
                                    ServiceLocator.getAccountManager().saveFace(map);
                                }
                                PictureUtils.deleteTempFile();
                            }
                        });
                    }
                } else {
                    Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                    PictureUtils.deleteTempFile();
                    if (bitmap != null) {
                        final Bitmap map = bitmap;
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                ServiceLocator.getAccountManager().saveFace(map);
                            }
                        });
                        avatarView.setFaceBitmap(bitmap); // update ui directly
                        pendingAvatar = bitmap;
                        avatarChanged = true;
                    }
                }
                break;
            }
            case CROP: {
                // The crop screen reports its output through the "image-path" extra. A missing
                // path or an undecodable file ends here and leaves the temp file in place.
                String filePath = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }
                Bitmap bitmap = PictureUtils.decodeScaledBitmap(filePath);
                if (bitmap == null) {
                    return;
                }
                // The decoded crop is zoomed to 500 by 500 before use, matching the size the
                // no-crop fallbacks load at.
                final Bitmap avimap = BitmapUtil.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (avimap != null) {
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getAccountManager().saveFace(avimap);
                        }
                    });
                    avatarView.setFaceBitmap(avimap); // update ui directly
                    pendingAvatar = avimap;
                    avatarChanged = true;
                }
                break;
            }
            // The camera writes to the temp file, which is read back by path. A progress dialog
            // covers the decode, rotate and rewrite steps on a worker. The rotated image is
            // written back to the same file as JPEG so that the crop screen gets an upright
            // picture.
            case CAMERA_CROP: {
                if (isActivityGone()) {
                    return;
                }
                String parpath = PictureUtils.getTempFilePath(false);
                Uri uriPhoto = null;
                if (!TextUtils.isEmpty(parpath)) {
                    uriPhoto = Uri.fromFile(new File(parpath));
                }

                if (uriPhoto == null) {
                    return;
                }

                final String albumPath = FilePathResolver.resolvePath(activity, uriPhoto);

                if (saveProgressDialog == null) {
                    saveProgressDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.g_));
                }
                saveProgressDialog.show();
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(albumPath, options);
                        int size = 800;
                        if (options.outHeight > size) {
                            // The sample size is the height divided by 800, rounded. For example,
                            // a 3000-pixel-high photo gives 3.75 + 0.5 = 4.25, so 4. A height of
                            // 1000 gives 1.75, so 1, and a height of exactly 800 fails the test
                            // and also uses 1. BitmapFactory rounds sample sizes down to a power
                            // of two, so a result of 3 decodes like 2.
                            options.inSampleSize = (int) ((float) options.outHeight / (float) size + 0.5);
                        } else {
                            options.inSampleSize = 1;
                        }
                        options.inJustDecodeBounds = false;
                        Bitmap sourceBitmap = BitmapFactory.decodeFile(albumPath, options);
                        // An unreadable photo only closes the progress dialog; no message is shown
                        // and the temp file is kept.
                        if (sourceBitmap == null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return;
                                    }
                                    if (saveProgressDialog != null) {
                                        try {
                                            saveProgressDialog.dismiss();
                                        } catch (Throwable t) {
                                        }
                                        saveProgressDialog = null;
                                    }
                                }
                            });
                            return ;
                        }
                        int orientation = BitmapUtil.getExifOrientation(albumPath);
                        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                            sourceBitmap = BitmapUtil.rotateByOrientation(sourceBitmap, true, orientation);
                        }
                        BitmapUtil.saveToFile(sourceBitmap, new File(albumPath), Bitmap.CompressFormat.JPEG);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return;
                                }
                                try {
                                    Intent cropIntent = PictureUtils.createCropIntent(albumPath);
                                    startActivityForResult(cropIntent, CROP);
                                } catch (ActivityNotFoundException e) {
                                    ThreadHelper.execute(new Runnable() {
                                        public void run() {
                                            final Bitmap map = BitmapUtil.loadBitmap(albumPath, 500, 500);
                                            if (map != null) {
                                                ThreadHelper.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isActivityAlive()) {
                                                            return;
                                                        }
                                                        avatarView.setFaceBitmap(map);
                                                        pendingAvatar = map;
                                                        avatarChanged = true;
                                                    }
                                                });
                                                ServiceLocator.getAccountManager().saveFace(map);
                                            }
                                            PictureUtils.deleteTempFile();
                                        }
                                    });
                                } finally {
                                    // Runs whether the crop screen started or the fallback was
                                    // queued, so the dialog closes before any fallback bitmap is
                                    // loaded.
                                    if (!isActivityGone() && saveProgressDialog != null) {
                                        try {
                                            saveProgressDialog.dismiss();
                                        } catch (Throwable t) {
                                        }
                                        saveProgressDialog = null;
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            }
            // Like the other child-screen results below, this runs on a worker. A missing contact
            // triggers a refresh and is then checked again. A changed value is written to both
            // stores, the rows are rebound on the main thread, and the upload is started directly
            // instead of waiting for onResume.
            case REQUEST_CODE_LOCATION:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (contact == null) {
                            refreshProfile();
                        }
                        if (contact == null) {
                            return ;
                        }
                        // The location screen returns key and name under the list extras; as in
                        // the dialog path, empty values show the "undefined" string until
                        // bindContact replaces it.
                        String key = data.getStringExtra("extra_string_key_list");
                        String name = data.getStringExtra("extra_string_name_list");
                        boolean isUndefined = false;
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(name)) {
                            isUndefined = true;
                        }
                        if (contact != null && !key.equals(contact.location)) {
                            contact.location = key;

                            ServiceLocator.getAccountManager().saveProfile(contact);
                            ServiceLocator.getContactManager().saveContact(contact);

                            final String newValue = isUndefined ? getString(R.string.b9i) : name;
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    locationText.setText(newValue);
                                    bindContact(contact);
                                }
                            });
                            profileChanged = true;
                            saveLoginState();
                        }
                    }
                });
                break;
            case REQUEST_CODE_USER_NAME:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (contact == null) {
                            refreshProfile();
                        }
                        if (contact == null) {
                            return ;
                        }
                        // A missing name is treated as "", so clearing the name still counts as a
                        // change when one was set.
                        String name = data.getStringExtra("extra_string_name");
                        if (TextUtils.isEmpty(name)) {
                            name = "";
                        }
                        if (contact != null && !name.equals(contact.name)) {
                            contact.name = name;

                            ServiceLocator.getAccountManager().saveProfile(contact);
                            // The name change uses updateContact with true instead of saveContact,
                            // unlike every other field here.
                            ServiceLocator.getContactManager().updateContact(contact, true);

                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    nameView.setText(contact.name);
                                    bindContact(contact);
                                }
                            });
                            profileChanged = true;
                            saveLoginState();
                        }
                    }
                });
                break;
            case REQUEST_CODE_NATIVE_LANGUAGE:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (contact == null) {
                            refreshProfile();
                        }
                        if (contact == null) {
                            return ;
                        }

                        String nativeLanguage = data.getStringExtra("extra.native-language");
                        ArrayList<String> languages = data.getStringArrayListExtra("extra.languages");
                        // Both language lists are joined with commas and the trailing comma is
                        // dropped, so they compare as plain strings. For example, ["en", "fr"]
                        // gives "en,fr", and an empty list gives "". A change in the native
                        // language or in the joined list stores the returned list object as it is.
                        StringBuilder newTempList = new StringBuilder();
                        for (String s : languages) {
                            newTempList.append(s);
                            newTempList.append(",");
                        }
                        if (newTempList.length() >= 1) {
                            newTempList.deleteCharAt(newTempList.length() - 1);
                        }
                        String newList = newTempList.toString();
                        Logger.info("nativeLanguage:" + nativeLanguage + ", newList:" + newList);
                        StringBuilder oldTempList = new StringBuilder();
                        if (contact != null) {
                            for (String s : contact.languages) {
                                oldTempList.append(s);
                                oldTempList.append(",");
                            }
                        }
                        if (oldTempList.length() >= 1) {
                            oldTempList.deleteCharAt(oldTempList.length() - 1);
                        }
                        String oldList = oldTempList.toString();
                        if ((contact != null && !nativeLanguage.equals(contact.nativeLanguage))
                                || !TextUtils.equals(oldList, newList)) {
                            contact.nativeLanguage = nativeLanguage;
                            contact.languages = languages;

                            ServiceLocator.getAccountManager().saveProfile(contact);
                            ServiceLocator.getContactManager().saveContact(contact);

                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    bindContact(contact);
                                }
                            });
                            profileChanged = true;
                            saveLoginState();
                        }
                    }
                });
                break;
            case REQUEST_CODE_SIGNATURE:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (contact == null) {
                            refreshProfile();
                        }
                        if (contact == null) {
                            return ;
                        }
                        String sig = data.getStringExtra("extra_string_name");
                        // A missing signature is stored as "", so clearing an existing signature
                        // is saved as a change.
                        boolean isUndefined = TextUtils.isEmpty(sig);
                        if (isUndefined) {
                            sig = "";
                        }
                        Logger.info("new signature:" + isUndefined + ", sig:" + sig + ", mEntry.sig:" + contact.signature);
                        if (!sig.equals(contact.signature)) {
                            contact.signature = sig;

                            ServiceLocator.getAccountManager().saveProfile(contact);
                            ServiceLocator.getContactManager().saveContact(contact);

                            // The upload starts before the row is redrawn. An empty signature then
                            // hides the value, whereas bindContact would show a placeholder.
                            profileChanged = true;
                            saveLoginState();
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityAlive()) {
                                        return ;
                                    }
                                    if (TextUtils.isEmpty(contact.signature)) {
                                        signatureView.setVisibility(View.GONE);
                                    } else {
                                        if (TextUtils.isEmpty(contact.signature)) {
                                            signatureView.setVisibility(View.GONE);
                                        } else {
                                            signatureView.setVisibility(View.VISIBLE);
                                            signatureView.setText(contact.signature);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            // Education and work come back from the same history editor. The literal code picks
            // which history field bindYearDescription rewrites and which row's text it compares
            // against.
            case 6:
                bindYearDescription(data, REQUEST_CODE_SCHOOL, yearValue);
                break;
            case 7:
                bindYearDescription(data, REQUEST_CODE_WORK, descriptionValue);
                break;
        }
    }

    /**
     * A field initializer, so the listener exists before onCreateView registers it. A photo-list
     * change fetches the list on a worker and hands it to the adapter on the main thread. A
     * profile update reruns the whole refreshProfile load on a worker.
     */
    Broadcasts.BroadcastListener profileReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED".equals(action)) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        final UserPhotoListEntry photos = ServiceLocator.getUserSocialManager().getPhotoList();
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityAlive()) {
                                    return ;
                                }
                                if (photoAdapter != null) {
                                    photoAdapter.setPhotoList(photos);
                                }
                            }
                        });
                    }
                });
            } else if ("dalveno.actions.ACTION_PROFILE_UPDATED".equals(action)) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return ;
                        }
                        refreshProfile();
                    }
                });
            }
        }
    };

    /**
     * Does nothing when the returned year matches the stored one and the returned description
     * matches the text the row shows now. For school the stored year comes from yearName, and for
     * work from lastStartDate. When the row shows its placeholder, that placeholder text is what
     * gets compared. Otherwise the chosen history field is replaced by the string built from the
     * returned description and year alone, then saved, rebound and uploaded.
     */
    private void bindYearDescription(Intent data, int requestCode, TextView bindTextView) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (contact == null) {
                    refreshProfile();
                }
                if (contact == null) {
                    return;
                }
                String year = data.getStringExtra("extra.string.year");
                String desc = data.getStringExtra("extra.string.desc");
                String tvDesc = bindTextView.getText().toString().trim();
                String schoolYear = "";
                if (requestCode == REQUEST_CODE_SCHOOL) {
                    schoolYear = ContactEntry.yearName(contact.educationHistory);
                } else if (requestCode == REQUEST_CODE_WORK) {
                    schoolYear = ContactEntry.lastStartDate(contact.workHistory);
                }
                if (TextUtils.equals(schoolYear, year) && tvDesc.equals(desc)) {
                    return;
                }
                if (requestCode == REQUEST_CODE_SCHOOL) {
                    String msg = ContactEntry.buildSchoolJson(desc, year);
                    contact.educationHistory = msg;

                } else if (requestCode == REQUEST_CODE_WORK) {
                    String msg = ContactEntry.buildEmployerJson(desc, year);
                    contact.workHistory = msg;
                } else {
                    // Any code other than school or work returns here without saving.
                    return;
                }
                ServiceLocator.getAccountManager().saveProfile(contact);
                ContactManager csc = ServiceLocator.getContactManager();
                // Only this path checks the contact manager for null; the other handlers call it
                // directly.
                if (csc != null) {
                    csc.saveContact(contact);
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        bindContact(contact);
                    }
                });
                profileChanged = true;
                saveLoginState();
            }
        });
    }

    /**
     * The login helper is created once and kept so onActivityResult can forward its results. Its
     * callback is replaced on each call. The token captured in onAccountResult is what the bind
     * task sends after onSuccess. Error, failure and cancel each show their own snackbar, and
     * isBindMode returning true puts the helper in bind mode.
     */
    public void bindFacebook() {

        if (facebookLoginHelper == null) {
            facebookLoginHelper = new LoginFlow(this);
        }
        String introduction = getString(R.string.iv);
        facebookLoginHelper.setIntroduction(introduction);
        facebookLoginHelper.setCallback(new LoginFlow.Callback() {
            @Override
            public void onAccountResult(AccountKitResult result) {
                if (result == null) {
                    return;
                }
                if (result.getAccessToken() == null) {
                    return ;
                }
                facebookId = result.getAccessToken().getUserId();
                facebookToken = result.getAccessToken().getToken();
            }

            @Override
            public void onError(final SdkLoginException error) {
                ToastUtil.showSnackbar(contentView, R.string.it, Snackbar.LENGTH_SHORT);
            }

            @Override
            public void onFailure() {
                ToastUtil.showSnackbar(contentView, R.string.is, Snackbar.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                // The album row is refreshed right away, so a successful bind drops the row's
                // click listener, and the bind request runs afterwards on taskRunner.
                refreshAlbumRow();
                FacebookHelper.syncProfilePicture();
                if (taskRunner != null) {
                    taskRunner.submit(new SafeTask() {
                        @Override
                        public void runTask() {
                            try {
                                // An API error from the bind call is only logged; the user gets no
                                // message.
                                FacebookLogin.bindFacebook(UserDataManager.getAccountManager().getLoginEntry(), facebookToken, false);
                            } catch (ApiException exception) {
                                Logger.info("me bind facebook error = " + exception.toString());
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                ToastUtil.showSnackbar(contentView, R.string.iu, Snackbar.LENGTH_SHORT);
            }

            @Override
            public boolean isBindMode() {
                return true;
            }
        });
        facebookLoginHelper.start();
    }

    /**
     * The photo controller may use its own permission codes, so it is asked first. Code 1 is the
     * camera. A grant there still needs storage, which asks again under code 5 or launches the
     * camera. Code 2 is storage for the gallery, and code 5 is storage for the camera. A denial or
     * an empty grant array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (photoController.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return ;
        }
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.requestWriteExternalStorageFragment(this, 5)) {
                        return ;
                    }
                    launchCameraCrop();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryPicker();
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCameraCrop();
                }
                break;
        }
    }

    /**
     * A fixed page identifier that does not depend on which row was opened.
     */
    @Override
    public String getPageName() {
        return "meEditor";
    }
}
