/*
 * Callback interface whose single no-argument method, OnRefresh, implementers provide.
 */
package renvitec.cam;

public abstract interface IRefreshListenerCam
{
	public abstract void OnRefresh();
}
