// Stand-in for Play Games Services v2 (not served here; a sign-in service): nobody is signed in, so player, achievement and leaderboard calls reach no account.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    /**
     * Does nothing, unlike the real initializer.
     */
    public static void initialize(Context context) {
    }
}
