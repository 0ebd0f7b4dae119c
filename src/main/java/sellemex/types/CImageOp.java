package sellemex.types;

import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;
import sellemex.typesg.ImageOperation;

/**
 * This class defined operation that can be performed on an image. Operations are
 * defined by CImageOpparams.
 *
 */
public class CImageOp extends ImageOperation
{
	//define operation types
	/** No operation defined */
	public static final int OP_NONE = -1;
	/** Contrast and brightness adjustments */
	public static final int OP_CONTRAST = 1;
	/** Set minimum and maximum image levels */
	public static final int OP_LEVELS = 2;
	/** Emboss filter */
	public static final int OP_EMBOSS = 3;
	/** Invert image */
	public static final int OP_INVERT = 4;
	/** Equalize image histogram */
	public static final int OP_EQUALIZE = 5;
	/** Low-pass filters (smoothing, average) */
	public static final int OP_LOWPASS = 6;
	/** Gradient filter */
	public static final int OP_GRADIENT = 7;
	/** Denoise filters (median) */
	public static final int OP_MEDIAN = 8;
	/** Edge enhancement (unsharp mask) */
	public static final int OP_UNSHARP_MASK = 9;
	/** Automatic local contrast and brightness adjustments */
	public static final int OP_OPT_CONTRAST = 10;
	/** Optimize image for diagnostics */
	public static final int OP_OPT_FOR_DIAG = 11;
	/** Cephalometric filter */
	public static final int OP_CEPH_FILTER = 12;
	/** Local contrast and brightness adjustments */
	public static final int OP_LOCAL_CONTRAST = 13;
	/** Rotate and scale */
	public static final int OP_ROTATE_AND_SCALE = 14;
	
	/** Whole image region of interest */
	public static final int ROI_WHOLE_IMAGE = 0;
	
	//min and max radiuses for filters
	public static final double MIN_RADIUS = 1.0;
	public static final double MAX_RADIUS = 9.0;
	//special case for CLAHE contrast filter
	public static final double MIN_CLAHE_RADIUS = 1.0;
	public static final double MAX_CLAHE_RADIUS = 20.0;
	
	//min and max filter amounts
	public static final double MIN_AMOUNT = 1.01;
	public static final double MAX_AMOUNT = 3.0;
	
	//gamma min and max values
	public static final double GAMMA_MIN = 0.15;
	public static final double GAMMA_MAX = 2.0;
	public static final double GAMMA_DEFAULT = 1.0;

	/* Parameter types */
	public static final int PARAM_CONTRAST = 1;
	public static final int PARAM_BRIGHTNESS = 2;
	public static final int PARAM_GAMMA = 3;
	public static final int PARAM_MIN_VALUE = 4;
	public static final int PARAM_MAX_VALUE = 5;
	public static final int PARAM_FILTER_RADIUS = 6;
	public static final int PARAM_FILTER_AMOUNT = 7;
	public static final int PARAM_CEPH_EDGE_LIMIT = 8;
	public static final int PARAM_CEPH_GAMMA = 9;
	public static final int PARAM_CEPH_WEDGE_LEFT = 10;
	public static final int PARAM_CEPH_WEDGE_RIGHT = 11;
	public static final int PARAM_CEPH_LEFT = 12;
	public static final int PARAM_ROTATE_AND_SCALE_ANGLE = 13;
	public static final int PARAM_ROTATE_AND_SCALE_X = 14;
	public static final int PARAM_ROTATE_AND_SCALE_Y = 15;
	public static final int PARAM_ROTATE_AND_SCALE_SCALE = 16;
	
	private LinkedList<ImageOpParam> m_OpParams;
	
	/**
	 * Creates a CImageOp object of ImageOperation without ImageOpParams
	 */
	public CImageOp(ImageOperation imageOp) {
		super(imageOp);
	}
	
	/**
	 * Creates a CImageOp object from the given ImageOperation and ImageOpParams
	 */
	public CImageOp(ImageOperation imageOp, LinkedList<ImageOpParam> imageOpParams) {
		super(imageOp);
		m_OpParams = imageOpParams;
	}
	
	/**
	 * Only sets the image id and op code; the parameter list stays null until the first setParam
	 * call.
	 */
	public CImageOp(int imageID, int opCode) {
		setImageID(imageID);
		setOperationCode(opCode);
	}
	
	public CImageOp(int opCode) {
		setOperationCode(opCode);
	}
	
	/**
	 * Annotation draw operations
	 */
	public CImageOp(int opCode, CAnnotation annotation) {
		setOperationCode(opCode);
		// A null annotation leaves the annotation number unset.
		if (annotation != null) {
				//set annotation number
				setAnnotationNumber(annotation.getAnnotation().getAnnotationID());
		}
	}

	/**
	 * Creates a clone of this CImageOp object
	 */
	public CImageOp cloneImageOp() {
		// Parameters are copied one by one, so changing the clone's params does not affect this
		// op. A null list stays null in the clone.
		CImageOp retval = new CImageOp(this);
		if (m_OpParams != null) {
			LinkedList<ImageOpParam> arr = new LinkedList<ImageOpParam>();
			for (ImageOpParam item : m_OpParams) {
				arr.add(new ImageOpParam(item));
			}
			retval.m_OpParams = arr;
		}
		return retval;
	}
	
