/*
 * Reads and resets the importandpublish.downloads_sequence database sequence through native SQL on
 * a session the caller supplies, so the caller owns that session and its transaction.
 */
package org.tordefen.ibg.odm.sequences;

import java.math.BigInteger;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import org.hibernate.Query;
import org.hibernate.Session;

@Entity
@SequenceGenerator(name = "DOWNLOADS_STORE", sequenceName = "importandpublish.downloads_sequence")
public class DownloadsSequencer {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DOWNLOADS_STORE")
	private Long id;
	
	public static Long getNextId(Session session) {
		Query query = session
				.createSQLQuery("SELECT nextval( 'importandpublish.downloads_sequence' )");
		// The driver returns the nextval result as a BigInteger, which is narrowed to a long.
		return ((BigInteger) query.uniqueResult()).longValue();
	}

	/**
	 * After a restart with 500, the next getNextId call on the sequence yields 500; newId is
	 * returned unchanged.
	 */
	public static Long restartSequence(Long newId, Session session) {
		Query query = session
				.createSQLQuery("alter sequence importandpublish.downloads_sequence RESTART WITH "
						+ newId);
		query.executeUpdate();
		return newId;
	}
}
