/*
 * Shows one group of a PatchCollection as a table, with one row for each patch that has an
 * address, using PatchTableModel for the cell values, column widths and coloring. The constructor
 * only lays out an empty content area and a Close button. setPatches must be called to fill the
 * dialog, and each call replaces the previous table and sets the title to the collection name and
 * group.
 */
package de.prineria.homm5.patcher.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ValueDialog extends JDialog {
	private static final long serialVersionUID = 3672487894626542684L;
	private JPanel innerPanel;
	/**
	 * Set by setPatches and read by getDefinitions, which relies on both being set first.
	 */
	private PatchCollection patches;
	private String group;

	/**
	 * Create the dialog.
	 */
	public ValueDialog(final JFrame parent) {
		super(parent);
		
		setMinimumSize(new Dimension(400, 200));
		setSize(new Dimension(800, 480));
		setLocationRelativeTo(parent);
		
		getContentPane().setLayout(new BorderLayout());
		innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		getContentPane().add(innerPanel, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton closeButton = new JButton("Close");
		closeButton.setActionCommand("Close");
		
		closeButton.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
			
		});
		
		buttonPane.add(closeButton);
		getRootPane().setDefaultButton(closeButton);
	}
	
	/**
	 * Collects each distinct definition among the group's patches, in first-seen order, comparing
	 * with Definition's equals.
	 */
	private List<Definition> getDefinitions() {
		List<Definition> defs = new ArrayList<Definition>();
		
		for(Patch patch : patches.get(group)) {
			Definition def = patch.getDefinition();
			
			if(def == null) continue;
			if(defs.contains(def)) continue;
					
			defs.add(def);
		}
		
		return defs;
	}
	
	public void setPatches(PatchCollection patches, String group) {
		// Cleared before the null check, so passing a null collection leaves the dialog empty.
		innerPanel.removeAll();
		
		this.patches = patches;
		this.group = group;
		
		if(patches == null) return;
		
		List<Definition> defs = getDefinitions();
		
		if(defs == null) return;
		
		JComponent smallPanel = createPanel(patches.get(group));
		
		innerPanel.add(smallPanel);
		setTitle(patches.getName() + " (" + group + ")");
	}

	private JComponent createPanel(List<Patch> allPatches) {
		// Patches without an address never become rows; this local list hides the field of the
		// same name.
		List<Patch> patches = new ArrayList<Patch>();
	
		for(Patch patch : allPatches)
			if(patch.getPatchAddress() != null)
				patches.add(patch);
	
		PatchTableModel model = new PatchTableModel(patches);
		JTable mainTable = new JTable(model);
		mainTable.setShowHorizontalLines(false);

		mainTable.getColumnModel().setColumnSelectionAllowed(false);
		// Column selection and reordering are off, so view column indexes stay equal to the
		// model's column constants that the renderer compares against.
		mainTable.getTableHeader().setReorderingAllowed(false);

		TableColumn column = null;
		for (int i = 0; i < model.getColumnCount(); i++) {
			column = mainTable.getColumnModel().getColumn(i);

			TableCellRenderer renderer = model.getColumnCellRenderer(i);

			if (renderer != null) {
				column.setCellRenderer(renderer);
			}

			// A fixed column gets equal minimum and maximum widths and cannot be dragged; the
			// other columns only start at their preferred width.
			column.setResizable(!model.isFixedWidth(i));

			if (model.isFixedWidth(i)) {
				column.setMaxWidth(model.getColumnSize(i));
				column.setMinWidth(model.getColumnSize(i));
			}

			column.setPreferredWidth(model.getColumnSize(i));
		}

		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, mainTable.getTableHeader());
		
		return scrollPane;
	}
}
