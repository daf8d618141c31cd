package belbeVel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This order fixes the element order in the XML. Colors and line style are written through their
 * string forms, and the property accessors are excluded.
 */
@XmlType(propOrder = {"alpha", "color1", "color2", "lineStyle", "width"})
//the class is configured as to how to write the xml file
public class ChLine {

    // Dash line pattern: [4, 3] is dashes with length of 4 and spaces with length of 3. [4, 3, 1, 3] is line using alternating sequence of dashes and spaces of
    // lengths 4 and 3, then dashes and spaces of lengths 1 and 3.
    private double[] dashes = null;
    private ObjectProperty<Color> normalColorProperty = new SimpleObjectProperty(Color.ALICEBLUE);
    private ObjectProperty<Color> highlightColorProperty = new SimpleObjectProperty(Color.ALICEBLUE);
    private double alpha = 1.0;
    private double width = 1.5;
    @XmlTransient
    public StringProperty aliasProperty = new SimpleStringProperty("");// user defined name for the channel

    public ChLine() {
        setNormalColor(Color.WHITE);
        setHighlightColor(getNormalColor());
        setAlpha(1.0);
    }

    public ChLine(Color normal, Color highlight) {
        setNormalColor(normal);
        setHighlightColor(highlight);
        setAlpha(1.0);
    }

    public ChLine(Color normal, Color highlight, double alpha) {
        setNormalColor(normal);
        setHighlightColor(highlight);
        setAlpha(alpha);
    }

    public Color getColor(boolean highlight) {
        return highlight ? getHighlightColor() : getNormalColor();
    }

    @XmlTransient
    public Color getNormalColor() {
        return normalColorProperty.get();
    }

    public void setNormalColor(Color normal) {
        this.normalColorProperty.set(normal);
    }

    // Despite its name, xsetHighlightColor sets the normal color.
    public Color xgetHighlightColor() {
        return getHighlightColor() == null ? getNormalColor() : getHighlightColor();
    }

    public void xsetHighlightColor(Color highlight) {
        setNormalColor(highlight);
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * How the line is dashed If the content is null then no dashes, i.e. a continuous line
     */
    @XmlTransient
    public double[] getDashes() {
        return dashes;
    }

    public void setDashes(double[] dashes) {
        this.dashes = dashes;
    }

    @XmlTransient
    public Color getHighlightColor() {
        // A null highlight falls back to the normal color, so getHighlightColor returns null only
        // when both are null.
        return highlightColorProperty.get() == null ? getNormalColor() : highlightColorProperty.get();
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColorProperty.set(highlightColor);
    }

    /*
     * Methods to translate a color to a string and back. This is a crude conversion of numbers separated by a space, done this way to assist in xml
     * serialisation.
     */
    public String getColor1() {
        return colorToString(getNormalColor());
    }

    public void setColor1(String colorStr) {
        setNormalColor(stringToColor(colorStr));
    }

    public String getColor2() {
        return colorToString(getHighlightColor());
    }

    public void setColor2(String colorStr) {
        setHighlightColor(stringToColor(colorStr));
    }

    /**
     * Method for using a string to set the dashes, where a list of numeric values are extracted for the string, separated by a space.
     *
     * @param s
     */
    public void setLineStyle(String s) {

        // A null or empty string means a continuous line. Tokens are split on single spaces, so a
        // double space yields an empty token and the parse fails.
        if (s == null || s.isEmpty()) {
            dashes = null;
        } else {
            try {
                String[] tokens = s.split(" ");
                double d[] = new double[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    d[i] = Double.valueOf(tokens[i]);
                }
                dashes = d;
            } catch (NumberFormatException nfe) {};
        }

    }

    /**
     * Method to get the line style defined in terms of a list of numbers separated by a space. This is done so that the lineStyle can be used in xml
     * serialisation.
     */
    public String getLineStyle() {
        String s = "";
        if (dashes != null) {
            for (double d : dashes) {
                if (!s.isEmpty()) {
                    s += " ";
                }
                s += Double.toString(d);
            }
            return s;
        }
        return s;
    }

    public void copyTo(ChLine chl) {
        chl.alpha = alpha;
        // The dashes array is shared, not copied, so later changes to its elements show up in both
        // lines.
        chl.dashes = dashes;
        chl.setHighlightColor(getHighlightColor());
        chl.setNormalColor(getNormalColor());
        chl.width = width;
        chl.setAlias(getAlias());
    }

    public String colorToString(Color c) {
        // Writes the four components in [0,1], separated by spaces. Opaque red becomes "1.0 0.0
        // 0.0 1.0".
        return Double.toString(c.getRed()) + " " + Double.toString(c.getGreen()) + " " + Double.toString(c.getBlue()) + " " + Double.toString(c.getOpacity());
    }

    public Color stringToColor(String s) {
        try {

            String[] tokens = s.split(" ");
            double red = Double.parseDouble(tokens[0]);
            double green = Double.parseDouble(tokens[1]);
            double blue = Double.parseDouble(tokens[2]);
            double opacity = Double.parseDouble(tokens[3]);
            // The Color constructor throws on components outside [0,1], and too few tokens throw
            // an index error. Neither is caught here; only number format errors fall back to
            // ALICEBLUE.
            return new Color(red, green, blue, opacity);

        } catch (NumberFormatException nfe) {};// parse error so return the default color
        return Color.ALICEBLUE;

    }

    /**
     * The end user alias
     */
    @XmlTransient
    public String getAlias() {
        return aliasProperty.get();
    }

    public void setAlias(String alias) {
        aliasProperty.set(alias);
    }

    @XmlTransient
    public ObjectProperty<Color> getNormalColorProperty() {
        return normalColorProperty;
    }

    public void setNormalColorProperty(ObjectProperty<Color> normalColorProperty) {
        this.normalColorProperty = normalColorProperty;
    }

    @XmlTransient
    public ObjectProperty<Color> getHighlightColorProperty() {
        return highlightColorProperty;
    }

    public void setHighlightColorProperty(ObjectProperty<Color> highlightColorProperty) {
        this.highlightColorProperty = highlightColorProperty;
    }

}
