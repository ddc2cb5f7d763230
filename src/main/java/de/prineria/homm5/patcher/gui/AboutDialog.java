package de.prineria.homm5.patcher.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.JFrame;

/**
 * A PatchDialog with the program's name and version, as the main window's title gives them, and
 * the usage text from about.txt beside this class.
 */
public class AboutDialog extends PatchDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame parent) throws IOException {
		super(parent, parent.getTitle() + "\n\n" + readUsage(), "", "About");
	}

	private static String readUsage() throws IOException {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(AboutDialog.class.getResourceAsStream("about.txt"), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.joining("\n"));
		}
	}
}
