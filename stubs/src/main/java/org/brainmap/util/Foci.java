/*
 * A small replacement for the outside library's Foci, written for this project:
 * a point in atlas space, in mm.
 */
package org.brainmap.util;

public class Foci {
  public float x;
  public float y;
  public float z;
}
