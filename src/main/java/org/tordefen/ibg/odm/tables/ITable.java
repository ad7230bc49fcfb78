/*
 * Contract for a persistent table record: export as title and record text, id allocation and
 * stored-row lookup through a Hibernate session, field copying, and sending or receiving its data.
 */
package org.tordefen.ibg.odm.tables;

import java.io.Serializable;

import org.hibernate.Session;

public interface ITable extends Serializable {
		
	public String toString();
		
	public String exportRecord();
	
	public String exportTitle();

	public Long getId();
	
	public Long createId(Session session);
	
	public void copy(Object o);
	
	public ITable getPersistedRecord(Session session, ITable o);
	
	public void sendClassData() throws Exception;
	
	public Object receiveClassData() throws Exception;
	

}
