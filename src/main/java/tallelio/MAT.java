/*
 * Implements a dense 2d matrix of doubles, held as one flat array in column-major order plus a row
 * count; the column count is always derived as length divided by rows. Values are built by the
 * concatenating constructor, where $ ends a block row, and read or written through get and set.
 * Both turn 1-based Matlab-style indices into zero-based linear offsets via index. Most operations
 * allocate a new MAT, while set writes into the receiver; linear solves, determinants and singular
 * values are delegated to the nested LU, QR and SVD classes, which work on the same storage. The
 * class also converts between MATs and BufferedImages, and reads and writes a line-based '# name:'
 * text format. The static print settings it keeps are shared by every toString call.
 */
package tallelio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Implementation of some Matlab functions for 2d matrices. The data of a MAT
 * is stored in column major order.
 */

public final class MAT implements Iterable<Double> {

    /** The version of this program */
    public final static String  m_Version       = "1.0.0";
 
    /** As in Matlab, never equals anything including itself */
    public final static double  NaN             = Double.NaN;

    /** As in Matlab, +Infinity */
    public final static double  inf             = Double.POSITIVE_INFINITY;

    /** As in Matlab, the ratio of the circumference of a circle to it's diameter
     * is π (pi) approximately 3.14159265358979*/ 
    public final static double  pi              =Math.PI;

    /** As in Matlab, Euler's number e */
    public final static double  e               =Math.E;

    /** As in Matlab, machine epsilon (eps) */
    public final static double eps = Math.ulp(1.0);

    /** Field width in printing */
    private static int m_FieldWidth = 10;

    /** Significant digits in printing */
    private static int m_SigDigits = 5;

    /** For formatting small results in Matlab style */
    private final static Format m_SciFormatter 
	= new DecimalFormat("0.####E0",new DecimalFormatSymbols(Locale.ENGLISH));

    /** Row separator when building MATs and whole-dimension index when indexing */
    public final static Object $= new String("$");

    /** Data members in column major order */
    private double[] m_Data;

    /** The number of rows (stored to speed up index calculations) */
    private int m_Rows;

    public final static double E = Math.E;

    public final static double PI = Math.PI;

    /**
     * Scalar functions that forward to Math; the overloads taking Object... further down apply the
     * same functions to every element of a MAT.
     */
    public static double acos(double a) { return Math.acos(a); }

    public static double asin(double a) { return Math.asin(a); }

    public static double atan(double a) { return Math.atan(a); }

    public static double atan2(double y, double x) { return Math.atan2(y,x); }

    public static double ceil(double a) { return Math.ceil(a); }

    public static double cos(double a) { return Math.cos(a); }

    /**
     * Picks the result by comparing signs instead of copying the sign bit: for a negative sign a
     * negative magnitude is kept and any other is negated, otherwise a positive magnitude is kept
     * and any other is negated, so copySign(-3, 2) gives 3 and copySign(3, -1) gives -3.
     */
    public static double copySign(double magnitude, double sign) {
	if (sign<0) {
	    if (magnitude<0) return magnitude;
	    return magnitude*-1;
	}
	if (magnitude>0) return magnitude;
	return magnitude*-1;
    }

    public static double exp(double a) { return Math.exp(a); }

    public static double floor(double a) { return Math.floor(a); }

    public static double IEEEremainder(double a, double b) { return Math.IEEEremainder(a,b); }

    public static double log(double a) { return Math.log(a); }

    public static int max(int a, int b) { return Math.max(a,b); }

    public static double max(double a, double b) { return Math.max(a,b); }

    public static double pow(double a, double b) { return Math.pow(a,b); }

    public static double random() { return Math.random(); }

    public static double rint(double a) { return Math.rint(a); }

    public static long round(double a) { return Math.round(a); }

    /**
     * Multiplies by a power of two computed with pow, e.g. scalb(3, 2) = 3 * 4 = 12.
     */
    public static double scalb(double d, int scaleFactor) { return d*Math.pow(2,scaleFactor); }

    public static double signum(double a) { return Math.signum(a); }

    public static double sin(double a) { return Math.sin(a); }

    public static double sinh(double a) { return Math.sinh(a); }

    public static double sqrt(double a) { return Math.sqrt(a); }

    public static double tan(double a) { return Math.tan(a); }

    /** Iterates the elements in column major order */
    @Override
    public Iterator<Double> iterator() {
	// The anonymous iterator walks m_Data with its own cursor, so elements come out in
	// column-major order: MAT(1,2,$,3,4) yields 1, 3, 2, 4. next does not check hasNext, so
	// calling it past the end throws ArrayIndexOutOfBoundsException, and remove always throws.
	return new Iterator<Double>() {
	    int m_Index = 0;

	    @Override
	    public Double next() { return m_Data[m_Index++]; }

	    @Override
	    public void remove() { throw new IllegalArgumentException("Not supported operation"); }

	    @Override
	    public boolean hasNext() { return m_Index<m_Data.length; }
	};
    }

    /**
     * checkArgs accepts exactly one number or MAT and wraps a number as 1x1. The returned array is
     * a fresh column-major copy, so changing it does not touch the matrix.
     */
    public static double[] toDoubleArray(Object... args) {
	MAT a = checkArgs(1,1,args)[0];
	int len=a.m_Data.length;
	double[] result=new double[len];
	System.arraycopy(a.m_Data,0,result,0,len);
	return result;
    }

    public static int[] toIntArray(Object... args) {
	MAT a = checkArgs(1,1,args)[0];
	int len=a.m_Data.length;
	int[] result=new int[len];
	// Math.round rounds half up and the long is then narrowed to int, so 2.5 gives 3 and -2.5
	// gives -2.
	for (int i=0; i<len; i++) result[i] = (int) round(a.m_Data[i]);
	return result;
    }

    @Override
    public boolean equals(Object o) {
	// Matrices are equal when row count, element count and every element agree under ==, so a
	// matrix holding NaN is not equal even to itself, while 0.0 and -0.0 match.
	if (!(o instanceof MAT)) return false;
	MAT m=(MAT) o;
	if (!sizesEquals(this, m)) return false;
	int len=m_Data.length;
	for (int i=0; i<len; i++)
	    if (m_Data[i]!=m.m_Data[i]) return false;
	return true;
    }

    public static MAT MAT(Object... args) {
	return new MAT(args);
    }

    /** Builds a 2 x n or 3 x n MAT from a list of Point2d or Point3d */
    public static MAT MAT(List list) {
	// The column counter starts at 1 because set takes Matlab-style indices. The kind of the first
	// element fixes the row count, 2 for Point2d and 3 for Point3d, and the column count is the
	// list size. An empty list returns null.
	int column=1;
	MAT result=null;
	for (Object o : list) {
	    if (o instanceof Point2d) {
		if (result==null) result=create(2,list.size());
		Point2d p=(Point2d) o;
		result.set(1,column,p.x);
		result.set(2,column,p.y);
	    } else if (o instanceof Point3d) {
		if (result==null) result=create(3,list.size());
		Point3d p=(Point3d) o;
		result.set(1,column,p.x);
		result.set(2,column,p.y);
		result.set(3,column,p.z);
	    } else throw new IllegalArgumentException("Only List<Point2/Point3d> allowed");
	    column++;
	}
	return result;
    }

    /** Row vector first:last or first:step:last */
    public static MAT range(Object... args) {
	// One argument yields just that value; two give a step of 1. The length is found by stepping
	// from first until the value passes last, then the elements are regenerated with the same
	// additions, so both passes agree on the count. For range(1,2,10) the value runs 1,3,5,7,9,
	// stops at 11, and gives 5 elements; when first is already past last the result is a 1 x 0
	// row.
	double step,first,last;
	switch (args.length) {
	case 1: step=1; first=scalar(args[0]); last=first; break;
	case 2: step=1; first=scalar(args[0]); last=scalar(args[1]); break;
	case 3: first=scalar(args[0]); step=scalar(args[1]); last=scalar(args[2]); break;
	default: throw new IllegalArgumentException("1-3 arguments required");
	}
	double v=first;
	int len=0;
	if (step>0) {
	    while (v<=last) { v+=step; len++; }
	} else {
	    while (v>=last) { v+=step; len++; }
	}
	double[] data=new double[len];
	double x=first;
	for (int i=0; i<len; i++, x+=step) data[i]=x;
	MAT result=new MAT();
	result.m_Data=data;
	result.m_Rows=1;
	return result;
    }

    /**
     * Builds a 1 x n row vector from a copy of data, so later changes to the array do not reach
     * the matrix.
     */
    public MAT(double[] data) {
	if (data==null || data.length==0) 
	    throw new IllegalArgumentException("Null or zero length array not allowed");
	m_Data=new double[data.length];
	System.arraycopy(data,0,m_Data,0,data.length);
	m_Rows=1;
    }

    /** Combines numbers and MATs into a MAT, $ separates the rows */
    public MAT(Object... args) {
	// Expand double[] arguments into separate elements
	int extra=0;
	// extra is how many more slots the expanded list needs: a double[] of length n takes one slot
	// and becomes n numbers, e.g. (1, {2,3,4}) becomes (1,2,3,4), so extra is 2.
	for (Object o : args)
	    if (o instanceof double[]) extra+=((double[]) o).length-1;
	if (extra!=0) {
	    Object[] expanded=new Object[args.length+extra];
	    int k=0;
	    for (Object o : args) {
		if (o instanceof double[]) {
		    for (double d : (double[]) o) expanded[k++]=d;
		} else expanded[k++]=o;
	    }
	    args=expanded;
	}

	// Drop empty MATs and row separators directly after leading empty MATs
	Object[] parts=new Object[args.length];
	int len=args.length;
	int count=0;
	// A part is empty when it has zero rows, like the result of MAT() with no arguments. While no
	// part has been kept yet, the $ separators that follow an empty part are skipped as well, so
	// MAT(MAT(),$,3) reduces to the single part 3.
	for (int i=0; i<len; i++) {
	    Object o=args[i];
	    if (o!=$ && rows(o)==0) {
		while (count==0 && i+1<len && args[i+1]==$) i++;
	    } else parts[count++]=o;
	}
	// When every part is empty, the object keeps null data and zero rows; rows() then returns 0,
	// which is what lets a later concatenation drop it as empty.
	if (count==0) return;

	// Collect block sizes and check that the block rows agree
	int blockRowCount=0, blocksPerRow=0, blocksInRow=0;
	// Sizes are stored at the same position as the part, so $ slots keep zeros. A block row of n
	// blocks therefore takes n+1 slots, and that is the stride used below.
	int[] blockRows=new int[count];
	int[] blockCols=new int[count];
	// The loop runs one step past the end with a virtual $, so the last block row is counted and
	// checked like the others. Every block row must hold as many blocks as the one before it.
	for (int i=0; i<=count; i++) {
	    Object o = i<count ? parts[i] : $;
	    if (o==$) {
		if (blocksPerRow>0 && blocksPerRow!=blocksInRow)
		    throw new IllegalArgumentException("Number of columns must match, had "+sizesToString(parts));
		blocksPerRow=blocksInRow;
		blocksInRow=0;
		blockRowCount++;
	    } else {
		blockRows[i]=rows(o);
		blockCols[i]=columns(o);
		blocksInRow++;
	    }
	}
	// Block (i,j) sits at j + i*stride; for (A,B,$,C,D) the stride is 3 and C, block (1,0), is at
	// index 3.
	int stride=blocksPerRow+1;
	int totalRows=0;
	// Total rows add the first block of each block row, and total columns add the blocks of the
	// first block row; the next loop checks that all other blocks agree with these.
	for (int i=0; i<blockRowCount; i++) totalRows+=blockRows[i*stride];
	int totalCols=0;
	for (int j=0; j<blocksPerRow; j++) totalCols+=blockCols[j];
	for (int i=0; i<blockRowCount; i++)
	    for (int j=0; j<blocksPerRow; j++) {
		int idx=j+i*stride;
		// Each block must be as wide as the block above it and as tall as its left neighbour in
		// the same block row, so the blocks tile a rectangle.
		if (i>=1 && blockCols[idx]!=blockCols[idx-stride])
		    throw new IllegalArgumentException("Number of columns must match, had "+sizesToString(parts));
		if (j>=1 && blockRows[idx]!=blockRows[j-1+i*stride])
		    throw new IllegalArgumentException("Number of rows must match, had "+sizesToString(parts));
	    }

	// Copy pass. Within a block row colOffset advances by each block's width; at a $ rowOffset
	// advances by the height of the last block, which the checks made equal to the whole block
	// row's height. k follows i so it reads the sizes stored for parts[i], and getAt on a Number
	// returns the number for any r and c, so a scalar fills one cell.
	m_Data=new double[totalRows*totalCols];
	m_Rows=totalRows;
	int rowOffset=0, colOffset=0, k=0, lastRows=0;
	for (int i=0; i<count; i++) {
	    Object o=parts[i];
	    if (o==$) {
		rowOffset+=lastRows;
		colOffset=0;
	    } else {
		lastRows=blockRows[k];
		int cols=blockCols[k];
		for (int r=0; r<lastRows; r++)
		    for (int c=0; c<cols; c++)
			setAt(rowOffset+r,colOffset+c,getAt(o,r,c));
		colOffset+=cols;
	    }
	    k++;
	}
    }

    /**
     * Splits an image into one h x w MAT per channel with values 0..255: TYPE_INT_ARGB gives
     * {r,g,b,a} and TYPE_BYTE_GRAY gives a single MAT. Any other type is first drawn into a new
     * TYPE_INT_ARGB image and the loop runs again, so the second pass takes the ARGB branch.
     */
    public static MAT[] BufferedImage2MAT(BufferedImage image0) {
        int h = image0.getHeight();
        int w = image0.getWidth();
        BufferedImage kuva1 = null;
        MAT r,g,b,a;
        BufferedImage image = image0;
        while (true)
	    switch (image.getType()) {
	    case BufferedImage.TYPE_INT_ARGB: {
		a = MAT.create(h,w);
		r = MAT.create(h,w);
		g = MAT.create(h,w);
		b = MAT.create(h,w);
		double[] R = r.m_Data;
		double[] G = g.m_Data;
		double[] B = b.m_Data;
		double[] A = a.m_Data;
		DataBufferInt n1 = (DataBufferInt) image.getRaster().getDataBuffer();
		int[] rgb = n1.getData();
		int k=0,m=0;
		// The raster is row major and the MAT column major. m walks pixels in raster order while k
		// steps h elements to reach the next column of the same row; after a row, k -= h*w and
		// adds 1 to reach the next row's first column. For h=2, w=3, row 0 fills k=0,2,4 and row 1
		// starts at k=1.
		for (int i=0; i<h; i++) {
		    for (int j=0; j<w; j++) {
			int c0 = rgb[m];
			// In a TYPE_INT_ARGB pixel, alpha, red, green and blue occupy bits 31-24, 23-16, 15-8
			// and 7-0.
			A[k] = (c0 >> 24) & 0xff;
			R[k] = (c0 >> 16) & 0xff; 
			G[k] = (c0 >>  8) & 0xff;
			B[k] = (c0 >>  0) & 0xff; m++;
			k+=h;
		    }
		    k+=-h*w+1;
		}
		return new MAT[] {r,g,b,a};
	    }
	    case BufferedImage.TYPE_BYTE_GRAY: { 
		a = MAT.create(h,w);
		double[] A = a.m_Data;
		DataBufferByte n1 = (DataBufferByte) image.getRaster().getDataBuffer();
		byte[] rgb = n1.getData();
		for (int i=0, k=0, m=0; i<h; i++) {
		    for (int j=0; j<w; j++) {
			// Masking with 0xff reads the signed byte as 0..255, so byte -1 becomes 255.
			A[k] = (0xff&(int)rgb[m]); m++;
			k+=h;
		    }
		    k+=-h*w+1;
		}
		return new MAT[] {a};
	    }
	    case 0:
	    case BufferedImage.TYPE_4BYTE_ABGR:
	    case BufferedImage.TYPE_4BYTE_ABGR_PRE:
	    case BufferedImage.TYPE_BYTE_BINARY:
	    case BufferedImage.TYPE_BYTE_INDEXED:
	    case BufferedImage.TYPE_INT_RGB:
	    case BufferedImage.TYPE_INT_BGR:
	    case BufferedImage.TYPE_3BYTE_BGR:
	    case BufferedImage.TYPE_USHORT_565_RGB:
	    case BufferedImage.TYPE_USHORT_555_RGB:
	    default: {
		// Other types are converted to ARGB once
		if (kuva1==null) {
		    kuva1 = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		    kuva1.getGraphics().drawImage(image,0,0,null);
		    image = kuva1;
		} else throw new IllegalArgumentException("Unsupported image type "+image.getType());
	    }       
	    }
    }

