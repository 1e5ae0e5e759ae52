/*
 * Keeps one record per integer reference for text fields in a sorted map, reached through the
 * shared Instance. getTextField creates records with default colours on first lookup.
 * offsetTextFields and clearTextFields act on the field views under a lock on CcUtils.context.
 * processFocusChanges takes a touch point and drops focus and the keyboard when the tap lands
 * outside the focused field.
 */
package com.pelrevex.CcUtils;

import android.widget.RelativeLayout;

import java.util.TreeMap;

final public class TextFieldManager
{
	public TreeMap<Integer, InternalTextFieldInfo> map;
	
	/**
	 * Counts records ever created; disposeTextField does not decrement it.
	 */
	public int counter;
	
	public static final TextFieldManager Instance = new TextFieldManager();
	
	public CustomTextField focusedTextField;
	
	public TextFieldStyle textFieldStyle = TextFieldStyle.Transparent;
	
	public TextFieldManager()
	{
		map = new TreeMap<Integer, InternalTextFieldInfo>();
		counter = 0;
		focusedTextField = null;
	}
	
	/**
	 * Every record must have a non-null field. Each field moves vertically: a topMargin of 100
	 * with an offset of -40 becomes 60.
	 */
	public void offsetTextFields(int offset)
	{
		synchronized(CcUtils.context)
		{
			Object[] infos = map.values().toArray();
			for (Object o : infos)
			{
				InternalTextFieldInfo field = (InternalTextFieldInfo)o;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)field.field.getLayoutParams();
				lp.topMargin = lp.topMargin + offset;
				field.field.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Detaches every field view and drops queued operations, but keeps the records in map.
	 */
	public void clearTextFields()
	{
		synchronized(CcUtils.context)
		{
			CcUtils.queuedTextViewOps.clear();
			Object[] infos = map.values().toArray();
			for (Object o : infos)
			{
				InternalTextFieldInfo field = (InternalTextFieldInfo)o;
				CcUtils.topView.removeView(field.field);
			}
			CcUtils.inputMethodManager.hideSoftInputFromWindow(CcUtils.glView.getWindowToken(), 0);
		}
	}
	
	public InternalTextFieldInfo getTextField(Integer reference)
	{
		InternalTextFieldInfo result;
		if (!map.containsKey(reference))
		{
			// Add a new field
			result = new InternalTextFieldInfo();
			result.isPassword = false;
			result.visible = true;
			result.field = null;
			// ARGB values: opaque white text, a fully transparent background and an opaque grey
			// placeholder.
			result.foregroundColor = 0xFFFFFFFF;
			result.backgroundColor = 0x00000000;
			result.foregroundPlaceholderColor = 0xff888888;
			result.ref = reference;
			// Add it to our map & increment the counter
			map.put(reference, result);
			counter++;
		}
		else
		{
			// Grab the existing field from the map
			result = map.get(reference);
		}
		return result;
	}
	
	/**
	 * Removes only the record; the view is left where it is.
	 */
	public void disposeTextField(Integer reference)
	{
		if (map.containsKey(reference))
			map.remove(reference);
	}
	
	/**
	 * Checks only the first focused field, and edges count as inside. For position (10,20) and
	 * size (100,30), x 110 is inside, while x 111 drops focus and returns true. With no focused
	 * field, the keyboard is hidden and false is returned.
	 */
	public boolean processFocusChanges(int x, int y)
	{
		Object[] infos = map.values().toArray();
		boolean shouldHideKeyboard = true;
		for (Object o : infos)
		{
			InternalTextFieldInfo info = (InternalTextFieldInfo)o;
			if (info.field != null && info.field.hasFocus)
			{
				if (x < info.position.x || x > info.position.x + info.size.x || y < info.position.y || y > info.position.y + info.size.y)
				{
					info.field.clearComposingText();
					info.field.clearFocus();
					CcUtils.inputMethodManager.hideSoftInputFromWindow(info.field.getWindowToken(), 0);
					return true;
				}
				else
				{
					shouldHideKeyboard = false;
					break;
				}
			}
		}
		if (shouldHideKeyboard)
		{
			CcUtils.inputMethodManager.hideSoftInputFromWindow(CcUtils.glView.getWindowToken(), 0);
		}
		return false;
	}
}
