/*
 * Robolectric tests for AgMainActivityAndroid, which copies a content tree from its assets to
 * /sdcard/TitanSoulsContent, copies the config, shows timed top-centred toasts and answers the
 * same static device and store queries. The tests reuse the helpers from TVActivityTest:
 * background AsyncTasks are queued and run by runAll, and logs are matched exactly. resetState
 * clears the statics and deletes the content folder, so every start takes the copy path unless a
 * test builds the folder first. The tests also pin the ways this activity differs, such as the
 * config being overwritten, a boolean Amazon flag and "OK!" from terminateApp.
 */
package com.valrotra.titansouls;

import static com.qualebex.titansouls.TVActivityTest.IMMERSIVE;
import static com.qualebex.titansouls.TVActivityTest.addGamepad;
import static com.qualebex.titansouls.TVActivityTest.logged;
import static com.qualebex.titansouls.TVActivityTest.read;
import static com.qualebex.titansouls.TVActivityTest.runAll;
import static com.qualebex.titansouls.TVActivityTest.setLength;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgMainActivityAndroidTest {
	/**
	 * Deleted before each test, so the content copy runs unless a test builds the folder itself.
	 */
	private static final File CONTENT = new File("/sdcard/TitanSoulsContent");
	private static final File SAVE_CONFIG = new File("/sdcard/TitanSoulsSave/data/config.txt");
	private final List<Runnable> background = new ArrayList<Runnable>();

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Before
	public void resetState() throws Exception {
		AgMainActivityAndroid._ready = "NO";
		// A boolean here, where TVActivity uses an int, so the two flags are reset differently.
		AgMainActivityAndroid.amazonInitialized = false;
		AmazonGamesClient.setServiceReady(false);
		AmazonGamesClient.shutdown();
		ShadowLog.clear();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Paths are sorted in reverse, which puts every entry after its parent in walk order
		// before that parent, so files and subfolders are deleted before the folder that holds
		// them; File.delete fails on a folder that is not empty.
		if (CONTENT.exists()) {
			Files.walk(CONTENT.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a))
					.forEach(File::delete);
		}
	}

	private static AgMainActivityAndroid start() {
		return Robolectric.buildActivity(AgMainActivityAndroid.class).setup().get();
	}

	@Test
	public void startShowsTheLoadingToastsAndKeepsImmersive() {
		AgMainActivityAndroid activity = start();
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Start shows 70 toasts that cycle through the three "Loading content" texts.
		assertEquals(70, toasts.size());
		assertTrue(ShadowToast.showedToast("Loading content.  "));
		assertTrue(ShadowToast.showedToast("Loading content.. "));
		assertTrue(ShadowToast.showedToast("Loading content..."));
		// The first toast is already cancelled, and the second lasts until one more second of
		// main-looper time while the third is still showing, so the cancellations come one second
		// apart.
		assertTrue(shadowOf(toasts.get(0)).isCancelled());
		assertFalse(shadowOf(toasts.get(1)).isCancelled());
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertTrue(shadowOf(toasts.get(1)).isCancelled());
		assertFalse(shadowOf(toasts.get(2)).isCancelled());
	}

	@Test
	public void fileTaskCopiesTheContentTreeAndItsConfig() throws Exception {
		// An old config on the card is overwritten by the asset, unlike in TVActivity, which keeps
		// an existing one.
		SAVE_CONFIG.getParentFile().mkdirs();
		Files.write(SAVE_CONFIG.toPath(), "old".getBytes());
		AgMainActivityAndroid activity = start();
		byte[] config = activity.getAssets().open("TitanSoulsContent/data/config.txt").readAllBytes();
		runAll(background);
		File copied = new File(CONTENT, "data/config.txt");
		assertArrayEquals(config, read(copied));
		assertArrayEquals(config, read(SAVE_CONFIG));
		assertTrue(new File("/sdcard/TitanSoulsSave/data/SAVE").isDirectory());
		assertEquals("OK", AgMainActivityAndroid._ready);

		// When one copied file is missing, a new FileTask brings it back.
		copied.delete();
		activity.new FileTask(activity).execute();
		runAll(background);
		assertArrayEquals(config, read(copied));
	}

	@Test
	public void fullContentFolderIsKeptAndAMissingConfigOnlyLogged() throws Exception {
		new File(CONTENT, "data").mkdirs();
		// A data folder plus a sparse "pack" of 106777456 bytes makes the content folder count as
		// full. The task then logs "NOT Replacing", copies nothing (not even the missing config)
		// and still reports "OK".
		setLength(new File(CONTENT, "pack"), 106777456);
		start();
		runAll(background);
		assertTrue(logged("NOT Replacing /sdcard/TitanSoulsContent"));
		assertFalse(new File(CONTENT, "data/config.txt").exists());
		assertEquals("OK", AgMainActivityAndroid._ready);
	}

	@Test
	public void readyAfterTheCopyOnAnyModel() {
		ActivityController<AgMainActivityAndroid> controller =
				Robolectric.buildActivity(AgMainActivityAndroid.class).create();
		// The copy is done, but checkIfReady stays "NO" until start and resume; unlike TVActivity,
		// no Amazon state is needed.
		runAll(background);
		assertEquals("NO", AgMainActivityAndroid.checkIfReady());
		controller.start().resume();
		assertEquals("OK", AgMainActivityAndroid.checkIfReady());
	}

	@Test
	public void amazonModelsWaitForEitherOutcomeOfTheService() {
		ShadowBuild.setModel("AFTB");
		ActivityController<AgMainActivityAndroid> notReady = Robolectric.buildActivity(AgMainActivityAndroid.class).setup();
		// Even when the service is not ready, the flag is set and agsClient stays null, so the
		// lifecycle logs neither release nor shutdown.
		assertTrue(AgMainActivityAndroid.amazonInitialized);
		assertNull(notReady.get().agsClient);
		notReady.pause().stop().destroy();
		assertFalse(logged("release") || logged("shutdown"));

		// The flag is cleared by hand so the second activity starts the service again.
		AgMainActivityAndroid.amazonInitialized = false;
		AmazonGamesClient.setServiceReady(true);
		ActivityController<AgMainActivityAndroid> ready = Robolectric.buildActivity(AgMainActivityAndroid.class).setup();
		assertTrue(AgMainActivityAndroid.amazonInitialized);
		assertNotNull(ready.get().agsClient);
		ready.pause();
		// Release already happens on pause, and shutdown on destroy leaves the stub with no
		// instance.
		assertTrue(logged("release"));
		ready.stop().destroy();
		assertFalse(AmazonGamesClient.isInitialized());
	}

	@Test
	public void ouyaStartWithoutTheKeyReturnsEarly() {
		ShadowBuild.setModel("OUYA Console");
		start();
		assertTrue(logged("Failed to load signing key"));
	}

	@Test
	public void ouyaDataIsStoredAndReadBack() {
		// Returns nothing here, where TVActivity returns "OK"; the "ag-" keys keep these values
		// apart from the other test's in the shared stub facade.
		AgMainActivityAndroid.storeOuyaData("ag-slot", "5");
		assertEquals("5", AgMainActivityAndroid.getOuyaData("ag-slot"));
		assertNull(AgMainActivityAndroid.getOuyaData("ag-never"));
	}

	@Test
	public void toastsShowAtTheTopAndAreCancelled() {
		AgMainActivityAndroid activity = start();
		activity.sendToast("Saved", 2000);
		Toast saved = ShadowToast.getLatestToast();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, saved.getGravity());
		// The toast is not cancelled at 1999 ms but is at 2000 ms, so the cancel is posted with a
		// delay equal to the duration given.
		ShadowLooper.idleMainLooper(1999, MILLISECONDS);
		assertFalse(shadowOf(saved).isCancelled());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertTrue(shadowOf(saved).isCancelled());

		activity.sendToast("Hidden", 60000);
		// hideToasts and removeToast both cancel the latest toast before its 60-second cancel
		// comes due.
		assertEquals("OK", AgMainActivityAndroid.hideToasts());
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		activity.sendToast("Removed", 60000);
		activity.removeToast();
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}

	@Test
	public void deviceQueries() {
		ShadowBuild.setModel("SHIELD Tablet");
		assertEquals("Shield", AgMainActivityAndroid.getModel());
		ShadowBuild.setModel("Pixel");
		assertEquals("Unknown", AgMainActivityAndroid.getModel());
		Locale.setDefault(Locale.GERMAN);
		assertEquals("de", AgMainActivityAndroid.getLang());
		// With start at the default model, the gamepad from addGamepad is the only controller
		// counted.
		addGamepad(start());
		assertEquals("1", AgMainActivityAndroid.getGameControllersNumber());
	}

	@Test
	public void activityResultsReachTheGameOnNexusAndShieldOnly() {
		AgMainActivityAndroid activity = start();
		for (String model : new String[] {"Nexus Player", "SHIELD Tablet", "SHIELD", "OUYA Console"}) {
			ShadowLog.clear();
			ShadowBuild.setModel(model);
			// RESULT_CANCELED is 0, hence "resultCode:0"; here OUYA is the model that logs
			// nothing.
			activity.onActivityResult(9, Activity.RESULT_CANCELED, null);
			assertEquals(model, !model.equals("OUYA Console"), logged("requestCode:9 resultCode:0 Data: null"));
		}
	}

	@Test
	public void terminateAppKillsItsOwnProcess() {
		// The reply is "OK!", where TVActivity answers "Success!".
		assertEquals("OK!", AgMainActivityAndroid.terminateApp());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void fileHelpers() throws Exception {
		File folder = temporaryFolder.newFolder("folder");
		File ten = new File(folder, "ten");
		Files.write(ten.toPath(), new byte[10]);
		new File(folder, "sub").mkdir();
		File five = new File(folder, "sub/five");
		Files.write(five.toPath(), new byte[5]);
		// getFolderSize adds file lengths through subfolders: 10 + 5 = 15. A folder that does not
		// exist gives 0.
		assertEquals(15, AgMainActivityAndroid.getFolderSize(folder));
		assertEquals(0, AgMainActivityAndroid.getFolderSize(new File(folder, "missing")));

		Files.write(five.toPath(), "source".getBytes());
		// The 10-byte target ends up as exactly "source", so the copy replaces the whole file
		// rather than writing over its start.
		AgMainActivityAndroid.copyFileGlobal(five, ten);
		assertEquals("source", new String(read(ten)));

		AgMainActivityAndroid activity = start();
		// Drops the FileTask queued by start, so only AsyncCopy runs. It creates the missing
		// "copies" folder, copies each listed asset into it and then sets _ready to "OK".
		background.clear();
		File savePath = new File(folder, "copies");
		activity.new AsyncCopy(activity, savePath.getPath(), new ArrayList<String>(Arrays.asList("config.txt"))).execute();
		runAll(background);
		assertArrayEquals(activity.getAssets().open("config.txt").readAllBytes(), read(new File(savePath, "config.txt")));
		assertEquals("OK", AgMainActivityAndroid._ready);
	}
}