    /**
     * Same channel split as BufferedImage2MAT, but into ShortImage buffers kept in the raster's
     * own row-major order, so one index serves source and destination. TYPE_USHORT_GRAY data is
     * additionally accepted and copied as is.
     */
    static ShortImage[] BufferedImage2ShortImage(BufferedImage image0) {
        int w0 = image0.getWidth();
        int h0 = image0.getHeight();
        int siz = w0*h0;
        BufferedImage kuva1 = null;
        ShortImage r,g,b,a;
	BufferedImage image = image0;
        while (true) 
	switch (image.getType()) {
	case BufferedImage.TYPE_INT_ARGB: {
	    a = new ShortImage(w0,h0);
	    r = new ShortImage(w0,h0);
	    g = new ShortImage(w0,h0);
	    b = new ShortImage(w0,h0);
	    short[] R = r.m_Pixels;
	    short[] G = g.m_Pixels;
	    short[] B = b.m_Pixels;
	    short[] A = a.m_Pixels;
	    int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	    for (int m=0; m<siz; m++) {
		int c0 = rgb[m];
		A[m] = (short) ((c0 >> 24) & 0xff);
		R[m] = (short) ((c0 >> 16) & 0xff); 
		G[m] = (short) ((c0 >>  8) & 0xff);
		B[m] = (short) ((c0 >>  0) & 0xff); 
	    }
	    return new ShortImage[] {r,g,b,a};
	}
	case BufferedImage.TYPE_BYTE_GRAY: { 
	    a = new ShortImage(w0,h0);
	    short[] A = a.m_Pixels;
	    byte[] rgb = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
	    for (int m=0; m<siz; m++) A[m] = (short) (0xff&(int)rgb[m]);
	    return new ShortImage[] {a};
	}
	case BufferedImage.TYPE_USHORT_GRAY: { 
	    a = new ShortImage(w0,h0);
	    short[] A = a.m_Pixels;
	    // The 16-bit samples are copied as raw shorts, so samples above 32767 appear negative when
	    // read as Java shorts.
	    System.arraycopy(((DataBufferShort)image.getRaster().getDataBuffer()).getData(),0,A,0,siz);
	    return new ShortImage[] {a};
	}
	case 0:
	case BufferedImage.TYPE_4BYTE_ABGR:
	case BufferedImage.TYPE_4BYTE_ABGR_PRE:
	case BufferedImage.TYPE_BYTE_BINARY:
	case BufferedImage.TYPE_BYTE_INDEXED:
	case BufferedImage.TYPE_INT_RGB:
	case BufferedImage.TYPE_INT_BGR:
	case BufferedImage.TYPE_3BYTE_BGR:
	case BufferedImage.TYPE_USHORT_565_RGB:
	case BufferedImage.TYPE_USHORT_555_RGB: 
	default: { 
	    if (kuva1==null) {
		kuva1 = new BufferedImage(w0,h0,BufferedImage.TYPE_INT_ARGB);
		kuva1.getGraphics().drawImage(image,0,0,null);
		image = kuva1;
	    } else throw new IllegalArgumentException("Unsupported image type "+image.getType());
	}               
	}
    }

    /**
     * Clamps to 0..255 and truncates toward zero: 254.9 gives 254, -3 gives 0 and 300 gives 255;
     * NaN fails both comparisons and casts to 0.
     */
    private static int clamp2byte(double x) {
        return x<0 ? 0 : x>255 ? 255 : (int)x;
    }

    /**
     * Builds a cols x rows image from one to four matrices of identical size. With fewer than
     * three matrices, a missing channel reuses the previous one, so a single MAT gives equal red,
     * green and blue.
     */
    public static BufferedImage MAT2BufferedImage(int type, MAT... m) {
        if (m.length<1) throw new IllegalArgumentException("At least one MATrix required");
        for (int i=1; i<m.length; i++)
	    if (!sizesEquals(m[0],m[i])) 
		throw new IllegalArgumentException("Color component matrix size mismatch");
        int cols = columns(m[0]);
        int rows = rows(m[0]);
        switch (type) {
	case BufferedImage.TYPE_INT_RGB: 
        case BufferedImage.TYPE_INT_ARGB: {
            BufferedImage result = new BufferedImage(cols,rows,type);
            double[] R = m[0].m_Data;
            double[] G = (m.length>1) ? m[1].m_Data : R;
	    double[] B = (m.length>2) ? m[2].m_Data : G;
	    double[] A = (m.length>3) ? m[3].m_Data : null;
            DataBufferInt n1 = (DataBufferInt) result.getRaster().getDataBuffer();
            int [] rgb = n1.getData();
            int k=0,m2=0;
            for (int i=0; i<rows; i++) {
                for (int j=0; j<cols; j++) {
                    // Channels are clamped and packed into one int. Without an alpha matrix the
                    // packed value lies in 0..0xFFFFFF, and subtracting 0x1000000 wraps it in
                    // two's complement to 0xFF000000 plus that value, which is alpha 255.
                    rgb[m2] =  (clamp2byte(R[k])<<16) + (clamp2byte(G[k])<<8) 
		    + (clamp2byte(B[k])<<0);
		    if (A!=null) rgb[m2] += clamp2byte(A[k])<<24;
		    else rgb[m2] -= 0x1000000;
                    // k walks the column-major MAT along one row in steps of rows; after the row,
                    // -cols*rows+1 moves it to the next row's first element, the inverse of the
                    // walk in BufferedImage2MAT.
                    k+=rows; m2++; 
                }
                k+=-cols*rows+1;
            }
            return result;
        }
        // A gray image takes only the first matrix; any further matrices pass the size check but
        // are not read.
        case BufferedImage.TYPE_BYTE_GRAY: {
            BufferedImage result = new BufferedImage(cols,rows,type);
            double[] G = m[0].m_Data;
            DataBufferByte n1 = (DataBufferByte) result.getRaster().getDataBuffer();
            byte [] rgb = n1.getData();
            int k=0,m2=0;
            for (int i=0; i<rows; i++) {
                for (int j=0; j<cols; j++) {
                    rgb[m2] = (byte) clamp2byte(G[k]);
                    k+=rows; m2++; 
                }
                k+=-cols*rows+1;
            }
            return result;
	}
	default:
	    throw new IllegalArgumentException("Unsupported image type");
	}
    }

    /**
     * Inverse of BufferedImage2ShortImage: the pixel arrays are already row major, so m2 indexes
     * both source and destination. Values are clamped to 0..255, except for TYPE_USHORT_GRAY where
     * the shorts are copied unchanged.
     */
    public static BufferedImage ShortImage2BufferedImage(int type, ShortImage... m) {
        if (m.length<1) throw new IllegalArgumentException("At least one Image required");
        int w = m[0].getWidth();
        int h = m[0].getHeight();
        for (int i=1; i<m.length; i++)
	    if (m[0].getWidth() != m[i].getWidth() || m[0].getHeight() != m[i].getHeight()) 
		throw new IllegalArgumentException("Color component matrix size mismatch");
        switch (type) {
	case BufferedImage.TYPE_INT_RGB: 
        case BufferedImage.TYPE_INT_ARGB: {
            BufferedImage result = new BufferedImage(w,h,type);
            short[] R = m[0].m_Pixels;
            short[] G = (m.length>1) ? m[1].m_Pixels : R;
	    short[] B = (m.length>2) ? m[2].m_Pixels : G;
	    short[] A = (m.length>3) ? m[3].m_Pixels : null;
            DataBufferInt n1 = (DataBufferInt) result.getRaster().getDataBuffer();
            int [] rgb = n1.getData();
            int m2=0;
            for (int i=0; i<h; i++) {
                for (int j=0; j<w; j++) {
                    rgb[m2] =  (clamp2byte(R[m2])<<16) + (clamp2byte(G[m2])<<8) 
		    + (clamp2byte(B[m2])<<0);
		    if (A!=null) rgb[m2] += clamp2byte(A[m2])<<24;
		    else rgb[m2] -= 0x1000000;
                    m2++; 
                }
            }
            return result;
        }
        case BufferedImage.TYPE_BYTE_GRAY: {
            BufferedImage result = new BufferedImage(w,h,type);
            short[] G = m[0].m_Pixels;
            DataBufferByte n1 = (DataBufferByte) result.getRaster().getDataBuffer();
            byte [] rgb = n1.getData();
            int m2=0;
            for (int i=0; i<h; i++) {
                for (int j=0; j<w; j++) {
                    rgb[m2] = (byte) clamp2byte(G[m2]);
                    m2++; 
                }
            }
            return result;
	}
	case BufferedImage.TYPE_USHORT_GRAY: {
            BufferedImage result = new BufferedImage(w,h,type);
            short[] G = m[0].m_Pixels;
            DataBufferShort n1 = (DataBufferShort) result.getRaster().getDataBuffer();
            short [] rgb = n1.getData();
            int m2=0;
            for (int i=0; i<h; i++) {
                for (int j=0; j<w; j++) {
                    rgb[m2] = G[m2];
                    m2++; 
                }
            }
            return result;
	}
	default:
	    throw new IllegalArgumentException("Unsupported image type");
	}
    }

    /**
     * Reads with ImageIO and splits the result into channel MATs; which channels come back depends
     * on the image type, as in BufferedImage2MAT.
     */
    static MAT[] imread(File fn) throws IOException {
	return BufferedImage2MAT(ImageIO.read(fn));
    }
    
    static MAT[] imread(String fn) throws IOException {
	return BufferedImage2MAT(ImageIO.read(new File(fn)));
    }

    static MAT[] imread(InputStream is) throws IOException {
	return BufferedImage2MAT(ImageIO.read(is));
    }

    static MAT[] imread(ImageInputStream is) throws IOException {
	return BufferedImage2MAT(ImageIO.read(is));
    }
    
    /**
     * type picks the BufferedImage layout passed to MAT2BufferedImage (TYPE_INT_RGB, TYPE_INT_ARGB
     * or TYPE_BYTE_GRAY), and fmt is the ImageIO format name such as png.
     */
    static void imwrite(int type, File fn, String fmt, MAT... i) throws IOException {
	ImageIO.write(MAT2BufferedImage(type,i),fmt,fn);
    }

    static void imwrite(int type, String fn, String fmt, MAT... i) throws IOException {
	ImageIO.write(MAT2BufferedImage(type,i),fmt,new File(fn));
    }
    
    static void imwrite(int type, OutputStream os, String fmt, MAT... i) throws IOException {
	ImageIO.write(MAT2BufferedImage(type,i),fmt,os);
    }
    
    static void imwrite(int type, ImageOutputStream os, String fmt, MAT... i) throws IOException {
	ImageIO.write(MAT2BufferedImage(type,i),fmt,os);
    }
    
    /**
     * The line must start with '# ' + cm + ': ' and the rest is returned, e.g. cm 'rows' and line
     * '# rows: 3' give '3'. ln[0] is used only in the error message.
     */
    static String parse(int[] ln, StringBuffer buf, String cm) {
	String cm3 = "# "+cm+": ";
	int afte=buf.indexOf(":")+1;
	if (buf.indexOf(cm3)!=0)
	    throw new IllegalArgumentException("Bad line "+ln[0]+" was '"+buf+"' expected '"+cm3+"'");
	return buf.substring(cm3.length());
    }

    /**
     * Clears and refills the same buffer, so a buffer returned earlier changes with the next call.
     * ln[0] counts lines read and becomes -1 at end of input, which is how load knows to stop.
     */
    static StringBuffer readLine(int[] ln, BufferedReader br, 
				 StringBuffer sb) throws IOException {
	ln[0]++;
	sb.delete(0,sb.length());
	String buf2 = br.readLine();
	if (buf2!=null) sb.append(buf2);
	else ln[0] = -1;
	return sb;
    }

    /**
     * Prints the file name to standard output, then reads the stream from that file.
     */
    public static Map<String,MAT> load(String fn) throws IOException {
        File f = new File(fn);
        System.out.println(fn);
	return load(new FileInputStream(new File(fn)));
    }

    /** Load variables from text format */
    public static Map<String,MAT> load(InputStream f) throws IOException {
	// Variables are collected by name in a Hashtable, so a later entry with the same name replaces
	// the earlier one.
	Map<String,MAT> map = new Hashtable<String,MAT>();
	BufferedReader br = new BufferedReader(new InputStreamReader(f));
	int[] ln = new int[] {0};
	StringBuffer sb = new StringBuffer(1000);
	// The first line is the header written by save and is skipped; the second should be the first
	// '# name:' line.
	readLine(ln,br,sb);
	readLine(ln,br,sb);
	// One pass per variable: the type line decides how many following lines belong to it, and
	// every branch ends by reading one line more, which is the next '# name:' line or the end of
	// input.
	while (ln[0]>=0) {
	    String name = parse(ln, sb, "name");
	    StringBuffer buf = readLine(ln,br,sb);
	    String type = parse(ln, buf, "type");
	    if (type.equals("matrix")) {
		int rows = Integer.parseInt(parse(ln, readLine(ln,br,sb), "rows"));
		int cols = Integer.parseInt(parse(ln, readLine(ln,br,sb), "columns"));
		MAT m = MAT.create(rows,cols);
		// Each matrix row is one text line with cols numbers, read with an English-locale Scanner
		// so the decimal separator is '.'; a line with fewer numbers makes nextDouble throw
		// NoSuchElementException.
		for (int i=0; i<rows; i++) {
		    String row = readLine(ln,br,sb).toString();
		    Scanner scan = new Scanner(row);
		    scan.useLocale(Locale.ENGLISH);
		    for (int n=0; n<cols; n++)
			m.setAt(i,n,scan.nextDouble());
		}
		map.put(name,m);
		readLine(ln,br,sb);
	    } else if (type.equals("scalar")) {
		double d = Double.parseDouble(readLine(ln,br,sb).toString());
		map.put(name,MAT(d));
		readLine(ln,br,sb);
	    } else if (type.equals("range")) {
		// A range entry is passed over by reading three lines and storing nothing.
		readLine(ln,br,sb);
		readLine(ln,br,sb);
		readLine(ln,br,sb);
	    } else {
		// Unknown types are skipped line by line, each echoed to standard output. State 0 waits
		// for a line that does not start with '#', then state 1 waits for the next one that does,
		// which is treated as the next variable's '# name:' line.
		int state = 0; // 0 seek first # ignoring line, 
		// 1 seek last # 'calling line' 2 end
		while (state!=2 && ln[0]>=0) {
		    System.out.println("Ignoring line "+ln[0]+": "+sb);
		    sb = readLine(ln,br,sb); 
		    if (sb!=null)
			if (state==0 && sb.indexOf("#")!=0) state=1; 
			else if (state==1&&sb.indexOf("#")==0) state=2;
		}
	    }
	}
	return map;
    }

    /**
     * Writes one variable in the layout load reads: a name line and a type line, then a scalar's
     * value on its own line, or rows and columns lines followed by one text line per matrix row
     * with each value preceded by a space. A 1x1 MAT is written as a scalar.
     */
    public static void save(PrintWriter pw, String name, Object o) throws IOException {
	pw.println("# name: "+name);
	if (o instanceof Number) {
	    pw.println("# type: scalar");
	    pw.println(o);
	} else if (o instanceof MAT) {
	    MAT m = (MAT) o;
	    if (MAT.isScalar(m)) {
		pw.println("# type: scalar");
		pw.println(MAT.scalar(m));
	    } else {
		pw.println("# type: matrix");
		pw.println("# rows: "+m.rows());
		pw.println("# columns: "+m.columns());
		for (int i=0; i<m.rows(); i++) {
		    for (int j=0; j<m.columns(); j++)
			pw.print(" "+m.getAt(i,j));
		    pw.println("");
		}
	    }
	} else 
	    throw new IllegalArgumentException("Can only save MATs or numeric values, not a "+o.getClass().getSimpleName());
    }

    /** Save variables in text format */
    public static void save(OutputStream f, Map<String,MAT> map) throws IOException {
	// The PrintWriter flushes on each println and is not closed, so the stream stays open for the
	// caller. The header line holds the version, the current date and the user.name property, and
	// load skips it.
	PrintWriter pw = new PrintWriter(f,true);
	pw.println("# Created by MAT "+m_Version+" "+new Date()+" "+System.getProperty("user.name"));
	// Variables are written in the map's iteration order, which for a Hashtable is not the
	// insertion order.
	for (String name : map.keySet())
	    save(pw,name,map.get(name));
    }

    /**
     * Opens the file, writes all variables through the stream overload, then flushes and closes
     * it.
     */
    public static void save(String f, Map<String,MAT> map) throws IOException {
	OutputStream fos = new FileOutputStream(new File(f));
	save(fos,map);
	fos.flush();
	fos.close();
    }

    public static void save(OutputStream f, String name, MAT o) throws IOException {
	Map<String,MAT> map = new Hashtable<String,MAT>();
	map.put(name,o);
	save(f,map);
    }

