package BrireBex;

import Channels.ChannelInfoRecord;

import belbeVel.ChLine;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;

/**
 * Tree row for either a channel group or a single channel. Only channel rows get a colour picker
 * next to their check box.
 */
public class ChartChannelDetails extends CheckBoxTreeItem<String> {

	HBox hb;
	ColorPicker cp;
	ChLine chLine;
	
	public ChartChannelDetails(String str)
	{
	super(str);
	}

	/**
	 * Only this constructor creates the colour picker, so setColors must only be called on items
	 * built from a channel record.
	 */
	public ChartChannelDetails(ChannelInfoRecord cir)
	{
	super(cir.name);
	
	// Create a container to hold the graphic items for this line
	hb = new HBox();
	cp = new ColorPicker();
	
	// Make the color picker small
	cp.setPrefWidth(20);
	cp.setMaxWidth(20);
	hb.getChildren().add(cp);
	
	setGraphic(hb);

	}
	
	/**
	 * Keeps the picker and the line definition in step. A colour picked by the user becomes both
	 * the normal and the highlight colour of the line.
	 */
	public void setColors(ChLine lineDef)
	{
	chLine = lineDef;
	
	// Update the colour picker 
	cp.setValue(chLine.getNormalColor());
	
	cp.setOnAction(new EventHandler<ActionEvent>() {
		
		@Override public void handle(ActionEvent event) {
			chLine.setNormalColor(cp.getValue());
			chLine.setHighlightColor(cp.getValue());
			}
		});
		
	}
	
	
}
