/*
 * Shows a server page in a WebView and gives that page a JavaScript bridge named "external" for
 * toasts, logging, action bar and full-screen control, opening links outside the app, and
 * uploading attachments. The page starts an upload by calling upldAttachment, which stores the
 * target URL and opens a system file chooser. onActivityResult then reads the chosen file on a
 * background thread and posts it Base64-encoded, and it reports the start and the result back to
 * the page through displayUpldProgress. Links off the server and file downloads are handed to
 * other apps or to DownloadManager.
 */
package com.valsania.whmsg10;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ProfileSettings extends ActionBarActivity {
	
	/**
	 * Reference to the activity for use inside the anonymous and inner classes below, where this
	 * means the inner object.
	 */
	private final ProfileSettings self = this;
	/**
	 * Written by upldAttachment before the chooser opens and read in onActivityResult, so the page
	 * must call upldAttachment for each upload.
	 */
	private String upldUrl = "";
	/**
	 * Request code that matches the chooser's result to this activity's upload path.
	 */
	private static final int FILECHOOSER_RESULTCODE = 3859;   
	
	/**
	 * Assigned in onCreate; the upload thread only reaches it through runOnUiThread, since the
	 * WebView must be used on the UI thread.
	 */
	public WebView wbr;
	
	//Rende sicura una stringa da inserire tra apici singoli in codice JS
	private static String jsEscape(String s) {
		// A null input stays null and would reach the JS call as the text null.
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			if (requestCode == FILECHOOSER_RESULTCODE) {
				// A cancelled chooser or a missing intent gives a null URI, which the worker
				// thread below turns into no upload at all.
				Uri result = ((intent == null || resultCode != RESULT_OK) ? null : intent.getData()); // Get file URI
				Log.d("WHMSG","File chooser result: "+result );
				// Copies the URL when the result arrives, so a later upldAttachment call cannot
				// change the target of this upload.
				final String srvuplurl = upldUrl;
				final Uri res = result; 
				new Thread(new Runnable() {
					@Override
					public void run() {
						String responseStr="ERROR";
						// Sentinel value: getLastPathSegment throws on a null URI, the catch keeps
						// this value, and the check below then skips both progress calls.
						String fileName = "//noname//";
						try {
							fileName = res.getLastPathSegment(); 
						} catch (Exception exf) {};
						if (fileName.compareTo("//noname//")!=0) {
							final String fname=fileName;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									wbr.loadUrl("javascript:displayUpldProgress(1,'"+jsEscape(fname)+"');");
								}
							});
							Log.d("WHMSG","Starting uploader...");
							try {
								// Uses the same user agent that onCreate sets on the WebView.
								AndroidHttpClient mClient = AndroidHttpClient.newInstance(new Common(self).userAgent); 
								HttpPost request = new HttpPost(srvuplurl);
								InputStream inputStream = getContentResolver().openInputStream(res);
								// Reads the whole file into memory in 8 KB chunks, because it has
								// to be Base64-encoded as one string.
								byte[] tmbuff = new byte[8192];
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								int nRead;
								while ((nRead = inputStream.read(tmbuff, 0, tmbuff.length)) != -1) {
									buffer.write(tmbuff, 0, nRead);
								}
								byte[] fdata = buffer.toByteArray();
								inputStream.close();
								buffer.close();
								// Base64.DEFAULT inserts line breaks, and UrlEncodedFormEntity
								// escapes them along with the other characters.
								String fb64 = Base64.encodeToString(fdata,Base64.DEFAULT);
								final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
								params.add(new BasicNameValuePair("upldAttachFile", fb64));
								params.add(new BasicNameValuePair("upldAttachFileName", fileName));
								try {
									request.setEntity(new UrlEncodedFormEntity(params));
								} catch (Exception exx) {
									Log.d("WHMSG","Formato url errato!");
								}
								try {
									HttpResponse response = mClient.execute(request);
									responseStr = EntityUtils.toString(response.getEntity());							
								} catch (Exception exRequest) {
									Log.d("WHMSG","Errore richiesta HTTP. Probabile timeout.");
								}
								mClient.close();
								Log.d("WHMSG","Attachment upload response: "+responseStr);
							} catch (Exception exc) {
								Log.d("WHMSG","Attachment upload exception: "+exc);
							}
							// Stays "ERROR" if reading the file, encoding it or the HTTP request
							// fails, so the page always gets a second call with either the server
							// body or "ERROR".
							final String responseString = responseStr;
							//Indico il risultato dell'aggiunta dell'allegato
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									wbr.loadUrl("javascript:displayUpldProgress(0,'"+jsEscape(responseString)+"');");
								}
							});
						}
					}
				}).start();
			}
		} catch (Exception exc) {
			Log.d("WHMSG","Activity result exception: "+exc);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Avaio il layout dell'activity
		setContentView(R.layout.activity_profile_settings);
		//Setto il titolo di default
		setTitle("Caricamento...");
		//Recupero l'indirizzo del messagio da aprire
		Intent intent = getIntent();
		// The launching intent must carry extras holding the URL to open, because getExtras
		// returns null when there are none.
		Bundle extras = intent.getExtras();
		String destUrl = extras.getString("com.valsania.whmsg10.MESSAGE");		
		//Recupero l'indice della notifica da chiudere
		int notifyID = extras.getInt("com.valsania.whmsg10.NOTIFYINDEX", -1);
		// The default of -1 means the launcher passed no notification, so nothing is cancelled.
		if (notifyID>-1) {
			//Recupero il gestire notifiche
			NotificationManager notificationManager = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
			//Chiudo la notifica
			notificationManager.cancel(notifyID);
		}
		//Aggancio la WebView
		wbr = (WebView) findViewById(R.id.webView1);
		//Setto il client di base per la webview
		wbr.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//Solo le pagine del server restano qui, con l'interfaccia JS: gli altri link si aprono fuori
				if (url.startsWith(new Common(self).server)) {
					// Keeps in the WebView only URLs whose prefix is the server address from
					// Common; returning false lets the WebView load them with the bridge attached.
					return false;
				}
				// Any other URL goes to an ACTION_VIEW intent, and returning true stops the
				// WebView from loading it.
				new JS_Interface().openLink(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				//Mostro la progress bar
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				//Recupero lo spinner
				ProgressBar spinner = (ProgressBar)findViewById(R.id.progressBar1);
				//Setto il nuovo titolo
				self.setTitle(view.getTitle());
				//Recupero il favicon
				Bitmap favicon = view.getFavicon();
				// The favicon is only shown if the WebView has already received one;
				// onReceivedIcon below covers icons that arrive later.
				if (favicon!=null) {
					try {
						//Recupero il favicon
						Drawable icon = new BitmapDrawable(getResources(), favicon);
						//Recupero la ActionBar
						ActionBar bar = getSupportActionBar();
						//Setto l'icona
						bar.setIcon(icon);
						Log.d("WHMSG","Icona settata");
					} catch (Exception exFavicon) {Log.d("WHMSG","Nessuna icona trovata");};
				}
				//Nascondo la progress bar
				spinner.setVisibility(View.GONE);
				Log.d("WHMSG","Caricamento webView completata");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// Replaces the failed page with inline HTML whose button calls
				// window.external.forceClose, which reaches forceClose through the bridge
				// registered as "external".
				view.loadData("<!Doctype html><html><head><title>Connection Error</title></head>" +
						"<body style='text-align:center;'><h2 style='color:red;'>" +
						"Errore di connessione!</h2><p>Verifica la tua connessione internet!</p>"
						+"<br><p><button onclick='window.external.forceClose();'>Chiudi</button></p></body></html>", "text/html", "UTF-8");
			}
		});
		//Setto il client generale
		wbr.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedIcon(WebView view, Bitmap favicon) {
				super.onReceivedIcon(view, favicon);
				try {
					//Recupero il favicon
					Drawable icon = new BitmapDrawable(getResources(), favicon);
					//Recupero la ActionBar
					ActionBar bar = getSupportActionBar();
					//Setto l'icona
					bar.setIcon(icon);
					Log.d("WHMSG","Icona settata");
				} catch (Exception exFavicon) {Log.d("WHMSG","Nessuna icona trovata");};
			}
		});
		//Setup webview
		wbr.getSettings().setPluginState(WebSettings.PluginState.ON);
		// JavaScript has to be on for the bridge and for the displayUpldProgress calls made
		// through loadUrl.
		wbr.getSettings().setJavaScriptEnabled(true);
		//Abilito il js esterno
		wbr.addJavascriptInterface(new JS_Interface(), "external");
		//Setto l'user agent dell'app
		wbr.getSettings().setUserAgentString(new Common(this).userAgent);
		//Disallowing automatic windows opening in webView
		wbr.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wbr.getSettings().setSupportMultipleWindows(false);
		//Disabilito lo zoom dell'app
		wbr.getSettings().setSupportZoom(false);
		//Setto il downloader
		wbr.setDownloadListener(new DownloadListener() {
		    @Override @SuppressLint("NewApi")
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		    	//Recupero il nome del file
		    	String[] tmp = url.split("_");
		    	String filename = "noname.download";
		    	// Takes the name from the last underscore-separated part of the URL, dropping any
		    	// query and any path. For example, files/get_12_report.pdf?v=2 splits into three
		    	// parts and gives report.pdf, while a URL with fewer than three parts keeps
		    	// noname.download.
		    	if (tmp.length>=3) {
		    		filename = new File(tmp[tmp.length-1].split("\\?")[0]).getName();
		    	}
		        DownloadManager.Request request = new DownloadManager.Request(
		                Uri.parse(url));
		        request.allowScanningByMediaScanner();
		        // The system shows a notification when the download finishes, and the file is
		        // saved in the public Downloads folder.
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
		        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		        dm.enqueue(request);
		    }});
        // Opens a private icon store so the WebView can keep the favicons that getFavicon and
        // onReceivedIcon provide.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		//Metto la pagina "loading"
		wbr.loadData("Loading...", "text/html", "UTF-8");
		//Carico la pagina richiesta
		wbr.loadUrl(destUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items, so the action bar shows no options menu entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Interfaccia JavaScript
	 *
	 */
	public class JS_Interface {
		/**
		 * Apre un link con app esterna
		 * @param url : Url da aprire
		 */
		@JavascriptInterface
		public void openLink(String url) {
			Log.d("WHMSG","Apertura url esterno: \""+url+"\"");
			try {
				// Any scheme is handed to whichever app can view it; if no app accepts it,
				// startActivity throws and the catch shows a toast.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			} catch (Exception exLink) {
				Toast.makeText(ProfileSettings.this,
						   "Impossibile aprire il link."
						   +"\nVerifica di avere un'app in grado di supportare tale protocollo."
						   , Toast.LENGTH_LONG).show();							
				Log.d("WHMSG","Protocollo non supportato da nessuna app");
				exLink.printStackTrace();
			}
		}
		/**
		 * Attiva il client di upload allegati
		 * @param url : Url di invio dati
		 * @param mimeType : MimeType dell'allegato
		 */
		@JavascriptInterface
		public void upldAttachment(String url, String mimeType) {
			Log.d("WHMSG","Upload attacment JS call");
			// Runs on the WebView's bridge thread; the stored URL is used when the chooser result
			// comes back to onActivityResult.
			upldUrl = url;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    i.addCategory(Intent.CATEGORY_OPENABLE);
		    i.setType(mimeType);
		    Log.d("WHMSG","Opening file chooser");
		    // The mimeType from the page filters what the chooser offers, and the result comes
		    // back through FILECHOOSER_RESULTCODE.
		    ProfileSettings.this.startActivityForResult(Intent.createChooser(i,"Seleziona allegato"),FILECHOOSER_RESULTCODE);
		    Log.d("WHMSG","After opening file chooser");			
		}
		/**
		 * Mostra un toast
		 * @param txt : Testo del toast
		 */
		@JavascriptInterface
		public void toastText(String txt) {
			Toast.makeText(ProfileSettings.this, txt, Toast.LENGTH_LONG).show();
		}
		/**
		 * Log text from JS
		 * @param txt: Testo da loggare
		 */
		@JavascriptInterface
		public void debugLog(String txt) {
			Log.d("WHMSG","[EXTLOG] "+txt);
		}
		@JavascriptInterface
		public void shActionbar(String m) {
			// Only the exact string "hide" hides the bar and any other value shows it; bridge
			// calls arrive off the UI thread, so the change is posted to it.
			if (m.compareTo("hide")==0) {
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().hide();
					}
				});
			} else {
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().show();
					}
				});				
			}
		}
		@JavascriptInterface
		public void fullScreen(String m) {
			// Only "yes" enters full screen; any other value shows the bar and clears the
			// full-screen window flag.
			if (m.compareTo("yes")==0) {
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().hide();
						getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
					}
				});
			} else {
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().show();
						getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
					}
				});				
			}
		}
		/**
		 * Chiusura JS forzata
		 */
		@JavascriptInterface
		public void forceClose() {
			Log.d("WHMSG","Force close JS");
			// Ends the activity; the connection error page calls this through its close button.
			finish();
		}
	}
	
	
	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		try {
	        // Asks the content provider for the media DATA column and returns the value from the
	        // first row, or "" if the query or column lookup throws.
	        String [] proj={MediaStore.Images.Media.DATA};
	        CursorLoader loader = new CursorLoader(this.getBaseContext(), contentUri, proj, null, null, null);
	        Cursor cursor = loader.loadInBackground();
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        String uriStr = cursor.getString(column_index);
	        cursor.close();
	        return uriStr;			
		} catch (Exception ex) {
			Log.d("WHMSG","getRealPathFromURI EXCEPTION:\n"+ex);
			return "";
		}
	}	
	
	
}
