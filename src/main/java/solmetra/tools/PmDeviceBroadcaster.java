/*
 * Sends one UDP broadcast query and collects device replies until receiving stops. broadcast()
 * sends the QUERY_HEADER bytes to the limited-broadcast address on m_port, then loops on receive.
 * Each reply is printed as hex, and those starting with RESPONSE_HEADER are handed to deviceFound.
 * The loop ends at the first IOException, normally the socket timeout; then timeoutElapsed runs
 * and the socket is closed. Any other exception is logged and passed to handleException.
 * Subclasses supply these three callbacks and may adjust m_timeout and m_port before calling
 * broadcast.
 */
package solmetra.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ralradex.tools.RxLogWriter;

public abstract class PmDeviceBroadcaster
{
   /**
    * Bytes come from the platform default charset, so the query and the header comparison both
    * depend on it.
    */
   public static final byte QUERY_HEADER[] = "pmquery".getBytes();
   /**
    * Size of each receive buffer; a longer datagram is cut to this many bytes by DatagramSocket.
    */
   public static final int PACKET_LENGTH = 64;
   public static final int DEVICE_LISTEN_PORT = 30718;
   public static final byte RESPONSE_HEADER[] = "pmdevice".getBytes();
   protected static final int DEFAULT_TIMEOUT_MS = 10000;
   protected static final String BROADCAST_ADDR = "255.255.255.255";
   /**
    * Receive timeout in milliseconds; a value of 0 or less sets no timeout, so receive blocks
    * until it throws.
    */
   protected int m_timeout = 10000;
   protected int m_port = 30718;
   /**
    * Created anew on each broadcast() call and set back to null after the listening loop ends.
    */
   protected DatagramSocket m_socket;

   protected PmDeviceBroadcaster()
   {
   }

   public void broadcast()
   {
      try
      {
         InetAddress addr = InetAddress.getByName(BROADCAST_ADDR);
         DatagramPacket sendPacket = new DatagramPacket(QUERY_HEADER,QUERY_HEADER.length,addr,
                                                        m_port);
         m_socket = new DatagramSocket();
         m_socket.send(sendPacket);
         // Set after the send; replies that arrive before this are still queued by the socket and
         // read by the loop.
         if (m_timeout > 0)
         {
            m_socket.setSoTimeout(m_timeout);
         }
         boolean continueListening = true;
         // A fresh buffer on each pass keeps one reply's bytes from leaking into the next.
         while(continueListening)
         {
            try
            {
               byte recBuffer[] = new byte[PACKET_LENGTH];
               DatagramPacket recPacket = new DatagramPacket(recBuffer,recBuffer.length);
               m_socket.receive(recPacket);
               // getData returns the whole 64-byte buffer, so bytes past the received length stay
               // zero.
               byte msg[] = recPacket.getData();
               printMsg(msg);
               if(checkHeader(msg))
                  deviceFound(recPacket, msg);
            }
            catch(IOException ioex)
            {
               // Timeout or socket closed
               continueListening = false;
            }
         }
         // Runs after every listening loop, whether it ended by timeout or by a closed socket.
         timeoutElapsed();
         if (m_socket != null)
         {
            m_socket.close();
            m_socket = null;
         }
      }
      catch(Exception ex)
      {
        RxLogWriter.writeLogMsg("PmDeviceBroadcaster: broadcast:", ex);
         handleException(ex);
      }
   }

   protected boolean checkHeader(byte msg[])
   {
      boolean match = false;
      // A message shorter than the header can never match, so the result stays false.
      if (msg.length >= RESPONSE_HEADER.length)
      {
         match = true;
         // Compares only the header's leading bytes, so anything after "pmdevice" is ignored.
         for (int i = 0; i < RESPONSE_HEADER.length; i++)
         {
            if (msg[i] != RESPONSE_HEADER[i])
            {
               match = false;
               break;
            }
         }
      }

      return match;
   }

   protected abstract void deviceFound(DatagramPacket packet, byte msg[]);

   protected abstract void handleException(Exception e);

   protected abstract void timeoutElapsed();

   protected String getSenderIp(DatagramPacket packet)
   {
      return packet.getAddress().getHostAddress();
   }

   protected byte getByteAt(int index, byte msg[])
   {
      byte b = 0;
      // An index at or beyond the end yields 0, but a negative index throws
      // ArrayIndexOutOfBoundsException.
      if (index < msg.length)
      {
         b = (byte) (msg[index] & 0xFF);
      }
      return b;
   }

   protected void printMsg(byte msg[])
   {
      printMsg("Print", msg);
   }

   protected void printMsg(String comment, byte msg[])
   {
      String strmsg = msgToHexString(msg);
      System.out.println(comment + " : " + strmsg);
   }

   protected String msgToHexString(byte msg[])
   {
      String strmsg = null;
      if (msg != null)
      {
         StringBuffer str = new StringBuffer();
         for (int i = 0; i < msg.length; i++)
         {
            // Masking with 0xFF stops sign extension, so byte -1 gives "FF" rather than
            // "FFFFFFFF".
            String byteStr = Integer.toHexString(msg[i] & 0xFF).toUpperCase();
            while (byteStr.length() < 2)
            {
               byteStr = "0" + byteStr;
            }
            // Every byte is followed by 'x', so {0x0A, 0xFF} becomes "0AxFFx". A null array
            // returns null.
            str.append(byteStr + "x");
         }
         strmsg = str.toString();
      }
      return strmsg;
   }
}
