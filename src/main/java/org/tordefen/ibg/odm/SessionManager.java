/*
 * Wraps one Hibernate SessionFactory, built from an annotation-based configuration file, in a
 * lazily created singleton. Static helpers use it to open sessions, persist ITable records and run
 * Criteria lookups. Each helper reaches the factory through getInstance(), so the first call fixes
 * the configuration until dropInstance(). Save helpers take an optional Session: a null one makes
 * them open and close their own, and a supplied one stays the caller's.
 */
package org.tordefen.ibg.odm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.ITable;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;

public class SessionManager {
    /**
     * Holds the single instance; getInstance(String) builds it only while this is null, so a later
     * config file is ignored.
     */
    private static SessionManager _this = null;
    
    /**
     * Chunk size for persistListArray; starts at 20 and is replaced by hibernate.jdbc.batch_size
     * when the configuration sets it.
     */
    public int batch= 20;

    private Properties properties= new Properties();

    private SessionFactory sessionFactory = null;

    private static Logger logger = Logger.getRootLogger();

    /**
     * @param hibernateConfigFile 
     * 
     */
    private SessionManager( String hibernateConfigFile ) {
        try {
            if( sessionFactory != null )
                return;
            // Create the SessionFactory from the given config file
            sessionFactory = new AnnotationConfiguration( )
                    .configure( hibernateConfigFile ).buildSessionFactory( );
            // read the configured JDBC batch size from the factory's private properties
            Field f = SessionFactoryImpl.class.getDeclaredField( "properties" );
            // setAccessible lets f.get read the declared field despite its access modifier; the
            // read requires a SessionFactoryImpl.
            f.setAccessible( true );
            Properties p = (Properties) f.get( sessionFactory );
            
            // A non-numeric batch_size makes parseInt throw, which the handler below turns into
            // ExceptionInInitializerError, so no instance is created.
            if( p.getProperty( "hibernate.jdbc.batch_size" ) != null )
                batch= Integer.parseInt( p.getProperty( "hibernate.jdbc.batch_size" ) );
        } catch( Throwable ex ) {
            logger.error( "Initial SessionFactory creation failed." + ex );
            ex.printStackTrace( );
            // This is an Error, so handlers catching only Exception miss it; _this stays null and
            // the next getInstance retries.
            throw new ExceptionInInitializerError( ex );
        }
    }

    /**
     * @return instance of the Session Manager
     */
    static public SessionManager getInstance( ) {
        return SessionManager.getInstance( "/hibernate.cfg.xml" );
    }

    /**
     * @param hibernateConfigFile
     * @return instance of the Session Manager
     */
    static public SessionManager getInstance( String hibernateConfigFile ) {
        if( _this == null )
            _this = new SessionManager( hibernateConfigFile );
        return _this;
    }

    static public void dropInstance( ) {
        // Only the reference is cleared; the current factory is not closed here.
        _this = null;
    }

    static public int getBatchSize( ) {
        return SessionManager.getInstance( ).getBatch( );
    }

    /**
     * @param className
     * @return ClassMetadata
     */
    public static ClassMetadata getMetadata( Class className ) {
        return SessionManager.getInstance( ).getSessionFactory( )
                .getClassMetadata( className );
    }

    /**
     * @return session
     */
    public static Session getNewSession( ) {
        return SessionManager.getInstance( ).getSessionFactory( )
                .openSession( );
    }

    /**
     * @param record
     * @param session
     * @param replace
     * @return 0 - if some errors, -1 - if update record, 1 - if insert
     */
    public static int persistRecord( ITable record,
            Session session, Boolean replace ) {
        // Same result codes as persistLine: 1 for an insert, -1 for an update of an existing
        // record, 0 on any failure.
        return SessionManager.getInstance( ).persistLine( record, session, replace );
    }

    /**
     * @param record
     * @param session
     * @param replace
     */
    public static boolean persistHashMap( HashMap<Long, ITable> record, Session session, Boolean replace ) {
        // Keys are dropped and records are saved in the HashMap's iteration order, which is
        // unspecified.
        List<ITable> list= new ArrayList<ITable>( record.values( ) );
        return SessionManager.getInstance( ).persistListArray( list, session, replace );
    }

