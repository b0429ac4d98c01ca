// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.other;

import javax.swing.JCheckBoxMenuItem;

public class MyJCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	public MyJCheckBoxMenuItem(String text) {
		super(text);
	}
}
