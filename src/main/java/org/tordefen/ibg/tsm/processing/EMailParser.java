package org.tordefen.ibg.tsm.processing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

import org.hibernate.Session;
import org.tordefen.ibg.commons.EMailReceiver;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.Messages;
import org.tordefen.ibg.tsm.parser.SuperParser;

/**
 * Base of the processors of e-mails: reads the new (unseen) messages of a folder of an IMAP account, hands each to
 * parseMail and marks it as seen, so that the next run does not read it again.
 */
public abstract class EMailParser extends SuperParser {

	/**
	 * Each text starts with its language code and "%"; $1, $2 and so on are filled in order from
	 * the further arguments of Messages.getMessage.
	 */
	private static final String[] noHostMsg = {
		"DE%Kein IMAP-Server (host) angegeben",
		"EN%No IMAP server (host) given"
	};
	private static final String[] startMsg = {
		"DE%Lese die neuen E-Mails von $1 im Ordner $2 auf $3",
		"EN%Reading the new e-mails of $1 in folder $2 on $3"
	};
	private static final String[] mailErrorMsg = {
		"DE%Fehler bei der Verarbeitung der E-Mail '$1': $2",
		"EN%Problems processing the e-mail '$1': $2"
	};
	private static final String[] receiveErrorMsg = {
		"DE%E-Mails von $1 können nicht gelesen werden: $2",
		"EN%Cannot read the e-mails of $1: $2"
	};

	/** reads the text and the attachments of the messages */
	protected EMailReceiver eMailReceiver = new EMailReceiver();

	private String host = null;
	private int port = 143;
	private String user = null;
	private String password = null;
	private String folder = null;

	/**
	 * Reads the configuration file; execute(null) then reads the e-mails.
	 * @param configurationFile Java properties: host, port, user, password, mailfolder, outputfolder, loggingfolder,
	 *            loglevel
	 * @throws Exception if the file cannot be read or holds no host
	 */
	public EMailParser(String configurationFile) throws Exception {
		initParameters(readConfigurationFile(configurationFile));
	}

	/**
	 * Constructor if thread is instantiated from Terminal instance; the thread reads its settings with a session of
	 * its own, since it runs apart from the one that made it.
	 * @param threadSchedule
	 * @param session not used
	 * @throws Exception
	 */
	public EMailParser(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule);
	}

	/**
	 * Applies the common settings and those of the IMAP account: "host", "port" (default 143), "user", "password"
	 * and "mailfolder" (default INBOX).
	 * @param properties settings, from the thread properties or a configuration file
	 * @return the properties
	 * @throws Exception if a folder does not exist or no host is given
	 */
	@Override
	protected List<ThreadProperty> initParameters(List<ThreadProperty> properties) throws Exception {
		super.initParameters(properties);
		this.host = getPropertyValue(properties, "host", null);
		if (this.host == null)
			throw new Exception(Messages.getMessage(noHostMsg));
		// A port that is not a number throws NumberFormatException here, so the parser is not
		// built.
		this.port = Integer.parseInt(getPropertyValue(properties, "port", "143"));
		this.user = getPropertyValue(properties, "user", null);
		this.password = getPropertyValue(properties, "password", null);
		this.folder = getPropertyValue(properties, "mailfolder", "INBOX");
		return properties;
	}

	/**
	 * Processes one e-mail.
	 * @param message the e-mail
	 * @throws Exception
	 */
	protected abstract void parseMail(Message message) throws Exception;

	/**
	 * Reads the new messages of the folder, hands each to parseMail and marks it as seen.
	 */
	@Override
	protected void process(TaskExecutionContext executor) {
		logger.info(Messages.getMessage(startMsg, this.user, this.folder, this.host));
		Store store = null;
		try {
			// A fresh mail session with empty properties is made for each run; only the "imap"
			// store is asked of it, so host and port come from the connect call.
			store = javax.mail.Session.getInstance(new Properties()).getStore("imap");
			store.connect(this.host, this.port, this.user, this.password);
			Folder inbox = store.getFolder(this.folder);
			// Read-write is needed so that the SEEN flag set below is kept on the server.
			inbox.open(Folder.READ_WRITE);
			// Only messages without the SEEN flag are listed.
			for (Message message : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
				// A stop request ends the loop before the next message; the messages not reached
				// stay unseen and are read by the next run.
				if (executor != null && executor.isStopped())
					break;
				try {
					parseMail(message);
				} catch (Exception e) {
					logger.error(Messages.getMessage(mailErrorMsg, message.getSubject(), e), e);
				}
				// Set also when parseMail failed, so a failing message is logged once and not read
				// again.
				message.setFlag(Flags.Flag.SEEN, true);
			}
			// false: nothing is expunged, and the messages stay in the folder.
			inbox.close(false);
		} catch (Exception e) {
			// Failures to connect, open or search are logged and not thrown, so the scheduled run
			// ends normally.
			logger.error(Messages.getMessage(receiveErrorMsg, this.host, e), e);
		} finally {
			try {
				if (store != null)
					store.close(); // also closes the folder if it is still open
			} catch (Exception e) {
			}
		}
	}
}