    /**
     * @param record
     * @param session
     * @param replace
     */
    public static boolean persistList( List<ITable> record, Session session, Boolean replace ) {
        return SessionManager.getInstance( ).persistListArray( record, session, replace );
    }

    /**
     * @param record
     * @param session
     *            if session is null, creates new
     * @param replace
     * @return 0 - if some errors, -1 - if update record, 1 - if insert
     */
    private int persistLine( ITable record, Session session, Boolean replace ) {
        Session s;
        // A session opened here is closed in finally; a caller-supplied session is left open.
        if( session == null )
            s= getNewSession( );
        else
            s= session;
        Transaction tx= null;
        int returnValue= 1;
        try {
            // Unboxing a null replace throws NullPointerException inside the try, which the
            // generic handler turns into a return of 0.
            if( replace ) {
                // An existing row found here takes the incoming values via copy and is saved in
                // place of the new object, giving -1; with no match the record is inserted.
                ITable d= record.getPersistedRecord( s, record );
                if( d != null ) {
                    d.copy( record );
                    tx = s.beginTransaction( );
                    s.saveOrUpdate( d );
                    tx.commit( );
                    returnValue= -1;
                } else {
                    // A null or zero id counts as unassigned, so createId fills it from the
                    // session before save.
                    if( record.getId( ) == null || record.getId( ) == 0 )
                        record.createId( s );
                    tx = s.beginTransaction( );
                    s.save( record );
                    tx.commit( );
                }
            } else {
                if( record.getId( ) == null || record.getId( ) == 0 )
                    record.createId( s );
                tx = s.beginTransaction( );
                s.save( record );
                tx.commit( );
            }
        } catch( ConstraintViolationException e ) {
            if( tx != null )
                tx.rollback( );
            // Constraint violations, such as a duplicate key, are printed only in replace mode;
            // both modes return 0.
            if( replace ) {
                e.printStackTrace( );
            }
            return 0;
        } catch( Exception e ) {
            if( tx != null )
                tx.rollback( );
            e.printStackTrace( );
            return 0;
        } finally {
            if( session == null && s.isOpen( ) )
                s.close( );
        }
        return returnValue;
    }

    /**
     * @param recordList
     * @param session
     *            if session is null, creates new
     * @param replace
     * @return false if some errors, true otherwise
     */
    private boolean persistListArray( List<ITable> recordList, Session session, Boolean replace ) {
        Session s= null;
        if( session == null )
            s= getNewSession( );
        else
            s= session;
        // The session's one Transaction object is begun and committed repeatedly, once per chunk.
        Transaction tx = s.getTransaction( );
        int count = 0;
        int doneRow= 0;
        try {
            // An empty list skips begin and commit and returns true.
            if( recordList.size( ) > 0 ) {
                tx.begin( );
            }
            for( int row = 0; row < recordList.size( ); row++ ) {
                if( recordList.get( row ).getId( ) == null || recordList.get( row ).getId( ) == 0 )
                    recordList.get( row ).createId( s );
                // This path always uses save and ignores replace; replace only matters in the
                // per-record fallback.
                s.save( recordList.get( row ) );
                // count is compared before incrementing, so each commit covers batch+1 saves: with
                // batch 20, rows 0 to 20 commit, doneRow becomes 21, and the next commit follows
                // row 41.
                if( count++ >= getBatchSize( ) ) {
                    count = 0;
                    tx.commit( );
                    doneRow= row + 1; // the first row not committed
                    tx.begin( );
                }
            }
            if( recordList.size( ) > 0 ) {
                tx.commit( );
            }
            return true;
        } catch( ConstraintViolationException e ) {
            // Only the open chunk is rolled back; rows before doneRow were already committed and
            // are not retried.
            tx.rollback( );
            // fall back to persisting the remaining records one by one
            boolean persisted= true;
            for (int row = doneRow; row < recordList.size( ); row++ ) {
                s.clear( ); // drop the records of the failed batch and of a failed single insert
                // Passing s makes persistLine reuse this session and leave it open; a 0 marks the
                // list failed, but the loop goes on.
                if( SessionManager.persistRecord( recordList.get( row ), s, replace ) == 0 )
                    persisted= false;
            }
            return persisted;
        } catch( Exception e ) {
            // Any other failure rolls back the open chunk and returns false; earlier committed
            // chunks remain stored.
            e.printStackTrace( );
            tx.rollback( );
            return false;
        } finally {
            if( session == null && s != null && s.isOpen( ) )
                s.close( );
        }
    }

