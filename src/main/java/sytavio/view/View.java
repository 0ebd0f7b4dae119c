/*
 * Renders the dental chart one tooth at a time into fixed-size per-tooth picture boxes, and maps
 * mouse clicks back to tooth surfaces. paintItem is the entry point: for an invalidated tooth it
 * paints the crown and root backgrounds, then the crown and root symbols from sprite sheets, a
 * dimmed selection overlay and the icons. It then mirrors the bitmap for quadrants 2 and 3 before
 * adding text that must stay readable, and finally copies the box to the screen. Most symbols are
 * composed through static scratch masks (m_Mask, m_ColoredMask) that every helper clears and
 * overwrites, so helpers must run one after another and they inherit each other's mask BackColor.
 * testClick repaints colour-coded click masks for the clicked tooth and reads the pixel under the
 * pointer to name the surface.
 */
package sytavio.view;
import java.awt.Color;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;
import sytavio.ui.DentalRecord;
import java.awt.Rectangle;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.OverdentureAbutmentType;
import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.RootFillingType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.model.Perio;
import java.awt.image.DataBufferInt;
import sytavio.VBlayer.IPictureDisp;
import java.awt.Polygon;
import sytavio.auxs.GDB;
import sytavio.auxs.Funcs;
import sytavio.enums.ApexStateType;
import sytavio.enums.MaskType;
import sytavio.enums.SensitivityType;
import java.awt.Point;
import sytavio.enums.CrownPartState;
import sytavio.enums.RootPartState;

/**
 * Implements VBGraphicConstants so that the fill and style codes passed to Line (BF, B, NOPOBJECT,
 * NOPCOLOR) are available unqualified.
 */
public class View implements VBGraphicConstants
{	
	//-----------------------------------------------------------------------------
	//----- declarations and constants
	//-----------------------------------------------------------------------------
		
	private Mouth	m_Model;
	/**
	 * One PictureBox per tooth site, indexed by ToothSiteType.intValue(). It stays empty until
	 * createAllToothBoxes runs on the first mToothBox or getToothBox call, so code must reach the
	 * boxes only through those two methods.
	 */
	private PictureBox	m_ToothBox_[]		       = new PictureBox[ToothSiteType.size];

    // colors used by the representation routiens
    private static Color[] m_CariesColor;
    /**
     * The colour tables here are indexed by the enum's intValue(). A null entry, as for NONE,
     * means nothing is drawn: the caries loop skips null, and pcrOpaqueSymbol and
     * proWhiteMaskWithSymbol_Schematic return at once on a null colour.
     */
    private static Color[] m_DefectColor;
    private static Color[] m_OverhangColor;
    /**
     * Allocated at its declaration so the static block can fill it. Any FillingType the block does
     * not assign stays null and is therefore never drawn.
     */
    private static Color[] m_FillingColor 	       = new Color[FillingType.size];      

	/**
	 * Per-instance flag, set once createAllToothBoxes has laid out this view's boxes. The shared
	 * masks are static and are created only while they are still null.
	 */
	boolean  m_ToothBoxesInit         = false;
	
	/**
	 * Static, so it is shared by every View. perio_paint2 sets it on each call (false while a
	 * perio location is active) and perio_paintText2 reads it, so it holds the value from the
	 * latest perio_paint2 call.
	 */
	private static boolean	SHOW_ATTACHMENT	       = true;	// if we draw the attachmentborder or the gumliner
	
	/**
	 * Vertical distance between the recession strip and the attachment strip. perio_paint2 shifts
	 * the strip box by this amount and paintPerioTexts shifts attachment-loss numbers by the same
	 * amount: down for quadrants 1 and 2, up for 3 and 4.
	 */
	private static final int ATTACHMENT_BOX_OFFSET = 38;	// if we show the attachment, the boxs are shifted down

	/**
	 * These values equal what perio(), recession() and crown() return per jaw (U for quadrants 1
	 * and 2, L for 3 and 4). The D values equal the 39-pixel perio box height, the 25-pixel
	 * recession height and the +40 added to crown() when the root background is painted.
	 */
	private static final int m_PerioU              =  2;  // translation of the PerioLine on a picture scale
	private static final int m_PerioL              =128;
	private static final int m_PerioD              = 39;
	private static final int m_RecessionU          = 60;
	private static final int m_RecessionL          = 87;
	private static final int m_RecessionD          = 25;
	private static final int m_CrownU              =125;
	private static final int m_CrownL              =  0;
	private static final int m_CrownD              = 40;

	
	/**
	 * Small per-site pixel shifts read with ToothConstArray.get(site). m_XBase and m_XBaseI shift
	 * permanent and primary crowns sideways. m_YBase shifts permanent crowns vertically, added for
	 * the upper jaw and subtracted for the lower. m_XRoot and m_XRootI shift roots.
	 */
	private static final ToothConstArray m_XBase;
	private static final ToothConstArray m_XBaseI;
	private static final ToothConstArray m_YBase;
	private static final ToothConstArray m_XRootI;
	private static final ToothConstArray m_XRoot;

	/**
	 * Sprite sheets loaded from image files on first use by getCrownClip, getRootClip, getIconClip
	 * and getSchematicClip. They are then kept statically and shared by all views.
	 */
	public static PictureClip m_CrownClips           = null;
	public static PictureClip m_RootClips            = null;
	public static PictureClip m_PrimaryCrownClips    = null;
	public static PictureClip m_PrimaryRootClips     = null;
	private static PictureClip m_IconClips            = null;
	private static PictureClip m_SchematicClips 		 = null;
	/**
	 * Raster image that createSchematicSymbol lays over root-surface defect triangles with mode 6.
	 */
	private static PictureClip m_Raster;
	/**
	 * Scratch image filled with a single colour (Cls with BackColor, or Stripe for a striped fill)
	 * and painted into m_Mask with mode 5 to colour a symbol.
	 */
	private static PictureClip m_ColoredMask;
	/**
	 * Main 50x170 scratch image. Nearly every symbol helper clears it, paints a clip into it and
	 * copies it to the tooth box. Cls reuses whatever BackColor the previous helper left, so a
	 * helper that does not set BackColor inherits it.
	 */
	private static PictureClip m_Mask;  // used for color manipulation
	/**
	 * Crown click mask: paintClickMask paints colour-coded crown surfaces here and testClick reads
	 * pixels from it. proTransparentSymbol3 also uses it as scratch; testClick repaints it before
	 * reading, except when the clicked tooth is missing.
	 */
	private static PictureClip m_DestiantionMask ;
	/**
	 * Root click mask, painted by cMaskPaintRoot and read by testClick for the root band.
	 */
	private static PictureClip m_DestinationRootMask;
	/**
	 * Root-surface click mask holding the four coloured triangles from createSchematicSymbol.
	 * testClick reads it for the root-surface band.
	 */
	private static PictureClip m_DestinationRootSchematicMask;
	/**
	 * offsetFromEdge gives 45 for quadrants 1 and 2 and 0 otherwise. For upper (AT) and lower (AB)
	 * teeth these evaluate to: root 50/50, crown 125/3, erupting 65/34, impacted 50/62.
	 */
	private static final int m_RootTopAT        = 5 + offsetFromEdge(1);   // Attachment
	private static final int m_RootTopAB        = 50 - offsetFromEdge(3);
	private static final int m_CrownTopAT		= 80 + offsetFromEdge(1);  // Attachment
	private static final int m_CrownTopAB		= 3 - offsetFromEdge(3);
	private static final int m_EruptingTopAT	= 20 + offsetFromEdge(1);  // Attachment
	private static final int m_EruptingTopAB	= 34 - offsetFromEdge(3);
	private static final int m_ImpactedTopAT	= 5 + offsetFromEdge(1);  // Attachment
	private static final int m_ImpactedTopAB	= 62 - offsetFromEdge(3);

	/**
	 * Primary-tooth tops evaluate to root 55 upper and 65 lower, and crown 129 upper and 3 lower.
	 */
	private static final int m_PrimRootTopAT    = 10 + offsetFromEdge(1);   // Attachment
	private static final int m_PrimRootTopAB    = 65 - offsetFromEdge(3);
	private static final int m_PrimCrownTopAT   = 84 + offsetFromEdge(1);  // Attachment
	private static final int m_PrimCrownTopAB   = 3 - offsetFromEdge(3);
	
	static{
		{
			
			// Static initialiser: fills the colour tables, the position tables and the clip-row
			// tables. It assigns final fields declared further down, which Java allows because
			// they are only written, not read, before their declaration.
			m_FillingColor[FillingType.AMALGAM.intValue()]          = DRColors.amalgam;
			m_FillingColor[FillingType.TEMPORARY.intValue()]        = DRColors.temporaryfilling;
			m_FillingColor[FillingType.CERAMIC_INLAY.intValue()]	= DRColors.LightGreen;
			m_FillingColor[FillingType.CERAMIC_ONLAY.intValue()]	= DRColors.LightGreen;
			m_FillingColor[FillingType.COMPOSITE.intValue()]        = DRColors.yellow;
			m_FillingColor[FillingType.GLASIONOMER.intValue()]      = DRColors.glassionomer;
			m_FillingColor[FillingType.INLAY.intValue()]            = DRColors.inlay;
			m_FillingColor[FillingType.ONLAY.intValue()]            = DRColors.inlay;
			m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]             = DRColors.yellow;
			m_FillingColor[FillingType.RESIN_COMPOSITE_ONLAY.intValue()]             = DRColors.yellow;
			m_FillingColor[FillingType.PREVENTIVE_RESIN.intValue()]        			 = DRColors.yellow;
		}

