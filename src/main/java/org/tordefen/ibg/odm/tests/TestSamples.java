/*
 * Runs a JUnit test against the configured database. setUp gets the SessionManager from a
 * Hibernate configuration file, and the test saves a new Sample, loads it back by its generated
 * id, checks it is present, and deletes it.
 */
package org.tordefen.ibg.odm.tests;

import java.io.Serializable;

import junit.framework.TestCase;

import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.publishing.Project;
import org.tordefen.ibg.odm.tables.samples.Sample;
import org.hibernate.Session;

public class TestSamples extends TestCase {
	
	private SessionManager sessionManager;

	/**
	 * init test
	 */
	@Override
	protected void setUp() throws Exception {
		this.sessionManager = SessionManager.getInstance("/etc/tereno2.hibernate.cfg.xml");
	}

	public void testSampleProjectReference() {
		Session session = SessionManager.getNewSession();
		Project tereno = (Project)session.load(Project.class, 1);
		Sample s = new Sample();
		s.setCode("testsample");
		s.setDefinition("nur ein test");
		// save returns the generated identifier, which the following load uses to fetch the same
		// row.
		Serializable id = session.save(s);
		Sample retr = (Sample)session.load(Sample.class, id);
		assertNotNull(retr);
		System.out.println(retr.toString());
		session.delete(retr);
	}
	
}
