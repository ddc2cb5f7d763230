package de.prineria.homm5.patcher.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Data class containing the information for the patches provided by the
 * configuration file.
 */
public class Patch {

	private ArrayList<String> definitions;
	private String anchor;
	/** group of a patch                                                       */
	private String group;
	/** address to check        e.g.: 0020D070                                 */
	private String checkAddress;
	/** bytes to check for      e.g.: 83 ec 28 a1 90 95                        */
	private String checkBytes;
	/** address to patch        e.g.: D0C0                                     */
	private String patchAddress;
	/** original bytes at the patch address  e.g.: 90 91                       */
	private String originalBytes;
	/** bytes to patch to       e.g.: 91 90                                    */
	private String patchBytes;
	/** name of the value type */
	private String valueType;
	/** the original value, e.g.: 1.0 */
	private String originalValue;
	/** the new value, e.g.: 100.0 */
	private String patchValue;
	private transient Definition definition;
	/** bytes read from the patch address */
	private transient byte[] readBytes;

	public final static int NOT_PATCHED = 0;
	public final static int PARTIALLY_PATCHED = 1;
	public final static int PATCHED = 2;
	public final static int IRRELEVANT = 3;

	public ArrayList<String> getDefinitions() {
		return definitions;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getGroup() {
		return group;
	}

	public ValueType getValueType() {
		if (valueType == null)
			return null;
		ValueType type = null;
		try {
			// Matching is case-insensitive because the configured name is upper-cased before the
			// enum lookup.
			type = Enum.valueOf(ValueType.class, valueType.toUpperCase());
		} catch (IllegalArgumentException e) {
			String valueTypes = "";
			for (ValueType other : EnumSet.allOf(ValueType.class))
				valueTypes += other.toString() + ", ";
			// Drops the trailing ", " added after the last enum name.
			valueTypes = valueTypes.substring(0, valueTypes.length() - 2);
			throw new NumberFormatException("valueType must be one of these: " + valueTypes);
		}
		return type;
	}

	/**
	 * Derives originalBytes and patchBytes from the typed values, replacing any bytes given
	 * directly; it does nothing without a valueType.
	 */
	void calculateBytes() {
		if (valueType != null) {
			ValueType type = getValueType();
			if (originalValue != null) {
				try {
					originalBytes = type.toBytesString(originalValue);
				} catch (Exception e) {
					throw new IllegalArgumentException("originalValue could not be parsed: \n" + e.getMessage());
				}
			}
			if (patchValue != null) {
				try {
					patchBytes = type.toBytesString(patchValue);
				} catch (Exception e) {
					throw new IllegalArgumentException("patchValue could not be parsed: \n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Checks if the patch overlaps with any other patch of the same group given
	 * in the parameter.
	 * 
	 * @param other
	 *            patches to compare with
	 * @return the first conflicting patch, or null if there is none
	 */
	public Patch conflicts(Patch... other) {
		// Groups are compared ignoring case, and only patches of the same group can conflict.
		for (Patch p : other)
			if (p.group.equalsIgnoreCase(group))
				if (isConflict(p))
					return p;			
		return null;
	}
	
	public boolean isConflict(Patch p) {
		if ((patchAddress == null || patchBytes == null))
			return false;
		long pAddress1 = Long.parseLong(patchAddress, 16);
		byte[] pBytes1 = toHexArray(patchBytes);
		if ((p.patchAddress == null || p.patchBytes == null))
			return false;
		long pAddress2 = Long.parseLong(p.patchAddress, 16);
		byte[] pBytes2 = toHexArray(p.patchBytes);
		// Two ranges [a, a+n) and [b, b+m) overlap unless one ends at or before the other starts;
		// e.g. 0x10 with 2 bytes and 0x12 with 1 byte do not conflict.
		if (!(pAddress1 >= pAddress2 + pBytes2.length || pAddress1 + pBytes1.length <= pAddress2))
			return true;
		return false;
	}

	private byte[] toHexArray(String string) {
		try {
			return ValueType.toHexArray(string);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NumberFormatException(e.getMessage());
		}
	}

	private String toString(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String s = Integer.toHexString(array[i]);
			// Integer.toHexString of a negative byte gives eight digits such as "ffffff90";
			// keeping the last two yields "90".
			s = s.substring(Math.max(0, s.length() - 2), s.length());
			if (s.length() == 1)
				s = "0" + s;
			sb.append(s.toUpperCase() + " ");
		}
		return sb.toString().trim();
	}

	private String toString(long number) {
		String string = Long.toHexString(number).toUpperCase();
		// Left pads to at least eight hex digits, e.g. 0xD0C0 becomes "0000D0C0".
		while (string.length() < 8)
			string = "0" + string;
		return string;
	}

	/** do not use */
	private Patch() {
	}

	private String removeComments(String string) {
		// Everything from "#" to the end of the string is dropped and line breaks become spaces,
		// then runs of spaces collapse to one.
		string = string.replaceAll("(#.*)|\r|\n", " ");
		string = string.replaceAll("\\ +", " ");
		return string.trim();
	}

	/**
	 * whether this patch only contains definitions and no other information
	 * 
	 * @return true if only definitions are given
	 */
	public boolean isDefinitionsOnly() {
		// A patch made only of definitions carries no group or byte data and must have a non-null
		// definitions list.
		if (group == null && checkAddress == null && checkBytes == null && getPatchAddress() == null
				&& originalBytes == null && patchBytes == null && valueType == null && originalValue == null
				&& patchValue == null && definitions != null)
			return true;
		return false;
	}

	public void checkValidity() throws UnsupportedOperationException, NumberFormatException {

		if (group == null)
			throw new UnsupportedOperationException("Group was not given");

		// check bytes only when patching
		if ((getPatchAddress() != null || getPatchBytes() != null || getPatchValue() != null
				|| getOriginalBytes() != null || getOriginalValue() != null || getValueType() != null)) {
			boolean patchBytesFill = false;
			boolean originalBytesFill = false;
			// PatchAddress must be given
			int patchBytesLength = 0;
			try {
				Long.parseLong(getPatchAddress(), 16);
			} catch (NullPointerException e) {
				throw new NumberFormatException("patchAddress is null");
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"Cannot parse patchAddress: " + getPatchAddress() + " Reason: " + e.getMessage());
			}
			try {
				patchBytes = removeComments(patchBytes);
				if (patchBytes.contains("-"))
					throw new NumberFormatException("Cannot parse patchBytes: " + patchBytes);
				// A trailing "*" marks a fill: the shorter side is extended to the other side's
				// length by repeating its last byte.
				patchBytesFill = patchBytes.endsWith("*");
				if (patchBytesFill) {
					patchBytes = patchBytes.substring(0, patchBytes.length() - 1);
				}
				patchBytesLength = toHexArray(patchBytes).length;
			} catch (NullPointerException e) {
				throw new NumberFormatException("patchBytes is null");
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"Cannot parse patchBytes: " + patchBytes + " Reason: " + e.getMessage());
			}
			int originalBytesLength = 0;
			try {
				originalBytes = removeComments(originalBytes);
				if (originalBytes.contains("-"))
					throw new NumberFormatException("Cannot parse originalBytes: " + originalBytes);
				// Whitespace is stripped before the "*" test, but the substring below removes only
				// the last character, so a trailing space after the "*" would leave the "*" in
				// place for toHexArray.
				originalBytesFill = originalBytes.replaceAll("\\s", "").endsWith("*");
				if (originalBytesFill) {
					originalBytes = originalBytes.substring(0, originalBytes.length() - 1);
				}
				originalBytesLength = toHexArray(originalBytes).length;
			} catch (NullPointerException e) {
				throw new NumberFormatException("originalBytes is null");
			} catch (NumberFormatException e) {
				throw new NumberFormatException(
						"Cannot parse originalBytes: " + originalBytes + " Reason: " + e.getMessage());
			}

			if (originalBytesFill && patchBytesFill) {
				throw new IllegalArgumentException(
						"Fill operator can only be used for either patchBytes or originalBytes, not both.");
			} else if (originalBytesFill) {
				// extend originalBytes to the length of patchBytes by repeating its last byte
				byte[] oldBytes = toHexArray(originalBytes);
				// Example: originalBytes "90 *" with patchBytes "91 92 93" becomes "90 90 90"; the
				// last given byte repeats up to the patch length.
				byte[] newBytes = new byte[patchBytesLength];
				for (int i = 0; i < newBytes.length; i++) {
					newBytes[i] = oldBytes[Math.min(i, oldBytes.length - 1)];
				}
				originalBytes = toString(newBytes);
			} else if (patchBytesFill) {
				byte[] oldBytes = toHexArray(patchBytes);
				byte[] newBytes = new byte[originalBytesLength];
				for (int i = 0; i < newBytes.length; i++) {
					newBytes[i] = oldBytes[Math.min(i, oldBytes.length - 1)];
				}
				patchBytes = toString(newBytes);
			}
			// This compares byte counts after the fill step, so spacing does not matter.
			if (toHexArray(patchBytes).length != toHexArray(originalBytes).length) {
				throw new UnsupportedOperationException("patchBytes.length != originalBytes.length");
			}
		}

		// CheckAddress must be given without wildcards. Both checkAddress and
		// checkBytes can be omitted
		NumberFormatException checkAddressBytesException = null;
		try {
			Long.parseLong(checkAddress, 16);
		} catch (NullPointerException e) {
			checkAddressBytesException = new NumberFormatException("checkAddress is null");
		} catch (NumberFormatException e) {
			checkAddressBytesException = new NumberFormatException(
					"Cannot parse checkAddress: " + checkAddress + " Reason: " + e.getMessage());
		}
		try {
			checkBytes = removeComments(checkBytes);
			// check bytes contains wildcards
			if (checkBytes.contains("-"))
				throw new NumberFormatException(
						"Cannot parse checkBytes: " + checkBytes + " Reason: it contains a '-'");
			toHexArray(checkBytes);
			// The checkAddress error is raised only after checkBytes parsed, so when both are null
			// or invalid no error is thrown at all, since both may be omitted together.
			if (checkAddressBytesException != null)
				throw checkAddressBytesException;
		} catch (NullPointerException e) {
			// A null checkBytes is an error only when checkAddress was valid; both missing is
			// allowed.
			if (checkAddressBytesException == null)
				throw new NumberFormatException("checkBytes is null");
		} catch (NumberFormatException e) {
			// Rethrows the checkAddress error thrown from inside this try unchanged instead of
			// rewording it as a checkBytes error.
			if (e == checkAddressBytesException)
				throw e;
			if (checkAddressBytesException == null)
				throw new NumberFormatException(
						"Cannot parse checkBytes: " + checkBytes + " Reason: " + e.getMessage());
		}
	}

	/**
	 * Creates a new Patch object with the given values
	 * 
	 * @param checkAddress
	 *            address to check
	 * @param checkBytes
	 *            bytes to check for
	 * @param patchAddress
	 *            address to patch
	 * @param patchBytes
	 *            bytes to patch to
	 * @param originalBytes
	 *            original bytes at the patch address
	 * @param type
	 *            group of the patch
	 */
	public Patch(String checkAddress, String checkBytes, String patchAddress, String patchBytes, String originalBytes,
			String type) {
		// Lengths are compared on the trimmed text, not on parsed bytes, so "90 91" and "9091"
		// count as different lengths here.
		patchBytes = patchBytes.trim();
		originalBytes = originalBytes.trim();
		if (patchBytes.length() != originalBytes.length()) {
			throw new UnsupportedOperationException("patchBytes.length != originalBytes.length");
		}

		// The address and byte strings are stored before they are validated, so a parse failure
		// throws out of the constructor with the object never returned.
		this.checkAddress = checkAddress;
		// checkAddress must be valid hex
		Long.parseLong(checkAddress, 16);

		this.checkBytes = checkBytes;
		// checkBytes must be valid hex
		toHexArray(checkBytes);

		setPatchAddress(patchAddress);
		// patchAddress must be valid hex
		Long.parseLong(patchAddress, 16);

		this.patchBytes = patchBytes;
		// patchBytes must be valid hex
		toHexArray(patchBytes);

		this.originalBytes = originalBytes;
		// originalBytes must be valid hex
		toHexArray(originalBytes);

		group = type.trim();
	}

	/**
	 * Creates a new Patch object with the given values
	 * 
	 * @param checkAddress
	 *            address to check
	 * @param checkBytes
	 *            bytes to check for
	 * @param patchAddress
	 *            address to patch
	 * @param patchBytes
	 *            bytes to patch to
	 * @param originalBytes
	 *            original bytes at the patch address
	 */
	public Patch(long checkAddress, byte[] checkBytes, long patchAddress, byte[] patchBytes, byte[] originalBytes) {
		this.checkAddress = toString(checkAddress);
		this.checkBytes = (checkBytes == null) ? null : toString(checkBytes);
		this.patchAddress = toString(patchAddress);
		this.patchBytes = (patchBytes == null) ? null : toString(patchBytes);
		this.originalBytes = (originalBytes == null) ? null : toString(originalBytes);
		this.group = "Original";
	}

	/**
	 * Checks whether this Patch has already been applied to the given file
	 * 
	 * @param f
	 *            file to check for
	 * @return one of NOT_PATCHED, PARTIALLY_PATCHED, PATCHED or IRRELEVANT
	 * @throws FileNotRecognisedException
	 */
	public int isPatched(File f) throws FileNotRecognisedException, IOException {
		if (getPatchAddress() == null)
			return IRRELEVANT;
		byte[] checkBytes = toHexArray(this.checkBytes);
		byte[] patchBytes = toHexArray(this.patchBytes);
		byte[] originalBytes = toHexArray(this.originalBytes);

		long patchAddress = Long.parseLong(getPatchAddress(), 16);
		long checkAddress = 0;
		if (this.checkAddress != null)
			checkAddress = Long.parseLong(this.checkAddress, 16);

		try (RandomAccessFile fc = new RandomAccessFile(f, "r")) {
			if (this.checkAddress != null) {
				// check header
				fc.seek(checkAddress);
				byte[] readBytes = new byte[checkBytes.length];
				long pointer = fc.getFilePointer();
				// A single read may return fewer bytes than asked at end of file; unread positions
				// stay zero and are then compared as zero.
				fc.read(readBytes, 0, checkBytes.length);
				for (int i = 0; i < readBytes.length; i++) {
					if (readBytes[i] != checkBytes[i]) {
						// differences inside the range of this patch are allowed
						if (pointer + i >= patchAddress
								&& pointer + i < patchAddress + patchBytes.length)
							continue;

						throw new FileNotRecognisedException(ValueType.ADDRESS.normalize(this.checkAddress),
								ValueType.asString(readBytes), ValueType.asString(checkBytes));
					}
				}
			}
			// check patch
			fc.seek(patchAddress);
			// Stored in the field so getReadBytes can return the bytes found at the patch address
			// after this call.
			readBytes = new byte[patchBytes.length];
			fc.read(readBytes, 0, patchBytes.length);
			updateDefinitionValueType();

			// patch and original bytes could be equal
			if (Arrays.equals(patchBytes, originalBytes) && Arrays.equals(originalBytes, readBytes))
				return IRRELEVANT;
			if (Arrays.equals(originalBytes, getReadBytes()))
				return NOT_PATCHED;
			else if (Arrays.equals(patchBytes, getReadBytes()))
				return PATCHED;
		}
		// Reached when the bytes read match neither the original nor the patch bytes.
		return PARTIALLY_PATCHED;
	}

	public void updateDefinitionValueType() {
		if (definition == null)
			return;
		ValueType type = getValueType();
		// The definition's type is set when it has none, or changed when its current type can be
		// cast to this patch's type.
		if (type != null)
			if (definition.valueType == null)
				definition.valueType = type;
			else if (definition.valueType.castableTo(type))
				definition.valueType = type;
	}

	public boolean samePatchBytesAndOriginalBytes() {
		byte[] patchBytes = toHexArray(this.patchBytes);
		byte[] originalBytes = toHexArray(this.originalBytes);

		return Arrays.equals(patchBytes, originalBytes);

	}

	/**
	 * Applies the patch to the given file
	 * 
	 * @param f
	 *            file to patch
	 */
	public String patch(File f) throws IOException {
		// Writes patchBytes at patchAddress without checking what is there; isPatched is the way
		// to check first.
		try (RandomAccessFile fc = new RandomAccessFile(f, "rw")) {
			fc.seek(Long.parseLong(getPatchAddress(), 16));
			fc.write(toHexArray(patchBytes));
			return "Patch " + getPatchAddress() + ": " + patchBytes;
		}
	}

	/**
	 * Removes the patch from the given file
	 * 
	 * @param f
	 *            file to unpatch
	 */
	public String unpatch(File f) throws IOException {
		try (RandomAccessFile fc = new RandomAccessFile(f, "rw")) {
			fc.seek(Long.parseLong(getPatchAddress(), 16));
			fc.write(toHexArray(originalBytes));
			return "Unpatch " + getPatchAddress() + ": " + originalBytes;
		}
	}

	public String toString() {
		return "[" + getPatchAddress() + "]";
	}

	public boolean hasCheck() {
		if (checkAddress == null || checkBytes == null)
			return false;
		else
			return true;
	}

	public String getPatchValue() {
		return patchValue;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public String getOriginalBytes() {
		return originalBytes;
	}

	public Definition getDefinition() {
		return definition;
	}

	public void setDefinition(Definition definition) {
		this.definition = definition;
	}

	public String getPatchAddress() {
		return patchAddress;
	}

	public void setPatchAddress(String patchAddress) {
		this.patchAddress = patchAddress;
	}

	public String getPatchBytes() {
		return patchBytes;
	}

	public byte[] getReadBytes() {
		return readBytes;
	}

	/**
	 * Compares patch address, patch bytes and original bytes with the given patch
	 * 
	 * @param patch
	 *            patch to compare with
	 * @return true if all three are equal
	 */
	public boolean equalsPatch(Patch patch) {
		if (patchAddress != null && patch.patchAddress != null) {
			// Addresses are compared after normalizing, so differences in notation such as leading
			// zeros may not count.
			if (!ValueType.ADDRESS.normalize(patchAddress).equals(ValueType.ADDRESS.normalize(patch.patchAddress)))
				return false;
		} else if (patchAddress != null || patch.patchAddress != null)
			return false;
		if (patchBytes != null && patch.patchBytes != null) {
			// Byte strings are compared ignoring whitespace and case, so "9091" equals "90 91".
			if (!patchBytes.replaceAll("\\s", "").equalsIgnoreCase(patch.patchBytes.replaceAll("\\s", "")))
				return false;
		} else if (patchBytes != null || patch.patchBytes != null)
			return false;
		if (originalBytes != null && patch.originalBytes != null) {
			if (!originalBytes.replaceAll("\\s", "").equalsIgnoreCase(patch.originalBytes.replaceAll("\\s", "")))
				return false;
		} else if (originalBytes != null || patch.originalBytes != null)
			return false;
		return true;
	}

	public boolean contains(Patch p) {
		if ((patchAddress == null || patchBytes == null))
			return false;
		long pAddress1 = Long.parseLong(patchAddress, 16);
		byte[] pBytes1 = toHexArray(patchBytes);
		if ((p.patchAddress == null || p.patchBytes == null))
			return false;
		long pAddress2 = Long.parseLong(p.patchAddress, 16);
		byte[] pBytes2 = toHexArray(p.patchBytes);
		// True when p lies fully inside this range; e.g. 0x10 with 4 bytes contains 0x11 with 2
		// bytes, since 0x12 is at most 0x13.
		if (pAddress1 <= pAddress2 && pAddress2 + pBytes2.length-1 <= pAddress1 + pBytes1.length-1)
			return true;
		return false;
	}

	public static List<String> readMeta(File file) throws IOException {
		List<String> meta = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			// Reads at most five lines; leading lines starting with "#" or "---" are collected as
			// meta, and the first other line with content ends the scan without being added.
			for (int i = 0; i < 5; i++) {
				String line = br.readLine();
				if (line == null)
					break;
				if (!line.startsWith("#") && !line.startsWith("---")) {
					// Keeps only letters, digits, underscore, dot, whitespace, comma and
					// parentheses.
					line = line.replaceAll("[^a-zA-Z0-9_\\.\\s,\\(\\)]", "").trim();
					if (line.length() > 0)
						break;
				}
				line = line.replaceAll("[^a-zA-Z0-9_\\.\\s,\\(\\)]", "").trim();
				if (line.length() > 0)
					meta.add(line);
			}
		}
		return meta;
	}
}
