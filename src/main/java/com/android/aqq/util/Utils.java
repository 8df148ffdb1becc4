package com.android.aqq.util;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.aqq.R;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.VerifyImage;

import edu.tsinghua.lumaqq.qq.QQFace;
import edu.tsinghua.lumaqq.qq.beans.ImMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工具类
 */
public class Utils
{
	private static final String BUDDY_FACE_PATH = "/sdcard/.aQQData/faces";
	private static final String BUDDY_HEAD_PATH = "/sdcard/.aQQData/heads";
	
	private static Bitmap mDefaultHead;
	
	private static final Map<String, Bitmap> facesMap = new HashMap<String, Bitmap>();
	private static final Map<String, Bitmap> headsMap = new HashMap<String, Bitmap>();
	
	/**
	 * Runs once on class load so the head and default-face folders exist before any read or save.
	 * Failures are only logged, and later file access then fails on its own.
	 */
	static
	{
		try
		{
			File directory = new File(BUDDY_HEAD_PATH);
			if(!directory.isDirectory())
			{
				directory.mkdirs();
			}
			
			File faceDirectory = new File(BUDDY_FACE_PATH + "/default");
			if(!faceDirectory.isDirectory())
			{
				faceDirectory.mkdirs();
			}
		}
		catch(Exception exp)
		{
			Log.e("aQQ", exp.toString());
		}
	}
	
	/**
	 * get corresponding buddy status
	 * @param status buddy status
	 * @return status string
	 */
	public static String getStatus(byte status)
	{
		switch(status)
		{
			case 10:return "在线";
			case 20:return "离线";
			case 30:return "离开";
			case 40:return "隐身";
			case 50:return "忙碌";
			case 60:return "Q我吧";
			case 70:return "请勿打扰";
			default:return "";
		}
	}
	
	/**
	 * get corresponding buddy status order
	 * @param status buddy status
	 * @return status order
	 */
	public static int getStatusOrder(byte status)
	{
		// A lower number sorts first in the comparator: 60, 10, 50, 70, 30, 40, 20. Unknown
		// statuses get 9 and sort last.
		switch(status)
		{
			case 10:return 2;
			case 20:return 7;
			case 30:return 5;
			case 40:return 6;
			case 50:return 3;
			case 60:return 1;
			case 70:return 4;
			default:return 9;
		}
	}
	
	/**
	 * Return corresponding status icon
	 * @param status status
	 * @return icon ID
	 */
	public static int getStatusResourceId(byte status)
	{
		int id = R.drawable.message;
		switch(status)
		{
			// Status 10 shares the default branch, so unknown statuses get the online icon.
			case 10:
			default:
				id = R.drawable.message;
				break;
			case 20:
				id = R.drawable.message_offline;
				break;
			case 30:
				id = R.drawable.message_away;
				break;
			case 40:
				id = R.drawable.message_hidden;
				break;
			case 50:
				id = R.drawable.message_busy;
				break;
			case 60:
				id = R.drawable.message_qme;
				break;
			case 70:
				id = R.drawable.message_quiet;
				break;
		}
		return id;
	}
	
