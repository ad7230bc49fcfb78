/*
 * Maps one row of the agents table as a Hibernate entity: a unique code, optional definition, lazy
 * links to filter, sensor, processing-status and source rows, a required output variable and ten
 * ordered input-variable slots. A persisted copy is found by code inside its own transaction, and
 * createId draws an id from the table sequencer only when none is set. The input slots drive which
 * data values are selected and which variable codes are listed. Node 0 sends the agent field by
 * field and other nodes rebuild it by reading in the same order, and exportRecord and exportTitle
 * write one semicolon-separated line each with matching column order.
 */
package org.tordefen.ibg.odm.tables.importing;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.tordefen.ibg.mpj.MpiUtils;
import org.tordefen.ibg.odm.Utils;
import org.tordefen.ibg.odm.sequences.ODMTableSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.datavalues.ProcessingStatus;
import org.tordefen.ibg.odm.tables.management.Source;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sensors.SensorInstance;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.envers.Audited;

/**
* Class representing the hibernate mapped table agents, and its business object (CRUD) methods
*/

@Entity
@Audited
@Table(name = "importandpublish.agents")
public class Agent implements ITable	{

	/**
	 * Hibernate serial Id
	 */
	private static final long serialVersionUID = 6843077273504920624L;
	/**
	 * Primary key column objectid, with no generator annotation, so createId must assign it before
	 * saving; copy never touches it.
	 */
	@Id
	@Column(name = "objectid")
	protected Long id;
	/**
	 * Lookup key for getPersistedRecord, so two agents with the same code resolve to the same
	 * stored row; the unique constraint keeps at most one.
	 */
	@Column(name = "code", length = 250, unique = true, nullable = false)
	protected String code = null;
	@Column(columnDefinition = "text")
	protected String definition = null;
	/**
	 * Lazy fetch means the field may hold a proxy that loads only when accessed, and MERGE cascade
	 * carries a merge of the agent on to this filter; the other many-to-one links below work the
	 * same way.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "filterid")
	protected Filter filter;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "sensorinstanceid")
	protected SensorInstance sensorInstance;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "sensorcomponentid")
	protected SensorComponent sensorComponent;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputrocessingstatusid")
	protected ProcessingStatus inputProcessingStatus;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "outputprocessingstatusid")
	protected ProcessingStatus outputProcessingStatus;
	/**
	 * The join column is non-null, so saving an agent without a source is rejected by the
	 * database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "sourceid", nullable = false)
	protected Source source;
	/**
	 * Required like source; unlike the input slots, setVariableNames always overwrites it, even
	 * with null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "outputvariableid", nullable = false)
	protected Variable outputvariable;

	/**
	 * First of ten input slots; setVariableNames fills slot n from list index n, and
	 * getAgentInputData and getVariableNames read them from 0 to 9, skipping empty ones.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable0id")
	protected Variable inputvariable0;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable1id")
	protected Variable inputvariable1;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable2id")
	protected Variable inputvariable2;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable3id")
	protected Variable inputvariable3;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable4id")
	protected Variable inputvariable4;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable5id")
	protected Variable inputvariable5;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable6id")
	protected Variable inputvariable6;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable7id")
	protected Variable inputvariable7;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable8id")
	protected Variable inputvariable8;
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "inputvariable9id")
	protected Variable inputvariable9;
	/**
	 * Stored as a timestamp with time zone and may be null; exportRecord writes it with
	 * Date.toString.
	 */
	@Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = true)
	protected Date modified;

	/**
	 * Hibernate needs a no-argument constructor to build entities it loads.
	 */
	public Agent() {}


	/**
	 * Unlike copy, this assigns id as well, so it can build an agent that already matches a stored
	 * row.
	 */
	public Agent(Long id, String code, String definition, Filter filter, SensorComponent sensorComponent,
			SensorInstance sensorInstance, ProcessingStatus inputProcessingStatus,
			Variable inputvariable0, Variable inputvariable1, Variable inputvariable2, Variable inputvariable3,
			Variable inputvariable4, Variable inputvariable5, Variable inputvariable6, Variable inputvariable7,
			Variable inputvariable8, Variable inputvariable9, ProcessingStatus outputProcessingStatus,
			Variable outputvariable, Source source, Date modified) {
		this.id = id;
		this.code = code;
		this.definition = definition;
		this.filter = filter;
		this.sensorComponent = sensorComponent;
		this.sensorInstance = sensorInstance;
		this.inputProcessingStatus = inputProcessingStatus;
		this.outputProcessingStatus = outputProcessingStatus;
		this.source = source;
		this.outputvariable = outputvariable;
		this.inputvariable0 = inputvariable0;
		this.inputvariable1 = inputvariable1;
		this.inputvariable2 = inputvariable2;
		this.inputvariable3 = inputvariable3;
		this.inputvariable4 = inputvariable4;
		this.inputvariable5 = inputvariable5;
		this.inputvariable6 = inputvariable6;
		this.inputvariable7 = inputvariable7;
		this.inputvariable8 = inputvariable8;
		this.inputvariable9 = inputvariable9;
		this.modified = modified;
	}

	/**
	 * Delegates to copy, so the new agent gets every field of o except id, which stays null until
	 * createId or setId.
	 */
	public Agent(Agent o) {
		this.copy(o);
	}

	/**
	 * Copy a persisted object to this agent instance. The ID is not changed.
	 * @param o
	 */
	@Override
	public void copy(Object o) {
		// A non-Agent argument fails here with ClassCastException; the assignments below share o's
		// related objects rather than duplicating them.
		Agent a = (Agent)o;
		code = a.getCode();
		definition = a.getDefinition();
		filter = a.getFilter();
		sensorComponent = a.getSensorComponent();
		sensorInstance = a.getSensorInstance();
		inputProcessingStatus = a.getInputProcessingStatus();
		outputProcessingStatus = a.getOutputProcessingStatus();
		source = a.getSource();
		outputvariable = a.getOutputvariable();
		inputvariable0 = a.getInputvariable0();
		inputvariable1 = a.getInputvariable1();
		inputvariable2 = a.getInputvariable2();
		inputvariable3 = a.getInputvariable3();
		inputvariable4 = a.getInputvariable4();
		inputvariable5 = a.getInputvariable5();
		inputvariable6 = a.getInputvariable6();
		inputvariable7 = a.getInputvariable7();
		inputvariable8 = a.getInputvariable8();
		inputvariable9 = a.getInputvariable9();
		modified = a.getModified();
	}

	/**
	 * Get the persisted instance (if it exists) of this class
	 * @param session
	 * @param o
	 */
	@Override
	public ITable getPersistedRecord(Session session, ITable o) {
		// The entity name in the query comes from the runtime class of o, so a subclass instance
		// is queried under its own simple name.
		String tableClass = o.getClass().getSimpleName();
		Agent s = (Agent)o;
		String hql = new StringBuilder().append("FROM ").append(tableClass).append(" WHERE code=:code").toString();
		List<ITable> list = null;

		// The query runs in a transaction begun on the given session and committed before
		// returning.
		Transaction tx = session.beginTransaction();
		try {
			// Code is bound as a parameter; because code is unique, the list holds at most one
			// row.
			list = (List<ITable>) session.createQuery(hql).setParameter("code", s.getCode()).list();
			tx.commit();
			// No match returns null after the commit above has already ended the transaction.
			if(list==null || list.size()==0)
				return null;
		} catch (Exception e) {
			// On failure the transaction is rolled back and the original exception is rethrown
			// unchanged.
			tx.rollback();
			throw e;
		} finally {
			// After the commit or rollback above the transaction is no longer active, so this is
			// normally a no-op.
			if (tx.isActive())
				tx.commit();
		}
		// Only reached with a non-empty list; the single matching row is returned as the stored
		// instance.
		return list.get(0);
	}

	/**
	 * Create a record ID
	 * @param session
	 * @return 
	 */
	@Override
	public Long createId(Session session) {
		//Create a new Object ID
		if(getId()==null || getId()==0L)
			this.setId((new ODMTableSequencer()).getNextId(session));
		// An id of null or 0 is replaced by the next sequencer value, while e.g. 42 is kept;
		// either way the current id is returned.
		return this.getId();
	}

	/**
	 * Get the data value list that this agent uses
	 * @param dataList
	 */
	public ArrayList<DataValue> getAgentInputData(ArrayList<DataValue> dataList){
		// Indexes the data values by variable id; if two share a variable the later one wins, and
		// a null variable id makes Hashtable.put throw NullPointerException.
		Hashtable<Long,DataValue> h = new Hashtable();
		// Result order follows the slots, not dataList: with values for variables 7 then 3 and
		// slot0=3, slot1=7, the output is [value for 3, value for 7]; a slot with no matching
		// value is skipped.
		ArrayList<DataValue> outList = new ArrayList<DataValue>();
		for(DataValue d:dataList)
			h.put(d.getVariable().getId(), d);
		// A variable set in two slots adds the same data value twice, once per slot.
		if(inputvariable0!=null) {
			DataValue v = h.get(inputvariable0.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable1!=null) {
			DataValue v = h.get(inputvariable1.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable2!=null) {
			DataValue v = h.get(inputvariable2.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable3!=null) {
			DataValue v = h.get(inputvariable3.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable4!=null) {
			DataValue v = h.get(inputvariable4.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable5!=null) {
			DataValue v = h.get(inputvariable5.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable6!=null) {
			DataValue v = h.get(inputvariable6.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable7!=null) {
			DataValue v = h.get(inputvariable7.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable8!=null) {
			DataValue v = h.get(inputvariable8.getId());
			if(v!=null)
				outList.add(v);
		}
		if(inputvariable9!=null) {
			DataValue v = h.get(inputvariable9.getId());
			if(v!=null)
				outList.add(v);
		}
		return outList;
	}
	
	/**
	 * Set the input and output variables
	 * @param inputs
	 * @param output
	 */
	public void setVariableNames(List<Variable> inputs, Variable output) {
		// Input slots are only overwritten where the list has a non-null element: with a 3-element
		// list whose index 1 is null, slots 0 and 2 change, slot 1 and slots 3 to 9 keep their old
		// values, and elements past index 9 are ignored.
		setOutputvariable(output);
		if(inputs.size()>=1 && inputs.get(0)!=null) {
			setInputvariable0(inputs.get(0));
		}
		if(inputs.size()>=2 && inputs.get(1)!=null) {
			setInputvariable1(inputs.get(1));
		}
		if(inputs.size()>=3 && inputs.get(2)!=null) {
			setInputvariable2(inputs.get(2));
		}
		if(inputs.size()>=4 && inputs.get(3)!=null) {
			setInputvariable3(inputs.get(3));
		}
		if(inputs.size()>=5 && inputs.get(4)!=null) {
			setInputvariable4(inputs.get(4));
		}
		if(inputs.size()>=6 && inputs.get(5)!=null) {
			setInputvariable5(inputs.get(5));
		}
		if(inputs.size()>=7 && inputs.get(6)!=null) {
			setInputvariable6(inputs.get(6));
		}
		if(inputs.size()>=8 && inputs.get(7)!=null) {
			setInputvariable7(inputs.get(7));
		}
		if(inputs.size()>=9 && inputs.get(8)!=null) {
			setInputvariable8(inputs.get(8));
		}
		if(inputs.size()>=10 && inputs.get(9)!=null) {
			setInputvariable9(inputs.get(9));
		}
	}

	/**
	 * Get the variable names that this agent uses in its procedure
	 * @return
	 */
	public List<String> getVariableNames() {
		// Empty slots are skipped, so list positions need not match slot numbers: slot0 empty and
		// slot1 with code T gives just [T].
		List<String> variableNames = new ArrayList<String>();
		if(getInputvariable0()!=null)
			variableNames.add(getInputvariable0().getCode());
		if(getInputvariable1()!=null)
			variableNames.add(getInputvariable1().getCode());
		if(getInputvariable2()!=null)
			variableNames.add(getInputvariable2().getCode());
		if(getInputvariable3()!=null)
			variableNames.add(getInputvariable3().getCode());
		if(getInputvariable4()!=null)
			variableNames.add(getInputvariable4().getCode());
		if(getInputvariable5()!=null)
			variableNames.add(getInputvariable5().getCode());
		if(getInputvariable6()!=null)
			variableNames.add(getInputvariable6().getCode());
		if(getInputvariable7()!=null)
			variableNames.add(getInputvariable7().getCode());
		if(getInputvariable8()!=null)
			variableNames.add(getInputvariable8().getCode());
		if(getInputvariable9()!=null)
			variableNames.add(getInputvariable9().getCode());
		return variableNames;
	}


	/**
	* Send the class data to slave nodes
	*
	* @exception Exception
	*/
	@Override
	public void sendClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		//this only applies to the master node
		if(MpiUtils.getNode()>0)
			return;

		// Only node 0 reaches here; the send order (filter, sensor component, sensor instance,
		// source, output variable, inputs 0 to 9, then id, code, definition, modified) must match
		// receiveClassData exactly or receivers misread every later value.
		try {
			//Send foreign key classes
			if(filter==null) {
				// A missing link is still sent as the data of a newly constructed instance, so
				// receivers read the same number of values whether or not the link is set.
				new Filter().sendClassData();
			} else {
				filter.sendClassData();
			}
			if(sensorComponent==null) {
				new SensorComponent().sendClassData();
			} else {
				sensorComponent.sendClassData();
			}
			if(sensorInstance==null) {
				new SensorInstance().sendClassData();
			} else {
				sensorInstance.sendClassData();
			}
			if(source==null) {
				new Source().sendClassData();
			} else {
				source.sendClassData();
			}

			// The output variable and each input slot follow the same rule: a null slot sends a
			// new Variable's data to keep the sequence aligned.
			if(outputvariable==null) {
				(new Variable()).sendClassData();
			} else {
				outputvariable.sendClassData();
			}

			if(inputvariable0==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable0.sendClassData();
			}
			if(inputvariable1==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable1.sendClassData();
			}
			if(inputvariable2==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable2.sendClassData();
			}
			if(inputvariable3==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable3.sendClassData();
			}
			if(inputvariable4==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable4.sendClassData();
			}
			if(inputvariable5==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable5.sendClassData();
			}
			if(inputvariable6==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable6.sendClassData();
			}
			if(inputvariable7==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable7.sendClassData();
			}
			if(inputvariable8==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable8.sendClassData();
			}
			if(inputvariable9==null) {
				(new Variable()).sendClassData();
			} else {
				inputvariable9.sendClassData();
			}
	
			//Send this class fields
			MpiUtils.sendLong(id);
			// Scalar fields go after all related objects, matching the order receiveClassData
			// reads them.
			MpiUtils.sendString(code);
			MpiUtils.sendString(definition);
			MpiUtils.sendDate(modified);
			logger.debug("Agent data sent to slave nodes.");
		} catch(Exception e) {
			// Logs the sending node number, then rethrows so the caller sees the failure.
			logger.error(new StringBuilder().append("Problems sending agent data from node ").append(MpiUtils.getNode()).append(" to slave nodes").toString());
			throw e;
		}
	}

	/**
	* Receive the class data from node 0
	*
	* @exception Exception
	*/
	@Override
	public Object receiveClassData() throws Exception {
		Logger logger = Logger.getRootLogger();
		try {
			//Receive forein keys
			filter = (new Filter());
			filter.receiveClassData();
			sensorComponent = (new SensorComponent());
			sensorComponent.receiveClassData();
			sensorInstance = (new SensorInstance());
			sensorInstance.receiveClassData();
			source = (new Source());
			source.receiveClassData();

			outputvariable = (new Variable());
			outputvariable.receiveClassData();

			inputvariable0 = (new Variable());
			inputvariable0.receiveClassData();
			inputvariable1 = (new Variable());
			inputvariable1.receiveClassData();
			inputvariable2 = (new Variable());
			inputvariable2.receiveClassData();
			inputvariable3 = (new Variable());
			inputvariable3.receiveClassData();
			inputvariable4 = (new Variable());
			inputvariable4.receiveClassData();
			inputvariable5 = (new Variable());
			inputvariable5.receiveClassData();
			inputvariable6 = (new Variable());
			inputvariable6.receiveClassData();
			inputvariable7 = (new Variable());
			inputvariable7.receiveClassData();
			inputvariable8 = (new Variable());
			inputvariable8.receiveClassData();
			inputvariable9 = (new Variable());
			inputvariable9.receiveClassData();

			//Receive this class fields
			id = MpiUtils.receiveLong();
			// Read in the same order node 0 sent them, right after the id.
			code = MpiUtils.receiveString();
			definition = MpiUtils.receiveString();
			modified = MpiUtils.receiveDate();
			// Returns this agent, now holding the received values.
			return this;	
		} catch(Exception e) {
			// The message carries the receiving node number and the exception text before the
			// exception is rethrown.
			logger.error(new StringBuilder().append("Problems receiving agent data into node ")
				.append(MpiUtils.getNode()).append("\n").append(e).toString());
			throw e;
		}
	}

	/**
	* Write this instance as a string
	* @return
	*/
	@Override
	public String toString() {
		// Related objects are written with their own toString, so their output is nested inside
		// this one.
		return new StringBuilder()
		.append("Agent [id=")
		.append(id)
		.append(", code=")
		.append(code)
		.append(", definition=")
		.append(definition)
		.append(", filter=")
		.append(filter)
		.append(", sensorInstance=")
		.append(sensorInstance)
		.append(", sensorComponent=")
		.append(sensorComponent)
		.append(", inputProcessingStatus=")
		.append(inputProcessingStatus)
		.append(", outputProcessingStatus=")
		.append(outputProcessingStatus)
		.append(", source=")
		.append(source)
		.append(", outputvariable=")
		.append(outputvariable)
		.append(", inputvariable0=")
		.append(inputvariable0)
		.append(", inputvariable1=")
		.append(inputvariable1)
		.append(", inputvariable2=")
		.append(inputvariable2)
		.append(", inputvariable3=")
		.append(inputvariable3)
		.append(", inputvariable4=")
		.append(inputvariable4)
		.append(", inputvariable5=")
		.append(inputvariable5)
		.append(", inputvariable6=")
		.append(inputvariable6)
		.append(", inputvariable7=")
		.append(inputvariable7)
		.append(", inputvariable8=")
		.append(inputvariable8)
		.append(", inputvariable9=")
		.append(inputvariable9)
		.append(", modified=")
		.append(modified)
		.append("]").toString();
	}

	/**
	* Write this class instance to a delimited string to be exported to a (batch) file
	*
	* @return Delimited string 
	*/
	@Override
	public String exportRecord() {
		// Field separator shared by every column of the exported line.
		String s=";";
	    String i0=null; //inputvariable0
	    String i1=null; //inputvariable1
	    String i2=null; //inputvariable2
	    String i3=null; //inputvariable3
	    String i4=null; //inputvariable4
	    String i5=null; //inputvariable5
	    String i6=null; //inputvariable6
	    String i7=null; //inputvariable7
	    String i8=null; //inputvariable8
	    String i9=null; //inputvariable9
	    String ov=null; //out variable
	    String sc=null; //sensorcomponent
	    String si=null; //sensor instance
	    String is=null; //input processing status
	    String os=null; //output processing status
	    String so=null; //source
		String fi=null; //filter

		// Each id is converted in its own try, so a null link or null id is caught and leaves that
		// field null, e.g. an empty inputvariable3 leaves i3 null.
		try{ i0 = (Long.toString(inputvariable0.getId().longValue())); }catch(Exception ex) {}
		try{ i1 = (Long.toString(inputvariable1.getId().longValue())); }catch(Exception ex) {}
		try{ i2 = (Long.toString(inputvariable2.getId().longValue())); }catch(Exception ex) {}
		try{ i3 = (Long.toString(inputvariable3.getId().longValue())); }catch(Exception ex) {}
		try{ i4 = (Long.toString(inputvariable4.getId().longValue())); }catch(Exception ex) {}
		try{ i5 = (Long.toString(inputvariable5.getId().longValue())); }catch(Exception ex) {}
		try{ i6 = (Long.toString(inputvariable6.getId().longValue())); }catch(Exception ex) {}
		try{ i7 = (Long.toString(inputvariable7.getId().longValue())); }catch(Exception ex) {}
		try{ i8 = (Long.toString(inputvariable8.getId().longValue())); }catch(Exception ex) {}
		try{ i9 = (Long.toString(inputvariable9.getId().longValue())); }catch(Exception ex) {}
		try{ ov = (Long.toString(outputvariable.getId().longValue())); }catch(Exception ex) {}
	    try{ sc = (Long.toString(sensorComponent.getId().longValue())); }catch(Exception ex) {}
	    try{ si = (Long.toString(sensorInstance.getId().longValue())); }catch(Exception ex) {}
	    try{ is = (Long.toString(inputProcessingStatus.getId().longValue())); }catch(Exception ex) {}
	    try{ os = (Long.toString(outputProcessingStatus.getId().longValue())); }catch(Exception ex) {}
	    try{ so = (Long.toString(source.getId().longValue()));;}catch(Exception ex) {}
		try{ fi = (Long.toString(filter.getId().longValue()));;}catch(Exception ex) {}
	
		// String concatenation turns nulls into the text null, and the pattern removes it only
		// when it fills a whole field: 5;AG;null;null becomes 5;AG;;, while a value merely
		// containing null is kept.
		String r = new String(id+s+Utils.trim(code)+s+Utils.trim(definition)+s+fi+s+sc+s+si+s+is+s
			+i0+s+i1+s+i2+s+i3+s+i4+s+i5+s+i6+s+i7+s+i8+s+i9+s
			+os+s+ov+s+so+s+modified).replaceAll("(?<![^;])null(?![^;])", "");
		return r;
	}

	/**
	* Write this class title to a delimited string to be exported to a (batch) file
	*
	* @return Delimited string 
	*/
	@Override
	public String exportTitle() {
		String s=";";
		// Column names in the same order exportRecord writes values, so the header lines up with
		// each exported record.
		return new String(new StringBuilder()
				.append("id")
				.append(s)
				.append("code")
				.append(s)
				.append("definition")
				.append(s)
				.append("filterid")
				.append(s)
				.append("sensorcomponentid")
				.append(s)
				.append("sensorinstanceid")
				.append(s)
				.append("inputprocessingstatusid")
				.append(s)
				.append("inputvariable0id")
				.append(s)
				.append("inputvariable1id")
				.append(s)
				.append("inputvariable2id")
				.append(s)
				.append("inputvariable3id")
				.append(s)
				.append("inputvariable4id")
				.append(s)
				.append("inputvariable5id")
				.append(s)
				.append("inputvariable6id")
				.append(s)
				.append("inputvariable7id")
				.append(s)
				.append("inputvariable8id")
				.append(s)
				.append("inputvariable9id")
				.append(s)
				.append("outputprocessingstatusid")
				.append(s)
				.append("outputvariableid")
				.append(s)
				.append("sourceid")
				.append(s)
				.append("modified").toString());
	}

	/**
	 * Required by ITable; returns null until createId or setId assigns an id.
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Used by createId to store a sequencer value; any value set here other than null or 0 is kept
	 * by createId.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Changing the code changes which stored row getPersistedRecord finds.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public SensorInstance getSensorInstance() {
		return sensorInstance;
	}

	public void setSensorInstance(SensorInstance sensorInstance) {
		this.sensorInstance = sensorInstance;
	}

	public SensorComponent getSensorComponent() {
		return sensorComponent;
	}

	public void setSensorComponent(SensorComponent sensorComponent) {
		this.sensorComponent = sensorComponent;
	}

	public ProcessingStatus getInputProcessingStatus() {
		return inputProcessingStatus;
	}

	public void setInputProcessingStatus(ProcessingStatus inputProcessingStatus) {
		this.inputProcessingStatus = inputProcessingStatus;
	}

	public ProcessingStatus getOutputProcessingStatus() {
		return outputProcessingStatus;
	}

	public void setOutputProcessingStatus(ProcessingStatus outputProcessingStatus) {
		this.outputProcessingStatus = outputProcessingStatus;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Variable getOutputvariable() {
		return outputvariable;
	}

	/**
	 * Also called by setVariableNames, which passes its output argument through even when null.
	 */
	public void setOutputvariable(Variable outputvariable) {
		this.outputvariable = outputvariable;
	}

	public Variable getInputvariable0() {
		return inputvariable0;
	}

	/**
	 * Slot 0 is also filled by setVariableNames from list index 0 when that element is non-null.
	 */
	public void setInputvariable0(Variable inputvariable0) {
		this.inputvariable0 = inputvariable0;
	}

	public Variable getInputvariable1() {
		return inputvariable1;
	}

	public void setInputvariable1(Variable inputvariable1) {
		this.inputvariable1 = inputvariable1;
	}

	public Variable getInputvariable2() {
		return inputvariable2;
	}

	public void setInputvariable2(Variable inputvariable2) {
		this.inputvariable2 = inputvariable2;
	}

	public Variable getInputvariable3() {
		return inputvariable3;
	}

	public void setInputvariable3(Variable inputvariable3) {
		this.inputvariable3 = inputvariable3;
	}

	public Variable getInputvariable4() {
		return inputvariable4;
	}

	public void setInputvariable4(Variable inputvariable4) {
		this.inputvariable4 = inputvariable4;
	}

	public Variable getInputvariable5() {
		return inputvariable5;
	}

	public void setInputvariable5(Variable inputvariable5) {
		this.inputvariable5 = inputvariable5;
	}

	public Variable getInputvariable6() {
		return inputvariable6;
	}

	public void setInputvariable6(Variable inputvariable6) {
		this.inputvariable6 = inputvariable6;
	}

	public Variable getInputvariable7() {
		return inputvariable7;
	}

	public void setInputvariable7(Variable inputvariable7) {
		this.inputvariable7 = inputvariable7;
	}

	public Variable getInputvariable8() {
		return inputvariable8;
	}

	public void setInputvariable8(Variable inputvariable8) {
		this.inputvariable8 = inputvariable8;
	}

	public Variable getInputvariable9() {
		return inputvariable9;
	}

	/**
	 * Last slot; setVariableNames fills it only from a list of at least ten elements.
	 */
	public void setInputvariable9(Variable inputvariable9) {
		this.inputvariable9 = inputvariable9;
	}

	public Date getModified() {
		return modified;
	}

	/**
	 * Sent and received as the last value in the node-to-node sequence and written as the last
	 * exported column.
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}

}
