/*
 * Holder pairing a recommendation entry and label with the view type given at construction.
 */
package ai.evroza.videochat;

import com.dalveno.data.entry.RecommendEntry;

public class RecommendItem
{
    public int viewType;
    public RecommendEntry recommendEntry;
    public String label;

    public RecommendItem(int viewType)
    {
        this.viewType = viewType;
    }
}
