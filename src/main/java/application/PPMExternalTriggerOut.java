/*
 * Connects the trigger-out controls to a power-measurement device through the stream source: it
 * reads the trigger mode and four thresholds (12 V and 5 V, power and current) once, shows them,
 * and then sends each user change back as a command. Device replies are parsed into a number and a
 * unit, then scaled by the two threshold classes to the largest unit that still gives a whole
 * number. Listeners are attached before the read values are put into the controls, so loading
 * values also fires those listeners. A ticked checkbox means that threshold is off: its spinner
 * and unit box are disabled and reset, and a zero threshold is sent.
 */
package application;

import dataSource.StreamSource;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;

public class PPMExternalTriggerOut {

  private final StreamSource iStreamSource;
  private final ReadOnlyBooleanProperty iIsLiveProperty;
  
  private final ChoiceBox<String>  iCbTriggerOutAction;
  
  private final Spinner<Integer>   iSp12vChannelTresholdPower;
  private final ChoiceBox<String>  iCb12vChannelTresholdPowerUnits;
  private final CheckBox           iChk12vChannelTresholdPower;
  
  private final Spinner<Integer>   iSp12vChannelTresholdCurrent;
  private final ChoiceBox<String>  iCb12vChannelTresholdCurrentUnits;
  private final CheckBox           iCk12vChannelTresholdCurrent;
  
  private final Spinner<Integer>   iSp5vChannelTresholdPower;
  private final ChoiceBox<String>  iCb5vChannelTresholdPowerUnits;
  private final CheckBox           iChk5vChannelTresholdPower;
  
  private final Spinner<Integer>   iSp5vChannelTresholdCurrent;
  private final ChoiceBox<String>  iCb5vChannelTresholdCurrentUnits;
  private final CheckBox           iChk5vChannelTresholdCurrent;

  /**
   * Slots are 0 for 12 V power, 1 for 12 V current, 2 for 5 V power and 3 for 5 V current; a slot
   * stays null when its reply was missing or began with "FAIL:".
   */
  private IFThresholdValue[] iInitialDeviceValues = new IFThresholdValue[4];
  private String            iInitialTriggerModeValue;

  public PPMExternalTriggerOut(StreamSource aStreamSource, ReadOnlyBooleanProperty aIsLiveProperty,
      ChoiceBox<String> aCbTriggerOutAction, Spinner<Integer> aSp12vChannelTresholdPower,
      ChoiceBox<String> aCb12vChannelTresholdPowerUnits, CheckBox aChk12vChannelTresholdPower,
      Spinner<Integer> aSp12vChannelTresholdCurrent, ChoiceBox<String> aCb12vChannelTresholdCurrentUnits,
      CheckBox aCk12vChannelTresholdCurrent, Spinner<Integer> aSp5vChannelTresholdPower,
      ChoiceBox<String> aCb5vChannelTresholdPowerUnits, CheckBox aChk5vChannelTresholdPower,
      Spinner<Integer> aSp5vChannelTresholdCurrent, ChoiceBox<String> aCb5vChannelTresholdCurrentUnits,
      CheckBox aChk5vChannelTresholdCurrent) {
    this.iStreamSource = aStreamSource;
    this.iIsLiveProperty = aIsLiveProperty;
    this.iCbTriggerOutAction = aCbTriggerOutAction;
    this.iSp12vChannelTresholdPower = aSp12vChannelTresholdPower;
    this.iCb12vChannelTresholdPowerUnits = aCb12vChannelTresholdPowerUnits;
    this.iChk12vChannelTresholdPower = aChk12vChannelTresholdPower;
    this.iSp12vChannelTresholdCurrent = aSp12vChannelTresholdCurrent;
    this.iCb12vChannelTresholdCurrentUnits = aCb12vChannelTresholdCurrentUnits;
    this.iCk12vChannelTresholdCurrent = aCk12vChannelTresholdCurrent;
    this.iSp5vChannelTresholdPower = aSp5vChannelTresholdPower;
    this.iCb5vChannelTresholdPowerUnits = aCb5vChannelTresholdPowerUnits;
    this.iChk5vChannelTresholdPower = aChk5vChannelTresholdPower;
    this.iSp5vChannelTresholdCurrent = aSp5vChannelTresholdCurrent;
    this.iCb5vChannelTresholdCurrentUnits = aCb5vChannelTresholdCurrentUnits;
    this.iChk5vChannelTresholdCurrent = aChk5vChannelTresholdCurrent;

    // The live flag is read only here, so the controls never react to later changes of that
    // property.
    if (!isLive()) {
      setDisableAll( true);
    } else {
      setDisableAll( false);
      // Listeners must exist before normalInit puts the read values in, because those value
      // changes then go through the same listeners.
      initGUI();
      
      boolean ok = getValuesFromDevice();
      if (ok) {
        normalInit();
      } else {
        setDisableAll( true);
      }
    }
  }