		// CARIES_SICCA gets null like NONE, so it is drawn neither by the crown caries loop nor as
		// recurring caries.
		m_CariesColor = new Color[CariesType.size];
		m_CariesColor[CariesType.NONE.intValue()]               = null;
		m_CariesColor[CariesType.CARIES.intValue()]             = DRColors.caries;
		m_CariesColor[CariesType.CARIES_INCIPIENT_1.intValue()] = DRColors.incipientcaries1;
		m_CariesColor[CariesType.CARIES_INCIPIENT_2.intValue()] = DRColors.incipientcaries2;
		m_CariesColor[CariesType.CARIES_SICCA.intValue()]       = null;
		m_CariesColor[CariesType.CARIES_ARRESTED.intValue()]    = DRColors.caries_pink;
		m_CariesColor[CariesType.CARIES_ENAMEL.intValue()]		= DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_DENTIN.intValue()]		= DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_RESTORABLE.intValue()]  = DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_PULPAL.intValue()]		= DRColors.caries_red;
		
		m_DefectColor = new Color[DefectType.size];
		m_DefectColor[DefectType.NONSPECIFIC.intValue()]    = DRColors.defect;
		m_DefectColor[DefectType.NONE.intValue()]           = null;
		m_DefectColor[DefectType.MARGINAL.intValue()]	    = Color.gray;
		m_DefectColor[DefectType.PROFYLACTIC.intValue()]	= Color.black;
		m_DefectColor[DefectType.RESTORABLE.intValue()]	    = Color.red;
		// NONSPECIFIC, NONE, MARGINAL, PROFYLACTIC, RESTORABLE;
		
		m_OverhangColor = new Color[OverhangType.size];
		m_OverhangColor[OverhangType.NONSPECIFIC.intValue()]    = DRColors.overhang;
		m_OverhangColor[OverhangType.NONE.intValue()]	        = null;
		m_OverhangColor[OverhangType.MARGINAL.intValue()]	    = Color.black;
		m_OverhangColor[OverhangType.RESTORABLE.intValue()]	    = Color.red;          
		// NONSPECIFIC, NONE, MARGINAL, RESTORABLE;
		int[][]xBase = {{2,3,1,2,1,2, 5,4},{2,3,1,2,1,2, 5,4},
				        {0,1,-2,1,-1,2, 3,3},{0,1,-2,1,-1,2, 3,3}};
		// Four rows of eight entries. The first two rows are identical and so are the last two, so
		// per the quadrant-indexed layout both upper quadrants share offsets, and so do both lower
		// ones.
		m_XBase = new ToothConstArray( xBase );

		int[][]xBaseI = {{0,-1,1,-1,-3,2, 5,4},{0,-1,1,-1,-3,2, 5,4},
				         {-4,-3,-6,-4,-4,4, 3,3},{-4,-3,-6,-4,-4,4, 3,3}};
		m_XBaseI = new ToothConstArray( xBaseI );
		
		int[][]xRootI =  {{0,-3,-2,-4,-4,-3, 0,0},{0,-3,-2,-4,-4,-3, 0,0},
						  {-5,-3,-3,-6,-3,0, 0,0},{-5,-3,-3,-6,-3,0, 0,0}};
		m_XRootI = new ToothConstArray( xRootI );
		
		int[][]xRoot =  {{11,10,9,7,8,1, 1,2},{11,10,9,7,8,1, 1,2},
						 {7,8,8,7,6,2, 0,2},{7,8,8,7,6,2, 0,2}};
		
		m_XRoot = new ToothConstArray( xRoot );
		
		// Upper rows are positive and lower rows mostly negative. getYoffsetCrown adds the value
		// for the upper jaw and subtracts it for the lower, so 4 gives an upper crown top of 129
		// and -4 a lower one of 7. The two upper rows differ in their third and fourth entries.
		int[][]yBase = {{ 4, 6, 5, 2, 2,1, 0,2},{ 4, 6, 6, 3, 2,1, 0,2},
						{ -4, -4, -3, -2, -1,0, 2,1},{ -4, -4, -3, -2, -1,0, 2,1}};
		m_YBase = new ToothConstArray( yBase );
		
		// toothsitetype[quadrant][toothindex]
		ToothSiteType[][]mapLeftToRight = {
		    {ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13, ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17, ToothSiteType.TOOTH_18},
		    {ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13, ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17, ToothSiteType.TOOTH_18},
		    {ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43, ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47, ToothSiteType.TOOTH_48},
		    {ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43, ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47, ToothSiteType.TOOTH_48}};
		// Maps each site to the site whose click masks are painted for it. Per the table, both
		// upper quadrants map onto the 1x sites and both lower ones onto the 4x sites, so
		// testClick always builds masks in the unmirrored orientation.
		m_MapLeftToRight = new ToothMapArray(mapLeftToRight);
		
		// Row of each permanent tooth in the crown sprite sheet. Upper teeth use rows 7 down to 0
		// and lower teeth rows 8 to 15; quadrants 2 and 3 share the rows of 1 and 4.
		int[][]tooth2ClipRow              = {{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},{8,9,10,11,12,13,14,15},{8,9,10,11,12,13,14,15}};
		// Primary teeth use five entries per quadrant, and the three trailing zeros send the
		// remaining indices to row 0. Upper rows run 4 to 0, lower rows 5 to 9.
		int[][]tooth2ClipRowInciduous     = {{4,3,2,1,0,0,0,0},{4,3,2,1,0,0,0,0},{5,6,7,8, 9,0,0,0},{5,6,7,8, 9,0,0,0}};
		// Root sheet rows. The upper jaw matches the crown rows, but the lower jaw runs 15 down to
		// 8, the reverse of the crown order.
		int[][]tooth2ClipRowRoot          = {{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},{15,14,13,12,11,10,9,8},{15,14,13,12,11,10,9,8}};
		m_ToothToClipRow                  = new ToothConstArray(tooth2ClipRow);
		m_ToothToClipRowIncedious         = new ToothConstArray(tooth2ClipRowInciduous);
		m_ToothToClipRowRoot              = new ToothConstArray(tooth2ClipRowRoot);
	}
	
	private static final ToothMapArray m_MapLeftToRight;
	private static final ToothConstArray m_ToothToClipRow;
	private static final ToothConstArray m_ToothToClipRowIncedious;
	private static final ToothConstArray m_ToothToClipRowRoot;
	/**
	 * Every perio_insideY call writes these as a side effect, so they hold the band of the last
	 * tested quadrant.
	 */
	public static int m_PerioMinY;               // low limit of perioscale
	public static int m_PerioMaxY;               // high limit of perioscale
	
	/**
	 * Copied from DentalRecord.m_ShowLargePerio when the view is built. It selects the larger
	 * perio layout and the Roman-numeral furcation labels; a later change to the static does not
	 * reach an existing view.
	 */
	private boolean ubc = false;
	
	// ----- drawparameters -----

	private static Color BGcolorMarked;
	/**
	 * Colours computed lazily and cached statically by the getBG* methods. The tooth argument
	 * those methods take does not change the result.
	 */
	private static Color BGcolorIlluminated;
	private static Color BGcolorMarkedIlluminated;
	
	//-----------------------------------------------------------------------------
	//----- methods
	//-----------------------------------------------------------------------------

	//***************************************************************************
	// private helper-functions
	
	//---------------------------------------------------------------------------
	// lays out the boxes of one quadrant side by side, going left (direction<0) or right (direction>0) from 'left'
	private void createToothBoxes(ToothSiteType start, ToothSiteType end, int[] widths, int left, int top,int direction)
	{
		// Walks the sites from start up to, but not including, end, taking one width per site in
		// order. widths must hold at least as many entries as the sites walked.
		ToothSiteType i = start;
		int cur_width;
		int j = 0;
		// Starting one pixel past 'left' in the chosen direction leaves a 2-pixel column between
		// leftward and rightward quadrants. With left 299, leftward boxes end at x 297 and
		// rightward ones begin at 300.
		int final_left= left+direction;
		while( i != end)
		{
			cur_width = widths[j++];
			// Going left, x is decreased before the box is placed; going right, it is advanced
			// after. Either way the first site sits next to the midline.
			if( direction < 0 ){
		         final_left -= cur_width;
		    }
			
			// Every box is 170 pixels high, and all vertical offsets in this class are relative to
			// the top of the box.
			this.m_ToothBox_[i.intValue()] = new PictureBox( final_left ,top, cur_width,170);
			if( direction > 0) final_left += cur_width;
			i = (ToothSiteType)i.next();
		}
		
	}
	//---------------------------------------------------------------------------
	//***************************************************************************
	// constructors
	
	//---------------------------------------------------------------------------
	public View( Mouth model)
	{
		// Keeps the model reference; all tooth state is read from it at each paint.
		this.m_Model = model;
		this.ubc = DentalRecord.m_ShowLargePerio;
	}
	
	//***************************************************************************
	// publics (init)
	
	//---------------------------------------------------------------------------
   // create the toothboxes of all four quadrants and the shared masks
	
	private void createAllToothBoxes()
	{
        // Box widths per site, the site next to the midline first. The upper set sums to 299 and
        // the lower set to 283.
        int[] widthsQ1Q2 = { 38,35,35,32, 33,43,43,40, };
        int[] widthsQ3Q4 = { 28,28,28,32, 32,45,46,44, };
        
       int [][]w         = {widthsQ1Q2,widthsQ1Q2,widthsQ3Q4,widthsQ3Q4};
       
	   // x dimension of the widest quad
       int       wmax   = 0, sums[]={0,0}; // widest hemisphere
       

       // Sums both width sets to find the wider jaw.
       for(int j =0; j<widthsQ1Q2.length; j++){
    	   sums[0] += widthsQ1Q2[j];
    	   sums[1] += widthsQ3Q4[j];
       }
       // wmax (299 here) is the x of the midline, and all four quadrants start from it. Lower
       // boxes therefore line up with upper boxes at the middle and end 16 pixels short at each
       // side.
       wmax = Math.max(sums[0], sums[1]);
       
       // Quadrants 1 and 4 grow to the left of the midline, 2 and 3 to the right. The first Q1 box
       // is 38 wide at x 260, and the first Q2 box starts at x 300.
       createToothBoxes(ToothSiteType.FIRST_Q1,ToothSiteType.END_Q1, widthsQ1Q2,wmax,0            , -1 );
       createToothBoxes(ToothSiteType.FIRST_Q2,ToothSiteType.END_Q2, widthsQ1Q2,wmax,0            ,  1 );
       // Lower boxes start at y 172, two pixels below the 170-pixel upper row.
       createToothBoxes(ToothSiteType.FIRST_Q3,ToothSiteType.END_Q3, widthsQ3Q4,wmax,172 , 1 );
       createToothBoxes(ToothSiteType.FIRST_Q4,ToothSiteType.END_Q4, widthsQ3Q4,wmax,172, -1 );
               
    
    	// The scratch images are static, so a second View reuses them. Each is 50x170: wide enough
    	// for the widest box (46) and as tall as a box.
    	if(m_Raster == null){
    		m_Raster         = new PictureClip("raster.gif",1,1);
    	}
    	if(m_ColoredMask == null){
    		m_ColoredMask        = new PictureClip    (50,170);                   // mask is the 50x170 box where numbers/caries... are drawn to
    	}
    	if(m_Mask == null){
    		m_Mask    = new PictureClip( 50,170 );
    	}
    	if(m_DestiantionMask == null){
    		m_DestiantionMask          = new PictureClip     (50,170);         // the mask in the final positin (crown->MainScale,root->Attachment)
    	}
    	if(m_DestinationRootMask == null){
    		m_DestinationRootMask      = new PictureClip     (50,170);
    	}
    	if(m_DestinationRootSchematicMask == null){
    		m_DestinationRootSchematicMask = new PictureClip     (50,170);
    	}
    	
    	m_ToothBoxesInit = true;
	}
	/**
	 * Fill or outline colour for a pontic crown. With mark true, resin-bonded and metal-ceramic
	 * crowns return dark green (the outline); other kinds return the same colour either way. A
	 * crown kind not listed falls through to Debug.AssertFalseNull(), whose result is returned
	 * cast to Color.
	 */
	private Color paintCrown_getcolor( Tooth tooth,boolean mark) {
		if(tooth.isCrown(CrownKindType.RESIN_BONDED))                      return  mark ?  DRColors.darkGreen:DRColors.yellow;
		else if(tooth.isCrown(CrownKindType.METAL_CERAMIC))                 return  mark ?  DRColors.darkGreen:DRColors.LightGreen;
		else if(tooth.isCrown(CrownKindType.FULL_CAST))					    return  DRColors.darkGreen;
		else if( tooth.isCrown(CrownKindType.CERAMIC))     					return  DRColors.LightGreen;
		else if( tooth.isCrown(CrownKindType.TEMPORARY))   					return  DRColors.Gray;
		else if( tooth.isCrown(CrownKindType.PREFABRICATED_METAL))     return  DRColors.Gray;
		else{
			return (Color) Debug.AssertFalseNull();
		}
	}
	//---------------------------------------------------------------------------
	// returns one toothbox, creating all toothboxes on first use
	private PictureBox mToothBox( ToothSiteType tooth)
	{
		// Private twin of getToothBox. Both lay out every box on the first call before indexing
		// the array.
		if( !m_ToothBoxesInit )
			createAllToothBoxes();
		
		return this.m_ToothBox_[tooth.intValue()];
	}
	
	//---------------------------------------------------------------------------
	// returns one toothbox, creating all toothboxes on first use
	
	public PictureBox getToothBox( ToothSiteType tooth)
	{
		// Public entry for callers outside the class, with the same lazy layout as mToothBox.
		if( !m_ToothBoxesInit )
			createAllToothBoxes();
		
		return this.m_ToothBox_[tooth.intValue()];
	}
	/**
	 * Paints a tooth's crown symbols as a fixed stack: base crown, crown-kind overlays, filling
	 * surfaces, filling spots, caries, fissure sealing, defects, recurring caries and overhangs.
	 * Each layer draws over the earlier ones, so moving a block changes which finding shows when
	 * two share a surface.
	 */
	private void ForcePaint_Tooth(Tooth tooth)
	{   
    // Only a normal crown gets the base drawing; the overlays and findings below are still drawn
    // for other crowns.
    if (tooth.isNormalCrown())
    {
      cPaintCrown2(tooth);
    }
		Color col = Color.black;
    // Pontics get no crown-kind overlay here. paintCrown draws pontics itself and does not call
    // this method for them.
    if(!tooth.isPontic())
    {
		  // Adhesive abutments get one PERM_ABUTMENT overlay coloured by crown kind. These are
		  // separate if statements, so a tooth that matches several kinds is overlaid once per
		  // match, with the last one on top.
		  if(tooth.isAbutmentAdhesive())
		  {
			  if (tooth.isCrown(CrownKindType.TEMPORARY))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.Gray, tooth);            
			  if (tooth.isCrown(CrownKindType.FULL_CAST))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.darkGreen, tooth);
			  if (tooth.isCrown(CrownKindType.RESIN_BONDED))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.darkGreen, tooth);
			  if (tooth.isCrown(CrownKindType.METAL_CERAMIC))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.darkGreen, tooth);
			  if (tooth.isCrown(CrownKindType.CERAMIC))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.LightGreen, tooth);
			  if (tooth.isCrown(CrownKindType.QUARTER))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, DRColors.darkGreen, tooth);          
		  }
		  else
		  {
			  // Quarter crown: dark green top half and white bottom half.
			  if (tooth.isCrown(CrownKindType.QUARTER))
			  {
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TOP_HALF, DRColors.darkGreen, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_BOTTOM_HALF, Color.white, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.RESIN_BONDED))
			  {
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TOP_HALF, DRColors.yellow, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_BOTTOM_HALF, DRColors.darkGreen, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.METAL_CERAMIC))
			  {
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TOP_HALF, DRColors.LightGreen, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_BOTTOM_HALF, DRColors.darkGreen, tooth);
			  }
			  // Veneers draw the design outline, then a white crown mask, then the coloured top
			  // half, so the top half ends up on top of the white fill.
			  if (tooth.isCrown(CrownKindType.VENEER))
			  {
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_DESIGN, Color.black, tooth);
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.white, tooth);
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TOP_HALF, DRColors.LightGreen, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.RESIN_VENEER))
			  {
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_DESIGN, Color.black, tooth);
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.white, tooth);
          pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TOP_HALF, DRColors.yellow, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.TEMPORARY))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, DRColors.Gray, tooth);
			  if (tooth.isCrown(CrownKindType.PREFABRICATED_METAL))
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, DRColors.Gray, tooth);
			  // Dentures get a black telescope symbol and a yellow crown, plus the bold telescope
			  // in dark green when the overdenture abutment is telescopic.
			  if (tooth.isDenture())
			  {
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TELESCOPE, Color.black, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, DRColors.yellow, tooth);
				  if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.TELESCOPIC)
					  pcrWhiteMaskWithSymbol(ClipCrownType.permTelescopeBold, DRColors.darkGreen, tooth);
			  }
			  // Full cast, ceramic and resin composite crowns fill the whole crown mask in their
			  // colour. Telescopic crowns draw a white mask and a bold dark green telescope.
			  if (tooth.isCrown(CrownKindType.FULL_CAST))
			  {
				  col = DRColors.darkGreen;
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, DRColors.darkGreen, tooth);
			  }
			  if  (tooth.isCrown(CrownKindType.CERAMIC))
			  {
				  col = DRColors.LightGreen;
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, col, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.RESIN_COMPOSITE))
			  {
				  col = DRColors.yellow;
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, col, tooth);
			  }
			  if (tooth.isCrown(CrownKindType.TELESCOPIC))
			  {
				  col = DRColors.darkGreen;
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.white, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.permTelescopeBold, col, tooth);
			  }
		  }
    } 
		// Fillings: for each FillingType, every crown surface holding that filling (third argument
		// false) is drawn in the table colour. pcrTransparentSymbol with false goes through
		// pcrOpaqueSymbol, which skips a null colour, so filling types missing from m_FillingColor
		// draw nothing.
		for (FillingType fl = FillingType.FIRST_NONE; fl != FillingType.END; fl = (FillingType) fl.next())
		{
			col = m_FillingColor[fl.intValue()];
      if (tooth.hasFilling(fl, AreaType.CROWN_OCCLUSAL, false))
				pcrTransparentSymbol(ClipCrownType.PERM_OCCLUSAL, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_BUCCAL, false))
				pcrTransparentSymbol(ClipCrownType.PERM_BUCCAL, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_MESIAL, false))
				pcrTransparentSymbol(ClipCrownType.PERM_MESIAL, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_LINGUAL, false))
				pcrTransparentSymbol(ClipCrownType.PERM_LINGUAL, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_DISTAL, false))
				pcrTransparentSymbol(ClipCrownType.PERM_DISTAL, col, false, tooth);
		}
		// filling extensions (spots)
		for (FillingType fl = FillingType.FIRST_NONE; fl != FillingType.END; fl = (FillingType) fl.next())
		{
			col = m_FillingColor[fl.intValue()];
			// The same surfaces with the third argument true are drawn as the smaller spot
			// symbols, after all full-surface fillings.
			if (tooth.hasFilling(fl, AreaType.CROWN_OCCLUSAL, true))
				pcrTransparentSymbol(ClipCrownType.PERM_SPOT_O, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_BUCCAL, true))
				pcrTransparentSymbol(ClipCrownType.PERM_SPOT_B, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_MESIAL, true))
				pcrTransparentSymbol(ClipCrownType.PERM_SPOT_M, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_LINGUAL, true))
				pcrTransparentSymbol(ClipCrownType.PERM_SPOT_L, col, false, tooth);
			if (tooth.hasFilling(fl, AreaType.CROWN_DISTAL, true))
				pcrTransparentSymbol(ClipCrownType.PERM_SPOT_D, col, false, tooth);
		}
		// paint caries
		for (CariesType ct = CariesType.FIRST; ct != CariesType.END; ct = (CariesType) ct.next())
		{
			// Null colours (NONE, CARIES_SICCA) are skipped. For the rest, each surface whose
			// caries type equals ct is drawn, so a surface gets at most one caries colour.
			col = m_CariesColor[ct.intValue()];
			if (col != null)
			{
				if (tooth.getCaries(AreaType.CROWN_OCCLUSAL) == ct)
					pcrTransparentSymbol(ClipCrownType.PERM_OCCLUSAL, col, false, tooth);
				if (tooth.getCaries(AreaType.CROWN_BUCCAL) == ct)
					pcrTransparentSymbol(ClipCrownType.PERM_BUCCAL, col, false, tooth);
				if (tooth.getCaries(AreaType.CROWN_DISTAL) == ct)
					pcrTransparentSymbol(ClipCrownType.PERM_DISTAL, col, false, tooth);
				if (tooth.getCaries(AreaType.CROWN_LINGUAL) == ct)
					pcrTransparentSymbol(ClipCrownType.PERM_LINGUAL, col, false, tooth);
				if (tooth.getCaries(AreaType.CROWN_MESIAL) == ct)
					pcrTransparentSymbol(ClipCrownType.PERM_MESIAL, col, false, tooth);
			}
		}
    
    // Fissure sealing picks the primary or the permanent clip; both are drawn in DRColors.fissure.
    if (tooth.hasFissureSealing())
			if (tooth.isPrimary())
				pcrTransparentSymbol(ClipCrownType.PRIM_FISSURE, DRColors.fissure, false, tooth);
			else
				pcrTransparentSymbol(ClipCrownType.PERM_FISSURE, DRColors.fissure, false, tooth);
     
		// Unlike the caries loop this does not test for null, but the NONE entry is null and
		// pcrOpaqueSymbol returns on it, so surfaces without a defect are left untouched.
		for (DefectType dt = DefectType.FIRST; dt != DefectType.END; dt = (DefectType) dt.next())
		{
			col = m_DefectColor[dt.intValue()];
			if (tooth.getDefectType(AreaType.CROWN_OCCLUSAL) == dt)
				pcrTransparentSymbol(ClipCrownType.PERM_DEFECT_O, col, false, tooth);
			if (tooth.getDefectType(AreaType.CROWN_BUCCAL) == dt)
				pcrTransparentSymbol(ClipCrownType.PERM_DEFECT_B, col, false, tooth);
			if (tooth.getDefectType(AreaType.CROWN_MESIAL) == dt)
				pcrTransparentSymbol(ClipCrownType.PERM_DEFECT_M, col, false, tooth);
			if (tooth.getDefectType(AreaType.CROWN_LINGUAL) == dt)
				pcrTransparentSymbol(ClipCrownType.PERM_DEFECT_L, col, false, tooth);
			if (tooth.getDefectType(AreaType.CROWN_DISTAL) == dt)
				pcrTransparentSymbol(ClipCrownType.PERM_DEFECT_D, col, false, tooth);
		}
		// recurring caries
		col = m_CariesColor[tooth.getRecurring(AreaType.CROWN_OCCLUSAL).intValue()];
		// Recurring caries on each surface is drawn with the caries colour of its type. NONE or
		// CARIES_SICCA maps to null and draws nothing.
		pcrOpaqueSymbol(ClipCrownType.PERM_REC_O, col, tooth);
		col = m_CariesColor[tooth.getRecurring(AreaType.CROWN_BUCCAL).intValue()];
		pcrOpaqueSymbol(ClipCrownType.PERM_REC_B, col, tooth);
		col = m_CariesColor[tooth.getRecurring(AreaType.CROWN_MESIAL).intValue()];
		pcrOpaqueSymbol(ClipCrownType.PERM_REC_M, col, tooth);
		col = m_CariesColor[tooth.getRecurring(AreaType.CROWN_LINGUAL).intValue()];
		pcrOpaqueSymbol(ClipCrownType.PERM_REC_L, col, tooth);
		col = m_CariesColor[tooth.getRecurring(AreaType.CROWN_DISTAL).intValue()];
		pcrOpaqueSymbol(ClipCrownType.PERM_REC_D, col, tooth);
		// Malen des Overhang
		for (OverhangType ov = OverhangType.FIRST; ov != OverhangType.END; ov = (OverhangType) ov.next())
		{
			// Overhangs have no occlusal clip, so only the four side surfaces are checked. NONE
			// maps to null and pcrOpaqueSymbol skips it.
			col = m_OverhangColor[ov.intValue()];
			if (tooth.getOverhang(AreaType.CROWN_BUCCAL) == ov)
				pcrOpaqueSymbol(ClipCrownType.PERM_OV_B, col, tooth);
			if (tooth.getOverhang(AreaType.CROWN_MESIAL) == ov)
				pcrOpaqueSymbol(ClipCrownType.PERM_OV_M, col, tooth);
			if (tooth.getOverhang(AreaType.CROWN_LINGUAL) == ov)
				pcrOpaqueSymbol(ClipCrownType.PERM_OV_L, col, tooth);
			if (tooth.getOverhang(AreaType.CROWN_DISTAL) == ov)
				pcrOpaqueSymbol(ClipCrownType.PERM_OV_D, col, tooth);
		}
	} // end ForcePaint_Tooth

  /**
	 * Paint a single tooth
	 * 
	 * @param tooth the tooth to be painted
	 */
	private void paintCrown(Tooth tooth)
	{
		// Chooses one of three crown renderings: the soft-tissue square when the model shows soft
		// tissue for this tooth, a schematic bar for pontics, or the full symbol stack of
		// ForcePaint_Tooth.
		Color backgroundcolor;

    // Background colour priority when the crown background is selected: marked+illuminated,
    // marked, illuminated, then marquee. Otherwise the plain premolar or standard background is
    // used. ForcePaint_Background_Crown and PaintSelection use the same order.
    if(m_Model.showSoftTissue(tooth.toothnumber()))
    {
      if(tooth.isBackgroundSelected(AreaType.CROWN))
      {
        if(tooth.isBackgroundMarked())
			  {
					if(tooth.isBackgroundIlluminated(AreaType.CROWN))
						backgroundcolor=getBGcolorMarkedIlluminated(tooth.toothnumber());
					else
						backgroundcolor=getBGcolorMarked(tooth.toothnumber());
				}
 		else
				{
					if(tooth.isBackgroundIlluminated(AreaType.CROWN))
						backgroundcolor=getBGcolorIlluminated(tooth.toothnumber());
					else
 		          backgroundcolor=getBGcolorMarquee(tooth.toothnumber());
				}
			}
    	else
        backgroundcolor=getBackgroundColor(tooth.toothnumber());
      // fill the whole box with the background
	      PictureBox  box = mToothBox(tooth.toothnumber());
	      // Only the width and height of this rectangle are used; the drawing coordinates are
	      // box-local from 0,0.
	      Rectangle clientRect = new Rectangle(box.getRX(), box.getRY(), box.getWidth(), box.getHeight());
      box.DrawWidth =1;
      // Fills the whole box, covering the crown background painted just before. paintItem paints
      // the root background and the root after paintCrown, so those are not lost.
      getToothBox(tooth.toothnumber()).Line(0,0,clientRect.width,clientRect.height, backgroundcolor,BF);

      // white 22x22 square, centered horizontally, below the crown offset
      int crownTop=crown(tooth.quadrantNumber());
      // Centres a 22-pixel square. For a 38-wide upper box, xofs is 8 and yofs is 125+11 = 136, so
      // the square spans 8..30 by 136..158.
      int xofs=(clientRect.width - 22)	 /2;
      int yofs=crownTop + 11;
      
      Color crossColor = Color.white;
      getToothBox(tooth.toothnumber()).Line(xofs, yofs, xofs + 22, yofs + 22, crossColor, BF );
	    
      // 1px black border around the square
      crossColor = Color.black;
      getToothBox(tooth.toothnumber()).Line(xofs-1, yofs-1, xofs + 22 + 1, yofs + 22 + 1, crossColor, B );

      // small 8x8 square in the middle
      int innerX=(clientRect.width - 8) /2;
      // Inner 8-pixel square. For the same box it spans 15..23 by 143..151, centred on the outer
      // square's centre (19,147).
      int innerY=crownTop + 18;
      getToothBox(tooth.toothnumber()).Line(innerX, innerY, innerX + 8, innerY + 8, backgroundcolor, BF);

      // cross over the white square
		  getToothBox(tooth.toothnumber()).Line(xofs,yofs,xofs+22, yofs+22, backgroundcolor, NOPOBJECT);
		  // The two diagonals in background colour, together with the squares, divide the outer
		  // square into the four trapezoids that getSoftTissuePolygon describes and testClick
		  // hit-tests.
		  getToothBox(tooth.toothnumber()).Line(xofs+22,yofs,xofs,yofs+22, backgroundcolor, NOPOBJECT);
		  
      crossColor = Color.black;
	    getToothBox(tooth.toothnumber()).Line(innerX, innerY, innerX + 8, innerY + 8, crossColor, B);
    } 
    else if (tooth.isPontic())
    {
      // Draws the connectors first, then the schematic fill, then the outline in the mark colour
      // from paintCrown_getcolor.
      paintPonticConnectors(tooth);
      Color inside = paintCrown_getcolor(tooth, false);
      Color outlineColor = paintCrown_getcolor(tooth, true);
      pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_SOLID, inside, tooth);
      pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_OUTLINE, outlineColor, tooth);
    }
    else
    {
      // Adhesive and regular abutments take the same path: connector boxes toward neighbouring
      // bridge teeth, then the full symbol stack.
      if (tooth.isAbutmentAdhesive())
      {
        paintAbutmentConnectors(tooth);
        ForcePaint_Tooth(tooth);
      }
      else if (tooth.isAbutment())
      {
        paintAbutmentConnectors(tooth);
        ForcePaint_Tooth(tooth);
      }
      else if (tooth.isCrownMissing() && !tooth.isDenture())
      {
        // missing crown without denture: nothing to paint
      }
      else
        ForcePaint_Tooth(tooth);
    }
	}






  /**
   * Paints the root. Implants, root tips, erupting and impacted roots get only their base clip,
   * and a missing root gets nothing. A normal root gets the base clip plus post, canal fillings,
   * pulp findings, apical lesions, denture abutment and, if enabled, the root-surface schematic,
   * each layer over the previous.
   */
  private void paintRoot(Tooth tooth)
  {

    ClipRootType rootClipType;

    Color c;

    if (tooth.isImplant())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
    }
    else if (tooth.isRootTip())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
      // A root tip that serves as an overdenture abutment with an amalgam or resin composite cap
      // also gets the coloured abutment box. Resin composite uses the RESIN_COMPOSITE_INLAY
      // colour.
      if (tooth.isDenture() && (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM || tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE))
      {
        if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM)
        {
          cPaintRootDentureAbutment(tooth, m_FillingColor[FillingType.AMALGAM.intValue()]);
        }
        if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)
        {
          cPaintRootDentureAbutment(tooth, m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]);
        }
      }
    }
    else if (tooth.isErupting())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
    }
    else if (tooth.isImpacted())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
    }
    else if (tooth.isRootMissing())
    {
    }
    else
    {
      // cPaintRoot2 returns the mask clip it drew, or null when no resection case matched. The
      // post is drawn only with a non-null clip, because proTransparentSymbol3 uses that clip to
      // cut the post to the root outline.
      rootClipType = cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
      c = DRColors.postAndCore;
      if (tooth.hasPostAndCore() && rootClipType != null)
      {
        proTransparentSymbol3(ClipRootType.PERM_POST, rootClipType, c, false, tooth);
      }
      c = DRColors.rootcanalfilling;
      // Full and half root canal fillings are drawn per root with the transparent helper.
      // Over-apex and temporary fillings below use the opaque helper; temporary fillings reuse the
      // full-length clips in the temporary-filling colour.
      if (tooth.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_BUCCAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_LINGUAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_MESIAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_DISTAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_BUCCAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_BUCCAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_LINGUAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_LINGUAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_MESIAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_MESIAL, c, false, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_DISTAL))
      {
        proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_DISTAL, c, false, tooth);
      }
      c = DRColors.rootcanalfilling;
      if (tooth.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_BUCCAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_BUCCAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_LINGUAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_LINGUAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_MESIAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_MESIAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_DISTAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_DISTAL, c, tooth);
      }
      c = DRColors.temporaryfilling;
      if (tooth.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_BUCCAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_LINGUAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_MESIAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, c, tooth);
      }
      if (tooth.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_DISTAL))
      {
        proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, c, tooth);
      }
      c = DRColors.RedPink;
      // Pulpitis fills each non-resected root solid in RedPink. Pulp necrosis below uses
      // proTransparentSymbol2, which fills with a striped colour instead.
      if (tooth.hasPulpitis())
      {
        if (!tooth.isRootResected(AreaType.ROOT_BUCCAL))
        {
          proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_DISTAL))
        {
          proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_LINGUAL))
        {
          proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_MESIAL))
        {
          proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, c, false, tooth);
        }
      }
      if (tooth.hasPulpNecrosis())
      {
        if (!tooth.isRootResected(AreaType.ROOT_BUCCAL))
        {
          proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_BUCCAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_DISTAL))
        {
          proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_DISTAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_LINGUAL))
        {
          proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_LINGUAL, c, false, tooth);
        }
        if (!tooth.isRootResected(AreaType.ROOT_MESIAL))
        {
          proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_MESIAL, c, false, tooth);
        }
      }
      c = DRColors.RedPink;
      // Chronic apical lesions use the PERM_CROWN_* clips and acute ones the PERM_ACUTE_* clips,
      // both in RedPink and only on roots that are not resected.
      if (tooth.hasChronicApic(AreaType.ROOT_BUCCAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_BUCCAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_CROWN_BUCCAL, c, tooth);
        }
      }
      if (tooth.hasChronicApic(AreaType.ROOT_LINGUAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_LINGUAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_CROWN_LINGUAL, c, tooth);
        }
      }
      if (tooth.hasChronicApic(AreaType.ROOT_DISTAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_DISTAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_CROWN_DISTAL, c, tooth);
        }
      }
      if (tooth.hasChronicApic(AreaType.ROOT_MESIAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_MESIAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_CROWN_MESIAL, c, tooth);
        }
      }
      if (tooth.hasAcuteApic(AreaType.ROOT_BUCCAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_BUCCAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_ACUTE_BUCCAL, c, tooth);
        }
      }
      if (tooth.hasAcuteApic(AreaType.ROOT_LINGUAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_LINGUAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_ACUTE_LINGUAL, c, tooth);
        }
      }
      if (tooth.hasAcuteApic(AreaType.ROOT_DISTAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_DISTAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_ACUTE_DISTAL, c, tooth);
        }
      }
      if (tooth.hasAcuteApic(AreaType.ROOT_MESIAL))
      {
        if (!tooth.isRootResected(AreaType.ROOT_MESIAL))
        {
          proOpaqueSymbol(ClipRootType.PERM_ACUTE_MESIAL, c, tooth);
        }
      }
      // Overdenture abutment box, as for root tips above.
      if (tooth.isDenture() && (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM || tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE))
      {
        if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM)
        {
          cPaintRootDentureAbutment(tooth, m_FillingColor[FillingType.AMALGAM.intValue()]);
        }
        if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)
        {
          cPaintRootDentureAbutment(tooth, m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]);
        }
      }
      // The root-surface schematic and its findings are drawn only when the model enables root
      // surfaces for this tooth; returning here skips all of them.
      if (!m_Model.showRootSurfaces(tooth.toothnumber()))
      {
        return;
      }

      // Draws the white 14-pixel box with its diagonals. Each line below fills one triangle of it
      // through proWhiteMaskWithSymbol_Schematic, which returns on a null table colour, so
      // surfaces without a finding stay white.
      cPaintRootSchematics(tooth);
      // The order is fillings, caries, recurring caries, then defects, so a defect drawn last
      // covers a filling or caries colour on the same triangle.
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_BUCCAL, m_FillingColor[tooth.getFilling(AreaType.ROOT_SURFACE_BUCCAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_MESIAL, m_FillingColor[tooth.getFilling(AreaType.ROOT_SURFACE_MESIAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_LINGUAL, m_FillingColor[tooth.getFilling(AreaType.ROOT_SURFACE_LINGUAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DISTAL, m_FillingColor[tooth.getFilling(AreaType.ROOT_SURFACE_DISTAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_BUCCAL, m_CariesColor[tooth.getCaries(AreaType.ROOT_SURFACE_BUCCAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_MESIAL, m_CariesColor[tooth.getCaries(AreaType.ROOT_SURFACE_MESIAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_LINGUAL, m_CariesColor[tooth.getCaries(AreaType.ROOT_SURFACE_LINGUAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DISTAL, m_CariesColor[tooth.getCaries(AreaType.ROOT_SURFACE_DISTAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_BUCCAL, m_CariesColor[tooth.getRecurring(AreaType.ROOT_SURFACE_BUCCAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_MESIAL, m_CariesColor[tooth.getRecurring(AreaType.ROOT_SURFACE_MESIAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_LINGUAL, m_CariesColor[tooth.getRecurring(AreaType.ROOT_SURFACE_LINGUAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_DISTAL, m_CariesColor[tooth.getRecurring(AreaType.ROOT_SURFACE_DISTAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_BUCCAL, m_DefectColor[tooth.getDefectType(AreaType.ROOT_SURFACE_BUCCAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_MESIAL, m_DefectColor[tooth.getDefectType(AreaType.ROOT_SURFACE_MESIAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_LINGUAL, m_DefectColor[tooth.getDefectType(AreaType.ROOT_SURFACE_LINGUAL).intValue()], tooth);
      proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_DISTAL, m_DefectColor[tooth.getDefectType(AreaType.ROOT_SURFACE_DISTAL).intValue()], tooth);
    }
  }





  /**
   * Entry point for drawing one tooth. For an invalidated tooth the box's off-screen image is
   * rebuilt in a fixed order and validateTooth marks it clean. On every call the image is then
   * copied to the screen through g. Layers painted before flipGraphics are mirrored for quadrants
   * 2 and 3; layers painted after it are not.
   */
  public void paintItem(Graphics g, ToothSiteType tooth)
  {

    PictureBox vb;

    Graphics2D g2d;

    Tooth item = m_Model.getTooth(tooth);
    // Each background fill comes before its symbols, because it paints over the whole crown or
    // root band.
    if (item.isToothInvalidated())
    {
      ForcePaint_Background_Crown(mToothBox(tooth), item);
      paintCrown(item);
      ForcePaint_Background_Root(mToothBox(tooth), item);
      paintRoot(item);
      vb = mToothBox(tooth);
      // Copies the picture without the selection so that the selection layer can be toned down
      // afterwards.
      BufferedImage imBase = vb.getImage();
      BufferedImage imBackup = new BufferedImage(imBase.getWidth(), imBase.getHeight(), imBase.getType());
      Graphics2D g2tmp = imBackup.createGraphics();
      g2tmp.drawImage(imBase, 0, 0, null);
      g2tmp.dispose();
      PaintSelection(item);
      // blend the unselected image back over the selection
      Graphics2D g2 = vb.getImage().createGraphics();
      // Drawing the unselected copy at alpha 0.3 over the selected picture mixes the two 30/70.
      // Selection marks keep 70 percent of their strength and the tooth shows through.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F));
      g2.drawImage(imBackup, 0, 0, null);
      g2.dispose();
      paintIcon2(tooth, mToothBox(tooth), item);
      // All crown, root and icon drawing is done in the quadrant 1/4 orientation; flipping the
      // whole image mirrors it for quadrants 2 and 3.
      if (item.isQ23())
      {
        getToothBox(tooth).flipGraphics();
      }
      // Painted after the flip so that furcation numbers and perio values read left to right.
      // paintPerioTexts swaps the mesial and distal values itself to match the mirrored picture.
      paintNonFlippedGraphics(tooth, mToothBox(tooth), item);
      perio_paint2(item);
      item.validateTooth();
    }
    // Runs even for a valid tooth, copying the cached image without repainting it.
    g2d = (Graphics2D) g;
    vb = getToothBox(tooth);
    vb.updateScreenGraphics(g2d);

  }





  /**
   * Returns the tooth box's bounds from getRX, getRY, width and height. The graphics and paintGray
   * arguments do not affect the result.
   */
  public Rectangle getGrayItemRec(Graphics g, ToothSiteType tooth, boolean paintGray)
  {

    PictureBox vb = mToothBox(tooth);

    Tooth item = m_Model.getTooth(tooth);

    return new Rectangle(vb.getRX(), vb.getRY(), vb.getWidth(), vb.getHeight());
  }


  /**
   * Upper abutments use the plain crown top (125); lower ones use 15 above the lower crown top,
   * i.e. -12. paintAbutmentConnectors adds 22 or 23 to this value.
   */
  private static int getYoffsetCrown_Abutment(int quadrantNumber)
  {

    int y = 0;


    if (quadrantNumber <= 2)
    {
      y = m_CrownTopAT - 0;
    }
    else
    {
      y = m_CrownTopAB - 15;
    }

    return y;

  }





  /**
   * Pontic schematic top: 130 for the upper jaw, 3 for the lower.
   */
  private static int getYoffsetCrown_Pontic(int quadrantNumber)
  {

    int y = 0;


    if (quadrantNumber <= 2)
    {
      y = m_CrownTopAT + 5;
    }
    else
    {
      y = m_CrownTopAB - 0;
    }

    return y;

  }




  private static int getYoffsetCrown_PlainQ12()
  {

    return m_CrownTopAT;

  }

  // ------------------------------------------------------------------------------



  private static int getYoffsetCrown_PlainQ34()
  {

    return m_CrownTopAB;

  }

  // ------------------------------------------------------------------------------



  private static int getYoffsetRoot_PlainQ12()
  {

    return m_RootTopAT;

  }

  // ------------------------------------------------------------------------------



  private static int getYoffsetRoot_PlainQ34()
  {

    return m_RootTopAB;

  }

  // ----------------------------------------



  private static int offsetFromEdge(int quadrantNumber)
  {

    // Returns 45 for quadrants 1 and 2 and 0 for any other value, so every "- offsetFromEdge(3)"
    // in the constants subtracts nothing.
    int offset = 0;


    if (quadrantNumber < 3)
    {
      offset = 45;
    }

    return offset;

  }

  // -------------------- private methods ------------------------------------------


  /****************************************************************
  * Method getXforCrown2()
  * returns the x-base offset of the tooth crown in the bitmap
  *****************************************************************/
  private static int getXforCrown2(Tooth tooth)
  {

    int val;


    // Permanent teeth use m_XBase and primary teeth m_XBaseI, both indexed by site.
    if (!tooth.isPrimary())
    {
      val = m_XBase.get(tooth.toothnumber());
    }
    else
    {
      val = m_XBaseI.get(tooth.toothnumber());
    }

    return val;

  } // of getXforCrown2


  /**************************************************************
  * Method getYOffsetCrown()
  * returns the y-base offset of the crown 
  *************************************************************/
  private static int getYoffsetCrown(Tooth tooth)
  {

    int val;


    // Permanent crowns: upper tops are 125 plus the m_YBase entry, lower tops 3 minus it. Primary
    // crowns ignore m_YBase and use the fixed 129 or 3.
    if (!tooth.isPrimary())
    {
      if (tooth.isInUpperJaw())
      {
        val = (m_CrownTopAT + m_YBase.get(tooth.toothnumber()));
      }
      else
      {
        val = (m_CrownTopAB - m_YBase.get(tooth.toothnumber()));
      }
    }
    else
    {
      if (tooth.isInUpperJaw())
      {
        val = m_PrimCrownTopAT;
      }
      else
      {
        val = m_PrimCrownTopAB;
      }
    }

    return val;

  } // of getYoffsetCrown



  /**
   * Plain crown top by quadrant: 125 for quadrants 1 and 2, 3 for 3 and 4. Any other quadrant goes
   * to Debug.AssertFalseInt().
   */
  private static int getYoffsetCrown_Plain(int quadrantNumber)
  {

    int y = 0;


    switch (quadrantNumber)
    {
    case 1: // alveolar top
    case 2:
      y = m_CrownTopAT;
      break;
    case 3:
    case 4:
      y = m_CrownTopAB;
      break;
    default:
      y = Debug.AssertFalseInt();
      break;
    }

    return y;

  }





  /***************************************************************************
  * Method getyOffsetIcon()
  * returns the y-offset of the active icon in the canvas
  ***************************************************************************/
  private static int getyOffsetIcon(int quadrantNumber, ClipIconType iconType)
  {

    // alveolar top, alveolar bottom
    final int ATp = 2; // "AT plain" == "alveolar top"-type of plain
    final int ABp = 118; // "AB plain" == "alveolar bottom"-type of plain

    int yoffset = 0;


    // Icon y by type and jaw. Furcation: 83 upper, 72 lower. Arrow: 122 upper, 40 lower. P: 140
    // upper, 15 lower. Numeric: 118 upper, 0 lower. All other types: 47 upper, 118 lower.
    // offsetFromEdge adds the 45 for upper quadrants.
    if (iconType == ClipIconType.FURCATION)
    {
      switch (quadrantNumber)
      {
      case 1:
        yoffset = 38 + offsetFromEdge(quadrantNumber);
        break;
      case 2:
        yoffset = 38 + offsetFromEdge(quadrantNumber);
        break;
      case 3:
        yoffset = 72 + offsetFromEdge(quadrantNumber);
        break;
      case 4:
        yoffset = 72 + offsetFromEdge(quadrantNumber);
        break;
      default:
        Debug.AssertFalseVoid();
        yoffset = Debug.AssertFalseInt();
        break;
      }
    }
    else if (iconType == ClipIconType.ARROW)
    {

      switch (quadrantNumber)
      {
      case 1:
        yoffset = 77 + offsetFromEdge(quadrantNumber);
        break;
      case 2:
        yoffset = 77 + offsetFromEdge(quadrantNumber);
        break;
      case 3:
        yoffset = 40 + offsetFromEdge(quadrantNumber);
        break;
      case 4:
        yoffset = 40 + offsetFromEdge(quadrantNumber);
        break;
      default:
        Debug.AssertFalseVoid();
        yoffset = Debug.AssertFalseInt();
        break;
      }
    }
    else if (iconType == ClipIconType.P)
    {
      // P uses the plain crown tops (125 and 3) plus 15 and 12.
      if (quadrantNumber < 3)
      {
        yoffset = getYoffsetCrown_PlainQ12() + 15;
      }
      else
      {
        yoffset = getYoffsetCrown_PlainQ34() + 12;
      }
    }
    else
    {
      if (iconType == ClipIconType.NUMERIC)
      {
        switch (quadrantNumber)
        {
        case 1:
        case 2:
          yoffset = 118;
          break;
        case 3:
        case 4:
          yoffset = 0;
          break;
        default:
          Debug.AssertFalseVoid();
          yoffset = Debug.AssertFalseInt();
          break;
        }
      }
      else
      {
        switch (quadrantNumber)
        {
        case 1: // alveolar top
        case 2:
          yoffset = ATp + offsetFromEdge(quadrantNumber);
          break;
        case 3:
        case 4:
          yoffset = ABp + offsetFromEdge(quadrantNumber);
          break;
        default:
          Debug.AssertFalseVoid();
          yoffset = Debug.AssertFalseInt();
          break;
        }
      }
    }

    return yoffset;

  }






  /**
   * Tests whether y lies strictly inside a tooth's perio band: 2..41 for the upper jaw, 128..167
   * for the lower. With includeTorus the band grows 21 pixels toward the root. For example, y 50
   * in quadrant 1 counts only when includeTorus is true.
   */
  private static boolean perio_insideY(int quadrantNumber, int y, boolean includeTorus)
  {

    int offset = perio(quadrantNumber);
    int yMin = offset;
    int yMax = offset + 39;


    // The torus extension goes toward the root side only: the upper limit rises to 62 for the
    // upper jaw, and the lower limit drops to 107 for the lower jaw.
    if (includeTorus)
    {
      if (quadrantNumber == 1 || quadrantNumber == 2)
      // ------------------------------------- wobei 1 und 2 auf der AT-Seite sind
      {
        yMax = yMax + 21;
      }
    }

    if (includeTorus)
    {
      if (quadrantNumber == 3 || quadrantNumber == 4)
      // ------------------------------------- wobei 3 und 4 auf der AB-Seite sind
      {
        yMin = yMin - 21;
      }
    }

    // Side effect: the computed limits are published in the statics m_PerioMinY and m_PerioMaxY.
    m_PerioMinY = yMin;
    m_PerioMaxY = yMax;

    // The comparison is strict, so y equal to either limit is outside: y 2 or 41 in quadrant 1
    // returns false.
    return y > yMin && y < yMax;

  }

  // ------------------------------------------------------------------------------



  private static int crown(int quadrantNumber)
  {

    // Crown band top used for the soft-tissue square and the selection: 125 upper, 0 lower (the
    // lower plain crown top is 3).
    int yoffset = 0;


    switch (quadrantNumber)
    {
    case 1:
    case 2:
      yoffset = 125;
      break;
    case 3:
    case 4:
      yoffset = 0;
      break;
    default:
      yoffset = Debug.AssertFalseInt();
      break;
    }

    return yoffset;

  }





  /**
   * Top of the perio box: 2 for the upper jaw, 128 for the lower. The box is 39 pixels high.
   */
  private static int perio(int quadrantNumber)
  {

    int yoffset = 0;


    switch (quadrantNumber)
    {
    case 1:
    case 2:
      yoffset = 2;
      break;
    case 3:
    case 4:
      yoffset = 128;
      break;
    default:
      yoffset = Debug.AssertFalseInt();
      break;
    }

    return yoffset;

  }

  // ------------------------------------------------------------------------------



  private static int recession(int quadrantNumber)
  {

    // Top of the recession strip: 60 upper, 87 lower. The strip is 25 pixels high.
    int yoffset = 0;


    switch (quadrantNumber)
    {
    case 1:
    case 2:
      yoffset = 60;
      break;
    case 3:
    case 4:
      yoffset = 87;
      break;
    default:
      yoffset = Debug.AssertFalseInt();
      break;
    }

    return yoffset;

  }

/*!!!!!!!!!!!!!!!!!!!!!!!!!!!TYPES!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*/

    public static class IconPos
    {

        /**
         * Position and size holder for clips. getIconPos always leaves m_H at 0. The crown and
         * root placement helpers set m_W negative for quadrants 2 and 3, where the clip is drawn
         * mirrored.
         */
        public int m_X;
        public int m_Y;
        public int m_W;

        public int m_H;

        public IconPos() {
        }
        ;

        public IconPos(int x, int y, int w, int h) {
         this.m_X = x;
         this.m_Y = y;
         this.m_W = w;
         this.m_H = h;
      }

    }

    /*
     * position of a clip icon inside the picture box of a tooth in the given quadrant
     */
    private static IconPos getIconPos(int quadrant, ClipIconType clip, PictureBox pic)
    {
        // Each branch sets x, y and w for one icon type. A type not listed, such as GINGIVAL or
        // HOLLOW_ARROW, returns 0,0,0,0. The method reads pic.width directly rather than calling
        // getWidth().
        int x = 0;
        int y = 0;
        int w = 0;


        // The arrow sits 12 pixels from the right edge in every quadrant, e.g. x 26 in a 38-wide
        // box, at y 122 upper or 40 lower.
        if (clip == ClipIconType.ARROW)
        {

            y = getyOffsetIcon(quadrant,clip);
            w = 16;
            switch (quadrant)
            {
                case 1:
                {
                    x = pic.width - 12;
                    break;
                }
                case 2:
                    x = pic.width - 12;
                    break;

                case 3:
                    x = pic.width - 12;

                    break;

                case 4:
                    x = pic.width - 12;

                    break;

                default:
                    Debug.AssertFalseNull();
            }// end switch

        }

        else if (clip == ClipIconType.PLUS || clip == ClipIconType.MINUS)
        {

            // Plus and minus share one spot, 4 pixels left of centre, so paintIcon2 draws PLUS and
            // HYPER on top of each other.
            w = 16;
            y = getyOffsetIcon(quadrant, clip);

            x = pic.width / 2 - 4;

        }
        else if (clip == ClipIconType.FILLED)
        {
            w = 16;
            y = getyOffsetIcon(quadrant, clip);

            x = pic.width - 10;

        }
        else if (clip == ClipIconType.HOLLOW)
        {

            w = 16;
            y = getyOffsetIcon(quadrant, clip);

            x = 4;


        }
        else if (clip == ClipIconType.TEXT)
        {

            w = 16;

            y = getyOffsetIcon(quadrant, clip);

            x = 20;

        }
        else if (clip == ClipIconType.FURCATION)
        {

            w = 16;


            y = getyOffsetIcon(quadrant, clip);

            x = pic.width / 2 - 8;

        }
        else if (clip == ClipIconType.P)
        {

            switch (quadrant)
            {
                case 1:
                    /* fall down */
                case 2:
                    w = 16;
                    y = getyOffsetIcon(quadrant, clip);
                    x = pic.width / 2 - 8;

                    break;
                case 3:
                    /* fall down */
                case 4:

                    w = 16;
                    y = getyOffsetIcon(quadrant, clip);
                    x = pic.width / 2 - 8;

                    break;
                default:
                    Debug.AssertFalseNull();
            } // end switch
        }
        else if (clip == ClipIconType.NUMERIC)
        {
            y = getyOffsetIcon(quadrant,clip);
            w = 16;
            x = pic.width / 2 - 8;
        }

        IconPos tmp = new IconPos(x, y, w, 0);

        return tmp;
    }


    /**
     * Bottom of the crown fracture line, 40 below the crown top: 165 upper, 43 lower.
     */
    private static int getYoffsetCrown_Bottom_PATCH(int quadrant)
    {
        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:
                return m_CrownTopAT + 40;

            case 3:
                /* fall down */
            case 4:

                return m_CrownTopAB + 40;

            default:
                return Debug.AssertFalseInt();
        }
    }


    /**
     * Start of the root fracture line: 60 upper (root top 50 plus 10), 50 lower.
     */
    private static int getYoffsetRoot_Plain_PATCH(int quadrant)
    {

        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:
                return m_RootTopAT + 10;
            case 3:
                /* fall down */
            case 4:

                return m_RootTopAB;

            default:
                return Debug.AssertFalseInt();

        }
    } //End Function


    /**
     * End of the root fracture line: root top plus 55, which is 105 for both jaws because both
     * root tops are 50.
     */
    private static int getYoffsetRoot_Bottom_PATCH(int quadrant)
    {
        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:

                return m_RootTopAT + 55;

            case 3:
                /* fall down */
            case 4:

                return m_RootTopAB + 55;

            default:
                return Debug.AssertFalseInt();
        }
    } //End Function

    /**
     * Root clip top, with checks in order. Implant, missing or root tip: always 50. Permanent
     * erupting: 65/34. Permanent impacted: 50/62. Primary upper: 80 if erupting, else 70; primary
     * lower: 39 if erupting, else 50. Anything else: 50. A quadrant outside 1..4 reaches return 0.
     */
    public static int getYoffsetRoot2(Tooth tooth)
    {
        if (tooth.isImplant() || tooth.isMissing() || tooth.isRootTip())
        {
            return tooth.isInUpperJaw() ? m_RootTopAT : m_RootTopAB;
        }

        else if (tooth.isErupting() && !tooth.isPrimary())
        {
            switch (tooth.quadrantNumber())
            {
                case 1:
                    /* fall down */
                case 2:
                    return m_EruptingTopAT;
                case 3:
                    /* fall down */
                case 4:
                    return m_EruptingTopAB;

            } // end Switch

        }

        else if (tooth.isImpacted() && !tooth.isPrimary())
        {
            switch (tooth.quadrantNumber())
            {
                case 1:
                    /* fall down */
                case 2:

                    return m_ImpactedTopAT;


                case 3:
                    /* fall down */
                case 4:

                    return m_ImpactedTopAB;

            } // end Switch

        }
        else if (tooth.isPrimary())
        {
            if (tooth.isInUpperJaw())
            {
                if (tooth.isErupting())
                {
                    return m_EruptingTopAT + 15;
                }
                else
                {
                    return m_PrimRootTopAT + 15;
                }
            } // upper
            else
            {
                if (tooth.isErupting())
                {
                    return m_EruptingTopAB + 5;
                }
                else
                {
                    return m_PrimRootTopAB - 15;
                }
            }
        }
        else
        {
            switch (tooth.quadrantNumber())
            {
                case 1:
                    /* fall down */
                case 2:

                    return m_RootTopAT;

                case 3:
                    /* fall down */
                case 4:

                    return m_RootTopAB;

            } // end Switch
        }
        return 0;
    } // End Function


    /**
     * Root x offset. Traced through the branches, only a primary tooth that is not an implant and
     * has a root that is present and not a root tip gets m_XRootI. Every other case, including
     * erupting and impacted permanent teeth, returns m_XRoot.
     */
    public static int getXforRoot2(Tooth tooth)
    {
        ToothSiteType site = tooth.toothnumber();
        if (tooth.isImplant())
        {
            return m_XRoot.get(site);
        }
        if (!tooth.isRootMissing() && !tooth.isRootTip())
        {
            if (tooth.isPrimary())
            {
                return m_XRootI.get(site);
            }
            if (!tooth.isErupting() && !tooth.isImpacted() || tooth.isPrimary())
            {
                if (!tooth.isErupting() && !tooth.isImpacted() || !tooth.isPrimary())
                {
                    return m_XRoot.get(site);
                }
                return m_XRootI.get(site);
            }
            return m_XRoot.get(site);
        }
        return m_XRoot.get(site);
    } // End Function


    /**
     * Root band top used for background painting: 50 for both jaws.
     */
    private static int RootTop(boolean upper)
    {
        return upper ? getYoffsetRoot_Plain(1) : getYoffsetRoot_Plain(3);
    } // End Function


    /**
     * Root band bottom: 105 upper. For the lower jaw getYoffsetRoot_Bottom returns the root top,
     * 50.
     */
    private static int RootBottom(boolean upper)
    {
        if (upper)
        {
            return getYoffsetRoot_Bottom(1);
        }
        return getYoffsetRoot_Bottom(3);
    } // End Function


    /**
     * Pontic connector base: 136 upper (125+11) and -1 lower (3-4). paintPonticConnectors adds 11
     * or 13 to it.
     */
    private static int getYoffsetPontic(int quadrant)
    {
        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:

                return m_CrownTopAT + 11;

            case 3:
                /* fall down */
            case 4:

                return m_CrownTopAB - 4;

            default:
                return Debug.AssertFalseInt();

        } // end Switch

    } // End Function


    private static int getYoffsetRoot_Plain(int quadrant)
    {
        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:
                return m_RootTopAT;

            case 3:
                /* fall down */
            case 4:

                return m_RootTopAB;
            default:
                return Debug.AssertFalseInt();
        } // end Switch

    } // End Function


    /**
     * Top of the root-surface schematic box: 105 upper. Lower quadrants get the plain root top,
     * 50, with no +55, unlike getYoffsetRoot_Bottom_PATCH.
     */
    private static int getYoffsetRoot_Bottom(int quadrant)
    {

        switch (quadrant)
        {
            case 1:
                /* fall down */
            case 2:
                return m_RootTopAT + 55;

            case 3:
                /* fall down */
            case 4:

                return m_RootTopAB;

            default:
                return Debug.AssertFalseInt();

        } // end Switch
    } // End Function



    private static void CalcXandWcoordsFromResection(Tooth ToothEV, IconPos clip)
    {
        // no-op: icon sizes do not depend on the resection
    } //End of CalcXandWcoordsFromResection

    /**
     * Decimal text of an int, e.g. 3 gives "3".
     */
    private String CStr(int value)
    {
        return "" + value;
    }

    /**
     * Short 5-pixel horizontal tick centred on x, used for bleeding, suppuration and plaque sites.
     */
    private void drawPerioMark(PictureBox pb, int x, int y, Color color)
    {
        pb.Line(x - 2, y, x + 2, y, color, NOPOBJECT);
    }

    /**
     * Exchanges the values of two perio sites in an array indexed by PerioLocType.intValue().
     */
    private void swap(int[] arr, PerioLocType i, PerioLocType j)
    {
        int ii = i.intValue();
        int jj = j.intValue();

        int val = arr[ii];
        arr[ii] = arr[jj];
        ;
        arr[jj] = val;
    }

    /**
     * Draws one perio measurement type at up to eight sites. values collects one number per site,
     * and the array is rearranged to match the jaw and the mirroring. Each site is then drawn at
     * its data[site] position as text, as a coloured tick when m_color is set, or as a signed
     * delta. The active site of the active tooth also gets a small black frame.
     */
    private void paintPerioTexts(int quadrant,
            PictureBox pb, Perio b,
            int[][] data, PerioKindType pointType,
            Color m_color, boolean verticalLayout, boolean delta)
    {
        int baseLine = 0; // 38 in some cases
        int[] values = new int[8];
        for (PerioLocType i = PerioLocType.FIRST; i != null; i = (PerioLocType) i.next())
        {
            int index = i.intValue();

            // In delta mode only pocket depth and recession have deltas. Other types stay 0 and
            // draw nothing, because zero deltas are skipped.
            if (delta)
            {
                if (pointType == PerioKindType.POCKET_DEPTH || pointType == PerioKindType.RECESSION)
                {
                    values[index] = b.getDelta(pointType, i);
                }
            }
            else
            {

                // calculate sum of probing depth and recession
                if (pointType == PerioKindType.ATTACHEMENT_LOSS)
                {
                    // Attachment numbers move by 38 pixels into the attachment strip that
                    // perio_paint2 draws under the same condition. In delta mode baseLine stays 0.
                    if (!ubc || m_Model.getActivePerioLocation() != null)
                    {
                        baseLine = (quadrant == 1 || quadrant == 2) ? ATTACHMENT_BOX_OFFSET : -ATTACHMENT_BOX_OFFSET;
                    }

                    final int pocket = b.getMeasurement(PerioKindType.POCKET_DEPTH, i);
                    final int recession = b.getMeasurement(PerioKindType.RECESSION, i);

                    // Attachment loss is pocket depth plus recession, and only when both are
                    // positive. Pocket 4 with recession 2 gives 6; pocket 4 with recession 0 gives
                    // 0, which is not drawn.
                    if (pocket > 0 && recession > 0)
                    {
                        values[index] = pocket + recession;
                    }
                    else
                    {
                        values[index] = 0;
                    }
                }
                else
                {
                    values[index] = b.getMeasurement(pointType, i);
                }
            }
        }

        // Quadrants 2 and 3 swap the distal and mesial columns, and quadrants 3 and 4 swap the
        // buccal and lingual rows. Quadrant 3 gets both, a full mirror: the value shown at DB is
        // the original ML value.
        if (quadrant == 2 || quadrant == 3)
        {
            swap(values, PerioLocType.PERIO_DB, PerioLocType.PERIO_MB);
            swap(values, PerioLocType.PERIO_D, PerioLocType.PERIO_M);
            swap(values, PerioLocType.PERIO_DL, PerioLocType.PERIO_ML);
        }
        if (quadrant == 3 || quadrant == 4)
        {
            swap(values, PerioLocType.PERIO_DB, PerioLocType.PERIO_DL);
            swap(values, PerioLocType.PERIO_B, PerioLocType.PERIO_L);
            swap(values, PerioLocType.PERIO_MB, PerioLocType.PERIO_ML);

        }


        for (PerioLocType i = PerioLocType.FIRST; i != null; i = (PerioLocType) i.next())
        {
            int index = i.intValue();
            int value = values[index];

            // The frame is drawn only for text output (m_color null), at the site and on the tooth
            // that the model marks as active.
            if ((m_Model.getActivePerioLocation() != null) && (m_Model.getActivePerioLocation() == i)
                    && (m_color == null) && (b.getTooth().toothnumber() == m_Model.getActivePerioTootNo()))
            {
                int xnow = data[index][0];
                int ynow = data[index][1] + baseLine;
                int w = pb.getWidth();
                pb.getHeight();

                if (quadrant == 2 || quadrant == 3)
                {
                    // The frame position is mirrored for quadrants 2 and 3 to follow the swapped
                    // values; e.g. x 7 becomes 30 in a 38-wide box.
                    xnow = w - xnow - 1;
                }

// move the little rectangle if the site is at bottom, not top.
                if (quadrant == 3 || quadrant == 4)
                {
                    // For lower quadrants the frame moves 13 pixels (vertical layout) or 18
                    // (otherwise). In six-point charts buccal-row sites move down and the others
                    // up; in four-point charts only B moves down and L up.
                    if (b.getMeasurementType() == MeasurementType.SIX_POINT)
                    {
                        if (!(i == PerioLocType.PERIO_DB || i == PerioLocType.PERIO_B
                                || i == PerioLocType.PERIO_MB))
                        {
                            if (verticalLayout)
                            {
                                ynow -= 13;
                            }
                            else
                            {
                                ynow -= 18;
                            }
                        }
                        else
                        {

                            if (verticalLayout)
                            {
                                ynow += 13;
                            }
                            else
                            {
                                ynow += 18;
                            }
                        }
                    }
                    if (b.getMeasurementType() == MeasurementType.FOUR_POINT)
                    {
                        if (i == PerioLocType.PERIO_B)
                        {
                            if (verticalLayout)
                            {
                                ynow += 13;
                            }
                            else
                            {
                                ynow += 18;
                            }
                        }
                        if (i == PerioLocType.PERIO_L)
                        {
                            if (verticalLayout)
                            {
                                ynow -= 13;
                            }
                            else
                            {
                                ynow -= 18;
                            }
                        }
                    }
                }

                // Four lines draw an 8x11 frame spanning x-4..x+3 and y-5..y+5 around the value.
                pb.Line(xnow - 4, ynow - 5, xnow + 3, ynow - 5, Color.black, NOPOBJECT);
                pb.Line(xnow - 4, ynow + 5, xnow + 3, ynow + 5, Color.black, NOPOBJECT);
                pb.Line(xnow - 4, ynow - 5, xnow - 4, ynow + 5, Color.black, NOPOBJECT);
                pb.Line(xnow + 3, ynow - 5, xnow + 3, ynow + 5, Color.black, NOPOBJECT);
            }


            // Deltas are drawn red when negative and green when positive; zero is not drawn.
            if (delta)
            {
                Color c = Color.BLACK;
                if (value < 0)
                {
                    c = Color.RED;
                }
                else if (value > 0)
                {
                    c = Color.GREEN;
                }
                if (value != 0)
                {
                    paintPerioText(pb, data[index][0], data[index][1] + baseLine, Integer.toString(value), c);
                }
            }
            else
            {
                // Only positive measurements are drawn; zero means no value.
                if (value > 0)
                {
                    if (m_color != null)
                    {
                        drawPerioMark(pb, data[index][0], data[index][1], m_color);
                    }
                    else
                    {
                        Color c = Color.BLACK;
                        // Values above 4 turn red, except for recession, which stays black.
                        if (value > 4 && (pointType != PerioKindType.RECESSION))
                        {
                            c = Color.RED;
                        }

                        if (!ubc || m_Model.getActivePerioLocation() != null)
                        {
                            paintPerioText(pb, data[index][0], data[index][1] + baseLine, Integer.toString(value), c);
                        }
                        else
                        {
                            paintPerioText(pb, data[index][0], data[index][1] + baseLine, Integer.toString(value), c);
                        }
                    }
                }

            }
        }
    }

    /*
     *************************************************************************************
 * PERIODONTAL TEXTS
 *************************************************************************************

     */
    private void perio_paintText3(int quadrant, PictureBox pb,
            Perio data, int x, int y, int w, int h, boolean delta)
    {

        // Large-layout positions, one row per PerioLocType index: three top sites, two middle
        // sites, three bottom sites. The columns are x+4, the centre and w-3; with x 3 and w 34
        // they are 7, 19 and 31.
        int[][] offsets1 = {
            {x + 4, y + 17},
            {x - 1 + w / 2, y + 17},
            {w - 3, y + 17},
            {x + 4, y + h / 2},
            {w - 3, y + h / 2},
            {x + 4, y + h - 15},
            {x - 1 + w / 2, y + h - 15},
            {w - 3, y + h - 15}
        };

        // Pocket depths sit 10 above and 12 below the centre line, inside the recession rows at
        // y+17 and y+h-15.
        int[][] offsets2 = {
            {x + 4, y + h / 2 - 10},
            {x + w / 2 - 1, y + h / 2 - 10},
            {w - 3, y + h / 2 - 10},
            {x + 4, y + h / 2},
            {w - 3, y + h / 2},
            {x + 4, y + h / 2 + 12},
            {x + w / 2 - 1, y + h / 2 + 12},
            {w - 3, y + h / 2 + 12}
        };


        // A null colour selects text output in paintPerioTexts. The first boolean is the
        // verticalLayout flag that controls how far the frame is nudged.
        paintPerioTexts(quadrant, pb, data, offsets1, PerioKindType.RECESSION, null, true, delta);
        paintPerioTexts(quadrant, pb, data, offsets2, PerioKindType.POCKET_DEPTH, null, false, delta);

        // paint attachment loss and available attached gingiva if any
        if (!delta)
        {
            // Attachment loss takes the outermost rows, 8 from the top and 6 from the bottom.
            int[][] offsets3 = {
                {x + 4, y + 8},
                {x - 1 + w / 2, y + 8},
                {w - 3, y + 8},
                {x + 4, y + h / 2},
                {w - 3, y + h / 2},
                {x + 4, y + h - 6},
                {x - 1 + w / 2, y + h - 6},
                {w - 3, y + h - 6}
            };

            paintPerioTexts(quadrant, pb, data, offsets3, PerioKindType.ATTACHEMENT_LOSS, null, true, delta);

            // Attached gingiva is written once at the centre: 1 above it in upper quadrants and 3
            // below it in lower ones. Zero is not drawn.
            int attached = data.getAttachedGingiva();
            if (attached > 0)
            {
                String attachedString = CStr(attached);
                int extraOffset = 3;

                if (quadrant < 3)
                {
                    extraOffset = -1;
                }
                paintPerioText(pb, x + w / 2 - 1, y + h / 2 + extraOffset, attachedString, Color.black);
            }
        }
    }



    /*
     ************************************************************************************
     * paints the periodontal values of one tooth: the deltas, the vertical layout
     * or the full layout with bleeding, suppuration, plaque, mobility and calculus
     ************************************************************************************

     */
    private void perio_paintText2(int quadrant, PictureBox pb,
            Perio data, int x, int y, int w, int h, boolean verticalLayout, boolean delta)
    {
        // Three layouts. Delta: deltas of recession and pocket depth. Vertical strip: recession,
        // attachment loss and attached gingiva. Main box: pocket depth, bleeding, suppuration,
        // plaque, mobility and calculus.
        if (delta)
        {

            int[][] offsets1 = {
                {x + 4, y + 5},
                {x - 1 + w / 2, y + 5},
                {w - 3, y + 5},
                {x + 4, y + h / 2},
                {w - 3, y + h / 2},
                {x + 4, y + h - 5},
                {x - 1 + w / 2, y + h - 5},
                {w - 3, y + h - 5}
            };

            int[][] offsets2 = {
                {x + 4, y + 10},
                {x + w / 2 - 1, y + 10},
                {w - 3, y + 10},
                {x + 4, y + h / 2},
                {w - 3, y + h / 2},
                {x + 4, y + h - 10},
                {x + w / 2 - 1, y + h - 10},
                {w - 3, y + h - 10}
            };


            paintPerioTexts(quadrant, pb, data, offsets1, PerioKindType.RECESSION, null, true, delta);
            paintPerioTexts(quadrant, pb, data, offsets2, PerioKindType.POCKET_DEPTH, null, false, delta);
        }


        else
        {
            if (verticalLayout)
            {

                int[][] offsets = {
                    {x + 4, y + 5},
                    {x - 1 + w / 2, y + 5},
                    {w - 3, y + 5},
                    {x + 4, y + h / 2},
                    {w - 3, y + h / 2},
                    {x + 4, y + h - 5},
                    {x - 1 + w / 2, y + h - 5},
                    {w - 3, y + h - 5}
                };

                paintPerioTexts(quadrant, pb, data, offsets, PerioKindType.RECESSION, null, true, delta);

                // Attachment loss uses the same offsets as recession; paintPerioTexts moves it by
                // 38 pixels into the attachment strip.
                if (SHOW_ATTACHMENT)
                {
                    paintPerioTexts(quadrant, pb, data, offsets, PerioKindType.ATTACHEMENT_LOSS, null, true, delta);
                }

                // Attached gingiva is drawn 19 pixels above the centre in upper quadrants and 19
                // below it in lower ones.
                int attached = data.getAttachedGingiva();
                if (attached > 0)
                {
                    String attachedString = CStr(attached);
                    int extraOffset = -19;
                    if (quadrant >= 3)
                    {
                        extraOffset = 19;
                    }
                    paintPerioText(pb, x + w / 2 - 1, y + h / 2 + extraOffset, attachedString, Color.black);
                }
            }
            else
            { // not vertical

                int[][] offsets1 = {
                    {x + 4, y + 10},
                    {x + w / 2 - 1, y + 10},
                    {w - 3, y + 10},
                    {x + 4, y + h / 2},
                    {w - 3, y + h / 2},
                    {x + 4, y + h - 10},
                    {x + w / 2 - 1, y + h - 10},
                    {w - 3, y + h - 10}
                };
                int[][] offsets2 = {
                    {x + 4, y + 5},
                    {x - 1 + w / 2, y + 5},
                    {w - 3, y + 5},
                    {x + 4, y + h / 2 + 7},
                    {w - 3, y + h / 2 + 7},
                    {x + 4, y + h - 5},
                    {x - 1 + w / 2, y + h - 5},
                    {w - 3, y + h - 5}
                };
                int[][] offsets3 = {
                    {x + 4, y + 3},
                    {x - 1 + w / 2, y + 3},
                    {w - 3, y + 3},
                    {x + 4, y + h / 2 + 5},
                    {w - 3, y + h / 2 + 5},
                    {x + 4, y + h - 3},
                    {x - 1 + w / 2, y + h - 3},
                    {w - 3, y + h - 3}
                };
                // Plaque has positions only for the centre and side sites; the corner rows hold
                // (0,0).
                int[][] offsets4 = {
                    {0, 0},
                    {x - 1 + w / 2, y + 1},
                    {0, 0},
                    {x + 4, y + h / 2 - 4},
                    {w - 3, y + h / 2 - 4},
                    {0, 0},
                    {x - 1 + w / 2, y + h - 1},
                    {0, 0}
                };

                // Bleeding (red), suppuration (orange, 255,200,30) and plaque (blue) are drawn as
                // ticks because their colour is non-null. They are drawn after the pocket depth
                // numbers.
                paintPerioTexts(quadrant, pb, data, offsets1, PerioKindType.POCKET_DEPTH, null, false, delta);
                paintPerioTexts(quadrant, pb, data, offsets2, PerioKindType.BLEEDING, Color.red, false, delta);
                paintPerioTexts(quadrant, pb, data, offsets3, PerioKindType.SUPPURATION, new Color(0xff, 0xc8, 0x1e), false, delta);
                paintPerioTexts(quadrant, pb, data, offsets4, PerioKindType.PLAQUE, Color.blue, false, delta);


                // paint mobility
                int mobility = data.getMobility();
                // Mobility 1 to 3 prints that many I's (2 gives "II"); 4 or more prints "0".
                if (mobility > 0)
                {
                    String mobile = "";
                    if (mobility < 4)
                    {
                        while (mobility > 0)
                        {
                            mobile += "I";
                            mobility--;
                        }
                    }
                    else
                    {
                        mobile = "0";
                    }
                    paintPerioText(pb, x + w / 2 - 1, y + h / 2, mobile, Color.black);
                }

                // calculus
                if (data.hasSubGingeval())
                {
                    {
                        // Subgingival calculus: a 5x5 black gingival icon at a quarter of the
                        // width (x 9 for w 34). It sits just below the box for upper teeth and 5
                        // above it for lower teeth.
                        IconPos r = new IconPos();

                        r.m_X = x + w / 2 / 2 - 2;
                        if (quadrant < 3)
                        {
                            r.m_Y = y + h;
                        }
                        else
                        {
                            r.m_Y = y - 5;
                        }
                        r.m_W = 5;
                        r.m_H = 5;

                        PaintColorSymbol(getIconClip( ClipIconType.GINGIVAL), r, pb, Color.black);
                    }
                }
                // A grey fill is stored in FillColor and then passed as the colour of the
                // supragingival icon, which is placed at three quarters of the width.
                pb.FillColor = DRColors.newColor(200, 200, 200);

                if (data.hasSupraGingeval())
                {
                    {
                        IconPos r = new IconPos();

                        r.m_X = w - w / 2 / 2 - 2;
                        if (quadrant < 3)
                        {
                            r.m_Y = y + h;
                        }

                        else
                        {
                            r.m_Y = y - 5;
                        }
                        r.m_W = 5;
                        r.m_H = 5;


                        PaintColorSymbol(getIconClip( ClipIconType.GINGIVAL), r, pb, pb.FillColor);
                    }
                }
            } // not vertical
        }
    }

	/**
	 * Draws BlackRoot_ in colour, but only where BlueRoot_'s clip is not white, so the post is cut
	 * to the root outline from cPaintRoot2. It works on raw ARGB ints, so both images must be
	 * backed by a DataBufferInt.
	 */
	private void proTransparentSymbol3(ClipRootType BlackRoot_, ClipRootType BlueRoot_, Color Color, boolean triangle,
			Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			IPictureDisp intersect;
			IPictureDisp maskPiture;
			// Paint the first root clip into m_Mask and clear it to white
			// wherever the second root clip is white
			{
				// Both masks get a white background first, so pixels that no clip covers hold
				// white, compared below as -1.
				Color sav = m_Mask.BackColor;
				m_Mask.BackColor = Color.WHITE;
				m_Mask.Cls();
				m_DestiantionMask.BackColor = Color.WHITE;
				m_DestiantionMask.Cls();
				intersect = getRootClip(type, BlueRoot_);
				maskPiture = getRootClip(type, BlackRoot_);
				{
					m_Mask.PaintPicture(maskPiture, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, 2);
					m_DestiantionMask.PaintPicture(intersect, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, 0x7FFFFFFF, 2);
				}
				BufferedImage maskBitmap = m_Mask.getImage();
				BufferedImage destMask = m_DestiantionMask.getImage();
				int nWidth = maskBitmap.getWidth(), nHeight = maskBitmap.getHeight();
				int[] tMask = ((DataBufferInt) (maskBitmap.getRaster().getDataBuffer())).getData();
				int[] tDestMask = ((DataBufferInt) (destMask.getRaster().getDataBuffer())).getData();
				int transpareCount = 0;
				// Every pixel that is white in the root-outline mask is forced to white in the
				// post mask, so only the part of the post inside the root remains.
				for (int i = 0; (i < tMask.length && i < tDestMask.length); ++i)
					if (tDestMask[i] == -1)
					{
						tMask[i] = -1;
						++transpareCount;
					}
			}
			{
				// Colours the clipped shape and copies it to the root position with mode 2, as
				// proTransparentSymbol does.
				m_ColoredMask.BackColor = Color;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	/**
	 * Like proTransparentSymbol, but fills with m_ColoredMask.Stripe(), which gives a striped
	 * colour. paintRoot uses it for pulp necrosis.
	 */
	private void proTransparentSymbol2(ClipRootType rRoot, Color Color, boolean triangle, Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			// Paint the root symbol into m_Mask
			{
				// Cls uses whatever BackColor m_Mask was last given.
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, rRoot), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			{
				m_ColoredMask.BackColor = Color;
				m_ColoredMask.Stripe();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	/**
	 * Draws a root clip in a solid colour at the root position: the clip into m_Mask with mode 2,
	 * the colour over it with mode 5, and the result into the box with mode 2.
	 */
	private void proTransparentSymbol(ClipRootType rRoot, Color Color, boolean triangle, Tooth tooth)
	{
		ToothSiteType type = tooth.toothnumber();
		{
			// Paint the root symbol into m_Mask
			{
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, rRoot), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			{
				m_ColoredMask.BackColor = Color;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, tooth);
		}
	}

	/**
	 * Paints the root click masks for 'tooth' (the mirrored site): its root clip into
	 * m_DestinationRootMask and the coloured four-triangle symbol into
	 * m_DestinationRootSchematicMask. toothDefaul, the clicked tooth, decides the width and
	 * whether anything is painted; for implants both masks stay cleared. color is the PaintPicture
	 * mode.
	 */
	private void cMaskPaintRoot(ClipRootType aClip, ClipCrownSchematicType schmaClip, int color, Tooth tooth,
			Tooth toothDefaul)
	{
		IconPos pos = new IconPos();
		pos.m_Y = getYoffsetRoot2(tooth);
		int toothW = 50;
		pos.m_W = toothW;
		// Width 50, or 40 for primary roots, negated for quadrants 2 and 3.
		if (toothDefaul.isPrimary())
		{// primary teeth use a narrower root
			pos.m_W = 40;
		}
		else
		{
			pos.m_W = toothW;
		}

		switch (tooth.quadrantNumber())
		{
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 4:
				pos.m_X = getXforRoot2(tooth);
				break;
			case 2:
			case 3:
				pos.m_W = -pos.m_W;
				pos.m_X = getXforRoot2(tooth);
				break;
		}

		m_DestinationRootMask.Cls();
		if (toothDefaul.isImplant() == false)
			m_DestinationRootMask.PaintPicture(getRootClip(tooth.toothnumber(), aClip), pos.m_X, pos.m_Y,
					pos.m_W, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, color);

		// The root-surface symbol goes into the schematic box: full box width, top at
		// getYoffsetRoot_Bottom.
		pos = getRootSchematicsCoords(tooth);

		m_DestinationRootSchematicMask.Cls();
		if (toothDefaul.isImplant() == false)
			m_DestinationRootSchematicMask
					.PaintPicture(createSchematicSymbol(schmaClip, getToothBox(tooth.toothnumber()).getWidth(), tooth),
							pos.m_X, pos.m_Y, pos.m_W, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
							0x7FFFFFFF, color);
	}

	/**
	 * Scratch for horizontal placement: x is the box centre from getKeyNumbers, adj the resulting
	 * left edge or a per-quadrant adjustment, and w the signed width.
	 */
	private static class XadjW
	{
		private int x;

		private int adj;

		private int w;
	}

	/**
	 * Paints a schematic square clip into the crown click mask. Lower-jaw clips sit 33 entries
	 * further into the schematic sheet. getKeyNumbers replaces the x set in the second switch, so
	 * only the signed width survives from it; a 38-wide quadrant 1 box gets adj 7.
	 */
	private void cMaskPaintCrown_Square(ClipCrownSchematicType schP, int colorMode, Tooth tooth)
	{
		int w = 40;
		XadjW xadj = new XadjW();
		int yoffset;
		int clipIdxOffset;
		{
			switch (tooth.quadrantNumber())
			{
				default:
					Debug.AssertFalseVoid();
					return;
				case 1:
				case 2:
					// top jaw
					yoffset = m_CrownTopAT + 10;
					clipIdxOffset = 0;
					break;
				case 3:
				case 4:
					// bottom jaw
					yoffset = 8;
					clipIdxOffset = 33;
					break;
			}
		}
		{
			xadj.w = w;
			xadj.x = 0;
			switch (tooth.quadrantNumber())
			{
				default:
					Debug.AssertFalseVoid();
					return;
				case 1:
					xadj.x = 0;
					break;
				case 2:
					xadj.w = -w;
					xadj.x = getToothBox(tooth.toothnumber()).getWidth() - 3;
					break;
				case 3:
					xadj.w = -w;
					xadj.x = getToothBox(tooth.toothnumber()).getWidth() + 5;
					break;
				case 4:
					xadj.x = 0;
					break;
			}
		}
		{
			m_DestiantionMask.Cls();
			getKeyNumbers(tooth.quadrantNumber(), tooth.toothnumber(), xadj);
			m_DestiantionMask.PaintPicture(
					getSchematicClip(tooth.toothnumber(), new ClipCrownSchematicType(schP.intValue() + clipIdxOffset)),
					xadj.adj,
					yoffset,
					xadj.w, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	/**
	 * Paints a crown clip into m_DestiantionMask at the crown position. For quadrants 2 and 3 the
	 * width is -39 and x starts at the box width plus the base offset.
	 */
	private void cMaskPaintCrown(ClipCrownType cuP, int colorMode, Tooth tooth, PictureBox aBox)
	{
		int w = 0;
		IconPos pos = new IconPos();

		pos.m_Y = getYoffsetCrown(tooth);

		w = 39;
		pos.m_W = w;
		switch (tooth.quadrantNumber())
		{
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 4:
				pos.m_X = getXforCrown2(tooth);
				break;
			case 2:
			case 3:
				pos.m_W = -w;
				pos.m_X = aBox.getWidth() + getXforCrown2(tooth);
				break;
		}
		// adjust x and width for the resection
		CalcXandWcoordsFromResection(tooth, pos);

		m_DestiantionMask.Cls();
		m_DestiantionMask.PaintPicture(getCrownClip(tooth.toothnumber(), cuP), pos.m_X, pos.m_Y, pos.m_W, 0x7FFFFFFF,
				0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
	}

	/**
	 * Draws a schematic square from the sheet in two passes, as pcrWhiteMaskWithSymbol does for
	 * crown clips: the clip on a black background with mode 5, then the clip on a white background
	 * coloured black with mode 2. Lower-jaw clips are 33 entries further on.
	 */
	private void pcrWhiteMaskWithSymbol_square(ClipCrownSchematicType schP, Color schSymbolColor, Tooth tooth)
	{
		int clipIdxOffset = 0;
		switch (tooth.quadrantNumber())
		{
			default:
				Debug.AssertFalseVoid();
				return;
			case 1:
			case 2:
				// top jaw
				clipIdxOffset = 0;
				break;
			case 3:
			case 4:
				// bottom jaw
				clipIdxOffset = 33;
				break;
		}
		{// create the schematic clips only once
			// Same sheet and grid as getSchematicClip and the pontic helper; whichever runs first
			// loads it.
			if (m_SchematicClips == null) m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}
		{
			// Paint the square symbol on a black mask
			m_Mask.BackColor = Color.black;
			m_Mask.Cls();
			m_Mask.PaintPicture(m_SchematicClips.getSubImage(0 + schP.intValue() + clipIdxOffset), 0, 0, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 3);
			paintSquares2(m_Mask.image(), 5, tooth);

			// Paint the square symbol on a white mask
			m_Mask.BackColor = Color.white;
			m_Mask.Cls();
			m_Mask.PaintPicture(m_SchematicClips.getSubImage(0 + schP.intValue() + clipIdxOffset), 0, 0, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);

			{
				m_ColoredMask.BackColor = Color.black;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 5);
				paintSquares2(m_Mask.image(), 2, tooth);
			}
		}
	}

	/**
	 * Three passes into the root position. The first draws the clip on white with mode 6; the
	 * second and third each apply the colour via mode 5 and copy it with mode 2. dx and dy shift
	 * the clip inside the mask. The second and third Cls reuse the white BackColor set in the
	 * first pass.
	 */
	private void proOpaqueSymbol(ClipRootType aClip, Color schmaClip, Tooth mtooth, int dx, int dy)
	{
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			cPaintImgRoot(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			{
				m_ColoredMask.BackColor = schmaClip;
				m_ColoredMask.Cls();
				m_Mask.PaintPicture(m_ColoredMask.image(), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 5);
			}
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, aClip), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = schmaClip;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + dx, 0 + dy, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
	}

	/**
	 * Copies a mask image to the root position given by getXforRoot2 and getYoffsetRoot2.
	 */
	private void cPaintImgRoot(IPictureDisp aImg, int colorMode, Tooth tooth)
	{
		int yoffset = 0;
		int xoffset = 0;

		yoffset = getYoffsetRoot2(tooth);
		xoffset = getXforRoot2(tooth);
		{
			getToothBox(tooth.toothnumber()).PaintPicture(aImg, xoffset, yoffset, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	/**
	 * Base crown drawing, with getCrownClip choosing the primary or permanent sheet: the black
	 * mask clip with mode 6, then the design clip with mode 2, both at the crown offsets.
	 */
	private void cPaintCrown2(Tooth tooth)
	{
		IconPos pos = new IconPos();

		ClipCrownType cuPmask = ClipCrownType.PERM_MASK_BLACK;
		ClipCrownType cuP = ClipCrownType.PERM_DESIGN;

		pos.m_Y = getYoffsetCrown(tooth);

		pos.m_W = 39;

		pos.m_X = getXforCrown2(tooth);
		// adjust x and width for the resection
		CalcXandWcoordsFromResection(tooth, pos);
		{
			{
				getToothBox(tooth.toothnumber()).PaintPicture(getCrownClip(tooth.toothnumber(), cuPmask), pos.m_X,
						pos.m_Y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 6);
				getToothBox(tooth.toothnumber()).PaintPicture(getCrownClip(tooth.toothnumber(), cuP), pos.m_X, pos.m_Y,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}

		}
	}

	/**
	 * Root copy at x 0 with width 48 instead of the table offset, for symbols that position
	 * themselves inside the mask, such as the centred implant.
	 */
	private void cPaintImgRoot2(IPictureDisp aImg, int colorMode, Tooth tooth)
	{
		int yoffset = 0;
		int xoffset = 0;

		yoffset = getYoffsetRoot2(tooth);
		xoffset = 0;
		{
			getToothBox(tooth.toothnumber()).PaintPicture(aImg, xoffset, yoffset, 48, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, colorMode);
		}
	}

	/**
	 * The same three-pass opaque root drawing as the five-argument overload, with no shift.
	 */
	private void proOpaqueSymbol(ClipRootType BlackRoot, Color patientRed, Tooth mtooth)
	{
		int x = 0;
		int y = 0;
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			cPaintImgRoot(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			cPaintImgRoot(m_Mask.image(), 2, mtooth);
		}
	}

	/**
	 * Opaque root drawing through cPaintImgRoot2 (x 0, width 48), with the clip shifted by x and y
	 * inside the mask. cPaintRoot2 uses it to centre implants.
	 */
	private void proOpaqueSymbol2(ClipRootType BlackRoot, Color patientRed, Tooth mtooth, int x, int y)
	{
		ToothSiteType type = mtooth.toothnumber();
		{
			// Paint the root symbol on a white mask
			{
				m_Mask.BackColor = Color.white;
				m_Mask.Cls();
				m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
						0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			}
			cPaintImgRoot2(m_Mask.image(), 6, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			// paint colored mask
			cPaintImgRoot2(m_Mask.image(), 2, mtooth);
		}
		{
			m_Mask.Cls();
			m_Mask.PaintPicture(getRootClip(type, BlackRoot), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 2);
			m_ColoredMask.BackColor = patientRed;
			m_ColoredMask.Cls();
			m_Mask.PaintPicture(m_ColoredMask.image(), 0 + x, 0 + y, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF,
					0x7FFFFFFF, 0x7FFFFFFF, 5);
			cPaintImgRoot2(m_Mask.image(), 2, mtooth);
		}
	}

   /**
    * Draws the base root and returns its mask clip type. The labelled block picks a mask/design
    * pair from the kind of root and, for normal roots, from which roots are resected. A resection
    * pattern not covered leaves both null, so nothing is drawn and null is returned.
    */
   private ClipRootType
           cPaintRoot2(PictureBox pb, Tooth tooth) {
      Debug.AssertFalseVoid();
      // icon holds the mask clip, black holds the design clip drawn over it
      ClipRootType icon = (ClipRootType) null;
      ClipRootType black = (ClipRootType) null;
      selectClips: {
         if (tooth.isImplant()) {
            black = ClipRootType.PERM_IMPLANT;
            icon = ClipRootType.PERM_IMPLANT;
         } else if (tooth.isRootTip()) {
            black = ClipRootType.PERM_DESIGN_ROOT_TIP;
            icon = ClipRootType.PERM_MASK_BLACK_ROOT_TIP;
         } else if (tooth.isErupting()) {
            black = ClipRootType.PERM_ERUPTING;
            icon = ClipRootType.PERM_ERUPTING_MASK;
         } else if (tooth.isImpacted()) {
            black = ClipRootType.PERM_IMPACTED;
            icon = ClipRootType.PERM_IMPACTED_MASK;
         } else if (!tooth.isInUpperJaw()) {
            if (tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL)) {
               icon = ClipRootType.PERM_MASK_BLACK_DISTAL;
               black = ClipRootType.PERM_DESIGN_DISTAL;
            } else if (tooth.isRootResected(AreaType.ROOT_DISTAL) && !tooth.isRootResected(AreaType.ROOT_MESIAL)) {
               icon = ClipRootType.PERM_MASK_BLACK_MESIAL;
               black = ClipRootType.PERM_DESIGN_MESIAL;
            } else {
               icon = ClipRootType.PERM_MASK_BLACK;
               black = ClipRootType.PERM_DESIGN;
            }
         } else if (!tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL) && !tooth.isRootResected(AreaType.ROOT_LINGUAL) && !tooth.isRootResected(AreaType.ROOT_BUCCAL)) {
            icon = ClipRootType.PERM_MASK_BLACK;
            black = ClipRootType.PERM_DESIGN;
         } else {
            // For teeth 14 and 24, buccal or lingual resection alone shows the remaining buccal or
            // lingual root and leaves the block early.
            if (tooth.toothnumber() == ToothSiteType.TOOTH_14 || tooth.toothnumber() == ToothSiteType.TOOTH_24) {
               if (tooth.isRootResected(AreaType.ROOT_LINGUAL) && !tooth.isRootResected(AreaType.ROOT_BUCCAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_BUCCAL;
                  black = ClipRootType.PERM_DESIGN_BUCCAL;
                  break selectClips;
               }

               if (tooth.isRootResected(AreaType.ROOT_BUCCAL) && !tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_LINGUAL;
                  black = ClipRootType.PERM_DESIGN_LINGUAL;
                  break selectClips;
               }
            }

            // Lingual resected alone shows the mesial and distal roots. The if statements below
            // are not exclusive, so a later match overwrites an earlier one.
            if (tooth.isRootResected(AreaType.ROOT_LINGUAL) && !tooth.isRootResected(AreaType.ROOT_BUCCAL) && !tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL)) {
               icon = ClipRootType.PERM_MASK_BLACK_MD;
               black = ClipRootType.PERM_DESIGN_MD;
            } else {
               if (tooth.isRootResected(AreaType.ROOT_MESIAL) && tooth.isRootResected(AreaType.ROOT_DISTAL) && !tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_LINGUAL;
                  black = ClipRootType.PERM_DESIGN_LINGUAL;
               }

               if (!tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL) && tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_MD;
                  black = ClipRootType.PERM_DESIGN_MD;
               }

               if (tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL) && !tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_DL;
                  black = ClipRootType.PERM_DESIGN_DL;
               }

               if (!tooth.isRootResected(AreaType.ROOT_MESIAL) && tooth.isRootResected(AreaType.ROOT_DISTAL) && tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_MESIAL;
                  black = ClipRootType.PERM_DESIGN_MESIAL;
               }

               if (tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL) && tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_DISTAL;
                  black = ClipRootType.PERM_DESIGN_DISTAL;
               }

               if (tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL) && tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_DISTAL;
                  black = ClipRootType.PERM_DESIGN_DISTAL;
               }

               if (!tooth.isRootResected(AreaType.ROOT_MESIAL) && tooth.isRootResected(AreaType.ROOT_DISTAL) && !tooth.isRootResected(AreaType.ROOT_LINGUAL)) {
                  icon = ClipRootType.PERM_MASK_BLACK_LM;
                  black = ClipRootType.PERM_DESIGN_LM;
               }
            }
         }
      }

      int yoffsetRoot2 = getYoffsetRoot2(tooth);
      int iWidth;
      // Width 40 for primary roots and 50 for permanent ones, both starting at the table x offset.
      if (tooth.isPrimary()) {
         iWidth = 40;
      } else {
         iWidth = 50;
      }

      int xforRoot2 = getXforRoot2(tooth);
      // Implants are drawn centred in dark green; the offset width/2 - 20 is -1 for a 38-wide box.
      if (tooth.isImplant()) {
         int i = getToothBox(tooth.toothnumber()).getWidth() / 2 - 20;
         this.proOpaqueSymbol2(icon, DRColors.darkGreen, tooth, i, 0);
      } else {
         // The mask is drawn first with mode 6, then the design with mode 2, as for the crown.
         if (icon != null) {
            pb.PaintPicture(getRootClip(tooth.toothnumber(), icon), xforRoot2, yoffsetRoot2, iWidth, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
         }

         if (black != null) {
            pb.PaintPicture(getRootClip(tooth.toothnumber(), black), xforRoot2, yoffsetRoot2, iWidth, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
         }
      }

      // The mask type is returned so that paintRoot can clip the post to it.
      return icon;
   }

   /**
    * Copies an image into the root-surface schematic box with the given mode.
    */
   private void
           crpPrimitive_Schematic(IPictureDisp hdc, PictureBox pb, int tom, Tooth tooth) {
      IconPos rsc = this.getRootSchematicsCoords(tooth);
      pb.PaintPicture(hdc, rsc.m_X, rsc.m_Y, rsc.m_W, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

   /**
    * Draws six horizontal guide lines across the root band, in a colour 15 darker than the box
    * background. Upper teeth get y 118, 107, 96, 85, 74 and 63; lower teeth get 50, 61, 72, 83, 94
    * and 105.
    */
   private void
           Background_Grid(Tooth t) {
      int lines = 5;
      int[] sq = new int[lines + 1];
      int nBoxWidth = this.getToothBox(t.toothnumber()).getWidth();
      if (Tooth.isPremolar(t.toothnumber())) {
         this.getToothBox(t.toothnumber()).ForeColor = DarkerVersion(DRColors.BackgroundGray, 15);
      } else {
         this.getToothBox(t.toothnumber()).ForeColor = DarkerVersion(DRColors.Background, 15);
      }

      for (int i = 0; i <= lines; ++i) {
         if (t.isInUpperJaw()) {
            sq[i] = this.getYoffsetRoot_PlainQ12();
         } else {
            sq[i] = this.getYoffsetRoot_PlainQ34();
         }

         switch (t.quadrantNumber()) {
            case 1:
            case 2:
               sq[i] = sq[i] - i * 11 + 68;
               break;
            case 3:
            case 4:
               sq[i] += i * 11;
               break;
            default:
               Debug.AssertFalseVoid();
         }

         // The style alternates between 8 and 0, starting with 8, and the box is left at style 8.
         if (i % 2 == 0) {
            this.getToothBox(t.toothnumber()).DrawStyle = 8;
         } else {
            this.getToothBox(t.toothnumber()).DrawStyle = 0;
         }

         this.getToothBox(t.toothnumber()).Line(0, sq[i], nBoxWidth, sq[i], NOPCOLOR, NOPOBJECT);
      }

      this.getToothBox(t.toothnumber()).DrawStyle = 8;
   }

   /**
    * Copies a schematic square to the crown area with width 47 or -48. The adj from getKeyNumbers
    * is replaced: Q1 -12, Q2 12, Q3 20, Q4 -20. The final x is centre plus adj, e.g. 7 for a
    * 38-wide Q1 box. y is the crown top plus 10 upper (135) or plus 6 lower (9).
    */
   private void
           paintSquares2(IPictureDisp hdc, int tom, Tooth t) {
      XadjW x = new XadjW();
      int yOffsetR;
      if (t.isInUpperJaw()) {
         yOffsetR = this.getYoffsetCrown_PlainQ12();
      } else {
         yOffsetR = this.getYoffsetCrown_PlainQ34();
      }

      x.w = 47;
      this.getKeyNumbers(t.quadrantNumber(), t.toothnumber(), x);
      switch (t.quadrantNumber()) {
         case 1:
            x.adj = -12;
            yOffsetR += 10;
            break;
         case 2:
            x.adj = 12;
            x.w = -48;
            yOffsetR += 10;
            break;
         case 3:
            x.w = -48;
            x.adj = -(x.w / 2) - 4;
            yOffsetR += 6;
            break;
         case 4:
            x.adj = -(x.w / 2) + 3;
            yOffsetR += 6;
            break;
         default:
            Debug.AssertFalseVoid();
      }

      this.getToothBox(t.toothnumber()).PaintPicture(hdc, x.x + x.adj, yOffsetR, x.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

   /**
    * Simpler variant: width 40 and adj -12 in every quadrant, with the same y offsets as
    * paintSquares2.
    */
   private void
           paintSquares(IPictureDisp hdc, int tom, Tooth t) {
      XadjW x = new XadjW();
      int yOffsetR;
      if (t.isInUpperJaw()) {
         yOffsetR = this.getYoffsetCrown_PlainQ12();
      } else {
         yOffsetR = this.getYoffsetCrown_PlainQ34();
      }

      x.w = 40;
      this.getKeyNumbers(t.quadrantNumber(), t.toothnumber(), x);
      if (t.isInUpperJaw()) {
         x.adj = -12;
         yOffsetR += 10;
      } else {
         x.adj = -12;
         yOffsetR += 6;
      }

      this.getToothBox(t.toothnumber()).PaintPicture(hdc, x.x + x.adj, yOffsetR, x.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

   /**
    * Sets x to the box centre and adj to a left edge: centre -12 for Q1, +12 for Q2, + half of |w|
    * for Q3 and - half of |w| for Q4. For a 38-wide box and w 40, Q3 gives 39 and Q4 gives -1.
    * Callers must set w first.
    */
   private void
           getKeyNumbers(int nQuad, ToothSiteType t, XadjW x) {
      x.x = this.getToothBox(t).getWidth() / 2;
      switch (nQuad) {
         case 1:
            x.adj = x.x - 12;
            break;
         case 2:
            x.adj = x.x + 12;
            break;
         case 3:
            x.adj = x.x + Math.abs(x.w) / 2;
            break;
         case 4:
            x.adj = x.x - Math.abs(x.w) / 2;
            break;
         default:
            Debug.AssertFalseVoid();
      }

   }

   /**
    * Copies hDCIcon itself into the box at pos with mode 6. paintIcon2 uses it for the white arrow
    * body before drawing the outline with PaintColorSymbol.
    */
   private void
           PaintColorSymbol2(IPictureDisp hDCIcon, IconPos pos, PictureBox pb, Color color) {
      View.m_Mask.BackColor = Color.white;
      View.m_Mask.Cls();
      View.m_Mask.PaintPicture(hDCIcon, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);
      pb.PaintPicture(hDCIcon, pos.m_X, pos.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, Integer.MAX_VALUE, 6);
   }

   /**
    * Colours an icon: the icon into m_Mask, the colour over it with mode 5, and the result into
    * the box at pos with mode 2. Cls keeps m_Mask's last BackColor.
    */
   private void
           PaintColorSymbol(IPictureDisp hDCIcon, IconPos pos, PictureBox pb, Color color) {
      View.m_Mask.Cls();
      View.m_Mask.PaintPicture(hDCIcon, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
      View.m_ColoredMask.BackColor = color;
      View.m_ColoredMask.Cls();
      View.m_Mask.PaintPicture(View.m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
      pb.PaintPicture(View.m_Mask.image(), pos.m_X, pos.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, Integer.MAX_VALUE, 2);
   }

   /**
    * Returns one crown sprite. The sheet row comes from the tooth-to-row table and the column from
    * the symbol, at index row*cols()+symbol; e.g. row 7 and symbol 3 give 7*cols()+3. Primary and
    * permanent teeth use separate sheets, chosen from the model's tooth and loaded on first use.
    */
   private IPictureDisp
           getCrownClip(ToothSiteType t, ClipCrownType eSymbol) {
      IPictureDisp hDC;
      if (this.m_Model.getTooth(t).isPrimary()) {
         if (m_PrimaryCrownClips == null) {
            m_PrimaryCrownClips = new PictureClip("g2000.gif", 10, 43);
         }

         hDC = m_PrimaryCrownClips.getSubImage(m_ToothToClipRowIncedious.get(t) * m_PrimaryCrownClips.cols() + eSymbol.intValue());
      } else {
         if (m_CrownClips == null) {
            m_CrownClips = new PictureClip("g1000.gif", 16, 43);
         }

         hDC = m_CrownClips.getSubImage(m_ToothToClipRow.get(t) * m_CrownClips.cols() + eSymbol.intValue());
      }

      return hDC;
   }

   /**
    * Root-surface box placement: x 0, full box width, y 105 upper or 50 lower.
    */
   private IconPos
           getRootSchematicsCoords(Tooth t) {
      ToothSiteType type = t.toothnumber();
      IconPos xy = new IconPos();
      xy.m_Y = getYoffsetRoot_Bottom(t.quadrantNumber());
      xy.m_W = this.getToothBox(type).getWidth();
      xy.m_X = 0;
      return xy;
   }

   /**
    * Draws the root-surface box: an optional highlight band, then a 14-pixel white box with a
    * black border and both diagonals, forming the four triangles. Upper: box 105..119, band
    * 103..125. Lower: box 50..64, band 44..66.
    */
   private void
           cPaintRootSchematics(Tooth t) {
      ToothSiteType type = t.toothnumber();
      IPictureDisp pp = this.getToothBox(type);
      int nBoxWidth = pp.getWidth();
      int nBoxHeight = 14;
      int nYBottom = getYoffsetRoot_Bottom(t.quadrantNumber());
      // The band appears when only the root surface, not the whole root, is illuminated. Marked
      // teeth use the marked+illuminated colour.
      if (t.isIlluminated(AreaType.ROOT_SURFACE) && !t.isIlluminated(AreaType.ROOT)) {
         Color ccc = this.getBGcolorIlluminated(type);
         if (t.isMarked()) {
            ccc = this.getBGcolorMarkedIlluminated(type);
         }

         if (t.quadrantNumber() != 3 && t.quadrantNumber() != 4) {
            pp.Line(0, nYBottom - 2, nBoxWidth - 1, nYBottom + 5 + 15, ccc, BF);
         } else {
            pp.Line(0, nYBottom - 6, nBoxWidth - 1, nYBottom + 16, ccc, BF);
         }
      }

      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.white, BF);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, B);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, NOPOBJECT);
      pp.Line(0, nYBottom + nBoxHeight, nBoxWidth - 1, nYBottom, Color.black, NOPOBJECT);
   }

   /**
    * Denture abutment cap: the same band rule and box as the root-surface schematic, filled with c
    * and bordered black, without diagonals.
    */
   private void
           cPaintRootDentureAbutment(Tooth t, Color c) {
      ToothSiteType type = t.toothnumber();
      IPictureDisp pp = this.getToothBox(type);
      int nBoxWidth = pp.getWidth();
      int nBoxHeight = 14;
      int nYBottom = getYoffsetRoot_Bottom(t.quadrantNumber());
      if (t.isIlluminated(AreaType.ROOT_SURFACE) && !t.isIlluminated(AreaType.ROOT)) {
         Color ccc = this.getBGcolorIlluminated(type);
         if (t.isMarked()) {
            ccc = this.getBGcolorMarkedIlluminated(type);
         }

         if (t.quadrantNumber() != 3 && t.quadrantNumber() != 4) {
            pp.Line(0, nYBottom - 2, nBoxWidth - 1, nYBottom + 5 + 15, ccc, BF);
         } else {
            pp.Line(0, nYBottom - 6, nBoxWidth - 1, nYBottom + 16, ccc, BF);
         }
      }

      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, c, BF);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, B);
   }

   /**
    * Root sprite lookup, as in getCrownClip but with the root sheets and, for permanent teeth, the
    * root row table.
    */
   private IPictureDisp
           getRootClip(ToothSiteType t, ClipRootType eSymbol) {
      IPictureDisp hDC;
      if (this.m_Model.getTooth(t).isPrimary()) {
         if (m_PrimaryRootClips == null) {
            m_PrimaryRootClips = new PictureClip("g2001.gif", 10, 49);
         }

         hDC = m_PrimaryRootClips.getSubImage(m_ToothToClipRowIncedious.get(t) * m_PrimaryRootClips.cols() + eSymbol.intValue());
      } else {
         if (m_RootClips == null) {
            m_RootClips = new PictureClip("g1001.gif", 16, 52);
         }

         hDC = m_RootClips.getSubImage(m_ToothToClipRowRoot.get(t) * m_RootClips.cols() + eSymbol.intValue());
      }

      return hDC;
   }

   /**
    * Icon sprite from a one-row sheet; the index is the symbol's intValue.
    */
   private IPictureDisp
           getIconClip(ClipIconType eSymbol) {
      if (m_IconClips == null) {
         m_IconClips = new PictureClip("g3001.gif", 1, 13);
      }

      return m_IconClips.getSubImage(eSymbol.intValue());
   }

   /**
    * Copies a crown mask to the crown position (getXforCrown2, getYoffsetCrown) with the given
    * mode.
    */
   private void
           cPaintImgCrown(IPictureDisp hDC, int tom, Tooth tooth) {
      IconPos xy = new IconPos();
      xy.m_Y = getYoffsetCrown(tooth);
      xy.m_W = 48;
      xy.m_X = getXforCrown2(tooth);
      CalcXandWcoordsFromResection(tooth, xy);
      this.getToothBox(tooth.toothnumber()).PaintPicture(hDC, xy.m_X, xy.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

   /**
    * Retention pins: short dark green ticks, 3 pixels high, spread across the box. With width 38
    * and 3 pins the step is 12, giving x 5, 17 and 29. y is 121 for upper teeth and 46 for lower
    * ones. Callers pass nPins > 0.
    */
   private void
           PaintRetPins(int quad, ToothSiteType t, int nPins, PictureBox pb) {
      int gw = pb.getWidth();
      // Always evaluates to 0.
      int nLeftX = gw / 2 - gw / 2;
      int yCoord = 0;
      switch (quad) {
         case 1:
         case 2:
            yCoord = getYoffsetCrown_PlainQ12() - 4;
            break;
         case 3:
         case 4:
            yCoord = getYoffsetRoot_PlainQ34() - 4;
            break;
         default:
            yCoord = Debug.AssertFalseInt();
      }

      for (int i = 1; i <= nPins; ++i) {
         int nXPos = nLeftX + 5 + gw / nPins * (i - 1);
         pb.Line(nXPos, yCoord, nXPos, yCoord + 3, DRColors.darkGreen, null);
      }

   }

    /**
     * With bTransparent true: the clip into m_Mask (mode 2), the colour over it (mode 5), then a
     * copy to the crown (mode 2). With false it delegates to pcrOpaqueSymbol; every call in this
     * class passes false.
     */
    private void pcrTransparentSymbol(ClipCrownType eVBCrownSymbol, Color c, boolean bTransparent, Tooth tooth) {
        // setup new maske
        if (bTransparent == true) {
            // eigentliches Bild in die helper-Zwischenschicht eintragen
            m_Mask.Cls();
            m_Mask.PaintPicture(getCrownClip(tooth.toothnumber(), eVBCrownSymbol), 0,
                    0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, 2);
            // Farbe c in die helper-Maske eintragen
            m_ColoredMask.BackColor = c;
            m_ColoredMask.Cls();
            m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
            //
            cPaintImgCrown(m_Mask.image(), 2, tooth);
        } else { // opaque farbe ?
            pcrOpaqueSymbol(eVBCrownSymbol, c, tooth);
        }
    }

    /**
     * Three-step opaque crown symbol. First a mask is made from the clip (mode 7), the rectangle
     * 0,50..39,120 is blacked out, and the result is copied with mode 5. Then the clip plus colour
     * is copied with mode 2, twice.
     */
    private void pcrOpaqueSymbol(ClipCrownType eVBCrownSymbol, Color c, Tooth tooth) {
        // A null colour means no finding. This early return is what makes the NONE entries in the
        // colour tables invisible.
        if (c == null) { // nothing to do
            return;
        }

        // 1.Schritt: eine schwarz/weiß-Maske für das opake Operationssymbol erstellen
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(tooth.toothnumber(), eVBCrownSymbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                7);
        // Die Formmatze schwarz färben
        m_Mask.Line(0, 50, 39, 120, Color.black, BF);
        //
        cPaintImgCrown(m_Mask.image(), 5, tooth);
        // 2.Schritt: das Maskenraster ins helper schreiben
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(tooth.toothnumber(), eVBCrownSymbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
        //
        cPaintImgCrown(m_Mask.image(), 2, tooth);

        //
        //////////////////////////////////////////////
        //3.Schritt: Raster und Farbe ein zweites Mal
        //     in die Krone einarbeiten
        //////////////////////////////////////////////
        //
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(tooth.toothnumber(), eVBCrownSymbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        //
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, 5);
        //
        cPaintImgCrown(m_Mask.image(), 2, tooth);
    }

    //
    ////////////////////////////////////////////////////////////////
    ///  Das Kronenraster in die Zahnbox malen (gespiegelt für Quadrant 2 und 3)
    ////////////////////////////////////////////////////////////////
    //
    private void cPaintCrownGrid(IPictureDisp disp, int mode,
                                 Tooth tooth) {
        // Crown image at the crown top. Quadrants 1 and 4 use width 40 at the base x; quadrants 2
        // and 3 use width -40 starting from the box width plus the base x.
        int x, dx;
        int y;
        x = 0;
        dx = 0;
        //
        ToothSiteType nT = tooth.toothnumber();
        y = getYoffsetCrown(tooth);
        switch (tooth.quadrantNumber()) {
            case 1:
            case 4: // 1. oder 4.Quad
                dx = 40;
                x = getXforCrown2(tooth);
                //
                break;
            case 2:
            case 3: // 2. oder 3.Quad: gespiegelt
                dx = -40;
                x = getToothBox(nT).getWidth();
                //
                x += getXforCrown2(tooth);
                break;
            default:
                Debug.AssertFalseVoid();
                break;
        }
        // Zahn malen
        getToothBox(tooth.toothnumber()).PaintPicture(disp, x, y,
                dx, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE, mode);
    }

    /**
     * Schematic sheet entry selected by symbol alone; callers add the lower-jaw offset 33 or the
     * row offset cols() themselves.
     */
    private IPictureDisp getSchematicClip(ToothSiteType nT, ClipCrownSchematicType eCrownSchematicType) {
        IPictureDisp result;
        if (m_SchematicClips == null) {
            m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
        }
        result = m_SchematicClips.getSubImage(eCrownSchematicType.intValue());
        return result;
    }
    //
    ////////////////////////////////////////////////////////////////////////
    // Bild mit dem Offset eines Pontic-Symbols über die ganze Breite in die Zahnbox malen
    ////////////////////////////////////////////////////////////////////////
    //
    private void cPaintImgCrown_Pontic(IPictureDisp disp, int mode,
                                       Tooth tooth) {
        // Pontic image across the full box width, at y 130 upper or 3 lower.
        int x, y;
        x = 0;
        y = getYoffsetCrown_Pontic(tooth.quadrantNumber());
        //
        int dx = getToothBox(tooth.toothnumber()).getWidth();
        // Zahn malen
        getToothBox(tooth.toothnumber()).PaintPicture(disp, x, y,
                dx, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, mode);
    }

    //
    //////////////////////////////////////////////////////////////
    //   Die Abutment-Connectoren mesial und distal zeichnen
    //////////////////////////////////////////////////////////////
    //
    private void paintAbutmentConnectors(Tooth tooth) {

        // Connector boxes 15 pixels wide at the box edges, mesial on the right and distal on the
        // left. In the unflipped drawing the right side faces the midline for quadrants 1 and 4,
        // and the later flip moves it to the left for 2 and 3, again toward the midline. Colours:
        // grey for temporary, light green for ceramic, dark green otherwise.
        int h = 10;
        // Für temporär wird optisch ein graues Viereck
        // eingeblendet
        Color c;
        if (tooth.isCrown(CrownKindType.TEMPORARY)) {
            c = DRColors.Gray;
        } else {
            if (tooth.isCrown(CrownKindType.CERAMIC)) {
                c = DRColors.LightGreen;
            } else {
                c = DRColors.darkGreen;
            }
        }
        //
        int y0;
        // Permanent connectors start 22 below the abutment base (147 upper, 10 lower) and are 11
        // high, the same band as pontic bars. Primary connectors start 23 below the base and are
        // 10 high.
        if (tooth.isPrimary()) {
            y0 = 23; // Ein 1pixel nach unten!
            int y = getYoffsetCrown_Abutment(tooth.quadrantNumber());
            y += y0;
            y0 = y;
            h = 10;
        } else {
            y0 = 22;
            y0 += getYoffsetCrown_Abutment(tooth.quadrantNumber());
            h = 11;
        }
        ToothSiteType toothno = tooth.toothnumber();
        //
        int xr;
        //////////////////////////////////////////////////
        //..Breite der gesamten Pane ist verfügbar !
        //////////////////////////////////////////////////
        xr = getToothBox(toothno).getWidth();
        //
        if (tooth.connectMesial(false) == true) {
            //rechts mit Kasten ausmalen:
            getToothBox(toothno).Line(xr - 15, y0, xr, y0 + h, c, BF);

        }
        //
        if (tooth.connectDistal(false) == true) {
            //links mit Kasten ausmalen:
            getToothBox(toothno).Line(0, y0, +15, y0 + h, c, BF);
        }
    }

    ///////////////////////////////////////////////////////////////
    //  Pontic-Symbol in transparenter Weise
    //   in der Farbe c einzeichnen
    //////////////////////////////////////////////////////////////
    //
    private void pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType eVBCrownSymbol, Color c, Tooth tooth) {
        // 	setup new mask
        m_Mask.BackColor = Color.black;
        // Pontic symbol from row 1 of the schematic sheet: the clip on a black background is
        // copied with mode 5, then the clip on a white background is coloured and copied with mode
        // 2, across the full box width.
        m_Mask.Cls(); // hintergrund schwarz !
        // get the crown symbol;
        if (m_SchematicClips == null) {
            m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
        }
        m_Mask.PaintPicture(m_SchematicClips.getSubImage((1 * m_SchematicClips.cols()) + eVBCrownSymbol.intValue()), 0, 0,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
        //
        cPaintImgCrown_Pontic(m_Mask.image(), 5, tooth);
        //
        // 												Alle weißen Stellen transparent machen
        //////////////////////////////////////////////////
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();
        m_Mask.PaintPicture(m_SchematicClips.getSubImage((1 * m_SchematicClips.cols()) +
                eVBCrownSymbol.intValue()), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        //
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, 5);
        //
        cPaintImgCrown_Pontic(m_Mask.image(), 2, tooth);
    }

    ///////////////////////////////////////////////////////////////
    /// Das schematische Symbol aus vier Dreiecken
    ///  als Bild erzeugen
    ////////////////////////////////////////////////////////////////
    //
    private IPictureDisp createSchematicSymbol(ClipCrownSchematicType kind, int wx, Tooth tooth) {
        // 	setup new schematic symbol
        IPictureDisp result;
        // Builds a wx-by-15 white image with four triangles meeting near the centre: top p2
        // (buccal), bottom p1 (lingual), left p4 (distal), right p3 (mesial). For the click mask
        // all four are filled in distinct colours; otherwise one triangle is drawn in a style
        // chosen by kind. A new image is made on every call.
        Polygon p1, p2, p3, p4;
        // a) p2 oben = bukkal
        // b) p1 unten = lingual
        // c) p3 rechts = mesial
        // d) p4 links = distal
        //
        result = new IPictureDisp(0, 0, wx, 15);
        result.BackColor = Color.white;
        result.Cls(); // hintergrund weiß !
        //
        int wy = 15;
        // For wx 38 the top triangle is (0,0),(37,0),(19,7) and the bottom one
        // (0,14),(37,14),(19,8), so their tips are on adjacent rows and do not overlap.
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];

        //Polygondaten
        //1.dreieck
        xPoints[0] = 0;
        yPoints[0] = 0;
        xPoints[1] = wx - 1;
        yPoints[1] = 0;
        xPoints[2] = wx / 2;
        yPoints[2] = wy / 2; // Spitze
        p2 = new Polygon(xPoints, yPoints, 3);
        //
        //2.Dreieck
        xPoints[0] = 0;
        yPoints[0] = wy - 1;
        xPoints[1] = wx - 1;
        yPoints[1] = wy - 1;
        xPoints[2] = wx / 2;
        yPoints[2] = (wy / 2) + 1; // Spitze
        p1 = new Polygon(xPoints, yPoints, 3);
        //3.Dreieck
        xPoints[0] = 0;
        yPoints[0] = 1;
        xPoints[1] = (wx / 2) - 1;
        yPoints[1] = wy / 2;
        xPoints[2] = 0;
        yPoints[2] = wy - 2;
        p4 = new Polygon(xPoints, yPoints, 3);
        //
        //4. Dreieck
        xPoints[0] = wx - 1;
        yPoints[0] = 1;
        xPoints[1] = (wx / 2) - 1;
        yPoints[1] = wy / 2;
        xPoints[2] = wx - 1;
        yPoints[2] = wy - 2;
        p3 = new Polygon(xPoints, yPoints, 3);

        //========================
        // Im Unterkiefer oben und unten tauschen
        if (tooth.quadrantNumber() >= 3) {
            // The lower jaw swaps top and bottom, putting buccal at the bottom. testClick's colour
            // mapping follows the triangle, not its position.
            Polygon p0 = p1;
            p1 = p2;
            p2 = p0;
        }
        // Click-mask colours: buccal blue, lingual yellow, mesial red, distal green. testClick
        // reads these back from m_DestinationRootSchematicMask.
        if (kind == ClipCrownSchematicType.ROOT_CLICK_MASK) {
            // p1 bis p4 mit den jeweiligen Farben kolorieren!
            result.Polygon(p2, Color.blue, true);
            //
            result.Polygon(p1, Color.yellow, true);
            //
            result.Polygon(p3, Color.red, true);
            //
            result.Polygon(p4, Color.green, true);
            //
        } else {
            //
            Polygon pSel = null;
            // bRoot 1 marks a hollow (selection) triangle; bGingival 1 marks recurring caries and
            // 2 marks a defect.
            int bRoot, bGingival;
            bRoot = bGingival = 0;
            if (kind == ClipCrownSchematicType.ROOT_BUCCAL) {
                pSel = p2;
            }
            if (kind == ClipCrownSchematicType.ROOT_MESIAL) {
                pSel = p3;
            }
            if (kind == ClipCrownSchematicType.ROOT_LINGUAL) {
                pSel = p1;
            }
            if (kind == ClipCrownSchematicType.ROOT_DISTAL) {
                pSel = p4;
            }
            if (kind == ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL) {
                pSel = p2;
                bRoot = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_HOLLOW_MESIAL) {
                pSel = p3;
                bRoot = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL) {
                pSel = p1;
                bRoot = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_HOLLOW_DISTAL) {
                pSel = p4;
                bRoot = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_RECURRING_BUCCAL) {
                pSel = p2;
                bGingival = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_RECURRING_MESIAL) {
                pSel = p3;
                bGingival = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_RECURRING_LINGUAL) {
                pSel = p1;
                bGingival = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_RECURRING_DISTAL) {
                pSel = p4;
                bGingival = 1;
            }
            if (kind == ClipCrownSchematicType.ROOT_DEFECT_BUCCAL) {
                pSel = p2;
                bGingival = 2;
            }
            if (kind == ClipCrownSchematicType.ROOT_DEFECT_MESIAL) {
                pSel = p3;
                bGingival = 2;
            }
            if (kind == ClipCrownSchematicType.ROOT_DEFECT_LINGUAL) {
                pSel = p1;
                bGingival = 2;
            }
            if (kind == ClipCrownSchematicType.ROOT_DEFECT_DISTAL) {
                pSel = p4;
                bGingival = 2;
            }
            //
            if (bRoot != 0) {
                // Hollow: a 2-pixel black outline only.
                result.Polygon(pSel, Color.black, false, (float) 2.0);
            } else {
                if (bGingival == 1) {
                    // Gingiva-Symbol in die Mitte des Dreiecks setzen
                    Rectangle r2 = pSel.getBounds();
                    // Recurring caries: the gingival icon, placed 2 pixels up and left of the
                    // centre of the triangle's bounding box.
                    r2.x += r2.width / 2 - 2;
                    r2.y += r2.height / 2 - 2;
                    result.PaintPicture(getIconClip(ClipIconType.GINGIVAL), r2.x, r2.y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                            Integer.MAX_VALUE, 2);
                } else {
                    if (bGingival == 2) {
                        // Defect: a filled triangle overlaid with the raster image in mode 6.
                        result.Polygon(pSel, Color.black, true);
                        //
                        result.PaintPicture(m_Raster, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
                        GDB.drawImage(result.getImage(), 0, 0, 0, 0);
                    } else {
                        result.Polygon(pSel, Color.black, true);
                    }
                }
            }
            GDB.drawImage(result.getImage(), 0, 0, 0, 0);
        }
        //
        return result;
    }

    //// Die Crown- und  Bridge-Symbole in schwarz- farbig
    ////  als Maske ausgeben
    ////////////////////////////////////////////////////////////////
    //
    private void proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType eVBCrownSymbol, Color c, Tooth tooth) {
        // A null colour (no finding) returns early.
        if (c == null) {
            return;
        }
        // 	setup new mask
        int x = getToothBox(tooth.toothnumber()).getWidth();

        // The symbol is built twice, once on a black and once on a white background. The first is
        // copied with mode 5; the second is coloured and copied with mode 2, both into the
        // root-surface box.
        m_Mask.BackColor = Color.black;
        m_Mask.Cls(); // hintergrund schwarz !
        m_Mask.PaintPicture(createSchematicSymbol(eVBCrownSymbol, x, tooth), 0, 0,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
        //
        crpPrimitive_Schematic(m_Mask.image(), getToothBox(tooth.toothnumber()), 5, tooth);
        // weiße Stellen transparent einfärben
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();
        m_Mask.PaintPicture(createSchematicSymbol(eVBCrownSymbol, x, tooth), 0, 0,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        //
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, 5);
        //
        crpPrimitive_Schematic(m_Mask.image(), getToothBox(tooth.toothnumber()), 2, tooth);
    }

    //
    // Rootsymbol für verschied. root = ClipRootType.ROOT_* in transparenter Weise einzeichnen
    private void proWhiteMaskWithSymbol(ClipRootType eRootSymbol, Color c, Tooth tooth) {
        // The same two-pass drawing as proWhiteMaskWithSymbol_Schematic, using a root clip at the
        // root position.
        ToothSiteType t;
        //
        t = tooth.toothnumber();

        // 	setup new mask
        m_Mask.BackColor = Color.black;
        m_Mask.Cls(); // hintergrund schwarz !
        m_Mask.PaintPicture(getRootClip(t, eRootSymbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                3);
        //
        cPaintImgRoot(m_Mask.image(), 5, tooth);
        // Maske negativ erzeugen
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(t, eRootSymbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        //
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, 5);
        //
        cPaintImgRoot(m_Mask.image(), 2, tooth);
    }

    /////////////////////////////////////////////////////////
    /// Implant root
    /////////////////////////////////////////////////////////
    //
    private void proWhiteMaskWithSymbolImplant(ClipRootType eRootSymbol, Color c, Tooth tooth) {
        // Centres the implant clip: xo cancels getXforRoot2, which cPaintImgRoot adds back. With
        // root offset 11 in a 38-wide box, xo = -11 + 19 - 20 = -12 and the clip lands at -1, the
        // same spot cPaintRoot2 uses.
        ToothSiteType t;
        // Implantat mittig in der Zahnbox ausrichten
        int xo = getXforRoot2(tooth);
        xo = -xo + (getToothBox(tooth.toothnumber()).getWidth() / 2 - 20);
        int y = 0;
        //
        t = tooth.toothnumber();
        //
        // 	setup new mask
        m_Mask.BackColor = Color.black;
        m_Mask.Cls(); // hintergrund schwarz !
        m_Mask.PaintPicture(getRootClip(t, eRootSymbol), xo, y,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
        //
        cPaintImgRoot(m_Mask.image(), 5, tooth);
        // Maske negativ erzeugen
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(t, eRootSymbol), xo, y,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        //
        m_ColoredMask.BackColor = c;
        m_ColoredMask.Cls();
        //
        m_Mask.PaintPicture(m_ColoredMask.image(), xo, y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
        //
        cPaintImgRoot(m_Mask.image(), 2, tooth);
    }

    /////////////////////////////////////////////////////////
    ///  Rootsymbol als Maske in die Zahnbox malen,
    ///  danach die Maske weiß löschen
    /////////////////////////////////////////////////////////
    //
    private void proWhiteMaskWithSymbol_FAST(ClipRootType eRootSymbol, Color c, Tooth tooth) {
        // 	setup new mask
        ToothSiteType t = tooth.toothnumber();
        // Runs only the first pass, then clears m_Mask to white, so the next helper that only
        // calls Cls gets a white background.
        m_Mask.BackColor = Color.black;
        m_Mask.Cls(); // hintergrund schwarz !
        // get the clip
        m_Mask.PaintPicture(getRootClip(t, eRootSymbol), 0, 0,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
        //
        cPaintImgRoot(m_Mask.image(), 5, tooth);
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();
    }

    //
    ////////////////////////////////////////////////////////////////////////
    // Pontic-Verbinder über die ganze Breite der Zahnbox zeichnen
    ////////////////////////////////////////////////////////////////////////
    //
    private void paintPonticConnectors(Tooth tooth) {
        // Draws the bridge bar across the whole pontic box. For permanent teeth it starts at y 147
        // upper or 10 lower and is 11 high; for primary teeth it starts 13 below the base and is
        // 10 high.
        int y1, h;
        ToothSiteType nLeft;
        ToothSiteType t;
        t = tooth.toothnumber();
        int wx = getToothBox(t).getWidth();
        // Mouth.nextLeft can return null at the end of a row. An abutment neighbour on the left is
        // invalidated so that its next paintItem call repaints it.
        nLeft = Mouth.nextLeft(t);
        if (nLeft != null) {
            if (m_Model.getTooth(nLeft).isAbutment() == true) {
                m_Model.getTooth(nLeft).invalidateTooth(); // definitiv erzwingen...
            }
        }
        h = 10;
        if (tooth.isPrimary()) {
            y1 = 13;
            y1 += getYoffsetPontic(tooth.quadrantNumber());
        } else {
            y1 = 11;
            h = 11;
            y1 += getYoffsetPontic(tooth.quadrantNumber());
        }
        Color c;
        if (tooth.isCrown(CrownKindType.TEMPORARY)) {
            //Nicht Grün sondern Grau:
            c = DRColors.Gray;
        } else {
            if (tooth.isCrown(CrownKindType.CERAMIC)) {
                c = DRColors.LightGreen;
            } else {
                c = DRColors.darkGreen;
            }
        }
        getToothBox(t).Line(0, y1, wx, y1 + h, c, BF);
    }

    /**
     * Icons painted before the flip: retention pins, the mesial-drift arrow, sensitivity markers
     * and red fracture lines. Missing teeth get none of them.
     */
    private void paintIcon2(ToothSiteType toothSiteType, PictureBox pb, Tooth t) {
        IconPos pos = new IconPos();
        if (!(t.isMissing())) {
            String text = "";
            if (t.getRetPins() > 0) {
                PaintRetPins(t.quadrantNumber(), t.toothnumber(), t.getRetPins(), pb);
            }
            // The arrow body is drawn in white first, then the hollow outline in black at the same
            // spot.
            if (t.isMesialDrift()) {
                pos = getIconPos(t.quadrantNumber(), ClipIconType.ARROW, pb);
                PaintColorSymbol2(getIconClip(ClipIconType.ARROW), pos, pb, Color.white);
                PaintColorSymbol(getIconClip(ClipIconType.HOLLOW_ARROW), pos, pb, Color.black);
            }
            // PLUS and HYPER share the plus icon and its position; HYPER, drawn later, shows red
            // over a plain plus.
            if (m_Model.getTooth(toothSiteType).hasSensitivity(SensitivityType.PLUS)) {
                pos = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, pb);
                PaintColorSymbol(getIconClip(ClipIconType.PLUS), pos, pb, DRColors.OtherIcon);
            }
            if (m_Model.getTooth(toothSiteType).hasSensitivity(SensitivityType.HYPER)) {
                pos = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, pb);
                PaintColorSymbol(getIconClip(ClipIconType.PLUS), pos, pb, DRColors.OtherIconRed);
            }
            if (m_Model.getTooth(toothSiteType).hasSensitivity(SensitivityType.MINUS)) {
                pos = getIconPos(t.quadrantNumber(), ClipIconType.MINUS, pb);
                PaintColorSymbol(getIconClip(ClipIconType.MINUS), pos, pb, DRColors.OtherIcon);
            }
            // Root fracture: a 2-pixel red diagonal across the box, from y 60 to 105 for upper
            // teeth and from 50 to 105 for lower teeth.
            if (t.hasRootFracture()) {
                pb.DrawWidth = 2;
                pb.Line(0,
                        getYoffsetRoot_Plain_PATCH(t.quadrantNumber()),
                        pb.getWidth(),
                        getYoffsetRoot_Bottom_PATCH(t.quadrantNumber()),
                        Color.red, null);
                pb.DrawWidth = 1;
            }
            // Crown fracture: from y 125 to 165 for upper teeth and from 3 to 43 for lower teeth.
            if (t.hasCrownFracture()) {
                pb.DrawWidth = 2;
                if (t.isInUpperJaw()) {
                    pb.Line(0,
                            getYoffsetCrown_PlainQ12(),
                            pb.getWidth(),
                            getYoffsetCrown_Bottom_PATCH(t.quadrantNumber()),
                            Color.red, null);
                } else {
                    pb.Line(0,
                            getYoffsetCrown_PlainQ34(),
                            pb.getWidth(),
                            getYoffsetCrown_Bottom_PATCH(t.quadrantNumber()),
                            Color.red,null);
                }
            }
            pb.DrawWidth = 1;
        }
    }
    
    /**
     * Items painted after the flip so their text is not mirrored: the denture P, drawn when soft
     * tissue is hidden, and the furcation grade.
     */
    private void paintNonFlippedGraphics(ToothSiteType toothSiteType, PictureBox pb, Tooth t) {
        IconPos pos = new IconPos();

        if (t.isDenture() && !(m_Model.showSoftTissue(toothSiteType))) {
            pos = getIconPos(t.quadrantNumber(), ClipIconType.P, pb);
            PaintColorSymbol(getIconClip(ClipIconType.P), pos, pb, Color.black);
        }
        if (t.hasFurcation()) {
            pos = getIconPos(t.quadrantNumber(), ClipIconType.FURCATION, pb);
            int max = t.Perio().getMaxFurcation();
            // Returns early when there is no furcation grade; DrawWidth is then left as it was.
            if (max <= 0) {
                return;
            }
            String maxStr = null;
            // With the large-perio setting, grades 1 to 4 are labelled with Roman numerals (2
            // gives "II") and other values leave the label null. Otherwise the decimal number is
            // printed.
            if (ubc) {
                switch (max) {
                    case 1:
                        maxStr = "I";
                        break;
                    case 2:
                        maxStr = "II";
                        break;
                    case 3:
                        maxStr = "III";
                        break;
                    case 4:
                        maxStr = "IV";
                        break;
                }
            } else {
                maxStr = Integer.toString(max);
            }
            pb.ForeColor = Color.red;
            pb.CurrentY = pos.m_Y;
            pb.FontBold = true;
            pb.FontName = "Times new roman";
            pb.FontSize = 11;
            int center = pb.getWidth() / 2;
            int txtLen = pb.TextWidth(maxStr) / 2;
            // A white 11x12 backing centred on the box, then the bold red label centred
            // horizontally using half its TextWidth.
            pb.Line(center - 6, pos.m_Y + 3, center + 5, pos.m_Y + 3 + 12,
                    Color.white, BF);
            pb.CurrentX = center - txtLen;
            pb.CurrentY = pos.m_Y + 4;
            pb.print(maxStr);
            pb.FontBold = false;
        }
        pb.DrawWidth = 1;
    }

    /**
     * Prints text centred on x and y in 7-point Small Fonts.
     */
    private void paintPerioText(PictureBox pb, int x, int y, String text,
            Color v) {
        pb.Font.name = "Small Fonts";
        pb.Font.SIZE = 7;
        pb.CurrentX = x - (pb.TextWidth(text) / 2);
        pb.CurrentY = y - (pb.textHeight(text) / 2);
        pb.ForeColor = v;
        pb.print(text);
    }

    /**
     * Shades the whole crown by drawing the black mask clip in DRColors.toothShaded, which goes
     * through pcrOpaqueSymbol because bTransparent is false.
     */
    private void cPaintCrown3(Tooth t) {
        ClipCrownType cpt = ClipCrownType.PERM_MASK_BLACK;
        ToothSiteType sT = t.toothnumber();
        int crownCg = 39;
        int xf = 0;
        switch (t.quadrantNumber()) {
            case 1:
            case 4:
                crownCg = 39;
                xf = getXforCrown2(t);
                break;
            case 2:
            case 3:
                crownCg = 39;
                xf = getToothBox(sT).getWidth() + getXforCrown2(t);
                break;
            default:
                break;
        }

        int yf = getYoffsetCrown(t);

        // paint the shade on top of the bitmap
        pcrTransparentSymbol(cpt, DRColors.toothShaded, false, t);

        int rootCg = 39;
        switch (t.quadrantNumber()) {
            case 1:
            case 4:
                crownCg = 0;
                xf = getXforRoot2(t);
                break;
            case 2:
            case 3:
                crownCg = -rootCg;
                xf = getXforRoot2(t);
                break;
            default:
                break;
        }
        yf = getYoffsetRoot2(t);
    }

    /**
     * Like pcrOpaqueSymbol but with a single colour pass. The mask is made from the clip (mode 7),
     * the areas 0,50..48,120 and 40,0..48,50 are blacked out, and it is copied with mode 5; then
     * the clip plus colour is copied with mode 2.
     */
    private void pcrWhiteSymbol(ClipCrownType metatype, Color color, Tooth aTooth) {
        m_Mask.Cls();
        int xcord;
        xcord = 0;
        int ycord;
        ycord = 0;
        int ywidth = Integer.MAX_VALUE;
        int yheight = Integer.MAX_VALUE;
        int npixwidth = Integer.MAX_VALUE;
        int npixheight = Integer.MAX_VALUE;
        int yxcord = Integer.MAX_VALUE;
        int xycord = Integer.MAX_VALUE;
        int ideskop = 7;
        IPictureDisp defmask;

        defmask = getCrownClip(aTooth.toothnumber(), metatype);
        m_Mask.PaintPicture(defmask, xcord, ycord, ywidth, yheight,
                npixwidth, npixheight, yxcord, xycord, ideskop);
        m_Mask.Line(0, 50, 48, 120, Color.black, BF);
        m_Mask.Line(40, 0, 48, 50, Color.black, BF);

        cPaintImgCrown(m_Mask.image(), 5, aTooth);

        m_Mask.Cls();
        ideskop = 2;
        xcord = 0;
        ycord = 0;
        ywidth = Integer.MAX_VALUE;
        yheight = Integer.MAX_VALUE;
        npixwidth = Integer.MAX_VALUE;
        npixheight = Integer.MAX_VALUE;
        yxcord = Integer.MAX_VALUE;
        xycord = Integer.MAX_VALUE;
        defmask = getCrownClip(aTooth.toothnumber(), metatype);
        m_Mask.PaintPicture(defmask, xcord, ycord, ywidth, yheight,
                npixwidth, npixheight, yxcord, xycord, ideskop);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();

        ideskop = 5;
        m_Mask.PaintPicture(m_ColoredMask.image(), xcord, ycord, ywidth,
                yheight, npixwidth, npixheight, yxcord, xycord, ideskop);
        cPaintImgCrown(m_Mask.image(), 2, aTooth);
    }

    /**
     * Main crown overlay: the clip on a black background copied with mode 5, then the clip on a
     * white background coloured and copied with mode 2. It is used for crown kinds, abutment and
     * pontic marks, and selection outlines.
     */
    private void pcrWhiteMaskWithSymbol(ClipCrownType metatype, Color color, Tooth aTooth) {
        m_Mask.BackColor = Color.black;
        m_Mask.Cls();
        int xcord;
        xcord = 0;
        int ycord;
        ycord = 0;
        int ywidth = Integer.MAX_VALUE;
        int yheight = Integer.MAX_VALUE;
        int npixwidth = Integer.MAX_VALUE;
        int npixheight = Integer.MAX_VALUE;
        int yxcord = Integer.MAX_VALUE;
        int xycord = Integer.MAX_VALUE;
        int ideskop = 3;
        IPictureDisp defmask;
        defmask = getCrownClip(aTooth.toothnumber(), metatype);
        m_Mask.PaintPicture(defmask, xcord, ycord, ywidth, yheight,
                npixwidth, npixheight, yxcord, xycord, ideskop);

        // Setting BackColor to white here also decides the background for later helpers that only
        // call Cls.
        cPaintImgCrown(m_Mask.image(), 5, aTooth);
        m_Mask.BackColor = Color.white;
        m_Mask.Cls();

        ideskop = 2;
        xcord = 0;
        ycord = 0;
        ywidth = Integer.MAX_VALUE;
        yheight = Integer.MAX_VALUE;
        npixwidth = Integer.MAX_VALUE;
        npixheight = Integer.MAX_VALUE;
        yxcord = Integer.MAX_VALUE;
        xycord = Integer.MAX_VALUE;
        defmask = getCrownClip(aTooth.toothnumber(), metatype);
        m_Mask.PaintPicture(defmask, xcord, ycord, ywidth, yheight,
                npixwidth, npixheight, yxcord, xycord, ideskop);

        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();

        ideskop = 5;
        m_Mask.PaintPicture(m_ColoredMask.image(), xcord, ycord, ywidth,
                yheight, npixwidth, npixheight, yxcord, xycord, ideskop);
        cPaintImgCrown(m_Mask.image(), 2, aTooth);
    }

    /**
     * Tests a surface against this tooth's selection bits with Funcs.checkMask.
     */
    private boolean checkMaskActuaselection(ToothSiteType aToothNumber, AreaType x) {
        return (Funcs.checkMask(m_Model.getSelection().getSurfacesOnTooth(aToothNumber), x));
    }

    /**
     * The same test through Funcs.getBit.
     */
    private boolean getBitActualselection(ToothSiteType aToothNumber, AreaType x) {
        return (Funcs.getBit(m_Model.getSelection().getSurfacesOnTooth(aToothNumber), x));
    }

    /**
     * Draws selection marks in black, or in the unprocessable colour for special roots, over the
     * painted tooth. paintItem then blends 30 percent of the unselected picture back over them.
     * sels is this tooth's selection bit set.
     */
    private void PaintSelection(Tooth t) {
        ToothSiteType toothSiteType = t.toothnumber();

        int sels = m_Model.getSelection().getSurfacesOnTooth(t.toothnumber());

        // Abutment and pontic selections outline their crown symbols in black.
        if (Funcs.checkMask(sels, AreaType.ABUTMENT)) {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT,
                    Color.black, t);
        }
        if (Funcs.checkMask(sels, AreaType.PONTIC)) {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_PONTIC,
                    Color.black, t);
        }

        // colorInside stays black in every branch below.
        Color colorInside;
        colorInside = Color.black;
        if (m_Model.showRootSurfaces(toothSiteType)) {
            // jallaRoot is read here and then reset to NONE, so its hollow root-surface mark
            // appears on this repaint only.
            if (t.jallaRoot() == AreaType.ROOT_SURFACE_BUCCAL) {
                colorInside = Color.black;
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, colorInside, t);
            } else if (t.jallaRoot() == AreaType.ROOT_SURFACE_DISTAL) {
                colorInside = Color.black;
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, colorInside, t);
            } else if (t.jallaRoot() == AreaType.ROOT_SURFACE_MESIAL) {
                colorInside = Color.black;
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, colorInside, t);
            } else if (t.jallaRoot() == AreaType.ROOT_SURFACE_LINGUAL) {
                colorInside = Color.black;
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, colorInside, t);
            }
        }
        t.jallaRoot(AreaType.NONE);

        // Root selections through the ROOT_MASK bits, then the whole root according to its apex
        // state.
        if ((sels & MaskType.ROOT_MASK.intValue()) != 0) {
            if (Funcs.checkMask(sels, AreaType.ROOT_MESIAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_MESIAL,
                        colorInside, t);
            }
            if (Funcs.checkMask(sels, AreaType.ROOT_LINGUAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_LINGUAL,
                        colorInside, t);
            }
            if (Funcs.checkMask(sels, AreaType.ROOT_BUCCAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_BUCCAL,
                        colorInside, t);

            }
            if (Funcs.checkMask(sels, AreaType.ROOT_DISTAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_DISTAL,
                        colorInside, t);
            }
        }
        // Root-tip, impacted, erupting and implant roots are outlined in DRColors.unProcessable;
        // missing and normal roots use the black full root mask.
        if (Funcs.checkMask(sels, AreaType.ROOT)) {
            Color unProcessableColor;
            unProcessableColor = DRColors.unProcessable;
            ApexStateType rt = t.getApexState();
            if (rt == ApexStateType.ROOT_TIP) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK_ROOT_TIP,
                        unProcessableColor, t);
            } else if (rt == ApexStateType.IMPACTED) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_IMPACTED_MASK,
                        unProcessableColor, t);
            } else if (rt == ApexStateType.ERUPTING) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_ERUPTING_MASK,
                        unProcessableColor, t);
            } else if (rt == ApexStateType.IMPLANT) {
                proWhiteMaskWithSymbolImplant(ClipRootType.PERM_IMPLANT,
                        unProcessableColor, t);
            } else if (rt == ApexStateType.MISSING) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK,
                        colorInside, t);
            } else {
                proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK,
                        colorInside, t);
            }
        }

        if (m_Model.showRootSurfaces(toothSiteType) && (sels & MaskType.ROOT_SURFACE_MASK.intValue()) != 0) {
            //painting root surface
            if (checkMaskActuaselection(toothSiteType, AreaType.ROOT_SURFACE_BUCCAL)) {
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, colorInside, t);
            }
            if (checkMaskActuaselection(toothSiteType, AreaType.ROOT_SURFACE_DISTAL)) {
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, colorInside, t);
            }
            if (checkMaskActuaselection(toothSiteType, AreaType.ROOT_SURFACE_MESIAL)) {
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, colorInside, t);
            }
            if (checkMaskActuaselection(toothSiteType, AreaType.ROOT_SURFACE_LINGUAL)) {
                proWhiteMaskWithSymbol_Schematic(
                        ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, colorInside, t);
            }

        }

        // Crown surface outlines are drawn only when soft tissue is hidden; with soft tissue
        // shown, the square below shows the selection.
        if ((sels & MaskType.CROWN_MASK.intValue()) != 0) {
            if (!(m_Model.showSoftTissue(toothSiteType))) {
                if (checkMaskActuaselection(toothSiteType, AreaType.CROWN_OCCLUSAL)) {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_OCCLUSAL,
                            colorInside, t);
                }
                if (checkMaskActuaselection(toothSiteType, AreaType.CROWN_BUCCAL)) {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_BUCCAL,
                            colorInside, t);
                }
                if (checkMaskActuaselection(toothSiteType, AreaType.CROWN_DISTAL)) {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_DISTAL,
                            colorInside, t);
                };
                if (checkMaskActuaselection(toothSiteType, AreaType.CROWN_MESIAL)) {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_MESIAL,
                            colorInside, t);
                };
                if (checkMaskActuaselection(toothSiteType, AreaType.CROWN_LINGUAL)) {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_LINGUAL,
                            colorInside, t);
                }
            }
        }
        // Redraws the soft-tissue square with the same geometry as paintCrown and shades each
        // selected trapezoid dark grey using getSoftTissuePolygon.
        if ((sels & MaskType.SOFT_TISSUE_MASK.intValue()) != 0) {
            if (m_Model.showSoftTissue(toothSiteType)) {
                int n = 22;
                //draw selected 
                Color bg;
                if (t.isBackgroundSelected(AreaType.CROWN)) {
                    if (t.isBackgroundMarked()) {
                        if (t.isBackgroundIlluminated(AreaType.CROWN)) {
                            bg = getBGcolorMarkedIlluminated(t.toothnumber());
                        } else {
                            bg = getBGcolorMarked(t.toothnumber());
                        }
                    } else {// normal
                        if (t.isBackgroundIlluminated(AreaType.CROWN)) {
                            bg = getBGcolorIlluminated(t.toothnumber());
                        } else {
                            bg = getBGcolorMarquee(t.toothnumber());
                        }
                    }

                } else {
                    bg = getBackgroundColor(t.toothnumber());
                }
                PictureBox pb = mToothBox(t.toothnumber());
                Rectangle containing = new Rectangle(pb.getRX(), pb.getRY(),
                        pb.getWidth(), pb.getHeight());
                pb.DrawWidth = 1;
                int bgWidth = n;
                Color bgBorderColor = Color.white;
                int y = crown(t.quadrantNumber());
                int x = (containing.width - bgWidth) / 2;
                getToothBox(toothSiteType).Line(x, y + 11, x + n, y + 11 + n, bgBorderColor, BF);
                // inner square, centered in the outer one
                int innerSize = 8;
                int xInner = (containing.width - innerSize) / 2;
                getToothBox(toothSiteType).Line(xInner, y + 18, xInner + innerSize, y + 18 + innerSize, bg, BF);
                getToothBox(toothSiteType).Line(x, y + 11, x + n, y + 11 + n, bg, NOPOBJECT);
                getToothBox(toothSiteType).Line(x + n, y + 11, x, y + 11 + n, bg, NOPOBJECT);
                getToothBox(toothSiteType).Line(xInner, y + 18, xInner + innerSize, y + 18 + innerSize, Color.black, B);

                Color shade = Color.darkGray;
                AreaType xs = AreaType.NONE;//Selection
                if (checkMaskActuaselection(toothSiteType, AreaType.SOFT_TISSUE_BUCCAL)) {
                    xs = AreaType.SOFT_TISSUE_BUCCAL;
                    getToothBox(toothSiteType).Polygon(getSoftTissuePolygon(t, xs),
                            shade, true);
                }
                if (checkMaskActuaselection(toothSiteType, AreaType.SOFT_TISSUE_LINGUAL)) {
                    xs = AreaType.SOFT_TISSUE_LINGUAL;
                    getToothBox(toothSiteType).Polygon(getSoftTissuePolygon(t, xs),
                            shade, true);
                }
                if (checkMaskActuaselection(toothSiteType, AreaType.SOFT_TISSUE_MESIAL)) {
                    xs = AreaType.SOFT_TISSUE_MESIAL;
                    getToothBox(toothSiteType).Polygon(getSoftTissuePolygon(t, xs),
                            shade, true);
                }
                if (checkMaskActuaselection(toothSiteType, AreaType.SOFT_TISSUE_DISTAL)) {
                    xs = AreaType.SOFT_TISSUE_DISTAL;
                    getToothBox(toothSiteType).Polygon(getSoftTissuePolygon(t, xs),
                            shade, true);
                }
            }
        }
        //draw mask
        if ((sels & AreaType.TOOTH.intValue()) != 0) {
            // Whole-tooth selection draws black crown and root masks.
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.black,
                    t);
            proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK, Color.black, t);
        }
        if ((sels & AreaType.CROWN.intValue()) != 0) {
            t.getCrownState();
                pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK,
                        Color.black,
                        t);
        }
        // The per-root and per-root-surface bits are drawn again here with getBit, even where the
        // checkMask tests above already drew them.
        if (!t.isRootMissing()) {
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_MESIAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_MESIAL,
                        Color.black,
                        t);
            }
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_LINGUAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_LINGUAL,
                        Color.black,
                        t);
            }
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_BUCCAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_BUCCAL,
                        Color.black,
                        t);
            }
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_DISTAL)) {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_DISTAL,
                        Color.black,
                        t);
            }
            if (m_Model.showRootSurfaces(toothSiteType)) {
                //painting root surface
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_MESIAL)) {
                    proWhiteMaskWithSymbol_Schematic(
                            ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, Color.black, t);
                }
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_DISTAL)) {
                    proWhiteMaskWithSymbol_Schematic(
                            ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, Color.black, t);
                }
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_BUCCAL)) {
                    proWhiteMaskWithSymbol_Schematic(
                            ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, Color.black, t);
                }
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_LINGUAL)) {
                    proWhiteMaskWithSymbol_Schematic(
                            ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, Color.black, t);
                }
            }
            
        }
    }

    /**
     * Returns the trapezoid between the outer 22-pixel and inner 8-pixel soft-tissue squares for
     * one surface, in box coordinates. Buccal is the top side for upper teeth and the bottom side
     * for lower teeth, with lingual the reverse; distal is always left and mesial right. Other
     * types return null.
     */
    private Polygon getSoftTissuePolygon(final Tooth t, final AreaType type) {
        final PictureBox ff = mToothBox(t.toothnumber());
        Rectangle r = new Rectangle(ff.getRX(), ff.getRY(), ff.getWidth(), ff.getHeight());
        int oy = crown(t.quadrantNumber());
        // outer square of the crown drawing
        int outerX = (r.width - 22) / 2;
        int outerY = 11;
        // inner square of the crown drawing
        int innerX = (r.width - 8) / 2;
        int innerY = 18;
        // Example for a 38-wide upper box: outerX 8, innerX 15, and a top trapezoid of
        // (9,136),(30,136),(23,143),(16,143).
        if (type == AreaType.SOFT_TISSUE_BUCCAL && (t.quadrantNumber() == 1 || t.quadrantNumber() == 2)
                || type == AreaType.SOFT_TISSUE_LINGUAL && (t.quadrantNumber() == 3 || t.quadrantNumber() == 4)) {
            Polygon p = new Polygon();
            p.addPoint(outerX + 1, oy + outerY);
            p.addPoint(outerX + 22, oy + outerY);
            p.addPoint(innerX + 8, oy + innerY);
            p.addPoint(innerX + 1, oy + innerY);
            return p;
        }
        if (type == AreaType.SOFT_TISSUE_BUCCAL && (t.quadrantNumber() == 3 || t.quadrantNumber() == 4)
                || type == AreaType.SOFT_TISSUE_LINGUAL && (t.quadrantNumber() == 1 || t.quadrantNumber() == 2)) {
            Polygon p = new Polygon();
            p.addPoint(outerX, oy + outerY + 22 + 1);
            p.addPoint(outerX + 22, oy + outerY + 22 + 1);
            p.addPoint(innerX + 8, oy + innerY + 8);
            p.addPoint(innerX + 1, oy + innerY + 8);
            return p;
        }
        if (type == AreaType.SOFT_TISSUE_DISTAL && (t.quadrantNumber() == 1 || t.quadrantNumber() == 4)
                || type == AreaType.SOFT_TISSUE_DISTAL && (t.quadrantNumber() == 3 || t.quadrantNumber() == 2)) {
            Polygon p = new Polygon();
            p.addPoint(outerX, oy + outerY);
            p.addPoint(outerX, oy + outerY + 22 + 1);
            p.addPoint(innerX + 1, oy + innerY + 8);
            p.addPoint(innerX + 1, oy + innerY);
            return p;
        }
        if (type == AreaType.SOFT_TISSUE_MESIAL && (t.quadrantNumber() == 3 || t.quadrantNumber() == 2)
                || type == AreaType.SOFT_TISSUE_MESIAL && (t.quadrantNumber() == 1 || t.quadrantNumber() == 4)) {
            Polygon p = new Polygon();
            p.addPoint(outerX + 23, oy + outerY - 1);
            p.addPoint(outerX + 23, oy + outerY + 22 + 1);
            p.addPoint(innerX + 8, oy + innerY + 8);
            p.addPoint(innerX + 8, oy + innerY);
            return p;
        }
        return null;
    }

    /**
     * Draws the perio area: a bordered box in one of two layouts with its values. Then, in the
     * standard layout or when editing or a site is active, it adds the recession strip and
     * possibly the attachment strip. Teeth without perio data are skipped.
     */
    private void perio_paint2(final Tooth t) {
        final PictureBox ff = getToothBox(t.toothnumber());
        Color COLOR2;
        int WIDTH = ff.getWidth() - 1;
        if (!t.hasPerio())
            return;
        // Box fill: white for the active tooth, light grey (240) when the tooth has data,
        // otherwise the standard background.
        if (m_Model.getActivePerioTootNo() == t.toothnumber()) {
            COLOR2 = DRColors.newColor(255, 255, 255);
        } else {
            if (m_Model.getTooth(t.toothnumber()).Perio().containsData())
                COLOR2 = DRColors.newColor(240, 240, 240);
            else
                COLOR2 = DRColors.Background;
        }
        int oy = perio(t.quadrantNumber());
        int h = 39;
        if (m_Model.getActivePerioTootNo() == t.toothnumber()) {
            ff.ForeColor = Color.black;
            ff.DrawWidth = 2;
        } else {
            ff.ForeColor = DRColors.newColor(200, 200, 200);
            ff.DrawWidth = 2;
        }
        boolean deltaMode = m_Model.isPerioDeltaMode();
        // Large layout: the box is 73 high (39+25+9). For lower teeth it moves up 33 to start at
        // 95, so it still ends at 168.
        if (m_Model.showRecession() && ubc && m_Model.getActivePerioLocation() == null) {
            int RecessionOffsetY = recession(t.quadrantNumber());
            int RecessionH = 25;
            h = 39 + RecessionH+9;
            if (t.quadrantNumber() == 3 || t.quadrantNumber() == 4) {
                oy -= 33;
            }
            ff.Line(0+2, oy, WIDTH-1, oy + h, NOPCOLOR, B);
            ff.DrawWidth = 1;
            ff.Line(0+3, oy + 1, WIDTH - 4, oy + h - 2, COLOR2, BF);
            ff.DrawMode = 9;
            perio_paintText3(t.quadrantNumber(), ff, t.Perio(), 0+3, oy - 1, WIDTH - 3, h - 1, deltaMode);
        } else {
            // Standard layout: 39 high, at 2 for upper teeth or 129 for lower teeth.
            if (t.quadrantNumber() == 3 || t.quadrantNumber() == 4) {
                oy += 1;
            }
            ff.Line(0+2, oy, WIDTH-1, oy + h, NOPCOLOR, B);
            ff.DrawWidth = 1;
            ff.Line(0+3, oy + 1, WIDTH - 4, oy + h - 2, COLOR2, BF);
            perio_paintText2(t.quadrantNumber(), ff, t.Perio(), 0+3, oy, WIDTH - 3, h - 1, false, deltaMode);
        }
        // Recession strip at 60..85 upper or 87..112 lower, drawn when recession data exists or
        // the chart is in edit mode. SHOW_ATTACHMENT is reset here on every call and is false
        // while a site is active.
        if (!ubc || m_Model.getActivePerioLocation() != null || m_Model.PerioEditMode()) {
            if (m_Model.getActivePerioLocation() != null) {
                SHOW_ATTACHMENT = false;
            } else
                SHOW_ATTACHMENT = true;
            int RecessionOffsetY = recession(t.quadrantNumber());
            int RecessionH = 25;
            if ((m_Model.showRecession() || m_Model.PerioEditMode()) && (t.Perio().containsRecessionData() || m_Model.PerioEditMode())) {
                ff.Line(0+2, RecessionOffsetY, (WIDTH - 2), RecessionOffsetY + RecessionH, DRColors.newColor(240, 240, 240), BF);
                int attachmentOffset = 0;
                if (SHOW_ATTACHMENT) {
                    if (t.quadrantNumber() == 1 || t.quadrantNumber() == 2) {
                        attachmentOffset = ATTACHMENT_BOX_OFFSET;
                    } else {
                        attachmentOffset = -ATTACHMENT_BOX_OFFSET;
                    }
                    // Attachment strip 38 below (upper) or above (lower) the recession strip:
                    // 98..123 upper, 49..74 lower.
                    ff.Line(0+2, RecessionOffsetY + attachmentOffset, (WIDTH - 2), RecessionOffsetY + RecessionH + attachmentOffset, DRColors.newColor(240, 240, 240), BF);
                }
                if (m_Model.getActivePerioTootNo() == t.toothnumber()) {
                    ff.DrawWidth = 2;
                    ff.DrawStyle = 8;
                    ff.FillColor = Color.white;
                    ff.ForeColor = Color.black;
                } else {
                    ff.ForeColor = DRColors.newColor(230, 230, 230);
                    ff.DrawWidth = 1;
                    ff.FillColor = DRColors.newColor(245, 245, 245);
                }
                ff.Line(0+2, RecessionOffsetY, (WIDTH - 2), RecessionOffsetY + RecessionH, NOPCOLOR, B);
                if (SHOW_ATTACHMENT) {
                    ff.Line(0+2, RecessionOffsetY + attachmentOffset, (WIDTH - 2), RecessionOffsetY + RecessionH + attachmentOffset, NOPCOLOR, B);
                }
                ff.DrawMode = 9;
                perio_paintText2(t.quadrantNumber(), ff, t.Perio(), 0+3, RecessionOffsetY + 1, (WIDTH - 3), RecessionH - 2, true, deltaMode);
            }
        }
        return;

    }

    /**
     * Prepares the click masks: crown and root masks for typeA (the mirrored site), shaped by
     * typeB (the clicked tooth). Nothing is repainted for a missing tooth, so the masks keep their
     * previous content.
     */
    private void paintClickMask(final ToothSiteType typeA, final ToothSiteType typeB) {
        if (m_Model.getTooth(typeB).isMissing()) {
            return;
        }
        m_DestiantionMask.Cls();
        m_DestinationRootMask.Cls();
        cMaskPaintCrown(ClipCrownType.PERM_MASK_CLICK, 4, m_Model.getTooth(typeA), getToothBox(typeA));
        cMaskPaintRoot(ClipRootType.PERM_MASK_CLICK, ClipCrownSchematicType.ROOT_CLICK_MASK, 4, m_Model.getTooth(typeA), m_Model.getTooth(typeB));
    }

    /**
     * Cached marked colour: yellow lightened by 120, i.e. (255,255,120).
     */
    private Color getBGcolorMarked(final ToothSiteType t) {
        if (BGcolorMarked == null) {
            BGcolorMarked = LighterVersion(Color.yellow, 120);
        }
        return BGcolorMarked;
    }

    /**
     * Cached illuminated colour, (192,192,192).
     */
    private Color getBGcolorIlluminated(final ToothSiteType t) {
        if (BGcolorIlluminated == null) {
            BGcolorIlluminated = new Color(192, 192, 192);
        }
        return BGcolorIlluminated;
    }

    /**
     * Cached channel-wise average of the two colours above, (223,223,156).
     */
    private Color getBGcolorMarkedIlluminated(final ToothSiteType t) {
        if (BGcolorMarkedIlluminated == null) {
            Color markedBG = getBGcolorMarked(t);
            Color illuminated = getBGcolorIlluminated(t);
            BGcolorMarkedIlluminated = new Color(
                    (markedBG.getRed() + illuminated.getRed()) / 2,
                    (markedBG.getGreen() + illuminated.getGreen()) / 2,
                    (markedBG.getBlue() + illuminated.getBlue()) / 2);
        }
        return BGcolorMarkedIlluminated;
    }

    /**
     * Fills the crown band with the background colour chosen from selection, marking and
     * illumination: y 125 to the box bottom for upper teeth, y 0 to 45 for lower teeth.
     */
    private void ForcePaint_Background_Crown(final PictureBox ff /* As PictureBox*/
            , final Tooth t /* As Tooth*/) {
        int x0;
        int xX;
        int yX;
        final ToothSiteType typ = t.toothnumber();
        x0 = 0;
        xX = ff.getWidth() - 1;
        yX = ff.getHeight();
        Color aC;
        if (t.isBackgroundSelected(AreaType.CROWN)) {
            if (t.isBackgroundMarked()) {
                if (t.isBackgroundIlluminated(AreaType.CROWN)) {
                    aC = getBGcolorMarkedIlluminated(typ);
                } else {
                    aC = getBGcolorMarked(typ);
                }
            } else {
                if (t.isBackgroundIlluminated(AreaType.CROWN)) {
                    aC = getBGcolorIlluminated(typ);
                } else {
                    aC = getBGcolorMarquee(typ);
                }
            }
        } else {
            aC = getBackgroundColor(typ);
        }
        ff.ForeColor = aC;
        switch (t.quadrantNumber()) {
            case 1:
            case 2:
                ff.Line(x0 /* As Integer*/, getYoffsetCrown_PlainQ12(), x0 + xX, yX - 1, aC, BF);
                break;
            case 3:
            case 4:
                ff.Line(x0 /* As Integer*/, 0, x0 + xX, getYoffsetRoot_PlainQ34() - 6 + 1, aC, BF);
                break;
        }
        return;
    }

    /**
     * Fills the root band (44..125 upper, 45..125 lower) with the state colour and the rest toward
     * the perio side with the plain background. It then restores ForeColor and FillColor and draws
     * the grid.
     */
    private void ForcePaint_Background_Root(final PictureBox ff /* As PictureBox*/
            , final Tooth t /* As Tooth*/) {
        int x0;
        int xX;
        final ToothSiteType typ = t.toothnumber();
        x0 = 0;
        xX = ff.getWidth() - 1;
        int METHOD = 0;
        // Top is 50 for both jaws; bottom is 105 upper and 50 lower.
        final int topARC = RootTop(t.isInUpperJaw());
        final int bottomARC = RootBottom(t.isInUpperJaw());
        Color aC;
        aC = getBackgroundColor(typ);
        if (t.isBackgroundSelected(AreaType.ROOT)) {
            if (t.isBackgroundMarked()) {
                if (t.isBackgroundIlluminated(AreaType.ROOT)) {
                    aC = getBGcolorMarkedIlluminated(typ);
                } else {
                    aC = getBGcolorMarked(typ);
                }
            } else {
                if (t.isBackgroundIlluminated(AreaType.ROOT)) {
                    aC = getBGcolorIlluminated(typ);
                } else {
                    aC = getBGcolorMarquee(typ);
                }
            }
        } else {
            aC = getBackgroundColor(typ);
        }
        Color oldFC, oldBC;
        oldFC = ff.ForeColor;
        oldBC = ff.FillColor;
        ff.ForeColor = aC;
        ff.DrawWidth = 1;
        ff.FillColor = aC;
        {
            if (METHOD == 0) {
                if (t.isInUpperJaw()) {
                    // NOPCOLOR is passed, after ForeColor and FillColor have been set to the band
                    // colour.
                    ff.Line(x0, 44, x0 + xX, crown(t.quadrantNumber()) /* As Integer*/, NOPCOLOR, BF);
                    ff.ForeColor = getBackgroundColor(typ);
                    ff.FillColor = getBackgroundColor(typ);
                    ff.Line(x0, 0, x0 + xX, 0 + 44, NOPCOLOR, BF);  //root
                } else {
                    ff.Line(x0, 5 + crown(t.quadrantNumber()) + 40, x0 + xX, perio(t.quadrantNumber()) + 39 + 2 - 44, NOPCOLOR, BF); //root
                    ff.ForeColor = getBackgroundColor(typ);
                    ff.FillColor = getBackgroundColor(typ);
                    ff.Line(x0, perio(t.quadrantNumber()) + 39 + 2 - 44, x0 + xX, perio(t.quadrantNumber()) + 39 + 2 /* As Integer*/, NOPCOLOR, BF); //root
                }
            } else {
                Color tmpCol2 = DRColors.newColor(200, 200, 150);
                ff.FillColor = tmpCol2;
                ff.ForeColor = tmpCol2;
                if (t.isInUpperJaw()) {
                    ff.Line(x0, perio(t.quadrantNumber()) + 39 + 10, x0 + xX - 2 + 1, crown(t.quadrantNumber()) /* As Integer*/, NOPCOLOR, BF);
                } else {
                    ff.Line(x0, 5 + crown(t.quadrantNumber()) + 40, x0 + xX - 2 + 1, perio(t.quadrantNumber()) - 10, NOPCOLOR, BF); //root
                }
            }
        }
        ff.FillColor = oldBC;
        ff.ForeColor = oldFC;
        Background_Grid(t);
        return;
    }

    /**
     * Subtracts howMuch from each channel, clamped at 0: (230,230,230) darkened by 15 gives
     * (215,215,215).
     */
    private static Color DarkerVersion(final Color c, final int howMuch /* As Integer*/) {
        Color ret;
        ret = new Color(
                c.getRed() - howMuch < 0 ? 0 : c.getRed() - howMuch,
                c.getGreen() - howMuch < 0 ? 0 : c.getGreen() - howMuch,
                c.getBlue() - howMuch < 0 ? 0 : c.getBlue() - howMuch);
        return ret;
    }

    /**
     * Adds howMuch to each channel, clamped at 255: yellow (255,255,0) lightened by 120 gives
     * (255,255,120).
     */
    private static Color LighterVersion(final Color c, final int howMuch) {
        Color ret;
        ret = new Color(
                c.getRed() + howMuch > 255 ? 255 : c.getRed() + howMuch,
                c.getGreen() + howMuch > 255 ? 255 : c.getGreen() + howMuch,
                c.getBlue() + howMuch > 255 ? 255 : c.getBlue() + howMuch);
        return ret;
    }

    /**
     * Premolars get DRColors.BackgroundGray; other teeth get DRColors.Background.
     */
    private Color getBackgroundColor(final ToothSiteType t) {
        Color aC;
        if (Tooth.isPremolar(t)) {
            aC = DRColors.BackgroundGray;
        } else {
            aC = DRColors.Background;
        }
        return aC;
    }

    /**
     * Selected-background colour: the plain background with blue lowered by 50 (diff is 0).
     * java.awt.Color rejects negative components, so the background's blue must be at least 50.
     */
    private Color getBGcolorMarquee(final ToothSiteType t) {
        Color aC;
        final int diff = 0;
        if (Tooth.isPremolar(t)) {
            aC = DRColors.BackgroundGray;
            Color c = aC;
            aC = new Color(c.getRed() - diff, c.getGreen(), c.getBlue() - 50);
        } else {
            aC = DRColors.Background;
            Color c = aC;
            aC = new Color(c.getRed() - diff, c.getGreen() - diff, c.getBlue() - 50);
        }
        return aC;
    }

    /**
     * Maps a point to a surface. It converts the point to box coordinates, mirrors x for quadrants
     * 2 and 3, repaints the click masks for the mirrored 1x/4x site, picks a band from y, then
     * reads the mask pixel or tests the soft-tissue polygons. It returns NONE when the point is
     * outside the box or on white.
     */
    public AreaType testClick(ToothSiteType t, Point TPoint) {
        AreaType ret = AreaType.NONE;
        // contains returns box-local coordinates, or null when the point is outside.
        Point TX = getToothBox(t).contains(TPoint);
        if (TX == null) {
            return AreaType.NONE;
        }
        int rawX = TX.x;
        int rawY = TX.y;
        ToothSiteType mirrType = m_MapLeftToRight.get(t);
        boolean q23mode = m_Model.getTooth(t).isQ23();
        int localX = rawX;
        int localY = rawY;
        // The masks are painted in the unmirrored orientation, so x is mirrored for quadrants 2
        // and 3; in a 38-wide box, 5 becomes 32.
        if (q23mode) {
            localX = getToothBox(t).getWidth() - 1 - localX;
        }
        paintClickMask(mirrType, t);
        // 1 = perio, 2 = root, 3 = root surface, 4 = crown, 5 = soft tissue
        int area;
        // Band codes: 1 perio, 2 root, 3 root surface, 4 crown. The root surface falls back to
        // root when root surfaces are hidden, and the crown becomes 5 (soft tissue) when soft
        // tissue is shown.
        switch (getGranualArea(mirrType, rawY)) {
            case 1:
                area = 1;
                break;
            case 2:
                area = 2;
                break;
            case 3:
                area = 3;
                break;
            case 4:
                area = 4;
                break;
            default:
                area = Debug.AssertFalseInt();
        }
        if (area == 3 && !m_Model.showRootSurfaces(t)) {
            area = 2;
        }
        if (area == 4 && m_Model.showSoftTissue(t)) {
            area = 5;
        }
        // white in the masks means no surface
        switch (area) {

            case 4:
            /* check surfaces */
            {
                // Missing and pontic crowns count as the whole crown.
                CrownPartState s = m_Model.getTooth(t).getCrownPart_State();
                if (s == CrownPartState.MISSING || s == CrownPartState.PONTIC) {
                    ret = AreaType.CROWN;
                    break;
                }
                // Crown mask colours: cyan occlusal, blue buccal, red mesial, yellow lingual,
                // green distal. White or any other colour leaves NONE.
                int pix = m_DestiantionMask.Point(localX, localY);
                if (pix != 0xFFFFFF) {
                    if (pix == DRColors.iCyan) {
                        ret = AreaType.CROWN_OCCLUSAL;
                    } else if (pix == DRColors.iBlue) {
                        ret = AreaType.CROWN_BUCCAL;
                    } else if (pix == DRColors.iRed) {
                        ret = AreaType.CROWN_MESIAL;
                    } else if (pix == DRColors.iYellow) {
                        ret = AreaType.CROWN_LINGUAL;
                    } else if (pix == DRColors.iGreen) {
                        ret = AreaType.CROWN_DISTAL;
                    }
                }
                break;
            }

            case 2:
            /* check surfaces */
            {
                // A root that is not NORMAL counts as the whole root.
                if (m_Model.getTooth(t).getRootPart_State() != RootPartState.NORMAL) {
                    ret = AreaType.ROOT;
                    break;
                }
                // Root mask colours: cyan buccal, blue lingual, red mesial, green distal.
                int pix = m_DestinationRootMask.Point(localX, localY);
                if (pix != 0xFFFFFF) {
                    if (pix == DRColors.iCyan) {
                        ret = AreaType.ROOT_BUCCAL;
                    } else if (pix == DRColors.iBlue) {
                        ret = AreaType.ROOT_LINGUAL;
                    } else if (pix == DRColors.iRed) {
                        ret = AreaType.ROOT_MESIAL;
                    } else if (pix == DRColors.iGreen) {
                        ret = AreaType.ROOT_DISTAL;
                    }
                }
                break;
            }

            case 3: {
                // Root-surface colours match createSchematicSymbol's click mask: blue buccal,
                // green distal, yellow lingual, red mesial.
                int pix = m_DestinationRootSchematicMask.Point(localX, localY);
                if (pix != 0xFFFFFF) {
                    if (pix == DRColors.iBlue) {
                        ret = AreaType.ROOT_SURFACE_BUCCAL;
                    } else if (pix == DRColors.iGreen) {
                        ret = AreaType.ROOT_SURFACE_DISTAL;
                    } else if (pix == DRColors.iYellow) {
                        ret = AreaType.ROOT_SURFACE_LINGUAL;
                    } else if (pix == DRColors.iRed) {
                        ret = AreaType.ROOT_SURFACE_MESIAL;
                    }
                }
                break;
            }

            case 5: {
                int pix = m_DestiantionMask.Point(localX, localY);
                // Soft tissue: the polygons are tested first; if none contains the point, the
                // crown mask colour decides.
                Polygon gs = getSoftTissuePolygon(m_Model.getTooth(t), AreaType.SOFT_TISSUE_BUCCAL);
                if (gs != null && gs.contains(localX, localY)) {
                    ret = AreaType.SOFT_TISSUE_BUCCAL;
                    break;
                }
                gs = getSoftTissuePolygon(m_Model.getTooth(t), AreaType.SOFT_TISSUE_LINGUAL);
                if (gs != null && gs.contains(localX, localY)) {
                    ret = AreaType.SOFT_TISSUE_LINGUAL;
                    break;
                }
                gs = getSoftTissuePolygon(m_Model.getTooth(t), AreaType.SOFT_TISSUE_MESIAL);
                if (gs != null && gs.contains(localX, localY)) {
                    ret = AreaType.SOFT_TISSUE_MESIAL;
                    break;
                }
                gs = getSoftTissuePolygon(m_Model.getTooth(t), AreaType.SOFT_TISSUE_DISTAL);
                if (gs != null && gs.contains(localX, localY)) {
                    ret = AreaType.SOFT_TISSUE_DISTAL;
                    break;
                }
                if (pix != 0xFFFFFF) {
                    if (pix == DRColors.iBlue) {
                        ret = AreaType.SOFT_TISSUE_BUCCAL;
                    } else if (pix == DRColors.iRed) {
                        ret = AreaType.SOFT_TISSUE_MESIAL;
                    } else if (pix == DRColors.iYellow) {
                        ret = AreaType.SOFT_TISSUE_LINGUAL;
                    } else if (pix == DRColors.iGreen) {
                        ret = AreaType.SOFT_TISSUE_DISTAL;
                    }
                }
            }

            break;

            // A hit in the perio band returns PERIO without reading any mask.
            case 1:
                ret = AreaType.PERIO;
                break;

            default:
                Debug.AssertFalseVoid();
        }
        return ret;
    }

    /**
     * Returns the band for a y in box coordinates, tested in order: perio first (including the
     * torus in perio mode). For upper teeth: crown from 125 down, root surface 106..124, root
     * above that. For lower teeth: crown up to 50, root surface 51..64, root below that.
     */
    private int getGranualArea(final ToothSiteType t, final int rawY) {
        int aC = -1;
        int q = m_Model.getTooth(t).quadrantNumber();
        // Example for a lower tooth: y 140 gives perio, y 55 gives root surface, y 30 gives crown.
        if (perio_insideY(m_Model.getTooth(t).quadrantNumber(), rawY, m_Model.PerioMode())) {
            aC = 1;
        } else if (m_Model.getTooth(t).isInUpperJaw()) {
            if (rawY < getYoffsetCrown_Plain(q)) {
                if (rawY > getYoffsetRoot_Bottom(q)) {
                    aC = 3;
                } else {
                    aC = 2;
                }
            } else {
                aC = 4;
            }
        } else {
            if (rawY > getYoffsetRoot_Plain(q)) {
                if (rawY < getYoffsetRoot_Plain(q) + 15) {
                    aC = 3;
                } else {
                    aC = 2;
                }
            } else {
                aC = 4;
            }
        }
        return aC;
    }
	
}
