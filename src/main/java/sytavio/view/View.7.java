package sytavio.view;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.GDB;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.CrownKindType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {
    private Mouth m_Model;

    private static PictureClip m_SchematicClips;
    private static PictureClip m_Raster;
    private static PictureClip m_ColoredMask;
    private static PictureClip m_Mask;

    private void pcrTransparentSymbol(ClipCrownType eVBCrownSymbol, Color c, boolean bTransparent, Tooth tooth) {
        // setup new maske
        if (bTransparent == true) {
            // eigentliches Bild in die helper-Zwischenschicht eintragen
            m_Mask.Cls();
            // Each symbol is drawn in three passes into the shared static buffers m_Mask and
            // m_ColoredMask: a clip pass, then a fill of m_ColoredMask with c, then a blend with
            // mode 5. The buffer contents from the previous step are overwritten, so the order of
            // Cls and PaintPicture calls must stay as it is.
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
            // When the symbol is not transparent, the opaque path is used instead, and it returns
            // at once on a null colour.
            pcrOpaqueSymbol(eVBCrownSymbol, c, tooth);
        }
    }

    private void pcrOpaqueSymbol(ClipCrownType eVBCrownSymbol, Color c, Tooth tooth) {
        // A null colour means no symbol is wanted, so nothing is painted and the shared masks stay
        // untouched.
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
        // Steps 2 and 3 repeat the same raster-and-colour pass, so the colour is laid into the
        // crown twice and comes out denser than after a single pass.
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
        // x and dx stay 0 for a quadrant outside 1..4, so after the assertion the clip is still
        // drawn, at x 0 with zero width.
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

    private IPictureDisp getSchematicClip(ToothSiteType nT, ClipCrownSchematicType eCrownSchematicType) {
        IPictureDisp result;
        if (m_SchematicClips == null) {
            // The schematic clip sheet is loaded lazily once and kept in a static field shared by
            // all View instances; it is cut into 5 by 11 sub-images.
            m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
        }
        // The enum's intValue is used directly as the sub-image index, so it has to stay inside
        // the 55 cells of the sheet.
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
        int x, y;
        x = 0;
        // Pontic images span the whole tooth box width starting at x 0, so they are not shifted
        // per quadrant the way crown images are.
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

        int h = 10;
        // Für temporär wird optisch ein graues Viereck
        // eingeblendet
        Color c;
        // Temporary takes precedence over ceramic; a tooth that is both is drawn gray.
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
        if (tooth.isPrimary()) {
            // A primary tooth sits one pixel lower (23 against 22) with a bar height of 10, while
            // a permanent tooth uses 11. Both end up at offset + 33 for the lower edge.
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
        m_Mask.Cls(); // hintergrund schwarz !
        // get the crown symbol;
        if (m_SchematicClips == null) {
            // This is the same lazy load as in getSchematicClip; either method may be the first to
            // create the shared sheet.
            m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
        }
        // An offset of one row, 1 * cols, selects the pontic variant of the symbol from the second
        // row of the sheet.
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
        // Four triangles share the centre of a wx by 15 box. For example, with wx 40 the tips lie
        // at (20,7) for the top triangle and (20,8) for the bottom one, and the side tips sit at x
        // 19. Neighbouring triangles therefore do not overlap by a pixel.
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
        // The point arrays are reused for every triangle. This works because the Polygon
        // constructor copies the coordinates it is given.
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
            Polygon p0 = p1;
            p1 = p2;
            p2 = p0;
        }
        // The click mask fills each surface with its own colour so that a clicked pixel colour can
        // be mapped back to buccal, lingual, mesial or distal.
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
                // Hollow variants draw only a 2 px outline, recurring variants place the gingival
                // icon, and defect variants fill the triangle and then hatch it with the raster.
                // Every other kind is filled solid black.
                result.Polygon(pSel, Color.black, false, (float) 2.0);
            } else {
                if (bGingival == 1) {
                    // Gingiva-Symbol in die Mitte des Dreiecks setzen
                    Rectangle r2 = pSel.getBounds();
                    // The top-left corner of the icon is moved to the triangle's bounding-box
                    // centre minus 2, which centres an icon about 4 px wide.
                    r2.x += r2.width / 2 - 2;
                    r2.y += r2.height / 2 - 2;
                    result.PaintPicture(getIconClip(ClipIconType.GINGIVAL), r2.x, r2.y, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                            Integer.MAX_VALUE, 2);
                } else {
                    if (bGingival == 2) {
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
        // A null colour skips the schematic symbol completely.
        if (c == null) {
            return;
        }
        // 	setup new mask
        int x = getToothBox(tooth.toothnumber()).getWidth();

        // In the black-background pass the symbol is stamped with mode 5 to punch its shape. The
        // white-background pass then lets only the symbol take colour c.
        m_Mask.BackColor = Color.black;
        m_Mask.Cls(); // hintergrund schwarz !
        // createSchematicSymbol is called twice because each pass needs the symbol on a freshly
        // cleared mask. The second call builds a new image instead of reusing the first.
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
        ToothSiteType t;
        // Implantat mittig in der Zahnbox ausrichten
        int xo = getXforRoot2(tooth);
        // The implant is centred by cancelling the usual root x offset and moving to half the box
        // width minus 20, which is half of a 40 px clip. For example, with width 60 and root x 10,
        // xo is -10 + 10 = 0.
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
        // The FAST variant stamps only the black mask and then clears the shared buffer to white;
        // no colour is applied.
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
        int y1, h;
        ToothSiteType nLeft;
        ToothSiteType t;
        t = tooth.toothnumber();
        int wx = getToothBox(t).getWidth();
        nLeft = Mouth.nextLeft(t);
        // The left neighbour is null at the end of the row. If that neighbour is an abutment it is
        // invalidated so that its connector is redrawn to meet this pontic's bar.
        if (nLeft != null) {
            if (m_Model.getTooth(nLeft).isAbutment() == true) {
                m_Model.getTooth(nLeft).invalidateTooth(); // definitiv erzwingen...
            }
        }
        h = 10;
        // Primary teeth use a bar 10 high at 13, and permanent teeth use a bar 11 high at 11, each
        // counted from the pontic y offset.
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
        // The pontic bar spans the whole box width so that it joins the connectors of the
        // neighbouring teeth.
        getToothBox(t).Line(0, y1, wx, y1 + h, c, BF);
    }
}
