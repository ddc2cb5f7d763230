/*
 * Holds patches read from a YAML file, grouped under a lowercased, trimmed group key, together
 * with the file and its name and description. readPatches builds an instance by reading Patch
 * documents one after another until the end of the file. It computes each patch's bytes and
 * checks it before adding it. Once the whole file is read, it links patches to definitions. The
 * query methods then work group by group: conflicts compares one group with another collection,
 * internalConflict compares patches within each group, contains tests group inclusion, and
 * validityCheckOk requires every group to have a checking patch.
 */
package de.prineria.homm5.patcher.gui;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatchCollection {

	/**
	 * Each list keeps its patches in the order they were added, and add and addAll create the list
	 * the first time a group appears.
	 */
	private final Map<String, List<Patch>> patchesOfGroup = new HashMap<String, List<Patch>>();
	private File file;
	private String name, description;
	
	public PatchCollection(File file) {
		setFile(file);
	}
	
	public Set<String> getGroups() {
		return patchesOfGroup.keySet();
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it change the collection; an
	 * unknown group gives a fresh empty list rather than null.
	 */
	public List<Patch> get(String group) {
		if (patchesOfGroup.containsKey(group)) return patchesOfGroup.get(group);
		return new ArrayList<Patch>();
	}
	
	/**
	 * Groups are visited in the HashMap's key order, which is unspecified, so only the order
	 * within each group is stable.
	 */
	public List<Patch> getAll() {
		List<Patch> all = new ArrayList<Patch>();
		for(String group : getGroups()) {
			all.addAll(get(group));
		}
		return all;
	}
	
	/**
	 * A patch counts only if its patch bytes differ from its original bytes and it has an address;
	 * for example, three addressed patches where one writes the original bytes back give 2.
	 */
	public int countRelevantPatches(String group) {
		List<Patch> patches = patchesOfGroup.get(group);
		int count = 0;
		for(Patch patch : patches) if(!patch.samePatchBytesAndOriginalBytes()&&patch.getPatchAddress()!=null) count++;
		return count;
	}
	
	/**
	 * Returns the first clash found, with this collection's patch as key and the other's clashing
	 * patch as value, or null when nothing in the group clashes; own patches are tried in list
	 * order.
	 */
	public AbstractMap.SimpleEntry<Patch, Patch> conflicts(PatchCollection other, String group) {
		List<Patch> ownPatches = get(group);
		List<Patch> otherPatches =  other.get(group);

		if (ownPatches == null || otherPatches == null) return null;
		// Converted to an array once, because Patch.conflicts takes an array and is called once
		// per own patch.
		Patch[] patchesToCheck = otherPatches.toArray(new Patch[otherPatches.size()]);
		for(Patch ownPatch : ownPatches)  {
			Patch conflict = ownPatch.conflicts(patchesToCheck);
			if (conflict != null) return new AbstractMap.SimpleEntry<Patch, Patch>(ownPatch, conflict);
		}
		return null;
	}

	// check for internal conflicts
	public AbstractMap.SimpleEntry<Patch, Patch> internalConflict() {
		for(String group : getGroups()) {
			List<Patch> ownPatches = get(group);
			List<Patch> patchesToCheck = new ArrayList<Patch>(ownPatches);
			for(Patch ownPatch : ownPatches) {
				// Each patch is removed before its own check, so it is never compared with itself
				// and each pair is tested once; with A, B, C, A is checked against B and C, B
				// against C, and C against nothing.
				patchesToCheck.remove(ownPatch);
				Patch conflict = ownPatch.conflicts(patchesToCheck.toArray(new Patch[patchesToCheck.size()]));
				if (conflict != null) return new AbstractMap.SimpleEntry<Patch, Patch>(ownPatch, conflict);
			}
		}
		
		return null;
	}
	
	/**
	 * Fails as soon as one group has no patch with a check; a collection with no groups passes.
	 */
	public boolean validityCheckOk() {
		for(String group : getGroups()) {
			List<Patch> patches = get(group);
			boolean atLeastOneCheck = false; 
			for(Patch patch : patches) {
				if(patch.hasCheck()) {
					atLeastOneCheck = true;
					break;
				}
			}
			if (!atLeastOneCheck) return false; 
		}

		return true; 
	}
	
	/**
	 * The key is stored exactly as given, with no lowercasing here; readPatches normalizes it
	 * before calling.
	 */
	public void add(String group, Patch patch) {	
		List<Patch> patchesForThisGroup = null; 
		if (patchesOfGroup.containsKey(group)) {
			patchesForThisGroup = patchesOfGroup.get(group);
		} else {
			patchesForThisGroup = new ArrayList<Patch>();  
			patchesOfGroup.put(group, patchesForThisGroup);
		}
		
		patchesForThisGroup.add(patch);
	}
	
	/**
	 * Appends the other collection's lists group by group; the Patch objects themselves are
	 * shared, not copied, and a null argument is ignored.
	 */
	public void addAll(PatchCollection other) {
		if (other == null) return;
		for (String key : other.patchesOfGroup.keySet()) {
			if (!patchesOfGroup.containsKey(key)) {
				patchesOfGroup.put(key, new ArrayList<Patch>());
			}
			patchesOfGroup.get(key).addAll(other.patchesOfGroup.get(key));	
		}
	}
	
	private static void printHexArray(char[] hex) {
		for (int i = 0; i<hex.length; i++) {
			String s = Integer.toHexString(hex[i]);
			s = s.substring(Math.max(0,s.length() - 2), s.length());
			if (s.length() == 1) s = "0"+s;
			System.out.print(s.toUpperCase() + " ");
		}
		System.out.println();
	}
	
	private static char[] toHexArray(String hexString)  {
		String[] hexStrings = hexString.trim().split(" ");
		char[] hex = new char[hexStrings.length];
		for (int i = 0; i < hex.length; i++) {
			hex[i] = (char) Integer.parseInt(hexStrings[i], 16);
		}

		return hex;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Reading ends at the end of the file, where no more documents are read; empty documents are
	 * skipped, and any YamlException is rethrown to the caller.
	 */
	public static PatchCollection readPatches(File file) throws YamlException, FileNotFoundException {
			PatchCollection patches = new PatchCollection(file);
			// The reader gives null both for an empty document and at the end of the file; only at
			// the end has no value been read.
			final boolean[] valueRead = new boolean[1];
			YamlReader reader = new YamlReader(new FileReader(file)) {
				@Override
				protected Object readValue(Class type, Class elementType, Class defaultType) throws YamlException {
					valueRead[0] = true;
					return super.readValue(type, elementType, defaultType);
				}
			};
			// Lets the reader fill Patch's private fields directly from the YAML keys.
			reader.getConfig().setPrivateFields(true);
			// Holds the list from the most recent definitions-only document; a later one replaces
			// an earlier one.
			List<String> definitionsStr = null;
			for(;;) {
				Patch patch = null;
				try {
					valueRead[0] = false;
					patch = reader.read(Patch.class);
					if (patch == null && !valueRead[0]) throw new YamlException("EOF");
				} catch (YamlException e)  {
					// Definitions are linked only after the last document, so patches that come
					// after the definitions entry are matched too; the definition's name ends up
					// as the anchor of the last matching patch.
					if (e.getMessage().equals("EOF")) {
						// convert definitions after file reading
						if (definitionsStr != null) 
							for (String definitionStr : definitionsStr) {
								Definition def = new Definition();
								def.defaultValue = definitionStr; 
								for (Patch candidate : patches.getAll())
									if (candidate.getPatchValue() == definitionStr) {
										def.name = candidate.getAnchor();
										def.relatedPatches.add(candidate);
										candidate.setDefinition(def);  
								}
							}
						return patches;
					}
					throw e;
				}
				if (patch == null) continue;
				// A definitions-only document is remembered but is never added to a group.
				if (patch.isDefinitionsOnly()) {
					 definitionsStr = patch.getDefinitions();
					 continue;
				}
			
				
				// Bytes are computed and the patch checked before it joins its group.
				patch.calculateBytes();
				patch.checkValidity();
				
				// Normalizing the key puts " Core" and "core" into the same list.
				String group = patch.getGroup().toLowerCase().trim();
				
				patches.add(group, patch);
			}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		PatchCollection other = (PatchCollection) obj;
		if (description == null) {
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		if (file == null) {
			if (other.file != null) return false;
		} else if (!file.equals(other.file)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}

	/**
	 * True when every patch in this group has an equalsPatch match in the other's group; extra
	 * patches in the other are ignored, so {A} against {A, B} gives true, {A, B} against {A} gives
	 * false, and an empty group gives true.
	 */
	public boolean contains(PatchCollection other, String group) {
		if (other == null) return false;
		if (group == null) return false;
		List<Patch> patches = get(group);
		List<Patch> otherPatches =  other.get(group);
		for(Patch patch : patches) {
			boolean matched = false; 
			for(Patch otherPatch : otherPatches) {
				if(patch.equalsPatch(otherPatch)) matched = true;
			}
			if (!matched) return false;
		}
		return true;
	}


}
