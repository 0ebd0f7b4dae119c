package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requests go through the configured proxy, also on a port above 32767.
 */
class DDXServicesTest
{
	@Test
	void requestUsesProxyOnHighPort(@TempDir File dir) throws Exception
	{
		ServerSocket proxy = null;
		for (int port = 40000; proxy == null; port++) {
			try {
				proxy = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
			}
		}
		final ServerSocket server = proxy;
		final String[] request = { "" };
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				request[0] = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
			}
		});
		t.start();
		try {
			new DDXServices("www.example.invalid", "app", "prv", "127.0.0.1", server.getLocalPort())
				.appGetInfo("app", new File(dir, "info.xml").getPath());
		} finally {
			server.close();
			t.join(5000);
		}
		assertTrue(request[0].startsWith("CONNECT www.example.invalid:443"), request[0]);
	}
}
