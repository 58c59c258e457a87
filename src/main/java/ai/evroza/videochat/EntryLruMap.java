/*
 * Holds frame buffers keyed by Short and caps itself at 120 entries, recycling each evicted frame
 * before the entry is dropped.
 */
package ai.evroza.videochat;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntryLruMap extends LinkedHashMap<Short, FrameBuffer> {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<Short, FrameBuffer> eldest) {
        // Checked after each insertion, and the default constructor keeps insertion order, so the
        // 121st put evicts the first-inserted entry.
        if(size() > 120){
            FrameBuffer frame = eldest.getValue();
            if(frame != null){
                frame.recycle();
            }
            return true;
        } else{
            return false;
        }
    }

};
