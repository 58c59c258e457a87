package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneFormatter {

    private PhoneFormatter() {
    }

    /**
     * The contact's number as shown to people, e.g. "+971 50 123 4567". The number comes from
     * the entry's phoneNumber, else from its hid; the country code is used when the number has
     * no '+'. Falls back to the raw number when it does not parse.
     */
    public static String format(int countryCode, ContactEntry entry) {
        if (entry == null) {
            return "";
        }
        String number = entry.phoneNumber;
        if (TextUtils.isEmpty(number) && !TextUtils.isEmpty(entry.account)) {
            long pid = PhoneNumberHelper.parseHid(entry.account);
            number = pid > 0 ? PhoneNumberHelper.toInternationalNumber(pid) : "";
        }
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (!number.startsWith("+") && countryCode > 0) {
            number = "+" + countryCode + number;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(number, "ZZ");
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return number;
        }
    }
}
