/*
 * Checks that, while getNode gives -1, sending class data changes nothing and receiving gives an
 * empty object: a Unit with null id and code, and Metadata with no keyword definitions.
 */
package org.tordefen.ibg.mpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.tordefen.ibg.odm.tables.cv.Unit;
import org.tordefen.ibg.odm.tables.metadata.Metadata;

public class MpiUtilsTest {

	@Test
	public void sendAndReceiveDoNothingInOneProcess() throws Exception {
		assertEquals(-1, MpiUtils.getNode());
		new Unit(1L, "m", "meter", "SI unit of length", "length", null).sendClassData();
		Unit unit = (Unit) new Unit().receiveClassData();
		assertNull(unit.getId());
		assertNull(unit.getCode());
		assertEquals(0, ((Metadata) new Metadata().receiveClassData()).getKeywordDefinitions().size());
	}
}
