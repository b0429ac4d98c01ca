// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.window;

import arcommon.ui.other.GUIUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog on the focused window with a center component above OK and Cancel. Subclasses
 * call createComponents() from their constructor. OK saves and closes; the dialog is packed and
 * centered on its owner when first shown.
 */
public abstract class AbstractOKCancelSettingsJDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private boolean okPressed;
	private boolean shown;

	public AbstractOKCancelSettingsJDialog(String title) {
		super(GUIUtil.getFocusedWindow(), title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	protected abstract Component createCenterComponent();

	protected abstract void save();

	protected void createComponents() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createCenterComponent(), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		buttonPanel.add(okButton);
		okButton.addActionListener(e -> {
			save();
			okPressed = true;
			dispose();
		});
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(e -> dispose());
	}

	public boolean getOkPressed() {
		return okPressed;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !shown) {
			shown = true;
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}
}
