package sellemex.iclient;

import sellemex.types.CImagingPlan;

/**
 * Told when an imaging plan has changed (see CImagingPlan.planChanged).
 */
public interface IPlanChangeListener
{
	/**
	 * Called with the plan that changed.
	 */
	public void imagingPlanChanged(CImagingPlan _plan);
}
