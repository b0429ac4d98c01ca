// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import javax.swing.JSlider;

public class MyJSlider extends JSlider {
	private static final long serialVersionUID = 1L;
}
