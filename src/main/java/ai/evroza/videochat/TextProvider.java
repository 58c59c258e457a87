/*
 * Declares a single accessor through which an implementer supplies a string.
 */
package ai.evroza.videochat;

public interface TextProvider {
    String getText();
}
