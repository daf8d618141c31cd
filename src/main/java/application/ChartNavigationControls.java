package application;

import telvaLio.XAxisModes;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;
import javafx.util.Duration;

import properties.AppProperties;

/*
 * Values maintained:
 * chartDatasetStartRecNo, chartDatasetFinalRecNo - first and last recNo of the dataset; bound to the scroll bar range.
 * pointsInChart - no of points shown on chart.
 * chartStartRecNo - start rec for display; -1 means show the latest data.  Bound to the scroll bar value.
 * chartLastUpdateStartRecNo, chartLastUpdateEndRecNo - the records used to create the chart.
 * 
 *  State flags used to force a re-read of data:
 *  1.  pointsInChartChanged (boolean) - set when pointsInChart changes.
 *  2.  zoomLevelChanged (boolean) - set when zoomLevel changes.
 *  3.  chartStartRecNohanged (boolean) - set when chartStartRecNo changes.
 *  4.  chartDatasetFinalRecNoChanged (boolean) - set when chartDatasetFinalRecNo changes.
 *  
 */

/**
 * These support a toolbar that controls the chart display.
 * It maintains display settings and provides toolbar controls that manipulate the settings.
 *
 */
public class ChartNavigationControls {
	public ToolBar toolBar;
	public ChoiceBox<String> cbXAxisMode;
	public Button panFullLeft;
	public Button panFullRight;
	public Button panLeft;
	public Button panRight;
	public Button zoomOut;
	public Button zoomIn;
	public Label zoomFactor = null;
	public Button pause;
	public Button play;
	public Button resetView;
	public HBox newToolBarHBox;
	private ScrollBar scrollBar;
	
	private ToolBar newToolBar;
	public Button newZoomOut;
	public Button newZoomIn;
	public Label newZoomFactor = null;
	private Button newZoomMode;
	
	// Settings being monitored
	private XAxisModes xAxisMode;
	
	private LongProperty zoomedRecordsInChartProperty = new SimpleLongProperty(1);
	
	// Run Mode
	private boolean paused = false;
	public BooleanProperty pausedProperty = new SimpleBooleanProperty();
	
	// Controls supported
	private DoubleProperty pointsInChartProperty = new SimpleDoubleProperty(1);
	private LongProperty chartStartRecNoProperty = new SimpleLongProperty(-1);
	private LongProperty chartLastUpdateStartRecNoProperty = new SimpleLongProperty(-1);
	private LongProperty chartLastUpdateEndRecNoProperty = new SimpleLongProperty(-1);
	private LongProperty chartDatasetStartRecNoProperty = new SimpleLongProperty(-1);
	private LongProperty chartDatasetFinalRecNoProperty = new SimpleLongProperty(-1);
	private double zoomLevel = 1;
	public double minZoomLevel = 1d/(Math.pow(2, 10));
	public double maxZoomLevel = Double.MAX_VALUE;
	private double actualZoom = 1;
	private final long panDelta = 100;	// Recs to pan by at zoom level 1.
	private boolean dragZoomActive = false;
	private boolean recentring = false;
	private boolean liveSource = false;
	
	// Toolbar labels
	private Font tooltipFont = Font.getDefault();

	// debug
	public Label debugLabel;
	
	private final boolean enableDebugData = true;
	
	private Callback<Void, Void> newZoomModeOnActionCallback = null;
	private Callback<Void, Void> scrollBarOnChangeCallback = null;
	
	private DecimalFormat dfZoomLevel = new DecimalFormat("#.000");
	private static final String NewZoomModeLiveString = "Live";
	private static final String NewZoomModeFullString = "Full";
	private static final String NewZoomModeLiveToolTipString = "Reset Live Mode View and Scaling";
	private static final String NewZoomModeFullToolTipString = "Reset Scaling";
	
	private volatile boolean forceLatestDataFlag = false;
	/*
	 * Values to track changes in value that would cause us to need to re-read data from the relevant source and update the chart.
	 * A change of value sets the boolean to true.
	 * Use getAndSet() to read the changed value and set flag to false in one step.
	 */
	private AtomicBoolean pointsInChartChanged = new AtomicBoolean(false);
	private AtomicBoolean zoomLevelChanged = new AtomicBoolean(false);
	private AtomicBoolean chartStartRecNohanged = new AtomicBoolean(false);
	private AtomicBoolean chartDatasetFinalRecNoChanged = new AtomicBoolean(false);
	
	public void debugPrint() {
		System.out.println("paused " + paused);
		System.out.println("pausedProperty " + pausedProperty.get());
		System.out.println("pointsInChartProperty " + pointsInChartProperty.get());
		System.out.println("chartStartRecNoProperty " + chartStartRecNoProperty.get());
		System.out.println("chartLastUpdateStartRecNoProperty " + this.getChartLastUpdateStartRecNoProperty().get());
		System.out.println("chartLastUpdateEndRecNoProperty " + chartLastUpdateEndRecNoProperty.get());
		System.out.println("chartDatasetStartRecNoProperty " + chartDatasetStartRecNoProperty.get());
		System.out.println("chartDatasetFinalRecNoProperty " + chartDatasetFinalRecNoProperty.get());
		System.out.println("zoomLevel " + zoomLevel);
	}
	
	/**
	 * The new controls are built first; the old ones reuse setZoomLevel, which writes to both zoom
	 * labels once they exist.
	 */
	public ChartNavigationControls() {
		initNewControls();
		initOldControls();
	}
	

