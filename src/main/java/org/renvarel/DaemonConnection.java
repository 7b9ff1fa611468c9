/*
 * Answers exactly one request per connection. It waits until a minimum number of bytes is
 * buffered, then reads bytes until a zero byte or end of stream. The resulting string goes to a
 * fresh RenvarelDaemonProtocol bound to the server, and the reply is written followed by a single
 * zero byte. Each byte becomes one char and each reply char is written as its low 8 bits, so the
 * exchange is single-byte text. The connection closes after the reply, so a client reconnects for
 * every request.
 */
package org.renvarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * one connection to the Renvarel Atlas server per socket created
 * by the incoming client. the server accepts requests, then 
 * forks this class's run() method, then returns to the socket 
 * listening state. this class shuts down after the request 
 * has been responded to.
 */
class DaemonConnection extends Thread {
  /**
   * Enables console tracing; set by AtlasServer before start.
   */
  public boolean debug = false;
  private Socket socket = null;
  private AtlasServer server;
  private InputStream inStream;
  private OutputStream outStream;

  public DaemonConnection(AtlasServer server, Socket socket) {
    super("DaemonConnection");
    this.server = server;
    this.socket = socket;
  }

  public void setDebug(boolean b) {
    debug = b;
  }

  public void run() {
    if (debug) System.out.println("DaemonConnection.start()");
    try {
      outStream = socket.getOutputStream();
      inStream  = socket.getInputStream();
    } catch (IOException io) {
      System.err.println("DaemonConnection: unable to open streams");
      io.printStackTrace(System.err);
      close();
      return;
    }
    if (debug) System.out.println("DaemonConnection: opened streams");
    // Reading does not begin until available() reports at least this many bytes, so a request with
    // its terminator is expected to be at least 7 bytes. The loop below polls until then.
    int minRequestSize = 7;
    try {
      while (inStream.available() < minRequestSize);
    } catch (Exception e) {
      e.printStackTrace();
      close();
      return;
    }
    // Built one char per byte, so byte values 1 to 255 become the chars with the same codes.
    String in = "";
    try {
      while (true) {
        int b = inStream.read();
        if (b <= 0)                                     // the 0 byte or the end of the stream
          break;
        in += (char) b;
      }
    } catch (Exception e) {
      e.printStackTrace();
      close();
      return;
    }
    if (debug) System.out.println("DaemonConnection: received \"" + in + "\"");
    RenvarelDaemonProtocol protocol = new RenvarelDaemonProtocol();
    protocol.setServer(server);
    // The protocol instance is discarded after this single call, so nothing carries over between
    // requests.
    String out = protocol.processInput(in);
    if (debug) System.out.println("DaemonConnection: sending \"" + out + "\"");
    // OutputStream.write keeps only the low 8 bits of each char, so chars above 255 do not survive
    // intact.
    char [] chars = out.toCharArray();
    try {
      for (int i = 0; i < chars.length; i++) {
        outStream.write(chars[i]);
      }
      // The trailing zero byte mirrors the request terminator, telling the client where the reply
      // ends.
      outStream.write(0x0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    close();
  }

  /**
   * Each resource is closed in its own try, so a failure on one still lets the socket be closed.
   */
  private void close() {
    if (debug) System.out.println("DaemonConnection.close()");
    try {
      if (debug) System.out.println("DaemonConnection: closing output");
      outStream.close();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      if (debug) System.out.println("DaemonConnection: closing input");
      inStream.close();
    } catch (Exception io) {
      io.printStackTrace();
    }
    try {
      if (debug) System.out.println("DaemonConnection: closing socket");
      socket.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
