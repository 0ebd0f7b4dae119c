/*
 * Refines rough corner positions to sub-pixel accuracy by iterating a gradient-based solve over a
 * Gaussian-weighted window around each corner. The list overload packs the points into a two-row
 * matrix and refines them against the first image channel. It then unpacks the result back into
 * points.
 */
package drabero;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import tallelio.MAT;

public class CornerFinder {
	
	public static LinkedList<Point2d> cornerFinder2(LinkedList<Point2d> corners, BufferedImage image, int nWinX, int nWinY, double deadRegionX, double deadRegionY) {
		MAT[] iimage = MAT.BufferedImage2MAT(image);
		MAT icorners = MAT.MAT();
		// Row 1 holds x and row 2 holds y, one column per corner; refined values are read back in
		// the same layout.
		for (Point2d p : corners) icorners = MAT.MAT(icorners, MAT.MAT(p.x, MAT.$, p.y));
		MAT ocorners = cornerFinder2(icorners, iimage[0], nWinX, nWinY, deadRegionX, deadRegionY);
		LinkedList<Point2d> ret = new LinkedList<Point2d>();
		for (int i=1;i<=MAT.columns(ocorners);i++) {
			ret.add(new Point2d(ocorners.gets(1,i),ocorners.gets(2,i)));
		}
		return ret;
	}
	
	private static double sqr(double x) {
		return x*x;
	}

