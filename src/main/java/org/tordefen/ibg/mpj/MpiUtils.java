/*
 * Static helpers that split rows among MPI processes and pass single values between rank 0 and the
 * other ranks. Each helper first asks getNode, which gives -1 unless MPI is initialized with more
 * than one process; then sends do nothing and receives return a default, so the same calls work in
 * a serial run. The row helpers give each rank a count and an inclusive start and stop row, with
 * rank 0 taking the remainder. Every send is tagged with the sender's rank and every receive
 * matches source and tag to one rank, so receives must be called in the same order and with the
 * same types as the sends.
 */
package org.tordefen.ibg.mpj;

import java.util.Date;

import mpi.MPI;

import org.joda.time.DateTime;

public class MpiUtils {

	/**
	 * -1 is the serial marker that the other methods test.
	 */
	public static int getNode() {
		int node =  -1;
		if (MPI.Initialized()) {
			if (MPI.COMM_WORLD.Size()>1) {
				node = MPI.COMM_WORLD.Rank();
			}
		}
		return node;
	}
	
	/**
	 * Same conditions as getNode: size-1 in a parallel run, otherwise -1.
	 */
	public static int getLastNode() {
		int node = -1;
		if (MPI.Initialized()) {
			if (MPI.COMM_WORLD.Size()>1) {
				node = MPI.COMM_WORLD.Size()-1;
			}
		}
		return node;
	}
	
