// Stand-in for Unity's player activity: the Unity engine is not rebuilt here. This plain Activity
// only gives MoeNativeActivity a class to start once the user has agreed.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
