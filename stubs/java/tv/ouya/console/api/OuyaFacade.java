/*
 * Stand-in for the OUYA console's store facade (a device, not rebuilt here): one facade that
 * keeps the game data by key.
 */
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class OuyaFacade {
	private static final OuyaFacade INSTANCE = new OuyaFacade();
	/**
	 * Kept in memory only, unlike the real facade, which persists it.
	 */
	private final Map<String, String> gameData = new HashMap<String, String>();

	public static OuyaFacade getInstance() {
		return INSTANCE;
	}

	public void init(Context context, Bundle developerInfo) {
	}

	public void putGameData(String key, String value) {
		gameData.put(key, value);
	}

	public String getGameData(String key) {
		return gameData.get(key);
	}
}
