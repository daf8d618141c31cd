/*
 * Wraps an ordered, unsynchronised list of navigation commands; duplicates are kept, and setList
 * swaps in the caller's list without copying it.
 */
package pelnoVo;

import java.util.ArrayList;
import java.util.List;

public class NavigationCommandsList {
	private List<EnumNavigationCommands> list = new ArrayList<>();

	public boolean isEmpty() {
		if( getList().size() == 0)
			return true;
		return false;
	}

	public List<EnumNavigationCommands> getList() {
		return list;
	}

	public void setList(List<EnumNavigationCommands> list) {
		this.list = list;
	}

	public void add(EnumNavigationCommands nc) {
		getList().add(nc);
	}
	
	
	
}
