// Stand-in for Play services' OnCompleteListener (tasks, shrunk name): told when a task completes.
package ai.evroza.videochat;

public interface cwb<T> {

    void a(cwg<T> task);
}
