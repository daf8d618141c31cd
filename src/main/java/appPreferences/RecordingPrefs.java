/*
 * Builds the "Recording" preferences page from its FXML layout and wires each control so that
 * every edit is written at once into the shared AppProperties singleton. Changes reach the stored
 * settings through the listeners set up in the constructor, not through a separate apply step.
 * onBeforeShow calls saveInitialValues, which snapshots the current properties and pushes them
 * into the controller. restoreInitialValues writes that snapshot back to both AppProperties and
 * the controls, so a cancel undoes edits the listeners have already stored. The constructor must
 * finish loading the FXML before either method is used, since both go through the controller.
 */
package appPreferences;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.util.converter.IntegerStringConverter;

import properties.AppProperties;
import properties.EndRecordingAction;
import properties.PreferencesEditItem;

import src.com.quarch.utils.DataSize;

public class RecordingPrefs extends PreferencesEditItem 
{
	/**
	 * Set from the FXML loader; stays null if loading fails, and every later method relies on it.
	 */
	private RecordingPrefsController controller;
	/**
	 * The save_ fields hold the values captured by saveInitialValues for restoreInitialValues to
	 * write back.
	 */
	private EndRecordingAction save_EndRecordingAction;
	private String save_ArchiveRoot;
	private long save_MinimumFreeSpage;
	private String save_ImageFormatStr;

	public RecordingPrefs()
	{
		name = "Recording";

		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = getClass().getResource("RecordingPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		try
		{
			// If load or openStream throws, the catch below only prints the trace, leaving pane
			// and controller unassigned here.
			pane = (AnchorPane) fxmlLoader.load(url.openStream());	    
			controller  = (RecordingPrefsController)fxmlLoader.getController();
			// Puts the three radio buttons into rbGroup, which must happen before the group
			// listener below is attached.
			controller.initalise();
			
			//add listener to RadioButtons.
			controller.rbGroup.selectedToggleProperty().addListener
			(
					new ChangeListener<Toggle>() 
					{
			            public void changed(ObservableValue<? extends Toggle> observable, Toggle old_toggle, Toggle new_toggle) 
			            {	            	
			                // The three checks are independent and at most one toggle matches, so
			                // each selection maps to exactly one EndRecordingAction.
			                if (((Object)new_toggle).equals(controller.rbRecordingDelete))
			                {
			                	AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.DELETE);
			                }
			                
			                if (((Object)new_toggle).equals(controller.rbRecordingPreserve))
			                {
			                	AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PRESERVE);
			                }
			                
			                if (((Object)new_toggle).equals(controller.rbRecordingPromptUser))
			                {
			                	AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PROMPT);
			                }			                
			            }
			        }
			);
			