	/**
	 * Download verify image
	 * @param fileUrl image URL
	 * @return VerifyImage bean
	 */
	public static VerifyImage downloadVerifyImage(String fileUrl)
	{
		VerifyImage image = null;
		try
		{
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			
			InputStream is = conn.getInputStream();
			
			Bitmap bmImg = BitmapFactory.decodeStream(is);
			// The session id is read from the "getqqsession" response header. It is null when the
			// header is absent.
			String sessionId = conn.getHeaderField("getqqsession");
			image = new VerifyImage(sessionId, bmImg);
			is.close();
			conn.disconnect();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Check if the network is available
	 * @param service context
	 * @return true if the network is available
	 */
	public static boolean isNetworkAvailable(Service service)
	{
		ConnectivityManager cm = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a null manager or no network in CONNECTED state gives false. Any single connected
		// network counts.
		if (cm == null)
		{
			return false;
		}
		else
		{
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Parse IM message
	 * @param context context
	 * @param messages messages
	 * @return message string
	 */
	public static String parseIMMessage(Context context, List<ImMessage> messages)
	{
		StringBuffer sb = new StringBuffer();
		int count = messages.size();
		for(int i = 0; i<count; i++)
		{
			ImMessage msg = messages.get(i);
			switch(msg.getType())
			{
				// Type 2 fragments become img tags named by their face. Every other fragment is
				// appended through its toString.
				case 2:
					sb.append("<img src=\"").append(QQFace.getFaceName(msg.getFace())).append("\">");
					break;
				default:
					sb.append(msg);
					break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Get resource string
	 * @param context context
	 * @param key key
	 * @return resource string
	 */
	public static String getResourceString(Context context, String key)
	{
		String s;
		try
		{
			// An unknown key yields ID 0. getString then throws, and the caller gets "".
			int ID = getResourceStringId(key);
			s = context.getResources().getString(ID);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			s = "";
		}
		return s;
	}
	
	/**
	 * Get resource string ID
	 * @param key key
	 * @return resource string ID
	 */
	public static int getResourceStringId(String key)
	{
		int ID;
		try
		{
			// The R.string field is static, so getInt(null) works.
			Field f = R.string.class.getField(key);
			ID = f.getInt(null);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			ID = 0;
		}
		return ID;
	}
	
	/**
	 * Get resource drawable
	 * @param context context
	 * @param key key
	 * @return resource drawable
	 */
	public static Drawable getResourceDrawable(Context context, String key)
	{
		Drawable s = null;
		try
		{
			Field f = R.drawable.class.getField(key);
			int ID = f.getInt(null);
			s = context.getResources().getDrawable(ID);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return s;
	}
	
	public static String substring(String text, int length)  
	{  
		// Width is counted in half-width units: chars below 255 count 1, others 2, against a
		// budget of length*2. For length 2, "ab中文" gives counts 1, 2, 4, 6, so the result is
		// "ab中".
		int maxCount = length * 2;  
		StringBuffer buff = new StringBuffer();  
		int count = 0;  
		int len = text.length();  
		
		for(int i = 0;i < len;i++)  
		{  
		    char temp = text.charAt(i);
		    if(temp<255)
		    {
		    	count++;
		    }
		    else
		    {
		    	count=count+2;
		    }
		    
		    // Stops at the first char that would exceed the budget. A wide char is never cut in
		    // half.
		    if(count > maxCount)
		    {
		    	break;
		    }
		    else  
		    {
		    	buff.append(temp);  
		    }
		}  
		
		return buff.toString();  
	}
	
	public static Bitmap readLocalBuddyHead(QQBuddy buddy)
	{
		return readLocalBuddyHead(buddy, 1);
	} 
	
	/**
	 * read local QQ buddy head
	 */
	public static Bitmap readLocalBuddyHead(QQBuddy buddy, int sampleSize)
	{
		String fileName = buddy.getQQ() + ".png";
		// Nothing decoded here is put into headsMap, so each miss decodes the file again.
		Bitmap bm = headsMap.get(fileName);
		if(bm==null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sampleSize of 2 decodes a 100x100 file as 50x50. BitmapFactory treats values of 1
			// or less as 1.
			options.inSampleSize = sampleSize;
			bm = BitmapFactory.decodeFile(BUDDY_HEAD_PATH + "/" + fileName, options);
		}
		return bm;
		
	} 
	
	/**
	 * read local QQ group head
	 */
	public static Bitmap readLocalGroupHead(QQGroup group)
	{
		// Group heads share the buddy head folder. The "g" prefix keeps a group id from colliding
		// with a buddy number.
		String fileName = "g" + group.getExternalId() + ".png";
		Bitmap bm = headsMap.get(fileName);
		if(bm==null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			bm = BitmapFactory.decodeFile(BUDDY_HEAD_PATH + "/" + fileName, options);
		}
		return bm;
		
	} 
	
	/**
	 * save local buddy head
	 */
	public static void saveLocalBuddyHead(int qq, Bitmap bm)
	{
		String fileName = qq + ".png";
		try
		{
			FileOutputStream fos = new FileOutputStream(BUDDY_HEAD_PATH + "/" + fileName);
			// Quality 100 has no effect for PNG, which is lossless.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch(Exception exp)
		{
			Log.e("aQQ", exp.toString());
		}
	} 
	
	/**
	 * save local QQ group head
	 */
	public static void saveLocalQQGroupHead(int qqGroupExternalId, Bitmap bm)
	{
		String fileName = "g" + qqGroupExternalId + ".png";
		try
		{
			FileOutputStream fos = new FileOutputStream(BUDDY_HEAD_PATH + "/" + fileName);
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch(Exception exp)
		{
			Log.e("aQQ", exp.toString());
		}
	} 
	
	/**
	 * read local QQ face
	 */
	public static Bitmap readLocalFace(Context context, String theme, String key)
	{
		// The cache key is theme plus key, so the same face name in different themes is cached
		// separately.
		String cacheKey = theme + "_" + key;
		Bitmap bm = facesMap.get(cacheKey);
		if(bm==null)
		{
			//if this is the default theme, first try the raw resource
			if(theme.equals("default"))
			{
				// getIdentifier returns 0 when no raw resource has this name. The lookup then
				// falls through to the files.
				int resId = context.getResources().getIdentifier(key, "raw", context.getPackageName());
				if(resId!=0)
				{
					InputStream is = context.getResources().openRawResource(resId);
					bm = BitmapFactory.decodeStream(is);
				}
			}
			
			if(bm==null)
			{
				// Files are tried in order: the .gif first, then the .png with the same name in
				// the theme folder.
				String fileName = key + ".gif";
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				bm = BitmapFactory.decodeFile(BUDDY_FACE_PATH + "/" + theme + "/" + fileName, options);
				
				if(bm==null )
				{
					fileName = key + ".png";
					bm = BitmapFactory.decodeFile(BUDDY_FACE_PATH + "/" + theme + "/" + fileName, options);
				}
			}
			
			// Only successful decodes are cached, so a missing face is looked up again on every
			// call.
			if(bm!=null)
			{
				facesMap.put(cacheKey, bm);
			}
		}
		return bm;
	}
	
	/**
	 * Download QQ buddy head from tencent server
	 * @param me QQ id of login user
	 * @param qq QQ id of buddy
	 * @return head bitmap
	 */
	public static Bitmap downloadBuddyHeadBitmap(int me, int qq)
	{
		Bitmap bm = null;
		try
		{
			// The host number comes from the last decimal digit: uin 12345 gives 5+1 = 6.
			// Non-negative ids always give 1 to 10.
			int index = qq % 10 + 1;
			// type=1 asks for a buddy head. The group variants send type=4 with the group's
			// external id.
			String fileUrl = "http://face"+ index + ".qun.qq.com/cgi/svr/face/getface?type=1&me=" + me + "&uin=" + qq;
			Log.d("aQQ", fileUrl);
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Download QQ group head from tencent server
	 * @param me QQ id of login user
	 * @param qqGroupExternalId external id of the QQ group
	 * @return head bitmap
	 */
	public static Bitmap downloadQQGroupHeadBitmap(int me, int qqGroupExternalId)
	{
		Bitmap bm = null;
		try
		{
			int index = qqGroupExternalId % 10 + 1;
			String fileUrl = "http://face"+ index + ".qun.qq.com/cgi/svr/face/getface?type=4&me=" + me + "&uin=" + qqGroupExternalId;
			Log.d("aQQ", fileUrl);
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * download QQ buddy head
	 * @param head head id
	 * @return head bitmap
	 */
	public static Bitmap downloadBuddyHeadBitmap(int head)
	{
		Bitmap bm = null;
		try
		{
			// Fetches the stock head picture chosen by the head number, not the user's own
			// uploaded head.
			String fileUrl = "http://web.qq.com/heads/" + head + ".png";
			Log.d("aQQ", fileUrl);
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Download QQ buddy head from tencent server
	 * @param me QQ id of login user
	 * @param qq QQ id of buddy
	 * @return head image data
	 */
	public static byte[] downloadBuddyHeadData(int me, int qq)
	{
		byte[] bm = null;
		try
		{
			int index = qq % 10 + 1;
			String fileUrl = "http://face"+ index + ".qun.qq.com/cgi/svr/face/getface?type=1&me=" + me + "&uin=" + qq;
			Log.d("aQQ", fileUrl);
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = getBytes(is);
			is.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Download QQ group head from tencent server
	 * @param me QQ id of login user
	 * @param qqGroupExternalId external id of the QQ group
	 * @return head image data
	 */
	public static byte[] downloadQQGroupHeadData(int me, int qqGroupExternalId)
	{
		byte[] bm = null;
		try
		{
			int index = qqGroupExternalId % 10 + 1;
			String fileUrl = "http://face"+ index + ".qun.qq.com/cgi/svr/face/getface?type=4&me=" + me + "&uin=" + qqGroupExternalId;
			Log.d("aQQ", fileUrl);
			URL myFileUrl = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = getBytes(is);
			is.close();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	public static byte[] getBytes(InputStream is) throws Exception{
		
		 ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		 int ch;
		 // Reads one byte at a time until end of stream. The stream is left open for the caller.
		 while ((ch = is.read()) != -1) {
		  bytestream.write(ch);
		 }
		 byte imgdata[] = bytestream.toByteArray();
		 bytestream.close();
		 return imgdata;
		} 
	
	/**
	 * Darken a bitmap: every colour value of a pixel is replaced by 0xff minus
	 * the old value; the alpha is kept
	 * @param sourceImg source Image
	 * @return destination Image
	 */
	public static Bitmap setDark(Bitmap sourceImg)
	{
		Bitmap destImg;
		int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];
		sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
		
		for (int i = 0; i < argb.length; i++)
		{
			argb[i] = (argb[i] & 0xFF000000) | (0x00FFFFFF - (argb[i] & 0x00FFFFFF));
		}
		
		destImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Config.ARGB_8888);
		return destImg;
	}
	
	/**
	 * set Alpha
	 * @param sourceImg source Image
	 * @param number alpha percentage
	 * @return destination Image
	 */
	public static Bitmap setAlpha(Bitmap sourceImg, int number)
	{
		Bitmap destImg;
		int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];
		sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
		// Maps a percentage to 0 to 255 with integer division: 50 gives 127, 100 gives 255.
		number = number*255/100; // transform 0~100 to 0~255
		
		for (int i = 0; i < argb.length; i++)
		{
			// Every pixel gets the same alpha. The old alpha is discarded and RGB is kept.
			argb[i] = (number << 24) | (argb[i] & 0x00FFFFFF);
		}
		
		destImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Config.ARGB_8888);
		return destImg;
	}
	
	/**
	 * create a water mark
	 * @param src source image
	 * @param watermark watermark image
	 * @return destination Image
	 */
	public static Bitmap createBitmap(Bitmap src, Bitmap watermark)
	{
		Bitmap newb = null;
		if (src != null && watermark != null)
		{
			int w = src.getWidth();
			int h = src.getHeight();
			int ww = watermark.getWidth();
			int wh = watermark.getHeight();
			newb = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			Canvas cv = new Canvas(newb);
			cv.drawBitmap(src, 0, 0, null);//在 0，0坐标开始画入 src
			// The watermark is anchored bottom-right. One larger than src gets negative offsets
			// and is clipped.
			cv.drawBitmap(watermark, w - ww, h - wh, null);//在src的右 下角画入水印
			cv.save(Canvas.ALL_SAVE_FLAG);//保存
			cv.restore();//存储
		}
		return newb;
	}
	
	/**
	 * 缩放图片
	 * @param bmp  原来的图片
	 * @param scale	缩放比例
	 * @return	缩放后图片
	 */
	public static Bitmap resizeImage(Bitmap bmp,double scale)
	{
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		
		float scaleWidth = (float) scale;
		float scaleHeight = (float) scale;
		
    	Matrix matrix = new Matrix();  
    	matrix.postScale(scaleWidth, scaleHeight); //长和宽放大缩小的比例  
        // Filtering is on for smoother scaling. A scale of 0.5 on 80x60 gives 40x30.
        return Bitmap.createBitmap(bmp, 0,0,bmpWidth,bmpHeight,matrix,true);
	}
	
	/**
	 * Get face directories which contain GIF face files
	 * @return directory list
	 */
	public static String[] getFaceDirectories()
	{
		int i;
		List<String> l = new ArrayList<String>();
		l.add("default");
		
		File d = new File(Utils.BUDDY_FACE_PATH);
		int count = l.size();
		File list[] = d.listFiles();
		// listFiles returns null when the faces folder is missing or unreadable.
		if(list!=null)
		{
			for(i=0; i<list.length; i++)
			{
				// Plain files are skipped, so only subfolders are theme candidates; the "default"
				// folder is the default theme, listed already.
				if(list[i].isFile() || list[i].getName().equals("default"))
				{
					continue;
				}
				else
				{
					l.add(list[i].getName());
					count++;
				}
			}
		}
		
		String directories[] = new String[count];
		for(i=0; i<count; i++)
		{
			directories[i] = l.get(i);
		}
		return directories;
	}
	
	/**
	 * get default head
	 * @param context context
	 * @return default head bitmap
	 */
	public static Bitmap getDefaultHead(Context context)
	{
		// Loaded lazily once and shared by every caller. Later calls ignore their context.
		if(mDefaultHead==null)
		{
			mDefaultHead = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.head)).getBitmap();
		}
		return mDefaultHead;
	}
	
	static byte[] int2bytes(int num) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
               // Big-endian: 0x01020304 gives {1, 2, 3, 4}. The byte cast keeps only the low 8
               // bits of each shift.
               b[i] = (byte) (num >>> (24 - i * 8));
        }
        return b;
}
	
}
