package ai.evroza.videochat;

/**
 * CallIntentHelper (the after-call prompts: feedback, rating, like) under the name most callers
 * use. Only one prompt is pending at a time.
 */
public class FeedbackRateHelper extends CallIntentHelper {

    /** Set when a call ended because the call controls timed out. */
    public static boolean controlTimeoutFlag;

    public static boolean isPending() {
        return feedbackPending || facebookLikedPending || ratedPending || callEndedFlag || callFailedFlag
            || noticeFlag || missedCallFlag || controlTimeoutFlag;
    }
}