  /**
   * Returns false only when the mode reply starts with "fail" (any case) or when any call or parse
   * throws. A failed threshold reply still returns true but leaves its slot null, and normalInit
   * then stops after setting the mode.
   */
  private boolean getValuesFromDevice() {
    try {
      iInitialTriggerModeValue = iStreamSource.cmdGetTrigOutMode();
      // A null mode reply passes this check and is later given to the choice box as its value.
      if ((iInitialTriggerModeValue != null) && iInitialTriggerModeValue.toLowerCase().startsWith("fail")) {
        return false;
      }
      
      // Get 12v Threshold
      String response = iStreamSource.cmdGetTrigOutThresholdPower( "12v");
      if (response!=null && !response.startsWith("FAIL:")) {
        iInitialDeviceValues[0] = getPowerValue( response);
      }
      response = iStreamSource.cmdGetTrigOutThresholdCurrent( "12v");
      if (response!=null && !response.startsWith("FAIL:")) {
        iInitialDeviceValues[1] = getCurrentValue( response);
      }
      
      // Get 5v Threshold
      response = iStreamSource.cmdGetTrigOutThresholdPower( "5v");
      if (response!=null && !response.startsWith("FAIL:")) {
        iInitialDeviceValues[2]  = getPowerValue( response);
      }
      response = iStreamSource.cmdGetTrigOutThresholdCurrent( "5v");
      if (response!=null && !response.startsWith("FAIL:")) {
        iInitialDeviceValues[3] = getCurrentValue( response);
      }
      
    } catch (Exception e) {
      return false;
    }
    return true;
  }
  
  /**
   * Splits the reply into digits and units. For example "12.5mW" gives 12.5 and "mW", which
   * becomes 12500 uW; a units part of "off" gives 0, so the row is later shown as off. Any parse
   * failure is rethrown as IOException and makes getValuesFromDevice return false.
   */
  private ThresholdValuePower getPowerValue( String str) throws IOException {
    try {
      ThresholdValuePower retVal;
      String numberOnly = getFloatDigits( str);
      String unitsOnly = getUnits( str);
      if (unitsOnly.equalsIgnoreCase( "off")) {
        retVal = new ThresholdValuePower( 0, "mW");
      } else {
        retVal = new ThresholdValuePower( Float.parseFloat( numberOnly), unitsOnly);
      }
      return retVal;
    } catch (Exception e) {
      throw new IOException();
    }
  }
  /**
   * Works like getPowerValue but builds a current value; "off" again gives a value of 0.
   */
  private ThresholdValueCurrent getCurrentValue( String str) throws IOException {
    try {
      ThresholdValueCurrent retVal;
      String numberOnly = getFloatDigits( str);
      String unitsOnly = getUnits( str);
      if (unitsOnly.equalsIgnoreCase( "off")) {
        retVal = new ThresholdValueCurrent( 0, "mW");
      } else {
        retVal = new ThresholdValueCurrent( Float.parseFloat( numberOnly), unitsOnly);
      }
      return retVal;
    } catch (Exception e) {
      throw new IOException();
    }
  }
  
