package ai.evroza.videochat;

/**
 * Debug switches for simulating registration without a real SMS (set from the debug menu).
 */
public class SimulationMode {

    public static boolean simulateEnabled = false;
    public static boolean notificationEnabled = false;
    /** The simulated phone number, -1 when none. */
    public static long lastSmsTime = -1;

    public static final Simulator simulator = new Simulator();

    public static class Simulator {
        /** Records that a verification SMS would now be sent for the request. */
        public void getSimulatedSms(Object request) {
            FileLogger.info("simulated sms for " + lastSmsTime + ": " + request);
        }
    }
}
