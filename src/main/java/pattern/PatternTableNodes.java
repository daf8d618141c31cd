/*
 * Holds the JavaFX controls of the pattern screen: the load, save, run and stop buttons, the
 * repeat and trigger settings, and one channel group each for the 12V and 5V tables. The two
 * groups are created with the object, but the controls inside them start out null.
 */
package pattern;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;

public class PatternTableNodes {

    //Pattern Control Nodes
    public Button btnSavePattern;
    public Button btnLoadPattern;
    public CheckBox chkshowRepeats;
    public ChoiceBox<String> cbRepeatMode;
    public Spinner<Integer> spRepeatCount;
    public ChoiceBox<String> cbTriggerMode;
    public ChoiceBox<String> cbTriggerType;
    public Button btnRunPattern;
    public Button btnStopNow;
    public Button btnStopAtCycleEnd;


    //12V Channel Pattern Table Nodes
    public PatternTableChannelNodes v12Nodes = new PatternTableChannelNodes();


    //5V Channel Pattern Table Nodes
    public PatternTableChannelNodes v5Nodes = new PatternTableChannelNodes();

}
