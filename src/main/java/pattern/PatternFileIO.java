/*
 * Loads and saves voltage patterns through a file chooser filtered to .pat files in the configured
 * directory, moving data between files and the controls in a PatternTableNodes. Loading clears
 * both channel tables, then reads the file line by line with a small state machine. Headers
 * starting with '@' pick the state, '@END' goes back to looking for a header, and lines starting
 * with '#' are skipped. Lines in the 12v and 5v sections become PatternEntry rows through its
 * comma-separated constructor, and the REPEAT section sets the repeat spinner and mode. Saving
 * writes the SETUP, REPEAT, 12v and 5v sections in that order, with CRLF line endings.
 */
package pattern;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javafx.stage.FileChooser;

import properties.AppProperties;

public class PatternFileIO {

    /**
     * Set by the constructor; every load and save reads or writes the tables and controls through
     * it.
     */
    PatternTableNodes patternNodes = null;
    public String patternFileDirectory;
    public String patternExt = "pat";
    private enum LoadState {SECTIONSTART, SETUP, REPEAT, PATTERN12, PATTERN5};
    /**
     * One chooser serves both load and save, so its title is reset before each dialog.
     */
    private FileChooser fileChooser = new FileChooser();

    public PatternFileIO(PatternTableNodes nodes){
        patternNodes = nodes;
        patternFileDirectory = AppProperties.getInstance().getFileDirectory();
        fileChooser.setInitialDirectory(new File(patternFileDirectory));
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pattern", "*." + patternExt));
    }

