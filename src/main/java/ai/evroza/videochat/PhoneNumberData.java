package ai.evroza.videochat;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Holds the parsed phone number type that PhoneNumberParser hands out: libphonenumber's PhoneNumber.
 */
public final class PhoneNumberData {

    private PhoneNumberData() {
    }

    public static class PhoneNumber2 extends Phonenumber.PhoneNumber {
    }
}
