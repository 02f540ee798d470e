public class GameScreen extends BaseScreen {
    public GameScreen() {
    }

    public void setScore(int newScore) {
    }

    public String formatScore(int score) {
        return "" + score;
    }

    public void hideNotify() {
        // Read before super.hideNotify changes the state. Hiding a running, unsuspended game ends
        // it.
        boolean die = super.gameRunning && !isSuspended();
        super.hideNotify();
        if (die) {
            advanceScreen();
        }
    }
}
