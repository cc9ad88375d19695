/*
 * Runs a native game inside a NativeActivity on TV-style Android devices, loads its native
 * libraries, and offers static methods that return strings about device model, language,
 * readiness, sign-in and controllers. onCreate keeps the window immersive, records the app data
 * directory, and starts a background FileTask that copies the game wad and a config file out of
 * the assets. On an Ouya, onCreate also sets up the Ouya APIs. onResume starts or reuses the
 * Amazon games client only on Amazon models. Readiness rests on two shared static fields: _ready,
 * set by FileTask, and amazonInitialized, set by the Amazon callback or by onResume.
 */
package com.qualebex.titansouls;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

public class TVActivity extends NativeActivity {
	/**
	 * Stays "NO" until FileTask finishes with a successful wad copy or finds the existing wad big
	 * enough.
	 */
	public static String _ready = "NO";
	/**
	 * Holds -1 while the Amazon service has not answered, 0 when it is not ready or the device is
	 * not an Amazon model, and 1 once onServiceReady has run.
	 */
	public static Integer amazonInitialized = -1;
	/**
	 * Set in onCreate after the data directory lookup, even when that lookup fails.
	 */
	public static boolean staticDataResolved = false;

	public AmazonGamesClient agsClient;

	public static ConnectivityManager connectivityManager;
	/**
	 * Keeps "Unknown" if the package lookup in onCreate fails, so FileTask would then build a
	 * relative path from it.
	 */
	public static String contentDir = "Unknown";

	static
	{
		// Runs when the class loads, so the native libraries are present before any native method
		// such as nativeOnActivityResult is called.
		System.loadLibrary("fmodex"); 
		System.loadLibrary("AmazonGamesJni");
		System.loadLibrary("TestSuite");
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The == comparisons work because getModel only ever returns string literals, which are
		// interned. Results are passed to native code only on Nexus and Shield models.
		if(getModel() == "Nexus" || getModel() == "Shield" || getModel() == "ShieldPortable") {
			Log.d("JAVA", "requestCode:"+requestCode+" resultCode:"+resultCode+" Data: "+data);
			nativeOnActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Hides the status and navigation bars; the sticky flag lets a swipe show them for a short
	 * time before they hide again.
	 */
	public void goImmersive()
	{
		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

	}

	private Handler immersiveHandler = new Handler();
	/**
	 * Reapplies the immersive flags every 5000 ms by reposting itself, after a first delay of 3000
	 * ms from onCreate, until onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			goImmersive();
			immersiveHandler.postDelayed(this, 5000);
		}
	};

	/**
	 * contentDir must be set before FileTask starts, because the task builds the wad path from it.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		goImmersive();
		immersiveHandler.postDelayed(runnable, 3000);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		PackageManager m = getPackageManager();
		String s = getPackageName();
		try {
			PackageInfo p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
			contentDir = s;
			Log.d("libSilverware","Package data dir: "+s);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("libSilverware","Error Package name not found ", e);
		}

		staticDataResolved = true;
		new FileTask(this).execute();

		// Reads key.der from the assets; if the read throws, applicationKey stays null, and the
		// Ouya facade is never set up.
		if(getModel() == "Ouya") {
			OuyaController.init(this);
			Bundle developerInfo = new Bundle();
			developerInfo.putString("tv.ouya.developer_id","YOUR_OUYA_DEVELOPER_ID");

			Context context = getApplicationContext();
			//Fetch the public key bytes
			byte[] applicationKey = null;
			try {
				InputStream inputStream = context.getAssets().open("key.der", AssetManager.ACCESS_BUFFER);
				int size = inputStream.available();
				applicationKey = new byte[size];
				inputStream.read(applicationKey);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(applicationKey==null) {
				Log.e("","Failed to load signing key");
			} else {
				developerInfo.putByteArray("tv.ouya.developer_public_key", applicationKey);
				
				OuyaFacade.getInstance().init(this, developerInfo);

				OuyaController.showCursor(false);
			}
		}

	}

	/**
	 * Sets amazonInitialized, which checkIfReady and isAmazonSignedIn read.
	 */
	AmazonGamesCallback callback = new AmazonGamesCallback() {
		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			agsClient = amazonGamesClient;
			agsClient.initializeJni();
			Log.d("Amazon", "onServiceReady");
			amazonInitialized = 1;
		}

		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			amazonInitialized = 0;
			Log.d("Amazon", "onServiceNotReady "+status.name());
		}
	};


