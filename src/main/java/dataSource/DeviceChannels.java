/*
 * Holds a device's channel records as a JavaFX observable list, forwarding every List and
 * ObservableList call to a synchronized observable wrapper so that changes reach registered
 * listeners. On top of that it builds group-name keys, collects the ids of disabled channels,
 * disables channels named in a saved id list, and lists the distinct group names.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class DeviceChannels implements ObservableList<ChannelInfoRecord>{
	
	/**
	 * Three layers over one store: the ArrayList holds the records, the observable list fires
	 * change events for them, and the synchronized wrapper is the layer that all methods but
	 * getGroupNames go through.
	 */
	private List<ChannelInfoRecord> baseList = new ArrayList<ChannelInfoRecord>();
	private ObservableList<ChannelInfoRecord> baseObvList = FXCollections.observableList(baseList);
	private ObservableList<ChannelInfoRecord> observableList = FXCollections.synchronizedObservableList(baseObvList);
	
	/**
	 * Joins group and name with one space, e.g. group "Power" and name "5V" give "Power 5V"; a
	 * null part appears as the text null.
	 */
	public static String makeGNKey(String group, String name){
		return group+" "+name;
	}
	
	public static String makeGNKey(ChannelInfoRecord cir){
		return makeGNKey(cir.getGroup(), cir.name);
	}
	
	/**
	 * Returns ids in list order; an empty result means every channel is enabled.
	 */
	public ArrayList<DeviceChannelStringId> getDisabledChannels(){
		ArrayList <DeviceChannelStringId> retVal = new ArrayList<DeviceChannelStringId>();
		for (ChannelInfoRecord cir : observableList){
			if (!cir.isEnabled()){
				retVal.add(cir.getStringId());
			}
		}
		return retVal;
	}
	
	/**
	 * Only clears enabled flags, never sets them, so channels absent from the list keep their
	 * state; a null list is ignored, and every record matching an id is disabled.
	 */
	public void applyDisabledChannelList(ArrayList<DeviceChannelStringId> channelDisableList){
		if (channelDisableList != null){
			for (DeviceChannelStringId strId : channelDisableList){
				for (ChannelInfoRecord cir : observableList){
					if (cir.stringIdMatches(strId)){
						cir.setEnabled(false);
					}
				}
			}
		}
	}
	
	/**
	 * Each forwarded mutator goes through the observable layer, so registered listeners see the
	 * change.
	 */
	@Override
	public boolean add(ChannelInfoRecord e) {
		return observableList.add(e);
	}
	@Override
	public void add(int index, ChannelInfoRecord element) {
		observableList.add(index, element);	
	}
	@Override
	public boolean addAll(Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(c);
	}
	@Override
	public boolean addAll(int index, Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(index, c);
	}
	@Override
	public void clear() {
		observableList.clear();
	}
	@Override
	public boolean contains(Object o) {
		return observableList.contains(o);
	}
	@Override
	public boolean containsAll(Collection<?> c) {
		return observableList.containsAll(c);
	}

	@Override
	public ChannelInfoRecord get(int index) {
		return observableList.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return observableList.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return observableList.isEmpty();
	}

	@Override
	public Iterator<ChannelInfoRecord> iterator() {
		return observableList.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return observableList.lastIndexOf(o);
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator() {
		return observableList.listIterator();
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator(int index) {
		return observableList.listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		return observableList.remove(o);
	}

	@Override
	public ChannelInfoRecord remove(int index) {
		return observableList.remove(index);
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		return observableList.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return observableList.retainAll(c);
	}

	@Override
	public ChannelInfoRecord set(int index, ChannelInfoRecord element) {
		return observableList.set(index, element);
	}

	@Override
	public int size() {
		return observableList.size();
	}

	@Override
	public List<ChannelInfoRecord> subList(int fromIndex, int toIndex) {
		return observableList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return observableList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return observableList.toArray(a);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		observableList.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean addAll(ChannelInfoRecord... arg0) {
		return observableList.addAll(arg0);
	}

	@Override
	public void addListener(ListChangeListener<? super ChannelInfoRecord> arg0) {
		// Listeners registered here are held by the wrapper, so they fire for changes made through
		// any mutator of this class.
		observableList.addListener(arg0);
	}

	@Override
	public void remove(int from, int to) {
		observableList.remove(from, to);
	}

	@Override
	public boolean removeAll(ChannelInfoRecord... arg0) {
		return observableList.removeAll(arg0);
	}

	@Override
	public void removeListener(ListChangeListener<? super ChannelInfoRecord> arg0) {
		observableList.removeListener(arg0);
	}

	@Override
	public boolean retainAll(ChannelInfoRecord... arg0) {
		return  observableList.retainAll(arg0);
	}

	@Override
	public boolean setAll(ChannelInfoRecord... arg0) {
		return observableList.setAll(arg0);
	}

	@Override
	public boolean setAll(Collection<? extends ChannelInfoRecord> arg0) {
		return observableList.setAll(arg0);
	}

	public void addInfoRecord(ChannelInfoRecord ci) {
		// Goes through add, so listeners are notified of the new record.
		this.add(ci);
	}
	
	public ArrayList<String> getGroupNames(){
		ArrayList<String> groupNames = new ArrayList<String>();
		
		// Reads the backing list directly rather than through the wrapper; each group appears
		// once, in the order first seen.
		for (ChannelInfoRecord cir : baseList){
			if (!groupNames.contains(cir.getGroup())){
				groupNames.add(cir.getGroup());
			}
		}
		return groupNames;
	}
	
}
