/*
 * Maps the single result column returned by the named native query that calls
 * observationreferences.generate_samplecode with siteCode, sampleTypeCode and autoNumber onto an
 * entity, so callers get typed objects back.
 */
package org.tordefen.ibg.odm.storedprocedures;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.NamedNativeQueries;
import org.hibernate.annotations.NamedNativeQuery;

@Entity
@NamedNativeQueries({
  @NamedNativeQuery(

                            name = "generate_samplecode",
                            query="select result from observationreferences.generate_samplecode(:siteCode, :sampleTypeCode, :autoNumber)",
                            resultClass=StoredProceduresWithStringResult.class

                               )
          })
public class StoredProceduresWithStringResult {


    // The result string serves as the identifier because an entity needs one, so within one
    // session equal strings resolve to the same instance.
    @Id
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
