package quataLio;

import java.util.Comparator;

/**
 * Column comparator over CellDataBase's own ordering. A row built before its column was added has
 * no cell for it; such nulls sort first.
 */
public class CellDataBaseComparator implements Comparator<CellDataBase> {

	@Override
	public int compare(CellDataBase a, CellDataBase b) {
		if (a == null || b == null) {
			// A null against a cell gives -1, a cell against a null gives 1, and two nulls give 0.
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}
		return a.compareTo(b);
	}
}
