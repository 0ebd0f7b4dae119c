/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): answers the
 * calls on one of a session's proxies.
 */
package zendania.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers the calls on a proxy interface by member name: a public method of the same name and
 * parameter types on the members object does the work; a member listed as handed on goes to the
 * project's adapter; any other member throws a RemoteException naming it. Calls run one at a time
 * over the whole store, and the calls of the members listed as changing data are written to the
 * data folder after they ran.
 */
final class RemoteMembers implements InvocationHandler
{
	/** Members already reported as missing, so each is logged once. */
	private static final Set<String> m_Missing = Collections.synchronizedSet(new HashSet<String>());

	private final Class<?> m_Interface;
	private final Object m_Members;
	private final List<String> m_Changes;
	private final Object m_HandOn;
	private final List<String> m_HandedOn;
	private final StandInStore m_Store;

	/**
	 * @param _interface the proxy interface
	 * @param _members the object whose public methods do the work, or null
	 * @param _changes names of the members that change data, or null
	 * @param _handOn the adapter the listed members are handed on to, or null
	 * @param _handedOn names of the members handed on, or null
	 * @param _store the store the calls run on
	 */
	RemoteMembers(Class<?> _interface, Object _members, String[] _changes, Object _handOn, String[] _handedOn, StandInStore _store)
	{
		m_Interface = _interface;
		m_Members = _members;
		m_Changes = (_changes != null) ? Arrays.asList(_changes) : Collections.<String>emptyList();
		m_HandOn = _handOn;
		m_HandedOn = (_handedOn != null) ? Arrays.asList(_handedOn) : Collections.<String>emptyList();
		m_Store = _store;
	}

	@Override
	public Object invoke(Object _proxy, Method _method, Object[] _args) throws Throwable
	{
		if (_method.getDeclaringClass() == Object.class)
		{
			if (_method.getName().equals("equals"))
				return Boolean.valueOf(_proxy == _args[0]);
			if (_method.getName().equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(_proxy));
			return "server stand-in " + m_Interface.getSimpleName();
		}
		return call(_method, _args, true);
	}

	/**
	 * Runs a member of the interface.
	 *
	 * @param _method the interface's member
	 * @param _args its arguments
	 * @param _write true to write the call to the data folder if the member changes data; false
	 *        while the data folder is read back
	 */
	Object call(Method _method, Object[] _args, boolean _write) throws Throwable
	{
		String name = _method.getName();
		if (name.equals("isAlive") && _method.getParameterTypes().length == 0)
			return Boolean.TRUE;
		Object target = null;
		Method method = null;
		if (m_Members != null)
		{
			try
			{
				method = m_Members.getClass().getMethod(name, _method.getParameterTypes());
				target = m_Members;
			}
			catch (NoSuchMethodException e)
			{
				method = null;
			}
		}
		if (method == null && m_HandOn != null && m_HandedOn.contains(name))
		{
			method = _method;
			target = m_HandOn;
		}
		if (method == null)
		{
			String member = m_Interface.getSimpleName() + "." + name;
			if (m_Missing.add(member))
				System.out.println("Server stand-in: not in the stand-in: " + member);
			throw new RemoteException("not in the server stand-in: " + member);
		}
		synchronized (m_Store)
		{
			try
			{
				return method.invoke(target, _args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
			finally
			{
				// Written whether or not the call succeeded, so reading the data folder back makes
				// the same calls and hands out the same ids.
				if (_write && m_Changes.contains(name))
					m_Store.write(m_Interface, _method, _args);
			}
		}
	}
}
