/*
 * Shows a grid of the face names from R.array.item_faces, each drawn from the local face image of
 * the category chosen in preferences. Tapping a cell returns that face's name in the "face" extra
 * with RESULT_OK and closes the activity. The category is read at the end of onCreate, and
 * getView, which reads it, only runs once the grid is laid out after onCreate returns.
 */
package com.android.aqq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.aqq.util.Utils;

public class QQFaceActivity extends Activity {
	private ImageAdapter mImageViewAdapter;
	private GridView mGridview;
	private ImageView mBigImageView;
	private SharedPreferences mSharedPref;
	private String category;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faces_grid);
		setTitle(R.string.title_faces);
		mGridview = (GridView) findViewById(R.id.grid);
		mImageViewAdapter = new ImageAdapter(this);
		mGridview.setAdapter(mImageViewAdapter);

		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				QQFaceActivity.this.setResult(RESULT_OK, new Intent().putExtra(
						"face", mImageViewAdapter.getFaceName(position)));
				finish();
			}
		});
		mGridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// 读取表情设置项
		category = mSharedPref.getString("faces_preference", "default");
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * The array order fixes each face's grid position, and getFaceName maps a position back to
		 * its name.
		 */
		private String mFaces[];

		public ImageAdapter(Context c) {
			mContext = c;
			mFaces = getResources().getStringArray(R.array.item_faces);
		}

		public int getCount() {
			return mFaces.length;
		}

		/**
		 * This returns the position, not the face name. Callers that need the name use
		 * getFaceName.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * When readLocalFace returns null, the cell shows the face name as single-line text
		 * instead of an image, so every face still gets a cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap b = Utils
					.readLocalFace(QQFaceActivity.this, category, mFaces[position]);
			View v = null;
			if (b != null) {
				ImageView i = new ImageView(mContext);
				i
						.setLayoutParams(new AbsListView.LayoutParams(
								40, 40));
				i.setAdjustViewBounds(true);
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
				i.setPadding(8, 8, 8, 8);
				i.setImageBitmap(b);
				v = i;
			} else {
				// 没有表情图片时显示表情名称
				TextView tv = new TextView(mContext);
				tv.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 40));
				tv.setText(mFaces[position]);
				tv.setSingleLine(true);
				tv.setPadding(8, 8, 8, 8);
				v = tv;
			}
			return v;
		}

		/**
		 * Takes the same position that the grid passes to the click listener.
		 */
		public String getFaceName(int index) {
			return mFaces[index];
		}
	}

}
