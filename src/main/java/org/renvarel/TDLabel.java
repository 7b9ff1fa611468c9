/*
 * Holds one atlas label as public level strings plus a value, a hit count and a range. addHits
 * accumulates onto the current count, and range has a setter but no getter in this class.
 */
package org.renvarel;

/**
 * one label of an atlas: its levels (or, in the probability map, its
 * fields), its value in the image, how many voxels carry it around a
 * point, and at what range from the point it was found.
 */
public class TDLabel {
  public String[] Labels;
  private int value;
  private int hits;
  private int range;

  public void setValue(int v) { value = v; }
  public int getValue() { return value; }
  public void setHits(int h) { hits = h; }
  public int getHits() { return hits; }
  public void addHits(int h) { hits += h; }
  public void setRange(int r) { range = r; }
}
