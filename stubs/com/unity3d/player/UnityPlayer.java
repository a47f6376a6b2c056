// Stand-in for Unity's UnityPlayer, which no registry serves: only the field this plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
