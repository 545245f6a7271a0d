/*
 * Empty class with no fields or methods.
 */
package com.android.VideoCodec;

public class QuatetecDecoder {
}
