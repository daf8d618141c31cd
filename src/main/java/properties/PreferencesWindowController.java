/*
 * Runs a preferences dialog whose left tree lists registered pages and whose right area shows the
 * selected page's pane under its name. Pages are queued in preferencesList by addPreferenceItem
 * and only placed into the tree when show() rebuilds a hidden root from that list, calling
 * onBeforeShow on each top-level page. OK, Cancel and a window close request walk every tree node
 * recursively, calling onOKPressed or onCancelPressed, and OK or Cancel then hide the stage.
 * initialise must run with the stage after FXML injection and before show, and show must run
 * before OK or Cancel because root is null until then.
 */
package properties;

import solteLor.ColorThemes;

import appPreferences.ChartPrefsController;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.bind.JAXBException;

public class PreferencesWindowController {

	@FXML
	private SplitPane splitPane;

	@FXML
	private AnchorPane apLHS;

	@FXML
	private TreeView<PreferencesEditItem> tvOutline;

	@FXML
	private AnchorPane apRHS;

	@FXML
	private VBox vbRHS;

	@FXML
	private Pane bpPropertiesBorderPane;

	@FXML
	private HBox paneTop;

	@FXML
	private ToolBar tbPageHeader;

	@FXML
	private Label lblTitle;

	@FXML
	private Button btnOK;

	@FXML
	private Button btnCancel;

	private Stage preferencesWindow;

	/**
	 * Top-level pages in registration order; show() turns them into the tree's first level, and
	 * find() searches only this level by name.
	 */
	private List<TreeItem<PreferencesEditItem>> preferencesList = new LinkedList<TreeItem<PreferencesEditItem>>();

	/**
	 * The OK handler uses this instance only to read the selected colour theme name; the change
	 * flag it checks is a static field of ChartPrefsController.
	 */
	private final ChartPrefsController cPrefsController = new ChartPrefsController();

	/**
	 * Value of the hidden root item; its hooks do nothing, and the fire methods never reach it
	 * since they start from root's children.
	 */
	class testPreferencesEditItem extends PreferencesEditItem {

		public testPreferencesEditItem() {
			super();
		}

		@Override
		public void saveInitialValues() {
		}

		@Override
		public void restoreInitialValues() {
		}

		@Override
		public void onBeforeShow() {
		}

		@Override
		public void onClose() {

		}

	}

	/**
	 * Built anew by each show(); null before the first one.
	 */
	private TreeItem<PreferencesEditItem> root = null;

	public PreferencesWindowController() {
		clear();
	}

	private void clear() {
		preferencesList.clear();
	}

