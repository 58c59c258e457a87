/*
 * Debug checks and a multi-line, tab-separated build summary.
 */
package ai.evroza.videochat;

public class BuildInfo {

    public static boolean isDebugBuild() {
        // Compares two different literals, so this and isDebugMode always return false.
        return "debug".equals("release");
    }

    public static boolean isDebugMode() {
        return isDebugBuild();
    }

    public static String buildInfo() {
        // Fixed build fields are mixed with three values computed on each call: the version code,
        // the channel and a SHA-1 digest for the package name.
        return "\tVersionCode\t" + PackageHelper.getVersionCode() +
               "\n\tBuildTime\t2019-07-11_21-01-59" +
               "\n\tBuildType\trelease" +
               "\n\tBuildEnv\tproduct" +
               "\n\tBuildDate\t2019-07-11_21-01-59" +
               "\n\tBuildTag\tm/tuhao-f5" +
               "\n\tBuildUser\tbuildbot" +
               "\n\tBuildHost\tbuild-host.example" +
               "\n\tBuildChannel\t" + HttpPolicy.getChannel() +
               "\n\tBuildSig\t" + DigestUtil.sha1Signature(AppContext.getContext().getPackageName());
    }
}
