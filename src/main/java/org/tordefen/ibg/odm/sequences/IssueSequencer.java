/*
 * Reads and resets importandpublish.issues_sequence with native SQL run on a caller-supplied
 * session. The mapping names the sequence with its schema prefix and sets no catalog attribute.
 * getCurrId is composed from getNextId and restartSequence.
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
@javax.persistence.SequenceGenerator( name = "ISSUES_STORE", sequenceName = "importandpublish.issues_sequence" )
public class IssueSequencer implements ISequence {

    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "ISSUES_STORE" )
    private Long id;

    /**
     * @param session
     * @return
     */
    @Override
    public Long getNextId( Session session ) {
        Query query = session.createSQLQuery( "SELECT nextval( 'importandpublish.issues_sequence' )" );
        return ((BigInteger) query.uniqueResult( )).longValue( );
    }

    /**
     * @param session
     * @return
     */
    @Override
    public Long restartSequence( Long newId, Session session ) {
        Query query = session.createSQLQuery( "alter sequence importandpublish.issues_sequence RESTART WITH " + newId );
        query.executeUpdate( );
        return newId;
    }

    /**
     * @param session
     * @return
     */
    @Override
    public Long getCurrId( Session session ) {
        // Peeks without consuming: if nextval returns 15, the sequence restarts at 15 so the next
        // getNextId returns 15 again, and 14 is returned. A result of 1 skips the restart, so 1
        // stays consumed.
        Long id= getNextId( session );
        if( id > 1 ) {
            restartSequence( id, session );
            id= id - 1;
        }
        return id;
    }
}
