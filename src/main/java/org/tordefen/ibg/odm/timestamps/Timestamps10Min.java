/*
 * JPA entity whose only persistent state is a single Date, stored in the timestamp column of
 * sos.timestamps10min as a time-zone-aware timestamp that also serves as the primary key. With
 * table-per-class inheritance, any subclass would get its own complete table.
 */
package org.tordefen.ibg.odm.timestamps;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name="sos.timestamps10min")
public class Timestamps10Min implements Serializable{

	private static final long serialVersionUID = -1299778731919637751L;

	@Id
	@Column(name = "timestamp", columnDefinition="TIMESTAMP WITH TIME ZONE")
	protected Date timestamp;

	public Timestamps10Min(Date timestamp)  {
		this.timestamp = timestamp;
	}

	/**
	 * Empty constructor needed by JPA, so the provider can create the entity before filling in the
	 * timestamp.
	 */
	public Timestamps10Min() {
		
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return new StringBuilder("Timestamps10Min [timestamp=").append(timestamp)
				.append("]").toString();
	}

}
