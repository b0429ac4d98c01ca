// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area in a scroll pane.
 */
public class MyJTextArea extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private JTextArea textArea = new JTextArea();

	public MyJTextArea() {
		setViewportView(textArea);
	}

	public void setText(String text) {
		textArea.setText(text);
	}

	public String getText() {
		return textArea.getText();
	}

	public void setEditable(boolean editable) {
		textArea.setEditable(editable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textArea.setEnabled(enabled);
	}
}
