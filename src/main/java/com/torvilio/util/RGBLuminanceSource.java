package com.torvilio.util;

import com.google.zxing.LuminanceSource;

/**
 * Extends the ZXing LuminanceSource and passes width and height to the base class. getMatrix and
 * getRow both return null.
 */
public class RGBLuminanceSource extends LuminanceSource {
 
	protected RGBLuminanceSource(int width, int height) {
		super(width, height);
	}


	@Override
	public byte[] getMatrix() {
		return null;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return null;
	}

}
