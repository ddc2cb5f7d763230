package de.prineria.homm5.patcher.gui;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JFrame;

/**
 * A PatchDialog with the stack trace, one frame a line, as its details.
 */
public class ErrorDialog extends PatchDialog {

	private static final long serialVersionUID = 1L;

	public ErrorDialog(JFrame parent, String message, StackTraceElement[] stackTrace, String title) {
		super(parent, message, Arrays.stream(stackTrace).map(String::valueOf).collect(Collectors.joining("\n")), title);
	}
}
