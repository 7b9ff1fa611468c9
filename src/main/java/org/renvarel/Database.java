/*
 * Holds a labelled 3D volume read from a NIfTI image. Each voxel stores a short index into a table
 * of label rows, parsed one row per line of the image's extension text. A point lookup maps a
 * coordinate to a voxel, takes the stored index as a row number and wraps that row in a TDLabel
 * with one hit. Range and shell searches merge labels with equal index values by adding their hits
 * and return them sorted by hits. nearestGray grows cube shells outward until it finds rows whose
 * fourth field is "Gray Matter". Every query returns null until load succeeds.
 */
package org.renvarel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.brainmap.gui.View;
import org.brainmap.image.NiftiImage;
import org.brainmap.util.Foci;

/**
 * this class loads the Renvarel database from a NIfTI image and provides
 * functions for searching for labels. the search methods take a point
 * in renvarel space, and will output an array of {@link TDLabel}
 * objects. the database has quick methods for searching through large
 * ranges of the Renvarel space.
 */

public class Database {
  /**
   * One row per extension line, indexed by the voxel value that refers to it. Outside
   * probabilistic mode every row has exactly 5 fields, padded with "*"; comma-split rows may have
   * any count.
   */
  private String[][] fullLabels;
  private NiftiImage nii;
  private short [] image;
  public boolean loaded = false;
  public String Error = new String();
  /**
   * Must be set before load. It switches label splitting to commas and makes negative voxel values
   * read as unsigned.
   */
  public boolean ProbabilisticDatabase = false;
  /**
   * Added to a negative short to read it as unsigned, e.g. -1 becomes 65535 and -32768 becomes
   * 32768.
   */
  public int short_size = 65536;                            // 16-bit 
  /**
   * Min and max come from the image header's coordinate extents; size holds voxel counts per axis.
   */
  private Foci brainMin, brainMax, brainSize;
  private View view;

  public Foci getMax() { return brainMax; }
  public Foci getMin() { return brainMin; }
  public Foci getSize() { return brainSize; }
  public void setView(View v) { view = v; }

  /**
   * Tells the view the number of load steps; load passes 5 here and then reports steps 0 through 5
   * through updateUI.
   */
  private void initLength(int i) {
    if (view != null) view.update("init-" + i);
  }

  private void updateUI(int i) {
    if (view != null) view.update("update-" + i);
  }

  private void updateFailed() {
    if (view != null) view.update("failed");
  }

  /**
   * Returns the image given to load; only when none is stored does it build one from the current
   * fields.
   */
  public NiftiImage getNifti() {
    if (nii == null) return createNifti();
    return nii;
  }

  private NiftiImage createNifti() {
    NiftiImage nii = new NiftiImage();
    nii.setDimensions((int) brainSize.x, (int) brainSize.y, (int) brainSize.z, 1.0f);
    nii.setAffineOffset(brainMin.x, brainMin.y, brainMin.z);
    nii.setRotationalOffset(brainMin.x, brainMin.y, brainMin.z);
    nii.setDataType((short) 4);
    int nLabels = fullLabels.length;
    // The value range runs from 0 to the number of label rows, matching the indices the voxels
    // hold.
    nii.setMinMax(0, nLabels);
    nii.setDescription("Renvarel Image... ");
    nii.setOneFile(true);
    nii.setImage(image);
    nii.setRenvarelExtension(fullLabels);
    return nii;
  }

  public void load(String name) {
    // Tries the name as a file first, then as a class resource. If both fail the view gets
    // "failed" and loaded stays false.
    NiftiImage nii = NiftiImage.readNiftiImage(name);
    if (nii == null) nii = NiftiImage.readNiftiImage(getClass(), name);
    if (nii == null) {
      System.out.println("unable to load " + name + " from file or resources");
      updateFailed();
      return;
    }
    load(nii);
  }

  /**
   * Unlike load(String), a missing resource here is silently ignored and reported to no view.
   */
  public void loadNiftiFromClass(String name) {
    loadNiftiFromClass(getClass(), name);
  }

