/*
 * Parses one trimmed request and dispatches on its first colon-separated field to the AtlasServer
 * given to setServer. It then flattens the returned TDLabel objects into reply text. setServer
 * must be called before processInput; otherwise the null server's NullPointerException is caught
 * and comes back as an "error:" reply. Any RuntimeException from parsing or lookup is turned into
 * a reply instead of escaping.
 */
package org.renvarel;

import org.brainmap.util.Foci;

/**
 * turns one request into one reply, the same for both connection kinds:
 * "1:x,y,z" gives the Renvarel label at the point, "2:x,y,z" the structural
 * probability map label, and "3:r:x,y,z" the Renvarel labels within r of
 * the point as "hits:label", most first. no label gives "*", and a request
 * that can't be read gives a reply starting with "error:".
 */
public class RenvarelDaemonProtocol {
  private AtlasServer server;

  public void setServer(AtlasServer server) {
    this.server = server;
  }

  public String processInput(String input) {
    String request = input.trim();
    // The -1 limit keeps trailing empty fields, so "1:" splits into two parts and fails in toFoci
    // as unreadable rather than as an unknown request.
    String[] parts = request.split(":", -1);
    try {
      if (parts.length == 2 && "1".equals(parts[0])) {
        return join(server.getRenvarelLabel(toFoci(parts[1])), ".");
      }
      if (parts.length == 2 && "2".equals(parts[0])) {
        return join(server.getSPMapLabel(toFoci(parts[1])), ",");
      }
      if (parts.length == 3 && "3".equals(parts[0])) {
        // A radius that is not an integer, as in "3:x:1,2,3", throws NumberFormatException and is
        // answered by the catch below.
        TDLabel[] labels = server.getRenvarelLabel(toFoci(parts[2]), Integer.parseInt(parts[1].trim()));
        if (labels == null || labels.length == 0) return "*";
        String[] replies = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // Each entry reads like "25:Left Cerebrum.Frontal Lobe...", with the hit count before
          // the dot-joined levels.
          replies[i] = labels[i].getHits() + ":" + join(labels[i], ".");
        }
        return String.join(";", replies);
      }
    } catch (RuntimeException e) {
      return "error: unable to read \"" + request + "\": " + e;
    }
    // Reached when the field count or code matches no case, such as "9:1,2,3" or "1:1:2".
    return "error: unknown request \"" + request + "\"";
  }

  private static String join(TDLabel label, String separator) {
    if (label == null) return "*";
    return String.join(separator, label.Labels);
  }

  private static Foci toFoci(String xyz) {
    String[] numbers = xyz.split(",", -1);
    // "1,2,3,4" is rejected here, while an empty field as in "10,,5" fails later in parseFloat.
    if (numbers.length != 3) throw new NumberFormatException("expected x,y,z");
    Foci f = new Foci();
    f.x = Float.parseFloat(numbers[0]);
    f.y = Float.parseFloat(numbers[1]);
    f.z = Float.parseFloat(numbers[2]);
    return f;
  }
}
