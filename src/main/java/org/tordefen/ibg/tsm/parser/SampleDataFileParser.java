package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.hibernate.Session;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.tordefen.ibg.odm.tables.samples.Sample;

/**
 * Imports laboratory analyses of samples: the object-id column of the LoggerFileType holds the sample code; each
 * value is linked to that Sample, which is made with the row's site and time and the sample type of the
 * LoggerVariable when it is not stored yet.
 */
public class SampleDataFileParser extends StandardFileParser {

	/**
	 * Samples by code, kept for the life of this parser, so each code is looked up or created
	 * once.
	 */
	private Map<String, Sample> samples = new HashMap<String, Sample>();

	public SampleDataFileParser(Session session, File logDir, Boolean replace, Integer logVerboseLevel, Level logLevel,
			TaskExecutionContext executor) throws Exception {
		super(session, logDir, replace, logVerboseLevel, logLevel, executor);
	}

	@Override
	protected void completeDataValue(DataValue dataValue, String[] lineData, LoggerVariable variable) throws Exception {
		super.completeDataValue(dataValue, lineData, variable);
		// The LoggerFileType must set the object-id column; it is 1-based and the value is
		// trimmed.
		String code = lineData[this.objectIdColumnNumber - 1].trim();
		Sample sample = this.samples.get(code);
		if (sample == null) {
			// uniqueResult throws if more than one Sample has this code.
			sample = (Sample) this.session.createQuery("FROM Sample WHERE code=:code").setParameter("code", code).uniqueResult();
			if (sample == null) {
				// A new Sample takes the site and end time of the first row that names its code;
				// later rows reuse it as it is.
				sample = new Sample();
				sample.setCode(code);
				sample.setSite(dataValue.getSite());
				sample.setTimestamp(dataValue.getTimestampto());
				sample.setSampleType(variable.getSampleType());
				sample.setSource(this.currentLoggerConfig.getSource());
				sample.setModified(new Date());
				SessionManager.persistRecord(sample, this.session, false);
			}
			this.samples.put(code, sample);
		}
		dataValue.setSample(sample);
	}
}
