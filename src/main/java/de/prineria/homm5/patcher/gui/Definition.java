package de.prineria.homm5.patcher.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A value from a definitions document, named by the anchor of the patches that refer to it.
 */
public class Definition {

	public String name;
	public String defaultValue;
	public ValueType valueType;
	public List<Patch> relatedPatches = new ArrayList<Patch>();
}
