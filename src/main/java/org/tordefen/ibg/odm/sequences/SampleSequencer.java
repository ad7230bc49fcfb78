/*
 * Reads and resets the database sequence importandpublish.sample_sequence with native SQL run on a
 * caller-supplied session. The entity mapping declares the same sequence, in the importandpublish
 * catalog, as its id generator. getCurrId is composed from getNextId and restartSequence.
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
@javax.persistence.SequenceGenerator( name = "SAMPLES_STORE", sequenceName = "sample_sequence", catalog = "importandpublish" )
public class SampleSequencer implements ISequence {

    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "SAMPLES_STORE" )
    private Long id;

    /**
     * @param session
     * @return
     */
    @Override
    public Long getNextId( Session session ) {
        Query query = session.createSQLQuery( "SELECT nextval( 'importandpublish.sample_sequence' )" );
        return ((BigInteger) query.uniqueResult( )).longValue( );
    }

    /**
     * @param session
     * @return
     */
    @Override
    public Long restartSequence( Long newId, Session session ) {
        Query query = session.createSQLQuery( "alter sequence importandpublish.sample_sequence RESTART WITH " + newId );
        query.executeUpdate( );
        return newId;
    }

    /**
     * @param session
     * @return
     */
    @Override
    public Long getCurrId( Session session ) {
        // Peeks without consuming: if nextval returns 8, the sequence restarts at 8 so the next
        // getNextId returns 8 again, and 7 is returned. A result of 1 skips the restart, so 1
        // stays consumed.
        Long id= getNextId( session );
        if( id > 1 ) {
            restartSequence( id, session );
            id= id - 1;
        }
        return id;
    }
}
