package org.tordefen.ibg.odm;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.persistence.Id;

import org.apache.log4j.Logger;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;

/**
 * One SessionFactory shared by the application; every method works on getCurrentSession(), bound
 * as the configuration file sets. Methods that begin no transaction themselves leave it to the
 * caller. These are getSession, createQuery, executeQuery, getData(Criteria), getKeyData,
 * getNewCriteria, saveWithoutTransaction, update, loadObject and deleteSingleObject.
 */
public class HibernateUtilForWebApplication
{
	/**
	 * Shared instance of this class
	 */ 
	protected static HibernateUtilForWebApplication _this = null;
	/**
	 * Rows per flush in save(List) and saveOrUpdate(List), per commit in saveBulkInsert(), and per
	 * transaction in the delete methods.
	 */
	protected  static int batchSize = 20;
	protected static Properties properties = new Properties();
	
	/**
	 * Hibernate SessionFactory for creation of Session objects
	 */
	protected  SessionFactory sessionFactory = null;
	
	protected static Logger logger = Logger.getRootLogger();
	
	/**
	 * Returns a new hibernate.cfg util instance and generates the sessionFactory
	 */
	private HibernateUtilForWebApplication(String pathToHibernateCfg)
	{
        try
        {
            // Create the SessionFactory from the given configuration file
            sessionFactory = new AnnotationConfiguration().configure(pathToHibernateCfg).buildSessionFactory();
        }
        catch (Throwable ex)
        {
            // Make sure you log the exception, as it might be swallowed
            logger.error("Initial SessionFactory creation failed." + ex);
            // An Error, not an Exception, so callers catching Exception do not see it. _this stays
            // null, and the next getInstance() tries again.
            throw new ExceptionInInitializerError(ex);
        }
	}
	
	/**
	 * Returns the shared instance of this class, created from the default configuration on first use.
	 * @return
	 */
	public static HibernateUtilForWebApplication getInstance()
	{
		return getInstance("/hibernate.cfg.xml");
	}
	
	public static HibernateUtilForWebApplication getInstance(String pathToHibernateConfiguration) {

		// The path counts only on the first call; later calls get the existing instance whatever
		// path they pass.
		if (_this == null)
		{
			_this = new HibernateUtilForWebApplication(pathToHibernateConfiguration);		
		}
		return _this;		
	}
	
	public int getBatchSize() {
		return HibernateUtilForWebApplication.batchSize;
	}
	
	public Session getSession() {
		return this.sessionFactory.getCurrentSession();
		
	}
	
	public Query createQuery(String preparedHsql) {
		return sessionFactory.getCurrentSession().createQuery(preparedHsql);		
	}
	
	public int executeUpdate(Query query) throws Exception {

		// createQuery() builds its query on this same current session.
		Transaction t = this.sessionFactory.getCurrentSession().beginTransaction();
		try
		{
			int result = query.executeUpdate();
			t.commit();
			return result;
		} catch (Exception e)
		{
			t.rollback();
			throw e;
		}

	}
	
	/**
	 * Get all records from the namespace of the Persistent Bean
	 * @param beanClass
	 * @return
	 * @throws Exception
	 */
	public List getData(Class beanClass) throws Exception
	{
		return getData(beanClass, null, null);
	}
	
	/**
	 * Get data
	 * @param beanClass
	 * @param key
	 * @param searchItem
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes" })
	public List getData(Class beanClass, String key, Object searchItem)
	        throws Exception
	    {
	        List result = new ArrayList();

	        Transaction t = this.sessionFactory.getCurrentSession()
	                .beginTransaction();

	        Criteria criteria = null;

	        criteria = this.sessionFactory.getCurrentSession().createCriteria(
	                beanClass);

	        if (key != null)
	        {
	            // like() takes searchItem as given: without "%" or "_" in it, only equal values
	            // match.
	            criteria.add(Restrictions.like(key, searchItem));
	        }

	        result = criteria.list();

	        t.commit();
	        return result;
	    }
		
	@SuppressWarnings("rawtypes")
	public List getData(Criteria criteria)
	{
        List result = criteria.list();
        return result;
	}
	
	public List executeQuery(String hql) throws Exception
	{
		List<?> list = null;		
		list = this.sessionFactory.getCurrentSession().createQuery(hql).list();			
		return list;
	}
	
	/**
	 * @param hql update or delete HSQL statement
	 * @return number of inserted, modified or deleted rows
	 */
	public int executeUpdate(String hql) 
	{
		Transaction tx = sessionFactory.getCurrentSession().beginTransaction();
		Query query = sessionFactory.getCurrentSession().createQuery( hql );		 
		int rowCount = query.executeUpdate();		
		tx.commit();	
		return rowCount;
	}
	
