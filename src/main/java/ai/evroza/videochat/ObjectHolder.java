/*
 * Holds one value whose clear, get and getAndSet all lock this holder, so getAndSet returns
 * exactly the value it replaced even when callers run concurrently.
 */
package ai.evroza.videochat;

/***
 * 
 * 线程安全地保存一个对象，读取和替换都是同步的
 * 
 */
public class ObjectHolder<T> {
	
	private T value = null;
	
	public synchronized void clear() {
		this.value = null;
	}
	
	public synchronized T getAndSet(T value) {
		T old = this.value;
		this.value = value;
		return old;
	}
	
	public synchronized T get() {
		return this.value;
	}
}
