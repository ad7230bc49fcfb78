package org.tordefen.ibg.odm.tables.datavalues;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Index;
import org.hibernate.envers.Audited;

/**
 * Here processing status is not part of the key. A row is unique per timestampto, site and
 * variable only, and the default Hibernate insert is used.
 */
@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "observationdata.wascaldata", uniqueConstraints = {@UniqueConstraint(columnNames = {"timestampto", "siteid", "variableid"})})
@org.hibernate.annotations.Table(appliesTo="observationdata.wascaldata", indexes = {@Index( name = "wascaldata_sitetimevariable", columnNames = { "siteid", "timestampto", "variableid" } ), @Index( name = "wascaldata_importid", columnNames = { "importid" } )})
public class WascalData extends DataValue{

    private static final long serialVersionUID = -7210042433575416935L;




    public WascalData() {
    }

    public WascalData(DataValue dataValue) {
        super(dataValue);
    }

    /**
     * gets persisted object for measurementdata with same site, same variable and same timestampto.
     *
     * @param session the current session
     * @param s the datarow we want to get the persisted object from
     * @return the persisted object, if there is no object persisted, it gives null back.
     */
    @Override
    public DataValue getPersistedObject(Session session, DataValue s) {
        // The query matches on the same three key columns. The timestamp goes into quotes as its
        // toString text, so the database has to accept that format. Returns the first row or null,
        // and rolls back and rethrows on error.
        String hql = new StringBuilder("FROM WascalData WHERE site.id=").append(s.getSite().getId()).append(" AND variable.id=").append(s.getVariable().getId()).
                append(" AND timestampto='").append(s.getTimestampto()).append("'").toString();
        List<DataValue> list = null;
        Transaction tx = session.beginTransaction();
        try {

            list = session.createQuery(hql).list();
            tx.commit();
            if (list == null || list.size() == 0) {
                return null;
            }

        } catch (Exception e) {
            tx.rollback();
            throw e;
        } finally {
            if (tx.isActive()) {
                tx.commit();
            }
        }

        return list.get(0);
    }
}
