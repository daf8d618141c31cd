/*
 * Groups the buttons, table view, column set and identifying string for one voltage channel's
 * pattern table.
 */
package pattern;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

public class PatternTableChannelNodes {
    public String channelID;
    public Button btnAdd;
    public Button btnDelete;
    public Button btnClear;
    public TableView<PatternEntry> tableView;
    public PatternTableColumns tableColumns;
}
