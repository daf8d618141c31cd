package Channels;

import ElraVio.SeriesStatistics;

import valvaVel.SeriesStatisticsChannelProperties;
import valvaVel.StatisticsGroupLabels;
import valvaVel.StatisticsValueLabels;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannelStringId;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlRootElement;

import src.com.quarch.utils.ScalableUnits;

@XmlRootElement(name="channel")
public class ChannelInfoRecord {
	public String 				name = "";
	public String 				shortName = "";

	private		String			group = "";
	public long maxTValue;	//Maximum divisor applied to the scalable units after XML loading

	//Control settings for left panel controls
	private BooleanProperty    	enabledProperty = new SimpleBooleanProperty(false);

	private double 		maxLowerLimit = 500.0;

	//For scalable units
	private ScalableUnits	scalableUnits;

	//View data to be set when a series is assigned
	private SeriesStatisticsChannelProperties seriesStatisticsChannelView = new SeriesStatisticsChannelProperties();
	private StatisticsGroupLabels statisticsGroupViewLabels = null;
	private final List<Runnable> viewHandlerRemovers = new ArrayList<>();

	private ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
	private boolean usePrefixStr = true;

	//Series assigned to / unassigned from this channel
	private SeriesStatistics seriesStatistics = null;

	public boolean sparseDataModified = false;

	//Constructors
	public ChannelInfoRecord(){
		// shortName is still empty at this point, so name becomes empty. postXMLInit fills
		// shortName from name later.
		this.name = this.shortName;
		setScalableUnits(new ScalableUnits());
	}

	public ChannelInfoRecord(String name, String shortName, String units,
			String shortUnits, String group, boolean enabled, ChannelSourceType channelSourceType, boolean usePrefixStr) {
		this.name = name;
		this.shortName = shortName;
		setScalableUnits(new ScalableUnits(units));
		setChannelSourceType(channelSourceType);
		setUsePrefixStr(usePrefixStr);
		setGroup(group);
		this.setEnabled(enabled);
	}

	public ChannelInfoRecord(String name, String units, String group, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr) {
		this.name = name;
		this.shortName = name;
		setScalableUnits(new ScalableUnits(units));
		setChannelSourceType(channelSourceType);
		setUsePrefixStr(usePrefixStr);
		setGroup(group);
		setEnabled(true);
	}

	/**
	 * Field layout: group, name, units, then optionally the prefix flag and the max divisor. Units
	 * are taken from fields[2]; with 5 fields the max divisor is applied as well. The usePrefixStr
	 * argument always overrides fields[3].
	 */
	public ChannelInfoRecord(String fields[], int nFields, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr) {
		this.name = fields[1];
		this.shortName = this.name;
		if ( nFields != 5 ){
			setScalableUnits(new ScalableUnits(fields[2]));
		}
		if ( nFields == 5 ){
			// Default max divisor used when fields[4] does not parse as a long.
			maxTValue = 1000000;
			try{
				maxTValue = Long.parseLong(fields[4]);
			}catch(NumberFormatException nfe){
				//Keep the default if the field is not a valid number
			}
			setScalableUnits(new ScalableUnits(fields[2], maxTValue));
			setUsePrefixStr(Boolean.parseBoolean(fields[3]));
		}
		setChannelSourceType(channelSourceType);
		setUsePrefixStr(usePrefixStr);
		setGroup(fields[0]);
		setEnabled(true);
	}

	/**
	 * Field order must match the parsing constructor. None of the values are escaped, so a comma
	 * in any of them corrupts the record.
	 */
	public String asString(){
		String retVal = this.name + "," + this.shortName + "," + this.getScalableUnits().getUnits() + "," + this.getGroup() + "," + channelSourceType.name() + "," + Boolean.toString(usePrefixStr)  + "," + this.groupId;
		return retVal;
	}

