/*
 * Builds a chart pane from the ChartWindow.fxml layout and ChartWindow.css stylesheet, then hands
 * the controller made by the loader either a file entry or a device entry, plus a list of channel
 * ids saved as disabled. The loader is kept so later calls reach the same controller. shutdown
 * reads the controller's current disabled list and then shuts the controller down, returning that
 * list so a caller can pass it into the next ChartWindow.
 */
package application;

import dataSource.DeviceChannelStringId;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class ChartWindow extends Pane {
	
	private FXMLLoader fxmlLoader;
	public AnchorPane pane;
		
	private boolean liveData = false;

	TreeFileEntry treeFileEntry = null;
	/**
	 * Recorded-data view: liveData stays false and the controller receives the file entry with a
	 * null device entry.
	 */
	public ChartWindow(TreeFileEntry tfe, ArrayList<DeviceChannelStringId> saveDisabledList){		
			
		treeFileEntry = tfe;

	    // Computed sizes let the pane take its size from the loaded layout.
	    setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
	    setMaxSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
	    setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE); 
	    setScaleX(1.0);
	    setScaleY(1.0);		
		
			
		pane = null;		
		liveData = false;
		
		URL url = this.getClass().getResource("ChartWindow.fxml");
		try
		{
			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			// Loads from the opened stream; the location set above is still what resolves relative
			// references inside the FXML.
			pane = fxmlLoader.load(url.openStream());	

			URL urlCSS = this.getClass().getResource("ChartWindow.css");
			getStylesheets().add(urlCSS.toExternalForm());
					
			getChildren().add(pane);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		((ChartWindowController)(fxmlLoader.getController())).linkSource(treeFileEntry, null, saveDisabledList);
	}

	
	private TreeDeviceEntry treeDeviceEntry = null;
	
	/**
	 * Live-data view: same build steps, but liveData is true and the controller receives the
	 * device entry with a null file entry.
	 */
	public ChartWindow(TreeDeviceEntry tde, ArrayList<DeviceChannelStringId> saveDisabledList){		
			
		treeDeviceEntry = tde;

	    setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
	    setMaxSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
	    setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE); 
	    setScaleX(1.0);
	    setScaleY(1.0);		
			
		pane = null;		
		liveData = true;
		
		URL url = this.getClass().getResource("ChartWindow.fxml");
		try
		{
			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			pane = fxmlLoader.load(url.openStream());	

			URL urlCSS = this.getClass().getResource("ChartWindow.css");
			getStylesheets().add(urlCSS.toExternalForm());	
			
			setMinHeight(getMinHeight());
			setMinWidth(getMinWidth());
			setPrefHeight(getPrefHeight());
			setPrefWidth(getPrefWidth());
			getChildren().add(pane);
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		((ChartWindowController)(fxmlLoader.getController())).linkSource(null, treeDeviceEntry, saveDisabledList);
	}

	/**
	 * Returns null, so styling for this pane comes from the stylesheet added in the constructor.
	 */
	public String getUserAgentStylesheet() {
		String stylesheet = null;
		return stylesheet;
	}
	
	public ArrayList<DeviceChannelStringId> shutdown()
	{
		// Read before shutdown so the list reflects the controller's state while it is still
		// active.
		ArrayList<DeviceChannelStringId> saveDisabledList = ((ChartWindowController)(fxmlLoader.getController())).getDisabledList();
		((ChartWindowController)(fxmlLoader.getController())).shutdown();
		return saveDisabledList;
	}
}
