package gardaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.scene.control.TextField;

/**
 * Keeps a text field's state in a plain field and pushes the caption and style of that state to
 * the real TextField only as queued calls, so callers need not be on the GUI thread.
 */
public class gardaNixTextField extends gardaNixBase {

	private TextField textField = null;

	//state dependent captions and styles
	List<String> captions = new ArrayList<String>();
	List<String> styles = new ArrayList<String>();

	/**
	 * Volatile so a state set on a worker thread is seen by readers on any thread.
	 */
	private volatile int state = 0;

	public gardaNixTextField(ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQ) {
		super();
		setGuiUpdateQueue(guiUpdateQ);
	}

	private void setTextFieldProperties() {
		// Nothing is queued until both the field and the queue are set. setTextField then pushes
		// the current state.
		if ((getTextField()==null) || (getGuiUpdateQueue()==null)) return;

		// Caption and style are captured now, so the queued call shows the state as it was at
		// posting time.
		String caption = getCaptionForState(getState());
		String style = getStyleForState(getState());
		getGuiUpdateQueue().add(() -> {
			if (caption!=null) getTextField().setText(caption);
			if (style!=null) getTextField().setStyle(style);
			return 0;
		});
	}

	public String getCaptionForState(int i) {
		// A state with no caption gives null, and the queued call then leaves the text unchanged.
		return captions.size()>i ? captions.get(i) : null;
	}

	/**
	 * Does not update the field. The change shows on the next setState or setTextField.
	 */
	public void setCaptionForState(int i, String val) {
		while (i >= captions.size()) captions.add(null);//ensure list is big enough
		captions.set(i, val);
	}

	public String getStyleForState(int i) {
		return styles.size()>i ? styles.get(i) : null;
	}

	public void setStyleForState(int i, String val) {
		while (i >= styles.size()) styles.add(null);//ensure list is big enough
		styles.set(i, val);
	}

	public void setState(int state) {
		this.state = state;
		setTextFieldProperties();
	}

	public int getState() { return state; }

	public TextField getTextField() {
		return textField;
	}

	public void setTextField(TextField textField) {
		this.textField = textField;
		setTextFieldProperties();
	}
}
