package ai.evroza.videochat;

import java.util.ArrayDeque;

public class ObjectPools {

    /** A bounded pool of reusable objects; acquire gives null when empty, so callers create one. */
    public static class ObjectPool<T> {
        private final ArrayDeque<T> items;
        private final int capacity;

        public ObjectPool(int capacity) {
            this.capacity = capacity;
            this.items = new ArrayDeque<T>(capacity);
        }

        public synchronized T acquire() {
            return items.pollLast();
        }

        public synchronized boolean release(T item) {
            if (item == null || items.size() >= capacity) return false;
            for (T existing : items) {
                if (existing == item) return false;
            }
            items.addLast(item);
            return true;
        }
    }
}
