package com.brivibex.dfgl.dada.sasdfiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.pelrevex.CcUtils.CcUtils;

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
    assertSame(CcUtils.topView, content.getChildAt(0));
    assertSame(CcUtils.glView, CcUtils.topView.getChildAt(0));
    assertEquals(main.getString(R.string.app_name), CcUtils.appName);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(main.getSharedPreferences("lastrun", Context.MODE_PRIVATE).getBoolean("ranProperly", true));
  }

  @Test
  public void startAfterAnUncleanRunCopiesTheFilesToTheExternalPath() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("lastrun", Context.MODE_PRIVATE).edit().putBoolean("ranProperly", false).commit();
    Files.write(new File(app.getFilesDir(), "save.dat").toPath(), new byte[] {1, 2, 3});

    TestApp.start();

    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(CcUtils.externalDataPath(), "save.dat").toPath()));
  }
}
