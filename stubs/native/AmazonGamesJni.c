/*
 * Stand-in for the Amazon games service's JNI bridge (libAmazonGamesJni), not rebuilt here: the
 * activities only load it, and call none of its functions from Java.
 */
