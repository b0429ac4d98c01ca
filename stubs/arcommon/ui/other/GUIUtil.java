// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.other;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GUIUtil {

	public enum YesNoDialogAnswer {
		YES, NO, CANCEL
	}

	/**
	 * Closing the dialog counts as CANCEL.
	 */
	public static YesNoDialogAnswer showYesNoCancelDialog(String message) {
		switch (JOptionPane.showConfirmDialog(getFocusedWindow(), message, "Question",
				JOptionPane.YES_NO_CANCEL_OPTION)) {
		case JOptionPane.YES_OPTION:
			return YesNoDialogAnswer.YES;
		case JOptionPane.NO_OPTION:
			return YesNoDialogAnswer.NO;
		default:
			return YesNoDialogAnswer.CANCEL;
		}
	}

	public static void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(getFocusedWindow(), message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Opens at the folder of the initial name. A plain file name is preselected; a pattern like
	 * "*.xml" becomes the file filter, and its extension is added to a new name typed without one.
	 * An existing file is asked for with an open dialog, else with a save dialog. Returns the
	 * absolute file name, or null when cancelled.
	 */
	public static String selectAFile(String initialFileOrFolderWithPattern, boolean existing, String title) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(title);

		File initial = new File(initialFileOrFolderWithPattern);
		String name = initial.getName();
		String extension = null;
		if (initialFileOrFolderWithPattern.endsWith(File.separator) || initial.isDirectory()) {
			fileChooser.setCurrentDirectory(initial);
		} else {
			fileChooser.setCurrentDirectory(initial.getAbsoluteFile().getParentFile());
			if (name.matches("\\*\\.[^*?]+")) {
				extension = name.substring(2);
				fileChooser.setFileFilter(new FileNameExtensionFilter(name, extension));
			} else if (!name.contains("*") && !name.contains("?")) {
				fileChooser.setSelectedFile(initial.getAbsoluteFile());
			}
		}

		int result = existing ? fileChooser.showOpenDialog(getFocusedWindow())
				: fileChooser.showSaveDialog(getFocusedWindow());
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		String fileName = fileChooser.getSelectedFile().getAbsolutePath();
		if (!existing && extension != null && fileChooser.getFileFilter() instanceof FileNameExtensionFilter
				&& !fileChooser.getSelectedFile().getName().contains(".")) {
			fileName += "." + extension;
		}
		return fileName;
	}

	/**
	 * Returns the selected folder ending with a separator, or null when cancelled.
	 */
	public static String selectADirectory(String initialFolder, boolean existing, String title) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setCurrentDirectory(new File(initialFolder));

		int result = existing ? fileChooser.showOpenDialog(getFocusedWindow())
				: fileChooser.showSaveDialog(getFocusedWindow());
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		String folder = fileChooser.getSelectedFile().getAbsolutePath();
		return folder.endsWith(File.separator) ? folder : folder + File.separator;
	}

	/**
	 * The window that has the focus, else the active window, if it is showing; null when the
	 * application has none. A window just closed isn't taken, as a dialog made its child would
	 * bring it back hidden and keep the JVM alive.
	 */
	public static Window getFocusedWindow() {
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Window window = focusManager.getFocusedWindow();
		if (window == null || !window.isShowing()) {
			window = focusManager.getActiveWindow();
		}
		return window != null && window.isShowing() ? window : null;
	}

	/**
	 * Lets a FlowLayout panel wrap its components into more rows when it gets too narrow, and
	 * report a preferred size that holds all the rows. The width available is that of the
	 * enclosing scroll pane view port, else of the parent.
	 */
	public static void makePanelChangeSizeOnTooManyComponents(JPanel panel) {
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		panel.setLayout(new FlowLayout(flowLayout.getAlignment(), flowLayout.getHgap(), flowLayout.getVgap()) {
			private static final long serialVersionUID = 1L;
			private int preferredHeight = -1;

			@Override
			public Dimension preferredLayoutSize(Container target) {
				Dimension size = wrappedSize(this, target);
				preferredHeight = size.height;
				return size;
			}

			@Override
			public void layoutContainer(Container target) {
				super.layoutContainer(target);
				// After a change of width the number of rows may differ from the last preferred
				// size, so the parents have to lay out again.
				if (wrappedSize(this, target).height != preferredHeight) {
					SwingUtilities.invokeLater(() -> ((JComponent) target).revalidate());
				}
			}
		});
	}

	private static Dimension wrappedSize(FlowLayout flowLayout, Container target) {
		synchronized (target.getTreeLock()) {
			Container area = SwingUtilities.getAncestorOfClass(JViewport.class, target);
			if (area == null) {
				area = target.getParent() != null ? target.getParent() : target;
			}
			Insets insets = target.getInsets();
			int hgap = flowLayout.getHgap();
			int vgap = flowLayout.getVgap();
			int maxRowWidth = area.getWidth() > 0
					? area.getWidth() - insets.left - insets.right - 2 * hgap
					: Integer.MAX_VALUE;

			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				if (!target.getComponent(i).isVisible()) {
					continue;
				}
				Dimension size = target.getComponent(i).getPreferredSize();
				if (rowWidth > 0 && rowWidth + hgap + size.width > maxRowWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? hgap : 0) + size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + 2 * hgap,
					height + insets.top + insets.bottom + 2 * vgap);
		}
	}

	/**
	 * The bounds of the component in the coordinates of its root pane's glass pane.
	 */
	public static Rectangle calculateComponentRectangle(JComponent component) {
		Rectangle bounds = new Rectangle(0, 0, component.getWidth(), component.getHeight());
		if (component.getRootPane() == null) {
			return component.getBounds();
		}
		return SwingUtilities.convertRectangle(component, bounds, component.getRootPane().getGlassPane());
	}

	/**
	 * The bounds of the text drawn in the component's font.
	 */
	public static Rectangle2D calculateTextBounds(JComponent component, Graphics graphics, String text) {
		return component.getFontMetrics(component.getFont()).getStringBounds(text, graphics);
	}
}
