package annotations;

import ElraVio.ChartColorMap;

import belbeVel.ChLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

public class AnnotationEditController {

	@FXML private TextArea          fxTextArea;
	@FXML private TextArea          TA_Additional;
	@FXML private Label				lblTextCount;
	@FXML private Label				LB_AdditionalLimit;

	@FXML private Button			bntOk;
	@FXML private Button			btnCancel;
	@FXML private Button			BTN_AnnoDefaults;

	@FXML private ColorPicker		CP_AnnoColor;
	@FXML private ColorPicker		CP_TextColor;

	@FXML private Label				LB_AnnoType;
	@FXML private Label				LB_TextColor;
	@FXML private Label				LB_AnnoColor;
	@FXML private ComboBox<String>  CMB_AnnoType;
	@FXML private TextField			TF_NewType;
	@FXML private Button			BTN_NewType;
	@FXML private Button			BTN_AddType;



	@FXML private HBox				HBOX_UserType;
	@FXML private HBox				HBOX_NewType;

	private Annotation ano;
	private Stage	myStage;
	private final int MAX_CHARS = 1024;
	private ChLine chLine = new ChLine();
	private List<String> initialAdditionalText = null;
	private List<String> initialAnnotationText = null;
	private String intialUserType = null;
	private String initialTextColor=null;
	private String initialAnnoColor=null;

	private String currentUserType=null;
	/*
	Indication whether a User type is being set.
	Required for the listener which checks if a different annotation has been chosen
	from the combo box.
	 */
	private boolean isUserTypeSet=true;

