/*
 * Builds MainActivity the way the app starts and prints the URL in its web view along with every
 * path under the base folder. When the sync property is set, it runs a sync through
 * MainActivityTest's helper, prints any error alert, and prints the same state again. It uses
 * whatever files and preferences are present, with no server set up.
 */
package com.fenrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.fenrato.util.Bootstrapper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts MainActivity under Robolectric, the app's host here, and selects "Sync" when -Dsync is given:
 * mvn -B test -Dtest=StartApp [-Dsync]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.waitUntil(() -> activity.appView != null);
		show(activity);

		if (System.getProperty("sync") != null) {
			MainActivityTest.sync(activity);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog, so if the latest alert is the sync's progress
			// dialog, no error alert came after it.
			if (!(alert instanceof ProgressDialog)) {
				System.out.println("Alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
			}
			show(activity);
		}
	}

	private static void show(MainActivity activity) throws Exception {
		System.out.println("Web view: " + shadowOf(activity.appView).getLastLoadedUrl());
		// Files.walk throws if the base folder does not exist.
		Files.walk(Paths.get(new Bootstrapper().getBaseUrl())).forEach(System.out::println);
	}
}
