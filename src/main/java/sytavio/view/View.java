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

public class View implements VBGraphicConstants
{	
	//-----------------------------------------------------------------------------
	//----- declarations and constants
	//-----------------------------------------------------------------------------
		
	private Mouth	m_Model;
	private PictureBox	m_ToothBox_[]		       = new PictureBox[ToothSiteType.size];

    // colors used by the representation routiens
    private static Color[] m_CariesColor;
    private static Color[] m_DefectColor;
    private static Color[] m_OverhangColor;
    /**
     * Sized by FillingType.size and filled by index, so every FillingType.intValue() must stay
     * below that size.
     */
    private static Color[] m_FillingColor 	       = new Color[FillingType.size];      

	boolean  m_ToothBoxesInit         = false;
	
	private static boolean	SHOW_ATTACHMENT	       = true;	// if we draw the attachmentborder or the gumliner
	
	private static final int ATTACHMENT_BOX_OFFSET = 38;	// if we show the attachment, the boxs are shifted down

	private static final int m_PerioU              =  2;  // translation of the PerioLine on a picture scale
	private static final int m_PerioL              =128;
	private static final int m_PerioD              = 39;
	private static final int m_RecessionU          = 60;
	private static final int m_RecessionL          = 87;
	private static final int m_RecessionD          = 25;
	private static final int m_CrownU              =125;
	private static final int m_CrownL              =  0;
	private static final int m_CrownD              = 40;

	
	private static final ToothConstArray m_XBase;
	private static final ToothConstArray m_XBaseI;
	private static final ToothConstArray m_YBase;
	private static final ToothConstArray m_XRootI;
	private static final ToothConstArray m_XRoot;

	public static PictureClip m_CrownClips           = null;
	public static PictureClip m_RootClips            = null;
	public static PictureClip m_PrimaryCrownClips    = null;
	public static PictureClip m_PrimaryRootClips     = null;
	private static PictureClip m_IconClips            = null;
	private static PictureClip m_SchematicClips 		 = null;
	private static PictureClip m_Raster;
	private static PictureClip m_ColoredMask;
	private static PictureClip m_Mask;  // used for color manipulation
	private static PictureClip m_DestiantionMask ;
	private static PictureClip m_DestinationRootMask;
	private static PictureClip m_DestinationRootSchematicMask;
	private static final int m_RootTopAT        = 5 + offsetFromEdge(1);   // Attachment
	private static final int m_RootTopAB        = 50 - offsetFromEdge(3);
	private static final int m_CrownTopAT		= 80 + offsetFromEdge(1);  // Attachment
	private static final int m_CrownTopAB		= 3 - offsetFromEdge(3);
	private static final int m_EruptingTopAT	= 20 + offsetFromEdge(1);  // Attachment
	private static final int m_EruptingTopAB	= 34 - offsetFromEdge(3);
	private static final int m_ImpactedTopAT	= 5 + offsetFromEdge(1);  // Attachment
	private static final int m_ImpactedTopAB	= 62 - offsetFromEdge(3);

	private static final int m_PrimRootTopAT    = 10 + offsetFromEdge(1);   // Attachment
	private static final int m_PrimRootTopAB    = 65 - offsetFromEdge(3);
	private static final int m_PrimCrownTopAT   = 84 + offsetFromEdge(1);  // Attachment
	private static final int m_PrimCrownTopAB   = 3 - offsetFromEdge(3);
	