	private ChartColorMap colorMap = AppProperties.getInstance().getColorMap();
	/*
	Intialise all the things
	 */
	public void initialise(Stage annotationEditWindow) {

		myStage = annotationEditWindow;
		lblTextCount.setText("");
		LB_AdditionalLimit.setText("");
		BTN_AnnoDefaults.setVisible(false);
		creatingAnnotation(false);
		annotationEditWindow.setResizable(false);
		setOnActions();
		setListeners();
		createBindings();
		annotationEditWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {

				if(ano!=null) {
					ano.getAnnotationTextField().setUserType(currentUserType);
					AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
					restoreInitialValues();
				}
				creatingAnnotation(false);
			}
		});
	}

	private void createBindings(){
		// if the new user-type is empty or has the same name as another one, disable the Add button
		BooleanBinding textFieldInvalid = new BooleanBinding() {
			{	super.bind(TF_NewType.textProperty()); }
			@Override
			protected boolean computeValue() {

				// The lowercased text is checked against the map keys, so "Foo" counts as taken
				// only when the key "foo" exists.
				if (AnnotationData.getInstance().userTypes.getUserTypeObjects().containsKey(TF_NewType.getText().toLowerCase()))
					return true;
				else
					return TF_NewType.getText().isEmpty();
			}
		};
		BTN_AddType.disableProperty().bind(textFieldInvalid);
	}
	/**
	 * create listeners for necessary actions:
	 *
	 */
	private void setListeners(){
		/*
		Handles the set up of color pickers when the type of annotation is selected in the combo box
		 */
		CMB_AnnoType.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (ano == null)
					return;
				// The flag is cleared while saveInitialValues empties the combo box, so setting it
				// to null does not overwrite the user type or look up colours for a null type.
				if (isUserTypeSet) {
					ano.getAnnotationTextField().setUserType(newValue);
					currentUserType = newValue;
					CP_AnnoColor.setDisable(false);
					CP_TextColor.setDisable(false);

					// This looks up the chosen type's colours through getSpecificType and converts
					// each colour string for the pickers.
					CP_AnnoColor.setValue(chLine.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(newValue).getTypeColor()));
					CP_TextColor.setValue(chLine.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(newValue).getTypeTextColor()));
				}
			}
		});
		/*
		Updates the characater limit label when the text in the text area is changed
		 */
		fxTextArea.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				// Text past 1024 characters is cut, and the setText call fires this listener again
				// with the shortened text.
				if (fxTextArea.getText().length() > MAX_CHARS) {
					fxTextArea.setText(fxTextArea.getText().substring(0, MAX_CHARS));
				}
				showLimitStat();
			}
		});
		/*
		When the last annotation type has been deleted, the combo box must be cleared of items
		 */
		AnnotationData.getInstance().userTypes.getUserTypeObjects().addListener((MapChangeListener<String, UserTypeObject>) change -> {
			if (AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty())
				CMB_AnnoType.getItems().clear();
		});

	}
	/**
	 * Create action
	 */
	private void setOnActions(){
		/*
		When the button which allows the user to create a new annotation type is pressed,
		it shows and hides the necessary objects then creates a new user-type then adds it
		to the hash map.
		 */
		BTN_NewType.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				creatingAnnotation(true);
				CP_AnnoColor.setDisable(false);
				CP_TextColor.setDisable(false);
				// An entry with an empty name marks a type that is still being created. Confirm,
				// cancel, OK and close all remove that "" key again.
				ano.getAnnotationTextField().setUserType("");
				UserTypeObject userTypeObject = new UserTypeObject();
				AnnotationData.getInstance().userTypes.AddNewUserType(ano.getAnnotationTextField().getUserType(), userTypeObject);
			}
		});
		/*
		When the button which confirms the creation of a new annotation type is pressed,
		it creates a new anno type and sets ands gets its colors which are selected in the color pickers
		then adds it to the hashmap then makes sure the new anno type is seen as the selected one in the
		combo box.
		 */
		BTN_AddType.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {

				ano.getAnnotationTextField().setUserType(TF_NewType.getText());
				// The placeholder entry goes before the real one is added under the typed name.
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				UserTypeObject userTypeObject = new UserTypeObject();
				// Each picker value goes through Color.web and then colorToString, so the stored
				// form matches what stringToColor reads back.
				Color color = Color.web(CP_TextColor.getValue().toString());
				userTypeObject.setTypeTextColor(chLine.colorToString(color));
				color = Color.web(CP_AnnoColor.getValue().toString());
				userTypeObject.setTypeColor(chLine.colorToString(color));
				userTypeObject.setBaseType(ano.getAnnotationType());
				AnnotationData.getInstance().userTypes.AddNewUserType(TF_NewType.getText(), userTypeObject);
				creatingAnnotation(false);
				// Setting the combo value fires its listener, which copies the new type's colours
				// back into the pickers.
				CMB_AnnoType.setValue(TF_NewType.getText());
				currentUserType = ano.getAnnotationTextField().getUserType();
			}
		});

		CP_AnnoColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent t) {
				Color color = Color.web(CP_AnnoColor.getValue().toString());
				AnnotationData.getInstance().userTypes.getSpecificType(ano.getUserType()).setTypeColor(chLine.colorToString(color));
			}
		});
		CP_TextColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent t) {
				Color color = Color.web(CP_TextColor.getValue().toString());
				AnnotationData.getInstance().userTypes.getSpecificType(ano.getUserType()).setTypeTextColor(chLine.colorToString(color));
			}
		});
		bntOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {

				// Lines split on CR or LF, so a CRLF break gives an empty line between the two
				// pieces.
				ano.setText(new ArrayList<String>(Arrays.asList(fxTextArea.getText().split("\r|\n"))));
				if (ano.getAnnotationTextField().getAdditionText() != null) {
					ano.getAnnotationTextField().getAdditionText().clear();
					ano.getAnnotationTextField().setAdditionText(new ArrayList<String>(Arrays.asList(TA_Additional.getText().split("\r|\n"))));
				}
				else
					ano.getAnnotationTextField().setAdditionText(new ArrayList<String>(Arrays.asList(TA_Additional.getText().split("\r|\n"))));
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				// currentUserType holds the type chosen in the combo box and is written back when
				// the edit is confirmed.
				ano.getAnnotationTextField().setUserType(currentUserType);
				currentUserType = ano.getAnnotationTextField().getUserType();
				creatingAnnotation(false);
				// Clearing ano makes the combo listener return early until editAnnotation is
				// called again.
				ano = null;
				fxTextArea.clear();
				TA_Additional.clear();
				myStage.hide();
			}
		});

		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				restoreInitialValues();
				creatingAnnotation(false);
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				ano = null;
				fxTextArea.clear();
				TA_Additional.clear();
				myStage.hide();
			}
		});
	}

	/*
	Shows the characters remaining with the maximum allowed
	 */
	private void showLimitStat() {
		lblTextCount.setText(fxTextArea.getText().length() + " of " + MAX_CHARS + " Character Limit");
	}
	/*
	Acquires all the text and initialises everything required
	 */
	public void editAnnotation(Annotation ano) {
		this.ano = ano;
		fxTextArea.clear();
		TA_Additional.clear();
		for (String s : ano.getText())
		{
			// Each line gets a newline after it, so the text area ends with a trailing newline.
			fxTextArea.appendText(s + "\n");
		}
		saveInitialValues(this.ano);
		// Only ANNOTATION and COMMENT map to a colour map key; any other type gives "" here.
		String colorPickerType = convertType(ano.getAnnotationType().toString());
		if (ano.getAnnotationType() == AnnotationTypes.ANNOTATION)
			this.CMB_AnnoType.setItems(AnnotationData.getInstance().userTypes.getAnnotationUserTypes());
		if (ano.getAnnotationType() == AnnotationTypes.COMMENT)
			this.CMB_AnnoType.setItems(AnnotationData.getInstance().userTypes.getCommentUserTypes());
		if (ano.getAnnotationTextField().getAdditionText() != null)
		{
			for (String s : ano.getAnnotationTextField().getAdditionText())
				TA_Additional.appendText(s + "\n");
		}
		String userType = ano.getUserType();

		// With no user type, both pickers are disabled and show the base type's default colour.
		if (userType == null) {

			CP_AnnoColor.setDisable(true);
			CP_TextColor.setDisable(true);
			CP_AnnoColor.setValue((Color)colorMap.get(colorPickerType).getNormalColorProperty().getValue());
			CP_TextColor.setValue((Color)colorMap.get(colorPickerType).getNormalColorProperty().getValue());
			return;
		}

		// annoColor and textColor may each be null on their own, and each null falls back to the
		// base type's default colour.
		String annoColor = AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeColor();
		String textColor = AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeTextColor();

		if (annoColor != null)
			CP_AnnoColor.setValue(chLine.stringToColor(annoColor));
		else
			CP_AnnoColor.setValue((Color)colorMap.get(colorPickerType).getNormalColorProperty().getValue());

		if (textColor != null)
			CP_TextColor.setValue(chLine.stringToColor(textColor));
		else
			CP_TextColor.setValue((Color)colorMap.get(colorPickerType).getNormalColorProperty().getValue());

		creatingAnnotation(false);
		BTN_AnnoDefaults.setVisible(false);

	}
	/*
	Changes a type passed in to a more preable one required for getting a colour from the hash map.
	 */
	private String convertType(String typeIn)
	{
		String typeOut = "";
		if (typeIn.equals("ANNOTATION"))
			typeOut = "annotations";
		if (typeIn.equals("COMMENT"))
			typeOut = "comments";


		return typeOut;
	}
	/*
	Restore all the intial values.
	 */
	public void restoreInitialValues() {

		// This puts back the saved list references themselves, so it undoes replacements of the
		// lists, not changes made inside them.
		ano.getAnnotationTextField().setUserType(intialUserType);
		ano.getAnnotationTextField().setAdditionText(initialAdditionalText);
		ano.getAnnotationTextField().setAnnotationText(initialAnnotationText);

		if (intialUserType != null) {
			AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).setTypeColor(initialAnnoColor);
			AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).setTypeTextColor(initialTextColor);
			CMB_AnnoType.setValue(intialUserType);
		}
	}

	/*
	Set the intial values in case they are changed so they can be restored.
	 */
	private void saveInitialValues(Annotation ano) {

		intialUserType = ano.getAnnotationTextField().getUserType();
		currentUserType = intialUserType;
		// Only references are saved here, not copies of the lists.
		initialAdditionalText = ano.getAnnotationTextField().getAdditionText();
		initialAnnotationText = ano.getAnnotationTextField().getAnnotationText();

		if (intialUserType != null) {
			initialTextColor = AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).getTypeTextColor();
			initialAnnoColor = AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).getTypeColor();
			CMB_AnnoType.setValue(intialUserType);
		}
		else
		{
			isUserTypeSet = false;
			CMB_AnnoType.setValue(null);
			isUserTypeSet = true;
		}
	}
	/*
	Sets up the view and the objects for creating a new annotation type.
	 */
	private void creatingAnnotation(Boolean isChanging)
	{
		if (isChanging)
		{
			HBOX_UserType.setVisible(false);
			HBOX_NewType.setVisible(true);
			TF_NewType.setText("");
			// The current type is saved before BTN_NewType sets the user type to "", so it can be
			// put back.
			currentUserType = ano.getAnnotationTextField().getUserType();
		}
		else
		{
			HBOX_UserType.setVisible(true);
			HBOX_NewType.setVisible(false);
		}
	}
}
