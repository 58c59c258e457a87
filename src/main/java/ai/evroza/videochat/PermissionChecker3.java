package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker3 {

    
    /**
     * On runtime-permission platforms, a finishing activity returns false, and so does a denied
     * permission whose rationale should not be shown. A granted permission returns true without
     * probing. In every other case the microphone is probed by actually recording.
     */
    public static boolean checkRecordAudio(Activity activity){

        if(DeviceInfo.supportsRuntimePermissions()) {
            if (activity == null || activity.isFinishing()){
                return false;
            }

            int permStatus = SelfPermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            if(permStatus == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                if(!PermissionHelper.shouldShowRationale(activity, Manifest.permission.RECORD_AUDIO)){
                    return false;
                }
            }
        }

        // Probe format is 8 kHz mono 16-bit PCM. The minimum buffer is queried first because an
        // unsupported format yields an error code instead of a size.
        int SAMPLE_RATE = 8000;
        AudioRecord audioRecord = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if(minBufferSize == AudioRecord.ERROR_BAD_VALUE ||
                    minBufferSize == AudioRecord.ERROR){
                return false;
            }

            // The recorder's buffer is twice the minimum size.
            audioRecord = new AudioRecord(
                    7,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize*2
            );

            // Waits at most two 100 ms sleeps, about 200 ms, then starts anyway. A recorder that
            // is still uninitialised makes startRecording throw, and the catch turns that into
            // false.
            int retryCount = 0;
            while(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
                SystemClock.sleep(100);
                retryCount++;
                if(retryCount >= 2)
                    break;
            }
            audioRecord.startRecording();

            // Each read fills at most one minimum-size buffer, half of the recorder's buffer.
            byte[] buffer = new byte[minBufferSize];

            // recording works only if some non-silent sample arrives within 500 ms
            long startTime = System.currentTimeMillis();
            while(true){
                if(System.currentTimeMillis() - startTime >= 500){
                    return false;
                }

                audioRecord.read(buffer, 0, buffer.length);
                // An all-zero buffer counts as silence, so a blocked or muted microphone keeps
                // looping until the 500 ms limit.
                boolean isAvailable = false;
                for(byte data : buffer){
                    if(data != 0){
                        isAvailable = true;
                        break;
                    }
                }

                if(isAvailable)
                    break;
            }

        } catch(Exception e){
            // Any failure during setup or reading counts as no access.
            return false;

        } finally {
            // Released in finally so the microphone is freed on every path, including the early
            // returns inside the try.
            if(audioRecord != null) {
                audioRecord.release();
            }
        }

        return true;
    }

    
	/**
	 * Contacts count as readable only if a one-row query returns a row. An empty address book
	 * reports false, and so does any exception from the provider.
	 */
	public static boolean checkPhoneContacts(Context context) {

		Cursor cursor = null;
		try {
			// The sort order string carries "limit 1 offset 0", so the provider returns at most
			// one row.
			cursor = context
					.getApplicationContext()
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone._ID },
							null,
							null,
							ContactsContract.CommonDataKinds.Phone._ID + " limit 1 offset 0"); 
			
			return (cursor != null
					&& cursor.getCount() > 0);

		} catch (Exception e) {

			return false;

		} finally {
			AppContext.closeQuietly(cursor);
		}

	}

    
    /**
     * Returns null rather than an empty list when nothing is found or the query fails, so callers
     * must check for null.
     */
    public static List<String> readVerifyCodeSms(Context mCon,long beginTime){
        List<String> veriCodes = null;
        Uri uri = Uri.parse("content://sms/inbox");
        Cursor cr = null;
        try {
            
            ContentResolver contentResolver = mCon.getContentResolver();
            String[] projection = new String[]{"body","date"};
            
            // messages received within three hours after beginTime
            cr = contentResolver.query(uri, projection,
                    "date > ? and date < ?",
                    new String[]{String.valueOf(beginTime),
                            String.valueOf(beginTime+1000*60*60*3)},"date desc");
            // Window is (beginTime, beginTime + 10,800,000 ms), both ends exclusive. For example,
            // beginTime 1,000 selects dates 1,001 through 10,800,999. No rows ends the scan with
            // null.
            if (null == cr||cr.getCount()==0) {
            	return null;
            }

            // Records whether any code was extracted. It is used only to choose the extra
            // analytics event.
            boolean evbenex = false;
            cr.moveToFirst();
            while (cr != null && !cr.isAfterLast()) {
                String smsBody = cr.getString(cr.getColumnIndex("body"));
                FileLogger.info("kdr::sms body read");

                // Only bodies that contain one of the three markers are searched. Other messages
                // are skipped even if they hold digits.
                if(!TextUtils.isEmpty(smsBody) &&
                        (smsBody.contains("quillchat")||
                        smsBody.contains("\u4e00\u5757")||//一块
                        smsBody.contains("Northwind Messenger"))){
                    
                    // At most one code per message. Codes keep the date-descending order, so the
                    // newest is first.
                    String veriCode = FormatUtils.extractFirstMatch(smsBody);
                    FileLogger.info("kdr::veriCode found:"+!TextUtils.isEmpty(veriCode));
                    if(!TextUtils.isEmpty(veriCode)){
                        if(null == veriCodes)
                            veriCodes = new ArrayList<String>();

                        veriCodes.add(veriCode);
                        evbenex = true;
                    }
                }

                
                cr.moveToNext();
            }

            if(evbenex){
                Analytics.logEvent(AppContext.getContext(), "sms_read_yc_verCode");
            }

            // Logged after every completed scan, whether or not a code matched.
            Analytics.logEvent(AppContext.getContext(), "sms_read");
        } catch (Exception e) {
            // The error is swallowed. Codes collected before the failure are still returned.
            if (DebugFlags.ENABLED)
                FileLogger.infoWithThrowable("Read sms error", e);

            Analytics.logEventWithParam(AppContext.getContext(),
                    "yc_permission", "sms",
                    "sms_per_error");
        } finally {
            if (cr != null)
                cr.close();
        }

        return veriCodes;
    }

    
    /**
     * isGraphicsFrag true sends the request through the fragment, so the result arrives in the
     * fragment's callback.
     */
    /** Whether a call can use the microphone (and the camera, for video). */
    public static boolean hasCallPermissions(Activity activity) {
        return checkRecordAudio(activity)
            && (!DeviceInfo.supportsRuntimePermissions()
                || SelfPermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPhoneContacts(Context context) {
        return checkPhoneContacts(context);
    }

    /** Asks for storage write access for a download or a file to open; true when asked. */
    public static boolean requestIfNeeded(Fragment fragment, int requestCode) {
        return requestWriteExternalStorageFragment(fragment, requestCode);
    }

    public static boolean requestReadStorage(Fragment fragment, int requestCode) {
        return requestReadExternalStorageFragment(fragment, requestCode);
    }

    /** The camera for the QR scanner; true when the permission is being asked for. */
    public static boolean checkRequest(Activity activity, int requestCode) {
        return requestCameraForActivity(activity, requestCode);
    }

    public static boolean showBatteryOptimizationPrompt(Activity activity, int requestCode) {
        return requestIgnoreBatteryOptimizations(activity, requestCode);
    }

    public static boolean requestRecordAudio(
            Fragment fragment, int requestCode){

        FragmentActivity activity = fragment.getActivity();
        return showRecordAudioRationale(activity, fragment, requestCode, true);
    }

    
    public static boolean requestRecordAudioForActivity(
            Activity activity, int requestCode){
        
        return showRecordAudioRationale(activity, null, requestCode, false);
    }

    private static boolean showRecordAudioRationale(Activity activity, Fragment fragment,
                                                   int requestCode, boolean isGraphicsFrag){
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.RECORD_AUDIO,
                R.string.aj7, R.string.aj6, R.string.a8z, R.string.aj5);
    }


   /**
    * Same behaviour and strings as requestRecordAudio.
    */
   public static boolean requestRecordAudioFragmentAlt(
            Fragment fragment, int requestCode){

        FragmentActivity activity = fragment.getActivity();
        return showRecordAudioRationale(activity, fragment, requestCode, true);
    }

    
    /**
     * Same strings as requestRecordAudioForActivity. The request goes through the activity,
     * because the fragment is null.
     */
    public static boolean requestRecordAudioActivityAlt(
            Activity activity, int requestCode){
        
        return showRecordAudioRationaleAlt(activity, null, requestCode, false);
    }

    private static boolean showRecordAudioRationaleAlt(Activity activity, Fragment fragment,
                                                    int requestCode, boolean isGraphicsFrag){
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.RECORD_AUDIO,
                R.string.aj7, R.string.aj6, R.string.a8z, R.string.aj5);
    }

    
    /**
     * isGraphicsFrag true requires a non-null fragment, which then receives the result.
     */
    public static boolean requestWriteExternalStorage(
            Activity activity, Fragment fragment, int requestCode, boolean isGraphicsFrag){
        
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
    }

    public static boolean requestWriteExternalStorageFragment(
            Fragment fragment, int requestCode){

        FragmentActivity activity = fragment.getActivity();
        return requestWriteExternalStorage(activity, fragment, requestCode, true);
    }

    
    public static boolean requestWriteExternalStorageForActivity(
            Activity activity, int requestCode){
        
        return requestWriteExternalStorage(activity, null, requestCode, false);
    }

    
    public static boolean requestCamera(Activity activity, Fragment fragment,
                                        int requestCode, boolean isGraphicsFrag){

        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.CAMERA,
                R.string.aj4, R.string.aj3, R.string.a8z, R.string.aiw);
    }

    public static boolean requestCameraFragment(Fragment fragment, int requestCode){
        FragmentActivity activity = fragment.getActivity();
        return PermissionChecker3.requestCamera(activity, fragment, requestCode, true);
    }

    
    public static boolean requestCameraForActivity(Activity activity, int requestCode){
        
        return PermissionChecker3.requestCamera(activity, null, requestCode, false);
    }

    private static boolean requestReadExternalStorage(
            Activity activity, Fragment fragment, int requestCode, boolean isGraphicsFrag){
        
        return PermissionChecker3.requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.aj2, R.string.aj1, R.string.a8z, R.string.aj0);
    }

    
    public static boolean requestReadExternalStorageForActivity(
            Activity activity, int requestCode){
        
        return PermissionChecker3.requestReadExternalStorage(
                activity, null, requestCode, false);
    }

    
    public static boolean requestReadExternalStorageFragment(Fragment fragment, int requestCode){
        FragmentActivity activity = fragment.getActivity();
        return PermissionChecker3.requestReadExternalStorage(
                activity, fragment, requestCode, true);
    }

    private static boolean requestWriteCalendar(
            Activity activity, Fragment fragment, int requestCode, boolean isGraphicsFrag){
        
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.WRITE_CALENDAR,
                R.string.aiv, R.string.aiu, R.string.a8z, R.string.ait);
    }

    public static boolean requestWriteCalendarFragment(Fragment fragment, int requestCode){
        FragmentActivity activity = fragment.getActivity();
        return PermissionChecker3.requestWriteCalendar(activity, fragment, requestCode, true);
    }

    private static boolean requestReadCalendar(
            Activity activity, Fragment fragment, int requestCode, boolean isGraphicsFrag){
        
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.READ_CALENDAR,
                R.string.aiv, R.string.aiu, R.string.a8z, R.string.ait);
    }

    public static boolean requestReadCalendarFragment(Fragment fragment, int requestCode){
        FragmentActivity activity = fragment.getActivity();
        return PermissionChecker3.requestReadCalendar(activity, fragment, requestCode, true);
    }

    public static boolean requestWriteCalendarForActivity(
            Activity activity, int requestCode){
        
        return PermissionChecker3.requestWriteCalendar(
                activity, null, requestCode, false);
    }

    
    /**
     * Returns false only on platforms without runtime permissions. Otherwise returns true whether
     * or not a dialog is shown.
     */
    public static boolean requestIgnoreBatteryOptimizations(final Activity activity,int requestCode) {
        if (!DeviceInfo.supportsRuntimePermissions()) {
            return false;
        }

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        boolean isIgnoreBatteryOption = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        FileLogger.info("isIgnore:"+isIgnoreBatteryOption);
        
        if(!isIgnoreBatteryOption){
            // The dialog is built on the main thread. It is shown only if the activity is still
            // alive when the post runs.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    AppDialog ignoreBatteryOptionsDialog = new AppDialog(activity);
                    ignoreBatteryOptionsDialog.setTitle(R.string.ais);
                    ignoreBatteryOptionsDialog.setMessage(R.string.aiq);
                    ignoreBatteryOptionsDialog.setButtonStyle(1, 2);
                    ignoreBatteryOptionsDialog.setNegativeButton(R.string.aip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ignoreBatteryOptionsDialog.setPositiveButton(R.string.air, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The package: URI targets this app's own exemption request.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    });

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    ignoreBatteryOptionsDialog.show();
                }
            });
        }

        return true;
    }

    private static boolean requestFineLocation(Activity activity, Fragment fragment, int requestCode, boolean isGraphicsFrag){
        
        return requestPermissionWithRationale(
                activity, fragment, requestCode, isGraphicsFrag, Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.aiz, R.string.aiy, R.string.a8z, R.string.aix);
    }

    
    public static boolean requestFineLocationForActivity(
            Activity activity,int requestCode){
        
        return PermissionChecker3.requestFineLocation(activity, null, requestCode, false);
    }

    
    /**
     * Returns true as soon as the permission is missing, before it is known whether a prompt will
     * be shown. The background task prompts only on the first request or when a rationale should
     * be shown.
     */
    public static boolean requestReadContacts(final Fragment fragment, final int requestCode){

        final FragmentActivity activity = fragment.getActivity();
        if(!DeviceInfo.supportsRuntimePermissions())
            return false;
        
        if(SelfPermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED){
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    
                    // isFirstRequest stays true until it is cleared below, after the first prompt.
                    final boolean alreadyInvoked = UserDataManager.getPermissionPrefs().isFirstRequest(Manifest.permission.READ_CONTACTS);
                    final boolean showRationalUi = fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);

                    if( alreadyInvoked ||
                            showRationalUi){
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                requestCode);
                        
                        if (alreadyInvoked) {
                            UserDataManager.getPermissionPrefs().setFirstRequest(Manifest.permission.READ_CONTACTS, false);
                        }
                    }
                }
            });

            return true;
        }else{
            return false;
        }
    }

    
    /**
     * Synchronous variant of requestReadContacts. Returns false when the permission is already
     * granted, or when it is neither the first request nor a rationale case.
     */
    public static boolean requestReadContactsPermission(Fragment fragment, int requestCode){
        
        FragmentActivity activity = fragment.getActivity();
        if(!DeviceInfo.supportsRuntimePermissions())
            return false;
        
        if(SelfPermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED){

            final boolean alreadyInvoked = UserDataManager.getPermissionPrefs().isFirstRequest(Manifest.permission.READ_CONTACTS);
            final boolean showRationalUi = fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);

            if( alreadyInvoked ){
                fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        requestCode);
                
                if (alreadyInvoked) {
                    UserDataManager.getPermissionPrefs().setFirstRequest(Manifest.permission.READ_CONTACTS, false);
                }
            }else if(showRationalUi){

                fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        requestCode);
            }else{
                return false;
            }

            return true;
        }else{
            return false;
        }
    }

    /**
     * Prompts whenever the permission is missing, without rationale or first-request bookkeeping.
     */
    public static boolean requestReadPhoneState(final Fragment fragment, int requestCode){
        FragmentActivity activity = fragment.getActivity();
        if(!DeviceInfo.supportsRuntimePermissions())
            return false;

        if(SelfPermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED){
            FileLogger.info("KPR- request ReadPhoneState permission");

            fragment.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
            return true;
        }else{
            return false;
        }
    }

    
    public static boolean requestFineLocationFragment(
            Fragment fragment, int requestCode){
        
        FragmentActivity activity = fragment.getActivity();
        return PermissionChecker3.requestFineLocation(activity, fragment, requestCode, true);
    }

    
    // when the permission was denied for good, a dialog points the user to the app settings instead
    private static boolean requestPermissionWithRationale(final Activity activity, final Fragment fragment, final int requestCode,
                                                          final boolean isGraphicsFrag, final String permission, final int titleId, final int tipsTextId,
                                                          final int cancelTextId, final int gotoSettingsTextId){
        
        // True means a missing permission was handed to a background task, not that it was
        // granted. False covers older platforms, an already granted permission, and exceptions.
        try{
            if(!DeviceInfo.supportsRuntimePermissions())
                return false;


            if(SelfPermissionChecker.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED){

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        
                        boolean showRationalUi = PermissionHelper.shouldShowRationale(activity, permission);
                        // Holds isFirstRequest, so it is true before the first prompt.
                        boolean alreadyRequested = UserDataManager.getPermissionPrefs().isFirstRequest(permission);
                        FileLogger.info("showRationale:"+showRationalUi);
                        // When it is neither the first request nor a rationale case, the system
                        // prompt would not appear. A dialog pointing to app settings is shown
                        // instead.
                        if( !alreadyRequested &&
                                !showRationalUi){
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    final AppDialog dialog = new AppDialog(activity);
                                    dialog.setTitle(titleId);
                                    dialog.setMessage(tipsTextId);
                                    dialog.setButtonStyle(1, 2);
                                    dialog.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog1, int which) {
                                            
                                            // The broadcast carries the permission name and
                                            // request code so listeners can match their own
                                            // request. Reject is true on cancel.
                                            Intent intent = new Intent(
                                                    "user_cancel_request_permission_dialog");
                                            intent.putExtra("request_permission_name",
                                                    permission);
                                            intent.putExtra("request_permission_code",
                                                    requestCode);
                                            intent.putExtra("request_permission_reject",
                                                    true);
                                            BroadcastHelper.sendLocalBroadcast(intent);
                                        }
                                    });

                                    dialog.setPositiveButton(gotoSettingsTextId, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            
                                            // A failure to open settings is ignored. The broadcast
                                            // still goes out with reject false.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + PackageHelper.getPackageName2()));
                                            try{
                                                activity.startActivity(intent);
                                            }catch(Exception ignore){}

                                            
                                            Intent intent1 = new Intent(
                                                    "user_cancel_request_permission_dialog");
                                            intent1.putExtra("request_permission_name",
                                                    permission);
                                            intent1.putExtra("request_permission_code",
                                                    requestCode);
                                            intent1.putExtra("request_permission_reject",
                                                    false);
                                            BroadcastHelper.sendLocalBroadcast(intent1);
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }else{
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            
                            // isGraphicsFrag decides which object receives the result callback.
                            // The fragment must be non-null when it is true.
                            if(isGraphicsFrag){
                                fragment.requestPermissions(new String[]{permission},	requestCode);
                            }else{
                                PermissionHelper.requestPermissions(
                                        activity, new String[]{permission}, requestCode);
                            }
                            
                            // The flag is cleared only after the first real prompt. Later calls
                            // then depend on the rationale state alone.
                            if(alreadyRequested){
                                UserDataManager.getPermissionPrefs().setFirstRequest(permission, false);
                            }
                        }
                    }
                });
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            FileLogger.info("check permission-" + permission +" failed:" + e.getMessage());
        }
        
        return false;
    }

}
