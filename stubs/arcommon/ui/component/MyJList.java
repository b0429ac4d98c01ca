// A small replacement, written for this project, of the outside library arcommon.
package arcommon.ui.component;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A single selection list of strings in a scroll pane.
 */
public class MyJList extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private DefaultListModel<String> model = new DefaultListModel<String>();
	private JList<String> list = new JList<String>(model);

	public MyJList() {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setViewportView(list);
	}

	public void add(String item) {
		model.addElement(item);
	}

	/**
	 * Removes all items of the list.
	 */
	@Override
	public void removeAll() {
		model.clear();
	}

	public String getSelectedValue() {
		return list.getSelectedValue();
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	/**
	 * -1 clears the selection; an index past the end is ignored.
	 */
	public void setSelectedIndex(int index) {
		if (index < 0) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(index);
		}
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}

	public ListModel<String> getModel() {
		return model;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		list.setEnabled(enabled);
	}
}
