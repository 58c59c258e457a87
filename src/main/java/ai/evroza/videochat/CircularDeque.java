package ai.evroza.videochat;

import java.util.Arrays;

/**
 * Ring buffer guarded by the instance lock. head is the first element and tail is one past the
 * last. The buffer never fills, so head == tail only when it is empty.
 */
public class CircularDeque<E> 
{
	
	public boolean disposed = false;
	
	@Override
	public Object clone() {
		return copy();
	}

	Object[] elements = null;
	int capacity = 0;
	int count = 0;

	// index of the first element in the queue
	int head = 0;
	// index after the last element in the queue
	int tail = 0;

	public CircularDeque(int capacity) 
	{
		ensureCapacity(capacity);
	}

	public CircularDeque() 
	{
		this(16);
	}
	
	private synchronized void ensureCapacity(int capacity) 
	{
		resize(capacity, false);
	}

	/**
	 * Copies the contents so they start at index 0, unwrapping them if needed. The new size is
	 * never below count.
	 */
	private synchronized void resize(int newCap, boolean force) 
	{
		if (newCap > capacity || force) 
		{
			newCap = Math.max(newCap, count);

			Object[] olArr = elements;
			if (tail >= head) 
			{
				elements = new Object[newCap];
				if (olArr != null)
					System.arraycopy(olArr, head, elements, 0, count);
				head = 0;
				tail = count;
				capacity = newCap;
			} 
			else 
			{
				// Wrapped case: first copy head..capacity-1, then 0..tail-1 after it.
				final int amount = capacity - head;
				elements = new Object[newCap];
				if (olArr != null) 
				{					
					System.arraycopy(olArr, head, elements, 0, amount);
					System.arraycopy(olArr, 0, elements, amount, tail);
				}
				head = 0;
				tail = count;
				capacity = newCap;
			}
		}
	}

	public synchronized void add(E o) 
	{
		addLast(o);
	}

	public synchronized void addFirst(E o) 
	{
		// Grows before count reaches capacity, so tail never meets head while the deque is
		// non-empty. resize() and toArray() rely on that.
		if (count + 1 >= capacity)
		{
			int newcap = capacity * 2;
			ensureCapacity(newcap);
		}

		head = (head - 1 < 0) ? (capacity - 1) : (head - 1);

		elements[head] = o;
		++count;
	}

	public synchronized void addLast(E o) 
	{
		if (count + 1 >= capacity) 
		{
			int newcap = capacity * 2; 
			ensureCapacity(newcap);
		}

		elements[tail] = o;
		++count;

		tail = (tail + 1 >= capacity) ? 0 : (tail + 1);
	}

	public synchronized E peek() 
	{
		return peekFirst();
	}

	public synchronized E peekFirst() 
	{
		if (count == 0)
			throw new RuntimeException("error: empty queue");

		return (E) elements[head];
	}

	public synchronized E peekLast() 
	{
		if (count == 0)
			throw new RuntimeException("error: empty queue");

		return (E) ((tail - 1 >= 0) ? elements[tail - 1] : elements[capacity - 1]);
	}

	public synchronized E poll() 
	{
		return pollFirst();
	}

	public synchronized E pollFirst() 
	{
		if (count == 0)
			throw new RuntimeException("error: empty queue");

		E e = (E) elements[head];
		elements[head] = null;
		--count;
		head = (head + 1 >= capacity) ? 0 : (head + 1);
		return e;
	}

	public synchronized E pollLast() 
	{
		if (count == 0)
			throw new RuntimeException("error: empty queue");

		if (tail - 1 < 0) 
			tail = capacity - 1;
		else 
			--tail;

		E e = (E) elements[tail];
		elements[tail] = null;
		--count;

		return e;
	}

	public synchronized E get(int i) 
	{
		if (count <= i || i < 0)
			throw new RuntimeException("error: Index out of bound: size=" + count + ", i=" + i);

		// Since i < count < capacity, subtracting capacity once is enough to wrap the index.
		return (E) ((head + i < capacity) ? elements[head + i] : elements[head + i - capacity]);
	}

	public synchronized E set(int i, E v)
	{
		if (count <= i || i < 0)
			throw new RuntimeException("error: Index out of bound: size=" + count + ", i=" + i);

		E o = (E) ((head + i < capacity) ? elements[head + i] : elements[head + i - capacity]);

		if (head + i < capacity)
			elements[head + i] = v;
		else
			elements[head + i - capacity] = v;

		return o;
	}

