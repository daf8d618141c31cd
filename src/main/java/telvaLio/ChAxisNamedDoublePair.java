package telvaLio;

/**
 * The scale values of one axis group at two chart positions: dataPair[0] at the lower position,
 * dataPair[1] at the upper one.
 */
public class ChAxisNamedDoublePair {
	public String groupName;
	public double[] dataPair;

	public ChAxisNamedDoublePair(String groupName, double[] dataPair) {
		this.groupName = groupName;
		// The array is stored as given, so later changes to it show through.
		this.dataPair = dataPair;
	}
}
