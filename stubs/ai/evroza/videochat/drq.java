// Stand-in for SmartRefreshLayout's OnLoadMoreListener (shrunk name).
package ai.evroza.videochat;

public interface drq {

    /** onLoadMore. */
    void a(drc refreshLayout);
}
