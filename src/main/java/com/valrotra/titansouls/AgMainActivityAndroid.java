/*
 * Hosts a native game in a NativeActivity, loading its native libraries and offering static
 * helpers that return strings for device model, language, readiness, controller count and saved
 * game data. onCreate queues a run of "Loading content" toasts and starts FileTask, which copies
 * the bundled assets to external storage when the content folder is missing or smaller than a byte
 * threshold, copies a config file into the save folder and sets _ready. onResume sets up the
 * Amazon games client on the two Amazon models and marks amazonInitialized directly on other
 * models. checkIfReady returns OK only once both flags are set. A self-reposting runnable
 * reapplies immersive full-screen flags until onDestroy removes it.
 */
package com.valrotra.titansouls;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

public class AgMainActivityAndroid extends NativeActivity  {

    static {
        // Runs once when the class is initialized, before nativeOnActivityResult can be resolved;
        // the three libraries load in the order listed.
        System.loadLibrary("fmodex");
        System.loadLibrary("AmazonGamesJni");
        System.loadLibrary("TestSuite");
    }

    /**
     * Hands an activity result to native code; onActivityResult calls it only on the Nexus and
     * Shield models.
     */
    private static native void nativeOnActivityResult(Activity activity,
                                                      int requestCode,
                                                      int resultCode,
                                                      Intent data);


    static final String TARGET_BASE_PATH = "/sdcard/";

    ArrayList<String> TmpList= new ArrayList<String>();
    public AmazonGamesClient agsClient;
    /**
     * Starts as "NO" and is set to "OK" by FileTask, or by AsyncCopy when that task finishes;
     * checkIfReady reads it.
     */
    public static String _ready = "NO";
    public static String contentFolderFilename = "TitanSoulsContent";
    /**
     * Set by either branch of the Amazon callback, or by onResume on non-Amazon models.
     */
    public static boolean amazonInitialized = false;

    public static boolean _hideToast = false;
    /**
     * Static list of the toasts shown by sendToast. It stays null until the first sendToast, and
     * removeToast and hideToasts reset it to null after cancelling every entry.
     */
    private static ArrayList<Toast> toasts;
    /**
     * Copies each asset name in arr into savePath on a background thread, creating savePath first,
     * then sets _ready on the UI thread.
     */
    public class AsyncCopy extends AsyncTask<String, String, String> {

