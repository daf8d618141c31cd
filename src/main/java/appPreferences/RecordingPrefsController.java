/*
 * Holds the FXML-injected controls of the recording page and fills them from stored property
 * values. initalise must be called once after loading, so the three radio buttons share one
 * ToggleGroup and at most one is selected. The setter methods convert a stored value into control
 * state; RecordingPrefs calls them when the page is shown and on restore.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;

import properties.EndRecordingAction;

import src.com.quarch.utils.DataSize;
import src.com.quarch.utils.DataSizeUnits;
import src.com.quarch.utils.ImageFormat;

public class RecordingPrefsController 
{
	@FXML public RadioButton	rbRecordingDelete;
	@FXML public RadioButton	rbRecordingPreserve;
	@FXML public RadioButton	rbRecordingPromptUser;
	
	@FXML Spinner<Integer> spinFreeSpaceValue;
	@FXML ChoiceBox<String> cbFreeSpaceUnits;
	@FXML ChoiceBox<String> cbImageFormat;
	
	@FXML TextArea taRecordingDirectory;
	@FXML Button btnRecordingDirectoryBrowse;

	public ToggleGroup rbGroup = new ToggleGroup();
	
	private ObservableList<String> obList;
	private ObservableList<String> obImageFormats;

	public void initalise() 
	{
		rbRecordingDelete.setToggleGroup(rbGroup);
		rbRecordingPreserve.setToggleGroup(rbGroup);
		rbRecordingPromptUser.setToggleGroup(rbGroup);
	}

	public void setRadioButtons(EndRecordingAction era) 
	{
		// Selecting a button in the group deselects the others, so the stored action decides which
		// single button is on.
		switch(era)
		{
		case DELETE:	rbRecordingDelete.setSelected(true);		break;
		case PRESERVE:	rbRecordingPreserve.setSelected(true);		break;
		case PROMPT:	rbRecordingPromptUser.setSelected(true);	break;
		}
	}
	
	public void setArchiveRoot(String archiveRoot)
	{
		taRecordingDirectory.setText(archiveRoot);
	}

	public void setMinimumFreeSpace(long save_MinimumFreeSpage) 
	{
		// DataSize splits the raw long into a count and a unit name, which fill the spinner and
		// the unit choice.
		DataSize dataSize = new DataSize(save_MinimumFreeSpage);

        // The count is cast to int and the spinner is limited to 0–1000; each call replaces the
        // value factory rather than updating it.
        spinFreeSpaceValue.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000, (int)dataSize.value));
        
        obList = FXCollections.observableList(DataSizeUnits.getAllAsStringList());
        // The unit list is rebuilt on each call, before the saved unit is selected, so the value
        // is in the list when set.
        cbFreeSpaceUnits.getItems().clear();
        cbFreeSpaceUnits.setItems(obList);

        cbFreeSpaceUnits.setValue(dataSize.units);
	}

	public void setImageFormatStr(String save_ImageFormatStr) 
	{
		// The format list is rebuilt the same way before the saved format string is selected.
		obImageFormats = FXCollections.observableList(ImageFormat.getAllAsStringList());
        cbImageFormat.getItems().clear();
        cbImageFormat.setItems(obImageFormats);

        cbImageFormat.setValue(save_ImageFormatStr);
	}
}