	/**
	 * Returns first match
	 * @param beanClass
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Object getFirstMatch(Class beanClass, String key, Object value)
	    throws Exception
	{
	    // No order is set, so "first" is whatever row the database returns first.
	    List records = getData(beanClass, key, value);
	    if (records != null && records.size() > 0)
	    {
	        return records.get(0);
	    }
	    else
	    {
	        return null;
	    }
	}

	/**
	 * Returns the object with given id
	 * @param beanClass
	 * @param itemId
	 * @return
	 * @throws Exception
	 */
	public Object getKeyData(Class beanClass, long itemId) throws Exception
	    {
	        Object data = null; 
		// The key type must match the entity's id type, hence the Integer overload below. get()
		// returns null when no row has this id.
		data = this.sessionFactory.getCurrentSession().get(beanClass, Long.valueOf(itemId));
	        return data;
	    }
	
	/**
	 * @param beanClass
	 * @param itemId
	 * @return
	 * @throws Exception
	 */
	public Object getKeyData(Class beanClass, int itemId) throws Exception
    {
        Object data = null; 
		data = this.sessionFactory.getCurrentSession().get(beanClass, Integer.valueOf(itemId));
        return data;
    }
	
	/**
	 * Returns a new Criteria object for the persistent bean.
	 * @param beanClass
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Criteria getNewCriteria(Class beanClass) 
	{
		Criteria criteria = null; 
		criteria = this.sessionFactory.getCurrentSession().createCriteria(beanClass);
		return criteria;
	}

	public int save(List list) throws Exception, ConstraintViolationException
	{
		// Return in case no data given
		if (list == null || list.size() == 0)
			return 0;

		Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
		// Counts the objects passed, not rows the database changed.
		int nInsertedData = list.size();
		
		try
		{
			for (int row = 0; row < list.size(); row++)
			{
				this.sessionFactory.getCurrentSession().save(list.get(row));
				// Row 0 passes the test too, so this flushes after rows 0, 20, 40 and so on.
				// clear() then detaches every object of the session, also ones the caller loaded
				// before.
				if ( row % this.batchSize == 0 ) 
				{
				    //flush a batch of inserts and release memory:
				    this.sessionFactory.getCurrentSession().flush();
				    this.sessionFactory.getCurrentSession().clear();
				}
			}
			
			tx.commit();
			return nInsertedData;
		} catch (Exception e)
		{
			tx.rollback();
			throw e;
		}
		
		
	}
	
	/**
	 * Save or update
	 * @param list
	 * @return
	 * @throws Exception
	 * @throws ConstraintViolationException
	 */
	public int saveOrUpdate(List list) throws Exception, ConstraintViolationException
    {
        // Return in case no data given
        if (list == null || list.size() == 0)
            return 0;

        Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
        int nInsertedData = list.size();

        try
        {
            for (int row = 0; row < list.size(); row++)
            {
                this.sessionFactory.getCurrentSession().saveOrUpdate(list.get(row));
                // Same batching as in save(List): flush and clear after rows 0, 20, 40 and so on.
                if ( row % this.batchSize == 0 ) 
                {
                    //flush a batch of inserts and release memory:
                    this.sessionFactory.getCurrentSession().flush();
                    this.sessionFactory.getCurrentSession().clear();
                }
            }

            tx.commit();
            return nInsertedData;
        } catch (Exception e)
        {
            // remove the objects from the session, then roll back: the rollback closes the session
            for (int row = 0; row < list.size(); row++)
            {
                this.sessionFactory.getCurrentSession().evict(list.get(row));
            }
            tx.rollback();
            
            throw e;
        }
    }

	public void saveOrUpdate(Object obj) throws Exception
	{
		Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
		try
		{
			this.sessionFactory.getCurrentSession().saveOrUpdate(obj);
			// Flushing inside the try makes constraint errors show here, where the catch evicts
			// and rolls back.
			this.sessionFactory.getCurrentSession().flush();
			tx.commit();
		} catch (Exception e)
		{			
			e.printStackTrace();
			this.sessionFactory.getCurrentSession().evict(obj);
			tx.rollback();
			throw e;
		}
	}
	
	public void saveWithoutTransaction(Object obj) throws Exception
	{
		// Joins the caller's transaction; nothing is committed here.
		this.sessionFactory.getCurrentSession().save(obj);
	}

	public void save(Object obj) throws Exception
	{
		Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
		try
		{
			saveWithoutTransaction(obj);
			tx.commit();
		} catch (Exception e)
		{
			logger.debug("Error");
			tx.rollback();
			throw e;
		}
	}
	
