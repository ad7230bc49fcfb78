/*
 * Stand-in for the GeometryUserType of hibernate-spatial 1.x (not served by any registry): it maps a JTS Geometry
 * to a text column holding its WKT form, so that Site can be stored without PostGIS.
 */
package org.hibernatespatial;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

/**
 * Reads and writes geometries as WKT text in a VARCHAR column, unlike hibernate-spatial's real
 * type, which hands column type and conversion to the configured spatial dialect's native geometry
 * handling.
 */
public class GeometryUserType implements UserType {

	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	public Class<?> returnedClass() {
		return Geometry.class;
	}

	public boolean equals(Object x, Object y) {
		return x == y || (x != null && y != null && ((Geometry) x).equalsExact((Geometry) y));
	}

	public int hashCode(Object x) {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		String wkt = rs.getString(names[0]);
		try {
			return wkt == null ? null : new WKTReader().read(wkt);
		} catch (ParseException e) {
			throw new HibernateException(e);
		}
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null)
			st.setNull(index, Types.VARCHAR);
		else
			st.setString(index, ((Geometry) value).toText());
	}

	public Object deepCopy(Object value) {
		return value == null ? null : ((Geometry) value).clone();
	}

	public boolean isMutable() {
		return true;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) deepCopy(value);
	}

	public Object assemble(Serializable cached, Object owner) {
		return deepCopy(cached);
	}

	public Object replace(Object original, Object target, Object owner) {
		return deepCopy(original);
	}
}