  public void loadNiftiFromClass(Class c, String name) {
    NiftiImage nii = NiftiImage.readNiftiImage(c, name);
    if (nii != null) load(nii);
  }

  public void load(NiftiImage nii) {                   // init
    initLength(5);
    updateUI(0);
  
    this.nii = nii;
    updateUI(1);                                       // read header
      float [] min = nii.getMinXYZ(); 
      float [] max = nii.getMaxXYZ(); 
      short [] dim = nii.getDimensions();
      brainMin = new Foci();
      brainMin.x = min[0];
      brainMin.y = min[1];
      brainMin.z = min[2];
      brainMax = new Foci();
      brainMax.x = max[0];
      brainMax.y = max[1];
      brainMax.z = max[2];
      brainSize = new Foci();
      // Sizes come from dim[1] to dim[3]; in a NIfTI header dim[0] holds the number of dimensions.
      brainSize.x = dim[1];
      brainSize.y = dim[2];
      brainSize.z = dim[3];
      // With unit voxels each axis extent plus one must equal its voxel count, e.g. min -70 and
      // max 70 give 141. Only the first mismatching axis is reported, and loading continues
      // regardless.
      if (((brainMax.x-brainMin.x)+1) != brainSize.x)
        System.out.println("Database.loadNifti() bad dimensions (x)");
      else if (((brainMax.y-brainMin.y)+1) != brainSize.y)
        System.out.println("Database.loadNifti() bad dimensions (y)");
      else if (((brainMax.z-brainMin.z)+1) != brainSize.z)
        System.out.println("Database.loadNifti() bad dimensions (z)");
    updateUI(2);                                       // read 'image'
      image = nii.getShortImage();
      // A size mismatch is only printed; lookups still index image through the NIfTI index
      // mapping.
      int nVoxels = (int) (brainSize.x * brainSize.y * brainSize.z);
      if (image.length != nVoxels)
        System.out.println("Database.loadNifti() bad image size");
    updateUI(3);                                       // read extension
      // The line's position is the voxel value that selects it, so reordering lines changes which
      // label each voxel gets.
      String[] lines = nii.getExtensionString().split("\n");
      int nLabels = lines.length;
      fullLabels = new String [nLabels][];
    updateUI(4);                                       // read labels
      for (int i = 0; i < nLabels; i++) {
        if (ProbabilisticDatabase) {
          fullLabels[i] = lines[i].split(",");
        } else {
          // The limit of 5 keeps any later dots inside the fifth field, e.g. "a.b.c.d.e.f" gives
          // "e.f" as field five. Only a line with fewer than four dots yields fewer than 5 parts
          // and reaches the fallback.
          fullLabels[i] = lines[i].split("\\.",5);
          if (fullLabels[i].length != 5) {
            // The fallback drops empty tokens between consecutive dots and fills unused fields
            // with "*", e.g. "A..B" becomes A, B, *, *, *. The count here is always below 5, so
            // the copy loop stays inside the row.
            StringTokenizer st = new StringTokenizer(lines[i], ".");
            int nTokens = st.countTokens();
            if (nTokens != 5)
              System.out.println("Database.load(NiftiImage) - bad label #"+i+" - "+lines[i]);
            fullLabels[i] = new String [] {"*", "*", "*", "*", "*"};
            for (int j = 0; j < nTokens; j++)
              fullLabels[i][j] = st.nextToken();
          }
        }
      }
      loaded = true;
    updateUI(5);
  }
  
  /**
   * Re-splits the extension text on each call; any exception, such as having no image, yields
   * null.
   */
  public String[] getLabels() {
    try {
      return nii.getExtensionString().split("\n");
    } catch (Exception e) {}
    return null;
  }

