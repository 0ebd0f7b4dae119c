package sytavio.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.FillingType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.RootFillingType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants
{

  private Mouth m_Model;

  private static Color[] m_CariesColor;

  private static Color[] m_DefectColor;

  private static Color[] m_FillingColor;

  public static int m_PerioMinY, m_PerioMaxY;

  static
  {

    // Colors are looked up by FillingType.intValue(), so every value used as an index must be
    // below FillingType.size.
    m_FillingColor = new Color[FillingType.size];

  }





  private void paintRoot(Tooth tooth)
  {

    ClipRootType rootClipType;

    Color c;

    // Implants, root tips, erupting and impacted teeth get only the root outline, plus a denture
    // abutment for root tips. A missing root draws nothing. Only the last branch draws treatments
    // and findings.
    if (tooth.isImplant())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
    }
    else if (tooth.isRootTip())
    {
      cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
      // Only amalgam and resin composite abutments are drawn. Resin composite borrows the resin
      // composite inlay filling color.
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
      // The clip type returned by the outline call decides how the post-and-core symbol is cut, so
      // the outline must be drawn first.
      rootClipType = cPaintRoot2(mToothBox(tooth.toothnumber()), tooth);
      c = DRColors.postAndCore;
      if (tooth.hasPostAndCore())
      {
        proTransparentSymbol3(ClipRootType.PERM_POST, rootClipType, c, false, tooth);
      }
      c = DRColors.rootcanalfilling;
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
      // Symbols are painted in call order, so opaque over-apex and temporary fillings cover the
      // transparent fills drawn above them.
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
      // Temporary root fillings reuse the full-length clips, and only the color tells them apart
      // from full root canal fillings.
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
      // Pulpitis and pulp necrosis share RedPink but use different transparent styles. Resected
      // roots are skipped for both, and for the apical findings below.
      c = DRColors.RedPink;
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
      // Chronic apical findings are drawn with the PERM_CROWN_* clips of the matching root, and
      // acute ones with PERM_ACUTE_*.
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
      // When root surfaces are hidden for this tooth, the schematics are skipped, but everything
      // drawn above stays.
      if (!m_Model.showRootSurfaces(tooth.toothnumber()))
      {
        return;
      }

      cPaintRootSchematics(tooth);
      // Root surface layers go on in order: fillings, caries, recurring caries, defects. Each
      // color array is indexed by intValue(), so it needs an entry for every value the tooth can
      // return.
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





  public void paintItem(Graphics g, ToothSiteType tooth)
  {

    PictureBox vb;

    Graphics2D g2d;

    Tooth item = m_Model.getTooth(tooth);
    // The box image is rebuilt only for invalidated teeth. For any other tooth, the image from the
    // last rebuild is shown unchanged.
    if (item.isToothInvalidated())
    {
      ForcePaint_Background_Crown(mToothBox(tooth), item);
      paintCrown(item);
      ForcePaint_Background_Root(mToothBox(tooth), item);
      paintRoot(item);
      vb = mToothBox(tooth);
      // Copy the finished crown and root drawing before the selection is painted. Taking it later
      // would capture the selection too, and the blend below would have nothing to fade.
      BufferedImage imBase = vb.getImage();
      BufferedImage imBackup = new BufferedImage(imBase.getWidth(), imBase.getHeight(), imBase.getType());
      Graphics2D g2tmp = imBackup.createGraphics();
      g2tmp.drawImage(imBase, 0, 0, null);
      g2tmp.dispose();
      PaintSelection(item);
      // blend the unselected image back over the selection
      Graphics2D g2 = vb.getImage().createGraphics();
      // Drawing the unselected copy at 30% opacity over the selected image leaves the selection
      // showing at about 70% strength, so the tooth stays visible beneath it.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F));
      g2.drawImage(imBackup, 0, 0, null);
      g2.dispose();
      // The icon is drawn before the flip for teeth where isQ23() holds, so it is mirrored
      // together with the crown and root. Everything from paintNonFlippedGraphics on is drawn
      // after the flip and keeps its orientation.
      paintIcon2(tooth, mToothBox(tooth), item);
      if (item.isQ23())
      {
        getToothBox(tooth).flipGraphics();
      }
      paintNonFlippedGraphics(tooth, mToothBox(tooth), item);
      perio_paint2(item);
      // Marking the tooth valid only after all drawing means the next call skips the redraw and
      // only copies the cached box image to the screen. The screen update below runs on every
      // call.
      item.validateTooth();
    }
    g2d = (Graphics2D) g;
    vb = getToothBox(tooth);
    vb.updateScreenGraphics(g2d);

  }





  public Rectangle getGrayItemRec(Graphics g, ToothSiteType tooth, boolean paintGray)
  {

    PictureBox vb = mToothBox(tooth);

    Tooth item = m_Model.getTooth(tooth);

    return new Rectangle(vb.getRX(), vb.getRY(), vb.getWidth(), vb.getHeight());
  }





  private static final ToothConstArray m_XBase;

  private static final ToothConstArray m_XBaseI;

  private static final ToothConstArray m_YBase;

  private static final int m_RootTopAT; // AT = "Alveolar top"

  private static final int m_RootTopAB;

  private static final int m_CrownTopAT;

  private static final int m_CrownTopAB;

  private static final int m_PrimCrownTopAT;

  private static final int m_PrimCrownTopAB;


  private static int getYoffsetCrown_Abutment(int quadrantNumber)
  {

    int y = 0;


    // Any quadrant number of 2 or less, including 0 or negatives, is treated as upper. Unlike the
    // switch-based helpers, there is no assertion here.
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


    // Primary teeth take their x position from m_XBaseI, and permanent teeth from m_XBase, both
    // keyed by tooth number.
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


    // Permanent teeth shift from the jaw's crown top by a per-tooth amount: added in the upper
    // jaw, subtracted in the lower jaw. Primary teeth ignore m_YBase and use one fixed top per
    // jaw.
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
      // Only quadrants 1 to 4 are valid. Any other value raises a debug assertion and returns that
      // assertion's value.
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


    // Furcation and arrow icons sit at mirrored heights for upper and lower quadrants, plus the
    // edge offset. Example: a furcation icon is at 38 + 45 = 83 in quadrant 1 and at 72 + 0 = 72
    // in quadrant 3.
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
      // Numeric icons ignore offsetFromEdge. Upper quadrants use row 118 and lower quadrants use
      // row 0.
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
          // Example: quadrant 2 gives 2 + 45 = 47, and quadrant 4 gives 118 + 0 = 118.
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
   * Tests whether a y coordinate lies in the periodontal band of the tooth image for the given
   * quadrant. As a side effect, it publishes that band.
   */
  private static boolean perio_insideY(int quadrantNumber, int y, boolean includeTorus)
  {

    int offset = perio(quadrantNumber);
    int yMin = offset;
    int yMax = offset + 39;


    // The torus extends the band away from the crown: downward for quadrants 1 and 2, upward for
    // quadrants 3 and 4. Without includeTorus, the band is always 39 pixels starting at perio().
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

    // The computed band is written to shared static fields on every call, even when y falls
    // outside it. Callers that read m_PerioMinY or m_PerioMaxY see the band of the most recent
    // call from any instance.
    m_PerioMinY = yMin;
    m_PerioMaxY = yMax;

    // Both bounds are exclusive. In quadrant 1 with torus, yMin is 2 and yMax is 2 + 39 + 21 = 62,
    // so y from 3 to 61 is inside. In quadrant 3 with torus, yMin is 128 - 21 = 107 and yMax is
    // 167.
    return y > yMin && y < yMax;

  }

  // ------------------------------------------------------------------------------



  private static int crown(int quadrantNumber)
  {

    int yoffset = 0;


    switch (quadrantNumber)
    {
    case 1:
    case 2:
      // The crown row starts at 125 for upper quadrants and at 0 for lower quadrants, mirroring
      // perio() at 2 and 128.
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

    int yoffset = 0;


    switch (quadrantNumber)
    {
    case 1:
    case 2:
      // The recession row is 60 for upper quadrants and 87 for lower ones. Other quadrants assert.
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

}
