/*
 * Holds region cells in a shared list, each wrapped in an entry with an id that grows with
 * creation order. add and remove change the list under the instance lock. The first change of the
 * initialised flag from false to true runs fullRefresh, and invalidateNodes sets every cell's
 * range end to -1.
 */
package quataLio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/*
 * Keeps the region cells sorted by range start record number and sets each
 * cell's range end to just before the start of the next one.
 */
public class DataRange {
	
	/**
	 * Counter shared by every instance; ids from it are used only to break ties when sorting.
	 */
	static long uniqId = 0;
	
	private List<NodeEntry> nodeList = Collections.synchronizedList(new ArrayList<NodeEntry>());
	private boolean initialised = false;
	
	class NodeEntry {
		long thisUId = uniqId++;
		RegionCellData rcd;
		/**
		 * Start record number as read at creation or at the last updateFromRCD call.
		 */
		long preservedStartRecNo;
		
		public NodeEntry(RegionCellData rcd) {
			this.rcd = rcd;
			preservedStartRecNo = rcd.getRangeStartRecordNumber();
		}
		
		public void updateFromRCD() {
			preservedStartRecNo = rcd.getRangeStartRecordNumber();
		}
	}
	
	public synchronized void add(RegionCellData rcd) {
		NodeEntry ne = new NodeEntry(rcd);
		nodeList.add(ne);
	}
	
	private synchronized void doRecNoChanged(RegionCellData rcd, NodeEntry ne) {
		ne.updateFromRCD();
	}
	
	/**
	 * Removes only the first entry whose cell equals rcd; an unknown cell is ignored.
	 */
	public synchronized void remove(RegionCellData rcd) {
		Iterator<NodeEntry> it = nodeList.iterator();
		NodeEntry neDelete = null;
    	while(it.hasNext()) {
    		NodeEntry ne = it.next();
    		if(ne.rcd.equals(rcd)) {
    			neDelete = ne;
    			break;
    		}
    	}
    	if(neDelete != null) {
    		nodeList.remove(neDelete);
    	}
	}
	
    public class NodeEntryComparator implements Comparator<NodeEntry> { 
    	@Override
    	public int compare(NodeEntry o1, NodeEntry o2) {
    		int retVal = Long.compare(o1.rcd.getRangeStartRecordNumber(),o2.rcd.getRangeStartRecordNumber());
    		if(retVal == 0) {
    			// Equal starts are ordered by id in reverse, so ids 3 and 7 sort as 7, 3, and the
    			// newer cell gets an end one below its own start.
    			retVal = (0 - Long.compare(o1.thisUId, o2.thisUId)); 
    		}
    		return(retVal);
    	}
    }
	
	private void refresh() {
	}

	public boolean isInitialised() {
		return initialised;
	}

	public void setInitialised(boolean initialised) {
		// Only the change from false to true triggers a refresh; any other value is just stored.
		if(!this.initialised && initialised) {
			this.initialised = initialised;
			fullRefresh();
			return;
		}
		this.initialised = initialised;
	}
	
    public synchronized void fullRefresh() {
    	
    	Collections.sort(nodeList, new NodeEntryComparator());
    	Iterator<NodeEntry> it = nodeList.iterator();
    	if(!it.hasNext()) return;

    	NodeEntry prev = (DataRange.NodeEntry) it.next();
    	NodeEntry curr = null;
    	while(it.hasNext()) {
    		curr = it.next();
    		// Starts of 0, 100 and 250 give ends of 99 and 249, and the last cell's end is left
    		// unchanged.
    		prev.rcd.setRangeEndRecordNumber(curr.rcd.getRangeStartRecordNumber() - 1);
			prev = curr;
    	}
    	return;
	}

	public synchronized void invalidateNodes() {
    	Iterator<NodeEntry> it = nodeList.iterator();
    	while(it.hasNext()) {
    		NodeEntry ne = (DataRange.NodeEntry) it.next();
    		// -1 leaves the end unset until the next fullRefresh.
    		ne.rcd.setRangeEndRecordNumber(-1);
    	}
	}
	
	public synchronized void clear() {
		nodeList.clear();
	}
}
