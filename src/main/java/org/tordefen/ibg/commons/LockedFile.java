package org.tordefen.ibg.commons;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.log4j.Logger;

/**
 * A file that takes, keeps and releases an exclusive lock, so that no other thread or process handles it at the
 * same time. It can be deleted while it is locked.
 */
public class LockedFile extends File {

	private static final long serialVersionUID = 1L;

	private static String[] lockedMsg = {
		"DE%Datei $1 ist schon gesperrt",
		"EN%File $1 is locked already"
	};
	private static String[] closeOnErrorMsg = {
		"DE%Sperre der Datei $1 nach einem Fehler aufgehoben, die Datei bleibt erhalten",
		"EN%Lock of file $1 released after an error, the file is kept"
	};

	private transient RandomAccessFile access = null;
	private transient FileLock lock = null;

	/**
	 * @param pathname path of the file; the file is not locked yet
	 */
	public LockedFile(String pathname) {
		super(pathname);
	}

	/**
	 * Takes the exclusive lock of the file.
	 * @throws IOException if the file cannot be opened or another process or thread holds the lock
	 */
	public void lockFile() throws IOException {
		// Calling again on an instance that holds the lock does nothing.
		if (lock != null)
			return;
		// Mode "rw" creates the file if it does not exist.
		access = new RandomAccessFile(this, "rw");
		try {
			// tryLock gives null when another process holds the lock. When another channel of this
			// program holds it, it throws instead, caught below.
			lock = access.getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			// held by another thread of this program
		}
		if (lock == null) {
			// A failed try keeps no open file behind.
			access.close();
			access = null;
			throw new IOException(LanguageSelector.getInstance().getLanguageString(lockedMsg, getPath()));
		}
	}

	/**
	 * Releases the lock; does nothing if the file is not locked.
	 * @throws IOException if the file cannot be closed
	 */
	public void close() throws IOException {
		if (access == null)
			return;
		try {
			// Closing the file releases its lock too.
			access.close();
		} finally {
			// Reset even when closing fails, so the instance counts as unlocked and lockFile() can
			// try again.
			access = null;
			lock = null;
		}
	}

	/**
	 * Releases the lock after a failure and leaves the file where it is, for a later try.
	 */
	public void closeOnError() {
		try {
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.getRootLogger().warn(LanguageSelector.getInstance().getLanguageString(closeOnErrorMsg, getPath()));
	}

	/**
	 * Releases the lock, then deletes the file.
	 * @return whether the file was deleted
	 */
	@Override
	public boolean delete() {
		try {
			// The lock and handle are released first, so this instance's open file does not hinder
			// the deletion.
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.delete();
	}
}
