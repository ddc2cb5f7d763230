/*
 * Builds the patcher window: a file chooser that shows directories and files whose names end in
 * exe, a checkbox list built from each .yml patch definition in the working directory, and a
 * button that patches the chosen file. Choosing a file, or patching one, refreshes the checkbox
 * list for that file. Patching gathers every group name from the checked and unchecked collections
 * and tries the groups one at a time, undoing unchecked patches and applying checked ones. The
 * first group that is recognised supplies the result. The directory of the last file patched is
 * kept in user preferences and reopened on the next start.
 */
package de.prineria.homm5.patcher.gui;

import de.prineria.homm5.patcher.gui.component.CheckBoxList;
import de.prineria.homm5.patcher.gui.component.CustomFileChooser;
import de.prineria.homm5.patcher.gui.component.MetaCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;

public class Gui extends JFrame {

	/**
	 * Per-user store for this package; LAST_DIR is read when the frame is built and written by
	 * patchExe whenever a file is given.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(Gui.class);
	
	private static final long serialVersionUID = 1L;
	
	private JPanel contentPane;

	
	/**
	 * Patch button handler: patches the selected file and shows the per-patch messages in a modal
	 * dialog, then rescans the directory and refreshes the list so the shown states match the
	 * changed file. Any Throwable is shown in a modal error dialog instead, including the
	 * NothingToDoException for no file or nothing to change.
	 */
	private ActionListener acceptFile = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				
				// May be null; patchExe turns that into a NothingToDoException, which lands in the
				// error branch.
				File file = fileChooser.getSelectedFile();
				
