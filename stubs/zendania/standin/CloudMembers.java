/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the cloud
 * services proxy (sellemex.iserver.ICloudServices). The cloud is the maker's sign-in service; the
 * stand-in answers as a cloud that has no account.
 */
package zendania.standin;

import ralradex.cloud.CloudResponseCarrier;

import sellemex.iserver.ICloudServices;

/**
 * A cloud with no account: every sign-in is answered 401, so no cloud services act for a user.
 */
final class CloudMembers
{
	private final StandInSession m_Session;

	CloudMembers(StandInSession _session)
	{
		m_Session = _session;
	}

	/**
	 * Returns the session's cloud services, whose sign-in answer tells the account is unknown.
	 */
	public ICloudServices getAuthenticatedCloudServices(String _userName, String _password, String _privateKey, String _publicKey)
		throws Exception
	{
		return (ICloudServices) m_Session.getProxy(ICloudServices.class);
	}

	public CloudResponseCarrier getAuthenticationResponse() throws Exception
	{
		return new CloudResponseCarrier(401, "No such cloud account", null, "");
	}
}
