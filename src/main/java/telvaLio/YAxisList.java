package telvaLio;

import ElraVio.ChartColorMap;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.IntegerProperty;
import javafx.scene.layout.HBox;

public class YAxisList {

	private List<ChAxis> yAxisList = new CopyOnWriteArrayList<>();	// the primary Y axis
	private List<ChAxis> yAxisIgnoreList = new CopyOnWriteArrayList<>();	// Y axis that is excluded
	/**
	 * Group names are matched as stored, but isIgnore lowercases its argument, so only lowercase
	 * entries here can ever match.
	 */
	private List<String> ignoreGroup = new ArrayList<>();
	
	private HBox keyHBar;
	
	public AtomicBoolean 	locked = new AtomicBoolean(false);		// lock this from being updated

	private ChartColorMap chartColorMap;

	
	public YAxisList(ChartColorMap chartColorMap) {
		this.chartColorMap = chartColorMap;
	}

	// add an axis to the list, or to the ignore list if its group is ignored. The label and redraw params are not used.
	public void addAxis(ChAxis yAxis, boolean hideLabels, IntegerProperty fullRedrawNeededProperty) {
		// An axis goes to exactly one of the two lists; changing the ignore groups later does not
		// move axes already added.
		if(isIgnore(yAxis.getGroupName())) {
			yAxisIgnoreList.add(yAxis );		// list of axes to ignore.
		}
		else {
			getyAxisList().add(yAxis );
		}
	}

	public void clearList() {
		// The flag is set only for the duration of the clear; it does not stop other calls from
		// touching the list.
		locked.set(true);
		getyAxisList().clear();
		locked.set(false);

	}

	//
	// now if required , add the series to the displayed axes
	//
	@Deprecated
	public void addSeriesAndKeyTo(ChAxis yAxis, Chart2dSeries_double ser, boolean addKeyAlso) {
		yAxis.addSeries(ser);
	}

	//
	// Add the 'group' to the ignore list
	//
	public void addIgnoreGroup(String group ) {
		if(!ignoreGroup.contains(group)) {
			ignoreGroup.add(group);
		}
	}
	public void removeIgnoreGroup(String group ) {
		if( ignoreGroup.contains(group)) {
			ignoreGroup.remove(group);
		}
	}
	
	public boolean isIgnore(String groupName) {
		// Throws if groupName is null; callers must pass a group name.
		return ignoreGroup.contains(groupName.toLowerCase());		
	}

	public void removeFromList(int idx) {
		ChAxis axis = this.getyAxisList().get(idx);
		// The axis is told it is removed before it leaves the list, so removed() still sees it as
		// a member.
		axis.removed();
		getyAxisList().remove(idx);
	}
	
	public void lockAxesScaleFromChartPos( double minYChartPos, double maxYChartPos) {
		for(ChAxis ch : this.getyAxisList())
			ch.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}
	
	public void setUseRawValues(boolean rawValues) {
		for(ChAxis ch : this.getyAxisList())
			ch.setUseRawValues(rawValues);		
	}
	
	//
	// setGroup name and min/max (only the first axis matching each group name)
	//
	public void setYScaleMinMax(ArrayList<ChAxisNamedDoublePair> scaleData) {
		for(ChAxisNamedDoublePair ndp: scaleData) {
			for(ChAxis ca: this.getyAxisList()) {
				// Only the first axis with a matching group is locked; later axes sharing that
				// group keep their scale.
				if(ndp.groupName.equals(ca.getGroupName())) {
					ca.lockAxesScaleFromLimits(ndp.dataPair[0], ndp.dataPair[1]);
					break;
				}
			}
		}
	}


	
	// a secondary list used by next routine....
	// it is used as the count value is different for each minMax instance for each axis
	
	private List<double[]> dataPairArrayList = new ArrayList<>();
	
