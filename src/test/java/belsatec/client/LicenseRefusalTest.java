package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import belsatec.res.app.ResApp;

import zendania.standin.ServerStandIn;

/**
 * The full client started by its own main against the server stand-in, which refuses every
 * license: the start ends at its license refusal and opens no main window.
 */
public class LicenseRefusalTest {

	@Test
	public void startEndsAtTheLicenseRefusal() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServerStandIn.start(port, Files.createTempDirectory("standin").toFile(), RxClientFixture.USER, RxClientFixture.PASSWORD);

		// the start ends the program after the refusal: its exit is kept from ending this JVM
		AtomicInteger exit = new AtomicInteger(-1);
		// Every other permission is let through, so only exit is stopped and the finally can
		// remove this manager again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is kept before the throw, so the test can see the exit code; -1 means
				// no exit yet.
				exit.set(status);
				// Throwing stops System.exit from ending this JVM.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			RxApplication.main(new String[] { "server_host=localhost", "server_port=" + port });
			JOptionPane refusal = inDialog(JOptionPane.class, c -> true);
			assertNotNull(refusal, "no license refusal is shown");
			assertEquals(ResApp.MSG_NO_FREE_LICENSES, refusal.getMessage());

			JButton ok = find(refusal, JButton.class, b -> true);
			onEDT(() -> ok.doClick());
			// The refusal is expected to end with status 1.
			assertEquals(Boolean.TRUE, waitFor(() -> exit.get() == 1), "the start does not end after the refusal");
			assertEquals(Boolean.TRUE, waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JFrame && w.isShowing())),
					"a window stays open");
		} finally {
			// The manager is removed so that later exits in this JVM end it normally.
			System.setSecurityManager(null);
		}
	}
}
