/*
 * Stand-in for the Amazon games service (a sign-in service, not rebuilt here): why the service
 * is not ready.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	NOT_SIGNED_IN
}
