package sytavio.view;
import java.awt.Color;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {
   private Mouth m_Model;
   public static PictureClip m_CrownClips;
   public static PictureClip m_RootClips;
   public static PictureClip m_PrimaryCrownClips;
   public static PictureClip m_PrimaryRootClips;
   private static PictureClip m_IconClips;
   private static PictureClip m_ColoredMask;
   private static PictureClip m_Mask;
   private static final ToothConstArray m_ToothToClipRow;
   private static final ToothConstArray m_ToothToClipRowIncedious;
   private static final ToothConstArray m_ToothToClipRowRoot;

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
            // On teeth 14 and 24 a buccal or lingual resection on its own picks its clip and
            // leaves the block at once. Every other combination drops into the chain below.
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

            if (tooth.isRootResected(AreaType.ROOT_LINGUAL) && !tooth.isRootResected(AreaType.ROOT_BUCCAL) && !tooth.isRootResected(AreaType.ROOT_MESIAL) && !tooth.isRootResected(AreaType.ROOT_DISTAL)) {
               icon = ClipRootType.PERM_MASK_BLACK_MD;
               black = ClipRootType.PERM_DESIGN_MD;
            } else {
               // These checks are not exclusive, so the last one that matches sets the clips. If
               // none matches, icon and black stay null and neither of the paints below runs.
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

      // The clip choice is settled by now. Implant, root tip, erupting and impacted are checked
      // first, so any of them overrides root resection. In the lower jaw only the mesial and
      // distal roots are looked at, and lingual or buccal resection there falls through to the
      // plain clips.
      int yoffsetRoot2 = getYoffsetRoot2(tooth);
      int iWidth;
      // Primary roots are drawn 40 wide and permanent ones 50 wide.
      if (tooth.isPrimary()) {
         iWidth = 40;
      } else {
         iWidth = 50;
      }

      int xforRoot2 = getXforRoot2(tooth);
      // An implant is drawn as a green symbol at the horizontal centre of the tooth box, 20 left
      // of the middle. For example, a box 60 wide puts it at x 10, and the root clips are not
      // painted.
      if (tooth.isImplant()) {
         int i = getToothBox(tooth.toothnumber()).getWidth() / 2 - 20;
         this.proOpaqueSymbol2(icon, DRColors.darkGreen, tooth, i, 0);
      } else {
         // The mask clip is painted with mode 6 before the design clip with mode 2, so the design
         // lands on the cleared shape. Swapping the order would let the mask wipe out the design.
         if (icon != null) {
            pb.PaintPicture(getRootClip(tooth.toothnumber(), icon), xforRoot2, yoffsetRoot2, iWidth, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
         }

         if (black != null) {
            pb.PaintPicture(getRootClip(tooth.toothnumber(), black), xforRoot2, yoffsetRoot2, iWidth, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
         }
      }

      // The result may be null when no clip was chosen, so callers must allow for that.
      return icon;
   }

   private void
           crpPrimitive_Schematic(IPictureDisp hdc, PictureBox pb, int tom, Tooth tooth) {
      IconPos rsc = this.getRootSchematicsCoords(tooth);
      pb.PaintPicture(hdc, rsc.m_X, rsc.m_Y, rsc.m_W, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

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

      // Six lines 11 apart are drawn. In quadrants 1 and 2 they rise from base+68 (i=0) to base+13
      // (i=5), and in quadrants 3 and 4 they fall from base to base+55.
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

         // Even lines use style 8 and odd lines use style 0. The box is left in style 8
         // afterwards.
         if (i % 2 == 0) {
            this.getToothBox(t.toothnumber()).DrawStyle = 8;
         } else {
            this.getToothBox(t.toothnumber()).DrawStyle = 0;
         }

         this.getToothBox(t.toothnumber()).Line(0, sq[i], nBoxWidth, sq[i], NOPCOLOR, NOPOBJECT);
      }

      this.getToothBox(t.toothnumber()).DrawStyle = 8;
   }

   private void
           paintSquares2(IPictureDisp hdc, int tom, Tooth t) {
      XadjW x = new XadjW();
      int yOffsetR;
      if (t.isInUpperJaw()) {
         yOffsetR = this.getYoffsetCrown_PlainQ12();
      } else {
         yOffsetR = this.getYoffsetCrown_PlainQ34();
      }

      // The width must be set before getKeyNumbers, which reads its absolute value. The adj it
      // computes is then replaced by the switch below, so only x.x from it is used.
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
            // A negative width is kept and passed on to PaintPicture. Here adj = -(-48/2) - 4 =
            // 20.
            x.w = -48;
            x.adj = -(x.w / 2) - 4;
            yOffsetR += 6;
            break;
         case 4:
            // Integer division truncates, so with w = 47 this gives -(23) + 3 = -20.
            x.adj = -(x.w / 2) + 3;
            yOffsetR += 6;
            break;
         default:
            Debug.AssertFalseVoid();
      }

      this.getToothBox(t.toothnumber()).PaintPicture(hdc, x.x + x.adj, yOffsetR, x.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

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

   private void
           getKeyNumbers(int nQuad, ToothSiteType t, XadjW x) {
      // x.x is half the box width. For example, a width of 60 gives 30. Quadrants 3 and 4 shift
      // adj by half of |w|, so a negative width gives the same offset as a positive one.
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

   private void
           PaintColorSymbol2(IPictureDisp hDCIcon, IconPos pos, PictureBox pb, Color color) {
      // The mask is reset to white before the icon is painted into it with mode 7.
      View.m_Mask.BackColor = Color.white;
      View.m_Mask.Cls();
      View.m_Mask.PaintPicture(hDCIcon, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);
      pb.PaintPicture(hDCIcon, pos.m_X, pos.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, Integer.MAX_VALUE, 6);
   }

   private void
           PaintColorSymbol(IPictureDisp hDCIcon, IconPos pos, PictureBox pb, Color color) {
      // m_Mask and m_ColoredMask are shared static scratch surfaces. Each call overwrites them, so
      // their contents are only valid until the next symbol is painted.
      View.m_Mask.Cls();
      View.m_Mask.PaintPicture(hDCIcon, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
      View.m_ColoredMask.BackColor = color;
      View.m_ColoredMask.Cls();
      // The icon is combined with a surface filled in the requested colour (mode 5) before the
      // result goes onto the box with mode 2. This order is how the colour reaches the icon.
      View.m_Mask.PaintPicture(View.m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
      pb.PaintPicture(View.m_Mask.image(), pos.m_X, pos.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 16, Integer.MAX_VALUE, 2);
   }

   private IPictureDisp
           getCrownClip(ToothSiteType t, ClipCrownType eSymbol) {
      IPictureDisp hDC;
      // Each clip sheet is loaded the first time it is needed and then shared by every View. The
      // cell index is row * cols + symbol. For example, row 2 on the 43-column sheet with symbol 5
      // gives 91.
      if (this.m_Model.getTooth(t).isPrimary()) {
         if (m_PrimaryCrownClips == null) {
            m_PrimaryCrownClips = new PictureClip("g2000.gif", 10, 43);
         }

         // Primary teeth use their own sheet and row table. Permanent teeth use m_ToothToClipRow.
         hDC = m_PrimaryCrownClips.getSubImage(m_ToothToClipRowIncedious.get(t) * m_PrimaryCrownClips.cols() + eSymbol.intValue());
      } else {
         if (m_CrownClips == null) {
            m_CrownClips = new PictureClip("g1000.gif", 16, 43);
         }

         hDC = m_CrownClips.getSubImage(m_ToothToClipRow.get(t) * m_CrownClips.cols() + eSymbol.intValue());
      }

      return hDC;
   }

   private IconPos
           getRootSchematicsCoords(Tooth t) {
      ToothSiteType type = t.toothnumber();
      IconPos xy = new IconPos();
      xy.m_Y = getYoffsetRoot_Bottom(t.quadrantNumber());
      xy.m_W = this.getToothBox(type).getWidth();
      xy.m_X = 0;
      return xy;
   }

   private void
           cPaintRootSchematics(Tooth t) {
      ToothSiteType type = t.toothnumber();
      IPictureDisp pp = this.getToothBox(type);
      int nBoxWidth = pp.getWidth();
      int nBoxHeight = 14;
      int nYBottom = getYoffsetRoot_Bottom(t.quadrantNumber());
      // A highlight band is drawn only when the root surface is lit but the whole root is not. A
      // marked tooth uses the marked colour.
      if (t.isIlluminated(AreaType.ROOT_SURFACE) && !t.isIlluminated(AreaType.ROOT)) {
         Color ccc = this.getBGcolorIlluminated(type);
         if (t.isMarked()) {
            ccc = this.getBGcolorMarkedIlluminated(type);
         }

         // The band runs from nYBottom-2 to nYBottom+20 in quadrants 1 and 2, and from nYBottom-6
         // to nYBottom+16 in quadrants 3 and 4.
         if (t.quadrantNumber() != 3 && t.quadrantNumber() != 4) {
            pp.Line(0, nYBottom - 2, nBoxWidth - 1, nYBottom + 5 + 15, ccc, BF);
         } else {
            pp.Line(0, nYBottom - 6, nBoxWidth - 1, nYBottom + 16, ccc, BF);
         }
      }

      // The box is filled white first, then outlined, then crossed by both diagonals. Filling last
      // would hide the outline and the cross.
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.white, BF);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, B);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, NOPOBJECT);
      pp.Line(0, nYBottom + nBoxHeight, nBoxWidth - 1, nYBottom, Color.black, NOPOBJECT);
   }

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

      // The fill comes before the black outline so the outline stays visible. This is the same box
      // as the schematic, but without the cross.
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, c, BF);
      pp.Line(0, nYBottom, nBoxWidth - 1, nYBottom + nBoxHeight, Color.black, B);
   }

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

         // Permanent roots take their row from m_ToothToClipRowRoot, not from the crown table.
         hDC = m_RootClips.getSubImage(m_ToothToClipRowRoot.get(t) * m_RootClips.cols() + eSymbol.intValue());
      }

      return hDC;
   }

   private IPictureDisp
           getIconClip(ClipIconType eSymbol) {
      if (m_IconClips == null) {
         m_IconClips = new PictureClip("g3001.gif", 1, 13);
      }

      // The icon sheet has a single row, so the symbol value is the cell index.
      IPictureDisp hDC = m_IconClips.getSubImage(eSymbol.intValue());
      return hDC;
   }

   private void
           cPaintImgCrown(IPictureDisp hDC, int tom, Tooth tooth) {
      IconPos xy = new IconPos();
      xy.m_Y = getYoffsetCrown(tooth);
      xy.m_W = 48;
      xy.m_X = getXforCrown2(tooth);
      // The resection adjustment may move X and change W, so it must run after the defaults above
      // are set.
      CalcXandWcoordsFromResection(tooth, xy);
      this.getToothBox(tooth.toothnumber()).PaintPicture(hDC, xy.m_X, xy.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, tom);
   }

   private void
           PaintRetPins(int quad, ToothSiteType t, int nPins, PictureBox pb) {
      int gw = pb.getWidth();
      int nLeftX = gw / 2 - gw / 2;
      int nRightX = gw / 2 + gw / 2;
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
            // Quadrants 3 and 4 place the pins at the root offset, while 1 and 2 use the crown
            // offset.
            yCoord = Debug.AssertFalseInt();
      }

      // With no pins the loop does not run, so gw / nPins is never evaluated for zero. For
      // example, with gw 60 and 3 pins the ticks fall at x 5, 25 and 45, each 3 high.
      for (int i = 1; i <= nPins; ++i) {
         int nXPos = nLeftX + 5 + gw / nPins * (i - 1);
         pb.Line(nXPos, yCoord, nXPos, yCoord + 3, DRColors.darkGreen, null);
      }

   }

   /**
    * This holder lets getKeyNumbers pass x, adj and w back to the caller.
    */
   private static class XadjW {
      private int x;
      private int adj;
      private int w;
   }

   /**
    * The methods here fill in X, Y and W but never m_H.
    */
   public static class IconPos {
      public int m_X;
      public int m_Y;
      public int m_W;
      public int m_H;

      public IconPos() {
      }

      public IconPos(int x, int y, int w, int h) {
         this.m_X = x;
         this.m_Y = y;
         this.m_W = w;
         this.m_H = h;
      }
   }
}
