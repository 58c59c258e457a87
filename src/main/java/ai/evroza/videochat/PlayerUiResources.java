package ai.evroza.videochat;

/** The player views' resources. */
public final class PlayerUiResources {

    private PlayerUiResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * Attributes of the player view, by index: 0 controller_layout_id, 1 fastforward_increment,
         * 2 player_layout_id, 3 resize_mode, 4 rewind_increment, 5 show_timeout, 6 surface_type,
         * 7 use_artwork, 8 use_controller (their ids ascend in this order, as obtainStyledAttributes
         * needs).
         */
        public static final int[] SimpleExoPlayerView = {
            R.attr.controller_layout_id, R.attr.fastforward_increment, R.attr.player_layout_id,
            R.attr.resize_mode, R.attr.rewind_increment, R.attr.show_timeout, R.attr.surface_type,
            R.attr.use_artwork, R.attr.use_controller,
        };
    }
}
