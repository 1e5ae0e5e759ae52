/*
 * Stand-in for the native engine's side of CcUtils: each native method is recorded by Engine.
 */
package com.pelrevex.engine;

import com.pelrevex.CcUtils.CcUtils;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CcUtils.class)
public class ShadowCcUtils
{
	@Implementation protected static void init() { Engine.record("init"); }
	@Implementation protected static void initGL() { Engine.record("initGL"); }
	@Implementation protected static boolean shouldDraw() { return Engine.shouldDraw; }
	@Implementation protected static void reloadTextures() { Engine.record("reloadTextures"); }
	@Implementation protected static void pauseGame() { Engine.record("pauseGame"); }
	@Implementation protected static void resumeGame() { Engine.record("resumeGame"); }
	@Implementation protected static void informTextChange(int ref) { Engine.record("informTextChange", ref); }
	@Implementation protected static void getFileData(byte[] data) { Engine.record("getFileData", (Object) data); }
	@Implementation protected static void getFileDescriptor(FileDescriptor fd, long start, long len) { Engine.record("getFileDescriptor", fd, start, len); }
	@Implementation protected static int optionMenuItemCount() { return Engine.menuItems.length; }
	@Implementation protected static String optionMenuItemValue(int index) { return Engine.menuItems[index]; }
	@Implementation protected static void onOptionMenuItemClick(int index) { Engine.record("onOptionMenuItemClick", index); }
	@Implementation protected static void onInput(int x, int y, int action) { Engine.record("onInput", x, y, action); }
	@Implementation protected static void reportScreenChange() { Engine.record("reportScreenChange"); }
	@Implementation protected static boolean respondsToBackButton() { return Engine.respondsToBackButton; }
	@Implementation protected static void onBackButtonPressed() { Engine.record("onBackButtonPressed"); }
	@Implementation protected static void exiting() { Engine.record("exiting"); }
	@Implementation protected static void informExitAttempt() { Engine.record("informExitAttempt"); }
	@Implementation protected static void triggerCrash() { Engine.record("triggerCrash"); }
	@Implementation protected static void draw() { Engine.record("draw"); }
	@Implementation protected static void drawLoadingScreen() { Engine.record("drawLoadingScreen"); }
}
