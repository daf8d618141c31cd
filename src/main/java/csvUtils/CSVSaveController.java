/*
 * Drives a JavaFX dialog that gathers CSV export settings: delimiter, line terminator, target file
 * and how the rows are split across files. mainInit must run first; it wires the controls, loads
 * saved settings from AppProperties into the shared CSVOptions, and attaches listeners. Three
 * error flags decorate their fields with a warning icon and keep OK disabled while any is set.
 * Editing the row total, the file count or the lines per file reruns detailsHeuristic, which
 * rewrites the other split fields. OK writes the choices back into the CSVOptions object and
 * AppProperties and closes the stage; Cancel only marks the options as canceled.
 */
package csvUtils;

import java.io.File;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

import org.controlsfx.control.decoration.Decorator;
import org.controlsfx.control.decoration.GraphicDecoration;

import properties.AppProperties;

public class CSVSaveController {
	
	@FXML
	private ToggleGroup groupDelimiters;
	@FXML
	private ToggleGroup groupLineTerminators;
	@FXML
	private RadioButton rbTab;
	@FXML
	private RadioButton rbSemicolon;
	@FXML
	private RadioButton rbComma;
	@FXML
	private RadioButton rbSpace;
	@FXML
	private RadioButton rbOther;
	@FXML
	private RadioButton rbLTCrLf;
	@FXML
	private RadioButton rbLTCr;
	@FXML
	private TextField tfOtherDemimiter;
	@FXML
	private TextField tfFileSpecifier;
	@FXML
	private Label lbMaxFileLines;
	@FXML
	private Button btnSelectFile;
	@FXML
	private Button btnOK;
	@FXML
	private Button btnCancel;
	@FXML
	private Label lbDataSetLines;
	@FXML
	private CheckBox cbOneFile;
	@FXML
	private TextField tfNumberOfFiles;
	@FXML
	private TextField tfLinesPerFile;

	/**
	 * Owner of the stage that OK and Cancel close and that parents the file chooser.
	 */
	private CSVSave csvSaveWindow;
	
	/**
	 * File chosen in the save dialog or preset from saved settings; null while no usable file is
	 * set, which is also when fileNameFieldError is true.
	 */
	File selectedFile = null;
	/**
	 * The caller's options object; this controller changes its fields in place, so they carry the
	 * dialog's result, including canceled.
	 */
	CSVOptions csvOptions;
	public boolean isFileValid = false;
	
	/**
	 * Each flag drives one field's warning decoration and, through checkAndSetOKDisabled, the OK
	 * button. Their listeners fire only when the value changes, so setting a flag to its current
	 * value does nothing.
	 */
	private BooleanProperty linesPerFileFieldError = new SimpleBooleanProperty(false);
	private BooleanProperty fileNameFieldError = new SimpleBooleanProperty(false);
	private BooleanProperty otherDelimeterFieldError = new SimpleBooleanProperty(false);

