/*
 * Stores one license with its modules and features in a file. Each field is written as a
 * "tag=value" line, that text is encrypted through Encrypter, and a readable summary of
 * ";"-prefixed lines is appended after the cipher text. read reverses this by decrypting into a
 * pipe and parsing lines until the EOF marker. write sets m_CLicense first, because print and
 * printPlain both read from it. Failures in either direction are printed, not thrown.
 */
package obrera.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedList;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;

/**
 * The contents of this file are saved in a specific format.
 *
 *
 */
public class LicenseFile implements Serializable
{
	private File m_File;
	/**
	 * Last license read or written; print and printPlain take their data from here.
	 */
	private CLicense m_CLicense;

	private final static char DELIM_EQUAL = '=';
	/**
	 * Marker line that ends the tagged section; read stops at the first line starting with it, so
	 * any decrypted bytes after it are ignored.
	 */
	private final static String DELIM_EOF = "EOF";


	public LicenseFile(File file)
	{
		m_File = file;
	}


	/**
	 * Starts from an empty License and module list and always returns that object, so a missing or
	 * unreadable file yields an empty license rather than null.
	 */
	public CLicense read()
	{
		License licenses = new License();
		LinkedList<CModule> ll = new LinkedList<CModule>();
		m_CLicense = new CLicense(licenses, ll);

		try
		{
			// Decryption runs to completion on this thread before any line is read, so the whole
			// decrypted text has to fit in the 4096-byte pipe buffer.
			PipedInputStream pin = new PipedInputStream(4096);
			PipedOutputStream pout = new PipedOutputStream(pin);
			FileInputStream fin = new FileInputStream(m_File);
			Encrypter.getInstance().decrypt(fin, pout);

			BufferedReader reader = new BufferedReader(new InputStreamReader(pin, "UTF-8"));
			String line = reader.readLine();
			while (line != null && !line.startsWith(DELIM_EOF))
			{
				if (!line.equals(""))
					parseValue(line, m_CLicense);

				line = reader.readLine();
			}
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return m_CLicense;
	}


	public void write(CLicense lc)
	{
		m_CLicense = lc;

		try
		{
			// The output order is fixed: the encrypted tagged text comes first, then the plain
			// summary is appended to the same stream.
			FileOutputStream fout = new FileOutputStream(m_File);
			// print fills this pipe on the same thread before encrypt drains it, so the tagged
			// text has to fit in the pipe's default buffer.
			PipedInputStream pin = new PipedInputStream();
			PipedOutputStream pout = new PipedOutputStream(pin);
			PrintStream ps = new PrintStream(pout, false, "UTF-8");
			print(ps);
			ps.flush();
			// Closing the print stream closes the pipe's write end, so encrypt reaches end of
			// stream and stops reading.
			ps.close();
			Encrypter.getInstance().encrypt(pin, fout);
			fout.flush();

			ps = new PrintStream(fout, false, "UTF-8");
			printPlain(ps);
			ps.flush();
			ps.close();
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Parses one "tag=value" line into the license
	 *
	 * @param line the line to parse
	 * @param c the license to fill
	 */
	private void parseValue(String line, CLicense c)
	{
		// A line with no "=" or one that starts with "=" is skipped. For example, "=null", which
		// print writes when the order number or unique ID is null, gives pos 0 and is ignored.
		int pos = line.indexOf(DELIM_EQUAL);
		if (pos <= 0)
			return;

		String tag = line.substring(0, pos);
		String value = line.substring(pos + 1);
		try
		{
			// A non-numeric tag or value throws NumberFormatException, which is caught below, so
			// one bad line is logged and the rest still parse. Tags 15 and 16 are tested outside
			// the else-if chain, which holds neither of them.
			int codeID = Integer.parseInt(tag);
			if (codeID == 16)
				c.getLicense().setVersion(Integer.parseInt(value));

			if (codeID == 15)
				c.getLicense().setSoftwareID(Integer.parseInt(value));

			if (codeID == 1)
				c.getLicense().setLicenseID(Integer.parseInt(value));
			else if (codeID == 2)
				c.getLicense().setName(value);
			else if (codeID == 3)
				c.getLicense().setEmail(value);
			else if (codeID == 4)
				c.getLicense().setDealer(value);
			else if (codeID == 14)
				c.getLicense().setCountry(value);
			else if (codeID == 5)
				c.getLicense().setExpiryDate(Integer.parseInt(value));
			else if (codeID == 6)
				c.getLicense().setNumberUsers(Integer.parseInt(value));
			else if (codeID == 7)
				c.getLicense().setComments(value);
			else if (codeID == 19)
				c.getLicense().setOrderNumber(value);
			else if (codeID == 18)
				c.setUniqueID(value);
			else if (codeID == 9)
			{
				// Tag 9 starts a new module, and tags 10, 12 and 17 apply to the last module
				// added. A 10, 12 or 17 line before any 9 line throws from getLast and is logged.
				// For example, "9=3" followed by "12=7" gives one module with code 3 that holds
				// feature 7.
				CModule cm = new CModule();
				cm.getModule().setModuleCode(Integer.parseInt(value));
				c.getModules().addLast(cm);
			}
			else if (codeID == 10)
				c.getModules().getLast().getModule().setNumberUsers(Integer.parseInt(value));
			else if (codeID == 12)
			{
				CModule cm = c.getModules().getLast();
				Feature f = new Feature();
				f.setFeatureCode(Integer.parseInt(value));
				cm.addFeature(f);
			}

			else if (codeID == 17)
				c.getModules().getLast().getModule().setExpiryDate(Integer.parseInt(value));
		}
		catch (Exception ex)
		{
			System.out.println("LicenseFile:parseValue:" + ex);
			ex.printStackTrace(System.out);
		}
	}


	/**
	 * Print the Information into the PrintStream
	 * The Print Stream will be a Encrypted OutputStream
	 *
	 * @param ps
	 */
	private void print(PrintStream ps)
	{
		License l = m_CLicense.getLicense();

		ps.print(15);
		ps.print(DELIM_EQUAL);
		ps.print(l.getSoftwareID());
		ps.println();

		ps.print(1);
		ps.print(DELIM_EQUAL);
		ps.print(l.getLicenseID());
		ps.println();

		// Only the tag is conditional here. With a null order number the line comes out as
		// "=null", which parseValue skips.
		if (l.getOrderNumber() != null)
			ps.print(19);

		ps.print(DELIM_EQUAL);
		ps.print(l.getOrderNumber());
		ps.println();

		ps.print(2);
		ps.print(DELIM_EQUAL);
		ps.print(l.getName());
		ps.println();

		ps.print(3);
		ps.print(DELIM_EQUAL);
		ps.print(l.getEmail());
		ps.println();

		ps.print(4);
		ps.print(DELIM_EQUAL);
		ps.print(l.getDealer());
		ps.println();

		ps.print(14);
		ps.print(DELIM_EQUAL);
		ps.print(l.getCountry());
		ps.println();

		ps.print(5);
		ps.print(DELIM_EQUAL);
		ps.print(l.getExpiryDate());
		ps.println();

		ps.print(6);
		ps.print(DELIM_EQUAL);
		ps.print(l.getNumberUsers());
		ps.println();

		ps.print(7);
		ps.print(DELIM_EQUAL);
		ps.print(l.getComments());
		ps.println();

		ps.print(16);
		ps.print(DELIM_EQUAL);
		ps.print(l.getVersion());
		ps.println();

		if (m_CLicense.getUniqueID() != null)
			ps.print(18);
		ps.print(DELIM_EQUAL);
		ps.print(m_CLicense.getUniqueID());
		ps.println();

		// Each module is written as its 9 line, then its 10 and 17 lines, then one 12 line per
		// feature. parseValue needs this order to attach each value to the right module.
		for (CModule cm : m_CLicense.getModules())
		{
			Module m = cm.getModule();

			ps.print(9);
			ps.print(DELIM_EQUAL);
			ps.print(m.getModuleCode());
			ps.println();;

			ps.print(10);
			ps.print(DELIM_EQUAL);
			ps.print(m.getNumberUsers());
			ps.println();

			ps.print(17);
			ps.print(DELIM_EQUAL);
			ps.print(m.getExpiryDate());
			ps.println();

			for (Feature f : cm.getFeatures())
			{

				ps.print(12);
				ps.print(DELIM_EQUAL);
				ps.print(f.getFeatureCode());
				ps.println();
			}
		}

		ps.print(DELIM_EOF);
		ps.println();
		ps.print(DELIM_EOF);
		ps.println();
	}


	/**
	 * Print the plain text into the OutputStream (ps)
	 *
	 * @param ps The OutputStream
	 */
	private void printPlain(PrintStream ps)
	{
		// The software ID indexes SOFTWARE_ARRAY directly, so an ID outside its range throws, and
		// write catches and prints the error.
		ps.append("\n;License for " + LicenseConstants.SOFTWARE_ARRAY[m_CLicense.getLicense().getSoftwareID()]);
		ps.append("\n;License number: ");
		ps.append(String.valueOf(m_CLicense.getLicense().getLicenseID()));
		ps.append("\n;Order Number: ");
		ps.append(m_CLicense.getLicense().getOrderNumber());
		ps.append("\n;Licensed to: ");
		ps.append(m_CLicense.getLicense().getName());
		ps.append("\n;Number of users: ");
		ps.append(String.valueOf(m_CLicense.getLicense().getNumberUsers()));
		ps.append("\n;Expiry date: ");
		ps.append(m_CLicense.getLicense().getExpiryDate() + "");
		ps.append("\n;Version: ");
		ps.append(m_CLicense.getLicense().getVersion() + "");
		for (CModule cm : m_CLicense.getModules())
		{
			Module m = cm.getModule();

			ps.append("\n;");
			ps.append(FeatureCode.fromInt(m.getModuleCode()).toString());
			// A module's user count and expiry date appear only when they are positive; each
			// feature line repeats its module's user count.
			if (m.getNumberUsers() > 0)
			{
				ps.append("(");
				ps.append(String.valueOf(m.getNumberUsers()));
				ps.append(")");
			}
			if (m.getExpiryDate() > 0)
			{
				ps.append(": ");
				ps.append(String.valueOf(m.getExpiryDate()));
			}

			for (Feature f : cm.getFeatures())
			{
				ps.append("\n;");
				ps.append(FeatureCode.fromInt(f.getFeatureCode()).toString());
				ps.append("(");
				ps.append(String.valueOf(m.getNumberUsers()));
				ps.append(")");
			}
		}
	}
}
