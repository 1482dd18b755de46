/*
 * Downloads an APK from a URL into external storage while a non-cancelable progress dialog is
 * shown, then opens the system installer on the saved file. showDownloadDialog builds the dialog
 * and starts a background DownloadThread. The thread streams the response to disk and reports back
 * only through message codes sent to mHandler. The handler turns each code into a progress update,
 * an error toast, or a call to installApk. Because mHandler binds to the looper of the thread that
 * constructs the Downloader, construction must happen on a thread that has a looper, such as the
 * UI thread.
 */
package org.cocos2dx.lua.platform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	
	/**
	 * These message codes go from DownloadThread to mHandler, and each value selects one case in
	 * handleMessage.
	 */
	public static final int INSUFFICIENT_STORAGE = 2;
	
	public static final int DOWNLOAD_FAILED = 4;

	public static final int DOWNLOAD_SUCCESS = 5;
	
	public static final int NO_SDCARD = 1;
	
	public static final int DOWNLOAD_ING = 3;
	
	/**
	 * This field is static, so each new Downloader overwrites it for every instance. The
	 * constructor sets it to the package name plus ".apk", but only when storage is mounted.
	 */
	public static String urlname = null;
	
	public static String strurl = null;
	
	private Context mContext;
	
	/**
	 * The constructor sets this to <storage>/<package>/download. run() then replaces it with
	 * <storage>/download before writing, and installApk reads the replaced value.
	 */
	private String mSavePath;
	
	/**
	 * Holds a percentage from 0 to 100. The download thread writes it, and the handler reads it
	 * when it receives DOWNLOAD_ING.
	 */
	private int progress;
	
	private ProgressBar mProgressBar;
	
	private Dialog mDownloadDialog;
	
	public Downloader(Context context, String strUrl){
		strurl = strUrl;
		this.mContext = context;
		if(isSdcardExist()){
			mSavePath = getSDcardPath()+"/"+mContext.getPackageName()+"/download";
			urlname = mContext.getPackageName() + ".apk";
	    }
	}
	
	public void showDownloadDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");

		LinearLayout layout = new LinearLayout(mContext);
		ProgressBar progressbar = new ProgressBar(mContext,null,android.R.attr.progressBarStyleHorizontal);

		layout.setGravity(Gravity.CENTER);
		// The bar is added at a fixed size of 300 by 20 pixels.
		layout.addView(progressbar,300,20);
		mProgressBar = progressbar;

		builder.setView(layout);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		mDownloadDialog.setCancelable(false);
		// The dialog and mProgressBar must already exist when the thread starts, because the
		// handler dismisses the dialog and updates the bar in response to the thread's messages.
		downloadApk();
	}

	private void  chmod( String permission, String path) {
	    try {
	        String command = "chmod " + permission + " " + path;
	        Runtime runtime = Runtime.getRuntime();
	        runtime.exec(command);
	    } catch (Exception e) {
	    }
	}
	
	private void installApk(){
		File apkfile = new File(mSavePath, urlname);
		// If the file is missing, the method returns without launching anything.
		if (!apkfile.exists()) {
			return;
		}
		chmod("777",apkfile.getAbsolutePath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI together with the APK MIME type sends the view intent to the package
		// installer.
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_SDCARD:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "sd卡不存在", Toast.LENGTH_LONG).show();
				break;
			case INSUFFICIENT_STORAGE:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "sd卡存储空间不足", Toast.LENGTH_LONG).show();
				break;
			case DOWNLOAD_ING:
				 mProgressBar.setProgress(progress);
                 break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败,请检查网络", Toast.LENGTH_LONG).show();
                break;
			case DOWNLOAD_SUCCESS:
				mDownloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns null when external storage is not mounted.
	 */
	private String getSDcardPath() {
		File sdcardDir = null;
		boolean sdcardExist = isSdcardExist();
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir != null ? sdcardDir.toString() : null;
	}

	private boolean isSdcardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private class DownloadThread extends Thread {
		/**
		 * The free space is measured once, when the thread object is created before run() begins.
		 * The value is -1 when no storage is mounted.
		 */
		private long availableSize = getAvailableSize(getSDcardPath());

		public long getAvailableSize(String root) {
			if (!isSdcardExist()) {
				return -1;
			}
			final StatFs statFs = new StatFs(root);
			long blockSize = statFs.getBlockSize();
			// For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes.
			return statFs.getAvailableBlocks() * blockSize;
		}
		@Override
		public void run() {
			URL url;
	        InputStream is = null;
	        FileOutputStream fos = null;
	        HttpURLConnection urlConn = null;
	        try {
	            if(isSdcardExist()) {
	            	File nf = new File(mSavePath);
	            	if(!nf.exists()) {
	            		nf.mkdirs();
	            	}
		            String rootPath = Environment.getExternalStorageDirectory() + "/";
		            mSavePath = rootPath + "download";
		            url = new URL(strurl);
		
		            urlConn = (HttpURLConnection) url.openConnection();
		            urlConn.connect();
		    		// getContentLength returns -1 when the server sends no length, so the size
		    		// check below then passes. For example, a 5,000,000-byte file with 4,096,000
		    		// bytes free sends INSUFFICIENT_STORAGE and returns.
		    		int currentSize = urlConn.getContentLength();
		    		if (currentSize > availableSize) {
		    			mHandler.sendEmptyMessage(INSUFFICIENT_STORAGE);
		    			return;
		    		}
		            is = urlConn.getInputStream();
		            File saveDir = new File(mSavePath);
		            
		            if(!saveDir.exists()) {
		            	saveDir.mkdir();
		            }
		            File apkFile = new File(mSavePath,urlname);
		            fos = new FileOutputStream(apkFile);
		            byte[] buf = new byte[1024];
		            int len = 0;
		            do {
		                int read = is.read(buf);
		                len += read;
				        // For example, 512,000 bytes read of 1,024,000 gives 50.
				        progress = (int) (((float) len / currentSize) * 100);
		                mHandler.sendEmptyMessage(DOWNLOAD_ING);
		                // read returns -1 at end of stream. At that point the loop reports success
		                // and stops, and the handler then dismisses the dialog and calls
		                // installApk.
		                if(read <= 0) {
		                    mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
		        	        mDownloadDialog.dismiss();
		                    fos.close();
		                    is.close();
		                    break;
		                }
		                fos.write(buf, 0, read);
		            }while(true);
		        } else {
		        	mHandler.sendEmptyMessage(NO_SDCARD);
		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	// Any exception while connecting, reading or writing is reported to the user as
	        	// DOWNLOAD_FAILED.
	        	mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
	        } finally {
        		// The finally block runs on every exit path, including the early
        		// insufficient-storage return, so the stream, input and connection are released.
        		if(fos != null) {
        			try {
        				fos.close();
        			} catch (Exception e1) {
        				e1.printStackTrace();
        			}
        		}
        		if(is != null) {
        			try {
        				is.close();
        			} catch (Exception e1) {
        				e1.printStackTrace();
        			}
        		}
        		if(urlConn != null) {
        			urlConn.disconnect();
        		}
	        }
		}
	}
	
	private void downloadApk(){
		DownloadThread dt = new DownloadThread();
		dt.start();
	}
}
