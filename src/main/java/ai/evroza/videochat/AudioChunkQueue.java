package ai.evroza.videochat;

// need this wrapper to handle data size that different to
// prefered data size in one frame.
public class AudioChunkQueue {
    int chunkSize;
    private int bufferSize;
    public boolean debug = false;

    final CircularDeque<PcmBuffer> queue = new CircularDeque<PcmBuffer>();
    PcmBuffer current = null;
    /**
     * balance counts queued samples not yet taken, including the unread part of current; it has to
     * be zero exactly when both are used up, or the check below throws
     */
    int offset = 0, balance = 0;

    public long totalIn = 0, totalOut = 0;

    public AudioChunkQueue(int chunkSize) {
        super();
        this.setChunkSize(chunkSize);
    }

    public AudioChunkQueue() {
        this(160);
    }

    synchronized public void setChunkSize(int chunkSize) {
        FileLogger.debug("set chunk size to : " + chunkSize);
        this.chunkSize = chunkSize;
        // e.g. a 160-sample chunk gives a buffer size of 10240
        this.bufferSize = this.chunkSize * 64;
    }

    /**
     * the queue takes over the caller's reference; null or empty chunks are ignored and leave
     * balance unchanged
     */
    synchronized public void addChunk(PcmBuffer chunk) {
        if (chunk == null || chunk.length <= 0) return;
        queue.addLast(chunk);

        if (this.debug) FileLogger.info("balance: " + balance + ", adding:" + chunk.length);
        balance += chunk.length;
        totalIn += chunk.length;
    }

    synchronized public boolean hasChunk() {
        return balance >= chunkSize;
    }

    /**
     * the returned chunk holds one reference the caller has to release, for example through
     * releaseChunk
     */
    synchronized public PcmBuffer takeChunk() {
        PcmBuffer chunk = pullChunk();
        if (this.debug && chunk != null)
            FileLogger.info("balance: " + balance + ", substracting:" + chunk.length);
        balance -= (chunk == null) ? 0 : chunk.length;

        if (chunk != null) totalOut += chunk.length;
        return chunk;
    }

    /**
     * builds one chunk of exactly chunkSize samples, copying across as many queued buffers as
     * needed; null when too little data remains
     */
    private PcmBuffer pullChunk() {
        if (balance < chunkSize) return null;

        PcmBuffer buffer = PcmBuffer.obtain();
        int pos = chunkSize;

        while (true) {
            // current is null, current data used up
            if (current == null) {
                if (queue.isEmpty()) {
                    // queue data used up.
                    // put the current buffer to pool, but set current to null
                    if (current != null) current.release();
                    current = null;
                    offset = 0;
                    if (balance != 0)
                        throw new RuntimeException("ERROR~ ERROR~ balance should be zero: " + balance);
                    balance = 0;
                    buffer.release();
                    buffer = null;
                    return null;
                } else {
                    // current buffer used up but queue still has data
                    // get the first buffer avaliable
                    if (current != null) current.release();
                    current = queue.pollFirst();
                    offset = 0;
                }
            }

            if (current == null || current.length <= offset) {
                // found a buffer with no content
                buffer.release();
                buffer = null;
                return null;
            }

            if (queue.isEmpty() && current.length - offset < pos) {
                // if the queue is now empty
                // current data not enough to fulfill the chunk
                // we have to hold it here
                if (buffer != null && buffer.length > 0) {
                    // worse: we fetched part of data out
                    // have to put them back to the queue
                    PcmBuffer output = PcmBuffer.obtain();
                    output.timestamp = current.timestamp;
                    output.duration = current.duration * output.length / current.length;
                    output.length = current.length - offset;
                    System.arraycopy(current.samples, offset, output.samples, 0, output.length);
                    buffer.duration = output.duration * buffer.length / output.length;
                    if (this.debug) FileLogger.error("even worse: we fetched part of data out. return it back to queue: " + output.length);
                    // the partial chunk goes in front of the leftover samples so the next pull
                    // reads them in recorded order
                    queue.addFirst(output);
                    queue.addFirst(buffer);
                    current = null;
                    offset = 0;
                }
                buffer.release();
                buffer = null;
                return null;
            }

            if (pos == 0) return buffer;

            // the chunck is too large, copy content to fulfill
            int length = Math.min(pos, Math.max(current.length - offset, 0));
            if (length == 0) {
                current.release();
                current = null;
                offset = 0;
            } else {
                System.arraycopy(current.samples, offset, buffer.samples, buffer.length, length);
                // the chunk timestamp is interpolated from its first source, e.g. a 320-sample
                // buffer of duration D read from offset 160 gives timestamp + D/2
                if (buffer.timestamp == 0) buffer.timestamp = current.timestamp + current.duration * offset/ current.length;
                offset += length;
                buffer.length += length;
                pos -= length;

                if (current.length <= offset) {
                    current.release();
                    current = null;
                    offset = 0;
                }
            }

            if (pos <= 0) return buffer;
        }
    }

    static void releaseChunk(final PcmBuffer buffer) {
        if (buffer != null) buffer.release();
    }

    /**
     * afterwards balance is zero, so hasChunk stays false until new chunks arrive
     */
    synchronized public void reset() {
        while (!this.queue.isEmpty()) releaseChunk(this.queue.pollFirst());
        this.queue.clear();
        releaseChunk(this.current);
        this.current = null;
        this.offset = 0;
        this.balance = 0;
        this.totalIn = 0;
        this.totalOut = 0;
    }
}
