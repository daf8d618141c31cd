package pelnoVo;

public class NavigationCommandsListWrapper {
	
	private NavigationCommandsList list = null;
	
	public NavigationCommandsListWrapper() {
	}
	
	/**
	 * The live list is returned, so adding to it afterwards happens outside this lock.
	 */
	public synchronized NavigationCommandsList getList() {
		return list;
	}
	
	public synchronized void nullList() {
		list = null;
	}
	
	public synchronized void addCommand(EnumNavigationCommands cmd ) {
		// The list is created lazily, so a null list and an empty list both mean "no commands".
		if(list == null) {
			list = new NavigationCommandsList();
		}
		list.add(cmd);
	}
	
	public synchronized boolean isEmpty() {
		if(list == null)
			return true;		
		return list.isEmpty();
	}

	//
	// clone an existing list if present and return it nulling the current list
	// return null if no list present.
	//
	public synchronized NavigationCommandsList cloneListAndNull() {
		if(list == null)
			return null;
		
		// The copy and the reset happen under one lock, so a command added concurrently lands
		// either in the returned list or in the fresh one, never lost.
		NavigationCommandsList newList = new NavigationCommandsList();
		
		for(EnumNavigationCommands edc : list.getList()) {
			newList.add(edc);
		}
		list = null;
		
		return newList;
	}

	
}
