package ai.evroza.videochat;

/**
 * A login or registration page under the name some pages extend; the page behaviour is
 * AuthBaseFragment's.
 */
public abstract class BaseFragmentPage extends AuthBaseFragment {
}
