/*
 * Maps a small test entity to public.testTable with a generated id, a required timestamp with time
 * zone and a byte array stored as a large object. The id uses a sequence strategy with no
 * generator named, so the persistence provider's default sequence supplies it.
 */
package org.tordefen.ibg.odm.tables.test;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "public.testTable")
public class TestTable {

    @Id
    @Column(name = "objectid")
    @GeneratedValue(strategy=GenerationType.SEQUENCE)
    protected Long id;

    @Column(columnDefinition = "TIMESTAMP WITH TIME ZONE", nullable = false)
    protected Date timestampto;

	@Lob
	protected byte[] binobject;

    public TestTable() {
    }

    public TestTable(Long id, Date timestampto, byte[] binobject) {
        this.id = id;
        this.timestampto = timestampto;
        this.binobject = binobject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTimestampto() {
        return timestampto;
    }

    public void setTimestampto(Date timestampto) {
        this.timestampto = timestampto;
    }

    public byte[] getBinobject() {
        return binobject;
    }

    public void setBinobject(byte[] binobject) {
        this.binobject = binobject;
    }

}
