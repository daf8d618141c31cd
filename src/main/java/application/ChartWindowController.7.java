package application;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import Quarch.QChangeListener;
import telvaLio.ChAxisNamedDoublePair;

import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsListWrapper;

import csvUtils.CSVOptions;

import lanmeLia.LanmeLia;

import belbeVel.Quadrents;
import java.util.ArrayList;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>  {

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	
	// Annotation Controls	
	@FXML private ToggleButton tbtnAnnotate;
	
	ChartNavigationControls mainNavigation, timelineNavigation;
	
	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	
	// Timeline data stuff
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

	private double dragStartTimelineY = 0D;

	private Point2D dragStartTimelinePoint = null;
	private Point2D dragEndTimelinePoint = null;
	private Point2D dragTimelineHighlight = null;

	private ContextMenu mainChart2dContextMenu = new ContextMenu();
	private ContextMenu timelineContextMenu  = new ContextMenu();

	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

	/**
	 * Holds the last mouse position of a corner-control drag and the quadrant that was grabbed;
	 * the point is replaced on every drag event.
	 */
	class HighlightControl {
		public Point2D point;
		public Quadrents quadrent;
		public HighlightControl(Point2D point, Quadrents quadrent) {
			this.point = point;
			this.quadrent = quadrent;
		}
	}

	/**
	 * Non-null only between a press on a highlight corner and the following release.
	 */
	private HighlightControl timelineHighlightControl = null;
	
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseOver;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseExited;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasMouseHandler;
	
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseDragged;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseReleased;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMousePressed;
	private EventHandler<ScrollEvent> timeline2dCanvasSetDataAreaOnScroll;
	
	/**
	 *  Handles any status and management changes for the timeline canvas  
	 */
	private void initTimelineHandlers() {

		// queue a navigation window update whenever the timeline has been resized
		timeline2dCanvas.hasResizedProperty.addListener(
				new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						// The resize notification only queues the command; Platform.runLater adds
						// it on the FX application thread after the current change has finished,
						// and a change back to false is ignored.
						if (newValue == true) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);
								}
							});
						}
					}
				});

		timeline2dCanvas.setXCursorOnDragPositionChange(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,
					Number newValue) {
			}});

		// Timeline highlight draggable controls
		timeline2dCanvasSetDataCanvasOnMouseOver = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (timeline2dCanvas.highlightArea_isPointIn(mouseEvent.getX(), mouseEvent.getY())) {
					Cursor curr = timeline2dCanvas.setCursorForRegion(mouseEvent);
					Globals.primaryStage.getScene().setCursor(curr);
				} else {
					Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
				}				
			}
		};
		timeline2dCanvasSetDataCanvasOnMouseExited = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);												
			}
		};
		timeline2dCanvasSetDataCanvasMouseHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Any click on the timeline first closes an open context menu. A secondary-button
				// or popup-trigger click then reopens it at the pointer.
				if (timelineContextMenu.isShowing()) {
					timelineContextMenu.hide();
				}

				if (mouseEvent.isPopupTrigger() || mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
					LanmeLia ec = timeline2dCanvas.getMouseEventArea();
					timelineContextMenu.show(ec, mouseEvent.getScreenX(), mouseEvent.getScreenY());
				}

				// A primary double click resets the view around the click; a primary single click
				// is passed through to the main chart.
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {       		
					
					// double click on primary button
		        	if (mouseEvent.getClickCount() == 2)
		        	{
		        		// mimic double-click functionality of high level View.
		        		// maximise the size of the view-able data area. 
		        		// re-size the high-light window to be a tenth part of the data area width 
    					double x = mouseEvent.getX();
    					// The record number is truncated to a long when the main chart is centred
    					// on it.
    					double clickRecNo = timeline2dCanvas.xToRecNumber(x);
    					
    					// set the main chart to release the axes and then handle that change
    					mainChart2dCanvas.releaseAxesScale();
    					
    					// Stop the main chart from automatically scrolling window
    					mainNavigation.setPaused(true);
    					
    					// Sets the range for the main chart on the timeline
    					mainNavigation.setChartCentreRecNo((long) clickRecNo);
    					
    		            timeline2dCanvas.highlightArea_maximiseYHeight();
    		                		            
    		            long recRange[];
    		            // The default window is a tenth of the data area width, capped below so it
    		            // never spans more than 250,000 records. Example: an 800 px area gives 80
    		            // px; if 80 px covers 1,000,000 records, the divisor is 4 and the width
    		            // becomes 20 px, about 250,000 records.
    		            double tenPCDisplayWidth = timeline2dCanvas.getDataAreaWidth()/10.0;
    		            
    		            // if the ten per cent window spans more records than wanted
    		            // then divide the width by the factor (number records/number wanted)     		            
    		            recRange = timeline2dCanvas.getRecordRangeForXRange(0, tenPCDisplayWidth);
    		            long recRange2 = recRange[1]-recRange[0];
    		            long spreadRecPoints = 250000L;
    		            if (recRange2>spreadRecPoints) {
    		            	double divisor = recRange2 / (double) spreadRecPoints;
    		            	tenPCDisplayWidth = tenPCDisplayWidth / divisor;
    		            }

    		            // centre the position of the drawn window at the mouse click X
    		            double newX = Math.max(x - (tenPCDisplayWidth/2), 0);
    		            
    		            // set the size and position. This will trigger the calculation of
    		            // the new record ranges
    					timeline2dCanvas.highlightArea_adjustXandWidth(newX, tenPCDisplayWidth);
    					recRange = timeline2dCanvas.highlightArea_getRecordRange();
    					mainNavigation.setChartRecRange(recRange[0], recRange[1]);
		        	} else {

		        		mainChart2dCanvas.handledByLanmeLia(mouseEvent);
		        	}
		        		}
			}};
			
			timeline2dCanvasSetDataAreaOnMouseDragged = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					Cursor highlightDataAreaCursor = timeline2dCanvas.highlightArea_getCursor();

					// Only one drag mode runs per event, in this priority: whole-window move or
					// edge resize, then a new region being drawn, then a corner control. The press
					// handler sets exactly one of the three, and release clears them all.
					if (dragTimelineHighlight != null) {
						if (highlightDataAreaCursor.equals(Cursor.E_RESIZE) || 
								highlightDataAreaCursor.equals(Cursor.W_RESIZE)){
							timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - dragTimelineHighlight.getX(), mouseEvent.getY()
									- dragTimelineHighlight.getY(),highlightDataAreaCursor);

						} else  if (highlightDataAreaCursor.equals(Cursor.N_RESIZE) || 
								highlightDataAreaCursor.equals(Cursor.S_RESIZE)){
							timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - dragTimelineHighlight.getX(), mouseEvent.getY()
									- dragTimelineHighlight.getY(),highlightDataAreaCursor);

						} else {

							double xDelta = mouseEvent.getX() - dragTimelineHighlight.getX();
							double yDelta;
							if (mouseEvent.isControlDown()) {
								yDelta = mouseEvent.getY() - dragTimelineHighlight.getY();
							} else {
								yDelta = 0D;
							}

							timeline2dCanvas.highlightArea_move(xDelta, yDelta);

						}
						// The reference point is reset after each event, so every delta is the
						// movement since the previous drag event rather than since the press.
						dragTimelineHighlight = new Point2D(mouseEvent.getX(), mouseEvent.getY());

					} else if (dragStartTimelinePoint != null) {
						timeline2dCanvas.highlightArea_setDragging(true);

						dragEndTimelinePoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());

						// The region is redrawn from the fixed press point to the current point on
						// every drag event.
						timeline2dCanvas.highlightArea_RegionDraw(dragStartTimelinePoint, dragEndTimelinePoint,true);

					} else if (timelineHighlightControl != null) {						
						timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - timelineHighlightControl.point.getX(),	mouseEvent.getY()
								- timelineHighlightControl.point.getY(), highlightDataAreaCursor);						
						// The stored point is updated for the same reason, so deltas stay
						// incremental.
						timelineHighlightControl.point = new Point2D(mouseEvent.getX(), mouseEvent.getY());
					}
				}
			};
			timeline2dCanvasSetDataAreaOnMouseReleased = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// end any drag in progress
					dragStartTimelinePoint = null;
					// Clearing all three drag states on release ensures the next press starts a
					// fresh drag instead of continuing the previous one.
					dragTimelineHighlight = null;
					timelineHighlightControl = null;
					timeline2dCanvas.highlightArea_setDragging(false);
				}
			};
			timeline2dCanvasSetDataAreaOnMousePressed = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// A press inside the highlight starts either a corner drag, for the four
					// quadrant values, or a whole-window drag for any other value. A press outside
					// starts drawing a new region from this point.
					if (timeline2dCanvas.highlightArea_isPointIn(mouseEvent.getX(), mouseEvent.getY())) { 

						timeline2dCanvas.highlightArea_setDragging(true);
						// The main chart is paused on every press so its automatic scrolling does
						// not fight the range set by the drag.
						mainNavigation.setPaused(true);

						Quadrents quad = timeline2dCanvas.highlightArea_isPointInActiveArea(mouseEvent.getX(), mouseEvent.getY());
						switch (quad) {
						case qI:
						case qII:
						case qIII:
						case qIV:
							timelineHighlightControl = new HighlightControl(new Point2D(mouseEvent.getX(), mouseEvent.getY()), quad);
							break;
						default:

							dragTimelineHighlight = new Point2D(mouseEvent.getX(), mouseEvent.getY());
						}

					} else {			        		

						mainNavigation.setPaused(true);

						double xPosition = mouseEvent.getX();
						dragStartTimelineY = mouseEvent.getY();
						dragStartTimelinePoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
					}
				}
			};
			timeline2dCanvasSetDataAreaOnScroll = new EventHandler<ScrollEvent>() {
				@Override
				public void handle(ScrollEvent event) {
					// perform window pan only if chart is paused
					if (!timelineNavigation.isPaused()) return;
					
					double deltaY = event.getDeltaY();
					if ( deltaY < 0 ){
						timelineNavigation.doScrollBarPanLeft();
					} else {
						timelineNavigation.doScrollBarPanRight();
					}
				}
			};
			
			// add listener to highlight window record range change.
			// when the high light area position on the x-axis changes, the corresponding record
			// range changes and the main chart time window slides accordingly
			timeline2dCanvas.highlightArea_addXPosOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							// These listeners react only while the highlight is visible and being
							// dragged, so programmatic changes to the highlight do not move the
							// main chart.
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();

								// set the main chart time range to the selected range on the
								// timeline highlight area display window
								mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
							}			
						}});

			// when the high light area position on the y-axis changes, the corresponding
			// value range changes and the main chart scale also slides accordingly
			timeline2dCanvas.highlightArea_addYPosOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								// Vertical moves and height changes drive the main chart's Y
								// scale, while X moves and width changes drive its record range.
								ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
								
								// set the main chart value scale to the selected range on the
								// timeline highlight area display window
								mainChart2dCanvas.setYScaleMinMax(scaleData);
							}			
						}});

			// add listener to highlight area width change
			timeline2dCanvas.highlightArea_addWidthOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();

								// set the main chart time range to the selected range on the
								// timeline highlight area display window
								mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
							}			
						}});

			// when the high light area height on the y-axis changes, the corresponding
			// value range changes and the main chart scale also changes accordingly
			timeline2dCanvas.highlightArea_addHeightOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
								
								// set the main chart value scale to the selected range on the
								// timeline highlight area display window
								mainChart2dCanvas.setYScaleMinMax(scaleData);
							}			
						}});
	}
	
	
	/**
	 * Records whether the timeline handlers are currently installed, so enabling or disabling
	 * twice does nothing.
	 */
	private boolean timeline2dCanvasUsetInteractionEnabled = false; 
	private void setTimeline2dCanvasUsetInteractionEnable(boolean enabled) {
		// This guard prevents the same handlers from being added twice or removed when they are
		// not installed.
		if (timeline2dCanvasUsetInteractionEnabled == enabled) return;
		timeline2dCanvasUsetInteractionEnabled = enabled;
		
		if (enabled) {
			timeline2dCanvas.setDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);		
			timeline2dCanvas.setDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
			timeline2dCanvas.setDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
			timeline2dCanvas.setDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
			timeline2dCanvas.setDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
			timeline2dCanvas.setDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
			timeline2dCanvas.setDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
		} else {
			timeline2dCanvas.removeDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);		
			timeline2dCanvas.removeDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
			timeline2dCanvas.removeDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
			timeline2dCanvas.removeDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
			timeline2dCanvas.removeDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
			timeline2dCanvas.removeDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
			timeline2dCanvas.removeDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
			
		}
	}
	
	
	private void initCanvasContextMenus() {

		initMainChart2dCanvasContextMenus();
		initTimelineCanvasContextMenus();
	}
	

	private void initMainChart2dCanvasContextMenus() {
		MenuItem newItem;		

		newItem = new MenuItem("Add Annotaton...");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				double timeX = mainChart2dCanvas.getPopupX();
				long recNo = mainChart2dCanvas.getPopupRecNo();
				tbtnAnnotate.selectedProperty().set(true);
				mainChart2dCanvas.createAnnotationAtRecord(recNo);
			}}); 
		mainChart2dContextMenu.getItems().addAll(newItem); 

		newItem = new MenuItem("Add Comment...");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				double timeX = mainChart2dCanvas.getPopupX();
				long recNo = mainChart2dCanvas.getPopupRecNo();
				tbtnAnnotate.selectedProperty().set(true);
				mainChart2dCanvas.createCommentAtRecord(recNo);
			}}); 
		mainChart2dContextMenu.getItems().addAll(newItem); 

		mainChart2dCanvas.setDataCanvasContextMenu(mainChart2dContextMenu);

	}
	
	private void preSaveTidyUp() {
		saveAnnotations();
	}

        
    private void initTimelineCanvasContextMenus() {

    	MenuItem miSaveRegion = new MenuItem("Save Region As...");
    	miSaveRegion.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			saveTimelineRangeAction();
    		}
    	});            	
    	timelineContextMenu.getItems().add(miSaveRegion);            	

    	MenuItem miExportToCSV = new MenuItem("Export to CSV...");
    	miExportToCSV.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			exportTimelineRangeAction();
    		}});
    	timelineContextMenu.getItems().add(miExportToCSV);

		timeline2dCanvas.setDataCanvasContextMenu(timelineContextMenu);
        
    	// add disabling for the two menu items above if running
    	isStreamRunning.addListener(new ChangeListener<Boolean>() 
    	{
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)   	    
    	    { 
    	        miSaveRegion.setDisable(newValue);
    	        miExportToCSV.setDisable(newValue);
    	    }
    	});    
    }
    
	@Override
	public void saveTimelineRangeAction() {
		// Annotations are saved before the range check, so they are saved even when the range is
		// rejected.
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getEnclosedRecordRange();
		// A negative start, or an end not after the start, makes the action return without saving.
		if (range[0]<0 || range[1] <=range[0]) return;
		
		saveRange(timeline2dCanvas.mainView, range);
	}

	@Override
	public void exportTimelineRangeAction() {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getEnclosedRecordRange();
		// The same range rule applies here: nothing is exported for a negative start or an empty
		// or reversed range.
		if (range[0]<0 || range[1] <=range[0]) return;

		exportRange(range);	
	}

	@Override
	public void saveAllData() {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getFullRecordRange();
		
		saveRange(timeline2dCanvas.mainView, range);	
	}

	@Override
	public void exportAllToCSV() {
		preSaveTidyUp();
		
		long[] range = timeline2dCanvas.getFullRecordRange();
		if (range[0]<0 || range[1] <=range[0]) return;
		
		exportRange(range);	
	}

	@Override
	public String exportAllToCSV(CSVOptions cSVOptions, boolean runAsSync) {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getFullRecordRange();
		return exportRange(cSVOptions, range, runAsSync);
	}
	
	@Override
	public void exportStatsGridToCSV() {
		hiddenStatsGridWindow();
		mainfxChart2dOptions.statsGridController.exportStatsGridToCSV("");
	}

}
