package BrireBex;

import belbeVel.ChFont;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Legend entry made of a colour swatch and text for one channel, with an enabled flag.
 */
public class SeriesKey
{
	// Gui properties
	private AnchorPane	apContainer = new AnchorPane();
	private FlowPane	fpKey = new FlowPane();
	private Rectangle	keyColour = new Rectangle();
	private Text		txtKeyText = new Text();

	private StringProperty	mChannelName = new SimpleStringProperty();
	private StringProperty	mChannelUnit = new SimpleStringProperty();
	private ObjectProperty<Color>	mKeyColour = new SimpleObjectProperty<Color>();
	private BooleanProperty enabledProperty = new SimpleBooleanProperty();

	public SeriesKey()
	{
		fpKey.getChildren().addAll(keyColour, txtKeyText);
		apContainer.getChildren().add(fpKey);
		keyColour.fillProperty().bind(mKeyColour);
	}

	public void setChannelName(String name)
	{
		this.mChannelName.set( name );
		
		// force the width update so the key wraps to its content
		fpKey.setPrefWrapLength( keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2);
	}

	public void setUnit(String unit)
	{
		this.mChannelUnit.set(unit);
		
		// force the width update so the key wraps to its content
		fpKey.setPrefWrapLength( keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2);
		
	}


	/*
	 * Set the font and weight of the text in this series key
	 */
	public void setFont(ChFont newFont, FontWeight fontWeight, FontPosture fontPosture)
	{
		// set the font style for the label text
		txtKeyText.setFont(Font.font(newFont.fontFamily, fontWeight, fontPosture, newFont.size));
	}
	
	public void setKeyColour(ObjectProperty<Color> opColor)
	{
		// A bound property throws when set, so any old binding must be removed before the colour
		// is copied in.
		if(mKeyColour.isBound())
            {
            mKeyColour.unbind();
            }
            mKeyColour.set(opColor.get());
            // Binding after the copy means the swatch follows later changes to the source colour.
            mKeyColour.bind(opColor);
	}
	
	public void setEnabled(Boolean keyEnabled)
	{
		this.getEnabledProperty().set( keyEnabled );
	}
	
	public Boolean getEnabled()
	{
		return this.getEnabledProperty().getValue();
	}
	
	public String getChannelName()
	{
		return this.mChannelName.get();
	}


	/*
	 * return the node containing the key controller
	 */
	public Node getNode()
	{
		return apContainer;
	}
	
	/**
	 * Toggle the enabled state of this channel
	 */
	public void toggleEnabled()
	{
	// Flips the state through setEnabled, so listeners on the enabled property fire.
	setEnabled(!getEnabled());
	}
	
	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}

}
