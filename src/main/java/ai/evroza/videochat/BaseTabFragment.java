/*
 * A tab page that keeps a link to its EvbeNexFragment host and passes badge numbers to it through
 * setTabNumber, using the host set by setHostTab or one recovered on demand.
 */
package ai.evroza.videochat;

public abstract class BaseTabFragment extends BaseMainFragment {

    /**
     * Null until setHostTab runs or getHostTab recovers a host.
     */
    private EvbeNexFragment hostTab;


    public BaseTabFragment(String pageName) {
        super(pageName);

    }

    public void setHostTab(EvbeNexFragment fragment) {
        hostTab = fragment;
    }

    // if hostTab null, try recovery
    protected EvbeNexFragment getHostTab() {

        // An unset hostTab is looked up through EvbeNexFragment.tryFirstLoad and cached only when
        // found.
        EvbeNexFragment host = hostTab;
        if (host == null) {
            host = EvbeNexFragment.tryFirstLoad();
            if (host != null) {
                setHostTab(host);
            }
        }

        return host;
    }

    public void setTabNumber(int number, int fromWhich) {
        EvbeNexFragment host = getHostTab();
        // With no host, debug builds throw to expose the problem, while other builds only log it
        // and drop the badge update.
        if (host == null) {
            if (DebugFlags.enabled) {
                throw new RuntimeException("[setTabNumber] host tab fragment error. host : " + host);
            } else {
                FileLogger.info("[setTabNumber] host tab fragment error. host : " + host);
            }
        } else {
            host.setTabBadge(number, fromWhich);
        }
    }

}
