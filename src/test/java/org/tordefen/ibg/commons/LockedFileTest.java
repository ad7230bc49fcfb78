/*
 * Checks that a lock held by one LockedFile makes lockFile on the same path throw IOException
 * until close releases it; after that a new lock succeeds, and its holder can delete the file.
 */
package org.tordefen.ibg.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockedFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lockIsExclusiveUntilReleasedAndTheFileCanBeDeletedWhileLocked() throws Exception {
		String path = folder.newFile("data.txt").getPath();
		LockedFile first = new LockedFile(path);
		first.lockFile();
		try {
			// Reaching fail means a second lock was granted while the first was still held.
			new LockedFile(path).lockFile();
			fail("a second lock was taken");
		} catch (IOException e) {
			// locked already
		}
		first.close();
		LockedFile second = new LockedFile(path);
		second.lockFile();
		assertTrue(second.delete());
		assertFalse(second.exists());
	}
}
