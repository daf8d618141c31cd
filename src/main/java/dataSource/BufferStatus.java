/*
 * Holds one buffer's stage as a single atomic integer code for free, filling, ready, emptying,
 * empty or locked; each query tests one code, so exactly one is true at a time, and the buffer
 * starts free.
 */
package dataSource;

import java.util.concurrent.atomic.AtomicInteger;

public class BufferStatus {
	
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	private boolean lockOnFree = false;
	
	public boolean isFree()
	{
		if (atomicInteger.get() == 0){
			return true;
		}
		return false;
	}
	
	public boolean isFilling()
	{
		if (atomicInteger.get() == 1) {
			return true;
		}
		return false;
	}
	
	public boolean isReady()
	{
		if (atomicInteger.get() == 2) {
			return true;
		}
		return false;
	}
	
	public boolean isEmptying()
	{
		if (atomicInteger.get() == 3) {
			return true;
		}
		return false;
	}
	
	public boolean isEmpty()
	{
		if (atomicInteger.get() == 4) {
			return true;
		}
		return false;
	}
	
	public boolean isLocked()
	{
		if (atomicInteger.get() == 666) {
			return true;
		}
		return false;
	}
	
	public void setFree()
	{
		// With lockOnFree set, releasing the buffer leaves it locked, so isFree stays false until
		// another setter changes the code.
		if (lockOnFree) {
			atomicInteger.set(666);
		} else {
			atomicInteger.set(0);
		}
	}
	public void setFilling(){atomicInteger.set(1);}
	public void setReady(){atomicInteger.set(2);}
	public void setEmptying(){atomicInteger.set(3);}
	public void setEmpty(){atomicInteger.set(4);}
	public void setLocked(){atomicInteger.set(666);}

	public void setLockOnFree(boolean value) {lockOnFree = value;}
	public boolean getLockOnFree() {return lockOnFree;}

}
