package application;

import ElraVio.FXChart2d;

import Quarch.QChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>
{
	private FXChart2d timeline2dCanvas;
	
	@FXML
	private AnchorPane chartWin;
	
	ChartNavigationControls mainNavigation;

	/**
	 * Track keyboard events -- Arrow key pan and +- zoom functions
	 */
	private void initKeyHandlers()
	{
		EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>()
		{
			private boolean isPriorityControl(Node focusedNode)
			{
				// text entry controls keep their own key handling
				if (focusedNode instanceof TextField || focusedNode instanceof Spinner)
					return true;
				
				return false;				
			}
			
			@Override public void handle(InputEvent event)
			{
				boolean syncNeeded=false;
				boolean consume=false;
				Scene scene = Globals.primaryStage.getScene();
				
				// The focus owner is taken from the primary stage's scene; with no focus owner it
				// is null, which isPriorityControl treats as not a text control.
				Node focusedNode = (Node)scene.focusOwnerProperty().get();
				boolean priorityControl = isPriorityControl(focusedNode); 
				
				boolean keyPressed = event.getEventType().getName().equals("KEY_PRESSED");				
				boolean keyControlPanel = !priorityControl;
				
				// Only process key presses when no text entry control has focus
				if (keyPressed && keyControlPanel)
				{
					KeyCode keyCode = ((KeyEvent)event).getCode();
					switch (keyCode)
					{
					case UP:
					case DOWN:
					case LEFT:
					case RIGHT:
		                   
		                case W:
		                case A:
		                case S:
		                case D:
		        {
		        	// Marks the highlight as being dragged before it moves; a key press while a
		        	// text control has focus clears this again.
		        	timeline2dCanvas.highlightArea_setDragging(true);

		        	// Exactly one of these four tests matches, so syncNeeded comes from that
		        	// single pan call.
		        	if ( keyCode==KeyCode.UP ||
		        		 keyCode==KeyCode.W ) { syncNeeded = timeline2dCanvas.highlightArea_pan(0,-10); }

		        	if ( keyCode==KeyCode.DOWN ||
		        		 keyCode==KeyCode.S) { syncNeeded = timeline2dCanvas.highlightArea_pan(0,+10); }

		        	if ( keyCode==KeyCode.LEFT ||
		        	     keyCode==KeyCode.A) { syncNeeded = timeline2dCanvas.highlightArea_pan(-10,0); }

		        	if ( keyCode==KeyCode.RIGHT ||
		        		 keyCode==KeyCode.D) { syncNeeded = timeline2dCanvas.highlightArea_pan(+10,0); }

		        	consume = true;
		        	event.consume();
		        	break;
		        }

				case MINUS:
				case EQUALS:
				case ADD:
				case SUBTRACT:
				case PLUS:
				{
					// keys from the keypad or the main keyboard:
					// * without ctrl -- grow / shrink the highlighted width
					// * with ctrl -- grow / shrink the highlighted height
					timeline2dCanvas.highlightArea_setDragging(true);

					// Ctrl selects the Y axis; without it the same keys change the X width.
					if (((KeyEvent)event).isControlDown())
					{
						// Y axis control enabled -- ctrl key pressed
						if (keyCode==KeyCode.PLUS ||
						    keyCode==KeyCode.ADD ||
							keyCode==KeyCode.EQUALS)	{ syncNeeded=true; timeline2dCanvas.highlightArea__adjustYHeight(5); }

						if (keyCode==KeyCode.MINUS ||
						    keyCode==KeyCode.SUBTRACT)	{ syncNeeded=true; timeline2dCanvas.highlightArea__adjustYHeight(-5); }
					}
					else
					{
						// X axis control -- no ctrl key
						if (keyCode==KeyCode.PLUS ||
						    keyCode==KeyCode.ADD ||
							keyCode==KeyCode.EQUALS)	{ syncNeeded=true; timeline2dCanvas.highlightArea_adjustXWidth(5); }

						if (keyCode==KeyCode.MINUS ||
						    keyCode==KeyCode.SUBTRACT)	{ syncNeeded=true; timeline2dCanvas.highlightArea_adjustXWidth(-5); }
					}

		        	consume = true;
					break;
				}
				default:
					break;
				}

				// sync offsets back to controls
				if (syncNeeded)
				{
					// Element 0 is passed as the start record and element 1 as the end.
					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
				}
				
				// event found and handled -- block further propagation
				if (consume) event.consume();
			}
			else
			if (keyPressed)
			{
				timeline2dCanvas.highlightArea_setDragging(false);
			}
				
				
		}};

		// Filters run before the focused control's own handlers, so consuming here keeps pan and
		// zoom keys from reaching other controls in the chart window.
		chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		// Release events also pass through the filter, but they never match KEY_PRESSED, so they
		// leave the highlight untouched.
		chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
	}
}
