package sytavio.auxs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLKit {

  public SQLKit( String host, String user, String pwd )
  {
		try
    {
			// Load the JDBC driver and establish a connection.
      String	driver= "com.microsoft.jdbc.sqlserver.SQLServerDriver";
      // The password travels inside the URL, so this string must not be logged.
      String	url= "jdbc:microsoft:sqlserver://" + host + ";User=" + user + ";Password=" + pwd;

			System.out.println( "driver: " + driver );
			// The password is left out of the log
			System.out.println( "url: " + "jdbc:microsoft:sqlserver://" + host + ";User=" + user );

			Class.forName( driver );

			// On failure the exception is printed and rethrown, so no kit exists without a
			// connection.
			m_Connection= DriverManager.getConnection( url );

      System.out.println( "Database connection established." );
    }
		catch(ClassNotFoundException e ) //Handle errors for Class.forName
    {
      System.out.println( e );
      throw new IllegalStateException( "JDBC driver not found", e );
    }
		catch( java.sql.SQLException e )
    {
      System.out.println( "SQL exception: " + e.getMessage() );
      throw new IllegalStateException( "Database connection failed", e );
    }

	}

	public ResultSet executeQuery( String sql )
  {
		try
    {
			// Statement and ResultSet are not closed here; the caller owns the returned ResultSet.
			// Returns null on SQL error.
			Statement	st= m_Connection.createStatement();
			return st.executeQuery( sql );
		}
		catch( java.sql.SQLException e )
    {
			System.out.println( e );
		}

		return null;
	}

	private Connection	m_Connection;
}
