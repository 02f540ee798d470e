/**
 * Canvas that shows scores as plain decimal text, and shows the menu after the base hide handling
 * when hidden while a started game is not paused.
 */
public class GameScreen extends AmoebaCanvas {
    public GameScreen() {
    }

    public void setScore(int newScore) {
    }

    public String formatScore(int score) {
        return "" + score;
    }

    public void hideNotify() {
        boolean die = super.started && !isPaused();
        super.hideNotify();
        if (die) {
            showMenu();
        }
    }
}