	/**
	 * Delete the entities defined by the criteria
	 * 
	 * @param criteria
	 * @throws Exception
	 */
	public int delete(@SuppressWarnings("rawtypes") Criteria criteria) throws Exception
	{
	    //perform deletes in chunks of the batch size, each in its own transaction
	    List subList = null;
	    // The rows are read once, then deleted in chunks of getBatchSize(), each chunk in its own
	    // transaction: 45 rows go as 0-20, 20-40, 40-45. A failing chunk leaves earlier chunks
	    // deleted. Returns the number of rows found.
	    int fromIndex = 0;
	    int chunklength = this.getBatchSize();
	    int toIndex = fromIndex+chunklength;
	    
	    List list = criteria.list();
	    if(toIndex>list.size())
	    {
	        toIndex=list.size(); 
	    }
	    
	    while ( fromIndex<list.size())
	    {
	        System.out.println("delete from "+fromIndex+" to "+toIndex);      
	           
	        subList = list.subList(fromIndex, toIndex);
	        Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
	        for (Object o : subList)
	        {
	        	this.sessionFactory.getCurrentSession().delete(o);
	        }
	        tx.commit();
	        
	        fromIndex = toIndex;
	        toIndex = toIndex+chunklength;
	        if(toIndex>list.size())
	        {
	            toIndex=list.size();
	        }
	    }
	    
	    return list.size();
	}
	
