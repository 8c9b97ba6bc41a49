/*
 * Offers game-service entry points that do nothing here. isSignedIn always returns false, so the
 * show methods return false and both post methods return before doing any work.
 */
package jp.elbelix.redorblue;

public abstract class GameCenter {

    public static void login() {
        // no op
    }

    public static void signIn() {
        // no op
    }

    public static void signOut() {
        // no op
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static boolean showAchievements() {
        return isSignedIn();
    }

    /**
     * Returns early when not signed in or below 100 percent; past those checks nothing happens.
     */
    public static void postAchievement(final String idName, final int percentComplete) {
        if (!isSignedIn()) {
            return;
        }
        if (percentComplete < 100) {
            return;
        }
    }

    public static boolean showScores() {
        return isSignedIn();
    }

    public static void postScore(final int score20, final int score40, final int score60) {
        if (!isSignedIn()) {
            return;
        }
    }
}
