/*
 * Hosts a server-rendered chat page in a WebView and bridges it to the phone. onCreate reads the
 * destination number from the launching intent, swaps in a contact name when one matches, and sets
 * up the WebView callbacks, the JavaScript bridge named "external" and download handling; loadChat
 * then posts both numbers and the name to the server's mobile.php. The page calls back through
 * JS_Interface: upldAttachment opens a file chooser, and onActivityResult uploads the picked file
 * on a worker thread, reporting start and end to the page through displayUpldProgress. Pause and
 * resume are forwarded to the page's onPauseFn and onResumeFn, the latter only once wbrLoaded has
 * been set by onPageFinished.
 */
package com.valsania.whmsg10;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class Chat extends ActionBarActivity {
    /**
     * destNumber comes from the intent and myNumber from Common.myNumber(); destName starts as
     * destNumber and is replaced by a matching contact name, and all three are sent in loadChat.
     */
    private String myNumber, destNumber, destName;
    private WebView wbr;

    /**
     * Cleared at every page start and set at page finish, so onResume never calls into a page that
     * is still loading.
     */
    private boolean wbrLoaded=false;
    /**
     * Request code given to startActivityForResult in upldAttachment and checked in
     * onActivityResult, so only the chooser's result starts an upload.
     */
    private final static int FILECHOOSER_RESULTCODE = 0x0F10;

    /**
     * Static, so it is shared by all Chat instances; it is set when the chooser opens and cleared
     * at the end of onActivityResult.
     */
    private static boolean STOP_CLOSE_TMR = false;

    /**
     * Turns the chooser's result into an upload: it derives a file name, posts the file bytes to
     * the server on a new thread and reports progress to the page; the WebView is touched only
     * through runOnUiThread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if(requestCode == FILECHOOSER_RESULTCODE)
        {
            try {
                // A cancelled chooser or a missing intent leaves result null; getLastPathSegment
                // then throws, name keeps the "//noname//" sentinel and no upload or progress call
                // happens.
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();

                Log.d(Common.LOG_PREFIX, "File chooser result: "+result);

                // The file name is appended URL-encoded when the request is built, so the name
                // travels in the query string and the file bytes in the body.
                String srvuplurl = new Common(Chat.this).server+"mobile.php?attachmentFileUpld=true&fname=";

                // The HTTP upload blocks, so it runs off the UI thread.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // Uploading attachment
                        String responseStr="ERROR", name="//noname//";
                        try {
                            name = result.getLastPathSegment();
                        }catch(Exception exc){

                        }
                        // Only a real path segment starts the upload; the sentinel means the URI
                        // was unusable.
                        if(name.compareTo("//noname//")!=0){
                            // estensione: metodo preferito
                            ContentResolver cR = getContentResolver();
                            // The ContentResolver may report no type for the URI, and MimeTypeMap
                            // may not know the type it does report.
                            String extension, type = cR.getType(result);
                            final MimeTypeMap mime = MimeTypeMap.getSingleton();
                            extension = mime.getExtensionFromMimeType(type);

                            // Fallback extension from the MIME subtype: a type "application/x-foo"
                            // unknown to MimeTypeMap gives "x-foo", while a null type, or one
                            // without a slash, gives "[unknown]".
                            if(extension==null) {
                                // EstensioneNonTrovata: Genero un'estensione fittizia
                                int lindexof = type == null ? -1 : type.lastIndexOf("/");
                                if (lindexof >= 0) {
                                    extension = type.substring(lindexof + 1);
                                }else{
                                    extension = "[unknown]";
                                }
                            }
                            // Estensione inclusa nel nome file? !(estensione è l'ultima parte del nome)
                            if (!(name.length() > extension.length()+1 && name.substring(name.length()-(extension.length()+1)).compareTo("."+extension)==0))
                                name += "." + extension;
                            // Final copy so the inner Runnable can capture it.
                            final String fname = name;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // First argument 1 tells the page that an upload has started;
                                    // jsString keeps the name from breaking out of the
                                    // single-quoted literal.
                                    wbr.loadUrl("javascript:displayUpldProgress(1,'"+jsString(fname)+"');");
                                }
                            });

                            Log.d(Common.LOG_PREFIX,"Starting uploader...");
                            try {
                                AndroidHttpClient mClient =
                                        AndroidHttpClient.newInstance(new Common(Chat.this).userAgent);

                                // URLEncoder percent-encodes the name in UTF-8 so spaces and
                                // symbols survive in the query string.
                                HttpPost request = new HttpPost(srvuplurl+ URLEncoder.encode(name,"utf-8"));
                                InputStream inputStream;

                                inputStream = getContentResolver().openInputStream(result);
                                try{
                                    Log.d(Common.LOG_PREFIX,"avail: "+inputStream.available());
                                    // A length of -1 marks the body length as unknown, since the
                                    // stream comes from a content URI.
                                    InputStreamEntity reqEntity = new InputStreamEntity(
                                            inputStream, -1);
                                    reqEntity.setContentType("binary/octet-stream");
                                    reqEntity.setChunked(false);

                                    request.setEntity(reqEntity);
                                }catch (Exception url) {
                                    Log.d(Common.LOG_PREFIX,"Formato url errato!");
                                }

                                // On any request failure responseStr stays "ERROR", and that value
                                // is still reported to the page.
                                try {
                                    HttpResponse res = mClient.execute(request);
                                    responseStr = EntityUtils.toString(res.getEntity());
                                }catch (Exception exc){
                                    Log.d(Common.LOG_PREFIX,"Errore richiesta HTTP. Probabile timeout.");
                                }
                                // Stream and client are released once the request has been tried,
                                // whether or not it succeeded.
                                inputStream.close();
                                mClient.close();

                                Log.d(Common.LOG_PREFIX, "Attachment upload response: " + responseStr);
                            }catch(Exception exc){
                                Log.d(Common.LOG_PREFIX,"Attachment upload exception: "+exc);
                            }

                            // First argument 0 tells the page the upload has ended; the server's
                            // reply, or "ERROR", is passed escaped.
                            final String responseString = responseStr;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wbr.loadUrl("javascript:displayUpldProgress(0,'"+jsString(responseString)+"');");
                                }
                            });
                        }
                    }
                }).start();
            }catch(Exception exc){
                Log.d(Common.LOG_PREFIX,"Activity result exception: "+exc);
            }
        }
        // Cleared after every activity result, whatever the request code.
        STOP_CLOSE_TMR = false;
    }

    private static String jsString(String s) {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * The launching intent must carry extras holding the destination number under the MESSAGE key;
     * the bridge is registered before loadChat so the first page can already use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        setTitle("Caricamento...");

        // getting destination info
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        destNumber = extras.getString("com.valsania.whmsg10.MESSAGE");
        // -1 means no notification id was passed, so nothing is cancelled.
        int notifyID = extras.getInt("com.valsania.whmsg10.NOTIFYINDEX", -1);

        myNumber = new Common(this).myNumber();
        destName = destNumber;

        // clearing notification
        if(notifyID>-1){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyID);
        }

        // getting user's name from contact list
        ArrayList<contactItem> Contatti = new Common(this).getAllContacts();
        for (int i = 0; i < Contatti.size(); i++) {
            contactItem tmp = Contatti.get(i);
            String tmpNome = tmp.name,
                    tmpNumero = tmp.number;
            // A contact matches when removing its number from destNumber leaves fewer than 3
            // chars: "391234567" against "1234567" leaves "39" and matches, "+391234567" leaves
            // "+39" and does not; with no break, the last matching contact wins.
            if (destNumber.replace(tmpNumero,"").length()<3)
                destName = tmpNome;
        }
        Log.d(Common.LOG_PREFIX, "Apertura chat con "+destName+"...");

        wbr = (WebView) findViewById(R.id.webView1);
        wbr.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the server's pages stay here, with the bridge: other links open outside
                if (url.startsWith(new Common(Chat.this).server))
                    return false;
                // Other URLs go to an ACTION_VIEW intent through openLink, and returning true
                // keeps the WebView from navigating to them.
                new JS_Interface().openLink(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Marks the page as not ready so onResume skips onResumeFn during the load.
                wbrLoaded = false;
                ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);
                getSupportActionBar().setSubtitle("Caricamento chat...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);

                // finding favicon
                Bitmap favicon = view.getFavicon();
                // A page favicon is cropped to a circle and shown as the action bar icon; failures
                // are only logged.
                if (favicon != null) {
                    try {
                        Bitmap myBitmap = Common.roundBitmap(favicon);

                        Drawable icon = new BitmapDrawable(getResources(), myBitmap);

                        ActionBar bar = getSupportActionBar();
                        bar.setIcon(icon);
                        Log.d(Common.LOG_PREFIX, "Icona chat settata");
                    } catch (Exception e) {
                        Log.d(Common.LOG_PREFIX, "Nessuna icona chat trovata");
                    }
                }

                spinner.setVisibility(View.GONE);
                getSupportActionBar().setSubtitle("whMsg Chat");
                Log.d(Common.LOG_PREFIX, "Caricamento webView completata");
                wbrLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a local error page whose button calls forceClose
                // through the "external" bridge, closing the activity.
                view.loadData("<!Doctype html>" +
                        "<html>" +
                        "<head>" +
                        "<title>Connection Error</title>" +
                        "</head>" +
                        "<body style='text-align:center;'>" +
                        "<h2 style='color:red;'>Errore di connessione!</h2>" +
                        "<p>Verifica la tua connessione internet!</p>" +
                        "<br>" +
                        "<p><button onclick='window.external.forceClose();'>Chiudi</button></p>" +
                        "</body>" +
                        "</html>", "text/html", "UTF-8");
            }
        });

        // Also sets the icon when the favicon arrives separately from the page-finished event.
        wbr.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap favicon) {
                super.onReceivedIcon(view, favicon);
                try {
                    Bitmap myBitmap = Common.roundBitmap(favicon);

                    Drawable icon = new BitmapDrawable(getResources(), myBitmap);
                    ActionBar bar = getSupportActionBar();
                    bar.setIcon(icon);
                    Log.d(Common.LOG_PREFIX, "Icona chat settata");
                } catch (Exception e) {
                    Log.d(Common.LOG_PREFIX, "Nessuna icona chat trovata");
                }
            }
        });

        wbr.getSettings().setPluginState(WebSettings.PluginState.ON);
        wbr.getSettings().setJavaScriptEnabled(true);
        // Every @JavascriptInterface method of JS_Interface becomes callable by page scripts as
        // window.external, including from the local error page.
        wbr.addJavascriptInterface(new JS_Interface(), "external");
        wbr.getSettings().setUserAgentString(new Common(this).userAgent);

        wbr.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wbr.getSettings().setSupportMultipleWindows(false);
        wbr.getSettings().setSupportZoom(false);

        wbr.setDownloadListener(new DownloadListener() {
            @SuppressLint("NewApi")
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The file name is the part after the last underscore minus any query string,
                // reduced to a bare name; a URL ending "/file_7_notes.pdf?k=1" gives "notes.pdf",
                // and fewer than three underscore-separated parts gives "noname.download".
                String[] tmp = url.split("_");
                String filename = "noname.download";
                if(tmp.length>=3)
                    filename = new File(tmp[tmp.length-1].split("\\?")[0]).getName();

                // The system DownloadManager saves into the public Downloads folder and shows a
                // notification on completion.
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });

        // Opens the icon database in the private "icons" directory, which the WebView needs before
        // it can supply favicons.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

        loadChat();
    }

    /**
     * Shows placeholder text, then POSTs a form body with cmd=chat and the from, to and destName
     * fields, each Uri-encoded; the title becomes destName.
     */
    void loadChat(){
        wbr.loadData("Loading chat...", "text/html", "UTF-8");

        wbr.postUrl(new Common(this).server+ "mobile.php", EncodingUtils.getBytes("cmd=chat&from=" + Uri.encode(myNumber) + "&to=" + Uri.encode(destNumber) + "&destName=" + Uri.encode(destName), "UTF-8"));
        setTitle(destName);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Lets the page react to the activity going to the background.
        wbr.loadUrl("javascript:onPauseFn();");
        Log.d(Common.LOG_PREFIX, "javascript:onPauseFn()");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Only after onPageFinished, so the page's script is present.
        if(wbrLoaded) {
            wbr.loadUrl("javascript:onResumeFn();");
            Log.d(Common.LOG_PREFIX, "javascript:onResumeFn()");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT){
        }
    }

    /**
     * Methods called by page JavaScript; they run on a WebView background thread, which is why
     * action bar and window changes are posted with runOnUiThread.
     */
    public class JS_Interface {
        @JavascriptInterface
        public void openLink(String url){
            Log.d(Common.LOG_PREFIX, "Apertura url esterno: \"" + url + "\"");

            try {
                // Any scheme is handed to the system; when no app handles it, the exception is
                // caught and the user gets a toast.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(myIntent);
            }catch(Exception exc){
                Toast.makeText(Chat.this, "Impossibile aprire il link.\nVerifica di avere un'app in grado di supportare tale protocollo.", Toast.LENGTH_LONG).show();
                Log.d(Common.LOG_PREFIX,"Protocollo non supportato da nessuna app");
                exc.printStackTrace();
            }
        }

        @JavascriptInterface
        public void upldAttachment(){
            Log.d(Common.LOG_PREFIX,"Upload attacment");
            // Set before the chooser opens and cleared in onActivityResult.
            STOP_CLOSE_TMR = true;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            Log.d(Common.LOG_PREFIX, "Opening file chooser");
            startActivityForResult(Intent.createChooser(i, "Seleziona allegato"),FILECHOOSER_RESULTCODE);
            Log.d(Common.LOG_PREFIX,"After opening file chooser");
        }

        @JavascriptInterface
        public void toastText(String txt){
            // Shows the text given by the page for a long duration.
            Toast.makeText(Chat.this, txt, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void debugLog(String txt){
            Log.d(Common.LOG_PREFIX,"[EXTLOG] "+txt);
        }

        @JavascriptInterface
        public void shActionbar(String m){
            // "hide" hides the action bar; any other value shows it.
            if(m.compareTo("hide")==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSupportActionBar().hide();
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSupportActionBar().show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void fullScreen(String m){
            // "yes" hides the bar and sets full-screen; any other value restores both.
            if(m.compareTo("yes")==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSupportActionBar().hide();
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSupportActionBar().show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            }
        }

        @JavascriptInterface
        public void forceClose(){
            Log.d(Common.LOG_PREFIX,"Force close JS");
            // Ends the activity; the local error page's button calls this.
            finish();
        }
    }
}
