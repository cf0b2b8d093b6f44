/*
 * Plays each of the four modes from the main menu through the emulator, then forces each round's
 * end by writing the play screen's clock, scores and timers by reflection. Emulator.play picks the
 * mode, accepts difficulty 0, wraps UP to the start row and dismisses the stage message. endRound
 * then runs the clock past the limit and cuts the freeze short.
 */
package vallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vallevel.Emulator.FIRE;
import static vallevel.Emulator.SOFT_RIGHT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The four game modes, jobs 3 to 6: each starts from the menu and its round ends as the play
 * screen rules.
 */
public class ModesTest {
    private Emulator emulator;

    @Before
    public void start() throws Exception {
        emulator = Emulator.start();
        // The one-time hints would stop play; they are shown only with this toggle on.
        emulator.set("unnamed.GameState", "soundEnabled", false);
    }

    @After
    public void stop() throws Exception {
        emulator.stop();
    }

    private int getInt(Object game, String field) throws Exception {
        return ((Integer) emulator.get(game, field)).intValue();
    }

    @Test
    public void freeRideEndsAfter120SecondsThenGoesAgainOrQuits() throws Exception {
        Object game = emulator.play(0);
        emulator.set("unnamed.GameState", "roundScore", 15);
        // One second before the 120 s limit, no freeze has started after 300 ms.
        emulator.set(game, "gameClock", 119000);
        Thread.sleep(300);
        assertEquals(0, getInt(game, "freezeTimer"));
        emulator.endRound(game, 120000);
        // totalScore ends at the round's 15 points.
        assertEquals(15, emulator.getInt("unnamed.GameState", "totalScore"));
        emulator.render();
        // FIRE starts another round: the clock restarts below one second and the round is no
        // longer ended.
        emulator.press(FIRE);
        assertFalse((Boolean) emulator.get(game, "ended"));
        assertTrue(getInt(game, "gameClock") < 1000);
        emulator.press(FIRE);
        emulator.endRound(game, 120000);
        // The right soft key sets nextState to 3, and the following FIRE returns to the main menu.
        emulator.press(SOFT_RIGHT);
        assertEquals(3, getInt(game, "nextState"));
        emulator.press(FIRE);
        emulator.waitFor("the menu", () -> emulator.game() == null);
        assertEquals(0, emulator.menuScreen());
    }

    /** Plays the career's levels with these scores, confirming each level's end to go on. */
    private void playCareer(int... scores) throws Exception {
        Object game = emulator.play(1);
        for (int level = 0; level < scores.length; level++) {
            if (level > 0) {
                // Two FIREs confirm the level's end and dismiss the next stage message.
                emulator.press(FIRE, FIRE);
                emulator.waitFor("play", () -> (Boolean) emulator.get(game, "running"));
            }
            emulator.set(game, "levelScore", scores[level]);
            // Career levels end at 90 s, not 120 s.
            emulator.endRound(game, 90000);
        }
    }

    @Test
    public void careerReachesTheGoalOverThreeLevelsAndMovesToTheNextDifficulty() throws Exception {
        // The scores average (4000 + 5000 + 6000) / 3 = 5000 over levels 0 to 2 and meet the goal,
        // which sets levelGoals[4], the flag selectItem checks for difficulty 1.
        playCareer(4000, 5000, 6000);
        assertEquals(2, emulator.getInt("unnamed.GameState", "level"));
        assertEquals(5000, emulator.getInt("unnamed.GameState", "roundAverage"));
        assertEquals(1, ((int[]) emulator.get("unnamed.GameState", "levelGoals"))[4]);
        assertTrue(emulator.message().contains("Unlocked: Amateur"));
        emulator.render();
        emulator.press(FIRE);
        emulator.waitFor("the next difficulty", () -> emulator.getInt("unnamed.GameState", "difficulty") == 1);
        assertEquals(0, emulator.getInt("unnamed.GameState", "level"));
    }

    @Test
    public void careerBelowTheGoalStartsTheThreeLevelsAgain() throws Exception {
        // An average of 4000 misses the goal, so the goal lies above 4000 and at most 5000.
        playCareer(4000, 4000, 4000);
        assertEquals(0, ((int[]) emulator.get("unnamed.GameState", "levelGoals"))[4]);
        // FIRE restarts level 0 on the same difficulty.
        emulator.press(FIRE);
        assertEquals(0, emulator.getInt("unnamed.GameState", "level"));
        assertEquals(0, emulator.getInt("unnamed.GameState", "difficulty"));
    }

    @Test
    public void aCrashInTheCareerReplaysTheLevel() throws Exception {
        Object game = emulator.play(1);
        emulator.set(game, "levelScore", 3000);
        // After pullUp, running turns false but the round does not end, and the 3000 points reach
        // neither the level nor roundScore1.
        emulator.call(game, "pullUp");
        emulator.waitFor("the replay", () -> !(Boolean) emulator.get(game, "running"));
        assertEquals(0, getInt(game, "weaponMode"));
        assertEquals(0, emulator.getInt("unnamed.GameState", "level"));
        assertEquals(0, emulator.getInt("unnamed.GameState", "roundScore1"));
        assertFalse((Boolean) emulator.get(game, "ended"));
    }

    @Test
    public void practiceHasNoTimeLimitAndEndsWithTheBestScoreAndTime() throws Exception {
        Object game = emulator.play(2);
        // 200000 ms is past both the 120 s and the 90 s limits, yet no freeze starts.
        emulator.set(game, "gameClock", 200000);
        emulator.set(game, "levelScore", 700);
        Thread.sleep(300);
        assertEquals(0, getInt(game, "freezeTimer"));
        emulator.call(game, "pullUp");
        emulator.waitFor("the round's end", () -> (Boolean) emulator.get(game, "ended"));
        assertEquals(700, emulator.getInt("unnamed.GameState", "bestTotal"));
        assertTrue(emulator.message(), emulator.message().contains("Best score: 700"));
        // 200000 ms is 3 min 20 s, so the time shown starts with 03:.
        assertTrue(emulator.message(), emulator.message().contains("Time: 03:"));
        emulator.render();
    }

    @Test
    public void twoPlayersTakeTurnsOverThreeLevelsAndTheWinnerIsNamed() throws Exception {
        emulator.set("unnamed.GameState", "playerName", "ANN");
        emulator.set("unnamed.GameState", "opponentName", "BOB");
        Object game = emulator.play(3);
        // Players alternate: turn t plays level t / 2 as round t % 2, so turn 3 is level 1, round
        // 1.
        for (int turn = 0; turn < 6; turn++) {
            if (turn > 0) {
                emulator.press(FIRE, FIRE);
                emulator.waitFor("play", () -> (Boolean) emulator.get(game, "running"));
            }
            assertEquals(turn / 2, emulator.getInt("unnamed.GameState", "level"));
            assertEquals(turn % 2, emulator.getInt("unnamed.GameState", "round"));
            // Player A scores 1000 on every level and player B 2000, which the averages after the
            // loop check.
            emulator.set(game, "levelScore", 1000 + 1000 * (turn % 2));
            emulator.endRound(game, 90000);
        }
        assertEquals(1000, emulator.getInt("unnamed.GameState", "roundAverage"));
        assertEquals(2000, emulator.getInt("unnamed.GameState", "roundAverageB"));
        assertTrue(emulator.message().startsWith("ANN\n"));
        emulator.render();
        emulator.press(FIRE);
        emulator.waitFor("the menu", () -> emulator.game() == null);
    }
}