	/**
	 * Reads the layout written by asString: name, shortName, units, group, source type, prefix
	 * flag, and an optional group id. At least 6 comma-separated fields are required. Commas
	 * inside a value shift every later field.
	 */
	public ChannelInfoRecord(String str) {
		String sa[] = str.split(",");
		this.name = sa[0];
		this.shortName = sa[1];
		setScalableUnits(new ScalableUnits(sa[2]));
		setChannelSourceType(ChannelSourceType.valueOf(sa[4]));
		setUsePrefixStr(Boolean.valueOf(sa[5]));
		if ( isUsePrefixStr() ){
			forceBaseUnits(sa[2]);
		}
		setGroup( sa[3] );
		if ( sa.length > 6 ){
			setGroupId(Integer.valueOf(sa[6]));
		}else{
			setGroupId(0);
		}
		this.setEnabled(true);		//Does all listeners and switches
	}

	/**
	 * The group id and the assigned series are not copied. Only the units string is carried into a
	 * fresh ScalableUnits.
	 */
	public ChannelInfoRecord(ChannelInfoRecord cir){
		this.name = cir.name;
		this.shortName = cir.shortName;
		setScalableUnits(new ScalableUnits(cir.getUnits()));
		setChannelSourceType(cir.getChannelSourceType());
		setUsePrefixStr(cir.isUsePrefixStr());
		setGroup( cir.getGroup() );
		this.setEnabled(cir.isEnabled());
	}

	private void setBaseUnits(String units){
		getScalableUnits().setBaseUnits(units);
	}

	/**
	 * Complete the instance creation
	 * @param deviceHeaderVersion not used ATM
	 */
	public void postXMLInit(int deviceHeaderVersion){
		getScalableUnits().setBaseUnits(getUnits());
		getScalableUnits().setMaxDivisor(this.maxTValue);
		if ( this.shortName.equals("") ){
			this.shortName = this.name;
		}
		if ( this.getShortUnits().equals("") ){
			this.setShortUnits(this.getUnits());
		}
		this.setEnabled(true);
	}

	public ChanelDetails asChanelDetails() {
		ChanelDetails retVal = new ChanelDetails( name, getUnits(), 0);
		return retVal;
	}

	/**
	 * View only
	 *
	 * Determine if the supplied value can be divided down by a factor of 1000 and if so find the log of the factor
	 * @param scaleFactor
	 * @return
	 */
	private int getUnitModifier( double scaleFactor ){
		int unitModifier = 0;
		if ( scaleFactor >=1000000000000.0 ){		//Don't go above Giga
			unitModifier = 3;
		}else if ( scaleFactor >=1000000000 ){
			unitModifier = 3;
		}else if ( scaleFactor >=1000000 ){
			unitModifier = 2;
		}else if ( scaleFactor >=1000 ){
			unitModifier = 1;
		}
		return unitModifier;
	}

	/**
	 * Get the companion prefix unit string for a value metric
	 * @param unitModifier
	 * @return
	 */
	private String getUnitsStringFor(int unitModifier){
		if ( usePrefixStr ){
			return getScalableUnits().getUnitsStringFor(unitModifier);
		}else{
			return getScalableUnits().getUnits();
		}
	}

	/**
	 * Get the companion prefix unit string for a value metric
	 * @param scaleFactor
	 * @return
	 */
	public String getUnitsStringFor(double scaleFactor){
		if ( usePrefixStr ){
			return getScalableUnits().getUnitsStringFor(scaleFactor);
		}else{
			return getScalableUnits().getUnits();
		}
	}

	/**
	 * Getter
	 * @return scalableUnits to string
	 */
	public String getUnits() {
		return getScalableUnits().getUnits();
	}

	/**
	 * Setter
	 * @param units set from string
	 */
	public void setUnits(String units) {
		getScalableUnits().setUnits(units);
	}

	/**
	 * Getter
	 * @return short units
	 */
	public String getShortUnits() {
		return getScalableUnits().getShortUnits();
	}

	/**
	 * Setter
	 * @param shortUnits
	 */
	public void setShortUnits(String shortUnits) {
		getScalableUnits().setShortUnits(shortUnits);
	}

	/**
	 * Getter
	 * @return
	 */
	public boolean isEnabled() {
		return getEnabledProperty().get();
 	}

	/**
	 * Setter
	 * Should not be called by view layer
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		getEnabledProperty().set(enabled);
	}

	/**
	 * Getter
	 * @return
	 */
	public SeriesStatisticsChannelProperties getSeriesStatisticsView() {
		return seriesStatisticsChannelView;
	}

