package ai.evroza.videochat;

/**
 * PhoneNumberHelper under the name some callers use (formatHid, hidToInternationalNumber).
 */
public class HidUtils extends PhoneNumberHelper {
}
