/*
 * Runs panoramic autofocus: each layer's spline is sampled into a flat panoramic buffer,
 * PanoramicSmartPan chooses per-pixel layers and composes one image, and its fractional layer
 * values are turned into a curved surface of points. getPanoramicAutofocusImage drives this and
 * stores the composite size in shared fields that the plane builders and the size getter read, so
 * it must run before them. Results are pushed into SliceControllerPan and announced with a
 * PANORAMIC_AUTOFOCUS_CHANGE event.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.ui.Vec3;

import sellemex.tools.ImageDesktop;

/**
 * Work with pictures for autofocusing.
 */
public class PanoramicAutofocus {
    private SliceControllerPan m_SliceController;
    private ImageController m_ImageController;
    private short[][] m_ImagesPan2D = null;

    private short[] m_SliceBuffer = null;

    int m_MinZ = 0;
    int m_MaxZ = 0;
    double m_Thickness;

    /**
     * Composite size set by getPanoramicAutofocusImage; while both are 0 the plane builders return
     * empty lists.
     */
    int m_SmartPanWidth = 0;
    int m_SmartPanHeigth = 0;
    int m_index = 0;

    private ImageDesktop m_DebugPictures = null;

    private final boolean m_PanoramicAutofocusDebug = false;

    PanoramicAutofocus(SliceControllerPan SliceController, ImageController controller) {
        m_SliceController = SliceController;
        m_ImageController = controller;

    }

    /**
     * The loop count comes from coordArray but the points from spline, so spline needs at least as
     * many layers; pixelSize is truncated to int for sampling.
     */
    public short[] getPanoramicAutofocusImage(ArrayList<ArrayList<Vec3[]>> coordArray, ArrayList<ArrayList<Vec3[]>> spline, int thickness, int distance,
            double pixelSize, boolean interpol) {
        long startTime = System.currentTimeMillis();

        if ((coordArray == null) || coordArray.isEmpty() || (coordArray.get(0) == null)) {
            return null;
        }
        boolean interpolate = true;

        int numLayers = coordArray.size();
        short[][] panoramicArrays = new short[numLayers][];
        PanoramicSmartPan panoramicSmartPan = new PanoramicSmartPan(numLayers);
        for (int i = 0; i < numLayers; i++) {
            ArrayList<Vec3[]> points = spline.get(i);
            int z = points.size();
            // Each buffer holds points times (distance minus thickness) samples: 300 points,
            // distance 120 and thickness 20 give 30000.
            int width = distance - thickness;
            panoramicArrays[i] = new short[z * width];

            panoramicArrays[i] = m_ImageController.getPanoramicPixels(points, true, thickness, distance, (int) pixelSize, interpolate, panoramicArrays[i]);
            panoramicSmartPan.setLayerData(panoramicArrays[i], i, z, width);
        }

        panoramicSmartPan.setPixelSize(m_SliceController.getPixelSize());
        // Called after every layer and the pixel size are set; only then are width, height, layer
        // values and image read.
        panoramicSmartPan.findOptimalLayer();

        System.out.println("optimalLater3D: end");

        // Stored before getPanoramicAutofocusPlane, which iterates over these dimensions.
        m_SmartPanWidth = panoramicSmartPan.getImgWidth();
        m_SmartPanHeigth = panoramicSmartPan.getImgHeigth();

        double[] layerValues = panoramicSmartPan.getLayerValues();
        short[] img = panoramicSmartPan.getImg();

        System.out.format("PanoramicAutofocus getSmartPan() ret image %d x %d \n", m_SmartPanWidth, m_SmartPanHeigth);

        {
            // The surface is built from coordArray, not spline; the controller gets plain and
            // render-rotated versions plus the slices before the event fires with change state
            // false.
            ArrayList<ArrayList<Vec3[]>> autofocusPlane = getPanoramicAutofocusPlane(coordArray, layerValues);
            m_SliceController.setPanoramicAutofocusCurve(autofocusPlane);
            autofocusPlane = m_SliceController.getRendRotatedVec3Spline3D(autofocusPlane);
            m_SliceController.setPanoramicAutofocusCurveRendRotated(autofocusPlane);

            m_SliceController.setPanoramicAutofocusSlices(coordArray);
            m_SliceController.fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_AUTOFOCUS_CHANGE, false);
        }

        coordArray = null;
        spline = null;
        panoramicArrays = null;

        double endMs = (System.currentTimeMillis() - startTime) / 1000.0;
        System.out.format("PanoramicAutofocus::getPanoramicAutofocusImage complete in %f sec total\n", endMs);

