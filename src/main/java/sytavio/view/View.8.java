package sytavio.view;
import java.awt.Color;
import java.awt.Rectangle;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Funcs;
import sytavio.enums.ApexStateType;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.MaskType;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

/**
 *
 *         The purpose of this class is to take the <code>Mouth</code> object
 *         and to draw representation of it, using <code>VBLayer</code>
 *         drawing objects.
 */
public class View implements VBGraphicConstants {
    private Mouth m_Model;

    /**
     * Scratch buffer filled with a single solid colour; the mask routines clear it to that colour
     * and then blend it onto m_Mask.
     */
    private static PictureClip m_ColoredMask;
    /**
     * Scratch buffer where each crown or root clip is composed before cPaintImgCrown paints it;
     * every mask routine starts by clearing it, so its earlier contents are never reused.
     */
    private static PictureClip m_Mask;
    
    private boolean ubc=false;


    /**
     * Position and size of an icon inside a tooth box, as returned by getIconPos. The fields are
     * public and mutable with no checks.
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

    /**
     * Paints the overlay icons of a present tooth: retention pins, mesial drift arrow, sensitivity
     * signs and fracture lines. A missing tooth gets nothing. The later sensitivity icons share
     * the PLUS or MINUS slot, so HYPER is painted over PLUS in the same position.
     */
    private void paintIcon2(ToothSiteType toothSiteType, PictureBox pb, Tooth t) {
        IconPos pos = new IconPos();
        if (!(t.isMissing())) {
            String text = "";
            if (t.getRetPins() > 0) {
                PaintRetPins(t.quadrantNumber(), t.toothnumber(), t.getRetPins(), pb);
            }
            if (t.isMesialDrift()) {
                // The white fill goes down first and the black hollow outline over it, so the
                // arrow keeps a dark edge on any background.
                pos = getIconPos(t.quadrantNumber(), ClipIconType.ARROW, pb);
                PaintColorSymbol2(getIconClip(ClipIconType.ARROW), pos, pb, Color.white);
                PaintColorSymbol(getIconClip(ClipIconType.HOLLOW_ARROW), pos, pb, Color.black);
            }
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
            if (t.hasRootFracture()) {
                // Fracture lines are two pixels wide; the width is put back to 1 afterwards
                // because pb is shared with later drawing.
                pb.DrawWidth = 2;
                // The root fracture is a red diagonal across the whole box width, from the plain
                // root offset to the bottom root offset of this quadrant.
                pb.Line(0,
                        getYoffsetRoot_Plain_PATCH(t.quadrantNumber()),
                        pb.getWidth(),
                        getYoffsetRoot_Bottom_PATCH(t.quadrantNumber()),
                        Color.red, null);
                pb.DrawWidth = 1;
            }
            if (t.hasCrownFracture()) {
                pb.DrawWidth = 2;
                // The upper and lower jaws use different start heights for the crown line, but
                // both end at the same per-quadrant bottom offset.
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
            // Resets the width even when no fracture branch ran, so callers always get pb back at
            // DrawWidth 1.
            pb.DrawWidth = 1;
        }
    }
    
    /**
     * Paints symbols that are not mirrored by quadrant: the P marker for a denture while soft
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
            // A furcation grade of zero or less leaves early and skips the DrawWidth reset at the
            // end of the method.
            if (max <= 0) {
                return;
            }
            String maxStr = null;
            if (ubc) {
                // Only grades 1 to 4 map to numerals. Any other value leaves maxStr null when ubc
                // is set, and that null is then measured and printed.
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
            // Worked example: on a box 40 wide, center is 20, so the white backing spans x 14 to
            // 25 and the text starts half its width left of 20.
            int center = pb.getWidth() / 2;
            int txtLen = pb.TextWidth(maxStr) / 2;
            // A white filled box (BF) behind the grade, 11 by 12 pixels, keeps the red digits
            // readable over the tooth image.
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
     * Prints text centred on (x, y) by shifting half its measured width and height; the font must
     * be set first so the measurement matches what is printed.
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
     * Works out crown and root offsets per quadrant and paints the shaded crown symbol. Quadrants
     * 2 and 3 add the box width to the crown x because they are laid out mirrored. Apart from the
     * shade call, the computed values are not used.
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
     * Paints a crown clip in two passes through m_Mask, each with its own raster mode (ideskop).
     * The first pass blacks out two fixed rectangles before painting with mode 5; the second tints
     * the clip with the given colour.
     */
    private void pcrWhiteSymbol(ClipCrownType metatype, Color color, Tooth aTooth) {
        m_Mask.Cls();
        int xcord;
        xcord = 0;
        int ycord;
        ycord = 0;
        // Integer.MAX_VALUE appears to ask PaintPicture to use the full size of the source picture
        // instead of a given extent.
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

        // The first pass has to be painted before m_Mask is cleared for the colour pass; reversing
        // the order would lose that image.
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
        // The solid colour buffer is refilled on every call because it is static and shared with
        // other mask painting.
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();

        ideskop = 5;
        m_Mask.PaintPicture(m_ColoredMask.image(), xcord, ycord, ywidth,
                yheight, npixwidth, npixheight, yxcord, xycord, ideskop);
        cPaintImgCrown(m_Mask.image(), 2, aTooth);
    }

    /**
     * Same two-pass composition as pcrWhiteSymbol but with no fixed black-out rectangles. m_Mask
     * is cleared to black for the first pass and to white for the coloured pass, and the
     * backgrounds have to match each raster mode.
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
     * Tells whether the selection mask of this tooth covers area x, using Funcs.checkMask.
     */
    private boolean checkMaskActuaselection(ToothSiteType aToothNumber, AreaType x) {
        return (Funcs.checkMask(m_Model.getSelection().getSurfacesOnTooth(aToothNumber), x));
    }

    /**
     * Single-bit test on the same selection value, using Funcs.getBit; kept apart from
     * checkMaskActuaselection because the two Funcs helpers are distinct.
     */
    private boolean getBitActualselection(ToothSiteType aToothNumber, AreaType x) {
        return (Funcs.getBit(m_Model.getSelection().getSurfacesOnTooth(aToothNumber), x));
    }

    /**
     * Paints the selection highlight of one tooth, with each selected area drawn as a masked clip.
     * The order matters: later layers such as the whole tooth or crown masks draw over the detail
     * layers painted before them.
     */
    private void PaintSelection(Tooth t) {
        Color tColor = DRColors.toothShadedSelected;
        ToothSiteType toothSiteType = t.toothnumber();

        int sels = m_Model.getSelection().getSurfacesOnTooth(t.toothnumber());

        if (Funcs.checkMask(sels, AreaType.ABUTMENT)) {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT,
                    Color.black, t);
        }
        if (Funcs.checkMask(sels, AreaType.PONTIC)) {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_PONTIC,
                    Color.black, t);
        }

