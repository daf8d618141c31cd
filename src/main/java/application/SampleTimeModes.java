/*
 * Lists the three sample-time modes, each with a short text that toString returns. getByText
 * matches that text with case counted and returns null when nothing matches.
 */
package application;

enum SampleTimeModes
{

    HW("HW"),
    SW("SW"),
    Advanced("Adv");

    private String text;


    SampleTimeModes(String text)
    {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static SampleTimeModes getByText(String text) {

        for (SampleTimeModes mode : SampleTimeModes.values()) {
            if (mode.getText().equals(text)) return mode;
        }

        return null;
    }

    public String toString() { return this.text; }
}
