/*
 * Lists the phone contacts that the server reports as using the service, polls the server for new
 * messages and raises a notification for each one. On creation a partial wake lock is held, a
 * foreground service is started and initContactist posts every contact number to the server
 * through the inner httpReqPost task. Its onPostExecute runs on the UI thread and picks
 * contactsList or pollingTaskCompleted by the onload string. contactsList builds the rows shown by
 * RiempiLista and starts the application's polling timer, and the adapter reads the Contatti field
 * filled by initContactist to turn returned numbers back into names.
 */
package com.valsania.whmsg10;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the wake lock from onCreate to onDestroy and reuses Contatti between the hello request and
 * the adapter's name lookup.
 */
public class MainActivity extends Activity {

    /**
     * Key for the phone number, or a settings URL, passed to Chat and ProfileSettings.
     */
    public final static String EXTRA_MESSAGE = "com.valsania.whmsg10.MESSAGE";
	/**
	 * Key for the notification index, so the opened activity can tell which notification launched
	 * it.
	 */
	public final static String NOTIFY_EXTRA_MESSAGE = "com.valsania.whmsg10.NOTIFYINDEX";	
	private static final int  READ_CONTACTS_PERMISSIONS_REQUEST = 1;
	/**
	 * Address book snapshot from the latest initContactist; RiempiLista.getView reads it for every
	 * contact row.
	 */
	public  ArrayList<contactItem> Contatti;
	PowerManager.WakeLock wl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Mantiene attiva la CPU
		PowerManager pm = (PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps only the CPU running; it must be released in onDestroy or it
		// stays held after the activity ends.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valsaniaWhMsgTag");
		setContentView(R.layout.activity_main);
		wl.acquire();
		//Inizializza in contattisti e poi scopre se il numero e' presente
		//su whmsg
		startService(new Intent(this,
	                ForegroundService.class));		
		initContactist();			
	}//onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the acquire in onCreate; each activity instance acquires once and releases
		// once.
		wl.release();
	}//onDestroy

	/**
	 * Starts the load cycle: shows the progress bar, sends the hello request and leaves
	 * contactsList, run from onPostExecute, to hide the bar again; it is also called again for
	 * refresh and when a message row is tapped.
	 */
	public void initContactist() {
		//Invia al server i numeri dei contatti telefonici per sapere
		//quali utilizzano whMsg
		getActionBar().setSubtitle("Caricamento...");		
		ProgressBar progress= (ProgressBar) findViewById(R.id.progressBar1);
		progress.setVisibility(View.VISIBLE);

		String myNumber= new Common(this).myNumber();

		Contatti = new Common(this).getAllContacts();

		// Numbers are joined with a trailing ';', so contacts "111" and "222" give "111;222;";
		// with no contacts this stays empty, and getResponse then drops the contacts pair, because
		// "contacts=".split("=") has one element.
		String contattiTxt="";
		if (Contatti== null) contattiTxt="null";
		else {

			for (int t=0;t<Contatti.size();t++){
				String tmpNumero= Contatti.get(t).number;
				contattiTxt+=tmpNumero+";";	
			}
		}

		//Richiesta al server di poter utilizzare whMsg
		httpReqPost dw= new httpReqPost();
		dw.url= new Common(this).server+"mobile.php";
		// Built as a form-like string that getResponse splits back into name/value pairs before
		// encoding.
		dw.data="cmd=hello&me="+myNumber+"&contacts="+contattiTxt;
		dw.onload="contactsList";
		dw.execute();
	}//initContactist

	/**
	 * Turns the ';'-separated numbers returned by the server into list rows, where ok counts the
	 * added rows and stays -1 when there was no response. Message rows get a name starting with
	 * "[MSG]", which getView and the click handler use to treat them apart from contacts. It also
	 * starts the application's polling timer after every load, including refreshes.
	 */
	public void contactsList(String htres){
		int ok=-1;
		ListView listView1=(ListView) findViewById(R.id.listView1);
		
		//CREAZIONE LISTA
			ArrayList<contactItem> list = new ArrayList<contactItem>();
			try{
			if(htres != null) {
		
			
				// Spaces are removed first, so " 123 ; 456" gives the entries "123" and "456";
				// empty entries and the literal "null" are skipped below.
				String[] lista= htres.replace(" ","").split(";");
			
				ok=0;
	
				for (int i = 0; i < lista.length; i++) {
					contactItem tmp= new contactItem();
					if(lista[i] != null && lista[i].compareToIgnoreCase("null")!=0 && lista[i].compareTo("")!=0) {
	
						tmp.name=lista[i];
						tmp.number=lista[i];
						// Inserting at index ok appends, because ok always equals the current list
						// size here; name and number both hold the number until getView looks up a
						// name.
						list.add(ok, tmp);
						ok++;
	
					}//if
				}//for
	
			}
			}catch(Exception exc){
				Toast.makeText(MainActivity.this, "BLOCK 01:\n"+exc.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			try{
			// -1 means htres was null (request failed or timed out), so a retry row is shown; 0
			// means the server answered but listed no contacts.
			if(ok==-1){
				contactItem tmp= new contactItem();
				tmp.name="[MSG]  :(  Peccato...";
				tmp.number="\nImpossibile stabilire una connessione con il server!\n";
				tmp.number+="\nVerifica di essere connesso a internet!\nPoi premi qui...";
				list.add(0, tmp);
			}else if (ok<1) {
				contactItem tmp= new contactItem();
				tmp.name="[MSG]  :(  Peccato...";
				tmp.number="\nNessuno dei tuoi contatti utilizza whMsg...\n";
				tmp.number+="\nInvita i tuoi amici ad installare l'app!\n";
				tmp.number+="Il tuo numero è già stato registrato nei nostri database.\n";
				tmp.number+="Chiunque abbia installato l'app e abbia il tuo numero tra i suoi ";
				tmp.number+="contatti potrà comunicare con te!";
				list.add(ok, tmp);
			}
			} catch (Exception exc){
				Toast.makeText(MainActivity.this, "BLOCK 02:\n"+exc.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			try{
			// The click listener reads from this copy, whose order matches the adapter list, so a
			// click position maps to the same row.
			ArrayList<contactItem> finList=(ArrayList<contactItem>) list.clone();

			RiempiLista adapter = new RiempiLista(this, list);
			listView1.setAdapter(adapter);

			
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				
					String name=finList.get(position).name;
					String number=finList.get(position).number;
					
					// Rows without the "[MSG]" marker open a chat with that number; message rows
					// reload the contacts instead, which serves as the retry after a connection
					// failure.
					if (name.indexOf("[MSG]")<=-1) {

						Intent intent = new Intent(MainActivity.this, Chat.class);
						Bundle extras= new Bundle();

						extras.putString(EXTRA_MESSAGE, number);
						intent.putExtras(extras);
						
						startActivity(intent);
					}else initContactist(); //ricarica i contatti in caso di connessione internet assente
				}
			});
			}catch(Exception exc){
				Toast.makeText(MainActivity.this, "BLOCK 03:\n"+exc.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			((MyApplication) this.getApplication()).startPollingTmr(this);
			
			ProgressBar progress= (ProgressBar) MainActivity.this.findViewById(R.id.progressBar1);
			getActionBar().setSubtitle("Contatti");
			progress.setVisibility(View.GONE);
		
	}//contactsList


	/**
	 * Sets the application's polling flag before the request and lets pollingTaskCompleted clear
	 * it, so the flag shows whether a poll is in flight.
	 */
	public void pollingTask(){
		((MyApplication) this.getApplication()).setPollingStatus(true);
		httpReqPost dw= new httpReqPost();
		dw.url = new Common(this).server+"mobile.php";
		dw.data="cmd=polling&me="+new Common(this).myNumber();
		dw.onload="pollingTaskCompleted";
		dw.execute();
	}

	/**
	 * Expects entries of the form number=preview separated by ';', e.g. "3331234567=Ciao;" gives
	 * one notification with preview "Ciao".
	 */
	public void pollingTaskCompleted(String htres){

		if(htres!=null && htres!=""){

			String[] notifList = htres.split(";");
			String tmpItem="";
			//-->
			for (int t=0;t<notifList.length;t++){
				tmpItem=notifList[t];
				try{
					// An entry without '=' makes p -1 and substring throw, so that entry is only
					// logged and the others still notify.
					int p=  tmpItem.indexOf("=");
					String number=tmpItem.substring(0,p);
					String msgPreview=tmpItem.substring(p+1);
					String name = new Common(this).getNameFromNumber(number);
					notifica(name, msgPreview, "Nuovo messaggio da "+name+"\n"+msgPreview, Chat.class, number);
				}catch (Exception exc) {
					Log.d("WHMSG", "Impossibile visualizzare la notifica!");
				}
			}
			//<--
		} //htres != null
		((MyApplication) this.getApplication()).setPollingStatus(false);
	}//pollingTaskCompleted


	/**
	 * Each call takes a fresh index from the application and uses it as both the notification id
	 * and the PendingIntent request code, so earlier notifications are neither replaced nor have
	 * their extras overwritten by FLAG_UPDATE_CURRENT. Null title or text fall back to a label
	 * with that index, and a null target class falls back to this activity.
	 */
	public void notifica(String title, String text, String ticker, Class<?> classe, String message) {
		int notificheIndex = ((MyApplication) this.getApplication()).newNotificheindex();
		if(title==null) title = "whMsg 1.0 - "+notificheIndex;
		if(text==null)	text = "whMsg 1.0 - "+notificheIndex; 
		if(ticker==null) ticker=title+"\n" + text;

		//================NOTIFY================
		NotificationManager notificationManager;

		//Parametri
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		//---------------
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
		mBuilder.setSmallIcon(R.drawable.ic_stat_white_icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setSound(soundUri);
		mBuilder.setTicker(ticker);
		// Light colour in ARGB, blinking 1000 ms on and 500 ms off.
		mBuilder.setLights(0xff00ffff, 1000, 500);

		// The intent carries the number under EXTRA_MESSAGE, so tapping the notification opens the
		// target with the sender's number.
		if (classe ==null) { classe=this.getClass(); }
		Intent notificationIntent = new Intent(this,classe);
		Bundle extras= new Bundle();
		extras.putString(EXTRA_MESSAGE, message);
		extras.putInt(NOTIFY_EXTRA_MESSAGE, notificheIndex);
		notificationIntent.putExtras(extras);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				notificheIndex,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);

		//Creo la notifica
		Notification notification= mBuilder.build();
		//Applico la notifica creata
		notificationManager.notify(notificheIndex, notification);

		// The pattern waits 0 ms, vibrates 200 ms, pauses 100 ms and vibrates 700 ms; -1 plays it
		// once without repeating.
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibra con Pattern {attesa, tempo on, tempo off, tempo on}
		v.vibrate(new long[]{0, 200, 100, 700}, -1);
	}//notifica


	//############## CLASS & FUNZIONI stile $.POST AJAX #################
	public class httpReqPost extends AsyncTask<URL, Integer, Long> {
		/**
		 * Filled on the background thread by doInBackground and read in onPostExecute on the UI
		 * thread, after the task has finished.
		 */
		String htres = null;
		String url="";
		String data="";
		/**
		 * Names the callback run with htres once the request ends; only "contactsList" and
		 * "pollingTaskCompleted" trigger anything.
		 */
		String onload="";
		String onloadParams="";

		/**
		 * Collects messages from both failure points in getResponse so one Toast can show them on
		 * the UI thread.
		 */
		String errMsg="";

		@Override
		protected Long doInBackground(URL... params) {
			htres = getResponse();
			// The Long result is not read by onPostExecute; the real result travels through htres.
			return 100L;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {	 
		}

		@Override
		protected void onPostExecute(Long result) {
			//Se errMsg non e' vuoto --> errore in getResponse()
			if (errMsg!="") Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();

			if (onload=="contactsList") contactsList(htres);
			if (onload=="pollingTaskCompleted") pollingTaskCompleted(htres);

		}//postExecute

		/**
		 * Returns the body as a string, or null when the request or reading fails; the client is
		 * closed in every case, because both steps catch their own exceptions.
		 */
		public String getResponse() {

			AndroidHttpClient mClient =  AndroidHttpClient.newInstance( new Common(MainActivity.this).userAgent );
			HttpPost request = new HttpPost(url);
			String stringResponse=null;

			//Params
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			String[] dataArray= data.split("&");
			String[] tmp;
			for(int i=0; i<dataArray.length; i++){
				// Only the first two parts are kept, so "a=b=c" sends a with value b, and "a=" or
				// "a" is logged and left out.
				tmp= dataArray[i].split("=");
				if(tmp.length>=2) params.add(new BasicNameValuePair(tmp[0], tmp[1]));
				else Log.d("WHMSG", "PARAMS ERROR:\n"+dataArray[i]);
			}//for

			//encoding HTTP request
			try {
				request.setEntity(new UrlEncodedFormEntity(params));
			} catch (Exception exc1) {
				errMsg +="Formato url errato!\n"+exc1.getMessage();
				Log.d("WHMSG", "Formato url errato!");
			}		
			//execute HTTP request
			try {			
				HttpResponse response = mClient.execute(request);
				stringResponse= inputStreamToString(response.getEntity().getContent());
			} catch (Exception exc2) {
				errMsg +="Errore richiesta HTTP. Probabile timeout.\n"+exc2.getMessage();
				Log.d("WHMSG", "Errore richiesta HTTP. Probabile timeout.");
			}
			mClient.close();
			return stringResponse;
		}//getResponse

		/**
		 * Line breaks are dropped while joining, so a body "x\ny" becomes "xy"; the result is null
		 * only if building the reader itself fails.
		 */
		public  String inputStreamToString(InputStream is) {
			String s = null;
			StringBuilder total = null;
			try {

				total = new StringBuilder();
				String line; 

				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				try {
					while ((line = rd.readLine()) != null) {
						total.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("WHMSG", "Errore lettura risposta HTTP");
				}	  	
				s = total.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("WHMSG", "Risposta HTTP nulla");
			}
			return s;
		}//inputStreamToString
	}//httpReqPost
	//############## CLASS ############ 


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; only unknown ids defer to the superclass result.
		boolean ret=true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.settings) {	
			Intent intent = new Intent(this, ProfileSettings.class);
			Bundle extras= new Bundle();

			// ProfileSettings receives a complete URL under EXTRA_MESSAGE rather than a phone
			// number.
			extras.putString(EXTRA_MESSAGE, new Common(this).server+"mobile.php?cmd=profile_settings"+
					"&me="+new Common(this).myNumber());

			intent.putExtras(extras);
			startActivity(intent);	
		}else if (id == R.id.action_refresh){
			initContactist();
		}else {	
			Toast.makeText(this, "Item clicked: " + id, Toast.LENGTH_LONG).show();
			ret=super.onOptionsItemSelected(item);
		}

		return ret;
	}//onOptionsItemSelected


	//########## CLASSI VARIE
	public class RiempiLista extends BaseAdapter {
		private Context context;
		private ArrayList<contactItem> items;

		//Constructor che prende in ingresso il context della Main activity e un ArrayList di tipo contactItem
		public RiempiLista(Context context, ArrayList<contactItem> items) {
			this.context = context;
			this.items = items;
		}

		//ritorna il totale di elementi
		@Override
		public int getCount() {
			return items.size();
		}
		//ritorna uno specifico elemento del array, indicado per posizione
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		//return the row id, associated with the specified position in the list
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works from the position instead.
			return 0;  
		}

		/**
		 * Caches the three child views on the row, so a recycled row skips the findViewById
		 * lookups.
		 */
		class RowHolder{
			TextView text1, text2;
			ImageView imgIcon;
		}

		//Questa metoda viene chiamata per ogni elemento dell'ArrayList
		@Override
		public View getView(int position, View convertView,	ViewGroup parent){
			RowHolder holder;        	
			View row = convertView;

			try{
				if(row==null) {
					//inizializza l'oggetto LayoutInflater
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();        
					//Esegue il "gonfiaggio" del layout per un riga
					row = inflater.inflate(R.layout.listrow01, parent, false);
					//crea un ViewHolder

					holder = new RowHolder();
					holder.imgIcon = (ImageView) row.findViewById(R.id.imageView1);
					holder.text1 = (TextView) row.findViewById(R.id.text1);
					holder.text2 = (TextView) row.findViewById(R.id.text2);

					// getView's else branch reads the holder back from the tag, so a recycled row
					// without it would fail there.
					row.setTag(holder); //ASSOCIA IL CONTENITORE AL ROW CORRENTE!!! Non modificare
				}else{
					//Recupera il ViewHolder
					holder = (RowHolder) row.getTag();
				}

				TextView text1= holder.text1;
				TextView text2 = holder.text2;
				ImageView icon = holder.imgIcon;

				//Recupera i dati di questa riga dell'ArrayList
				String name=items.get(position).name;
				String number=items.get(position).number;

				if (name.indexOf("[MSG]")<=-1) {
					/*Carica il nome del contatto nel display se e' stato trovato
					 * Ricerca basata sul numero telefonico. 
					 */
					for (int t=0;t<Contatti.size();t++){

						contactItem tmp= Contatti.get(t);

						// A contact matches when removing its number leaves under 3 characters,
						// e.g. "393331234567" minus "3331234567" leaves "39" (2), but
						// "+393331234567" leaves "+39" (3) and does not match.
						int dif=number.replace(tmp.number, "").length();

						if(dif<3){
							name=tmp.name;
							break;
						}//if
						// Set after each contact that fails to match, so it stays only when no
						// contact matches; with an empty Contatti the raw number remains as the
						// name.
						name="[Senza nome]";
					}//for
					icon.setImageResource(R.drawable.ic_stat_white_icon);

					//Carica l'immagine profilo del server
					Common common = new Common(context.getApplicationContext());
					// The download runs apart from this call and fills icon later; until then the
					// default icon set above is shown.
					Common.DownloadImageTask download = new Common.DownloadImageTask(icon, true);
					String url = common.server+"mobile.php?cmd=getaccountpic&to="+number;
					download.execute(url);

					Log.d("WHMSG", "Image loaded "+position);
				} else {
					// Message rows hide the icon and get 20 px side margins, 20 on top for the
					// title and 20 on the bottom for the body.
					icon.setVisibility(View.GONE);
					ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) text1.getLayoutParams();
					mlp.setMargins(20, 20, 20, mlp.bottomMargin);

					mlp= (ViewGroup.MarginLayoutParams) text2.getLayoutParams();
					mlp.setMargins(20, mlp.topMargin, 20, 20);
				}

				text1.setText(name);        
				text2.setText(number);

			}catch(Exception exc){
				Toast.makeText(getApplicationContext(), "BaseAdapter Error\n\n"+exc.getMessage(), Toast.LENGTH_LONG).show();
				Log.d("WHMSG", "BaseAdapter Error\n\n"+exc.getMessage());
				// On any error the row is returned as null instead of a partly filled view.
				row = null;
			}

			//---------------------------------------------------------------------------------------------------

			return row;
		}
	}//RiempiLista
	//>>>>>>>>>>> FINE CLASSI VARIE
}//MainActivity
