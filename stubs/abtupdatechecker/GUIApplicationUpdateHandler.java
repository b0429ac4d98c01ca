// A stand-in, written for this project, for the update checker abtupdatechecker, whose update
// server can't be had.
package abtupdatechecker;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user about a newer version with an information dialog.
 */
public class GUIApplicationUpdateHandler extends AbstractUpdateHandler {
	private final boolean showWhenUpToDate;
	private final boolean showWhenNotInstalled;

	/**
	 * @param showWhenUpToDate also say so when the running version is the newest
	 * @param showWhenNotInstalled also tell a program that is not installed (run from its classes)
	 */
	public GUIApplicationUpdateHandler(String applicationName, String version, ApplicationState applicationState,
			boolean showWhenUpToDate, boolean showWhenNotInstalled) {
		super(applicationName, version, applicationState);
		this.showWhenUpToDate = showWhenUpToDate;
		this.showWhenNotInstalled = showWhenNotInstalled;
	}

	@Override
	public void versionChecked(String newestVersion, boolean newer) {
		if (applicationState == ApplicationState.NOT_INSTALLED && !showWhenNotInstalled) {
			return;
		}
		if (!newer && !showWhenUpToDate) {
			return;
		}
		String message = newer
				? "A newer version " + newestVersion + " of " + applicationName + " is available; you have " + version + "."
				: "You have the newest version " + version + " of " + applicationName + ".";
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), message, applicationName,
				JOptionPane.INFORMATION_MESSAGE));
	}
}
