/*
 * Listens on a fixed TCP port and starts one thread per accepted client. The thread is a
 * line-based AtlasConnection when the last argument is "lines", and a zero-terminated
 * DaemonConnection otherwise. The constructor binds the socket and loads two Database instances
 * before the accept loop begins. Connection threads query them through the synchronized lookup
 * methods, which run one lookup at a time on this server object.
 */
package org.renvarel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.brainmap.util.Foci;

/**
 * this class waits for new connections to the server port, then forks
 * threads to handle those connections. the thread listens for commands
 * which are parsed by the {@link RenvarelDaemonProtocol} protocol class,
 * then writes its output (if any) back to the socket connection.
 */
public class AtlasServer extends Thread {
  private ServerSocket serversocket;
  /**
   * Read only when the constructor binds, so a new value must be set before the server is
   * constructed.
   */
  public static int port = 1600;
  private Database tal;
  private Database spam;
  private String talName = "Renvarel_original.nii";
  private String spMapName = "SPMap_database.nii";
  /**
   * Static so that main can set it before construction, letting the constructor's load messages
   * honour it.
   */
  private static boolean debug = false;
  private boolean lines = false;
  
  public static void main(String[] args) {
    // "debug" is checked only in the first argument and "lines" only in the last, so "debug lines"
    // enables both.
    if (args.length > 0 && "debug".equals(args[0])) {
      debug = true;
    }
    AtlasServer server = new AtlasServer();
    // Set after construction but before start, which is the only point where run reads it.
    server.lines = args.length > 0 && "lines".equals(args[args.length - 1]);
    server.start();
  }

  public AtlasServer() {
    try {
      // A bind failure ends the whole process with status -1, so no server runs without a socket.
      serversocket = new ServerSocket(port);
    } catch (IOException io) {
      System.err.println(io.toString());
      System.exit(-1);
    }
    if (debug) System.out.print("AtlasServer: loading Renvarel data ");
    tal = new Database();
    tal.load(talName);
    if (debug) System.out.println(tal.loaded);
    if (debug) System.out.print("AtlasServer: loading structural probability data ");
    spam = new Database();
    // Must be set before load, which reads it to split label lines on commas instead of dots.
    spam.ProbabilisticDatabase = true;
    spam.load(spMapName);
    if (debug) System.out.println(spam.loaded);
  }

  public void run() {
    while (true) {
      Socket socket;
      try {
        if (debug) System.out.println("AtlasServer is listening on port " + port);
        socket = serversocket.accept();
      } catch (IOException e) {
        e.printStackTrace();
        // Accept throws once stopNow closes the socket, which ends this loop and the thread.
        return;
      }
      try {
        if (debug) System.out.println("AtlasServer: socket being opened");
        if (lines) {
          AtlasConnection session = new AtlasConnection(this, socket);
          session.setDebug(debug);
          session.start();
          continue;
        }
        DaemonConnection connection = new DaemonConnection(this, socket);
        connection.setDebug(debug);
        connection.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Closing the server socket wakes the accept blocked in run with an exception, which ends that
   * thread.
   */
  public void stopNow() { 
    try {
      serversocket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** returns the label at the point in the Structural Probability Map database. */
  public synchronized TDLabel getSPMapLabel(Foci f) {
    return spam.findLabel(f);
  }

  /** returns the label at the point in the Renvarel database. */
  public synchronized TDLabel getRenvarelLabel(Foci f) {
    return tal.findLabel(f);
  }

  /** returns the labels within range of the point in the Renvarel database. */
  public synchronized TDLabel[] getRenvarelLabel(Foci f, int range) {
    return tal.searchRange(f, range);
  }
}
