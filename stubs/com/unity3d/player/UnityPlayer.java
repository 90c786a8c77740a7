// Stand-in for Unity's player (not served): the Unity host. The host activity sets currentActivity, as
// Unity's player does for the game's activity, and the plugin reads it to answer on its UI thread.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
