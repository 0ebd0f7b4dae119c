package sytavio.view;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipRootType;
import sytavio.enums.CrownPartState;
import sytavio.enums.RootPartState;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {

    /*
     * OBJECT DEFINITIONS
     */
    private Mouth m_Model;

    private static PictureClip m_DestiantionMask;
    private static PictureClip m_DestinationRootMask;
    private static PictureClip m_DestinationRootSchematicMask;
    private static final ToothMapArray m_MapLeftToRight;

    private boolean ubc = false;

    private static boolean SHOW_ATTACHMENT = false;

    /**
     * Builds the trapezoid between the 22-pixel outer square and the 8-pixel inner square of the
     * crown drawing for one soft-tissue side; returns null for any other area type.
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
        // Buccal is at the top for the upper quadrants 1 and 2 and lingual is at the top for the
        // lower quadrants 3 and 4, so both share the top trapezoid.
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
        // Both quadrant pairs give the same left trapezoid, since X was already mirrored for
        // Q2/Q3.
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
     * Draws the perio box of a tooth that has perio data; the active tooth gets a black 2-pixel
     * frame and white fill, others grey.
     */
    private void perio_paint2(final Tooth t) {
        final PictureBox ff = getToothBox(t.toothnumber());
        Color COLOR2;
        int WIDTH = ff.getWidth() - 1;
        if (!t.hasPerio())
            return;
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
        // The recession view is taller (39 + 25 + 9 = 73) and lower teeth shift up 33 so the
        // taller box still lines up with the gum line.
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
            if (t.quadrantNumber() == 3 || t.quadrantNumber() == 4) {
                oy += 1;
            }
            ff.Line(0+2, oy, WIDTH-1, oy + h, NOPCOLOR, B);
            ff.DrawWidth = 1;
            ff.Line(0+3, oy + 1, WIDTH - 4, oy + h - 2, COLOR2, BF);
            perio_paintText2(t.quadrantNumber(), ff, t.Perio(), 0+3, oy, WIDTH - 3, h - 1, false, deltaMode);
        }
        // SHOW_ATTACHMENT is static, so its value is shared by every View and set anew before each
        // use here.
        if (!ubc || m_Model.getActivePerioLocation() != null || m_Model.PerioEditMode()) {
            if (m_Model.getActivePerioLocation() != null) {
                SHOW_ATTACHMENT = false;
            } else
                SHOW_ATTACHMENT = true;
            int RecessionOffsetY = recession(t.quadrantNumber());
            int RecessionH = 25;
            if ((m_Model.showRecession() || m_Model.PerioEditMode()) && (t.Perio().containsRecessionData() || m_Model.PerioEditMode())) {
                ff.Line(0+2, RecessionOffsetY, (WIDTH - 2), RecessionOffsetY + RecessionH, DRColors.newColor(240, 240, 240), BF);
                int pissedOff = 0;
                // The attachment band is the recession band moved 38 pixels away from the crown,
                // up for upper teeth and down for lower.
                if (SHOW_ATTACHMENT) {
                    if (t.quadrantNumber() == 1 || t.quadrantNumber() == 2) {
                        pissedOff = 38;
                    } else {
                        pissedOff = -38;
                    }
                    ff.Line(0+2, RecessionOffsetY + pissedOff, (WIDTH - 2), RecessionOffsetY + RecessionH + pissedOff, DRColors.newColor(240, 240, 240), BF);
                }
                if (m_Model.getActivePerioTootNo() == t.toothnumber()) {
                    Color tmpCol = Color.black;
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
                    ff.Line(0+2, RecessionOffsetY + pissedOff, (WIDTH - 2), RecessionOffsetY + RecessionH + pissedOff, NOPCOLOR, B);
                }
                // Draw mode is set before the text is drawn so the text blends with the filled
                // band.
                ff.DrawMode = 9;
                perio_paintText2(t.quadrantNumber(), ff, t.Perio(), 0+3, RecessionOffsetY + 1, (WIDTH - 3), RecessionH - 2, true, deltaMode);
            }
        }
        return;

    }

    /**
     * Skips repainting when the clicked tooth is missing, so the masks keep their previous
     * contents.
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

    private static Color BGcolorMarked = null;
    private static Color BGcolorIlluminated = null;
    private static Color BGcolorMarkedIlluminated = null;

    /**
     * The cached colours are static and built on first use; the tooth argument does not change
     * them.
     */
    private Color getBGcolorMarked(final ToothSiteType t) {
        if (BGcolorMarked == null) {
            BGcolorMarked = LighterVersion(Color.yellow, 120);
        }
        return BGcolorMarked;
    }

    private Color getBGcolorIlluminated(final ToothSiteType t) {
        if (BGcolorIlluminated == null) {
            BGcolorIlluminated = new Color(192, 192, 192);
        }
        return BGcolorIlluminated;
    }

    private Color getBGcolorMarkedIlluminated(final ToothSiteType t) {
        if (BGcolorMarkedIlluminated == null) {
            Color markedBG = getBGcolorMarked(t);
            Color illuminated = getBGcolorIlluminated(t);
            // The marked-illuminated colour is the per-channel mean of the two, so it lies between
            // them.
            BGcolorMarkedIlluminated = new Color(
                    (markedBG.getRed() + illuminated.getRed()) / 2,
                    (markedBG.getGreen() + illuminated.getGreen()) / 2,
                    (markedBG.getBlue() + illuminated.getBlue()) / 2);
        }
        return BGcolorMarkedIlluminated;
    }

    /**
     * Fills the crown part with a colour chosen by selection, mark and illumination state; the
     * filled band is below the crown offset for upper teeth and above the root for lower.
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
     * Fills the root part in the state colour and the far root end in the plain background; fore
     * and fill colours are restored before the grid is drawn.
     */
    private void ForcePaint_Background_Root(final PictureBox ff /* As PictureBox*/
            , final Tooth t /* As Tooth*/) {
        int x0;
        int xX;
        final ToothSiteType typ = t.toothnumber();
        x0 = 0;
        xX = ff.getWidth() - 1;
        int METHOD = 0;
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

    private static class XadjW {
        private int x;
        private int adj;
        private int w;
    }

    /**
     * Each channel is clamped at 0 so Color never gets a negative value.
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
     * Each channel is clamped at 255 so Color never gets a value above range.
     */
    private static Color LighterVersion(final Color c, final int howMuch) {
        Color ret;
        ret = new Color(
                c.getRed() + howMuch > 255 ? 255 : c.getRed() + howMuch,
                c.getGreen() + howMuch > 255 ? 255 : c.getGreen() + howMuch,
                c.getBlue() + howMuch > 255 ? 255 : c.getBlue() + howMuch);
        return ret;
    }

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
     * Drops blue by 50 from the background; the background blue must be at least 50 or Color
     * throws.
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
     * Maps a click point on a tooth to the area hit, or NONE when the point is outside the tooth
     * box or lands on white in a mask.
     */
    public AreaType testClick(ToothSiteType t, Point TPoint) {
        AreaType ret = AreaType.NONE;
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
        // Q2/Q3 teeth are drawn flipped, so X is mirrored into the left-to-right layout the click
        // masks were painted in; for a 40-pixel box, raw X 5 becomes 40 - 1 - 5 = 34.
        if (q23mode) {
            localX = getToothBox(t).getWidth() - 1 - localX;
        }
        // The masks are repainted on every click from the mirrored tooth, so the pixel reads below
        // must come after this call.
        paintClickMask(mirrType, t);
        // 1 = perio, 2 = root, 3 = root surface, 4 = crown, 5 = soft tissue
        int area;
        // The zone comes from the mirrored tooth's layout and the raw Y; mirroring only flips X,
        // so Y needs no conversion before this lookup.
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
        // Root-surface clicks fall back to the plain root zone when root surfaces are hidden for
        // this tooth.
        if (area == 3 && !m_Model.showRootSurfaces(t)) {
            area = 2;
        }
        // With soft tissue shown, the crown zone is read as soft tissue instead of crown surfaces.
        if (area == 4 && m_Model.showSoftTissue(t)) {
            area = 5;
        }
        // white in the masks means no surface
        switch (area) {

            case 4:
            /* check surfaces */
            {
                CrownPartState s = m_Model.getTooth(t).getCrownPart_State();
                // A missing or pontic crown has no surfaces to choose from, so the whole crown is
                // returned without sampling the mask.
                if (s == CrownPartState.MISSING || s == CrownPartState.PONTIC) {
                    ret = AreaType.CROWN;
                    break;
                }
                // The crown mask encodes each surface as a fixed colour; white means no surface,
                // and any colour not matched leaves the result NONE.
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
                // Only a normal root is split into surfaces; any other state answers for the whole
                // root.
                if (m_Model.getTooth(t).getRootPart_State() != RootPartState.NORMAL) {
                    ret = AreaType.ROOT;
                    break;
                }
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
                // The fixed polygons are tried before the mask colour, so a point inside a polygon
                // wins even if the mask says otherwise; the order buccal, lingual, mesial, distal
                // settles overlaps.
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
                // Outside every polygon the crown mask colours are reused, with cyan (occlusal)
                // having no soft-tissue meaning.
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

            case 1:
                ret = AreaType.PERIO;
                break;

            default:
                Debug.AssertFalseVoid();
        }
        return ret;
    }

    /**
     * Returns 1 for perio, 2 for root, 3 for root surface and 4 for crown; upper teeth have the
     * root above the crown, lower teeth below it.
     */
    private int getGranualArea(final ToothSiteType t, final int rawY) {
        int aC = -1;
        int q = m_Model.getTooth(t).quadrantNumber();
        if (perio_insideY(m_Model.getTooth(t).quadrantNumber(), rawY, m_Model.PerioMode())) {
            aC = 1;
        } else if (m_Model.getTooth(t).isInUpperJaw()) {
            // Upper jaw: above the crown offset is root, and the band between the root bottom and
            // the crown is the root-surface strip.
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
            // Lower jaw: the first 15 pixels below the root offset form the root-surface strip;
            // deeper is root, anything above is crown.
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

    public static class IconPos {
        public IconPos(int x, int y, int w, int h) {
            m_X = x;
            m_Y = y;
            m_W = w;
            m_H = h;
        }

        public IconPos() {
        }

        public int m_X;
        public int m_Y;
        public int m_W;
        public int m_H;
    }


}
