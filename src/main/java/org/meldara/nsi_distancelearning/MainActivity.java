/*
 * Hosts the Cordova web page and exposes this activity's annotated methods to its JavaScript under
 * the name MainActivity, so the page can list folders, open media files, show toasts and fetch
 * project archives. DownLoadResource checks the project id, queues Project-<pid>.zip with the
 * system DownloadManager into the ResourceLibrary folder on external storage and records its name
 * in projectname. When the download-complete broadcast arrives, onComplete reads the saved file's
 * name back and starts ex_unzipservice to unpack it. GetFileSize and exists query the server about
 * the same archive URL.
 */
package org.meldara.nsi_distancelearning;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	
	/**
	 * Created on the first ShowToastMessage call and reused afterwards, so a new message replaces
	 * the text of the shown one.
	 */
	private Toast toast;
	/**
	 * Shared by DownLoadResource, which sets it to Project-<pid>.zip, and onComplete, which
	 * overwrites it with the downloaded file's last path segment before passing it on.
	 */
	private String projectname = "";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears completions while the
	 * activity exists.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {

        public void onReceive(Context ctxt, Intent intent) {
          // Only a successful download is unpacked, under the name that it was saved as
          Cursor c = ((DownloadManager) ctxt.getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
          // A missing row, as for id -1, and any status other than successful both leave done
          // false.
          boolean done = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
          if (done) projectname = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment();
          c.close();
          if (!done) return;
          Toast.makeText(ctxt,"Download Complete", Toast.LENGTH_LONG).show();
          Log.e("complete", projectname);
          
	      // Extract the downloaded archive in the background
	      Intent i = new Intent(ctxt, ex_unzipservice.class);
	      // The service joins this name onto the ResourceLibrary path, so it must be a bare file
	      // name such as Project-110.zip.
	      i.putExtra("pname", projectname);
	      ctxt.startService(i);
          
        }
      };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before appView is used and the page is loaded.
        super.init();
        appView.addJavascriptInterface(this, "MainActivity");
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        super.loadUrl("file:///android_asset/www/index.html");   
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }
    
	/**
	 * Returns a JSON array naming only the subfolders of path, always closed by an entry with an
	 * empty filename so the comma after the last real entry stays valid; for folders A and B plus
	 * file x.txt it gives [{"filename":"A"},{"filename":"B"},{"filename":""}], and for a path that
	 * is not a readable folder only the closing entry.
	 */
	@JavascriptInterface
    public String GetChildFiles(String path){
    	String json="[";
        File f = new File(path);
        if(f!=null)
        {
        	File files[] = f.listFiles();
        	if (files != null)
        	{
	        for (File inFile : files) {
	            if(inFile.isDirectory()){
	            	json += "{\"filename\":"+ JSONObject.quote(inFile.getName()) +"},";
	            }
	        }
        	}
	        json += "{\"filename\":\"\"}]";
        }
        return json;
    }
    
    @JavascriptInterface
    public String getParentName()
    {
        return Environment.getExternalStorageDirectory().getParent();
    }
    
    @JavascriptInterface
    public String getRootPath()
    {
    	return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    @JavascriptInterface
    public void ShowError(String err)
    {
    	Log.e("ScripErr", err);
    }
    
    @JavascriptInterface
    public void OpenResource(String FileName, String type){
        Log.e("VideoLink", FileName);
        Log.e("VideoType", type);
        
        File file = new File(FileName); 
        
        String contentType = null;
        
        if (type.equalsIgnoreCase("mp4"))
        {
        	contentType = "video/*";
        }
        else if (type.equalsIgnoreCase("jpg"))
        {
        	contentType = "image/jpeg";
        }
        else if (type.equalsIgnoreCase("m4a"))
        {
        	contentType = "audio/*";
        }
        else if (type.equalsIgnoreCase("pdf"))
        {
        	contentType = "application/pdf";
        }
        else
        {
        	ShowToastMessage("Invalid file format.");
        	return;
        }
        
        PackageManager packageManager = getPackageManager();    
        Intent testIntent = new Intent(Intent.ACTION_VIEW);  
        testIntent.setType(contentType);  
        // The probe intent carries a type but no data, so it only checks that some viewer for the
        // type is installed.
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent,  
            PackageManager.MATCH_DEFAULT_ONLY);  
          
        if (list.size() > 0 && file.isFile()) {  
            Intent intent = new Intent();  
            intent.setAction(Intent.ACTION_VIEW);  
            Uri uri = Uri.fromFile(file);  
            intent.setDataAndType(uri, contentType);  
            startActivity(intent);  
        }else{
        	ShowToastMessage("Supporting application not found.");
        }  

    }
    
    /**
     * Queues Project-<pid>.zip from onlineUrl unless the Project-<pid> folder already holds files;
     * errors are only logged.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
	public void DownLoadResource(String pid, String pname, String onlineUrl)
    {
    	try
    	{
	      File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/.NSI-Resource/Content/ResourceLibrary");
	      File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/.NSI-Resource/Content/ResourceLibrary/Project-" + pid);
	      
	      // Rejects a pid that climbs out of the library: pid "/../../x" gives
	      // ResourceLibrary/Project-/../../x, which resolves to Content/x and fails the check.
	      if (!isInsideFolder(base, dir) || !isInsideFolder(base, new File(base, "Project-" + pid + ".zip")))
	      {
	    	Log.e("dwn_err", "invalid project id");
	    	return;
	      }
	      
	      // The folder is made when the download is asked for; the project is there once it holds files
	      if (dir.isDirectory() && dir.exists() && dir.list().length > 0)
	      {
	    	Toast.makeText(getBaseContext(), "Project resource already exists.", Toast.LENGTH_LONG).show();
	      }
	      else
	      {
	    	dir.mkdirs(); 
	      
		    projectname = "Project-" + pid + ".zip";
	        String url = onlineUrl + "/Content/ResourceLibrary/" + projectname;
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setDescription("Downloading Resources");
	        request.setTitle(pname);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	         }
	
	        // This file name is what onComplete reads back from COLUMN_LOCAL_URI.
	        request.setDestinationUri(Uri.fromFile(new File(base, projectname)));
	        DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
	        manager.enqueue(request);
	      }
	      
    	}
    	catch(Exception err)
    	{
    		Log.e("dwn_err", "exception", err);
    	}
    }
    
    /**
     * Compares canonical paths with a trailing separator, so a sibling such as ResourceLibrary2
     * and the base folder itself both fail; an IOException from canonicalisation reaches
     * DownLoadResource's catch.
     */
    private static boolean isInsideFolder(File base, File target) throws java.io.IOException {
    	String basePath = base.getCanonicalPath() + File.separator;
    	return target.getCanonicalPath().startsWith(basePath);
    }
    
    public void playVideo(String resourceName){
    	String extDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        extDirPath += "/Android/.NSI-Resource/Content/ResourceLibrary/Project-110/Videos/EyeExam.mp4";
        Intent videoPlaybackActivity = new Intent(this, VideoPlayer.class);
        videoPlaybackActivity.putExtra("fileRes", extDirPath);
        startActivity(videoPlaybackActivity);
    }
 
    
    @JavascriptInterface
    public void ShowToastMessage(String msg)
    {
          // Reuse the existing toast if there is one, otherwise create it
          try {
                  // On the first call toast is null, so this throws and the catch creates a
                  // centred toast; later calls only change the text, and the finally block shows
                  // it either way.
                  toast.getView().isShown();
                  toast.setText(msg);
            } catch (Exception e) {             
                  toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG
                              );
                  toast.setGravity(Gravity.CENTER, 0, 0);
            }
            finally{  
                  toast.show();
            }
    }
    
    /**
     * Sends a HEAD request and gives true only for a 200 response; a redirect, an error status or
     * any exception gives false.
     */
    public static boolean exists(String URLName){
        boolean result = false;
        try {
            // The flag is static, so it turns off redirect following for every HttpURLConnection
            // created afterwards in the process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
               (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            con.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    } 
    
    /**
     * Returns the archive's Content-Length in bytes as a double, 0 when exists fails or an
     * exception is thrown, and -1 when the server sends no length.
     */
    @JavascriptInterface
	public double GetFileSize(String pid, String onlineUrl)
	{
	try
		{
	    	int file_size = 0;
	    	String _url = onlineUrl + "/Content/ResourceLibrary/Project-" + pid + ".zip";
	    	if (exists(_url))
	    	{
	    		URL myUrl = new URL(_url);
	    		URLConnection urlConnection = myUrl.openConnection();
	    		urlConnection.connect();
	    		file_size = urlConnection.getContentLength();
	    		((HttpURLConnection) urlConnection).disconnect();
	    	}
    	    	
	    	return file_size; 
		}
		catch(Exception err)
		{
			return 0;
		}
	}
    
    
    public void CatLog(String errType, String errMsg){
        Log.e(errType, errMsg);
    }
} //end class
