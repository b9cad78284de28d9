/*
 * Registers itself in GlobalContext, then builds the Bootstrapper that both start-up and sync
 * share. On a later start it loads the bootstrapper's index URL at once; on a first start it
 * leaves that load until the content is unpacked. RefreshWebView reloads the index with
 * GlobalContext's splash time.
 */
package com.fenrato.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.apache.cordova.DroidGap;

import com.fenrato.util.Bootstrapper;
import com.fenrato.util.GlobalContext;
import com.fenrato.util.IRefreshableActivity;
import com.fenrato.util.MistSync;

/**
 * The start of the app: unpacks the content on the first start and shows it.
 */
public class MainActivity extends DroidGap implements IRefreshableActivity {
	private Bootstrapper bootstrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalContext.mainActivity = this;
		bootstrapper = new Bootstrapper();

		//On the first start the bootstrapper loads the index once unpacked
		if (! bootstrapper.checkIfFirstLoad()){
			RefreshWebView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Sync");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu holds only "Sync", so any selected item starts a sync with the same
		// bootstrapper.
		new MistSync(bootstrapper).sync();
		return true;
	}

	public void RefreshWebView() {
		loadUrl(bootstrapper.getIndexUrl(), GlobalContext.splashScreenMaxDisplayTime);
	}
}