			controller.btnRecordingDirectoryBrowse.setOnAction
			(
					new EventHandler<ActionEvent>() 
					{
					    @Override
					    public void handle(ActionEvent arg0) 
					    {		    	
					        DirectoryChooser directoryChooser = new DirectoryChooser();
					        // The chooser opens in the currently stored archive root.
					        directoryChooser.setInitialDirectory(new File(AppProperties.getInstance().getArchiveRoot()));
					        
					        // Show directory chooser dialog
					        File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);	        
					        
					        // showDialog returns null when the user cancels, in which case nothing
					        // changes.
					        if(selectedDirectory != null)
					        {
					        	// A directory is stored only when isPathRW accepts it; otherwise
					        	// an error alert is shown and the old root is kept.
					        	if(AppProperties.getInstance().isPathRW(selectedDirectory))
					        	{
					        		AppProperties.getInstance().setArchiveRoot(selectedDirectory.getAbsolutePath());
					        		// The text area is refreshed from the properties, so it shows
					        		// what was actually stored.
					        		controller.taRecordingDirectory.setText(AppProperties.getInstance().getArchiveRoot());
					        	}
					        	else
					        	{
					        		//warn user
									Alert alert = new Alert(Alert.AlertType.ERROR);
									alert.setTitle("Error");
									alert.setHeaderText("Cannot Write to Selected Directory [" + selectedDirectory.getAbsolutePath() + "] ");
									alert.setContentText("");			
									alert.showAndWait();
					        	}
					        }
					    }
					}
			);

	        NumberFormat format = NumberFormat.getIntegerInstance();
	        // Rejects any edit whose whole new text is not an integer: parsing "12a" stops at
	        // index 2, which is less than the length 3, so the change is dropped. Empty text
	        // parses nothing, giving index 0, so the editor cannot be cleared.
	        UnaryOperator<TextFormatter.Change> filter = c -> 
	        {
	            if (c.isContentChange()) 
	            {
	                ParsePosition parsePosition = new ParsePosition(0);
	                format.parse(c.getControlNewText(), parsePosition);
	                if (parsePosition.getIndex() == 0 || parsePosition.getIndex() < c.getControlNewText().length()) 
	                {
	                    return null;
	                }
	            }
	            return c;
	        };

	        // The initial value 0 applies only until the spinner's value factory is set from the
	        // saved minimum free space.
	        TextFormatter<Integer> numFormatter = new TextFormatter<>(new IntegerStringConverter(), 0, filter);
	        
	        controller.spinFreeSpaceValue.getEditor().setTextFormatter(numFormatter);

	        //handle changes made to spinner etc

	        controller.spinFreeSpaceValue.valueProperty().addListener
	        (
		        new ChangeListener<Integer>() 
		        {
		            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) 
		            {
		            	// Both a count and a unit are needed to convert, so the change is ignored
		            	// until a unit is chosen.
		            	if(newValue != null && controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem() != null)
		            	{
		            		setMinSpace(newValue, controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem());
		            	}
		            }
		        }
	        );
	        
	        controller.cbFreeSpaceUnits.getSelectionModel().selectedItemProperty().addListener
	        (
	        		new ChangeListener<String>() 
	        		{
					    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
					    {
					    	if(newValue != null)
					    	{
					    		// A unit change reuses the spinner's current count, so changing
					    		// either control recomputes the stored minimum.
					    		setMinSpace(controller.spinFreeSpaceValue.getValue(), newValue);
					    	}
					    }
	        		}
	        );
	        
	        controller.cbImageFormat.getSelectionModel().selectedItemProperty().addListener
    		(
        		new ChangeListener<String>() 
        		{
				    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
				    {
				    	if(newValue != null)
				    	{
				    		setImageFormat(controller.cbImageFormat.getValue());	
				    	}
				    }
        		}
	        );
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setMinSpace(int value, String units )
	{
		// DataSize.getRawValue combines the count and the unit name into the single long stored as
		// the minimum free space.
		AppProperties.getInstance().setMinimumFreeSpace((long)DataSize.getRawValue(value, units));
	}
	
	private void setImageFormat(String string)
	{
		AppProperties.getInstance().setImageFormatStr(string);
	}
	
	/**
	 * Captures the four recording settings and shows them in the controls; setting the controls
	 * also fires the listeners, which write the same values back.
	 */
	public void saveInitialValues()
	{
		save_EndRecordingAction = AppProperties.getInstance().getEndRecordingAction();
		controller.setRadioButtons(save_EndRecordingAction);
		
		save_ArchiveRoot = AppProperties.getInstance().getArchiveRoot();
		controller.setArchiveRoot(save_ArchiveRoot);
		
		save_MinimumFreeSpage = AppProperties.getInstance().getMinimumFreeSpace();
		controller.setMinimumFreeSpace(save_MinimumFreeSpage);
		
		save_ImageFormatStr = AppProperties.getInstance().getImageFormatStr();
		controller.setImageFormatStr(save_ImageFormatStr);
		
	}
	
	/**
	 * Writes the snapshot to AppProperties and to the controls alike, so the page matches the
	 * restored settings.
	 */
	public void restoreInitialValues()
	{
		AppProperties.getInstance().setEndRecordingAction(save_EndRecordingAction);
		controller.setRadioButtons(save_EndRecordingAction);
		
		AppProperties.getInstance().setArchiveRoot(save_ArchiveRoot);
		controller.setArchiveRoot(save_ArchiveRoot);
		
		AppProperties.getInstance().setMinimumFreeSpace(save_MinimumFreeSpage);
		controller.setMinimumFreeSpace(save_MinimumFreeSpage);
		
		AppProperties.getInstance().setImageFormatStr(save_ImageFormatStr);
		controller.setImageFormatStr(save_ImageFormatStr);
	}
	public void onBeforeShow()
	{
		saveInitialValues();
	}

	public void onClose()
	{
	}
	
}
