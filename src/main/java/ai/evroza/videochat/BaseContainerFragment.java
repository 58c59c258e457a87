package ai.evroza.videochat;

/**
 * A page shown in DalvenoContainerActivity under the name some pages extend; the page behaviour
 * is BaseFragment3's.
 */
public abstract class BaseContainerFragment extends BaseFragment3 {
}
