/*
 * Login-flow page that collects the user's display name and avatar once an account has been
 * created. On creation it stores the login key, entry and action in global config on a worker
 * thread, then logs out, saves the passed entry and attempts a login to load the profile. A
 * KeyboardAdjuster keeps the name field in view. The confirm button submits the name and uploads
 * profile and face changes. The avatar tap leads to camera capture or gallery picking through
 * request codes 1003, 1002, 1001 and 1000, and permission codes 1, 2 and 3. initProfile fills the
 * face and name from the server, then from Facebook or a device Google account.
 */
package ai.evroza.videochat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.cmp.material.YcBottomLineEditText;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.pager.CommonPagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields are touched from both worker threads and the main thread; UI changes are always posted
 * back to the main thread.
 */
public class LoginPageKey extends AuthBaseFragment implements TextWatcher, View.OnClickListener{
  private ImageView avatarView;
  private Button confirmButton;
  private YcBottomLineEditText nameEdit;
  private ContactFaceView faceView;
  private String nameText;
  private ProgressDialog progressDialog;
  ListDialog listDialog;
  /**
   * Guards initProfile so the server fetch and UI fill run once per view creation; reset in
   * onViewCreated.
   */
  private boolean profileInitialized = false;
  // 键盘弹出时调整滚动
  KeyboardAdjuster keyboardAdjuster = null;

  @Override
  protected String getPagerTag() {
    return getSuccessKey();
  }

  @Override
  public String getPagerTitle() {
    return "regSuccess";
  }

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    Analytics.logEventWithParam(AppContext.getContext(), "registerStepKeys", "showedAddProfileView", getFromKey());

    // Config writes go to a worker thread so onCreate does not block on storage.
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        UserDataManager.getGlobalConfig().setLoginKey(getSuccessKey());

        // Both values come from the launch arguments and may be absent.
        LoginEntry entry = (LoginEntry) getSerializable("loginEntry");
        if (entry != null) {
          UserDataManager.getGlobalConfig().setLoginEntry(entry);
          UserDataManager.getGlobalConfig().setRetryCount(entry.retryCount);
        }

