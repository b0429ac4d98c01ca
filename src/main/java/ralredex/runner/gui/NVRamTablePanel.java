/*
 * Shows the current project's NV RAM entries as a four-column table of address, name, value and
 * used text, listing only entries whose visibility flag is set. updateVisibleAddresses rebuilds
 * two parallel lists from the project's NV data array: the visible entries and their array
 * indices, which serve as addresses. The table model reads both lists by row index. Editing a name
 * changes only the entry, while editing a value also writes the byte to the emulator through
 * RalreDexJNI. The show and hide buttons flip an entry's visibility and then call
 * updateVisibleAddresses, and updateGui redraws the rows while keeping the current selection.
 */
package ralredex.runner.gui;

import arcommon.persistens.MyJTableSettings;
import arcommon.ui.component.MyJTableWithSettings;
import arcommon.ui.other.GUIUtil;

import ralredex.RalreDexJNI;
import ralredex.data.RalreDexProject;
import ralredex.data.NVRamData;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class NVRamTablePanel extends JPanel {
	public static final String TABLE_ID = "NVRamTableId";

	private MyJTableWithSettings table;
	private AbstractTableModel tableModel;

	/** The NV data to show in the table. Only visible data */
	private List<NVRamData> visibleNvRamDatas;

	/** The NV address for the visible data. Index is linked to the model row. */
	private List<Integer> visibleAddresses;
	
	private JButton showAddressJButton;
	private JButton hideAddressJButton;

	private static final long serialVersionUID = 2629429238169156228L;

	public NVRamTablePanel() {
		setLayout(new BorderLayout());

		visibleNvRamDatas = new ArrayList<NVRamData>();
		visibleAddresses = new ArrayList<Integer>();

		table = new MyJTableWithSettings(TABLE_ID, new MyJTableSettings(new int[] { 55, 175, 45, 100 }));
		add(table, BorderLayout.CENTER);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				if (event.getValueIsAdjusting()) {
					// Don't report change for every pixel!
					return;
				}

				// Refreshes whether the hide button is enabled, once the selection has settled.
				updateSelectedRow();
			}
		});

		// Every row lookup goes through visibleNvRamDatas and visibleAddresses at the same index,
		// so both lists must be rebuilt together before any fireTableDataChanged.
		tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = -4565406273286756853L;

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch (columnIndex) {
				case 0:
					return Integer.class;
				case 1:
					return String.class;
				case 2:
					return Integer.class;
				case 3:
					return String.class;
				default:
					throw new RuntimeException("Unknown columnIndex " + columnIndex);
				}
			}

			@Override
			public int getColumnCount() {
				return 4;
			}

			@Override
			public String getColumnName(int columnIndex) {
				switch (columnIndex) {
				case 0:
					return "Address";
				case 1:
					return "Name";
				case 2:
					return "Value";
				case 3:
					return "Used";
				default:
					throw new RuntimeException("Unknown columnIndex " + columnIndex);
				}
			}

			@Override
			public int getRowCount() {
				return visibleNvRamDatas.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Row i shows visibleNvRamDatas[i], and its address is visibleAddresses[i], which
				// is that entry's index in the project array.
				NVRamData data = visibleNvRamDatas.get(rowIndex);

				switch (columnIndex) {
				case 0:
					return visibleAddresses.get(rowIndex);
				case 1:
					// The name is read with -1 as the index, while the show dialog passes the real
					// array index to getName.
					return data.getName(-1);
				case 2:
					return data.getValue();
				case 3:
					return data.toUsedString();
				default:
					throw new RuntimeException("Unknown columnIndex " + columnIndex);
				}
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Only Name and Value are editable, so setValueAt should never be reached for
				// Address or Used, and it throws if it is.
				return columnIndex == 1 || columnIndex == 2;
			}

			@Override
			public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
				NVRamData data = visibleNvRamDatas.get(rowIndex);
				switch (columnIndex) {
				case 0:
					throw new RuntimeException("Internal error");
				case 1:
					data.setName((String) newValue);
					break;
				case 2:
					// The cast relies on getColumnClass returning Integer for this column, so the
					// editor supplies an Integer, or null for an emptied cell.
					Integer value = (Integer) newValue;
					// Each NV cell holds one byte. A missing or out-of-range value shows an error
					// and returns before changing the data, the emulator or the row.
					if (value == null || value < 0 || value > 255) {
						GUIUtil.showErrorMessage("Value must be in range 0 - 255");
						return;
					}
					// The entry is updated first and then the same byte goes to the emulator. For
					// example, if row 0 shows address 5, entering 42 stores 42 in that entry and
					// sends setRtcNvRam(5, 42).
					data.setValue(value);
					Integer address = visibleAddresses.get(rowIndex);
					RalreDexJNI.getInterface().setRtcNvRam(address, value);
					break;
				case 3:
					throw new RuntimeException("Internal error");
				default:
					throw new RuntimeException("Unknown columnIndex " + columnIndex);
				}

				// Only the edited row is redrawn, and the list contents stay unchanged.
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		};
		table.setModel(tableModel);

		JPanel bottomPanel = new JPanel();
		add(bottomPanel, BorderLayout.SOUTH);
		showAddressJButton = new JButton("Show address...");
		bottomPanel.add(showAddressJButton);
		// Both buttons start hidden, and the updateVisibleAddresses call at the end of the
		// constructor decides whether each one is shown.
		showAddressJButton.setVisible(false);
		showAddressJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> options = new ArrayList<String>();
				// The two lists run in parallel: the label at position k belongs to the array
				// index stored at position k.
				List<Integer> optionsAddresses = new ArrayList<Integer>();

				NVRamData[] nvRamDatas = RalreDexProject.ralreDexProject.getNvRamData();
				for (int i = 0; i < nvRamDatas.length; i++) {
					NVRamData data = nvRamDatas[i];

					if (!data.isVisible()) {
						// Each hidden entry is offered as its name followed by its used text in
						// parentheses.
						options.add(data.getName(i) + " (" + data.toUsedString() + ")");
						optionsAddresses.add(i);
					}
				}
				String dataName = (String) JOptionPane.showInputDialog(GUIUtil.getFocusedWindow(), "Select address",
						"Select address", JOptionPane.QUESTION_MESSAGE, null, options.toArray(new String[options.size()]), null);
				// The dialog returns null when it is cancelled, and then nothing changes.
				if (dataName == null) {
					return;
				}

				// The chosen label is mapped back to its address by its position in the list. If
				// two labels are identical, indexOf returns the first one's address.
				Integer address = optionsAddresses.get(options.indexOf(dataName));
				RalreDexProject.ralreDexProject.getNvRamData()[address].setVisible(true);
				updateVisibleAddresses();
			}
		});

		hideAddressJButton = new JButton("Hide address...");
		bottomPanel.add(hideAddressJButton);
		hideAddressJButton.setVisible(false);
		hideAddressJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The hide button is only enabled while a row is selected (see updateSelectedRow),
				// so the selected row is expected to be a valid index here.
				int row = table.getSelectedRow();
				visibleNvRamDatas.get(row).setVisible(false);
				updateVisibleAddresses();
			}
		});

		updateVisibleAddresses();
	}

	/**
	 * Updates view and set the visible NV data based on the data's visibility
	 * status.
	 */
	public void updateVisibleAddresses() {
		// The lists are rebuilt in array order, so rows always appear in ascending address order.
		visibleNvRamDatas.clear();
		visibleAddresses.clear();
		boolean haveVisible = false;
		boolean haveInvisible = false;

		NVRamData[] nvRamDatas = RalreDexProject.ralreDexProject.getNvRamData();
		for (int i = 0; i < nvRamDatas.length; i++) {
			NVRamData data = nvRamDatas[i];
			if (data.isVisible()) {
				visibleNvRamDatas.add(data);
				visibleAddresses.add(i);
				haveVisible = true;
			} else {
				haveInvisible = true;
			}
		}

		// Show is visible only if at least one entry is hidden, and Hide only if at least one
		// entry is shown.
		showAddressJButton.setVisible(haveInvisible);
		hideAddressJButton.setVisible(haveVisible);

		// The selection is saved before fireTableDataChanged and restored after it, on the last row
		// when fewer rows are left.
		int row = table.getSelectedRow();

		// A full data change makes JTable clear its selection, which is why the row is saved
		// beforehand.
		tableModel.fireTableDataChanged();

		// The saved row is clamped to the new last row. For example, with row 4 selected and 3
		// rows left, row 2 gets selected.
		row = Math.min(row, tableModel.getRowCount() - 1);
		table.getSelectionModel().setSelectionInterval(row, row);

		updateSelectedRow();
	}

	private void updateSelectedRow() {
		int row = table.getSelectedRow();
		hideAddressJButton.setEnabled(row != -1);
	}

	public void updateGui() {
		// The refresh is skipped while a cell is being edited, so that rebuilding the rows does
		// not disturb the editor.
		if (table.isEditing()) {
			return;
		}

		int row = table.getSelectedRow();
		int column = table.getSelectedColumn();
		this.tableModel.fireTableDataChanged();

		// The full data change cleared the selection, so the same row and column are selected
		// again.
		table.getSelectionModel().setSelectionInterval(row, row);
		table.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// JPanel.setEnabled does not reach child components, so the table is enabled or disabled
		// explicitly.
		table.setEnabled(enabled);
	}

}
