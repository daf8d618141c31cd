package quataLio;

/**
 * A statistic value cell of the stats grid.
 */
public class ValueCellData extends CellDataBase {

	/**
	 * True for the cells of the "Recording End" row.
	 */
	public boolean endCell = false;

	/**
	 * endCell starts false and must be set for the cells of the end row.
	 */
	public ValueCellData() {
		super();
	}
}
