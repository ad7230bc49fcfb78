package org.tordefen.ibg.odm.storedprocedures;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.NamedNativeQueries;
import org.hibernate.annotations.NamedNativeQuery;

@NamedNativeQueries(value = @NamedNativeQuery(name = "generate_samplecode", 
	query = "select result from importandpublish.generate_samplecode(:siteCode, :sampleTypeAbbreviation, :autoNumber)",
	resultClass = StoredProceduresWithStringResult.class))
@Entity
public class StoredProceduresWithStringResult {

	@Id
	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
