/*
 * Builds an EditText from an InternalTextFieldInfo, taking its colours from the info. Its Watcher
 * copies each user edit into info.text and calls CcUtils.informTextChange with info.ref; it skips
 * changes made while settingMyself is set and changes that leave the text as it was.
 * onFocusChanged keeps hasFocus current. On gaining focus, it makes this field TextFieldManager's
 * focusedTextField and posts CcUtils.textViewUpdateTask. On losing focus, it clears
 * focusedTextField only if that still points here.
 */
package com.pelrevex.CcUtils;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * The view of one text field: what the user types goes to its info and to the engine.
 */
public class CustomTextField extends EditText
{
	public final class Watcher implements TextWatcher
	{
		/** Set while CcUtils changes the text itself, which the engine is not told of. */
		public boolean settingMyself = false;

		/** The text before a change: setting the same text again, as a new transformation does, is no change. */
		private String before;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			before = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Example: before "ab" and after "ab" reports nothing; typing "c" gives "abc", which
			// is stored and reported.
			if (!settingMyself && !s.toString().equals(before))
			{
				info.text = s.toString();
				CcUtils.informTextChange(info.ref);
			}
		}
	}

	final InternalTextFieldInfo info;

	public final Watcher watcher = new Watcher();

	public boolean hasFocus = false;

	public CustomTextField(Context context, InternalTextFieldInfo info)
	{
		super(context);
		this.info = info;

		setSingleLine(true);
		setTextColor(info.foregroundColor);
		setHintTextColor(info.foregroundPlaceholderColor);

		// Any other style keeps the EditText's own background.
		if (TextFieldManager.Instance.textFieldStyle == TextFieldStyle.Transparent)
		{
			setBackgroundColor(info.backgroundColor);
		}

		addTextChangedListener(watcher);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hasFocus = focused;

		if (focused)
		{
			TextFieldManager.Instance.focusedTextField = this;
			// Set before the post, so textViewUpdateTask sees the flag when it runs.
			CcUtils.awaitingForKeyboardDisplay = true;
			CcUtils.updater.post(CcUtils.textViewUpdateTask);
		}
		else if (TextFieldManager.Instance.focusedTextField == this)
		{
			// The check stops a field that loses focus after another has gained it from clearing
			// the new field.
			TextFieldManager.Instance.focusedTextField = null;
		}
	}
}
