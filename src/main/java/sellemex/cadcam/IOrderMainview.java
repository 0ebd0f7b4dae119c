/*
 * Lets other code ask a view to refresh its restoration list.
 */
package sellemex.cadcam;

public interface IOrderMainview {
	public void updateRestorationList();

}
