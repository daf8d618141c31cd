package src.com.quarch.utils;

/**
 * A byte count as a value in the largest unit that keeps it at 1 or more (KB at least).
 */
public class DataSize {

	public double value;
	public String units;
	public String valueStr;

	public DataSize(long bytes) {
		DataSizeUnits unit = DataSizeUnits.KB;
		// Relies on values() ascending by multiplier, so the last unit not above bytes wins. Under
		// 1 KB stays KB: 512 bytes give 0.50 KB.
		for (DataSizeUnits u : DataSizeUnits.values()) {
			if (bytes >= u.getMultiplier()) unit = u;
		}
		value = (double) bytes / unit.getMultiplier();
		units = unit.getText();
		valueStr = String.format("%.2f", value);
	}

	/**
	 * Converts a value in the named unit back to bytes; an unknown unit counts as bytes.
	 */
	public static long getRawValue(int value, String units) {
		DataSizeUnits unit = DataSizeUnits.getByCode(units);
		return unit == null ? value : value * unit.getMultiplier();
	}
}
