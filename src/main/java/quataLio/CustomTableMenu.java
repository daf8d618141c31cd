/*
 * Builds a pop-over that lets the user show or hide the columns of a stats table, opened from the
 * table header's show/hide-columns button. Each column's key is split on ':' into a path in a
 * checkbox tree, and the last item of each path is bound both ways to that column's visible
 * property. The second and third key parts also get one checkbox each in the 'By Channel' and 'By
 * Statistic' panes. Ticking one of these sets every tree item with that name at that depth, and
 * the bound columns follow. The pop-over sits in a static field, so forceClose and isShowing act
 * on the one from the most recently constructed instance.
 */
package quataLio;

import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import properties.AppProperties;
import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

public class CustomTableMenu {
	
	/**
	 * Shared by all instances and overwritten by each constructor, so the button handlers of every
	 * instance open whichever pop-over was created last.
	 */
	static PopOver popOver;
	
	/**
	 * Root of the column tree: its children are the first key parts of the added columns, and
	 * deeper levels hold the later parts.
	 */
	final CheckBoxTreeItem<String> columnTreeViewRootItem = new CheckBoxTreeItem<String>("Columns");
	final TreeView<String> columnTreeView = new TreeView<String>(columnTreeViewRootItem);
	final CheckBoxTreeItem<String> channelTreeViewRootItem = new CheckBoxTreeItem<String>("Channel");
	final TreeView<String> channelTreeView = new TreeView<String>(columnTreeViewRootItem);
	final TreeView<String> statsTreeView = new TreeView<String>(columnTreeViewRootItem);

	private TableView<?> baseTable;

	/**
	 * Makes attachTableMenu wire the header only once per instance.
	 */
	private boolean tableMenuAttached = false;
	/**
	 * Fixed header height that is applied to the header row and also used to offset the pop-over
	 * vertically.
	 */
	private double headerHeight;
	private StatsGridProperties copyDefaultStatsGridProperties;
	private Map<String,ChannelProperties> channelPropertiesMap;
	private Node tableMenuButtonNode;
	
	/**
	 * Maps each channel name to its checkbox; the listener set in createAccordianContextPopOver
	 * adds or removes that checkbox in the 'By Channel' pane whenever an entry is added or removed
	 * here.
	 */
	private ObservableMap<String,CheckBox> groupMap = FXCollections.observableHashMap();
	/**
	 * Maps each statistic name to its checkbox, mirrored into the 'By Statistic' pane the same way
	 * as groupMap.
	 */
	private ObservableMap<String,CheckBox> statisticsMap = FXCollections.observableHashMap();
	
