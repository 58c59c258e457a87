/*
 * Checks whether the phone number and region a user entered match the device's own number and SIM
 * country. verifyRegistration normalises the device number with parsePhoneNumber. In debug builds
 * with simulation active it may swap in a number derived from lastSmsTime with region "CN", and
 * then it compares both values exactly.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;

import java.util.Locale;

public class RegisterVerifier {
    /**
     * True only if both device values are non-empty, the parsed number equals editPhoneNumber
     * exactly, and the device region upper-cased with Locale.US equals editRegionCode as given, so
     * the entered code must already be upper-case.
     */
    public static boolean verifyRegistration(String editRegionCode, String editPhoneNumber) {
        String devPhoneNumber = DeviceInfo.getPhoneNumber();
        String devRegionCode = DeviceInfo.getSimCountryCode();
        String parsePhoneNumber = parsePhoneNumber(devPhoneNumber, devRegionCode);

        if(DebugFlags.logEnabled) {
            FileLogger.info("dev number : " + devPhoneNumber
                    + " ,dev code : " + devRegionCode
                    + " ,parse dev number : " + parsePhoneNumber
                    + " ,edit number : " + editPhoneNumber
                    + " ,edit code : " + editRegionCode);
        }

        // debug builds may replace the device number with a simulated one
        if (DalvenoApplication.debugEnabled) {
            if (SimulationMode.simulateEnabled && SimulationMode.notificationEnabled && SimulationMode.lastSmsTime > 0) {
                // Drops the first two digits of the timestamp's decimal form, e.g. 13812345678
                // becomes "812345678".
                parsePhoneNumber = String.valueOf(SimulationMode.lastSmsTime).substring(2);
                devRegionCode = "CN";
            }

            if(DebugFlags.logEnabled) {
                FileLogger.info("Verify simulation register === dev code : " + devRegionCode
                        + " ,parse dev number : " + parsePhoneNumber
                        + " ,edit number : " + editPhoneNumber
                        + " ,edit code : " + editRegionCode);
            }
        }

        boolean verifySuccess = !TextUtils.isEmpty(parsePhoneNumber) && !TextUtils.isEmpty(devRegionCode)
                && parsePhoneNumber.equals(editPhoneNumber)
                && devRegionCode.toUpperCase(Locale.US).equals(editRegionCode);

        if (verifySuccess) {
            if(DebugFlags.logEnabled) {
                FileLogger.info("Verify register === dev code : " + devRegionCode + " ,parse dev number : " + parsePhoneNumber + " ,edit number : " + editPhoneNumber + " ,edit code : " + editRegionCode);
            }
        }

        return verifySuccess;
    }

    /**
     * Returns null if either argument is empty. If parsing fails, the input comes back unchanged;
     * otherwise the result is the parsed national number as a decimal string.
     */
    public static String parsePhoneNumber(String phoneNumber, String regionCode) {
        String parsedPhoneNumber = null;
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(regionCode)) {
            PhoneNumberParser phoneNumberParser = PhoneNumberHelper.getPhoneNumberUtil();

            PhoneNumberData.PhoneNumber2 nationalFormat = null;
            try {
                nationalFormat = phoneNumberParser.parse(phoneNumber, regionCode);
            } catch (Exception ignored) {
            }

            parsedPhoneNumber = nationalFormat == null ? phoneNumber : String.valueOf(nationalFormat.getNationalNumber());
        }

        return parsedPhoneNumber;
    }

}
