/*
 * Tests the pcClusterMonitor servlet by running it in embedded Jetty under the ClusterAddress init
 * parameter and pointing it at ClusterServer processes started on daemon threads. Each test
 * deploys the servlet, fetches its answers over HTTP and checks the member list it learned. The
 * monitor keeps its list in static ctClusterMonitor fields, so these are cleared before every
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The servlet runs in Jetty as pcClusterMonitor and asks stand-in cluster servers (stubs/)
public class ClusterMonitorTest {

	static final String A = "127.0.0.1:2001,127.0.0.1:2002";
	static final String B = "127.0.0.1:2003,127.0.0.1:2004";

	private Server jetty;
	private String base;

	// A caller of returnError, as a subclass would be
	public static class ErrorMonitor extends pcClusterMonitor {
		public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// doGet may throw only IOException, so anything else returnError throws is wrapped.
			try { returnError(res); } catch (Exception e) { throw new IOException(e); }
		}
	}

	@Before
	public void reset() {
		// Without this, a list learned in one test would carry into the next deployment.
		ctClusterMonitor.ClusterList = null;
		ctClusterMonitor.lastTime = 0;
	}

	@After
	public void stop() throws Exception {
		if (jetty != null)
			jetty.stop();
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port; it is closed again so a server can bind it,
		// or so tests can name an address where nothing listens.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	// Starts a stand-in cluster server telling the given members; returns its comm port
	static int cluster(String... members) throws Exception {
		int port = freePort();
		// ClusterServer.main takes the port first and the members after it.
		final String[] args = new String[members.length + 1];
		args[0] = String.valueOf(port);
		System.arraycopy(members, 0, args, 1, members.length);
		Thread t = new Thread() {
			public void run() {
				try { ClusterServer.main(args); } catch (IOException e) { }
			}
		};
		// Daemon, because the server's accept loop never ends and must not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Waits up to about 2 s (100 tries, 20 ms apart) until the listener accepts, so the
		// servlet never asks before the server is bound.
		for (int i = 0; i < 100; i++) {
			try { new Socket("127.0.0.1", port).close(); break; }
			catch (IOException e) { Thread.sleep(20); }
		}
		return port;
	}

	void deploy(Class servlet, String clusterAddress) throws Exception {
		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(servlet);
		holder.setInitParameter("ClusterAddress", clusterAddress);
		// Loads the servlet at startup instead of on the first request.
		holder.setInitOrder(1);
		context.addServlet(holder, "/pcClusterMonitor");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/pcClusterMonitor";
	}

	void deploy(String clusterAddress) throws Exception {
		deploy(pcClusterMonitor.class, clusterAddress);
	}

	String get(String query) throws IOException {
		InputStream in = new URL(query == null ? base : base + "?" + query).openStream();
		try {
			// The delimiter "\\A" makes the whole body one token.
			return new Scanner(in, ctClusterMonitor.OutputEncoding).useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Test
	public void startFailsOverToTheFirstServerThatAnswersAndListsItsMembers() throws Exception {
		// the first server closes without a reply; the servlet must close its socket too
		final ServerSocket silent = new ServerSocket(0);
		// An array, so the anonymous thread can hand the accepted socket back.
		final Socket[] asked = new Socket[1];
		Thread t = new Thread() {
			public void run() {
				// Accepts one connection and sends nothing, so the servlet reads end of stream
				// with no reply.
				try { asked[0] = silent.accept(); asked[0].shutdownOutput(); } catch (IOException e) { }
			}
		};
		t.start();
		int live = cluster("127.0.0.1:2001,2002", "127.0.0.1:2005");
		deploy("127.0.0.1:" + silent.getLocalPort() + ",127.0.0.1:" + live);
		assertEquals("FullList<br>" + A + "<br>127.0.0.1:2005,127.0.0.1:2005<br>", get("fulllist"));
		t.join();
		asked[0].setSoTimeout(2000);
		InputStream in = asked[0].getInputStream();
		while (in.read() != -1);
		silent.close();
	}

	@Test
	public void getHandsOutEachMember() throws Exception {
		deploy("127.0.0.1:" + cluster("127.0.0.1:2001,2002", "127.0.0.1:2003,2004"));
		Set seen = new HashSet();
		for (int i = 0; i < 60 && seen.size() < 2; i++) {
			String answer = get(null);
			assertTrue(answer, answer.equals(A) || answer.equals(B));
			seen.add(answer);
		}
		assertEquals(2, seen.size());
	}

	@Test
	public void noResponseDropsTheMemberAndReconnectsWhenNoneIsLeft() throws Exception {
		String c = "127.0.0.1:2005,127.0.0.1:2006";
		deploy("127.0.0.1:" + cluster("127.0.0.1:2005,2006", "127.0.0.1:2003,2004"));
		// Reporting 2005 removes it and leaves B as the only member to hand out.
		assertEquals(B, get("noresponse^^127.0.0.1:2005,2006"));
		get("noresponse^^127.0.0.1:2009,2010");
		// Reporting an address that is not in the list leaves the list unchanged.
		assertEquals("FullList<br>" + B + "<br>", get("fulllist"));
		String answer = get("noresponse^^127.0.0.1:2003,2004");
		// Once the last member is gone the list is fetched again, so either member may come back.
		assertTrue(answer, answer.equals(B) || answer.equals(c));
	}

	@Test
	public void recheckDropsDeadMembersAndAsksTheNextThatAnswers() throws Exception {
		int next = cluster("127.0.0.1:2007,2008");
		// The first member's comm port has no listener, so only the second member, which reports
		// next's list, can give the expected answer.
		int first = cluster("127.0.0.1:2001," + freePort(), "127.0.0.1:2003," + next);
		deploy("127.0.0.1:" + first);
		ctClusterMonitor.lastTime = 0;
		assertEquals("FullList<br>127.0.0.1:2007,127.0.0.1:2008<br>", get("fulllist"));
	}

	@Test
	public void noClusterGivesTheDefaultAndAnEmptyList() throws Exception {
		deploy("127.0.0.1:" + freePort());
		// With no server answering, the servlet returns A and lists no members.
		assertEquals(A, get(null));
		assertEquals("FullList<br>", get("fulllist"));
	}

	@Test
	public void returnErrorNamesTheClusterAddress() throws Exception {
		String address = "127.0.0.1:" + freePort();
		deploy(ErrorMonitor.class, address);
		assertTrue(get(null).contains("does not appear to be running at <b>" + address + "</b>"));
	}

	@Test
	public void addressesAreParsed() {
		ClusterElement full = new ClusterElement("127.1.2.3:2001,2002");
		assertEquals("127.1.2.3", full.ip);
		assertEquals((127L << 24) + (1 << 16) + (2 << 8) + 3, full.ipNumber);
		assertEquals("127.1.2.3:2001,127.1.2.3:2002", full.ipAndPorts);
		assertEquals("127.1.2.3:2005,127.1.2.3:2005", new ClusterElement("127.1.2.3:2005").ipAndPorts);

		ctClusterMonitor monitor = new pcClusterMonitor();
		// The space after the comma must not end up in the second IP.
		String address = "127.0.0.1:2002, 127.0.0.2:2004";
		assertEquals("127.0.0.2", monitor.getClusterIPs(address)[1]);
		assertEquals(2, monitor.getClusterIPs(address).length);
		assertEquals(2004, monitor.getClusterCommPorts(address)[1]);
		assertEquals(2002, monitor.getClusterCommPorts(address)[0]);
	}
}