    /**
     * Loads every row of clazz with an unrestricted Criteria and returns the List, typed as
     * Object.
     */
    public static Object getFromDatabase( Class<?> clazz, Session s ) throws Exception {
        Session session= s;
        boolean close= false;
        try {
            if( session == null ) {
                session= SessionManager.getNewSession( );
                close= true;
            }
            Criteria criteria= session.createCriteria( clazz );
            return criteria.list( );
        } catch( Exception e ) {
            e.printStackTrace( );
            throw e;
        } finally {
            if( close && session.isOpen( ) )
                session.close( );
        }
    }
 
 
    public static Object getFromDatabaseById( Class<?> clazz, Long id, Session s ) throws Exception {
        Session session= s;
        boolean close= false;
        try {
            if( session == null ) {
                session= SessionManager.getNewSession( );
                close= true;
            }
            Criteria criteria= session.createCriteria( clazz );
            // Matches the mapped property named id; the first result or null is returned.
            criteria.add( Restrictions.eq( "id", id ) );
            return SessionManager.getFromDatabaseByCriteria( clazz, criteria, s );
        } catch( Exception e ) {
            e.printStackTrace( );
            throw e;
        } finally {
            if( close && session.isOpen( ) )
                session.close( );
        }
    }
 
 
    public static Object getFromDatabaseByCode( Class<?> clazz, String code, Session s ) throws Exception {
        Session session= s;
        boolean close= false;
        try {
            if( session == null ) {
                session= SessionManager.getNewSession( );
                close= true;
            }
            Criteria criteria= session.createCriteria( clazz );
            // like treats % and _ in code as wildcards, so several rows can match; only the first
            // is kept.
            criteria.add( Restrictions.like( "code", code ) );
            return SessionManager.getFromDatabaseByCriteria( clazz, criteria, s );
        } catch( Exception e ) {
            e.printStackTrace( );
            throw e;
        } finally {
            if( close && session.isOpen( ) )
                session.close( );
        }
    }
 
    /**
     * A Criteria runs on the session it was created from; returns its first element, or null when
     * nothing matches.
     */
    public static Object getFromDatabaseByCriteria( Class<?> clazz, Criteria criteria, Session s ) throws Exception {
        Session session= s;
        boolean close= false;
        try {
            if( session == null ) {
                session= SessionManager.getNewSession( );
                close= true;
            }
            List<Object> l= criteria.list( );
            if( l == null || l.size( ) == 0 )
                return null;
            return l.get( 0 );
        } catch( Exception e ) {
            e.printStackTrace( );
            throw e;
        } finally {
            if( close && session.isOpen( ) )
                session.close( );
        }
    }

    /**
     * @param args
     *            config file as argument
     * @throws Exception
     */
    public static void main( String[] args ) throws Exception {
        try {
            // Builds a factory outside the singleton to check the file in args[0]; a missing
            // argument prints Error.
            new SessionManager( args[0] );
        } catch( Exception e ) {
            e.printStackTrace( );
            System.err.println( "Error" );
        }
    }

    /**
     * @return the batch
     */
    public int getBatch( ) {
        return batch;
    }

    /**
     * @param batch the batch to set
     */
    public void setBatch( int batch ) {
        this.batch = batch;
    }

    /**
     * @return the properties
     */
    public Properties getProperties( ) {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties( Properties properties ) {
        this.properties = properties;
    }

    /**
     * @return the sessionFactory
     */
    public SessionFactory getSessionFactory( ) {
        return sessionFactory;
    }

    /**
     * @param sessionFactory the sessionFactory to set
     */
    public void setSessionFactory( SessionFactory sessionFactory ) {
        this.sessionFactory = sessionFactory;
    }

}
