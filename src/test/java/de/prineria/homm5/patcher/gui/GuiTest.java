/*
 * Each test writes YAML patch files and fake 256-byte EXEs into the working folder, starts the
 * program, then clicks, selects and reads its Swing components. Every touch of a component goes
 * through edt, which runs a Callable with invokeAndWait and hands back its result or exception.
 * await polls such a probe until it returns non-null, which is how tests wait for windows that
 * open later. clearFolder runs before each test and closeWindows after it, so no patch file, EXE
 * or window carries over. start must run first, because box, names, click, select and press all
 * read the gui and list fields it sets.
 */
package de.prineria.homm5.patcher.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prineria.homm5.patcher.gui.component.CheckBoxList;
import de.prineria.homm5.patcher.gui.component.CustomFileChooser;
import de.prineria.homm5.patcher.gui.component.MetaCheckBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the main window as Gui.main opens it, from the working folder that the build sets for
 * the tests.
 */
public class GuiTest {

	/**
	 * The first comment line becomes the box name and the second its description, as
	 * startOpensTheWindowWithThePatchFiles checks; TWIN patches exactly the same two bytes, while
	 * FIRST covers only byte 0x40 inside SWAP's range.
	 */
	private static final String SWAP = "# Swap Bytes\n# Swaps two bytes\n" + patch("40", "90 91", "91 90");
	private static final String TWIN = "# Swap Twin\n" + patch("40", "90 91", "91 90");
	private static final String FIRST = "# Swap First\n" + patch("40", "90", "91");
	/**
	 * The patch takes its value 1000 from the anchored definition; 500 is stored as F4 01 00 00,
	 * which is what exe writes at 0x30, so in a fresh EXE this patch reads as not applied.
	 */
	private static final String GOLD = "# Start Gold\n---\ndefinitions:\n  - &gold 1000\n---\ngroup: Game 1.0\n"
			+ "checkAddress: 10\ncheckBytes: 83 EC 28 A1\npatchAddress: 30\nvalueType: integer\noriginalValue: 500\n"
			+ "patchValue: *gold\nanchor: Start_Gold\n";

	/**
	 * Both are set by start and replaced on every call to it.
	 */
	private Gui gui;
	private CheckBoxList list;

	/**
	 * Every patch built here checks 83 EC 28 A1 at 0x10, which exe always writes, so any EXE from
	 * exe is recognised by it.
	 */
	private static String patch(String address, String original, String patched) {
		return "---\ngroup: Game 1.0\ncheckAddress: 10\ncheckBytes: 83 EC 28 A1\npatchAddress: " + address
				+ "\noriginalBytes: " + original + "\npatchBytes: " + patched + "\n";
	}

	@BeforeEach
	public void clearFolder() {
		// Leftover .yml files would show up as extra boxes in the next test's list, so they are
		// removed before the program starts.
		for (File file : new File(".").listFiles())
			if (file.getName().endsWith(".yml") || file.getName().endsWith(".exe"))
				file.delete();
	}

