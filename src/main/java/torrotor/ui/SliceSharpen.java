package torrotor.ui;

/** Sharpens slices
 * 
 */
public class SliceSharpen
{
	/** Sharpens the given srcSlice into destSlice by altering the values in destSlice.
	 * 
	 * @param sharpenRatio sharpening strength, negative values blur and 0 does nothing
	 * @param srcSlice
	 * @param destSlice
	 * @param width
	 * @param height
	 */
	public static void sharpenSlice(int sharpenRatio, int[] srcSlice, int[] destSlice, int width, int height)
	{
		// Zero leaves destSlice untouched, so it keeps whatever it held before; callers must fill
		// it themselves in that case.
		if ( sharpenRatio==0 )
			return;
		
		double ffil, fori;
		
		// Blur strength is half the sharpen strength per step: -10 gives ffil 0.5, +10 gives ffil
		// 1.0, +5 gives 0.5.
		if (sharpenRatio<0) {
			ffil = -(double)sharpenRatio/20.0;
		} else {
			ffil = (double)sharpenRatio/10.0;
		}
		// fori and ffil always sum to 1, so the output is a linear blend of filtered and original
		// values; ratios beyond 10 make fori negative and overshoot.
		fori = 1-ffil;
		
		int i;
		
		// each pixel is compared to a weighted average of the 5x5 pixels around it.
		// weights from top row to bottom row:
		// {1,1,2,1,1}
		// {1,2,4,2,1}
		// {2,4,8,4,2}
		// {1,2,4,2,1}
		// {1,1,2,1,1}
		
		// counted total filter weight
		int filtotal = 52;
		
		int x, y;
		int rowsize, yy, res, diff, absDiff;
		
		// copy top and bottom rows
		System.arraycopy(srcSlice, 0, destSlice, 0, Math.min(2, height)*width);
		// The two first and two last rows are copied as such.
		System.arraycopy(srcSlice, Math.max(0, height-2)*width, destSlice, Math.max(0, height-2)*width, Math.min(2, height)*width);
		// The loop starts at 2 and stops at height-3 so the 5x5 window, reaching two rows up and
		// down, stays inside the array.
		for (y=2; y<height-2; y++) {
			rowsize = width * y;
			// start of the row two lines above the current one
			yy = rowsize-width-width;
			
			// first two and last two pixels of each row are copied as such
			destSlice[rowsize] = (srcSlice[rowsize]);
			destSlice[rowsize+1] = (srcSlice[rowsize+1]);
			// Columns 0, 1, width-2 and width-1 are copied from the source.
			destSlice[rowsize+width-2] = (srcSlice[rowsize+width-2]);
			destSlice[rowsize+width-1] = (srcSlice[rowsize+width-1]);
			
			// x runs from 2 to width-3 so the window's two columns on each side stay within the
			// same row.
			for (x=2; x<width-2; x++) {
				// i is the center pixel
				i = srcSlice[rowsize+x];
				
				///// here we take avarage from each source pixel in 5x5 -matrix /////
				res = ( (  		1*srcSlice[yy  +x-2] + //
						1*srcSlice[yy  +x-1] + //
						2*srcSlice[yy  +x  ] + //
						1*srcSlice[yy  +x+1] + //
						1*srcSlice[yy  +x+2] + //
						
						1*srcSlice[yy+width+x-2] + //
						2*srcSlice[yy+width+x-1] + //
						4*srcSlice[yy+width+x  ] + //
						2*srcSlice[yy+width+x+1] + //
						1*srcSlice[yy+width+x+2] + //
					
						2*srcSlice[rowsize+x-2] + //
						4*srcSlice[rowsize+x-1] + //
						8*srcSlice[rowsize+x  ] + //
						4*srcSlice[rowsize+x+1] + //
						2*srcSlice[rowsize+x+2] + //
				
						1*srcSlice[rowsize+width+x-2] + //
						2*srcSlice[rowsize+width+x-1] + //
						4*srcSlice[rowsize+width+x  ] + //
						2*srcSlice[rowsize+width+x+1] + //
						1*srcSlice[rowsize+width+x+2] + //
						
						1*srcSlice[rowsize+width*2+x-2] + //
						1*srcSlice[rowsize+width*2+x-1] + //
						2*srcSlice[rowsize+width*2+x  ] + //
						1*srcSlice[rowsize+width*2+x+1] + //
						1*srcSlice[rowsize+width*2+x+2]  //
						)/
						filtotal );
				
				/////////////////////////////////////////////////////////////////
				
				// when sharpening, the pixel is pushed away from the average
				if ( sharpenRatio>=0 )
				{
					// When blurring, this branch is skipped and res stays the weighted average
					// itself.
					diff = i - res;
					if (diff>=-100 && diff<=100)
					{
						// Within ±100 the push is nonlinear: diff 40 adds 20, diff 60 adds
						// 60*60/50 = 72, diff 100 adds 200.
						absDiff = diff<0 ? -diff : diff;
						// At absDiff 50 both rules give 25 and 50, so the boost jumps from half to
						// full at that point.
						if (absDiff<50)
						{
							res = i + diff / 2;
						}
						else
						{
							res = i + absDiff*diff/50;
						}
					}
					else
					{
						// Beyond ±100 the difference is simply added once, e.g. diff 150 gives i +
						// 150.
						res = i + diff;
					}
				}
				
				// filtered value is blended with the original one, out of range values count as 0 or 4095
				if (res<0)
				{
					// A negative result is treated as 0, leaving only the original's share: i 1000
					// with fori 0.5 gives 500.
					destSlice[rowsize+x] = (int)((double)i * fori);
				} else if (res>4095)
				{
					// 4095 is the upper value limit; the blend uses it in place of the
					// overshooting result.
					destSlice[rowsize+x] = (int)((4095.0 * ffil) + ((double)i * fori));
				} else
				{
					destSlice[rowsize+x] = (int)(((double)res * ffil) + ((double)i * fori));
				}
			}
		}
	}
	
	
	
	
	
	
	/** Sharpens the given srcSlice into destSlice by altering the values in destSlice.
	 * 
	 * @param sharpenRatio sharpening strength, negative values blur and 0 does nothing
	 * @param srcSlice
	 * @param destSlice
	 * @param width
	 * @param height
	 */
	public static void sharpenSlice(int sharpenRatio, short[] srcSlice, short[] destSlice, int width, int height)
	{
		if ( sharpenRatio==0 )
			return;
		
		double ffil, fori;
		
		if (sharpenRatio<0) {
			ffil = -(double)sharpenRatio/20.0;
		} else {
			ffil = (double)sharpenRatio/10.0;
		}
		fori = 1-ffil;
		
		int i;
		
		// each pixel is compared to a weighted average of the 5x5 pixels around it.
		// weights from top row to bottom row:
		// {1,1,2,1,1}
		// {1,2,4,2,1}
		// {2,4,8,4,2}
		// {1,2,4,2,1}
		// {1,1,2,1,1}
		
		// counted total filter weight
		int filtotal = 52;
		
		int x, y;
		int rowsize, yy, res, diff, absDiff;
		
		// copy top and bottom rows
		System.arraycopy(srcSlice, 0, destSlice, 0, Math.min(2, height)*width);
		System.arraycopy(srcSlice, Math.max(0, height-2)*width, destSlice, Math.max(0, height-2)*width, Math.min(2, height)*width);
		// Same bounds as the int version: two border rows and columns on each side are copied.
		for (y=2; y<height-2; y++) {
			rowsize = width * y;
			// start of the row two lines above the current one
			yy = rowsize-width-width;
			
			// first two and last two pixels of each row are copied as such
			destSlice[rowsize] = (srcSlice[rowsize]);
			destSlice[rowsize+1] = (srcSlice[rowsize+1]);
			destSlice[rowsize+width-2] = (srcSlice[rowsize+width-2]);
			destSlice[rowsize+width-1] = (srcSlice[rowsize+width-1]);
			
			for (x=2; x<width-2; x++) {
				// i is the center pixel
				i = srcSlice[rowsize+x];
				
				///// here we take avarage from each source pixel in 5x5 -matrix /////
				res = ( (  		1*srcSlice[yy  +x-2] + //
						1*srcSlice[yy  +x-1] + //
						2*srcSlice[yy  +x  ] + //
						1*srcSlice[yy  +x+1] + //
						1*srcSlice[yy  +x+2] + //
						
						1*srcSlice[yy+width+x-2] + //
						2*srcSlice[yy+width+x-1] + //
						4*srcSlice[yy+width+x  ] + //
						2*srcSlice[yy+width+x+1] + //
						1*srcSlice[yy+width+x+2] + //
					
						2*srcSlice[rowsize+x-2] + //
						4*srcSlice[rowsize+x-1] + //
						8*srcSlice[rowsize+x  ] + //
						4*srcSlice[rowsize+x+1] + //
						2*srcSlice[rowsize+x+2] + //
				
						1*srcSlice[rowsize+width+x-2] + //
						2*srcSlice[rowsize+width+x-1] + //
						4*srcSlice[rowsize+width+x  ] + //
						2*srcSlice[rowsize+width+x+1] + //
						1*srcSlice[rowsize+width+x+2] + //
						
						1*srcSlice[rowsize+width*2+x-2] + //
						1*srcSlice[rowsize+width*2+x-1] + //
						2*srcSlice[rowsize+width*2+x  ] + //
						1*srcSlice[rowsize+width*2+x+1] + //
						1*srcSlice[rowsize+width*2+x+2]  //
						)/
						filtotal );
					
					/////////////////////////////////////////////////////////////////
					
					// when sharpening, the pixel is pushed away from the average
					if ( sharpenRatio>=0 )
					{
						// Same boost curve as the int version; only the clamping and final cast
						// differ.
						diff = i - res;
						if (diff>=-100 && diff<=100)
						{
							absDiff = diff<0 ? -diff : diff;
							if (absDiff<50)
							{
								res = i + diff / 2;
							}
							else
							{
								res = i + absDiff*diff/50;
							}
						}
						else
						{
							res = i + diff;
						}
					}
					
					// keep the value within 0..4095
					if (res<0)
					{
						// Here res is clamped first and then blended, unlike the int version which
						// blends the limits in each branch.
						res=0;
					} else if (res>4095)
					{
						res=4095;
					}
					
					// filtered value is blended with the original one
					destSlice[rowsize+x] = (short)(((double)res * ffil) + ((double)(srcSlice[rowsize+x]) * fori));
				}
		}
	}
	
	
	
	
	
	
	
