package sytavio.view;

import java.awt.Color;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.ClipIconType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {


    private static boolean SHOW_ATTACHMENT;

    /* x positions of the roots, for primary and for other teeth */
    private static final ToothConstArray m_XRootI;
    private static final ToothConstArray m_XRoot;

    /* required for the normal root and implant root */
    private static final int m_RootTopAT;
    /* top of the lower jaw root */
    private static final int m_RootTopAB;

    /* top of the upper jaw  ROOT 2*/
    private static final int m_EruptingTopAT;
    /* top of the lower jaw */
    private static final int m_EruptingTopAB;

    private static final int m_ImpactedTopAT;
    /* top of the lower jaw */
    private static final int m_ImpactedTopAB;

    private static final int m_PrimRootTopAT;
    /* top of the lower jaw */
    private static final int m_PrimRootTopAB;


    /* fields for class instance  */
    private Mouth m_Model;

    /* top of the upper jaw crown */
    private static final int m_CrownTopAT;
    /* top of the lower jaw */
    private static final int m_CrownTopAB;


    private boolean ubc = false;

/*!!!!!!!!!!!!!!!!!!!!!!!!!!!TYPES!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*/

    public static class IconPos
    {

        public int m_X;
        public int m_Y;
        public int m_W;

        public int m_H;

        public IconPos() {
        }
        ;

        public IconPos(int x, int y, int w, int h)
        {
            m_X = x;
            m_Y = y;
            m_W = w;
            m_H = h;
        }

    }

    /*
     * position of a clip icon inside the picture box of a tooth in the given quadrant
     */
    private static IconPos getIconPos(int quadrant, ClipIconType clip, PictureBox pic)
    {
        int x = 0;
        int y = 0;
        int w = 0;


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
     * Quadrants 1-2 are the upper jaw and 3-4 the lower jaw; any other quadrant goes to the
     * assert.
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
    }  //End Function


    ;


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
     * Returns the root top y for the tooth state. Implant, missing and root-tip teeth use the
     * plain jaw top, and primary teeth get their own offsets.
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
        // Reached only when the quadrant is outside 1-4.
        return 0;
    } // End Function


    /**
     * Implant, root-missing and root-tip teeth use m_XRoot; primary teeth with a root use
     * m_XRootI.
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


    private static int RootTop(boolean upper)
    {
        return upper ? getYoffsetRoot_Plain(1) : getYoffsetRoot_Plain(3);
    } // End Function


    private static int RootBottom(boolean upper)
    {
        if (upper)
        {
            return getYoffsetRoot_Bottom(1);
        }
        return getYoffsetRoot_Bottom(3);
    } // End Function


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

                // For the lower jaw the bottom offset equals the plain top, with no +55 as in the
                // upper jaw.
                return m_RootTopAB;

            default:
                return Debug.AssertFalseInt();

        } // end Switch
    }
    ; // End Function



    private static void CalcXandWcoordsFromResection(Tooth ToothEV, IconPos clip)
    {
        // no-op: icon sizes do not depend on the resection
    } //End of CalcXandWcoordsFromResection

    private String CStr(int value)
    {
        return "" + value;
    }

    private void drawPerioMark(PictureBox pb, int x, int y, Color color)
    {
        pb.Line(x - 2, y, x + 2, y, color, NOPOBJECT);
    }

    private void swap(int[] arr, PerioLocType i, PerioLocType j)
    {
        int ii = i.intValue();
        int jj = j.intValue();

        int val = arr[ii];
        arr[ii] = arr[jj];
        ;
        arr[jj] = val;
    }

    private void paintPerioTexts(int quadrant,
            PictureBox pb, Perio b,
            int[][] data, PerioKindType pointType,
            Color m_color, boolean verticalLayout, boolean delta)
    {
        int baseLine = 0; // 38 in some cases
        int[] values = new int[8];
        // First pass fills values by PerioLocType.intValue(), so every location index must be
        // below 8 and each row of data must have an entry for it.
        for (PerioLocType i = PerioLocType.FIRST; i != null; i = (PerioLocType) i.next())
        {
            int index = i.intValue();

            // With delta set, only pocket depth and recession are filled; any other kind stays at
            // zero and is never drawn.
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
                    // Attachment loss rows are shifted by 38 pixels, down for quadrants 1 and 2
                    // and up for 3 and 4. That applies unless ubc is set and no perio location is
                    // active.
                    if (!ubc || m_Model.getActivePerioLocation() != null)
                    {
                        baseLine = (quadrant == 1 || quadrant == 2) ? 38 : -38;
                    }

                    final int pocket = b.getMeasurement(PerioKindType.POCKET_DEPTH, i);
                    final int recession = b.getMeasurement(PerioKindType.RECESSION, i);

                    // Attachment loss is shown only when both readings are positive. For example,
                    // pocket 4 plus recession 2 gives 6; pocket 4 with recession 0 gives 0, which
                    // is not drawn.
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

        // Indexes are mirrored before drawing: quadrants 2 and 3 swap distal and mesial sites so
        // the value order follows the screen left-to-right.
        if (quadrant == 2 || quadrant == 3)
        {
            swap(values, PerioLocType.PERIO_DB, PerioLocType.PERIO_MB);
            swap(values, PerioLocType.PERIO_D, PerioLocType.PERIO_M);
            swap(values, PerioLocType.PERIO_DL, PerioLocType.PERIO_ML);
        }
        // Quadrants 3 and 4 then swap buccal and lingual sites. Quadrant 3 gets both swaps and
        // quadrant 1 gets neither, so the same data array lays out every quadrant.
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

            // The selection box is drawn only for the active location on the active tooth, and
            // only in text mode (m_color null), never for coloured marks.
            if ((m_Model.getActivePerioLocation() != null) && (m_Model.getActivePerioLocation() == i)
                    && (m_color == null) && (b.getTooth().toothnumber() == m_Model.getActivePerioTootNo()))
            {
                int xnow = data[index][0];
                int ynow = data[index][1] + baseLine;
                int w = pb.getWidth();
                pb.getHeight();

                // Data holds unmirrored x positions, so the box is mirrored here to match the
                // swapped values. For example, with w 60 and x 10, xnow becomes 49.
                if (quadrant == 2 || quadrant == 3)
                {
                    xnow = w - xnow - 1;
                }

// move the little rectangle if the site is at bottom, not top.
                if (quadrant == 3 || quadrant == 4)
                {
                    // In six-point mode in the lower jaw, the buccal sites move the box down and
                    // the others move it up. The step is 13 pixels in vertical layout and 18
                    // otherwise.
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
                    // In four-point mode only the buccal and lingual sites move; the mesial and
                    // distal sites keep their position.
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

                // These four lines form a rectangle 7 pixels wide and 10 pixels tall around the
                // value.
                pb.Line(xnow - 4, ynow - 5, xnow + 3, ynow - 5, Color.black, NOPOBJECT);
                pb.Line(xnow - 4, ynow + 5, xnow + 3, ynow + 5, Color.black, NOPOBJECT);
                pb.Line(xnow - 4, ynow - 5, xnow - 4, ynow + 5, Color.black, NOPOBJECT);
                pb.Line(xnow + 3, ynow - 5, xnow + 3, ynow + 5, Color.black, NOPOBJECT);
            }


            // Delta colours show direction: red for a decrease, green for an increase. Zero is
            // skipped.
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
                // Zero and negative measurements are never drawn. When a colour is given, a short
                // mark is drawn instead of the number.
                if (value > 0)
                {
                    if (m_color != null)
                    {
                        drawPerioMark(pb, data[index][0], data[index][1], m_color);
                    }
                    else
                    {
                        Color c = Color.BLACK;
                        // Values above 4 are red except for recession.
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

        // Each offsets array has eight rows matching the PerioLocType index order. Rows 0-2 are
        // the top sites, 3-4 are the middle pair and 5-7 are the bottom sites. The right column
        // uses w - 3 without x, so x is assumed to be 0 or the values land left of centre.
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


        // Recession goes above and below the pocket depths, and pocket depth goes near the middle,
        // so the two calls do not overlap.
        paintPerioTexts(quadrant, pb, data, offsets1, PerioKindType.RECESSION, null, true, delta);
        paintPerioTexts(quadrant, pb, data, offsets2, PerioKindType.POCKET_DEPTH, null, false, delta);

        // paint attachment loss and available attached gingiva if any
        if (!delta)
        {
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

            int attached = data.getAttachedGingiva();
            if (attached > 0)
            {
                String attachedString = CStr(attached);
                int extraOffset = 3;

                // Attached gingiva sits just above centre in the upper jaw and 3 pixels below it
                // in the lower jaw.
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

                // Attachment loss reuses the recession offsets, so both numbers draw in the same
                // spots when SHOW_ATTACHMENT is on.
                if (SHOW_ATTACHMENT)
                {
                    paintPerioTexts(quadrant, pb, data, offsets, PerioKindType.ATTACHEMENT_LOSS, null, true, delta);
                }

                int attached = data.getAttachedGingiva();
                if (attached > 0)
                {
                    String attachedString = CStr(attached);
                    int extraOffset = -19;
                    // In the vertical layout, attached gingiva moves 19 pixels above centre for
                    // the upper jaw and 19 below for the lower jaw.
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
                // Plaque uses only four sites; the zero rows are for locations that get no mark.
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

                paintPerioTexts(quadrant, pb, data, offsets1, PerioKindType.POCKET_DEPTH, null, false, delta);
                // Bleeding, suppuration and plaque pass a colour, so each positive site is drawn
                // as a mark rather than a number.
                paintPerioTexts(quadrant, pb, data, offsets2, PerioKindType.BLEEDING, Color.red, false, delta);
                paintPerioTexts(quadrant, pb, data, offsets3, PerioKindType.SUPPURATION, new Color(0xff, 0xc8, 0x1e), false, delta);
                paintPerioTexts(quadrant, pb, data, offsets4, PerioKindType.PLAQUE, Color.blue, false, delta);


                // paint mobility
                int mobility = data.getMobility();
                if (mobility > 0)
                {
                    String mobile = "";
                    // Mobility 1 to 3 is written as that many "I" characters, for example 2
                    // becomes "II". Values of 4 and above show "0".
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
                        IconPos r = new IconPos();

                        r.m_X = x + w / 2 / 2 - 2;
                        // Calculus markers sit below the box for the upper jaw and 5 pixels above
                        // it for the lower jaw. The sub marker is at a quarter width, the supra
                        // marker at three quarters.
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
                // FillColor is set to grey before the supra check and stays set on pb even when
                // that marker is not drawn.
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
    } // end function

}
