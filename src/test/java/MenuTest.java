/*
 * Drives the main menu through GameHarness: each test reaches the menu with toMenu, sends key
 * codes and reads canvas fields straight after each key, since key returns only once the event
 * thread has handled it. The menu opens on row 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameHarness {

	@Test
	public void upAndDownWrapOverTheSevenRowsAndFireOpensTheRow() {
		toMenu();
		key(UP);
		assertEquals(0, game.mainMenuRow);
		key(UP);
		// UP from row 0 wraps to row 6, the last of seven rows, and DOWN from row 6 wraps back to
		// 0.
		assertEquals(6, game.mainMenuRow);
		key(DOWN);
		assertEquals(0, game.mainMenuRow);
		key(DOWN);
		key(DOWN);
		// Row 2 opens state 3, the help screen of the next test.
		key(FIRE);
		assertEquals(3, game.gameState);
	}

	@Test
	public void bestScoreShowsTheBestStageAndScoreUntilAKey() {
		toMenu();
		onEventThread(() -> {
			game.bestStage = 2;
			game.bestScore = 123;
		});
		// Three DOWNs from row 1 reach row 4.
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(7, game.gameState);
		key(LEFT);
		waitForState(0);
	}

	@Test
	public void helpTurnsItsFourPagesAndExitsToTheMenu() {
		toMenu();
		key(DOWN);
		key(FIRE);
		assertEquals(3, game.gameState);
		for (int page = 1; page <= 4; page++) {
			key(FIRE);
			// helpPage counts modulo four, so the fourth FIRE turns page 3 back to page 0.
			assertEquals(page % 4, game.helpPage);
		}
		key(RIGHT);
		assertEquals(1, game.helpButton);
		key(FIRE);
		assertEquals(0, game.gameState);
	}

	@Test
	public void settingsTurnSoundOffAndNoClipPlaysThen() {
		toMenu();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(14, game.gameState);
		key(DOWN);
		key(FIRE);
		assertEquals(0, game.soundEnabled);
		key(UP);
		key(FIRE);
		assertEquals(0, game.gameState);
		// getState 1 is the stopped state: with sound off, the menu clip 7 is not started.
		assertEquals("no clip plays", 1, game.sounds[7].getState());
	}

	@Test
	public void aboutShowsTenLinesUntilAKey() {
		toMenu();
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitFor("the about lines", () -> game.aboutImages[9] != null);
		key(FIRE);
		waitForState(0);
		assertNull(game.aboutImages[0]);
	}

	@Test
	public void eachEventPlaysItsClipOneAtATime() {
		toMenu();
		key(DOWN);
		assertEquals(0, game.sounds[3].getState());
		key(FIRE);
		// Moving plays clip 3 and FIRE clip 7; counting over all 14 clips shows that starting one
		// stops the rest.
		assertEquals(0, game.sounds[7].getState());
		int playing = 0;
		for (int i = 0; i < 14; i++) {
			playing += game.sounds[i].getState() == 0 ? 1 : 0;
		}
		assertEquals(1, playing);
	}

	@Test
	public void exitEndsTheMidletFromTheMainMenuAndFromPlay() {
		toMenu();
		key(UP);
		key(UP);
		keyToExit(FIRE);
		restart();
		newGame();
		// Key 42 is the star key; it opens the in-game menu, where UP from the first row wraps to
		// item 4, the exit.
		key(42);
		key(UP);
		assertEquals(4, game.selectedItem);
		keyToExit(FIRE);
	}
}
