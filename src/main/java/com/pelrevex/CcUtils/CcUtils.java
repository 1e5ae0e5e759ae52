/*
 * Bridges an Android activity to a native library: `init` sets up the views, system services, wake
 * lock and periodic Handler tasks, then loads the native code behind the `native` methods here.
 * Rendering runs through `onGLSurfaceCreated` and `onDrawFrame`. These use `firstFrame` and
 * `secondFrame` to show a loading screen and call native `init`, then each frame run the
 * registered GLES runnables, draw, and drain queued input, menu clicks and back presses. Pause and
 * resume are recorded as pending flags under the `renderUpdateTask` lock, and `UpdateTask` (every
 * 500 ms) or `initRendering` carries them out. Text fields, sounds and the busy indicator are
 * changed by queuing operations or posting tasks to the Handler. Resource data is streamed to
 * native code in chunks ended by a null.
 */
package com.pelrevex.CcUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

public class CcUtils
{
  /**
   * `activityInterface`, `context` and `activity` all point at the one object passed to `init`, so
   * the cast there must succeed for all three types.
   */
  public static CcUtilsActivityInterface activityInterface;
  public static Context context;
  public static Activity activity;
  /**
   * Full wake lock taken in `init`. It is released after five idle minutes by `UpdateTask` or in
   * `onPause`, and taken again in `onResume`; `lockReleased` records which state it is in.
   */
  static PowerManager.WakeLock sleepLock;

  /**
   * Handler passed to `init`; every periodic task and every UI-side text view or busy indicator
   * change is posted through it.
   */
  protected static Handler updater;

  /**
   * Runnables registered through `addRunnable` for the `GLES` event. `onDrawFrame` runs them all,
   * in insertion order, just before each `draw`, while holding the `activity` lock.
   */
  static ArrayList<Runnable> GLESRunnables = new ArrayList<Runnable>();

  /**
   * Exit confirmation dialog built once in `init`. `onBackPressed` shows it and `onResume`
   * dismisses it.
   */
  static AlertDialog quitAlert = null;

  public static String BASE64_PUBLIC_KEY = null;

  /**
   * When false, the class logs freely, `Assert` crashes on failure, and `init` may copy internal
   * files to external storage.
   */
  protected static boolean isReleaseBuild = false;
  /**
   * True once native `pauseGame` has run and until `resumeGame` runs. While it is set,
   * `onDrawFrame` skips drawing and stops the render poll.
   */
  protected static boolean inBackground = false;

  static boolean lockReleased = false;

  /**
   * Start of the idle timer used to release the wake lock; -1 means the timer has not started.
   */
  static long sleepTime = -1;

  static final TextViewUpdateTask textViewUpdateTask = new TextViewUpdateTask();
  static final RenderUpdateTask renderUpdateTask = new RenderUpdateTask();

  static boolean hasWifiConnection = false;
  static boolean hasDataPacketsEnabled = false;

  static public ConnectivityManager connectivityManager;
  private static boolean hasPendingBackButton = false;

  /**
   * Recomputes both connection flags from scratch on every call, counting only connected networks
   * whose type name is "WIFI" or "MOBILE" (case ignored). Returns true if either kind is
   * connected; all other network types are ignored.
   */
  protected static boolean hasNetworkConnection()
  {
    hasDataPacketsEnabled = false;
    hasWifiConnection = false;

    NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

    for (int n = 0; n < netInfo.length; n++)
    {
      NetworkInfo inf = netInfo[n];
      if (inf.isConnected())
      {
        if (inf.getTypeName().equalsIgnoreCase("WIFI"))
        {
          hasWifiConnection = true;
        }
        else if (inf.getTypeName().equalsIgnoreCase("MOBILE"))
        {
          hasDataPacketsEnabled = true;
        }
      }
    }

    return hasWifiConnection || hasDataPacketsEnabled;
  }

  /**
   * Cache of package contexts found by `haveAppOnDevice`. `copyStateFile` expects exactly one
   * entry.
   */
  final static TreeMap<String, Context> appsOnDevice = new TreeMap<String, Context>();
  /**
   * An empty path means this pasteboard belongs to this app: nothing is loaded at construction,
   * and `onDestroy` saves it to the app's own files.
   */
  static PasteboardMap pasteboardMap = new PasteboardMap("");

  public static KeyguardManager keyguardManager = null;
  public static InputMethodManager inputMethodManager = null;
  public static TelephonyManager telephonyManager = null;
  public static AudioManager audioManager = null;
  public static PowerManager powerManager = null;
  public static CcUtilsView glView = null;
  public static RelativeLayout topView = null;

  /**
   * Captured once in `init`, before this app starts any sound, so it reflects music from other
   * apps at launch.
   */
  static boolean userIsPlayingMusic = false;

  static String internalPath = null;

  public static String appName = null;

  protected static Point screenSize = null;
  public static float density = 1.0f;

  /**
   * Set by `appShouldTerminate`; when true, `onStop` finishes the activity. It is read and written
   * under the `activity` lock.
   */
  static boolean mayTerminate = false;
  /**
   * Set whenever a text view operation is queued, and cleared after each `draw`. `UpdateTask` will
   * not post the queue while it is set, so text view changes wait until a full frame has been
   * drawn.
   */
  static boolean awaitingCompleteFrame = false;
  static boolean awaitingForKeyboardDisplay = false;
  /**
   * Derived in `init` from the configuration's keyboard type. When true, `processTextViewOps`
   * never asks for the soft keyboard.
   */
  static boolean hasHardwareKeyboard = false;

  /**
   * Applies queued text view operations on the Handler's thread under the `context` lock. Removing
   * its own callbacks afterwards drops any duplicate posts that were queued while it ran.
   */
  public static final class TextViewUpdateTask implements Runnable
  {
    @Override
    public void run()
    {
      synchronized (context)
      {
        processTextViewOps();
      }

      updater.removeCallbacks(this);
    }
  }

  /**
   * Guarded by the `context` lock. Native-facing setters append to it, and `processTextViewOps`
   * applies the whole list and then clears it.
   */
  public static final ArrayList<TextViewOperation> queuedTextViewOps = new ArrayList<TextViewOperation>();

  /**
   * Two-step startup: the first frame after `initRendering` only draws the loading screen, and the
   * second also calls native `init`. Normal drawing begins on the third.
   */
  static boolean firstFrame = true;
  static boolean secondFrame = false;