				String message = patchExe(file);
				PatchDialog dialog = new PatchDialog(Gui.this, file.getName() + " has been patched successfully!", message, "Success");
				dialog.setModal(true);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				fileChooser.rescanCurrentDirectory();
				fileChooser.ensureFileIsVisible(file);
				list.update(fileChooser.getSelectedFile());
			} catch (Throwable e1) {
				e1.printStackTrace();
				ErrorDialog dialog = new ErrorDialog(Gui.this, "EXE was not patched:\n"+ e1.getMessage(), e1.getStackTrace(), patchButton.getText());
				dialog.setModal(true);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
			}
		}
	};
	
	/**
	 * Replaces every FontUIResource default in the UIManager table with f, leaving null and other
	 * values alone; main calls it before building the frame so the components created afterwards
	 * pick up the font.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setUIFont (FontUIResource f){
	    Enumeration keys = UIManager.getDefaults().keys();
	    while (keys.hasMoreElements()) {
	      Object key = keys.nextElement();
	      Object value = UIManager.get (key);
	      if (value != null && value instanceof FontUIResource)
	      {
	        UIManager.put (key, f);
	        }
	      }
	    } 
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		setUIFont (new FontUIResource(new Font("Trebuchet MS", Font.BOLD, 16)));
		// The frame is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Gui frame = new Gui();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Create the frame.
	 */
	public Gui() {

		// If the cross-platform look and feel cannot be set, only a stack trace is printed and the
		// default one stays.
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e2) {
			e2.printStackTrace();
		}
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Homm5 Generic Patcher v2.7 by Patchsmith");
		final int width = 900;
		final int messageBoxWidth = 320;
		final int messageBoxHeight = 450;
		setSize(width, 600);
		setLocationRelativeTo(null);
		// The same image serves as the window icon and, through getIconImage below, as the
		// stretched background of the content pane.
		setIconImages(Collections.singletonList(new ImageIcon(getClass().getResource("bg.jpg")).getImage()));

		contentPane = new JPanel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// Scales the image to the panel's current size on each repaint instead of painting
				// a plain background.
				g.drawImage(getIconImage(), 0, 0, getWidth(), getHeight(), null);
			}
		};
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JPanel westPanel = new JPanel();
		westPanel.setOpaque(false);
		contentPane.add(westPanel, BorderLayout.WEST);
		
		
		// These defaults are set before the chooser and the list are created, so those components
		// pick up white text and transparent backgrounds.
		UIManager.put("Label.foreground", Color.WHITE);
		UIManager.put("List.foreground", Color.WHITE);
		UIManager.put("List.background", new Color(0, 0, 0, 0));
		UIManager.put("ComboBox.foreground", Color.WHITE);
		UIManager.put("ComboBox.background", new Color(85, 45, 20));
		UIManager.put("TextField.caretForeground", Color.WHITE);
		UIManager.put("TextField.foreground", Color.WHITE);
		
		UIManager.put("FileChooser.listViewBackground", new Color(0, 0, 0, 0));
		
		JPanel surroundPanel = new JPanel();
		surroundPanel.setOpaque(false);
		surroundPanel.setLayout(new BorderLayout());
		contentPane.add(surroundPanel, BorderLayout.EAST);
		
		// Starts in the directory saved by patchExe, or in the working directory when nothing has
		// been saved.
		final String dir = prefs.get("LAST_DIR", ".");
		fileChooser = new CustomFileChooser(new File(dir));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileFilter(new FileFilter() {

			public String getDescription() {
				return "H5_Game.exe";
			}

			@Override
			public boolean accept(File f) {
				try {
					// Directories always pass so the user can navigate; a name shorter than three
					// characters makes substring throw, e.g. "ab" gives a begin index of 2 - 3 =
					// -1, and the catch below rejects it.
					if (!f.isDirectory() && (!f.getName().substring(f.getName().length() - 3, f.getName().length()).equalsIgnoreCase("exe"))) {
						return false;
					}
				} catch (Throwable e) {
					return false; // this is evil, but we don't care much
				}
				return true;
			}
		});
		fileChooser.updateUI(); // this updates the file filter
		fileChooser.addComponentListener(new ComponentListener() {

			public void componentShown(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				componentMoved(e);
			}

			// Keeps the chooser and the west spacer in proportion to the frame width: at the base
			// width of 900 the chooser is 500 wide and the spacer 337 - 320 = 17; at 1800 they
			// become 1000 and 674 - 320 = 354. getWidth resolves to the frame, since the listener
			// interface has no such method.
			public void componentMoved(ComponentEvent e) {
				fileChooser.setPreferredSize(new Dimension(500 * getWidth() / width, 0));
				westPanel.setPreferredSize(new Dimension(337 * getWidth() / width - messageBoxWidth, 0));
				contentPane.validate();
			}

			public void componentHidden(ComponentEvent e) {

			}
		});
		fileChooser.setControlButtonsAreShown(false);
		// Each selection change refreshes the checkbox list for the newly selected file.
		fileChooser.addSelectionChangedListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				list.update(fileChooser.getSelectedFile());
			}
		});

		surroundPanel.add(fileChooser, BorderLayout.CENTER);
		

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.setPreferredSize(new Dimension(50, 50));
		contentPane.add(panel, BorderLayout.SOUTH);
		panel.setLayout(new BorderLayout(0, 0));

		patchButton = new JButton("Patch EXE");
		patchButton.setOpaque(false);
		patchButton.setForeground(Color.WHITE);
		patchButton.setContentAreaFilled(false);
		patchButton.addActionListener(acceptFile);
		patchButton.setSize(0, 100);
		panel.add(patchButton);
		
		JPanel centerPanel = new JPanel();
		contentPane.add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout(0, 0));
		centerPanel.setOpaque(false);
		
		JPanel messagePanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			Image image = new ImageIcon(getClass().getResource("mbg.png")).getImage();

			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
			}
		};
		messagePanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 60, 20));
		centerPanel.add(messagePanel, BorderLayout.SOUTH);
		messagePanel.setPreferredSize(new Dimension(0, messageBoxHeight));
		messagePanel.setOpaque(false);
		messagePanel.setLayout(new BorderLayout(0, 0));

		JButton aboutButton = new JButton("About\n");
		aboutButton.setOpaque(false);
		aboutButton.setContentAreaFilled(false);
		aboutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					AboutDialog dialog = new AboutDialog(Gui.this);
					dialog.setModal(true);
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setVisible(true);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		});
		aboutButton.setForeground(Color.DARK_GRAY);
		aboutButton.setHorizontalAlignment(SwingConstants.CENTER);
		messagePanel.add(aboutButton, BorderLayout.NORTH);
		
		JScrollPane scrollPane = new JScrollPane();
		
		messagePanel.add(scrollPane, BorderLayout.CENTER);
		
		DefaultListModel<MetaCheckBox> model = new DefaultListModel<MetaCheckBox>();
		File folder = new File(".");
		// Definitions come from the process's working directory, not from the directory shown in
		// the chooser.
		File[] files = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".yml");
			}
		});
		
		List<MetaCheckBox> checkBoxes = new ArrayList<MetaCheckBox>();
		for (File file : files) {
			// A file that fails to parse or fails any of the three checks below still gets a
			// checkbox, but with a null collection, left unchecked, and the error message as its
			// tooltip.
			try {
				PatchCollection patches = PatchCollection.readPatches(file);
				// A null result means no two patches in the collection clash.
				AbstractMap.SimpleEntry<Patch, Patch> conflict = patches.internalConflict();
				if(conflict != null){
					throw new Exception("Patch " + conflict.getKey() + " has internal conflicts with " + conflict.getValue());
				}
				if(!patches.validityCheckOk()){
					throw new Exception("At least one pair of checkAddress and checkBytes needs to be specified");
				}
				// A collection with no groups would give patchExe nothing to try, so it is
				// rejected here.
				if(patches.getGroups().isEmpty()){
					throw new Exception("No Patch Definitions found. This could be a parsing issue.");
				}
				// The first meta line becomes the label and the second the tooltip; with no meta
				// lines the file name is the label and the tooltip stays empty.
				List<String> metaInformation = Patch.readMeta(file);
				String name;
				String tooltip = "";
				if(!metaInformation.isEmpty()){
					name = metaInformation.get(0);
					if(metaInformation.size() > 1){
						tooltip = metaInformation.get(1);
					}
				} else {
					name = file.getName();
				}
				patches.setName(name);
				patches.setDescription(tooltip);
			
				MetaCheckBox checkbox = new MetaCheckBox(patches, name);
				checkbox.setOpaque(false);
				// Valid collections start checked, so by default every loaded patch is applied.
				checkbox.getModel().setSelected(true);
				checkBoxes.add(checkbox);
			} catch (Exception ex) {
				MetaCheckBox checkbox = new MetaCheckBox(null, file.getName());
				checkbox.setToolTipText(ex.getMessage());
				checkbox.setOpaque(false);
				checkBoxes.add(checkbox);
				ex.printStackTrace();
			}
		}
		
		// Ordered by label text using String.compareTo, so the order follows the meta names, with
		// capitals before lowercase letters.
		Collections.sort(checkBoxes, new Comparator<MetaCheckBox>() {
			public int compare(MetaCheckBox o1, MetaCheckBox o2) {
				return o1.getText().compareTo(o2.getText());
			}
		});
		
		for (MetaCheckBox checkBox : checkBoxes) {
			model.addElement(checkBox);
		}
		list = new CheckBoxList(model);
		
		// Loads the clicked checkbox's values into the one shared value dialog and shows it; that
		// dialog is created at the end of this constructor, before any click can be delivered.
		list.addDialogListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				MetaCheckBox checkBox = ((MetaCheckBox)e.getSource());
				checkBox.setupValueDialog(valueDialog);
				valueDialog.setVisible(true);
			}
		});
		
		list.setupConflicts();
		list.setOpaque(false);
		list.update((File)null);
		scrollPane.setViewportView(list);		
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		valueDialog = new ValueDialog(this);
		
		contentPane.repaint();
	}

	private CustomFileChooser fileChooser;
	private JButton patchButton;
	private CheckBoxList list;
	private ValueDialog valueDialog;

	/**
	 * Builds each group's patch and unpatch lists from all collections and returns the message of
	 * the first group that succeeds; groups are tried in HashSet order. A
	 * FileNotRecognisedException moves on to the next group, while any other exception,
	 * NothingToDoException included, ends the loop at once. If no group succeeds, the last
	 * recognition failure is thrown, or "No patches available." when there are no groups.
	 */
	protected String patchExe(File selectedFile) throws Throwable {
		if (selectedFile == null) {
			throw new NothingToDoException("No file selected.");
		}
		
		// Saved before patching, so the directory is remembered even when patching then fails.
		prefs.put("LAST_DIR", selectedFile.getParent());
		
		List<PatchCollection> patches = list.getSelectedPatches();
		List<PatchCollection> unpatches = list.getUnselectedPatches();
		
		Exception lastException = new NothingToDoException("No patches available.");
		
		// A set, so a group named by several collections is tried only once.
		Set<String> groups = new HashSet<String>();
		for (PatchCollection col: patches) {
			groups.addAll(col.getGroups());
		}
		for (PatchCollection col: unpatches) {
			groups.addAll(col.getGroups());
		}
		for (String group: groups) {
			List<Patch> patchesForThisGroup = new ArrayList<Patch>();
			List<Patch> unpatchesForThisGroup = new ArrayList<Patch>();			
			for (PatchCollection col: patches) {
				patchesForThisGroup.addAll(col.get(group));
			}
			for (PatchCollection col: unpatches) {			
				unpatchesForThisGroup.addAll(col.get(group));
			}
			try {
				return patchExe(selectedFile, patchesForThisGroup, unpatchesForThisGroup);
			} catch (FileNotRecognisedException e) {
				lastException = e;
			}
		}
		throw lastException;
		
	}
	
	/**
	 * Undoes unchecked patches first, then applies checked ones, adding one message line for each
	 * patch that changed the file; a null list is skipped. If nothing changed, a
	 * NothingToDoException is thrown, so the caller reports an error rather than success.
	 */
	protected String patchExe(File selectedFile, List<Patch> patches, List<Patch> unpatches) throws NothingToDoException, FileNotRecognisedException, IOException {
		if (selectedFile == null) {
			throw new NothingToDoException("No file selected.");
		}
		String message = "";
		if (unpatches != null) {
			for (Patch unpatch : unpatches) {
				int state = unpatch.isPatched(selectedFile);
				// Only PATCHED and PARTIALLY_PATCHED are unpatched and only NOT_PATCHED and
				// PARTIALLY_PATCHED are patched, so a partially applied patch is eligible either
				// way; IRRELEVANT is skipped in both loops.
				if (state == Patch.PATCHED || state == Patch.PARTIALLY_PATCHED) {
					message += unpatch.unpatch(selectedFile) + "\n";
				}
			}
		}
		if (patches != null) {
			for (Patch patch : patches) {
				int state = patch.isPatched(selectedFile);
				if (state == Patch.NOT_PATCHED || state == Patch.PARTIALLY_PATCHED) {
					message += patch.patch(selectedFile) + "\n";
				}
			}
		}
		if (message.isEmpty()) {
			throw new NothingToDoException("There is nothing to do.");
		}
		return message;
	}
}
