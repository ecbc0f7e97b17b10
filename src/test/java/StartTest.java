/*
 * Checks that startup loads the images and all 14 sounds, and that the splash's key opens the menu
 * on row 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void loadsThenSplashThenAKeyOpensTheMenu() {
		assertNotNull("art loaded", CommandoCanvas.motorImages[10]);
		assertNotNull(CommandoCanvas.logoImage);
		assertEquals(14, game.sounds.length);
		assertNotNull(game.sounds[13]);
		toMenu();
		assertEquals(1, game.mainMenuRow);
	}
}
