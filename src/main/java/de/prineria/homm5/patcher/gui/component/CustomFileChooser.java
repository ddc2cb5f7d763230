/*
 * Wraps a JFileChooser to strip its look: after each UI rebuild it walks the whole component tree.
 * There it makes all components except combo boxes non-opaque, hides toggle buttons and one
 * button, and clears the file pane's popup menu. Callers can listen for selected-file changes
 * through a separate listener method.
 */
package de.prineria.homm5.patcher.gui.component;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;

public class CustomFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public CustomFileChooser(File file) {
		super(file);
	}

	@Override
	public void updateUI() {
		// Customizing runs after the superclass rebuilds the UI, since that rebuild recreates the
		// child components and would undo earlier changes.
		super.updateUI();
		setOpaque(false);
		setBackground(null);
		customize(this);
	}

	public void addSelectionChangedListener(final PropertyChangeListener l) {
		this.addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, l);
	}

	// makes the components transparent, hides the view toggle buttons and the third button,
	// and empties the file pane's popup menu
	private void customize(final Container c) {
		int len = c.getComponentCount();
		// Each recursive call starts its own counter, so the third JButton directly inside every
		// container is hidden.
		int buttonIndex = 0;
		for (int i = 0; i < len; i++) {
			Component comp = c.getComponent(i);
			if (comp instanceof JComponent) {
				if (!(comp instanceof JComboBox)) {
					((JComponent)comp).setOpaque(false);
				}
				if(comp instanceof JToggleButton)
					comp.setVisible(false);
				if (comp instanceof JButton) {
					((JButton)comp).setOpaque(false);
					((JButton)comp).setContentAreaFilled(false);
					if (buttonIndex == 2)
						comp.setVisible(false);
					buttonIndex++;
				}
				if (comp.getClass().getName().equals("sun.swing.FilePane"))
					((JComponent)comp).getComponentPopupMenu().removeAll();
			}

			if (comp instanceof Container)
				customize((Container) comp);
		}
	}
}
