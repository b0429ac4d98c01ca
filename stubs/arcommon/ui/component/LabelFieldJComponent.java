// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Rows of a label and its field, and rows of check boxes.
 */
public class LabelFieldJComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final int INDENT_PIXELS = 20;

	private int rows;

	public LabelFieldJComponent() {
		setLayout(new GridBagLayout());
	}

	public void addLabelField(String label, JComponent field) {
		add(new JLabel(label), constraints(0, 1, 0, GridBagConstraints.NONE));
		add(field, constraints(1, 1, 0, GridBagConstraints.HORIZONTAL));
		rows++;
	}

	public void addCheckBox(JCheckBox checkBox) {
		addCheckBox(checkBox, new JComponent[0], 0);
	}

	/**
	 * The sub components go on the rows below the check box, indented by indent steps.
	 */
	public void addCheckBox(JCheckBox checkBox, JComponent[] subComponents, int indent) {
		add(checkBox, constraints(0, 2, 0, GridBagConstraints.NONE));
		rows++;
		for (JComponent subComponent : subComponents) {
			add(subComponent, constraints(0, 2, indent * INDENT_PIXELS, GridBagConstraints.NONE));
			rows++;
		}
	}

	private GridBagConstraints constraints(int column, int columns, int indentPixels, int fill) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		constraints.gridy = rows;
		constraints.gridwidth = columns;
		constraints.weightx = (fill == GridBagConstraints.HORIZONTAL) ? 1 : 0;
		constraints.fill = fill;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 4 + indentPixels, 2, 4);
		return constraints;
	}
}
