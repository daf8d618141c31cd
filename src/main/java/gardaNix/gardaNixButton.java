/*
 * Wraps a JavaFX Button and queues each change to it on the shared guiUpdateQ as a
 * gardaNixCommand, which applies the change when the queue is drained. The setters store the
 * caption, image, visibility or disabled flag here, then queue commands only for values that
 * differ from the button. Nothing is queued until both a button and the queue are set. Captions
 * and images are kept per integer state, and setState moves the button to the entries for that
 * state. cmdAction is separate from the button's onAction handler and runs only through
 * fireCmdAction.
 */
package gardaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

public class gardaNixButton extends gardaNixBase {

	private Button  button = null;

	//state dependent images and captions
	List<ImageView> images = new ArrayList<ImageView>(); 
	/**
	 * Index is the state number; a state with no entry falls back to whatever the button currently
	 * shows.
	 */
	List<String> captions = new ArrayList<String>();

	private IntegerProperty stateProperty = new SimpleIntegerProperty();
	private boolean visible = true;
	private boolean disable;

	EventHandler<ActionEvent> 	guiOnAction 	= null;
	gardaNixCommand 				cmdAction 		= null; 

	public gardaNixButton(ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQ) {
		super();
		setGuiUpdateQueue(guiUpdateQ);
	}

	//============================================================================================================

	public void setGUIOnAction(EventHandler<ActionEvent> evh) {
		guiOnAction = evh;
		if (isGUIiLinked()) updateOnAction();
	}

	public void setCmdOnAction(gardaNixCommand cmdAction) {
		this.cmdAction = cmdAction;
	}

	public void fireCmdAction() {
		if (cmdAction!=null) cmdAction.execute();
	}
	
	//============================================================================================================

	private void setButtonProperties() {

		if (!isGUIiLinked()) return;

		updateOnAction();
		updateImage();
		updateCaption();
		updateVisible();
		updateDisabled();

	}

	/**
	 * The button's graphic must be null or an ImageView, or the cast fails. Because the values
	 * come from the button itself, the setVisible and setDisable calls find nothing to queue.
	 */
	private void copyButtonProperties() {
		Button b = getButton();
		guiOnAction 	= b.getOnAction();
		setImageForState(0, (ImageView) b.getGraphic());
		setCaptionForState(0, b.getText());

		setVisible(b.isVisible());
		setDisable(b.isDisable());
	}

	private final boolean isGUIiLinked() {
		if ((getButton()==null) || 
				(getGuiUpdateQueue()==null)) return false;
		return true;
	}


	private final void updateOnAction() {
		// Compares against the button as it is now, ignoring commands still in the queue, so two
		// changes made before the queue drains are both queued.
		if (getButton().getOnAction()!=guiOnAction) {
			getGuiUpdateQueue().add(() -> {
				getButton().setOnAction(guiOnAction);
				return 0;	
			});		
		}
	}

	private final void updateImage() {
		ImageView val = getImageForState(getState());
		if (getButton().getGraphic()!=val) {
			getGuiUpdateQueue().add(() -> {
				getButton().setGraphic(val);
				return 0;	
			});		
		}
	}


	private final void updateCaption() {

		String val = getCaptionForState(getState());
		// Strings are compared by reference, so an equal but distinct caption still queues an
		// update.
		if (getButton().getText()!=val) {
			getGuiUpdateQueue().add(() -> {
				getButton().setText(val);
				return 0;	
			});		
		}
	}

	private void updateVisible() {
		if (getButton().isVisible()!=isVisible()) {
			getGuiUpdateQueue().add(() -> {
				// The lambda reads isVisible() when it runs, so it applies the latest value, not
				// the one that caused it to be queued.
				getButton().setVisible(isVisible());
				return 0;	
			});		
		}
	}

	private void updateDisabled() {
		if (getButton().isDisable()!=isDisable()) {
			getGuiUpdateQueue().add(() -> {
				getButton().setDisable(isDisable());
				return 0;	
			});		
		}
	}



	//============================================================================================================
	//getters and setters

	public ImageView getImageForState(int i) { 
		// Example: with images for states 0 and 1 only, state 2 keeps the button's current
		// graphic.
		return images.size()>i ? images.get(i) : (ImageView) this.getButton().getGraphic();
	}

	public void setImageForState(int i, ImageView val) { 
		while (i >= images.size()) images.add(null);//ensure list is big enough
		images.set(i, val); 
	}

	public String getCaptionForState(int i) { 
		return captions.size()>i ? captions.get(i) : getButton().getText();
	}

	public void setCaptionForState(int i, String val) { 
		while (i >= captions.size()) captions.add(null);//ensure list is big enough
		captions.set(i, val); 
	}

	public IntegerProperty getStateProperty() { return stateProperty; }
	/**
	 * Replacing the property does not refresh the button; the next setter call does.
	 */
	public void setStateProperty(IntegerProperty stateProperty) { 
		this.stateProperty = stateProperty; 
	}

	public void setState(int state) { 
		stateProperty.set(state); 
		setButtonProperties();
	}

	public int getState() { return stateProperty.get(); }

	public Button getButton() { 
		return button; 
	}

	public void setButton(Button button) { 
		this.button = button;
		setButtonProperties();
	}

	public void setButtonAndProperties(Button button) { 
		this.button = button;
		// Reads the button's settings into this object, whereas setButton pushes this object's
		// settings to the button.
		copyButtonProperties();
	}

	public boolean isDisable() { return disable; }

	public void setDisable(boolean disable) { 
		this.disable = disable; 
		setButtonProperties();
	}

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { 
		this.visible = visible; 		
		setButtonProperties();
	}




}
