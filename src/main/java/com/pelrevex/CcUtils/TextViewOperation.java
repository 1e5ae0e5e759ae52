/*
 * A plain record of one queued change: type picks the action and info the field, while fontSize,
 * fontName and params carry the values some types need.
 */
package com.pelrevex.CcUtils;

import android.widget.RelativeLayout;

/**
 * A text field change queued by the engine's thread and run on the UI thread by
 * CcUtils.processTextViewOps. For SetText, fontSize 1 selects the placeholder.
 */
public final class TextViewOperation
{
	public InternalTextFieldInfo info;
	public TextViewOperationType type;
	public int fontSize;
	public String fontName;
	public RelativeLayout.LayoutParams params;
}