	public static MAT cornerFinder2(MAT corners, MAT image, int nWinX, int nWinY, double deadRegionX, double deadRegionY) {
		// Each corner becomes one row, with columns swapped so column 1 is compared against image
		// rows and column 2 against image columns.
		MAT corners2 = corners.transp();
		corners2 = MAT.fliplr(corners2);
		
		int maxcount = 10;
		
		int win_w = 2 * nWinX + 1;
		int win_h = 2 * nWinY + 1;
		
		// Gaussian weighting mask over the search window
		MAT maskMat = MAT.zeros(new Number[]{win_w,win_h});
		
		for( int c = 0; c < win_w; c++ )
		{
			for( int r = 0; r < win_h; r++ )
			{
				// Each axis weight is exp(-(offset/n)^2); with nWinX = 5, a column five cells from
				// the centre gets exp(-1), about 0.37.
				double d = MAT.exp(-sqr((double)(c-nWinX)/nWinX))*MAT.exp(-sqr((double)(r-nWinY)/nWinY));
				maskMat.set(c+1, r+1, d);
			}
		}
		// The central block is zeroed only when both dead sizes are positive and leave at least
		// two cells of window on each side.
		if(deadRegionX > 0 && deadRegionY > 0 && (nWinX-deadRegionX) >= 2 && (nWinY-deadRegionY) >= 2)
		{
			int dx = (int)deadRegionX;
			int dy = (int)deadRegionY;
			for( int i = -dx ; i <= dx; i++ )
				for(int j = -dy; j <= dy; j++ )
					maskMat.set(win_w/2+i+1,win_h/2+j+1,0);
		}
		
		
		// cX and cY give each cell's offset from the window centre; adding the current estimate
		// turns these into absolute positions.
		MAT cX = MAT.ones(win_w,win_h);
		for( int c = 0; c < win_w; c++ )
		{
			for( int r = 0; r < win_h; r++ )
			{
				cX.set(c+1,r+1,c-nWinX);		       	
			}
		}
		
		MAT cY = MAT.ones(win_w,win_h);
		for( int c = 0; c < win_w; c++ )
		{
			for( int r = 0; r < win_h; r++ )
			{
				cY.set(c+1,r+1,r-nWinY);
			}
		}
		
		double coeff = 0.005;
		int count;
		
		MAT p = MAT.MAT(corners2);
		
		double eps = coeff;
		
		MAT err_max = MAT.zeros(new Number[]{1,MAT.rows(corners2)});
		// optimization loop
		for (int i=1;i<=MAT.rows(p);i++) {
			MAT dp = MAT.MAT(eps+1);
			// dp starts above eps, so each corner gets at least one pass; further passes run while
			// the step norm exceeds eps, up to maxcount.
			for(count = 0 ; MAT.norm(dp) > eps && count < maxcount; count++) {
				double x = p.gets(i,1);
				double y = p.gets(i,2);
				
				double rx = MAT.round(x);
				double ry = MAT.round(y);
						
				double dx = x - rx;
				double dy = y - ry;
				
				MAT wx = null;
				MAT wy = null;
				// These are fractional-shift weights: dx = 0.3 gives [0.3, 0.7, 0] and dx = -0.2
				// gives [0, 0.8, 0.2].
				if (dx > 0) {
					wx = MAT.MAT(dx, 1.0-dx, 0).transp();
				} else {
					wx = MAT.MAT(0, 1.0+dx, -dx).transp();
				}
				
				if (dy > 0) {
					wy = MAT.MAT(dy, 1.0-dy, 0);
				} else {
					wy = MAT.MAT(0, 1.0+dy, -dy);
				}
						
				double rxb;
				double rxe;
				// The patch spans 2n+5 pixels and slides inward at image edges, so the fixed crops
				// below stay valid.
				if (rx - nWinX - 2 < 1) {
					rxb = 1;
					rxe = 2*nWinX + 5;
				} else if (rx + nWinX + 2 > MAT.rows(image)) {
					rxb = MAT.rows(image)-2*nWinX-4;
					rxe = MAT.rows(image);
				} else {
					rxb = rx - nWinX - 2;
					rxe = rx + nWinX + 2;
				}
				double ryb;
				double rye;
				if (ry - nWinY - 2 < 1) {
					ryb = 1;
					rye = 2*nWinY + 5;
				} else if (ry + nWinY + 2 > MAT.columns(image)) {
					ryb = MAT.columns(image)-2*nWinY-4;
					rye = MAT.columns(image);
				} else {
					ryb = ry - nWinY - 2;
					rye = ry + nWinY + 2;
				}
				MAT subPixel = image.get(MAT.range(rxb, rxe), MAT.range(ryb, rye));
				MAT subPixelX = MAT.conv2(MAT.conv2(subPixel, wx, "same"), wy, "same");
			    subPixelX = subPixelX.get(MAT.range(2,2*nWinX+4),MAT.range(2,2*nWinY+4));
				MAT[] g = MAT.gradient(subPixelX);
				MAT dIx = g[0];
				MAT dIy = g[1];
				dIx = dIx.get(MAT.range(2,2*nWinX+2), MAT.range(2,2*nWinY+2));
				dIy = dIy.get(MAT.range(2,2*nWinX+2), MAT.range(2,2*nWinY+2));
				MAT pos_cX = cX.plus(x);
				MAT pos_cY = cY.plus(y);
				MAT Ix2 = dIx.$times(dIx).$times(maskMat);
				MAT Iy2 = dIy.$times(dIy).$times(maskMat);
				MAT Ixy = dIx.$times(dIy).$times(maskMat);
				
				double xsum = MAT.scalar(MAT.sum(MAT.sum(Ix2.$times(pos_cX).plus(Ixy.$times(pos_cY)))));
				double ysum = MAT.scalar(MAT.sum(MAT.sum(Ixy.$times(pos_cX).plus(Iy2.$times(pos_cY)))));
				MAT dx2 = MAT.MAT(xsum,ysum);
							
				double a = MAT.scalar(MAT.sum(MAT.sum(Ix2)));
				double b = MAT.scalar(MAT.sum(MAT.sum(Ixy)));
				double c = MAT.scalar(MAT.sum(MAT.sum(Iy2)));
				
				// Cramer's rule solves [a b; b c] times position = [xsum; ysum] to give the new
				// estimate.
				double tmp = a*c-b*b;
				
				MAT dx3 = MAT.MAT((c*xsum-b*ysum)/tmp, (a*ysum-b*xsum)/tmp);
				MAT abc = new MAT(a,b,MAT.$,b,c);
				MAT[] result = MAT.svd3(abc);
				MAT v = result[2];
				
				// A singular value ratio above 50 marks a nearly one-directional gradient, so the
				// estimate is corrected along the second singular vector.
				if (result[1].gets(1,1)/result[1].gets(2,2) > 50) {
					MAT dirI = p.get(i,MAT.$);
					MAT dir = v.get(MAT.$,2).transp();
					MAT dif = dirI.minus(dx3).$times(dir);
					MAT proj = dif.times(dir);
					MAT dxNew = MAT.sum(proj);
								
					dx3 = dx3.plus(dxNew);
				}
				dp = p.get(i, MAT.$).minus(dx3);
				p.set(i,MAT.$,dx3);
			}
		}
		// Corners that moved farther than the window half size on either axis are put back at
		// their start.
		for (int i=1;i<=MAT.rows(p);i++)
		   if (MAT.abs(p.gets(i,1)-corners2.gets(i,1)) > nWinX || MAT.abs(p.gets(i,2)-corners2.gets(i,2)) > nWinY) {
			   p.set(i, 1, corners2.get(i, 1));
			   p.set(i, 2, corners2.get(i, 2));
		   }
		
		p = MAT.fliplr(p);
		p = p.transp();
		
		return p;
	}
	
}
