package org.tordefen.ibg.tsm.notifier;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LanguageSelector;
import org.tordefen.ibg.tsm.Messages;

/**
 * Sends the notification mails of the processors over SMTP. The server, the sender and the recipients are the keys
 * mail.smtp.host, mail.smtp.port, mail.from and mail.recipients (addresses separated by commas) of the settings
 * file; Java system properties of the same names take precedence.
 */
public class EMailNotifier {

	/**
	 * $1 is the subject, $2 the recipients.
	 */
	private static final String[] sentMsg = {
		"DE%Benachrichtigung \"$1\" an $2 gesendet",
		"EN%Notification \"$1\" sent to $2"
	};

	private static EMailNotifier instance = null;

	private Logger logger = Logger.getLogger(EMailNotifier.class);

	private EMailNotifier() {
	}

	/**
	 * @return the one instance
	 */
	public static synchronized EMailNotifier getInstance() {
		// Lazy creation; the method is synchronized so concurrent first calls make one instance.
		if (instance == null)
			instance = new EMailNotifier();
		return instance;
	}

	/**
	 * Sends a mail to the recipients.
	 * @param recipients addresses separated by commas; null for the recipients of the settings
	 * @param sender address of the sender; null for the sender of the settings
	 * @param subject subject of the mail
	 * @param body text of the mail
	 * @param level level of the notice that this notifier logs about the mail
	 * @param throwErrors true throws a failure to send; false only logs it
	 * @throws Exception if the mail cannot be sent and throwErrors is true
	 */
	public void postEMail(String recipients, String sender, String subject, String body, Level level, boolean throwErrors) throws Exception {
		Properties settings = LanguageSelector.getSettings();
		// Copying the system properties over the settings makes them win on equal keys.
		settings.putAll(System.getProperties());
		if (recipients == null)
			recipients = settings.getProperty("mail.recipients");
		try {
			// A new mail session per call, so changed settings take effect on the next mail.
			MimeMessage mail = new MimeMessage(Session.getInstance(settings));
			if (sender != null)
				mail.setFrom(new InternetAddress(sender));
			else
				mail.setFrom();
			// parse splits the comma-separated list into addresses.
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
			mail.setSubject(subject, "UTF-8");
			mail.setText(body, "UTF-8");
			Transport.send(mail);
			logger.log(level, Messages.getMessage(sentMsg, subject, recipients));
		} catch (Exception e) {
			// With throwErrors false a failed mail is only logged, and the caller carries on.
			if (throwErrors)
				throw e;
			logger.error(e);
		}
	}
}
