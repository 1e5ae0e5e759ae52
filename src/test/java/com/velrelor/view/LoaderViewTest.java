/*
 * Checks that LoaderView and AltLoaderView each fill themselves with a centred ProgressBar on a
 * black background once attached, and that detaching LoaderView ends the thread kept in its thread
 * field.
 */
package com.velrelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivibex.dfgl.dada.sasdfiu.Main;
import com.brivibex.dfgl.dada.sasdfiu.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoaderViewTest {
  private static RelativeLayout.LayoutParams shown(Main main, RelativeLayout loader) throws InterruptedException {
    main.addContentView(loader, new ViewGroup.LayoutParams(-1, -1));
    // The child is added asynchronously, so the loop sleeps and idles the main looper up to 500
    // times, about 5 s, until the child appears.
    for (int i = 0; i < 500 && loader.getChildCount() == 0; i++) {
      Thread.sleep(10);
      TestApp.idle();
    }
    assertTrue(loader.getChildAt(0) instanceof ProgressBar);
    assertEquals(0xff000000, ((ColorDrawable) loader.getChildAt(0).getBackground()).getColor());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loader.getChildAt(0).getLayoutParams();
    assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
    return params;
  }

  @Test
  public void loaderViewShowsTheProvidersViewFullWidthAndDetachStopsItsWorker() throws Exception {
    Main main = TestApp.start();
    LoaderView loader = new LoaderView(main);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown(main, loader).width);

    Thread worker = ReflectionHelpers.getField(loader, "thread");
    ((ViewGroup) loader.getParent()).removeView(loader);
    // Removing the loader from its parent must end its thread; join waits at most 5 s before the
    // check.
    worker.join(5000);
    assertFalse(worker.isAlive());
  }

  @Test
  public void altLoaderViewShowsTheDefaultViewWrapped() throws Exception {
    Main main = TestApp.start();
    // The alternative view wraps its child's width instead of matching the parent's.
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, shown(main, new AltLoaderView(main)).width);
  }
}
