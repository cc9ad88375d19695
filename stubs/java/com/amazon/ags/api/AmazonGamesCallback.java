/*
 * Stand-in for the Amazon games service (a sign-in service, not rebuilt here): the callback
 * through which AmazonGamesClient.initialize answers.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient amazonGamesClient);

	void onServiceNotReady(AmazonGamesStatus status);
}
