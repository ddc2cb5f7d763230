/*
 * Signals that a patch run had no file, patches or changes.
 */
package de.prineria.homm5.patcher.gui;

public class NothingToDoException extends Exception {
	
	private static final long serialVersionUID = 9213810154627620818L;

	public NothingToDoException(String message) {
		super(message);
	}
	
}
