/*
 * The kinds of change a TextViewOperation can carry.
 */
package com.pelrevex.CcUtils;

public enum TextViewOperationType
{
	Add,
	Visibility,
	Remove,
	SetText,
	SetPassword
}