	private void setIcon(Button btn, String iconName) {
		Image btnImage = new Image(ChartNavigationControls.class.getResourceAsStream("icons/" + iconName));
	    ImageView imageView = new ImageView(btnImage);
	    imageView.setPreserveRatio(true);
	    btn.setScaleX(0.5);
	    btn.setScaleY(0.5);

	    // Sizes come from the new toolbar, so it must be created before any icon button.
	    btn.setMaxHeight(newToolBar.getMaxHeight());
	    btn.setPrefHeight(btn.getMaxHeight() - 2);
	    double btnHeight = btn.getHeight();
	    imageView.setFitHeight(btnHeight - 6);
	    
	    btn.setScaleShape(true);
	    btn.setGraphic(imageView);
	}

	
	/**
	 * Make the new controls and do the event handlers.
	 */
	private void initNewControls() {
		newToolBarHBox = new HBox();
		newToolBarHBox.setAlignment(Pos.CENTER_LEFT);
		// Scroll Bar
		scrollBar = new ScrollBar();
		scrollBar.setMaxWidth(Integer.MAX_VALUE);
		HBox.setHgrow(scrollBar, Priority.ALWAYS);

		// Tool Bar
		newToolBar = new ToolBar();
		newToolBar.setLayoutX(0);
		newToolBar.setLayoutY(0);
		newToolBar.setMinHeight(15);
		newToolBar.setPrefHeight(23);
		newToolBar.setMaxHeight(23);
		newToolBar.setMinWidth(15);
		newToolBar.setMaxWidth(240);
		
		newZoomIn = makeNewNavBtn("", "ic_zoom_in_black_18dp.png");
		newToolBar.getItems().add(newZoomIn);
		newZoomIn.setTooltip(new Tooltip("Zoom In"));
		
		newZoomFactor = new Label(Double.toString(zoomLevel));
		newZoomFactor.setMinWidth(50);
		newZoomFactor.setMaxWidth(50);
		
		// Sets the initial level to 1 and writes the formatted value into the label just added.
		setZoomLevel(1);
		newToolBar.getItems().add(newZoomFactor);

		newZoomOut = makeNewNavBtn("", "ic_zoom_out_black_18dp.png");
		newToolBar.getItems().add(newZoomOut);
		newZoomOut.setTooltip(new Tooltip("Zoom Out"));
		
		newZoomMode = new Button(NewZoomModeFullString);
		setNewZoomMode(false);
		newZoomMode.setMinHeight(newToolBar.getPrefHeight() - 0.0);
		newZoomMode.setMaxHeight(newToolBar.getPrefHeight() - 0.0);
		newZoomMode.setPrefHeight(newToolBar.getPrefHeight() - 0.0);
		newZoomMode.setMinWidth(-1);
		newZoomMode.setPrefWidth(-1);
		newZoomMode.setTextAlignment(TextAlignment.CENTER);
		
		newToolBar.getItems().add(newZoomMode);
		
		newToolBar.setMinWidth(230);
		newToolBar.setMaxWidth(230);
		
		newToolBarHBox.getChildren().addAll(scrollBar, newToolBar);
	
		initNewControlEvents();
	}
	
	private Button makeNewNavBtn(String str, String iconName) {
		String txt = " ";
		Button btn = new Button(txt);
		btn.setText(str);
		setIcon(btn, iconName);
		return btn;
	}



	private double getBoundedZoom(double zoom, double min, double max) {
		double retVal = zoom;
		if (retVal > max) {
			retVal = max;
		}
		if (retVal < min) {
			retVal = min;
		}
		return retVal;
	}

