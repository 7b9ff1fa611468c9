/*
 * Serves one client socket on its own thread through a line-based exchange. Each text line read
 * from the socket goes to a fresh RenvarelDaemonProtocol bound to the shared AtlasServer, and the
 * returned string is written back as one line. The loop ends at end of stream or on a line equal
 * to "bye" in any letter case. Then the writer, the reader and the socket are closed in that
 * order.
 */
package org.renvarel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * one connection to the Renvarel Atlas server per socket created
 * by the incoming client. each line received is parsed by the
 * {@link RenvarelDaemonProtocol} and the answer is written back.
 * this class shuts down when the client sends "bye" or closes
 * the connection.
 */
class AtlasConnection extends Thread {
  /**
   * Controls console tracing of every received and sent line; AtlasServer sets it through setDebug
   * before start.
   */
  public boolean debug = false;
  private Socket socket = null;
  private AtlasServer server;
  private BufferedReader in;
  private PrintWriter out;

  public AtlasConnection(AtlasServer server, Socket socket) {
    super("AtlasConnection");
    this.server = server;
    this.socket = socket;
  }
  
  public void setDebug(boolean b) {
    debug = b;
  }

  public void run() {
    if (debug) System.out.println("AtlasConnection.start()");
    OutputStream outStream;
    InputStream inStream;
    try {
      outStream = socket.getOutputStream();
      inStream  = socket.getInputStream();
    } catch (IOException io) {
      System.err.println("AtlasConnection: unable to open streams");
      io.printStackTrace(System.err);
      close();
      return;
    }
    if (debug) System.out.println("AtlasConnection: opened streams");
    // Auto-flush makes each println reach the client at once, so a reply is not held in the buffer
    // while the loop blocks on the next readLine.
    out = new PrintWriter(outStream, true);
    in = new BufferedReader(new InputStreamReader(inStream ));
    // One protocol instance serves the whole session, so any state it keeps lasts across this
    // client's lines and no others.
    RenvarelDaemonProtocol protocol = new RenvarelDaemonProtocol();
    protocol.setServer(server);
    String inputLine, outputLine;
    try {
      while (true) {
        inputLine = in.readLine();
        if (debug) System.out.println("AtlasConnection: received \"" + inputLine + "\"");
        // A null line means the client closed its side; "bye" is never passed to the protocol and
        // gets no reply.
        if (inputLine == null || inputLine.equalsIgnoreCase("bye")) {
          break;
        }
        outputLine = protocol.processInput(inputLine);
        if (debug) System.out.println("AtlasConnection: sending \"" + outputLine + "\"");
        out.println(outputLine);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    close();
  }

  /**
   * Each close has its own try, so an exception from one still lets the rest run. That includes
   * the exception raised when run returned before the reader and writer were created.
   */
  private void close() {
    if (debug) System.out.println("AtlasConnection.close()");
    try {
      if (debug) System.out.println("AtlasConnection: closing output");
      out.close();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      if (debug) System.out.println("AtlasConnection: closing input");
      in.close();
    } catch (Exception io) {
      io.printStackTrace();
    }
    try {
      if (debug) System.out.println("AtlasConnection: closing socket");
      socket.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
