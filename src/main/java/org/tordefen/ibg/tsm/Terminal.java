package org.tordefen.ibg.tsm;

import gnu.getopt.Getopt;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.Task;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;

/**
 * Runs the processors as scheduled threads: each ThreadSchedule row names a processor class, built with its
 * (ThreadSchedule, Session) constructor and started by cron4j at the schedule's pattern, with its settings in the
 * thread properties of the schedule. Runs until stopped.
 */
public class Terminal {

	/**
	 * $1 is the schedule code, $2 the processor class and $3 the cron pattern.
	 */
	private static final String[] scheduledMsg = {
		"DE%Prozess $1 ($2) geplant: $3",
		"EN%Process $1 ($2) scheduled: $3"
	};
	private static final String[] scheduleErrorMsg = {
		"DE%Prozess $1 kann nicht geplant werden: $2",
		"EN%Cannot schedule process $1: $2"
	};

	private static Logger logger = Logger.getLogger(Terminal.class);

	/**
	 * Loads the schedules of the database and starts the scheduler.
	 * @param hibernateConfigFile Hibernate cfg of the database
	 * @return the running scheduler
	 * @throws Exception if the database cannot be read
	 */
	@SuppressWarnings("unchecked")
	public static Scheduler start(String hibernateConfigFile) throws Exception {
		// Initialises the SessionManager singleton with this configuration; this must happen
		// before getNewSession.
		SessionManager.getInstance(hibernateConfigFile);
		// One session is handed to every task built below and is not closed here, because the
		// tasks keep it.
		Session session = SessionManager.getNewSession();
		Scheduler scheduler = new Scheduler();
		// Ordering by code gives a stable order for scheduling and logging.
		for (ThreadSchedule schedule : (List<ThreadSchedule>) session.createQuery("FROM ThreadSchedule ORDER BY code").list()) {
			try {
				// The processor class must be a cron4j Task with a public (ThreadSchedule,
				// Session) constructor. Any failure here or in scheduling is logged, this schedule
				// is skipped and the others still run.
				Task task = (Task) Class.forName(schedule.getProcessorclass()).getConstructor(ThreadSchedule.class, Session.class)
						.newInstance(schedule, session);
				scheduler.schedule(schedule.getCronpattern(), task);
				logger.info(Messages.getMessage(scheduledMsg, schedule.getCode(), schedule.getProcessorclass(), schedule.getCronpattern()));
			} catch (Exception e) {
				logger.error(Messages.getMessage(scheduleErrorMsg, schedule.getCode(), e), e);
			}
		}
		// The scheduler runs on its own threads after this method and main return.
		scheduler.start();
		return scheduler;
	}

	/**
	 * main method which is called from the command line: -c Hibernate configuration, -h help
	 */
	public static void main(String[] args) {
		try {
			// "hc:" means -h takes no argument and -c takes one. With opterr off, getopt prints no
			// message; unknown options arrive as '?' and reach the default branch.
			Getopt options = new Getopt("Terminal", args, "hc:");
			options.setOpterr(false);
			String hibernateConfigFile = null;
			int k;
			while ((k = options.getopt()) != -1) {
				switch (k) {
				case 'c':
					hibernateConfigFile = options.getOptarg();
					break;
				case 'h':
					printUsage();
					return;
				default:
					System.out.println("Unknown program option '" + (char) k + "'");
					printUsage();
					return;
				}
			}
			// Without -c nothing is started; only the usage text is printed.
			if (hibernateConfigFile == null) {
				printUsage();
				return;
			}
			start(hibernateConfigFile);
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
	}

	private static void printUsage() {
		System.out.println("Usage: java org.tordefen.ibg.tsm.Terminal -c <hibernate cfg>");
		System.out.println("Runs the processors of the schedules (importandpublish.importthreads) as threads until stopped.");
		System.out.println("  -c FILE  Hibernate configuration (class-path resource or file)");
		System.out.println("  -h       this help");
	}
}
