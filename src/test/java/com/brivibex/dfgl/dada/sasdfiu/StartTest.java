/*
 * Robolectric tests of Main's start-up through TestApp.start. The first checks the view tree, the
 * app name, the wake lock and the "lastrun" preference after a normal start. The second checks
 * that files are copied to the external path only when a debug init follows a run that didn't end
 * properly.
 */
package com.brivibex.dfgl.dada.sasdfiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Handler;
import android.view.ViewGroup;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.RenderingBehaviour;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsTheEngineViewHoldsTheWakeLockAndMarksTheRunUnfinished() {
    Main main = TestApp.start();

    ViewGroup content = main.findViewById(android.R.id.content);
    // topView is the content's first child, and glView is topView's own first child.
    assertSame(CcUtils.topView, content.getChildAt(0));
    assertSame(CcUtils.glView, CcUtils.topView.getChildAt(0));
    assertEquals(main.getString(R.string.app_name), CcUtils.appName);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Read with a default of true, so false here means start-up wrote ranProperly as false.
    assertFalse(main.getSharedPreferences("lastrun", Context.MODE_PRIVATE).getBoolean("ranProperly", true));
  }

  @Test
  public void onlyADebugStartAfterAnUncleanRunCopiesTheFilesToTheExternalPath() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Marks the previous run as one that didn't end properly, the case in which a debug start
    // copies files.
    app.getSharedPreferences("lastrun", Context.MODE_PRIVATE).edit().putBoolean("ranProperly", false).commit();
    Files.write(new File(app.getFilesDir(), "save.dat").toPath(), new byte[] {1, 2, 3});

    // Main starts as a release build: the private files stay private
    Main main = TestApp.start();
    File copy = new File(CcUtils.externalDataPath(), "save.dat");
    assertFalse(copy.exists());

    // a debug start logs the signing key's hash, which Robolectric's package lacks
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("01")};
    // The test treats this second init, with false as its last argument, as a debug start; it
    // should copy save.dat out.
    CcUtils.init(main, RenderingBehaviour.ReloadTexturesOnResume, new Handler(), false);
    // The external copy has the same bytes as the private file.
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
  }
}