        Color colorInside;
        colorInside = Color.black;
        if (m_Model.showRootSurfaces(toothSiteType)) {
            // jallaRoot is a one-shot marker. After this block it is always reset to NONE, so it
            // is drawn only on the paint that follows the moment it was set.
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

        // The grouped mask test lets the four root checks be skipped when no root bit is set.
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
        // The clip and colour depend on the apex state. Root tips, impacted, erupting and implant
        // roots use the unProcessable colour; the MISSING and default branches draw the same
        // thing.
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

        // Crown surface outlines are drawn only while soft tissue is hidden, because both use the
        // same crown area of the box.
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
        if ((sels & MaskType.SOFT_TISSUE_MASK.intValue()) != 0) {
            if (m_Model.showSoftTissue(toothSiteType)) {
                // Worked example: in a box 40 wide, the 22-pixel outer square starts at x = (40 -
                // 22) / 2 = 9 and the 8-pixel inner one at x = 16. Both are offset below the crown
                // y (by 11 and by 18).
                int n = 22;
                //draw selected 
                Color bg;
                // The background colour follows a priority order: selected and marked, then
                // selected, with the illuminated versions taking precedence in each case; a tooth
                // that is not selected gets the plain background.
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
                // The two diagonals (NOPOBJECT) cross the outer square, and the black B outline
                // frames the inner square over the fills.
                getToothBox(toothSiteType).Line(x, y + 11, x + n, y + 11 + n, bg, NOPOBJECT);
                getToothBox(toothSiteType).Line(x + n, y + 11, x, y + 11 + n, bg, NOPOBJECT);
                getToothBox(toothSiteType).Line(xInner, y + 18, xInner + innerSize, y + 18 + innerSize, Color.black, B);

                Color shade = Color.darkGray;
                // Each soft-tissue side that is selected gets its own dark-grey filled polygon;
                // several sides can be filled together.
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
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.black,
                    t);
            proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK, Color.black, t);
        }
        // The getCrownState result is discarded; the crown mask is always painted black.
        if ((sels & AreaType.CROWN.intValue()) != 0) {
            t.getCrownState();
                pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK,
                        Color.black,
                        t);
        }
        // The single-bit root checks run again whether or not the grouped ROOT_MASK test passed,
        // in black over the earlier layers, but only when the root is present.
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
}
