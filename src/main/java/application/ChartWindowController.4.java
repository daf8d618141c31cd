package application;

import Quarch.QChangeListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Controller class for ChartWindow GUI window.
 */
public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData> {
    /**
     * Starts false and stays false until a live connection is made.
     */
    private BooleanProperty isLiveConnection =  new SimpleBooleanProperty(false);

    //*******************************************************
    // Outputs
    @FXML private Button btnNominalOutputs;
    @FXML private Button btnZeroOutputs;
    @FXML private ChoiceBox<String> cbRecordTriggerSelector;
    @FXML private ChoiceBox<String> cbRecordTriggerType;
    @FXML private CheckBox cbRecord12VVoltage;
    @FXML private CheckBox cbRecord5VVoltage;
    @FXML private CheckBox cbRecord12VCurrent;
    @FXML private CheckBox cbRecord5VCurrent;
    @FXML private CheckBox cbRecord12VPower;
    @FXML private CheckBox cbRecord5VPower;
    @FXML private CheckBox cbRecordTotalPower;
    @FXML private ChoiceBox<String> cbTriggerOutAction;

    @FXML private Spinner<Integer> sp12VChannelThresholdPower;
    @FXML private ChoiceBox<String> cb12VChannelThresholdPowerUnits;
    @FXML private CheckBox chk12VChannelThresholdPower;

    @FXML private Spinner<Integer> sp12VChannelThresholdCurrent;
    @FXML private ChoiceBox<String> cb12VChannelThresholdCurrentUnits;
    @FXML private CheckBox chk12VChannelThresholdCurrent;

    @FXML private Spinner<Integer> sp5VChannelThresholdPower;
    @FXML private ChoiceBox<String> cb5VChannelThresholdPowerUnits;
    @FXML private CheckBox chk5VChannelThresholdPower;

    @FXML private Spinner<Integer> sp5VChannelThresholdCurrent;
    @FXML private ChoiceBox<String> cb5VChannelThresholdCurrentUnits;
    @FXML private CheckBox chk5VChannelThresholdCurrent;

    @FXML private Spinner<Integer> sp12VVoltageLimit;
    @FXML private Spinner<Integer> sp5VVoltageLimit;
    @FXML private CheckBox chk12VOutputPullDownEnable;
    @FXML private CheckBox chk5VOutputPullDownEnable;


    @FXML private HBox hbFaults;
    @FXML private Label lbDeviceFaults;
    @FXML private Button btnResetFaults;

    private PPMChannelRecordControls pPMChannelRecordControls;
    private DeviceStatusGUI deviceStatusGUI;
    private StringProperty deviceStatusResponse = new SimpleStringProperty();
    private StringProperty deviceTestResponseProperty = new SimpleStringProperty();
    private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

    /**
     * Both nominal voltages start at 0 and are passed to PPMOutputControls.
     */
    private IntegerProperty  nominal12VVoltageProperty = new SimpleIntegerProperty(0);
    private IntegerProperty  nominal5VVoltageProperty = new SimpleIntegerProperty(0);

    /**************************************************************************
     * Initialise tab GUI handlers
     **************************************************************************/
    /**
     * Initialises tab GUI handlers
     */
    private void initTabGUI(){
        // The status GUI shares the same live connection and streaming flags, and the same
        // response properties, as the controls created below.
        deviceStatusGUI = new DeviceStatusGUI(getStreamSource(), isLiveConnection(), isStreamRunning(),  deviceStatusResponse, deviceTestResponseProperty,  hbFaults, lbDeviceFaults, btnResetFaults);

        deviceStatusGUI.getResetPressedProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // After a fault reset the run power state is read back from the device, and the
                // outputs are updated from that response.
                String response = getStreamSource().cmdGetRunPower();
                outputStateChanged(response);
            }
        });
        deviceStatusGUI.getFixtureChangeProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            }
        });

        // These control objects are not kept in fields. Only pPMChannelRecordControls stays
        // reachable from this controller after setup.
        new PPMOutputControls(getStreamSource(),
                isLiveConnection(),
                btnNominalOutputs,
                btnZeroOutputs,
                nominal5VVoltageProperty,
                nominal12VVoltageProperty);
        new PPMRecordControls(getStreamSource(), isLiveConnection(), isStreamRunning(), cbRecordTriggerSelector,  cbRecordTriggerType );

        // Total power is ticked before the controls object below is built, so that object is
        // handed the box already selected.
        cbRecordTotalPower.setSelected(true);
        pPMChannelRecordControls = new PPMChannelRecordControls(getStreamSource(),
                isLiveConnection(),
                isStreamRunning(),
                cbRecord12VVoltage, cbRecord5VVoltage,
                cbRecord12VCurrent, cbRecord5VCurrent,
                cbRecord12VPower, cbRecord5VPower,
                cbRecordTotalPower );

        new PPMExternalTriggerOut(getStreamSource(), isLiveConnection(),
                cbTriggerOutAction,
                sp12VChannelThresholdPower, cb12VChannelThresholdPowerUnits, chk12VChannelThresholdPower,
                sp12VChannelThresholdCurrent, cb12VChannelThresholdCurrentUnits, chk12VChannelThresholdCurrent,
                sp5VChannelThresholdPower, cb5VChannelThresholdPowerUnits, chk5VChannelThresholdPower,
                sp5VChannelThresholdCurrent, cb5VChannelThresholdCurrentUnits, chk5VChannelThresholdCurrent
                );

        new PPMOutputLimits(getStreamSource(), isLiveConnection(), sp12VVoltageLimit, sp5VVoltageLimit);

        new PPMOutputConfiguration(getStreamSource(), isLiveConnection(), chk12VOutputPullDownEnable, chk5VOutputPullDownEnable);

    }


    /**************************************************************************
     * Initialise tab listeners
     **************************************************************************/
    /**
     * Initialises tab listeners
     *
     * @param tabToggleGroup togglegroup to groups collapsible tabs together
     * @param tabDivider divider to control collapsing in and out
     * @param tabPane tabpane for storing tabs
     * @param expandPos how far to expand when active
     * @param collapsePos how far to collapse when deactive
     * @param tab the tab
     */
    private void initTab(ToggleGroup tabToggleGroup, SplitPane tabDivider, TabPane tabPane, double expandPos, double collapsePos, Tab tab){
        //Add event handler for collapsing tabs
        ToggleButton btn = new ToggleButton();
        btn.setStyle("-fx-focus-color: transparent;");
        btn.setStyle("-fx-background-color : -fx-quarch-color-002;");
        btn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                //If the btn for this tab has been selected, set the divider to expandPos
                if (btn.isSelected()){
                    // Divider positions are fractions of the split pane's size, so expandPos and
                    // collapsePos are expected to fall between 0 and 1.
                    tabDivider.setDividerPositions(new double[] {expandPos});
                    // Expanding also switches to this tab, so the opened area shows the content of
                    // the button that was pressed.
                    tabPane.getSelectionModel().select(tab);
                }
                //Otherwise set the divider to collapsePos
                else {
                    tabDivider.setDividerPositions(new double[] {collapsePos});
                }
            }
        });
        //Calculate width of text
        Text text = new Text(tab.getText());
        // This Text node is never placed in a scene, so the width comes from its default font
        // rather than the stylesheet applied to the label.
        Bounds bounds = text.getBoundsInLocal();
        double textWidth = bounds.getWidth();

        //Create label to contain text
        Label label = new Label(tab.getText());
        label.setStyle("-fx-background-color : -fx-quarch-color-002;");
        label.setStyle("-fx-text-fill: -fx-quarch-color-001;");
        // Min, max and preferred width are pinned to the same value so the layout can neither
        // stretch nor squeeze the label.
        label.setMaxWidth(textWidth);
        label.setMinWidth(textWidth);
        label.setPrefWidth(textWidth);

        //Add label to btn graphic
        btn.setGraphic(new Group(label));
        // The button is pinned to the same width as its label, so every tab button is only as wide
        // as its own text.
        btn.setMaxWidth(textWidth);
        btn.setMinWidth(textWidth);
        btn.setPrefWidth(textWidth);

        //Add btn to toggle group
        tabToggleGroup.getToggles().add(btn);

        //Set style of tab
        tab.setStyle("-fx-background-color : -fx-quarch-color-002;");
        // The button becomes the tab's graphic, and clearing the text keeps the title from
        // appearing twice.
        tab.setGraphic(btn);
        tab.setText("");
    }


    //**************************************************************************
    //                      Initialisation and state                           *
    //**************************************************************************
    private void initHandlers() {
        initKeyHandlers();
        initMainChartHandlers();
        initTimelineHandlers();
    }
}
