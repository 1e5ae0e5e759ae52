/*
 * Checks sound effects, background music and asset reading through CcUtils, watching the SoundPool
 * through its shadow, music through SoundManager.Instance and file data through the calls Engine
 * records. The pause tests drive TestApp.controller and then idle the main looper for set
 * milliseconds, so that posted fades and releases run.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.pelrevex.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundAndResourceTest {
  private static List<ShadowSoundPool.Playback> played(SoundPool pool) {
    // Reads the shadow's private playedSounds list by reflection: one entry per play, with the
    // volume and loop count passed to SoundPool.
    return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
  }

  @Test
  public void soundsPlayWithTheirOwnVolumeAndRepeat() {
    TestApp.start();
    int ref = CcUtils.createSound("beep.ogg");
    CcUtils.setSoundVolume(ref, 0.5f);
    CcUtils.setSoundRepeat(ref, true);
    CcUtils.playSound(ref);
    CcUtils.pauseSound(ref);
    CcUtils.stopSound(ref);

    ShadowSoundPool.Playback playback = played(SoundManager.Instance.Pool).get(0);
    assertEquals(0.5f, playback.leftVolume, 0);
    // Repeat on maps to SoundPool's loop count -1, which loops without end; pausing and stopping
    // afterwards leave the recorded values and the getters unchanged.
    assertEquals(-1, playback.loop);
    assertEquals(0.5f, CcUtils.getSoundVolume(ref), 0);
    assertTrue(CcUtils.getSoundRepeat(ref));
    CcUtils.disposeSound(ref);
  }

  @Test
  public void aReleasedPoolIsRebuiltOnTheNextPlay() {
    TestApp.start();
    int ref = CcUtils.createSound("beep.ogg");
    SoundPool old = SoundManager.Instance.Pool;
    // With ShutdownRestart, pausing the activity must release the pool and clear
    // SoundManager.Instance.Pool.
    CcUtils.renderingBehaviour = RenderingBehaviour.ShutdownRestart;
    TestApp.controller.pause();
    assertNull(SoundManager.Instance.Pool);

    // Playing must build a new pool and play there once, so the old ref still works after the
    // rebuild.
    CcUtils.playSound(ref);
    assertNotSame(old, SoundManager.Instance.Pool);
    assertEquals(1, played(SoundManager.Instance.Pool).size());
  }

  @Test
  public void musicPlaysStopsAndFadesOutWhenTheAppPauses() {
    // Every data source gets a 60000 ms duration and no preparation delay, so the shadow player
    // can prepare and start.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    TestApp.start();
    TestApp.startEngine();
    CcUtils.setSoundBGM("music.ogg", 0.8f);
    CcUtils.startSoundBGM();
    assertTrue(CcUtils.soundBGMPlaying());
    CcUtils.stopSoundBGM();
    assertFalse(CcUtils.soundBGMPlaying());
    CcUtils.startSoundBGM();

    TestApp.controller.pause();
    TestApp.idle(50);
    // After 50 ms of pause the volume has fallen from 0.8 to 0.6 while still playing; by 550 ms it
    // is 0 and playback has stopped.
    assertEquals(0.6f, SoundManager.Instance.BGMVolume, 0.01f);
    assertTrue(CcUtils.soundBGMPlaying());
    TestApp.idle(500);
    assertEquals(0, SoundManager.Instance.BGMVolume, 0);
    assertFalse(CcUtils.soundBGMPlaying());
  }

  @Test
  public void openResourceHandsOverTheAssetInChunksThenNull() throws Exception {
    TestApp.start();
    CcUtils.openResource("data.bin");
    List<Object[]> chunks = Engine.calls("getFileData");
    // data.bin arrives as two byte arrays and then a null that ends it; the arrays joined must
    // equal the asset's bytes.
    assertEquals(3, chunks.size());
    assertNull(chunks.get(2)[0]);
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    read.write((byte[]) chunks.get(0)[0]);
    read.write((byte[]) chunks.get(1)[0]);
    try (InputStream asset = CcUtils.context.getAssets().open("data.bin")) {
      assertArrayEquals(asset.readAllBytes(), read.toByteArray());
    }

    CcUtils.openResource("missing.bin");
    // A missing asset sends only the closing null, taking the count from 3 to 4.
    assertEquals(4, Engine.count("getFileData"));
    assertNull(Engine.last("getFileData")[0]);
  }

  @Test
  public void gifNamesStandInForFontAndLevelFiles() {
    TestApp.start();
    CcUtils.openResource("level.fng");
    CcUtils.openResource("font.ttf");
    // Each file comes as one 16-byte chunk plus its null, so calls 0 and 2 hold the two files'
    // data.
    assertEquals(16, ((byte[]) Engine.calls("getFileData").get(0)[0]).length);
    assertEquals(16, ((byte[]) Engine.calls("getFileData").get(2)[0]).length);

    assertTrue(CcUtils.resourceFileExists("level.fng"));
    assertTrue(CcUtils.resourceFileExists("font.ttf"));
    // other.ttf and level.png must be reported missing, although the two names above resolve.
    assertFalse(CcUtils.resourceFileExists("other.ttf"));
    assertFalse(CcUtils.resourceFileExists("level.png"));
  }

  @Test
  public void openResourceDescGivesTheAssetsDescriptor() {
    TestApp.start();
    CcUtils.openResourceDesc("beep.ogg");
    Object[] desc = Engine.last("getFileDescriptor");
    assertNotNull(desc[0]);
    // The call holds a descriptor and two longs; the third value is 32 for beep.ogg, and a missing
    // asset gives null with both longs 0.
    assertEquals(32L, desc[2]);

    CcUtils.openResourceDesc("missing.ogg");
    assertArrayEquals(new Object[] {null, 0L, 0L}, Engine.last("getFileDescriptor"));
  }
}
