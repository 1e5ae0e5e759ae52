/*
 * CustomTextField's constructor compares TextFieldManager's style with Transparent.
 */
package com.pelrevex.CcUtils;

/**
 * Transparent: a field shows its own background colour instead of the platform's frame.
 */
public enum TextFieldStyle
{
	Transparent
}
