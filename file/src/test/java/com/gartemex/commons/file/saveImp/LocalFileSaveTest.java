/*
 * Saves uploads into a temporary folder through the default name factory. It checks that the two
 * names differ, that each matches the UUID pattern plus the kept extension, and that each file
 * holds exactly the bytes sent.
 */
package com.gartemex.commons.file.saveImp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gartemex.commons.file.DefFileNameFactory;

public class LocalFileSaveTest {

	/**
	 * Matches 36 characters of lowercase hex digits and dashes, the shape the test expects of
	 * DefFileNameFactory names.
	 */
	private static final String UUID = "[0-9a-f-]{36}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesUploadsUnderDistinctNames() throws Exception {
		// The "uploads" directory does not exist yet, so the first upload also checks that the
		// directory is created.
		File directory = new File(folder.getRoot(), "uploads");
		IFileSave fileSave = new LocalFileSave(directory, new DefFileNameFactory());
		String first = fileSave.uploadFile(new ByteArrayInputStream(new byte[] { 1, 2 }), "photo.png");
		String second = fileSave.uploadFile(new ByteArrayInputStream(new byte[] { 3 }), "a.b.png");

		assertNotEquals(first, second);
		assertTrue(first.matches(UUID + "\\.png") && second.matches(UUID + "\\.png"));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(directory, first).toPath()));
		assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(new File(directory, second).toPath()));
	}

	@Test
	public void nameWithoutExtension() {
		IFileSave fileSave = new LocalFileSave(folder.getRoot(), new DefFileNameFactory());
		// An empty body and a name with no dot give a file name with no extension.
		assertTrue(fileSave.uploadFile(new ByteArrayInputStream(new byte[0]), "README").matches(UUID));
	}
}
