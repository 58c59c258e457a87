package ai.evroza.videochat;

/**
 * Named resources of the shared toast and snackbar views.
 */
public final class EvbenexResources {
    public static final class ColorRes {
        public static final int yc_common_snackbar_action_text_color = R.color.yc_common_snackbar_action_text_color;
    }

    public static final class DimenRes {
        public static final int evbenex_toast_margin_bottom = R.dimen.evbenex_toast_margin_bottom;
    }

    public static final class IdRes {
        public static final int toast_msg = R.id.toast_msg;
    }

    public static final class LayoutRes {
        public static final int evbenex_toast = R.layout.evbenex_toast;
    }
}
