/*
 * A small replacement for the outside library's NiftiImage, written for this project:
 * a single-file NIfTI-1 image (.nii) with 16-bit voxels and its first extension,
 * read from a file or a class resource, with only the members Database calls.
 */
package org.brainmap.image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class NiftiImage {
  private short[] dim = new short[8];
  private short datatype;
  private float[] pixdim = new float[8];
  private float calMin, calMax;
  private String description = "";
  private boolean oneFile;
  private float[] qoffset = new float[3];
  private float[][] srow = new float[3][4];
  private short[] image;
  private String extension = "";

  /** returns the image in the file, or null when it can't be read. */
  public static NiftiImage readNiftiImage(String path) {
    try (InputStream in = new FileInputStream(path)) {
      return read(in);
    } catch (IOException e) {
      return null;
    }
  }

  /** returns the image in the class's resource, or null when there is none. */
  public static NiftiImage readNiftiImage(Class c, String name) {
    try (InputStream in = c.getResourceAsStream(name)) {
      return in == null ? null : read(in);
    } catch (IOException e) {
      return null;
    }
  }

  private static NiftiImage read(InputStream in) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
    if (b.getInt(0) != 348) b.order(ByteOrder.BIG_ENDIAN);
    if (b.getShort(72) != 16) throw new IOException("not a 16-bit image");
    NiftiImage nii = new NiftiImage();
    for (int i = 0; i < 8; i++) {
      nii.dim[i] = b.getShort(40 + 2 * i);
      nii.pixdim[i] = b.getFloat(76 + 4 * i);
    }
    nii.datatype = b.getShort(70);
    for (int axis = 0; axis < 3; axis++) {
      for (int i = 0; i < 4; i++) {
        nii.srow[axis][i] = b.getFloat(280 + 16 * axis + 4 * i);
      }
    }
    if (b.get(348) != 0) {                              // an extension follows
      int esize = b.getInt(352);
      nii.extension = new String(b.array(), 360, esize - 8, StandardCharsets.UTF_8).replaceAll("\0+$", "");
    }
    int offset = (int) b.getFloat(108);
    nii.image = new short[nii.dim[1] * nii.dim[2] * nii.dim[3]];
    for (int i = 0; i < nii.image.length; i++) {
      nii.image[i] = b.getShort(offset + 2 * i);
    }
    return nii;
  }

  public short[] getDimensions() { return dim; }
  public float[] getMinXYZ() { return new float[] { srow[0][3], srow[1][3], srow[2][3] }; }
  public short[] getShortImage() { return image; }
  public String getExtensionString() { return extension; }

  public float[] getMaxXYZ() {
    float[] max = getMinXYZ();
    for (int axis = 0; axis < 3; axis++) {
      max[axis] += (dim[axis + 1] - 1) * pixdim[axis + 1];
    }
    return max;
  }

  /** the nearest voxel to a point in mm, as its column, row and slice. */
  private int[] voxel(float x, float y, float z) {
    float[] point = { x, y, z };
    int[] v = new int[3];
    for (int axis = 0; axis < 3; axis++) {
      v[axis] = Math.round((point[axis] - srow[axis][3]) / pixdim[axis + 1]);
    }
    return v;
  }

  public boolean isOutsideBounds(float x, float y, float z) {
    int[] v = voxel(x, y, z);
    for (int axis = 0; axis < 3; axis++) {
      if (v[axis] < 0 || v[axis] >= dim[axis + 1]) return true;
    }
    return false;
  }

  public int getIndex(float x, float y, float z) {
    int[] v = voxel(x, y, z);
    return v[0] + dim[1] * (v[1] + dim[2] * v[2]);
  }

  public void setDimensions(int nx, int ny, int nz, float voxelSize) {
    dim = new short[] { 3, (short) nx, (short) ny, (short) nz, 1, 1, 1, 1 };
    pixdim = new float[] { 1, voxelSize, voxelSize, voxelSize, 0, 0, 0, 0 };
    for (int axis = 0; axis < 3; axis++) {
      srow[axis][axis] = voxelSize;
    }
  }

  public void setAffineOffset(float x, float y, float z) {
    srow[0][3] = x;
    srow[1][3] = y;
    srow[2][3] = z;
  }

  public void setRotationalOffset(float x, float y, float z) { qoffset = new float[] { x, y, z }; }
  public void setDataType(short type) { datatype = type; }
  public void setDescription(String s) { description = s; }
  public void setOneFile(boolean b) { oneFile = b; }
  public void setImage(short[] voxels) { image = voxels; }

  public void setMinMax(float min, float max) {
    calMin = min;
    calMax = max;
  }

  /** one label a line, its levels joined with '.'. */
  public void setRenvarelExtension(String[][] labels) {
    StringBuilder s = new StringBuilder();
    for (String[] label : labels) {
      if (s.length() > 0) s.append('\n');
      s.append(String.join(".", label));
    }
    extension = s.toString();
  }
}