	/**
	 * Setter - for views
	 * @param seriesStatisticsChannelView
	 */
	public void setSeriesStatisticsViewData( SeriesStatisticsChannelProperties seriesStatisticsChannelView) {
		this.seriesStatisticsChannelView = seriesStatisticsChannelView;
		setViewHandlers();
	}

	/**
	 * Setter - for views
	 * @param statisticsGroupLabels
	 */
	public void setSeriesStatisticsViewLabels(StatisticsGroupLabels statisticsGroupLabels) {
		statisticsGroupViewLabels = statisticsGroupLabels;
		setViewHandlers();
	}

	/*
	 * Behaviour
	 */
	private void setViewHandlers(){
		for ( Runnable remover : viewHandlerRemovers ){
			remover.run();
		}
		viewHandlerRemovers.clear();
		if ( statisticsGroupViewLabels != null && seriesStatisticsChannelView != null ){
			ChangeListener<Boolean> enabledListener = new ChangeListener<Boolean>() {
				//Change the element on the left panel to be enabled/disabled
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
					statisticsGroupViewLabels.container.setDisable( !newValue);
				}
			};
			this.getEnabledProperty().addListener(enabledListener);
			viewHandlerRemovers.add(() -> getEnabledProperty().removeListener(enabledListener));
			this.statisticsGroupViewLabels.container.setDisable(!this.getEnabledProperty().get() );

			setViewHandler(statisticsGroupViewLabels.max, seriesStatisticsChannelView.maxPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.min, seriesStatisticsChannelView.minPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.mean, seriesStatisticsChannelView.meanPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.rms, seriesStatisticsChannelView.rmsPropertyView.property);
		}
		if ( statisticsGroupViewLabels != null && getSeriesStatistics() != null ){
			ChangeListener<Boolean> enabledListener = new ChangeListener<Boolean>() {
				//Change the element on the left panel to be enabled/disabled
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
					statisticsGroupViewLabels.container.setDisable( !newValue);
				}
			};
			this.getEnabledProperty().addListener(enabledListener);
			viewHandlerRemovers.add(() -> getEnabledProperty().removeListener(enabledListener));
			this.statisticsGroupViewLabels.container.setDisable(!this.getEnabledProperty().get() );