	@AfterEach
	public void closeWindows() throws Exception {
		// Disposing every window, dialogs included, keeps showing from finding a stale window in
		// the next test.
		edt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
			return null;
		});
	}

	/** Writes the patch files as name and text pairs, then starts the program. */
	private void start(String... files) throws Exception {
		// Arguments alternate between file name and text; an odd count throws when it reads the
		// missing text, and calling with none starts the program on whatever files are already
		// there.
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		Gui.main(new String[0]);
		// The window may appear only after main returns, so this waits for it; the list is the
		// first CheckBoxList found depth-first.
		gui = await(() -> showing(Gui.class));
		list = find(gui, CheckBoxList.class, null);
	}

	/** An EXE-like file that the patches recognise, with the given bytes written over it. */
	private static File exe(String path, String... addressAndBytes) throws Exception {
		// Bytes not written below stay zero.
		byte[] data = new byte[256];
		// Addresses are hex: the check bytes at 0x10, the value 500 at 0x30 and SWAP's original
		// bytes at 0x40.
		String[] base = { "10", "83 EC 28 A1", "30", "F4 01 00 00", "40", "90 91", "50", "90 90", "60", "90 90" };
		// base is written first so the caller's pairs overwrite it; for example "40", "91 90"
		// turns SWAP into applied.
		for (String[] changes : Arrays.asList(base, addressAndBytes))
			for (int i = 0; i < changes.length; i += 2) {
				byte[] bytes = ValueType.toHexArray(changes[i + 1]);
				System.arraycopy(bytes, 0, data, Integer.parseInt(changes[i], 16), bytes.length);
			}
		File file = new File(path).getAbsoluteFile();
		// Creates folders such as game so the chooser can later be checked against the EXE's
		// folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private static String bytesAt(File file, int address, int length) throws IOException {
		// Returns the bytes in ValueType's hex text, such as "91 90".
		return ValueType.asString(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), address, address + length));
	}

	private void select(File exe) throws Exception {
		edt(() -> {
			// Sets the selection directly on the event thread instead of going through the
			// chooser's dialog.
			find(gui, CustomFileChooser.class, null).setSelectedFile(exe);
			return null;
		});
	}

	private MetaCheckBox box(String name) {
		return list.getModel().getElementAt(Arrays.asList(names()).indexOf(name));
	}

	private void click(String name, int button) throws Exception {
		edt(() -> {
			// Only a press is sent, five pixels inside the row's corner so it hits that row;
			// BUTTON1 ticks a box and BUTTON3 opens its ValueDialog.
			Point p = list.indexToLocation(Arrays.asList(names()).indexOf(name));
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 5, p.y + 5, 1, false, button));
			return null;
		});
	}

	/**
	 * The box texts in list order, which box and click use to turn a name into a row index.
	 */
	private String[] names() {
		String[] names = new String[list.getModel().getSize()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.getModel().getElementAt(i).getText();
		return names;
	}

	/** Right-clicks a box and returns the first row of the value table that opens. */
	private List<Object> values(String name) throws Exception {
		click(name, MouseEvent.BUTTON3);
		JTable table = find(await(() -> showing(ValueDialog.class)), JTable.class, null);
		List<Object> row = new ArrayList<Object>();
		for (int column = 0; column < table.getColumnCount(); column++)
			row.add(table.getValueAt(0, column));
		return row;
	}

	/** Presses a button of the main window and returns the modal dialog that it opens. */
	private PatchDialog press(String text) throws Exception {
		// invokeLater is used because a modal dialog blocks the call that shows it until it
		// closes, so invokeAndWait would not return while the dialog is open.
		EventQueue.invokeLater(find(gui, AbstractButton.class, text)::doClick);
		return await(() -> showing(PatchDialog.class));
	}

	private static String text(Component component) {
		// Labels add their text plus a newline and text components add their text, depth-first, so
		// contains checks see both the dialog's message and its details.
		String text = component instanceof JLabel ? ((JLabel) component).getText() + "\n"
				: component instanceof JTextComponent ? ((JTextComponent) component).getText() : "";
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				text += text(child);
		return text;
	}

	/** Closes the window, then waits for the handler that opened it to finish. */
	private static void close(Window window) throws Exception {
		edt(() -> {
			window.dispose();
			return null;
		});
		// This empty call returns only after the events queued before it have run, so assertions
		// that follow see what the handler did after its dialog returned, such as the bytes
		// written to the EXE.
		edt(() -> null);
	}

	private static <T> T showing(Class<T> type) {
		// Returns the first showing window of the type, or null so that await keeps polling.
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing())
				return type.cast(window);
		return null;
	}

	private static <T> T find(Component component, Class<T> type, String text) {
		// When text is given, a matching component is treated as an AbstractButton and its label
		// is trimmed; a null label becomes "null". The component itself is checked before its
		// children.
		if (type.isInstance(component)
				&& (text == null || text.equals(String.valueOf(((AbstractButton) component).getText()).trim())))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		// Up to 100 probes 100 ms apart, about ten seconds, before the test fails.
		for (int i = 0; i < 100; i++) {
			T found = edt(probe);
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static <T> T edt(Callable<T> call) throws Exception {
		// The FutureTask keeps the probe's result or exception, and get rethrows an exception
		// wrapped in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	@Test
	public void startOpensTheWindowWithThePatchFiles() throws Exception {
		start("swap.yml", SWAP, "first.yml", FIRST);
		assertTrue(find(gui, CustomFileChooser.class, null).isShowing());
		assertNotNull(find(gui, AbstractButton.class, "About"));
		assertNotNull(find(gui, AbstractButton.class, "Patch EXE"));
		assertEquals(Arrays.asList("Swap Bytes", "Swap First"), Arrays.asList(names()));
		assertEquals("Swaps two bytes", box("Swap Bytes").getPatches().getDescription());
	}

	@Test
	public void brokenPatchFilesShowGreyedWithTheReason() throws Exception {
		// Each faulty file is listed under its file name with the reason as its tooltip: patch
		// bytes shorter than original bytes, no patch at all, 0x41 falling inside the two bytes
		// that start at 0x40, and no check pair.
		start("broken.yml", patch("40", "90 91", "91"), "inner.yml", patch("40", "90 91", "91 90") + patch("41", "91", "90"),
				"nocheck.yml", "group: Game 1.0\npatchAddress: 40\noriginalBytes: 90\npatchBytes: 91\n",
				"empty.yml", "# Nothing\n", "plain.yml", patch("40", "90", "91"));
		assertEquals(Arrays.asList("broken.yml", "empty.yml", "inner.yml", "nocheck.yml", "plain.yml"), Arrays.asList(names()));
		assertEquals("patchBytes.length != originalBytes.length", box("broken.yml").getToolTipText());
		assertEquals("No Patch Definitions found. This could be a parsing issue.", box("empty.yml").getToolTipText());
		assertEquals("Patch [40] has internal conflicts with [41]", box("inner.yml").getToolTipText());
		assertEquals("At least one pair of checkAddress and checkBytes needs to be specified", box("nocheck.yml").getToolTipText());
		for (String name : Arrays.asList("broken.yml", "empty.yml", "inner.yml", "nocheck.yml"))
			assertNull(box(name).getPatches());
		assertNotNull(box("plain.yml").getPatches());
	}

	@Test
	public void selectingAnExeShowsWhatIsApplied() throws Exception {
		start("swap.yml", SWAP, "gold.yml", GOLD, "same.yml", "# Same\n" + patch("50", "90 90", "90 90"),
				"part.yml", "# Part\n" + patch("60", "90", "91") + patch("61", "90", "91"),
				"lose.yml", "# Lose\n" + patch("70", "00", "01") + patch("72", "00", "01"),
				"win.yml", "# Win\n" + patch("70", "00", "01") + patch("74", "00", "01") + patch("75", "00", "01"));
		// The EXE has SWAP applied, the gold value left at 500, one of Part's two bytes changed
		// and both of Lose's bytes changed, giving states 2, 1, 3 and 2.
		select(exe("H5_Game.exe", "40", "91 90", "60", "91", "70", "01", "72", "01"));
		assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(box("Swap Bytes").getState(), box("Start Gold").getState(), box("Part").getState()));
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(box("Swap Bytes").isSelected(), box("Start Gold").isSelected(), box("Part").isSelected()));
		assertTrue(box("Start Gold").isEnabled());
		assertFalse(box("Same").isEnabled());
		assertEquals("Cannot be applied since the original values are equal to the patch values.", box("Same").getToolTipText());
		assertEquals(Arrays.asList(2, true), Arrays.asList(box("Lose").getState(), box("Lose").isSelected()));

		// a partly applied box loses to a conflict with more applied
		select(exe("Win.exe", "70", "01", "74", "01", "75", "01"));
		// Lose has one of its two patches applied and Win all three, so Lose shows state 1 and is
		// unticked.
		assertEquals(Arrays.asList(1, false, 2, true), Arrays.asList(box("Lose").getState(), box("Lose").isSelected(), box("Win").getState(), box("Win").isSelected()));

		// An all-zero file fails the check at 0x10, so every box is disabled and unticked, with
		// the found bytes in its tooltip.
		Files.write(new File("Other.exe").toPath(), new byte[256]);
		select(new File("Other.exe").getAbsoluteFile());
		assertFalse(box("Swap Bytes").isEnabled());
		assertFalse(box("Swap Bytes").getModel().isEnabled());
		assertFalse(box("Swap Bytes").isSelected());
		assertTrue(box("Swap Bytes").getToolTipText().contains("found <b>00 00 00 00</b> at address <b>10</b>"));
	}

	@Test
	public void tickingFollowsOnlyConflictsThatContainEachOther() throws Exception {
		// SWAP and TWIN cover the same two bytes, so each contains the other, while FIRST's single
		// byte is contained in SWAP but does not contain it.
		start("swap.yml", SWAP, "twin.yml", TWIN, "first.yml", FIRST);
		select(exe("H5_Game.exe"));
		click("Swap First", MouseEvent.BUTTON1);
		assertTrue(box("Swap First").isSelected());
		click("Swap Bytes", MouseEvent.BUTTON1);
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(box("Swap Bytes").isSelected(), box("Swap Twin").isSelected(), box("Swap First").isSelected()));
		click("Swap Bytes", MouseEvent.BUTTON1);
		assertEquals(Arrays.asList(false, false), Arrays.asList(box("Swap Bytes").isSelected(), box("Swap Twin").isSelected()));
	}

	@Test
	public void patchExeWritesAndRemovesTheTickedFiles() throws Exception {
		start("swap.yml", SWAP);
		// The EXE sits in its own folder so that, after a restart, the chooser can be checked to
		// open there.
		File exe = exe("game/H5_Game.exe");
		select(exe);
		click("Swap Bytes", MouseEvent.BUTTON1);
		PatchDialog dialog = press("Patch EXE");
		assertTrue(text(dialog).contains("H5_Game.exe has been patched successfully!"));
		assertTrue(text(dialog).contains("Patch 40: 91 90"));
		close(dialog);
		assertEquals("91 90", bytesAt(exe, 0x40, 2));
		// After patching, the box state is read again from the EXE and shows 2, applied.
		assertEquals(2, box("Swap Bytes").getState());

		click("Swap Bytes", MouseEvent.BUTTON1);
		dialog = press("Patch EXE");
		assertTrue(text(dialog).contains("Unpatch 40: 90 91"));
		close(dialog);
		assertEquals("90 91", bytesAt(exe, 0x40, 2));

		close(gui);
		// The .yml from the first start is still in the folder, since clearFolder runs only before
		// each test.
		start();
		assertEquals(exe.getParentFile().getCanonicalFile(), find(gui, CustomFileChooser.class, null).getCurrentDirectory().getCanonicalFile());
	}

	@Test
	public void patchExeWithNothingToDoShowsTheError() throws Exception {
		start("swap.yml", SWAP);
		// Nothing is selected yet, so pressing Patch EXE opens an ErrorDialog with the HTML
		// reason.
		PatchDialog dialog = press("Patch EXE");
		assertTrue(dialog instanceof ErrorDialog);
		assertTrue(text(dialog).contains("EXE was not patched:<br>No file selected."));
		close(dialog);

		select(exe("H5_Game.exe"));
		dialog = press("Patch EXE");
		assertTrue(text(dialog).contains("There is nothing to do."));
		// The EXE matches and nothing is ticked; the details are the stack trace, so the method
		// that raised the error shows in them.
		assertTrue(text(dialog).contains("Gui.patchExe"));
		close(dialog);
	}

	@Test
	public void rightClickShowsTheValues() throws Exception {
		// Raw has original and patch values but no value type or anchor, so its row shows an empty
		// name and hex bytes.
		start("gold.yml", GOLD, "raw.yml", "# Raw\n" + patch("40", "90 91", "91 90") + "originalValue: 1\npatchValue: 2\n");
		select(exe("H5_Game.exe"));
		assertEquals(Arrays.asList("Start Gold", "30", "Integer", "500", "500", "1000"), values("Start Gold"));
		// The title joins the anchor with its underscore shown as a space and the group in lower
		// case.
		assertEquals("Start Gold (game 1.0)", showing(ValueDialog.class).getTitle());
		// values without a value type are shown as the bytes
		assertEquals(Arrays.asList("", "40", "Hex", "90 91", "90 91", "91 90"), values("Raw"));
	}

	@Test
	public void aboutShowsTheProgramAndItsUse() throws Exception {
		// Called with no files, so the list is empty and only the buttons matter.
		start();
		PatchDialog dialog = press("About");
		assertTrue(dialog instanceof AboutDialog);
		assertTrue(text(dialog).contains(gui.getTitle()));
		assertTrue(text(dialog).contains("Select the game's EXE in the file chooser."));
		close(dialog);
	}
}
