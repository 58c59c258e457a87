package ai.evroza.videochat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Method;

/**
 * The app's phone number parser, handing on to libphonenumber's PhoneNumberUtil. Parsed numbers
 * come back as PhoneNumberData.PhoneNumber2 and failures as NumberParseException.
 */
public class PhoneNumberParser {

    private static PhoneNumberParser instance;

    private final PhoneNumberUtil util;

    private PhoneNumberParser(PhoneNumberUtil util) {
        this.util = util;
    }

    public static synchronized PhoneNumberParser getInstance() {
        if (instance == null) {
            instance = new PhoneNumberParser(PhoneNumberUtil.getInstance());
        }
        return instance;
    }

    public PhoneNumberData.PhoneNumber2 parse(String number, String defaultRegion) throws NumberParseException {
        PhoneNumberData.PhoneNumber2 result = new PhoneNumberData.PhoneNumber2();
        parse(number, defaultRegion, result);
        return result;
    }

    public void parse(String number, String defaultRegion, Phonenumber.PhoneNumber result) throws NumberParseException {
        try {
            util.parse(number, defaultRegion, result);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            throw new NumberParseException(e.getMessage(), e);
        }
    }

    public boolean isValidNumber(Phonenumber.PhoneNumber number) {
        return util.isValidNumber(number);
    }

    public boolean isPossibleNumber(Phonenumber.PhoneNumber number) {
        return util.isPossibleNumber(number);
    }

    public String getRegionCodeForCountryCode(int countryCode) {
        return util.getRegionCodeForCountryCode(countryCode);
    }

    public int getCountryCodeForRegion(String regionCode) {
        return util.getCountryCodeForRegion(regionCode);
    }

    Phonemetadata.PhoneMetadata getMetadataForRegion(String regionCode) throws Exception {
        Method m = ClassLoaderUtil.findMethod(PhoneNumberUtil.class, "getMetadataForRegion", String.class);
        return (Phonemetadata.PhoneMetadata) m.invoke(util, regionCode);
    }
}
