package sellemex.cadcam;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Model for the bridge indicator, which indicates and allows to choose if a bridge should be
 * placed over the two teeth.
 *
 */
public class BridgeIndicator implements Serializable {
	final long serialVersionUID = 1L;

	int mapX;
	int mapY;
	int tooth1Id;
	int tooth2Id;
	boolean available = false;
	boolean linked = false;
	
	/**
	 * Radius in map pixels around (mapX, mapY) that counts as a hit in isClickedArea.
	 */
	public final static int POINT_RADIUS = 7;
	
	final static Color COLOR_AVAILABLE = Color.LIGHT_GRAY;
	final static Color COLOR_SELECTED = Color.GREEN;
	
	Color indicationColor = null;
	
	/**
	 * Leaves teeth and coordinates at 0, not available, not linked, and with no color.
	 */
	public BridgeIndicator() {
		
	}
	
	public BridgeIndicator(int tooth1Id, int tooth2Id, int mapX, int mapY) {
		this.tooth1Id = tooth1Id;
		this.tooth2Id = tooth2Id;
		this.mapX = mapX;
		this.mapY = mapY;
	}
	
	/**
	 * Copy constructor
	 * @param indicator object to copy
	 */
	public BridgeIndicator(BridgeIndicator indicator) {
		tooth1Id = indicator.getTooth1Id();
		tooth2Id = indicator.getTooth2Id();
		mapX = indicator.getMapX();
		mapY = indicator.getMapY();
	}

	/**
	 * Stores the flags directly without calling the setters, so the indication color stays null
	 * until a setter runs.
	 */
	public BridgeIndicator(int tooth1Id, int tooth2Id, int mapX, int mapY, boolean available, boolean linked) {
		this.tooth1Id = tooth1Id;
		this.tooth2Id = tooth2Id;
		this.mapX = mapX;
		this.mapY = mapY;
		this.available = available;
		this.linked = linked;
	}

	public int getMapX() {
		return mapX;
	}

	public void setMapX(int mapX) {
		this.mapX = mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public void setMapY(int mapY) {
		this.mapY = mapY;
	}

	/**
	 * Gets the first tooth id
	 * @return tooth id
	 */
	public int getTooth1Id() {
		return tooth1Id;
	}

	public void setTooth1Id(int tooth1Id) {
		this.tooth1Id = tooth1Id;
	}

	/**
	 * Gets the other tooth's id
	 * @return tooth id
	 */
	public int getTooth2Id() {
		return tooth2Id;
	}

	public void setTooth2Id(int tooth2Id) {
		this.tooth2Id = tooth2Id;
	}

	/**
	 * Indicates if the indicator is selectable
	 * @return availability
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * The color follows the latest setter call. setAvailable(true) on a linked indicator swaps the
	 * selected color for the available one.
	 */
	public void setAvailable(boolean available) {
		this.available = available;

		if (available) {
			indicationColor = COLOR_AVAILABLE;
		} else {
			indicationColor = null;
		}
	}

	/**
	 * Gets indicator's linked state (whether bridge should be from tooth1 to tooth2)
	 * @return true if linked
	 */
	public boolean isLinked() {
		return linked;
	}

	/**
	 * Unlinking falls back to the available color when still available, otherwise to null.
	 */
	public void setLinked(boolean linked) {
		this.linked = linked;
		
		if (linked) {
			indicationColor = COLOR_SELECTED;
		} else {
			indicationColor = null;
			
			if (available) {
				// Set back to available color
				setAvailable(true);
			}
		}
	}
	
	/**
	 * Gets the current color to indicate this point's state
	 * @return color to indicate this point
	 */
	public Color getIndicationColor() {
		return indicationColor;
	}

	/**
	 * Detects if the given coordinates are in the area of this indicator.
	 * @param x
	 * @param y
	 * @return true if in the area of this indicator AKA. clicked
	 */
	public boolean isClickedArea(int x, int y) {
		Point2D thisPoint = new Point2D.Double(mapX, mapY);
		
		// Distance is inclusive: a point exactly 7 pixels away, such as (mapX + 7, mapY), still
		// counts as clicked.
		return thisPoint.distance(x, y) <= POINT_RADIUS;
	}
	
	/**
	 * Prints the point's positional data
	 */
	@Override
	public String toString() {
		return "Teeth of point: " + tooth1Id + " " + tooth2Id + "; coords: " + mapX + " " + mapY;
	}
}
