package ai.evroza.videochat;

/**
 * A page shown in DalvenoContainerActivity under the name most pages extend; the page
 * behaviour is BaseContainerFragment's.
 */
public abstract class BaseFragment extends BaseContainerFragment {
}
