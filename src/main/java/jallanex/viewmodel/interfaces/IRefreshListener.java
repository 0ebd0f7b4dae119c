/*
 * Callback that is run when views need refreshing.
 */
package jallanex.viewmodel.interfaces;

public interface IRefreshListener {
	public void OnRefresh();
}