	//
	// capture the scaling of Y axes groups current limits into an arrayList.
	//
	public ArrayList<ChAxisNamedDoublePair> getScaleValuePairsAt(double minYChartPos, double maxYChartPos) {
			
		ArrayList<ChAxisNamedDoublePair> retVal  = new ArrayList<> ();
		
		// The arrays are reused between calls and never shrink, so each returned pair shares its
		// array with the next call's result at the same index.
		while(dataPairArrayList.size() < this.getyAxisList().size())		// make sure data list will contain enough elements
			dataPairArrayList.add(new double[2]);
		
		int i = 0;
		for(ChAxis ch : this.getyAxisList()) {
			// Index i follows list order, so axis 0 always writes into array 0.
			ch.getScaleValuePairAt(dataPairArrayList.get(i),minYChartPos, maxYChartPos);
			retVal.add(new ChAxisNamedDoublePair(ch.getGroupName(), dataPairArrayList.get(i++)));
		}
		
		return retVal;
	}
	
	
	public void releaseAxesScale() {
		for(ChAxis ch : this.getyAxisList())
			ch.releaseAxesScale();	
	}

	//
	// return the time per count of the first series found, or Long.MIN_VALUE if there is none
	//
	public long getTimePerCountuS() {
		// Long.MIN_VALUE is the "no series" result; callers must test for it before using the
		// value as a time.
		long uiToEXTCount = Long.MIN_VALUE;		

		
		for(ChAxis y:getyAxisList()) {
			for(Chart2dSeries se:y.getSeriesList()) {
				// Returns on the first series of the first axis that has any; every series is
				// assumed to be a Chart2dSeries_double.
				return ((Chart2dSeries_double)se).yData.getTimePerCountuS();
			}
	}
		return uiToEXTCount;
	}


	public void setForceMinZero(boolean forceMinZero) {
		for(ChAxis ch : this.getyAxisList())
			ch.setForceMinZero(forceMinZero);
	}

	public void setMaxHold(boolean maxHold) {
		for( ChAxis ca : getyAxisList())
			ca.setMaxHold(maxHold);
	}

	public int getMaxSeriesCount() {
		int retVal = 0;
		for(ChAxis ch:getyAxisList()) {
			retVal = Math.max(retVal, ch.getSeriesCount());
		}
		return retVal;
	}

	public void scrollZoomInY(double relativePos, double zoomRelative) {
		for(ChAxis ch : this.getyAxisList()) {
			ch.lockAxesScaleFromRelative(relativePos, zoomRelative);
		}
		
	}


	public void scrollZoomInYByYPosition(double minYChartPos, double maxYChartPos) {
		// first remove the forced 0 anchor
		setForceMinZero(false);		

		// and lock the scale for the values the user set
		lockAxesScaleFromChartPos(minYChartPos,maxYChartPos);
	}

	public HBox getKeyHBar() {
		return keyHBar;
	}

	public void setKeyHBar(HBox keyHBar) {
		this.keyHBar = keyHBar;
	}

	//
	// get the specfied axis if it exists
	//
	public ChAxis getAxisForGroup(String groupName) {
		for(ChAxis yAxis : this.getyAxisList()) {
			if(yAxis.getGroupName().equals(groupName))
				return yAxis;
		}
		// Returns null when no axis has this group; axes on the ignore list are never searched.
		return null;
	}

	public List<ChAxis> getyAxisList() {
		return yAxisList;
	}

	public void setyAxisList(List<ChAxis> yAxisList) {
		this.yAxisList = yAxisList;
	}

	//
	// get the first X axis data found. All, should be the same!
	
	public double[] getRecordNumberMap() {
	    for(ChAxis yAxis : this.getyAxisList()) {
			if(yAxis.hasAnySeriesToShow()) {
				// The array is returned directly, not copied, so writes by the caller change the
				// axis mapping.
				return yAxis.recordNumberMap;		// get the xAxis mapping
			}
	    }
		return null;
	}
	
	public void getValueList(int xPos, ArrayList<String> valueStrings) {
		int idx = 0;
		valueStrings.clear();
	    for(ChAxis yAxis : this.getyAxisList()) {
  			if(yAxis.hasAnySeriesToShow()) {
  				// The position is shifted by one before lookup, and idx grows by the count each
  				// axis reports so that strings stay in axis order.
  				idx += yAxis.getValueStrings(xPos+1, valueStrings,idx);		// collect the value strings at this x position
  			}
	    }		
	}
}
