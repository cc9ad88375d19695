/*
 * Stand-in for the Amazon games service (a sign-in service, not rebuilt here): the features a
 * game asks for when it initializes the client.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements, Leaderboards, Whispersync
}
