/*
 * Robolectric tests of CcUtilsGooglePlayServices' static API through TestApp. Signing in connects
 * gamesClient first and appStateClient second, and each result reaches the engine's onLoginResult,
 * where an empty string means success. A resolvable failure starts an activity for RC_RESOLVE,
 * whose result retries or reports the error. The tests also cover missing services and networks,
 * GameKit calls made before sign-in, user defaults kept in a file, cloud slot synchronisation with
 * conflicts, and the activity's stop and start.
 */
package com.pelrevex.CcUtils.GooglePlayServices;

import static com.pelrevex.CcUtils.GooglePlayServices.CcUtilsGooglePlayServices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivibex.dfgl.dada.sasdfiu.Main;
import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.pelrevex.engine.Engine;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {
  private static List<Object> logins() {
    // Collects the first argument of every onLoginResult call: an empty string for a sign-in, an
    // error text otherwise.
    return Engine.calls("onLoginResult").stream().map(a -> a[0]).collect(Collectors.toList());
  }

  private static int startedCode(Main main) {
    return shadowOf(main).getNextStartedActivityForResult().requestCode;
  }

  @Test
  public void enableGameKitConnectsTheGamesClientThenTheAppStateClient() {
    TestApp.start();
    enableGameKit();
    shadowOf(Looper.getMainLooper()).runOneTask();
    // Two main-looper tasks connect the games client while the app state client is still
    // unconnected and nothing has been reported.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(gamesClient.isConnected());
    assertFalse(appStateClient.isConnected());
    assertEquals(List.of(), logins());
    TestApp.idle();
    // The remaining tasks connect the app state client and set signedIn; only then is the login
    // reported.
    assertTrue(appStateClient.isConnected() && signedIn);
    assertEquals(List.of(""), logins());
  }

  @Test
  public void aFailureIsResolvedRetriedOrGivenUp() {
    Main main = TestApp.start();
    // The next connect fails with code 4; with true the failure can be resolved, so an activity is
    // started for RC_RESOLVE.
    GooglePlayServicesClient.failNextConnect(4, true);
    enableGameKit();
    TestApp.idle();
    assertEquals(RC_RESOLVE, startedCode(main));
    // RESULT_OK from the resolution reconnects and signs in.
    main.onActivityResult(RC_RESOLVE, Activity.RESULT_OK, null);
    TestApp.idle();
    assertEquals(List.of(""), logins());

    disableGameKit();
    TestApp.idle();
    assertFalse(signedIn || gamesClient.isConnected());
    GooglePlayServicesClient.failNextConnect(4, true);
    enableGameKit();
    TestApp.idle();
    assertEquals(RC_RESOLVE, startedCode(main));
    // RESULT_CANCELED reports the connection result and its code as an error and shows a dialog.
    main.onActivityResult(RC_RESOLVE, Activity.RESULT_CANCELED, null);
    String error = "Failed to sign in due to error: " + connectionResult + " (code 4)";
    assertEquals(List.of("", error), logins());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The stored resolution is spent: the next sign-in reconnects instead.
    enableGameKit();
    TestApp.idle();
    assertEquals(List.of("", error, ""), logins());

    disableGameKit();
    TestApp.idle();
    // Code 7 with false can't be resolved: the error is reported at once and no activity starts.
    GooglePlayServicesClient.failNextConnect(7, false);
    enableGameKit();
    TestApp.idle();
    assertTrue(Engine.last("onLoginResult")[0].toString().endsWith("(code 7)"));
    assertNull(shadowOf(main).getNextStartedActivityForResult());
  }

  @Test
  public void unavailableServicesReportOrDisable() {
    TestApp.start();
    // Availability 9 makes enableGameKit report "Google Play Services not available!".
    GooglePlayServicesUtil.setAvailability(9);
    enableGameKit();
    TestApp.idle();
    assertEquals(List.of("Google Play Services not available!"), logins());
    GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
    // With SERVICE_MISSING, enableCloud after init2 reports success at once, yet nothing connects
    // and signedIn stays false.
    init2();
    enableCloud();
    assertEquals("", Engine.last("onLoginResult")[0]);
    TestApp.idle();
    assertFalse(gamesClient.isConnected() || signedIn);
  }

  @Test
  public void withoutNetworkSignInWaitsForIt() {
    TestApp.start();
    TestApp.network(false);
    enableGameKit();
    // Without a network, three seconds pass with no connection.
    TestApp.idle(3000);
    assertFalse(gamesClient.isConnected());
    TestApp.network(true);
    // Within a second of the network coming up, the sign-in completes and
    // waitingForInternetConnection is cleared.
    TestApp.idle(1000);
    assertEquals(List.of(""), logins());
    assertFalse(waitingForInternetConnection);
  }

  @Test
  public void gameKitCallsReachTheServicesOnlyWhenSignedInAndEnabled() {
    Main main = TestApp.start();
    GamesClient.defineAchievement("inc", Achievement.TYPE_INCREMENTAL, 20, 4);
    GamesClient.defineAchievement("std", Achievement.TYPE_STANDARD, 0, 0);
    submitScore("lb", 5);
    displayLeaderboard("lb");
    enableCloud();
    TestApp.idle();
    // With only the cloud enabled, scores, leaderboards and achievements reach nothing, before or
    // after idling.
    submitScore("lb", 6);
    displayAchievements();
    reportAchievementProgress("std", 100f);
    TestApp.idle();
    assertTrue(GamesClient.scores.isEmpty());
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    assertFalse(GamesClient.achievements.get("std").isUnlocked());

    enableGameKit();
    submitScore("lb", 42);
    displayLeaderboard("lb");
    // Once GameKit is enabled, these calls act at once, without idling.
    assertEquals("lb", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
    displayAchievements();
    assertEquals(GOOGLEPLAY_SERVICES_ACHIEVEMENTS_REQUEST_CODE, startedCode(main));
    // Only the score sent after enableGameKit reaches the leaderboard.
    assertEquals(List.of(42L), GamesClient.scores.get("lb"));

    reportAchievementProgress("inc", 50f);
    reportAchievementProgress("std", 99f);
    TestApp.idle();
    // 50 percent of "inc" sets its current steps to 10.
    assertEquals(10, GamesClient.achievements.get("inc").getCurrentSteps());
    assertFalse(GamesClient.achievements.get("std").isUnlocked());
    reportAchievementProgress("std", 100f);
    TestApp.idle();
    // A standard achievement unlocks only at 100 percent; at 99 it stays locked.
    assertTrue(GamesClient.achievements.get("std").isUnlocked());
  }

  @Test
  public void userDefaultsAreKeptInTheFileAndDumpedInKeyOrder() {
    TestApp.start();
    setUserDefaults("b", "2");
    setUserDecision("yes");
    setUserDefaults("a", "1");
    TestApp.start();
    // A second start resets all static state, yet the values survive, so they are read back from
    // the file.
    assertEquals("1", getUserDefaults("a"));
    // A key that was never set gives an empty string.
    assertEquals("", getUserDefaults("c"));
    dumpUserDefaults();
    assertEquals(1, Engine.count("clearUserDefaults"));
    // The engine's defaults are cleared once, then every pair is sent sorted by key; UserDecision
    // is one of the keys, and uppercase "U" sorts before "a".
    assertEquals(List.of("UserDecision=yes", "a=1", "b=2"), Engine.calls("userDefaultsData").stream()
        .map(a -> a[0] + "=" + a[1]).collect(Collectors.toList()));
  }

  @Test
  public void synchronizeLoadsEverySlotAndMergesConflicts() {
    Main main = TestApp.start();
    // Without the cloud, synchronize completes at once and loads no slot.
    synchronize();
    assertEquals(1, Engine.count("onSynchronizeComplete"));
    enableCloud();
    TestApp.idle();
    saveData(1, new byte[] {1});
    synchronize();
    TestApp.idle();
    assertEquals(2, Engine.count("onSynchronizeComplete"));
    // The one saved slot loads once, as slot 1 with bytes {1}.
    assertArrayEquals(new Object[] {1, new byte[] {1}}, Engine.last("onStateLoaded"));
    assertEquals(1, Engine.count("onStateLoaded"));

    AppStateClient.setServerState(1, new byte[] {9});
    Engine.mergedState = new byte[] {7};
    synchronize();
    TestApp.idle();
    // The engine receives the slot, the local {1} and the server's {9}; its merged {7} is written
    // to the server and then loaded.
    assertArrayEquals(new Object[] {1, new byte[] {1}, new byte[] {9}}, Engine.last("onStateConflict"));
    assertArrayEquals(new byte[] {7}, AppStateClient.serverState(1));
    assertArrayEquals(new Object[] {1, new byte[] {7}}, Engine.last("onStateLoaded"));
    // the conflict's synchronize completes once, when its resolved slot has loaded
    assertEquals(3, Engine.count("onSynchronizeComplete"));

    TestApp.network(false);
    saveData(1, new byte[] {3});
    synchronize();
    TestApp.idle();
    // Offline, the local save of {3} is what loads.
    assertArrayEquals(new Object[] {1, new byte[] {3}}, Engine.last("onStateLoaded"));

    int loaded = Engine.count("onStateLoaded");
    int done = Engine.count("onSynchronizeComplete");
    synchronize();
    // Stopping before the looper runs drops the pending loads, yet the synchronize still completes
    // once.
    main.onStop();
    TestApp.idle();
    assertEquals(loaded, Engine.count("onStateLoaded"));
    assertEquals(done + 1, Engine.count("onSynchronizeComplete"));
  }

  @Test
  public void signOutStopAndStartAfterASignIn() {
    Main main = TestApp.start();
    enableGameKit();
    TestApp.idle();
    signOut();
    // After signOut, beginSignIn signs in again and reports a second success.
    beginSignIn();
    TestApp.idle();
    assertEquals(List.of("", ""), logins());
    assertTrue(signedIn && appStateClient.isConnected());

    main.onStop();
    // onStop signs out and disconnects at once.
    assertFalse(signedIn || gamesClient.isConnected());
    main.onStart();
    TestApp.idle();
    // onStart signs in again after an earlier sign-in.
    assertEquals(List.of("", "", ""), logins());

    main.onStop();
    GooglePlayServicesClient.failNextConnect(4, true);
    main.onStart();
    TestApp.idle();
    // A resolvable failure during onStart starts no resolution activity; the next enableGameKit
    // does.
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    enableGameKit();
    TestApp.idle();
    assertEquals(RC_RESOLVE, startedCode(main));
  }
}
