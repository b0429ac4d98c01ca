// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of create, update and delete buttons. Once connected to a list, update and delete are
 * enabled only while the list has a selection.
 */
public abstract class CreateUpdateDeleteButtonBarJComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private JButton createButton;
	private JButton updateButton;
	private JButton deleteButton;
	private MyJList myJList;

	public CreateUpdateDeleteButtonBarJComponent(String createText, String updateText, String deleteText) {
		setLayout(new FlowLayout());

		createButton = new JButton(createText);
		add(createButton);
		createButton.addActionListener(e -> createPressed());

		updateButton = new JButton(updateText);
		add(updateButton);
		updateButton.addActionListener(e -> updatePressed());

		deleteButton = new JButton(deleteText);
		add(deleteButton);
		deleteButton.addActionListener(e -> deletePressed());
	}

	protected abstract void createPressed();

	protected abstract void updatePressed();

	protected abstract void deletePressed();

	public void connectJList(MyJList myJList) {
		this.myJList = myJList;
		myJList.addListSelectionListener(e -> updateButtonsEnabled());
		updateButtonsEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateButtonsEnabled();
	}

	private void updateButtonsEnabled() {
		boolean selected = (myJList == null) || (myJList.getSelectedIndex() != -1);
		createButton.setEnabled(isEnabled());
		updateButton.setEnabled(isEnabled() && selected);
		deleteButton.setEnabled(isEnabled() && selected);
	}
}
