/*
 * Parses a unit string into an SI prefix and a base unit, then rescales it in steps of 1000 along
 * a fixed prefix table from pico to giga. setBaseUnits records where the starting prefix sits in
 * that table. Each later lookup counts steps from that index: unit strings for a value or a step
 * count, and the list of UnitsFormatRecord entries. A separate cycling index over a
 * caller-supplied unit list lets callers step through scales with wrap-around. Units of
 * "(Digital)" or "D" mark the value as digital.
 */
package src.com.quarch.utils;

import java.util.ArrayList;

public class ScalableUnits {

    public boolean isTypeDigital = false;
	public static final String typeDigitalSpecifierString = "(Digital)";
	public static final String typeDigitalString = "D";
	
    /**
     * Index 4, the empty string, is the unprefixed unit, and neighbouring entries differ by a
     * factor of 1000.
     */
    static final String unitModifiers[] = {
    		"p",
    		"n",
    		"u",
    		"m",
    		"",
    		"k",
    		"M",
    		"G"
    };

    private String units            = "";
    private String shortUnits       = "";
    /**
     * Position of initialUnitsModifier in unitModifiers; every prefix offset is added to it.
     */
    private int    initialUnitsModifierIdx;
    private String unitsBase;
    private String initialUnitsModifier; // returned as a string to maintain scale info
    private boolean isCalculatedValue = false;
    /**
     * Upper limit on the divisor used by getUnitsList(); 0 or 1 select the default cap of 1e9.
     */
    private double maxDivisor       = 1;
    private ArrayList<UnitsFormatRecord>    unitsList;
    /**
     * Current position in unitsList, moved by incUnitsListIdx and decUnitsListIdx.
     */
    private int unitsListIdx        = 0;
    private boolean usePrefixStr    = true;

    public ScalableUnits() {
        init("?");
    }

    public ScalableUnits(String baseUnits) {
        init(baseUnits);
    }
    
    public ScalableUnits(String baseUnits, double maxDivisor) {
    	setMaxDivisor(maxDivisor);
    	if (maxDivisor <=1) {
    		setUsePrefixStr(false);
    	}
        init(baseUnits);
    }
    
    public ScalableUnits(ScalableUnits scalableUnits) {
        initFrom(scalableUnits);
    }

    // NB - need to unpick this (??)
    public ScalableUnits(ScalableUnits scalableUnits, boolean isCalculatedValue) {
        initFrom(scalableUnits);
        setCalculatedValue(isCalculatedValue);
    }
    
    /**
     * Copies the parsed prefix and base fields directly instead of re-parsing, so a base set by
     * forceBaseUnits survives; the unit list and its index are not copied.
     */
    private void initFrom(ScalableUnits scalableUnits) {
        this.setUnits(scalableUnits.getUnits());
        this.setShortUnits(scalableUnits.getShortUnits());
        this.setMaxDivisor(scalableUnits.getMaxDivisor());
        unitsBase = scalableUnits.unitsBase;
        initialUnitsModifierIdx = scalableUnits.initialUnitsModifierIdx;
        initialUnitsModifier = scalableUnits.initialUnitsModifier;
        this.setCalculatedValue(scalableUnits.isCalculatedValue());
        this.setUsePrefixStr(scalableUnits.isUsePrefixStr());
    }
 
    private void init(String baseUnits) {
        setUnits(baseUnits);

        // Parses the string just stored: "mA" gives prefix "m", base "A" and index 3, while "?"
        // gives prefix "" and index 4.
        setBaseUnits(getUnits());
    }

    public void setBaseUnits(String units) {

    	initialUnitsModifier = "";
        	
    	// Any string longer than one character is split after its first character, and that
    	// character is taken as the prefix.
    	if (units.length() > 1) { 
            initialUnitsModifier = units.substring(0, 1);
            unitsBase = units.substring(1);
    	} else {
            unitsBase = units;
    	}
             
    	// Linear search; if the first character is not in the table, the index ends at
    	// unitModifiers.length (8).
    	initialUnitsModifierIdx = 0;
    	while ((initialUnitsModifierIdx < unitModifiers.length) && !unitModifiers[initialUnitsModifierIdx].equals(initialUnitsModifier)) {
            initialUnitsModifierIdx++;
        }
    }

    /**
     * Maps a magnitude to how many 1000x steps it spans, capped at 5: 2.5e6 gives 2, 999 gives 0,
     * and zero or negative values give 0.
     */
    public static int getUnitModifier(double scaleFactor) {
        int unitModifier = 0;
        if (scaleFactor >= 1e15) {
            unitModifier = 5;
        } else {
            if (scaleFactor >= 1e12) {
                unitModifier = 4;
            } else {
                if (scaleFactor >= 1e9) {
                    unitModifier = 3;
                } else {
                    if (scaleFactor >= 1e6) {
                        unitModifier = 2;
                    } else {
                        if (scaleFactor >= 1e3) {
                            unitModifier = 1;
                        } 
                    }
                }
            }
        }
        return unitModifier;
    }

    public String getInitialUnitsModifier() {
        return initialUnitsModifier;
    }

    public String getUnitsBase() {
        return unitsBase;
    }

    private String getUnitsModifierString(int unitModifier) {
        String retVal = "?";
        // Offsets that run past giga give "?" rather than an index error; e.g. initial "m" (index
        // 3) plus 2 steps gives "k".
        if ((initialUnitsModifierIdx + unitModifier) < unitModifiers.length) {
            retVal = unitModifiers[initialUnitsModifierIdx + unitModifier];
        }
        return retVal;
    }

