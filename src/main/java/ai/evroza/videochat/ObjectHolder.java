package ai.evroza.videochat;

/***
 * 
 * 线程安全地保存一个对象，读取和替换都是同步的
 * 
 */
public class ObjectHolder {
	
	/**
	 * Every access goes through this object's monitor.
	 */
	private Object value = null;
	
	public synchronized void clear() {
		this.value = null;
	}
	
	public synchronized Object getAndSet(Object value) {
		Object old = this.value;
		this.value = value;
		return old;
	}
	
	public synchronized Object get() {
		return this.value;
	}
}
