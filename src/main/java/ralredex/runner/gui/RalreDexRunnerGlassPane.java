/*
 * Paints an overlay on top of an LCD text area: custom characters as pixel blocks, an optional
 * grid of cell outlines, and a cursor in one of several styles. Cell positions come from the text
 * bounds of "A", plus a fixed leading between rows, offset from the text area's rectangle. The
 * setters for cursor type, position and grid repaint only when the value changes.
 * setCustomCharacterText does not repaint, so new text shows on the next paint. A blinking cursor
 * drives repaints through a shared timer listener that paint itself adds and removes.
 */
package ralredex.runner.gui;

import arcommon.MyTimer;
import arcommon.StringUtil;
import arcommon.ui.other.GUIUtil;

import ralredex.RalreDexJNI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public class RalreDexRunnerGlassPane extends JComponent {
	private static final long serialVersionUID = 1240209479125063278L;

	public enum CursorType {
		NOT_VISIBLE, DEBUG, NORMAL, BLINK
	}

	private JTextArea liquidCrystalDisplayJTextArea;
	private CursorType liquidCrystalDisplayCursor;
	private int cursorColumn;
	private int cursorRow;
	private boolean blink;
	private ActionListener blinkActionListener;
	/**
	 * Rows separated by newlines; each non-space char is looked up natively as a custom character,
	 * and spaces are empty cells.
	 */
	private String customCharacterText;
	private boolean viewGrid;

	public RalreDexRunnerGlassPane(JTextArea liquidCrystalDisplayJTextArea) {
		this.liquidCrystalDisplayJTextArea = liquidCrystalDisplayJTextArea;

		// -1 means no position; while either value is -1, paint draws no cursor and drops the
		// blink listener.
		cursorColumn = -1;
		cursorRow = -1;
	}

	@Override
	public void paint(Graphics graphics) {
		Rectangle rectangle = GUIUtil.calculateComponentRectangle(liquidCrystalDisplayJTextArea);

		int customCharacterColumns = 0;
		int customCharacterRows = 0;
		String[] customCharacterLines = null;

		if (customCharacterText != null) {
			customCharacterLines = customCharacterText.split("\n");
			// Column count comes from the first line only, and every row is read up to that width,
			// so each line is expected to be at least as long as the first.
			customCharacterColumns = customCharacterLines[0].length();
			customCharacterRows = customCharacterLines.length;
		}

		// Extra pixels per row: row r starts at r * (height + 0.7), e.g. with height 15 row 2
		// starts at int(31.4) = 31 pixels down.
		double leading = 0.7;

		// Calculate bounds once
		Rectangle2D bounds = GUIUtil.calculateTextBounds(liquidCrystalDisplayJTextArea, graphics, "A");

		if (viewGrid) {
			graphics.setColor(Color.LIGHT_GRAY);

			// Uses the custom character counts, so no grid is drawn when there is no custom
			// character text.
			for (int row = 0; row < customCharacterRows; row++) {
				for (int column = 0; column < customCharacterColumns; column++) {
					graphics.drawRect(rectangle.x + (int) (bounds.getWidth() * column), rectangle.y + (int) ((bounds.getHeight() + leading
							) * row), (int) bounds.getWidth(), (int) bounds.getHeight());
				}
			}
		}

		if (customCharacterText != null) {
			for (int row = 0; row < customCharacterRows; row++) {
				for (int column = 0; column < customCharacterColumns; column++) {
					char ch = customCharacterLines[row].charAt(column);

					if (ch == ' ') {
						continue;
					}

					int x = rectangle.x + (int) (bounds.getWidth() * column);
					int y = rectangle.y + (int) ((bounds.getHeight() + leading) * row);

					graphics.setColor(Color.BLACK);

					// Each returned byte is one pixel row of the glyph, drawn 3 pixels below the
					// previous one.
					byte[] liquidCrystalDisplayCustomCharacter = RalreDexJNI.getInterface().getLiquidCrystalDisplayCustomCharacter(ch);

					if (liquidCrystalDisplayCustomCharacter == null) {
						System.out.println("liquidCrystalDisplayCustomCharacter == null for " + (int) ch);
						continue;
					}

					for (int i = 0; i < liquidCrystalDisplayCustomCharacter.length; i++) {
						String bitString = StringUtil.byteToBitString(liquidCrystalDisplayCustomCharacter[i]);

						// the three high bits are skipped, only the low five bits are pixels
						for (int j = 3; j < bitString.length(); j++) {
							if (bitString.charAt(j) == '1') {
								// Pixel columns are spaced 2.3 apart as 3x3 squares: the first
								// kept digit (j=3) lands at x+1, and the last of an eight-digit
								// string (j=7) lands at x+int(9.2)+1 = x+10.
								graphics.fillRect(x + (int) ((j - 3) * 2.3) + 1, y + i * 3, 3, 3);
							}
						}
					}
				}
			}
		}

		// Done before the returns below, so the listener goes as soon as no blinking cursor is shown.
		if (liquidCrystalDisplayCursor == CursorType.BLINK && cursorColumn != -1 && cursorRow != -1) {
			// The timer listener is added once while the cursor is BLINK and removed on the first
			// paint after the type changes or the position is reset. Each tick flips blink and
			// repaints.
			if (blinkActionListener == null) {
				blinkActionListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						blink = !blink;
						repaint();
					}
				};

				MyTimer.addActionListener(6, blinkActionListener);
			}
		} else {
			if (blinkActionListener != null) {
				MyTimer.removeActionListener(blinkActionListener);
				blinkActionListener = null;
			}
		}

		// A null cursor type draws nothing, the same as NOT_VISIBLE.
		if (liquidCrystalDisplayCursor == null) {
			return;
		}

		if (liquidCrystalDisplayCursor == CursorType.NOT_VISIBLE) {
			return;
		}

		if (cursorColumn == -1 || cursorRow == -1) {
			return;
		}

		int widthOffset = (int) (bounds.getWidth() * cursorColumn);
		int heightOffset = (int) ((bounds.getHeight() + leading) * cursorRow);

		int x = rectangle.x + widthOffset;
		int y = rectangle.y + heightOffset;

		switch (liquidCrystalDisplayCursor) {
		case NOT_VISIBLE:
			// Unreachable, since NOT_VISIBLE returned above.
			throw new RuntimeException("Internal error");
		case DEBUG:
			graphics.setColor(Color.BLUE);
			graphics.drawRect(x, y, (int) bounds.getWidth(), (int) bounds.getHeight());
			break;
		case BLINK:
			// While blink is true nothing is drawn; otherwise control falls through to NORMAL, so
			// each timer tick switches between a hidden cursor and the underline.
			if (blink) {
				break;
			}
		case NORMAL:
			graphics.setColor(Color.BLACK);
			// The underline is two 1-pixel-high outlines just under the cell, at height-1 and
			// height+2.
			graphics.drawRect(x, y + (int) bounds.getHeight() - 1, (int) bounds.getWidth(), 1);
			graphics.drawRect(x, y + (int) bounds.getHeight() + 2, (int) bounds.getWidth(), 1);
			break;
		default:
			break;
		}
	}

	public CursorType getLiquidCrystalDisplayCursor() {
		return liquidCrystalDisplayCursor;
	}

	public void setLiquidCrystalDisplayCursor(CursorType liquidCrystalDisplayCursor) {
		// Repaints only on a real change, which also avoids needless repaint requests when the
		// same type is set each time.
		if (this.liquidCrystalDisplayCursor == liquidCrystalDisplayCursor) {
			return;
		}

		this.liquidCrystalDisplayCursor = liquidCrystalDisplayCursor;
		repaint();
	}

	public int getCursorColumn() {
		return cursorColumn;
	}

	public void setCursorColumn(int cursorColumn) {
		if (this.cursorColumn == cursorColumn) {
			return;
		}

		this.cursorColumn = cursorColumn;
		repaint();
	}

	public int getCursorRow() {
		return cursorRow;
	}

	public void setCursorRow(int cursorRow) {
		if (this.cursorRow == cursorRow) {
			return;
		}

		this.cursorRow = cursorRow;
		repaint();
	}

	public void setCustomCharacterText(String customCharacterText) {
		// No repaint here, unlike the other setters.
		this.customCharacterText = customCharacterText;
	}

	public void setViewGrid(boolean viewGrid) {
		if (this.viewGrid == viewGrid) {
			return;
		}

		this.viewGrid = viewGrid;
		repaint();
	}
}