        String action = (String) getSerializable("action");
        UserDataManager.getGlobalConfig().setAction(action);
      }
    });
  }

  @Override
  protected String getPageKey() {
    return "inputProfile";
  }

  @Override
  public void finishPager() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.jm, container, false);
    YCTitleBar title = (YCTitleBar)view.findViewById(R.id.a8h);
    title.setTitle(R.string.r9);
    title.setNavigationIcon(R.color.hr);
    ScrollView scrollView = (ScrollView)view.findViewById(R.id.a89);
    faceView = (ContactFaceView)view.findViewById(R.id.awx);
    avatarView = (ImageView)view.findViewById(R.id.awv);
    faceView.setOnClickListener(this);
    nameEdit = (YcBottomLineEditText)view.findViewById(R.id.aww);
    nameEdit.addTextChangedListener(this);
    InputFilter[] filters = new InputFilter[1];
    // The base LengthFilter enforces the 20-character cap; this override only adds a warning.
    filters[0] = new InputFilter.LengthFilter(20) {

      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Fires on any edit made while the text already holds exactly 20 characters, just before
        // the base filter drops the extra input.
        if(!TextUtils.isEmpty(dest) && dest.length() == 20){
          SnackbarUtils.showSnackbar(rootView, R.string.rc, -1);
        }
        return super.filter(source, start, end, dest, dstart, dend);
      }
    };
    nameEdit.setFilters(filters);
    confirmButton = (Button)view.findViewById(R.id.awu);
    confirmButton.setOnClickListener(this);
    // Stays disabled until afterTextChanged sees non-empty text.
    confirmButton.setEnabled(false);
    // 键盘弹出时调整滚动
    keyboardAdjuster = new KeyboardAdjuster(view, scrollView, nameEdit);
    // Listener stays registered until onDestroyView calls stop().
    keyboardAdjuster.start();
    Runnable requestFocusAction = new Runnable() {
      @Override
      public void run() {
        if (isPagerInactive()) return;
        try {
          nameEdit.requestFocus();
          KeyboardUtils.showKeyboard(nameEdit);
        }catch (Throwable e) {

        }
      }
    };
    // The 200ms delay lets the view be laid out and attached before focus and the keyboard are
    // requested.
    ThreadDispatcher.postToMainDelayed(requestFocusAction, 200);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The keyboard is hidden before the adjuster is stopped, so the last layout change can still
    // be handled.
    nameEdit.clearFocus();
    KeyboardUtils.hideKeyboard(nameEdit);
    // 移除布局监听
    keyboardAdjuster.stop();
    keyboardAdjuster = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    nameEdit.clearFocus();
    KeyboardUtils.hideKeyboard(nameEdit);
    DialogUtils.dismissDialog(progressDialog);
    DialogUtils.dismissDialog(listDialog);
    FacebookHelper.dismissDialogs();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Shown before any early return, so every path below must dismiss it.
    final Dialog loadingDialog = showProgressDialogById(R.string.lz);
    final LoginEntry loginEntry = (LoginEntry)getSerializable("loginEntry");
    profileInitialized = false;
    // Without the entry no account can be set up; the page stays open with an empty profile.
    if (loginEntry == null) {
      FileLogger.info("error get loginEntry from launch argument, abort");
      DialogUtils.dismissDialog(loadingDialog);
      return;
    }
    ThreadDispatcher.execute(new Runnable() {
      @Override
      public void run() {
        try {
          setupAccount(loginEntry);
        } catch (Throwable t) {
          FileLogger.infoWithThrowable("error occured", t);
        } finally {
          // Runs even when setup throws, so the loading dialog never stays open and the name field
          // still gets focus.
          DialogUtils.dismissDialog(loadingDialog);

          Runnable requestFocusAction = new Runnable() {
            @Override
            public void run() {
              if (isPagerInactive()) return;
              try {
                nameEdit.requestFocus();
                KeyboardUtils.showKeyboard(nameEdit);
              } catch (Throwable e) {

              }
            }
          };
          ThreadDispatcher.postToMainDelayed(requestFocusAction, 200);

          // Reads the entry saved by the account manager, not the local copy, whose login info was
          // cleared.
          FacebookHelper.updateLoginState(UserDataManager.getAccountManager().getLoginEntry(), false);
        }
      }

      private void setupAccount(LoginEntry loginEntry) {
        // Logging out first discards any previous session before the new entry is saved.
        UserDataManager.getAccountManager().logout();
        // save the newly input login entry details.
        UserDataManager.getAccountManager().saveLoginEntry(loginEntry);
        // Cleared after saving, so the argument copy holds no login info while the stored one
        // does.
        loginEntry.clearLoginInfo();

        // If the entry lacks what login needs, no login or profile setup happens.
        if (!loginEntry.isReady()) return;
        // The false passed here differs from submitRegister, which passes true.
        if (LoginManager.peekInstance().login(false)) {
          initProfile(UserDataManager.getAccountManager().getLoginEntry());

          UserDataManager.getUserSettings().setRegistered(true);
          ContactManager contactManager = UserDataManager.getContactManager();
          int numOfMainContacts = contactManager.countGroupMembers("contact.group.name.main_contact");
          // Zero or negative counts set both the empty-main-contacts flags and the no-friends
          // flags.
          if (numOfMainContacts <= 0) {
            UserDataManager.getUserSettings().setMainContactsEmpty(true);
            UserDataManager.getUserSettings().setMainContactsEmptyTip(true);
            UserDataManager.getUserSettings().setNoFriends(true);
            UserDataManager.getUserSettings().setNoFriendsTip(true);
          } else {
            String[] accounts = contactManager.getGroupAccounts("contact.group.name.main_contact");

            String[] remain_contacts = AccountUtils.getContactKeys();
            // Removes from accounts whatever remains after removing the contact keys, so if
            // removeStrings drops listed items, only accounts also present in the key list are
            // kept; the next line repeats this with the other keys.
            accounts = ArrayUtils.removeStrings(accounts, asList(ArrayUtils.removeStrings(accounts, asList(remain_contacts))));
            remain_contacts = AccountUtils.getOtherContactKeys();
            accounts = ArrayUtils.removeStrings(accounts, asList(ArrayUtils.removeStrings(accounts, asList(remain_contacts))));
            // A null result skips the flags; only a non-null empty array marks the user as
            // friendless.
            if (accounts != null && accounts.length <= 0) {
              UserDataManager.getUserSettings().setNoFriends(true);
              UserDataManager.getUserSettings().setNoFriendsTip(true);
            }
          }
          // Logged only after a successful login.
          Analytics.logEvent(AppContext.getContext(), "registerOk");
        }
      }
    });
  }

  private boolean isActivityReady() {
    CommonPagerActivity activity = CommonPagerActivity.getActiveInstance();
    boolean result = true;
    result = result && activity != null;
    // Evaluated only when the previous check held, so a null activity never reaches this call.
    result = result && !activity.isFinishing();
    result = result && activity.scheduleRequestCheck();
    if (result) {
      String callTip = activity.updateCallTip();
      // Even with a ready activity, an empty call tip makes the result false.
      if (TextUtils.isEmpty(callTip)) result = false;
    }

    return result;
  }

  private boolean readNameInput() {
    Editable nameInput = nameEdit.getEditableText();
    // Leading and trailing spaces are removed, so input of only spaces counts as empty.
    String nameText = (nameInput == null ? "" : nameInput.toString().trim());

    if (TextUtils.isEmpty(nameText)) {
      SnackbarUtils.showSnackbar(rootView, R.string.rb, -1);
      return false;
    }
    // Stored in the field so validateName and submitRegister read the same trimmed value.
    this.nameText = nameText;
    return true;
  }

  private boolean validateName() {
    if (TextUtils.isEmpty(nameText)) {
      showSimpleDialog(R.string.rb, R.string.kt);
      return false;
    }
    // Input is already capped at 20 by the filter; this check covers text that avoided it.
    if (nameText.length() > 20) {
      showSimpleDialog(R.string.rc, R.string.kt);
      return false;
    }
    return true;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private long lastClickTime = 0;
  @Override
  public void afterTextChanged(Editable s) {
    // Checked on the raw text, so spaces alone enable the button even though readNameInput rejects
    // them.
    if (TextUtils.isEmpty(s)) {
      confirmButton.setEnabled(false);
    } else {
      confirmButton.setEnabled(true);
    }
  }

  @Override
  public void onClick(View v) {
    // Taps within 500ms of the previous one, on either button, are dropped.
    if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
      // double click, ignore
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();

    nameEdit.clearFocus();
    KeyboardUtils.hideKeyboard(nameEdit);

    // A null view maps to -1, which matches neither button.
    int id = (v == null ? -1 : v.getId());
    if (id == R.id.awu) {
      submitRegister();
    } else if (id == R.id.awx) {
      onAvatarClick();
    }
  }

  private void launchCameraCapture() {
    // Request code 1003 is handled in onActivityResult, which reads the temp file path rather than
    // the result intent.
    Intent intent = PictureUtils.createCaptureIntent(faceView);
    // check if camera capture is ready
    if (intent != null) {
      try {
        // 1003: camera capture
        startActivityForResult(intent, 1003);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void launchGalleryPick() {
    // launch system gallery, pick photo
    Intent intent = PictureUtils.getPickImageIntent();
    try {
      if (intent != null) {
        // 1001: pick image (document picker)
        startActivityForResult(intent, 1001);
      } else {
        // Fallback picker whose result, code 1000, is resolved through
        // PictureUtils.getPathFromUri.
        intent = PictureUtils.createPickImageIntent();
        if (intent != null) {
          // 1000: pick image
          startActivityForResult(intent, 1000);
        } else {
          SnackbarUtils.showSnackbar(rootView, R.string.b8d, -1);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void submitRegister() {
    // Shows its own snackbar on empty input, so no further message is needed here.
    if (!readNameInput()) return;
    if (activity != null) {
      final LoginEntry loginEntry = (LoginEntry) getSerializable("loginEntry");
      if (loginEntry == null) return;
      // Runs after the entry check, so the dialogs only appear when an entry exists.
      if (!validateName()) return;
      // Copied to a final local so the worker thread reads the value current at click time.
      final String name = nameText;
      ThreadDispatcher.execute(new Runnable() {
        @Override
        public void run() {
          // Called before the readiness check, so it runs even when login is skipped.
          onLoginSuccess(loginEntry, false, null);
          if (!loginEntry.isReady()) return;

          // Unlike the setup in onViewCreated, login here is called with true.
          if (LoginManager.peekInstance().login(true)) {
            // successfully login: the login state is held by the saved entry (the page's copy
            // was stored without it)
            if (!initProfile(UserDataManager.getAccountManager().getLoginEntry())) return;
            // initProfile returned true, but the profile may still be null, for example when it
            // was already initialized elsewhere.
            ContactEntry profile = UserDataManager.getAccountManager().getProfile();
            if (profile == null) return;
            // check whether name was changed.
            if (!name.equals(profile.name)) {
              // The profile is updated and saved only when the typed name differs from the stored
              // one.
              profile.name = name;

              UserDataManager.getAccountManager().updateProfile(profile);
              UserDataManager.getContactManager().saveContact(profile);
            }
            UserProfileManager userProfileManager = UserDataManager.getAccountManager();
            if (userProfileManager != null) {
              userProfileManager.uploadProfileChanges();
              userProfileManager.uploadFaceChanges();
            }

            // The success event is logged when either a name or a face thumbnail exists.
            if (TextUtils.isEmpty(profile.name) &&
                UserDataManager.getAccountManager().getUserFaceThumb() == null) {
              // pass. user doesn't input name or upload face
            } else {
              Analytics.logEvent(AppContext.getContext(), "registerAliasOk");
            }

          }
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // Cancelled or failed results are ignored for every request code, including those passed to
    // super.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    switch (requestCode) {
      case 1003:
        // camera capture
        if (progressDialog == null) {
          // Created once and reused across captures.
          progressDialog = ProgressDialogs.createProgressDialog(getActivity(),
                  getString(R.string.g_));
        }
        progressDialog.show();
        Uri uri = null;
        // The camera writes into the temp file, so the result intent is not used.
        String mCameraPath = PictureUtils.getTempFilePath(false);
        if (!TextUtils.isEmpty(mCameraPath)) {
          uri = Uri.fromFile(new File(mCameraPath));
        }
        if (uri == null) return;
        final String path = FilePathResolver.getPathFromUri(AppContext.getContext(), uri);
        ThreadDispatcher.execute(new Runnable() {
          @Override
          public void run() {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            final int MAX_HEIGHT = 800;
            if (options.outHeight > MAX_HEIGHT) {
              // Adding 0.5 before truncation rounds the ratio; example: 2000px tall gives 2.5+0.5,
              // so the sample size is 3, while 1800px gives 2.
              options.inSampleSize = (int) ((float) options.outHeight / (float) MAX_HEIGHT + 0.5);
            } else {
              options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitMap = BitmapFactory.decodeFile(path, options);
            if (bitMap == null) {
              DialogUtils.dismissDialog(progressDialog);
              return;
            }
            // The rotated image is saved back over the same file, so the crop step receives an
            // upright picture.
            int angle = ImageUtils.getExifOrientation(path);

            if (angle != ExifInterface.ORIENTATION_NORMAL) {
              bitMap = ImageUtils.rotateByOrientation(bitMap, true, angle);
            }
            ImageUtils.saveToFile(bitMap, new File(path), Bitmap.CompressFormat.JPEG);
            ThreadDispatcher.postToMain(new Runnable() {
              @Override
              public void run() {
                try {
                  // Throwing here sends API 18 devices to the same no-crop path used when no crop
                  // activity exists.
                  if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // API 18 (JB-MR2): skip cropping, load the image directly
                    throw new ActivityNotFoundException();
                  }
                  Intent cropIntent = PictureUtils.createCropIntent(path);
                  // 1002: crop image
                  startActivityForResult(cropIntent, 1002);
                } catch (ActivityNotFoundException e) {
                  // crop activity may not be found on this device.
                  // to avoid crash, we simply load image and complete the selection.
                  ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                      // Loaded at up to 500 by 500 on a worker thread because decoding may be
                      // slow.
                      final Bitmap bitMap = ImageUtils.loadBitmap(path, 500, 500);
                      if (bitMap != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                          @Override
                          public void run() {
                            // The view may have gone while decoding ran, so the UI is touched only
                            // if the page is still attached and active.
                            if (isDetached() || !isPagerActive()) return;
                            faceView.setFaceBitmap(bitMap);
                            avatarView.setVisibility(View.GONE);
                          }
                        });
                        // The face is stored even if the page has gone and the view update was
                        // skipped.
                        UserDataManager.getAccountManager().updateFace(bitMap);
                      }
                      // Runs whether or not decoding succeeded, so the temp file never lingers.
                      PictureUtils.deleteTempFile();
                    }
                  });
                } finally {
                  // Runs after either the crop launch or the fallback start; the dialog is not
                  // dismissed if the activity is gone or finishing.
                  if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null) {
                    progressDialog.dismiss();
                  }
                }
              }
            });
          }
        });
        break;
      case 1002: {
        // now crop complete. user pick a image, and is done cropping
        String pickedFile = data.getStringExtra("image-path");
        if (TextUtils.isEmpty(pickedFile)) return;
        // load the cropped image
        Bitmap bmp = PictureUtils.decodeScaledBitmap(pickedFile);
        // Deleted right after decoding, since the bitmap now holds the data.
        PictureUtils.deleteTempFile();

        if (bmp != null) {
          if (faceView != null) {
            faceView.setFaceBitmap(bmp);
            avatarView.setVisibility(View.GONE);
          }

          UserDataManager.getAccountManager().updateFace(bmp);
        }
      }
      break;
      case 1001: {
        // image picked with the document picker
        if (data == null) return;
        // Some pickers return no URI; then the temp file path is used instead.
        Uri uri2 = data.getData();
        if (uri2 == null) {
          String mCameraPath2 = PictureUtils.getTempFilePath(false);
          if (!TextUtils.isEmpty(mCameraPath2)) {
            uri2 = Uri.fromFile(new File(mCameraPath2));
          }
        }
        if (uri2 == null) return;
        final String path2 = FilePathResolver.getPathFromUri(getActivity(), uri2);
        boolean doc = DocumentsHelper.isDocumentUri(getActivity(), uri2);
        boolean content = "content".equals(uri2.getScheme());
        // Document and content URIs go through cropping; plain file URIs are decoded directly
        // below.
        if (doc || content) {
          // document or content uri, crop it
          try {
            Intent cropIntent = PictureUtils.createCropIntent(path2);
            startActivityForResult(cropIntent, 1002);
          } catch (ActivityNotFoundException e2) {
            // crop activity may not be found on this device.
            // to avoid crash, we simply load image and complete the selection.
            ThreadDispatcher.execute(new Runnable() {
              @Override
              public void run() {
                final Bitmap bitMap = ImageUtils.loadBitmap(path2, 500, 500);
                if (bitMap != null) {
                  ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                      if (isDetached() || !isPagerActive()) return;
                      faceView.setFaceBitmap(bitMap);
                      avatarView.setVisibility(View.GONE);
                    }
                  });

                  UserDataManager.getAccountManager().updateFace(bitMap);
                }
                PictureUtils.deleteTempFile();
              }
            });
          }
          // Returns so the direct-decode path below is not run as well.
          return;
        }

        // not document or content path, directly load it
        Bitmap bmp2 = PictureUtils.decodeScaledBitmap(path2);
        PictureUtils.deleteTempFile();
        if (bmp2 != null) {
          if (faceView != null) {
            faceView.setFaceBitmap(bmp2);
            avatarView.setVisibility(View.GONE);
          }

          UserDataManager.getAccountManager().updateFace(bmp2);
        }
      }
      break;
      case 1000: {
        // now image picked, load it
        String pickedPath = PictureUtils.getPathFromUri(data.getData());
        Bitmap bmp = PictureUtils.decodeScaledBitmap(pickedPath);
        PictureUtils.deleteTempFile();

        if (bmp != null) {
          faceView.setFaceBitmap(bmp);
          avatarView.setVisibility(View.GONE);
          UserDataManager.getAccountManager().updateFace(bmp);
        }
      }
      break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private void onAvatarClick() {
    PictureUtils.deleteTempFile();

    // Without a network the tap is ignored; the temp file has already been deleted.
    if (!AppContext.isNetworkReady()) return;
    showAvatarDialog();
  }

  /**
   * Synchronized because the setup in onViewCreated and submitRegister may call it from two worker
   * threads at once.
   */
  synchronized boolean initProfile(LoginEntry loginEntry) {
    // initialize user's profile, only happen once.
    if (profileInitialized) {
      FileLogger.info("User profile is already initialized!" + UserDataManager.getAccountManager().getProfile());
      return true;
    }

    // Final copy so the posted runnable can read the phone number.
    final LoginEntry entry = loginEntry;

    // check whether user has logged in
    if (!entry.isLoggedIn()) {
      return false;
    }

    // On success the face and profile are read here on the worker thread, and then shown on the
    // main thread.
    if (UserDataManager.getAccountManager().fetchProfileFromServer(false)) {
      final Bitmap faceBitmap = UserDataManager.getAccountManager().getUserFaceThumb();
      final ContactEntry profile = UserDataManager.getAccountManager().getProfile();

      ThreadDispatcher.postToMain(new Runnable() {
        @Override
        public void run() {
          // Posted work may run after the page is closed, so it stops if the activity is gone or
          // finishing.
          if (isActivityGone())
              return;

          faceView.setFaceBitmap(faceBitmap);
          avatarView.setVisibility(View.GONE);

          if (profile != null) {
            if (!TextUtils.isEmpty(profile.name)) {
              nameEdit.setText(profile.name);
            } else {
              // there is no name, use the login phone number
              nameEdit.setText("");
              // The phone number goes into the profile but not the field, so the field stays empty
              // and empty_name stays true.
              profile.name = entry.phoneNumber;
            }
          } else {
            nameEdit.setText("");
          }
          // check whether name is valid
          boolean empty_avatar = (faceBitmap == null);
          // The field text is checked too, so a profile name that never reached the field still
          // counts as missing.
          boolean empty_name = (profile == null || TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(nameEdit.getText()));
          // Facebook is asked only when the activity is ready; otherwise a name is taken from the
          // device account.
          if (isActivityReady() && (empty_avatar || empty_name)) {
            loadAvatarAndName(empty_avatar, empty_name);
          } else {
            fillDefaultName();
          }
        }
      });
    } else {
      FileLogger.info("unable to create default user profile, app might fail.");
      return false;
    }

    // profile initialize done.
    profileInitialized = true;
    return true;
  }

  private void fillDefaultName() {
    // get account name from device
    if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
      try {
        // Any failure reading accounts is logged and leaves the field empty.
        Account[] accounts = AccountManager.get(AppContext.getContext()).getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
          for (Account account : accounts) {
            String name = account.name;
            // Only names containing '@' are used, and the first such account wins.
            if (!TextUtils.isEmpty(name) && name.contains("@")) {
              // Keeps the part before '@'; example: "abc@xyz" gives "abc".
              name = name.substring(0, name.indexOf("@"));
              nameEdit.setText(name);
              break;
            }
          }
        }
      } catch (Exception e) {
        FileLogger.info("  Occur error in getting google account:" + e.getMessage());
      }
    }
  }

  private boolean isActivityGone() {
    // Treated as gone when detached as well as when the activity is missing or finishing.
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || isDetached())
      return true;

    return false;
  }

  private void loadAvatarAndName(final boolean needAvatar, final boolean needName) {
    // Must start on the main thread.
    ThreadUtils.ensureUiThread();
    FacebookHelper.fetchFacebookUser(new FacebookHelper.UserInfoCallback() {

      @Override
      public <T> void onResult(T result) {
        // Any other result, including null, leads to the device-account name.
        if (result instanceof FacebookHelper.FbUserInfo) {
          final FacebookHelper.FbUserInfo userInfo = (FacebookHelper.FbUserInfo) result;
          // The image is loaded separately, and its result arrives in its own callback.
          if (needAvatar) {
            userInfo.loadImage(500, 500, new FacebookHelper.UserInfoCallback() {
              @Override
              public <T> void onResult(T result) {
                // Non-bitmap image results are ignored, so the face stays as it was.
                if (result instanceof Bitmap) {
                  final Bitmap bitmap = (Bitmap) result;
                  ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                      // The page may close before the image arrives; the face is then neither
                      // shown nor stored.
                      if (isPagerInactive()) {
                        return;
                      }
                      faceView.setFaceBitmap(bitmap);
                      avatarView.setVisibility(View.GONE);
                      UserDataManager.getAccountManager().updateFace(bitmap);
                    }
                  });

                }
              }

            });
          }
          ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
              if (isPagerInactive()) {
                return;
              }
              // A Facebook name is used only when one was needed and is non-empty; otherwise the
              // device account is tried, which itself does nothing if the field already has text.
              if (needName && !TextUtils.isEmpty(userInfo.userName)) {
                nameEdit.setText(userInfo.userName);
              } else {
                fillDefaultName();
              }
            }
          });
        } else {
          ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
              if (isPagerInactive()) {
                return;
              }
              fillDefaultName();
            }
          });
        }
      }
    });
  }

  private void showAvatarDialog() {
    // Uses the activity field, not getActivity(), for both the check and the dialog.
    if (activity == null || activity.isFinishing()) return;
    // Built once with its listener and reused on later taps.
    if (listDialog == null) {
      listDialog = new ListDialog(activity);
      String cropChoose = activity.getString(R.string.ra);
      String takePhoto = activity.getString(R.string.r_);
      ArrayList<String> items = new ArrayList<>();
      items.add(cropChoose);
      items.add(takePhoto);
      listDialog.setItems(items);
      listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Position 0 leads to the camera and position 1 to the gallery.
          if (position == 0) {
            if (activity != null && !activity.isFinishing()) {
              if (listDialog.isShowing()) {
                listDialog.dismiss();
              }
            }
            // take a photo with the camera
            if (PermissionHelper.requestCameraFragment(LoginPageKey.this, 1))
              return;
            // Codes 1 and 3 continue the camera flow after a grant, and code 2 continues the
            // gallery flow, in onRequestPermissionsResult.
            if (PermissionHelper.requestWriteExternalStorageFragment(LoginPageKey.this, 3))
              return;
            // Reached only when no permission request was needed.
            launchCameraCapture();
          } else if (position == 1) {
            if (activity != null && !activity.isFinishing()) {
              if (listDialog.isShowing()) {
                listDialog.dismiss();
              }
            }

            // select a photo
            if (PermissionHelper.requestWriteExternalStorageFragment(LoginPageKey.this, 2))
              return;

            launchGalleryPick();
          }
        }
      });
    }
    // Shown even when it was already built on an earlier tap.
    listDialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Denied or empty results end the flow silently.
    switch (requestCode) {
      case 1:
        // camera permission
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // After the camera grant, storage may still need its own request, which resumes as code
          // 3.
          if (PermissionHelper.requestWriteExternalStorageFragment(this, 3)) {
            return;
          }
          launchCameraCapture();
        }
        break;
      case 2:
        // storage permission for gallery
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchGalleryPick();
        }
        break;
      case 3:
        // storage permission for camera
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          launchCameraCapture();
        }
        break;
    }
  }

  /**
   * Used both as the pager tag and as the login key saved in onCreate.
   */
  public static String getSuccessKey() {
    return "register_success";
  }

  /**
   * A null array stays null; otherwise a modifiable list copy is returned.
   */
  private static ArrayList<String> asList(String[] items) {
    return items == null ? null : new ArrayList<String>(Arrays.asList(items));
  }
}
