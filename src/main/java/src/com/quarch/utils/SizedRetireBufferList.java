package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One SizedRetireBuffer pool per size class. Requested lengths are rounded up to a class, so a
 * retired buffer can serve any later request of the same class.
 */
public class SizedRetireBufferList<T> {

	private final List<SizedRetireBuffer<T>> pools = new ArrayList<SizedRetireBuffer<T>>();

	/**
	 * The size classes must be given in ascending order.
	 */
	public SizedRetireBufferList(int[] sizeClasses) {
		// Pools keep the given order, and both lookups below rely on it being ascending.
		for (int size : sizeClasses) pools.add(new SizedRetireBuffer<T>(size));
	}

	/**
	 * The pool of the smallest class that holds len, or null when len is larger than every class.
	 */
	public SizedRetireBuffer<T> getMatchingRetiredBuffer(int len) {
		for (SizedRetireBuffer<T> pool : pools) {
			// The first match is the smallest class only because the classes ascend.
			if (pool.isInRange(len)) return pool;
		}
		return null;
	}

	/**
	 * len rounded up to its size class; a length above every class is returned unchanged.
	 */
	public int getModifiedLength(int len) {
		SizedRetireBuffer<T> pool = getMatchingRetiredBuffer(len);
		// With classes 1024 and 4096, a length of 2000 becomes 4096 and 5000 stays 5000.
		return pool == null ? len : pool.bufferMaxByteSize;
	}

	/**
	 * Files the buffer under the largest class it fully holds; a buffer smaller than every class
	 * is dropped.
	 */
	public void addToRetireQ(T buffer, int byteLen) {
		SizedRetireBuffer<T> target = null;
		for (SizedRetireBuffer<T> pool : pools) {
			// Keeps the last class not above byteLen, so a 3000-byte buffer goes to the 1024
			// class, never to one it cannot fill.
			if (pool.bufferMaxByteSize <= byteLen) target = pool;
		}
		if (target != null) target.add(buffer);
	}
}
