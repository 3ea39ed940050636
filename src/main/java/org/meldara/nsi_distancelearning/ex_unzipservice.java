/*
 * Unpacks a downloaded archive from the ResourceLibrary folder on external storage into that same
 * folder, on a new thread for each start request. onStartCommand reads the archive name from the
 * pname extra and hands it to unpackZip, which writes each entry to disk and returns false on the
 * first IOException.
 */
package org.meldara.nsi_distancelearning;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ex_unzipservice extends Service {

	public static void main(String[] args) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String pname = intent.getStringExtra("pname");
		// Unpack off the main thread, so a large archive does not hold up the screen
		new Thread(new Runnable() {
			public void run() {
				unpackZip(pname);
			}
		}).start();
		// The system does not restart the service on its own after killing it, so an interrupted
		// unpack is not resumed.
		return Service.START_NOT_STICKY;
	}
	
	@JavascriptInterface
	public boolean unpackZip(String zipname)
	{    
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path += "/Android/.NSI-Resource/Content/ResourceLibrary";

		try 
		{
			String filename;
			is = new FileInputStream(path + "/" + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// The trailing separator keeps a sibling folder with a longer name from passing the
			// prefix test below.
			String basePath = new File(path).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) 
			{
				filename = ze.getName().replace("\\", "/");
				
				// An entry named ../x.zip resolves above the library folder and is skipped by the
				// next check.
				File fmd = new File(path + "/" + filename);
				// Skip entries that would land outside the target folder
				if (!fmd.getCanonicalPath().startsWith(basePath))
				{
					continue;
				}
				// Entries without an extension are treated as folders
				if(ze.isDirectory() || filename.lastIndexOf('.') == -1) 
				{
					fmd.mkdirs();
				} 
				else
				{
					new File(fmd.getParent()).mkdirs();
					fout = new FileOutputStream(path + "/" + filename);
					// read returns -1 at the end of the current entry, not of the archive, so each
					// file gets only its own bytes.
					while ((count = zis.read(buffer)) != -1) 
					{
						fout.write(buffer, 0, count);             
					}
					fout.close();               
					zis.closeEntry();
				}
			}
			zis.close();
		} 
		catch(IOException e)
		{
			// Streams left open by the failing entry are closed here; the thread in onStartCommand
			// ignores the false result.
			Log.e("MyError", e.getMessage());
			try {
				if (fout != null) fout.close();
				if (zis != null) zis.close();
			} catch (IOException ignored) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Returning null means clients cannot bind; the service only runs through startService.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		Toast.makeText(getBaseContext(), "unzip Bind", Toast.LENGTH_LONG).show();
		return null;
	}
}
