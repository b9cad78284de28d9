/*
 * Copies the bundled asset tree under "content" into a per-package folder on external storage the
 * first time the app starts, then loads that folder's index.html. checkIfFirstLoad reads a
 * firstStart flag from private preferences. When the flag is set, it shows a progress dialog and
 * copies on a background thread through the recursive copyAssetsToBaseDirFrom, which relies on
 * isDirectory and copyFiles. The flag is cleared only after a full copy. The dialog is dismissed
 * and the page is loaded back on the UI thread. GlobalContext.mainActivity must be set, and be a
 * DroidGap, before this class is constructed.
 */
package com.fenrato.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.DroidGap;

/**
 * Unpacks the bundled application content to external storage on the first start.
 */
public class Bootstrapper {
	/**
	 * Main activity, used for preferences, assets, dialogs and loadUrl.
	 */
	private DroidGap context;

	public Bootstrapper(){
		// The cast throws if the main activity is not a DroidGap; if mainActivity is still null,
		// later calls fail instead.
		context = (DroidGap)GlobalContext.mainActivity;
	}

	///Link to the index file
	public String getIndexUrl(){
		return "file://" + this.getBaseUrl() + "index.html";
	}

	///Link to the folder the application content is unpacked to
	public String getBaseUrl(){
		// getProjectFolder ends with a slash, so the result does too, e.g.
		// <external>/Icenium/com.example.app/; callers append paths without adding a separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Icenium/"+ this.getProjectFolder();
	}

	/**
	 * Returns true when the unpack was started, with the page load following asynchronously, and
	 * false when content is already in place and nothing is loaded here.
	 */
	public boolean checkIfFirstLoad(){
		boolean firstStart = true;

		File baseDirectory =  new File(this.getBaseUrl());

		//Get the preferences for the project
		final SharedPreferences pref = context.getSharedPreferences("preference", Activity.MODE_PRIVATE);

		//Get the first start-up information
		if (pref.getBoolean("firstStart", true) == true){

			//if the directory does not exist - create it
			if (! baseDirectory.exists()){
				baseDirectory.mkdirs();
			}

			//Show message
			final ProgressDialog dialog = ProgressDialog.show(context,
				"First Start",
				"Application is being unpacked...",
				true
			);

			dialog.show();

			// Copying runs off the UI thread so the dialog can be drawn; the UI work is posted
			// back through runOnUiThread.
			new Thread(new Runnable(){
				public void run()
				{
					//Copy files, then update the starting info - the project has been started
					if (copyAssetsToBaseDirFrom("content")){
						// commit writes synchronously; because the flag is cleared only on
						// success, a failed copy is repeated on the next start.
						pref.edit().putBoolean("firstStart", false).commit();
					}


					//Move to the actual app
					context.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				           dialog.dismiss();
					       // Runs whether or not the copy succeeded.
					       context.loadUrl(getIndexUrl(), GlobalContext.splashScreenMaxDisplayTime);
				        }
					});
				}
		   }).start();

		} else {
			//First load is false
			firstStart = false;
		}

		return firstStart;
	}

	/**
	 * Walks the asset tree depth-first with paths relative to the asset root, e.g.
	 * content/js/app.js; the first failure returns false and stops the walk, leaving already
	 * written files in place.
	 */
	private boolean copyAssetsToBaseDirFrom(String directory) {

		try {

			//Get assets directory
			AssetManager assetManager = context.getAssets();

			//Put files into array
			String[] files = assetManager.list(directory);

			//Get the base folder for filesystem
			String baseDirFolder = this.getBaseUrl();

			//Go through all files (may be folders)
			for (String f:files)
			{
				String currentFileOrFolder = directory + "/" + f;

				//check if this is folder
				if (isDirectory(currentFileOrFolder) == true){
					//copy the folder contents
					if (! copyAssetsToBaseDirFrom(currentFileOrFolder)){
						return false;
					}
				} else {

					//Save the file
					File target = new File(baseDirFolder + currentFileOrFolder.replaceFirst("content/",""));
					// The target drops the first "content/", so asset content/js/app.js maps to
					// base + js/app.js; its parent folder is created before writing.
					File targetFolder = new File(target.getParent());

						if (! targetFolder.exists()){
							targetFolder.mkdirs();
						}

					Log.d("telerik", "Saving file " + currentFileOrFolder);
					this.copyFiles(currentFileOrFolder, target);
				}
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * The asset stream is closed in finally even if save throws; the exception propagates and
	 * copyAssetsToBaseDirFrom turns it into false.
	 */
	private void copyFiles(String asset, File fileTarget) throws Exception
	{
		AssetManager assetManager = context.getAssets();
		InputStream in = null;

        try {
        	//Open stream to the resource
            in = assetManager.open(asset);

            //Stream it to file
            FileUtil.save(fileTarget, in);

        } finally {
            if (in != null) {
                in.close();
            }
        }

	}

	private String getProjectFolder(){

		return context.getPackageName()+"/";
	}

	/**
	 * Any path that lists at least one child counts as a folder; an empty listing or an
	 * IOException counts as a file.
	 */
	private boolean isDirectory(String resourceName){

		boolean isDirectory = false;

		try {
			//Get assets directory
			AssetManager assetManager = context.getAssets();

			//Put filenames into array
			String[] filenames = assetManager.list(resourceName);

			//Identify if the resource is folder
			if (filenames.length > 0){
				isDirectory = true;
			}
		} catch (IOException e) {
			isDirectory = false;
		}

		return isDirectory;
	}

}
