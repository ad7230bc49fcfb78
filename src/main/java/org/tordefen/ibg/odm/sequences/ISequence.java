/*
 * Contract each sequencer implements: take the next value, restart the sequence at a given value,
 * and read the current value.
 */
package org.tordefen.ibg.odm.sequences;

import org.hibernate.Session;

public interface ISequence {

    /**
     * @param session
     * @return
     */
    public Long getNextId( Session session );
    
    /**
     * @param session
     * @return
     */
    public Long restartSequence( Long newId, Session session );
    
    public Long getCurrId( Session session );

}