  /**
   * Returns null outside the image bounds or for an index with no row. The TDLabel holds the
   * table's own row array, so changing its Labels entries changes the table.
   */
  private TDLabel findNiftiLabel(int x, int y, int z) {
    if (nii.isOutsideBounds(x, y, z)) return null;
    int voxel = nii.getIndex(x, y, z);
    int index = image[voxel];
    if (ProbabilisticDatabase) {
      // A short holding 32768 or more is stored negative, so it is shifted back into the 0 to
      // 65535 range.
      if (index < 0) index += short_size;
    }
    if ((index >= 0) && (index < fullLabels.length)) {
      TDLabel result = new TDLabel();
      result.Labels = fullLabels[index];
      result.setValue(index);
      result.setHits(1);
      return result;
    }
    System.out.println(""+x+","+y+","+z+" is asking for label #"+index);
    return null;
  }
  
  public TDLabel nearestGray(Foci f) {
    return nearestGray(f, 5);
  }

  public TDLabel nearestGray(int x, int y, int z) {
    return nearestGray(x, y, z, 5);
  }

  public TDLabel nearestGray(Foci f, int range) {
    if (f == null) return null;
    // The casts truncate toward zero, so -2.7 selects coordinate -2.
    return nearestGray((int) f.x, (int) f.y, (int) f.z, range);
  }

  /** itterates through positions at gradually greater distances from the 
     renvarel coordinate position given in the argument, returning the
     most frequent label with Gray Matter at the smallest distance.
  */  
public TDLabel nearestGraySimple(int x, int y, int z, int range) {
    if (!loaded) return null;
    TDLabel [] array = null;
    String matter;
    for (int r = 0; r <= range; r++) {
      // Each shell comes back sorted by hits, so the first gray row found is the most frequent
      // gray label at the smallest radius. Rows with fewer than four fields make this lookup
      // throw.
      array = searchPerimiter(x, y, z, r);
      for(int i = 0; i < array.length; i++) {
        matter = array[i].Labels[3];
        if ("Gray Matter".equals(matter)) {
          array[i].setRange(r);
          return array[i];
        }
      }
    }
    return null;
  }

  /**
   * For each radius from 0 to range, collects the shell's gray labels into gray, merging equal
   * values by adding hits. gray persists across radii, so counts from nearer shells carry into
   * later comparisons. It returns when only one gray label is known or the top merged count is
   * unique. A tie carries on to the next shell, and a tie still standing at range restarts the
   * search with range+1.
   */
  @SuppressWarnings("unchecked")
  public TDLabel nearestGray(int x, int y, int z, int range) {
    boolean found = false;
    if (!loaded) return null;
    TDLabel [] array = null;
    String matter;
    ArrayList gray = new ArrayList();
    boolean thereWasATie = false;
    for (int r = 0; r <= range; r++) {
      array = searchPerimiter(x, y, z, r);
      found = false;
      for(int i = 0; ((found!=true) & (i < array.length)); i++) {
        try{
        // A row with fewer than four fields, such as a short comma-split row, throws here; it is
        // reported and skipped.
        matter = array[i].Labels[3];
      } catch (Exception e) {
        System.err.println("unable to parse label at "+x+","+y+","+z);
        if (array[i].Labels == null) {
          System.err.println("label is null");
        } else {
          System.err.print("label["+array[i].Labels.length+"] is ");
          for (int j = 0; j < array[i].Labels.length; j++) {
            System.err.print(array[i].Labels[j]+".");
          }
          System.err.println();
        }
        continue;
      }
        if ("Gray Matter".equals(matter)) {               
          boolean foundInList = false;
          for (int j = 0; j < gray.size(); j++) {
            TDLabel label = (TDLabel) gray.get(j);
            if (equals(label, array[i])) {
              label.addHits(array[i].getHits());
              gray.set(j, label);
              foundInList = true;
              break;
            }
          }
          if (!foundInList) {
            gray.add(array[i]);
          }
          // The shell is sorted by hits, so the scan ahead ends the shell once a lower count
          // appears. An equal-count gray label reached first leaves found false, so the outer loop
          // collects it too. For hits [4 gray, 4 white, 2 gray], the scan passes j=1 and stops at
          // j=2, so the 2-hit gray is never added.
          boolean checkForTie = true;
          int biggestHits = array[i].getHits();
          for (int j = i+1; (checkForTie & (j < array.length)); j++) {
            if (array[j].getHits() < biggestHits) {
              checkForTie = false;
              found = true;               // no need to search for gray matter, because
              break;                      // we already know the biggest hit count
            }
            matter = array[j].Labels[3];
            if ("Gray Matter".equals(matter)) {
              checkForTie = false;
              break;
            }
          }
        }
      }
      if (gray.size() != 0) {  
        if (gray.size() == 1) {
          TDLabel tdl = (TDLabel) gray.get(0);
          tdl.setRange(r);
          return tdl;
        }
        // Tracks the top and runner-up merged counts; second starts at -1 so the first non-top
        // entry always fills it. Counts 3 and 3 tie and continue; 5 and 3 return the 5.
        int biggest = ((TDLabel) gray.get(0)).getHits();
        int biggestIndex = 0;
        int second = -1;
        int secondIndex = -1;
        // find the biggest
        for (int i = 1; i < gray.size(); i++) {
          TDLabel label = (TDLabel) gray.get(i);
          if (label.getHits() > biggest) {
            second = biggest;
            secondIndex = biggestIndex;
            biggest = label.getHits();
            biggestIndex = i;
          } else if (label.getHits() > second) {
            second = label.getHits();
            secondIndex = i;
          }
        }
        if ((biggest != second) || (array.length == 0)) {  // or nothing further can break the tie
          TDLabel tdl = (TDLabel) gray.get(biggestIndex);
          tdl.setRange(r);
          return tdl;
        }
      }
    }
    // Reached only when ties survived every radius; the retry widens the limit by one and rebuilds
    // gray from radius 0.
    if (gray.size() > 0) {
      return nearestGray(x, y, z, range+1);
    }
    return null;
  }
  
