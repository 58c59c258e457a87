/*
 * An empty, deprecated holder for an abstract entry base that declares only a no-argument
 * constructor.
 */
package ai.evroza.videochat;

@Deprecated
class LegacyBase {

    @Deprecated
    public static abstract class LegacyBaseEntry {

        @Deprecated public LegacyBaseEntry() {
        }
    }
}