	public void initialise(Stage preferencesWindow) {

		this.preferencesWindow = preferencesWindow;

		// Closing the window from its title bar takes the cancel path, so pages get
		// onCancelPressed just as with the Cancel button; the event is not consumed, so the stage
		// still closes.
		preferencesWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				fireCancelEvents();
			}
		});

		
		// Set the root of the tree view
		tvOutline.setRoot(root);

		// hide the root item of the tree view
		tvOutline.setShowRoot(false);

		// add a listener to be called when an item is selected in the tree view
		tvOutline.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Selection becomes null when show() clears the root, so the null check skips swapping
			// in a page for that transition.
			if (newValue != null) {
				setUI(newValue);
			}
		});

		// setup event handler for OK button
		btnOK.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				
				// if someone has changed the colour theme, then 
				// attempt to save the colour theme to a file. 
				// warn user first by asking them if they
				// want over ride themes which already exists
				if(ChartPrefsController.colourChangeFlag == true) {
					// When the theme was changed and checkThemeExists reports it, the user must
					// confirm before it is overwritten; any answer but OK applies the pages via
					// ok() without saving the theme. A changed theme that checkThemeExists does
					// not report is likewise not saved.
					if(ColorThemes.getInstance().checkThemeExists(cPrefsController.getSelectedColourTheme())) {
						Alert alert = new Alert(AlertType.CONFIRMATION);
						alert.setTitle("Confirmation Dialog");
						alert.setHeaderText("Colour Changed");
						alert.setContentText("Would you like to override the current color theme?");
						Optional<ButtonType> result = alert.showAndWait();
						if (result.get() == ButtonType.OK){
						  // ... user chose OK
						    try {
								// On success control falls through to the ok() at the end; on
								// JAXBException the error is shown and return leaves the dialog
								// open with no page callbacks fired.
								ColorThemes.getInstance().saveThemeToXMLPropFile(cPrefsController.getSelectedColourTheme());
							} catch (JAXBException e) {
								Alert errorAlert = new Alert(AlertType.INFORMATION);
								errorAlert.setTitle("Error");
								errorAlert.setHeaderText(null);
								errorAlert.setContentText("Error Saving File: Please check permissions and valid file name characters");
								errorAlert.showAndWait();
								e.printStackTrace();
								return;
							}
						} else {
						  // ... user chose CANCEL or closed the dialog
							ok();
							return;
						}
					}else {
						ok();
						return;
					}
				}
				else {
					// With no theme change, the selected theme is still saved on every OK unless
					// its name is "None" in any letter case; a save failure again keeps the dialog
					// open.
					try {
						if(!cPrefsController.getSelectedColourTheme().equalsIgnoreCase("None"))
							ColorThemes.getInstance().saveThemeToXMLPropFile(cPrefsController.getSelectedColourTheme());
					} catch (JAXBException e) {
						Alert alert = new Alert(AlertType.INFORMATION);
						alert.setTitle("Error");
						alert.setHeaderText(null);
						alert.setContentText("Error Saving File: Please check permissions and valid file name characters");
						alert.showAndWait();
						e.printStackTrace();
						return;
					}
				}
				// Reached after a successful save in either branch, or when no save was attempted
				// because the theme is None.
				ok();
			}
		});



		// setup event handler for CANCEL button
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				cancel();
			}
		});
		
		ObservableList<Node> spItems = splitPane.getItems();

		// Assumes the split pane has at least two items and that the second is an AnchorPane;
		// otherwise this throws during initialise.
		AnchorPane rhs = (AnchorPane) spItems.get(1);

		// Keeps the right-hand VBox as wide as its pane so page contents follow the divider; e.g.
		// a pane width of 420 sets both max and preferred width to 420.
		rhs.widthProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				vbRHS.setMaxWidth(newValue.doubleValue());
				vbRHS.setPrefWidth(newValue.doubleValue());
			}

		});

	}


	public void show() {
		// Detaches the old tree so each call rebuilds the first level from the current list,
		// picking up items added or removed since the last show.
		tvOutline.setRoot(null);
		root = new TreeItem<PreferencesEditItem>(new testPreferencesEditItem());
		for (TreeItem<PreferencesEditItem> item : preferencesList) {
			item.getValue().onBeforeShow();
			root.getChildren().add(item);
		}
		tvOutline.setRoot(root);

		// set the first item in the list as the default UI
		TreeItem<PreferencesEditItem> first = root.getChildren().isEmpty() ? null : root.getChildren().get(0);
		if (first != null) {
			setUI(first);
		}
		preferencesWindow.setResizable(false);
		preferencesWindow.show();
		preferencesWindow.toFront();
	}

	public void hide() {
		preferencesWindow.hide();
	}

	/**
	 * Only top-level children are passed in; fireCancelAction recurses to reach nested pages.
	 */
	private void fireCancelEvents() {
		for (TreeItem<PreferencesEditItem> tpei : root.getChildren()) {
			fireCancelAction(tpei);
		}
	}

	public void cancel() {
		fireCancelEvents();
		hide();
	}

	public void ok() {
		for (TreeItem<PreferencesEditItem> tpei : root.getChildren()) {
			fireOkAction(tpei);
		}
		hide();
	}

	/**
	 * Depth-first with the parent before its children; e.g. page A with sub-pages B and C fires A,
	 * then B, then C.
	 */
	protected void fireCancelAction(TreeItem<PreferencesEditItem> tpei) {
		// recursive...
		tpei.getValue().onCancelPressed();
		for (TreeItem<PreferencesEditItem> tpeiChild : tpei.getChildren()) {
			fireCancelAction(tpeiChild);
		}
	}

	/**
	 * Same depth-first, parent-first order as the cancel walk.
	 */
	private void fireOkAction(TreeItem<PreferencesEditItem> tpei) {
		// recursive...
		tpei.getValue().onOKPressed();
		for (TreeItem<PreferencesEditItem> tpeiChild : tpei.getChildren()) {
			fireOkAction(tpeiChild);
		}
	}

	/**
	 * The page pane replaces whatever was shown; a JavaFX node has one parent, so the pane is
	 * moved here, not copied.
	 */
	private void setUI(TreeItem<PreferencesEditItem> tpei) {
		bpPropertiesBorderPane.getChildren().clear();
		lblTitle.setText(tpei.getValue().name);
		bpPropertiesBorderPane.getChildren().add(tpei.getValue().pane);
	}

	/**
	 * Swaps in an arbitrary pane without touching the title label.
	 */
	public void debugSetUI(AnchorPane pane) {
		bpPropertiesBorderPane.getChildren().clear();
		bpPropertiesBorderPane.getChildren().add(pane);
	}

	
	/**
	 * Appends without a duplicate check; the PreferencesEditItem overload does the name check
	 * before calling here.
	 */
	public void addPreferenceItem(TreeItem<PreferencesEditItem> tpei) {
		preferencesList.add(tpei);
	}

	/**
	 * Matches by the value's name, not by TreeItem identity; the tree only reflects the removal at
	 * the next show().
	 */
	public void removePreferenceItem(TreeItem<PreferencesEditItem> tpei) {
		TreeItem<PreferencesEditItem> deleteMe = find(tpei.getValue());
		if (deleteMe != null) {
			preferencesList.remove(deleteMe);
		}
	}
	
	/**
	 * Add a preferences item to the preferences list
	 */
	public void addPreferenceItem(PreferencesEditItem pei) {
		// An item whose name is already registered at top level is ignored, so the first
		// registration wins.
		TreeItem<PreferencesEditItem> found = find(pei);
		if (found == null) {
			TreeItem<PreferencesEditItem> top = new TreeItem<PreferencesEditItem>(pei);
			// Only one level of sub-items becomes child tree items; the subItems of those children
			// are not added.
			if (!pei.subItems.isEmpty()) {
				for (PreferencesEditItem subItem : pei.subItems) {
					TreeItem<PreferencesEditItem> tpeiSubItem = new TreeItem<PreferencesEditItem>(subItem);
					top.getChildren().add(tpeiSubItem);
				}
			}
			addPreferenceItem(top);
		}
	}

	/**
	 * Linear scan comparing names with equals; returns the first match or null, and child items
	 * are not searched.
	 */
	private TreeItem<PreferencesEditItem> find(PreferencesEditItem pei) {
		TreeItem<PreferencesEditItem> foundItem = null;
		for (TreeItem<PreferencesEditItem> item : preferencesList) {
			if (item.getValue().name.equals(pei.name)) {
				foundItem = item;
				break;
			}
		}
		return foundItem;
	}

}
