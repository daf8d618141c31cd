/*
 * A table cell holds a double value, acts as a CharSequence over its display text and sorts by
 * numeric value. Every text view is recomputed from the current value on each call. Plus or minus
 * Double.MAX_VALUE become named strings, NaN and infinities become a dashed placeholder, and other
 * values go through a DecimalFormat or a supplied units formatter.
 */
package quataLio;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

public class CellDataBase implements Comparable<CellDataBase>, CharSequence {

    /**
     * Stays true until setValue is first called.
     */
    public boolean notSet = true;

    protected final static String dashedNAString = "-----";

    private double value;

    private final NumberFormat formatterWithSeparator = new DecimalFormat(ScalableUnits.getFormatString(true, 3));
    private final NumberFormat formatter = new DecimalFormat(ScalableUnits.getFormatString(false, 3));

    private Map<String, CellDataBase> parentRow = null;
    private RegionCellData parentRegionCell = null;

    private String refTitleText = null;

    public CellDataBase() {
        super();
    }

    /**
     * Only the numeric value is copied; notSet, the parent links and the title text keep their
     * defaults.
     */
    public CellDataBase(CellDataBase source) {
        this();

        value = source.value;
    }

    /**
     * charAt, length and subSequence reformat the value on each call, so valid indices follow the
     * current formatted text and not a stored string.
     */
    public char charAt(int i) {
        return getFormattedValueString().charAt(i);
    }

    public int length() {
        return getFormattedValueString().length();
    }

    public CharSequence subSequence(int arg0, int arg1) {
        return getFormattedValueString().subSequence(arg0, arg1);
    }

    public void invalidateData() {
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        notSet=false;
    }

    public Object getValueString() {

        double current = getValue();

        if ( current == Double.MAX_VALUE )
            return "MAX_DOUBLE";

        if ( current == -Double.MAX_VALUE )
            return "-MAX_DOUBLE";

        if ( Double.isFinite( current ) )
            return formatter.format( current );
        else
            return dashedNAString;
    }

    public String getFormattedValueString() {

        double current = getValue();

        if ( current == Double.MAX_VALUE )
            return "MAX_DOUBLE";

        if ( current == -Double.MAX_VALUE )
            return "-MAX_DOUBLE";

        if ( Double.isFinite( current ) )
            return formatterWithSeparator.format( current );
        else
            return dashedNAString;
    }

    @Override
    public int compareTo( CellDataBase other ) {
        // Double.compare puts NaN above every number and -0.0 below 0.0.
        return Double.compare(getValue(), other.getValue());
    }

    protected Map<String, CellDataBase> getParentRow( ) {
        return parentRow;
    }

    protected void setParentRow( Map<String, CellDataBase> parentRow ) {
        this.parentRow = parentRow;
    }

    protected RegionCellData getParentRegionCell( ) {
        return parentRegionCell;
    }

    protected void setParentRegionCell( RegionCellData parentRegionCell ) {
        this.parentRegionCell = parentRegionCell;
    }

    protected String getRefTitleText( ) {
        return refTitleText;
    }

    protected void setRefTitleText( String refTitleText ) {
        this.refTitleText = refTitleText;
    }



    /**
     * A null record falls back to getFormattedValueString. Otherwise only the finite check
     * applies, so plus or minus MAX_VALUE reach the record's format instead of the named strings.
     */
    public String getValueString(UnitsFormatRecord unitsFormatRecord )
    {
        if ( unitsFormatRecord == null )
            return getFormattedValueString( );

        double current = getValue();

        if ( Double.isFinite( current ) )
            return unitsFormatRecord.format( current );
        else
            return dashedNAString;
    }



}
