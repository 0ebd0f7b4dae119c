package torrotor.ui;

/**
 * Coloring mode, string and int conversion.
 * 
 */
public enum ColoringMode {

	COLOR_GRAY,
	COLOR_FUSION,
	COLOR_PLASMA;
	
	/**
	 * 
	 * @return All the selection types
	 */
	public static String[] getStrings(){
		
		return new String[]{"GRAY", "FUSION", "PLASMA"};
	}
	
	/**
	 * Returns COLOR_GRAY for any index outside the enum range. The indices follow declaration
	 * order, which matches getStrings.
	 */
	public static ColoringMode fromIndex(int i){
		ColoringMode[] values = ColoringMode.values();
		if(i>-1&& i<values.length)
			return values[i];
		else
			return COLOR_GRAY;
	}
}
