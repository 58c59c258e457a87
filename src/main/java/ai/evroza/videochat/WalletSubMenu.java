/*
 * Combines MenuWrapper with Android's SubMenu under one type and declares nothing of its own.
 */
package ai.evroza.videochat;

import android.view.SubMenu;

public interface WalletSubMenu extends MenuWrapper, SubMenu {
}
