package org.tordefen.ibg.commons;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Reads what the e-mail processors need of a message: its plain text and its attachments.
 */
public class EMailReceiver {

	/**
	 * @param message a message or a part of it
	 * @return the first text that is no attachment, also from within a multipart message; empty if there is none
	 * @throws Exception if the message cannot be read
	 */
	public String getMessageText(Part message) throws Exception {
		// A text part marked as attachment is skipped. Not being multipart, it yields "", so the
		// search goes on in the next part.
		if (message.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(message.getDisposition()))
			return message.getContent().toString();
		if (message.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) message.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = getMessageText(multipart.getBodyPart(i));
				// An empty text does not end the search; the next part is tried.
				if (!text.isEmpty())
					return text;
			}
		}
		return "";
	}

	/**
	 * Writes each attachment (each part with a file name) into a folder, under its file name.
	 * @param message a message or a part of it
	 * @param directory folder of the files
	 * @return the files written, not locked; empty without attachments
	 * @throws Exception if the message cannot be read or a file cannot be written
	 */
	public List<LockedFile> saveAttachments(Part message, File directory) throws Exception {
		List<LockedFile> files = new ArrayList<LockedFile>();
		if (message.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) message.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
				files.addAll(saveAttachments(multipart.getBodyPart(i), directory));
		} else if (message.getFileName() != null) {
			// getName() keeps only the last element of the sent file name, so "a/b.csv" is written
			// as "b.csv" inside the folder. Attachments of the same name share one file: the later
			// replaces the earlier, yet both appear in the list.
			LockedFile file = new LockedFile(new File(directory, new File(message.getFileName()).getName()).getPath());
			try (InputStream in = message.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			files.add(file);
		}
		return files;
	}
}