        return img;
    }

    /**
     * Ignores ds: each of the height rows copies the first width point triples of layer 0, so all
     * rows are alike.
     */
    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusPlaneTest(ArrayList<ArrayList<Vec3[]>> Spline, double[] ds) {
        ArrayList<ArrayList<Vec3[]>> CSpline = new ArrayList<ArrayList<Vec3[]>>();

        ArrayList<Vec3[]> Slice = Spline.get(0);

        for (int y = 0; y < m_SmartPanHeigth; y++) {
            ArrayList<Vec3[]> nslice = new ArrayList<Vec3[]>();
            for (int x = 0; x < m_SmartPanWidth; x++) {
                {
                	Vec3[] p = Slice.get(x);
                	p = p.clone();
                	nslice.add(new Vec3[] { new Vec3(p[0]), new Vec3(p[1]), new Vec3(p[2]) });
                }
            }
            CSpline.add(nslice);
        }
        return CSpline;
    }

    /***********************************************************************************************
     * 
     * @param Spline
     * @param ds
     * @return Спсок пересчитанных срезов для формирования выпрямленной, выравненной колонны
     */
    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusPlane(ArrayList<ArrayList<Vec3[]>> Spline, double[] ds) {
        ArrayList<ArrayList<Vec3[]>> CSpline = new ArrayList<ArrayList<Vec3[]>>();

        // ds is read row-major, so it needs at least width times height entries, and each layer at
        // least width points.
        for (int y = 0; y < m_SmartPanHeigth; y++) {
            ArrayList<Vec3[]> nslice = new ArrayList<Vec3[]>();
            for (int x = 0; x < m_SmartPanWidth; x++) {
                {
                    int id = y * m_SmartPanWidth + x;
                    double d = ds[id];
                    // Splits the layer value into a lower index and a weight: 2.3 gives layers 2
                    // and 3 with weight 0.3; both indices are capped at the last layer, so with
                    // five layers 4.7 reads layer 4 twice and yields that layer's point.
                    double alpha = d - Math.floor(d);
                    int topSlInd = (int) Math.floor(ds[id]);
                    int bottomSlInd = topSlInd + 1;
                    int ind = Spline.size() - 1;

                    if (topSlInd > ind)
                        topSlInd = ind;
                    if (bottomSlInd > ind)
                        bottomSlInd = ind;

                    ArrayList<Vec3[]> tsl = Spline.get(topSlInd);
                    ArrayList<Vec3[]> bsl = Spline.get(bottomSlInd);
                    Vec3[] t1 = tsl.get(x);
                    Vec3[] b1 = bsl.get(x);
                    Vec3[] t = new Vec3[] { new Vec3(t1[0]), new Vec3(t1[1]), new Vec3(t1[2]) };
                    Vec3[] b = new Vec3[] { new Vec3(b1[0]), new Vec3(b1[1]), new Vec3(b1[2]) };

                    Vec3[] narr = new Vec3[] { new Vec3(), new Vec3(), new Vec3() };

                    // linear interpolation between the two neighbouring layers
                    Vec3 tt = b[0].sub(t[0]);
                    tt = tt.scale(alpha);
                    narr[0] = t[0].add(tt);
                    // Only the first vector of the triple is interpolated; its z becomes the row
                    // index, stacking output rows along z.
                    narr[0].z = y;

                    nslice.add(narr);

                }
            }
            CSpline.add(nslice);
        }

        return CSpline;
    }

    /***********************************************************************************************
     * Результирующий размер картинки в пикселях (Ширина и высота)
     * 
     * @return Ширина и высота в пикселях
     **********************************************************************************************/
    public int[] getPanoramicAutofocusImageSize() {
        // Returns zeros until getPanoramicAutofocusImage has run.
        return new int[] { m_SmartPanWidth, m_SmartPanHeigth };
    }

    /***********************************************************************************************
     * Images for debug
     **********************************************************************************************/

    public short[][] getPanoramicAutofocusLayers(ArrayList<ArrayList<Vec3[]>> coordArray, ArrayList<ArrayList<Vec3[]>> spline, int thickness, int distance,
            double pixelSize) {

        // Samples layers as getPanoramicAutofocusImage does but skips composition and returns the
        // raw per-layer buffers; spline must again cover coordArray's layer count.
        if ((coordArray == null) || coordArray.isEmpty() || (coordArray.get(0) == null)) {
            return null;
        }
        boolean interpol = true;

        int numLayers = coordArray.size();
        short[][] panoramicArrays = new short[numLayers][];
        for (int i = 0; i < numLayers; i++) {
            ArrayList<Vec3[]> points = spline.get(i);
            int z = points.size();
            int width = distance - thickness;
            panoramicArrays[i] = new short[z * width];

            panoramicArrays[i] = m_ImageController.getPanoramicPixels(points, true, thickness, distance, (int) pixelSize, interpol, panoramicArrays[i]);

        }
        return panoramicArrays;
    }

}
