/*
 * Presents a list of patches as a six-column table: anchor, address, value type, original value,
 * the value read from the executable, and patch value. getValueAt formats each cell, using the
 * typed value when there is one and raw bytes otherwise. If formatting throws, the cell shows the
 * exception message. getDirtyColumns compares a row's three value cells, and the renderer from
 * getColumnCellRenderer draws the differing cells black and the rest gray. The width helpers are
 * read by the dialog that builds the table.
 */
package de.prineria.homm5.patcher.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PatchTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	
	private List<Patch> patches;
	/**
	 * The index constants below must match the order of this array.
	 */
	private static final Object[] columns = { "Anchor", "Address", "Type", "Original Value", "EXE Value", "Patch Value" };
	private static final int ANCHOR = 0, ADDRESS = 1, TYPE = 2, ORIGINAL = 3, EXE = 4, PATCH = 5;

	public PatchTableModel(List<Patch> patches) {
		this.patches = patches;
	}

	public String getColumnName(int column) {
		return columns[column].toString();
	}

	/**
	 * Preferred widths in pixels; any index outside the six columns gives -1.
	 */
	public int getColumnSize(int column) {
		switch (column) {
		case ANCHOR:
			return 180;
		case ADDRESS:
			return 80;
		case TYPE:
			return 65;
		case ORIGINAL:
		case EXE:
		case PATCH:
			return 120;
		}

		return -1;
	}

	/**
	 * Only Address and Type count as fixed; the dialog pins these to their preferred width.
	 */
	public boolean isFixedWidth(int column) {
		switch (column) {
		case ADDRESS:
		case TYPE:
			return true;
		}

		return false;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public int getRowCount() {
		return patches.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Patch patch = patches.get(rowIndex);
		
		if (patch == null) return null;
		
		try {
			switch (columnIndex) {
				case ANCHOR:
					// Underscores in a definition's name are shown as spaces, and a row without a
					// named definition has an empty anchor.
					if(patch.getDefinition() != null && patch.getDefinition().name != null)
						return patch.getDefinition().name.replaceAll("_", " ");
					return "";
				case ADDRESS:
					return patch.getPatchAddress();
				case TYPE:
					if (patch.getValueType() != null)
						return patch.getValueType().toString();
					// A patch without a value type is shown as hex.
					return "Hex";
				case ORIGINAL:
				{
						// A typed original value is normalized through the value type, and a null
						// result shows the text "null"; without a value or a type, the original
						// bytes are shown as stored.
						if (patch.getOriginalValue() != null && patch.getValueType() != null) {
							String value = patch.getValueType().normalize(patch.getOriginalValue());		
							
							if(value != null) return value;
							
							return "null";
						}
						
						return patch.getOriginalBytes();
				}
				case EXE:
				{
					if (patch.getReadBytes() != null) {
						// When the bytes read equal the original bytes, the typed form is used
						// only if the patch has both an original value and a type; when they
						// differ, any type is enough. If nothing was read, the cell says "Reading
						// Error".
						if(Arrays.equals(patch.getReadBytes(), ValueType.toHexArray(patch.getOriginalBytes()))) {
							if(patch.getOriginalValue() != null && patch.getValueType() != null)
								return patch.getValueType().toValueString(patch.getReadBytes());
							else {
								return ValueType.asString(patch.getReadBytes());
							}
						} else {
							if(patch.getValueType() != null)
								return patch.getValueType().toValueString(patch.getReadBytes());
							return ValueType.asString(patch.getReadBytes());
						}
					}
					return "Reading Error";
				}
				case PATCH:
				{
					if (patch.getPatchValue() != null && patch.getValueType() != null) {
						String value = patch.getValueType().normalize(patch.getPatchValue());		
						
						if(value != null) return value;
						
						return "null";
					}
					
					return patch.getPatchBytes();
				} 
			}
		} catch (Exception e) {
			// Any formatting failure is printed and its message shown in the cell.
			e.printStackTrace();
			return e.getMessage();
		}
		return "null";
	}

	private Set<Integer> getDirtyColumns(int row) {
		Set<Integer> dirty = new HashSet<Integer>(); 

		// Compares the text of the cells, ignoring case; with original 10, exe 10 and patch 20,
		// only the second branch matches, so EXE and PATCH are marked. When EXE differs from both,
		// all three are marked.
		if(!getValueAt(row, EXE).toString().equalsIgnoreCase(getValueAt(row, PATCH).toString()) 
				&& !getValueAt(row, ORIGINAL).toString().equalsIgnoreCase(getValueAt(row, EXE).toString())) {
			dirty.add(ORIGINAL);
			dirty.add(EXE);
			dirty.add(PATCH);
		} else 
		if(!getValueAt(row, EXE).toString().equalsIgnoreCase(getValueAt(row, PATCH).toString())) {
			dirty.add(EXE);
			dirty.add(PATCH);
		} else
		if(!getValueAt(row, ORIGINAL).toString().equalsIgnoreCase(getValueAt(row, EXE).toString())) {
			dirty.add(ORIGINAL);
			dirty.add(EXE);
		}
		
		return dirty;
	}
	
	public TableCellRenderer getColumnCellRenderer(final int i) {
	    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
	    	
			private static final long serialVersionUID = 1L;

			@Override
	        public Component getTableCellRendererComponent(JTable table,
	                                Object value, boolean isSelected, boolean hasFocus,
	                                int row, int column) {
	            Component comp = super.
	                    getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	            JLabel label = (JLabel) comp;
	            
	            if (getDirtyColumns(row).contains(column))
	        		label.setForeground(Color.BLACK);
	        	else
	        		label.setForeground(Color.GRAY);

	            // Value columns, index 3 and up, are right-aligned; the first three are
	            // left-aligned and always gray, which overrides the dirty coloring.
	            if (column >= ORIGINAL) 
	            	label.setHorizontalAlignment(JLabel.RIGHT);
	            else {
	        		label.setHorizontalAlignment(JLabel.LEFT);
	        		label.setForeground(Color.GRAY);
	            }
	            
	            // Values longer than 18 characters get their full text as a tooltip; shorter ones
	            // clear the tooltip, because the same renderer component is reused for every cell
	            // it paints.
	            if(value.toString().length() > 18)
	            	label.setToolTipText(value.toString());
	            else
	            	label.setToolTipText("");
	            
	            return comp;
	        }
	    };
	    
	    return renderer;
	}
}
