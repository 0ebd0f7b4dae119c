/*
 * Inch print unit whose points are its units times 72, so 1.5 inches gives 108 points and
 * setPoints(36) stores 0.5.
 */
package belsatec.printing;

public class PFInchUnit extends PFUnit {
	
	private static final int POINTS_PER_INCH = 72;

	public PFInchUnit() {
		super();
	}

	public PFInchUnit(double units) {
		super(units);
	}
	
	public double getPoints() {
		return getUnits() * POINTS_PER_INCH;
	}

	public void setPoints(double points) {
		setUnits(points / POINTS_PER_INCH);
	}
}
