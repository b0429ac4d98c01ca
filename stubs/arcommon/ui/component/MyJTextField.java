// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import javax.swing.JTextField;

public class MyJTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	/**
	 * Wide enough for a name or a label.
	 */
	public MyJTextField() {
		super(20);
	}
}
