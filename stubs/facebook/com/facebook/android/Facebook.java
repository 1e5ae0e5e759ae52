// Stand-in for the Facebook SDK's older Facebook class: only the type is used.
package com.facebook.android;

public class Facebook
{
}