	/**
	 * Handles all new type events
	 */
	private void initNewControlEvents() {
		scrollBar.minProperty().bind(chartDatasetStartRecNoProperty);
		scrollBar.maxProperty().bind(chartDatasetFinalRecNoProperty);
		scrollBar.valueProperty().bindBidirectional(chartStartRecNoProperty);
		scrollBar.setUnitIncrement(1.0);
		
		scrollBar.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Keep the scroll bar value within the dataset range
				if (chartDatasetFinalRecNoProperty.longValue()<0) {
					// -1 max causes problems
					return;
				}
					
				// Keeps the visible page inside the dataset; if the page is wider than the dataset
				// the start is clamped to the dataset start instead. Setting the value here
				// re-enters this listener, which then passes the checks and fires the callback
				// once.
				if (newValue.longValue() + scrollBar.getVisibleAmount() > chartDatasetFinalRecNoProperty.longValue()) {
					// Too far to the right
					long value = (long) (chartDatasetFinalRecNoProperty.longValue() - scrollBar.getVisibleAmount());
					if (value < chartDatasetStartRecNoProperty.longValue()) {
						value = chartDatasetStartRecNoProperty.longValue();
					}
					scrollBar.valueProperty().set(value);
					return;
				}
				
				if (newValue.longValue() < chartDatasetStartRecNoProperty.longValue()) {
					// Too far to the left
					 scrollBar.valueProperty().set(chartDatasetStartRecNoProperty.longValue());
					return;
				}

				
				// Only reachable when the dataset start is below -1, since the left clamp above
				// returns first otherwise.
				if (newValue.longValue() < -1) {
					// Set slider to 0 and lose the constraint.  
					// This allows slider to be manipulated and used to select a value.
					scrollBar.valueProperty().set(0);
					return;
				}
				// a zoom's or a double-click's recentring of the chart is no scroll for the callback
				if (getScrollBarOnChangeCallback() != null && !recentring) {
					getScrollBarOnChangeCallback().call(null);
				}
		    }
		});
		
		zoomedRecordsInChartProperty.addListener(new ChangeListener<Number>() {
			@Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// The visible amount is the page width in records, so the thumb size tracks the
				// zoom; the unit increment is a tenth of that.
				scrollBar.setVisibleAmount(getZoomedRecordsInChart());
				// Set the unit increment to a tenth of a page.
				scrollBar.setUnitIncrement(scrollBar.getVisibleAmount() / 10);
		    }
		});
		
		getChartLastUpdateStartRecNoProperty().addListener(new ChangeListener<Number>() {
			@Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		    }
		});
		
		this.getChartLastUpdateEndRecNoProperty().addListener(new ChangeListener<Number>() {
			@Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		    }
		});
		
		this.chartDatasetFinalRecNoProperty.addListener(new ChangeListener<Number>() {
			@Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Recomputed when the dataset grows so the thumb size stays consistent with the
				// new range.
				scrollBar.setVisibleAmount(getZoomedRecordsInChart());
				// Set the unit increment to a tenth of a page.
				scrollBar.setUnitIncrement(scrollBar.getVisibleAmount() / 10);
		    }
		});

		
		newZoomIn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Rounds the current zoom up to a power of two before halving, so repeated clicks
				// step through 8, 4, 2, 1, 0.5 and so on. For example 3 rounds to 4 and becomes 2.
				// Zooming pauses the display so the live view does not snap back.
				double normalisedZoom = Math.pow(2D, Math.ceil(Math.log(getActualZoom()) / Math.log(2D)));
				double requiredZoom = getBoundedZoom(normalisedZoom / 2D, minZoomLevel, maxZoomLevel);
				setZoomLevel(requiredZoom);
				setPaused(true);
			}
		});
		
		newZoomIn.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				// Scrolling up zooms in and down zooms out, in finer steps than the buttons:
				// halving or doubling below 1, and steps of one above 1.
				double deltaY = event.getDeltaY();
				if (deltaY > 0) {
					decZoomLevelFrom(getActualZoom());
				} else {
					incZoomLevelFrom(getActualZoom());
				}
				setPaused(true);
			}
		});
		
		newZoomOut.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				double normalisedZoom = Math.pow(2D, Math.ceil(Math.log(getActualZoom()) / Math.log(2D)));
				// Doubles after rounding up to a power of two; for example 3 becomes 8. The upper
				// bound here is maxZoomLevel + 1, so the result can exceed maxZoomLevel and
				// setZoomLevel then leaves the stored level unchanged.
				double requiredZoom = getBoundedZoom((normalisedZoom * 2D), minZoomLevel, maxZoomLevel+1);
				setZoomLevel(requiredZoom);
				setPaused(true);
			}
		});
		
		newZoomOut.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				double deltaY = event.getDeltaY();
				if (deltaY > 0) {
					decZoomLevelFrom(getActualZoom());
				} else {
					incZoomLevelFrom(getActualZoom());
				}
				setPaused(true);
			}
		});
		
		newZoomMode.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (getNewZoomModeOnActionCallback()!=null) {
					getNewZoomModeOnActionCallback().call(null);
				}
			}
		});

	}


	/**
	 * @return the newZoomModeOnActionCallback
	 */
	public Callback<Void, Void> getNewZoomModeOnActionCallback() {
		return newZoomModeOnActionCallback;
	}


	/**
	 * @param newZoomModeCallback the newZoomModeOnActionCallback to set
	 */
	public void setNewZoomModeOnActionCallback(Callback<Void, Void> newZoomModeCallback) {
		this.newZoomModeOnActionCallback = newZoomModeCallback;
	}


	/**
	 * @return the scrollBarOnChangeCallback
	 */
	public Callback<Void, Void> getScrollBarOnChangeCallback() {
		return scrollBarOnChangeCallback;
	}


	/**
	 * @param scrollBarOnChangeCallback the scrollBarOnChangeCallback to set
	 */
	public void setScrollBarOnChangeCallback(Callback<Void, Void> scrollBarOnChangeCallback) {
		this.scrollBarOnChangeCallback = scrollBarOnChangeCallback;
	}


	/**
	 * These are pretty obsolete now.  All the functionality is available on the alternative control set above.
	 */
	private void initOldControls() {

		// Tool Bar
		toolBar = new ToolBar();
		toolBar.setLayoutX(0);
		toolBar.setLayoutY(0);
		toolBar.setMinHeight(15);
		toolBar.setPrefHeight(23);
		toolBar.setMaxHeight(23);
		toolBar.setMinWidth(15);
		toolBar.setMaxWidth(440);
		
		cbXAxisMode = new ChoiceBox<String>();
		cbXAxisMode.setMaxWidth(80);
		cbXAxisMode.setMaxHeight(100);
		cbXAxisMode.setPrefHeight(18);
		cbXAxisMode.getItems().setAll(XAxisModes.getAllAsStringList());
		AppProperties.getInstance();
		setxAxisMode(AppProperties.getInstance().getxAxisMode());
		AppProperties.getInstance();
		cbXAxisMode.setValue(AppProperties.getInstance().getxAxisMode().toString());
		cbXAxisMode.setScaleY(0.8);
		cbXAxisMode.setScaleX(0.8);
		toolBar.getItems().add(cbXAxisMode);

		addSeparator();
		
		panFullLeft = makeOldNavBtn("p");
		toolBar.getItems().add(panFullLeft);

		panLeft = makeOldNavBtn("B");
		toolBar.getItems().add(panLeft);
		
		
		zoomOut = makeOldNavBtn("-");
		toolBar.getItems().add(zoomOut);
		zoomOut.setTooltip(new Tooltip("Zoom Out"));
		
		zoomFactor = new Label(Double.toString(zoomLevel));
		setZoomLevel(1);
		toolBar.getItems().add(zoomFactor);

		zoomIn = makeOldNavBtn("+");
		toolBar.getItems().add(zoomIn);
		zoomIn.setTooltip(new Tooltip("Zoom In"));
		
		panRight = makeOldNavBtn("F");
		toolBar.getItems().add(panRight);
		
		panFullRight = makeOldNavBtn("j");
		toolBar.getItems().add(panFullRight);
		
		addSeparator();
		
		pause = makeOldNavBtn("u");
		toolBar.getItems().add(pause);
		
		play = makeOldNavBtn("P");
		toolBar.getItems().add(play);
		
		addSeparator();
		
		resetView = makeOldNavBtn("r");
		resetView.setTooltip(makeTooltip("Reset View"));
		toolBar.getItems().add(resetView);
		
		// Debug
		debugLabel = new Label();
		toolBar.getItems().add(debugLabel);
		
		initOldControlEvents();
	}

	/**
	 * Adds a separator to the toolbar.
	 */
	private void addSeparator() {
		Separator sep = new Separator();
		toolBar.getItems().add(sep);
	}
	
	/**
	 * Makes a ToolTip.
	 * @param s
	 * @return ToolTip with the desired Tooltip.
	 */
	private Tooltip makeTooltip(String s) {
		Tooltip tt = new Tooltip(s);
		tt.setFont(tooltipFont);
		return tt;
	}
	
	/**
	 * Make a navigation button with a symbolic character.
	 * @param str
	 * @return
	 */
	private Button makeOldNavBtn(String str) {
		Button btn = new Button(str);
		btn.setFont(AppProperties.icnoFont2);
		return btn;
	}
	
	
	private double getPanByValue() {
		// Normalise pan delta to zoom level
		double panBy = panDelta * getZoomLevel();
		return panBy;
	}
	
	/**
	 * Panning moves the window the see different records, it doesn't change what is in the window.
	 */
	public void doPanLeft() {
		double panBy = getPanByValue();
		setChartStartRecNo(getChartStartRecNo() - (long)panBy);
		// getChartStartRecNo returns -1 in live mode, so panning left from live mode lands on
		// record 0 at most.
		if (getChartStartRecNo() < 0) {
			setChartStartRecNo(0);
		}
	}
	
	public void doPanRight() {
		double panBy = getPanByValue();
		setChartStartRecNo(getChartStartRecNo() + (long)panBy);
	}
	
	/**
	 * The number might be conveniently adjusted up/down by a mouse drag.
	 * @param n
	 */
	public void doPanByN(double n) {
		long startRecNo = getChartStartRecNo();
		// The pan amount is scaled by zoom, so a fixed drag distance moves the same span on screen
		// at any zoom.
		startRecNo += (long) (n * getZoomLevel());
		if (startRecNo < 0) {
			startRecNo = 0;
		}
		setChartStartRecNo(startRecNo);
	}
	
	public void doScrollBarPanLeft() {
		double panBy = getPanByValue();
		scrollBar.setValue(scrollBar.getValue() - panBy);
	}
	
	public void doScrollBarPanRight() {
		double panBy = getPanByValue();
		scrollBar.setValue(scrollBar.getValue() + panBy);
	}
	
	private void initOldControlEvents() {
		cbXAxisMode.getSelectionModel().selectedItemProperty()
			.addListener((observable, oldValue, newValue) -> setxAxisMode(XAxisModes.getByCode(newValue)));

		panFullLeft.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setChartStartRecNo(0);
			}
		});
		
		// Holding a pan button pans once at once, then after 300 ms repeats every 200 ms until
		// released.
		Timeline tlPanLeft = new Timeline();
		tlPanLeft.setDelay(Duration.millis(300));
		tlPanLeft.setCycleCount(Animation.INDEFINITE);
		tlPanLeft.setAutoReverse(false);
		tlPanLeft.getKeyFrames().add(new KeyFrame(Duration.millis(200), new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(final ActionEvent event) {
				doPanLeft();
		    }
		}));
		panLeft.armedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    	if (newValue) {
		    		doPanLeft();
		    		tlPanLeft.play();
		    	} else {
		    		tlPanLeft.stop();
		    	}
			}
		});
		
		panLeft.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				double deltaY = event.getDeltaY();
				if (deltaY < 0) {
					doPanLeft();
				} else {
					doPanRight();
				}
			}
		});
		
		
		zoomIn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (getZoomLevel() > minZoomLevel) {
					double normalisedZoom = Math.pow(2D, Math.ceil(Math.log(getZoomLevel()) / Math.log(2D)));
					setZoomLevel(normalisedZoom/2);
				}
			}
		});
		
		
		zoomIn.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				double deltaY = event.getDeltaY();
				if (deltaY < 0) {
					decZoomLevel();
				} else {
					incZoomLevel();
				}
			}
		});
		
		zoomOut.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (getZoomLevel() < maxZoomLevel) {
					double normalisedZoom = Math.pow(2D, Math.floor(Math.log(getZoomLevel()) / Math.log(2D)));
					setZoomLevel((normalisedZoom * 2D));
				} else {
					// Reaching the maximum switches to concatenated mode, level -1.
					setZoomLevel(-1);
				}
			}
		});
		
		
		zoomOut.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				double deltaY = event.getDeltaY();
				if (deltaY < 0) {
					decZoomLevel();
				} else {
					incZoomLevel();
				}
			}
		});
		
		
		Timeline tlPanRight = new Timeline();
		tlPanRight.setDelay(Duration.millis(300));
		tlPanRight.setCycleCount(Animation.INDEFINITE);
		tlPanRight.setAutoReverse(false);
		tlPanRight.getKeyFrames().add(new KeyFrame(Duration.millis(200), new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(final ActionEvent event) {
				doPanRight();
		    }
		}));
		panRight.armedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    	if (newValue) {
		    		doPanRight();
		    		tlPanRight.play();
		    	} else {
		    		tlPanRight.stop();
		    	}
			}
		});
		
		
		panRight.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				double deltaY = event.getDeltaY();
				if (deltaY < 0) {
					doPanLeft();
				} else {
					doPanRight();
				}
			}
		});
		

		panFullRight.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Shows the last page of the dataset, clamped to record 0 when the dataset is
				// shorter than one page.
				long start = getChartDatasetFinalRecNo() - getZoomedPointsInChart();
				if (start < 0) {
					setChartStartRecNo(0);
				} else {
					setChartStartRecNo(start);
				}
			}
		});
		
		pause.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setPaused(true);
			}
		});
		
		play.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setPaused(false);
			}
		});
		
		resetView.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
			}
		});
		
		
	}
	
	
	/**
	 * @param panDisabled
	 */
	public void setPanDisabled(boolean panDisabled) {
		panFullLeft.setDisable(panDisabled);
		panFullRight.setDisable(panDisabled);
		panLeft.setDisable(panDisabled);
		panRight.setDisable(panDisabled);
	}
	
	
	
	/**
	 * @return the zoomLevel
	 */
	public double getZoomLevel() {
		return zoomLevel;
	}


	/**
	 * @param zoomLevel the zoomLevel to set
	 */
	public void setZoomLevel(double zoomLevel) {
		/*
		 * In most cases, we want to keep the record we are looking at 
		 * in the same position.
		 */
		
		// Raise small positive zoom levels to the minimum
		if (zoomLevel < minZoomLevel) {
			if (zoomLevel > 0) {
				zoomLevel = minZoomLevel;
			}
		}
		
		double oldZoomLevel = this.zoomLevel;

		// Zero and negative levels other than -1 fall through here without changing
		// this.zoomLevel, since the step above only raises positive values to the minimum.
		if (zoomLevel >= minZoomLevel && zoomLevel <= maxZoomLevel) {
			this.zoomLevel = zoomLevel;
			setZoomedPointsInChart();
			displayZoomLevel(zoomLevel);
		} else {
			if (zoomLevel > maxZoomLevel) {
				zoomLevel = maxZoomLevel;
			}
		}
		
		// A zoom level of -1 marks concatenation: the whole dataset is squeezed into the chart. It
		// skips the range check above, so zoomLevel, the zoomed record count and the centring step
		// are handled only in this branch.
		if (zoomLevel == -1) {
			// Concatenation: constrain the zoom to the dataset size.
			zoomLevel = constrainZoom(zoomLevel);
			this.zoomLevel = zoomLevel;
			if (zoomLevel == -1) {
				if (zoomFactor!=null) {
					zoomFactor.setText("Con.");
				}
				if (newZoomFactor!=null) {
					newZoomFactor.setText(dfZoomLevel.format(getActualZoom()));
				}
			} else {
				displayZoomLevel(zoomLevel);
			}
		} else {
			recentring = true;
			// the scroll bar keeps the new start within the dataset by the new page width
			setZoomedRecordsInChart((long) (getPointsInChart() * zoomLevel));
			zoomOnCentre(oldZoomLevel, zoomLevel);
			recentring = false;
		}
		// Compared against the level on entry, so calling this again with the same level clears
		// the flag's pending state only if nothing else set it.
		zoomLevelChanged.set(oldZoomLevel != this.zoomLevel);
	}
	
	
	private void displayZoomLevel(double zoomLevel) {
		if (zoomFactor!=null) {
			zoomFactor.setText(dfZoomLevel.format(zoomLevel));
		}
		if (newZoomFactor!=null) {
			newZoomFactor.setText(dfZoomLevel.format(zoomLevel));
		}
	}


	private double constrainZoom(double zoomLevel) {
		double retVal;
		// Integer division of the record span by a double point count yields records per point; if
		// that exceeds maxZoomLevel the concatenated view is replaced by the maximum zoom. With
		// the default maxZoomLevel of Double.MAX_VALUE this branch is not taken.
		if ((getChartDatasetFinalRecNo() - getChartDatasetStartRecNo())/getPointsInChart() > maxZoomLevel) {
			retVal = maxZoomLevel;
		} else {
			retVal = zoomLevel;
		}
		return retVal;
	}

	
	private void zoomOnCentre(double oldZoomLevel, double newZoomLevel) {
		// Zoom on centre record being displayed.
		zoomInOnRelativePosition(0.5, oldZoomLevel, newZoomLevel);
	}
	
	
	private void zoomInOnRelativePosition(double relativePos, double oldZoomLevel, double newZoomLevel) {
		// No adjustment required if the point hasn't been set. (concatenation used)
		if (newZoomLevel != -1) {
			if (oldZoomLevel == -1) {				
				long currentPointsInChart = chartLastUpdateEndRecNoProperty.get() - getChartLastUpdateStartRecNoProperty().get();
				long newPointsInChart = (long) (getPointsInChart() * newZoomLevel);
				// Coming from concatenation there is no old ratio to scale by, so the new width
				// comes from the new zoom level, about the records shown. For example 1000 shown
				// records shrinking to 400 at relativePos 0.5 gives an adjustment of -300, moving
				// the shown start right by 300.
				long adjustment = (long)((newPointsInChart - currentPointsInChart) * relativePos);
				setChartStartRecNo(getChartLastUpdateStartRecNoProperty().get() - adjustment);
			} else {
				long currentPointsInChart = chartLastUpdateEndRecNoProperty.get() - getChartLastUpdateStartRecNoProperty().get();
				// The shown width scales by the zoom ratio. For example 1000 records going from
				// zoom 4 to 2 becomes 500, and half of the -500 change shifts the start right by
				// 250 to keep the centre.
				long newPointsInChart = (long) (currentPointsInChart * newZoomLevel / oldZoomLevel);
				long adjustment = (long)((newPointsInChart - currentPointsInChart) * relativePos);
				setChartStartRecNo(chartStartRecNoProperty.get() - adjustment);
			}
		}
	}
	
	
	/**
	 * Adjust zoom by the specified relative amount, zooming on the specified relative position.
	 * Called when drag zooming.
	 * 
	 * @param relativePos  0 to 1 - position of  chart that should be held on centre.
	 * @param zoomRelative - 0 to 1 to zoom in, > 1 to zoom out.
	 * 
	 */
	public void zoomInOnRelativePosition(double relativePos, double zoomRelative) {
		double oldZoom = getZoomLevel();
		double newZoom = getZoomLevel() * zoomRelative;
		// Out-of-range requests are ignored entirely rather than clamped, so a drag that would
		// pass the limits leaves the zoom as it was.
		if (newZoom < minZoomLevel || newZoom > maxZoomLevel) {
			// New zoom not valid - outside min/max range.
		} else {
			
			// Widening by half the old zoom on each side, then snapping to the zoom grid, keeps
			// the edge records within the measured span.
			long startRec = normaliseRecNumber((long) (getChartLastUpdateStartRecNo() - (oldZoom/2D)));
			if (startRec < 0) {
				startRec = 0;
			}
			long endRec = normaliseRecNumber((long) (getChartLastUpdateEndRecNo() + (oldZoom/2D)));
			
			// Calculate the actual number of records we will show, given our new zoom level.
			long currentRecordsInChart = endRec - startRec;
			long newRecordsInChart = (long) (currentRecordsInChart * newZoom / oldZoom);
			// As we are zooming in, we should have a reduced number of records.
			long adjustment = newRecordsInChart - currentRecordsInChart;
			// how much to be pushed off left/right, according to position of centre.
			long lhsAdjust = (long)(adjustment*relativePos);
			// relativePos is inverted here, so rhsAdjust takes the remaining share of the
			// adjustment.
			relativePos = 1-relativePos;
			if (relativePos < 0) {
				relativePos = 0;
			}
			long rhsAdjust = (long)(adjustment * relativePos);
			
			setStartEndRec(startRec - lhsAdjust, endRec + rhsAdjust);
		}
	}
	
	
	private void incZoomLevelFrom(double baseZoom) {
		// Below 1 the level doubles; at 1 and above it increases by one, so 0.5 becomes 1 and 3
		// becomes 4.
		if (baseZoom < 1) {
			baseZoom = baseZoom * 2;
		} else {
			baseZoom = baseZoom + 1;
		}
		setZoomLevel(baseZoom);
	}
	
	public void incZoomLevel() {
		incZoomLevelFrom(getZoomLevel());
	}
	
	private void decZoomLevelFrom(double baseZoom) {
		// Mirrors the increment: at 1 and below it halves, above 1 it drops by one.
		if (baseZoom <= 1) {
			baseZoom = baseZoom / 2;
		} else {
			baseZoom = baseZoom - 1;
		}
		setZoomLevel(baseZoom);
	}
	
	
	public void decZoomLevel() {
		decZoomLevelFrom(getZoomLevel());
	}
	
	
	/*
	 * Returns the start record normalised to the current zoom level, or -1 if not set.
	 */
	public long getChartStartRecNo() {
		// -1 is passed through unnormalised because it means show the latest data, and normalising
		// at zoom -1 would still give -1 but this keeps the meaning explicit.
		if (chartStartRecNoProperty.get() == -1) {
			return -1;
		}
		
		return normaliseRecNumber(chartStartRecNoProperty.get());
	}

	
	public long normaliseRecNumber(long recNo) {
		double actualZoom = zoomLevel;
		return (normaliseRecNumber(recNo, actualZoom));
	}

	public long normaliseRecNumber(long recNo, double zoom) {
		// Truncates the record number down to a multiple of the zoom, so records line up with
		// whole points. For example recNo 1237 at zoom 4 becomes 1236. Zoom 0 is never reached
		// from setZoomLevel, but a -1 zoom negates and truncates the same way.
		recNo = (long) (recNo / zoom);
		recNo = (long) (recNo * zoom);
		return recNo;
	}



	void setChartStartRecNo(long chartStartRecNo) {
		// A pending forceLatestData request overrides whatever start was asked for, once, and then
		// clears itself.
		if (forceLatestDataFlag) {
			forceLatestDataFlag = false;
			chartStartRecNo = -1;
		}
		// While a live source is running, the view is pinned to the latest data, so every pan or
		// zoom recentring is discarded until paused.
		if (liveSource && !isPaused()) {
			chartStartRecNo = -1;
		}
		// Anything below -1 is clamped to -1, so negative values from panning or recentring all
		// become show-latest.
		if (chartStartRecNo < -1) {
			chartStartRecNo = -1;
		}
		// Set Boolean to show whether value has changed.
		chartStartRecNohanged.set(chartStartRecNoProperty.get() != (long)chartStartRecNo);
		chartStartRecNoProperty.set(chartStartRecNo);
	}


	public void setChartCentreRecNo(long clickRecNo) {
		// No normalisation required 
		long midPoint = getZoomedPointsInChart() / 2;
		long newLeft = clickRecNo - midPoint;
		if (newLeft < 0) {
			newLeft = 0;
		}
		recentring = true;
		setChartStartRecNo(newLeft);
		recentring = false;
	}

	/**
	 * @return the chartLastUpdateStartRecNo
	 */
	long getChartLastUpdateStartRecNo() {
		return normaliseRecNumber(getChartLastUpdateStartRecNoProperty().get());
	}


	/**
	 * @param chartLastUpdateEndRecNo the chartLastUpdateStartRecNo to set
	 */
	void setChartLastUpdateStartRecNo(long chartLastUpdateEndRecNo) {
		this.getChartLastUpdateStartRecNoProperty().set(chartLastUpdateEndRecNo);
	}


	/**
	 * @return the chartLastUpdateEndRecNo
	 */
	long getChartLastUpdateEndRecNo() {
		return normaliseRecNumber(chartLastUpdateEndRecNoProperty.get());
	}


	/**
	 * @param chartLastUpdateEndRecNo the chartLastUpdateEndRecNo to set
	 */
	void setChartLastUpdateEndRecNo(long chartLastUpdateEndRecNo) {
		this.chartLastUpdateEndRecNoProperty.set(chartLastUpdateEndRecNo);
	}


	/**
	 * @return the chartDatasetStartRecNo
	 */
	public long getChartDatasetStartRecNo() {
		return normaliseRecNumber(chartDatasetStartRecNoProperty.get());
	}



	/**
	 * @param chartDatasetStartRecNo the chartDatasetStartRecNo to set
	 */
	public void setChartDatasetStartRecNo(long chartDatasetStartRecNo) {
		this.chartDatasetStartRecNoProperty.set(chartDatasetStartRecNo);
	}



	/**
	 * @return the chartDatasetFinalRecNo
	 */
	public long getChartDatasetFinalRecNo() {
		return normaliseRecNumber(chartDatasetFinalRecNoProperty.get());
	}



	/**
	 * @param chartDatasetFinalRecNo the chartDatasetFinalRecNo to set
	 */
	public void setChartDatasetFinalRecNo(long chartDatasetFinalRecNo) {
		// We should know when Chart Dataset Final Record No changes, as it has
		// a direct impact on scrollbar display and behaviour
		chartDatasetFinalRecNoChanged.set(chartDatasetFinalRecNoProperty.get() != chartDatasetFinalRecNo);
		this.chartDatasetFinalRecNoProperty.set(chartDatasetFinalRecNo);
	}



	/**
	 * @return the pointsInChart
	 */
	public double getPointsInChart() {
		return pointsInChartProperty.get();
	}

	

	/**
	 * @param pointsInChart the pointsInChart to set
	 */
	public void setPointsInChart(double pointsInChart) {
		// Always reSet ZoomRecordsValue on change of points in chart.
		this.pointsInChartChanged.set(pointsInChartProperty.get() != pointsInChart);
		this.pointsInChartProperty.set(pointsInChart);
		setZoomedPointsInChart();
	}
	
	private void setZoomedPointsInChart() {
		// Uses actualZoom, not zoomLevel, so the scroll bar's visible amount follows the zoom
		// reported through setActualZoom. For example 500 points at actualZoom 4 gives 2000
		// records.
		long nRecs = (long) (getPointsInChart() * actualZoom);
		setZoomedRecordsInChart(nRecs);
	}
	
	/**
	 * Number of records shown in the chart at the current zoom.
	 * @return
	 */
	private long getZoomedPointsInChart() {
		return getZoomedRecordsInChart();
	}


	/**
	 * @return the xAxisMode
	 */
	public XAxisModes getxAxisMode() {
		return xAxisMode;
	}


	/**
	 * @param xAxisMode the xAxisMode to set
	 */
	private void setxAxisMode(XAxisModes xAxisMode) {
		this.xAxisMode = xAxisMode;
	}


	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return pausedProperty.get();
	}


	/**
	 * @param paused the paused to set
	 */
	public void setPaused(boolean paused) {
		// Only a live source can run; for any other source the display always stays paused.
		if (!liveSource) {
			// Can't be unpaused for non liveSource.
			paused = true;
		}
		pausedProperty.set(paused);
		// With a live source, exactly one of pause and play is enabled, and the old pan buttons
		// are usable only while paused.
		if (liveSource) {
			pause.setDisable(paused);
			play.setDisable(!paused);
			setPanDisabled(!paused);
		}
		// Resuming sets the start to -1 so the chart jumps to the newest records.
		if (!paused) {
			// Now running!  Everything should jump to 'live' mode.
			setChartStartRecNo(-1);
		}
	}
	
	public void setStartEndRec(long startRec, long endRec) {
		double nRecords = endRec - startRec;
		// Zoom is records per point. For example 2000 records over 500 points gives zoom 4. The
		// zoom is set before the start so zoom recentring does not move the requested start.
		double zoomLevel = nRecords / getPointsInChart();
		setStartRecZoom(startRec, zoomLevel);
	}


	public void setStartRecZoom(long startRec, double zoomLevel) {
		setZoomLevel(zoomLevel);
		setChartStartRecNo((long) startRec);
	}
	
	
	
	/**
	 * Enables or disables the buttons that control a run.
	 * @param disable
	 */
	public void setRunTimeControlsDisabled(boolean disable) {
		play.setDisable(disable);
		pause.setDisable(disable);
	}


	/**
	 * @return the dragZoomActive
	 */
	public boolean isDragZoomActive() {
		return dragZoomActive;
	}


	/**
	 * @param dragZoomActive the dragZoomActive to set
	 */
	public void setDragZoomActive(boolean dragZoomActive) {
		this.dragZoomActive = dragZoomActive;
	}


	/**
	 * @return the liveSource
	 */
	public boolean isLiveSource() {
		return liveSource;
	}


	private void setNewZoomMode(boolean liveSource) {
		if (liveSource) {
			newZoomMode.setText(NewZoomModeLiveString);
			newZoomMode.setTooltip(new Tooltip(NewZoomModeLiveToolTipString));
		} else {
			newZoomMode.setText(NewZoomModeFullString);
			newZoomMode.setTooltip(new Tooltip(NewZoomModeFullToolTipString));
		}
	}

	
	public boolean isNewZoomModeLive() {
		// The mode is read back from the button text, so these two checks depend on the text set
		// in setNewZoomMode.
		return newZoomMode.getText().equals(NewZoomModeLiveString);
	}
	
	
	public boolean isNewZoomModeFull() {
		return newZoomMode.getText().equals(NewZoomModeFullString);
	}
	

	/**
	 * @param liveSource the liveSource to set
	 */
	public void setLiveSource(boolean liveSource) {
		this.liveSource = liveSource;
		setNewZoomMode(liveSource);
		// Switching source resets the view to the latest data.
		setChartStartRecNo(-1);
	}
	
	
	/**
	 * This allows other classes to set a start and end point range of the data to show.
	 * This does require a few events to be fired as records will need to be re-read from file.
	 * @param startRec
	 * @param endRec
	 */
	public void setChartRecRange(long startRec, long endRec) {
		// Both ends are snapped to the current zoom's grid before the new zoom is worked out.
		startRec = normaliseRecNumber(startRec);
		endRec = normaliseRecNumber(endRec);
		double nRecords = endRec - startRec;
		double zoomLevel = nRecords / getPointsInChart();
		setZoomLevel(zoomLevel);
		setChartStartRecNo((long) startRec);
		// Need to force the update.
		this.chartStartRecNohanged.set(true);
	}


	/**
	 * @return the actualZoom
	 */
	public double getActualZoom() {
		return actualZoom;
	}


	/**
	 * @param actualZoom the actualZoom to set
	 */
	public void setActualZoom(double actualZoom) {
		// The change flag is set before clamping, so it reflects the requested value, not the
		// stored one. A zoom change not yet read is kept.
		if (this.actualZoom != actualZoom) {
			this.zoomLevelChanged.set(true);
		}
		if (actualZoom > maxZoomLevel) {
			this.actualZoom = maxZoomLevel;
			setZoomLevel(this.actualZoom);
		} else {
			this.actualZoom = actualZoom;
		}
		// In concatenated mode the new-toolbar label shows the actual zoom, since there is no
		// fixed level to display.
		if (getZoomLevel() == -1) {
			if (newZoomFactor != null) {
				newZoomFactor.setText(dfZoomLevel.format(actualZoom));
			}
		}
	}


	/**
	 * @return the chartLastUpdateStartRecNoProperty
	 */
	public LongProperty getChartLastUpdateStartRecNoProperty() {
		return chartLastUpdateStartRecNoProperty;
	}


	/**
	 * @return the chartLastUpdateEndRecNoProperty
	 */
	public LongProperty getChartLastUpdateEndRecNoProperty() {
		return chartLastUpdateEndRecNoProperty;
	}
	
	
	/*
	 * Sets the next refresh datapoint to be the most recent data items.
	 */
	public void forceLatestData() {
		forceLatestDataFlag = true;
	}

	/**
	 * @return the zoomedRecordsInChart
	 */
	private long getZoomedRecordsInChart() {
		return zoomedRecordsInChartProperty.get();
	}


	/**
	 * @param zoomedRecordsInChart the zoomedRecordsInChart to set
	 */
	private void setZoomedRecordsInChart(long zoomedRecordsInChart) {
		this.zoomedRecordsInChartProperty.set(zoomedRecordsInChart);
	}
	
	
	/**
	 * Method to determine if new data is to be read.
	 * This should be called periodically, as it will reset boolean values that detect state changes.  We don't want to
	 * miss any changes.
	 * 
	 * This will always read data in liveSource.
	 * 
	 * @return
	 */
	public boolean readNewData() {
		boolean retval = false;
		// Short-circuit evaluation means only the first set flag is cleared per call; any later
		// flags stay set and make the next call return true as well, so a change is never lost,
		// only reported one call later. A live source always returns true regardless of the flags.
		retval = retval || pointsInChartChanged.getAndSet(false) || zoomLevelChanged.getAndSet(false) || chartStartRecNohanged.getAndSet(false) || 
				this.chartDatasetFinalRecNoChanged.getAndSet(false) || this.isLiveSource();
		return retval;
	}

	
}
