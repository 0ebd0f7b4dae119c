/*
 * Minimal grayscale image that keeps 8-bit samples in pixels or 12-bit samples in pixelss, chosen
 * by type. Every accessor branches on type and addresses pixel (x,y) at y*width+x in row-major
 * order, returning values unsigned. The int constructor allocates nothing, so code in the package
 * must set the arrays, width and height before any access.
 */
package sellemex.tools;

class ImagePlus {

	public static int GRAY8 = 1;
	public static int GRAY12 = 2;
	byte[] pixels;
	short[] pixelss;
	int width;
	int type = GRAY8;
	int height;

	public ImagePlus(int type) {
		this.type = type;
	}

	/**
	 * Only the array that matches the type is copied; the other stays null.
	 */
	public ImagePlus(ImagePlus imp) {
		this.type = imp.getType();
        if(imp.type==GRAY8){
            pixels = new byte[imp.pixels.length];
            System.arraycopy(imp.pixels, 0, pixels, 0, pixels.length);}
        if(imp.type==GRAY12){
            pixelss = new short[imp.pixelss.length];
            System.arraycopy(imp.pixelss, 0, pixelss, 0, pixelss.length);}
        this.width = imp.width;
        this.height = imp.height;
	}

	public int getType() {
		return this.type;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * Any type other than GRAY8 is treated as 12-bit.
	 */
	public int getMaxVal() {
		if (this.type == GRAY8)
			return 255;
		else
			return 4095;
	}

	public final int get(int x, int y) {
		if (this.type == GRAY8)
			return pixels[y * width + x] & 0xFF;
		else
			return pixelss[y * width + x] & 0xFFFF;
	}

	/**
	 * Values are cast without clamping, so 256 is stored as 0 in an 8-bit image.
	 */
	public final void set(int x, int y, int v) {
		if (this.type == GRAY8)
			pixels[y * width + x] = (byte) v;
		else
			pixelss[y * width + x] = (short) v;
	}

	public final int get(int i) {
		if (this.type == GRAY8)
			return pixels[i] & 0xFF;
		else
			return pixelss[i] & 0xFFFF;
	}

	public final void set(int i, int v) {
		if (this.type == GRAY8)
			pixels[i] = (byte) v;
		else
			pixelss[i] = (short) v;
	}

	public final double getf(int x, int y) {
		if (this.type == GRAY8)
			return pixels[y * width + x] & 0xFF;
		else
			return pixelss[y * width + x] & 0xFFFF;
	}

	/**
	 * This variant rounds by adding 0.5, so 3.6 is stored as 4, while setf(int,double) truncates
	 * it to 3.
	 */
	public final void setf(int x, int y, double v) {
		if (this.type == GRAY8)
			pixels[y * width + x] = (byte) (v + 0.5);
		else
			pixelss[y * width + x] = (short) (v + 0.5);
	}

	public final double getf(int i) {
		if (this.type == GRAY8)
			return pixels[i] & 0xFF;
		else
			return pixelss[i] & 0xFFFF;
	}

	public final void setf(int i, double v) {
		if (this.type == GRAY8)
			pixels[i] = (byte) v;
		else
			pixelss[i] = (short) v;
	}


	
}