	static{
		{
			
			// Filling types not listed here keep a null entry in this array.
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

		m_CariesColor = new Color[CariesType.size];
		// NONE and CARIES_SICCA get no colour. Readers of this array have to allow null entries.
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
		
		int[][]yBase = {{ 4, 6, 5, 2, 2,1, 0,2},{ 4, 6, 6, 3, 2,1, 0,2},
						{ -4, -4, -3, -2, -1,0, 2,1},{ -4, -4, -3, -2, -1,0, 2,1}};
		m_YBase = new ToothConstArray( yBase );
		
		// toothsitetype[quadrant][toothindex]
		ToothSiteType[][]mapLeftToRight = {
		    {ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13, ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17, ToothSiteType.TOOTH_18},
		    {ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13, ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17, ToothSiteType.TOOTH_18},
		    {ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43, ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47, ToothSiteType.TOOTH_48},
		    {ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43, ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47, ToothSiteType.TOOTH_48}};
		// Both upper quadrants map to the 1x sites and both lower quadrants map to the 4x sites,
		// so sides that are drawn mirrored can reuse one site per position.
		m_MapLeftToRight = new ToothMapArray(mapLeftToRight);
		
		// The crown clip rows run 7..0 for the upper teeth and 8..15 for the lower ones. The lower
		// root rows run the other way, 15..8.
		int[][]tooth2ClipRow              = {{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},{8,9,10,11,12,13,14,15},{8,9,10,11,12,13,14,15}};
		// Only the first five positions of each quadrant carry a primary-tooth row. Positions six
		// to eight fall back to row 0.
		int[][]tooth2ClipRowInciduous     = {{4,3,2,1,0,0,0,0},{4,3,2,1,0,0,0,0},{5,6,7,8, 9,0,0,0},{5,6,7,8, 9,0,0,0}};
		int[][]tooth2ClipRowRoot          = {{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},{15,14,13,12,11,10,9,8},{15,14,13,12,11,10,9,8}};
		m_ToothToClipRow                  = new ToothConstArray(tooth2ClipRow);
		m_ToothToClipRowIncedious         = new ToothConstArray(tooth2ClipRowInciduous);
		m_ToothToClipRowRoot              = new ToothConstArray(tooth2ClipRowRoot);
	}
	
	/**
	 * These finals are assigned in the static block above. Java permits that before their
	 * declaration, because a static block may assign a blank final but may not read it there.
	 */
	private static final ToothMapArray m_MapLeftToRight;
	private static final ToothConstArray m_ToothToClipRow;
	private static final ToothConstArray m_ToothToClipRowIncedious;
	private static final ToothConstArray m_ToothToClipRowRoot;
	public static int m_PerioMinY;               // low limit of perioscale
	public static int m_PerioMaxY;               // high limit of perioscale
	
	private boolean ubc = false;
	
	// ----- drawparameters -----

	private static Color BGcolorMarked;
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
		ToothSiteType i = start;
		int cur_width;
		int j = 0;
		// Starting one pixel past 'left' in the walking direction leaves a two-pixel seam at the
		// midline. With left = 299, Q1 starts at 298, so its first 38-wide box sits at 260..297,
		// while Q2 starts at 300.
		int final_left= left+direction;
		while( i != end)
		{
			// 'widths' needs one entry for every site from start up to but not including end, or
			// this index runs past the array.
			cur_width = widths[j++];
			// Going left, the width is subtracted before the box is placed, so 'final_left' is
			// always the box's own left edge whichever way the row grows.
			if( direction < 0 ){
		         final_left -= cur_width;
		    }
			
			// Every box is 170 high, which matches the 50x170 masks below. The lower row's top of
			// 172 leaves a two-pixel gap under the upper row.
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
		this.m_Model = model;
		// The setting is read once, when the View is built. Later changes to m_ShowLargePerio do
		// not reach an existing View.
		this.ubc = DentalRecord.m_ShowLargePerio;
	}
	
	//***************************************************************************
	// publics (init)
	
	//---------------------------------------------------------------------------
   // create the toothboxes of all four quadrants and the shared masks
	
	private void createAllToothBoxes()
	{
        int[] widthsQ1Q2 = { 38,35,35,32, 33,43,43,40, };
        int[] widthsQ3Q4 = { 28,28,28,32, 32,45,46,44, };
        
       int [][]w         = {widthsQ1Q2,widthsQ1Q2,widthsQ3Q4,widthsQ3Q4};
       
	   // x dimension of the widest quad
       int       wmax   = 0, sums[]={0,0}; // widest hemisphere
       

       for(int j =0; j<widthsQ1Q2.length; j++){
    	   sums[0] += widthsQ1Q2[j];
    	   sums[1] += widthsQ3Q4[j];
       }
       // With the widths above the sums are 299 (upper) and 283 (lower). Both rows start from the
       // wider sum, so the upper and lower midlines line up and the narrower row leaves a margin
       // on its outer ends.
       wmax = Math.max(sums[0], sums[1]);
       
       // Q1 and Q4 grow to the left of the midline, and Q2 and Q3 grow to the right.
       createToothBoxes(ToothSiteType.FIRST_Q1,ToothSiteType.END_Q1, widthsQ1Q2,wmax,0            , -1 );
       createToothBoxes(ToothSiteType.FIRST_Q2,ToothSiteType.END_Q2, widthsQ1Q2,wmax,0            ,  1 );
       createToothBoxes(ToothSiteType.FIRST_Q3,ToothSiteType.END_Q3, widthsQ3Q4,wmax,172 , 1 );
       createToothBoxes(ToothSiteType.FIRST_Q4,ToothSiteType.END_Q4, widthsQ3Q4,wmax,172, -1 );
               
    
    	// The masks are static and shared by every View, so they are built only once. The tooth
    	// boxes belong to each instance and are rebuilt for each new View.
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
    	
    	// This is set only after all boxes exist, so mToothBox and getToothBox build the layout at
    	// most once per View.
    	m_ToothBoxesInit = true;
	}
	private Color paintCrown_getcolor( Tooth tooth,boolean mark) {
		// The kinds are tested in this order, so if a tooth reports several crown kinds, the first
		// match decides its colour. Only the resin-bonded and metal-ceramic colours depend on
		// 'mark'.
		if(tooth.isCrown(CrownKindType.RESIN_BONDED))                      return  mark ?  DRColors.darkGreen:DRColors.yellow;
		else if(tooth.isCrown(CrownKindType.METAL_CERAMIC))                 return  mark ?  DRColors.darkGreen:DRColors.LightGreen;
		else if(tooth.isCrown(CrownKindType.FULL_CAST))					    return  DRColors.darkGreen;
		else if( tooth.isCrown(CrownKindType.CERAMIC))     					return  DRColors.LightGreen;
		else if( tooth.isCrown(CrownKindType.TEMPORARY))   					return  DRColors.Gray;
		else if( tooth.isCrown(CrownKindType.PREFABRICATED_METAL))     return  DRColors.Gray;
		else{
			// Reached only when the tooth has none of the kinds listed above. Whatever the
			// assertion helper returns is handed back as the colour.
			return (Color) Debug.AssertFalseNull();
		}
	}
	//---------------------------------------------------------------------------
	// returns one toothbox, creating all toothboxes on first use
	private PictureBox mToothBox( ToothSiteType tooth)
	{
		// The boxes are created lazily on first access rather than in the constructor.
		if( !m_ToothBoxesInit )
			createAllToothBoxes();
		
		return this.m_ToothBox_[tooth.intValue()];
	}
	
	//---------------------------------------------------------------------------
	// returns one toothbox, creating all toothboxes on first use
	
	public PictureBox getToothBox( ToothSiteType tooth)
	{
		if( !m_ToothBoxesInit )
			createAllToothBoxes();
		
		PictureBox box = this.m_ToothBox_[tooth.intValue()];
		return box;
	}
	
}
