/*
 * Turns notification e-mails into Downloads rows. parseMail reads the message text and takes the
 * user name and address from its first line. It then collects the begin, end, purpose, procedure,
 * institution, offering and phenomenons values from labelled lines below it. For every site code
 * and variable code pair that resolves and has a DataDirectory entry, it counts that entry's data
 * rows in the begin to end range and saves one Downloads record with the count. The site and
 * variable lookup maps are instance state, loaded on the first message and reused for later ones.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.Message;

import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.sequences.DownloadsSequencer;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.management.DataDirectory;
import org.tordefen.ibg.odm.tables.publishing.Downloads;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

/**
 * Parses E-Mail from TEODOOR and writes them into the database.
 *
 **/
public class DownloadsEmailProcessor extends EMailProcessor {

	/**
	 * Maps site code to Site; it stays null until the first parseMail call fills it from every
	 * Site row, and it is not reloaded afterwards.
	 */
	private HashMap<String, Site> siteMap = null;
	private HashMap<String, Variable> variableMap = null;

	/**
	 * Prints the usage string.
	 **/
	private static void printUsage() {
		String usage = "\n";
		usage += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.DownloadsEMailParser OPTION\n";
		usage += "\n";
		usage += "  E-Mail Parser\n";
		usage += "  Parses E-Mails sent from TEODOOR and writes data into database.\n";
		usage += "  For bug-reports and review send an email to support@tsm.example\n";
		usage += "  \n";
		usage += "  OPTIONS \n";
		usage += "  -h                                      print this help \n";
		usage += "  -c, --config=FILE                       name of configuration file\n";

		System.out.print(usage);
	}

