package sellemex.tools;

/**
 * Abstraction of an edge between vertices.
 * Used for indexing into the <em>edgeTable</em> of a mesh.
 * 
 * @see EdgeTableT
 * 
 */
class EdgeT {
	/** The first vertex */
	public int v1;
	/** The second vertex */
	public int v2;
	/** The constant for generating a hashcode */
	private static final int HASHCONST = 0xEDCBA987;
	
	/**
	 * Hash code built from both vertices
	 */
	public int hashCode() {
		// Shifting the v1 term makes (a, b) and (b, a) hash differently, matching the
		// order-sensitive equals; the multiplication overflows silently.
		return (v1 * HASHCONST << 2) ^ (v2 * HASHCONST);
	}
	
	/**
	 * Two edges are equal if both vertices match in the same order
	 */
	public boolean equals(Object o) { 
		if (!(o instanceof EdgeT)) {
			return false;
		}
		
		EdgeT ob = (EdgeT)o;

		// Direction matters: (1, 2) does not equal (2, 1), so each triangle winding gives distinct
		// keys.
		return v1 == ob.v1 && v2 == ob.v2;
	}
	
	/**
	 * Show the edge
	 */
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
	
	/**
	 * Constructor
	 * 
	 * @param aV1 the first vertex
	 * @param aV2 the second vertex
	 */
	public EdgeT(int aV1, int aV2) {
		v1 = aV1;
		v2 = aV2;
	}
	
	/**
	 * Copy constructor. 
	 * 
	 * @param ob the source edge
	 */
	public EdgeT(EdgeT ob) {
		v1 = ob.v1;
		v2 = ob.v2;
	} 
	
	/**
	 * The default constructor
	 */
	public EdgeT() {
	}
}
