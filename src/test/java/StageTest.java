/*
 * Plays stages to their end: playToClear fights by keys until gameState leaves play and the tally
 * shows, then the tests check the tally's bonuses, what a key after it stores, and the way from
 * the last stage through the closing text to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest extends GameHarness {

	@Test
	public void theBossKilledShowsTheTallyAndAKeySavesTheNextStage() throws Exception {
		newGame();
		playToClear();
		int health = game.healthLeft;
		int grenades = game.grenadeCount;
		int score = game.score;
		waitFor("the tally ends", () -> game.fadeProgress != 0);
		// With 30 health and 2 grenades left, the tally adds 10 * 31 = 310 and 20 * 2 = 40.
		assertEquals(10 * (health + 1), game.healthBonus);
		assertEquals(20 * grenades, game.ammoBonus);
		assertEquals(score + game.healthBonus + game.ammoBonus, game.score);
		key(FIRE);
		assertEquals(1, game.gameState);
		assertEquals(1, game.stageIndex);
		assertEquals(1, game.savedStage);
		assertEquals(game.score, game.savedScore);
		// The next stage and the score are written both as best and as saved values.
		assertArrayEquals(new int[] { 1, game.score, 1, game.score }, stored());
	}

	@Test
	public void theLastStageClearedLeadsToTheEndingThenTheMenu() {
		toMenu();
		// Continue with savedStage 3 starts stage 3, the last.
		onEventThread(() -> game.savedStage = 3);
		key(FIRE);
		assertEquals(3, game.stageIndex);
		key(FIRE);
		waitForState(2);
		onEventThread(() -> {
			game.mapRowOffset = 6;
			for (byte[] entry : game.mapEnemies) {
				entry[5] = (byte) (entry[1] > 5 ? 0 : 1);
			}
		});
		// Capping each enemy's health at 1 before every frame lets one hit kill.
		playToClear(() -> {
			for (int i = 0; i < game.enemyCount; i++) {
				game.enemyHealth[i] = Math.min(game.enemyHealth[i], 1);
			}
		});
		waitFor("the tally ends", () -> game.fadeProgress != 0);
		key(FIRE);
		assertEquals(8, game.gameState);
		key(FIRE);
		// State 8 ignores keys until inputLocked returns to 0.
		assertEquals("keys wait for the text", 8, game.gameState);
		waitFor("the closing text ends", () -> game.inputLocked == 0);
		key(FIRE);
		waitForState(0);
		assertEquals(0, game.stageIndex);
	}
}