	/**
	 * Scales all the parameters of this CImageOp object.
	 * Currently only scales contrast and brightness parameters.
	 */
	public void scaleParams(double scaleF) {
		if (m_OpParams != null) {
			for (ImageOpParam item : m_OpParams) {
				int paramType = item.getParamType();
				// Only contrast and brightness are multiplied; every other parameter keeps its
				// value. For example, contrast 20 with scaleF 0.5 becomes 10.
				if (paramType == CImageOp.PARAM_CONTRAST || paramType == CImageOp.PARAM_BRIGHTNESS) {
					item.setParamValue(item.getParamValue() * scaleF);
				}
			}
		}
	}
	
	public LinkedList<ImageOpParam> getOpParams() {
		return m_OpParams;
	}

	public int getContrast() {
		// The cast truncates toward zero, so 2.9 becomes 2. A missing parameter reads as 0.
		return (int) getParam(PARAM_CONTRAST);
	}
	
	public int getBrightness() {
		return (int) getParam(PARAM_BRIGHTNESS);
	}
	
	public void setContrast(int contrast) {
		setParam(PARAM_CONTRAST, contrast);
	}
	
	public void setBrightness(int brightness) {
		setParam(PARAM_BRIGHTNESS, brightness);
	}

	public int getMinVal() {
		return (int) getParam(PARAM_MIN_VALUE);
	}
	
	public void setMinVal(int minVal) {
		setParam(PARAM_MIN_VALUE, minVal);
	}
	
	public int getMaxVal() {
		return (int) getParam(PARAM_MAX_VALUE);
	}
	
	public void setMaxVal(int maxVal) {
		setParam(PARAM_MAX_VALUE, maxVal);
	}
	
	public double getGamma() {
		return getParam(PARAM_GAMMA);
	}
	
	public void setGamma(double gamma) {
		setParam(PARAM_GAMMA, gamma);
	}
	
	public double getFilterRadius() {
		return getParam(PARAM_FILTER_RADIUS);
	}
	
	public void setFilterRadius(int radius) {
		setParam(PARAM_FILTER_RADIUS, radius);
	}
	
	public double getFilterAmount() {
		return getParam(PARAM_FILTER_AMOUNT);
	}
	
	public void setFilterAmount(double amount) {
		setParam(PARAM_FILTER_AMOUNT, amount);
	}
	
	public int getCephEdgeLimit() {
		return (int) getParam(PARAM_CEPH_EDGE_LIMIT);
	}
	
	public void setCephEdgeLimit(int edgeLimit) {
		setParam(PARAM_CEPH_EDGE_LIMIT, edgeLimit);
	}
	
	public double getCephGamma() {
		return getParam(PARAM_CEPH_GAMMA);
	}
	
	public void setCephGamma(double gamma) {
		setParam(PARAM_CEPH_GAMMA, gamma);
	}
	
	public int getCephWedgeLeft() {
		return (int) getParam(PARAM_CEPH_WEDGE_LEFT);
	}
	
	public void setCephWedgeLeft(int wedgeLeft) {
		setParam(PARAM_CEPH_WEDGE_LEFT, wedgeLeft);
	}
	
	public int getCephWedgeRight() {
		return (int) getParam(PARAM_CEPH_WEDGE_RIGHT);
	}
	
	public void setCephWedgeRight(int wedgeRight) {
		setParam(PARAM_CEPH_WEDGE_RIGHT, wedgeRight);
	}
	
	public boolean getCephLeft() {
		// Stored as 1.0 or 0.0; any other value, including a missing one, reads as false.
		return ((int) getParam(PARAM_CEPH_LEFT)) == 1;
	}
	
	public void setCephLeft(boolean left) {
		setParam(PARAM_CEPH_LEFT, left ? 1.0 : 0.0);
	}
	
	/**
	 * Writing the op code back to itself marks the op dirty, so it gets saved even when only its
	 * parameters changed.
	 */
	public void setParam(int paramType, double paramValue) {
		//set op code to make the op dirty (so that it gets saved)
		setOperationCode(getOperationCode());
		//does the param list exist?
		if (m_OpParams == null) {
			m_OpParams = new LinkedList<ImageOpParam>();
		}
		else {
			//change param value if it exists already
			Iterator<ImageOpParam> iter = m_OpParams.iterator();
			while (iter.hasNext()) {
				ImageOpParam opParam = iter.next();
				// Updates the first parameter of the matching type and returns; a new parameter is
				// added only when no match exists.
				if (opParam.getParamType() == paramType) {
					opParam.setParamValue(paramValue);
					return;
				}
			}
		}
		//create new param
		ImageOpParam opParam = new ImageOpParam();
		opParam.setParamType(paramType);
		opParam.setParamValue(paramValue);
		m_OpParams.add(opParam);
	}
	
	protected double getParam(int paramType) {
		// A missing parameter reads as 0.0, which cannot be told apart from a stored zero.
		double retval = 0.0;
		if (m_OpParams != null) {
			Iterator<ImageOpParam> iter = m_OpParams.iterator();
			while (iter.hasNext()) {
				ImageOpParam opParam = iter.next();
				// No break here, so when there are duplicate types the last one wins, while
				// setParam updates the first one.
				if (opParam.getParamType() == paramType) {
					retval = opParam.getParamValue();
				}
			}
		}
		return retval;
	}
	
	public void setRotateAndScale(double angle, double x, double y, double zoomscale) {
		setParam(PARAM_ROTATE_AND_SCALE_ANGLE, angle);
		setParam(PARAM_ROTATE_AND_SCALE_X, x);
		setParam(PARAM_ROTATE_AND_SCALE_Y, y);
		setParam(PARAM_ROTATE_AND_SCALE_SCALE, zoomscale);
	}
}
