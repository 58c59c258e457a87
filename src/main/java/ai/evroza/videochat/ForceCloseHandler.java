package ai.evroza.videochat;

/**
 * The server closed this session (kicked by another login, banned, account deleted...): stop the
 * push channel, drop the saved login and hand the ForceClose text to the UI as "register required".
 */
class ForceCloseHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        if (!(payload instanceof PayloadForceClose)) {
            return false;
        }
        FileLogger.error("force close from server: " + payload.toText());
        RemoteConnectionService conn = ServiceLocator.getConnection();
        if (!(conn instanceof PushSessionManager)) {
            return false;
        }
        PushSessionManager session = (PushSessionManager) conn;
        session.stopPushChannel();
        CachingPreferences store = StorageFactory.getLoginStorage();
        if (store != null) {
            store.remove("key_last_login_credentials_packed");
            store.remove("key_last_login_timestamp");
            store.commit();
        }
        session.sendStatus(StatusCodes.CODE_REGISTER_REQUIRED, payload.getRawText());
        return true;
    }
}
