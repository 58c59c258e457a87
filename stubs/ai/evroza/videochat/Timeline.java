// Stand-in for ExoPlayer's Timeline: the player listeners receive it; nothing here reads it.
package ai.evroza.videochat;

public class Timeline {
}