  /**
   * Labels count as equal when their value indexes match; the label text is not compared.
   */
  private boolean equals(TDLabel a, TDLabel b) {
    return (a.getValue() == b.getValue());
  }
  
  /** returns an array of the nearby TDLabels, sorted by the number of
      times they appear around the position given, which is then shown in
      the TDLabel hits. */
  public TDLabel [] searchRange(Foci f, int range) {
    if (f == null) return null;
    return search_range((int) f.x, (int) f.y, (int) f.z, range);
  }

  public TDLabel [] search_range(int x, int y, int z, int range) {
    if (!loaded) return null;
    // The cube has side 2*range+1, so range 1 visits 27 voxels; voxels outside the image add
    // nothing.
    int volume = 2*range+1;
    volume = volume * volume * volume;                // volume = (2*range +1)^3
    ArrayList labels = new ArrayList(volume/10);      // initial space = 10%
    for (int k = z - range; k < z + range + 1; k++) {
      for (int j = y - range; j < y + range + 1; j++) {
        for (int i = x - range; i < x + range + 1; i++) {
          addLabel(labels, i, j, k, range);
        }
      }
    }
    return sortListToArray(labels);
  }

  /**
   * Visits only voxels whose largest axis distance from the centre is exactly range. It covers the
   * two full z faces, then two y faces without the z rows, then two x faces without z or y edges,
   * so no voxel is visited twice.
   */
  private TDLabel [] searchPerimiter(int x, int y, int z, int range) {
    // Radius 0 is just the centre voxel, or an empty array when it has no label.
    if (range == 0) {
      TDLabel label = findLabel(x, y, z);
      if (label != null) return new TDLabel [] { label };
      return new TDLabel [] {};
    }
    int big = 2*range + 1;
    int little = 2*range - 1;
    // This counts the shell exactly, e.g. range 1 gives 2+6+18 = 26 = 27-1; only a tenth is
    // reserved, as a hint.
    int volume = 2*little*little + 2*little*big + 2*big*big;
    ArrayList labels = new ArrayList(volume/10);
    int k = z + range;
    for (int j = y - range; j <= y + range; j++) {
      for (int i = x - range; i <= x + range; i++) {
        addLabel(labels, i, j, k, range);
      }
    }
    k = z - range;
    for (int j = y - range; j <= y + range; j++) {
      for (int i = x - range; i <= x + range; i++) {
        addLabel(labels, i, j, k, range);
      }
    }
    int j = y + range;
    for (k = z - range + 1; k <= z + range-1; k++) {
      for (int i = x - range; i <= x + range; i++) {
        addLabel(labels, i, j, k, range);
      }
    }
    j = y - range;
    for (k = z - range + 1; k <= z + range-1; k++) {
      for (int i = x - range; i <= x + range; i++) {
        addLabel(labels, i, j, k, range);
      }
    }
    int i = x + range;
    for (k = z - range + 1; k <= z + range-1; k++) {
      for (j = y - range + 1; j <= y + range-1; j++) {
        addLabel(labels, i, j, k, range);
      }
    }
    i = x - range;
    for (k = z - range + 1; k <= z + range-1; k++) {
      for (j = y - range + 1; j <= y + range-1; j++) {
        addLabel(labels, i, j, k, range);
      }
    }
    return sortListToArray(labels);    
  }
  
