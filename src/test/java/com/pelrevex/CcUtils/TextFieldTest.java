/*
 * Checks text fields made through CcUtils: calls made before a frame only queue the fields, and
 * after TestApp.frame and some idle time they appear as CustomTextField views under
 * CcUtils.topView, found in TextFieldManager.Instance.map by the int ref that addTextField
 * returns. The tests then follow typing into the engine, disposal and focus loss.
 */
package com.pelrevex.CcUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.pelrevex.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFieldTest {
  private int name;
  private int password;

  @Before
  public void addTwoFields() {
    TestApp.start();
    TestApp.startEngine();
    name = CcUtils.addTextField(10, 20, 100, 30, "", 12);
    password = CcUtils.addTextField(10, 80, 100, 30, "", 12);
    CcUtils.setTextFieldText(name, "Your name", true);
    CcUtils.setTextFieldText(password, "secret", false);
    CcUtils.setTextFieldPassword(password, true);
    CcUtils.setTextFieldVisibility(name, false);
  }

  private CustomTextField field(int ref) {
    // The map entry exists from addTextField on, but its field stays null until a frame lets the
    // view be built.
    return TextFieldManager.Instance.map.get(ref).field;
  }

  @Test
  public void queuedFieldsAppearScaledOnceAFrameIsDrawn() {
    TestApp.idle(600);
    assertNull(field(name));

    TestApp.frame();
    TestApp.idle(600);
    CustomTextField first = field(name);
    assertSame(CcUtils.topView, first.getParent());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) first.getLayoutParams();
    // The view is moved left and widened by 4 units before scaling: x 10 gives a margin of (int)(6
    // * factor), and width 100 gives (int)(104 * factor).
    assertEquals((int) (6 * CcUtils.screenFactorX()), params.leftMargin);
    assertEquals((int) (104 * CcUtils.screenFactorX()), params.width);
    assertEquals("Your name", first.getText().toString());
    // Text set with the true flag is shown grey, and none of the queued settings counts as a text
    // change.
    assertEquals(0xff888888, first.getCurrentTextColor());
    assertEquals(View.INVISIBLE, first.getVisibility());
    CustomTextField second = field(password);
    assertEquals("secret", second.getText().toString());
    assertTrue(second.getTransformationMethod() instanceof PasswordTransformationMethod);
    assertEquals(0, Engine.count("informTextChange"));
  }

  @Test
  public void typingReachesTheEngineAndDisposeRemovesTheField() {
    TestApp.frame();
    TestApp.idle(1000);
    field(password).setText("hunter2");
    assertEquals("hunter2", CcUtils.getTextFieldText(password));
    // Typing into the view must reach getTextFieldText and the engine, whose informTextChange gets
    // the field's ref first.
    assertEquals(password, Engine.last("informTextChange")[0]);

    CustomTextField view = field(password);
    CcUtils.disposeTextField(password);
    // Disposal takes effect only after idle: the view leaves topView and its ref leaves the map.
    TestApp.idle();
    assertNull(view.getParent());
    assertFalse(TextFieldManager.Instance.map.containsKey(password));
  }

  @Test
  public void aTapOutsideTheFocusedFieldDropsItsFocus() {
    TestApp.frame();
    TestApp.idle(1000);
    CustomTextField view = field(password);
    InternalTextFieldInfo info = TextFieldManager.Instance.map.get(password);
    assertTrue(view.requestFocus());
    assertSame(view, TextFieldManager.Instance.focusedTextField);
    TestApp.idle();
    assertTrue(shadowOf(CcUtils.inputMethodManager).isSoftInputVisible());

    // The right edge x + size.x still counts as inside, so nothing changes; one unit past it drops
    // focus, clears focusedTextField, hides the keyboard and returns true.
    assertFalse(TextFieldManager.Instance.processFocusChanges(info.position.x + info.size.x, info.position.y));
    assertTrue(view.hasFocus);
    assertTrue(TextFieldManager.Instance.processFocusChanges(info.position.x + info.size.x + 1, info.position.y));
    assertFalse(view.hasFocus);
    assertNull(TextFieldManager.Instance.focusedTextField);
    assertFalse(shadowOf(CcUtils.inputMethodManager).isSoftInputVisible());
  }
}
