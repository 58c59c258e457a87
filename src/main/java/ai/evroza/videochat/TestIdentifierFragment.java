/*
 * Runs three one-shot contact-identifier calls from buttons, each on a ThreadDispatcher worker
 * thread. onCreateView wires three views to onClick, which sends each view id to its action. Each
 * action reads the current LoginEntry from the account manager when it runs and calls
 * ContactService. The outcome goes only to FileLogger, and an ApiException is printed and logged,
 * so the screen itself never changes.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

import java.util.Map;

public class TestIdentifierFragment extends BaseContainerFragment implements View.OnClickListener {
    ViewGroup rootView;

    @Override
    public String getFragmentName() {
        return "TestYCIdentifier";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root's layout params are not resolved
        // against the container. The result is kept in rootView only so the buttons can be looked
        // up.
        rootView = (ViewGroup) inflater.inflate(R.layout.fr, null);
        rootView.findViewById(R.id.jx).setOnClickListener(this);
        rootView.findViewById(R.id.j1).setOnClickListener(this);
        rootView.findViewById(R.id.je).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored instead of
        // throwing.
        switch ((v != null) ? v.getId() : -1) {
            case R.id.jx:
                removeIdentifier();
                break;
            case R.id.j1:
                checkCarrier();
                break;
            case R.id.je:
                lookupPhone();
                break;
        }
    }

    private void lookupPhone() {
        // Network work runs off the calling thread. Nothing here guards against repeated taps, so
        // each tap queues another independent request.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    // The fixed international number is first converted with
                    // internationalNumberToHid, and a one-element array holding it is queried. A
                    // null map is logged as the text "null" rather than calling toString on null.
                    Map<String, String> result = ContactService.queryHids(accountEntry, new String[]{PhoneNumberHelper.internationalNumberToHid("+8613000000000")});
                    FileLogger.info(result != null ? result.toString() : "null");
                } catch (ApiException e) {
                    e.printStackTrace();
                    FileLogger.infoWithThrowable(e.getMessage(), e);
                }
            }
        });
    }

    private void checkCarrier() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    // The returned string is only logged, prefixed with "ce ", and nothing is
                    // shown to the user.
                    String ce = ContactService.checkIdentifier(accountEntry, "demo-user-unicom");
                    FileLogger.info("ce " + ce);
                } catch (ApiException e) {
                    e.printStackTrace();
                    FileLogger.infoWithThrowable(e.getMessage(), e);
                }
            }
        });
    }

    private void removeIdentifier() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                LoginEntry accountEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    // The call's return is not used. Success is silent, and only failures reach
                    // the log through the catch below.
                    ContactService.deleteIdentifier(accountEntry, "demo-user-unicom");
                } catch (ApiException e) {
                    e.printStackTrace();
                    FileLogger.infoWithThrowable(e.getMessage(), e);
                }
            }
        });
    }
}