	/**
	 * The pop-over and its map listeners are created here, before any addColumn call can fill the
	 * maps, so every channel and statistic checkbox reaches its pane. The root listener sets every
	 * direct child to the root's new state.
	 */
	public CustomTableMenu(TableView table, double headerHeight) {
		
		copyDefaultSettings();
		this.baseTable = table;
		this.baseTable.setTableMenuButtonVisible(true);
		this.headerHeight = headerHeight;
		popOver = createAccordianContextPopOver(this.baseTable);
		columnTreeViewRootItem.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				for(TreeItem<String> cti:columnTreeViewRootItem.getChildren()) {
					((CheckBoxTreeItem<String>)cti).setSelected(newValue);
				}
			}
		});
	}
	
	private void copyDefaultSettings() {
		setCopyDefaultStatsGridProperties(new StatsGridProperties(AppProperties.getInstance().getStatsGridProperties()));
	}

	/**
	 * Finds the skin's TableHeaderRow, pins its height to headerHeight and gives the
	 * show/hide-columns button a press handler that toggles the pop-over. The table must already
	 * have a skin, since getSkin returns null until one is created.
	 */
	public void attachTableMenu() {

		// The flag is set before the scan, so a second call returns at once even if the first call
		// found no header row.
		if(tableMenuAttached) return;
		tableMenuAttached = true;
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) baseTable.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();
		for(int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				final TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
				tableHeaderRow.setMaxHeight(headerHeight);
				tableHeaderRow.setMinHeight(headerHeight);
				tableHeaderRow.setPrefHeight(headerHeight);
				for(Node child:((TableHeaderRow)node).getChildren()) {
					if(child.getStyleClass().contains("show-hide-columns-button")) {
						tableMenuButtonNode = child;
						// Replaces any earlier press handler on the button; a press while the
						// pop-over is open only closes it.
						child.setOnMousePressed((me) -> {
							if(popOver.isShowing()) {
								forceClose();
								return;
							}
							// The pop-over is shown against the table, then moved 10 px right and
							// up by half the table height less the header height; for a 400 px
							// table with a 30 px header it moves up 170 px.
							popOver.setAnchorY(0);
							popOver.show(baseTable);
							popOver.setX(popOver.getX() + 10);
							popOver.setY(popOver.getY() - (baseTable.getHeight()/2) + headerHeight);
                            me.consume();
						});
					}
				}
			}
		}
	}
	
	/**
	 * Wires any table to the shared pop-over. Unlike attachTableMenu, it keeps the header at its
	 * current height and rebuilds the column tree from the table's columns each time the pop-over
	 * opens.
	 */
	public void addCustomTableMenu(TableView table) {
		table.setTableMenuButtonVisible(true);
		setCustomContextMenu(table);
	}
	
	private void setCustomContextMenu(TableView<?> table) {
		
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) table.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();
		for(int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				final TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
				// Pins the preferred height to whatever height the header has at this moment.
				double defaultHeight = tableHeaderRow.getHeight();
				tableHeaderRow.setPrefHeight(defaultHeight);
				for(Node child:((TableHeaderRow)node).getChildren()) {
					if(child.getStyleClass().contains("show-hide-columns-button")) {
						child.setOnMousePressed((me) -> {
							if(popOver.isShowing()) {
								forceClose();
								return;
							}
							// Rebuilding on each opening clears the earlier items, so the tree
							// matches the table's current columns.
							populateTree(table,columnTreeViewRootItem);
							popOver.setAnchorY(0);
							popOver.show(table);
							popOver.setY(popOver.getY() - (table.getHeight()/2));
                            me.consume();
						});
					}
				}
			}
		}
	}

	/**
	 * Static, so other code can close the current pop-over; it does nothing before any instance
	 * exists.
	 */
	public static void forceClose() {
		if(popOver != null && popOver.isShowing()) {
			popOver.hide();
		}
	}

	/**
	 * Needs a constructed instance, because popOver is read here without a null check.
	 */
	public static boolean isShowing() {
		return popOver.isShowing();
	}
	/**
	 * Check-box cells let each CheckBoxTreeItem show and toggle its selected state.
	 */
	private void setTreeViewDefaults(TreeView<String> tv) {
		tv.setEditable(false);
		tv.setPadding(new Insets(10,0,0,10));
		tv.setCellFactory(CheckBoxTreeCell.<String>forTreeView());	
        tv.setShowRoot(true);
	}

	/**
	 * Builds the three-pane accordion and the pop-over around it. The map listeners set here keep
	 * the channel and statistic panes in step with groupMap and statisticsMap for the life of the
	 * instance.
	 */
	private PopOver createAccordianContextPopOver(TableView table) {
		
		columnTreeViewRootItem.setExpanded(true);
		columnTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(columnTreeView);
		columnTreeView.setRoot(columnTreeViewRootItem);
		TitledPane columnPane = new TitledPane("By Column", columnTreeView);
		columnPane.setAnimated(false);
		VBox vbGroup = new VBox();
		groupMap.addListener(new MapChangeListener<String,CheckBox>() {

			@Override
			public void onChanged(
					javafx.collections.MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if(change.wasAdded()) {
					vbGroup.getChildren().add(change.getValueAdded());
				}
				if(change.wasRemoved()) {
					vbGroup.getChildren().remove(change.getValueRemoved());
				}
			}
		});
		TitledPane groupPane = new TitledPane("By Channel", vbGroup);
		groupPane.setAnimated(false);
		VBox vbStatiscits = new VBox();
		statisticsMap.addListener(new MapChangeListener<String,CheckBox>() {

			@Override
			public void onChanged(
					javafx.collections.MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if(change.wasAdded()) {
					CheckBox cb = change.getValueAdded();
					String key = cb.getText();
					// Besides the tree listener from updateStatisticsMap, each statistic checkbox
					// also writes its state into the record of that name in every channel's
					// properties.
					cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
								Boolean newValue) {
							setStatisticsVisibility(key,newValue);
						}
					});
					vbStatiscits.getChildren().add(cb);
				}
				if(change.wasRemoved()) {
					vbStatiscits.getChildren().remove(change.getValueRemoved());
				}
			}
		});
		TitledPane statisticsPane = new TitledPane("By Statisctic", vbStatiscits);
		statisticsPane.setAnimated(false);
		
		
		Accordion root = new Accordion();
		root.getPanes().addAll(columnPane,groupPane,statisticsPane);

		root.setExpandedPane(columnPane);
		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		popOver.setAutoHide(false); // we will do our own
		// With auto-hide off, the pop-over closes when it loses focus.
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue) {
					forceClose();
				}
			}
		});
	    return popOver;
	}
	
	/**
	 * Rebuilds the tree from each column's save key. Each ':' part reuses the first child with the
	 * same value or creates a new item, so columns that share leading parts share those nodes:
	 * keys 'A:B:x' and 'A:B:y' give A, then B, then x and y. Every new item is bound to the column
	 * that created it, including items above the last part. Every column must be a
	 * StatsGridTableColumn. The method returns the last item of the last column's path, or null
	 * when the table has no columns.
	 */
	private CheckBoxTreeItem<String> populateTree(TableView table, CheckBoxTreeItem<String> treeViewRootItem) {
		
		CheckBoxTreeItem<String> root = null;
		treeViewRootItem.getChildren().clear();
		
		for(Object obj:table.getColumns()) {
			StatsGridTableColumn<?,?> tableColumn = (StatsGridTableColumn<?,?>)obj;
			String[] parts = tableColumn.getSaveKey().split(":");
			root = treeViewRootItem;
			for(String s:parts) {
				boolean found = false;
				for(TreeItem<String> ri:root.getChildren()) {
					if(ri.getValue().equals(s)) {
						root = (CheckBoxTreeItem<String>)ri;
						found = true;
						break;
					}
				}
				if(!found) {
					CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
					checkBoxTreeItem.selectedProperty().bindBidirectional(tableColumn.visibleProperty());
					root.getChildren().add(checkBoxTreeItem);
					root = checkBoxTreeItem;
				}
			}
		}
		return root;

	}

	/**
	 * Adds one column under the path given by splitting key on ':', creating only the items that
	 * are missing, and returns the item at the end of the path for a later removeColumn call. The
	 * second part names a channel and the third a statistic, and an unticked checkbox for either
	 * hides the new column. With key 'R:ch1:max' and 'max' unticked, the column is made invisible
	 * before it is bound to the new last item.
	 */
	public CheckBoxTreeItem<String> addColumn(StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> tableColumn,String key) {
		CheckBoxTreeItem<String> root = null;
		String[] parts = key.split(":");
		String lastPart = parts[(parts.length - 1)];
		boolean isGroupMember = false;
		boolean groupDefaultVisible = true;
		boolean isStatisticsMember = false;
		boolean statisticsDefaultVisible = true;
		String groupName = null;
		String statsName = null;
		if(parts.length > 1) {
			groupName = parts[1];
			isGroupMember = true;
			// Registers the channel, with a ticked checkbox, the first time it is seen, and
			// returns the checkbox's current state.
			groupDefaultVisible = updateGroupMap(groupName);
		}
		if(parts.length > 2) {
			statsName = parts[2];
			isStatisticsMember = true;
			// Same for the statistic name, whose state becomes the new column's default
			// visibility.
			statisticsDefaultVisible = updateStatisticsMap(statsName);
		}
		root = columnTreeViewRootItem;
		for(String s:parts) {
			boolean found = false;
			// the last matching child wins
			for(TreeItem<String> ri:root.getChildren()) {
				if(ri.getValue().equals(s)) {
					root = (CheckBoxTreeItem<String>)ri;
					found = true;
				}
			}
			if(!found) {
				
				tableColumn.visibleProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						if(newValue) return;
					}
					
				});
				CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
				// A new channel node takes the channel checkbox's state, so ticking the channel again
				// shows its columns.
				checkBoxTreeItem.setSelected(!s.equals(groupName) || groupDefaultVisible);
				// Only an item named like the key's last part is bound to the column; new items
				// above it are not bound.
				if(s.equals(lastPart)) {
					if(isStatisticsMember) {
						tableColumn.visibleProperty().set(statisticsDefaultVisible);
						checkBoxTreeItem.selectedProperty().set(statisticsDefaultVisible);
					}
					// bindBidirectional first copies the column's visible value into the item, so
					// the column's current visibility overrides the selection set just above.
					checkBoxTreeItem.selectedProperty().bindBidirectional(tableColumn.visibleProperty());
					if(isGroupMember) {
						// The node is not in the tree yet, so an unticked channel is applied to
						// the node itself, which also hides the bound column.
						if(!groupDefaultVisible) {
							checkBoxTreeItem.setSelected(false);
						}
					}
				}
				root.getChildren().add(checkBoxTreeItem);
				root = checkBoxTreeItem;
			}
		}
		return root;
	}
	
	private void addFieldToMap(ObservableMap<String,CheckBox> map,String keyStr,boolean isSelected) {
		if(!map.containsKey(keyStr)) {
			CheckBox cb = new CheckBox(keyStr);
			cb.setSelected(isSelected);
		}
		else {
			((CheckBox)map.get(keyStr)).setSelected(isSelected);
		}
	}

	/**
	 * Creates each statistic's checkbox once, ticked, with a listener that applies its state to
	 * the matching tree items. Putting it into the map is what makes the pane listener show it.
	 * The method returns the checkbox's current state.
	 */
	private boolean updateStatisticsMap(String keyStr) {
		CheckBox cb;
		if(!statisticsMap.containsKey(keyStr)) {
			cb = new CheckBox(keyStr);
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					setSelectedTreeStatistic(keyStr,newValue);
				}
			});
			statisticsMap.put(keyStr, cb);
		}
		else {
			cb =  statisticsMap.get(keyStr);
		}
		return cb.isSelected();
	}

	public void addFieldToGroupsMap(String keyStr,boolean isSelected) {
		addFieldToMap(groupMap, keyStr,isSelected);
	}


	/**
	 * Same pattern for channels, except that the listener drives setSelectedTreeChannel.
	 */
	private boolean updateGroupMap(String keyStr) {
		CheckBox cb;
		if(!groupMap.containsKey(keyStr)) {
			cb = new CheckBox(keyStr);
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					setSelectedTreeChannel(keyStr,newValue);
				}
			});
			groupMap.put(keyStr, cb);
		}
		else {
			cb = groupMap.get(keyStr);
		}
		return cb.isSelected();
	}

	/**
	 * Walks exactly three levels below the root and sets every item whose value equals keyStr,
	 * which is the statistic position in 'a:channel:stat' keys; the bound columns follow through
	 * the two-way binding.
	 */
	protected void setSelectedTreeStatistic(String keyStr, boolean newValue) {

		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for(TreeItem<String> rr:root.getChildren()) {
			for(TreeItem<String> rc:rr.getChildren()) {
				for(TreeItem<String> rs:rc.getChildren()) {
					if(rs.getValue().equals(keyStr)) {
						((CheckBoxTreeItem<String>)rs).setSelected(newValue);
					}
				}
			}
		}
	}
	
	/**
	 * Same walk, but two levels down for the channel position. Selecting a channel item cascades
	 * to its children and so to their columns.
	 */
	protected void setSelectedTreeChannel(String keyStr, boolean newValue) {

		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for(TreeItem<String> rr:root.getChildren()) {
			for(TreeItem<String> rc:rr.getChildren()) {
				if(rc.getValue().equals(keyStr)) {
					((CheckBoxTreeItem<String>)rc).setSelected(newValue);
				}
			}
		}
	}

	/**
	 * Removes the given item, then climbs its ancestors and also removes each one that has no
	 * other children. It stops at the first ancestor with other children or at the root, which it
	 * never removes. Removing x from A, B, x removes x, B and A, while with A, B and both x and y
	 * under B only x goes. A null item is ignored.
	 */
	public void removeColumn(CheckBoxTreeItem<String> cti) {
		List<CheckBoxTreeItem<String>> nodes = new ArrayList<CheckBoxTreeItem<String>>();
		try {
			if(cti == null) return;
			nodes.add(cti);
			cti = (CheckBoxTreeItem<String>) cti.getParent();
			while(cti != null && !cti.equals(columnTreeViewRootItem) ) {
				if(cti.getChildren().size() <= 1) {
					nodes.add(cti);
				}
				else {
					break;
				}
				cti = (CheckBoxTreeItem<String>) cti.getParent();
			}
			for(CheckBoxTreeItem<String> ci:nodes) {
				ci.getParent().getChildren().remove(ci);
			}
		}
		catch(Exception e) {
			
		}
	}

	/**
	 * Empties the tree and both maps, and the map listeners then drop the channel and statistic
	 * checkboxes from their panes.
	 */
	public void clear() {
		columnTreeViewRootItem.getChildren().clear();
		statisticsMap.clear();
		groupMap.clear();
	}

	public StatsGridProperties getCopyDefaultStatsGridProperties() {
		return copyDefaultStatsGridProperties;
	}

	public void setCopyDefaultStatsGridProperties(StatsGridProperties copyDefaultStatsGridProperties) {
		this.copyDefaultStatsGridProperties = copyDefaultStatsGridProperties;
	}

	public Map<String, ChannelProperties> getChannelPropertiesMap() {
		return channelPropertiesMap;
	}

	public void setChannelPropertiesMap(Map<String, ChannelProperties> channelPropertiesMap) {
		this.channelPropertiesMap = channelPropertiesMap;
	}
	
	/**
	 * Writes the visibility into the record named key in each channel that has one, skipping the
	 * other channels. setChannelPropertiesMap must have been called first.
	 */
	private void setStatisticsVisibility(String key, Boolean newValue) {
		boolean visible = newValue;
		Map<String,ChannelProperties> pm = getChannelPropertiesMap();
		for(String cKey:pm.keySet()) {
			ChannelProperties cp = pm.get(cKey);
			Map<String,ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);
			if(sp != null) {
				sp.setVisible(visible);
			}
		}
	}
	
	/**
	 * Returns true as soon as any channel has a statistic record under key.
	 */
	private boolean isStatisticInChannelPropertyMap(String key) {
		Map<String,ChannelProperties> pm = getChannelPropertiesMap();
		for(String cKey:getChannelPropertiesMap().keySet()) {
			ChannelProperties cp = getChannelPropertiesMap().get(cKey);
			Map<String,ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);
			if(sp != null) {
				return true;
			}
		}
		return false;
	}
}
