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

			// On failure the exceptions are only printed and m_Connection stays null, so later
			// executeQuery calls throw NullPointerException.
			m_Connection= DriverManager.getConnection( url );

      System.out.println( "Database connection established." );
    }
		catch(ClassNotFoundException e ) //Handle errors for Class.forName
    {
      System.out.println( e );
    }
		catch( java.sql.SQLException e )
    {
      System.out.println( "SQL exception: " + e.getMessage() );
    }

	}

	public ResultSet executeQuery( String sql )
  {
		try
    {
			// Statement and ResultSet are not closed here; the caller owns the returned ResultSet.
			// Returns null on SQL error.
			Statement	st= m_Connection.createStatement();
			ResultSet	rs= st.executeQuery( sql );
			return rs;
		}
		catch( java.sql.SQLException e )
    {
			System.out.println( e );
		}

		return null;
	}

	private Connection	m_Connection;
}
