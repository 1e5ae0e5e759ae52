/*
 * Robolectric tests of the bridge between Main, CcUtils and Engine, driven through TestApp. They
 * cover start-up frames, queued runnables, touches and menu clicks, and pause and resume under
 * both RenderingBehaviour values. They also cover the back button, stop, destroy, screen-size
 * reports, other apps, device facts and paths, and the busy indicator. Engine.count, last and
 * calls read back the calls the engine received, and each TestApp.frame runs one frame.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivibex.dfgl.dada.sasdfiu.Main;
import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.pelrevex.engine.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
  @Test
  public void firstFramesShowTheLoadingScreenAndTheSecondStartsTheEngine() {
    TestApp.start();
    TestApp.surface();
    TestApp.frame();
    assertEquals(1, Engine.count("drawLoadingScreen"));
    // After one frame only the loading screen has been drawn, and the engine isn't initialised
    // yet.
    assertEquals(0, Engine.count("init"));

    TestApp.frame();
    assertEquals(2, Engine.count("drawLoadingScreen"));
    assertEquals(1, Engine.count("init"));
    // The second frame ends start-up, but it still draws the loading screen rather than the game.
    assertFalse(CcUtils.startingUp());
    assertEquals(0, Engine.count("draw"));
  }

  @Test
  public void laterFramesDrawRunRunnablesAndDeliverQueuedTouchesAndMenuClicks() {
    Main main = TestApp.start();
    Engine.menuItems = new String[] {"Sound", "Help"};
    int[] runs = {0};
    // Queued before start-up; the two start-up frames don't run it.
    CcUtils.addRunnable(CcUtilsRunnableEvent.GLES, () -> runs[0]++);
    TestApp.startEngine();
    assertEquals(0, runs[0]);

    RoboMenu menu = new RoboMenu(main);
    assertTrue(main.onCreateOptionsMenu(menu));
    assertEquals("Help", menu.getItem(1).getTitle().toString());
    ((org.robolectric.fakes.RoboMenuItem) menu.getItem(1)).click();
    long now = SystemClock.uptimeMillis();
    // The touch at 30,40 and the click on menu item 1 are only queued; nothing reaches the engine
    // until the next frame.
    CcUtils.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
    assertEquals(0, Engine.count("onInput"));

    // One frame draws, runs the GLES runnable, delivers the touch as x, y and action, and delivers
    // the menu click as index 1.
    TestApp.frame();
    assertEquals(1, Engine.count("draw"));
    assertEquals(1, runs[0]);
    assertEquals(Arrays.asList(30, 40, MotionEvent.ACTION_DOWN), Arrays.asList(Engine.last("onInput")));
    assertEquals(1, Engine.last("onOptionMenuItemClick")[0]);
  }

  @Test
  public void menuIsEmptyWhileStartingUp() {
    Main main = TestApp.start();
    Engine.menuItems = new String[] {"Sound"};
    RoboMenu menu = new RoboMenu(main);
    // Before start-up ends, onCreateOptionsMenu adds no items and returns false, even with items
    // defined.
    assertFalse(main.onCreateOptionsMenu(menu));
    assertEquals(0, menu.size());
  }

  @Test
  public void pauseAndResumeReachTheEngineAndTexturesAreReloaded() {
    TestApp.start();
    TestApp.startEngine();
    TestApp.controller.pause();
    // terminating is set at once; the engine's pauseGame comes within the 1000 ms the looper is
    // then advanced.
    assertTrue(SoundManager.Instance.terminating);
    TestApp.idle(1000);
    assertEquals(1, Engine.count("pauseGame"));
    TestApp.frame();
    // Frames during the pause draw nothing.
    assertEquals(0, Engine.count("draw"));

    TestApp.controller.resume();
    // With ReloadTexturesOnResume, the new surface runs initGL, reloadTextures and resumeGame once
    // each, and drawing resumes on the next frame.
    TestApp.surface();
    assertEquals(1, Engine.count("initGL"));
    assertEquals(1, Engine.count("reloadTextures"));
    assertEquals(1, Engine.count("resumeGame"));
    TestApp.frame();
    assertEquals(1, Engine.count("draw"));
  }

  @Test
  public void shutdownRestartPauseEndsTheEngineAndPutsANewViewInPlace() {
    TestApp.start();
    TestApp.startEngine();
    CcUtilsView old = CcUtils.glView;
    // Set after start-up, so only this pause uses ShutdownRestart.
    CcUtils.renderingBehaviour = RenderingBehaviour.ShutdownRestart;
    TestApp.controller.pause();
    // The pause tells the engine it is exiting and releases the wake lock.
    assertEquals(1, Engine.count("exiting"));
    assertFalse(CcUtils.sleepLock.isHeld());
    TestApp.idle(1000);
    // A new CcUtilsView has replaced the old one as topView's first child.
    assertNotSame(old, CcUtils.glView);
    assertSame(CcUtils.glView, CcUtils.topView.getChildAt(0));

    TestApp.controller.resume();
    assertTrue(CcUtils.sleepLock.isHeld());
    TestApp.startEngine();
    // The new view starts the engine again, so init has run twice.
    assertEquals(2, Engine.count("init"));
  }

  @Test
  public void backButtonAsksBeforeQuittingUnlessTheEngineHandlesIt() {
    Main main = TestApp.start();
    AlertDialog quit = CcUtils.quitAlert;
    main.onBackPressed();
    // Before start-up ends, back doesn't show the quit alert.
    assertFalse(quit.isShowing());

    TestApp.startEngine();
    main.onBackPressed();
    assertTrue(quit.isShowing());
    // The negative button dismisses the alert and sets hasPendingResume.
    quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    TestApp.idle();
    assertTrue(CcUtils.hasPendingResume);
    main.onBackPressed();
    quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    // The positive button tells the engine of the exit attempt and finishes Main.
    assertEquals(1, Engine.count("informExitAttempt"));
    assertTrue(main.isFinishing());

    // Once the engine answers the back button itself, the press is queued and reaches it only on
    // the next frame.
    Engine.respondsToBackButton = true;
    main.onBackPressed();
    assertEquals(0, Engine.count("onBackButtonPressed"));
    TestApp.frame();
    assertEquals(1, Engine.count("onBackButtonPressed"));
  }

  @Test
  public void stopEndsTheAppOnlyWhenTheEngineAllowsIt() {
    Main main = TestApp.start();
    TestApp.controller.pause().stop();
    // A plain stop leaves Main running.
    assertFalse(main.isFinishing());
    TestApp.controller.restart().resume().pause();
    // After the engine allows termination, the next stop finishes Main.
    CcUtils.appShouldTerminate(true);
    TestApp.controller.stop();
    assertTrue(main.isFinishing());
  }

  @Test
  public void destroyMarksTheRunCleanAndSavesThePasteboard() {
    Main main = TestApp.start();
    CcUtils.addIntToPasteboard("level", 7);
    // A key that was never stored reads back as this fixed value.
    assertEquals(-1163005939, CcUtils.readIntFromPasteboard("coins"));

    CcUtils.onDestroy();

    assertEquals(1, Engine.count("exiting"));
    assertTrue(main.getSharedPreferences("lastrun", 0).getBoolean("ranProperly", false));
    // The pasteboard is written under the files directory on destroy, where a new PasteboardMap
    // reads it back.
    assertEquals(Integer.valueOf(7), new CcUtils.PasteboardMap(main.getFilesDir().getPath()).map.get("level"));
  }

  @Test
  public void aChangedViewSizeIsReportedOnce() {
    TestApp.start();
    TestApp.idle(1000);
    // Within a second of start-up, the view's size is reported once, with its height in
    // screenSize.y.
    assertEquals(1, Engine.count("reportScreenChange"));
    assertEquals(CcUtils.glView.getHeight(), CcUtils.screenSize.y);
    TestApp.idle(1000);
    // Another second with no size change reports nothing more.
    assertEquals(1, Engine.count("reportScreenChange"));
  }

  @Test
  public void sisterAppsAreNotFoundAndGoingToOneEndsThisApp() {
    Main main = TestApp.start();
    // The other package isn't installed, so it isn't found and its state file can't be copied.
    assertFalse(CcUtils.haveAppOnDevice("com.other.game", false));
    assertFalse(CcUtils.copyStateFile("save.dat"));

    CcUtils.goToAppAndQuit("com.other.game");
    // Starts the other package's .Main activity and finishes this one.
    assertEquals("com.other.game/.Main", shadowOf(main).getNextStartedActivity().getComponent().flattenToShortString());
    assertTrue(main.isFinishing());
  }

  @Test
  public void deviceFactsAndPaths() {
    Main main = TestApp.start();
    Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    assertEquals("a1b2", CcUtils.deviceID());
    // screenFactorX is the display width in pixels divided by 320.
    assertEquals(main.getResources().getDisplayMetrics().widthPixels / 320.0f, CcUtils.screenFactorX(), 0);
    assertEquals(main.getFilesDir().getAbsolutePath(), CcUtils.internalPath());
    // externalDataPath ends in the app's Android/data files folder with a trailing slash.
    assertTrue(CcUtils.externalDataPath().endsWith("/Android/data/" + main.getPackageName() + "/files/"));

    CcUtils.launchBrowser("http://localhost/help");
    // The browser intent carries the URL as its data.
    assertEquals("http://localhost/help", shadowOf(main).getNextStartedActivity().getDataString());
  }

  @Test
  public void busyIndicatorIsShownAndHidden() {
    TestApp.start();
    CcUtils.showBusyIndicator(160, 240);
    TestApp.idle();
    RelativeLayout layout = CcUtils.BusyIndicatorTask.layout;
    assertTrue(layout.getChildAt(0) instanceof ProgressBar);
    // The left margin is the x argument scaled by screenFactorX and cut to an int, here 160 times
    // the factor.
    assertEquals((int) (160 * CcUtils.screenFactorX()), ((RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams()).leftMargin);

    CcUtils.hideBusyIndicator();
    TestApp.idle();
    // Hiding removes the indicator's layout from its parent.
    assertNull(layout.getParent());
  }
}
