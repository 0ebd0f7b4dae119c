/*
 * Centimetre print unit whose points are its units times 28.3465, so 2 cm gives 56.693 points.
 */
package belsatec.printing;

public class PFCmUnit extends PFUnit {
	
	private static final double POINTS_PER_CM = 28.3465;
	
	public PFCmUnit() {
		super();
	}
	
	public PFCmUnit(double units) {
		super(units);
	}
	
	public double getPoints() {
		return getUnits() * POINTS_PER_CM;
	}

	public void setPoints(double points) {
		setUnits(points / POINTS_PER_CM);
	}
}
