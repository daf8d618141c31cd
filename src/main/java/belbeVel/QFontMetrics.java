package belbeVel;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A class to compute details of fonts FX currently cannot do this so we have to use a text object to compute the details
 *
 */
public class QFontMetrics {

    /**
     * Caches one Text node per font and grows without bound. The static map is not synchronised,
     * so these methods should run from one thread.
     */
    private static Map<Font, Text> fontTextMap = new HashMap<>();

    public static double computeStringWidth(Font font, String str) {
        Text text = getTextInstanceForFont(font);
        text.setText(str);
        return text.getLayoutBounds().getWidth();
    }

    /**
     * Returns the height of whatever text was last set on the cached node, and 0 width for a new,
     * empty one.
     */
    public static double getLineHeight(Font font) {
        Text text = getTextInstanceForFont(font);
        return text.getLayoutBounds().getHeight();
    }

    private static Text getTextInstanceForFont(Font font) {
        Text text = fontTextMap.get(font);
        if (text == null) {
            text = new Text();
            text.setFont(font);
            fontTextMap.put(font, text);
        }
        return text;
    }

}
