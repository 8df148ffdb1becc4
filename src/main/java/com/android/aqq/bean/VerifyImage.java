/*
 * Pairs a verification picture with its session id so both travel together; both fields can be
 * replaced after construction.
 */
package com.android.aqq.bean;

import android.graphics.Bitmap;

/**
 * Verify picture bitmap and session id.
 */
public class VerifyImage {
	private String sessionId;
	private Bitmap bitmap;

	public VerifyImage(String sessionId, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.sessionId = sessionId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
