/*
 * Stand-in for the game's audio engine library (libfmodex), not rebuilt here: the activities
 * only load it, and call none of its functions from Java.
 */