	/** Which features will be used? **/
	EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards,AmazonGamesFeature.Whispersync);
		
	@Override
	protected void onResume() {
		super.onResume();
		goImmersive();
		Log.d("Amazon", "onServiceStart ");

		// Any other model sets amazonInitialized to 0 at once, so checkIfReady does not wait for
		// an Amazon answer. When the client is already initialized, the singleton is reused and
		// amazonInitialized keeps its earlier value.
		if (getModel() == "AmazonTV" || getModel() == "Stick") {
			// Try to initialize the service.
			if (AmazonGamesClient.isInitialized()) {
				Log.d("Amazon", "onServiceInit ");
				agsClient = (AmazonGamesClient) AmazonGamesClient.getInstance();
				AmazonGamesClient.getInstance().initializeJni();
			} else {
				// If the service is not ready and not in progress, then prepare the call.
				AmazonGamesClient.initialize(this, callback, myGameFeatures);
			}
		}
		else{
			// We are not amazon, so not signed in
			amazonInitialized = 0;
		}

	}

	/**
	 * Releases the Amazon client on each pause; onResume sets it up again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (agsClient != null) {
			AmazonGamesClient.release();
		}

	}
	
	 @Override
	 protected void onDestroy() 
	 {
	   super.onDestroy();
	   // Stops the runnable from reposting itself after the activity is gone.
	   immersiveHandler.removeCallbacks(runnable);
	   if (agsClient != null) 
		{
	     AmazonGamesClient.shutdown();
	    }
	 }

	private static native void nativeOnActivityResult(Activity main, int requestCode, int resultCode, Intent data);
	
	/**
	 * Returns "OK" even when no Ouya facade instance exists and nothing is stored.
	 */
	public static String storeOuyaData(String key, String val){
		Log.d("storeOuyaData","storeOuyaData key: "+key+"  val: "+val);
		if(OuyaFacade.getInstance()!=null) {
			OuyaFacade.getInstance().putGameData(key,val);
		}
		return "OK";
	}
	
	public static String isStaticDataResolved(){
		String returnValue = "NO";
		if(staticDataResolved) returnValue = "OK";
		return returnValue;		
	}
	
	/**
	 * Maps Build.MODEL exactly, for example "AFTM" gives "Stick"; any model not listed gives
	 * "Unknown".
	 */
	public static String getModel(){
		Log.d("getModel","getModel: "+Build.MODEL);
		String returnValue="Unknown";
		if (Build.MODEL.equals("AFTB")){
			returnValue="AmazonTV";
		}
		else if(Build.MODEL.equals("AFTM")){
			returnValue="Stick";
		}
		else if(Build.MODEL.equals("OUYA Console")){
			returnValue="Ouya";
		}
		else if(Build.MODEL.equals("Nexus Player")){
			returnValue="Nexus";
		}
		else if(Build.MODEL.equals("SHIELD Tablet")){
			returnValue="Shield";
		}
		else if(Build.MODEL.equals("SHIELD")){
			returnValue="ShieldPortable";
		}

		return returnValue;
	}
	
	/**
	 * Gives the default locale's language code, for example "en".
	 */
	public static String getLang(){
		String returnValue = Locale.getDefault().getLanguage();
		return returnValue;
	}
	
	/**
	 * Returns "OK" only when the wad step succeeded and amazonInitialized is 0 or 1, for example
	 * on a non-Amazon device after onResume and a completed FileTask.
	 */
	public static String checkIfReady(){
		String returnValue="NO";
		if(_ready == "OK" && amazonInitialized > -1){
			returnValue="OK";
		}
		return returnValue;
	}
	
	

	/**
	 * Returns null when there is no Ouya facade instance; otherwise it returns whatever
	 * getGameData gives for the key.
	 */
	public static String getOuyaData(String key){
		String data = null;
		Log.d("getOuyaData","getOuyaData key: "+key);
		if(OuyaFacade.getInstance()!=null) {
			data = OuyaFacade.getInstance().getGameData(key);
		}
		return data;
	}
	
	public static String ouyaFileExists(String key){
		String returnValue="NO";
		if(getOuyaData(key) != null){
			returnValue="YES";
		}
		return returnValue;
	}
	
	public static String terminateApp(){
		String returnValue="Success!";
		android.os.Process.killProcess(android.os.Process.myPid());
		return returnValue;
	}
	
	/**
	 * Maps amazonInitialized: 1 gives "Signed in", 0 gives "Not signed in", -1 gives "Connecting".
	 */
	public static String isAmazonSignedIn(){
		String returnValue="Connecting";
		if(amazonInitialized == 1){
			returnValue="Signed in";
		}
		else if(amazonInitialized != -1){
			returnValue="Not signed in";
		}
		return returnValue;
	}


	
	/**
	 * Requires onCreate to have set connectivityManager first.
	 */
	private static String isNetworkAvailable() {
		String returnValue="NO";
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
			returnValue="YES";
		}
		return returnValue; 
	}

	/**
	 * in is a path inside the app's assets; out is a file path that is created or overwritten.
	 */
	private boolean copyFile(String in, String out) {
		AssetManager assetManager = this.getAssets();

		InputStream is = null;
		OutputStream os = null;
		try {
			Log.i("tag", "copyFile() " + in + " to " + out);
			is = assetManager.open(in);
			os = new FileOutputStream(out);
			byte[] bytes = new byte[1024];
			int read;
			// Copies in 1024-byte chunks. A failure is logged and returns false, and can leave a
			// partly written file. A short wad is copied again on the next start.
			while ((read = is.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
			is.close();
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + in + " to " + out);
			Log.e("tag", "Exception in copyFile() " + e.toString());
			return false;
		} finally {
			// Closes the streams again so they are also closed when an exception skipped the
			// closes in the try block.
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * Counts devices whose sources include the gamepad or joystick bits and returns the count as
	 * decimal text, for example "2".
	 */
	public static String getGameControllersNumber() {
		ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
		int[] deviceIds = InputDevice.getDeviceIds();

		for (int deviceId : deviceIds) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			int sources = dev.getSources();

			// if the device is a gamepad/joystick
			if (((sources & InputDevice.SOURCE_GAMEPAD)
					== InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK)
					== InputDevice.SOURCE_JOYSTICK)) {
				// count each device only once
				if (!gameControllerDeviceIds.contains(deviceId)) {
					gameControllerDeviceIds.add(deviceId);
				}
			}
		}

		return "" + gameControllerDeviceIds.size();
	}




	public class FileTask extends AsyncTask<Void, Void, Void> {
		public FileTask(Activity act){
		}

		/**
		 * Runs off the UI thread, so the large copy does not block onCreate.
		 */
		protected Void doInBackground(Void... params) {
			String basename = "ts_data_android.wad";
			String wadname = contentDir+"/"+basename;
			// A wad shorter than this many bytes is copied again; for example, a 100-byte file is
			// replaced, while one at least this size is kept and wadCopied stays true.
			Integer targetSize = 192174858;

			(new File(contentDir)).mkdirs();
			
			// Check the size of the main wad file and replace
			File f = new File(wadname);
			boolean wadCopied = true;
			if(!f.exists()){
				Log.d("JAVA", "Wad does not exist! Copying "+wadname);
				wadCopied = copyFile(basename, wadname);
			}
			else {
				if(f.length() < targetSize) {
					Log.d("JAVA", "Replacing "+wadname+" size "+f.length());
					wadCopied = copyFile(basename, wadname);
				}
				else{
					Log.d("JAVA", "NOT Replacing "+wadname);
				}
			}

			(new File("/sdcard/TitanSoulsSave/data/SAVE")).mkdirs();
			// The config is copied only when it is missing, so an existing config.txt is never
			// overwritten. Its result does not affect _ready.
			if(!(new File("/sdcard/TitanSoulsSave/data/config.txt")).exists()) {
				copyFile("config.txt", "/sdcard/TitanSoulsSave/data/config.txt");
			}

			// Set last, after every copy attempt. A failed wad copy leaves it "NO", so the game does
			// not load a missing or partial wad.
			if(wadCopied) {
				_ready = "OK";
			}
			return null;

		}
	}


}
