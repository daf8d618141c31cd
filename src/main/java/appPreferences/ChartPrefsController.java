/*
 * Drives the chart colour page: it lays out a grid of colour pickers for six fixed chart elements
 * and for every "series" entry in the shared colour map. All pickers listen to one counter
 * property, so the whole grid can be reloaded at once. Picking a colour writes straight into the
 * shared map and enables the save-theme button. Choosing a theme or a built-in default rewrites
 * the map and bumps the counter. Theme files are listed from the themes directory and are loaded
 * and saved through the ColorThemes singleton. saveInitialValues copies the map and theme name so
 * that restoreInitialValues can undo edits.
 */
package appPreferences;

import ElraVio.ChartColorMap;

import solteLor.ColorThemes;

import belbeVel.ChLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import javax.xml.bind.JAXBException;

import properties.AppProperties;

/**
 * Within each preference dialog page, one of these controllers is responsible for handling the
 * UI interactions and save and restore initial values of the  data in the  page.
 */
public class ChartPrefsController {
	
    @FXML private GridPane 							gridPaneColorPane;
    @FXML private Button 							btn_SaveNewTheme;
    @FXML private Button                            btnDefaultDark;
    @FXML private Button                            btnDefaultLight;
    
    @FXML public ComboBox<String> 					comboBox_Themes;

    /**
     * Built-in theme names, matched without regard to case against the stored theme; they have no
     * XML file.
     */
    private String                                  defaultDarkFileName   = "DefaultDark";
    private String                                  defaultWhiteFileName  = "DefaultWhite";
    
    public ChartColorMap							chartColorMap;
    /**
     * Deep copy made by saveInitialValues and read back by restoreInitialValues.
     */
    private ChartColorMap 							saveChartColorMap = new ChartColorMap();
	
    /**
     * A change signal, not data: each picker adds a listener to it, so any increment makes every
     * picker re-read its line's normal colour.
     */
    private IntegerProperty refresh = new SimpleIntegerProperty(0);

    /**
     * Static, so the chosen theme is readable without a controller; "None" marks a built-in
     * default.
     */
    public static String currentColorTheme = "";
    private String initialColorTheme = "";

    /**
     * Static, so it is shared by every instance; it is written only through setColorChangeFlag.
     */
    public static boolean colourChangeFlag = false;


    /**
     * Pairs a map key with its line so that series rows can be sorted by key.
     */
    class ColorEntry {
        public String key;
        public ChLine chLine;

        public ColorEntry(String key, ChLine chLine) {
            this.key = key;
            this.chLine = chLine;
        }
    }

    /**
	 * reset the colour map to its default colours and refresh the displayed values.
	 */
	public void resetToDefaults() {
		chartColorMap.setDefaultColors();
		refreshColorPickers();
	}
	
	public void refreshColorPickers(){
	    // Only the change matters; the value always differs from the last one, so every listener
	    // fires.
	    refresh.set(refresh.get() + 1);
    }
	
	/**
	 * Runs once after FXML injection, with the map that the pickers will edit and the labels will
	 * bind to.
	 */
	public void initalise(ChartColorMap colorMap) {
	    chartColorMap = colorMap;
		// add the axis and background colours first
		ChLine bg = chartColorMap.get("background");
		int row = 0;
		// The fixed elements take rows 0 to 5 in column 2; a key missing from the map yields null,
		// and addSelector then leaves that row empty.
		addSelector(row++, 2, bg, chartColorMap.get("axis"));
		addSelector(row++, 2, bg, chartColorMap.get("background"));
        addSelector(row++, 2, bg, chartColorMap.get("dataBackground"));
		addSelector(row++, 2, bg, chartColorMap.get("grid"));
        addSelector(row++, 2, bg, chartColorMap.get("annotations"));
        addSelector(row++, 2, bg, chartColorMap.get("comments"));


		ArrayList<ColorEntry> series = new ArrayList<ColorEntry>();
		// now add the chart line colours
		for(String key : chartColorMap.keySet()) {
			if (key.startsWith("series")) {
				series.add(new ColorEntry(key, chartColorMap.get(key)));
			}
		}
		
		// order the series by key
        Collections.sort(series, (ColorEntry first, ColorEntry second) -> first.key.compareTo(second.key) );
        
        // add the properties
        row++;
        // Row trace: after the six fixed rows row is 6, then 7 for this spacer, 8 for the gap
        // label, and the first series row is 9.
        Label space1 = new Label(" ");
        gridPaneColorPane.add(space1, 3, row++);
        Label gap1= new Label();
		gap1.setText(" ");
		gridPaneColorPane.add(gap1, 2, row);
		row++;
        for (ColorEntry ce : series) {
        	// bind the label text to the alias so that it follows changes made elsewhere
        	Label label = new Label();
            // The label is bound before a blank alias is filled in, so it then shows the key, e.g.
            // "series1".
            label.textProperty().bind(ce.chLine.aliasProperty);

        	gridPaneColorPane.add(label, 0, row);
			// Series pickers go in column 2, beside their alias label in column 0.
			addSelector(row, 2, 4, bg, ce.chLine);

			// initialise any aliases the first time the colour tab is loaded.
            if (ce.chLine.getAlias().isEmpty()) ce.chLine.setAlias(ce.key);
			
			row++;
		}
        //add a blank row to position the textFileds at the top.
        Label nothing= new Label();
        nothing.setText(" ");
        gridPaneColorPane.add(nothing, 0, row);

        row++;
        row++;
		
		// Button handlers and the list listener are attached before the stored theme is applied
		// below.
		setWidgetFunctionality();

        loadThemeFromPropertiesXML();

		// The initial load counts as unedited, so the save button starts disabled.
		setColorChangeFlag(false);
	}

