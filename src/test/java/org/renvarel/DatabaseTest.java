/*
 * Exercises Database through its public calls on the atlas shipped as a class resource. It covers
 * loading from a file path, from class resources and from an in-memory NiftiImage, and reporting
 * progress to a View. It also covers nearest-gray searches with and without a distance limit, and
 * printing label levels. Each test builds fresh Database objects, so no state carries between
 * them.
 */
package org.renvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.brainmap.image.NiftiImage;
import org.brainmap.util.Foci;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Database as a caller uses it, on the shipped Renvarel atlas. */
public class DatabaseTest {
  private static final String ATLAS = "Renvarel_original.nii";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static Database loaded() {
    Database db = new Database();
    db.load(ATLAS);
    return db;
  }

  @Test
  public void loadsFromFileAndResourcesWithProgress() throws Exception {
    File file = folder.newFile("atlas.nii");
    try (InputStream in = Database.class.getResourceAsStream(ATLAS)) {
      // Copies the resource to a temporary file so that load receives a real file path rather than
      // a resource name.
      Files.write(file.toPath(), in.readAllBytes());
    }
    List<String> progress = new ArrayList<String>();
    Database db = new Database();
    db.setView(progress::add);
    db.load(file.getPath());
    assertTrue(db.loaded);
    // The exact message sequence is pinned here, so any change to how Database reports progress
    // must update this string.
    assertEquals("[init-5, update-0, update-1, update-2, update-3, update-4, update-5]", progress.toString());
    // The atlas spans -5 to 5 mm with 11 voxels on an axis, which makes 1 mm voxels.
    assertEquals(-5, db.getMin().x, 0);
    assertEquals(5, db.getMax().z, 0);
    assertEquals(11, db.getSize().y, 0);
    assertEquals(11, db.getNifti().getDimensions()[1]);

    Database fromClass = new Database();
    fromClass.loadNiftiFromClass(ATLAS);
    assertEquals(1, fromClass.findLabel(-3, 0, 3).getValue());

    progress.clear();
    Database missing = new Database();
    missing.setView(progress::add);
    missing.load("no-such-atlas.nii");
    assertFalse(missing.loaded);
    // A failed load reports only "failed" and leaves loaded false, and findLabel then returns null
    // instead of throwing.
    assertEquals("[failed]", progress.toString());
    assertNull(missing.findLabel(0, 0, 0));
  }

  @Test(timeout = 10000)
  public void nearestGrayMatter() {
    Database db = loaded();
    Foci white = new Foci();
    white.x = -3;
    assertEquals(1, db.nearestGray(white).getValue());
    assertNull(db.nearestGray(white, 1));                   // gray matter is 2 mm away
    assertEquals(3, db.nearestGray(3, 0, 0).getValue());
    assertNull(db.nearestGray(3, 0, 0, 2));                 // 3 mm away
    // The simple search agrees with the 2 mm distance: a limit of 2 finds value 1, and a limit of
    // 1 finds nothing.
    assertEquals(1, db.nearestGraySimple(-3, 0, 0, 2).getValue());
    assertNull(db.nearestGraySimple(-3, 0, 0, 1));
    // A point far outside the image gives null rather than the nearest edge voxel.
    assertNull(db.nearestGray(50, 50, 50));

    NiftiImage nii = loaded().getNifti();                   // a tie at 1 mm that nothing beyond breaks
    nii.setDimensions(3, 1, 1, 1);
    nii.setAffineOffset(-1, 0, 0);
    // With offset -1 and 1 mm voxels, values 1, 0 and 3 sit at x = -1, 0 and 1. Searching from 0
    // finds both gray voxels at 1 mm, and the test pins value 3 as the winner.
    nii.setImage(new short[] { 1, 0, 3 });
    Database tie = new Database();
    tie.load(nii);
    assertEquals(3, tie.nearestGray(0, 0, 0).getValue());
  }

  @Test
  public void listsLabels() throws Exception {
    Database db = loaded();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes, true, "UTF-8");
    db.printLevel(out, 2);
    db.printLevel(out, 5);
    // Both calls write to one buffer, so the expected text is their combined output.
    assertEquals("*\nPrecentral Gyrus\nSub-Gyral\nPostcentral Gyrus\nSub-Gyral\n", bytes.toString("UTF-8"));
    bytes.reset();
    db.printLabels(out);
    // printLabels must write exactly one line per label, in the same order as getLabels.
    assertArrayEquals(db.getLabels(), bytes.toString("UTF-8").split("\n"));
    assertEquals("Right Cerebrum.Parietal Lobe.Sub-Gyral.White Matter.*", db.getLabels()[4]);
  }
}
