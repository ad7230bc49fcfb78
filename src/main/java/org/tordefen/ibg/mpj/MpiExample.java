package org.tordefen.ibg.mpj;

import java.util.Date;

import mpi.MPI;

import org.tordefen.ibg.odm.tables.cv.Unit;

/**
 * Example of the MPI calls of the tables: rank 0 sends a unit built in memory with sendClassData(), the other ranks
 * receive it with receiveClassData() and print it. Run it under MPJ Express with two processes (see the README).
 */
public class MpiExample {

	/**
	 * @param args the arguments MPJ Express passes to each process
	 * @throws Exception if sending or receiving fails
	 */
	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		// getNode() is -1 in a run with one process, so then neither branch runs and nothing is
		// sent.
		if (MpiUtils.getNode() == 0) {
			Unit unit = new Unit(1L, "m", "meter", "SI unit of length", "length", new Date());
			unit.sendClassData();
			System.out.println("rank 0 sent " + unit);
		} else if (MpiUtils.getNode() > 0) {
			System.out.println("rank " + MpiUtils.getNode() + " received " + new Unit().receiveClassData());
		}
		MPI.Finalize();
	}
}
