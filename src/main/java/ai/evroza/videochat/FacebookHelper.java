/*
 * Wraps the Facebook SDK to log the user in, read their profile and fill gaps in the app's own
 * profile. The login methods and fetchFacebookUser all start with FacebookSdk.sdkInitialize and do
 * their work in its completion callback, so they need the UI thread. fetchFacebookUser sends a
 * Graph "me" request, parses the reply into FbUserInfo on a ThreadHelper task, hands it to the
 * caller, then copies any field the stored self entry still lacks. syncProfilePicture chains onto
 * that fetch and downloads the profile picture only when no face bitmap exists. The remaining
 * helpers track the bind state in UserPreferences, open the page in the app or a browser, and
 * dismiss any held dialogs.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.login.LoginManager;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;
import com.facebook.FacebookCallback;

public class FacebookHelper {
    /**
     * Weak references, so a dialog kept here does not stop its window from being garbage
     * collected; dismissDialogs reads them.
     */
    private static WeakReference<Dialog> dialogRef;
    private static WeakReference<AppDialog> holderRef;

    /**
     * Flat snapshot of the Graph "me" reply; it can only be built through fromJson.
     */
    public static class FbUserInfo {
        public String userId;
        public String userName;

        public String birthday;
        public String locale;
        public String hometown;
        public String location;
        public String work;
        public String education;
        public String email;

        private FbUserInfo() { }

        /**
         * Returns null only for a null object; any other input yields a user, even one whose
         * fields are all empty.
         */
        public static FbUserInfo fromJson(JSONObject object){
            if (object == null) {
                return null;
            }
            FbUserInfo user = new FbUserInfo();
            try {
               // optString gives an empty string for a missing key, so these fields are never null
               // once set here.
               user.userId = object.optString("id");
               user.userName = object.optString("name");

               user.birthday = object.optString("birthday");
               user.email = object.optString("email");
               user.locale = object.optString("locale");

               // hometown and location are nested objects whose "name" is read; when the object is
               // absent the field stays null, not empty, and later checks use TextUtils.isEmpty to
               // treat both the same.
               JSONObject hometownObj = object.optJSONObject("hometown");
               if (hometownObj != null) {
                   user.hometown = hometownObj.optString("name");
               }

               JSONObject locationObj = object.optJSONObject("location");
               if (locationObj != null) {
                   user.location = locationObj.optString("name");
               }

               // work and education are read as plain strings, whatever shape the value has in the
               // reply.
               user.work = object.optString("work");
               user.education = object.optString("education");

           } catch (Throwable e) {
               Logger.info("[ROBIN] Throwable:" + e.getMessage());
           }

            return user;
        }

        /**
         * Downloads the picture for userId at the given size without blocking; the bitmap, or
         * null, reaches the callback, whose result is a Bitmap.
         */
        public void loadImage(int width, int height, final UserInfoCallback callback){
            // The URI is built from userId alone, so fromJson must have set the id for the right
            // picture to load.
            Uri imageUri = ImageRequest.getProfilePictureUri(userId, width, height);

            // The request is tagged with this FbUserInfo as its caller.
            ImageDownloader.downloadAsync(new ImageRequest.Builder(AppContext.get(), imageUri)
                    .setCallerTag(FbUserInfo.this)
                    .setCallback(new ImageRequest.Callback() {
                        @Override
                        public void onCompleted(ImageResponse result) {
                            // A null callback is allowed, and the loaded image is then discarded.
                            // A null ImageResponse is passed on as a null result.
                            if (callback != null) {
                                if (result != null) {
                                    callback.onResult(result.getBitmap());
                                } else {
                                    callback.onResult(null);
                                }
                            }
                        }
                    })
                    .build());
        }
    }

    /**
     * The generic onResult lets one interface carry a FbUserInfo or a Bitmap, so every receiver
     * must check the type with instanceof before casting.
     */
    public interface UserInfoCallback {
        <T> void onResult(T result);
    }

    /**
     * Starts the read-permission login from an Activity; the result reaches resultCallback through
     * the registered CallbackManager, so the caller has to pass its activity results to that
     * manager.
     */
    public static void loginWithFacebook(final Activity activity, final CallbackManager loginCallback,
                                         final FacebookCallback<AccountKitResult> resultCallback) {
        // Must run on the UI thread, before the SDK is initialized.
        ThreadUtils.ensureUiThread();
        FacebookSdk.sdkInitialize(activity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                LoginManager manager = LoginManager.getInstance();
                // The callback is registered before login starts, so the result of this attempt is
                // not missed.
                manager.registerCallback(loginCallback, resultCallback);

                // Logging out first drops any cached session so each call starts a fresh login; an
                // error here is only logged and login still goes ahead.
                try {
                    manager.logOut();
                } catch (Throwable error){
                    Logger.errorWithThrowable("FB account kit logOut error", error);
                }

                // The profile, friends, email, birthday, hometown and location permissions asked
                // for here match the fields fetchFacebookUser later requests.
                manager.logInWithReadPermissions(
                        activity, Arrays.asList("public_profile", "user_friends", "email", "user_birthday",
                        "user_hometown", "user_location"));

            }
        });
    }

    /**
     * Same flow as the Activity version, with login started from a Fragment; getActivity() must
     * not be null, so the fragment has to be attached.
     */
    public static void loginWithFacebook(final Fragment fragment, final CallbackManager loginCallback,
                                         final FacebookCallback<AccountKitResult> resultCallback) {
        ThreadUtils.ensureUiThread();
        FacebookSdk.sdkInitialize(fragment.getActivity().getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                LoginManager manager = LoginManager.getInstance();
                manager.registerCallback(loginCallback, resultCallback);

                try {
                    manager.logOut();
                } catch (Throwable error){
                    Logger.errorWithThrowable("FB account kit logOut error", error);
                }

                manager.logInWithReadPermissions(
                        fragment, Arrays.asList("public_profile", "user_friends", "email", "user_birthday",
                                "user_hometown", "user_location"));

            }
        });
    }

    /**
     * Sets the account face from the Facebook picture only when neither the face bitmap nor the
     * fallback bitmap is present.
     */
    public static void syncProfilePicture() {
        fetchFacebookUser(new UserInfoCallback() {
            @Override
            public <T> void onResult(T result) {
                // A missing token or a null parse result arrives here as null and ends the sync.
                if (result == null || !(result instanceof FbUserInfo)) {
                    return;
                }

                FbUserInfo userInfo = (FbUserInfo) result;
                AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                if (accountManager2 ==  null) {
                    return;
                }

                Bitmap nonBlurFace =  accountManager2.getFaceBitmap();
                Bitmap buildingFace = nonBlurFace != null ? nonBlurFace :  accountManager2.getFallbackFaceBitmap();
                // only download the Facebook picture when no face is set yet
                if (buildingFace == null) {
                    // A 500 by 500 picture is asked for; a failed download gives null, which the
                    // next check drops.
                    userInfo.loadImage(500, 500, new UserInfoCallback() {
                        @Override
                        public <T> void onResult(T result) {
                            if (result == null || !(result instanceof Bitmap)) {
                                return;
                            }

                            final Bitmap faceBitmap = (Bitmap) result;
                            // Storing the bitmap runs as a ThreadHelper task, not on the download
                            // callback's thread.
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ServiceLocator.getAccountManager().setFaceBitmap(faceBitmap);
                                }
                            });

                        }
                    });
                }
            }
        });
    }

    /**
     * The callback gets a FbUserInfo, or null when there is no current token or the reply could
     * not be parsed.
     */
    public static void fetchFacebookUser(final UserInfoCallback callback) {
        ThreadUtils.ensureUiThread();
        FacebookSdk.sdkInitialize(AppContext.get(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                // A failure while reading the token is logged and handled as no token, so the null
                // branch below runs.
                AccessToken token = null;
                try {
                    token = AccessToken.getCurrentAccessToken();
                } catch (Throwable e) {
                    Logger.infoWithThrowable("failed to get access token", e);
                }

                // With a token, a Graph "me" request is built and its callback does the parse and
                // the merge.
                if (token != null) {
                    GraphRequest request = GraphRequest.newMeRequest(token
                    , new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(final JSONObject userJson, FbResponse response) {
                            // The full reply is logged only when verbose debugging is on.
                            if (DebugFlags.verbose) {
                                Logger.info("[ROBIN] Facebook fetch user info : " + (userJson == null? " is null" : userJson.toString()));
                            }

                            // Parsing, the callback and the profile merge run inside a
                            // ThreadHelper task, so the caller's callback runs there too.
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    FbUserInfo user = FbUserInfo.fromJson(userJson);
                                    // The caller is told before the merge, and also when the user
                                    // is null.
                                    if (callback != null){
                                        callback.onResult(user);
                                    }

                                    // Without a parsed user there is nothing to merge.
                                    if (user == null) {
                                        return;
                                    }

                                    AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                                    if (accountManager2 ==  null) {
                                        return;
                                    }

                                    // With no stored self entry a blank one is made, so every
                                    // field counts as empty and gets filled.
                                    ContactEntry selfEntry = accountManager2.getSelfEntry();
                                    if (selfEntry == null) {
                                        selfEntry = new ContactEntry();
                                    }

                                    // fill only the profile fields that are still empty
                                    boolean changed = false;
                                    if (TextUtils.isEmpty(selfEntry.name) && !TextUtils.isEmpty(user.userName)) {
                                        selfEntry.name = user.userName;
                                        changed = true;
                                    }

                                    // A birthday of zero or less counts as unset; only a date that
                                    // parseDate turns into a value of zero or more is stored.
                                    if (selfEntry.birthday <= 0 && !TextUtils.isEmpty(user.birthday)) {
                                        long birthInTime = FileFormatter.parseDate(user.birthday);
                                        if (birthInTime >= 0) {
                                            selfEntry.birthday = birthInTime;
                                            changed = true;
                                        }
                                    }

                                    if (TextUtils.isEmpty(selfEntry.hometown) && !TextUtils.isEmpty(user.hometown)) {
                                        selfEntry.hometown = user.hometown;
                                        changed = true;
                                    }

                                    if (TextUtils.isEmpty(selfEntry.workHistory) && !TextUtils.isEmpty(user.work)) {
                                        selfEntry.workHistory = user.work;
                                        changed = true;
                                    }

                                    if (TextUtils.isEmpty(selfEntry.location) && !TextUtils.isEmpty(user.location)) {
                                        selfEntry.location = user.location;
                                        changed = true;
                                    }

                                    if (TextUtils.isEmpty(selfEntry.educationHistory) && !TextUtils.isEmpty(user.education)) {
                                        selfEntry.educationHistory = user.education;
                                        changed = true;
                                    }

                                    // The entry is saved and synced only when at least one field
                                    // was filled, and it is saved before the sync.
                                    if (changed) {
                                        accountManager2.updateSelfEntry(selfEntry);
                                        accountManager2.syncSelfEntry();
                                    }
                                }
                            });
                        }

                    });
                    // The "fields" parameter lists the values the reply should carry; picture is
                    // asked for but fromJson ignores it, and the image is loaded by loadImage
                    // instead.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", TextUtils.join(",", new String[] {
                                    "id",
                                    "name",
                                    "picture",
                                    "email",
                                    "birthday",
                                    "hometown",
                                    "work",
                                    "location",
                                    "education"}
                            )
                    );
                    request.setParameters(parameters);
                    GraphRequest.b(request);

                } else {
                    // No token means no request; the caller gets null straight away.
                    if (callback != null){
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Records in UserPreferences whether the login is bound to Facebook, along with the time of
     * the check.
     */
    public static void updateLoginState(LoginEntry loginEntry, boolean force) {
        if (loginEntry == null || !loginEntry.isValid()) {
            return;
        }

        UserPreferences accountStore = ServiceLocator.getUserPreferences();
        if (accountStore == null) {
            return;
        }
        // When force is false, lastSync is 0 and !force is true, so the check always runs.
        long lastSync = force? accountStore.getLastCheckFacebookBindTime() : 0;
        // When force is true, the check runs once 10080000 ms have passed since the stored time;
        // for example, a stored time of 1000 and a current time of 10081000 give exactly 10080000,
        // which is enough.
        if (!force ||(System.currentTimeMillis() - lastSync) >=  10080000L) {
            try {
                // ApiException with any status other than -21 leaves both the bind flag and the
                // check time as they were, so a later call tries again.
                boolean hasSynced = FacebookLogin.isFacebookBound(loginEntry);
                accountStore.setBindedFacebook(hasSynced);
                accountStore.setLastCheckFacebookBindTime(System.currentTimeMillis());
            } catch (ApiException e) {
                // status -21 is recorded as not synced
                if (e.statusNo == -21) {
                    accountStore.setBindedFacebook(false);
                    accountStore.setLastCheckFacebookBindTime(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Opens the page in the Facebook app when it is installed and in a browser otherwise.
     */
    public static void openFacebookPage(Activity activity) {
        ThreadUtils.ensureUiThread();

        try {
            Intent intent;
            if (AppInfo.isPackageInstalled(activity, "com.facebook.katana")) {
                Uri uri = Uri.parse("fb://page/" + "0000000000000000");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.facebook.katana");
            } else {
                Uri uri = Uri.parse("https://www.facebook.com/examplepage");
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the activity, such as no app to handle the URI, shows a
            // snackbar on the activity's decor view.
            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.ix, -1);
        }
    }

    /**
     * Each reference stays null until something sets it, and get() can return null once its dialog
     * has been collected; both cases are passed straight to DialogUtil.dismissDialog.
     */
    public static void dismissDialogs() {
        if (holderRef != null) {
            DialogUtil.dismissDialog(holderRef.get());
        }

        if (dialogRef != null) {
            DialogUtil.dismissDialog(dialogRef.get());
        }
    }

}
