/*
 * Rebuilds the Timestamps10Min table from the command line. With -c, main loads the Hibernate
 * configuration and runs the constructor. The constructor deletes every existing row, then saves
 * one row per interval step from start to stop, committing in batches of 250.
 */
package org.tordefen.ibg.utils;

import gnu.getopt.Getopt;

import java.util.Date;

import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.timestamps.Timestamps10Min;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.joda.time.DateTime;

public class CreateTimestamps10Min {
	
	private static void printUsage(){
		String usage = "\n";
		usage += "  usage: java JARCLASSNAME org.tordefen.ibg.utils.CreateTimestamps10Min OPTION\n" ;
		usage += "\n";
		usage += "  Create timestamps\n";
		usage += "  purges and refills the timestamps10min table with a list of timestamps,\n" ;
		usage += "  with a time difference of 10 minutes.\n";
		usage += "  For bug-reports and review send an email to maintainer@timestamps.example\n";
		usage += "  \n" ;
		usage += "  OPTIONS \n";
		usage += "  -h                                      print this help \n";
		usage += "  -c, --config=FILE                       name of hibernate configuration file\n";
		
		System.out.print(usage);
	}
	
	DateTime startDateTime = new DateTime("2006-01-01");
	DateTime stopDateTime = 	  new DateTime("2015-12-31");
	int intervalMinutes = 10;
	
	/**
	 * Options are handled in the order given, so repeating -c rebuilds the table again.
	 * System.exit(0) is reached only if no exception occurs; otherwise the error is printed and
	 * main returns.
	 */
	public static void main (String[] args) throws Exception {
		try {
			Getopt g  = new Getopt( "ThreadManager", args, "hc:" );
			int c;
			g.setOpterr(false);
			while ((c = g.getopt()) != -1) {
				switch (c) {
					case 'h':
						printUsage();
						break;
					case 'c':
						String hibernateConfigFile = g.getOptarg();
						// The session manager is set up with the file first, because the
						// constructor fetches its session through the no-argument getInstance.
						SessionManager.getInstance(hibernateConfigFile);
						new CreateTimestamps10Min();
						System.out.println("creation finished");
						break;
					default:
						System.out.println("Unknown program option '" +  ((char)c ) + "'" );
						printUsage();
				}
			}
			
			System.exit(0);
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
	}
	
	public CreateTimestamps10Min() throws Exception {
		Session session = org.tordefen.ibg.odm.SessionManager.getInstance().getNewSession();
		Transaction tx = session.beginTransaction();
		int count = 0;
		try {
			// first: delete all from old table
			session.createQuery("delete from Timestamps10Min").executeUpdate();
			// The delete is committed on its own, so a later failure rolls back only the open
			// batch; the purge and earlier batches stay.
			tx.commit();
			
			DateTime currentDate = startDateTime;

			// isBefore excludes the stop time; at 10-minute steps one day gives 144 rows.
			while ( currentDate.isBefore(stopDateTime)) {
				tx.begin();
				session.save(new Timestamps10Min(new Date(currentDate.getMillis())));
				currentDate = currentDate.plusMinutes(intervalMinutes);
				
				count++;
				// Every 250th save, such as count 250 or 500, commits the batch so far.
				if (count % 250 == 0) {
					tx.commit();
					session.clear(); // release the saved rows, or each commit checks all rows saved so far
					tx.begin();
				}
			}
			
			
			
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			e.printStackTrace();
			throw e;
		}
		finally {
			if(session.isOpen()){session.close();
				}
		}
	}
}
