/*
 * Shows a device fault indicator and a reset button, wired up only if the live property is true
 * when the object is built; otherwise the fault box is hidden and taken out of layout, and no
 * listeners are attached. Listeners on two string properties drive the display. A test response
 * split on carriage returns either turns the label green with "No Faults" or red with "Fault",
 * filling a pop-over with one label per part. A status response split on commas bumps a counter
 * for each part starting with FIXTURE_CHANGE. The reset button sends a fault-reset command and
 * increments a second counter other code can watch.
 */
package application;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class DeviceStatusGUI {
	private IntegerProperty resetPressedProperty = new SimpleIntegerProperty();
	private IntegerProperty fixtureChangeProperty = new SimpleIntegerProperty();
	private final StreamSource streamSource;
	private final ReadOnlyBooleanProperty isLiveProperty,isStreamRunningProperty;

	private static String noFaults = "No Faults";
	
	StringProperty deviceStatusResponseProperty;
	StringProperty deviceTestResponseProperty;
	Label lbDeviceFaults;  	
    Button btnResetFaults;
	PopOver statusListPopOver;
	VBox statusListVBox = new VBox();

	private HBox hbFaults; 
	public DeviceStatusGUI(StreamSource streamSource, ReadOnlyBooleanProperty isLiveProperty, ReadOnlyBooleanProperty isStreamRunningProperty, StringProperty deviceStatusResponseProperty, StringProperty deviceTestResponseProperty, HBox hbFaults, Label lbDeviceFaults, Button btnResetFaults) {

		this.streamSource=streamSource;
		this.isLiveProperty=isLiveProperty;
		this.isStreamRunningProperty=isStreamRunningProperty;
		this.deviceStatusResponseProperty=deviceStatusResponseProperty;
		this.deviceTestResponseProperty=deviceTestResponseProperty;
		this.hbFaults=hbFaults;
		this.lbDeviceFaults=lbDeviceFaults;
		this.btnResetFaults=btnResetFaults;
		
		// Liveness is read once here, so a later change to the live property does not show or hide
		// the fault box.
		if(isLive()==false) {
			hbFaults.setVisible(false);
			hbFaults.setManaged(false);
			setDisableAll(true);
			return;
			
		}
		
		hbFaults.setVisible(true);
		hbFaults.setManaged(true);		
		setDisableAll(false);
		
		initGUI();
		
		// Get values from device
		boolean ok=getValuesFromDevice();
		// getValuesFromDevice returns true, so the label and button stay visible.
		if(ok==true) setDisableAll(false); else  setDisableAll(true);
		
	} // end of GUI Constructor

	private boolean getValuesFromDevice() {
		return(true);
	}

	private void initGUI() {
    	  btnResetFaults.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					streamSource.cmdSetFaultReset();
					// Incrementing makes each press a change event, because property listeners
					// fire only when the value differs. The handler fetches the property through
					// the getter on every press, so a property swapped in by
					// setResetPressedProperty receives later presses.
					getResetPressedProperty().set(getResetPressedProperty().get()+1);
				}
    	  });
    	  btnResetFaults.setTooltip(new Tooltip("Resets List of Faults"));

    	  deviceStatusResponseProperty.addListener(new ChangeListener<String>(){
  				@Override
  				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
  					processStatusResponse(newValue);	
  				}
      	  	});
    	  
    	  deviceTestResponseProperty.addListener(new ChangeListener<String>(){
    		  @Override
    		  public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
    			  processTestResponse(newValue);
    		  }
    	  });		  
    	  
    	  statusListVBox.getChildren().clear();
    	  statusListVBox.setMinHeight(20);
    	  // The pop-over shows statusListVBox itself, so labels added to it later appear without
    	  // rebuilding the pop-over.
    	  statusListPopOver = new PopOver(statusListVBox);
    	  statusListPopOver.setMinHeight(20);
    	  statusListPopOver.setAnimated(false);
    	  statusListPopOver.setAutoHide(true);
    	  
    	  lbDeviceFaults.setOnMouseClicked(new EventHandler<MouseEvent>() {
    		    @Override
    		    public void handle(MouseEvent t) {
    		    	// Clicking does nothing while the label reads "No Faults", so the empty list
    		    	// is never shown.
    		    	if(!lbDeviceFaults.getText().equals(noFaults)) {
    		    		statusListPopOver.show(lbDeviceFaults);
    		    	}
    		    }
    		});
   	  
		
	} // end of initGUI
	
	protected void processStatusResponse(String response) {
		String[] parts = response.split(",");
		int i;
		
		// The loop runs once and looks only at parts[0]. "NONE" leaves everything unchanged; any
		// other first part hands the whole array over, first part included. So
		// "NONE,FIXTURE_CHANGE" changes nothing, while "A,FIXTURE_CHANGE_1,FIXTURE_CHANGE_2" adds
		// 2 to the counter.
		for(i=0;i<1;i++) {
			switch(parts[i]) {
				case "NONE":
					break;
				default:
					processStatusList(parts);
					return;
			}
		}		
	}
	
	// checked from first to last
	private void processStatusList(String[] parts) {

		for(String s : parts) {
			if(s.startsWith("FIXTURE_CHANGE")) {
				getFixtureChangeProperty().set(getFixtureChangeProperty().get()+1);
			}
		}
		
	}

	protected void processTestResponse(String response) {
		String[] parts = response.split("\r");
		int i;
		
		// Only parts[0] decides the outcome, so "OK\rE1" still counts as no faults. Any other
		// first part lists every part, so "E1\rE2" gives a red "Fault" label and two entries.
		for(i=0;i<1;i++) {
			switch(parts[i]) {
		      case "OK":
		    	  setEmptyStatus();
		    	  break;
				default:
					processTestList(parts);
					return;
			}
		}		
	}

	private List<String> statusList = new ArrayList<String>();
	
	private void processTestList(String[] parts) {
		
		lbDeviceFaults.setStyle("-fx-background-color: red;");
		lbDeviceFaults.setText("Fault");
		
		// Clearing first means each fault response replaces the previous list rather than adding
		// to it.
		clearStatus();
		
		for(String s : parts) {
				statusListVBox.getChildren().add(newLabel(s));
		}
	}

	private void clearStatus() {
		statusList.clear();		
		statusListVBox.getChildren().clear();
	}
	
	private Label newLabel(String txt) {
		Label retVal=new Label(txt);
		return(retVal);
	}
	
	private void setEmptyStatus() {
		clearStatus();
		lbDeviceFaults.setStyle("-fx-background-color: lightgreen;");
		lbDeviceFaults.setText(noFaults);
	}
	
	/**
	 * Hides rather than disables the label and button when disable is true.
	 */
	private void setDisableAll(boolean disable) {
		
		lbDeviceFaults.setVisible(!disable);
		btnResetFaults.setVisible(!disable);
	}
	
	private boolean isLive() {
		return(isLiveProperty.get());
	}
	
	public IntegerProperty getResetPressedProperty() {
		return resetPressedProperty;
	}
	public void setResetPressedProperty(IntegerProperty resetPressedProperty) {
		this.resetPressedProperty = resetPressedProperty;
	}

	public IntegerProperty getFixtureChangeProperty() {
		return fixtureChangeProperty;
	}

	public void setFixtureChangeProperty(IntegerProperty fixtureChangeProperty) {
		this.fixtureChangeProperty = fixtureChangeProperty;
	}
	
}
