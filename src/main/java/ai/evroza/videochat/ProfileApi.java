package ai.evroza.videochat;

/** The profile calls of UserApi under the name some screens use. */
public class ProfileApi extends UserApi {
}
