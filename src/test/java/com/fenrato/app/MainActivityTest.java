/*
 * Robolectric tests that build MainActivity with the firstStart preference preset, then check the
 * files under the Bootstrapper's base folder and the URL the web view last loaded. Before each
 * test an HTTP server on port 18080 answers the package path, either from MobilePackageServer over
 * a temporary projects folder or, once crafted is set, with those bytes as they are. sync presses
 * the menu item and waits for the progress dialog to close; waitUntil runs the main looper so work
 * posted from other threads can finish.
 */
package com.fenrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import com.fenrato.util.Bootstrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mist.MobilePackageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder projects = new TemporaryFolder();

	//The Host setting's server: the stand-in, or a crafted package when one is set
	private HttpServer server;
	/**
	 * Null unless a test sets it, so by default the projects folder answers.
	 */
	private byte[] crafted;

	@Before
	public void startServer() throws Exception {
		MobilePackageServer standIn = new MobilePackageServer(projects.getRoot());
		// A fixed port: if it is busy, create throws and the test fails before it starts.
		server = HttpServer.create(new InetSocketAddress(18080), 0);
		server.createContext("/mist/MobilePackage", exchange -> {
			if (crafted == null) {
				standIn.handle(exchange);
				return;
			}
			exchange.sendResponseHeaders(200, crafted.length);
			exchange.getResponseBody().write(crafted);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void firstStartUnpacksContentAndLoadsIndex() throws Exception {
		MainActivity activity = start(true);
		// The appView field is only set by the first loadUrl, so this waits until the unpack has
		// finished and the index has loaded.
		waitUntil(() -> activity.appView != null);

		File base = new File(new Bootstrapper().getBaseUrl());
		byte[] index = activity.getAssets().open("content/index.html").readAllBytes();
		assertTrue(Arrays.equals(index, Files.readAllBytes(new File(base, "index.html").toPath())));
		assertTrue(new File(base, "js/app.js").isFile());
		// The default is true, so reading false proves the preference was written.
		assertFalse(preferences().getBoolean("firstStart", true));
		assertEquals(new Bootstrapper().getIndexUrl(), shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void firstStartThatCannotUnpackStaysFirst() throws Exception {
		// A plain file sits where the base folder should be, so unpacking cannot create that
		// folder there.
		File base = new File(Environment.getExternalStorageDirectory(), "Icenium/com.fenrato.app");
		base.getParentFile().mkdirs();
		base.createNewFile();
		MainActivity activity = start(true);
		waitUntil(() -> activity.appView != null);

		// The default is false here, so reading true proves firstStart was left set.
		assertTrue(preferences().getBoolean("firstStart", false));
	}

	@Test
	public void laterStartLoadsIndexAtOnce() throws Exception {
		// No wait is needed, since a later start loads the index inside onCreate.
		MainActivity activity = start(false);

		assertEquals(new Bootstrapper().getIndexUrl(), shadowOf(activity.appView).getLastLoadedUrl());
		// A missing base folder shows that nothing was unpacked.
		assertFalse(new File(new Bootstrapper().getBaseUrl()).exists());
	}

	@Test
	public void syncPullsTheProjectAndReloads() throws Exception {
		File project = new File(projects.getRoot(), "Demo/App");
		new File(project, "css").mkdirs();
		Files.writeString(new File(project, "index.html").toPath(), "changed");
		Files.writeString(new File(project, "css/new.css").toPath(), "body {}");
		MainActivity activity = start(false);
		File base = new File(new Bootstrapper().getBaseUrl());
		base.mkdirs();
		Files.writeString(new File(base, "index.html").toPath(), "old");

		sync(activity);

		assertEquals("changed", Files.readString(new File(base, "index.html").toPath()));
		assertEquals("body {}", Files.readString(new File(base, "css/new.css").toPath()));
		assertEquals(new Bootstrapper().getIndexUrl(), shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void syncReportsFailuresWithoutReloading() throws Exception {
		MainActivity activity = start(false);
		sync(activity);
		// The projects folder is empty, so the server answers 404; the web view must still show
		// about:blank.
		assertAlert("HTTP Error + 404", activity);
		assertFalse(new File(new Bootstrapper().getBaseUrl()).exists());

		// Two thousand random ints compress poorly, so cutting the zip in half ends it partway
		// through its entry.
		byte[] whole = zip("index.html", Arrays.toString(new Random(1).ints(2000).toArray()));
		crafted = Arrays.copyOf(whole, whole.length / 2);
		sync(activity);
		assertAlert("Error", activity);
	}

	@Test
	public void syncSkipsEntriesLeavingTheBaseFolder() throws Exception {
		// The first entry climbs out of the base folder; the test expects it dropped while
		// index.html is still written.
		crafted = zip("../evil.txt", "evil", "index.html", "synced");
		MainActivity activity = start(false);
		File base = new File(new Bootstrapper().getBaseUrl());
		base.mkdirs();

		sync(activity);

		assertFalse(new File(base.getParentFile(), "evil.txt").exists());
		assertEquals("synced", Files.readString(new File(base, "index.html").toPath()));
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preference", Activity.MODE_PRIVATE);
	}

	private static MainActivity start(boolean firstStart) {
		// commit writes synchronously, so the value is stored before setup() runs onCreate.
		preferences().edit().putBoolean("firstStart", firstStart).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	//Selects "Sync" and waits until its progress dialog is gone
	static void sync(MainActivity activity) throws InterruptedException {
		// Loading about:blank first lets assertAlert detect any reload by comparing the last
		// loaded URL.
		activity.appView.loadUrl("about:blank");
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Sync", menu.getItem(0).getTitle());
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper after each sleep.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true within the limit.
		assertTrue(done.getAsBoolean());
	}

	private static void assertAlert(String title, MainActivity activity) {
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("about:blank", shadowOf(activity.appView).getLastLoadedUrl());
	}

	private static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments go in name, content pairs; an odd count throws on the missing content.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
