package BrireBex;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import dataSource.DeviceChannels;

import belbeVel.ChLine;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.util.Callback;

/**
 * Tree of channel groups and their channels. Each channel check box is two-way bound to its
 * record's enabled state, so ticking here and ticking elsewhere stay in step.
 */
public class ChartChannelsDetailView extends TreeView<String> 
{
	
	// This property is incremented every time the enable state (checkbox) of a channel changes
	private IntegerProperty channelEnableStateChangedProperty = new SimpleIntegerProperty(0);
	
	// Create a data structure that enables the tree item and underlying 
	// data to be correlated
	private Map<ChannelInfoRecord, ChartChannelDetails> cirToTreeItemMap = new HashMap<>();
	
	// Maintain a local copy of the device channels, as created in linkDeviceChannels
	private DeviceChannels managedDeviceChannels = new DeviceChannels();

	// Ref to the source colour map
	private final ChartColorMap chartColorMap;
	
	public ChartChannelsDetailView(TreeItem<String> rootItem, ChartColorMap chartColorMap)
	{
		super(rootItem);

		// Expand the root item
		rootItem.setExpanded(true);
		
		this.chartColorMap = chartColorMap;
		
		// Make root item invisible
		setShowRoot(false);
		
		// Apply the background style
		setStyle("-fx-background-color : -fx-quarch-color-002;");
		getStyleClass().add("quarch-tree-view-01");
	    
		// Override the cell rendering to implement special cell rendering rules
		setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
	        // Channel and group rows get the themed text colour. Any other kind of tree item has
	        // its graphic cleared.
	        @Override public TreeCell<String> call(TreeView<String> param) {
	          return new CheckBoxTreeCell<String>()
	          {
	                 @Override public void updateItem(String item, boolean empty)
	                 {
	                     super.updateItem(item, empty);
	                     // Cells are reused, so an empty cell must drop the text, graphic and
	                     // background left over from its last item.
	                     if (empty) {
	                         setGraphic(null);
	                         setText(null);
	                         setBackground(null);
	                     } else {
	                         {
	                             if (!(getTreeItem() instanceof CheckBoxTreeItem))
	                             {
	                            	 setGraphic(null);
	                             } else {
	                            	 {
	                            		setStyle("-fx-text-fill: -fx-quarch-color-001;");
	                                        setText(item);
	                                 }
	                             }
	                         }
	                     }
	                 }
	            };
	       }
	    });

		
	}
	
	
	/**
	 * A null argument is ignored. Otherwise the tree is filled from the current records and then
	 * follows later additions and removals in the list.
	 */
	public void linkDeviceChannels(DeviceChannels deviceChannels)
	{
		// Check we have a valid reference
		if(deviceChannels == null)
		{
		return;
		}
		// Clear the data, reset and repopulate
		getManagedDeviceChannels().clear();
		// Every record seen here is added to the managed list, even one that addItem turned away.
		for(ChannelInfoRecord cir : deviceChannels)
		{
		addItem(cir);
		getManagedDeviceChannels().add(cir);
		}
		
		// Listen for changes to the channels model
		deviceChannels.addListener(new ListChangeListener<ChannelInfoRecord>() 
		{
		@Override
		public void onChanged(ListChangeListener.Change<? extends ChannelInfoRecord> change) 
		{
			while (change.next()) 
			{
				if (change.wasAdded()) 
				{
					for(ChannelInfoRecord cir : change.getAddedSubList())
					{
					// Do not add status channels
					if(!cir.getGroup().equalsIgnoreCase("status"))
						{
						// Need to confirm this actually changed the view to trigger updates
						// Add returns true if the view actually changed
						if(addItem(cir))
						{
						getManagedDeviceChannels().add(cir);
						}
						}
					}
				} 
				
				// Removed records are taken off the tree and the map only.
				if (change.wasRemoved()) 
				{
					for(ChannelInfoRecord cir : change.getRemoved())
					{
					removeItem(cir);
					
					}
				}
			}
		}
		});
	}				
	
	
	/**
	 * Upper-cases only the first character. "power" becomes "Power", "5v" stays "5v", and null or
	 * "" come back unchanged.
	 */
	private static String capitalize(String str) {
	    if(str == null || str.isEmpty()) {
	        return str;
	    }
	    return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	
	/**
	 * Remove this parameter from view
	 * @param cir Object containing the information to be removed
	 */	
	private void removeItem(ChannelInfoRecord cir)
	{
		
		// Get the root item
		ChartChannelDetails groupRoot = null;
		
		TreeItem<String> root = getRoot();
		for(TreeItem<String> ti : root.getChildren())
		{
		// Group rows are the direct children of the hidden root. Each is cast to
		// ChartChannelDetails, so every top-level item must be of that type.
		if(ti.getParent() == root)
			{
			// Groups are found ignoring case, because the group row shows the capitalized name
			// while the record keeps the original spelling.
			if(ti.getValue().equalsIgnoreCase(cir.getGroup()))
				{
				groupRoot = (ChartChannelDetails)ti;	
				break;
				}
			}
		}
		
		// If we could not find a group root it cannot be removed
		if(groupRoot == null)
		{
		return;
		}
		
		// Need to confirm this item exists in this channel group
		// as items may appear on multiple channels
		boolean leafFound = false;
		for(TreeItem<String> leaf : groupRoot.getChildren())
		{
		// The leaf is matched by exact, case-sensitive name, but it is removed through the
		// record's map entry. If the map holds no item for this record, nothing leaves the tree.
		if(leaf.getValue().equals(cir.name))
			{
			leafFound = true;
			break;
			}
		}
		
		// If we could not find this leaf no need to delete
		if(!leafFound)
		{
		return;
		}

		// We have found this item and need to remove it
		ChartChannelDetails tiChannel = getCirToTreeItemMap().get(cir);
		groupRoot.getChildren().remove(tiChannel);
		
		// And remove the entry in the map
		getCirToTreeItemMap().remove(cir);
		
		// If this group empty, remove the group
		if(groupRoot.getChildren().isEmpty())
		{
		root.getChildren().remove(groupRoot);
		}
		
	}
	
	
	/**
	 * Add this parameter to view
	 * @param cir Object containing the information to be added
	 * @return Whether the Items have been changed
	 */
	private boolean addItem(ChannelInfoRecord cir)
	{
		// Set the return value false
		// On success this will get set true
		boolean retVal = false;
		
		
		// Need to identify the parent to which we should attach this item
		// There should be a single group name for each channel
		// and if required a tree element should be created to contain this item
		// Look for the element adding folders as required
		// If a group is found, used this to populate leaves
		
		// Create a handle to manage the group reference
		ChartChannelDetails groupRoot = null;
		
		// Get the root item
		TreeItem<String> root = getRoot();
		for(TreeItem<String> ti : root.getChildren())
		{
		if(ti.getParent() == root)
			{
			if(ti.getValue().equalsIgnoreCase(cir.getGroup()))
				{
				groupRoot = (ChartChannelDetails)ti;	
				break;
				}
			}
		}
		
		// If we still do not have a group create one
		if(groupRoot == null)
		{
		// Do not add any status items
		if(cir.getGroup().equalsIgnoreCase("status"))
		{
		return false;
		}
		// No group found, need to create a group 	
		ChartChannelDetails ti = new ChartChannelDetails(capitalize(cir.getGroup()));
		root.getChildren().add(ti);
		ti.setSelected(false);
		groupRoot = ti;
		
		// Expand this group for immediate display
		groupRoot.setExpanded(true);
		}
		
		// A group exists, does this item exist in this group?
		boolean leafFound = false;
		for(TreeItem<String> leaf : groupRoot.getChildren())
		{
		if(leaf.getValue().equals(cir.name))
			{
			leafFound = true;
			break;
			}
		}
		
		// Is this leaf missing?
		if(!leafFound)
		{
		// We still need to add this item to this group
		ChartChannelDetails tiChannel = new ChartChannelDetails(cir);
		
		// Unbind the parameter property
		cir.getEnabledProperty().unbind();
		
		// Set the initial value
		tiChannel.setSelected(cir.isEnabled());
		
		// Bi-bind this check box to the same property so that changes to items in this tree
		// are reflected in the main table view
		cir.getEnabledProperty().bindBidirectional(tiChannel.selectedProperty());

		// The counter is raised by one on every toggle. Observers should react to a change in it,
		// not to its value.
		tiChannel.selectedProperty().addListener((observable, oldValue, newValue) -> 
		{
			// An enabled state has changed, update the composite IntegerProperty
			// to force an update in the chart
			getChannelEnableStateChangedProperty().set(getChannelEnableStateChangedProperty().get()+1);
		});
		
		groupRoot.getChildren().add(tiChannel);

	
		// Special logic to enable group to take the state of individual items
		groupRoot.setIndependent(true);
		// Set the group state
		if(tiChannel.isSelected())
		{
		groupRoot.setSelected(true);
		}
	
		// Set the group item not to be independent
		groupRoot.setIndependent(false);
		
		// Record this in the reference map
		getCirToTreeItemMap().put(cir, tiChannel);
		

		// Signal change in the tree
		retVal = true;
				
		// Colours
		String key = cir.name.toLowerCase()+cir.getGroup().toLowerCase();
		if(chartColorMap.containsKey(key))
		{
		setColors(cir, chartColorMap.get(key));
		}
		}
			
		return retVal;
	}
	
	
	/**
	 * Does nothing for a record that has no channel row in the tree.
	 */
	public void setColors(ChannelInfoRecord cir, ChLine lineDef)
	{
	// Check if currently contained?
	if(getCirToTreeItemMap().containsKey(cir))
		{
		// Set colors
		getCirToTreeItemMap().get(cir).setColors(lineDef);
		}
	}

	
	public IntegerProperty getChannelEnableStateChangedProperty() {
		return channelEnableStateChangedProperty;
	}



	void setChannelEnableStateChangedProperty(IntegerProperty channelEnableStateChangedProperty) {
		this.channelEnableStateChangedProperty = channelEnableStateChangedProperty;
	}
 
	
	/**
	 * 
	 * Clear all existing items
	 * 
	 */
	public void clear()
	{
		// Clear all the groups in the root item
	getRoot().getChildren().clear();
		
	// Clear the correlation map
	getCirToTreeItemMap().clear();	
	
	// Clear the reference to local channels
	getManagedDeviceChannels().clear();
	}


	public Map<ChannelInfoRecord, ChartChannelDetails> getCirToTreeItemMap() {
		return cirToTreeItemMap;
	}


	public void setCirToTreeItemMap(Map<ChannelInfoRecord, ChartChannelDetails> cirToTreeItemMap) {
		this.cirToTreeItemMap = cirToTreeItemMap;
	}


	public DeviceChannels getManagedDeviceChannels() {
		return managedDeviceChannels;
	}


	private void setManagedDeviceChannels(DeviceChannels managedDeviceChannels) {
		this.managedDeviceChannels = managedDeviceChannels;
	}

	
	
	
}
