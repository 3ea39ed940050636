/*
 * Exercises MainActivity's bridge methods under Robolectric: listing folders, reading a remote
 * file's size, downloading and unpacking project zips, opening files in another app, playing
 * video, and showing toasts and logs. Before each test, a fresh activity is built from the
 * package's launch intent, and base points at its resource-library folder. Downloads go through
 * the shadow DownloadManager. A completion broadcast then hands the zip name to ex_unzipservice,
 * which the test runs by hand to unpack.
 */
package org.meldara.nsi_distancelearning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, each through MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app;
	MainActivity activity;
	/**
	 * Folder under the activity's root path where zips are saved and unpacked; tests create files
	 * here and read results back.
	 */
	File base;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The launch intent is used instead of naming MainActivity, so asSubclass throws if the
		// manifest's launcher is not a MainActivity subclass.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
				.create().start().resume().get();
		// Runs pending main-looper work so that onCreate's page load and receiver registration are
		// done before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		base = new File(activity.getRootPath() + "/Android/.NSI-Resource/Content/ResourceLibrary");
	}

	@Test
	public void startsWithBridgeReceiverAndPage() throws Exception {
		// Id 100 is the WebView the activity builds, and its JavaScript bridge named
		// "MainActivity" must be the activity itself.
		ShadowWebView web = shadowOf((WebView) activity.findViewById(100));
		assertSame(activity, web.getJavascriptInterface("MainActivity"));
		assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
		// open throws if the loaded page is absent from the assets.
		activity.getAssets().open("www/index.html").close();
	}

	@Test
	public void listsSubFoldersOnly() throws Exception {
		new File(base, "A").mkdirs();
		new File(base, "B").mkdirs();
		new File(base, "c.pdf").createNewFile();
		JSONArray list = new JSONArray(activity.GetChildFiles(base.getPath()));
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getString("filename"));
		// Folders A and B are listed but the file c.pdf is not, plus one empty-name entry that the
		// next line expects at index 2, after both folders.
		assertEquals(Set.of("A", "B", ""), names);
		assertEquals("", list.getJSONObject(2).getString("filename"));
		// A folder that does not exist yields only the empty-name entry.
		assertEquals("[{\"filename\":\"\"}]", activity.GetChildFiles(base + "/none"));
	}

	@Test
	public void readsSizeOnServer() throws Exception {
		// Port 0 lets the system choose a free port, read back below to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/Content/ResourceLibrary/Project-7.zip");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 means no body, so HEAD and 404 replies carry none, while a found GET
			// declares 1234 bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : 1234);
			if (found && !head) exchange.getResponseBody().write(new byte[1234]);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// The size is looked up at /Content/ResourceLibrary/Project-<id>.zip: project 7 gives
			// 1234, and project 8 gets a 404 and gives 0.
			assertEquals(1234, activity.GetFileSize("7", url), 0);
			assertEquals(0, activity.GetFileSize("8", url), 0);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void downloadsUnpacksOnceAndStaysInFolder() throws Exception {
		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		activity.DownLoadResource("5", "Eye care", "http://127.0.0.1:8000");
		assertEquals(1, manager.getRequestCount());
		DownloadManager.Request request = manager.getRequest(0);
		assertEquals("http://127.0.0.1:8000/Content/ResourceLibrary/Project-5.zip", shadowOf(request).getUri().toString());
		assertEquals("Eye care", shadowOf(request).getTitle());
		File zip = new File(base, "Project-5.zip");
		assertEquals(Uri.fromFile(zip), shadowOf(request).getDestination());

		// An id whose segments climb out of base is refused, and no request is queued.
		activity.DownLoadResource("/../../x", "x", "http://127.0.0.1:8000");
		assertEquals(1, manager.getRequestCount());

		// A failed download of another project unpacks nothing, and may be asked for again
		activity.DownLoadResource("6", "Ear care", "http://127.0.0.1:8000");
		// The test relies on ids 0 and 1 matching the first two queued requests.
		shadowOf(manager.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		shadowOf(Looper.getMainLooper()).idle();
		// A failed status must not start the unzip service.
		assertNull(shadowOf(app).getNextStartedService());
		activity.DownLoadResource("6", "Ear care", "http://127.0.0.1:8000");
		// Three requests: project 5, the failed 6 and the retried 6; the refused id added none.
		assertEquals(3, manager.getRequestCount());

		// The zip is written where request 0 saves before its success is reported, and each entry
		// holds its own name so content can be checked.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "Project-5/Videos/a.mp4", "Project-5/Notes", "../outside.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// Success shows this toast and starts ex_unzipservice with the zip's file name, not its
		// path, in "pname".
		assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ex_unzipservice.class.getName(), service.getComponent().getClassName());
		assertEquals("Project-5.zip", service.getStringExtra("pname"));
		// The service unpacks on a thread of its own
		final Thread[] worker = new Thread[1];
		final CountDownLatch unpacked = new CountDownLatch(1);
		ServiceController.of(new ex_unzipservice() {
			@Override
			public boolean unpackZip(String zipname) {
				worker[0] = Thread.currentThread();
				try {
					return super.unpackZip(zipname);
				} finally {
					unpacked.countDown();
				}
			}
		}, service).create().startCommand(0, 1);
		// Waits up to 10 seconds, after which the unpack must have run off the test thread.
		assertTrue(unpacked.await(10, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), worker[0]);
		assertEquals("Project-5/Videos/a.mp4", new String(Files.readAllBytes(new File(base, "Project-5/Videos/a.mp4").toPath())));
		// Notes, an entry with no trailing slash, is expected to end up as a directory.
		assertTrue(new File(base, "Project-5/Notes").isDirectory());
		// The ../outside.txt entry must not be written beside base.
		assertFalse(new File(base.getParentFile(), "outside.txt").exists());
		// A missing zip makes unpackZip return false.
		assertFalse(Robolectric.buildService(ex_unzipservice.class).get().unpackZip("missing.zip"));
		// Once Project-5 content exists, a repeat request only toasts, and the count stays 3.
		activity.DownLoadResource("5", "Eye care", "http://127.0.0.1:8000");
		assertEquals("Project resource already exists.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, manager.getRequestCount());
	}

	@Test
	public void opensResourceInViewerApp() throws Exception {
		base.mkdirs();
		File video = new File(base, "a.mp4");
		video.createNewFile();
		activity.OpenResource(video.getPath(), "mp4");
		assertEquals("Supporting application not found.", ShadowToast.getTextOfLatestToast());

		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "Player";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("video/*"), player);
		activity.OpenResource(video.getPath(), "mp4");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(video), view.getData());
		assertEquals("video/*", view.getType());

		// An extension with no mapped type is rejected with a toast.
		activity.OpenResource(video.getPath(), "exe");
		assertEquals("Invalid file format.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playsVideoInOwnPlayer() {
		activity.playVideo("EyeExam");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the VideoView must already hold the passed
		// path and be started.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		VideoView view = player.findViewById(R.id.myvideoview);
		assertEquals(intent.getStringExtra("fileRes"), shadowOf(view).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void showsOneCentredToastAndLogs() {
		activity.ShowToastMessage("one");
		activity.ShowToastMessage("two");
		// After two calls in a row, the latest toast carries the second text and is centred.
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		activity.ShowError("boom");
		activity.CatLog("net", "down");
		// ShowError logs under tag ScripErr, while CatLog takes its first argument as tag and its
		// second as message.
		assertEquals("boom", ShadowLog.getLogsForTag("ScripErr").get(0).msg);
		assertEquals("down", ShadowLog.getLogsForTag("net").get(0).msg);
	}
}
