/*
 * Adds and removes home-screen shortcuts that open a given activity with ACTION_VIEW, CLEAR_TOP
 * and NEW_TASK, plus optional extras. createShortcut first sends a legacy uninstall broadcast for
 * the same title. On Android O and later it then asks ShortcutManager to pin a shortcut with id
 * "EvbeNex-" plus the title, unless one with that id is already pinned. Earlier versions send the
 * legacy install broadcast built by buildShortcutIntent instead.
 */
package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import java.util.List;

public class ShortcutUtils {
    /**
     * Returns true below Android O and when the shortcut is already pinned; on the pin path the
     * result is the negation of requestPinShortcut. A null or empty bundle adds no extras.
     */
    public static boolean createShortcut(Class<?> clazz, String title, Bitmap logo, Bundle bundle) {
        removeShortcut(clazz, title, true);
        boolean result = true;

        Context ctx = AppContext.getContext();
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setClass(ctx, clazz);

        shortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null && bundle.size() > 0) {
            shortcut.putExtras(bundle);
        }

        if (BuildChecker.isOreoOrLater()) {
            final String shortcutId = "EvbeNex-" + title;
            boolean hasShortcut = false;

            ShortcutManager objShortcutManager = (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);
            List<ShortcutInfo> shortcutList = objShortcutManager.getPinnedShortcuts();
            if (shortcutList != null && shortcutList.size() > 0) {
                for(ShortcutInfo s : shortcutList){
                   String tmpShortcutId = s.getId();
                   if(tmpShortcutId.equals(shortcutId)){
                       hasShortcut = true;
                       break;
                   }
                }
            }
            if (!hasShortcut) {
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(ctx, shortcutId);
                builder.setIntent(shortcut)
                        .setIcon(Icon.createWithBitmap(logo))
                        .setShortLabel(title);
                // The system sends this broadcast when the shortcut is pinned. Request code 0 with
                // FLAG_UPDATE_CURRENT means every call shares one PendingIntent.
                Intent pinnedShortcutCallbackIntent = new Intent("action.evbenex.create-shortcut.success");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // false once the pin request has been handed to the launcher
                result = !objShortcutManager.requestPinShortcut(builder.build(), pendingIntent.getIntentSender());
            }
        } else {
            Intent intent = buildShortcutIntent(ctx, clazz, title, logo, bundle);
            ctx.sendBroadcast(intent);
        }

        return result;
    }

    /**
     * obj may be a class name String or a Class; any other value leaves the intent without a
     * component. The logo decides the icon extra: an Integer is used as a drawable resource, a
     * Bitmap as the icon itself, and anything else, null included, falls back to the app's default
     * drawable.
     */
    private static Intent buildShortcutIntent(Context ctx, Object obj, String title, Object logo,
                                              Bundle bundle) {
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        if (obj instanceof String) {
            shortcut.setClassName(ctx, (String) obj);

        } else if (obj instanceof Class) {
            shortcut.setClass(ctx, (Class) obj);
        }

        shortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null && bundle.size() > 0) {
            shortcut.putExtras(bundle);
        }

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra("duplicate", false);

        if (logo instanceof Integer) {
            Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(ctx, (Integer) logo);
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    shortcutIconResource
            );
        } else if (logo instanceof Bitmap) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, (Bitmap) logo);
        } else {
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(ctx,
                            R.drawable.ak3));
        }

        return intent;
    }

    /**
     * The uninstall intent carries only ACTION_VIEW and the class, without the flags or extras
     * used at creation. removeDuplicate is sent as the "duplicate" extra.
     */
    public static void removeShortcut(Class<?> clazz, String title, boolean removeDuplicate) {
        Context ctx = AppContext.getContext();
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setClass(ctx, clazz);
        sendUninstallShortcut(ctx, shortcut, title, removeDuplicate);
    }

    private static void sendUninstallShortcut(Context ctx, Intent shortcut,
                                              String title, boolean duplicate) {
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra("duplicate", duplicate);
        ctx.sendBroadcast(intent);
    }


}
