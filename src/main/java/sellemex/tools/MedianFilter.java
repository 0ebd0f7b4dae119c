/*
 * Applies a 3x3 median filter from a source image into a destination image, choosing the path by
 * bit depth. For 24 or 32 bits, filterPixels works on packed RGB byte arrays and, for each pixel,
 * keeps the neighbour whose colour is closest in total to the other eight (rgbMedian). For 16 and
 * 8 bits, medianFilter16 and medianFilter8 gather nine grey values with edge copying, sort them
 * with shellSort9 and take the middle one. All methods are static and the private constructor
 * blocks instantiation.
 */
package sellemex.tools;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class MedianFilter {
	private MedianFilter() {
	}

	/**
	 * dst is returned whatever the depth; for a depth other than 8, 16, 24 or 32, nothing is
	 * filtered. Output indexes come from src's size, so dst must be at least as large as src.
	 */
	public static BufferedImage filter(BufferedImage src, BufferedImage dst, int nBits) {
		BufferedImage result = dst;

		Rectangle rectangle = new Rectangle(0,0,src.getWidth(),src.getHeight()); 
		if(nBits == 24 || nBits == 32) {
			
			// Use pixels of full image
			byte[] pixArr = ImageTools.getContiguousArray24(src);
			byte[] resultArr = ImageTools.getContiguousArray24(dst);
			filterPixels(src.getWidth(), src.getHeight(), pixArr, resultArr);
		} else if(nBits == 16) {
			RxImage16 imgIn = new RxImage16(src);
			RxImage16 imgOut = new RxImage16(dst);
			
			medianFilter16(imgIn.arrImage,imgIn.width,imgIn.height,imgIn.scanlineStride, 
					rectangle, imgOut.arrImage, imgOut.scanlineStride); 

		} else if(nBits == 8) {

			RxImage8 imgIn = new RxImage8(src);
			RxImage8 imgOut = new RxImage8(dst);
				medianFilter8(imgIn.arrImage,imgIn.width,imgIn.height,imgIn.scanlineStride,
						rectangle, imgOut.arrImage,imgOut.scanlineStride);           

		}
		return result;
	}


	/**
	 * Returns the index (0 to 8) of the sample whose summed absolute R, G and B differences to the
	 * other eight is smallest, so the output is always one of the input colours. On a tie the
	 * lower index wins, because the comparison is strict.
	 */
	private static int rgbMedian(int[] rs, int[] gs, int[] bs) {
		int result = 0;

		int min = Integer.MAX_VALUE;
		for(int i=0; i<9; i++) {
			int sum = 0;
			for(int k=0; k<9; k++) {
				if(i != k) {
					int dr = rs[i] - rs[k];
					if(dr < 0) {
						sum -= dr;
					} else {
						sum += dr;
					}

					int dg = gs[i] - gs[k];
					if(dg < 0) {
						sum -= dg;
					} else {
						sum += dg;
					}

					int db = bs[i] - bs[k];
					if(db < 0) {
						sum -= db;
					} else {
						sum += db;
					}
				}
			}

			if(sum < min) {
				min = sum;
				result = i;
			}
		}

		return result;
	}

	/**
	 * Apply 3x3 median filter.
	 */
	protected static byte[] filterPixels(int width, int height, byte[] inPixels, byte[] outPixels) {
		int index = 0;

		int[] r = new int[9];
		int[] g = new int[9];
		int[] b = new int[9];

		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				int k = 0;
				for(int dy=-1; dy<=1; dy++) {
					int iy = y+dy;
					if(0<=iy && iy<height) {
						// Pixels are packed three bytes each with no row padding, so pixel (ix,
						// iy) starts at byte 3*(iy*width+ix).
						int rowOffset = iy*width;
						for(int dx=-1; dx<=1; dx++) {
							int ix = x+dx;
							if(0<=ix && ix<width) {
								int ioffset = 3*(rowOffset+ix);

								r[k] = 0xff & inPixels[ioffset];
								g[k] = 0xff & inPixels[ioffset+1];
								b[k] = 0xff & inPixels[ioffset+2];
								k++;
							}
						}
					}
				}

				// Neighbours outside the image are skipped and the free slots become black. At
				// corner (0,0) only four real pixels are gathered (k = 4), so five zero slots join
				// the vote and one of them may be chosen, which writes black.
				while(k<9) {
					r[k] = g[k] = b[k] = 0; k++;
				}

				int medianIndex = rgbMedian(r, g, b);
				outPixels[index] = (byte)r[medianIndex];
				index++;
				outPixels[index] = (byte)g[medianIndex];
				index++;
				outPixels[index] = (byte)b[medianIndex];
				index++;
			}
		}

		return outPixels;
	}

	/**
	 * Sort the 9 values at indices 1..9 of the array (shellsort method);
	 * the median ends up at index 5.
	 */
	private static void shellSort9(int[] array9) {
		int n=9;
		int temp;

		// The gaps run 4 and then 1, since (4-1)/3 is 1. The final gap-1 pass is a plain insertion
		// sort, so the nine values always end up sorted. Slots 0, 10 and 11 of the 12-slot array
		// are never touched.
		for(int gap=4; gap>0; gap = (gap-1)/3) {
			for(int i=gap+1; i<=n; i++) {
				temp = array9[i];
				int j = i;
				while(j>gap && array9[j-gap]>temp) {
					array9[j] = array9[j-gap];
					j -= gap;
				}

				array9[j] = temp;
			}
		}
	}



	private static void medianFilter16(short[] arrSrc, int width, int height, int scanlineStride, 
			Rectangle rcInner, short[] arrRes, int scanlineStrideNew) {

		int i, offsetNew;
		int yz, iP, xP, ip, w, iNew;

		int[] arr9 = new int[12];

		int xRight = width-2;
		int yDown = height-2;
		offsetNew = rcInner.y*scanlineStrideNew + rcInner.x;

		yz = rcInner.y;
		for(int i0=0; i0<rcInner.height; i0++) {
			w = rcInner.width;
			iNew = offsetNew;
			// The upper pointer uses row yz-1 only when yz exceeds 2; otherwise it reads row 0.
			if(yz > 2) {
				i = (yz-1)*scanlineStride + rcInner.x;
			} else {
				i = rcInner.x;
			}

			iP = yz*scanlineStride + rcInner.x;
			// The row below is used only while yz < height-2; later rows reuse the current row.
			if(yz < yDown) {
				ip = iP+scanlineStride;
			} else {
				ip = iP;
			}

			xP = rcInner.x;

			while(w-- >0) {
				// Columns follow a similar rule: the left neighbour is read only for xP > 1 and
				// the right one only for xP < width-2, and otherwise the centre column is copied.
				if(xP > 1) {
					// Masking with 0xFFFF reads the shorts as unsigned values from 0 to 65535, so
					// the sort orders them correctly.
					arr9[1] = arrSrc[i-1]&0xFFFF;
					arr9[4] = arrSrc[iP-1]&0xFFFF;
					arr9[7] = arrSrc[ip-1]&0xFFFF;
				} else {
					arr9[1] = arrSrc[i]&0xFFFF;
					arr9[4] = arrSrc[iP]&0xFFFF;
					arr9[7] = arrSrc[ip]&0xFFFF;
				}

				arr9[2] = arrSrc[i]&0xFFFF;
				arr9[5] = arrSrc[iP]&0xFFFF;
				arr9[8] = arrSrc[ip]&0xFFFF;
				if(xP < xRight) {
					arr9[3] = arrSrc[i+1]&0xFFFF;
					arr9[6] = arrSrc[iP+1]&0xFFFF;
					arr9[9] = arrSrc[ip+1]&0xFFFF;
				} else {
					arr9[3] = arrSrc[i]&0xFFFF;
					arr9[6] = arrSrc[iP]&0xFFFF;
					arr9[9] = arrSrc[ip]&0xFFFF;
				}

				// After slots 1 to 9 are sorted, slot 5 holds the median: window values
				// 9,1,8,2,7,3,6,4,5 sort to 1 through 9, and 5 is written.
				shellSort9(arr9);
				arrRes[iNew] = (short)arr9[5];
				i++;
				iP++;
				ip++;
				iNew++;
				xP++;
			}

			// Output rows advance by the destination stride, which can differ from the source
			// stride.
			offsetNew += scanlineStrideNew;
			yz++;
		}

	}

	/**
	 * Walks the image the same way as medianFilter16, but on byte samples masked with 0xFF so they
	 * read as 0 to 255.
	 */
	private static void medianFilter8(byte[] arrSrc, int width, int height, int scanlineStride, 
			Rectangle rcInner, byte[] arrRes, int scanlineStrideNew) {

		int i, offsetNew;
		int yz, iP, xP, ip, w, iNew;

		int[] arr9 = new int[12];

		int xRight = width-2;
		int yDown = height-2;
		offsetNew = rcInner.y*scanlineStrideNew + rcInner.x;

		yz = rcInner.y;
		for(int i0=0; i0<rcInner.height; i0++) {
			w = rcInner.width;
			iNew = offsetNew;
			if(yz > 2) {
				i = (yz-1)*scanlineStride + rcInner.x;
			} else {
				i = rcInner.x;
			}

			iP = yz*scanlineStride + rcInner.x;
			if(yz < yDown) {
				ip = iP+scanlineStride;
			} else {
				ip = iP;
			}

			xP = rcInner.x;

			while(w-- >0) {
				if(xP > 1) {
					arr9[1] = arrSrc[i-1]&0xFF;
					arr9[4] = arrSrc[iP-1]&0xFF;
					arr9[7] = arrSrc[ip-1]&0xFF;
				} else {
					arr9[1] = arrSrc[i]&0xFF;
					arr9[4] = arrSrc[iP]&0xFF;
					arr9[7] = arrSrc[ip]&0xFF;
				}

				arr9[2] = arrSrc[i]&0xFF;
				arr9[5] = arrSrc[iP]&0xFF;
				arr9[8] = arrSrc[ip]&0xFF;
				if(xP < xRight) {
					arr9[3] = arrSrc[i+1]&0xFF;
					arr9[6] = arrSrc[iP+1]&0xFF;
					arr9[9] = arrSrc[ip+1]&0xFF;
				} else {
					arr9[3] = arrSrc[i]&0xFF;
					arr9[6] = arrSrc[iP]&0xFF;
					arr9[9] = arrSrc[ip]&0xFF;
				}

				shellSort9(arr9);
				arrRes[iNew] = (byte)arr9[5];
				i++;
				iP++;
				ip++;
				iNew++;
				xP++;
			}

			offsetNew += scanlineStrideNew;
			yz++;
		}

	}



}
