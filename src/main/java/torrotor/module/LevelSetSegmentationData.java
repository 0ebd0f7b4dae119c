package torrotor.module;

import java.util.Arrays;

import javax.vecmath.Vector3d;

/**
 * Phi and temp are parallel float buffers of m_zs slices with m_xs * m_ys entries each; phi below
 * zero marks the segmented region.
 */
public class LevelSetSegmentationData {
	//Fields
	//*************************************************************************************************************************************************************************************************
	public static final float BASE_LEVEL = 1600.0f;
	short[][] m_image;
	int m_xs;
	int m_ys;
	int m_zs;
	double m_xres;
	double m_yres;
	double m_zres;
	float [][] m_phi;
	float [][] m_temp;
	//*************************************************************************************************************************************************************************************************
	//Constructors
	//*************************************************************************************************************************************************************************************************
	public LevelSetSegmentationData(short[][] volume, int xs, int ys, int zs, double xres, double yres, double zres){
		m_image = volume;
		m_xs = xs;
		m_ys = ys;
		m_zs = zs;
		m_xres = xres;
		m_yres = yres;
		m_zres = zres;
		
		m_phi = new float [m_zs][m_xs*m_ys];
		m_temp = new float [m_zs][m_xs*m_ys];
		
		clearPhi();
	}
	//*************************************************************************************************************************************************************************************************
	//Methods
	//*************************************************************************************************************************************************************************************************
	public void initialize(){
		
	}
	public float getSpeedTrad(int x, int y, int z, float brush){
		// The arctangent plus about pi/2, times about 1/pi, maps intensity above brush toward 1
		// and below toward 0; speed2 does not affect the result.
		float speed1 = (float) (Math.atan(  0.01 * (m_image[z][m_xs*y  + x]  -brush  ) ) + 1.5707950);
		speed1 *= 0.31831F;
		float Dx = m_image[z][m_xs*y+x+1]-m_image[z][m_xs*y+x-1];
		float Dy = m_image[z][m_xs*y+x+m_xs]-m_image[z][m_xs*y+x-m_xs];
		float D = Dx*Dx+Dy*Dy;
		float speed2 = 1F-((float) Math.atan(D))*(2/(float)Math.PI);
		speed1 = Math.max(0, Math.min(1, speed1));
		return(speed1);
	}
	/**
	 * calculates current speed value for given x, y , z coordinates of the data
	 * @param x
	 * @param y
	 * @param z
	 * @param brush
	 * @return
	 */
	public float getSpeed(int x, int y, int z, float brush) {   
		// Neighbour indices x+-1, y+-1 and z+-1 are read, so callers must keep x, y and z at least
		// one voxel from every border; voxels below brush do not move.
		if (m_image[z][m_xs*y+x]-brush < 0F)
			return 0F;
		// Speed falls as the squared central-difference gradient grows, e.g. gradient sum 3 gives
		// 1/(1+3) = 0.25.
		float speed = 1/(1 + (
			((float)m_image[z][m_xs*y+x+1]-m_image[z][m_xs*y+x-1]) *
		    ((float)m_image[z][m_xs*y+x+1]-m_image[z][m_xs*y+x-1]) +
		    ((float)m_image[z][m_xs*y+x+m_xs]-m_image[z][m_xs*y+x-m_xs]) *
		    ((float)m_image[z][m_xs*y+x+m_xs]-m_image[z][m_xs*y+x-m_xs]) +
		    ((float)m_image[z+1][m_xs*y+x]-m_image[z-1][m_xs*y+x]) *
		    ((float)m_image[z+1][m_xs*y+x]-m_image[z-1][m_xs*y+x])));
		return(Math.max(0, Math.min(1, speed)));
	}
	
	/**
	 * calculates and returns the gradient magnitude
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public float getGradientMagnitude(int x, int y, int z) {
		// Uses the same neighbours as getSpeed and needs the same one-voxel border.
		float xgrad = m_image[z][m_xs*y+x+1]-m_image[z][m_xs*y+x-1];
		float ygrad = m_image[z][m_xs*y+x+m_xs]-m_image[z][m_xs*y+x-m_xs];
		float zgrad = m_image[z+1][m_xs*y+x]-m_image[z-1][m_xs*y+x];
		return((float)Math.sqrt(xgrad*xgrad + ygrad*ygrad + zgrad*zgrad));
	}
	
	public float[][] getPhi(){
		return m_phi;
	}
	/**
	 * returns whether the given position lies within the volume and inside the segmented region (phi < 0)
	 * @param pos
	 * @return
	 */
	public boolean isInside(Vector3d pos){
		if( pos.x < 0 || pos.y < 0 || pos.z < 0 
			|| pos.x >= m_xs || pos.y >= m_ys || pos.z >= m_zs)
				return(false);
			// Bounds are checked before truncation, so fractions like 2.7 pick voxel 2.
			int x = (int)pos.x;
			int y = (int)pos.y;
			int z = (int)pos.z;
			return(m_phi[z][y*m_xs+x] < 0.0F);
	}
	/**
	 * returns whether the given voxel lies inside the segmented region (phi < 0)
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public boolean isInside(int x, int y, int z){
		return(m_phi[z][y*m_xs+x] < 0.0F);
	}
	/**
	 * Swaps buffers instead of copying, so anyone holding the array from getPhi keeps the previous
	 * buffer.
	 */
	public void swapPhi(){
		float[][] temp1 = m_temp;
		m_temp = m_phi;
		m_phi = temp1;
	}
	/**
	 * clears the data for the current segmentation process.
	 */
	public void clearPhi(){
		
		for(int i = 0; i < m_phi.length; i++){
			// A value of 1 is positive, so after clearing no voxel counts as inside.
			Arrays.fill(m_phi[i], 1f);
			Arrays.fill(m_temp[i], 1f);
		}		
    	
	}
}
