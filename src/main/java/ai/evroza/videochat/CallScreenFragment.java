/*
 * A BaseCallFragment subclass that adds no behavior of its own.
 */
package ai.evroza.videochat;

public class CallScreenFragment extends BaseCallFragment {

}
