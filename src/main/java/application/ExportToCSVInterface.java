package application;

import csvUtils.CSVOptions;

import dataSource.GroupedSourceDataBufferLists;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Interface to provide access to mainController to perform any export to CSV file type tasks. 
 */
public interface ExportToCSVInterface {
	/**
	 * Export all using defaults.
	 */
	public void exportAllToCSV();

	/**
	 * Will the system support CSV file save.
	 * 
	 * @return  Equal to true if CSV export is allowed. 
	 */
	public ReadOnlyBooleanProperty canExportToCSV();

	/**
	 * Export all to CSV using a user specified path / file name. 
	 * 
	 * @param csvOptions - Will provide user options such as the CSV file to use.
	 * @param saveChartDataOnly - Set true in order to only save the data that is displayed on the screen graphs
	 */
	public String exportAllToCSV(CSVOptions csvOptions, boolean saveChartDataOnly); 
	
	/**
	 * Writes the stats grid to CSV; the second form takes the target file name.
	 */
	public void exportStatsGridToCSV();
	public void exportStatsGridToCSV(String filename);
	
	public String getStatsGrid();
	
	/**
	 * Returns stats for the given buffer lists as a string.
	 */
	public String getCustomStatsRange(GroupedSourceDataBufferLists rv);

} // end of ExportToCSVInterface