    public static void save(String f, String name, MAT o) throws IOException {
	OutputStream fos = new FileOutputStream(new File(f));
	save(fos,name,o);
	fos.flush();
	fos.close();
    }

    /**
     * Gap from the value to the next double of larger magnitude; eps(1) equals the eps constant,
     * 2^-52.
     */
    public static double eps(Object value) {
	return Math.ulp(MAT.scalar(value));
    }

    /** Return the number of rows in the matrix */
    private int rows() {
        return m_Rows;
    }

    /** Return the number of columns in the matrix, 0 when it has no rows */
    private int columns() {
        // Relies on the element count being a multiple of the row count, which create, the
        // constructors and reshape keep.
        return  m_Rows==0 ? 0 : m_Data.length/m_Rows;
    }

    /** Returns the indexed element as double, fails unless exactly one element is indexed */
    public double gets(Object... args) {
	// Goes through get and then scalar, so gets(2,3) returns the element at row 2, column 3, and
	// any selection that is not 1x1 throws.
	return scalar(get(args));
    }

    /** Return a indexed copy of the MATrix */
    public MAT get(Object... args) {
        // index returns {count, result rows, zero-based offsets...} and may replace numbers in
        // args with 1x1 MATs. Elements are copied in offset order, giving a result of result-rows
        // by count/result-rows; get(2,$) copies row 2.
        int[] idx=index(args,args.length);
        MAT result=new MAT();
        int k=idx[0]; result.m_Data=new double[k]; result.m_Rows=idx[1];
        for (int i=0; i<k; i++) result.m_Data[i] = m_Data[idx[2+i]];
        return result;
    }

    /** The last argument is assigned to the slice indexed by the other arguments */
    public void set(Object... args) {
        // A scalar value is written to every selected element. A MAT must have exactly as many
        // elements as the selection and is read in column-major order whatever its shape, so a 1x3
        // can fill a 3x1 slice.
        if (args.length<2) 
	    throw new IllegalArgumentException("Atleast two arguments reguired");
        int l=args.length-1;
	Object o = args[l];
	int[] idx=index(args, l); // slices to arguments up to [l]
        int llen=idx[0];
        int rows=llen/idx[1];
        if (isScalar(o)) { 
	    double b=scalar(o);
            for (int k=0; k<llen; k++) m_Data[idx[2+k]]=b;
        } else {
            MAT m;
	    try {
		m=(MAT) o;
		if (m.linLength()!=llen) throw new IllegalArgumentException (""+
			"Matrix sizes do not match, had "+sizesToString(this,m));
		for (int k=0; k<llen; k++) m_Data[idx[2+k]] = m.m_Data[k];
	    } catch (ClassCastException e) {
		throw new IllegalArgumentException("Matrix or number expected");
	    }
        }
    }

    /** Return a 1d copy of the MATrix in column major order */
    public Object[] toArray() {
	// Boxes each element into a new Double array in column-major order.
	int len=m_Data.length;
	Double[] result=new Double[len];
	for (int i=0; i<len; i++)
	    result[i] = m_Data[i];
        return result;
    }

    public void setNumFormat(int atLeast, int atLeast2) {
	// Both values are static, so this changes the width and significant-digit settings used by
	// every MAT's toString.
	m_FieldWidth = atLeast;
	m_SigDigits = atLeast2;
    }

    /** Convert to String in Matlab text format suited for display */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int len = m_Data.length;
	String[] s = new String[len];
	// format only moves forward, from whole numbers to fixed point to scientific. Any element that
	// does not fit the current format raises it and restarts the whole pass, so all elements end
	// up in one format.
	int format = 0; // 0 integers, 1 fixed point, 2 scientific notation
        // firsti is the column of the decimal point every element is aligned to and maxlen the
        // widest string so far; growing either restarts the pass so the elements already done get
        // the new padding.
        int firsti=-1,maxlen=0;
	// Restarts whenever the format or the alignment has to change
    	main: while (true) {
    		for (int i=0; i<len; i++) {
			double d = m_Data[i];
			String s1 = null;
			// NaN and infinities bypass the format and print as NaN, +Inf or -Inf.
			if (Double.isNaN(d)||Double.isInfinite(d)) {
			    if (Double.isNaN(d)) s1 = "NaN";
			    else if (d<0) s1 = "-Inf"; else s1 = "+Inf";
			} else {
			switch (format) { 
			case 0: {
			    // A whole number within long range prints as an integer with a space where a minus
			    // sign would go, e.g. 3.0 as ' 3' and -3.0 as '-3'.
			    if (Math.rint(d)==d && d>=Long.MIN_VALUE && 
					     d<=Long.MAX_VALUE) {
				s1 = String.format(Locale.ENGLISH,"% d",(long)d);
				break;
			    }
			    // The first non-integral value switches to fixed point, and alignment starts over
			    // because every string changes form.
			    format = 1; maxlen = 0; firsti=-1; continue main;
			}
			case 1: {
			    /* float notation is OK, check that no excess zeroes */
			    s1 = String.format(Locale.ENGLISH,"% 1"+"."+(m_FieldWidth-2)+"g",d);
			    if (s1.indexOf("e")>=0) { format = 2; maxlen = 0; firsti=-1; continue main; }
			    // The string is cut to the field width and its significant digits are counted.
			    // With 0.00012345, %g gives ' 0.00012345000', cut to ' 0.0001234'; that holds 4
			    // digits, fewer than the default 5, so scientific format is used.
			    s1 = s1.substring(0,Math.min(m_FieldWidth,s1.length()));
			    if (d!=0.0) { /* Check that there are enough digits */
				int digits=0;
				for (int k=0; k<s1.length(); k++) {
				    char c = s1.charAt(k);
				    if ((c>='1'&&c<='9')||(c=='0'&&digits>0)) digits++;
				}
				if (digits<m_SigDigits) 
				    { format = 2; maxlen = 0; firsti=-1; continue main; }
			    } else s1 = " 0.0";
			    break;
			}
			case 2: { // scientific notation
			    // DecimalFormat gives forms like 1.2345E-4. The exponent is rewritten with a
			    // lower-case e, an explicit sign and at least two digits, and a space is added
			    // before positive values, giving ' 1.2345e-04'.
			    s1 = m_SciFormatter.format(d);
			    int ep = s1.indexOf("E");
			    String si = s1.substring(ep+1);
			    String s3 = (ep>=0) ? s1.substring(0,ep)+"e" : s1;
			    if (!si.startsWith("-")) si = "+"+si;
			    while (si.length()<3) si = si.substring(0,1)+"0"+si.substring(1);
			    s1 = s3+si;
			    if (!s1.startsWith("-")) s1 = " "+s1;
			    break;
			}
			}
			}
			int point=s1.indexOf("."),expo=s1.indexOf("e");

			/* Always have a point in exponent notation, and enough decimal digits */
			if (expo >= 0) {
			    if (point<0) { 
				s1 = s1.substring(0,expo)+"."+s1.substring(expo);
				expo++; point = expo-1;
			    }
			} else expo = s1.length();
			if (point>=0) {
			    while (expo-point<m_SigDigits) {
				s1 = s1.substring(0,expo)+"0"+s1.substring(expo);
				expo++;
			    }
			}

			/* Align all the decimal points */
			point=s1.indexOf(".");
			// Points are aligned to the rightmost point column seen: an element whose point lies
			// further left gets leading spaces, while one whose point lies further right restarts
			// the pass so that earlier elements are padded to match.
			if (point>=0) {
			  if (firsti<0) firsti=point;
			  else if (point>firsti) { 
			      firsti=point;
			      continue main;
			  }
			  while (point<firsti) {
		    	    s1 = " "+s1;
		    	    point++;
			   }
			}
			// An integer or fixed-point string wider than the field width forces scientific
			// format.
			if (format!=2 && s1.length()>m_FieldWidth) {
			    format = 2; maxlen = 0; firsti=-1; continue main;
			}
			// Widening maxlen restarts the pass, so every element is left-padded to the final
			// common width.
			if (s1.length()>maxlen) {
			    maxlen=s1.length(); continue main;
			}
			while (s1.length()<maxlen) s1=" "+s1;
			s[i] = s1;
    		}
		break;
	}
        // Strings are laid out row by row from their column-major positions, each preceded by two
        // spaces, with one text line per row.
        int columns=columns();
        for (int i=0; i<m_Rows; i++) {
            for (int j=0; j<columns; j++) {
                sb.append("  "); sb.append(s[i+j*m_Rows]);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /* ----------------------------------------------------------------*/

    public static int length(MAT a) {
        // Largest dimension, or 0 when either dimension is 0, as in Matlab: a 2x3 gives 3.
        int m=rows(a),n=columns(a); if (m==0 || n==0) return 0; if (m>n) return m; return n;
    }
        
    public static boolean isequal(Object... args) {
        // At least two arguments; numbers become 1x1 MATs, so isequal(2, MAT(2)) is true.
        // Comparing each neighbour pair suffices because equals compares element by element.
        MAT[] m = MAT.checkArgs(2,Integer.MAX_VALUE,args);
        int n=m.length;
	for (int i=1; i<n; i++)
	    if (!m[i-1].equals(m[i])) return false;
	return true;
    }

    public static MAT prod(MAT a) { return prod(a,1); } 

    public static MAT sum(MAT a) { return sum(a,1); } 

    /**
     * A matrix with neither dimension 1 is summed down columns into a row (i=1) or across rows
     * into a column (i=2). Any vector, row or column, sums to 1x1 whatever i is, and an empty 1 x
     * 0 vector sums to 0.
     */
    public static MAT sum(MAT a, int i) { 
        int m=rows(a),n=columns(a);
	if (m!=1 && n!=1) { /** a is matrix */
	    switch (i) {
	    case 1: {
	      MAT result=create(1,n);
	      for (i=0; i<n; i++) {
		  double sum = a.getAt(0,i);
		  for (int j=1; j<m; j++) sum += a.getAt(j,i);
		  result.setAt(0,i,sum);
	      }
	      return result;
	    }
	    case 2: {
	      MAT result=create(m,1);
	      for (i=0; i<m; i++) {
		  double sum = a.getAt(i,0);
		  for (int j=1; j<n; j++) sum += a.getAt(i,j);
		  result.setAt(i,0,sum);
		}
	      return result;
	    }
	    }
	    throw new IllegalArgumentException("Second argument must be 1 or 2");
	} else { /** a is vector */
	        int len=a.m_Data.length;
		double sum = len>0 ? a.m_Data[0] : 0;
		for (i=1; i<len; i++) sum += a.m_Data[i];
		return MAT(sum);
	}
    }

    /**
     * Same layout as sum with products; a vector starts from its first element, or from 0 when it
     * has none.
     */
    public static MAT prod(MAT a, int i) { 
        int m=rows(a),n=columns(a);
	if (m!=1 && n!=1) { /** a is matrix */
	    switch (i) {
	    case 1: {
	      MAT result=create(1,n);
	      for (i=0; i<n; i++) {
		  double sum = a.getAt(0,i);
		  for (int j=1; j<m; j++) sum *= a.getAt(j,i);
		  result.setAt(0,i,sum);
	      }
	      return result;
	    }
	    case 2: {
	      MAT result=create(m,1);
	      for (i=0; i<m; i++) {
		  double sum = a.getAt(i,0);
		  for (int j=1; j<n; j++) sum *= a.getAt(i,j);
		  result.setAt(i,0,sum);
		}
	      return result;
	    }
	    }
	    throw new IllegalArgumentException("Second argument must be 1 or 2");
	} else { /** a is vector */
	        int len=a.m_Data.length;
		double sum = len>0 ? a.m_Data[0] : 0;
		for (i=1; i<len; i++) sum *= a.m_Data[i];
		return MAT(sum);
	}
    }

    /** Returns a transposed version of the matrix */
    public MAT t() {
       return transp();
    }

    /** Returns a transposed version of the matrix */
    public MAT transp() {
        // Copies, sets the row count to the old column count and, for a true matrix, scatters
        // elements: walking the source in order, the destination index steps by columns and wraps
        // with -len+1. For a 2x3 source (len 6), k runs 0,3,1,4,2,5. A vector keeps its element
        // order, so only the row count changes.
        MAT result=copy(this);
        int len=m_Data.length;
	int columns=columns(this), rows=rows(this);
	result.m_Rows=columns;
	if (columns>1&&rows>1) {
	int k=0;
        for (int i=0; i<len; i++) {
	    result.m_Data[k]=m_Data[i];
	    k+=columns;
	    if (k>=len) k+=-len+1;
	}
	}
	return result;
    }        

    public static MAT fliplr(Object... args) {
        // Column i of the result is column columns-1-i of the input; notCopy only allocates the
        // same shape.
        MAT a = checkArgs(1,1,args)[0];
        MAT result=notCopy(a);
	int rows=rows(a);
	int columns=columns(a);
        for (int j=0; j<rows; j++) 
	  for (int i=0; i<columns; i++)
	    result.m_Data[j+i*rows] = a.m_Data[j+(columns-i-1)*rows];
	return result;
    }

    public static MAT flipud(Object... args) {
        // Row j of the result is row rows-1-j of the input, filled column by column.
        MAT a = checkArgs(1,1,args)[0];
        MAT result=notCopy(a);
	int rows=rows(a);
	int columns=columns(a);
        for (int i=0; i<columns; i++) 
	    for (int j=0; j<rows; j++)
		result.m_Data[j+i*rows] = a.m_Data[rows-j-1+i*rows];
	return result;
    }

    public static MAT conv2(Object... args) {
	// Full 2d convolution: the result is (a_rows+b_rows-1) x (a_cols+b_cols-1), and element (j,i)
	// sums a(k,l)*b(j-k,i-l) over the overlap. An optional third argument 'same' keeps the central
	// part with a's size; any other string throws.
	String shape=null;
	if (args.length==3) {
	    shape=(String)args[2];
	    args=new Object[] {args[0],args[1]};
	}
        MAT[] m = checkArgs(2,2,args);
	MAT a = m[0], b = m[1]; 
	int a_rows=rows(a);
	int a_cols=columns(a);
	int b_rows=rows(b);
	int b_cols=columns(b);
	int rows = a_rows + b_rows-1;
	int cols = a_cols + b_cols-1;
	MAT kuva = create(rows,cols);
        for (int j=0; j<rows; j++) 
	   for (int i=0; i<cols; i++) {
	    double sum = 0;
	    for (int k=0; k<a_rows; k++) 
		if (j-k>=0&&j-k<b_rows)
		    for (int l=0; l<a_cols; l++) 
			if (i-l>=0&&i-l<b_cols)
			    sum+=a.m_Data[k+l*a_rows]*b.m_Data[j+(i-l)*b_rows-k];
	    kuva.m_Data[j+i*rows] = sum;
	   }
	if (shape==null) {
	    return kuva;
	} else if ("same".equals(shape)) {
	    // The crop starts at 1-based row k+1: for a 5x5 image and a 3x3 kernel the full result is
	    // 7x7, k = (7-5+1)/2 = 1, so rows and columns 2..6 are kept.
	    int k=(rows-a_rows+1)/2, l=(cols-a_cols+1)/2;
	    return kuva.get(range(k+1,k+a_rows),range(l+1,l+a_cols));
	} 
        throw new IllegalArgumentException("Unsupported shape '"+shape+"'");
    }

    public static MAT[] gradient(Object... args) {
        // Central differences inside and one-sided differences at the edges, all through 1-based
        // get and set; row [1 4 9] gives vx = [3 4 5]. The edge formulas read index 2 and rows-1
        // or columns-1, so both dimensions must be at least 2. The result is {vy, vx}, the change
        // down rows first.
        MAT[] m = checkArgs(1,1,args);
	MAT MAT = m[0];
	int rows = rows(MAT);
	int columns = columns(MAT);
	MAT vx = create(rows,columns);
	MAT vy = create(rows,columns);
	for (int i=1; i<=rows; i++) {
	    vx.set(i,1,MAT.gets(i,2)-MAT.gets(i,1));
	    vx.set(i,columns,MAT.gets(i,columns)-MAT.gets(i,columns-1));
	    for (int j=2; j<=columns-1; j++) 
		vx.set(i,j,(MAT.gets(i,j+1)-MAT.gets(i,j-1))/2);
	}
	for (int i=1; i<=columns; i++) {
	    vy.set(1,i,MAT.gets(2,i)-MAT.gets(1,i));
	    vy.set(rows,i,MAT.gets(rows,i)-MAT.gets(rows-1,i));
	    for (int j=2; j<=rows-1; j++)
		vy.set(j,i,(MAT.gets(j+1,i)-MAT.gets(j-1,i))/2);
	}
	return new MAT[] {vy,vx};
    }

    public static double cond(Object... args) {
        // Ratio of the largest to the smallest singular value of a full SVD; a zero smallest value
        // makes the division give infinity or NaN.
        MAT[] m = checkArgs(1,2,args);
	SingularValueDecomposition s = new 
	SingularValueDecomposition(true,true,m[0]);
	return s.cond();
    }

    public MAT times(Object... args) {
        // Matrix product, or scaling when either side is 1x1; a scalar on the left swaps operands
        // so the scaling branch handles it.
        MAT m = checkArgs(1,1,args)[0];
        if (isScalar(this) && !isScalar(m)) return m.times(this);
        MAT result;
	if (isScalar(m)) {
	    result = copy(this);
	    int len=result.m_Data.length;
	    double b = scalar(m);
	    for (int i=0; i<len; i++) result.m_Data[i] = result.m_Data[i]*b;
	} else {
	     int columns=columns(this), rows=rows(this);
	     int columnsB=columns(m), rowsB=rows(m);
	     if (columns != rowsB) 
		 throw new IllegalArgumentException("Matrix inner dimensions must agree, "+
					"had "+sizesToString(this,m));
             result=new MAT();
	     result.m_Rows=rows;
	     int len=rows*columnsB;
	     result.m_Data=new double[len];
	     // k walks row r of this in steps of rows while l walks a column of m. After each dot
	     // product k moves to the next row and l back to the column start; once k passes the last
	     // row it resets to 0 and l jumps to m's next column, so results fill in column-major
	     // order.
	     int k=0,l=0,delta=-columns*rows+1;
	     for (int i=0; i<len; i++) {
	          double sum=0;
	          for (int j=0; j<columns; j++, k+=rows, l++) sum += m_Data[k]*m.m_Data[l];
	          k+=delta; l+=-columns;
	          if (k>=rows) { k=0; l+=rowsB; }
	          result.m_Data[i]+=sum;
	     }
        }
	return result;
    }        

    public static MAT reshape(MAT m, int rows, int columns) {
	// Keeps the column-major data and changes only the row count: MAT(1,2,3,$,4,5,6), stored
	// 1,4,2,5,3,6, reshaped to 3x2 is [1 5; 4 3; 2 6].
	if (rows*columns!=m.m_Data.length) 
	    throw new IllegalArgumentException("Size mismatch"); 
	MAT result = copy(m); 
	result.m_Rows=rows;
	return result;
    }

    public MAT plus (Object... args) {
        // A 1x1 operand on either side is broadcast; otherwise notCopy(this,m) requires equal row
        // and element counts before any work.
        MAT m = checkArgs(1,1,args)[0];
        MAT result=notCopy(this,m);
	int len=result.m_Data.length;
	if (isScalar(this)) {
	    double a = scalar(this);
	    for (int i=0; i<len; i++) result.m_Data[i] = a+m.m_Data[i];
	} else if (isScalar(m)) {
	    double a = scalar(m);
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i] + a;
	} else
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i] + m.m_Data[i];
	return result;
    }

