package com.android.aqq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;

import com.android.aqq.util.Utils;

/**
 * Gives Html the face pictures that messages name in their img tags, from the face theme of
 * faces_preference; a face without a picture gets none.
 */
public class FaceImageGetter implements Html.ImageGetter {
	private final Context mContext;

	public FaceImageGetter(Context context) {
		mContext = context;
	}

	public Drawable getDrawable(String source) {
		String theme = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("faces_preference", "default");
		Bitmap bitmap = Utils.readLocalFace(mContext, theme, source);
		if (bitmap == null)
			return null;
		Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
}
