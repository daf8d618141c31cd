package BrireBex;

import belbeVel.ChFont;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Chart legend section: a title plus one SeriesKey per channel, laid out in a FlowPane. The
 * counter goes up whenever any key's enabled state changes.
 */
public class GroupKeys
{

      // ref for access to series key objects
      public List<SeriesKey>	mKeys = new ArrayList<SeriesKey>();

      // reference to the required font
      private ChFont		mFont;

      // The weight and posture of the font used for the labels.
      private FontWeight	weight;			// Bold or not
      private FontPosture posture;			// Italic or not

      // Parent container for this group of keys
      private FlowPane mController = new FlowPane();

      /*
       * Reference to the label containing the group title
       */
      private Text txtGroupTitle = new Text();
      
      /*
       * a property to track this object has changed
       */
      public IntegerProperty groupStateChangedProperty = new SimpleIntegerProperty();


      /**
       * Keys take the group's current weight and posture before they are shown. Each key is added
       * at the end of the pane, so the legend order follows the order of the calls.
       */
      public void addSeries(SeriesKey newKey)
      {
            // apply the current font, weight and posture to this series
            newKey.setFont(mFont, weight, posture);

            // track this series key
            mKeys.add(newKey);

            // add this series key controller to the keys group
            mController.getChildren().add(mController.getChildren().size(), newKey.getNode());
            
            // track the state property for future use
            newKey.getEnabledProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable,
						Boolean oldValue, Boolean newValue) {
					// The counter only ever goes up. Listeners treat any change as a signal to
					// refresh the chart.
					groupStateChangedProperty.set(groupStateChangedProperty.get()+1);
				}
				});
      }
      
      
      /**
       * Takes the key out of both the list and the layout pane.
       */
      public void removeSeries(SeriesKey keyToRemove)
      {
            // stop tracking this series key
            mKeys.remove(keyToRemove);

            // remove this series key controller from the keys group
            mController.getChildren().remove(keyToRemove.getNode());
      }
      

      public void setText(String text)
      {
            // set the text for this group
            txtGroupTitle.setText(text);
      }
      

      public void setFont(ChFont newFont, FontWeight weight, FontPosture posture)
      {
            // Stored so that keys added later get the same font, weight and posture.
            this.mFont = newFont;
            this.weight = weight;
            this.posture = posture;

            // Apply the new font to this group header and all the keys within the group
            txtGroupTitle.setFont(Font.font(newFont.fontFamily, weight, posture, newFont.size));

            for (SeriesKey key : mKeys)
            {
                  key.setFont(newFont, weight, posture);
            }

      }
      

      /*
       * Returns the series key associated with a specified channel name, or null if none matches
       */
      public SeriesKey getSeriesKey(String keyName)
      {
            // a null reference by default
            SeriesKey key = null;

            // get the key that matches the name specified
            Iterator<SeriesKey> keyIterator = mKeys.iterator();
            // Returns the first key whose name matches, ignoring case. key is reset to null on
            // every miss, so when no key matches the result is null, not the last key checked.
            while (keyIterator.hasNext())
            {
                  key = keyIterator.next();
                  if (key.getChannelName().equalsIgnoreCase(keyName))
                  {
                        // found the required key - use it
                        break;
                  }
                  key = null;
            }

            return key;
      }
      

      /*
       * return the name of the group
       */
      public String getGroupName()
      {
            return txtGroupTitle.getText();
      }

      /*
       * return the node containing the key controller
       */
      public Node getNode()
      {
            return mController;
      }

}
