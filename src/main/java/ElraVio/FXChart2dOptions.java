/*
 * Holds the display and behaviour options for a 2D chart as public fields, along with the
 * statistics controllers, a time format record and an observable details view; only the
 * annotations go through accessors.
 */
package ElraVio;

import BrireBex.ChartChannelsDetailView;

import quataLio.StatsGridController;

import annotations.Annotations;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;

import src.com.quarch.utils.TimeFormatRecord;

public class FXChart2dOptions
{
  public boolean labels = true;
  public boolean xAxisBottom = true;
  public boolean fullXAxisLabels = true;
  public boolean midXAxisLabel = false;
  public boolean calcStatistics = false;
  public boolean dragGesture = false;
  public boolean dragNavigation = false;
  public NumberFormat xAxisTimeFormat = NumberFormat.getInstance();
 
  private Annotations annotations = null;
  /**
   * Its value means nothing on its own; each flip only signals that the annotations were set.
   */
  public BooleanProperty annotationsChangeToggle = new SimpleBooleanProperty(); 

  public Annotations getAnnotations() {
	  return annotations;
  }
  //use this to set annotations so that we can fire listeners accordingly
  public void setAnnotations(Annotations annotations) {
	  this.annotations = annotations;
	  // Flipping the value instead of setting true makes every call a change, even when the same
	  // Annotations object is set again.
	  annotationsChangeToggle.set(!annotationsChangeToggle.get());
  }
  
  public Image annotationIcon;
  
  //controls the statistics pop-up window
  public StatsWindowController statsController;
  public StatsGridController statsGridController; //controller for the stats grid
  public TimeFormatRecord timeFormatRecord = null;
  public ObjectProperty<ChartChannelsDetailView> chartChannelsDetailViewProperty = new SimpleObjectProperty<>();
}
