package com.britelin.ptools.functions;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.index.btree.BTreeVSet;
import com.britelin.util.adt.VType;

/**
 * B-tree set stored in a segment of its own data server.
 */
class DataServerIndexSet extends BTreeVSet {

	private final DataServer dataServer;
	DataServerIndexSet(SegmentArray io, VType valueType, short blockSize, boolean allowDuplicates, DataServer dataServer) {
		super(io, valueType, blockSize, allowDuplicates);
		this.dataServer = dataServer;
	}
	/**
	 * The data server is closed when the set is collected, also when the set's own finalization
	 * fails; errors while closing are ignored.
	 */
	protected void finalize() {
		try {
			super.finalize();
		}
		finally {
			try {
				dataServer.close();
			}
			catch (DataServerException ex) {
			}
			catch (IllegalDataServerAccessException ex) {
			}
		}
	}
}
