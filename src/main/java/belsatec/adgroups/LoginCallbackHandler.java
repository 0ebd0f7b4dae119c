package belsatec.adgroups;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler for a login with a user name and password given up front (no dialog):
 * the login module's name and password callbacks are answered with them.
 */
public class LoginCallbackHandler implements CallbackHandler
{
  /**
   * User name handed to name callbacks.
   */
  private String m_UserName;

  /**
   * Password handed to password callbacks.
   */
  private String m_Password;

  /**
   * LoginCallbackHandler constructor.
   * 
   * @param userName
   *          user name for the login
   * @param password
   *          password for the login
   */
  public LoginCallbackHandler(String userName, String password)
  {
    m_UserName = userName;
    m_Password = password;
  }

  /**
   * Answers name and password callbacks; any other callback is not supported.
   * 
   * @see CallbackHandler#handle(Callback[])
   */
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    // Callbacks are answered in array order. When an unsupported one is met, the ones before it
    // have already been filled in. A null password is handed on as null rather than converted.
    for (Callback callback : callbacks)
    {
      if (callback instanceof NameCallback)
      {
        ((NameCallback) callback).setName(m_UserName);
      }
      else if (callback instanceof PasswordCallback)
      {
        ((PasswordCallback) callback).setPassword(m_Password != null ? m_Password.toCharArray() : null);
      }
      else
      {
        // Any other callback type aborts the whole handle call, so a login module asking for more
        // than a name and password fails here.
        throw new UnsupportedCallbackException(callback);
      }
    }
  }
}
