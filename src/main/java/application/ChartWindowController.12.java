package application;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import Quarch.QChangeListener;

import quataLio.QuataLio;

import dataSource.DeviceChannelStringId;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.StreamSource;

import belbeVel.Quadrents;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import src.com.quarch.utils.TimeUnits;

public class ChartWindowController implements  TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>
{
    
	/**
	 *   Enum to track and manage the devices output state, from the view level
	 *  
	 *
	 */
	enum OutputState{
		outputOff,
		outputOn,
		outputDisabled ,
	};

    class HighlightControl 
    {
        public Point2D point;
        public Quadrents quadrent;

        public HighlightControl(Point2D point, Quadrents quadrent)
        {
            this.point = point; this.quadrent = quadrent;
        }
    }
    
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;
    
    
    private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false); 
       
    @FXML
    private ChoiceBox<String> cbRecordTriggerSelector;
    @FXML
    private ToolBar toolBarBottomControls;
    @FXML
    private Button btnSaveAs;
    @FXML
    private Button btnOutputOnOff;
    @FXML
    private Label lab5V;
    @FXML
    private Spinner<Integer> spOC5VVoltage;
    
	// The list of enabled/disabled channels...
    private SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<DeviceChannels>(new DeviceChannels()); // not null.
    private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
   
    ChartWindowGardaNix chartWindowGardaNix;

    Stage statsWindow;
    /**
     * This is volatile because the JavaFX thread sets it to null while another thread polls it in
     * shutdownStatsGridWindow.
     */
    private volatile QuataLio statsGridWindow;

    private StringProperty deviceStatusResponse = new SimpleStringProperty();
    private StringProperty deviceTestResponseProperty = new SimpleStringProperty();
  
    private static boolean wantComandLineSnapshot = false;
    
    /**
     *  Queues of data groups for the chart data reader threads.
     *  A shutdown group ends a reader thread.
     */
    private LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ= new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
    private Thread mainChartDataReadTask = null;
    private Thread timelineDataReadTask = null;
  
    /**
     *      While set, sample time changes are not sent to the device.
     */
    private volatile boolean pollDoStartStream = false;

    /**
     *  Whether the device may be polled and sent sample time changes.
     */
    private volatile boolean isPollEnabled = true;


    private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
    

   
    private InitialDataValues initialDataValues = new InitialDataValues();

    private IntegerProperty nominal12VVoltageProperty = new SimpleIntegerProperty(0);
    private IntegerProperty nominal5VVoltageProperty = new SimpleIntegerProperty(0);
    private IntegerProperty ip5VVoltage; //Current 5v voltage control.
    
    private StringProperty averagingDeviceValue = new SimpleStringProperty("");
    private StringProperty resamplingDeviceValue = new SimpleStringProperty("");
    
    
    private void userSetOuputMode() {
  	   
  	   
  		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
  		alert.setTitle("Output Mode Select");
  		alert.setHeaderText("Warning: Unable to identify voltage mode");
  		alert.setContentText("No output device connected, or the attached device does not support intelligent features. \r"
  				+ "\rPlease select desired output mode...\r"
  				+ "\rand press the ON button again to power up the device\r");

  		ButtonType buttonType5V = new ButtonType("5V");
  		ButtonType buttonType3V3 = new ButtonType("3V3");
  		ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
  		
  		alert.getButtonTypes().setAll(buttonType5V, buttonType3V3, buttonTypeCancel);
  		
  		String opVoltage = null;
  		
  		Optional<ButtonType> result = alert.showAndWait();
  		if (result.get() == buttonType5V){
  		    opVoltage="5V";
  		   
  		    // The nominal voltage is in millivolts, so 5V is 5000 and 3V3 is 3300.
  		    setNominal5VVoltage (5000);
  		   
  		   // The output is shown as off because the user has to press ON again to power up.
  		   outputStateChanged (OutputState.outputOff );

  		}else if (result.get() == buttonType3V3) {
  		    opVoltage="3V3";
  		    
  	        setNominal5VVoltage (3300);

  		   outputStateChanged (OutputState.outputOff );

  		}
  		
  		/*
  		 *  opVoltage is null if the user cancels the dialog.
  		 */
  		if(opVoltage != null)
  		{
  	           getStreamSource().cmdSetConfOutMode(opVoltage);
  	          lab5V.setText(opVoltage);

  		}

        String response = getStreamSource().cmdGetConfOutLimit("5v").trim();
 	    if (response.toLowerCase().endsWith("mv"))
 	    {
 	        //Might be an error right after connection to the device.
 	        String strVoltage = response.substring(0, response.length() - 2 );
 	        try {
 	            int mv = Integer.parseInt(strVoltage);
 	           initialDataValues.v5VoltageLimit.setValue(new Integer(mv));
 	        } catch (NumberFormatException e) {
 	        
 	        }
 	    }
 	    
 	    // The spinner maximum changes only after a limit has been parsed. Otherwise the previous
 	    // maximum stays.
 	    if(initialDataValues.v5VoltageLimit.isValid)
 	    {
 	        
 	       ((SpinnerValueFactory.IntegerSpinnerValueFactory)spOC5VVoltage.getValueFactory()).maxProperty().set(initialDataValues.v5VoltageLimit.value); 
 	   
 	    }
 	    
        response = getStreamSource().cmdGetSignalVoltage("5v").trim();
        if (response != null && response.toLowerCase().endsWith("mv"))
        {
            //Might be an error right after connection to the device.
            String strVoltage = response.substring(0, response.length() - 2 );
            try {
                int mv = Integer.parseInt(strVoltage);
                initialDataValues.v5Voltage.setValue(new Integer(mv));
            } catch (NumberFormatException e) {        
            }
        }
        
        if(initialDataValues.v5Voltage.isValid)
        {
            ip5VVoltage.set(initialDataValues.v5Voltage.value);
        }

   }
    
    /**
     * The index of the next step in pollDeviceStateMachine.
     */
    private int pollDeviceState = 0;
    private List<String> pollDeviceErrorList = new LinkedList<String>();
    /**
     * The number of poll calls still to skip after an error.
     */
    private int pollDeviceErrorDelay = 0;
    /**
     * This is a fair single permit that guards channelEnableListResponseCopy.
     */
    private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
    private LinkedList<String> channelEnableListResponseCopy = null;
    
    private void disableControl(Node node)
    {
        // Hiding one adjacent separator, the left one first, keeps two separators from ending up
        // side by side. Setting managed to false lets the toolbar reclaim the space.
        int index = toolBarBottomControls.getItems().indexOf(node);
        Node left = null, right = null;
        if(index > 0) left = toolBarBottomControls.getItems().get(index  - 1);
        if(index < toolBarBottomControls.getItems().size() -1) 
            right = toolBarBottomControls.getItems().get(index  + 1);
        if(left != null && left instanceof Separator)
        {
            left.setVisible(false);
            left.setManaged(false);        
        }
        else if(right != null && right instanceof Separator)
        {
            right.setVisible(false);
            right.setManaged(false);
        }
        node.setVisible(false);

        node.setManaged(false);
        node.setDisable(true);

    }
    /**
     * This expects the node to have a neighbour on both sides in the toolbar.
     */
    private void enableControl(Node node)
    {
        int index = toolBarBottomControls.getItems().indexOf(node);
        Node left = toolBarBottomControls.getItems().get(index  - 1);
        Node right = toolBarBottomControls.getItems().get(index  + 1);
        if(left instanceof Separator)
        {
            left.setVisible(true);
            left.setManaged(true);
        }
        else if(right instanceof Separator)
        {
            right.setVisible(true);
            right.setManaged(true);
        }
        node.setVisible(true);
        node.setManaged(true);
        node.setDisable(false);
    }
    

    private void pollDeviceStateMachine() {
        // Polls one device setting per call. After an error the
        // next 10 calls are skipped.
        if (pollDeviceErrorList.size() > 0) {
            pollDeviceErrorList.clear();
            pollDeviceErrorDelay = 10;
        }

        if (pollDeviceErrorDelay > 0) {
            pollDeviceErrorDelay--;
            return;
        }

        // States run 0 (averaging), 1 (record/trigger mode), 2 (run and test status), and the
        // default case returns to 0. So one full cycle takes four calls, and the fourth polls
        // nothing. A step that returns false keeps the state, so that step is retried once the
        // error delay ends.
        switch (pollDeviceState) {
        case 0:
            // This step always returns true, so the state moves on even when it logged an error.
            if (pollAverageSelectorIdx()) {
                ++pollDeviceState;
            }
            break;
        case 1:
            if (pollRecTrigModeSelectorIdx()) {
                ++pollDeviceState;
            }
            break;
        case 2:
            if (pollDeviceStatus()) {
                ++pollDeviceState;
            }
            break;
        default:
            pollDeviceState = 0;
            break;
        }

    }
    
    private boolean pollAverageSelectorIdx() {
            // The resample value is read only after the averaging reply passes its checks.
            if (getAverage() == true ) {
                getResample();
            }
            return true;
    }

        

    /**
     * Updates the properties deviceStatusResponse and deviceTestResponseProperty
     * with the device's run and test replies.
     * @return true if the device was read, false if an error occurred
     */
    private boolean pollDeviceStatus() {
        
        // Status is read before test. If status is null, test is not read in that call.
        String status = getStreamSource().cmdGetRunInt();
        if (status == null) {            
            pollDeviceErrorList.add("Error: Null Response");
            return false;
        }
        // This compares against the property's current value so that no update is queued while the
        // reply is unchanged.
        if (!status.equals(this.deviceStatusResponse.get())) {
            // property needs changing on the JavaFX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    deviceStatusResponse.set(status);
                }
            });
        }

        String test = getStreamSource().cmdGetTest();
        if (test == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return false;
        }
        if (!test.equals(this.deviceTestResponseProperty.get())) {
            // property needs changing on the JavaFX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    deviceTestResponseProperty.set(test);
                }
            });
        }

        return true;
    }
    
    /**
     * Gets the averaging value from the device.
     *   If successful, sets the global averagingDeviceValue
     *   to a string representation of the value that the
     *   device reports.
     * @return Returns true if successful and sets the averaging property to the value returned from the native device driver.
     */
    private boolean getAverage() { 
        //Device time resolution hardware <=>software         
        boolean retVal = false;

        String avgStr = getStreamSource().cmdGetAveraging();
        if (avgStr == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return retVal;
        }

        /* At this point we think we have a good response
         * from the device.
         */
        int pos = avgStr.indexOf(" ");
        // The token before the first space may be at most three characters long. A space at index
        // 0 gives an empty token, which must still match a PPMSampleTimes command field.
        if ((pos < 0) || (pos > 3)) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 
        
        String average = avgStr.substring(0, pos).toLowerCase();
        PPMSampleTimes st = PPMSampleTimes.getByCmdField(average);
        if (st == null) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 
        
        averagingDeviceValue.set(average);
        retVal = true;
        
        return retVal;
    }     
     
    
    
    
    /**
     * Gets the resample value from the device.
     *   If successful, sets the global resamplingDeviceValue
     *   to a string representation of the value that the
     *   device reports.
     * @return Returns true if successful and sets the resampling
     *    property to the value returned from the native device driver.
     */
    private boolean getResample() {    
        boolean retVal = false;

        String resampleStr = getStreamSource().cmdGetStreamResample();
        if (resampleStr == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return retVal;
        }

        /* At this point we think we have a response
         * from the device. It must contain an 's'.
         */
        int pos = resampleStr.indexOf("s");
        if ( pos < 0 ) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 

        boolean ok = true;

        if (ok) {
            resamplingDeviceValue.set(resampleStr);
            retVal = true;
        }
        else {
            pollDeviceErrorList.add("Error: Reply Format");
        }
        return retVal;
    }    
    
    /**
     * Checks the device's record/trigger mode against the record/trigger selector's items.
     * @return always true.
     */
    private boolean pollRecTrigModeSelectorIdx() {  
               
        // This step always returns true, so an unknown or missing mode still moves the state
        // machine on.
        String str = getStreamSource().cmdGetRecTriggerMode();
        
        if(str != null){
            // The reply must equal a selector item exactly, with case and spacing included. The
            // selector's selection is not changed here.
            int idx = cbRecordTriggerSelector.getItems().indexOf(str);
            if(idx > -1)
            {
                cbRecordTriggerSelector.getItems().get(idx);
            }else
            {
                pollDeviceErrorList.add("Error: Reply Format");
            }
        }else{
            pollDeviceErrorList.add("Error: Null Response");
        }
        return true;
    }
   
    /*
     * Return null until a valid poll has updated the persistent variable
     * channelEnableListResponseCopy to be non null.
     */
    private LinkedList<String> getchannelEnableListResponse()
    {
        LinkedList<String> retVal = null;
        try {
            // The semaphore guards only the reference swap. The list's entries are applied to the
            // channels after it is released.
            channelEnableListSemaphore.acquire();
            try {
                retVal = channelEnableListResponseCopy;
            } finally {
                channelEnableListSemaphore.release();
            }
        } catch (InterruptedException e1) {
        }

        // The first four entries map to channels 0 to 3. A list shorter than four changes no
        // channels but is still returned. When the wait is interrupted, null is returned.
        if(retVal != null && retVal.size() >= 4)
        {
            strToEnabled(retVal,0);
            strToEnabled(retVal,1);
            strToEnabled(retVal,2);
            strToEnabled(retVal,3);
        }

        return retVal;
    }
    
    /**
     * A value starting with "on" enables the channel and one starting with "off" disables it,
     * ignoring case. Anything else leaves the channel as it was.
     */
    private void strToEnabled(LinkedList<String> srcList, int idx)
    {
        if(srcList.get(idx)==null) return;
        if(srcList.get(idx).toLowerCase().startsWith("on"))
        {
            getDeviceChannelsRef().get(idx).setEnabled(true);
        }
        if(srcList.get(idx).toLowerCase().startsWith("off"))
        {
            getDeviceChannelsRef().get(idx).setEnabled(false);

        } 
    }

    
    public void shutdown()
    {  
       // Annotations are saved before the global is cleared. The canvases are shut down last,
       // after both reader threads have taken their shutdown group and ended.
       closeThreads();
        
        // Store and clear the global annotations.
        saveAnnotations();            
        Globals.annotations = null;     
        
        if(getStreamSource() != null){
        getStreamSource().shutdown();
        }

        if (statsWindow != null){
            mainfxChart2dOptions.statsController.close();   
            shutdownStatisticsWindowView();

             statsWindow = null;   
        }
      
        shutdownStatsGridWindow();  
        
       
        if(mainChartDataReadTask != null)
        {
            try {
                // Ask the reader thread to end and wait for it.
                mainChartDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                // join has no timeout, so this waits until the reader thread takes the shutdown
                // group from the queue.
                mainChartDataReadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }           
        }
        if(timelineDataReadTask != null)
        {
            try {
                // Ask the reader thread to end and wait for it.
                timelineDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                timelineDataReadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }           
        }
        clearAnnotations();
        
        if(timeline2dCanvas != null)
        {
            timeline2dCanvas.shutdown();
        }
        if(mainChart2dCanvas != null)
        {
            mainChart2dCanvas.shutdown();
        }      
      
    }
    

    volatile boolean clearStatsGridWindowDone = true;
    private ArrayList<DeviceChannelStringId> channelDisableList = null;
    private void clearStatsGridWindow()
    {
        if(getStatsGridWindow() != null)
        {
            clearStatsGridWindowDone  = false;
            Platform.runLater(new Runnable() {
                public void run() {
                    getStatsGridWindow().clear();
                    clearStatsGridWindowDone  = true;
                }
            });
            
            // The pre-decrement gives at most 19 sleeps of 10 ms, about 190 ms. If this is called
            // on the JavaFX thread, the queued clear cannot run until this returns, so the whole
            // wait is always spent.
            int timeout = 20;
            while ((clearStatsGridWindowDone == false) && (--timeout > 0))
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }              
            }
        }
    }
    
    
    private void shutdownStatsGridWindow()
    {
        if(getStatsGridWindow() != null)
        {
            Platform.runLater(new Runnable() {
                public void run() {
                    getStatsGridWindow().shutDown();
                    setStatsGridWindow(null);
                }
            });
            
            // This has the same bounded wait as clearStatsGridWindow. The loop ends early once the
            // JavaFX thread has set the window to null.
            int timeout = 20;
            while ((getStatsGridWindow() != null) && (--timeout > 0))
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }              
            }
        }
    }

    /**
     * The returned property is true while the Save As button is disabled.
     */
    @Override
    public ReadOnlyBooleanProperty canSave()
    {
        return btnSaveAs.disabledProperty();
    }

    /**
     * This shares the Save As button's disabled state.
     */
    @Override
    public ReadOnlyBooleanProperty canExportToCSV()
    {
        return btnSaveAs.disabledProperty();
    }

    @Override
    public ReadOnlyBooleanProperty isLiveConnection()
    {
        return isLiveConnection;
    }

    @Override
    public ReadOnlyBooleanProperty isStreamRunning()
    {
        return isStreamRunning;
    }

    @Override
    public void iStartStream()
    {
        startStream();
    }

    @Override
    public void iStopStream(boolean saveData)
    {
        stopStream();
    }

    StreamSource getStreamSource()
    {
        return chartWindowGardaNix.getStreamSource();
    }

    void setStreamSource(StreamSource streamSource)
    {
        chartWindowGardaNix.setStreamSource(streamSource);
    }

    QuataLio getStatsGridWindow()
    {
        return statsGridWindow;
    }

    void setStatsGridWindow(QuataLio sgw)
    {
        statsGridWindow = sgw;
    }

    private DeviceChannels getDeviceChannelsRef()
    {
        return obvDeviceChannelsRef.get();
    }

    public ArrayList<DeviceChannelStringId> getDisabledList()
    {
        // The list is kept in channelDisableList so it can be carried over when the channel set is
        // replaced.
        if(getDeviceChannelsRef() != null)
        {
            channelDisableList = getDeviceChannelsRef().getDisabledChannels();
        }
        return channelDisableList;
    }

    private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef)
    {
        // Carry the last known disabled channels over to the new channel set.
        if(deviceChannelsRef != null)
        {
            // channelDisableList is refreshed only by getDisabledList and is null until that has
            // been called.
            deviceChannelsRef.applyDisabledChannelList(channelDisableList);
        }
        obvDeviceChannelsRef.set(deviceChannelsRef);
    }
    
    
    class InitialDataValues{
        DeviceValue<String> enableTriggerMode;
        DeviceValue<String> outputMode; 
        DeviceValue<String> runPowerState; 
   
        DeviceValue<Integer> v12Voltage; 
        DeviceValue<Integer> v5Voltage;
        DeviceValue<Integer> v12VoltageLimit;
        DeviceValue<Integer> v5VoltageLimit;
        /**
         * Every value starts invalid and in error until setValue is called.
         */
        InitialDataValues ()
        {
            enableTriggerMode    = new DeviceValue<String>(new String[] {"MANUAL","EXTERNAL"}); 
            
            outputMode          = new DeviceValue<String>(new String[] {"DISABLED","5V","3V3"});  
            
            /*
             *  The device replies PLUGGED and PULLED are stored as ON and OFF.
             */
            runPowerState        = new DeviceValue<String>(new String[] {"ON","OFF","PLUGGED","PULLED"},new String[] {"PLUGGED","PULLED"});            

       
            v12Voltage          = new DeviceValue<Integer>();
            v5Voltage           = new DeviceValue<Integer>();
            v12VoltageLimit     = new DeviceValue<Integer>();
            v5VoltageLimit      = new DeviceValue<Integer>();

        }
    }

    class DeviceValue<T>{
        public T value;
        public boolean isError;
        public boolean isValid;
        private String[] validValues = null;
        private String[] mapValues = null;
        public DeviceValue(String[] validValues, String[] mapValues){
            isValid = false;
             isError = true;
             this.validValues = validValues;
            this.mapValues = mapValues;
        }
        public DeviceValue(String[] validValues){
            isValid = false;
             isError = true;
            this.validValues = validValues;
        }
        public DeviceValue(){
            isValid = false;
             isError = true;
        }
        /**
         * Any call marks the value valid and clears the error flag. Values are not checked against
         * validValues here.
         */
        public void setValue(T value2){
            int idx = 0;
            /*
             *  With a mapValues table the value is replaced by the
             *  validValues entry at the same index.
             */
            if(mapValues != null){
                for(String strValid: mapValues)
                {
                    if(strValid.equals(value2) == true)
                    {
                        break;
                    }
                    idx++;
                }
                // The reply is looked up in mapValues, and the validValues entry at the same index
                // replaces it. For runPowerState, "PULLED" is at index 1 and becomes
                // validValues[1], "OFF". The match is case-sensitive.
                value2 = (T)validValues[idx];
            }
           
            value = value2;
            
             isError = false;
             isValid = true;
        }
        /**
         * The comparison trims and ignores case. With no validValues table, every string is
         * accepted.
         */
        public boolean isStringValid(String value2){
         
        boolean retVal = false;
        if(validValues != null){
            value2 = value2.trim().toLowerCase();
            for(String strValid: validValues)
            {
                if(strValid.toLowerCase().equals(value2) == true)
                {
                    retVal = true;
                    break;
                }
            }       
        }else{
            retVal = true;
        }
        return retVal;
        }

        
    }
    
    
    /**
     * The argument is ignored. The flag is static, so it applies to every chart window.
     */
    public static String commandTakeSnapshot(boolean b)
    {
        ChartWindowController.wantComandLineSnapshot = true;
        return "OK";
    }
    
  
    // GUI data.
    private boolean isGuiInitialiseComplete()
    {

        return chartWindowGardaNix.isGuiInitialiseComplete();

    }

    private void setGuiInitialiseComplete(boolean guiInitialiseComplete) {
        if(guiInitialiseComplete)
            chartWindowGardaNix.setGuiInitialiseComplete();

        else
            chartWindowGardaNix.resetGuiInitialiseComplete();
    }


    private void onOutputOnOffClicked(ActionEvent e) {
        // The on/off direction is decided from the button's tooltip text, not from a stored state.
        if(btnOutputOnOff.getTooltip().getText().startsWith("Enable Outputs") || 
                btnOutputOnOff.getTooltip().getText().startsWith("Set Outputs On" ))
        {
            
            String response  = getStreamSource().cmdSetRunPower("UP").trim();
            // This reply means the output mode is unknown, so the user picks 5V or 3V3. Any reply
            // other than this or "OK" leaves the shown state unchanged.
            if(response != null && response.startsWith("FAIL: 0x60 -Outputs Disabled"))
            { //Warn and ask the user what mode to use.

                userSetOuputMode();
              
            }else if (response.equals("OK"))
            {
                    outputStateChanged(OutputState.outputOn);                  
            }        
        }else
        {
           // The reply to DOWN is not checked; the view switches to off regardless.
           getStreamSource().cmdSetRunPower("DOWN");
           outputStateChanged(OutputState.outputOff);
                  
        }
      
    }
    
    private void on5VVoltageSpinnerChanged(ObservableValue  value, Integer oldValue, Integer newValue) {
        getStreamSource().cmdSetSignalVoltage("5v", Integer.toString(newValue));

    }
    
    private void on12VVoltageSpinnerChanged(ObservableValue  value, Integer oldValue, Integer newValue) {
        getStreamSource().cmdSetSignalVoltage("12v", Integer.toString(newValue));

    }
    
    @Override
    public void changedSimple(SampleTimeData t) {
        // Sample time changes are never sent to the device while a stream runs.
        if(isStreamRunning().get() == true) return;
        
        // Send the new sample time to the device only while polling is enabled
        // and no stream start is pending.
        
        if ((pollDoStartStream || !isPollEnabled))
            return;
        else {
            syncDeviceSampleTime(t);
        }
            
    }
    
    private void syncDeviceSampleTime(SampleTimeData t)
    {
        // In hardware mode resampling is switched off and averaging alone sets the sample time.
        // Otherwise averaging takes the nearest hardware time, and resampling gets the software
        // time in microseconds plus the unit text.
        if(t.isHWMode() == true){
           
            getStreamSource().cmdSetStreamResample("off");
            
            getStreamSource().cmdSetAveraging(t.hwTime.getCmdField());
        }else {
            
            getStreamSource().cmdSetAveraging(t.getNearestHWTime().getCmdField());

            getStreamSource().cmdSetStreamResample(String.valueOf(t.getSWTimeUS())+TimeUnits.MICROSECONDS.getAltText());
        }
       
    }
    
    private int getNominal12VVoltage() {
        return nominal12VVoltageProperty.get();
    }
    private void setNominal12VVoltage(int nominal12vVoltage) {
        this.nominal12VVoltageProperty.set(nominal12vVoltage);
    }
    private int getNominal5VVoltage() {
        return nominal5VVoltageProperty.get();
    }
    private void setNominal5VVoltage(int nominal5vVoltage) {
        this.nominal5VVoltageProperty.set(nominal5vVoltage);
    }

    class chartUpdateHelper
    {
        boolean isFree = false;
        boolean isArchiveReady = false;
    }
}