    public boolean loadFromFile(){
        boolean retVal = false;

        fileChooser.setTitle("Load Pattern File");
        // A null owner gives an unowned dialog; cancelling returns null, which leaves the tables
        // untouched and makes the method return false.
        File file = fileChooser.showOpenDialog(null);

        if (null != file){
            try (
                    BufferedReader reader = new BufferedReader(new FileReader(file));
            ) {
                String line;
                int patternIdx = 0;
                LoadState loadState = LoadState.SECTIONSTART;

                //clear existing entries
                patternNodes.v12Nodes.tableView.getItems().clear();
                patternNodes.v5Nodes.tableView.getItems().clear();

                while ((line = reader.readLine()) != null) {
                    //ignore lines that start with #
                    if (line.trim().startsWith("#"))
                        continue;

                    //@End
                    if (line.toLowerCase().startsWith("@end")){
                        loadState = LoadState.SECTIONSTART;
                        continue;
                    }

                    switch (loadState){
                        //looking for the start of a section
                        case SECTIONSTART:
                            // Headers match by prefix ignoring case, so "@12V" and "@12volts" both
                            // open the 12V section; other lines outside a section are ignored.
                            if (line.toLowerCase().startsWith("@SETUP".toLowerCase())){
                                loadState = LoadState.SETUP;
                            } else if (line.toLowerCase().startsWith("@REPEAT".toLowerCase())){
                                loadState = LoadState.REPEAT;
                            } else if (line.toLowerCase().startsWith("@12v".toLowerCase())){
                                loadState = LoadState.PATTERN12;
                                // Numbering restarts at 0 for each channel section, so each table
                                // is numbered 0..n-1 in file order.
                                patternIdx = 0; //start index for 12V pattern
                            } else if (line.toLowerCase().startsWith("@5v".toLowerCase())) {
                                loadState = LoadState.PATTERN5;
                                patternIdx = 0; //start index for 5V pattern
                            }
                            break;

                        case SETUP:
                            // Only lines that split into exactly two parts are used; "key=" splits
                            // into one part and "a=b=c" into three.
                            String[] strs = line.split("=");
                            if (strs.length == 2){
                                if (strs[0].toLowerCase().equals("12Vinit".toLowerCase())){
                                }
                                if (strs[0].toLowerCase().equals("5Vinit".toLowerCase())){
                                }
                            }
                            break;

                        case REPEAT:
                            strs = line.split("=");
                            if (strs.length == 2){
                                // The key is compared untrimmed, so a space before '=' prevents a
                                // match; only the value is trimmed.
                                if (strs[0].toLowerCase().equals("RepeatCount".toLowerCase())){
                                    // A non-numeric count throws NumberFormatException, which the
                                    // IOException handler does not catch, so it propagates out of
                                    // loadFromFile.
                                    int strI = Integer.parseInt(strs[1].trim());
                                    Integer newI = new Integer(strI);
                                    patternNodes.spRepeatCount.getValueFactory().setValue(newI);
                                }
                                if (strs[0].toLowerCase().equals("RepeatMode".toLowerCase())){
                                    patternNodes.cbRepeatMode.setValue(strs[1].trim());
                                }
                            }
                            break;

                        case PATTERN12: {
                            // Splits on a comma or a single whitespace character and needs exactly
                            // three tokens, so doubled separators between values produce an extra
                            // empty token and the line is skipped.
                            strs = line.split(",|\\s");
                            if (strs.length == 3){
                                // Rebuilds the constructor's format, appending "mv" because the
                                // constructor strips two characters from the voltage: "100ms 3300
                                // TRUE" becomes "0,100ms,3300mv,TRUE", i.e. 100 ms at 3300 with
                                // interpolation.
                                PatternEntry pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim() + "," + strs[1].trim() + "mv," + strs[2].trim());
                                patternNodes.v12Nodes.tableView.getItems().add(pe);
                            }
                            break;
                        }

                        case PATTERN5: {
                            strs = line.split(",|\\s");
                            if (strs.length == 3){
                                // Same conversion as in the 12V case, but the rows go to the 5V
                                // table.
                                PatternEntry pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim() + "," + strs[1].trim() + "mv," + strs[2].trim());
                                patternNodes.v5Nodes.tableView.getItems().add(pe);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                reader.close();
                // Reached only when the whole file was read without an IOException.
                retVal = true;
            } catch (IOException ex){
                retVal = false;
                ex.printStackTrace();
            }
        }

        return retVal;
    }

    public boolean saveToFile(){
        File file = null;

        fileChooser.setTitle("Save Pattern");
        file = fileChooser.showSaveDialog(null);

        if (null != file){
            try {
                FileWriter fw = new FileWriter(file);
                BufferedWriter bw = new BufferedWriter(fw);
                // The first line identifies the file format; loading skips it because it starts
                // with '#'.
                bw.write("#!qps.PowerPattern.2\r\n");
                bw.write("\r\n");

                //App Setup Section
                bw.write("@SETUP\r\n");
                bw.write("12Vinit=" + "?" + "\r\n");
                bw.write("5Vinit=" + "?" + "\r\n");
                bw.write("@END\r\n");
                bw.write("\r\n");

                //Repeat section
                //@REPEAT
                //RepeatCount=1
                //@END
                bw.write("@REPEAT\r\n");
                bw.write("RepeatCount=" + Integer.toString((int)patternNodes.spRepeatCount.getValue()) + "\r\n");
                bw.write("RepeatMode=" + patternNodes.cbRepeatMode.getValue() + "\r\n");
                bw.write("@END\r\n");
                bw.write("\r\n");

                //12V section
                //@12v
                //<entry 1 \r\n
                //<entry n \r\n
                //@END
                bw.write("@12v\r\n");
                // Rows are written in table order and without their index, which loading reassigns
                // from line position.
                for (PatternEntry pe : patternNodes.v12Nodes.tableView.getItems()){
                    String peStr = pe.asFileString();
                    bw.write(peStr + "\r\n");
                }
                bw.write("@END\r\n");
                bw.write("\r\n");

                //5V section
                //@5v
                //<entry 1> \r\n
                //<entry n> \r\n
                //@END
                bw.write("@5v\r\n");
                for (PatternEntry pe : patternNodes.v5Nodes.tableView.getItems()){
                    String peStr = pe.asFileString();
                    bw.write(peStr + "\r\n");
                }
                bw.write("@END\r\n");
                bw.write("\r\n");

                bw.flush();
                bw.close();
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
        return false;
    }
}
