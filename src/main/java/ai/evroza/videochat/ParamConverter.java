/*
 * Turns one Param into a Callback through its single convert method.
 */
package ai.evroza.videochat;

public interface ParamConverter<Callback, Param> {
    public Callback convert(Param param);
}
