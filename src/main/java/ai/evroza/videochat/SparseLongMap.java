package ai.evroza.videochat;

/**
 * SparseArray mapping longs to Objects.
 */
public class SparseLongMap<E> implements Cloneable
{
    /**
     * Deleted slots keep their key and hold this marker, so the keys stay sorted for binary
     * search. The slot is reused by a later put or removed by compact().
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Set by delete() and cleared by compact(). While true, slots below size may hold TOMBSTONE.
     */
    private boolean needsCompaction = false;

    private long[] keys;
    private Object[] values;
    private int size;

    public Object clone()
    {
        return copy();
    }

    public SparseLongMap(int capacity)
    {
        int ideal = idealCapacity(capacity);
        keys = new long[ideal];
        values = new Object[ideal];
        size = 0;
    }

    public SparseLongMap()
    {
        this(10);
    }

    public SparseLongMap<E> copy()
    {
        SparseLongMap<E> clone = null;
        try
        {
            // The key and value arrays are cloned so the two maps don't share storage; the stored
            // values themselves are shared.
            clone = (SparseLongMap<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            /* ignore */
        }
        return clone;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(long key)
    {
        return this.getOrDefault(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(long key, E valueIfKeyNotFound)
    {
        int i = binarySearch(keys, 0, size, key);
        // A tombstoned slot counts as absent even though its key is still found.
        if (i < 0 || values[i] == TOMBSTONE)
            return valueIfKeyNotFound;
        else
            return (E) values[i];
    }

    /**
     * Deletes the mapping from the specified key, if there was any.
     */
    public void delete(long key)
    {
        int i = binarySearch(keys, 0, size, key);
        if (i >= 0)
        {
            if (values[i] != TOMBSTONE)
            {
                values[i] = TOMBSTONE;
                needsCompaction = true;
            }
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key)
    {
        delete(key);
    }

    /**
     * Slides live entries down in their original order, so the keys stay sorted. Each vacated
     * value slot is nulled and size shrinks to the live count.
     */
    private void compact()
    {
        int n = size;
        long[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;
        for (int i = 0; i < n; i++)
        {
            Object val = values[i];
            if (val != TOMBSTONE)
            {
                if (i != o)
                {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        needsCompaction = false;
        size = o;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(long key, E value)
    {
        int i = binarySearch(keys, 0, size, key);
        if (i >= 0)
        {
            // we already have it here, and may reuse
            values[i] = value;
        }
        else
        {
            // ~i is the insertion point. A tombstone there sits between the neighbouring keys, so
            // writing the new key into it keeps the order.
            i = ~i;
            if (i < size && values[i] == TOMBSTONE)
            {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compaction is put off until the arrays are full; it may free room and avoid growing.
            if (needsCompaction && size >= keys.length)
            {
                compact();
                /*
                 * The keys (hence also the insertion index) may be affected by
                 * compaction, so we have to search for the index again
                 */
                i = ~binarySearch(keys, 0, size, key);
            }

            if (size >= keys.length)
            {
                int n = idealCapacity(size + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            if (size - i != 0)
            {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Returns the index of key, or ~insertionPoint when absent. Example: a=[2,5,9], key 5 gives 1,
     * key 6 gives ~2, key 10 gives ~3.
     */
    private static int binarySearch(long[] a, int start, int len, long key)
    {
        int high = start + len, low = start - 1, guess;

        while (high - low > 1)
        {
            guess = (high + low) / 2;

            if (a[guess] < key)
                low = guess;
            else
                high = guess;
        }

        if (high == start + len)
            return ~(start + len);
        else if (a[high] == key)
            return high;
        else
            return ~high;
    }

    public static int idealCapacity(int capacity)
    {
        return idealByteSize(capacity * 8) / 8;
    }

    /**
     * Returns the smallest 2^i-12 (i from 4 to 31) that holds needed, else needed itself. Example:
     * idealCapacity(10) = idealByteSize(80) = 116, and 116/8 = 14.
     */
    public static int idealByteSize(int needed)
    {
        for (int i = 4; i < 32; i++)
            if (needed <= (1 << i) - 12)
                return (1 << i) - 12;
        return needed;
    }
}
