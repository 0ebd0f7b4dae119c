/*
 * Holds one gesture or image-control event for an MPR view: the gesture type, the view mode, the
 * image type, the image id, a position, a size and a move amount, plus the time at which the
 * object was built. The map constructor fills it from string-keyed values, sending each entry that
 * is present through the String setters. Those setters parse numbers with parseIntFromString and
 * match enum names case-insensitively. isContinuousEvent sorts the gesture types into ongoing and
 * one-shot ones, and toString gives a one-line summary for logging.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Map;

public class MPREvent implements Serializable {

	// ----------------------------------------------------------------------------
	// ENUMERATORS
	// ----------------------------------------------------------------------------

	public static enum MPREventType {
		/**
		 * Each name here must match a string that setType(String) accepts, so a new constant needs
		 * a branch there. If the new gesture is ongoing, it also needs a case in
		 * isContinuousEvent.
		 */
		ONE_FINGER_DRAG, 
		ONE_FINGER_TAP,
		ONE_FINGER_DOUBLE_TAP,
		TWO_FINGER_DRAG,
		TWO_FINGER_TAP,
		ROTATE,
		ZOOM,
		THREE_FINGER_DRAG,
		RELEASE,
		OPEN_IMAGE,
		BRIGHTNESS,
		CONTRAST,
		BRIGHTNESS_CONTRAST,
		RESET
    }

	public static enum MPRMode {
		VOLUME,
		AXIS
	}
	
	public static enum MPRImageType {
		SAGITTAL,
		CORONAL,
		AXIAL,
		REND
	}

	// ----------------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------------
	
	long serialVersionUID = 1;
	
	private MPRMode mode;
	private MPRImageType imageType;
	private MPREventType type;
	private int imageId;
	private int x = 0;
	private int y = 0;
	/**
	 * Width and height stay at 512 when the map gives no size.
	 */
	private int width = 512;
	private int height = 512;
	public MPRImageType getImageType() {
		return imageType;
	}
	public void setImageType(MPRImageType imageType) {
		this.imageType = imageType;
	}
	public MPREventType getType() {
		return type;
	}
	public void setType(MPREventType type) {
		this.type = type;
	}

	private int moveAmount = 0;
	/**
	 * Set when the object is built, including by the empty constructor; getCreationTime reads it
	 * and no setter changes it.
	 */
	private long createdAt = System.currentTimeMillis();

	public MPRMode getMode() {
		return mode;
	}
	public void setMode(MPRMode mode) {
		this.mode = mode;
	}

	public int getImageId() {
		return imageId;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	
	public MPREvent() {
    } 


    /**
     * Only imageId is required: map.get("imageId").toString() throws NullPointerException if that
     * key is missing or null. Every other key is optional and, when absent, leaves its field at
     * the default. Values pass through toString, so a Double 12.0 arrives as "12.0" and is handled
     * by parseIntFromString.
     */
    public MPREvent(Map<String, Object> map) {


		this.setImageId(map.get("imageId").toString());

        if(map.get("type") != null){
            this.setType(map.get("type").toString());
        }

        if(map.get("imageType") != null){
            this.setImageType(map.get("imageType").toString());
        }

        if(map.get("mode") != null){
            this.setMode(map.get("mode").toString());
        }
        if(map.get("x") != null){
            this.setX(map.get("x").toString());
        }
        if(map.get("y") != null){
            this.setY(map.get("y").toString());
        }
        if(map.get("height") != null){
            this.setHeight(map.get("height").toString());
        }
        if(map.get("width") != null){
            this.setWidth(map.get("width").toString());
        }

		if(map.get("moveAmount") != null){
			this.setMoveAmount(map.get("moveAmount").toString());
		}
    }

	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getMoveAmount() {
		return moveAmount;
	}
	public void setMoveAmount(int moveAmount) {
		this.moveAmount = moveAmount;
	}
	/**
	 * Width, height and creation time are left out, and moveAmount is printed under the label
	 * "free value".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("Image ID: "); builder.append(imageId);
		builder.append(" "); builder.append(imageType); builder.append(", ");
		builder.append(type); builder.append(", mode: ");
		builder.append(mode); builder.append(", free value: ");
		builder.append(moveAmount); builder.append(" - x: ");
		builder.append(x); builder.append(" y: "); builder.append(y);
		
		return builder.toString();
    }
	
	/**
	 * Drags, rotation and the brightness or contrast gestures count as continuous. Taps, zoom,
	 * release, open image and reset do not, and an event with no type returns false.
	 */
	public boolean isContinuousEvent() {
		
		if(getType() == null) { 
			return false; 
		}
		
		switch(getType()) {
			case ONE_FINGER_DRAG:
			case TWO_FINGER_DRAG:
			case THREE_FINGER_DRAG:
			case ROTATE:
			case BRIGHTNESS:
			case CONTRAST:
			case BRIGHTNESS_CONTRAST:
				return true;
			default: return false;
		}
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public long getCreationTime() {
		return this.createdAt;
	}


	/**
	 * An unmatched name leaves the mode as it was, and a null string throws NullPointerException.
	 */
	public void setMode(String modeString) {
		if(modeString.equalsIgnoreCase("VOLUME")) {
			this.mode = MPRMode.VOLUME;
		} else if (modeString.equalsIgnoreCase("AXIS")) {
			this.mode = MPRMode.AXIS;
		}
	}

	public void setImageType(String imageTypeString) {
		if(imageTypeString.equalsIgnoreCase("REND")) {
			this.imageType = MPRImageType.REND;
		} else if (imageTypeString.equalsIgnoreCase("CORONAL")) {
			this.imageType = MPRImageType.CORONAL;
		} else if (imageTypeString.equalsIgnoreCase("SAGITTAL")) {
			this.imageType = MPRImageType.SAGITTAL;
		} else if (imageTypeString.equalsIgnoreCase("AXIAL")){
			this.imageType = MPRImageType.AXIAL;
		}

	}

	/**
	 * A string that does not parse, such as "3.5", prints its stack trace to standard output and
	 * leaves moveAmount unchanged. The width, height, x and y setters below behave the same way.
	 */
	public void setMoveAmount(String moveAmountString) {

		try {
			this.moveAmount = parseIntFromString(moveAmountString);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.out);
		}


	}

	public void setWidth(String widthString) {
		try {
			this.width = parseIntFromString(widthString);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.out);
		}
	}

	public void setHeight(String heightString) {
		try {
			this.height = parseIntFromString(heightString);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.out);
		}
	}

	public void setX(String xString) {
		try {
			this.x = parseIntFromString(xString);
		} catch(NumberFormatException e) {
			e.printStackTrace(System.out);
		}
	}

	public void setY(String yString) {
		try {
			this.y = parseIntFromString(yString);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.out);
		}
	}

	public void setImageId(String imageIdString) {
		try {
			this.imageId = parseIntFromString(imageIdString);
		} catch (NumberFormatException e) {
			// Unlike the other numeric setters, a bad id is replaced by -1 rather than kept.
			this.imageId = -1;
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Strips a trailing ".0" so floating-point text parses as an int: for "42.0", indexOf(".0") is
	 * 2, the substring is "42" and the result is 42. Any other fraction, such as "42.5", or text
	 * outside the int range makes Integer.parseInt throw NumberFormatException, which the callers
	 * catch. A null string throws NullPointerException instead.
	 */
	private int parseIntFromString(String numberString) {

		if(numberString.endsWith(".0")){
			numberString = numberString.substring(0, numberString.indexOf(".0"));
		}

		return Integer.parseInt(numberString);
	}

	/**
	 * Matching is case-insensitive; an unknown name leaves the type unchanged.
	 */
	public void setType(String typeString) {
		if(typeString.equalsIgnoreCase("OPEN_IMAGE")) {
			this.type = MPREventType.OPEN_IMAGE;
		} else if(typeString.equalsIgnoreCase("ONE_FINGER_DRAG")) {
			this.type = MPREventType.ONE_FINGER_DRAG;
		} else if(typeString.equalsIgnoreCase("ONE_FINGER_TAP")) {
			this.type = MPREventType.ONE_FINGER_TAP;
		} else if(typeString.equalsIgnoreCase("ONE_FINGER_DOUBLE_TAP")) {
			this.type = MPREventType.ONE_FINGER_DOUBLE_TAP;
		} else if(typeString.equalsIgnoreCase("TWO_FINGER_DRAG")) {
			this.type = MPREventType.TWO_FINGER_DRAG;
		} else if(typeString.equalsIgnoreCase("TWO_FINGER_TAP")) {
			this.type = MPREventType.TWO_FINGER_TAP;
		} else if(typeString.equalsIgnoreCase("ROTATE")) {
			this.type = MPREventType.ROTATE;
		} else if(typeString.equalsIgnoreCase("ZOOM")) {
			this.type = MPREventType.ZOOM;
		} else if(typeString.equalsIgnoreCase("RELEASE")) {
			this.type = MPREventType.RELEASE;
		} else if(typeString.equalsIgnoreCase("THREE_FINGER_DRAG")) {
			this.type = MPREventType.THREE_FINGER_DRAG;
		} else if(typeString.equalsIgnoreCase("BRIGHTNESS")) {
			this.type = MPREventType.BRIGHTNESS;
		} else if(typeString.equalsIgnoreCase("CONTRAST")) {
			this.type = MPREventType.CONTRAST;
		} else if(typeString.equalsIgnoreCase("BRIGHTNESS_CONTRAST")) {
			this.type = MPREventType.BRIGHTNESS_CONTRAST;
		} else if(typeString.equalsIgnoreCase("RESET")) {
			this.type = MPREventType.RESET;
		}
	}
}
