/*
 * Runs the inherited FileProcessor pipeline with local preprocessing. For each file,
 * preprocessFile creates a new LocalPreprocessor and returns its process result. Both constructors
 * pass their arguments straight to FileProcessor. main builds one from the -c configuration file.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.preprocessing.LocalPreprocessor;
import org.hibernate.Session;

/**
 * Parses logger files and saves data in the database.
 *
 **/
public class LocalFileProcessor extends FileProcessor {

    public LocalFileProcessor(String configurationFile) throws Exception {
        super(configurationFile);
    }

    public LocalFileProcessor(ThreadSchedule threadSchedule, Session session) throws Exception {
        super(threadSchedule, session);
    }

    protected boolean preprocessFile(LockedFile dataFile) throws Exception
    {
        // processing a local file, do not modify
        LocalPreprocessor p = new LocalPreprocessor();
        return p.process(dataFile);
    }
    
    /**
     * Starts the file parser.
     *
     * @param args command line arguments
     **/
    public static void main(String[] args) {

        try {
            Getopt options = new Getopt("FileParser", args, "hc: ");
            options.setOpterr(false);
            int c;

            while ((c = options.getopt()) != -1) {
                switch (c) {
                    case 'h':
                        printUsage();
                        break;

                    // The JVM exits with 0 right after construction, so options after -c are never
                    // read.
                    case 'c':
                        String configurationFile = options.getOptarg();

                        // create table processor instance and start it
                        new LocalFileProcessor(configurationFile);

                        System.out.println("Logger file parsing finished");

                        System.exit(0);
                        break;

                    default:
                        System.out.println("Unknown program option '" + (char) c + "'");
                        printUsage();
                }
            }

            // Reached only when no -c option was given, in which case nothing is processed.
            System.exit(0);

        } catch (Exception e) {
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
    }
}
