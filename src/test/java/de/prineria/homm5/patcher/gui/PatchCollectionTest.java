/*
 * Each test writes YAML to a temporary folder and reads it back with PatchCollection.readPatches,
 * which returns the patches grouped under their group name in lower case. The tests cover integer
 * values taken from anchored definitions, byte fields with a trailing star, and the exceptions
 * thrown for a value that does not fit its type, for byte fields of unequal length and for a
 * missing checkBytes.
 */
package de.prineria.homm5.patcher.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PatchCollectionTest {

	@TempDir
	File folder;

	/**
	 * A valid check pair and patch address, so each case changes only the byte or value fields.
	 */
	private static final String HEAD = "group: Game 1.0\ncheckAddress: 10\ncheckBytes: 83 EC 28 A1\npatchAddress: 40\n";

	private PatchCollection read(String yaml) throws IOException {
		File file = new File(folder, "patch.yml");
		Files.write(file.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
		return PatchCollection.readPatches(file);
	}

	@Test
	public void readsTypedValuesAndDefinitionsAcrossDocuments() throws IOException {
		// The definitions document and the empty document produce no patch of their own; 1000
		// becomes E8 03 00 00 and 500 becomes F4 01 00 00, lowest byte first.
		PatchCollection patches = read("# Start Gold\n---\ndefinitions:\n  - &gold 1000\n---\n# an empty document\n---\n"
				+ "group: Game 1.0\npatchAddress: 30\nvalueType: integer\noriginalValue: 500\npatchValue: *gold\nanchor: Start_Gold\n");
		List<Patch> all = patches.get("game 1.0");
		assertEquals(1, all.size());
		assertEquals("E8 03 00 00", all.get(0).getPatchBytes());
		assertEquals("F4 01 00 00", all.get(0).getOriginalBytes());
		assertEquals("Start_Gold", all.get(0).getDefinition().name);
		assertEquals("1000", all.get(0).getDefinition().defaultValue);
	}

	@Test
	public void checksEachPatchWhileReading() throws IOException {
		// A trailing star repeats the byte before it up to the other field's length, with or
		// without a space: "90 *" against three patch bytes gives 90 90 90.
		assertEquals("90 90 90", read(HEAD + "originalBytes: 90 *\npatchBytes: 91 92 93\n").get("game 1.0").get(0).getOriginalBytes());
		assertEquals("91 91", read(HEAD + "originalBytes: 90 91\npatchBytes: 91*\n").get("game 1.0").get(0).getPatchBytes());
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> read(HEAD + "valueType: byte\noriginalValue: 1\npatchValue: 300\n")).getMessage().startsWith("patchValue could not be parsed"));
		assertThrows(UnsupportedOperationException.class, () -> read(HEAD + "originalBytes: 90 91\npatchBytes: 91\n"));
		// A checkAddress without checkBytes is rejected with this exact message.
		assertEquals("checkBytes is null", assertThrows(NumberFormatException.class,
				() -> read("group: Game 1.0\ncheckAddress: 10\npatchAddress: 40\noriginalBytes: 90\npatchBytes: 91\n")).getMessage());
	}
}
