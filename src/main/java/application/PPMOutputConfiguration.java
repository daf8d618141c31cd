/*
 * Mirrors the pull-down setting of the 12 V and 5 V outputs in two checkboxes. The constructor
 * adds listeners that send "on" or "off" for each box, then reads both settings from the device
 * and ticks the boxes to match. If a read throws, both boxes are disabled. When a read value
 * changes a box, its listener sends that same setting back to the device.
 */
package application;

import dataSource.StreamSource;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

public class PPMOutputConfiguration {

  private final StreamSource iStreamSource;
  private final ReadOnlyBooleanProperty iIsLiveProperty;
  
  private final CheckBox chk12vOutputPullDownEnable;
  private final CheckBox chk5vOutputPullDownEnable;

  public PPMOutputConfiguration(StreamSource aStreamSource, ReadOnlyBooleanProperty aIsLiveProperty,
      CheckBox aChk12vOutputPullDownEnable, CheckBox aChk5vOutputPullDownEnable) {
    this.iStreamSource = aStreamSource;
    this.iIsLiveProperty = aIsLiveProperty;
    this.chk12vOutputPullDownEnable = aChk12vOutputPullDownEnable;
    this.chk5vOutputPullDownEnable = aChk5vOutputPullDownEnable;

    // The live flag is read only here; later changes of the property are not followed.
    if (!isLive()) {
      setDisableAll( true);
    } else {
      setDisableAll( false);
      // Listeners are added before reading, so a box changed by the read also sends its setting
      // back.
      initGUI();
      
      boolean ok = getValuesFromDevice();
      if (ok) {
        // Re-enabling is repeated here; the boxes are already enabled from the call above.
        setDisableAll( false);
      } else {
        setDisableAll( true);
      }
    }
  }

  /**
   * Init gui
   */
  private void initGUI() {

    chk12vOutputPullDownEnable.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        iStreamSource.cmdSetConfOutPortPull( "12v", getModeString( newValue));
      }
    });
    chk5vOutputPullDownEnable.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          iStreamSource.cmdSetConfOutPortPull( "5v", getModeString( newValue));
      }
    });
  }

  /**
   * Get actual values from PPM device
   * @return false if a response could not be interpreted
   */
  private boolean getValuesFromDevice() {
    String response = "";
    try {
      response = iStreamSource.cmdGetConfPortPull( "12v");
      // A null reply or one starting with "FAIL:" leaves that box as it is and still counts as
      // success.
      if (response!=null && !response.startsWith("FAIL:")) {
        chk12vOutputPullDownEnable.setSelected( isEnabled( response));
      }
      response = iStreamSource.cmdGetConfPortPull( "5v");
      if (response!=null && !response.startsWith("FAIL:")) {
        chk5vOutputPullDownEnable.setSelected( isEnabled( response));
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }
  /**
   * Accepts only "on" or "off" in any case; anything else throws, so the 12 V box may already be
   * set when a bad 5 V reply disables both.
   */
  private boolean isEnabled( String str) throws IOException {
    if (str.equalsIgnoreCase("on"))
      return true;
    else if (str.equalsIgnoreCase("off"))
      return false;
    else throw new IOException();
  }

  private String getModeString(boolean mode) {
    if (mode) return "on";
    return "off";
  }
  
  private void setDisableAll( boolean disable) {
    chk12vOutputPullDownEnable.setDisable( disable);
    chk5vOutputPullDownEnable.setDisable( disable);
  }

  /**
   * Is Live Window?
   * @return boolean is live
   */
  private boolean isLive() {
    return iIsLiveProperty.get();
  }
}
