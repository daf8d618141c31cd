/*
 * Builds the "Chart" preferences page by loading ChartPrefs.fxml and handing the shared colour map
 * to its controller, with the axis pages as children. Before each showing it fills the theme list,
 * applies the stored theme to the pickers and takes a snapshot of the colours, so that
 * restoreInitialValues can roll back this page and its children.
 */
package appPreferences;

import solteLor.ColorThemes;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

public class ChartPrefs extends PreferencesEditItem {

	private ChartPrefsController controller;
	
	
	public ChartPrefs() {
		
		name = "Chart";
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = this.getClass().getResource("ChartPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
			controller = ((ChartPrefsController)fxmlLoader.getController());
			controller.initalise(AppProperties.getInstance().getColorMap());
		}
		catch (IOException e) {
			e.printStackTrace();
			// On a load failure the constructor returns early, so controller stays unset and no
			// sub items are added.
			return;
		}
		
		// create sub items here and add to the subItems collection
		subItems.add(new XAxisPrefs());
		subItems.add(new YAxesPrefs());
		
	}

	@Override
	public void onOKPressed() {
		// handle any container specific actions here.
		
	}

	@Override
	public void saveInitialValues() {
		controller.saveInitialValues();
	}

	@Override
	public void restoreInitialValues() {
		controller.restoreInitialValues();
		// call restore initial values on all child items
		for (PreferencesEditItem pei : subItems) pei.restoreInitialValues();
	}

	@Override
	public void onBeforeShow() {

		controller.setColorChangeFlag(false); 
		
		// The list is rebuilt on every showing, so theme files saved since the last showing appear
		// in it.
		controller.comboBox_Themes.getItems().clear();
		controller.comboBox_Themes.getItems().addAll(controller.getXMLThemes());
		
		// The two built-in theme names have no XML file, so they show "None" and reset the colour
		// map in code instead of loading a file.
		if (AppProperties.getInstance().getColortheme().equalsIgnoreCase("DefaultDark")) {
			controller.comboBox_Themes.getSelectionModel().select("None");
			controller.chartColorMap.resetDefaultColors();
			controller.refreshColorPickers();
		}else if (AppProperties.getInstance().getColortheme().equalsIgnoreCase("DefaultWhite")) {
			controller.comboBox_Themes.getSelectionModel().select("None");
			controller.chartColorMap.resetLightThemeColors();
			controller.refreshColorPickers();
		}else {
			controller.comboBox_Themes.getSelectionModel().select(AppProperties.getInstance().getColortheme());
			ColorThemes.getInstance().loadThemeFromXMLPropFile(AppProperties.getInstance().getColortheme());
			controller.refreshColorPickers();
		}
		
		// The snapshot is taken after the theme is applied, so a restore returns to the colours
		// just shown.
		saveInitialValues();
		
		for (PreferencesEditItem pei : subItems) pei.onBeforeShow();
	}

	@Override
	public void onClose() {
		
	}

	
}
