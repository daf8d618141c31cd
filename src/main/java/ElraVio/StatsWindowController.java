/*
 * Drives a statistics window whose six grid panes, voltage, current and power in a 12 V and a 5 V
 * column, are injected from FXML. assign routes a chart series to matching labels in a
 * SeriesStatisticsView built lazily over those grids, chosen by channel group and name.
 * updateStats pushes each buffer's computed statistics into its channel record. init must supply
 * the Stage before show, hide or isShowing are called.
 */
package ElraVio;

import Channels.ChannelInfoRecord;

import chartSeries.Chart2dSeries;

import valvaVel.SeriesStatisticsView;
import valvaVel.SeriesStatisticsViewNodes;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class StatsWindowController
{

	@FXML // fx:id="mainPane"
	private AnchorPane mainPane;
	
	@FXML // fx:id="gridMain"
	private GridPane gridMain;

	@FXML // fx:id="lb5VLColumnHeader"
	private Label lb5VLColumnHeader; // Value injected by FXMLLoader
	
	@FXML // fx:id="gridVolt12v"
	private GridPane gridVolt12v; // Value injected by FXMLLoader

	@FXML // fx:id="gridVolt5v"
	private GridPane gridVolt5v; // Value injected by FXMLLoader

	@FXML // fx:id="gridCurr12v"
	private GridPane gridCurr12v; // Value injected by FXMLLoader

	@FXML // fx:id="gridCurr5v"
	private GridPane gridCurr5v; // Value injected by FXMLLoader

	@FXML // fx:id="gridPow12v"
	private GridPane gridPow12v; // Value injected by FXMLLoader

	@FXML // fx:id="gridPow5v"
	private GridPane gridPow5v; // Value injected by FXMLLoader
  
	private Stage myStage = null;
	/**
	 * Set by show and hide; a stage hidden without going through them leaves it unchanged.
	 */
	public BooleanProperty isShowingProperty = new SimpleBooleanProperty();

  public GridPane getVolt12v() {return gridVolt12v;}  
  public GridPane getVolt5v() {return gridVolt5v;}  
  public GridPane getCurr12v() {return gridCurr12v;}  
  public GridPane getCurr5v() {return gridCurr5v;}  
  public GridPane getPow12v() {return gridPow12v;}  
  public GridPane getPow5v() {return gridPow5v;}


  
  private SeriesStatisticsView seriesStatisticsView=null;
  
  public double getPrefWidth() {
	  return mainPane.getBoundsInLocal().getWidth();
  }
  
  
  public void init(Stage statsWindow, boolean show)
  {
    // Before this runs myStage is null, so show, hide and isShowing would throw
    // NullPointerException.
    myStage = statsWindow;
    if (show)
      show();
    else
      hide();
  }
  
  public boolean isShowing() {
	return myStage.isShowing();  
  }
  
  public void show() {
    myStage.show();
    // Set after the stage is shown and, in hide, cleared before it is hidden, so true is only
    // reported while the window is up.
    isShowingProperty.set(true);
  }
  public  void hide() {
   isShowingProperty.set(false);
   myStage.hide();  
  }

  public  void toFront() {myStage.toFront();} 

  /**
   * Only hides the stage, so the same window and its grids can be shown again.
   */
  public void close() {hide();}
 
  //clears the assigned items
  public void clearAssignments() {
	if (seriesStatisticsView != null) {
		seriesStatisticsView.clear();
		// Dropping the view means the next assign builds a fresh one over the same grids.
		seriesStatisticsView = null;
	}
 
  }
  
  public void assign(Chart2dSeries cSer) {
	  
	  // Built on first use, since the view needs the injected grid panes.
	  if (seriesStatisticsView == null) {
		 //instantiate a new stats view for this window
		  initSSView();
	  }

	  // The group is matched case-insensitively against three names; a series in any other group
	  // is left unassigned.
	  if (cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("voltage")) {
		  //then load the voltage group
		  setVoltageGroup(cSer);
	  }
	  
	  if (cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("current")) {
		  //then load the current group
		  setCurrentGroup(cSer);
	  }

	  if (cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("power")) {
		  //then load the power group
		  setPowerGroup(cSer);
	  } 
  }
  
  private void initSSView() {
    SeriesStatisticsViewNodes ssvn = new SeriesStatisticsViewNodes();
    ssvn.containerStatisticsTp12VVoltage = getVolt12v();
    ssvn.containerStatisticsTp5VVoltage = getVolt5v();
    ssvn.containerStatisticsTp12VCurrent = getCurr12v();
    ssvn.containerStatisticsTp5VCurrent = getCurr5v();
    ssvn.containerStatisticsTp12VPower = getPow12v();
    ssvn.containerStatisticsTp5VPower = getPow5v();
    seriesStatisticsView = new SeriesStatisticsView(ssvn);
	
  }

private void setPowerGroup(Chart2dSeries cSer) {
	// Both 3v3 and 5v share the 5V labels and rename that column's header to the channel name, so
	// the header shows whichever was assigned last; 12v gets the 12V labels and other names are
	// ignored. The current and voltage methods below follow the same rule.
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	} 
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	}
	
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
	}

}

private void setCurrentGroup(Chart2dSeries cSer) {
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	} 
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	}
	
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
	}
}

private void setVoltageGroup(Chart2dSeries cSer) {
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	} 
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
		lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
	}
	
	if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) {
		cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
	}
}

public void updateStats(GroupedSourceDataBufferLists dataBufferList) {
	//for each list in dataBufferlist
	for (SourceDataBufferList sdbl : dataBufferList.getGroupedList()) {
		//for each entity in the list
		for (SourceDataBuffer_double sdb : sdbl.bufferList) {
			//get the associated channelinfo and put the data there
			ChannelInfoRecord cir = sdb.getChanelDefinition();
			// Every buffer in every group hands its stats object to the channel record it belongs
			// to.
			cir.setStatsValues(sdb.bufferDataStats);
		}
	}
	
}




}//class
