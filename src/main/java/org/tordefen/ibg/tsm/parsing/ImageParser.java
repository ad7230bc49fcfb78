/*
 * Standalone example that reads one image file from a fixed path into a byte array. It then saves
 * the bytes, together with the file's last-modified time, as a TestTable row through Hibernate.
 * The session manager is set up with the test configuration before any session is opened. The save
 * runs in one transaction that is rolled back on failure, and the session is closed in every case.
 */
package org.tordefen.ibg.tsm.parsing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;

import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.test.TestTable;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Beispiel um ein Image in ein Blob zu speichern
 *
 */
public class ImageParser {
 
	public static void main(String[] args) {	 
		new ImageParser();
	}
	
	public ImageParser() {
	    File file = new File("/Users/someuser/Documents/IBG/Datenmanagement/Loggerdaten/test/upload/1hour_20110524_160636M.jpg");		    

		SessionManager.getInstance("hibernate_test.xml");

	    //convert file to byte array
	    byte[] bytes = null;
		    try {
		         InputStream is = new FileInputStream(file); 
		         long length = file.length();
		         // The array is sized from the file length cast to int. If reading fails, only the
		         // message is printed and bytes stays null, so the row is then saved with a null
		         // binary object.
		         bytes  = new byte[(int)length];         
	             is.read(bytes);
	             is.close();
	        }  
	        catch(Exception e) { 
	              System.out.println("Error is:"+e.getMessage()); 
	        }  
	    
	    TestTable t = new TestTable();
	    t.setBinobject(bytes);
        t.setTimestampto(new Timestamp(file.lastModified()));
	    
        SessionManager.getInstance();
        Session session = SessionManager.getNewSession();
        
        Transaction tx = session.beginTransaction();
		try {
	          session.saveOrUpdate(t);
	          tx.commit();
		} catch (Exception ex) {
			tx.rollback();
			ex.printStackTrace();
		}
		finally {
			if (session != null && session.isOpen()) session.close();
		}
	}
}
