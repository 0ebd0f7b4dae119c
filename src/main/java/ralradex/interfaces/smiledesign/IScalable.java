package ralradex.interfaces.smiledesign;

/**
 * Applies a scale factor, a rotation delta and an x/y translation.
 */
public interface IScalable {
	
	public void scalableScale(double _scale);
	public void scalableRotate(double _delta_angle);
	public void scalableTranslate(double _delta_x, double _delta_y);
}
