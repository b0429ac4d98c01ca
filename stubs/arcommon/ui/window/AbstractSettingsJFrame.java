// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.window;

import arcommon.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import arcommon.persistens.SettingsUtil;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

/**
 * A frame that is disposed on close and whose bounds are kept in the current settings under its
 * class name: restored when first shown (else packed and centered on the screen) and stored when
 * it is moved or resized.
 */
public abstract class AbstractSettingsJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private boolean shown;

	public AbstractSettingsJFrame(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !shown) {
			shown = true;
			AbstractSettingWithFrameDialogAndTableSettings settings = SettingsUtil.load();
			String windowName = getClass().getName();
			Rectangle bounds = settings.getWindowBounds(windowName);
			if (bounds != null) {
				setBounds(bounds);
			} else {
				pack();
				setLocationRelativeTo(null);
			}
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentMoved(ComponentEvent e) {
					settings.setWindowBounds(windowName, getBounds());
				}

				@Override
				public void componentResized(ComponentEvent e) {
					settings.setWindowBounds(windowName, getBounds());
				}
			});
		}
		super.setVisible(visible);
	}
}
