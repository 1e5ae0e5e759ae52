/*
 * start resets Engine, runs every __staticInitializer__ method found among the compiled classes,
 * builds Main through Robolectric and brings the networks up, so each test begins from fresh
 * static state. surface, frame and startEngine call the GL view's renderer methods directly on the
 * test thread. idle runs the main looper, with or without moving its clock.
 */
package com.brivibex.dfgl.dada.sasdfiu;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.engine.Engine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts Main as Android would, in a state like a new process's, and plays the GL thread. */
public final class TestApp {
  /**
   * Strips CcUtils' own path inside its package from its class-file location, leaving the root of
   * all compiled classes for the walk.
   */
  private static final Path CLASSES = Paths.get(CcUtils.class.getResource("CcUtils.class").getPath().replace("com/pelrevex/CcUtils/CcUtils.class", ""));

  /** The started Main's lifecycle; never destroy it: Main.onDestroy ends the process. */
  public static ActivityController<Main> controller;

  /** Re-runs the static initializers of the app's and the stand-ins' classes, then starts Main. */
  public static Main start() {
    Engine.reset();
    try (Stream<Path> files = Files.walk(CLASSES)) {
      // Relative paths become class names; for example com/pelrevex/CcUtils/SoundManager.class
      // becomes com.pelrevex.CcUtils.SoundManager.
      List<String> names = files.map(p -> CLASSES.relativize(p).toString())
          .filter(n -> n.endsWith(".class")).map(n -> n.replace(".class", "").replace('/', '.'))
          .collect(Collectors.toList());
      for (String name : names) {
        // Loading with initialize true also runs a class's normal static initializer if it hasn't
        // run yet.
        Class<?> type = Class.forName(name, true, TestApp.class.getClassLoader());
        if (!type.isEnum() && !type.isInterface()) {
          for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals("__staticInitializer__")) {
              method.setAccessible(true);
              // Invoked with no receiver and no arguments, so each such method must be static and
              // take none.
              method.invoke(null);
            }
          }
        }
      }
    } catch (IOException | ReflectiveOperationException e) {
      // Any failure while walking or invoking fails the test.
      throw new AssertionError(e);
    }
    // setup takes Main through create, start, post-create, resume and visible.
    controller = Robolectric.buildActivity(Main.class).setup();
    network(true);
    return controller.get();
  }

  /** Robolectric's networks have no type names, which CcUtils reads: they get a device's, and are up or down. */
  public static void network(boolean up) {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    for (NetworkInfo info : manager.getAllNetworkInfo()) {
      // The type name is written through reflection: WIFI for Wi-Fi networks, MOBILE for every
      // other type.
      ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
      shadowOf(info).setConnectionStatus(up);
    }
  }

  public static void surface() {
    // Null GL and config are enough, because the renderer methods pass neither on.
    CcUtils.glView.onSurfaceCreated(null, null);
  }

  public static void frame() {
    CcUtils.glView.onDrawFrame(null);
  }

  /** Surface and the two start-up frames: the engine is running. */
  public static void startEngine() {
    surface();
    frame();
    // The first frame only draws the loading screen; the second runs Engine's init.
    frame();
  }

  public static void idle() {
    // Runs every task already due on the main looper, without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void idle(long ms) {
    // Moves the main looper's clock forward by ms, running each task as it falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