			setViewHandler(statisticsGroupViewLabels.max, getSeriesStatistics().getMaxProperty());
			setViewHandler(statisticsGroupViewLabels.min, getSeriesStatistics().getMinProperty());
			setViewHandler(statisticsGroupViewLabels.mean, getSeriesStatistics().getMeanProperty());
			setViewHandler(statisticsGroupViewLabels.rms, getSeriesStatistics().getRmsProperty());
		}
	}

	/**
	 * A null property means the statistic is unsupported; the label keeps its existing text. The
	 * current value is formatted straight away so the label is correct before the first change
	 * event.
	 */
	private void setViewHandler(StatisticsValueLabels valueLabels, DoubleProperty property) {
		if ( null == property ){
			//Statistic not supported - silently return
			return;
		}
		//Set the format on the current value
		doublePropertyView( valueLabels, property.doubleValue());
		//Set the format on any new value
		ChangeListener<Number> listener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number newValue) {
				doublePropertyView(valueLabels, newValue.doubleValue());
			}
		};
		property.addListener(listener);
		viewHandlerRemovers.add(() -> property.removeListener(listener));
	}

	/**
	 * View only
	 *
	 * Sets any units to be shown in the nearest 1000 multiple
	 *
	 * @param valueLabels
	 * @param newValue
	 */
	private void doublePropertyView(StatisticsValueLabels valueLabels, double newValue){
		boolean needUnits = true;
		String labelStr = "";
		String unitsStr = "";
		int unitModifier = getUnitModifier( newValue );
		double scaleFactor = Math.pow(1000.0, unitModifier);
		double value = newValue / scaleFactor;		//factor down by SI unit
		String labelFormat = valueLabels.format;
		labelStr = String.format( labelFormat, value);
		if (valueLabels.hasUnits ){

			unitsStr = getUnitsStringFor( unitModifier );
			final String displayUnit = unitsStr;
			if ( valueLabels.units != null ){
				Platform.runLater(() -> valueLabels.units.setText(displayUnit));
				//Units container in its own box
				needUnits = false;
			}
		}else{
			needUnits = false;
		}
		if ( needUnits ){
			labelStr = labelStr + ' ' + unitsStr;
		}
		final String displayStr = labelStr;
		valueLabels.value.setText(displayStr);
	}

	/**
	 * Each call replaces the listeners on the enabled flag and on the series statistics
	 * properties. Earlier ones are removed before the new set is attached.
	 */
	public void assignSeries(SeriesStatistics seriesStatistics) {
		setSeriesStatistics(seriesStatistics);
		setViewHandlers();
	}

	/**
	 * Only clears the reference. The listeners attached to the old series properties are replaced
	 * at the next assignSeries or label change.
	 */
	public void unAssignSeries() {
		setSeriesStatistics(null);
	}

	public boolean isAssigned(){
		if ( getSeriesStatistics() != null ){
			return true;
		}else{
			return false;
		}
	}

	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}

	private void setEnabledProperty(BooleanProperty enabledProperty) {
		this.enabledProperty = enabledProperty;
	}

	public ChannelSourceType getChannelSourceType() {
		return channelSourceType;
	}

	public void setChannelSourceType(ChannelSourceType channelSourceType) {
		this.channelSourceType = channelSourceType;
	}

	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}

	/**
	 * If false then disable the prefix style SI units in the display
	 * @param usePrefixStr
	 */
	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
		getScalableUnits().setUsePrefixStr(usePrefixStr);
	}

	/**
	 * Force the base units of the scalable units
	 * @param baseUnitsStr
	 */
	public void forceBaseUnits(String baseUnitsStr){
		getScalableUnits().forceBaseUnits(baseUnitsStr);
	}

	public SeriesStatistics getSeriesStatistics() {
		return seriesStatistics;
	}

	private void setSeriesStatistics(SeriesStatistics seriesStatistics) {
		this.seriesStatistics = seriesStatistics;
	}

	public ScalableUnits getScalableUnits() {
		return scalableUnits;
	}

	private void setScalableUnits(ScalableUnits scalableUnits) {
		this.scalableUnits = scalableUnits;
	}

	/**
	 * Copies only the units string. Prefix, short-unit and divisor settings are not carried over.
	 */
	public ScalableUnits copyScalableUnits() {
		return new ScalableUnits(scalableUnits.getUnits());
	}

	/**
	 * Matches on group and name only; the source type and units are ignored.
	 */
	public boolean stringIdMatches(DeviceChannelStringId stringId){
		if ( stringId.getGroup().equals( this.getGroup()) && stringId.getName().equals( this.name) ){
			return true;
		}else{
			return false;
		}
	}

	public DeviceChannelStringId getStringId(){
		return new DeviceChannelStringId( this.getGroup(), this.name );
	}

	@Override
	public String toString() {
		return this.getGroup() + ":" + this.name;
	}

	private int groupId;

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String groupName) {
		this.group = groupName;
	}

	public double getMaxLowerLimit() {
		return maxLowerLimit;
	}

	public void setMaxLowerLimit(double maxLowerLimit) {
		this.maxLowerLimit = maxLowerLimit;
	}

	/**
	 * Casts without checking, so any BufferDataStats that is not a BufferDataStatsFull throws
	 * ClassCastException. The call does nothing until the group labels have been set.
	 */
	public void setStatsValues(BufferDataStats bufferDataStats) {
		if ( statisticsGroupViewLabels == null ) return;		//Don't bother
		BufferDataStatsFull bdsf = (BufferDataStatsFull) bufferDataStats;
		doublePropertyView( statisticsGroupViewLabels.max, bdsf.getMeasuredDataMax() );
		doublePropertyView( statisticsGroupViewLabels.min, bdsf.getMeasuredDataMin() );
		doublePropertyView( statisticsGroupViewLabels.mean, bdsf.getMean() );
		doublePropertyView( statisticsGroupViewLabels.rms, bdsf.getRMS() );
	}
}