    /**
     * Delete a single entity by its primary key.
     * 
     * @param object
     * @throws Exception
     */
    public void delete(Object object, Object primaryKey) throws Exception
    {
    
        Class clazz = object.getClass();
        Criteria criteria = this.sessionFactory.getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.idEq(primaryKey));
        delete(criteria);
    
    }
    /**
     * Delete a single entity. Get primary key from Entity by Annotated getMethod.
     * 
     * @param object
     * @throws Exception If object has no primary key.
     */
    public void delete(Object object) throws Exception
    {
    	// The key comes from a public getter annotated @Id, else from the mapping.
    	delete(object,getPrimaryKeyValue(object));
    }
    
    /**
     * Get primary key from Entity by Annotated getMethod.
     * 
     * @param object
     * @return
     * @throws IllegalArgumentException If object has no primary key.
     * @throws IllegalAccessException 
     * @throws InvocationTargetException 
     */
    private static Object getPrimaryKeyValue(Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        Class clazz = object.getClass();
        Method[] methods = clazz.getMethods();
        // getMethods() lists public methods, inherited ones too; the first with @Id wins.
        for(Method method: methods){
        	if(method.getAnnotation(Id.class)!=null){
        		return method.invoke(object);
        	}
        }
        // metadata is null for a class the factory does not map; the exception below follows then.
        ClassMetadata metadata = getInstance().sessionFactory.getClassMetadata(clazz); // the entities annotate their id fields
        if (metadata != null) return metadata.getIdentifier(object, EntityMode.POJO);
        throw new IllegalArgumentException("object has no primary key:\n" + object.toString());
    	
    }
     
	/**
	 * Delete the entities in the list, using ids as primary keys
	 * @param list
	 * @return number of deleted rows
	 * @throws Exception
	 */
	public int delete(List<?> list) throws Exception
	{
	    //perform deletes in chunks of the batch size, each in its own transaction
	    List<?> subList = null;
	    // Same chunking as delete(Criteria): 45 objects go in transactions of 20, 20 and 5.
	    int fromIndex = 0;	
	    int chunklength = getBatchSize();
	    int toIndex = fromIndex+chunklength;
	    if(toIndex>list.size())
	    {
	        toIndex=list.size();
	    }
	
	    while ( fromIndex<list.size())
	    {
	        System.out.println("delete from "+fromIndex+" to "+toIndex);
	
	        subList = list.subList(fromIndex, toIndex);
	        Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
	        for (Object o : subList)
	        {
	        	this.sessionFactory.getCurrentSession().delete(o);
	        }
	        tx.commit();
	
	        fromIndex = toIndex;
	        toIndex = toIndex+chunklength;
	        if(toIndex>list.size())
	        {
	            toIndex=list.size();
	        }
	    }
	
	    return list.size();
	}

	
	public void updateTransactional(Object obj) throws Exception
	{
		Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
		try
		{
			update(obj);
			tx.commit();
		} catch (Exception e)
		{
			tx.rollback();
			throw e;
		}
	}
		
	public void update(Object obj) throws Exception
	{				
			this.sessionFactory.getCurrentSession().update(obj);			
	}
	
	/**
	 * @param object object whose class is loaded
	 * @param primaryKey
	 * @return
	 */
	public Object loadObject(Object object, Serializable primaryKey) {
		   
        // load() may return an uninitialized proxy without reading the row, so a missing row shows
        // only on first use. object serves only to give the class.
        return this.sessionFactory.getCurrentSession().load(object.getClass(),primaryKey);
    }
	
	/**
	 * Inserts the data via bulk insert and falls back to single row inserts on ConstraintViolationExceptions
	 * @param list
	 * @return
	 * @throws Exception
	 */
	public int saveBulkInsert(List<Object> list) throws Exception
	{
		// Return in case no data given
		if (list == null || list.size() == 0)
			return 0;

		Transaction tx = this.sessionFactory.getCurrentSession().beginTransaction();
		int nInsertedData = 0;
		// Last row committed; -1 before the first commit.
		int donerow = -1;
		try
		{
			/* Perform bulk insert */
			
			for (int row = 0; row < list.size(); row++)
			{
				logger.debug("Row "+row);
				this.sessionFactory.getCurrentSession().save(list.get(row));
				// Commits after rows 20, 40, 60 and so on. Row 0 is excluded, so the first commit
				// holds 21 rows and nInsertedData becomes 21.
				if (row % batchSize == 0 & row>0)
				{ //flush a batch of inserts and release memory
				    //and commit the current transaction.
				    this.sessionFactory.getCurrentSession().flush();
				    this.sessionFactory.getCurrentSession().clear();
				    tx.commit();
				    tx = this.sessionFactory.getCurrentSession().beginTransaction();
				    
				    donerow = row;
				    nInsertedData = row+1;
				    logger.debug("Donerow "+donerow+"  nInserted "+nInsertedData);
			
				}
			}
			
			this.sessionFactory.getCurrentSession().flush();
		    this.sessionFactory.getCurrentSession().clear();					
			tx.commit();
			
			
			return list.size();
			
		}
		
		/* Fall back to row by row inserts, skipping rows that already exist */
		catch (ConstraintViolationException e)
		{
			// Undoes only the rows saved since the last commit; earlier batches stay in the
			// database.
			tx.rollback();
			
			logger.debug("Found existing or double data. Perform single row insert");
									
			// Resumes after the last committed row: -1 gives row 0, 40 gives row 41.
			donerow++;
			for ( int row = donerow; row<list.size(); row++ )
			{
				try 
				{					
					Object o = list.get(row);
					// The fallback handles only DataValue rows. It looks for a stored row of the
					// same time, site and variable, and inserts only when there is none.
					DataValue d = (DataValue)o;
					getSession().beginTransaction(); // the query runs in the thread's transaction
					String hql = "from "+list.get(row).getClass().getSimpleName()+" where timestampto = '"+d.getTimestampto().toString()+"' AND site.id = "+d.getSite().getId()+" AND variable.id = "+d.getVariable().getId();
					List<?> l = executeQuery(hql);							
					if ( l== null || l.size()==0 || l.get(0) == null )
					{											
						
						this.sessionFactory.getCurrentSession().clear();
						save(o);
						// Counts on from the rows committed in batches.
						nInsertedData++;
					}
					else
					{
						logger.warn("Skipping existing data row "+row+" of "+list.size()+" for "+d.getTimestampto().toString()+" and parameter "+d.getVariable().getCode());
					}
				}
				catch (Exception rowException)
				{
					DataValue d = (DataValue)list.get(row);
					logger.error("Cannot parse or save data row for site "+d.getSite().getId()+" and time + "+d.getTimestampto().toString()+" and parameter "+d.getVariable().getCode());

					 rowException.printStackTrace();
					// One failing row ends the fallback; rows saved before it stay committed.
					throw rowException;					
				}
			
			}
			
			getSession().beginTransaction().commit(); // ends the transaction a skipped last row left open
			
			return nInsertedData;


		}

	}
	
	public Object loadObjectTransactional(Object object, Serializable primaryKey) throws Exception{
		Transaction t = this.getSession().beginTransaction();
		try{
			Object obj = this.loadObject(object, primaryKey);
			t.commit();
			return obj;
		}catch(Exception e){
			t.rollback();
			throw e;
		}		
	}
	
	
	public void deleteSingleObjectTransactional(Object object) throws Exception {
		Transaction t = this.getSession().beginTransaction();
		try{
			this.deleteSingleObject(object);
			t.commit();
		}catch(Exception e){
			t.rollback();
			throw e;	
		}
	}
	
	public void deleteSingleObject(Object object){
		// No transaction here; deleteSingleObjectTransactional wraps one around it.
		this.getSession().delete(object);
	}
}
