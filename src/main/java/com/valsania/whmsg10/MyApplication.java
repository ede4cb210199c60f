/*
 * Holds process-wide state: a counter that gives out notification ids, and one polling timer that
 * calls MainActivity.pollingTask at a fixed interval while no poll is marked as running.
 */
package com.valsania.whmsg10;

import android.app.Application;

import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application {

	private static MyApplication myAppClass=null;
	private int notificheIndex = 0;
	private boolean isPollingTmrStarted= false;
	private boolean isPollingRunning= false;
	private MainActivity pollingActivity;
	//Tempo in millisecondi
	private static final int POLLING_INTERVAL= 6000;

	@Override
	public void onCreate() {
		super.onCreate();
		myAppClass=this;
	}//onCreate
	

	public static MyApplication getAppClass(){
		return myAppClass;
	}//getAppClass



	public int newNotificheindex(){
		// Returns the base value on the first call, then one more on each later call.
		return 654265 + notificheIndex++;
	}



	/**
	 * Only the first call creates the daemon timer. Later calls only replace the activity it polls
	 * through.
	 */
	public void startPollingTmr(final MainActivity m){
		pollingActivity = m;
		if (!isPollingTmrStarted){
			Timer polling= new Timer("recpollingtmr", true);
			TimerTask pollingTask = new TimerTask(){

				@Override
				public void run() {
					if (!isPollingRunning){
						pollingActivity.pollingTask();						
					}//if
				}//run
			};//pollingTask
			// The first run comes after 1 ms, then one run every POLLING_INTERVAL ms.
			polling.schedule(pollingTask, 1, POLLING_INTERVAL);
			isPollingTmrStarted=true;
		}//if
	}//startPollingTmr



	public void setPollingStatus(boolean isRunning){
		isPollingRunning=isRunning;
	}//setPollingStatus
	
	public boolean getPollingStatus(){
		return isPollingRunning;		
	}//getPollingStatus
}//MyApplication
