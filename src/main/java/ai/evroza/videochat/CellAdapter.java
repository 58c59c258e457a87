package ai.evroza.videochat;

/**
 * The ring-buffer deque under the name most callers use; the storage is CircularDeque's.
 */
public class CellAdapter<E> extends CircularDeque<E> {

    public CellAdapter() {
        super();
    }

    public CellAdapter(int capacity) {
        super(capacity);
    }

    @Override
    public synchronized CellAdapter<E> copy() {
        CellAdapter<E> other = new CellAdapter<E>();
        other.swapWith(super.copy());
        return other;
    }
}
