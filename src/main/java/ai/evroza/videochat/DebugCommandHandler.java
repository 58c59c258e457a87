package ai.evroza.videochat;

/** Remote debug ("CSDebug") commands: recorded in the log; "noop" and unknown commands do nothing else. */
class DebugCommandHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        if (!(payload instanceof PayloadCsDebug)) {
            return false;
        }
        PayloadCsDebug debug = (PayloadCsDebug) payload;
        FileLogger.info("debug command: " + debug.command + " " + debug.para);
        return true;
    }
}
