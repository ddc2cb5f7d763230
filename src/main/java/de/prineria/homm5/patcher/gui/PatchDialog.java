/*
 * Shows a message with an info icon, OK and Details buttons, and a hidden details panel below that
 * holds the details text in a scrollable text pane. Clicking the icon shows the details, and the
 * Details button toggles them. OK disposes the dialog and is the root pane's default button, so
 * Enter also closes it.
 */
package de.prineria.homm5.patcher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class PatchDialog extends JDialog {
	private static final long serialVersionUID = 7075344919146522751L;
	/**
	 * Kept as a field so that the anonymous icon and button listeners can change its visibility
	 * after the constructor has returned.
	 */
	private JPanel panelDetails;

	/**
	 * Create the dialog.
	 */
	public PatchDialog(final JFrame parent, String message, String details, String title) {
		super(parent);
		// The size is fixed and resizing is off, so showing the details panel does not enlarge the
		// window.
		setSize(500, 220);
		setLocationRelativeTo(parent);
		setResizable(false);
		// The window icon is the look and feel's information icon.
		setIconImage(((ImageIcon) UIManager.getIcon("OptionPane.informationIcon")).getImage());
		final JPanel contentPanel = new JPanel();
		setTitle(title);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		panelDetails = new JPanel();
		// Starts hidden; only the icon click and the Details button make it visible.
		panelDetails.setVisible(false);
		panelDetails.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null));
		contentPanel.add(panelDetails, BorderLayout.SOUTH);
		panelDetails.setLayout(new BorderLayout(0, 0));

		JLabel detailsLabel = new JLabel("Details:");
		detailsLabel.setForeground(Color.DARK_GRAY);
		panelDetails.add(detailsLabel, BorderLayout.NORTH);

		final JTextPane editorPane = new JTextPane();
		StyledDocument doc = editorPane.getStyledDocument();
		// Null attributes insert the text in the default style, with a newline added after it; if
		// the insert fails, the trace is printed and the pane stays empty.
		try {
			doc.insertString(doc.getLength(), details + '\n', null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		JScrollPane scrollPane = new JScrollPane(editorPane);
		// A small preferred size keeps the details area short, so longer text scrolls instead of
		// pushing the message area aside.
		scrollPane.setPreferredSize(new Dimension(50, 50));

		panelDetails.add(scrollPane, BorderLayout.CENTER);

		JPanel iconPanel = new JPanel();
		contentPanel.add(iconPanel, BorderLayout.WEST);

		JLabel iconLabel = new JLabel();
		iconLabel.addMouseListener(new MouseAdapter() {
			// Clicking the icon only ever shows the details; unlike the Details button, it never
			// hides them.
			public void mouseClicked(MouseEvent e) {
				panelDetails.setVisible(true);
			}
		});
		iconPanel.add(iconLabel);
		iconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));

		JPanel messagePanel = new JPanel();
		messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(messagePanel, BorderLayout.CENTER);
		messagePanel.setLayout(new BorderLayout(0, 0));

		// The "<html>" prefix makes the label render HTML, and each newline becomes a <br> so a
		// multi-line message keeps its breaks; any markup already in the message is interpreted as
		// well.
		JLabel messageLabel = new JLabel("<html>" + message.replaceAll("\n", "<br>"));
		messagePanel.add(messageLabel, BorderLayout.NORTH);
		messageLabel.setForeground(Color.DARK_GRAY);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton detailsButton = new JButton("Details");
		detailsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each press flips the current visibility.
				panelDetails.setVisible(!panelDetails.isVisible());
			}
		});
		buttonPane.add(detailsButton);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
	}

}