	public synchronized E removeAt(int i) 
	{
		if (i == 0)
			return pollFirst();

		if (i == count - 1)
			return pollLast();

		if (count <= i || i < 0)
			throw new RuntimeException("error: Index out of bound: size=" + count + ", i=" + i);

		// head=4, tail=3, capacity=5, pos=2, count=4
		// 0 1 2 3 4
		// # # * % #

		int pos = (head + i) % capacity;
		E o = (E) elements[pos];

		// Shifts whichever side of pos is shorter. Later elements move down and tail steps back;
		// otherwise earlier elements move up and head steps forward.
		if (i > (count - 1) / 2) 
		{
			for (int j = 0; j <= count - i - 1; j++) 
			{
				int idst = (head + i + j) % capacity;
				int isrc = (idst + 1) % capacity;
				elements[idst] = elements[isrc];
			}

			elements[tail] = null;

			tail = (tail - 1 + capacity) % capacity;
		}
		else 
		{
			for (int j = i; j > 0; j--) 
			{
				int idst = (head + j) % capacity;
				int isrc = (head + j - 1) % capacity;
				elements[idst] = elements[isrc];
			}

			elements[head] = null;
			head = (head + 1) % capacity;
		}

		--count;
		return o;
	}

	public synchronized int size() 
	{
		return count;
	}

	public synchronized boolean isEmpty() 
	{
		return count == 0;
	}

	public synchronized void clear() 
	{
		// Keeps the existing array and brings capacity back in line with its length.
		capacity = elements.length;
		count = 0;
		head = 0;
		tail = 0;
		Arrays.fill(elements, null);
	}

	public synchronized void setItems(E[] items) 
	{
		if (items == null)
			throw new NullPointerException("bad items: null pointer");

		clear();

		if (items.length == 0)
			return;

		ensureCapacity(items.length);		
		
		for (int i = 0; i < items.length; i++)		
			addLast(items[i]);		
	}

	public synchronized boolean contains(E obj)
	{
		if (obj == null)
			return false;

		// Scans every slot, relying on unused slots being null. It checks identity first, then
		// equals(). A null argument is never found.
		for (int i = 0; i < capacity; i++) 
		{
			Object o = elements[i];
			
			if (o == obj)
				return true;
			
			if (o != null && o.equals(obj))
				return true;
		}

		return false;
	}

	public synchronized E[] toArray(E[] targetArr) 
	{
		if (targetArr == null || targetArr.length < count)
			throw new RuntimeException(
					""
							+ new StringBuilder("bad target array: ").append(targetArr).append(", need length > ")
									.append(count).append(", but we got: ")
									.append(targetArr == null ? -1 : targetArr.length));

		if (count == 0)
			return targetArr;

		// tail > head means the contents are contiguous. Otherwise they wrap and take two copies.
		if (tail > head) 
		{
			System.arraycopy(elements, head, targetArr, 0, count);
			return targetArr;
		}

		// head+amount = capacity

		final int amount = capacity - head;
		final int amount0 = count - amount;

		if (amount > 0)
			System.arraycopy(elements, head, targetArr, 0, amount);

		if (amount0 > 0)
			System.arraycopy(elements, 0, targetArr, amount, amount0);

		return targetArr;
	}

	public synchronized CircularDeque<E> copy()
	{
		CircularDeque<E> other = new CircularDeque<E>();
		other.capacity = capacity;
		other.head = head;
		other.tail = tail;
		other.count = count;
		// New array, same element references.
		other.elements = new Object[other.capacity];
		System.arraycopy(elements, 0, other.elements, 0, capacity);
		return other;
	}

	/**
	 * Exchanges storage and indices only; disposed stays with each instance.
	 */
	public void swapWith(CircularDeque<E> other)
	{		
		synchronized (this)
		{
			synchronized (this)
			{
				synchronized (other)
				{
					int tmpCapacity = other.capacity;
					int tmpHead = other.head;
					int tmpTail = other.tail;
					int tmpCount = other.count;					
					Object[] tmpElements = other.elements;
					
					other.capacity = this.capacity;
					other.head = this.head;
					other.tail = this.tail;
					other.count = this.count;		
					other.elements = this.elements;
					
					this.capacity = tmpCapacity; 
					this.head = tmpHead; 
					this.tail = tmpTail;
					this.count = tmpCount;
					this.elements = tmpElements;					
				}
			}
		}		
	}

	public synchronized void addAll(E[] items) 
	{
		if (items == null || items.length == 0)
			throw new NullPointerException("bad args items");

		final int len = items.length;

		// Grows to at least count + len in one step; the loop below writes without further checks.
		// An empty array throws too.
		if (count + len >= capacity) 
		{
			int newcap = Math.max(capacity * 2, count + len);
			ensureCapacity(newcap);
		}

		for (int i = 0; i < len; i++) 
		{
			elements[tail] = items[i];
			++count;
			tail = (tail + 1 >= capacity) ? 0 : (tail + 1);
		}
	}

}
