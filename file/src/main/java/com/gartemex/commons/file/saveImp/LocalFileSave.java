/*
 * Stores an uploaded stream as a file in a fixed directory under a fresh name from the name
 * factory. The new name keeps the part of the original name from its last dot on, and the method
 * returns that name, not a full path.
 */
package com.gartemex.commons.file.saveImp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import com.gartemex.commons.file.IFileNameFactory;

/**
 * Saves each upload into a directory, under a name from the factory plus the upload's extension.
 */
public class LocalFileSave implements IFileSave {

	private final File directory;

	private final IFileNameFactory nameFactory;

	public LocalFileSave(File directory, IFileNameFactory nameFactory) {
		this.directory = directory;
		this.nameFactory = nameFactory;
	}

	@Override
	public String uploadFile(InputStream in, String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Example: "a.b.png" gives the factory's name plus ".png", and "README" gives the bare
		// factory name.
		String newFileName = nameFactory.createName() + (dot < 0 ? "" : fileName.substring(dot));
		try {
			// Creates the directory on each call if it is absent; a directory that already exists
			// is not an error.
			Files.createDirectories(directory.toPath());
			// Files.copy does not overwrite, so a name the factory repeats throws
			// FileAlreadyExistsException, which is rethrown unchecked; the input stream is left
			// open.
			Files.copy(in, new File(directory, newFileName).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return newFileName;
	}

}