  /**
   * The pause and resume requests are guarded by the `renderUpdateTask` lock. `UpdateTask` only
   * acts on them when no frame is being drawn, so the native pause or resume never overlaps
   * `draw`.
   */
  protected static boolean hasPendingResume = false;
  protected static boolean hasPendingPause = false;
  public static boolean isDrawingFrame = false;
  /**
   * Stays true until the second frame has called native `init`. While it is set, back presses are
   * ignored and menu clicks are not delivered.
   */
  public static boolean startingUp = true;

  protected static RenderingBehaviour renderingBehaviour = RenderingBehaviour.ShutdownRestart;

  /**
   * Must run before any other method here, because every other method relies on the fields it
   * sets. The steps are: set up the activity, services, wake lock and views; start the three
   * periodic Handler tasks; build the quit dialog; check the last-run flag; then load the native
   * library and request the first render. The native library loads only after the Java side is
   * ready.
   */
  public static void init(CcUtilsActivityInterface interfaceInstance, RenderingBehaviour behaviour, Handler pendingUpdatesHandler, boolean _isReleaseBuild)
  {
    isReleaseBuild = _isReleaseBuild;

    Log.i("CcUtils init", "Starting with " + (isReleaseBuild ? "RELEASE_BUILD" : "DEBUG"));
    Log.i("CcUtils init", "Device Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL);

    // Set the activity reference ASAP
    activityInterface = interfaceInstance;
    context = (Context) activityInterface;
    activity = (Activity) activityInterface;

    // Set the way how the rendering should be handled
    renderingBehaviour = behaviour;

    if (!isReleaseBuild)
    {
      try
      {
        // In debug builds, logs the Base64 text of a SHA digest of each signing certificate.
        // Lookup failures are ignored, so startup never stops here.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        for (Signature signature : info.signatures)
        {
          MessageDigest md = MessageDigest.getInstance("SHA");
          md.update(signature.toByteArray());
          Log.d("CcUtils init", "Our Keyhash is: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
        }
      }
      catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
      {
      }
    }

    // Set up screen-density-related variables
    screenSize = new Point(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
    density = activity.getResources().getDisplayMetrics().density;

    Log.i("CcUtils Info", "Screen Size: " + screenSize.x + "x" + screenSize.y + "; Screen Density: " + density);

    // Make sure we can access some system managers
    keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    // For logic reasons, we'd like the screen to not go off
    sleepLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CcUtils lock");
    // Paired with the `lockReleased` flag, which starts false because the lock is held from this
    // point.
    sleepLock.acquire();

    // Is there a physical keyboard?
    hasHardwareKeyboard = (activity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);

    // Any other apps playing music?
    userIsPlayingMusic = audioManager.isMusicActive();
    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Grab the app's internal files directory
    internalPath = activity.getFilesDir().getAbsolutePath();
    appName = interfaceInstance.getAppName();

    // Set up the OpenGL surface and the top view
    glView = new CcUtilsView(context);
    glView.setFocusable(true);
    glView.setFocusableInTouchMode(true);

    topView = new RelativeLayout(context);
    topView.setFocusable(true);
    topView.setFocusableInTouchMode(true);

    topView.addView(glView);

    // Set the content view
    activity.setContentView(topView);

    // Control the runnable pending updates handler from now on
    updater = pendingUpdatesHandler;
    // Start offsets: the render poll after 160 ms, the sound fade after 50 ms, and the
    // pause/resume/housekeeping task after one second. Each task then reschedules itself.
    updater.postDelayed(new UpdateTask(), 1000);
    updater.postDelayed(renderUpdateTask, 160);
    updater.postDelayed(new SoundFadeUpdateTask(), 50);

    // Prepare to alert the user
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("Are you sure you want to exit '" + appName + "'?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog, final int id)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "@init - about to terminate app as user chose to exit");
        }

        // Choosing Yes finishes the activity and then informs native code of the exit.
        tellAppToTerminate();
        informExitAttempt();
      }
    }).setNegativeButton("No", new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog, final int id)
      {
        // Choosing No undoes the pause that `onBackPressed` requested, by flagging a resume for
        // `UpdateTask`. It also requests a render so drawing continues.
        dialog.cancel();

        synchronized (renderUpdateTask)
        {
          if (!isReleaseBuild)
          {
            Log.d("CcUtils PauseResume", "@setNegativeButton: pending resume");
          }

          hasPendingResume = true;
        }

        glView.requestRender();
      }
    });

    quitAlert = builder.create();

    // Check if the app ran without crashes last time
    SharedPreferences prefs = activity.getSharedPreferences("lastrun", Activity.MODE_PRIVATE);
    // The flag defaults to true when nothing is stored. It is set to false now and only set back
    // to true in `onDestroy`. So a false value here means the previous run never reached
    // `onDestroy`.
    boolean ranProperly = prefs.getBoolean("ranProperly", true);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("ranProperly", false);
    editor.commit();

    // In debug builds, make the external files directory if necessary and copy the internal data there for convenience
    if (!ranProperly && !isReleaseBuild)
    {
      // Debug-only copy of every internal file to the external data directory, creating the files
      // as needed and overwriting their contents in 1 KB chunks.
      File[] files = activity.getFilesDir().listFiles();
      String outPath = externalDataPath() + "/";

      try
      {
        // Create the external directories if necessary
        File externalDirs = new File(outPath);
        externalDirs.mkdirs();

        for (File file : files)
        {
          File outFile = new File(outPath + file.getName());

          if (!outFile.exists())
          {
            outFile.createNewFile();
          }

          InputStream reader = new FileInputStream(file);
          OutputStream writer = new FileOutputStream(outFile);

          byte[] buf = new byte[1024];
          int len;

          while ((len = reader.read(buf)) != -1)
          {
            writer.write(buf, 0, len);
          }

          reader.close();
          writer.close();
        }
      }
      catch (Exception e)
      {
        if (e.getMessage() != null)
        {
          Log.d("CcUtils", "Exception: " + e.getMessage());
        }

        // Any failure during the copy ends in a failed `Assert`, which in debug builds logs the
        // stack and calls native `triggerCrash`.
        Assert(false);
      }

    }

    // Load the core code
    System.loadLibrary("CcUtils");

    // Get ready for the resume
    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    // In when-dirty mode nothing draws until requested, so this request is what starts the surface
    // creation and frame sequence.
    glView.requestRender();
  }

  /**
   * Native startup entry point, called from `onDrawFrame` on the second frame. It is an overload
   * of the Java `init`.
   */
  public static native void init();

  public static native void initGL();

  public static native boolean shouldDraw();

  public static native void reloadTextures();

  public static native void pauseGame();

  public static native void resumeGame();

  /**
   * Sends the task to the back and finishes the activity. It is used by the quit dialog, `onStop`
   * and `goToAppAndQuit`.
   */
  public static void tellAppToTerminate()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@tellAppToTerminate");
    }

    activity.moveTaskToBack(true);
    activity.finish();
  }

  /**
   * Registers a runnable under the `activity` lock, which is the same lock `onDrawFrame` holds
   * while iterating. Only the `GLES` event is handled; any other event fails the `Assert`. A null
   * runnable is never added.
   */
  public static void addRunnable(CcUtilsRunnableEvent event, Runnable runnable)
  {
    synchronized (activity)
    {
      Assert(runnable != null);

      if (runnable != null)
      {
        switch (event)
        {
        case GLES:

          if (GLESRunnables == null)
          {
            break;
          }

          // Debug check that no registered runnable has the same hash code as the new one, to
          // catch double registration.
          if (!isReleaseBuild)
          {
            for (int i = 0; i < GLESRunnables.size(); i++)
            {
              Assert(GLESRunnables.get(i).hashCode() != runnable.hashCode());
            }
          }

          GLESRunnables.add(runnable);

          break;

        default:
          Assert(false);
          break;
        }
      }
    }
  }

  /**
   * Housekeeping that reschedules itself every 500 ms. It applies pending pause and resume
   * requests, releases the wake lock after idling, detects size changes, flushes text view
   * operations and rebuilds the GL view when asked.
   */
  public final static class UpdateTask implements Runnable
  {
    @Override
    public void run()
    {
      synchronized (renderUpdateTask)
      {
        // A pause is only applied once rendering has started and no frame is in progress;
        // otherwise it stays pending for the next run.
        if (hasPendingPause && !inBackground && !glView.pendingStart && !isDrawingFrame)
        {
          if (!isReleaseBuild)
          {
            Log.d("CcUtils PauseResume", "@UpdateTask: pausing");
          }

          inBackground = true;
          hasPendingPause = false;

          pauseGame();
        }

        // A resume waits until the keyguard no longer restricts input. It clears all three flags
        // before calling native `resumeGame`, and restarts the render poll 500 ms later.
        if (!keyguardManager.inKeyguardRestrictedInputMode() && hasPendingResume && inBackground && !isDrawingFrame)
        {
          if (!isReleaseBuild)
          {
            Log.d("CcUtils PauseResume", "@UpdateTask: resuming");
          }

          hasPendingResume = hasPendingPause = inBackground = false;

          resumeGame();

          updater.postDelayed(renderUpdateTask, 500);
        }

        // The timer restarts while paused. Example: if running starts at t=0, the first run with
        // t>300000 ms (just over five minutes) releases the wake lock once.
        if (inBackground)
        {
          sleepTime = -1;
        }
        else if (!lockReleased)
        {
          if (sleepTime == -1)
          {
            sleepTime = System.currentTimeMillis();
          }

          if (System.currentTimeMillis() - sleepTime > 300000)
          {
            sleepLock.release();
            lockReleased = true;
          }
        }
      }

      // Sizes are compared with what `init` read from the display metrics. Any difference copies
      // the view's size in and tells native code through `reportScreenChange`.
      if (glView.getWidth() != screenSize.x || glView.getHeight() != screenSize.y)
      {
        screenSize.y = glView.getHeight();
        screenSize.x = glView.getWidth();

        reportScreenChange();
      }

      // Text view operations are flushed only after the frame that queued them has finished,
      // because `awaitingCompleteFrame` is cleared after `draw`.
      synchronized (context)
      {
        if (queuedTextViewOps.size() != 0 && !awaitingCompleteFrame)
        {
          updater.post(textViewUpdateTask);
        }
      }

      // Replaces the GL view with a fresh one when it sets `needsRestart`. Static code that refers
      // to `glView` then uses the new instance.
      if (glView.needsRestart)
      {
        topView.removeView(glView);
        glView = new CcUtilsView(context);
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
        topView.addView(glView);
      }

      // Removing before re-posting keeps exactly one pending instance of this task.
      updater.removeCallbacks(this);
      updater.postDelayed(this, 500);
    }
  }

  public static void onStart()
  {
  }

  /**
   * Stops background music fading by marking the sound manager as terminating, pauses the GL view
   * and releases the wake lock if held. `ShutdownRestart` also frees the sound pool, tells native
   * code it is exiting and clears text fields. Any other behaviour requests a deferred pause and
   * stops the render poll.
   */
  public static void onPause()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@onPause");
    }

    synchronized (SoundManager.Instance)
    {
      SoundManager.Instance.terminating = true;
    }

    glView.onPause();

    if (!lockReleased)
    {
      sleepLock.release();
      lockReleased = true;
    }

    if (renderingBehaviour == RenderingBehaviour.ShutdownRestart)
    {
      synchronized (SoundManager.Instance)
      {
        if (SoundManager.Instance.Pool != null)
        {
          SoundManager.Instance.Pool.release();
        }

        SoundManager.Instance.Pool = null;
      }

      exiting();
      TextFieldManager.Instance.clearTextFields();
    }
    else
    {
      synchronized (renderUpdateTask)
      {
        // If rendering never started because of the lock screen, no pause is recorded, since there
        // is nothing to pause.
        if (!glView.pendingStart)
        {
          if (!isReleaseBuild)
          {
            Log.d("CcUtils PauseResume", "@onPause: pending pause");
          }

          hasPendingPause = true;
        }

        updater.removeCallbacks(renderUpdateTask);
      }
    }
  }

  /**
   * Finishes the app here only if native code has allowed it through `appShouldTerminate(true)`.
   */
  public static void onStop()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@onStop");
    }

    synchronized (activity)
    {
      if (mayTerminate)
      {
        Log.d("CcUtils", "@onStop: Terminating");
        tellAppToTerminate();
      }
    }
  }

  public static void appShouldTerminate(boolean terminate)
  {
    synchronized (activity)
    {
      mayTerminate = terminate;
    }
  }

  /**
   * Dismisses the quit dialog, takes the wake lock back, and turns any pause that was applied or
   * still pending into a resume request for `UpdateTask` or `initRendering`.
   */
  public static void onResume()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@onResume");
    }

    quitAlert.dismiss();

    if (lockReleased)
    {
      sleepLock.acquire();
      lockReleased = false;
    }

    if (renderingBehaviour == RenderingBehaviour.ShutdownRestart)
    {
      TextFieldManager.Instance.clearTextFields();
    }

    if (inBackground || hasPendingPause)
    {
      hasPendingResume = true;
    }

    glView.onResume();
  }

  /**
   * Saves this app's pasteboard and tells native code it is exiting. It then sets `ranProperly` to
   * true, which `init` reads on the next launch to detect a crash.
   */
  public static void onDestroy()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@onDestroy");
    }

    pasteboardMap.onDestroy();
    exiting();

    // App is about to terminate without problems
    SharedPreferences prefs = activity.getSharedPreferences("lastrun", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("ranProperly", true);
    editor.commit();
  }

  /**
   * Ignored during startup. If native code does not handle back, the quit dialog is shown and a
   * pause is requested. Otherwise the press is queued and delivered after the next frame's `draw`.
   */
  public static void onBackPressed()
  {
    synchronized (updater)
    {
      if (!startingUp)
      {
        if (!respondsToBackButton())
        {
          quitAlert.show();

          synchronized (renderUpdateTask)
          {
            if (!isReleaseBuild)
            {
              Log.d("CcUtils PauseResume", "@onBackPressed: pending pause");
            }

            hasPendingPause = true;
          }
        }
        else
        {
          synchronized (context)
          {
            hasPendingBackButton = true;
          }
        }
      }
    }
  }

  public static native boolean respondsToBackButton();

  public static native void onBackButtonPressed();

  public static native void exiting();

  public static native void informExitAttempt();

  public static native void triggerCrash();

  /**
   * On API level 14 or higher this always returns false. On lower levels, a cached package counts
   * as found; otherwise the package is found if a restricted package context can be created. Only
   * a non-lite lookup is cached, and it also replaces the pasteboard with one loaded from that
   * package's files directory.
   */
  public static boolean haveAppOnDevice(String packageName, boolean isLite)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      return false;
    }
    else
    {
      if (appsOnDevice.containsKey(packageName))
      {
        return true;
      }
      else
      {
        // Starts as true and is only cleared when creating the package context throws.
        boolean found = true;

        Assert(appsOnDevice.isEmpty());

        try
        {
          Context appContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);

          if (!isLite)
          {
            appsOnDevice.put(packageName, appContext);
            pasteboardMap = new PasteboardMap(appContext.getFilesDir().getAbsolutePath());
          }
        }
        catch (Exception e)
        {
          found = false;
        }

        return found;
      }
    }
  }

  /**
   * Copies a file from the one cached package's files directory into this app's internal
   * directory, replacing any existing copy. Returns true only when the whole copy succeeds.
   * Returns false if the cache does not hold exactly one entry or the file is not readable.
   */
  public static boolean copyStateFile(String name)
  {
    boolean result = false;

    Assert(appsOnDevice.size() == 1);

    if (appsOnDevice.size() == 1)
    {
      Context context = (Context) appsOnDevice.values().toArray()[0];

      if (!isReleaseBuild)
      {
        Log.d("CcUtils CopyStateFile", "Attempting to copy '" + name + "'");
      }

      File f = new File(context.getFilesDir().getAbsolutePath() + "/" + name);

      if (f.canRead())
      {
        try
        {
          // Copy the file over to our data archive

          InputStream reader = new FileInputStream(f);
          OutputStream writer = new FileOutputStream(new File(internalPath + "/" + name));

          byte[] buf = new byte[1024];
          int len;

          while ((len = reader.read(buf)) != -1)
          {
            writer.write(buf, 0, len);
          }

          reader.close();
          writer.close();

          result = true;
        }
        catch (Exception e)
        {
          if (e.getMessage() != null)
          {
            Log.d("CcUtils", "Exception: " + e.getMessage());
          }

          Assert(false);
        }
      }
    }

    return result;
  }

  /**
   * Returns the stored value, or the fixed value -1163005939 when the key is absent, so that
   * stored value cannot be told apart from a missing key.
   */
  public static int readIntFromPasteboard(String name)
  {
    return (!pasteboardMap.map.containsKey(name) ? -1163005939 : pasteboardMap.map.get(name));
  }

  /**
   * Stores into whichever pasteboard is current, which may be one loaded from another package.
   * Only an empty-path pasteboard is saved by `onDestroy`.
   */
  public static void addIntToPasteboard(String name, int val)
  {
    pasteboardMap.map.put(name, val);
  }

  /**
   * Builds the component from the package name. Example: name "a.b" gives "a.b/a.b.Main". It then
   * starts that activity and finishes this one.
   */
  public static void goToAppAndQuit(String name)
  {
    Intent openApp = new Intent(Intent.ACTION_MAIN);
    openApp.setComponent(ComponentName.unflattenFromString(name + "/" + name + ".Main"));
    openApp.addCategory(Intent.CATEGORY_LAUNCHER);
    activity.startActivity(openApp);

    tellAppToTerminate();
  }

  public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
  }

  /**
   * Applies every queued operation in order, then clears the list. It must run under the `context`
   * lock, as `TextViewUpdateTask` does, because the setters append to the same list.
   */
  public static void processTextViewOps()
  {
    if (queuedTextViewOps.size() != 0)
    {
      for (int i = 0; i < queuedTextViewOps.size(); i++)
      {
        TextViewOperation item = queuedTextViewOps.get(i);

        switch (item.type)
        {
        case Add:
          item.info.field = new CustomTextField(context, item.info);
          item.info.field.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.fontSize);

          // Font fallback. Example: the name "Title" is tried first as is; if that fails, it
          // becomes "Title.ttf" and is tried again. Any failure leaves the default typeface.
          if (item.fontName.length() != 0)
          {
            try
            {
              Typeface tf = null;

              try
              {
                tf = Typeface.createFromAsset(context.getAssets(), item.fontName);
              }
              catch (Exception e)
              {
              }

              if (tf == null && !item.fontName.contains(".ttf"))
              {
                item.fontName += ".ttf";
                tf = Typeface.createFromAsset(context.getAssets(), item.fontName);
              }

              if (tf != null)
              {
                item.info.field.setTypeface(tf);
              }
            }
            catch (Exception e)
            {
            }
          }

          // Placed on the top layout using the margins computed in `addTextField`, so it sits over
          // the GL view.
          topView.addView(item.info.field, item.params);

          break;

        case Visibility:
          item.info.field.setVisibility(item.info.visible ? View.VISIBLE : View.INVISIBLE);
          topView.requestLayout();
          break;

        case Remove:
          topView.removeView(item.info.field);
          // Also drops the field from the manager's map by its reference number.
          TextFieldManager.Instance.map.remove(Integer.valueOf(item.info.ref));
          break;

        case SetText:
          // `settingMyself` marks this change as programmatic while the text is replaced, and the
          // flag is cleared right after. Here `fontSize` acts as a flag: nonzero shows the
          // placeholder text and colour, zero shows the real text and colour.
          item.info.field.watcher.settingMyself = true;
          item.info.field.setText(item.fontSize != 0 ? item.info.placeholderText : item.info.text);
          item.info.field.watcher.settingMyself = false;
          item.info.field.setTextColor(item.fontSize != 0 ? item.info.foregroundPlaceholderColor : item.info.foregroundColor);
          break;

        case SetPassword:
          item.info.field.setTextColor(item.info.foregroundColor);

          if (item.info.isPassword)
          {
            // A password transformation masks the characters, and null restores plain display.
            item.info.field.setTransformationMethod(new PasswordTransformationMethod());
          }
          else
          {
            item.info.field.setTransformationMethod(null);
          }

          break;

        default:
          break;
        }
      }

      queuedTextViewOps.clear();
    }

    // A keyboard request waits until the queue has been applied, so the focused field exists
    // before the soft keyboard is shown.
    if (!hasHardwareKeyboard && awaitingForKeyboardDisplay)
    {
      inputMethodManager.showSoftInput(TextFieldManager.Instance.focusedTextField, 0);
      awaitingForKeyboardDisplay = false;
    }
  }

  /**
   * Called when rendering can begin. During first startup, or always under `ShutdownRestart`, it
   * resets to the two-frame startup sequence. Under `ReloadTexturesOnResume` it rebuilds GL state
   * and textures at once, and resumes the game if a pause was applied or pending.
   */
  public static void initRendering()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@initRendering - startingUp=" + startingUp + ", firstFrame = " + firstFrame);
    }

    if (startingUp || renderingBehaviour == RenderingBehaviour.ShutdownRestart)
    {
      synchronized (updater)
      {
        Log.d("CcUtils", "@initRendering - starting up");

        startingUp = true;

        synchronized (SoundManager.Instance)
        {
          SoundManager.Instance.terminating = false;
        }

        // Requests garbage collection before native startup runs on the coming frames.
        System.gc();

        firstFrame = true;
      }
    }
    else if (renderingBehaviour == RenderingBehaviour.ReloadTexturesOnResume)
    {
      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@initRendering - reloading on resume");
      }

      synchronized (SoundManager.Instance)
      {
        SoundManager.Instance.terminating = false;
      }

      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@initRendering - reloading on resume - initGL");
      }

      // GL setup must come before `reloadTextures`, because textures are recreated on the new
      // surface.
      initGL();

      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@initRendering - reloading on resume - reloadTextures");
      }

      reloadTextures();

      if (hasPendingPause || inBackground)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils PauseResume", "@initRendering: resuming");
        }

        hasPendingPause = hasPendingResume = inBackground = false;

        resumeGame();
      }

      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@initRendering - reloading on resume - done");
      }
    }
  }

  /**
   * Drives one requested frame. It holds the `renderUpdateTask` lock for the checks, startup
   * frames and GLES runnables, but not for `draw`. `isDrawingFrame` marks the gap so `UpdateTask`
   * will not pause or resume the game mid-draw.
   */
  public static void onDrawFrame()
  {
    synchronized (renderUpdateTask)
    {
      if (inBackground)
      {
        updater.removeCallbacks(renderUpdateTask);
        return;
      }

      // A start that was deferred by the lock screen begins on the first frame drawn after the
      // keyguard stops restricting input. Until then, each frame returns early.
      if (glView.pendingStart && !keyguardManager.inKeyguardRestrictedInputMode())
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "@onDrawFrame - was pendingStart, so initing rendering");
        }

        glView.pendingStart = false;
        initRendering();
      }
      else if (glView.pendingStart)
      {
        return;
      }

      if (firstFrame || secondFrame)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "@onDrawFrame - first/second, so drawing loading screen");
        }

        drawLoadingScreen();
      }

      // Frame 1 draws only the loading screen and requests another render, so frame 2 follows at
      // once.
      if (firstFrame)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "@onDrawFrame - firstFrame, so not drawing");
        }

        firstFrame = false;
        secondFrame = true;

        glView.requestRender();

        return;
      }

      // Frame 2 draws the loading screen and then runs native `init`. Clearing `startingUp` here
      // allows back presses and menu clicks from then on.
      if (secondFrame)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "@onDrawFrame - secondFrame, so initing and not drawing");
        }

        init();

        secondFrame = false;

        synchronized (updater)
        {
          startingUp = false;
        }

        return;
      }

      synchronized (activity)
      {
        for (int i = 0, len = GLESRunnables.size(); i < len; i++)
        {
          GLESRunnables.get(i).run();
        }
      }

      isDrawingFrame = true;
    }

    draw();

    synchronized (renderUpdateTask)
    {
      isDrawingFrame = false;
      awaitingCompleteFrame = false;

      if (!inBackground)
      {
        // Queued input is replayed in arrival order, only after a completed draw, and never while
        // paused.
        while (pendingInputOps.size() > 0)
        {
          PendingInputOp current = pendingInputOps.get(0);
          pendingInputOps.remove(0);

          InputRunnable.process(current.x, current.y, current.action);
        }

        if (!startingUp)
        {
          synchronized (menuItemClickEventsQueue)
          {
            while (menuItemClickEventsQueue.size() > 0)
            {
              int index = menuItemClickEventsQueue.get(0).index;
              menuItemClickEventsQueue.remove(0);

              onOptionMenuItemClick(index);
            }
          }

          synchronized (context)
          {
            if (hasPendingBackButton)
            {
              hasPendingBackButton = false;
              onBackButtonPressed();
            }
          }
        }
      }

      if (inBackground)
      {
        updater.removeCallbacks(renderUpdateTask);
      }
      else
      {
        // Keeps rendering at once while native code wants frames; otherwise it falls back to
        // polling every 160 ms through `RenderUpdateTask`.
        if (shouldDraw())
        {
          glView.requestRender();
        }
        else
        {
          updater.postDelayed(renderUpdateTask, 160);
        }
      }
    }
  }

  public static native void draw();

  public static native void drawLoadingScreen();

  /**
   * Polls every 160 ms while idle, and requests a render once the keyguard allows input and native
   * code wants to draw. It stops polling when paused or when the view is not in when-dirty mode.
   */
  public static final class RenderUpdateTask implements Runnable
  {
    @Override
    public void run()
    {
      synchronized (renderUpdateTask)
      {
        updater.removeCallbacks(this);

        if (!inBackground)
        {
          if (glView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
          {
            if (!keyguardManager.inKeyguardRestrictedInputMode() && shouldDraw())
            {
              glView.requestRender();
            }
            else
            {
              updater.postDelayed(this, 160);
            }
          }
        }
      }
    }
  }

  /**
   * If the lock screen is up, rendering is deferred by setting `pendingStart`, which `onDrawFrame`
   * checks on later frames.
   */
  public static void onGLSurfaceCreated()
  {
    if (!isReleaseBuild)
    {
      Log.d("CcUtils", "@onGLSurfaceCreated");
    }

    // Do not init rendering now; wait until we're out of the lock screen!
    if (keyguardManager.inKeyguardRestrictedInputMode())
    {
      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@onGLSurfaceCreated - setting start pending");
      }

      glView.pendingStart = true;
    }
    else
    {
      if (!isReleaseBuild)
      {
        Log.d("CcUtils", "@onGLSurfaceCreated - initing rendering");
      }

      initRendering();
    }
  }

  public static void fullCrash()
  {
    Assert(false);
  }

  /**
   * In release builds this does nothing. In debug builds a false expression logs the current stack
   * trace, one line per frame, and calls native `triggerCrash`.
   */
  public static void Assert(boolean expression)
  {
    if (!isReleaseBuild && !expression)
    {
      Throwable t = new Throwable();
      StackTraceElement[] elements = t.getStackTrace();

      Log.d("CcUtils Assert", "Assert failed");

      for (int i = 0; i < elements.length; i++)
      {
        Log.d("CcUtils Assert", "\t" + elements[i].toString());
      }

      triggerCrash();
    }
  }

  public static boolean startingUp()
  {
    return startingUp;
  }

  public static long memoryUsage()
  {
    return Debug.getNativeHeapSize();
  }

  /**
   * Scale against a width of 320. Example: a 720 px wide view gives 720 / 320 = 2.25.
   * `screenFactorY` does the same against 480 for the height.
   */
  public static float screenFactorX()
  {
    return screenSize.x / 320.0f;
  }

  public static float screenFactorY()
  {
    return screenSize.y / 480.0f;
  }

  public static float screenDensity()
  {
    return density;
  }

  /**
   * Tries the telephony device ID first and then `ANDROID_ID`, returning an empty string if both
   * are null.
   */
  public static String deviceID()
  {
    String result = telephonyManager.getDeviceId();

    if (result == null)
    {
      result = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

      if (result == null)
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils", "Unable to get device or android ID!");
        }

        result = "";
      }
    }

    return result;
  }

  public static String systemVersion()
  {
    return Build.VERSION.RELEASE;
  }

  public static String deviceModel()
  {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  public static String deviceLanguage()
  {
    return Locale.getDefault().getLanguage();
  }

  static String externalPath = null;

  /**
   * Built and created on first call, then cached. The result always ends with a slash, which
   * callers may rely on.
   */
  public static String externalDataPath()
  {
    if (externalPath == null)
    {
      externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
      File dir = new File(externalPath);
      dir.mkdirs();
    }

    return externalPath;
  }

  /**
   * Opens the address in a new task; if no activity can handle it, the exception is swallowed and
   * nothing happens.
   */
  public static void launchBrowser(String address)
  {
    try
    {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
      browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      activity.startActivity(browserIntent);
    }
    catch (Exception e)
    {
    }
  }

  public static String internalPath()
  {
    return internalPath;
  }

  /**
   * Converts game coordinates to pixels and queues an Add operation; the field appears later, on
   * the Handler. Example on a 640x960 view (factors 2 and 2) with no top margin: (10, 20, 100, 30)
   * becomes (6, 16, 104, 42), which gives position (12, 32) and size (208, 84). A font size of 20
   * becomes 20 * 0.9 * 2 = 36 px.
   */
  public static int addTextField(int x, int y, int width, int height, String fontName, int fontSize)
  {
    Integer ref = TextFieldManager.Instance.counter;
    InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
    Assert(info != null);

    x -= 4;
    y -= 4;

    width += 4;
    height += 12;

    info.topMargin = ((RelativeLayout.LayoutParams) glView.getLayoutParams()).topMargin;
    info.needsOffset = (info.topMargin == 0);
    info.position = new Point((int) (x * CcUtils.screenFactorX()), (int) (y * CcUtils.screenFactorY() + info.topMargin));
    info.size = new Point((int) (width * CcUtils.screenFactorX()), (int) (height * CcUtils.screenFactorY()));

    TextViewOperation operation = new TextViewOperation();
    operation.info = info;
    operation.type = TextViewOperationType.Add;
    operation.fontSize = (int) (fontSize * 0.9f * CcUtils.screenFactorY());
    operation.fontName = fontName;

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.size.x, info.size.y);
    params.leftMargin = info.position.x;
    params.topMargin = info.position.y;

    operation.params = params;

    synchronized (context)
    {
      queuedTextViewOps.add(operation);
      awaitingCompleteFrame = true;
    }

    return ref;
  }

  public static void setTextFieldText(int ref, String text, boolean placeholder)
  {
    synchronized (context)
    {
      InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
      Assert(info != null);

      if (placeholder)
      {
        info.placeholderText = text;
      }
      else
      {
        info.text = text;
      }

      TextViewOperation operation = new TextViewOperation();
      operation.info = info;
      operation.type = TextViewOperationType.SetText;
      // This operation carries no font, so `fontSize` is reused as the placeholder flag that
      // `processTextViewOps` reads.
      operation.fontSize = placeholder ? 1 : 0;

      queuedTextViewOps.add(operation);

      awaitingCompleteFrame = true;
    }
  }

  public static void setTextFieldPassword(int ref, boolean password)
  {
    InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
    Assert(info != null);

    info.isPassword = password;

    synchronized (context)
    {
      TextViewOperation operation = new TextViewOperation();
      operation.info = info;
      operation.type = TextViewOperationType.SetPassword;

      queuedTextViewOps.add(operation);

      awaitingCompleteFrame = true;
    }
  }

  /**
   * Unlike the other setters, removal posts the text view task at once rather than waiting for a
   * complete frame.
   */
  public static void disposeTextField(int ref)
  {
    InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
    Assert(info != null);

    TextFieldManager.Instance.disposeTextField(ref);

    synchronized (context)
    {
      TextViewOperation element = new TextViewOperation();
      element.info = info;
      element.type = TextViewOperationType.Remove;

      queuedTextViewOps.add(element);

      updater.post(textViewUpdateTask);
    }
  }

  /**
   * Returns the value last stored in `info.text`, not the on-screen text; edits made in the view
   * reach it only through whatever updates `info`.
   */
  public static String getTextFieldText(int ref)
  {
    InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
    Assert(info != null);

    return info.text;
  }

  public static void setTextFieldVisibility(int ref, boolean visible)
  {
    InternalTextFieldInfo info = TextFieldManager.Instance.getTextField(ref);
    Assert(info != null);

    info.visible = visible;

    synchronized (context)
    {
      TextViewOperation element = new TextViewOperation();
      element.info = info;
      element.type = TextViewOperationType.Visibility;

      queuedTextViewOps.add(element);

      awaitingCompleteFrame = true;
    }
  }

  public static native void informTextChange(int ref);

  /**
   * The sound methods below pass straight through to the `SoundManager` singleton with the same
   * reference numbers.
   */
  public static int createSound(String fileName)
  {
    return SoundManager.Instance.createSound(fileName);
  }

  public static void disposeSound(int ref)
  {
    SoundManager.Instance.disposeSound(ref);
  }

  public static void stopSound(int ref)
  {
    SoundManager.Instance.stopSound(ref);
  }

  public static void pauseSound(int ref)
  {
    SoundManager.Instance.pauseSound(ref);
  }

  public static float getSoundVolume(int ref)
  {
    return SoundManager.Instance.getSoundVolume(ref);
  }

  public static void setSoundVolume(int ref, float val)
  {
    SoundManager.Instance.setSoundVolume(ref, val);
  }

  public static void playSound(int ref)
  {
    SoundManager.Instance.playSound(ref);
  }

  public static void setSoundRepeat(int ref, boolean repeat)
  {
    SoundManager.Instance.setRepeat(ref, repeat);
  }

  public static boolean getSoundRepeat(int ref)
  {
    return SoundManager.Instance.getRepeat(ref);
  }

  /**
   * Loads the background music and then sets its volume, in that order.
   */
  public static void setSoundBGM(String fileName, float volume)
  {
    SoundManager.Instance.setBGM(fileName);
    SoundManager.Instance.setBGMVolume(volume);
  }

  public static void setSoundBGMVolume(float volume)
  {
    SoundManager.Instance.setBGMVolume(volume);
  }

  public static void startSoundBGM()
  {
    SoundManager.Instance.startBGM();
  }

  public static void stopSoundBGM()
  {
    SoundManager.Instance.stopBGM();
  }

  public static void pauseSoundBGM()
  {
    SoundManager.Instance.pauseBGM();
  }

  public static void unloadSoundBGM()
  {
    SoundManager.Instance.unloadBGM();
  }

  public static boolean soundBGMPlaying()
  {
    return SoundManager.Instance.isBGMPlaying();
  }

  public static boolean userIsPlayingMusic()
  {
    return userIsPlayingMusic;
  }

  public native static void getFileData(byte[] data);

  /**
   * Streams a resource to native code under the `context` lock: each chunk from the loader goes to
   * `getFileData`, and a final null marks the end. If the resource cannot be opened, a single null
   * is sent.
   */
  public static void openResource(String name)
  {
    synchronized (context)
    {
      if (!isReleaseBuild)
      {
        Log.d("CcUtils openResource(" + name + ")", "Opening");
      }

      // Names containing ".fng" or ".fnl" but not ".gif" are looked up with ".gif" appended.
      // Example: "font.fng" becomes "font.fng.gif".
      if(!name.contains(".gif") && (name.contains(".fng") || name.contains(".fnl")))
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils openResource", "Using .gif workaround for FNG/FNL!");
        }

        name += ".gif";
      }

      boolean success = InternalResourceLoader.Instance.open(name);

      if (!success)
      {
        if(!name.contains(".gif") && name.contains(".ttf"))
        {
          if (!isReleaseBuild)
          {
            Log.d("CcUtils openResource", "Using .gif workaround for TTF");
          }

          // A TTF that fails to open is retried once with ".gif" appended.
          success = InternalResourceLoader.Instance.open(name + ".gif");
        }

        // A null chunk tells the native side that there is no data
        if (!success)
        {
          getFileData(null);
          return;
        }
      }

      byte[] data = null;

      while (true)
      {
        data = InternalResourceLoader.Instance.read();

        if (data == null)
        {
          break;
        }

        if (!isReleaseBuild)
        {
          Log.d("CcUtils openResource(" + name + ")", "Read " + data.length + " bytes");
        }

        getFileData(data);
      }

      getFileData(null);
    }
  }

  public native static void getFileDescriptor(FileDescriptor fd, long start, long len);

  /**
   * Passes native code a descriptor with the asset's start offset and length inside the package.
   * If opening fails, it passes a null descriptor with zero offset and length.
   */
  public static void openResourceDesc(String name)
  {
    synchronized (context)
    {
      if (!isReleaseBuild)
      {
          Log.d("CcUtils openResourceDesc", "Opening '" + name + "'");
      }

      if(!name.contains(".gif") && (name.contains(".fng") || name.contains(".fnl")))
      {
        if (!isReleaseBuild)
        {
          Log.d("CcUtils openResourceDesc", "Using .gif workaround for FNG/FNL!");
        }

        name += ".gif";
      }

      boolean opened;
      AssetFileDescriptor asset = null;

      try
      {
        asset = context.getAssets().openFd(name);

        opened = (asset != null);
      }
      catch (Exception e)
      {
        if (!isReleaseBuild)
        {
            Log.w("CcUtils openResourceDesc", "Cannot open '" + name + "'.");
        }

        getFileDescriptor(null, 0, 0);
        return;
      }

      Assert(opened);

      FileDescriptor fd = asset.getFileDescriptor();
      long offset = asset.getStartOffset();
      long length = asset.getLength();

      getFileDescriptor(fd, offset, length);
    }
  }

  /**
   * Checks an asset by opening its descriptor and closing it. After the FNG/FNL renaming, a failed
   * ".ttf" name is retried once, recursively, with ".gif" appended; any other failure returns
   * false.
   */
  public static boolean resourceFileExists(String name)
  {

    if (!isReleaseBuild)
    {
        Log.d("CcUtils resourceFileExists", "Checking '" + name + "'");
    }

    if(!name.contains(".gif") && (name.contains(".fng") || name.contains(".fnl")))
    {
      if (!isReleaseBuild)
      {
        Log.d("CcUtils resourceFileExists", "Using .gif workaround for FNG/FNL!");
      }

      name += ".gif";
    }

    boolean exists = true;

    try
    {
      context.getAssets().openFd(name).close();
    }
    catch (Exception e)
    {
      if(name.endsWith(".ttf"))
      {
        if (!isReleaseBuild)
        {
          Log.w("CcUtils resourceFileExists", "Using .gif workaround for TTF!");
        }

        exists = resourceFileExists(name + ".gif");
      }
      else
      {
        if (!isReleaseBuild)
        {
          Log.w("CcUtils resourceFileExists", "Cannot open '" + name + "'.");
        }

        exists = false;
      }

    }
    return exists;
  }

  public static native int optionMenuItemCount();

  public static native String optionMenuItemValue(int index);

  public static native void onOptionMenuItemClick(int index);

  public static final class MenuItemClickEvent
  {
    int index;

    MenuItemClickEvent(int indexParam)
    {
      index = indexParam;
    }
  }

  /**
   * Filled by `addOptionsMenuItemClickEvent` and drained in order by `onDrawFrame` after startup,
   * both under the list's own lock.
   */
  public static final ArrayList<MenuItemClickEvent> menuItemClickEventsQueue = new ArrayList<MenuItemClickEvent>();

  public static void addOptionsMenuItemClickEvent(int index)
  {
    synchronized (menuItemClickEventsQueue)
    {
      menuItemClickEventsQueue.add(new MenuItemClickEvent(index));
    }
  }

  /**
   * All state is static, so every instance shares it, and the constructor overwrites `operation`.
   * Operation 0 shows an indeterminate spinner at scaled (x, y) in a full-screen layout added over
   * the content; any other value removes that layout.
   */
  public final static class BusyIndicatorTask implements Runnable
  {
    static ProgressBar bar = null;
    static RelativeLayout layout = null;
    static int operation;
    static int x = 0;
    static int y = 0;

    public BusyIndicatorTask(int op)
    {
      operation = op;
    }

    @Override
    public void run()
    {
      // A new layout is only created when either view is missing; adding an already-attached
      // layout again is avoided by the parent check that follows.
      if (bar == null || layout == null)
      {
        layout = new RelativeLayout(context);
      }

      if (operation == 0)
      {
        // Show
        if (layout.getParent() == null)
        {
          // Position uses the same scale factors as text fields. Example: (50, 100) on a 640x960
          // view gives margins (100, 200).
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.leftMargin = (int) (x * CcUtils.screenFactorX());
          params.topMargin = (int) (y * CcUtils.screenFactorY());

          if (bar != null)
          {
            layout.removeView(bar);
          }

          bar = new ProgressBar(context);
          bar.setIndeterminate(true);
          bar.setLayoutParams(params);

          layout.addView(bar);

          activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
      }
      else
      {
        // Hide
        if (layout.getParent() != null)
        {
          ((ViewGroup) layout.getParent()).removeView(layout);
        }
      }
    }
  }

  /**
   * The one shared instance posted by the show and hide methods; its -1 is overwritten before each
   * post.
   */
  final static BusyIndicatorTask busyIndicatorTask = new BusyIndicatorTask(-1);

  /**
   * Sets the static position and operation before posting, so the last call made before the task
   * runs decides what happens.
   */
  public static void showBusyIndicator(int xParam, int yParam)
  {
    BusyIndicatorTask.x = xParam;
    BusyIndicatorTask.y = yParam;
    BusyIndicatorTask.operation = 0;

    updater.post(busyIndicatorTask);
  }

  public static void hideBusyIndicator()
  {
    BusyIndicatorTask.operation = 1;

    updater.post(busyIndicatorTask);
  }

  public native static void onInput(int x, int y, int action);

  public static final class PendingInputOp
  {
    public int x = 0;
    public int y = 0;
    public int action = 0;

    public PendingInputOp()
    {
    }

    public PendingInputOp(int xParam, int yParam, int actionParam)
    {
      x = xParam;
      y = yParam;
      action = actionParam;
    }
  }

  /**
   * Replayed by `onDrawFrame` after each completed draw through `InputRunnable.process`.
   */
  public static final ArrayList<PendingInputOp> pendingInputOps = new ArrayList<PendingInputOp>();

  public static native void reportScreenChange();

  /**
   * Every 50 ms while the sound manager is terminating, lowers the background music volume by 0.2.
   * Example from 0.5: 0.3, then about 0.1, then it clamps to 0 and sets `firstTime` to false. On
   * the next tick it clamps again and unloads the music. When the manager is not terminating,
   * `firstTime` resets.
   */
  public final static class SoundFadeUpdateTask implements Runnable
  {
    boolean firstTime = true;

    public void run()
    {
      updater.removeCallbacks(this);
      updater.postDelayed(this, 50);

      if (!SoundManager.Instance.terminating)
      {
        firstTime = true;
        return;
      }

      SoundManager.Instance.BGMVolume -= 0.2f;

      if (SoundManager.Instance.BGMVolume < 0)
      {
        SoundManager.Instance.BGMVolume = 0;

        if (!firstTime)
        {
          SoundManager.Instance.unloadBGM();
          return;
        }

        firstTime = false;
      }

      SoundManager.Instance.setBGMVolume(SoundManager.Instance.BGMVolume);
    }
  }

  /**
   * Named integers kept in "pasteboard.dat". The file holds an int count followed by that many key
   * and value pairs, each written as a UTF string, with the value in decimal. Reads happen at
   * construction from a given directory; writes happen in `onDestroy` only for an empty-path map,
   * to this app's files.
   */
  public final static class PasteboardMap
  {
    TreeMap<String, Integer> map = new TreeMap<String, Integer>();
    String fileName;

    PasteboardMap(String fileNameParam)
    {
      fileName = fileNameParam;

      if (fileName.length() != 0)
      {
        String inFileName = fileName + "/pasteboard.dat";
        File f = new File(inFileName);

        try
        {
          FileInputStream in = new FileInputStream(f);
          DataInputStream reader = new DataInputStream(in);

          // Any read or parse error stops loading silently, keeping the entries read so far.
          int count = reader.readInt();

          for (int i = 0; i < count; i++)
          {
            String key = reader.readUTF();
            String value = reader.readUTF();

            map.put(key, Integer.parseInt(value));
          }

          reader.close();
          in.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    @SuppressLint("WorldReadableFiles")
    void onDestroy()
    {
      // A pasteboard loaded from another package's directory is never written back.
      if (fileName.length() == 0)
      {
        String outFileName = "pasteboard.dat";

        try
        {
          // The file is opened world-readable, so `haveAppOnDevice` in another app can read it
          // through a package context.
          FileOutputStream out = context.openFileOutput(outFileName, Context.MODE_WORLD_READABLE);
          DataOutputStream writer = new DataOutputStream(out);

          writer.writeInt(map.size());

          // Both arrays come from the same sorted map, so matching indexes pair each key with its
          // value.
          Object[] keys = map.keySet().toArray();
          Object[] values = map.values().toArray();

          for (int i = 0, len = map.size(); i < len; i++)
          {
            writer.writeUTF((String) keys[i]);
            writer.writeUTF(((Integer) values[i]).toString());
          }

          writer.close();
          out.close();
        }
        catch (Exception e)
        {
          // Erase savefile on ANY errors
          context.deleteFile(outFileName);
        }
      }
    }
  }
}
