/*
 * Fetches a zipped project package over HTTP and extracts it into the Bootstrapper base folder,
 * then asks the main activity to reload its web view. The constructor reads host, user, solution
 * and project names from string resources. sync shows a progress dialog and runs updateFiles on an
 * AsyncTask, which builds the GET URL, checks for cancellation around the request and streams the
 * response into unzipFiles. Each outcome becomes a MistSyncResult, which onPostExecute either
 * turns into a refresh or shows in an alert.
 */
package com.fenrato.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads the latest project files and unpacks them into the base folder.
 */
public class MistSync {

	//Misc variables
    private final String PATH = "/mist/MobilePackage";
	private Activity context;
	private Bootstrapper bootstrapper;

	//MistSync helper variables
	private String SOLUTION_NAME, PROJECT_NAME, USERNAME, HOST;



    /**
     * GlobalContext.mainActivity must be set first; project values are read once here.
     */
    public MistSync(Bootstrapper bootstrapper){
		this.bootstrapper = bootstrapper;
		this.context = GlobalContext.mainActivity;

		//Get all the properties of the project
		getProjectValues();
	}


	public void sync(){

		//Create progress dialog
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait while the latest changes are being retrieved...");
        dialog.setCancelable(true);

        //Create ASync task
        final AsyncTask<Void, Integer, MistSyncResult> updateFilesTask =
        		new AsyncTask<Void,Integer,MistSyncResult>() {
					@Override
					protected MistSyncResult doInBackground(Void... args) {
						MistSyncResult result;

						try {
							result = updateFiles(this);
						} catch (Exception e) {
							// Any exception, including a null HOST from a missing resource,
							// becomes a failed result carrying its message so onPostExecute can
							// show it.
							result = new MistSyncResult(false, "Error", e.getMessage(), e);
						}
						return result;
					}

					@Override
				protected void onPostExecute(MistSyncResult result) {
					dialog.dismiss();

					// Requires the main activity to implement IRefreshableActivity, otherwise this
					// cast throws.
					if (result.success){
						((IRefreshableActivity)context).RefreshWebView();
						return;
					}

					if (result.exception != null) {
						result.exception.printStackTrace();
					}
					AlertDialog messageDialog = new AlertDialog.Builder(context)
						.setCancelable(false)
						.setTitle(result.title)
						.setMessage(result.message)
						.setNeutralButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
					messageDialog.show();
				}

                // After cancel, AsyncTask calls this instead of onPostExecute, so the empty
                // results returned on cancellation are never shown.
                @Override
                protected void onCancelled() {
                    dialog.dismiss();
                }
			};
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// true interrupts the worker thread; updateFiles also polls isCancelled before
					// and after the request.
					updateFilesTask.cancel(true);
				}
		});
		dialog.show();
		updateFilesTask.execute();
	}

	/**
	 * LocateResource returns 0 for a missing string, which leaves that field null.
	 */
	private void getProjectValues(){

		Resources res = this.context.getResources();
		int resId;
		//Get project parameters
		resId = ResourceLocator.LocateResource("SolutionName", "string");
		if (resId != 0){
			SOLUTION_NAME = res.getString(resId);
        }

		resId = ResourceLocator.LocateResource("ProjectName", "string");
		if (resId != 0){
			PROJECT_NAME = res.getString(resId);
        }

		resId = ResourceLocator.LocateResource("UserName", "string");
		if (resId != 0){
			USERNAME = res.getString(resId);
        }

		resId = ResourceLocator.LocateResource("Host", "string");
		if (resId != 0){
        	HOST = res.getString(resId);
        }

	}

    // Requests the project package from the host and unpacks it
    private MistSyncResult updateFiles(AsyncTask<Void, Integer, MistSyncResult> asyncTask) throws Exception{

		MistSyncResult result;

		//Create client
		HttpClient client = new DefaultHttpClient();

		// The connection manager is shut down in finally on every path, including early returns
		// and exceptions.
		try {
			//Create get request
			HttpGet gRequest = new HttpGet();



			//Build the url and query parameters
		    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
	        // e.g. solution Sol and project Proj give Sol\Proj; the whole list is URL-encoded as
	        // UTF-8 below.
	        qparams.add(new BasicNameValuePair("ProjectIdentifier", this.SOLUTION_NAME+"\\"+this.PROJECT_NAME));
	        qparams.add(new BasicNameValuePair("SolutionName", this.SOLUTION_NAME));
	        qparams.add(new BasicNameValuePair("ProjectName", this.PROJECT_NAME));
	        qparams.add(new BasicNameValuePair("UserName", this.USERNAME));
	        qparams.add(new BasicNameValuePair("DevicePlatform", "Android"));
	        qparams.add(new BasicNameValuePair("Action", "GetFiles"));

	        String host[] = this.HOST.split("://");

	        // Port -1 selects the scheme's default port.
	        URI uri = URIUtils.createURI(host[0], host[1], -1, PATH, URLEncodedUtils.format(qparams, "UTF-8"), null);
	        //Set the get uri
	        gRequest.setURI(uri);


	        //Check if the work is cancelled
	        if (asyncTask.isCancelled())
	        {
	        	// Default result: success false, with null title and message.
	        	result = new MistSyncResult();
	        	return result;
	        }

			//Perform the request
			HttpResponse response = client.execute(gRequest);


			 //Check if the work is cancelled
	        if (asyncTask.isCancelled())
	        {
	        	result = new MistSyncResult();
	        	return result;
	        }


			//Get the status
			StatusLine status = response.getStatusLine();

			//Check if all is ok
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				// e.g. status 404 gives the title "HTTP Error + 404" with the server's reason
				// phrase as message.
				result = new MistSyncResult(false, "HTTP Error + " + status.getStatusCode(), status.getReasonPhrase());
					return result;
				}

			//Get the input stream
			InputStream inputStream = response.getEntity().getContent();

			//Unzip
			unzipFiles(inputStream);
			//The work is complete
			result = new MistSyncResult(true);

		} finally {
			//Release the connection
			client.getConnectionManager().shutdown();
		}
		return result;
    }

	/**
	 * Entries are written in stream order under the base folder by their names, overwriting
	 * existing files.
	 */
	private void unzipFiles(InputStream inputStream) throws Exception
	{
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry = null;
		byte[] buffer = new byte[10*1024];
		int read=0;

		try {

				while((zipEntry = zipInputStream.getNextEntry())!=null)
				{

					Log.v("Telerik", "Unzipping "+zipEntry.getName());

					// Compares canonical paths plus a trailing separator, so a name such as ../x,
					// or a sibling folder whose name only starts with the base name, is skipped.
					File file = new File(bootstrapper.getBaseUrl()+zipEntry.getName());

					//Skip entries that would be written outside the base folder
					if (!file.getCanonicalPath().startsWith(new File(bootstrapper.getBaseUrl()).getCanonicalPath() + File.separator))
					{
						continue;
					}

					//Directory entries only create their folder
					if (zipEntry.isDirectory())
					{
						// Directory entries only create their folder and write no data.
						file.mkdirs();
						continue;
					}

					File parentFolder = file.getParentFile();

					//Check if folder exist and if not create it
					if (! parentFolder.exists())
					{
						parentFolder.mkdirs();
					}

					//Create output stream
					FileOutputStream fileOutputStream = new FileOutputStream(bootstrapper.getBaseUrl()+zipEntry.getName());

					// read returns -1 at the end of the current entry rather than the archive, so
					// each entry is copied on its own; closeEntry then moves to the next.
					try {
						//Copy data
						while((read=zipInputStream.read(buffer))>=0)
						{
							fileOutputStream.write(buffer, 0,read);
						}

						//Close the current entry
						zipInputStream.closeEntry();
					} finally {
						//Close output stream
						fileOutputStream.close();
					}
				}

	        } finally
	        {
	        	// Closing the zip stream also closes the response content stream it wraps.
	        	zipInputStream.close();
	        }

	}


	/**
	 * The default constructor leaves success false; exception is set only for thrown errors, and
	 * title and message only for failures.
	 */
	private class MistSyncResult {

		//For user notification
		public boolean success;
		public String title, message;
		public Throwable exception;


		private MistSyncResult(){

		}

		private MistSyncResult(boolean success) {
			this(success, null, null, null);
		}

		private MistSyncResult(boolean success, String title, String message) {
			this(success, title, message, null);
		}

		private MistSyncResult(boolean success, String title, String message, Throwable exception) {
			this.success = success;
			this.title = title;
			this.message = message;
			this.exception = exception;
		}
	}
}
