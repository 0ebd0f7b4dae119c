/*
 * Holds static lookup tables that are filled once, in static initializers, when the class loads,
 * and read through public static fields. Tooth keys are two-digit FDI numbers (11–18, 21–28,
 * 31–38, 41–48). The same keys link the ToothLocationMap values, the bridge entries between
 * neighbouring teeth and the FDI-to-ADA label table. A separate table maps each Shade, built from
 * a name and a java.awt.Color, to a two-element grid slot. An instance holds nothing but its
 * serialVersionUID field.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CadCamOrderDefinitions implements Serializable{

	final long serialVersionUID = 1L;
	
	/**
	 * Under FDI numbering, quadrants 1 and 2 are the upper jaw and 3 and 4 the lower. Nothing in
	 * this class turns a tooth number into one of these two codes.
	 */
	public static int TOOTH_TYPE_UPPER_JAW = 1;
	public static int TOOTH_TYPE_LOWER_JAW = 2;
	
	/**
	 * Has 32 entries, each a two-Integer array. For teeth 1x and 2x the second value lies between
	 * 3 and 207, and for 3x and 4x between 247 and 444, so the two jaws fall in separate bands. A
	 * key outside these 32 gets null from get(). The arrays are shared, so callers must not write
	 * into them.
	 */
	public static final HashMap<Integer, Integer[]> ToothLocationMap = new HashMap<Integer, Integer[]>();
	static{
		ToothLocationMap.put(11, new Integer[]{80, 4});
		ToothLocationMap.put(12, new Integer[]{53, 15});
		ToothLocationMap.put(13, new Integer[]{32, 35});
		ToothLocationMap.put(14, new Integer[]{21, 62});
		ToothLocationMap.put(15, new Integer[]{16, 92});
		ToothLocationMap.put(16, new Integer[]{14, 128});
		ToothLocationMap.put(17, new Integer[]{12, 170});
		ToothLocationMap.put(18, new Integer[]{13, 206});
		
		ToothLocationMap.put(21, new Integer[]{115, 3});
		ToothLocationMap.put(22, new Integer[]{144, 13});
		ToothLocationMap.put(23, new Integer[]{164, 34});
		ToothLocationMap.put(24, new Integer[]{178, 61});
		ToothLocationMap.put(25, new Integer[]{187, 90});
		ToothLocationMap.put(26, new Integer[]{190, 128});
		ToothLocationMap.put(27, new Integer[]{194, 170});
		ToothLocationMap.put(28, new Integer[]{192, 207});
		
		ToothLocationMap.put(31, new Integer[]{114, 444});
		ToothLocationMap.put(32, new Integer[]{136, 444});
		ToothLocationMap.put(33, new Integer[]{156, 427});
		ToothLocationMap.put(34, new Integer[]{170, 406});
		ToothLocationMap.put(35, new Integer[]{184, 375});
		ToothLocationMap.put(36, new Integer[]{188, 335});
		ToothLocationMap.put(37, new Integer[]{194, 289});
		ToothLocationMap.put(38, new Integer[]{193, 247});
		
		ToothLocationMap.put(41, new Integer[]{91, 444});
		ToothLocationMap.put(42, new Integer[]{70, 442});
		ToothLocationMap.put(43, new Integer[]{50, 427});
		ToothLocationMap.put(44, new Integer[]{38, 404});
		ToothLocationMap.put(45, new Integer[]{23, 373});
		ToothLocationMap.put(46, new Integer[]{16, 334});
		ToothLocationMap.put(47, new Integer[]{13, 288});
		ToothLocationMap.put(48, new Integer[]{16, 247});
	}
	
	/**
	 * Holds 30 entries in a fixed order. The first 15 run 18→11, 11→21 and 21→28, and the next 15
	 * run 48→41, 41→31 and 31→38. Each entry is built from two tooth numbers that are neighbours
	 * in that run, plus two more integers. Unlike the HashMaps here, this ArrayList keeps
	 * insertion order, so index 0 is the 18/17 entry.
	 */
	public static final ArrayList<BridgeIndicator> BridgeIndicatorLocationMap = new ArrayList<BridgeIndicator>();
	static {
		BridgeIndicatorLocationMap.add(new BridgeIndicator(18, 17, 21, 227));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(17, 16, 18, 181));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(16, 15, 20, 138));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(15, 14, 24, 107));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(14, 13, 39, 69));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(13, 12, 60, 40));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(12, 11, 89, 22));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(11, 21, 133, 13));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(21, 22, 176, 24));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(22, 23, 206, 39));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(23, 24, 229, 69));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(24, 25, 246, 104));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(25, 26, 253, 137));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(26, 27, 258, 180));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(27, 28, 256, 228));
		
		BridgeIndicatorLocationMap.add(new BridgeIndicator(48, 47, 21, 299));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(47, 46, 24, 349));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(46, 45, 31, 401));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(45, 44, 42, 431));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(44, 43, 59, 463));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(43, 42, 86, 493));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(42, 41, 113, 503));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(41, 31, 137, 507));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(31, 32, 164, 505));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(32, 33, 192, 492));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(33, 34, 217, 469));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(34, 35, 235, 436));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(35, 36, 247, 403));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(36, 37, 253, 353));
		BridgeIndicatorLocationMap.add(new BridgeIndicator(37, 38, 257, 301));
	}

	/**
	 * HashMap iteration order is unrelated to insertion order, so code that lays shades out must
	 * use each {group, slot} value. Lookup with a newly built Shade finds an entry only if Shade
	 * defines equals and hashCode.
	 */
	public static HashMap<Shade, Integer[]> defShades;
	static{
		defShades = new HashMap<Shade, Integer[]>();
		// Group 0 holds A1–A4 in slots 0–4, with A3.5 at slot 3. B and C use slots 0–3 of groups 1
		// and 2. D starts at slot 1 of group 3 (D2 → {3,1}), so {3,0} stays empty.
		defShades.put(new Shade("A1", new Color(226, 218, 190)), new Integer[]{0,0});
		defShades.put(new Shade("A2", new Color(223, 206, 170)), new Integer[]{0,1});
		defShades.put(new Shade("A3", new Color(221, 198, 155)), new Integer[]{0,2});
		defShades.put(new Shade("A3.5", new Color(216, 188, 140)), new Integer[]{0,3});
		defShades.put(new Shade("A4", new Color(204, 175, 125)), new Integer[]{0,4});
		
		defShades.put(new Shade("B1", new Color(221, 214, 191)), new Integer[]{1,0});
		defShades.put(new Shade("B2", new Color(221, 207, 171)), new Integer[]{1,1});
		defShades.put(new Shade("B3", new Color(214, 191, 145)), new Integer[]{1,2});	
		defShades.put(new Shade("B4", new Color(214, 188, 137)), new Integer[]{1,3});
		
		defShades.put(new Shade("C1", new Color(210, 198, 167)), new Integer[]{2,0});
		defShades.put(new Shade("C2", new Color(207, 190, 151)), new Integer[]{2,1});
		defShades.put(new Shade("C3", new Color(199, 180, 142)), new Integer[]{2,2});
		defShades.put(new Shade("C4", new Color(190, 167, 123)), new Integer[]{2,3});
		
		defShades.put(new Shade("D2", new Color(207, 195, 165)), new Integer[]{3,1});
		defShades.put(new Shade("D3", new Color(205, 188, 153)), new Integer[]{3,2});
		defShades.put(new Shade("D4", new Color(207, 189, 148)), new Integer[]{3,3});
		
		// The second set starts at slot 6 in every group, leaving slot 5 empty. Group 0 also skips
		// slots 9 and 12 between its 0M, 1M and 5M runs, while groups 1–3 fill slots 6–12 without
		// gaps.
		defShades.put(new Shade("0M1", new Color(247, 244, 231)), new Integer[]{0,6});
		defShades.put(new Shade("0M2", new Color(247, 244, 228)), new Integer[]{0,7});
		defShades.put(new Shade("0M3", new Color(249, 244, 229)), new Integer[]{0,8});
		defShades.put(new Shade("1M1", new Color(226, 214, 196)), new Integer[]{0,10});
		defShades.put(new Shade("1M2", new Color(222, 208, 182)), new Integer[]{0,11});
		defShades.put(new Shade("5M1", new Color(186, 152, 117)), new Integer[]{0,13});
		defShades.put(new Shade("5M2", new Color(189, 148, 99)), new Integer[]{0,14});
		defShades.put(new Shade("5M3", new Color(195, 152, 90)), new Integer[]{0,15});
		
		defShades.put(new Shade("2L1.5", new Color(216, 200, 169)), new Integer[]{1,6});
		defShades.put(new Shade("2L2.5", new Color(215, 198, 159)), new Integer[]{1,7});
		defShades.put(new Shade("2M1", new Color(215, 199, 175)), new Integer[]{1,8});
		defShades.put(new Shade("2M2", new Color(210, 190, 157)), new Integer[]{1,9});
		defShades.put(new Shade("2M3", new Color(211, 191, 156)), new Integer[]{1,10});
		defShades.put(new Shade("2R1.5", new Color(207, 184, 145)), new Integer[]{1,11});
		defShades.put(new Shade("2R2.5", new Color(216, 196, 161)), new Integer[]{1,12});
		
		defShades.put(new Shade("3L1.5", new Color(206, 187, 153)), new Integer[]{2,6});
		defShades.put(new Shade("3L2.5", new Color(204, 180, 138)), new Integer[]{2,7});
		defShades.put(new Shade("3M1", new Color(204, 182, 153)), new Integer[]{2,8});
		defShades.put(new Shade("3M2", new Color(201, 176, 136)), new Integer[]{2,9});
		defShades.put(new Shade("3M3", new Color(209, 182, 135)), new Integer[]{2,10});
		defShades.put(new Shade("3R1.5", new Color(209, 184, 149)), new Integer[]{2,11});
		defShades.put(new Shade("3R2.5", new Color(209, 181, 135)), new Integer[]{2,12});
		
		defShades.put(new Shade("4L1.5", new Color(196, 167, 125)), new Integer[]{3,6});
		defShades.put(new Shade("4L2.5", new Color(195, 163, 112)), new Integer[]{3,7});
		defShades.put(new Shade("4M1", new Color(196, 168, 135)), new Integer[]{3,8});
		defShades.put(new Shade("4M2", new Color(195, 161, 116)), new Integer[]{3,9});
		defShades.put(new Shade("4M3", new Color(200, 165, 111)), new Integer[]{3,10});
		defShades.put(new Shade("4R1.5", new Color(194, 162, 124)), new Integer[]{3,11});
		defShades.put(new Shade("4R2.5", new Color(199, 164, 118)), new Integer[]{3,12});
	
	}
	
	/**
	 * Maps each FDI number to a label from "1" to "32". The count runs 18→11 and 21→28 for "1" to
	 * "16", then 38→31 for "17" to "24", then 41→48 for "25" to "32". Labels are Strings, so they
	 * compare as text: "10" sorts before "2".
	 */
	public static final HashMap<Integer, String> TOOTH_FDI2ADA = new HashMap<Integer, String>();
	static {
		TOOTH_FDI2ADA.put(11, "8");
		TOOTH_FDI2ADA.put(12, "7");
		TOOTH_FDI2ADA.put(13, "6");
		TOOTH_FDI2ADA.put(14, "5");
		TOOTH_FDI2ADA.put(15, "4");
		TOOTH_FDI2ADA.put(16, "3");
		TOOTH_FDI2ADA.put(17, "2");
		TOOTH_FDI2ADA.put(18, "1");
		
		TOOTH_FDI2ADA.put(21, "9");
		TOOTH_FDI2ADA.put(22, "10");
		TOOTH_FDI2ADA.put(23, "11");
		TOOTH_FDI2ADA.put(24, "12");
		TOOTH_FDI2ADA.put(25, "13");
		TOOTH_FDI2ADA.put(26, "14");
		TOOTH_FDI2ADA.put(27, "15");
		TOOTH_FDI2ADA.put(28, "16");
		
		TOOTH_FDI2ADA.put(31, "24");
		TOOTH_FDI2ADA.put(32, "23");
		TOOTH_FDI2ADA.put(33, "22");
		TOOTH_FDI2ADA.put(34, "21");
		TOOTH_FDI2ADA.put(35, "20");
		TOOTH_FDI2ADA.put(36, "19");
		TOOTH_FDI2ADA.put(37, "18");
		TOOTH_FDI2ADA.put(38, "17");
		
		TOOTH_FDI2ADA.put(41, "25");
		TOOTH_FDI2ADA.put(42, "26");
		TOOTH_FDI2ADA.put(43, "27");
		TOOTH_FDI2ADA.put(44, "28");
		TOOTH_FDI2ADA.put(45, "29");
		TOOTH_FDI2ADA.put(46, "30");
		TOOTH_FDI2ADA.put(47, "31");
		TOOTH_FDI2ADA.put(48, "32");
	}

	
}
