/*
 * Holds the FXML-injected labels of the save-as progress window and formats the values pushed in
 * by SaveAsProgressDialog.
 */
package application;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class SaveAsProgressDialogController {
	
		@FXML
		private Label lblCurrentFileName;
		@FXML
		private Label lblCurrentFilePercentCopy;

		@FXML
		private Label lblFileProgressCount;

	
	
    @FXML
    public void initialize() {
		
	}
    
    public void setCurrentFileName(String s) {
    	lblCurrentFileName.setText(s);
    }
    
	public void setCurrentFilePercentage(int perc) {
		// A value of 42 displays as "42%".
		lblCurrentFilePercentCopy.setText(perc + "%");
	}


	public void setFileProgress(int count, int total) {
		// Counts of 3 and 10 display as "File 3 of 10".
		lblFileProgressCount.setText("File " + count + " of " + total);
		
	}
    
    
    
}
