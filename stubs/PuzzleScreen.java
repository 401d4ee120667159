/*
 * Stand-in for an outside module that the game calls once as its logo screen opens. The module
 * can't be had here, so the call does nothing.
 */
final class PuzzleScreen {
    static void enterPuzzle() {
    }
}
