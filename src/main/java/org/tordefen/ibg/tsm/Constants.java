package org.tordefen.ibg.tsm;

/**
 * These ids must match the qualifier group ids stored in the odm database. Changing a value here
 * points at a different group.
 */
public class Constants {
	/**
	 * The odm database is full of qualifier groups with non-sensible ids - though they are 
	 * documented as stable and rarely changing.. 
	 */
	/**
	 * OK good = Correct checks performed, but no problems found to suspect data.
	 */
	public final static int QUALIFIERGROUPID_OK_GOOD = 20;
	/**
	 * Moderate = Data validity cannot be guaranteed.
	 */
	public final static int QUALIFIERGROUPID_OK_MODERATE = 21;
	/**
	 * Bad/ no quality = Data are known to be flawed.
	 */
	public final static int QUALIFIERGROUPID_BAD_BADQUALITY = 22;

}
