package org.tordefen.ibg.tsm.processing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.hibernate.Session;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * The e-mail processors under their older name: an EMailParser with the Logging object of the processor.
 */
public abstract class EMailProcessor extends EMailParser {

	/** logging object of the processor */
	protected Logging logging = new Logging(getClass().getSimpleName());

	/**
	 * Reads the configuration file; execute(null) then reads the e-mails.
	 * @param configurationFile Java properties, as EMailParser reads them
	 * @throws Exception
	 */
	public EMailProcessor(String configurationFile) throws Exception {
		super(configurationFile);
		// The logging field is initialized only after the super constructor returns, so its owner
		// can first be set here.
		this.logging.setOwner(this);
	}

	/**
	 * Constructor if thread is instantiated from Terminal instance
	 * @param threadSchedule
	 * @param session not used
	 * @throws Exception
	 */
	public EMailProcessor(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule, session);
		this.logging.setOwner(this);
	}

	/**
	 * The logging object takes the configured log level; then the e-mails are read.
	 */
	@Override
	protected void process(TaskExecutionContext executor) {
		// The log level is taken again at each run, before any e-mail is read.
		this.logging.setLevel(getLogLevel());
		super.process(executor);
	}
}
