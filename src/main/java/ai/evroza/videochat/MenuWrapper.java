/*
 * Marker interface that extends Android's Menu and adds no members.
 */
package ai.evroza.videochat;

import android.view.Menu;

public interface MenuWrapper extends Menu {

    
}
