/*
 * Parses a voxel volume held in a byte array: an eight-line text header, each line ended by a line
 * feed, followed by raw voxel bytes. load3DData fills the resolution, grid size, shell size,
 * offset, scale, colour and byte count fields from the header, then copies the voxel block into
 * m_VoxelData. The size, offset and data getters reflect a file only after load3DData has run;
 * before that they return the field defaults.
 */
package sellemex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import ralradex.tools.RxLogWriter;

public class VoxelFileReader implements IVoxelSource
{

    /**
     * Holds the bytes copied by the last load3DData call; null until then.
     */
    protected byte[] m_VoxelData;
    /**
     * A header line that lacks the matching token leaves its field unchanged, so 400, 0.025 and 1
     * act as defaults and a second load keeps any value the new header does not set.
     */
    protected int m_OrigRes = 400;

    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    protected int m_ColorR = 0, m_ColorG = 0, m_ColorB = 0;
    protected int m_ByteCount = 0;

    protected double m_ShellSize = 0.025, m_VoxelingOffsetX = 0, m_VoxelingOffsetY = 0,
            m_VoxelingOffsetZ = 0, m_VoxelingScale = 1;

    @Override
    public int getVoxelizingRes()
    {
        return m_OrigRes;
    }

    @Override
    public int getSizeX()
    {
        return m_XSize;
    }

    @Override
    public int getSizeY()
    {
        return m_YSize;
    }

    @Override
    public int getSizeZ()
    {
        return m_ZSize;
    }

    @Override
    public double getVoxelizingOffsetX()
    {
        return m_VoxelingOffsetX;
    }

    @Override
    public double getVoxelizingOffsetY()
    {
        return m_VoxelingOffsetY;
    }

    @Override
    public double getVoxelizingOffsetZ()
    {
        return m_VoxelingOffsetZ;
    }

    @Override
    public double getVoxelingScale()
    {
        return m_VoxelingScale;
    }

    @Override
    public byte[] load3DData(byte[] _voxelCTFile)
    {
        int lineNr = 0;
        int i = 0, data;
        StringBuffer text = new StringBuffer();
        // read header
        for (lineNr = 0; lineNr < 8; ++lineNr)
        {
            // Collects one header line up to its line feed; a carriage return before the feed is
            // dropped later because StringTokenizer's default delimiters include it.
            while (i < _voxelCTFile.length && (_voxelCTFile[i] & 0xff) != 0x0A)
                text.append((char) _voxelCTFile[i++]);

            if (lineNr == 1)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    // A non-numeric token makes parseInt or parseDouble throw
                    // NumberFormatException, which leaves load3DData with the earlier fields
                    // already set.
                    if (data == 1)
                        m_OrigRes = Integer.parseInt(entry);

                    ++data;
                }
            }
            else if (lineNr == 2)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_XSize = Integer.parseInt(entry);
                    else if (data == 2)
                        m_YSize = Integer.parseInt(entry);
                    else if (data == 3)
                        m_ZSize = Integer.parseInt(entry);

                    ++data;
                }
            }
            else if (lineNr == 3)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_ShellSize = Double.parseDouble(entry);

                    ++data;
                }
            }
            else if (lineNr == 4)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_VoxelingOffsetX = Double.parseDouble(entry);
                    if (data == 2)
                        m_VoxelingOffsetY = Double.parseDouble(entry);
                    if (data == 3)
                        m_VoxelingOffsetZ = Double.parseDouble(entry);

                    ++data;
                }
            }
            else if (lineNr == 5)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_VoxelingScale = Double.parseDouble(entry);

                    ++data;
                }
            }
            else if (lineNr == 6)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_ColorR = Integer.parseInt(entry);
                    if (data == 2)
                        m_ColorG = Integer.parseInt(entry);
                    if (data == 3)
                        m_ColorB = Integer.parseInt(entry);

                    ++data;
                }
            }
            else if (lineNr == 7)
            {
                data = 0;
                StringTokenizer stk = new StringTokenizer(text.toString());
                while (stk.hasMoreTokens())
                {
                    String entry = stk.nextToken();
                    if (data == 1)
                        m_ByteCount = Integer.parseInt(entry);

                    ++data;
                }
            }

            // Clearing the buffer keeps the lines apart; without it each line would still hold the
            // text of all the earlier lines.
            text.delete(0, text.length() - 0);
            ++i; // skip the line feed
        }

        // read voxel data then
        int remaining = Math.max(0, _voxelCTFile.length - i);
        // After the header, i points just past the eighth line feed, or past the end of a
        // truncated array, which the clamps absorb. Example: 1000 bytes announced with 880 left
        // gives 880, and a negative byte count gives 0.
        int count = Math.max(0, Math.min(m_ByteCount, remaining));
        m_VoxelData = new byte[count];
        for (int j = 0; j < count; ++j)
            m_VoxelData[j] = _voxelCTFile[i + j];

        return m_VoxelData;
    }

    @Override
    public byte[] getVoxelData()
    {
        return m_VoxelData;
    }

    /**
     * Reads a whole file into an array sized by File.length; a file over Integer.MAX_VALUE bytes
     * is logged and yields null.
     */
    private byte[] getBytesFromFile(File _file) throws IOException
    {
        InputStream is = new FileInputStream(_file);
        // Get the size of the file
        long length = _file.length();
        if (length > Integer.MAX_VALUE)
        {
            RxLogWriter.writeLogMsg("VoxFileReader:getBytesFromFile() -  File is too large to process");
            return null;
        }
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop keeps filling from the next offset
        // until the array is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length)
        {
            // A short read is only logged; the unfilled tail stays zero and the array is still
            // returned.
            RxLogWriter.writeLogMsg("VoxFileReader:getBytesFromFile() - Could not completely read file "
                    + _file.getName());
        }
        is.close(); // Close the input stream and return bytes

        return bytes;
    }

}
