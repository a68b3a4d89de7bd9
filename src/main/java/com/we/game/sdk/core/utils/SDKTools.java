/*
 * Static helpers around the app's Context. They read asset files into a string or into an
 * ApplicationBean, look up a manifest meta-data value, and check whether an active network exists.
 * WeGameApplication uses getAssetPropConfig to find its proxy application class. Most failures are
 * logged and turned into null rather than thrown.
 */
package com.we.game.sdk.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.we.game.sdk.core.data.ApplicationBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKTools {

	private static final String TAG = "tools";

	/**
	 * 从assets目录下读取json配置文件，并解析为ApplicationBean
	 */
	public static ApplicationBean getAssetPropConfig(Context context,
			String filePath) {
		if (context == null || TextUtils.isEmpty(filePath)) {
			return null;
		}
		InputStream is = null;
		try {
			is = context.getAssets().open(filePath);
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int result = 0;
			// Reads one byte at a time until read returns -1 at end of stream; the bytes are then
			// decoded with the platform default charset.
			while((result = is.read()) != -1) {
				bytes.write(result);
			}
			
			String configStr = bytes.toString();
			is.close();
			bytes.close();
			
			JSONObject jsonConfig = new JSONObject(configStr);
			// A missing or null key becomes "", so the bean holds two non-null strings and callers
			// test for emptiness rather than null.
			String sdkClassName = JSONUtils.getJsonDataSafed(jsonConfig,"sdkName");
			String applicationClassName = JSONUtils.getJsonDataSafed(jsonConfig,"applicationName");
			ApplicationBean bean = new ApplicationBean(sdkClassName,applicationClassName);
			LogUtil.d(TAG, "bean is " + bean.toString());
			return bean;
		} catch (IOException e) {
			Log.d(TAG, "error : " + e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or unreadable asset and malformed JSON both end here with null.
		return null;
	}
	 /**    
     *     
     * 获取字符文件    
     */     
    private static String  getAssetsContent(Context context ,String assets){    
         if(null ==context || TextUtils.isEmpty(assets)){
        	 return null;
         }
        try{    
         InputStream stream = context.getAssets().open(assets);    
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024]; 
         int len;  
         while ((len = stream.read(buffer)) > 0) {  
             bytes.write(buffer, 0, len);
         }  
         stream.close();  
         // The whole content is decoded at once, so no character is split across chunks.
         return bytes.toString("UTF-8");
        }catch(Exception e){    
        	Log.e(TAG, "parse plugin failed: " + e.toString());
            return null;    
        }    
    }     

	public static String getAssetConfigs(Context context, String filePath) {
		return getAssetsContent(context, filePath);
	}

	public static String getMetaData(Context context, String key) {
		String result = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if (info != null) {
				// If the manifest declares no meta-data, metaData is null and the resulting
				// exception is caught below, so the result stays null.
				result = info.metaData.getString(key);
			}
		} catch (Exception e) {
			Log.d(TAG, "error : " + e);
		}
		return result;
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true whenever the system reports an active network, without checking that it is
		// connected.
		if (cm.getActiveNetworkInfo() == null) {
			return false;
		}
		return true;
	}
}
