/*
 * Holds shared color constants for charts, periodontal views, tooth states and UI parts, plus
 * helpers converting between Color and packed ints. Constants built with newColor(int) read the
 * int with red in the lowest byte and blue in the highest, the reverse of the red-high layout that
 * colorAsInt produces, so the shifted expressions below decode with red and blue swapped. Several
 * names hold identical values.
 */
package sytavio.ui;

import java.awt.Color;

public class DRColors 
{
	
	/**
	 * Packed red-high ints of standard colors: iCyan is 0x00FFFF, iBlue 0x0000FF, iRed 0xFF0000.
	 */
	public static final int iCyan = colorAsInt(Color.cyan);
	public static final int iBlue = colorAsInt(Color.blue);
	
	public static final int iRed = colorAsInt(Color.red);
	public static final int iYellow = colorAsInt(Color.yellow);
	public static final int iGreen = colorAsInt(Color.green);
	
	
	/**
	 * newColor(int) decodes (230<<16)+(255<<8)+255 as red 255, green 255, blue 230.
	 */
	public static final Color Background = newColor((230<<16)+(255<<8)+255);
	public static final Color Marquee = newColor((134<<16)+(230<<8)+255);
	public static final Color BackgroundGraym = newColor((68<<16)+(174<<8)+253);
	public static final Color selected = Color.red;
	/**
	 * 255 sits in the low byte, read as red, so MarqueeMissing is (255,0,0); newColor(0), as in
	 * mesial, is black.
	 */
	public static final Color MarqueeMissing = newColor(255);
	public static final Color PaleGray = newColor((239<<16)+(239<<8)+239);	
	public static final Color mesial = newColor(0);
	
	public static final Color OtherIcon = newColor(0);
	public static final Color PerioBackground = newColor((191<<16)+(191<<8)+191);
	/**
	 * (255<<16) lands in the high byte, which newColor reads as blue, so PerioPlaque is (0,0,255).
	 */
	public static final Color PerioPlaque = newColor((255<<16)+(0<<8)+0);
	public static final Color PerioBleed = newColor(255);
	public static final Color PerioText = newColor(0);
	/**
	 * Equal bytes decode the same in either order, so PaleGray and SuperBackground are both
	 * (239,239,239).
	 */
	public static final Color SuperBackground = newColor((239<<16)+(239<<8)+239);
	public static final Color PerioBleedAndPlaque = newColor(0);
	public static final Color OtherIconRed = Color.red;
	public static final Color Blink = newColor(255, 0, 0);
	
	

	/**
	 * The three-argument form passes components to Color in r, g, b order; darkGreen is (0,128,0).
	 */
	public static final Color darkGreen = newColor(0, 128, 0);
	public static final Color Red = newColor(200, 0, 0);
	public static final Color BrightRed = newColor(255, 0, 0);
	public static final Color Gray = newColor(180, 180, 180);
	public static final Color LightGreen = newColor(0, 255, 128);
	public static final Color yellow = newColor(233, 241, 7);
	public static final Color VeryDarkYellow = newColor(233, 241, 7);
	public static final Color Pink = newColor(219, 100, 100);
	public static final Color RedPink = newColor(255, 0, 128);
	public static final Color orange = newColor(193, 173, 9);
	public static final Color DarkPink = newColor(233, 175, 175);
	public static final Color BlackStroke = newColor(0, 0, 0);
	public static final Color RedStroke = newColor(255, 0, 0);
	public static final Color Blue = newColor(0, 0, 255);
	/**
	 * Decodes to red 220, green 222, blue 207.
	 */
	public static final Color BackgroundGray = newColor((207 << 16) + (222 << 8) + 220);

	/**
	 * Material and finding colors repeat palette values, e.g. amalgam matches Blue (0,0,255) and
	 * caries matches Red (200,0,0), but each is its own Color object.
	 */
	public static final Color fissure = newColor(219, 207, 118);
	public static final Color amalgam = newColor(0, 0, 255);
	public static final Color composite = newColor(233, 241, 7);
	public static final Color glassionomer = newColor(193, 173, 9);
	public static final Color inlay = newColor(0, 128, 0);
	public static final Color onlay = newColor(0, 255, 128);
	public static final Color temporaryfilling = newColor(180,180,180);
	public static final Color rootcanalfilling = newColor(203,211,7);
	public static final Color defect = newColor(255, 0, 0);
	public static final Color overhang = newColor(255, 0, 0);
	public static final Color caries = newColor(200, 0, 0);
	public static final Color incipientcaries1 = newColor(233, 175, 175);
	public static final Color incipientcaries2 = newColor(219, 100, 100);
	public static final Color recurring = newColor(255,0,0);
	public static final Color caries_red = newColor(200, 0, 0);
	public static final Color caries_pink = newColor(219, 100, 100);
	public static final Color postAndCore = newColor(0, 128, 0);
	public static final Color unProcessable = newColor(90, 90, 90);
	public static final Color selectionOutline=Color.black;
	
	public static final Color TreatmentPlan_Approved = Color.blue;
	public static final Color TreatmentPlan_NotApproved = newColor(120, 120, 255);
	public static final Color BackgroundMarked = Color.blue;
	
	// TOOTH STATE COLORS
	public static final Color toothShaded = newColor(190,190,140);
	public static final Color toothShadedAvail = newColor(255,255,230);
	public static final Color toothShadedSelected = newColor(100,100,50);
	
	// UIROOT stuff
	public static final Color ui_dialogBG = newColor(0xd4, 0xd0, 0xc8);
	public static final Color ui_verticalpaneBG = newColor(0xf0, 0xf0, 0xf0);
	public static final Color ui_verticalpaneCollapsedFG = newColor(0x64, 0x64, 0x64);
	public static final Color ui_verticalpaneCollapsedBG = newColor(0xd4, 0xd0, 0xc8);
	public static final Color ui_verticalpaneExpandedBG = newColor(0xf0, 0xf0, 0xf0);
	public static final Color ui_verticalpaneExpandedFG = Color.black;
	
	public static final Color ui_hooverBG = Color.red;
	public static final Color ui_hooverFG = Color.yellow;
	
	public static final Color ui_buttonBaseColorBG = newColor(0xdc, 0xda, 0xd2);
	public static final Color ui_buttonBaseColorFG = newColor(0, 0, 0);
	
	

	/**
	 * Packs red into bits 16 to 23, green 8 to 15 and blue 0 to 7, dropping alpha; (1,2,3) gives
	 * 0x010203 = 66051. Feeding that to newColor(int) yields (3,2,1).
	 */
	public static int colorAsInt(Color c){
		return (c.getRed()<<16)+(c.getGreen()<<8)+c.getBlue();
	}
	/**
	 * Masks each byte, so any int, negatives included, gives a valid opaque Color; bits above 23
	 * are ignored.
	 */
	public static Color newColor(int i)
	{
		return new Color(i & 0xff, (i>>8) & 0xff, (i>>16) & 0xff);
	}
	/**
	 * Color's constructor throws IllegalArgumentException when a component lies outside 0 to 255.
	 */
	public static Color newColor(int r, int g, int b)
	{
		return new Color(r,g,b);
	}
	
}
