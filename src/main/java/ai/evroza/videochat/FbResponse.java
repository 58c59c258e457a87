package ai.evroza.videochat;

/**
 * The response of a Facebook Graph request, as handed to GraphRequest's callback.
 */
public class FbResponse {
}
