/*
 * Controller for the stream stop dialog. During FXML loading, initialize wires the OK button to
 * hide the window and groups the two radio buttons with delete selected. initialise then binds the
 * state label, shows the recording location and selects the radio button matching the data. From
 * then on, every toggle change writes deleteOnClose back into the shared data object, which is how
 * the caller learns the choice.
 */
package application;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class StreamStopDialogController  {
	@FXML
	private Label lblStreamState;

	@FXML
	private Label lblRecordingLocation;

	@FXML
	private RadioButton rbDeleteOnClose;

	@FXML
	private RadioButton rbPreserveOnClose;

	@FXML
	private Button btnOK;
	
	final ToggleGroup toggleGroup = new ToggleGroup();
	
	/**
	 * Stays null while initialize runs during loading; it is filled in by initialise.
	 */
	private volatile StreamStopDialogData streamStopDialogData = null;
	


	@FXML
	protected void initialize() {
		

			btnOK.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
				 ((Node) event.getSource()).getScene().getWindow().hide();
				}
			});
		
		rbDeleteOnClose.setToggleGroup(toggleGroup);
		rbDeleteOnClose.setSelected(true);
		rbPreserveOnClose.setToggleGroup(toggleGroup);

		toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

		    @Override
			public void changed(ObservableValue<? extends  Toggle> observable, Toggle old_toggle, Toggle new_toggle) {
		    	// The guard covers the setSelected(true) call in initialize, which runs before any
		    	// data has been supplied.
		    	if (streamStopDialogData == null) return;
		        // Any selection other than rbPreserveOnClose counts as delete, so the flag is
		        // always set to one of the two states.
		        if (toggleGroup.getSelectedToggle().equals(rbPreserveOnClose)) {
		        	streamStopDialogData.deleteOnClose = false;
		        } else { // delete on close was selected
		        	streamStopDialogData.deleteOnClose = true;
		        }
		    }});
	}
	

	
	public void initialise(StreamStopDialogData streamStopDialogData) {
		this.streamStopDialogData = streamStopDialogData;
		
		if (streamStopDialogData != null) {
			// Binding keeps the label in step with later changes to streamState while the dialog
			// is open.
			lblStreamState.textProperty().bind(streamStopDialogData.streamState);
			lblRecordingLocation.setText(streamStopDialogData.recordingLocation);
			// Selecting the radio button fires the listener above, which writes the same flag
			// value back.
			if (streamStopDialogData.deleteOnClose) {
				rbDeleteOnClose.setSelected(true);
			} else {
				rbPreserveOnClose.setSelected(true);
			}
		}
	
	}
}
