/*
 * Runs one criteria query for the SoilCanData row with id 1441691656, setting up SessionManager
 * from hibernate_new.xml before opening a session, then closes that session.
 */
package org.tordefen.ibg.odm;

import org.tordefen.ibg.odm.tables.datavalues.SoilCanData;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class HibernateTest {

	public static void main(String[] args) {
		SessionManager.getInstance("hibernate_new.xml");
		SessionManager.getInstance();
		Session session = SessionManager.getNewSession();
		Criteria criteria = session.createCriteria(SoilCanData.class);
		criteria.add(Restrictions.eq("id", Long.valueOf("1441691656")));
		criteria.list();
		session.close();
	}

}
