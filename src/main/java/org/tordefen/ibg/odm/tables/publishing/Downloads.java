/*
 * Persists one record of a data download: who requested it (name, institution, purpose, email),
 * how many values were delivered, three time-zone-aware timestamps, and which variable, site and
 * offering it covered. Hibernate maps it to the downloads table of the importandpublish catalog,
 * with the variable and site held as lazily loaded many-to-one links. createId fills in an id from
 * DownloadsSequencer when none is set, and getPersistedRecord looks up the stored row with that
 * id. copy and the copy constructor duplicate all twelve fields by reference.
 */
package org.tordefen.ibg.odm.tables.publishing;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.tordefen.ibg.odm.sequences.DownloadsSequencer;
import org.tordefen.ibg.odm.tables.ITable;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

@Entity
@Table(name = "downloads", catalog = "importandpublish")
public class Downloads implements ITable {

    private static final long serialVersionUID = 8832246085064600995L;

    /**
     * Ids come from importandpublish.downloads_sequence; allocationSize 1 makes Hibernate take one
     * sequence value per insert instead of reserving a block.
     */
    @Id
    @Column(name = "objectid")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DOWNLOADS_STORE")
    @SequenceGenerator(name = "DOWNLOADS_STORE", sequenceName = "importandpublish.downloads_sequence", allocationSize = 1)
    private Long id;

    /**
     * Number of data values in the download, stored in the numberofdata column.
     */
    @Column(name = "numberofdata")
    private Long count;
    @Column(name = "username")
    private String user;
    private String institution;
    private String purpose;
    private String email;


    /**
     * All three timestamps are declared non-null and stored as TIMESTAMP WITH TIME ZONE.
     */
    @Column(name = "timestampdownload", columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    private Date downloadTime;
    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    protected Date timestampto;
    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    protected Date timestampfrom;

    /**
     * Variable and site are loaded lazily and required by their non-null join columns;
     * CascadeType.MERGE makes merging this record also merge the linked Variable or Site.
     */
    @ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "variableid", nullable = false)
	protected Variable variable = null;

	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(CascadeType.MERGE)
	@JoinColumn(name = "siteid", nullable = false)
	protected Site site = null;

    /**
     * Offering name stored in the offering column; it stays null unless set.
     */
    @Column(name = "offering")
    protected String offeringname = null;

    /**
     * Sets every field as given, including id; an id passed here that is neither null nor 0 is
     * later kept by createId.
     */
    public Downloads(Long id, Long count, String email, String user, String institution, String purpose, Date downloadTime, Date timestampto, Date timestampfrom, Variable variable, Site site, String offeringname) {
        super();
        this.id = id;
        this.count = count;
        this.email = email;
        this.user = user;
        this.institution = institution;
        this.purpose = purpose;
        this.downloadTime = downloadTime;
        this.timestampto = timestampto;
        this.timestampfrom = timestampfrom;
        this.variable = variable;
        this.site = site;
        this.offeringname = offeringname;
    }

    public Downloads() {
    }

    /**
     * Builds a field-by-field copy of o through copy.
     */
    public Downloads(Downloads o) {
        super();
        copy(o);
    }

    @Override
    public void copy(Object o) {
        // The cast throws ClassCastException when o is not a Downloads. Fields are copied by
        // reference, so the Date, Variable and Site objects are shared with the source, and
        // changing a shared Date through either record changes both.
        Downloads c = (Downloads)o;
        
        this.id = c.getId();
        this.count = c.getCount();
        this.email = c.getEmail();
        this.user = c.getUser();
        this.institution = c.getInstitution();
        this.purpose = c.getPurpose();
        this.downloadTime = c.getDownloadTime();
        this.timestampto = c.getTimestampto();
        this.timestampfrom = c.getTimestampfrom();
        this.variable = c.getVariable();
        this.site = c.getSite();
        this.offeringname = c.getOfferingname();
    }

    @Override
    public String exportTitle() {
        return null;
    }

    @Override
    public String exportRecord() {
        return null;
    }

    @Override
    public ITable getPersistedRecord(Session session, ITable o) {
    	// The HQL entity name is the runtime simple class name of o, and the cast below requires o
    	// to be a Downloads, so the query targets that entity.
    	String tableClass = o.getClass().getSimpleName();

    	Downloads s = (Downloads) o;
    	
        // The match uses the id only; the other fields of o play no part.
        String hql = "FROM " + tableClass + " WHERE id=" + s.getId();
        List<ITable> list = null;
        
        // The query runs in a transaction begun on the given session; on an exception it is rolled
        // back and the exception rethrown to the caller.
        Transaction tx = session.beginTransaction();
        
        try {
            list = session.createQuery(hql).list();
            tx.commit();

            // No match gives null; otherwise the first result is returned, which for a unique id
            // is the single stored row.
            if ((list == null) || (list.size() == 0)) {
            	return null;
            }
        } catch (Exception e) {
            tx.rollback();
            throw e;
        } finally {
            // Commits any transaction still active when leaving the block.
            if (tx.isActive()) {
                tx.commit();
            }
        }

        return list.get(0);
    }

    @Override
    public void sendClassData() throws Exception {
        // nothing to be done here
    }

    @Override
    public Object receiveClassData() throws Exception {
        // nothing to be done here
        return null;
    }

    @Override
    public Long createId(Session session) {
        // A new id is drawn only when none is set: an id of null or 0 is replaced by
        // DownloadsSequencer.getNextId(session), while an id of 42 is kept and returned unchanged.
        if (this.getId() == null || this.getId() == 0) {
            this.setId(DownloadsSequencer.getNextId(session));
        }

        return this.getId();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getInstitution() {
        return institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public Date getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(Date downloadTime) {
        this.downloadTime = downloadTime;
    }

    public Date getTimestampto() {
        return timestampto;
    }

    public void setTimestampto(Date timestampto) {
        this.timestampto = timestampto;
    }

    public Date getTimestampfrom() {
        return timestampfrom;
    }

    public void setTimestampfrom(Date timestampfrom) {
        this.timestampfrom = timestampfrom;
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOfferingname() {
        return offeringname;
    }

    public void setOfferingname(String offeringname) {
        this.offeringname = offeringname;
    }

    @Override
    public String toString() {
        return "Downloads [id=" + id + ", count=" + count + ", user=" + user + ", institution=" + institution + ", purpose=" + purpose + ", email=" + email + ", downloadTime=" + downloadTime + ", timestampto=" + timestampto + ", timestampfrom=" + timestampfrom + ", variable=" + variable + ", site=" + site + ", offeringname=" + offeringname + "]";
    }

}
