/*
 * Maps an error code to a string resource and shows it as a snackbar, either over an activity or
 * anchored to a view. Both methods start from the same initial message, which codes -12 and 404
 * keep. Each has its own fallback for codes it does not list.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.View;

public class ErrorToaster {

    /**
     * Codes not listed here fall back to string ap5. Example: 606 shares string bc with 605 and
     * 826.
     */
    public static void showToast(Activity activity, int errorCode) {
        int showId = R.string.a4i;

        switch (errorCode) {
            case -1: {
                showId = R.string.n1;
                break;
            }
            case -12:
            case 404: {
                break;
            }
            case -13: {
                showId = R.string.a40;
                break;
            }
            case -11: {
                showId = R.string.a4h;
                break;
            }
            case 818: {
                showId = R.string.a3y;
                break;
            }
            case 807: {
                showId = R.string.a3x;
                break;
            }
            case 703: {
                showId = R.string.bh;
                break;
            }
            case 605:
            case 606:
            case 826: {
                showId = R.string.bc;
                break;
            }
            case 825: {
                showId = R.string.bd;
                break;
            }
            case 819: {
                showId = R.string.a3z;
                break;
            }
            case -15: {
                showId = R.string.a4k;
                break;
            }
            case 621: {
                showId = R.string.bj;
                break;
            }
            case 622: {
                showId = R.string.bi;
                break;
            }
            case 720: {
                showId = R.string.a4j;
                break;
            }
            case 832: {
                showId = R.string.a4l;
                break;
            }
            default: {
                showId = R.string.ap5;
                break;
            }
        }

        SnackbarUtils.showSnackbar(activity, showId, -1);
    }

    /**
     * Covers fewer codes than showToast: 703, 605, 606, 621, 622, 825 and 826 are not listed and
     * fall to the default n1, the same string as -1. Example: 606 gives bc from showToast but n1
     * here.
     */
    public static void showToastOnView(View view, int errorCode) {
        int showId = R.string.a4i;

        switch (errorCode) {
            case -1: {
                showId = R.string.n1;
                break;
            }
            case -12:
            case 404: {
                break;
            }
            case -13: {
                showId = R.string.a40;
                break;
            }
            case 818: {
                showId = R.string.a3y;
                break;
            }
            case 819: {
                showId = R.string.a3z;
                break;
            }
            case -11: {
                showId = R.string.a4h;
                break;
            }
            case 807: {
                showId = R.string.a3x;
                break;
            }
            case 720: {
                showId = R.string.a4j;
                break;
            }
            case 832: {
                showId = R.string.a4l;
                break;
            }
            case -15: {
                showId = R.string.a4k;
                break;
            }
            default: {
                showId = R.string.n1;
                break;
            }
        }

        SnackbarUtils.showSnackbar(view, showId, -1);
    }
}
