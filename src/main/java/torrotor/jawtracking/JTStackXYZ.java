/*
 * Mutable x, y, z integer triple that JTStack pop and peek fill in.
 */
package torrotor.jawtracking;

public class JTStackXYZ {
	public int x;
	public int y;
	public int z;
}
