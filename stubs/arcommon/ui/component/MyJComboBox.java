// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import javax.swing.JComboBox;

public class MyJComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;
}
