/*
 * Reads an email address on the password-recovery path and checks it with the server on a
 * background thread. A submit tap copies the field into email, then runs the network,
 * attempt-count and format checks. If they pass, it locks the button, shows a progress dialog and
 * calls AccountApi.checkEmailAddress. A RESETPASS state opens the reset-password page; any other
 * outcome shows an error for the status, and the dialog and button lock are cleared on the main
 * thread either way. The previous-page argument read in onCreateView decides where back navigation
 * goes and what the reset page receives.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.account.LoginEditView;

public class EmailCheckFragment extends AuthBaseFragment implements View.OnClickListener
{
    private LoginEditView editView;
    private Button submitButton;
    private String email;
    
    /**
     * Counts check requests. handleErrorCode sees the count before each request, and it is
     * pre-incremented at the call, so the first request sends 1 and failed requests still count.
     */
    private int attemptCount = 0;
    
    /**
     * Stays -1 when there is no arguments bundle and becomes 0 when the bundle lacks the key;
     * PhoneVerifyFragment passes 1, which changes both back navigation and what the reset page is
     * given.
     */
    private int previousPage = -1;
    
    public EmailCheckFragment()
    {
        
    }
    
    @Override
    protected String getPagerTag()
    {
        // Returns the same string as the static tag, so other pages can target this page through
        // EmailCheckFragment.getTipHeight().
        return getTipHeight();
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        // Inflating with a null parent means the layout root's own layout attributes are not
        // applied; the lint warning for this is suppressed above.
        View view = inflater.inflate(R.layout.jh, null);
        
        YCTitleBar titleBar = (YCTitleBar) view.findViewById(R.id.a8h);
        titleBar.setTitle(R.string.mc);
        titleBar.setNavigationIcon(R.drawable.aka);
        // The title-bar back icon goes through finishPager, so its target also depends on
        // previousPage.
        titleBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finishPager();
            }
        });
        
        Bundle args = getArguments();
        if (args != null)
            previousPage = args.getInt("evbenex.previous_page");
        
        editView = (LoginEditView) view.findViewById(R.id.awe);
        
        submitButton = (Button) view.findViewById(R.id.awf);
        submitButton.setOnClickListener(this);
        return view;
    }
    
    /**
     * Copies the entered text into email; it must run before registerSmsRetriever, which checks
     * the field rather than the view.
     */
    private void onDeleteConfirmed()
    {
        email = editView.getEditText().toString();
    }
    
    /**
     * Checks run in order (network, attempt count for this page's tag, email format) and stop at
     * the first failure, so the format check is skipped when offline.
     */
    private boolean registerSmsRetriever()
    {
        if (!checkNetwork())
            return false;
        if (!handleErrorCode(getTipHeight(), attemptCount))
            return false;
        if (!checkEmailFormat(email))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v != null ? v.getId() : -1;
        if (id == R.id.awf)
        {
            updateNotificationSwitch();
        }
    }
    
    @Override
    public void finishPager()
    {
        // A previousPage of 1 goes back to PhoneVerifyFragment; any other value, including -1 or
        // 0, goes to GetBackPhoneFragment.
        if (previousPage == 1)
            startPager(PhoneVerifyFragment.getTipHeight(), getPagerTag(), 1);
        else
            startPager(GetBackPhoneFragment.getTipHeight(), getPagerTag(), 1);
    }
    
    private void updateNotificationSwitch()
    {
        onDeleteConfirmed();
        if (!registerSmsRetriever())
            return;
        // The button stays locked until the posted runnable in the finally block unlocks it, so
        // repeated taps cannot start a second request while one is running.
        setViewLocked(submitButton, true);
        final Dialog dialog = showProgressDialogById(R.string.mm);
        new PriorityThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    checkInBackground();
                }
                finally
                {
                    // Cleanup sits in finally so it also runs if checkInBackground throws
                    // something other than ApiException, and it is posted because views must be
                    // changed on the main thread.
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Dismissal is wrapped because the dialog's window may already be
                                // gone; a failure is only printed so the button still gets
                                // unlocked.
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            setViewLocked(submitButton, false);
                        }
                    });
                }
            }
            
            private void checkInBackground()
            {
                VerifyResult info = null;
                LoginEntry tempEntry = (LoginEntry) getSerializable("loginEntry");
                int status = 0;
                long st = SystemClock.elapsedRealtime();
                try
                {
                    // With attemptCount at 0 this sends 1 and leaves the field at 1, whether or
                    // not the call throws.
                    info = AccountApi.checkEmailAddress(tempEntry, email, ++attemptCount);
                    // Durations use elapsedRealtime, so changes to the wall clock do not skew the
                    // timing sent to trackRegConnection.
                    trackRegConnection("checkEmailForReset", true, SystemClock.elapsedRealtime() - st, null);
                }
                catch (ApiException e)
                {
                    // If the call returns but the state is not RESETPASS, status keeps its initial
                    // 0 and showErrorByCode receives 0.
                    status = e.statusNo;
                    trackRegConnection("checkEmailForReset", false, SystemClock.elapsedRealtime() - st, e);
                }
                if (info != null && "RESETPASS".equals(info.state))
                {
                     ThreadDispatcher.postToMain(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            // The result arrives asynchronously, so navigation is skipped when the
                            // page is detached or no longer the active pager.
                            if (!isDetached() && isPagerActive())
                            {
                                // Only when the user came from PhoneVerifyFragment does the reset
                                // page get previous-page 2; otherwise it opens with no arguments.
                                if (previousPage == 1)
                                {
                                    Bundle args = new Bundle();
                                    args.putInt("evbenex.previous_page", 2);
                                    startPagerWithArgs(ResetPasswordFragment.getTipHeight(), args, getPagerTag(), 2);
                                }
                                else
                                    startPager(ResetPasswordFragment.getTipHeight(), getPagerTag(), 2);
                            }
                        }
                    });
                }
                else
                {
                    // Copied into a final local so the posted runnable can read it.
                    final int errorStatus = status;
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isDetached() && isPagerActive())
                            {
                                showErrorByCode(getTipHeight(), errorStatus);
                            }
                        }
                    });
                }
            }
        }).start();
    }
    
    public static String getTipHeight()
    {
        return "email_check";
    }
    
    @Override
    public String getPagerTitle()
    {
        return "loginEmailCheck";
    }
}
