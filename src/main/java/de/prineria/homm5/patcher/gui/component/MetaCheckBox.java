/*
 * A check box whose logical selection is kept apart from the Swing model. Only in CHECK state does
 * the model follow setSelected; otherwise the box stays unticked and paintComponent draws a square
 * or arrow mark instead. It counts as enabled only when a patch collection is attached, and it
 * passes that collection and its group to a value dialog.
 */
package de.prineria.homm5.patcher.gui.component;

import de.prineria.homm5.patcher.gui.PatchCollection;
import de.prineria.homm5.patcher.gui.ValueDialog;

import java.awt.Graphics;

import javax.swing.JCheckBox;

public class MetaCheckBox extends JCheckBox {
	
	private static final long serialVersionUID = -3901483098919613350L;

	private PatchCollection patches;
	
	private int state;
	private boolean enabled;
	private boolean selected;
	private String group;
	
	public static final int CHECK = 1;
	public static final int SQUARE = 2;
	public static final int ARROW = 3;
	
	public MetaCheckBox(PatchCollection patches, String text) {
		super(text);
		setPatches(patches);
	}

	public PatchCollection getPatches() {
		return patches;
	}

	public void setPatches(PatchCollection patches) {
		this.patches = patches;
	}

	@Override
	public void setSelected(boolean b) {
		// With state still 0, which matches none of the constants, setSelected(true) leaves the
		// model unticked and paintComponent adds no mark.
		if (state==CHECK) {			
			super.setSelected(b);
		} else
			super.setSelected(false);
		
		selected = b;
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	public void setState(int state) {
		this.state = state;
		repaint();
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);		
		if (isSelected()) {			
			if (state == SQUARE)
				g.fillRect(7, 10, 7, 7);
			else if (state == ARROW) {
				g.drawLine(7, 12, 7, 13);
				g.drawLine(8, 11, 8, 13);
				g.fillRect(9, 10, 3, 7);
				g.drawLine(12, 11, 12, 13);
				g.drawLine(13, 12, 13, 13);
			}
		} else {
			// In ARROW state an unselected box shows the filled square and a selected one shows
			// the arrow shape.
			if (state == ARROW) {
				g.fillRect(7, 10, 7, 7);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		// Both conditions must hold, so a box without patches reports disabled even after
		// setEnabled(true).
		if (enabled && patches != null)
			return true;
		return false;
	}
	
	@Override
	public void setEnabled(boolean b) {
		this.enabled = b;
		super.setEnabled(b);
	}
	
	@Override
	public String toString() {
		// Needs patches to be set.
		return patches.getFile().getName();
	}
	
	public void setupValueDialog(final ValueDialog valueDialog) {
		valueDialog.setPatches(getPatches(), group);
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public String getGroup() {
		return group;
	}
}
