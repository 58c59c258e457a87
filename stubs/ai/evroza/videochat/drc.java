// Stand-in for SmartRefreshLayout's RefreshLayout interface (shrunk name).
package ai.evroza.videochat;

public interface drc {
}