    private void setWidgetFunctionality() {
		
		// Setup the default white theme button
		btnDefaultLight.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				comboBox_Themes.getSelectionModel().select("None");
				chartColorMap.resetLightThemeColors();
				refreshColorPickers();
				AppProperties.getInstance().setColorTheme("DefaultWhite");
				currentColorTheme = "None";
			}
		});	
		// setup the default dark theme button
		btnDefaultDark.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				comboBox_Themes.getSelectionModel().select("None");
				chartColorMap.resetDefaultColors();
				refreshColorPickers();
				AppProperties.getInstance().setColorTheme("DefaultDark");
				currentColorTheme = "None";
			}
		});	
		//setup the Save as New Theme button
		btn_SaveNewTheme.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				saveNewTheme();
			}
		});	
		
		
		// setup the theme combobox
		comboBox_Themes.valueProperty().addListener(new ChangeListener<String>() {
		    @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	// "None" stands for the built-in defaults, which have no file to load.
		    	if (newValue == null) return;
		    	
		    	if (newValue.equalsIgnoreCase("None")) return;

		    	// After the file is loaded into the singleton, only the normal colour of each key
		    	// is copied into the shared map; the refresh listeners then set each highlight
		    	// colour to match.
		    	ColorThemes.getInstance().loadThemeFromXMLPropFile(newValue);
				
		    	// load based on colour theme selected.
				for (String item : chartColorMap.keySet()) {
					if (item != null) {
						ChLine line = chartColorMap.get(item);
						line.setNormalColor(ColorThemes.
								getInstance().
								colorThemesData.
								colorThemesProperties.
								chartColorMap.
								get(item).
								getNormalColor());
					}
				}  
		    		
		    	refreshColorPickers();
		    	
		    	// A freshly loaded theme counts as unedited, so the save button is disabled again.
		    	currentColorTheme = newValue;
		    	setColorChangeFlag(false);
		   }    
		});
		
	}

    /**
     * Each file ending in ".xml" gives one name with that ending removed, e.g. "Ocean.xml" becomes
     * "Ocean".
     */
    public ArrayList<String> getXMLThemes(){
		// Get all the XML Theme Files from the Themes Directory

		String themesDir = AppProperties.themesDir;
		File folder = new File(themesDir);
		ArrayList<String> newThemes = new ArrayList<String>();
		
		// listFiles returns null if the directory is missing, so no themes are listed then.
		File[] listOfFiles = folder.listFiles(); 
		if (listOfFiles == null) return newThemes;

		for (int i = 0; i < listOfFiles.length; i++){
			  String filename = listOfFiles[i].getName();
			  if (filename.endsWith(".xml") || filename.endsWith(".XML")){
				  newThemes.add(filename.replace(".xml", ""));
			  }	
		}
		
        return   newThemes;
    }
	
	/**
	 * Returns false if the dialog is cancelled or the save throws; true otherwise.
	 */
	public boolean saveNewTheme() {
        // Ask for theme name
        TextInputDialog dialog = new TextInputDialog(null);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Save Theme");
        dialog.setHeaderText("New Theme");
        dialog.setContentText("Enter a new Theme Name:");
        
        Optional<String> result = dialog.showAndWait();
        if (!result.isPresent()){
            return false;
        }   // Only continue if we have a new theme name


        try {
            // The file write comes first. Only after it succeeds is the name stored, and a new
            // snapshot is taken so this theme becomes the restore point. The restore straight
            // after copies back identical values, but it marks the map updated.
            ColorThemes.getInstance().saveThemeToXMLPropFile(result.get());
            currentColorTheme = result.get();
            AppProperties.getInstance().setColorTheme(result.get());
            saveInitialValues();
            restoreInitialValues();
            setColorChangeFlag(false);
            initialColorTheme=result.get();
            
            try {
            	// The list is rebuilt so that the newly written file appears in it.
            	comboBox_Themes.getItems().clear();
    			comboBox_Themes.getSelectionModel().select(AppProperties.getInstance().getColortheme());
    			comboBox_Themes.getItems().addAll(getXMLThemes());
            } catch (Exception e) {
            	//sometimes comboBox_Themes is null
            }
            
            return true;
        } catch (JAXBException e1) {
            // On this path the stored theme name and the snapshot stay as they were.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText("Error Saving File: Please check permissions and valid file name characters");
            alert.showAndWait();
            e1.printStackTrace();
            return false;
        }

	}
				
    /**
     * A theme with a file is loaded and selected. The two built-in names reset the map in code.
     * Any other unknown name is replaced by the dark default, and that default is stored.
     */
    private void loadThemeFromPropertiesXML() {

        String currentTheme = AppProperties.getInstance().getColortheme();
		
		// The file check comes first, so a file named like a built-in default wins over the
		// built-in colours.
		if (ColorThemes.getInstance().checkThemeExists(currentTheme)) {
			ColorThemes.getInstance().loadThemeFromXMLPropFile(currentTheme);
	    	comboBox_Themes.getSelectionModel().select(currentTheme);
	    	refreshColorPickers();
		}else {
			if (currentTheme.equalsIgnoreCase(defaultWhiteFileName)) {
				 comboBox_Themes.getSelectionModel().select("None");
				 currentColorTheme = "None";
				 chartColorMap.resetLightThemeColors();
				 refreshColorPickers();
			}else if (currentTheme.equalsIgnoreCase(defaultDarkFileName)){
				 comboBox_Themes.getSelectionModel().select("None");
				 currentColorTheme = "None";
				 chartColorMap.resetDefaultColors();
				 refreshColorPickers();	 
			}else {
				// Can't find theme file in the themes directory so set default one
				AppProperties.getInstance().setColorTheme(defaultDarkFileName);
				comboBox_Themes.getSelectionModel().select("None");
	            currentColorTheme = "None";
				chartColorMap.resetDefaultColors();
                refreshColorPickers();
			}
		}	

    }
    
    /**
     * The button is enabled after a manual edit and disabled otherwise. The flag is set in
     * finally, so it still updates when the catch returns early.
     */
    public void setColorChangeFlag(boolean flag) {
    	try {
	    	if (flag == true) {
	    		btn_SaveNewTheme.setDisable(false);
	    	}else {
	    		btn_SaveNewTheme.setDisable(true);
	    	}
    	} catch (Exception e) {
    	    // Sometimes the widgets are null we will just catch it here
    		return;
    	}
		finally {
			this.colourChangeFlag=flag;
		}
   	}

	public String getSelectedColourTheme(){
		return currentColorTheme;
	}
	
	private void addSelector(int row, int col, int colH, ChLine bg, ChLine chl) {
		
		// Keys absent from the map get no picker.
		if (chl == null) return;
		
		ColorPicker cp = new ColorPicker(chl.getNormalColor());
		
		// A pick sets both normal and highlight colours to the chosen value and marks the page as
		// edited.
		cp.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				chl.setNormalColor(cp.getValue());
				chl.setHighlightColor(cp.getValue());
				setColorChangeFlag(true);
			}
		});
		// Each picker keeps its own listener on refresh, so one increment updates every picker
		// together.
		refresh.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(
                    ObservableValue<? extends Number> observable,
                    Number oldValue,
                    Number newValue) {
                cp.setValue(chl.getNormalColor());
                chl.setHighlightColor(cp.getValue());
            }
        });
     	
		
		gridPaneColorPane.add(cp, col, row);
		
	}
	
	private void addSelector(int row, int col, ChLine bg, ChLine chl) {
		
		if (chl == null) return;
		
		ColorPicker cp = new ColorPicker(chl.getNormalColor());
		
		cp.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				chl.setNormalColor(cp.getValue());
				chl.setHighlightColor(cp.getValue());
				setColorChangeFlag(true);
			}
		});
		refresh.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(
                    ObservableValue<? extends Number> observable,
                    Number oldValue,
                    Number newValue) {
                cp.setValue(chl.getNormalColor());
                chl.setHighlightColor(cp.getValue());
            }
        });
		gridPaneColorPane.add(cp, col, row);
		
	}

	/**
	 * copyTo fills fresh line objects, so later edits to the shared lines leave the snapshot
	 * unchanged.
	 */
	public void saveInitialValues() {

		saveChartColorMap.clear();
		
		for (String key : AppProperties.getInstance().getColorMap().keySet()) {
			ChLine chl = new ChLine();
			AppProperties.getInstance().getColorMap().get(key).copyTo(chl);
			saveChartColorMap.put(key, chl);
		}
		initialColorTheme =  AppProperties.getInstance().getColortheme();
	}

	public void restoreInitialValues() {
		// Existing keys are copied back into their current line objects, which the pickers and
		// labels still hold. Keys that were removed are re-added using the snapshot's own line.
		// Keys added since the snapshot are left alone.
		for(String key : saveChartColorMap.keySet()) {
			if (AppProperties.getInstance().getColorMap().containsKey(key)) {
				saveChartColorMap.get(key).copyTo(AppProperties.getInstance().getColorMap().get(key));
			}
			else {
				AppProperties.getInstance().getColorMap().put(key, saveChartColorMap.get(key));
			}
		}
		// Moves the map's change counter, so the charts redraw in the restored colours.
		AppProperties.getInstance().getColorMap().setUpdated();
		// Both the stored theme name and currentColorTheme go back to their values at snapshot
		// time.
		AppProperties.getInstance().setColorTheme(initialColorTheme);
		currentColorTheme = initialColorTheme;
	}
	
}
