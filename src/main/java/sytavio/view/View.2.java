package sytavio.view;
import java.awt.Color;
import java.awt.Rectangle;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

// Tooth painting: paints the crown layers (fillings, caries, defects, overhangs,
// fissure sealing and restorations) and the background of a single tooth.
public class View implements VBGraphicConstants
{
	private Mouth m_Model;
  private static Color[] m_CariesColor;
  private static Color[] m_DefectColor;
  private static Color[] m_OverhangColor;
	private static Color[] m_FillingColor = new Color[FillingType.size];
	/**
	 * Paints one tooth's crown as layers, each drawn over the previous one, so the order of the
	 * blocks below sets what stays visible. The sequence is restorations, fillings, filling spots,
	 * caries, fissure sealing, defects, recurring caries and overhangs. Pontics skip only the
	 * restoration block; every later layer is still painted for them.
	 */
	private void ForcePaint_Tooth(Tooth tooth)
	{   
    if (tooth.isNormalCrown())
    {
      cPaintCrown2(tooth);
    }
		Color col = Color.black;
    if(!tooth.isPontic())
    {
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
			  // These checks are independent ifs, not else-ifs. If more than one crown kind
			  // matches, all of them are painted in this order and the last one drawn stays on
			  // top.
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
			  if (tooth.isCrown(CrownKindType.VENEER))
			  {
          // For veneers the design is drawn first, the mask whitens it, then the top half is
          // coloured. Swapping these steps would hide the design or the colour.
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
			  if (tooth.isDenture())
			  {
				  // The bold telescope outline is drawn after the yellow mask so the mask does not
				  // cover it.
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_TELESCOPE, Color.black, tooth);
				  pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, DRColors.yellow, tooth);
				  if (tooth.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.TELESCOPIC)
					  pcrWhiteMaskWithSymbol(ClipCrownType.permTelescopeBold, DRColors.darkGreen, tooth);
			  }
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
		// The loop starts at FIRST_NONE, so the "none" filling type is also looked up.
		// m_FillingColor must therefore have an entry for every index up to FillingType.size.
		for (FillingType fl = FillingType.FIRST_NONE; fl != FillingType.END; fl = (FillingType) fl.next())
		{
			col = m_FillingColor[fl.intValue()];
      // The false argument selects the main filling surfaces; the second loop passes true for the
      // extension spots. Spots are painted after the surfaces so they show over them.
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
			col = m_CariesColor[ct.intValue()];
			// Caries types with no colour entry are skipped, so a null slot hides that caries
			// type.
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
    
    if (tooth.hasFissureSealing())
			if (tooth.isPrimary())
				pcrTransparentSymbol(ClipCrownType.PRIM_FISSURE, DRColors.fissure, false, tooth);
			else
				pcrTransparentSymbol(ClipCrownType.PERM_FISSURE, DRColors.fissure, false, tooth);
     
		for (DefectType dt = DefectType.FIRST; dt != DefectType.END; dt = (DefectType) dt.next())
		{
			// Unlike caries, a defect colour is used without a null check.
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
		Color backgroundcolor;

    // With soft tissue shown, the schematic square symbol replaces all crown painting for this
    // tooth.
    if(m_Model.showSoftTissue(tooth.toothnumber()))
    {
      // Background colour priority: a selected crown gives marked or marquee, each with an
      // illuminated variant; otherwise the plain background is used.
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
	      Rectangle clientRect = new Rectangle(box.getRX(), box.getRY(), box.getWidth(), box.getHeight());
      box.DrawWidth =1;
      // The whole box is filled with the background first; everything after this is drawn on top
      // of it.
      getToothBox(tooth.toothnumber()).Line(0,0,clientRect.width,clientRect.height, backgroundcolor,BF);

      // white 22x22 square, centered horizontally, below the crown offset
      int crownTop=crown(tooth.quadrantNumber());
      // The square is centred horizontally. For a box 40 wide, xofs = (40 - 22) / 2 = 9, so the
      // square covers x 9..31.
      int xofs=(clientRect.width - 22)	 /2;
      int yofs=crownTop + 11;
      
      Color crossColor = Color.white;
      getToothBox(tooth.toothnumber()).Line(xofs, yofs, xofs + 22, yofs + 22, crossColor, BF );
	    
      // 1px black border around the square
      crossColor = Color.black;
      // The border is drawn one pixel outside the filled square so the square's white fill is not
      // overwritten.
      getToothBox(tooth.toothnumber()).Line(xofs-1, yofs-1, xofs + 22 + 1, yofs + 22 + 1, crossColor, B );

      // small 8x8 square in the middle
      int innerX=(clientRect.width - 8) /2;
      int innerY=crownTop + 18;
      getToothBox(tooth.toothnumber()).Line(innerX, innerY, innerX + 8, innerY + 8, backgroundcolor, BF);

      // cross over the white square
		  getToothBox(tooth.toothnumber()).Line(xofs,yofs,xofs+22, yofs+22, backgroundcolor, NOPOBJECT);
		  getToothBox(tooth.toothnumber()).Line(xofs+22,yofs,xofs,yofs+22, backgroundcolor, NOPOBJECT);
		  
      // The inner border is drawn last so the diagonals do not break it.
      crossColor = Color.black;
	    getToothBox(tooth.toothnumber()).Line(innerX, innerY, innerX + 8, innerY + 8, crossColor, B);
    } 
    else if (tooth.isPontic())
    {
      // Connectors are drawn before the body so the pontic symbol covers their ends. The solid
      // fill comes before the outline so the outline stays visible.
      paintPonticConnectors(tooth);
      Color inside = paintCrown_getcolor(tooth, false);
      Color outlineColor = paintCrown_getcolor(tooth, true);
      pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_SOLID, inside, tooth);
      pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_OUTLINE, outlineColor, tooth);
    }
    else
    {
      // The adhesive and plain abutment branches do the same work; the adhesive check comes first.
      // ForcePaint_Tooth then reads isAbutmentAdhesive again to pick the abutment symbols.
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

}  // end class
