/*
 * Starts one AtlasServer on a free port for the whole class and checks replies from the shipped
 * atlas over raw sockets. Each daemon request uses a fresh connection, and both request and reply
 * end with a zero byte. The line session instead starts a second server through main on another
 * port and exchanges newline-ended lines. AtlasServer.port is static, so it must be set before the
 * server is built or main is called.
 */
package org.renvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the server as main joins it, on the shipped atlas, asked over daemon connections and a line session. */
public class AtlasServerTest {
  private static AtlasServer server;
  private static int daemonPort;

  private static int freePort() throws Exception {
    // Port 0 makes the system pick an unused port, which is released when this socket closes so
    // the server can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // The server reads the static port when built, so this assignment must come before the
    // constructor.
    AtlasServer.port = daemonPort = freePort();
    server = new AtlasServer();
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stopNow();
  }

  /** one request on its own connection, ended by a 0 byte; the reply up to its 0 byte. */
  private static String ask(String request) throws Exception {
    try (Socket socket = new Socket("localhost", daemonPort)) {
      OutputStream out = socket.getOutputStream();
      out.write((request + "\0").getBytes("US-ASCII"));
      out.flush();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      // Stops at the zero terminator or at end of stream (-1), so a reply cut off by a closed
      // connection still returns what arrived.
      for (int b = in.read(); b > 0; b = in.read()) reply.write(b);
      return reply.toString("US-ASCII");
    }
  }

  @Test
  public void labelAtPoint() throws Exception {
    assertEquals("Left Cerebrum.Frontal Lobe.Precentral Gyrus.Gray Matter.Brodmann area 4", ask("1:-3,0,3"));
    assertEquals("Right Cerebrum.Parietal Lobe.Sub-Gyral.White Matter.*", ask("1:3,0,0"));
    // 9 mm lies beyond the atlas, which DatabaseTest shows spanning -5 to 5 mm, so no label gives
    // "*".
    assertEquals("*", ask("1:9,0,0"));
  }

  @Test
  public void probabilityMapLabelAtPoint() throws Exception {
    // The surrounding spaces check that processInput trims the request before splitting.
    assertEquals("Left Precentral Gyrus,0.75,Left Postcentral Gyrus,0.25", ask(" 2:-3.5,2.0,0 "));
  }

  @Test
  public void labelsAroundPoint() throws Exception {
    // With radius 2, the label with 100 hits comes before the one with 25, confirming
    // most-hits-first order.
    assertEquals("100:Left Cerebrum.Frontal Lobe.Sub-Gyral.White Matter.*;"
        + "25:Left Cerebrum.Frontal Lobe.Precentral Gyrus.Gray Matter.Brodmann area 4", ask("3:2:-3,0,0"));
    assertEquals("*", ask("3:2:50,50,50"));
  }

  @Test
  public void malformedRequests() throws Exception {
    for (String request : new String[] { "9:1,2,3", "1:10,,5", "1:a,b,c", "3:x:1,2,3", "1:1,2,3,4" }) {
      String reply = ask(request);
      // Both error forms quote the trimmed request, so the reply must contain it.
      assertTrue(reply, reply.startsWith("error:") && reply.contains(request));
    }
  }

  @Test
  public void lineSession() throws Exception {
    AtlasServer.port = freePort();
    AtlasServer.main(new String[] { "debug", "lines" });
    try (Socket socket = new Socket("localhost", AtlasServer.port)) {
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
      out.println("1:3,0,0");
      out.println("2:3,0,0");
      assertEquals("Right Cerebrum.Parietal Lobe.Sub-Gyral.White Matter.*", in.readLine());
      assertEquals("Right Postcentral Gyrus,0.9", in.readLine());
      // After "bye" the server closes the connection, which readLine reports as null.
      out.println("bye");
      assertNull(in.readLine());
    }
  }
}