  @SuppressWarnings("unchecked")
  private void addLabel(ArrayList list, int x, int y, int z, int r) {
    TDLabel label = findLabel(x, y, z);
    if (label == null) return;
    label.setRange(r);
    boolean present = false;
    TDLabel temp;
    for (int c = 0; c < list.size(); c++) {
      temp = (TDLabel) list.get(c);
      if (equals(temp, label)) {
        present = true;
        temp.addHits(label.getHits());
        break;
      }
    }
    if (!present) list.add(label);
  }
  
  /**
   * Selection sort by descending hits that empties the list it is given. A strictly greater test
   * means ties keep the order in which labels were first added.
   */
  private TDLabel [] sortListToArray(ArrayList labels) {
    labels.trimToSize();
    int size = labels.size();
    TDLabel [] out = new TDLabel [size];
    TDLabel temp;
    int maxHits, maxIndex;
    for (int j = 0; j < size; j++) {
      maxHits = 0;
      maxIndex = 0;
      for (int i = 0; i < labels.size(); i++) {
        temp = (TDLabel) labels.get(i);
        if (temp.getHits() > maxHits) {
          maxHits = temp.getHits();
          maxIndex = i;
        }
      }
      out[j] = (TDLabel) labels.get(maxIndex);
      labels.remove(maxIndex);
    }
    return out;
  }

  public TDLabel findLabel(Foci f) {
    if (f == null) return null;
    // The coordinates are truncated toward zero, as in nearestGray.
    return findLabel((int) f.x, (int) f.y, (int) f.z);
  }
  
  public TDLabel findLabel(int x, int y, int z) {
    if (!loaded) return null;
    if (nii != null) {
      return findNiftiLabel(x, y, z);
    }
    return null;
  }

  /**
   * level selects one of the five dot-separated fields, 0 to 4, and prints that field for every
   * row.
   */
  public void printLevel(PrintStream out, int level) {
    if (!loaded) {
      System.out.println("RenvarelDatabase.printLevel: database is not loaded");
      return;
    }
    if ((level < 0) || (level >= 5)) {
      System.out.println("RenvarelDatabase.printLevel: invalid level "+level);
    } else {
      for (int i = 0; i < fullLabels.length; i++) {
        out.println(fullLabels[i][level]);
      }
    }
  }

  /**
   * Rejoins each row's five fields with dots, so padded fields print as "*".
   */
  public void printLabels(PrintStream out) {
    if (!loaded) {
      System.out.println("Renvarel label database empty");
      return;
    }
    for (int i = 0; i < fullLabels.length; i++) {
      for (int j = 0; j < 5; j++) {
        out.print(fullLabels[i][j]);
        if (j != 4) out.print(".");
        else out.print("\n");
      }
    }
  }
}
