/*
 * Callback that receives the position of a selected page.
 */
package ai.evroza.videochat;

public interface PageSelectListener {
    void onPageSelected(int position);
}
