package quataLio;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

/*
 * this extended class is used like an alias for the standard Table columns
 */
public class StatsGridTableColumn<S, T> extends TableColumn<S,T> {
	/**
	 * Joins the first two header lines into the channel properties lookup key.
	 */
	public static final String keySeparator = ":";

	private String saveKey;
	private CheckBoxTreeItem<String> baseTreeItem;   // the tree item with check boxes over channel data, as provided by the caller
	
	private ScalableUnits scalableUnits;
	
	private ObjectProperty<UnitsFormatRecord> unitsFormatRecordProperty = new SimpleObjectProperty<UnitsFormatRecord>();

	private String[] headerParts;

	private final String propertiesKeyStr;
	private final String statsKeyStr;
	private ChannelPropertyRecord channelPropertyRecord = null;
	
	/**
	 * The header is split on newlines. With one line, it is the properties key and the stats key
	 * is empty. With three lines, lines one and two form the properties key and line three is the
	 * stats key. Any other count leaves both keys empty, so no stored properties will match.
	 */
	public StatsGridTableColumn (String header) {
		super(header);
		
		// from the header, build the key strings
		// the header has three parts to it but may have just one
		headerParts = header.split("\n");

		if (headerParts.length == 1) {
			propertiesKeyStr = headerParts[0];
			statsKeyStr = "";
		} else if (headerParts.length == 3) {
			propertiesKeyStr = headerParts[0] + keySeparator + headerParts[1];  // first two parts make up the properties key - the third is the statistics key
			statsKeyStr = headerParts[2];
		} else {
			propertiesKeyStr = "";
			statsKeyStr = "";
		}
	}
	
	
	public void setSaveKey(String key) {
		this.saveKey = key;
	}
	
	public String getSaveKey() {
		return this.saveKey;
	}
	
	/**
	 * The tree item is stored before the channel properties are applied, because applying them
	 * sets its check state.
	 */
	public void setTreeViewNode(CheckBoxTreeItem<String> treeItem, StatsGridProperties copyDefaultStatsGridProperties) {
		this.baseTreeItem = treeItem;
		setChannelProperties(copyDefaultStatsGridProperties);
	}

	public CheckBoxTreeItem<String>getTreeViewNode() {
		return this.baseTreeItem;
	}

	public void setHeaderUnitsContextMenu() {
		ContextMenu cm = new ContextMenu();
		super.setContextMenu(cm);
	}


	public ScalableUnits getScalableUnits() {
		return scalableUnits;
	}
	
	public void setScalableUnits(ScalableUnits scalableUnits) {
		this.scalableUnits = scalableUnits;
	}
	
	public ChannelPropertyRecord getChannelPropertyRecord() {
		return channelPropertyRecord;
	}

	public void setChannelPropertyRecord(ChannelPropertyRecord channelPropertyRecord) {
		this.channelPropertyRecord = channelPropertyRecord;
	}
	 
	/**
	 * If either key is missing from the stored properties, channelPropertyRecord stays null and
	 * the units and visibility are left unchanged.
	 */
	private void setChannelProperties( StatsGridProperties copyDefaultStatsGridProperties) {
		Map<String, ChannelProperties>channels = copyDefaultStatsGridProperties.getChannels();
		if (channels.containsKey(propertiesKeyStr)) {
			ChannelProperties channel = channels.get(propertiesKeyStr);
			if (channel.getStatistics().containsKey(statsKeyStr)) {
				channelPropertyRecord = channel.getStatistics().get(statsKeyStr);

				// now take the saved/default units and set up the scalable units from them
				ScalableUnits su = getScalableUnits();
				if (su != null) {
					su.setUnits(channelPropertyRecord.getDefaultUnitsStr());
				}

				// while we are here set the visibility check box
				baseTreeItem.setSelected(channelPropertyRecord.isVisible());
			}
		}
	}
	
	/**
	 * This requires that setChannelProperties has found a record; otherwise channelPropertyRecord
	 * is null. The chosen units are also written back into the stored properties.
	 */
	public void setUnitsFormatRecord(UnitsFormatRecord value ) {
		this.channelPropertyRecord.setDefaultUnitsStr(value.units);
		this.unitsFormatRecordProperty.set(value);
	}

	public UnitsFormatRecord getUnitsFormatRecord() {
		return unitsFormatRecordProperty.get();
	}

	String getPropertiesKeyStr() {
		return propertiesKeyStr;
	}

	public String getStatsKeyStr() {
		return statsKeyStr;
	}

}
