/*
 * Robolectric tests for TVActivity, the activity that resolves its data folder, copies a game
 * archive and a config file in a background FileTask, and reports readiness, Amazon sign-in, OUYA
 * data and device facts through static methods. Each test starts from the reset statics in
 * resetState. AsyncTask work is captured in the background list, so a test can check state before
 * the copy and then finish it with runAll. The static helpers are shared with the
 * AgMainActivityAndroid tests.
 */
package com.qualebex.titansouls;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Process;
import android.view.InputDevice;
import android.view.View;

import com.amazon.ags.api.AmazonGamesClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class TVActivityTest {
	/**
	 * The system UI flags the activity is expected to keep on its decor view; a test that clears
	 * them expects all six back.
	 */
	public static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static final File SAVE_CONFIG = new File("/sdcard/TitanSoulsSave/data/config.txt");
	/**
	 * Each test gets its own list, because JUnit builds a new test instance per test method.
	 */
	private final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void resetState() {
		// These statics outlive one activity, so a start in an earlier test would leave _ready at
		// "OK" and change the next test's outcome.
		TVActivity._ready = "NO";
		TVActivity.amazonInitialized = -1;
		TVActivity.staticDataResolved = false;
		AmazonGamesClient.setServiceReady(false);
		AmazonGamesClient.shutdown();
		ShadowLog.clear();
		// execute() now only queues the task, and nothing copies until runAll; that is how
		// readyOnlyAfterTheFilesAndTheAmazonState sees the state between the copy and the resume.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Runs the queued background tasks here, then their results on the main looper. */
	public static void runAll(List<Runnable> background) {
		// doInBackground runs here on the test thread, and the onPostExecute it posts runs only
		// when the main looper idles below, so the order of these steps matters.
		for (Runnable task : background) {
			task.run();
		}
		// Clearing keeps a later runAll from running the same tasks twice.
		background.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches the whole message exactly, under any tag or level; only logs since resetState count.
	 */
	public static boolean logged(String message) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
	}

	public static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Growing a file this way sets its length without writing data, so a size such as 192174858
	 * bytes costs nothing to fake.
	 */
	public static void setLength(File file, long length) throws Exception {
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			sparse.setLength(length);
		}
	}

	/**
	 * Registers one device, id 3, that reports gamepad and joystick sources, which raises the
	 * controller count from "0" to "1".
	 */
	public static void addGamepad(Activity activity) {
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
				.setId(3).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
	}

	@Test
	public void startResolvesTheDataFolderAndKeepsImmersive() {
		TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
		assertEquals("OK", TVActivity.isStaticDataResolved());
		assertEquals("com.qualebex.titansouls", activity.getPackageName());
		assertEquals(activity.getApplicationInfo().dataDir, TVActivity.contentDir);

		View decor = activity.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		// Clearing the flags and idling 3 seconds shows the activity puts them back; the second
		// clear, followed by a 5-second idle, shows it does so again rather than only once.
		decor.setSystemUiVisibility(0);
		ShadowLooper.idleMainLooper(3, SECONDS);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		ShadowLooper.idleMainLooper(5, SECONDS);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void fileTaskCopiesAMissingOrShortWadAndAnAbsentConfig() throws Exception {
		// Deleting the config makes the task take the absent-config branch.
		SAVE_CONFIG.delete();
		TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
		File wad = new File(TVActivity.contentDir, "ts_data_android.wad");
		byte[] wadAsset = activity.getAssets().open("ts_data_android.wad").readAllBytes();
		// Runs the FileTask that setup queued from the activity's start.
		runAll(background);
		assertArrayEquals(wadAsset, read(wad));
		assertArrayEquals(activity.getAssets().open("config.txt").readAllBytes(), read(SAVE_CONFIG));
		assertTrue(new File("/sdcard/TitanSoulsSave/data/SAVE").isDirectory());
		assertEquals("OK", TVActivity._ready);

		// A one-byte wad counts as short and is recopied, while an existing config, here "kept",
		// is never overwritten.
		Files.write(wad.toPath(), new byte[] {1});
		Files.write(SAVE_CONFIG.toPath(), "kept".getBytes());
		activity.new FileTask(activity).execute();
		runAll(background);
		assertArrayEquals(wadAsset, read(wad));
		assertEquals("kept", new String(read(SAVE_CONFIG)));

		// After the task runs, the length is still 192174858, so a wad of that size counts as
		// complete and is not replaced.
		setLength(wad, 192174858);
		activity.new FileTask(activity).execute();
		runAll(background);
		assertEquals(192174858, wad.length());

		// A directory where the wad belongs makes the copy fail, and _ready stays "NO", so a
		// failed task never reports ready.
		wad.delete();
		wad.mkdir();
		TVActivity._ready = "NO";
		activity.new FileTask(activity).execute();
		runAll(background);
		assertEquals("NO", TVActivity.checkIfReady());
	}

	@Test
	public void readyOnlyAfterTheFilesAndTheAmazonState() {
		ActivityController<TVActivity> controller = Robolectric.buildActivity(TVActivity.class).create();
		// The copy is done, yet readiness still waits for the Amazon state, which stays
		// "Connecting" until start and resume.
		runAll(background);
		assertEquals("Connecting", TVActivity.isAmazonSignedIn());
		assertEquals("NO", TVActivity.checkIfReady());
		controller.start().resume();
		assertEquals("Not signed in", TVActivity.isAmazonSignedIn());
		assertEquals("OK", TVActivity.checkIfReady());
	}

	@Test
	public void amazonModelsSignInThroughTheService() {
		// With an Amazon model and a service that is not ready, there is no client, so no
		// lifecycle step logs release or shutdown.
		ShadowBuild.setModel("AFTB");
		Robolectric.buildActivity(TVActivity.class).setup().pause().stop().destroy();
		assertEquals("Not signed in", TVActivity.isAmazonSignedIn());
		assertFalse(logged("release") || logged("shutdown"));

		// A ready service hands back the stub's single instance. Pause logs release, resume leaves
		// the same client in place, and destroy ends with shutdown.
		ShadowBuild.setModel("AFTM");
		AmazonGamesClient.setServiceReady(true);
		ActivityController<TVActivity> controller = Robolectric.buildActivity(TVActivity.class).setup();
		assertEquals("Signed in", TVActivity.isAmazonSignedIn());
		AmazonGamesClient client = controller.get().agsClient;
		assertSame(AmazonGamesClient.getInstance(), client);
		controller.pause().resume();
		assertTrue(logged("release"));
		// The expected message ends in a space, and logged matches it exactly.
		assertTrue(logged("onServiceInit "));
		assertSame(client, controller.get().agsClient);
		controller.pause().stop().destroy();
		assertFalse(AmazonGamesClient.isInitialized());
	}

	@Test
	public void ouyaStartWithoutTheKeyOnlyLogs() {
		ShadowBuild.setModel("OUYA Console");
		Robolectric.buildActivity(TVActivity.class).setup();
		assertTrue(logged("Failed to load signing key"));
	}

	@Test
	public void ouyaDataIsStoredAndReadBack() {
		// The OUYA data is kept in the stub facade's static map, which is also used by the other
		// test class; the "tv-" keys keep the two sets of tests apart.
		assertEquals("OK", TVActivity.storeOuyaData("tv-slot", "3"));
		assertEquals("3", TVActivity.getOuyaData("tv-slot"));
		assertEquals("YES", TVActivity.ouyaFileExists("tv-slot"));
		assertNull(TVActivity.getOuyaData("tv-never"));
		assertEquals("NO", TVActivity.ouyaFileExists("tv-never"));
	}

	@Test
	public void deviceQueries() throws Exception {
		// Model names are matched case by case: "SHIELD" and "SHIELD Tablet" give different
		// answers, and lowercase "shield" is Unknown.
		String[][] models = {{"AFTB", "AmazonTV"}, {"AFTM", "Stick"}, {"OUYA Console", "Ouya"},
				{"Nexus Player", "Nexus"}, {"SHIELD Tablet", "Shield"}, {"SHIELD", "ShieldPortable"},
				{"shield", "Unknown"}};
		for (String[] model : models) {
			ShadowBuild.setModel(model[0]);
			assertEquals(model[1], TVActivity.getModel());
		}
		Locale.setDefault(Locale.FRENCH);
		assertEquals("fr", TVActivity.getLang());

		TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
		assertEquals("0", TVActivity.getGameControllersNumber());
		addGamepad(activity);
		assertEquals("1", TVActivity.getGameControllersNumber());

		// isNetworkAvailable is private and static, so it is called by reflection on a null
		// receiver. Robolectric's default active network gives "YES", and no active network gives
		// "NO".
		Method isNetworkAvailable = TVActivity.class.getDeclaredMethod("isNetworkAvailable");
		isNetworkAvailable.setAccessible(true);
		assertEquals("YES", isNetworkAvailable.invoke(null));
		shadowOf(TVActivity.connectivityManager).setActiveNetworkInfo(null);
		assertEquals("NO", isNetworkAvailable.invoke(null));
	}

	@Test
	public void activityResultsReachTheGameOnNexusAndShieldOnly() {
		TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
		for (String model : new String[] {"Nexus Player", "SHIELD Tablet", "SHIELD", "AFTB"}) {
			ShadowLog.clear();
			ShadowBuild.setModel(model);
			// RESULT_OK is -1, hence "resultCode:-1"; the model is passed as the assertion message
			// so a failure names it.
			activity.onActivityResult(7, Activity.RESULT_OK, null);
			assertEquals(model, !model.equals("AFTB"), logged("requestCode:7 resultCode:-1 Data: null"));
		}
	}

	@Test
	public void terminateAppKillsItsOwnProcess() {
		assertEquals("Success!", TVActivity.terminateApp());
		// ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