  /**
   * Keeps everything except digits and dots, so "250uA" gives "uA".
   */
  private String getUnits( String str) {
    return str.replaceAll("[0-9.]", "");
  }
  
  /**
   * Keeps only digits and dots, so "250uA" gives "250"; the result goes to Float.parseFloat.
   */
  private String getFloatDigits( String str) {
    return str.replaceAll("[^0-9.]", "");
  }

  /**
   * Common view of a parsed threshold, so normalInit can treat all four slots alike.
   */
  interface IFThresholdValue {
    int getValue();
    String getUnits();
  }

  /**
   * Normalises a power to nanowatts, then picks the largest of n, u or m that leaves a whole number
   * of at least 1. For example 1.5 mW is 1,500,000 nW, shown as 1500 uW. Integer division is only
   * used where it leaves no remainder.
   */
  class ThresholdValuePower implements IFThresholdValue {
    int value = 0;
    String units = "";

    public ThresholdValuePower(float aValue, String aUnits) {
      long nanoValue = 0;
      if (aUnits.equalsIgnoreCase( "uw")) {
        // Adding .5 before the cast rounds to the nearest nanowatt, so 0.0004 uW (0.4 nW) becomes
        // 0 and 0.0006 uW becomes 1.
        nanoValue = (long) (aValue * 1000.0 + .5);
      } else if (aUnits.equalsIgnoreCase( "mw")) {
        nanoValue = (long) (aValue * 1000000.0 + .5);
      } else {
        // Any unit other than uW or mW is treated as nanowatts, and the fraction is cut off
        // without rounding.
        nanoValue = (long) aValue;
      }
      // The second character of the unit, such as 'W' from "mW", is reused as the suffix after the
      // new prefix.
      char unitType = aUnits.charAt( 1);
      // For example 250 nW stays "250 nW", 2,000,000 nW becomes "2 mW", and 2,500,000 nW becomes
      // "2500 uW" because it is not a whole number of milliwatts.
      if (nanoValue < 1000L || nanoValue % 1000L != 0) {
        value = (int) nanoValue;
        units = "n" + unitType;
      } else if (nanoValue < 1000000L || nanoValue % 1000000L != 0) {
        value = (int) (nanoValue / 1000L);
        units = "u" + unitType;
      } else {
        value = (int) (nanoValue / 1000000L);
        units = "m" + unitType;
      }
    }

    public int getValue() {
      return value;
    }

    public String getUnits() {
      return units;
    }
  }

  /**
   * Same scheme as the power class, but in microamps with u or m prefixes only. At 1,000,000 uA (1
   * A) or more, the value is given in mA.
   */
  class ThresholdValueCurrent implements IFThresholdValue {
    int value = 0;
    String units = "";

    public ThresholdValueCurrent(float aValue, String aUnits) {
      long microValue = 0;
      if (aUnits.equalsIgnoreCase( "ma")) {
        // Milliamps are rounded to whole microamps, so 1.5 mA becomes 1500 uA.
        microValue = (long) (aValue * 1000.0 + .5);
      } else {
        microValue = (long) aValue;
      }
      char unitType = aUnits.charAt( 1);
      // For example 1500 uA stays "1500 uA" and 2000 uA becomes "2 mA".
      if (microValue < 1000L || microValue % 1000L != 0) {
        value = (int) microValue;
        units = "u" + unitType;
      } else {
        value = (int) (microValue / 1000L);
        units = "m" + unitType;
      }
    }

    public int getValue() {
      return value;
    }

    public String getUnits() {
      return units;
    }
  }

