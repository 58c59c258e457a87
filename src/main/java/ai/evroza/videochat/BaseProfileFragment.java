/*
 * Base fragment for profile screens that refuses any host other than DalvenoContainerActivity and
 * keeps that host only while attached. It receives its title bar, subtitle and contact identity
 * through init rather than through fragment arguments. init stores every field and then calls
 * setupTitleBar, the hook subclasses override; subclasses must also implement showContact to
 * render a contact. closeSelf hands control back to the callback fragment when one was given, and
 * otherwise finishes the host activity.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Base for profile fragments that must be hosted by a DalvenoContainerActivity.
 */
public abstract class BaseProfileFragment extends Fragment {

    protected YCTitleBar titleBar;
    protected DalvenoContainerActivity containerActivity;
    protected ProfileFragment callback;

    protected String subtitle;
    protected boolean showTitleBar;
    protected String contactId;
    protected String contactName;

    private AppDialog pendingTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a readable message, so every later use of containerActivity
        // can rely on the host type and the cast below cannot throw.
        if (!(activity instanceof DalvenoContainerActivity)) {
            throw new RuntimeException("error: fragment " + getClass().getSimpleName() + " should attached to user profile window only.");
        }

        this.containerActivity = (DalvenoContainerActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that isActivityInvalid reports true after detach and the fragment stops
        // referring to its former host.
        this.containerActivity = null;
    }

    /**
     * Any single condition is enough: a missing or finishing stored host, a detached fragment, or
     * a missing or finishing getActivity().
     */
    protected boolean isActivityInvalid() {
        return containerActivity == null || containerActivity.isFinishing() ||
                isDetached() || getActivity() == null || getActivity().isFinishing();
    }


    /**
     * A callback set through init takes precedence: presentDefault is called and the activity
     * stays open; only without a callback is the host finished, and only if it is present and not
     * already finishing.
     */
    protected void closeSelf() {
        if (callback != null) {
            callback.presentDefault();
        }
        else {
            Activity  a = getActivity();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    public void init(ProfileFragment theCallback, YCTitleBar theBar, String theSubtitle, boolean showBar, String theCid, String theCname) {
        this.callback = theCallback;
        this.titleBar = theBar;
        this.subtitle = theSubtitle;
        this.showTitleBar = showBar;
        this.contactId = theCid;
        this.contactName = theCname;
        // Runs after all fields are assigned, so an override of setupTitleBar can already read
        // subtitle, showTitleBar, contactId and contactName.
        setupTitleBar(theBar);
    }

    protected void setupTitleBar(YCTitleBar theTitle) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtil.dismissDialog(pendingTask);
        pendingTask = null;
    }

    public abstract void showContact(ContactEntry theEntry, Bitmap theIcon);
}
