/*
 * Holds one tooth's measurements as plain strings (number, width, height, ratio and shade) and can
 * build a fixed sample list of ten teeth. Nothing is parsed or computed, so the ratio is kept
 * exactly as passed in and is not derived from width and height: in the sample set, Tooth1 has
 * width 10 and height 15 but ratio 0.8.
 */
package sellemex.smiledesign;

import java.util.ArrayList;
import java.util.Collection;

public class ToothMeasurements {

	private String toothNumber; // e.g. "Tooth1"
	private String toothWidth;
	private String toothHeight;
	private String toothRatio;
	private String toothShade;

	@Override
	public String toString()
	{
		// Prints height before width, which is not the constructor's order, and leaves the shade
		// out.
		return String.format("toothNumber:%s, toothHeight:%s, toothWidth:%s, toothRatio: %s", toothNumber, toothHeight, toothWidth, toothRatio);
	}
	
	/**
	 * Every field stays null until a setter is called.
	 */
	public ToothMeasurements()
	{
	}
	
	/**
	 * Arguments come in the order number, width, height, ratio, shade, and each is stored as
	 * given, nulls included.
	 */
	public ToothMeasurements( String _toothNr, String _toothWidth, String _toothHeight, String _toothRatio, String _toothSchade )
	{
		this.toothNumber = _toothNr;
		this.toothWidth = _toothWidth;
		this.toothHeight = _toothHeight;
		this.toothRatio = _toothRatio;
		this.toothShade = _toothSchade;
	}

	public String getToothNumber() {
		return toothNumber;
	}

	public void setToothNumber(String toothNumber) {
		this.toothNumber = toothNumber;
	}

	public String getToothWidth() {
		return toothWidth;
	}

	public void setToothWidth(String toothWidth) {
		this.toothWidth = toothWidth;
	}

	public String getToothHeight() {
		return toothHeight;
	}

	public void setToothHeight(String toothHeight) {
		this.toothHeight = toothHeight;
	}

	public String getToothRatio() {
		return toothRatio;
	}

	public void setToothRatio(String toothRatio) {
		this.toothRatio = toothRatio;
	}

	public String getToothShade()
	{
		return toothShade;
	}

	public void setToothShade( String toothShade)
	{
		this.toothShade = toothShade;
	}

	/**
	 * Each call returns a new ArrayList of ten new objects, Tooth1 to Tooth10, so callers may
	 * change them freely. Widths run from 10 to 100 and heights from 15 to 105 in steps of 10, and
	 * Tooth3 onward share ratio 3.8 and shade D2.
	 */
	public static Collection<ToothMeasurements> createTestset()
	{
		Collection<ToothMeasurements> result = new ArrayList<ToothMeasurements>();
		result.add(new ToothMeasurements("Tooth1", "10", "15", "0.8", "B2"));
		result.add(new ToothMeasurements("Tooth2", "20", "25", "2.8", "C2"));
		result.add(new ToothMeasurements("Tooth3", "30", "35", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth4", "40", "45", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth5", "50", "55", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth6", "60", "65", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth7", "70", "75", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth8", "80", "85", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth9", "90", "95", "3.8", "D2"));
		result.add(new ToothMeasurements("Tooth10", "100", "105", "3.8", "D2"));
		return result;
	}

}
