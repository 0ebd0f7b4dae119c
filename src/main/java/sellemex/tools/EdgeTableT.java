package sellemex.tools;

import java.util.HashMap;

/**
 * Table for mapping between an edge and the array index of the third vertex of a triangle.
 * 
 * The third vertex is opposite to the edge formed by v1 and v2. 
 * That is, a triangle stored at the indices
 * {i, i + 1, i + 2} of the array will have the following entries:
 * - (tri[i], tri[i + 1]): i + 2
 * - (tri[i + 1], tri[i + 2]): i
 * - (tri[i + 2], tri[i]): i + 1
 * 
 * This edge table can be used for unifying triangles and for connectivity analysis.
 * 
 */
class EdgeTableT {
	/**
	 * The table (an instance of a Hashmap).
	 */
	public HashMap<EdgeT, Integer> edgeTable;

	/** Debug level, off */
	private final static int DEBUG			= 0;
	
	/**
	 * Table get method for easy access
	 * 
	 * @param aV1 index of first vertex
	 * @param aV2 index of second vertex
	 * @return opposite index
	 */
	Integer get(int aV1, int aV2) {
		// A fresh edge works as a key because EdgeT defines equals and hashCode by value; null
		// means no such directed edge is stored.
		return edgeTable.get(new EdgeT(aV1, aV2));
	}
	
	/**
	 * Table get method for easy access
	 * 
	 * @param anEdge instance of an edge
	 * @return opposite index
	 */
	Integer get(EdgeT anEdge) {
		return edgeTable.get(anEdge);
	}
	
	/**
	 * Constructor
	 * 
	 * @param tri a tri-array
	 */
	EdgeTableT(int[] tri) {
		// Load factor set to 1
		edgeTable = new HashMap<EdgeT, Integer>(tri.length + 2, 1);
	}

	/**
	 * Fills the table with values from a triangle array.
	 * Note that the array can be part of a buffer 
	 * 
	 * @param tri a triangle int array
	 * @param start the first index in the array 
	 * @param after the upper bound of the range 
	 */
	void fill(int[] tri, int start, int after) {
		for(int i = start; i < after; i+=3) {
			for(int j = 0; j < 3; j++) {
				try {
					// For j = 0, 1, 2 the edge is (tri[i+j], tri[i+(j+1)%3]) and the stored index
					// is the remaining corner, e.g. j = 1 maps (tri[i+1], tri[i+2]) to i. A
					// repeated directed edge overwrites the earlier index. An index past the array
					// end is silently skipped by the empty catch.
					edgeTable.put(new EdgeT(tri[i + j], tri[i + (j + 1) % 3]), new Integer(i + (j + 2) % 3));
				} catch (Exception e) {
				}
			}
		}
	}
}
