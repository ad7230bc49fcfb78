/*
 * Standalone example that loads the binary object and timestamp of the first TestTable row through
 * Hibernate. It writes those bytes to a .jpg file in a fixed directory, named after the timestamp.
 * The query runs in one transaction that is rolled back on failure, and the session is closed
 * before the file is written.
 */
package org.tordefen.ibg.tsm.parsing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.test.TestTable;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Beispiel um ein Blob wieder zu extrahieren
 *
 */
public class ImageRetreiver {
 
	public static void main(String[] args) throws IOException {	 
		new ImageRetreiver();
	}
	
	public ImageRetreiver() throws IOException {
		SessionManager.getInstance("hibernate_test.xml");
	    
		FileOutputStream fos=null;
	    
		String dir = "/Users/someuser/Documents/IBG/Datenmanagement/Loggerdaten/test/upload1/"; // output directory
		byte[] bytes = null;
		Date timestamp = null;
	    
		Session session = null;
		
		SessionManager.getInstance();
		session = SessionManager.getNewSession();
	    Transaction tx = session.beginTransaction();
		try
		{
			Criteria criteria = session.createCriteria(TestTable.class);
			// No order is set, so the first row is whatever the query returns first. If the table
			// is empty, get(0) throws and the transaction is rolled back. Bytes and timestamp then
			// stay null, and the file step below fails with a printed exception.
			List<TestTable> ts = criteria.list();
			bytes = ts.get(0).getBinobject();
			timestamp = ts.get(0).getTimestampto();
			tx.commit();
			
		}
		catch (Exception ex) 
		{
			tx.rollback();
			ex.printStackTrace();
		}
		finally
		{
			if (session != null && session.isOpen()) session.close();
		}
		
		try{
			File out = null;
			// The GMT form has its spaces removed and a ':00:00' run shortened to '00', so a
			// full-hour time written 16:00:00 ends up as 1600 in the name.
			String output = timestamp.toGMTString().replace(" ", "").replace(":00:00", "00")+".jpg";
			out = new File(dir+output);
			fos=new FileOutputStream(out);		 
			fos.write(bytes);
			
		}catch (Exception e) {
	    	  e.printStackTrace();
	    } finally {
            // Closing in finally releases the stream even when the write fails. If no stream was
            // opened, it stays null and nothing is closed.
            if (fos != null) fos.close();
	    }
	}
}
