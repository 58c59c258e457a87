/*
 * Sends diagnostic reports (device codecs, call errors, user suggestions, usage and call quality)
 * by building a JSON object and passing "body=" plus its text to ConfigApi.checkLegal under an
 * event name. Each report carries the logged-in account's phone number, the device description and
 * the client version, and all but the usage report also carry the AVC codec list from
 * MediaCodecUtils. The boolean results do not follow one rule: some methods report a skipped send
 * as success, so check each before relying on it.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoReporter {

    /**
     * Returns true when nothing is sent because the codec list or login entry is missing, and also
     * when checkLegal throws ApiException, which is only printed; false comes only from another
     * exception thrown inside the try, such as JSONException.
     */
    public static boolean reportDeviceInfo(){
        try {
            JSONObject json = new JSONObject();
            JSONArray array = MediaCodecUtils.getAvcCodecInfo();
            LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
            if(array != null && entry != null) {
                json.put("account", entry.phoneNumber);
                json.put("deviceDescription", DeviceInfo.getDescription());
                json.put("videoCodecs", array);
                String clientVersion = PackageHelper.getVersionName();
                json.put("clientVersion", clientVersion);
                try {
                    ConfigApi.checkLegal("USER_DEVICE_INFO", "body=" + json.toString());
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            return false;
        }

        return true;
    }

    /**
     * Returns false without sending when no login entry or codec list is available.
     */
    public static boolean reportCallError(int source, int error, String desc){
        JSONObject json = new JSONObject();
        boolean valid = true;
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        JSONArray array = MediaCodecUtils.getAvcCodecInfo();

        if(entry == null || array == null)
            return false;

        try {
            json.put("account", entry.phoneNumber);
            json.put("videoCodecs", array);
            json.put("deviceDescription", DeviceInfo.getDescription());
            json.put("source", source);
            String clientVersion = PackageHelper.getVersionName();
            json.put("clientVersion", clientVersion);
            // Only error codes 1 to 4 are reported; any other code sends nothing and the method
            // returns false.
            switch (error){
                case 1:
                case 2:
                case 3:
                case 4:{
                    json.put("errorCode", error);
                    json.put("errorMessage", desc);
                    break;
                }
                default:
                    valid = false;
                    break;
            }

            if(valid) {
                ConfigApi.checkLegal("VIDEO_CALL_ERROR", "body=" + json.toString());
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false without sending when the codec list or login entry is missing, or when
     * building or sending fails.
     */
    public static boolean reportSuggestion(int source, int[] options, String suggestion){
        JSONArray array = MediaCodecUtils.getAvcCodecInfo();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if(array == null || entry == null){
            return false;
        }

        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            json.put("account", entry.phoneNumber);
            json.put("videoCodecs", array);
            json.put("deviceDescription", DeviceInfo.getDescription());
            json.put("source", source);
            String clientVersion = PackageHelper.getVersionName();
            json.put("clientVersion", clientVersion);

            // A null options array is sent as an empty list and a null suggestion as an empty
            // string.
            if(options != null){
                for (int i = 0; i < options.length; ++i) {
                    jsonArray.put(options[i]);
                }
            }
            json.put("options", jsonArray);
            json.put("suggestion", (suggestion == null) ? "" : suggestion);
            ConfigApi.checkLegal("VIDEO_USER_SUGGESTION", "body=" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean reportUsage(long time, long traffic){
        JSONObject json = new JSONObject();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        // With no logged-in account this returns true without sending, unlike reportCallError,
        // reportSuggestion and reportQuality, which return false.
        if(entry == null){
            return true;
        }

        try {
            json.put("account", entry.phoneNumber);
            json.put("time", time);
            json.put("networkFlow", traffic);
            String clientVersion = PackageHelper.getVersionName();
            json.put("clientVersion", clientVersion);
            json.put("deviceDescription", DeviceInfo.getDescription());
            ConfigApi.checkLegal("VIDEO_CALL_USAGE", "body=" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the user's yes or no satisfaction with the call; returns false when the codec list or
     * login entry is missing or sending fails.
     */
    public static boolean reportQuality(boolean satisfy){
        JSONArray array = MediaCodecUtils.getAvcCodecInfo();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if(array == null || entry == null){
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("account", entry.phoneNumber);
            json.put("satisfy", satisfy);
            json.put("videoCodecs", array);
            json.put("deviceDescription", DeviceInfo.getDescription());
            String clientVersion = PackageHelper.getVersionName();
            json.put("clientVersion", clientVersion);
            ConfigApi.checkLegal("VIDEO_CALL_QUALITY", "body=" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
