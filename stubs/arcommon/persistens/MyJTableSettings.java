// A small replacement, written for this project, of the outside library arcommon.
package arcommon.persistens;

import java.io.Serializable;

/**
 * The stored settings of a table: its column widths.
 */
public class MyJTableSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private int[] columnWidths;

	public MyJTableSettings(int[] columnWidths) {
		this.columnWidths = columnWidths;
	}

	public int[] getColumnWidths() {
		return columnWidths;
	}
}
