/*
 * A small replacement for the outside library's View, written for this project:
 * what a caller of Database hands in to hear of loading progress.
 */
package org.brainmap.gui;

public interface View {
  void update(String message);
}