    public static MAT uminus(Object... args) {
        MAT m = copy(checkArgs(1,1,args)[0]);
	int len=m.m_Data.length;
	for (int i=0; i<len; i++) m.m_Data[i] = -m.m_Data[i];
	return m;
    }

    public MAT minus(Object... args) {
      // Order is kept when broadcasting: a scalar on the left gives scalar minus each element.
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(this,m);
      int len=result.m_Data.length;
      if (isScalar(this)) {
	  double a = scalar(this);
	  for (int i=0; i<len; i++) result.m_Data[i] = a-m.m_Data[i];
      } else if (isScalar(m)) {
	  double a = scalar(m);
	  for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i] - a;
      } else
	  for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i] - m.m_Data[i];
      return result;
    }

    public static MAT size(Object... args) {
        // One argument returns [rows columns]; a second argument of 1 or 2 returns that dimension
        // alone. It is truncated to int, and 0 also returns both.
        MAT[] m = checkArgs(1,2,args);
        int i=0;
        if (m.length==2) i = (int) scalar(m[1]);
        MAT a=m[0];
        switch (i) {
          case 0: return MAT(rows(a),columns(a));  
          case 1: return MAT(rows(a));  
          case 2: return MAT(columns(a));  
        }
        throw new IllegalArgumentException("Requested dimension out of range");
    }

    /**
     * Applies func to every element into a new matrix of the same shape; the Func must override
     * the one-argument func or each call throws.
     */
    public static MAT apply(MAT a, Func func) {
      int len=a.m_Data.length;
      MAT result=create(a.rows(),a.columns());
      for (int i=0; i<len; i++) result.m_Data[i] = func.func(a.m_Data[i]);
      return result;
    }

    /**
     * Pairs elements at the same position; both matrices must have the same shape and Func must
     * override the two-argument func.
     */
    public static MAT apply(MAT a, MAT b, Func func) {
        if (!sizesEquals(a,b)) throw new IllegalArgumentException("Sizes must match");
        MAT result=create(a.rows(),a.columns());
 	int len=a.m_Data.length;
        for (int i=0; i<len; i++) result.m_Data[i] = func.func(a.m_Data[i],b.m_Data[i]);
        return result;
    }
        
    public static MAT find(Object... args) {
      // Returns the 1-based column-major positions of nonzero elements, as a row when a has one
      // row and as a column otherwise. NaN counts as nonzero.
      MAT a = checkArgs(1,1,args)[0];
      int k=0,len=a.m_Data.length;
      for (int i=0; i<len; i++) if (a.m_Data[i]!=0) k++;
      MAT result = rows(a)==1 ? create(1,k) : create(k,1);
      k=0;
      for (int i=0; i<len; i++) if (a.m_Data[i]!=0) result.m_Data[k++] = i+1;
      return result;
    }

    public static MAT diag(MAT a) { return diag(a,0); }

    public static MAT diag(MAT a, int i) {
	// Returns diagonal i as a column. The walk starts at column i for i>0 or row -i for i<0 and
	// steps rows+1, one down and one right, for columns-|i| elements. For [1 2 3;4 5 6;7 8 9]
	// stored 1,4,7,2,5,8,3,6,9, diag(a,1) reads indices 3 and 7, giving 2 and 6.
	int len = columns(a)-Math.abs(i);
        int k=i>0 ? a.m_Rows*i : -i;
	if (len<1) throw new IllegalArgumentException("No such diagonal");
	int delta=a.m_Rows+1;
	MAT result=create(len,1);
	for (i=0; i<len; i++) {
	    result.m_Data[i] = a.m_Data[k];
	    k+=delta;
	}
	return result;
    }

    public static double trace(MAT a) { return scalar(sum(diag(a))); }

    /**
     * Returns the same object, not a copy.
     */
    public static MAT full(MAT a) { return a; }

    public static MAT sqrt(Object... args) {
      // Elementwise square root into a new matrix; negative elements give NaN.
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = Math.sqrt(m.m_Data[i]);
      return result;
    }

    public static MAT tan(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = MAT.tan(m.m_Data[i]);
      return result;
    }

    public static MAT cos(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = MAT.cos(m.m_Data[i]);
      return result;
    }

    public static MAT sin(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = MAT.sin(m.m_Data[i]);
      return result;
    }

    public static MAT acos(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = MAT.acos(m.m_Data[i]);
      return result;
    }

    public static MAT atan(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = MAT.atan(m.m_Data[i]);
      return result;
    }

    public static MAT std(MAT a) { return std(a,0); }

    /**
     * The variant 0 divides by n-1 and 1 by n. For a matrix each column gives one value, read from
     * contiguous column-major storage: p passes over a column twice, once for the mean and once
     * for squared deviations. For [1 5 9]: mean 5, deviations 16, 0, 16, 32/2 = 16, result 4.
     */
    public static MAT std(MAT a, Object o) { 
	double b=scalar(o); 
        int m=rows(a),n=columns(a),k;
	if (m!=1 && n!=1) { /** a is matrix: one result per column */
            // k is the number of results and n is reused as the number of elements per column.
            k=n; n=m;
	} else { /** a is vector */
	    k=1; n=a.m_Data.length;
	}
        double s;
	if (b==0) s=n-1;
	else if (b==1) s=n;
	else throw new IllegalArgumentException("Bad std variant requested");
	int p=0;
	MAT result=create(1,k);
	for (int i=0; i<k; i++) {
	    int e=p;
            double sum=0;
            for (int j=n; j>0; j--) sum+=a.m_Data[p++];
            p=e;
	    sum/=n;
            double sum2=0;
            for (int j=n; j>0; j--) { double ss=a.m_Data[p++]-sum; sum2+=ss*ss; }
	    result.m_Data[i]=Math.sqrt((sum2)/s);
 	}
	return result;
    }

    public static MAT inv(MAT m) {
	return mldivide(m,eye(rows(m)));
    }

    public static double abs(double b) { return Math.abs(b); }

    public static MAT abs(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = Math.abs(m.m_Data[i]);
      return result;
    }

    public static MAT floor(Object... args) {
      MAT m = checkArgs(1,1,args)[0];
      MAT result=notCopy(m);
      int len=m.m_Data.length;
      for (int i=0; i<len; i++) result.m_Data[i] = Math.floor(m.m_Data[i]);
      return result;
    }

    public static MAT minx(Object... args) {
      // Same computation as min below.
      MAT[] m = checkArgs(1,2,args);
      MAT a=m[0],b=(m.length>1) ? m[1] : null;
      int len=a.m_Data.length;
      int columns=columns(a), rows=rows(a);
      if (b==null) {
	if (columns!=1 && rows!=1) { /** a is matrix */
	  MAT min=create(1,columns);
	  for (int i=0, k=0, j=0; i<columns; i++) {
	    double v=a.m_Data[k++];
	    for (j=1; j<rows; j++) v=StrictMath.min(v,a.m_Data[k++]);
	    min.m_Data[i] = v;
	  }
	  return min;
	} else { /** a is vector */
	  double min=a.m_Data[0];
	  for (int i=1; i<len; i++) min=StrictMath.min(min,a.m_Data[i]);	
	  return MAT(min);
	}	
      } else {
	if (!sizesEquals(a,b)) throw new IllegalArgumentException("Sizes must match");
	MAT result=notCopy(a);
	for (int j=0; j<len; j++) result.m_Data[j]=StrictMath.min(a.m_Data[j],b.m_Data[j]);
	return result;
      }
    }

    public static int min(int a, int b) { return StrictMath.min(a,b); }

    public static double min(double a, double b) { return StrictMath.min(a,b); }

    public static MAT min(Object... args) {
      // With one argument, column minima of a matrix as a row, or the minimum of a vector as 1x1.
      // With two, the elementwise minimum of two matrices of equal shape; a 1x1 second argument is
      // not broadcast. StrictMath.min returns NaN when either value is NaN.
      MAT[] m = checkArgs(1,2,args);
      MAT a=m[0],b=(m.length>1) ? m[1] : null;
      int len=a.m_Data.length;
      int columns=columns(a), rows=rows(a);
      if (b==null) {
	if (columns!=1 && rows!=1) { /** a is matrix */
	  MAT min=create(1,columns);
	  for (int i=0, k=0, j=0; i<columns; i++) {
	    double v=a.m_Data[k++];
	    for (j=1; j<rows; j++) v=StrictMath.min(v,a.m_Data[k++]);
	    min.m_Data[i] = v;
	  }
	  return min;
	} else { /** a is vector */
	  double min=a.m_Data[0];
	  for (int i=1; i<len; i++) min=StrictMath.min(min,a.m_Data[i]);	
	  return MAT(min);
	}	
      } else {
	if (!sizesEquals(a,b)) throw new IllegalArgumentException("Sizes must match");
	MAT result=notCopy(a);
	for (int j=0; j<len; j++) result.m_Data[j]=StrictMath.min(a.m_Data[j],b.m_Data[j]);
	return result;
      }
    }
 
    public static MAT max(Object... args) {
      // Mirrors min with StrictMath.max, including the same shape rules and NaN behaviour.
      MAT[] m = checkArgs(1,2,args);
      MAT a=m[0],b=(m.length>1) ? m[1] : null;
      int len=a.m_Data.length;
      int columns=columns(a), rows=rows(a);
      if (b==null) {
	if (columns!=1 && rows!=1) { /** a is matrix */
	  MAT max=create(1,columns);
	  for (int i=0, k=0, j=0; i<columns; i++) {
	    double v=a.m_Data[k++];
	    for (j=1; j<rows; j++) v=StrictMath.max(v,a.m_Data[k++]);
	    max.m_Data[i] = v;
	  }
	  return max;
	} else { /** a is vector */
	  double max=a.m_Data[0];
	  for (int i=1; i<len; i++) max=StrictMath.max(max,a.m_Data[i]);	
	  return MAT(max);
	}	
      } else {
	if (!sizesEquals(a,b)) throw new IllegalArgumentException("Sizes must match");
	MAT result=notCopy(a);
	for (int j=0; j<len; j++) result.m_Data[j]=StrictMath.max(a.m_Data[j],b.m_Data[j]);
	return result;
      }
    }

    public static double norm(MAT a) {
	return norm(a,2);
    }

    public static double norm(MAT a, Object o) {
	// For a matrix, 1 gives the largest column sum of absolute values, 2 the largest singular
	// value, and infinity the largest row sum via the transpose; any other order throws.
	double n=scalar(o);
        int rows=rows(a), columns=columns(a);
	if (rows!=1 && columns!=1) { /** a is matrix */
	    if (n==1) { /** Max sum of column values */
		return scalar(max(sum(abs(a))));
	    } else if (n==2) {
		return scalar(max(svd(a)));
	    } else if (n==Double.POSITIVE_INFINITY) {
		return scalar(max(sum(abs(a.t()))));
	    }
	    throw new IllegalArgumentException("Bad norm variant requested");
	} else { /** a is vector */
	    double sum=0;
	    int len=a.m_Data.length;
	    // For a vector, the absolute values of the elements are raised to n, and the infinity norm
	    // is the largest absolute value. For [1,2,3] and n=2 this is sqrt(1+4+9)=sqrt(14).
	    if (n==Double.POSITIVE_INFINITY) return scalar(max(abs(a)));
	    for (int i=0; i<len; i++) sum+=MAT.pow(Math.abs(a.m_Data[i]),n);
	    return MAT.pow(sum,1/n);
	}
    }

    public MAT $power (Object... args) {
        // Elementwise power by a scalar exponent, e.g. [1 2;3 4] to the power 2 is [1 4;9 16]; a
        // non-1x1 exponent throws.
        MAT a = checkArgs(1,1,args)[0];
        MAT result = copy(this);
	int len=result.m_Data.length;
	if (!isScalar(a)) throw new IllegalArgumentException(
		"Matrix can only be raised to scalar power");
        double b = scalar(a);
	for (int i=0; i<len; i++) result.m_Data[i] = Math.pow(result.m_Data[i],b);
	return result;
    }

    public MAT $times (Object... args) {
        MAT a = checkArgs(1,1,args)[0];
        MAT result=notCopy(this,a);
	int len=result.m_Data.length;
	if (isScalar(this)) {
	    double b = scalar(this);
	    for (int i=0; i<len; i++) result.m_Data[i] = b*a.m_Data[i];
	} else if (isScalar(a)) {
	    double b = scalar(a);
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i]*b;
	} else
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i]*a.m_Data[i];
	return result;
    }

    public MAT $divide (Object... args) {
        // Elementwise division with broadcasting of a 1x1 side; division by zero follows IEEE
        // rules and gives infinities or NaN instead of throwing.
        MAT a = checkArgs(1,1,args)[0];
        MAT result=notCopy(this,a);
	int len=result.m_Data.length;
	if (isScalar(this)) {
	    double b = scalar(this);
	    for (int i=0; i<len; i++) result.m_Data[i] = b/a.m_Data[i];
	} else if (isScalar(a)) {
	    double b = scalar(a);
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i]/b;
	} else
	    for (int i=0; i<len; i++) result.m_Data[i] = m_Data[i]/a.m_Data[i];
	return result;
    }

    public static MAT isnan(Object... args) {
        // A Number or 1x1 MAT gives a 1x1 flag; otherwise args[0] must be a MAT and each element
        // becomes 1 for NaN or 0.
        if (args.length!=1) throw new IllegalArgumentException("Exactly one argument required");
        if (isScalar(args[0])) return MAT(Double.isNaN(scalar(args[0])) ? 1 : 0);
        MAT a = (MAT) args[0];
        MAT result=notCopy(a);
	int len=a.m_Data.length;
	for (int i=0; i<len; i++) result.m_Data[i] = (Double.isNaN(a.m_Data[i])) ? 1 : 0;
        return result;
    }

    /**
     * end(a) returns the row count and end2 the column count; end(a, i) selects one by dimension
     * number.
     */
    public static int end(MAT a) { return rows(a); }

    public static int end(MAT a, int i) {
	switch (i) {
	case 1: return rows(a);
	case 2: return columns(a);
	}
        throw new IllegalArgumentException("Second argument needs to be 1 or 2");
    }

    public static int end2(MAT a) { return columns(a); }

    public static MAT zeros(Object... args) {
      // A two-element first argument is read as [rows columns] after rounding. Otherwise the first
      // number gives rows and, alone, also columns, truncated by the cast: zeros(3) is 3x3 and
      // zeros(7,8) is 7x8.
      MAT[] m = checkArgs(1,2,args);
      MAT a=m[0];
      int rows,columns,len=args.length;
      if (a.m_Data.length==2) {
	  rows=(int) round(a.m_Data[0]);
	  columns=(int) round(a.m_Data[1]);
      } else {
          rows=columns=(int) scalar(a);
          if (len>1) columns=(int) scalar(m[1]);
      }
      return create(rows,columns);
    }

    public static MAT ones(Object... args) {
      // Both sizes must be scalars; with one argument the result is square.
      MAT[] m = checkArgs(1,2,args);
      int len=args.length;
      int rows=(int) scalar(m[0]), columns=rows;
      if (len>1) columns=(int) scalar(m[1]);
      MAT result=create(rows,columns); 
      len=rows*columns;
      for (int i=0; i<len; i++) result.m_Data[i] = 1;
      return result;
    } 

    public static double det(Object... args) {
        // Product of U's diagonal times the sign of the row swaps; a non-square matrix throws from
        // LUDecomposition.det.
        return (new LUDecomposition(checkArgs(1,1,args)[0])).det();
    }

    public static double dots(Object... args) {
	return scalar(dot(args));
    }

    public static MAT dot(Object... args) {
        // If shapes differ, b is transposed once, so a row and a column of equal length can be
        // combined. The result is the sum of a.*b along dim, 1 by default; for [1 2 3;4 5 6;7 8 9]
        // with itself this gives one value per column, [66 93 126].
        MAT[] m=checkArgs(2,3,args);
        int dim=(m.length<3) ? 1 : (int) scalar(m[2]);
        MAT a=m[0],b=m[1];
	if (!sizesEquals(a,b)) {
	    b=b.t();
	    if (!sizesEquals(a,b)) 
		throw new IllegalArgumentException("Shapes must match");
	} 
	return sum(a.$times(b),dim);
    }

    public static MAT cross(Object... args) {
	// A mismatched row and column are aligned first by transposing one of them. Without dim, the
	// first dimension of size 3 is used, rows before columns. Each component is the usual
	// difference of products, e.g. the first is a2*b3 - a3*b2, taken over whole rows for dim 1 or
	// whole columns for dim 2 so several vectors are crossed at once; [1 2 3] x [4 5 6] gives [-3
	// 6 -3].
	MAT[] m=checkArgs(2,3,args);
	MAT a=m[0],b=m[1];
	if ((columns(a)==1) && (rows(b)==1)) b=b.t();
	else if ((rows(a)==1) && (columns(b)==1)) a=a.t();
        if (!sizesEquals(a,b)) throw new IllegalArgumentException("Sizes must match");
	int dim=0;
	if (m.length<3) {
	    if (rows(a)==3) dim=1;
	    else if (columns(a)==3) dim=2;
	} else {
	    dim=(int) scalar(m[2]);
	    if (dim<1 || dim>2) 
		throw new IllegalArgumentException(" dim must be 1 or 2");
	    if (!((dim==1 && rows(a)==3) || (dim==2 && columns(a)==3)))
		throw new IllegalArgumentException("dim must point to dimension with size 3");
	}
	if (dim==0) throw new IllegalArgumentException("args must have dimension nx3 or 3xn");
	if (dim==1) return MAT(
	    a.get(MAT(2),$).$times(b.get(MAT(3),$)).minus(a.get(MAT(3),$).$times(b.get(MAT(2),$))),$,
	    a.get(MAT(3),$).$times(b.get(MAT(1),$)).minus(a.get(MAT(1),$).$times(b.get(MAT(3),$))),$,
	    a.get(MAT(1),$).$times(b.get(MAT(2),$)).minus(a.get(MAT(2),$).$times(b.get(MAT(1),$))));
	else return MAT(
	    a.get($,MAT(2)).$times(b.get($,MAT(3))).minus(a.get($,MAT(3)).$times(b.get($,MAT(2)))),
	    a.get($,MAT(3)).$times(b.get($,MAT(1))).minus(a.get($,MAT(1)).$times(b.get($,MAT(3)))),
	    a.get($,MAT(1)).$times(b.get($,MAT(2))).minus(a.get($,MAT(2)).$times(b.get($,MAT(1)))));
    }

    public static MAT mean(MAT a) { return mean(a,1); }

    public static MAT mean(MAT a, int i) { 
        // Like sum, divided by the element count of each column or row; a vector's mean ignores i.
        int m=rows(a),n=columns(a);
	if (m!=1 && n!=1) { /** a is matrix */
	    switch (i) {
	    case 1: {
	      MAT result=create(1,n);
	      for (i=0; i<n; i++) {
		  double sum = a.getAt(0,i);
		  for (int j=1; j<m; j++) sum = sum+a.getAt(j,i);
		  result.setAt(0,i,sum/m);
	      }
	      return result;
	    }
	    case 2: {
	      MAT result=create(m,1);
	      for (i=0; i<m; i++) {
		  double sum = a.getAt(i,0);
		  for (int j=1; j<n; j++) sum = sum+a.getAt(i,j);
		  result.setAt(i,0,sum/n);
		}
	      return result;
	    }
	    }
	    throw new IllegalArgumentException("Second argument must be 1 or 2");
	} else { /** a is vector */
	  int len=a.m_Data.length;
	  double sum = a.m_Data[0];
	  for (i=1; i<len; i++) sum += a.m_Data[i];
	  return MAT(sum/len);
	}
    }

    public static MAT eye(Object... args) {
        // Negative sizes become 0. Ones are placed every rows+1 elements in column-major order,
        // which walks the diagonal of a square matrix: indices 0, 4, 8 for 3x3.
        MAT[] m=checkArgs(1,2,args);
	int rows=0,columns=0;
	rows=columns=StrictMath.max((int) scalar(m[0]),0);
	if (m.length>1) columns=Math.max((int) scalar(m[1]),0);
	MAT result=create(rows,columns); 
        int columns2=rows*columns;

	int delta = result.m_Rows+1;
        for (int i=0; i<columns2; i+=delta) result.m_Data[i]=1;
        return result;
    }

    /** Return the singular values as a column vector */
    public static MAT svd(MAT a) {
        // Singular values only; U and V are not computed.
        return (new SingularValueDecomposition(false,false,a)).gets();
    }

    public static MAT[] svd3(MAT a) {
        // Returns {U, S, V} from a full decomposition, where U times S times V transposed
        // reproduces a.
        SingularValueDecomposition u_s_v = new SingularValueDecomposition(true,true,a);
        return new MAT[] {u_s_v.getU(),u_s_v.getS(),u_s_v.getV()};
    }

    public static MAT zeros(Number... n) {
        // Each number becomes a 1x1 MAT; the MAT[] is then passed as the Object... array itself,
        // so it reaches the overload above with the same arguments.
        int len = n.length;
	MAT[] m=new MAT[len];
	for (int i=0; i<len; i++) m[i] = MAT(n[i]);
	return zeros(m);
    }

    public static MAT[] meshgrid(Object... args) {
        // Both results are length(B) x length(A), filled column by column: column i of X is all
        // A(i) and every column of Y is B. For A=[1 2 3] and B=[4 5 6 7], X is 4x3 with rows [1 2
        // 3].
        MAT[] m = checkArgs(2,2,args);
	MAT A=m[0], B=m[1];
	int a_len = A.m_Data.length, b_len = B.m_Data.length;
	MAT X=create(b_len,a_len);
	MAT Y=create(b_len,a_len);
	int k=0;
	for (int i=0; i<a_len; i++) 
	    for (int j=0; j<b_len; j++) 
		X.m_Data[k++] = A.m_Data[i];
	k=0;
	for (int i=0; i<a_len; i++) 
	    for (int j=0; j<b_len; j++) 
		Y.m_Data[k++] = B.m_Data[j];
	return new MAT[] {X,Y};
    }

    public static MAT repmat(Object... args) {
        // Builds an argument list of rows*columns references to A, with a $ after every block row
        // but the last, and lets the concatenating constructor assemble it; hence the length
        // rows*columns+rows-1. Counts come as two numbers or as one two-element MAT.
        MAT[] m = checkArgs(2,3,args);
	MAT A;
	int rows,columns;
	if (m.length==3) {
	    A=m[0];
	    rows = (int) scalar(m[1]);
	    columns = (int) scalar(m[2]);
	} else {
	    A=m[0];
	    rows = (int) scalar(m[1].get(MAT(1)));
	    columns = (int) scalar(m[1].get(MAT(2)));
	}
	Object[] result = new Object[rows*columns+rows-1]; int k=0;
	for (int i=0; i<rows; i++) {
	    for (int j=0; j<columns; j++) result[k++] = A;
	    if (i<rows-1) result[k++] = $;
	}
	return MAT(result);
    }

    public static boolean isVector(Object o) {
	// True for a MAT with one row or one column, 1x1 included; a Number is not counted.
	if (o instanceof MAT) {
	    MAT a=(MAT) o;
	    return a.m_Data.length==a.m_Rows || a.m_Rows==1;
	}
	return false;
    }

    public static boolean isScalar(Object o) {
	// Numbers count as scalars, as does any MAT with exactly one element.
	if (o instanceof Number) 
	    return true;
	if (o instanceof MAT) 
	    return ((MAT)o).m_Data.length==1;
	return false;
    }
 
    public static int iscalar(Object o) {
	return (int) scalar(o);
    }

    public static double scalar(Object o) {
	// Numbers convert through doubleValue; another non-MAT object turns the ClassCastException
	// into an IllegalArgumentException, and a MAT must hold exactly one element.
	if (o instanceof Number) 
	    return ((Number)o).doubleValue();
	try {
	    MAT m=(MAT) o;
	    if (m.m_Data.length!=1) 
		throw new IllegalArgumentException("Not a 1 x 1 matrix");
	    return m.m_Data[0];
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Number or matrix expected");
	}
    }

    public static int rows(Object o) {
	// A Number counts as one row, matching its 1x1 treatment elsewhere.
	try {
	    if (o instanceof Number) return 1;
	    MAT m=(MAT) o;
	    return m.rows(); 
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Matrix or number expected");
	}
    }

    public static int columns(Object o) {
	if (o instanceof Number) return 1;
	try {
	    MAT m=(MAT) o;
	    return m.columns(); 
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Matrix or number expected");
	}
    }

    /** Backslash divide a nonscalar matrix by another matrix */
    public static MAT mldivide(MAT a, MAT b) {
	return a.ldivide(b);
    }

    /** Slash divide a nonscalar matrix by another matrix */
    public static MAT mrdivide(MAT a, MAT b) {
	return a.rdivide(b);
    }

    /** Backslash divide a matrix by another matrix */
    public MAT ldivide(MAT a) {
	// With a 1x1 on either side this falls back to elementwise this./a. Otherwise a square matrix
	// is solved with LU, and any other shape gets a QR least-squares solution.
	if (isScalar(this) || isScalar(a)) return $divide(a);
	return (rows(this)==columns(this)) ? 
	   (new LUDecomposition(this)).solve(a) :
	   (new QRDecomposition(this)).solve(a);
    }

    /** Slash divide a matrix by another matrix */
    public MAT rdivide(MAT a) {
	// this/a is computed as the transpose of a' \ this'; with a 1x1 on either side it is
	// elementwise this./a.
	if (isScalar(this) || isScalar(a)) return $divide(a);
	return a.t().ldivide(t()).t();
    }

    /**
     * Leaves data null and zero rows; factories that use it set both fields directly.
     */
    private MAT() { }

    private static MAT[] checkArgs(int min, int max, Object[] args) {
        // Counts are checked first; each number is then wrapped as a 1x1 MAT, and a non-MAT object
        // fails at the cast with ClassCastException.
        if (args.length<min) throw new IllegalArgumentException (""+
				"At least "+min+" arguments reguired");
        if (args.length>max) throw new IllegalArgumentException (""+
				"At most "+max+" arguments reguired");
	int len=args.length;
	MAT[] result = new MAT[len];
        for (int k=0; k<len; k++) {
	    Object o = args[k];
   	    if (o==null) throw new IllegalArgumentException("Null argument not allowed");
   	    if (isScalar(o)) o=MAT(o);  
	    result[k]=(MAT) o;
        }
	return result;
    }

    private static boolean sizesEquals(MAT a, MAT b) {
        // Equal row counts and equal element counts imply identical shapes.
        return a.m_Rows==b.m_Rows && a.m_Data.length==b.m_Data.length;
    }

    private static boolean shapeEquals(MAT a, MAT b) {
        // True for the same shape or the transposed shape: equal element counts and a's row count
        // equal to b's rows or to b's columns.
        return a.m_Data.length==b.m_Data.length && 
		(a.m_Rows==b.m_Rows || a.m_Rows==b.m_Data.length/b.m_Rows);
    }

    /**
     * Zero-filled rows x columns matrix.
     */
    private static MAT create(int rows, int columns) {
	MAT m = new MAT();
	m.m_Rows=rows;
	m.m_Data=new double[rows*columns];
	return m;        
    }

    private int linLength () { return m_Data.length; }
        
    /**
     * Zero-based row and column, unlike get and set, which are 1-based.
     */
    private void setAt(int i, int j, double d) { m_Data[i+j*m_Rows]=d; }
     
    private double getAt(int i, int j) { return m_Data[i+j*m_Rows]; }  
    
    /**
     * A Number yields its value for any i and j, so it behaves as a 1x1 block in concatenation.
     */
    private static double getAt(Object o, int i, int j) { 
        if (o instanceof Number) return ((Number)o).doubleValue();
	try {
	    MAT m=(MAT) o;
	    return m.m_Data[i+j*m.m_Rows]; 
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Number or matrix expected");
	}
    }
    
    /**
     * Same shape as a with zero-filled data; callers overwrite every element.
     */
    private static MAT notCopy(MAT a) {
	MAT result=new MAT();
	result.m_Data=new double[a.m_Data.length];
	result.m_Rows=a.m_Rows;
	return result;        
    }

    /**
     * Result shape for a broadcasting binary operation: the operand that is not 1x1, or a when
     * shapes are equal.
     */
    private static MAT notCopy(MAT a, MAT b) {
	MAT result=new MAT();
	if (isScalar(a)) return notCopy(b);
	if (isScalar(b)) return notCopy(a);
	if (sizesEquals(a,b)) return notCopy(a);
	throw new IllegalArgumentException("Sizes must match");
    }
    
    /**
     * Deep copy: the data array is duplicated, so changes to the result do not reach a.
     */
    private static MAT copy(MAT a) {
	MAT result=notCopy(a); int len=a.m_Data.length;
	System.arraycopy(a.m_Data,0,result.m_Data,0,len);
	return result;        
    }

    /** Returns {count, result rows, linear indices...} for the given 1d or 2d index */
	private int[] index(Object[] args, int len) {
		// Numbers in args are replaced in place by 1x1 MATs; only the first len entries are
		// touched, so set's value argument stays as given.
		for (int k=0; k<len; k++)
    		if (args[k] instanceof Number)
    			args[k] = 
    					MAT(args[k]);
		int rows=m_Rows;
		int linlen=m_Data.length;
		// columns divides by the row count, so indexing needs a MAT with at least one row.
		int columns=linlen/rows;
		switch (len) {
		case 1: /* a[i] vector index */ {
			try {
				// $ selects every element as the column 1..n. The result takes the index's shape,
				// except when both this and the index are vectors: then it follows this's
				// orientation, so a 1x3 indexed by a 3x1 gives a 1x3. Index values are truncated
				// to int, so 2.7 selects element 2.
				if (args[0]==$) args[0] = ivector(linLength());
				MAT a=(MAT) args[0];
				len=a.linLength();
				int[] result=new int[len+2];
				result[0] = len;
				result[1] = a.m_Rows;
				if (isVector(this) && (isVector(a))) 
					result[1] = (m_Rows == 1) ? 1 : len;
				for (int i=0; i<len; i++) {
					int k=(int) a.m_Data[i];
					if (k<1) throw new IllegalArgumentException("Index < 1");
					if (k>linlen) 
						throw new IllegalArgumentException("Index > "+linlen);
					result[2+i]=k-1;
				}
				return result;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Number or matrix expected");
			}
		}
		case 2: /* a[i,j] */ {
			// $ expands to all rows or all columns. Offsets are stored column-major over the
			// selection, so on a 3x3, rows (3,2) and columns (2,1) give [a32 a31; a22 a21].
			if (args[0]==$) args[0] = ivector(rows());
			MAT a=(MAT) args[0];
			if (args[1]==$) args[1] = ivector(columns());
			MAT b=(MAT) args[1];
			len=a.m_Data.length;
			int blen=b.m_Data.length;
			int[] result=new int[len*blen+2];
			result[0] = len*blen;
			result[1] = len;
			for (int i=0; i<len; i++)
				for (int j=0; j<blen; j++) {
					int k=(int) a.m_Data[i];
					if (k<1) throw new IllegalArgumentException("Row index < 1");
					if (k>rows) throw new IllegalArgumentException("Row index > "+rows);
					int l=(int) b.m_Data[j];
					if (l<1) throw new IllegalArgumentException("Column index < 1");
					if (l>columns) throw new IllegalArgumentException("Column index > "+
							columns);
					result[2+i+j*len]=k-1+(l-1)*this.m_Rows;
				}
			return result;
		}
    	}
    	throw new IllegalArgumentException("Indexing requires 1 or 2 arguments");
    }
    
    /**
     * Column vector 1..len, used to expand $.
     */
    private static MAT ivector(int len) {
		MAT a = new MAT();
		a.m_Data=new double[len];
		a.m_Rows=len;
		for (int i=0; i<len; i++) 
			a.m_Data[i]=i+1;
		return a;
	}
    
    /**
     * Row-major pixel buffer of width*height shorts; the converters read and write m_Pixels
     * directly.
     */
    public static class ShortImage {
        public int m_Width;
        public int m_Height;
        public short[] m_Pixels;
        
        public ShortImage(int w, int h) {
            m_Pixels = new short[w*h];
            m_Width = w;
            m_Height = h;
        }
        public int getWidth() { return m_Width; }
        public int getHeight() { return m_Height; }
    }
    
    /**
     * LU factorization with partial pivoting of a private copy of A. For each column j, earlier
     * eliminations are applied to the whole column, the largest remaining entry at or below the
     * diagonal is swapped into place, and the entries below it become L multipliers. piv records
     * the row swaps and pivsign their parity.
     */
    static class LUDecomposition implements Serializable {
    	/*______________________Tiedot_______________________*/
    
    	/** Array for internal storage of decomposition. */
    	
    	private MAT LU;
    	
    	/** Row and column dimensions, and pivot sign. */
    	
    	private int m, n, pivsign;
    	
    	/** Internal storage of pivot vector. */
    	
    	private int[] piv;
    
    	/*______________________Konstruktorit_______________________*/
    
    	/** LU Decomposition
    	@param  A   Rectangular matrix
    	*/
    
    	public LUDecomposition (MAT A) {
    
    		// Haetaan matriisin koko
    
    		LU = copy (A);
    		m = rows(A);
    		n = columns(A);
    		// piv[i] is the original row now at position i; it starts as the identity.
    		piv = new int[m];
    		for (int i = 0; i < m; i++) 
    			piv[i] = i;
    		pivsign = 1;
    		double[] LUcolj = new double[m];
    
    		// Outer loop.
    
    		for (int j = 0; j < n; j++) {
    
    			// Make a copy of the j-th column to localize
    			// references.
    
    			for (int i = 0; i < m; i++) 
    				LUcolj[i] = LU.getAt(i,j);
    
    			// Apply previous transformations.
    
    			for (int i = 0; i < m; i++) {
    				// Row i gets s, the dot product of its first min(i,j) L entries with the
    				// updated column, and both the column copy and LU(i,j) take the difference;
    				// the row is copied out and written back whole.
    				double[] LUrowi = new double[n];
    				for (int k = 0; k < n; k++) 
    					LUrowi[k] = LU.getAt(i,k);
    				int kmax = StrictMath.min(i,j);
    
    				double s = 0.0;
    				for (int k = 0; k < kmax; k++) 
    					s += LUrowi[k]*LUcolj[k];
    
    				LUrowi[j] = LUcolj[i] -= s;
    				for (int k = 0; k < n; k++) 
    					LU.setAt(i,k,LUrowi[k]);
    			}
    
    			// Find pivot and exchange if necessary.
    
    			int p = j;
    			// Largest absolute value at or below the diagonal; ties keep the upper row, so no
    			// swap happens when the diagonal is already largest.
    			for (int i = j+1; i < m; i++) {
    				if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
    					p = i;
    				}
    			}
    
    			// Swaps whole rows of LU and the matching piv entries and flips pivsign.
    			// Afterwards the entries below the diagonal are divided by the pivot; a zero pivot
    			// skips that division and makes isNonsingular report false.
    			if (p != j) {
    				for (int k = 0; k < n; k++) {
    					double t = LU.getAt(p,k); LU.setAt(p,k,LU.getAt(j,k)); LU.setAt(j,k,t);
    				}
    				int t = piv[p]; piv[p] = piv[j]; piv[j] = t;
    				pivsign = -pivsign;
    			}
    
    			// Compute multipliers.
    
    			if (j < m && LU.getAt(j,j) != 0.0) 
    				for (int i = j+1; i < m; i++) 
    					LU.setAt(i,j,LU.getAt(i,j)/LU.getAt(j,j));
 
    		} // j
    	}
    
    	/*______________________Jasenfunktiot_______________________*/
    
    	/** Determinant
    	@return     det(A)
    	@exception  IllegalArgumentException  MAT must be square
    	*/
    
    	public double det () {
    		// Product of U's diagonal times pivsign, e.g. one swap with diagonal 2 and 3 gives -6.
    		if (m != n) throw new IllegalArgumentException("Matrix must be square.");
    		double d = (double) pivsign;
    		for (int j = 0; j < n; j++) d *= LU.getAt(j,j);
    		return d;
    	}
    
    	/**
    	 * piv converted to doubles, one entry per row.
    	 */
    	public double[] getDoublePivotXXX () { 
		double[] result = new double[m];
		for (int i=0; i<m; i++) result[i]=piv[i];
		return result;
	    }
    
    	/** Return lower triangular factor
    	@return     L
    	*/
    
    	public MAT getL () {
    		// Unit lower triangular factor, m x min(m,n): ones on the diagonal, multipliers below,
    		// zeros above.
    		MAT a = create(m,StrictMath.min(m,n));
    		for (int i = 0; i < m; i++) 
    			for (int j = 0; j < StrictMath.min(m,n); j++) 
    				if (i > j) a.setAt(i,j,LU.getAt(i,j));
    				else if (i == j) a.setAt(i,j,1.0);
    		return a;
    	}
    
    	/** Return pivot permutation vector
    	@return     piv
    	*/
    
    	public int[] getPivotXXX () {
    		int[] result = new int[m];
    		for (int i=0; i<m; i++) result[i]=piv[i];
    		return result;
    	}
    
    	/** Return upper triangular factor
    	@return     U
    	*/
    
    	public MAT getU () {
    		// Upper triangular factor, min(m,n) x n, taken from the diagonal and above.
    		MAT a = create(StrictMath.min(m,n),n);
    		for (int i = 0; i < StrictMath.min(m,n); i++) 
    			for (int j = 0; j < n; j++) 
    				if (i <= j) a.setAt(i,j,LU.getAt(i,j));
    		return a;
    	}
    
    	/** Is the matrix nonsingular?
    	@return     true if U, and hence A, is nonsingular.
    	*/
    
    	public boolean isNonsingular () {
    		// Exact zero test on U's diagonal; tiny nonzero pivots pass.
    		for (int j = 0; j < n; j++) 
    			if (LU.getAt(j,j) == 0)
    				return false;
    		return true;
    	}
    
    	/** Solve A*X = B
    	@param  B   right hand side
    	@return     solution matrix, X
    	@exception  IllegalArgumentException  Matrix row dimensions must agree.
    	@exception  RuntimeException  MAT is singular.
    	*/
    
    	public MAT solve (MAT B) {
    		// Forward substitution with the unit L, then back substitution with U, both on a
    		// pivoted copy of B; ldivide calls this only for square matrices.
    		if (rows(B) != m) throw new IllegalArgumentException("Matrix row dimensions must agree");
    		if (!this.isNonsingular()) throw new RuntimeException("Matrix is singular");
    
    		// Copy right hand side with pivoting
    
    		int nx = columns(B);
    		// Row i of X is row piv[i] of B, which applies to B the same swaps that were applied
    		// to A.
    		MAT X = create(piv.length,nx);
    		for (int i=0; i<piv.length; i++) 
    			for (int k=0; k<=nx-1; k++) 
    				X.setAt(i,k,B.getAt(piv[i],k));
    
    		// Solve L*Y = B(piv,:)
    
    		for (int k = 0; k < n; k++) 
    			for (int i = k+1; i < n; i++) 
    				for (int j = 0; j < nx; j++) 
    					X.setAt(i,j,X.getAt(i,j)-X.getAt(k,j)*LU.getAt(i,k));
    
    		// Solve U*X = Y;
    
    		for (int k = n-1; k >= 0; k--) {
    			for (int j = 0; j < nx; j++) 
    				X.setAt(k,j,X.getAt(k,j)/LU.getAt(k,k));
    			for (int i = 0; i < k; i++) 
    				for (int j = 0; j < nx; j++) 
    					X.setAt(i,j,X.getAt(i,j)-X.getAt(k,j)*LU.getAt(i,k));
    		}
    		return X;
    	}
    }
    
    /**
     * Householder QR kept compactly: on and below the diagonal QR holds the reflection vectors,
     * above it the rest of R, and Rdiag holds R's diagonal.
     */
    static class QRDecomposition  implements Serializable {
    	/*______________________Tiedot_______________________*/
    
    	/** Array for internal storage of decomposition.
    	@serial internal array storage.
    	*/
    	private MAT QR;
    
    	/** Row and column dimensions.
    	@serial column dimension.
    	@serial row dimension.
    	*/
    	private int m, n;
    
    	/** Array for internal storage of diagonal of R.
    	@serial diagonal of R.
    	*/
    	private double[] Rdiag;
    
    	/*______________________Konstruktorit_______________________*/
    
    	/** QR Decomposition, computed by Householder reflections.
    	@param A    Rectangular matrix
    	*/
    
    	public QRDecomposition (MAT A) {
    
    		// Initialize.
    		QR = copy (A);
    		m = rows(A);
    		n = columns(A);
    		Rdiag = new double[n];
    
    		// Main loop.
    
    		for (int k = 0; k < n; k++) {
    
    			// Compute 2-norm of k-th column without under/overflow.
    
    			double nrm = 0;
    			// hypot accumulates the norm without squaring the entries directly, so large or
    			// tiny values do not overflow or underflow.
    			for (int i = k; i < m; i++) 
    				nrm = Math.hypot(nrm,QR.getAt(i,k));
    
    
    			// The norm takes the sign of the diagonal entry so that adding 1 below does not
    			// cancel. The column is divided by it and its top gets +1, giving a vector v with
    			// v_k = 1 + a_kk/nrm.
    			if (nrm != 0.0) {
    
    				// Form k-th Householder vector.
    
    				if (QR.getAt(k,k) < 0) 
    					nrm = -nrm;
    				for (int i = k; i < m; i++) 
    					QR.setAt(i,k,QR.getAt(i,k)/nrm);
    				QR.setAt(k,k,QR.getAt(k,k)+1);
    
    				// Apply transformation to remaining columns.
    
    				for (int j = k+1; j < n; j++) {
    					// Each later column a_j is reflected: s = -(v·a_j)/v_k and a_j += s*v.
    					double s = 0.0; 
    					for (int i = k; i < m; i++) 
    						s += QR.getAt(i,k)*QR.getAt(i,j);
    					s = -s/QR.getAt(k,k);
    					for (int i = k; i < m; i++) 
						QR.setAt(i,j,QR.getAt(i,j)+s*QR.getAt(i,k));
    				}
    			}
    			// R's diagonal entry is -nrm; a zero column leaves 0 here, which isFullRank
    			// reports.
    			Rdiag[k] = -nrm;
    		}
    	}
    
    	/*______________________Jasenfunktiot_______________________*/
    
    	/** Is the matrix full rank?
    	@return     true if R, and hence A, has full rank.
    	*/
    
    	public boolean isFullRank () {
    		// Exact zero test on R's diagonal.
    		for (int j = 0; j < n; j++) 
    			if (Rdiag[j] == 0) 
    				return false;
    		return true;
    	}
    
    	/** Least squares solution of A*X = B
    	@param B    A MAT with as many rows as A and any number of columns.
    	@return     X that minimizes the two norm of Q*R*X-B.
    	@exception  IllegalArgumentException  MAT row dimensions must agree.
    	@exception  RuntimeException  Matrix is rank deficient.
    	*/
    
    	public MAT solve (MAT B) {
    		// Least squares: each stored reflection is applied to a copy of B, giving Q'B, then
    		// back substitution with R follows. The rows below n hold the residual part of Q'B and
    		// are dropped at the end, so an m x n system returns n x nx.
    		if (rows(B) != m) throw new IllegalArgumentException("Matrix row dimensions must agree.");
    		if (!this.isFullRank()) throw new RuntimeException("Matrix is rank deficient.");
    
    		// Copy right hand side
    
    		int nx = columns(B);
    		MAT X = copy(B);
    
    		// Compute Y = transpose(Q)*B
    
    		for (int k = 0; k < n; k++) {
    			for (int j = 0; j < nx; j++) {
    				double s = 0.0; 
    				for (int i = k; i < m; i++) 
    					s += QR.getAt(i,k)*X.getAt(i,j);
    				s = -s/QR.getAt(k,k);
    				for (int i = k; i < m; i++) 
					X.setAt(i,j,X.getAt(i,j)+s*QR.getAt(i,k));
    			}
    		}
    
    		// Solve R*X = Y;
    
    		for (int k = n-1; k >= 0; k--) {
    			for (int j = 0; j < nx; j++) 
    				X.setAt(k,j,X.getAt(k,j)/Rdiag[k]);
    			for (int i = 0; i < k; i++) 
    				for (int j = 0; j < nx; j++) 
    					X.setAt(i,j,X.getAt(i,j)-X.getAt(k,j)*QR.getAt(i,k));
    		}
    		return X.get(range(1,n),range(1,nx));
    	}
    }
    
    /**
     * Singular value decomposition. A copy of Y is reduced to bidiagonal form by alternating
     * column and row Householder reflections, keeping the diagonal in m_s and the superdiagonal in
     * e. U and V are optionally built from the saved reflections, and shifted QR sweeps on the
     * bidiagonal then run until every superdiagonal entry is negligible.
     */
    static class SingularValueDecomposition implements Serializable {
    	private MAT U; // Arrays for internal storage of U and V.
    	private MAT V;
    	private double[] s; /** Array for internal storage of singular values. */
    	private int m, n; /** Row and column dimensions. */
    	private MAT S; // Diagonal MAT of singular values
    
    	public SingularValueDecomposition(boolean computeU, 
								boolean computeV, MAT Y) {
    
    		// The arrays are sized to min(rows+1, columns), the order p of the bidiagonal used
    		// below; U is rows x min(rows,columns) and V columns x columns.
    		int ss[] = new int[MAT.min((rows(Y)+1),columns(Y))];
    		MAT m_U = (computeU ? create(rows(Y), MAT.min(rows(Y),columns(Y))) : null);
    		MAT m_V = (computeV ? create(columns(Y), columns(Y)) : null);
    		double[] m_s = new double[ss.length];
    		double[] e=new double[columns(Y)];
    		double[] work = new double[rows(Y)];
    		boolean wantu = computeU;
    		boolean wantv = computeV;
    		Y = copy(Y);
        	m=rows(Y); n=columns(Y);
    		int nu = MAT.min(m,n);
    
    		// Reduce Y to bidiagonal form, storing the diagonal elements
    		// in s and the super-diagonal elements in e.
    
    		int nct = MAT.min(rows(Y)-1,columns(Y));
    		int nrt = MAT.max(0,MAT.min(columns(Y)-2,rows(Y)));
    
    		for (int k = 0; k < MAT.max(nct,nrt); k++) {
    			if (k < nct) {
    
    				// Compute the transformation for the k-th column and
    				// place the k-th diagonal in s[k].
    				// Compute 2-norm of k-th column without under/overflow.
    
    				m_s[k] = 0;
    				// Same Householder construction as QRDecomposition: signed norm, column scaled
    				// by it, 1 added on the diagonal.
    				for (int i = k; i < rows(Y); i++) m_s[k] = Math.hypot(m_s[k],Y.getAt(i,k));
    				if (m_s[k] != 0.0) {
    					if (Y.getAt(k,k) < 0.0) m_s[k] = -m_s[k];
    					for (int i = k; i < rows(Y); i++) Y.setAt(i,k, Y.getAt(i,k)/m_s[k]);
    					Y.setAt(k,k,Y.getAt(k,k)+1.0);
    				}
			        // Negated so m_s[k] holds the diagonal entry of the reduced matrix.
			        m_s[k] = -m_s[k];
    			}
    			// Later columns are reflected only when a nonzero column reflection exists, and
    			// each entry of row k is copied into e for the row reflection that follows.
    			for (int j = k+1; j < columns(Y); j++) {
    				if ((k < nct) & (m_s[k] != 0.0))  {
    
    					// Apply the transformation.
    					double t = 0;
    					for (int i = k; i < rows(Y); i++) t += Y.getAt(i,k)*Y.getAt(i,j);
    					t = -t/Y.getAt(k,k);
    					for (int i = k; i < rows(Y); i++) Y.setAt(i,j,Y.getAt(i,j)+t*Y.getAt(i,k));
    				}
    
    				// Place the k-th row of Y into e for the
    				// subsequent calculation of the row transformation.
    
    				e[j] = Y.getAt(k,j);
    			}
    			// The reflection vector is saved in column k of U so that U can be built later by
    			// back multiplication.
    			if (wantu & k < nct) 
    				// Place the transformation in U for subsequent back
    				// multiplication.
    				for (int i = k; i < rows(Y); i++) m_U.setAt(i,k,Y.getAt(i,k));
    			// The row reflection acts on e[k+1..]; work[i] collects the dot product of row i
    			// of Y with that vector before the update is applied.
    			if (k < nrt) {
    
    				// Compute the k-th row transformation and place the
    				// k-th super-diagonal in e[k].
    				// Compute 2-norm without under/overflow.
    
    				e[k] = 0;
    				for (int i = k+1; i < columns(Y); i++) e[k] = Math.hypot(e[k],e[i]);
    				if (e[k] != 0.0) {
    					if (e[k+1] < 0.0)
    						e[k] = -e[k];
    					for (int i = k+1; i < columns(Y); i++) e[i] = e[i]/e[k];
    					e[k+1] += 1.0;
    				}
    				e[k] = -e[k];
    				if ((k+1 < rows(Y)) & (e[k] != 0.0)) {
    
    					// Apply the transformation.
    
    					for (int i = k+1; i < rows(Y); i++) work[i] = 0;
    					for (int j = k+1; j < columns(Y); j++) 
    						for (int i = k+1; i < rows(Y); i++) 
						work[i] += e[j]*Y.getAt(i,j);
    					for (int j = k+1; j < columns(Y); j++) {
    						double t = -e[j]/e[k+1];
    						for (int i = k+1; i < rows(Y); i++) Y.setAt(i,j,Y.getAt(i,j)+t*work[i]);
    					}
    				}
    				if (wantv) {
    
    					// Place the transformation in V for subsequent
    					// back multiplication.
    
    					for (int i = k+1; i < columns(Y); i++) m_V.setAt(i,k,e[i]);
    				}
    			}
    		}
    
    		// Set up the final bidiagonal matrix or order p.
    
    		int p = MAT.min(columns(Y),rows(Y)+1);
    		// Fills the last diagonal and superdiagonal entries the loops did not reach and zeroes
    		// e[p-1], so the bidiagonal ends at order p.
    		if (nct < columns(Y)) m_s[nct] = Y.getAt(nct,nct);
    		if (rows(Y) < p) m_s[p-1] = 0.0;
    		if (nrt+1 < p) e[nrt] = Y.getAt(nrt,p-1);
    		e[p-1] = 0.0;
    
    		// If required, generate U.
    
    		if (wantu) {
    			// U starts as identity in columns nct..nu-1 and the saved reflections are applied
    			// from last to first; a column with a zero reflection becomes a unit vector.
    			for (int j = nct; j < nu; j++) {
    				for (int i = 0 ; i < rows(Y) ; i++) m_U.setAt(i,j,0.0);
    				m_U.setAt(j,j,1.0);
    			}
    			for (int k = nct-1; k >= 0; k--) {
    				if (m_s[k] != 0.0) {
    					for (int j = k+1; j < nu; j++) {
    						double t = 0;
    						for (int i = k ; i < rows(Y) ; i++) t += m_U.getAt(i,k)*m_U.getAt(i,j);
    						t = -t/m_U.getAt(k,k);
    						for (int i = k ; i < rows(Y) ; i++) m_U.setAt(i,j,m_U.getAt(i,j)+t*m_U.getAt(i,k));
    					}
    					for (int i = k ; i < rows(Y) ; i++) m_U.setAt(i,k,-m_U.getAt(i,k));
    					m_U.setAt(k,k,1.0+m_U.getAt(k,k));
    					for (int i = 0; i < k-1 ; i++) m_U.setAt(i,k, 0.0);
    				} else {
    					for (int i = 0 ; i < rows(Y) ; i++) m_U.setAt(i,k,0.0);
    					m_U.setAt(k,k,1.0);
    				}
    			}
    		}
    
    		// If required, generate V.
    
    		if (wantv) {
    			// V is built the same way from the row reflections, which start one entry below
    			// the diagonal.
    			for (int k = n-1; k >= 0; k--) {
    				if ((k < nrt) & (e[k] != 0.0)) {
    					for (int j = k+1; j < nu; j++) {
    						double t = 0;
    						for (int i = k+1; i < n; i++) t += m_V.getAt(i,k)*m_V.getAt(i,j);
    						t = -t/m_V.getAt(k+1,k);
    						for (int i = k+1; i < n; i++) m_V.setAt(i,j,m_V.getAt(i,j)+t*m_V.getAt(i,k));
    					}
    				}
    				for (int i = 0; i < n; i++) m_V.setAt(i,k,0.0);
    				m_V.setAt(k,k,1.0);
    			}
    		}
    
    		// Main iteration loop for the singular values.
    
    		int pp = p-1;
    		// eps is 2^-52 and tiny 2^-966; an entry counts as negligible when below tiny plus eps
    		// times its neighbours.
    		int iter = 0;
    		double eps = StrictMath.pow(2.0,-52.0);
    		double tiny = StrictMath.pow(2.0,-966.0);
    		// Each pass works on the block ending at index p-1, choosing one of the kase actions
    		// listed below; p shrinks by one whenever the last value converges.
    		while (p > 0) {
    			int k,kase;
    
    			// Here is where a test for too many iterations would go.
    
    			// This section of the program inspects for
    			// negligible elements in the s and e arrays.  On
    			// completion the variables kase and k are set as follows.
    			// kase = 1     if s(p) and e[k-1] are negligible and k<p
    			// kase = 2     if s(k) is negligible and k<p
    			// kase = 3     if e[k-1] is negligible, k<p, and
    			// s(k), ..., s(p) are not negligible (qr step).
    			// kase = 4     if e(p-1) is negligible (convergence).
    
    			for (k = p-2; k >= -1; k--) {
    				// Scans down from p-2 for a negligible superdiagonal entry and zeroes it; k
    				// ends at its index, or -1 when none is found.
    				if (k == -1) break;
    				if (Math.abs(e[k]) <= tiny + eps*(Math.abs(m_s[k]) + Math.abs(m_s[k+1]))) {
    					e[k] = 0.0;
    					break;
    				}
    			}
    			if (k == p-2) {
    				kase = 4;
    			} else {
    				int ks;
    				for (ks = p-1; ks >= k; ks--) {
    					if (ks == k) break;
    					double t = (ks != p ? Math.abs(e[ks]) : 0.) + (ks != k+1 ? Math.abs(e[ks-1]) : 0.);
    					if (Math.abs(m_s[ks]) <= tiny + eps*t)  {
    						m_s[ks] = 0.0;
    						break;
    					}
    				}
    				if (ks == k) {
    					kase = 3;
    				} else if (ks == p-1) {
    					kase = 1;
    				} else {
    					kase = 2;
    					k = ks;
    				}
    			}
    			// From here k is the first index of the active block.
    			k++;
    
    			// Perform the task indicated by kase.
    
    			switch (kase) {
    
    				// Deflate negligible s(p).
    				case 1: {
    					// Rotations from p-2 down to k move e[p-2] into the diagonal entries above
    					// it, leaving it zero; V gets the same rotations.
    					double f = e[p-2];
    					e[p-2] = 0.0;
    					for (int j = p-2; j >= k; j--) {
    						double t = Math.hypot(m_s[j],f);
    						double cs = m_s[j]/t;
    						double sn = f/t;
    						m_s[j] = t;
    						if (j != k) {
    							f = -sn*e[j-1];
    							e[j-1] = cs*e[j-1];
    						}
    						if (wantv) {
    							for (int i = 0; i < n; i++) {
    								t = cs*m_V.getAt(i,j) + sn*m_V.getAt(i,p-1);
    								m_V.setAt(i,p-1,-sn*m_V.getAt(i,j) + cs*m_V.getAt(i,p-1));
    								m_V.setAt(i,j,t);
								 }
    						}
    					}
    				}
    				break;
    
    				// Split at negligible s(k).
    
    				case 2: {
    					// e[k-1] is rotated away along the row of the zero diagonal entry, and U
    					// gets the same rotations.
    					double f = e[k-1];
    					e[k-1] = 0.0;
    					for (int j = k; j < p; j++) {
    						double t = Math.hypot(m_s[j],f);
    						double cs = m_s[j]/t;
    						double sn = f/t;
    						m_s[j] = t;
    						f = -sn*e[j];
    						e[j] = cs*e[j];
    						if (wantu) {
							for (int i = 0; i < rows(Y); i++) {
							    t = cs*m_U.getAt(i,j) + sn*m_U.getAt(i,k-1);
							    m_U.setAt(i,k-1,-sn*m_U.getAt(i,j) + cs*m_U.getAt(i,k-1));
						    	    m_U.setAt(i,j,t);
    						    }
    						}
    					}
    				}
    				break;
    
    				// Perform one qr step.
    
    				case 3: {
    
    					// Calculate the shift.
    					double scale = Math.max(Math.max(Math.max(Math.max(
    						Math.abs(m_s[p-1]),Math.abs(m_s[p-2])),Math.abs(e[p-2])), 
    						Math.abs(m_s[k])),Math.abs(e[k]));
    					// Everything is divided by the largest of these magnitudes to avoid
    					// overflow. The shift is the eigenvalue of the trailing 2x2 of B'B nearer
    					// its last entry, computed as c/(b ± sqrt(b²+c)) to avoid cancellation.
    					double sp = m_s[p-1]/scale;
    					double spm1 = m_s[p-2]/scale;
    					double epm1 = e[p-2]/scale;
    					double sk = m_s[k]/scale;
    					double ek = e[k]/scale;
    					double b = ((spm1 + sp)*(spm1 - sp) + epm1*epm1)/2.0;
    					double c = (sp*epm1)*(sp*epm1);
    					double shift = 0.0;
    					if ((b != 0.0) | (c != 0.0)) {
    						shift = Math.sqrt(b*b + c);
    						if (b < 0.0) shift = -shift;
    						shift = c/(b + shift);
    					}
    					double f = (sk + sp)*(sk - sp) + shift;
    					double g = sk*ek;
    
    					// Chase zeros.
    
    					for (int j = k; j < p-1; j++) {
    						// Each step applies one rotation from the right (tracked in V) and one
    						// from the left (tracked in U), pushing the bulge g one place down
    						// until it leaves the block; e[p-2] then gets the last f.
    						double t = Math.hypot(f,g);
    						double cs = f/t;
    						double sn = g/t;
    						if (j != k) e[j-1] = t;
    						f = cs*m_s[j] + sn*e[j];
    						e[j] = cs*e[j] - sn*m_s[j];
    						g = sn*m_s[j+1];
    						m_s[j+1] = cs*m_s[j+1];
    
    						if (wantv) {
    							for (int i = 0; i < n; i++) {
    								t = cs*m_V.getAt(i,j) + sn*m_V.getAt(i,j+1);
    								m_V.setAt(i,j+1,-sn*m_V.getAt(i,j) + cs*m_V.getAt(i,j+1));
    								m_V.setAt(i,j,t);
    							}
    						}
    						t = Math.hypot(f,g);
    						cs = f/t;
    						sn = g/t;
    						m_s[j] = t;
    						f = cs*e[j] + sn*m_s[j+1];
    						m_s[j+1] = -sn*e[j] + cs*m_s[j+1];
    						g = sn*e[j+1];
    						e[j+1] = cs*e[j+1];
    						if (wantu && (j < rows(Y)-1)) {
    							for (int i = 0; i < rows(Y); i++) {
    								t = cs*m_U.getAt(i,j) + sn*m_U.getAt(i,j+1);
    								m_U.setAt(i,j+1,-sn*m_U.getAt(i,j) + cs*m_U.getAt(i,j+1));
    								m_U.setAt(i,j,t);
    							}
    						}
    					}
    					e[p-2] = f;
    					iter = iter + 1;
    				}
    				break;
    				// Convergence.
    
    				case 4: {
					  // Make the singular values positive.
					  if (m_s[k] <= 0.0) {
					      // A negative value is negated and its V column flipped; -0.0 becomes 0.0
					      // through the else branch.
					      m_s[k] = (m_s[k] < 0.0 ? -m_s[k] : 0.0);
					      if (wantv) {
						  for (int i = 0; i <= pp; i++) 
						      m_V.setAt(i,k,-m_V.getAt(i,k));
					      }
					  }
    
					  // Order the singular values.
					  while (k < pp) {
					      // Bubble step: the converged value moves down while the next one is
					      // larger, swapping matching columns of U and V, so values end in
					      // descending order.
					      if (m_s[k] >= m_s[k+1]) break;
					      double t = m_s[k];
					      m_s[k] = m_s[k+1];
					      m_s[k+1] = t;
					      if (wantv && (k < n-1)) {
						  for (int i = 0; i < n; i++) {
						      t = m_V.getAt(i,k+1); 
						      m_V.setAt(i,k+1,m_V.getAt(i,k)); m_V.setAt(i,k,t); 
						  }
					      }
					      if (wantu && (k < rows(Y)-1)) {
						  for (int i = 0; i < rows(Y); i++) {
						      t = m_U.getAt(i,k+1); m_U.setAt(i,k+1,m_U.getAt(i,k)); m_U.setAt(i,k,t); 
						  }
					      }
					      k++;
					  }
					  // Resets the iteration count and shrinks the active block by one.
					  iter = 0;
					  p--;
    				}
    				break;
    			}
    		}
    		// S is n x n with the singular values on its diagonal and zeros elsewhere.
    		U=m_U;V=m_V; s=m_s;
		S = MAT.create(n,n);
		for (int i=0; i<n; i++) S.setAt(i,i,s[i]);
    	}
			
    	/*___________________________Metodit________________________________*/
    
    	/** Two norm condition number
    	@return     max(S)/min(S)
    	*/
    
    	public double cond () {
    		// s is descending, so s[0]/s[min(m,n)-1] is largest over smallest; the 3x3 matrix in
    		// test 27 gives about 4.3301.
    		return s[0]/s[StrictMath.min(m,n)-1];
    	}
    
    	/** Return the left singular vectors
    	@return     U
    	*/
    
    	public MAT getU () {
    		return U;
    	}
   
    	/** Diagonal matrix of singular values
    	@return     S
    	*/  
		  
     	public MAT getS () {
		return S;
	}
    
    	/** Return the right singular vectors
    	@return     V
    	*/
    
    	public MAT  getV () {
    		return V;
    	}
    
    	/** Return the one-dimensional array of singular values
    	@return     diagonal of S.
    	*/
    
    	public MAT gets () {
		// The returned column uses s directly as its data, so it shares storage with this
		// decomposition.
		MAT result=create(s.length,1);
		result.m_Data = s;
		return result;
    	}
    
    	/** Two norm
    	@return     max(S)
    	*/
    
    	public double norm2 () {
    		return s[0];
    	}
    
    	/** Effective numerical matrix rank
    	@return     Number of nonnegligible singular values.
    	*/
    
    	public int rank () {
    		// Counts singular values above max(m,n) * s[0] * 2^-52.
    		double eps = StrictMath.pow(2.0,-52.0);
    		double tol = Math.max(m,n)*s[0]*eps;
    		int r = 0;
    		for (int i = 0; i < s.length; i++) {
     			if (s[i] > tol) r++;
    		}
    		return r;
    	}
    }

    /**
     * Runs the self-test and prints its result string.
     */
    public static void main (String[] args) {
	System.out.println("Testing MAT operations...");
	System.out.println(test());
    }

    /**
     * Runs the checks in order and returns the label of the first failing one, or a success
     * message. Comparisons are exact, except where a tolerance such as 1e-14 or 1e-15 is given.
     */
    private static String test() {
	/** Test 1 must be able to transpose matrix */
	if (!MAT(1,2,3).equals(MAT(1,$,2,$,3).transp()))
	    return "Test 1 failed";

	MAT test2 = MAT(1,2,3,$,4,5,6);

	/** Test 2 must be able to combine matrices by rows */
	MAT test3 = MAT(test2,$,test2);
	if (MAT.columns(test2) != MAT.columns(test3)) 
	    return "Test 2.1 failed";
	if (MAT.rows(test2)*2 != MAT.rows(test3))
	    return "Test 2.2 failed";
	for (int i=1; i<=test2.rows(); i++)
	    for (int j=1; j<=test2.columns(); j++)
		if (!test2.get(i,j).equals(test3.get(i+test2.rows(),j)))
		    return "Test 2.3 failed";
	// MAT() with no arguments is empty and disappears from a concatenation, as does a $ right
	// after it.
	if (!MAT(MAT(),3).equals(MAT(3)))
	    return "Test 2.4 failed";
	if (!MAT(MAT(),$,3).equals(MAT(3)))
	    return "Test 2.5 failed";
	if (!MAT(1,MAT(2,3),MAT(4,5,6)).equals(MAT(1,2,3,4,5,6)))
	    return "Test 2.6 failed";
	if (!MAT(1,$,MAT(2,$,3),$,MAT(4,$,5,$,6)).equals(MAT(1,2,3,4,5,6).transp()))
	    return "Test 2.7 failed";

	test2 = MAT(1,4,$,2,5,$,3,6);

	/** Test 3 must be able to combine matrices by columns */
	test3 = MAT(test2,test2,test2);
	if (MAT.columns(test2)*3 != MAT.columns(test3)) 
	    return "Test 3.1 failed";
	if (MAT.rows(test2) != MAT.rows(test3))
	    return "Test 3.2 failed";
	for (int k=1; k<3; k++)
	for (int i=1; i<=test2.rows(); i++)
	    for (int j=1; j<=test2.columns(); j++)
		if (!test2.get(i,j).equals(test3.get(i,j+test2.columns()*k)))
		    return "Test 3.3 failed";

	MAT test4 = MAT(7,8,9);

	/** Test 4 must be able to index matrix (forward 1d index) */
	MAT idx = MAT(2,3,1);
	MAT gold = MAT(8,9,7);
	if (!test4.get(idx).equals(gold))
	    return "Test 4 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);

	MAT rows = MAT(3,2);
	MAT columns = MAT(2,1);
	gold = MAT(8,7,$,5,4);

	/** Test 5 must be able to index matrix (forward 2d index) */
	if (!test2.get(rows,columns).equals(gold))
	    return "Test 5 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);

	/** Test 6 must be able to index matrix (forward end index) */
	if (!MAT(4,5,6).equals(test2.get(2,$)))
	    return "Test 6.1 failed";
	if (!MAT(2,5,8).transp().equals(test2.get($,2)))
	    return "Test 6.2 failed";

	test2 =MAT(1,4,7,$,2,5,8,$,3,6,9);
	gold = MAT(9,8,7,6,5,4,3,2,1);

	/** Test 7 must be able to reverse index matrix */
	if (!test2.get(gold).equals(gold))
	    return "Test 7 failed";

	test2 =MAT(1,4,7,$,2,5,8,$,3,6,9);
	test3 = test2.plus(Math.PI);
        if (!test3.equals(MAT(Math.PI).plus(test2)) || 
				(MAT.rows(test2)!=MAT.rows(test3)) ||
				(MAT.columns(test2)!=MAT.columns(test3)))
	    return "Test 8 failed";

	test2 =MAT(1,4,7,$,2,5,8,$,3,6,9);
	gold =MAT(1,2,3,$,4,5,6,$,7,8,9);

	/** Test 9 must be able to correctly add matrices */
	test3 = test2.plus(gold);
	if (!test3.equals(gold.plus(test2)) || 
				(MAT.rows(test2)!=MAT.rows(test3)) ||
				(MAT.columns(test2)!=MAT.columns(test3)))
	    return "Test 9 failed";

	test2 =MAT(1,4,7,$,2,5,8,$,3,6,9);
	gold =MAT(1,2,3,$,4,5,6,$,7,8,9);

	/** Test 10 must be able to correctly subtract matrices */
	test3 = test2.minus(gold);
	if (!test3.equals(gold.minus(test2).times(-1)) || 
				(MAT.rows(test2)!=MAT.rows(test3)) ||
				(MAT.columns(test2)!=MAT.columns(test3)))
	    return "Test 10 failed";

	gold = MAT(1,5,$,2,6,$,3,7,$,4,8);
	test2 =MAT(1,2,3,$,4,5,6);
	test3 = MAT(21,27,33,$,26,34,42,$,31,41,51,$,36,48,60);

	/** Test 11 must be able to right multiply matrices */
	if (!gold.times(test2).equals(test3))
	    return "Test 11 failed";

	test2 = MAT(1,2,3,$,4,5,6);

	/** Test 12 must be able to correctly multiply matrices by -1 */
	if (!uminus(test2).equals(test2.times(-1)))
	    return "Test 12 failed";

	test2 = MAT(1,2,3,$,4,5,6);
	gold =MAT(1,4,$,2,5,$,3,6);

	/** Test 12.1*/
	if (!gold.equals(test2.transp()))
	    return "Test 12.1 failed";
	if (!test2.equals(gold.transp()))
	    return "Test 12.2 failed";

	/** Test 13 must be able correctly recognize scalars */
	if (!isScalar(1) || scalar(1)!=1)
	    return "Test 13.1 failed";
	if (!isScalar(MAT(1)) || scalar(MAT(1))!=1)
	    return "Test 13.2 failed";
	if (isScalar(MAT(1,2)))
	    return "Test 13.3 failed";

	test3 = range(1,10);
	if (columns(test3)!=10)
	    return "Test 14.1 failed";
	for (int i=1; i<length(test3); i++)
	    if (scalar(test3.get(i))!=i)
		return "Test 14.3 failed";

	test3 = range(1,2,10);
	if (columns(test3)!=5)
	    return "Test 14.3 failed";
	for (int i=1; i<length(test3); i++)
	    if (scalar(test3.get(i))!=i*2-1)
		return "Test 14.4 failed";

	test3 = ones(7,8);
	double tscalar = scalar(sum(sum(test3)));
	if (rows(test3)!=7 || columns(test3)!=8) 
	    return "Test 15.1 failed";
	if (end(test3,1)!=7 || end(test3,2)!=8) 
	    return "Test 15.3 failed";
	if (end(test3)!=7 || end2(test3)!=8) 
	    return "Test 15.2 failed";
	if (tscalar!=56) 
	    return "Test 15.3 failed";

	test3 = zeros(7,7);
	test3.set(5,5,1);
	test3.set(6,5,1);
	test3.set(5,6,1);
	if (length(find(test3))!=3) 
	    return "Test 16.1 failed";

	test2 =MAT(1,2,3,$,4,5,6,$,7,8,9);
	MAT test5 = prod(test2);
	MAT test6 = prod(test2,2);
	MAT test7 = prod(test5);
	MAT test8 = prod(test6);
	gold =MAT(28,80,162);
	if (!gold.equals(test5))
	    return "Test 17.1 failed";
	gold =MAT(6,120,504);
	if (!gold.transp().equals(test6))
	    return "Test 17.2 failed";
	if (!test7.equals(test8))
	    return "Test 17.3 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);

	MAT[] us_v = svd3(test2);
	MAT u = us_v[0];
	MAT test9 = us_v[1];
	MAT v = us_v[2];
	test3 = u.times(test9).times(v.transp());
	double test10 = scalar(sum(sum(test3.minus(test2))));
	if (Math.abs(test10)>1e-14)
	   return "Test 18.1 failed";
	gold = MAT(2,$,6);
	if (!gold.equals(diag(test2,1)))
	   return "Test 18.2 failed";
	gold = MAT(4,$,8);
	if (!gold.equals(diag(test2,-1)))
	   return "Test 18.3 failed";
	if (!svd(test2).equals(diag(test9)))
	   return "Test 18.4 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	if (!test2.plus(test2).equals(test2.$times(2)))
	   return "Test 19 failed";

	test3 =MAT(1,2,$,3,4);
	test4 = MAT(test3,test3);
	test5 = MAT(test4,$,test4);
	if (!MAT(test5,$,test5).equals(repmat(test3,4,2)))
	   return "Test 20 failed";

	test2 =MAT(1,2,$,3,4);
	gold =MAT(1,4,$,9,16);
	if (!gold.equals(test2.$power(2)))
	    return "Test 21 failed";

	MAT test1 = MAT(1,2,3);
	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	if (norm(test2)!=scalar(svd3(test2)[1].get(1)))
	    return "Test 22.1 failed";
	// Absolute column sums of [1 2 3;4 5 6;7 8 9] are 12, 15, 18, giving norm 1 = 18; row sums 6,
	// 15, 24 give the infinity norm 24.
	if (scalar(norm(test2,1))!=18)
	    return "Test 22.2 failed";
	if (scalar(norm(test2,inf))!=24)
	    return "Test 22.3 failed";
	// For [1 2 3], sqrt(1+4+9) = sqrt(14).
	if (scalar(norm(test1))!=StrictMath.sqrt(14))
	    return "Test 22.4 failed";

	test2 = eye(7);
	if (scalar(sum(diag(test2)))!=7)
	    return "Test 23.1 failed";
	if (scalar(sum(sum(test2)))!=7)
	    return "Test 23.2 failed";
	if (scalar(prod(diag(test2)))!=1)
	    return "Test 23.3 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	if (scalar(sum(mean(test2)))!=15)
	    return "Test 24.1 failed";
	if (!MAT(4,5,6).equals(mean(test2,1)))
	    return "Test 24.2 failed";
	if (!MAT(2,5,8).equals(mean(test2,2).transp()))
	    return "Test 24.3 failed";

	test3 = MAT(1,2,3,$,4,5,6);
	if (!MAT(2,3).equals(size(test3)))
	    return "Test 25.1 failed";
	if (scalar(size(test3,1))!=2)
	    return "Test 25.2 failed";
	if (scalar(size(test3,2))!=3)
	    return "Test 25.3 failed";

	test3 = MAT(1,2,3,$,4,5,6);
	test4 = reshape(test3,3,2);
	gold = MAT(1,5,$,4,3,$,2,6);
	if (!gold.equals(test4))
	   return "Test 26.1 failed";

	test2 = MAT(8,1,6,$,3,5,7,$,4,9,2);
	// The SVD-based condition number must be within 1e-4 of 4.3301.
	if (Math.abs(cond(test2)-4.3301)>1E-4)
	   return "Test 27.1 failed";

	double ratio = 1e-15;
	test2 = MAT(8,1,6,$,3,5,7,$,4,9,2);
	test3 = MAT(1,2,3).transp();
	test4 = mldivide(test2,test3);
	if (Math.abs(scalar(sum(test2.times(test4).minus(test3))))>ratio)
	    return "Test 28.1 failed";
	if (Math.abs(scalar(sum(mrdivide(test2,test3.transp()).minus(
		    mldivide(test3,test2.transp()).transp()))))>ratio)
	    return "Test 28.2 failed";

	if (!mldivide(test2,test3).equals(
			   test2.ldivide(test3)))
	    return "Test 28.3 failed";
	if (!mrdivide(test2,test3.transp()).equals(
			   test2.rdivide(test3.transp())))
	    return "Test 28.4 failed";

	test2 =MAT(1,2,3);
	test3 =MAT(1,2,3);
	test4 =MAT(1,2,3);
	test5 =MAT(1,0,3);
	if (!isequal(test2,test3,test4))
	    return "Test 29.1 failed";
	if (isequal(test2,test3,test5) || isequal(test2,test5,test4) || isequal(test5,test3,test4))
	    return "Test 29.1 failed";

	test2 =MAT(1,2,3);
	test3 = test2.transp();
	test4 =MAT(1,2,3,$,4,5,6);
	test5 = test4.transp();
	if (length(test2)!=3 || length(test2)!=length(test3))
	    return "Test 30.1 failed";
	if (length(test4)!=3 || length(test4)!=length(test5))
	    return "Test 30.2 failed";

	test2 = MAT(8,1,6,$,3,5,7,$,4,9,2);
	int zz = 1;
	// Iteration order must match 1-based linear indexing, both column major.
	for (Double z : test2)
	    if (z!=scalar(test2.get(zz++)))
		return "Test 31.1 failed";

	test2 = MAT(8,1,6,$,3,5,7,$,4,9,2);
	MAT onesMat = ones(3,3);

	Func sqr = new Func() { public double func(double x) { 
		return StrictMath.sqrt(x);} };

	test4 = apply(test2,sqr);
	if (!sqrt(test2).equals(test4))
	    return "Test 32.1 failed";

	Func summ = new Func() { public double func(double x,double y) { 
	    return x+y; } };

	test5 = apply(test2,onesMat,summ);
	if (!test2.plus(onesMat).equals(test5))
	    return "Test 32.1 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	test3 =MAT(1,5,9);
	// std([1 5 9]) is sqrt(32/2) = 4; with variant 1 it is sqrt(32/3).
	if (scalar(std(test3))!=4)
	    return "Test 33.1 failed";
	if (scalar(std(test3,1))!=StrictMath.sqrt(10.666666666666666))
	    return "Test 33.2 failed";
	if (!std(test2).equals(MAT(3,3,3)))
	    return "Test 33.3 failed";

	test2 = MAT(8,1,6,$,3,5,7,$,4,9,2);

	test4 = inv(test2);
	test5 = test2.times(test4);
	// A times its inverse should be the 3x3 identity, so the element sum and the trace are both
	// about 3.
	if (Math.abs(scalar(sum(sum(test5))))-3D>ratio)
	    return "Test 34.1 failed";
	if (Math.abs(scalar(sum(diag(test5))))-3D>ratio)
	    return "Test 34.2 failed";

	test2 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	test3 = MAT(1,2,3);
	if (!dot(test2,test2).equals(MAT(66,93,126)))
	    return "Test 35.1 failed";
	if (scalar(dot(test3,test3.transp()))!=14)
	    return "Test 35.3 failed";

	test1 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	test2 = MAT(1,2,3);
	test3 = MAT(4,5,6);

	// Swapping the operands must negate the cross product, and the result must be orthogonal to
	// both inputs.
	test4 = cross(test2,test3);
	test5 = cross(test3,test2);
	if (!uminus(test4).equals(test5))
	    return "Test 36.1 failed";
	if (scalar(dot(test2,test4))!=0)
	    return "Test 36.2 failed";
	if (scalar(dot(test2,test5))!=0)
	    return "Test 36.3 failed";
	if (scalar(dot(test3,test4))!=0)
	    return "Test 36.4 failed";
	if (scalar(dot(test3,test5))!=0)
	    return "Test 36.5 failed";

	test2 = MAT(1,2,3);
	test3 = MAT(4,5,6,7);

	// For inputs of lengths 3 and 4, X stacks test2 four times and Y repeats test3 as columns.
	MAT[] XY = meshgrid(test2,test3);

	test4 = MAT(test2,$,test2,$,test2,$,test2);
	test5 = MAT(test3,$,test3,$,test3).transp();

	if (!test4.equals(XY[0]))
	    return "Test 37.1 failed";
	if (!test5.equals(XY[1]))
	    return "Test 37.2 failed";

	test1 = MAT(1,2,3,$,4,5,6,$,7,8,9);
	test4 = fliplr(test1);
	gold = MAT(1,2,$,4,5,$,7,8);
	test5 = fliplr(gold);

	if (!test4.get($,1).equals(test1.get($,3)))
	    return "Test 38.1 failed";
	if (!test4.get($,3).equals(test1.get($,1)))
	    return "Test 38.2 failed";
	if (!test4.get($,2).equals(test1.get($,2)))
	    return "Test 38.3 failed";
	if (!test5.get($,1).equals(gold.get($,2)))
	    return "Test 38.4 failed";
	if (!test5.get($,2).equals(gold.get($,1)))
	    return "Test 38.5 failed";

	if (!test4.equals(flipud(test1.transp()).transp()))
	    return "Test 38.6 failed";
	if (!test5.equals(flipud(gold.transp()).transp()))
	    return "Test 38.6 failed";

	return "All tests passed";
    }

   /**
    * Describes each argument for error messages: [rowsxcolumns] for a MAT, [1] for a number, $ for
    * the separator and an empty string otherwise, joined by ' , '. With no arguments the result is
    * null.
    */
   private static String sizesToString(Object... args) {
      String result = null;
      for (Object i : args) {
	  String add = ((i==MAT.$) ? "$" : 
		       ((i instanceof MAT) ? "["+rows(i)+"x"+columns(i)+"]" : 
			((isScalar(i) ? "[1]" : ""))));
          result = ((result==null) ? "" :
		    result+" , ")+add;
      }
      return result;
    }

    /**
     * Callback for apply: override the one-argument func for apply(a, func) or the two-argument
     * func for apply(a, b, func); the defaults throw.
     */
    public static class Func {
        public double func(double x) { 
	    throw new IllegalArgumentException("Func.func(double) needs to be overridden"); }

        public double func(double x, double y) {
	    throw new IllegalArgumentException("Func.func(double,double) needs to be overridden"); }
    }

}