        Activity ctx;
        String savePath;
        ArrayList<String> arr;
        AsyncCopy( Activity _ctx, String _savePath, ArrayList<String> Files ) {
            ctx      = _ctx;
            savePath = _savePath;
            arr      = Files;
        }
        @Override protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... urls) {

            File f = new File(savePath);
            if(!f.exists()) {
                f.mkdir();
            }

                // Each name is copied on its own; Copy swallows its own exceptions, so one failed
                // file does not stop the rest.
                for ( int i = 0;  i < arr.size(); i++) {
                    Copy(arr.get(i));
                }
            return null;
        }
        @Override protected void onPostExecute(String unused) {
            Log.d("JAVA", "onPostExecute");
            _ready  = "OK";
        }
        void Copy(String fname) {
            InputStream inputStream = null;
            OutputStream output = null;
            try {
                AssetManager am = ctx.getAssets();
                inputStream =  am.open(fname);
                // The asset name is appended to savePath as a relative path, and only savePath
                // itself is created, so a name with a subfolder fails unless that folder already
                // exists.
                output = new FileOutputStream(savePath + "/" + fname);
                byte[] buffer = new byte[1024];
                int size = 0;
                while((size = inputStream.read(buffer)) > 0){
                    output.write(buffer,0, size);
                }
                output.flush();
                output.close();
                inputStream.close();
            }catch(Exception e){
            } finally {
                // These closes cover the case where an exception skipped the closes in the try
                // block.
                try {
                    if (inputStream != null) inputStream.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The toast is always shown with LENGTH_SHORT; duration is the delay in milliseconds before
     * the handler cancels it. For example, onCreate passes 5000 for its sixth toast.
     */
    public void sendToast(final String message, final int duration)
    {
        if (toasts == null) {
            toasts = new ArrayList<Toast>();
        }

        final Toast myToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 10);
        myToast.show();
        toasts.add(myToast);

        // A Handler built without a Looper binds to the calling thread's looper, so sendToast must
        // run on a looper thread such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                myToast.cancel();
            }
        }, duration);

    }


    public void removeToast() {

        {
            // Posting to the UI thread makes the cancels and the list reset happen there, whatever
            // thread calls removeToast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toasts != null ) {
                        for (Toast toast : toasts)
                            toast.cancel();
                        toasts = null;
                    }
                }
            });
        }
    }
    private Handler immersiveHandler = new Handler();

    public void goImmersive() {
        // The layout flags keep content laid out as if the bars were hidden, so it does not resize
        // when they show. IMMERSIVE_STICKY lets a swipe reveal the bars briefly without clearing
        // the flags.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Unlike removeToast, this cancels on the caller's thread and also sets _hideToast; it returns
     * "OK" so string-returning callers get a value.
     */
    public static String hideToasts() {
        Log.d("hideToasts ", "hideToasts" );
        _hideToast = true;
        if (toasts != null ) {
            for (Toast toast : toasts)
                toast.cancel();
            toasts = null;
        }
        return "OK";
    }
public static String terminateApp() {
    // Kills this app's own process; the return exists to satisfy the String signature.
    android.os.Process.killProcess(android.os.Process.myPid());

    return "OK!";

}
    /**
     * Maps an exact Build.MODEL match to a short label, and any other model to "Unknown". Callers
     * compare the result with ==, which matches because each returned label is a string literal
     * and literals with equal text are the same interned object.
     */
    public static String getModel() {

        Log.d("getModel", "getModel: " + Build.MODEL );

        if(Build.MODEL.equals("AFTB"))
            return "AmazonTV";
        if(Build.MODEL.equals("AFTM"))
            return "Stick";
        if(Build.MODEL.equals("OUYA Console"))
            return "Ouya";
        if(Build.MODEL.equals("Nexus Player"))
            return "Nexus";
        if(Build.MODEL.equals("SHIELD Tablet"))
            return "Shield";
        if(Build.MODEL.equals("SHIELD"))
            return "ShieldPortable";
        else
            return "Unknown";
    }


    AmazonGamesCallback callback = new AmazonGamesCallback() {
        // Both outcomes set amazonInitialized, so checkIfReady does not wait forever when the
        // service is not ready; only onServiceReady stores the client and initializes its JNI
        // side.
        @Override
        public void onServiceNotReady(AmazonGamesStatus status)
        {
            amazonInitialized = true;
            Log.d("Amazon", "onServiceNotReady " + status.name() );
        }

        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient)
        {
                agsClient = amazonGamesClient;
                agsClient.initializeJni();
                Log.d("Amazon", "onServiceReady" );
                amazonInitialized = true;

        }
    };
    /**
     * Feature set requested when onResume initializes the Amazon client.
     */
    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards, AmazonGamesFeature.Whispersync);

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(getModel() == "Nexus" || getModel() == "Shield" || getModel() == "ShieldPortable" ) {
            Log.d("JAVA","requestCode:" + requestCode + " resultCode:" + resultCode + " Data: " + data);
            nativeOnActivityResult(this, requestCode, resultCode, data);
        }
    }

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Flags are applied at once, then the runnable first fires after 3 s and reposts itself every
    // 5 s.
    goImmersive();
    immersiveHandler.postDelayed(runnable, 3000);
    int dotsCount = 1;
    // Builds 70 labels whose dots cycle 1, 2, 3, 1 and are padded with spaces to three characters.
    // For example, i=0 gives "Loading content." plus two spaces, cancelled at once, and i=2 gives
    // "Loading content..." cancelled after 2000 ms.
    for (int i = 0; i < 70; i++) {
        String mystr = "Loading content";
       String dots = "";
        for (int j = 0; j< dotsCount; j++) {
            dots = dots + ".";
        }
        for (int j2 = dotsCount; j2 <3; j2++) {
            dots = dots + " ";
        }
        mystr = mystr + dots;
        sendToast(mystr, i * 1000);
        dotsCount++;
        if (dotsCount == 4) {
            dotsCount = 1;
        }

    }
    // The copy runs in the background and onCreate does not wait for it; progress is visible only
    // through checkIfReady.
    new FileTask(this).execute();
     if(getModel() == "Ouya") {
          OuyaController.init(this);

        Bundle devInfo = new Bundle();
        devInfo.putString("tv.ouya.developer_id", "00000000-0000-0000-0000-000000000000");
        Context context = this.getApplicationContext();
        byte[] developerKey = null;
        try {
            // available() sizes the array and a single read fills it, relying on the ACCESS_BUFFER
            // asset stream reporting its full length.
            InputStream ins = context.getAssets().open("key.der", AssetManager.ACCESS_BUFFER);
            developerKey = new byte[ins.available()];
            ins.read(developerKey);
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the key could not be loaded, onCreate returns here and the facade is not initialized.
        if (developerKey == null) {
            Log.e("", "Failed to load signing key");
            return;
        } else {
            devInfo.putByteArray("tv.ouya.developer_public_key", developerKey);

            OuyaFacade.getInstance().init(this,devInfo);
            OuyaController.showCursor(false);
        }

    }
}
@Override
protected void onResume() {
    super.onResume();
    goImmersive();
    Log.d("Amazon", "onServiceStart " );
    // When the client is already initialized, for example on a resume after a pause, the existing
    // instance is reused. Otherwise initialize runs and the callback later sets amazonInitialized.
    if(getModel() == "AmazonTV" || getModel() == "Stick" ) {
        if (AmazonGamesClient.isInitialized() == true) {
            Log.d("Amazon", "onServiceInit ");
            agsClient = (AmazonGamesClient) AmazonGamesClient.getInstance();
            AmazonGamesClient.getInstance().initializeJni();
        } else {
            AmazonGamesClient.initialize(this, callback, myGameFeatures);
        }
    } else {
        // We are not amazon, so checkIfReady does not wait on the service
        amazonInitialized = true;
    }

}
@Override
protected void onPause() {
    super.onPause();
    // Release happens only once a client has been stored; onResume fetches it again.
    if (agsClient != null)
        AmazonGamesClient.release();

}
@Override
protected void onDestroy() {
    super.onDestroy();
    immersiveHandler.removeCallbacks(runnable);
    if (agsClient != null)
        AmazonGamesClient.shutdown();

}
    public static void storeOuyaData(String key, String val) {
        Log.d("storeOuyaData", "storeOuyaData key: " + key + "  val: " + val );
        if(OuyaFacade.getInstance() != null )
            OuyaFacade.getInstance().putGameData(key, val);
    }
    public static String checkIfReady() {
        // The content copy must have finished, and on Amazon models the Amazon callback too.
        return _ready == "OK" && amazonInitialized == true ? "OK" : "NO";
    }
    public static String getLang() {
        Log.d("JAVA", Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage();
    }
    public static String getOuyaData(String key) {
        Log.d("getOuyaData", "getOuyaData key: " + key );
        if(OuyaFacade.getInstance() != null)
            return OuyaFacade.getInstance().getGameData(key);
        else
            return null;
    }


    /**
     * Recursively sums the byte lengths of all files under folder; a folder that does not exist
     * gives 0.
     */
    public static long getFolderSize(File folder){
        long length = 0;
        if(folder.exists()) {
            File[] files = folder.listFiles();
            int count = files.length;
            for (int i = 0; i < count; i++) {
                if (files[i].isFile()) {
                    length += files[i].length();
                } else {
                    length += getFolderSize(files[i]);
                }
            }
            }
            return length;
            }

    public class FileTask extends AsyncTask<Void,Void,Void> {

        /**
         * The activity argument is ignored; the task uses the enclosing activity's methods and
         * fields.
         */
        public FileTask(Activity act) {
        }
        @Override
        protected Void doInBackground(Void... arg0) {

            String folderName = TARGET_BASE_PATH + contentFolderFilename;
            long existentFolderSize;
            // Byte threshold for the summed content size; the model check below keeps the same
            // value.
            Integer folderSize = 106777456;


            if(getModel() == "Ouya" || getModel() == "Nexus" || getModel() == "AmazonTV" || getModel() == "Stick" || getModel() == "Shield") {

                folderSize = 106777456;
            }

            File folder = new File(folderName);

            // Measured before the existence check, so a missing folder gives 0.
            existentFolderSize = getFolderSize(folder);


            // A missing folder, or one whose total is under the threshold (such as a partial
            // earlier copy), triggers a copy of the whole asset tree.
            if(!folder.exists()) {
                Log.d("JAVA", "Content folder does not exist! Copying " + folderName );
                copyFilesToSdCard();
            }
            else if(existentFolderSize < folderSize) {
                // The logged size is folder.length(), the length of the directory entry, not the
                // sum from getFolderSize.
                Log.d("JAVA", "Replacing " + folderName + " size " + Integer.parseInt(String.valueOf(folder.length())));
                copyFilesToSdCard();
            }
            else
                Log.d("JAVA", "NOT Replacing " + folderName);

            // mkdirs creates any missing parents and does nothing when the folder already exists.
            File dirSave = new File("/sdcard/TitanSoulsSave/data/SAVE");
            dirSave.mkdirs();

            File contentConfig = new File("/sdcard/TitanSoulsContent/data/config.txt");
            File saveConfig = new File("/sdcard/TitanSoulsSave/data/config.txt");

            // Runs on every launch, overwriting the saved config. A missing source throws an
            // IOException, which is printed and skipped.
            try {
                copyFileGlobal(contentConfig,saveConfig);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set whether or not the copies above succeeded.
            _ready = "OK";

               return null;
        }
    }

    private void copyFilesToSdCard() {
            // Asset paths are written under TARGET_BASE_PATH unchanged, so the content folder
            // check only finds these files if the assets have a top-level folder with that name.
            copyFileOrDir(""); // copy all files in the assets folder
    }

    /**
     * An empty listing is treated as a file and copied; otherwise the directory is created and
     * each entry is copied recursively. Paths starting with images, sounds or webkit are listed
     * but neither created nor descended into; for example, "images" lists entries but the loop
     * calls nothing.
     */
    private void copyFileOrDir(String path) {
        AssetManager assetManager = this.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() "+path);
            assets = assetManager.list(path);
            if (assets.length == 0) {
                    copyFile(path);
            } else {
                String fullPath = TARGET_BASE_PATH + path;
                Log.i("tag", "path="+fullPath);
                File dir = new File(fullPath);
                // skip the images, sounds and webkit directories
                if (!dir.exists() && !path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit")) {
                    if (!dir.mkdirs())
                        Log.i("tag", "could not create dir "+fullPath);
                }
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // At the root no prefix is added, so child paths do not start with a slash.
                    if (path.equals(""))
                        p = "";
                    else
                        p = path + "/";
                    if(!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit")) {
                        copyFileOrDir(p + assets[i]);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    private void copyFile(String filename) {
        AssetManager assetManager = this.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() "+filename);
            in = assetManager.open(filename);
            // Four characters are cut from .jpg names, so "a/b.jpg" is written to TARGET_BASE_PATH
            // + "a/b".
            if (filename.endsWith(".jpg")) // strip the ".jpg" extension
                newFileName = TARGET_BASE_PATH + filename.substring(0, filename.length()-4);
            else
                newFileName = TARGET_BASE_PATH + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the asset; each chunk writes only the bytes actually
            // read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of "+newFileName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Creates dstFile if it is missing. The FileOutputStream then truncates it, and a single
     * transferFrom copies up to source.size() bytes starting at position 0. Both channels are
     * closed in finally even when the transfer throws.
     */
    public static void copyFileGlobal(File srcFile, File dstFile) throws IOException {
        if (!dstFile.exists()) {
            dstFile.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(srcFile).getChannel();
            destination = new FileOutputStream(dstFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Counts distinct device ids that report gamepad or joystick sources, and returns the count as
     * a decimal string, for example "2".
     */
    public static String getGameControllersNumber() {

        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] devices = InputDevice.getDeviceIds();
        for (int deviceId : devices) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();
            // Verify that the device has gamepad buttons, control sticks, or both.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                if(!gameControllerDeviceIds.contains(deviceId))
                    gameControllerDeviceIds.add(deviceId);
            }
        }
            return "" + gameControllerDeviceIds.size();


        }

    /**
     * Re-posts itself every 5 s until onDestroy removes it.
     */
    private Runnable runnable = new Runnable(){
        // Runs on the looper immersiveHandler was created on, reapplying the flags after anything
        // that cleared them.
        public void run() {
            goImmersive();
            immersiveHandler.postDelayed(this, 5000);
        }
     };
}
