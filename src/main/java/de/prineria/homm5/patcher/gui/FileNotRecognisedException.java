package de.prineria.homm5.patcher.gui;

import java.io.IOException;

/**
 * Signals that the bytes at a patch's check address are not the ones it expects, so the file is
 * not the one the patch was made for.
 */
public class FileNotRecognisedException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String htmlMessage;

	public FileNotRecognisedException(String address, String found, String expected) {
		super("File not recognised: found " + found + " at address " + address + ", expected " + expected + ".");
		htmlMessage = "<html>File not recognised:<br>found <b>" + found + "</b> at address <b>" + address
				+ "</b>,<br>expected <b>" + expected + "</b>.</html>";
	}

	public String getHtmlMessage() {
		return htmlMessage;
	}
}
