// Stand-in for the Unity engine's player activity, which is not rebuilt here. The real one hosts
// the Unity scenes; this one is a plain Activity so that the game's Java side can run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Overrides nothing, while Unity's activity forwards lifecycle calls to its player.
 */
public class UnityPlayerActivity extends Activity {
}
