// Stand-in for Play Games Services v2 (not served here; a sign-in service): nobody is signed in, so player, achievement and leaderboard calls reach no account.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayGames {
    private static final Exception NOT_SIGNED_IN = new IllegalStateException("Not signed in to Play Games");

    public static class AuthenticationResult {
        public boolean isAuthenticated() {
            return false;
        }
    }

    public interface Player {
        String getPlayerId();
    }

    public static class GamesSignInClient {
        public Task<AuthenticationResult> isAuthenticated() {
            // Always reports not signed in, while the real client reports whether the player is
            // authenticated.
            return Tasks.forResult(new AuthenticationResult());
        }
    }

    public static class PlayersClient {
        public Task<Player> getCurrentPlayer() {
            return Tasks.forException(NOT_SIGNED_IN);
        }
    }

    public static class AchievementsClient {
        /**
         * Does nothing, as does submitScore, while the real clients send the change to the
         * signed-in account.
         */
        public void unlock(String achievementId) {
        }

        public void increment(String achievementId, int steps) {
        }

        public Task<Intent> getAchievementsIntent() {
            return Tasks.forException(NOT_SIGNED_IN);
        }
    }

    public static class LeaderboardsClient {
        public void submitScore(String leaderboardId, long score) {
        }

        public Task<Intent> getLeaderboardIntent(String leaderboardId) {
            return Tasks.forException(NOT_SIGNED_IN);
        }
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }
}