	/**
	 * Starts the e-mail parser process.
	 *
	 * @param args
	 *            command line arguments
	 **/
	public static void main(String[] args) {

		try {
			Getopt options = new Getopt("DownloadsEMailParser", args, "c:x:h");
			options.setOpterr(false);
			int c;
			String configurationFile = null;

			while ((c = options.getopt()) != -1) {
				switch (c) {
				case 'h':
					printUsage();
					break;
				case 'c':
					// The -c argument goes only to SessionManager.getInstance, while -x sets the
					// file passed to the constructor, so without -x the constructor receives null.
					SessionManager.getInstance(options.getOptarg());
					break;
				case 'x':
					configurationFile = options.getOptarg();
					break;
				default:
					System.out.println("Unknown program option '" + (char) c + "'");
					printUsage();
				}
			}

			DownloadsEmailProcessor parseDownloadEmails = new DownloadsEmailProcessor(configurationFile);
			parseDownloadEmails.execute(null);

			System.out.println("Parsing Downloads EMails finished");

			System.exit(0);

		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Constructor.
	 *
	 * @param threadSchedule
	 *
	 * @param session
	 *
	 * @throws Exception
	 *             if something fails
	 **/
	public DownloadsEmailProcessor(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule, session);
	}

	/**
	 * Constructor.
	 *
	 * @param configFile
	 *
	 * @throws Exception
	 *             if something fails
	 **/
	public DownloadsEmailProcessor(String configFile) throws Exception {
		super(configFile);
	}

	/**
	 * Parses an incoming download notification e-mail and writes one download
	 * entry per requested site and variable into the database.
	 * 
	 * @param message
	 *            message
	 */
	@Override
	protected void parseMail(Message message) throws Exception {

		String bodyText = eMailReceiver.getMessageText(message);
		// Lines are split on "\n" only, so with "\r\n" endings each line keeps a trailing "\r",
		// which the trim calls below strip from the labelled values.
		String[] s = bodyText.split("\n");

		// The user name is the text between "user " and " with", and the address is the text
		// between "address " and " has": "... user abc with address X has ..." gives "abc" and
		// "X". A missing marker makes substring throw before the try block, so the exception
		// leaves parseMail.
		String user = s[0].substring(s[0].indexOf("user "), s[0].indexOf(" with")).replace("user ", "");
		String email = s[0].substring(s[0].indexOf("address "), s[0].indexOf(" has")).replace("address ", "");
		Date begin = null;
		Date end = null;
		String purpose = null;
		String offering = null;

		Date timestamp = message.getSentDate();

		String procedures = null;
		String phenomenons = null;
		String institution = null;

		// Each line after the first is tested against the labels in this order, and the first
		// label found anywhere in the line wins; a repeated label overwrites the earlier value.
		for (int i = 1; i < s.length; i++) {
			if (s[i].contains("begin:")) {
				// Joda parses the text after the label as ISO-8601; unparseable text throws out of
				// parseMail.
				begin = new Date(new DateTime(s[i].replace("begin:", "").trim()).getMillis());
			} else if (s[i].contains("end:")) {
				end = new Date(new DateTime(s[i].replace("end:", "").trim()).getMillis());
			} else if (s[i].contains("purpose:")) {
				purpose = s[i].replace("purpose:", "").trim();
			} else if (s[i].contains("procedure:")) {
				procedures = s[i].replace("procedure:", "").trim();
			} else if (s[i].contains("institution:")) {
				institution = s[i].replace("institution:", "").trim();
			} else if (s[i].contains("offering:")) {
				offering = s[i].replace("offering:", "").trim();
			} else if (s[i].contains("phenomenons:")) {
				phenomenons = s[i].replace("phenomenons:", "").trim();
			}
		}

		Session session = SessionManager.getNewSession();

		Long downloadid = DownloadsSequencer.getNextId(session);

		try {

			if (siteMap == null) {
				siteMap = new HashMap<String, Site>();
				List<Site> l = session.createCriteria(Site.class).list();
				for (Site site : l) {
					siteMap.put(site.getCode(), site);
				}
			}

			if (variableMap == null) {
				variableMap = new HashMap<String, Variable>();
				List<Variable> l = session.createCriteria(Variable.class).list();
				for (Variable variable : l) {
					variableMap.put(variable.getCode(), variable);
				}
			}

			String[] siteCodes = procedures.split(",");
			String[] variableCodes = phenomenons.split(",");

			for (String siteCode : siteCodes) {

				// Before lookup, brackets and single quotes are stripped, "_SE_" becomes "_B_" and
				// "_SR_" becomes "_S_", so "['A_SE_1']" looks up "A_B_1"; codes without a match
				// are skipped.
				Site site = siteMap.get(siteCode.replace("[", "").replace("]", "").replace("'", "").replace("_SE_", "_B_").replace("_SR_", "_S_"));

				if (site != null) {

					for (String variableCode : variableCodes) {

						String code = variableCode.replace("[", "").replace("]", "").replace("'", "");
						Variable variable = variableMap.get(code);

						if (variable != null) {
							// Only the first DataDirectory row for this site and variable is used;
							// its datatableclassname names the entity whose rows are counted.
							Criteria criteria = session.createCriteria(DataDirectory.class);
							criteria.add(Restrictions.eq("variable.id", variable.getId()));
							criteria.add(Restrictions.eq("site.id", site.getId()));

							List<DataDirectory> list = criteria.list();

							if (list != null && list.size() != 0) {
								DataDirectory entry = list.get(0);

								String hql = "SELECT count(id) FROM " + entry.getDatatableclassname() + " WHERE site.id=" + site.getId()
										+ " AND variable.id=" + variable.getId() + " AND timestampto>=:begin AND timestampto<=:end";

								List<Long> l = session.createQuery(hql).setTimestamp("begin", begin).setTimestamp("end", end).list();

								Downloads download = new Downloads();
								download.setUser(user);
								download.setInstitution(institution);
								download.setPurpose(purpose);
								download.setDownloadTime(timestamp);
								download.setEmail(email);
								download.setCount(l.get(0));
								download.setOfferingname(offering);
								download.setSite(site);
								download.setTimestampfrom(begin);
								download.setTimestampto(end);
								download.setVariable(variable);
								download.setId(downloadid);

								// Each record is saved in its own transaction, so a failed save
								// rolls back only that record and the loop goes on with the next
								// pair.
								Transaction tx = session.beginTransaction();
								try {
									session.save(download);
									tx.commit();
								} catch (Exception e) {
									tx.rollback();
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Errors from the lookups or queries are only printed, not passed to the caller.
			ex.printStackTrace();
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}

	}
}
