/*
 * Pools reusable buffers in a lock-free ConcurrentLinkedQueue and keeps a count of pooled entries
 * in step with it. add increments the count. poll decrements it only when a buffer actually came
 * back and returns null when the pool is empty. isInRange checks a length against the fixed
 * maximum given at construction.
 */
package src.com.quarch.utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @brief A pool of re-useable buffers for performance optimisation.
 *        A requested length is in range if it does not exceed bufferMaxByteSize.
 */
public class SizedRetireBuffer<T> {
    public final int bufferMaxByteSize;

    private final AtomicInteger qEntryCount = new AtomicInteger(0);

    private final ConcurrentLinkedQueue<T> bufferPoolQ = new ConcurrentLinkedQueue<T>();

    public SizedRetireBuffer(int size) {
        this.bufferMaxByteSize = size;
    }

    public boolean isInRange(int len) {
        boolean isWithinRange = false;
        // The bound is inclusive: a length equal to bufferMaxByteSize is in range.
        if (len <= bufferMaxByteSize) {
            isWithinRange = true;
        }
        return isWithinRange;
    }

    public boolean isQEmpty() {
        return bufferPoolQ.isEmpty();
    }

    public void add(T buffer) {
        bufferPoolQ.add(buffer);
        qEntryCount.incrementAndGet();
    }

    public T poll() {
    	T retVal = bufferPoolQ.poll();
        if (retVal != null) {
            qEntryCount.decrementAndGet();
        }
        return retVal;
    }
}
