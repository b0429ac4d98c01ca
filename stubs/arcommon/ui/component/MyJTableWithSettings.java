// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import arcommon.persistens.MyJTableSettings;
import arcommon.persistens.SettingsUtil;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table in a scroll pane whose column widths are kept in the current settings under the table
 * id. The given defaults are used until the user resizes a column.
 */
public class MyJTableWithSettings extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final MyJTableSettings defaultSettings;
	private final JTable table = new JTable();

	public MyJTableWithSettings(String id, MyJTableSettings defaultSettings) {
		this.id = id;
		this.defaultSettings = defaultSettings;
		setViewportView(table);
	}

	/**
	 * The columns made from the model get the stored widths.
	 */
	public void setModel(TableModel tableModel) {
		table.setModel(tableModel);

		MyJTableSettings settings = SettingsUtil.load().getTableSettings(id);
		int[] widths = (settings != null ? settings : defaultSettings).getColumnWidths();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < Math.min(widths.length, columnModel.getColumnCount()); i++) {
			columnModel.getColumn(i).setPreferredWidth(widths[i]);
		}

		columnModel.addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) {
				// Only widths the user drags are stored, not those the table lays out itself.
				if (table.getTableHeader().getResizingColumn() != null) {
					storeColumnWidths();
				}
			}

			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
	}

	private void storeColumnWidths() {
		TableColumnModel columnModel = table.getColumnModel();
		int[] widths = new int[columnModel.getColumnCount()];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = columnModel.getColumn(i).getWidth();
		}
		SettingsUtil.load().setTableSettings(id, new MyJTableSettings(widths));
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public int getSelectedColumn() {
		return table.getSelectedColumn();
	}

	public TableColumnModel getColumnModel() {
		return table.getColumnModel();
	}

	public boolean isEditing() {
		return table.isEditing();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}
}