    public String getUnitsStringFor(int unitModifier) {
        String retVal;
        if (unitModifier != 0) {
            String modifier = getUnitsModifierString(unitModifier);            
            retVal = modifier + unitsBase;
        } else {
            retVal = initialUnitsModifier + unitsBase;
        }
        return retVal;
    }

    /**
     * Works like the int overload but derives the step count from the magnitude: with "mV", a
     * value of 2e6 gives 2 steps to index 5, so "kV".
     */
    public String getUnitsStringFor(double value) {
        String retVal;
        int unitModifier = 0;
        unitModifier = getUnitModifier(value);
        if (unitModifier != 0) {
            String modifier = getUnitsModifierString(unitModifier);
            retVal = modifier + unitsBase;
        } else {
            retVal = initialUnitsModifier + unitsBase;
        }
        return retVal;
    }

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
        // Recomputed on every call, so each new units string sets or clears the digital flag.
        isTypeDigital = units.equals(ScalableUnits.typeDigitalSpecifierString) || units.equals(ScalableUnits.typeDigitalString);
		this.units = units;
	}

	public String getShortUnits() {
		return shortUnits;
	}

	public void setShortUnits(String shortUnits) {
		this.shortUnits = shortUnits;
	}
	
	/**
	 * Takes the whole string as the base unit with no prefix, whereas setBaseUnits would split off
	 * the first character.
	 */
	public void forceBaseUnits(String baseUnitsStr) {
		setUnits(baseUnitsStr);
        resetInitialUnitsModifier();
		// resetInitialUnitsModifier clears unitsBase, so this assignment must come after it.
		unitsBase = baseUnitsStr;
	}

	private void resetInitialUnitsModifier() {
		// Counts the entries before the empty-string entry, which leaves the index on the
		// unprefixed slot (4).
		initialUnitsModifierIdx = 0;
		for (String s : unitModifiers) {
			if (s.isEmpty()) {
				break;
			}
			initialUnitsModifierIdx++;
		}
		initialUnitsModifier = "";
		unitsBase = "";
	}
	
	public ScalableUnits copy() {
		return null;
	}

	public boolean isCalculatedValue() {
		return isCalculatedValue;
	}

	// NB - need to unpick this strange calculation value setting
	public void setCalculatedValue(boolean isCalculatedValue) {
		this.isCalculatedValue = isCalculatedValue;
	}
	
    /**
     * Builds one record per 1000x step, starting at the current prefix with divisor 1, until the
     * divisor passes maxDivisor or the table ends. With "mA" and a cap of 1e9 this gives mA/1,
     * A/1e3, kA/1e6, MA/1e9. Calculated values use three decimals in every record.
     */
    public ArrayList<UnitsFormatRecord> getUnitsList(double maxDivisor) {
    	ArrayList<UnitsFormatRecord> retVal = new ArrayList<UnitsFormatRecord>();

    	double divisor = 1;
    	int modifierIdx = initialUnitsModifierIdx;

    	String formatStr;
    	if (isCalculatedValue()) {
    			formatStr = getFormatString(true, 3);
    	} else {
    			formatStr = getFormatString(true, 0);
    	}

    	while (divisor <= maxDivisor) {
    		UnitsFormatRecord ufr = null;

    		if (modifierIdx >= unitModifiers.length) {
    			break;
    		}

    		ufr = new UnitsFormatRecord(unitModifiers[modifierIdx] + unitsBase, divisor, formatStr);
    		// only the base unit of a non-calculated value is shown without decimals
    		if ((divisor == 1) && (!isCalculatedValue())) {
    			formatStr = getFormatString(true, 3);
    		}
    		retVal.add(ufr);
    		divisor *= 1000;
    		modifierIdx++;
    	}
    	return retVal;
    }

	/**
	 * Builds a number pattern: (true, 3) gives "#,##0.000" and (false, 0) gives "0".
	 */
	public static String getFormatString(boolean useThousandSeparator, int decimalPlaces) {
		
		String lhs = "0";
		String rhs = "";
		
		if (useThousandSeparator) {
			lhs = "#,##" + lhs;
		}

		if (decimalPlaces > 0) {
			// The new char array holds NUL characters, and each one is replaced by '0' to give
			// decimalPlaces zeros.
			rhs = "." + new String(new char[decimalPlaces]).replace("\0", "0");
		}

		return lhs + rhs;
	}
    
	/**
	 * A maxDivisor of 0 or 1, including the default, falls back to a cap of 1e9, which gives at
	 * most four records.
	 */
	public ArrayList<UnitsFormatRecord> getUnitsList() {
		if (maxDivisor != 0) {
			if (maxDivisor == 1) {
				return (getUnitsList(1e9));
			} else {
				return (getUnitsList(maxDivisor));
			}
		}
		return getUnitsList(1e9);
	}

	public double getMaxDivisor() {
		return maxDivisor;
	}

	public void setMaxDivisor(double maxDivisor) {
		this.maxDivisor = maxDivisor;
	}

	public void setUnitsList(ArrayList<UnitsFormatRecord> unitsList) {
		this.unitsList = unitsList;
	}

	public int getUnitsListIdx() {
		return unitsListIdx;
	}

	public void setUnitsListIdx(int unitsListIdx) {
		this.unitsListIdx = unitsListIdx;
	}
	
	/**
	 * Wraps from the last entry back to 0; setUnitsList must have been called first.
	 */
	public void incUnitsListIdx() {
		unitsListIdx++;
		if (unitsListIdx >= unitsList.size()) {
			unitsListIdx = 0;
		}
	}

	/**
	 * Steps below 0 wrap to the last entry.
	 */
	public void decUnitsListIdx() {
		unitsListIdx--;
		if (unitsListIdx < 0) {
			unitsListIdx = unitsList.size()-1;
		}
	}			

	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
	}	
	
	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}
	}
