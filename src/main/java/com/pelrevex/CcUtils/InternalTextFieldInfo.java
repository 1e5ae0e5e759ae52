/*
 * Holds one text field's data in plain public fields that other classes read and write directly.
 * CustomTextField's watcher replaces text on each user edit.
 */
package com.pelrevex.CcUtils;

import android.graphics.Point;

/**
 * The state of one text field, kept by TextFieldManager under its reference; field is its view
 * once the Add operation has run.
 */
public final class InternalTextFieldInfo
{
	/**
	 * ref is passed back to CcUtils.informTextChange when the user edits the field.
	 */
	public int ref;
	public CustomTextField field;
	public String text;
	public String placeholderText;
	public boolean isPassword;
	public boolean visible;
	public int foregroundColor;
	public int backgroundColor;
	public int foregroundPlaceholderColor;
	public Point position;
	public Point size;
	public int topMargin;
	public boolean needsOffset;
}