	public void mainInit (CSVSave csvSave, CSVOptions csvOptions, boolean allowMultiFile) {
		csvSaveWindow = csvSave;
		this.csvOptions = csvOptions;
		btnOK.setOnAction(event -> okPressed());
		btnCancel.setOnAction(event -> cancelPressed());
		btnSelectFile.setOnAction(event -> selectFile());
		
		// The toggle groups are read through these user-data values, by applyOptions to preselect
		// and by saveOptions and okPressed to read the choice, so they must be set before
		// applyOptions runs.
		rbTab.setUserData(CSVDelimiters.TAB);
		rbSemicolon.setUserData(CSVDelimiters.SEMICOLON);
		rbComma.setUserData(CSVDelimiters.COMMA);
		rbSpace.setUserData(CSVDelimiters.SPACE);
		rbOther.setUserData(CSVDelimiters.OTHER);
		rbLTCrLf.setUserData(CSVLineTerminators.CrLf);
		rbLTCr.setUserData(CSVLineTerminators.Lf);
		
		// Switching to or away from Other revalidates, so a blank Other field counts as an error
		// only while Other is selected.
		rbOther.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				validateOtherDelimiter();
			}
		});
		
		tfOtherDemimiter.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				validateOtherDelimiter();
			}
		});
		
		linesPerFileFieldError.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					Decorator.addDecoration(tfLinesPerFile, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
				} else {
					Decorator.removeAllDecorations(tfLinesPerFile);
				}
				checkAndSetOKDisabled();
			}
		});
		
		fileNameFieldError.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					Decorator.addDecoration(tfFileSpecifier, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
				} else {
					Decorator.removeAllDecorations(tfFileSpecifier);
				}
				checkAndSetOKDisabled();
			}
		});
		
		otherDelimeterFieldError.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					Decorator.addDecoration(tfOtherDemimiter, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
				} else {
					Decorator.removeAllDecorations(tfOtherDemimiter);
				}
				checkAndSetOKDisabled();
			}
		});
		
		// The listeners above exist before this setup runs, so flags set during applyOptions
		// already decorate fields and disable OK. initDetails runs after applyOptions, so its
		// lines-per-file value replaces the one applyOptions writes.
		validateOtherDelimiter();
		applyOptions();
		initDetails(csvOptions);
		// applyOptions leaves both terminator buttons unselected when the saved terminator matches
		// neither user-data value; CrLf is then the default.
		if (rbLTCr.isSelected() == false &&
				rbLTCrLf.isSelected() == false) {
			rbLTCrLf.setSelected(true);
		}
	}
	
	// Add on new error type and make yourself a ChangeListener
	private void checkAndSetOKDisabled() {
		if (linesPerFileFieldError.get() ||
				fileNameFieldError.get() ||
				otherDelimeterFieldError.get()) {
			btnOK.setDisable(true);
		} else {
			btnOK.setDisable(false);
		}
	}

	/**
	 * User Interface fields which are specifying how a .CSV is split across multiple files
	 * @param csvOptions
	 */
	public void initDetails(CSVOptions csvOptions) {

		// A checked single-file box disables both split fields; the parameter below means disable,
		// not enable.
		setEnableFileSizeOptions(cbOneFile.isSelected());
		cbOneFile.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				setEnableFileSizeOptions(newValue);
			}

		});

		// These two fields are filled before their listeners exist, so loading them does not
		// trigger detailsHeuristic.
		tfNumberOfFiles.setText(String.valueOf(csvOptions.getNumberOfFiles()));
		tfLinesPerFile.setText(String.valueOf(csvOptions.linesPerFile));
		lbDataSetLines.textProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				detailsHeuristic(DetailsField.DATASETLINES);
			}

		});
		tfNumberOfFiles.textProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				detailsHeuristic(DetailsField.NUMBEROFFILES);
			}

		});
		tfLinesPerFile.textProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				detailsHeuristic(DetailsField.LINESPERFILE);
			}

		});

		// Fires the checkbox listener above only if the saved value differs from the current
		// state.
		cbOneFile.setSelected(csvOptions.forceOneFile);
		
		// Setting the row total fires the DATASETLINES case whenever the text changes, which
		// recomputes the split from the loaded file count.
		lbMaxFileLines.setText(String.valueOf(csvOptions.maxFileLines));
		lbDataSetLines.setText(String.valueOf(csvOptions.dataSetLines));
		
		// From here on, edits to the file count pass through integerFilter.
		tfNumberOfFiles.setTextFormatter(new TextFormatter<>(integerFilter));
		// Lines per file starts disabled whatever the checkbox says, and is enabled again only
		// when the checkbox is next cleared.
		tfLinesPerFile.setDisable(true);
		
	}
	
	private void setEnableFileSizeOptions(boolean disable) {
		tfNumberOfFiles.setDisable(disable);
		tfLinesPerFile.setDisable(disable);
	}
	
	/**
	 * Names the field that changed, so detailsHeuristic knows which values to keep and which to
	 * derive.
	 */
	enum DetailsField {
		DATASETLINES, NUMBEROFFILES, LINESPERFILE
	};
	
	/** Depending on the importance of the field that has been last edited 
	 * edit the others so that as few are changed as possible.
	 * 
	 * @param detailsField the most important field that has been edited
	 */
	private void detailsHeuristic(DetailsField detailsField) {
		// Writing a field fires that field's listener, so this method re-enters and stops once a
		// pass parses exactly what it would write. Trace with 2500000 rows, file count 1, lines
		// per file 1000000 and a limit of 1000000: the row-total case clamps to 1000000 lines and
		// sets 3 files; writing 3 reruns the file-count case, which writes 833334 lines per file,
		// and that run only validates.
		double dataSetLines = -1;
		int numberOfFiles = -1;
		int linesPerFile = -1;
		int initialNumberOfFiles = -1;
		int initialLinesPerFile = -1;
		
		// An unreadable total leaves -1.
		try {
			dataSetLines = Long.parseLong(lbDataSetLines.getText());
		} catch (Exception e) {
			// do nothing - default
		}
		// On a bad parse the initial value stays -1, so the default of 1 file always differs from
		// it and is written back into the field.
		try {
			initialNumberOfFiles = numberOfFiles = Integer.parseInt(tfNumberOfFiles.getText());
		} catch (Exception e) {
			numberOfFiles = 1;
		}
		// Likewise a bad lines-per-file text is replaced by 0, and that write reruns the
		// LINESPERFILE case, which flags 0 as an error.
		try {
			initialLinesPerFile = linesPerFile = Integer.parseInt(tfLinesPerFile.getText());
		} catch (Exception e) {
			linesPerFile = 0;
		}
		
		switch (detailsField) {
		case DATASETLINES:
			// The integer cast truncates: 10 rows over 4 files gives 2 lines per file. Only a
			// result above the limit changes the file count, rounded up: 2500000 rows at 1000000
			// gives 3 files.
			linesPerFile = (int) (dataSetLines / numberOfFiles);
			if (linesPerFile > csvOptions.maxFileLines) {
				linesPerFile = csvOptions.maxFileLines;
				numberOfFiles = (int) Math.ceil(dataSetLines / linesPerFile);
			}
			break;
		case NUMBEROFFILES:
			// With a bad total, dataSetLines stays -1 and this gives -1 or 0. A count of 0 can't
			// happen here, since integerFilter lets through only 1..maxFileLines or empty. Rounding up
			// keeps the count of files written to the one chosen: 33 lines over 2 files is 17 a file.
			linesPerFile = (int) Math.ceil(dataSetLines / numberOfFiles);
			break;
		case LINESPERFILE:
			// Lines per file is only checked against 1..maxFileLines here; the file count is not
			// derived from it.
			if (linesPerFile > csvOptions.maxFileLines) {
				linesPerFileFieldError.set(true);
			} else if (linesPerFile <= 0) {
				linesPerFileFieldError.set(true);
			} else {
				linesPerFileFieldError.set(false);
			}
			break;
		default:
			break;
		}
		
		if (linesPerFile != initialLinesPerFile) {
			String newVal = String.valueOf(linesPerFile);
			tfLinesPerFile.setText(newVal);
		}
		if (numberOfFiles != initialNumberOfFiles) {
			tfNumberOfFiles.setText(String.valueOf(numberOfFiles));
		}
		
	}

	/**
	 * Filter for the file-count field: rejects any change that inserts a non-digit, and accepts
	 * the resulting text only if it is empty or between 1 and csvOptions.maxFileLines, so
	 * csvOptions must be set before typing starts. Returning null discards the edit.
	 */
	public UnaryOperator<TextFormatter.Change> integerFilter = change -> {
		String input = change.getText();
		// Deletions insert empty text and pass this test, so they are judged by the resulting
		// text: removing the 1 from 10 leaves 0 and is refused.
		if (input.matches("[0-9]*")) { 
			String value = change.getControlNewText();
			if (value.isEmpty()) {
				return change;
			}
			int iValue = Integer.parseInt(value);
			if (iValue <= csvOptions.maxFileLines) {
				if (iValue >= 1) {
					return change;
				} 
			}
		}
		return null;
	};
	
	/**
	 * Pulls the saved settings into the caller's options and mirrors them in the controls;
	 * otherDelimiter comes from the passed-in options, not from AppProperties.
	 */
	private void applyOptions() {
		csvOptions.delimiter = AppProperties.getInstance().getCsvOptions().delimiter;
		csvOptions.lineTerminator = AppProperties.getInstance().getCsvOptions().lineTerminator;
		csvOptions.forceOneFile = AppProperties.getInstance().getCsvOptions().forceOneFile;
		csvOptions.maxFileLines = AppProperties.getInstance().getCsvOptions().maxFileLines;
		tfLinesPerFile.setText(String.valueOf(csvOptions.maxFileLines));

		// Selects the toggle whose user data equals the saved value; with no match the group stays
		// unselected.
		for (Toggle tb : groupDelimiters.getToggles()) {
			if (((CSVDelimiters) tb.getUserData()).equals(csvOptions.delimiter)) {
				tb.setSelected(true);
				break;
			}
		}
		for (Toggle tb : groupLineTerminators.getToggles()) {
			if (((CSVLineTerminators) tb.getUserData()).equals(csvOptions.lineTerminator)) {
				tb.setSelected(true);
				break;
			}
		}
		tfOtherDemimiter.setText(csvOptions.otherDelimiter);
		validateOtherDelimiter();
		// The saved file is kept only if checkFileValidity finds it still exists; otherwise the
		// file field is flagged.
		selectedFile = AppProperties.getInstance().getCsvOptions().csvFile;
		checkFileValidity(); // attempt to preset the last used file, if it is saved
		// Any close of the stage other than through OK leaves the options marked as canceled.
		csvOptions.canceled = true; // by default, make sure to assume canceled has been pressed
	}

	private void saveOptions() {
		// Copies the control state into the options and stores them in AppProperties, so the next
		// dialog starts from these choices. Both groups need a selected toggle here.
		csvOptions.forceOneFile = cbOneFile.isSelected();
		csvOptions.delimiter = (CSVDelimiters) groupDelimiters.getSelectedToggle().getUserData();
		csvOptions.otherDelimiter = tfOtherDemimiter.getText();
		csvOptions.csvFile = selectedFile;
		AppProperties.getInstance().getCsvOptions().csvFile = selectedFile;
		csvOptions.lineTerminator = (CSVLineTerminators) groupLineTerminators.getSelectedToggle().getUserData();
		AppProperties.getInstance().setCsvOptions(csvOptions);
	}
	
	protected void validateOtherDelimiter() {
		// Only if Other Delimiter is selected
		if (rbOther.isSelected()) {
			// Any non-empty text, even a single space, is valid.
			setOtherDemimiterValid((tfOtherDemimiter.getText() != null && !tfOtherDemimiter.getText().isEmpty()));
		} else {
			setOtherDemimiterValid(true); // if other is not selected, then it is irrelevant
		}
	}

	private void setOtherDemimiterValid(boolean b) {
		// Inverting validity into the error flag lets its listener update the decoration and OK.
		otherDelimeterFieldError.set(!b);
	}
	
	/**
	 * Creates the warning icon used to decorate invalid fields
	 */
	private Node createImageNode() {
		// A new node on each call, since a node can have only one parent and each field gets its
		// own decoration; the icon loads from the classpath.
		Image image = new Image("/application/icons/baseline_warning_black_18dp.png");
		ImageView imageView = new ImageView(image);
		return imageView;
	}

	private void selectFile() {
		// The chooser starts in the previous file's folder when that folder exists, else in the
		// user's home; the file flag is set afterwards from the result.
		Decorator.removeAllDecorations(tfFileSpecifier);
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Specify CSV file");
		if (selectedFile != null && selectedFile.getParentFile().exists()) {
			fileChooser.setInitialDirectory(selectedFile.getParentFile());
		} else {
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		}
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"), new FileChooser.ExtensionFilter("Text", "*.txt"));
		// Null when the user cancels the chooser, which setFileSpecifierText treats as no file.
		selectedFile = fileChooser.showSaveDialog(csvSaveWindow.stage);
		setFileSpecifierText();
	}
	
	private void setFileSpecifierText() {
		if (selectedFile != null) {
			tfFileSpecifier.setText(selectedFile.getAbsolutePath());
			// The choice goes into the app-wide options right away, before OK is pressed.
			AppProperties.getInstance().getCsvOptions().csvFile = selectedFile;
			isFileValid = true;
			fileNameFieldError.set(false);
		} else {
			fileNameFieldError.set(true);
			isFileValid = false;
		}
	}

	private void checkFileValidity() {
		// Presets the file only when the saved one is non-null and exists; otherwise it shows the
		// home folder as a starting path, clears selectedFile and sets the error, keeping OK
		// disabled until a file is chosen.
		if (AppProperties.getInstance().getCsvOptions().csvFile != null && 
				AppProperties.getInstance().getCsvOptions().csvFile.toString() != "" &&
				AppProperties.getInstance().getCsvOptions().csvFile.exists()) {
			csvOptions.csvFile = AppProperties.getInstance().getCsvOptions().csvFile;
			selectedFile = csvOptions.csvFile;
			tfFileSpecifier.setText(selectedFile.getPath());
			isFileValid = true;
			fileNameFieldError.set(false);
		} else {
			String csvFileDirStr = System.getProperty("user.home");
			tfFileSpecifier.setText(csvFileDirStr + "\\");
			isFileValid = false;
			selectedFile = null;
			fileNameFieldError.set(true);
		}
	}

	private void okPressed() {
		boolean allOk = true;
		// Rechecks the Other delimiter before anything else.
		if (((CSVDelimiters)groupDelimiters.getSelectedToggle().getUserData()).equals(CSVDelimiters.OTHER)) {
			if (tfOtherDemimiter.getText().isEmpty()) {
				allOk = false;
			}
		}
		if (allOk) {
			StringBuilder sb = new StringBuilder();
			// Both texts are parsed again here rather than taken from detailsHeuristic.
			long dataSetLines = Long.parseLong(lbDataSetLines.getText());
			int linesPerFile = Integer.parseInt(tfLinesPerFile.getText());
			// Each threshold adds its own paragraph: one for a total above 10000000 rows, then at
			// most one per-file notice, since the 500000 check is an else branch of the 1000000
			// one.
			if (dataSetLines > 10000000) {
				sb.append(dataSetLines + " lines:");
				sb.append(System.getProperty("line.separator"));
				sb.append("This export is large and may take some time to store.");
				sb.append(System.getProperty("line.separator"));
				sb.append(System.getProperty("line.separator")); // a new line
			}
			if (linesPerFile > 1000000) {
				sb.append("More than 1000000 lines:");
				sb.append(System.getProperty("line.separator"));
				sb.append("Excel will not be able to open export file(s) of this size, custom processing will be required.");
				sb.append(System.getProperty("line.separator"));
				sb.append(System.getProperty("line.separator")); // a new line
			} else if (linesPerFile > 500000) {
					sb.append("More than 500000 lines:");
					sb.append(System.getProperty("line.separator"));
					sb.append("Excel may struggle with export file(s) of this size.");
					sb.append(System.getProperty("line.separator"));
					sb.append(System.getProperty("line.separator")); // a new line
			}
			
			// A confirmation appears only when a warning was built; any answer but OK, including
			// closing the alert, keeps this dialog open with nothing saved.
			if (sb.length() > 0) {
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setContentText(sb.toString());
				// Show confirmation dialog
				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get() == ButtonType.OK) {
					allOk = true;
				} else {
					allOk = false;
				}
			}
			
			if (allOk) {
				saveOptions();
				
				// save into the object
				csvOptions.linesPerFile = linesPerFile;
				csvOptions.setNumberOfFiles(Integer.parseInt(tfNumberOfFiles.getText()));
				// check for single file scenario
				if (csvOptions.linesPerFile <= 0) {
					// With lines per file at zero or below, the file count becomes the row total
					// and lines per file the total divided by itself: 200 rows give 200 files of 1
					// line.
					csvOptions.setNumberOfFiles((int)dataSetLines);
					csvOptions.linesPerFile = (int)(dataSetLines / csvOptions.getNumberOfFiles());
				}
				// Cleared only here, after every check and any confirmation have passed.
				csvOptions.canceled = false;
				csvSaveWindow.stage.close();
			}
		}
	}

	
	private void cancelPressed() {
		// Nothing is saved; canceled was already set by applyOptions and is set again in case it
		// was changed.
		csvOptions.canceled = true;
		csvSaveWindow.stage.close();
	}
	
}
