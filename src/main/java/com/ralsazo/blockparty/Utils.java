/*
 * Static helpers for an Android app. They cover a form-encoded HTTP POST that returns the response
 * body as one string, bitmap loading, bitmap saving, file copying and setting a view's background.
 * The background helpers chain three steps: decode a Bitmap from a path, a File or app-private
 * storage, wrap it in a BitmapDrawable using the context's resources, then pass it to
 * setBackground(View, Drawable), which picks the view method by reflection. decodeUri reads the
 * image twice, first for its size only and then with a power-of-two sample size.
 */
package com.ralsazo.blockparty;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Utils { // a convenience class containing some common routines
	
	/**
	 * Builds a query-style string used only for the log line in post. Names and values are not
	 * URL-encoded. A null or empty list yields "", and [a=1, b=2] yields "a=1&b=2".
	 */
	static String nameValuePairToString(List<NameValuePair> nvps) {
		if(nvps!=null) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<nvps.size(); i++) {
				NameValuePair nvp = nvps.get(i);
				if(i!=0) {
					sb.append("&");
				}
				sb.append(nvp.getName()).append("=").append(nvp.getValue());
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Each call builds its own client with a 60 s connect timeout and a 90 s read timeout, then
	 * shuts it down, so no connection is reused across calls. Response lines are joined without
	 * separators, so a body "x\ny" comes back as "xy".
	 */
	static String post(String url, List<NameValuePair> nvps) throws Exception {
		long start = System.currentTimeMillis();
		// Create a new HttpClient and Post Header
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 90000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		    httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		    StringBuilder sb = new StringBuilder();
		    // Execute HTTP Post Request
		     

		    HttpResponse response = httpclient.execute(httppost);
		    Header contentEncoding = response.getFirstHeader("Content-Encoding");  
		    BufferedReader rd = null;
		    try {
				// The gzip branch passes no charset, so it decodes with the platform default. The
				// other branch uses UTF-8 with a read buffer of 8 chars.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
				    rd = new BufferedReader(
				            new InputStreamReader(  
				            	    new GZIPInputStream(response.getEntity().getContent())));  
				} else {  
					rd = new BufferedReader(
					        new InputStreamReader(
					        		response.getEntity().getContent(), "utf-8"), 8);
				}
				
				for(String l=rd.readLine(); l!=null; l=rd.readLine()) {
					  sb.append(l);
				}
		      
		    } finally {
				 if (rd != null) {
					 try { rd.close(); } catch (Exception e) { Log.e(Utils.class.getName(), "error closing stream", e); }
				 }
				 // Runs in finally after the body has been fully read, so the connection is
				 // released even when reading throws.
				 httpclient.getConnectionManager().shutdown();
		     }
		    String s = sb.toString();
		    long end = System.currentTimeMillis();
		    
		    // The elapsed time covers connecting, sending and reading the whole body.
		    Log.i(Utils.class.getName(), "POST " + url + "?" + nameValuePairToString(nvps) + ": " + s.length() + " chars in " + (end-start) + " ms");
		    return s;
	}
	
	
	
	static void setBackgroundFromPicturePath(Context context, View container, String selectedImagePath) {
		Bitmap pic = getBitmapFromPicturePath(selectedImagePath);
        Drawable d = getDrawableFromBitmap(context, pic);
        setBackground(container, d);
	}
	
	/**
	 * Decodes at full size with no sampling; BitmapFactory returns null when the file cannot be
	 * decoded.
	 */
	static Bitmap getBitmapFromPicturePath(String selectedImagePath) {
        return BitmapFactory.decodeFile(selectedImagePath);
	}
	
	static Bitmap getBitmapFromFile(File file) {
        return getBitmapFromPicturePath(file.getAbsolutePath());
	}
	
	/**
	 * openFileInput throws FileNotFoundException before the try when the file is absent; otherwise
	 * the stream is closed after decoding.
	 */
	static Bitmap getBitmapFromInternalStorage(Context context, String fileName) throws FileNotFoundException {
		 InputStream is = context.openFileInput(fileName);
		 try {
			 return BitmapFactory.decodeStream(is);	
		 } finally {
			 if (is != null) {
				 try { is.close(); } catch (Exception e) {}
			 } 
		 }
	}
	
	/**
	 * Opens or truncates the file, then the overload below closes the stream.
	 */
	static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat pictureFormat, int jpegQuality, File toFile) throws FileNotFoundException {
		OutputStream out = new FileOutputStream(toFile);
		saveBitmap(bitmap, pictureFormat, jpegQuality, out);
	}
	
	/**
	 * MODE_PRIVATE replaces any existing file of that name in the app's private storage.
	 */
	static void saveBitmapToInternalStorage(Bitmap bitmap, Bitmap.CompressFormat pictureFormat, int jpegQuality, Context context, String fileName) throws FileNotFoundException{
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		saveBitmap(bitmap, pictureFormat, jpegQuality, out);
	}
	
	/**
	 * Compression failures are only logged, so callers get no signal that nothing was written. The
	 * stream is closed in every case, including streams passed in by callers. The quality value is
	 * handed straight to Bitmap.compress.
	 */
	static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat pictureFormat, int jpegQuality, OutputStream outs) {
		try {
		 bitmap.compress(pictureFormat, jpegQuality, outs);
		} catch(Exception ex) {
			Log.e("utils", "error saving", ex);
		} finally {
			if (outs != null)
				try {
					outs.close();
				} catch (Throwable t) {}
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, overwriting any existing target. The
	 * output is closed before the input, and both close even if writing fails.
	 */
	static void copyFile(File from, File to) throws Exception {
		byte[] buf = new byte[1024];
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				// Transfer bytes from in to out
				int len = in.read(buf);
				while (len > 0) {
				    out.write(buf, 0, len);
				    len = in.read(buf);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	static void setBackground(Context context, View container, Bitmap pic) {
		Drawable d = getDrawableFromBitmap(context, pic);
        setBackground(container, d);
	}
	
	static void setBackgroundFromFile(Context context, View container, File imageFile) {
		Bitmap pic = getBitmapFromFile(imageFile);
		setBackground(context, container, pic);
        
	}
	
	/**
	 * A missing file propagates FileNotFoundException and the background stays unchanged.
	 */
	static void setBackgroundFromInternalStorage(Context context, View container, String fileName) throws FileNotFoundException {
		Bitmap pic = getBitmapFromInternalStorage(context, fileName);
        Drawable d = getDrawableFromBitmap(context, pic);
        setBackground(container, d);
		
	}
	
	/**
	 * Returns the DATA column of the first row the content resolver gives for this Uri, or null when
	 * it gives no row.
	 */
	static String getPicturePathFromUri(Context context, Uri uri) {
		 String[] filePathColumn = {MediaStore.Images.Media.DATA};
		    Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		    if (cursor == null)
		    	return null;
		    try {
		    	if (!cursor.moveToFirst())
		    		return null;
		    	final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    	return cursor.getString(columnIndex);
		    } finally {
		    	cursor.close();
		    }

	}
	
	/**
	 * If looking up or invoking setBackground throws, the older setBackgroundDrawable is tried. If
	 * that also throws, the error is dropped and the view keeps its old background.
	 */
	static void setBackground(View container, Drawable d) { 
		try{
        	Method m = container.getClass().getMethod("setBackground",Drawable.class);
        	m.invoke(container,  d);
        	
        } catch(Exception ex) { //android.View.setBackground() method was only introduced in android api version Level 16 (JELLY_BEAN).
        	try{
	        	Method m = container.getClass().getMethod("setBackgroundDrawable",Drawable.class);
	        	m.invoke(container,  d);
	        	
	        } catch (Exception ex1) {
	        }
        }
	}
	
	static Drawable getDrawableFromBitmap(Context context, Bitmap pic) {
       return new BitmapDrawable(context.getResources(), pic);
	}
	

	
	/**
	 * Takes the larger screen side as the target, e.g. 1080x1920 gives requiredSize 1920.
	 */
	static Bitmap decodeUriToScreenSize(Context context, Uri selectedImage) throws FileNotFoundException {
		WindowManager wm = (WindowManager) context
		        .getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    int requiredSize = width>height?width:height;
	    
	    return decodeUri(context, selectedImage, requiredSize);
	}
	
	
	static Bitmap decodeUri(Context context, Uri selectedImage, int requiredSize) throws FileNotFoundException {


	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    
	   
	    	 
	    // Reading only the bounds fills outWidth and outHeight without allocating pixels, which
	    // keeps large images from being loaded just to measure them.
	    InputStream in = context.getContentResolver().openInputStream(selectedImage);
	    try {
	    	BitmapFactory.decodeStream(in, null, o);
	    } finally {
	    	if (in != null) {
	    		try { in.close(); } catch (Exception e) {}
	    	}
	    }
	    

	    // Find the correct scale value. It should be the power of 2.
	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    // Halves while both halves stay at or above requiredSize, so the smaller side never drops
	    // below it. Example: a 4000x3000 image with requiredSize 1000 halves to 2000x1500 (scale
	    // 2), then stops because 750 < 1000. If the bounds decode failed, the outputs are -1 and
	    // scale stays 1.
	    int scale = 1;
	    while (true) {
	        if (width_tmp / 2 < requiredSize
	                || height_tmp / 2 < requiredSize) {
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }

	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    // A sample size of 2 decodes every second pixel in each direction, giving about a quarter
	    // of the pixels.
	    o2.inSampleSize = scale;

	    in = context.getContentResolver().openInputStream(selectedImage);
	    try {
	    	return BitmapFactory.decodeStream(in, null, o2);
	    } finally {
	    	if (in != null) {
	    		try { in.close(); } catch (Exception e) {}
	    	}
	    }
	}

}