	/** Sharpens the given srcSlice full.
	 */
	public static void sharpenSliceFull(short[] srcSlice, short[] destSlice, int width, int height)
	{
		// the difference between each pixel and a weighted average of the 5x5 pixels
		// around it is added to the pixel. weights from top row to bottom row:
		// {2,2,4,2,2}
		// {2,4,4,4,2}
		// {4,4,8,4,4}
		// {2,4,4,4,2}
		// {2,2,4,2,2}
		
		// counted total filter weight
		int filtotal = 80;
		
		// This variant has no strength parameter; the full difference from the average is always
		// added once.
		int x, y;
		int rowsize, yy, res;
		
		// copy top and bottom rows
		System.arraycopy(srcSlice, 0, destSlice, 0, Math.min(2, height)*width);
		System.arraycopy(srcSlice, Math.max(0, height-2)*width, destSlice, Math.max(0, height-2)*width, Math.min(2, height)*width);
		// Two border rows and columns on each side are copied here as well.
		for (y=2; y<height-2; y++) {
			rowsize = width * y;
			// start of the row two lines above the current one
			yy = rowsize-width-width;
			
			// first two and last two pixels of each row are copied as such
			destSlice[rowsize] = (srcSlice[rowsize]);
			destSlice[rowsize+1] = (srcSlice[rowsize+1]);
			destSlice[rowsize+width-2] = (srcSlice[rowsize+width-2]);
			destSlice[rowsize+width-1] = (srcSlice[rowsize+width-1]);
			
			for (x=2; x<width-2; x++) {
				
				///// here we take avarage from each source pixel in 5x5 -matrix /////
				res = (srcSlice[rowsize+x]+(srcSlice[rowsize+x]-(

						( 2*srcSlice[yy  +x-2] + //
						2*srcSlice[yy  +x-1] + //
						4*srcSlice[yy  +x  ] + //
						2*srcSlice[yy  +x+1] + //
						2*srcSlice[yy  +x+2] + //
						
						2*srcSlice[yy+width+x-2] + //
						4*srcSlice[yy+width+x-1] + //
						4*srcSlice[yy+width+x  ] + //
						4*srcSlice[yy+width+x+1] + //
						2*srcSlice[yy+width+x+2] + //
						
						4*srcSlice[rowsize+x-2] + //
						4*srcSlice[rowsize+x-1] + //
						8*srcSlice[rowsize+x  ] + //
						4*srcSlice[rowsize+x+1] + //
						4*srcSlice[rowsize+x+2] + //
						
						2*srcSlice[rowsize+width+x-2] + //
						4*srcSlice[rowsize+width+x-1] + //
						4*srcSlice[rowsize+width+x  ] + //
						4*srcSlice[rowsize+width+x+1] + //
						2*srcSlice[rowsize+width+x+2] + //
						
						2*srcSlice[rowsize+width*2+x-2] + //
						2*srcSlice[rowsize+width*2+x-1] + //
						4*srcSlice[rowsize+width*2+x  ] + //
						2*srcSlice[rowsize+width*2+x+1] + //
						2*srcSlice[rowsize+width*2+x+2]  //
												 )/
						filtotal ) ) );
					
					/////////////////////////////////////////////////////////////////
					
					// keep the value within 0..4095
					if (res<0)
					{
						res=0;
					} else if (res>4095)
					{
						res=4095;
					}
					
					// The value fits a short since it was clamped to 0..4095 just above.
					destSlice[rowsize+x] = (short)res;
				}
		}
	}

}