	/**
	 * A serial run counts as the last node, so code guarded by this still runs once.
	 */
	public static boolean isLastNode() {
		if (getNode()<0) {
			return true;
		} else if (getNode()==MPI.COMM_WORLD.Size()-1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int getParallelRows(int nTotalRows, int nodeNumber) {
		// The divisor sits just below the process count, so each non-zero rank's share rounds up
		// and rank 0 keeps the remainder: 100 rows on 4 processes gives round(100/3.9)=26 per
		// slave and 100-3*26=22 for rank 0. For 2 rows on 4 processes the slaves get 1 each and
		// rank 0 gets -1, which the next check catches.
		int nSlaveRows = (int)Math.round(nTotalRows/(MPI.COMM_WORLD.Size()-.1));
		int nMasterRows = nTotalRows - (MPI.COMM_WORLD.Size()-1)*nSlaveRows;
		// if more processes than rows, the master takes them all
		if (nMasterRows<=0) {return nodeNumber<=0 ? nTotalRows : 0;}
		// A negative node number means serial, so the caller gets every row.
		if (nodeNumber<0) {
			return nTotalRows;
		} else if (nodeNumber==0) {
			return nMasterRows;
		} else {
			return nSlaveRows;
		}
	}
	
	/**
	 * Uses the same split as getParallelRows; for 100 rows on 4 processes, ranks 1 to 3 start at
	 * 22, 48 and 74.
	 */
	public static int getParallelStartRow(int nTotalRows, int nodeNumber) {
		if (nodeNumber<0) {
			return 0;
		} else {
			int nSlaveRows = (int)Math.round(nTotalRows/(MPI.COMM_WORLD.Size()-.1));
			int nMasterRows = nTotalRows - (MPI.COMM_WORLD.Size()-1)*nSlaveRows;
			// Non-zero ranks get nTotalRows, one past the last row, which is above the stop row of
			// nTotalRows-1 that getParallelStopRow gives them.
			if (nMasterRows<=0) {return nodeNumber==0 ? 0 : nTotalRows;}
			// if more processes than rows, reduce to maximum number if bytes per slave
			int startRow = nMasterRows+(nodeNumber-1)*nSlaveRows;
			// For rank 0 the formula gives 22-26=-4, so this clamp is what sets rank 0's start to
			// 0.
			if (startRow<0) {
				return 0;
			} else if (startRow>nTotalRows) {
				return nTotalRows-1;
			} else {
				return nMasterRows+(nodeNumber-1)*nSlaveRows;
			}
		}
	}
	
	/**
	 * Rank 0 ends at nMasterRows-1 and rank n at nMasterRows+n*nSlaveRows-1; for 100 rows on 4
	 * processes that is 21, 47, 73 and 99, each one row before the next rank's start.
	 */
	public static int getParallelStopRow(int nTotalRows, int nodeNumber) {
		if (nodeNumber<0) {
			return nTotalRows-1;
		} else {
			int nSlaveRows = (int)Math.round(nTotalRows/(MPI.COMM_WORLD.Size()-.1));
			int nMasterRows = nTotalRows - (MPI.COMM_WORLD.Size()-1)*nSlaveRows;
			if (nMasterRows<=0) {return nTotalRows-1;}
			// if more processes than rows, reduce to maximum number if bytes per slave
			int stopRow = nMasterRows+(nodeNumber*nSlaveRows)-1;
			if (nodeNumber==0&&nMasterRows>0) {
				return nMasterRows-1;
			} else if (stopRow<0) {
				return 0;
			} else if (stopRow>nTotalRows) {
				return nTotalRows-1;
			} else {
				return stopRow;
			}
		}
	}
	
	/**
	 * Rank 0 sends to each other rank in turn, any other rank sends only to rank 0, and a serial
	 * run sends nothing; the other single-argument send methods follow this pattern.
	 */
	public static void sendString(String s) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendString(s,n);
			}
		} else if (node>0) {
			sendString(s,0);
		}
	}
		
	/**
	 * The length goes first, then the characters, both tagged with the sender's rank; MPI keeps
	 * messages from one sender with one tag in order, so the receiver reads them in that order.
	 * Null is sent as length 0.
	 */
	public static void sendString(String s, int node) {
		if (MpiUtils.getNode()<0) {return;}
		if (s==null) {
			MPI.COMM_WORLD.Isend(new int[1], 0, 1, MPI.INT, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new int[]{s.length()}, 0, 1, MPI.INT, node, MpiUtils.getNode());
			// an empty string has no characters to read: the receiver sees length 0 only
			if (s.length()>0)
				MPI.COMM_WORLD.Isend(s.toCharArray(), 0, s.length(), MPI.CHAR, node, MpiUtils.getNode());
		}
	}
	
	/**
	 * Length 0 gives null, so both null and "" arrive as null.
	 */
	public static String receiveString(int node) {
		if (MpiUtils.getNode()<0) {return null;}
		int[] ndat = new int[1];
		MPI.COMM_WORLD.Recv(ndat, 0, ndat.length, MPI.INT, node, node);
		if (ndat[0]==0) {
			return null;
		} else {
			char[] c = new char[ndat[0]];
			MPI.COMM_WORLD.Recv(c, 0, c.length, MPI.CHAR, node, node);
			return new String(c);
		}
	}
	
	public static String receiveString() {
		return receiveString(0);
	}
	
	public static void sendDate(Date d) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendDate(d,n);
			}
		} else if (node>0) {
			sendDate(d,0);
		}
	}
	
	/**
	 * The time travels as its millisecond count in decimal text, which receiveDate parses back
	 * with Long.parseLong.
	 */
	public static void sendDate(Date d, int node) {
		if (MpiUtils.getNode()<0) {return;}
		String s = null;
		if (d != null) {
			s = String.valueOf(d.getTime());
		}
		sendString(s,node);
	}
	
	public static Date receiveDate(int node) throws Exception {
		String s = receiveString(node);
		if (s==null) {
			return null;
		} else {
			return new Date(Long.parseLong(s));
		}
	}
	
	public static Date receiveDate() throws Exception {
		return receiveDate(0);
	}
	
	public static void sendDateTime(DateTime d) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendDateTime(d,n);
			}
		} else if (node>0) {
			sendDateTime(d,0);
		}
	}
	
	/**
	 * The serial check happens inside sendString; the Joda string form is parsed back by the
	 * DateTime constructor in receiveDateTime.
	 */
	public static void sendDateTime(DateTime d, int node) {	
		String s = null;
		if (d != null) {
			s = d.toString();
		}
		sendString(s,node);
	}
	
	public static DateTime receiveDateTime(int node) throws Exception {
		String s = receiveString(node);
		if (s==null) {
			return null;
		} else {
			return new DateTime(s);
		}
	}
	
	public static DateTime receiveDateTime() throws Exception {
		return MpiUtils.receiveDateTime(0);
	}
	
	public static void sendBoolean(Boolean b) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendBoolean(b,n);
			}
		} else if (node>0) {
			sendBoolean(b,0);
		}
	}
	
	/**
	 * Null goes out as false, the array's default value, so the receiver cannot tell null from
	 * false.
	 */
	public static void sendBoolean(Boolean b, int node) {
		if (MpiUtils.getNode()<0) {return;}
		if (b==null) {
			MPI.COMM_WORLD.Isend(new boolean[1], 0, 1, MPI.BOOLEAN, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new boolean[] {b}, 0, 1, MPI.BOOLEAN, node, MpiUtils.getNode());
		}
	}
	
	public static Boolean receiveBoolean() { 
		return receiveBoolean(0);
	}
	
	/**
	 * Returns null only in a serial run.
	 */
	public static Boolean receiveBoolean(int node) { 
		if (MpiUtils.getNode()<0) {return null;}
		boolean[] b = new boolean[1];
		MPI.COMM_WORLD.Recv(b, 0, b.length, MPI.BOOLEAN, node, node);		
		return new Boolean(b[0]);
	}
	
	public static void sendLong(Long l) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendLong(l,n);
			}
		} else if (node>0) {
			sendLong(l,0);
		}
	}
	
	public static void sendLong(Long l, int node) {
		if (MpiUtils.getNode()<0) {return;}
		if (l==null) {
			// Long.MIN_VALUE stands for null, so a real Long.MIN_VALUE arrives as null at
			// receiveLong.
			MPI.COMM_WORLD.Isend(new long[] {Long.MIN_VALUE}, 0, 1, MPI.LONG, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new long[] {l}, 0, 1, MPI.LONG, node, MpiUtils.getNode());
		}
	}
	
	public static Long receiveLong(int node) { 
		if (MpiUtils.getNode()<0) {return null;}
		long[] l = new long[1];
		MPI.COMM_WORLD.Recv(l, 0, l.length, MPI.LONG, node, node);
		if (l[0]==Long.MIN_VALUE) {
			return null;
		} else {
			return new Long(l[0]);
		}
	}
	
	public static Long receiveLong() { 
		return receiveLong(0);
	}
	
	public static void sendInteger(Integer i) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendInteger(i,n);
			}
		} else if (node>0) {
			sendInteger(i,0);
		}
	}
	
	public static void sendInteger(Integer i, int node) {
		if (MpiUtils.getNode()<0) {return;}
		if (i==null) {
			// Integer.MIN_VALUE stands for null in the same way.
			MPI.COMM_WORLD.Isend(new int[] {Integer.MIN_VALUE}, 0, 1, MPI.INT, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new int[] {i}, 0, 1, MPI.INT, node, MpiUtils.getNode());
		}
	}
	
	public static Integer receiveInteger(int node) { 
		// A serial run returns 0 rather than null, so receiveStringArray builds an empty array.
		if (MpiUtils.getNode()<0) {return 0;} // no elements
		int[] i = new int[1];
		MPI.COMM_WORLD.Recv(i, 0, i.length, MPI.INT, node, node);
		if (i[0]==Integer.MIN_VALUE) {
			return null;
		} else {
			return new Integer(i[0]);
		}
	}
	
	public static Integer receiveInteger() { 
		return receiveInteger(0);
	}
	
	public static void sendFloat(Float f) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendFloat(f,n);
			}
		} else if (node>0) {
			sendFloat(f,0);
		}
	}
	
	public static void sendFloat(Float f, int node) {
		if (MpiUtils.getNode()<0) {return;}	
		if (f==null) {
			// Null goes out as NaN, and receiveFloat returns NaN as it is, so null arrives as NaN;
			// doubles do the same.
			MPI.COMM_WORLD.Isend(new float[] {Float.NaN}, 0, 1, MPI.FLOAT, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new float[] {f}, 0, 1, MPI.FLOAT, node, MpiUtils.getNode());
		}
	}
	
	public static Float receiveFloat(int node) { 
		if (MpiUtils.getNode()<0) {return null;}
		float[] f = new float[1];
		MPI.COMM_WORLD.Recv(f, 0, f.length, MPI.FLOAT, node, node);
		return new Float(f[0]);
	}
	
	public static Float receiveFloat() { 
		return receiveFloat(0);
	}
	
	public static void sendDouble(Double d) {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendDouble(d,n);
			}
		} else if (node>0) {
			sendDouble(d,0);
		}
	}
	
	public static void sendDouble(Double d, int node) {
		if (MpiUtils.getNode()<0) {return;}	
		if (d==null) {
			MPI.COMM_WORLD.Isend(new double[] {Double.NaN}, 0, 1, MPI.DOUBLE, node, MpiUtils.getNode());
		} else {
			MPI.COMM_WORLD.Isend(new double[] {d}, 0, 1, MPI.DOUBLE, node, MpiUtils.getNode());
		}
	}
	
	public static Double receiveDouble(int node) { 
		if (MpiUtils.getNode()<0) {return null;}
		double[] d = new double[1];
		MPI.COMM_WORLD.Recv(d, 0, d.length, MPI.DOUBLE, node, node);
		return new Double(d[0]);
	}
	
	public static Double receiveDouble() { 
		return receiveDouble(0);
	}
	
	public static void sendStringArray(String[] s) throws Exception {
		int node = MpiUtils.getNode();
		if (node==0) {
			for (int n=1; n<MPI.COMM_WORLD.Size();n++) {	
				sendStringArray(s,n);
			}
		} else if (node>0) {
			sendStringArray(s,0);
		}
	}
	
	
	/**
	 * The count goes first through sendInteger, then each element through sendString, all under
	 * one tag; null and empty elements arrive as null. A null array throws before anything is
	 * sent.
	 */
	public static void sendStringArray(String[] s, int node) throws Exception {
		if (MpiUtils.getNode()<0) {return;}
		if (s==null) {
			throw new Exception("string array must not be null");
		} else {
			MpiUtils.sendInteger(s.length,node);
			for (String element: s) {
				MpiUtils.sendString(element,node);
			}
		}
	}
	
	public static String[] receiveStringArray(int node) throws Exception {
		// The count sizes the array, and one receiveString call follows per slot, in the order the
		// elements were sent.
		int length = MpiUtils.receiveInteger(node);
		String[] s = new String[length];
		for (int i=0;i<s.length;i++) {
			s[i] = receiveString(node);
		}
		return s;
	}
	
	public static String[] receiveStringArray() throws Exception {
		return receiveStringArray(0);
	}
}