  /**
   * Init gui
   */
  private void initGUI() {

    iCbTriggerOutAction.setItems( FXCollections.observableArrayList(
        "PATTERN",
        "RECORD",
        "THRESHOLD"
        ));
    // The first item is chosen before the listener is added, so this default sends no command.
    iCbTriggerOutAction.setValue( iCbTriggerOutAction.getItems().get(0));
    iCbTriggerOutAction.valueProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Each later change of the mode, from the user or from normalInit, is sent to the device
        // as the new trigger-out mode.
        iStreamSource.cmdSetTrigOutMode( newValue);
      }
    });

    // Ticking turns this threshold off: the row is disabled and reset to its limit in mW, and "0
    // mW" is sent. Unticking only enables the row again and sends nothing until the spinner or
    // unit changes.
    iChk12vChannelTresholdPower.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        setDisableRow( iSp12vChannelTresholdPower, iCb12vChannelTresholdPowerUnits, newValue, 187200, "mW");
        if (newValue) iStreamSource.cmdSetTrigOutThresholdPower( "12v", "0 mW");
      }
    });
    
    // Same as the 12 V power box, but the reset is to 13000 mA and "0 mA" is sent.
    iCk12vChannelTresholdCurrent.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        setDisableRow( iSp12vChannelTresholdCurrent, iCb12vChannelTresholdCurrentUnits, newValue, 13000, "mA");
        if (newValue) iStreamSource.cmdSetTrigOutThresholdCurrent( "12v", "0 mA");
      }
    });

    iChk5vChannelTresholdPower.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        setDisableRow( iSp5vChannelTresholdPower, iCb5vChannelTresholdPowerUnits, newValue, 78000, "mW");
        if (newValue) iStreamSource.cmdSetTrigOutThresholdPower( "5v", "0 mW");
      }
    });
    
    iChk5vChannelTresholdCurrent.selectedProperty().addListener( new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        setDisableRow( iSp5vChannelTresholdCurrent, iCb5vChannelTresholdCurrentUnits, newValue, 13000, "mA");
        if (newValue) iStreamSource.cmdSetTrigOutThresholdCurrent( "5v", "0 mA");
      }
    });
    
    // Power rows choose among nano, micro and milli units and current rows among micro and milli,
    // matching the units the threshold classes produce.
    iCb12vChannelTresholdPowerUnits.setItems( FXCollections.observableArrayList("nW", "uW", "mW"));
    iCb12vChannelTresholdCurrentUnits.setItems( FXCollections.observableArrayList("uA", "mA"));
    iCb5vChannelTresholdPowerUnits.setItems( FXCollections.observableArrayList("nW", "uW", "mW"));
    iCb5vChannelTresholdCurrentUnits.setItems( FXCollections.observableArrayList("uA", "mA"));
    
    // Limits are 187200 for 12 V power, 13000 for each current and 78000 for 5 V power; the 100 is
    // passed as the step.
    initSpinner( iSp12vChannelTresholdPower, 187200, 100,
        (observable, oldValue, newValue) -> {
        // Sending is skipped while the row is disabled, so the resets done by setDisableRow do not
        // overwrite the 0 just sent. The units come from the current choice box value; nothing is
        // sent while no unit has been chosen yet.
        if (newValue != null && !iSp12vChannelTresholdPower.isDisabled() && iCb12vChannelTresholdPowerUnits.getValue() != null) iStreamSource.cmdSetTrigOutThresholdPower( "12v", newValue + " " + iCb12vChannelTresholdPowerUnits.getValue());
        });
    initSpinner( iSp12vChannelTresholdCurrent, 13000, 100,
        (observable, oldValue, newValue) -> {
          if (newValue != null && !iSp12vChannelTresholdCurrent.isDisabled() && iCb12vChannelTresholdCurrentUnits.getValue() != null) iStreamSource.cmdSetTrigOutThresholdCurrent( "12v", newValue + " " + iCb12vChannelTresholdCurrentUnits.getValue());
        });

    initSpinner( iSp5vChannelTresholdPower, 78000, 100,
        (observable, oldValue, newValue) -> {
          if (newValue != null && !iSp5vChannelTresholdPower.isDisabled() && iCb5vChannelTresholdPowerUnits.getValue() != null) iStreamSource.cmdSetTrigOutThresholdPower( "5v", newValue + " " + iCb5vChannelTresholdPowerUnits.getValue());
        });
    initSpinner( iSp5vChannelTresholdCurrent, 13000, 100,
        (observable, oldValue, newValue) -> {
          if (newValue != null && !iSp5vChannelTresholdCurrent.isDisabled() && iCb5vChannelTresholdCurrentUnits.getValue() != null) iStreamSource.cmdSetTrigOutThresholdCurrent( "5v", newValue + " " + iCb5vChannelTresholdCurrentUnits.getValue());
        });

    // A unit change resends the spinner's current number with the new unit. It is skipped while
    // the row is disabled, so the reset done by setDisableRow does not override the zero threshold
    // already sent.
    iCb12vChannelTresholdPowerUnits.valueProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (!iSp12vChannelTresholdPower.isDisabled()) iStreamSource.cmdSetTrigOutThresholdPower( "12v", iSp12vChannelTresholdPower.getValue() + " " + newValue);
      }
    });
    
    iCb12vChannelTresholdCurrentUnits.valueProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (!iSp12vChannelTresholdCurrent.isDisabled()) iStreamSource.cmdSetTrigOutThresholdCurrent( "12v", iSp12vChannelTresholdCurrent.getValue() + " " + newValue);
      }
    });
    
    iCb5vChannelTresholdPowerUnits.valueProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (!iSp5vChannelTresholdPower.isDisabled()) iStreamSource.cmdSetTrigOutThresholdPower( "5v", iSp5vChannelTresholdPower.getValue() + " " + newValue);
      }
    });

    iCb5vChannelTresholdCurrentUnits.valueProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (!iSp5vChannelTresholdCurrent.isDisabled()) iStreamSource.cmdSetTrigOutThresholdCurrent( "5v", iSp5vChannelTresholdCurrent.getValue() + " " + newValue);
      }
    });
  }

  /**
   * Used both for a window that is not live and when reading the device fails; the whole group is
   * then locked.
   */
  private void setDisableAll( boolean disable) {
    
    iCbTriggerOutAction.setDisable( disable);
    
    iSp12vChannelTresholdPower.setDisable( disable);
    iCb12vChannelTresholdPowerUnits.setDisable( disable);
    iChk12vChannelTresholdPower.setDisable( disable);
    
    iSp12vChannelTresholdCurrent.setDisable( disable);
    iCb12vChannelTresholdCurrentUnits.setDisable( disable);
    iCk12vChannelTresholdCurrent.setDisable( disable);
    
    iSp5vChannelTresholdPower.setDisable( disable);
    iCb5vChannelTresholdPowerUnits.setDisable( disable);
    iChk5vChannelTresholdPower.setDisable( disable);
    
    iSp5vChannelTresholdCurrent.setDisable( disable);
    iCb5vChannelTresholdCurrentUnits.setDisable( disable);
    iChk5vChannelTresholdCurrent.setDisable( disable);
  }
  
  /**
   * Must run after initGUI so that setting values here goes through the listeners.
   */
  private void normalInit() {
    
    // When the read mode differs from the current choice, the listener sends it back to the
    // device.
    iCbTriggerOutAction.setValue( iInitialTriggerModeValue);
    
    // Stop if any threshold could not be read from the device
    for (int i=0; i<iInitialDeviceValues.length; i++) {
      // If any of the four thresholds is missing, none of the rows is set.
      if (iInitialDeviceValues[i]==null) return;
    }

    
    // In case value is 0
    iChk12vChannelTresholdPower.setSelected( iInitialDeviceValues[0].getValue() == 0);
    // A true value ticks the box, and that box's listener then disables the row, resets it and
    // sends the zero threshold.
    iCk12vChannelTresholdCurrent.setSelected( iInitialDeviceValues[1].getValue() == 0);
    iChk5vChannelTresholdPower.setSelected( iInitialDeviceValues[2].getValue() == 0);
    iChk5vChannelTresholdCurrent.setSelected( iInitialDeviceValues[3].getValue() == 0);

    // Now set values
    if (!iChk12vChannelTresholdPower.isSelected()) {
      int idx = 0;
      // The row is enabled here, so the spinner listener sends the value if a unit is already
      // chosen; the unit change on the next line then sends it again with the read unit. For
      // example a reading of 1500 uW sets 1500 and "uW".
      iSp12vChannelTresholdPower.getValueFactory().setValue( iInitialDeviceValues[idx].getValue());
      iCb12vChannelTresholdPowerUnits.setValue( iInitialDeviceValues[idx].getUnits());
    }
    if (!iCk12vChannelTresholdCurrent.isSelected()) {
      int idx = 1;
      iSp12vChannelTresholdCurrent.getValueFactory().setValue( iInitialDeviceValues[idx].getValue());
      iCb12vChannelTresholdCurrentUnits.setValue( iInitialDeviceValues[idx].getUnits());
    }
    if (!iChk5vChannelTresholdPower.isSelected()) {
      int idx = 2;
      iSp5vChannelTresholdPower.getValueFactory().setValue( iInitialDeviceValues[idx].getValue());
      iCb5vChannelTresholdPowerUnits.setValue( iInitialDeviceValues[idx].getUnits());
    }
    if (!iChk5vChannelTresholdCurrent.isSelected()) {
      int idx = 3;
      iSp5vChannelTresholdCurrent.getValueFactory().setValue( iInitialDeviceValues[idx].getValue());
      iCb5vChannelTresholdCurrentUnits.setValue( iInitialDeviceValues[idx].getUnits());
    }
  }
  
  /**
   * Disabling comes before the reset on purpose: the spinner and unit listeners skip disabled
   * rows, so the reset values are not sent to the device.
   */
  private void setDisableRow( Spinner<Integer> aSp, ChoiceBox<String> aCb, boolean disable, int resetValue, String resetUnits) {
    aSp.setDisable( disable);
    aCb.setDisable( disable);
    if (disable) {
      aSp.getValueFactory().setValue( resetValue);
      aCb.setValue( resetUnits);
    }
  }
  
  /**
   * @param aSpinner Spinner
   * @param aLimit Limit
   * @param aStep Step size (the spinner always steps by 100)
   * @param aOnChange OnChange event handler
   */
  private void initSpinner( Spinner<Integer> aSpinner,
          int aLimit,
          int aStep,
          ChangeListener<? super Integer> aOnChange) {
    // Values range from 1 to the given limit.
    SpinnerValueFactory<Integer> valueFactory =
        new SpinnerValueFactory.IntegerSpinnerValueFactory( 1, aLimit, 0);
    aSpinner.setValueFactory( valueFactory);
    ((SpinnerValueFactory.IntegerSpinnerValueFactory) aSpinner.getValueFactory()).amountToStepByProperty().set( 100);
    aSpinner.setEditable( true);
    // The formatter turns typed text into an Integer, and the two-way binding makes an edit commit
    // to the spinner's value so the change listener sees it.
    TextFormatter<Integer> formatter = new TextFormatter<>( valueFactory.getConverter(), valueFactory.getValue());
    aSpinner.getEditor().setTextFormatter( formatter);
    valueFactory.valueProperty().bindBidirectional( formatter.valueProperty());
    // Added after the binding, so it fires for both arrow steps and committed edits.
    valueFactory.valueProperty().addListener( aOnChange);
  }

  /**
   * Is Live Window?
   * 
   * @return boolean is live
   */
  private boolean isLive() {
    return iIsLiveProperty.get();
  }
}
