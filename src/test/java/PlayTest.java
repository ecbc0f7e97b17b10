/*
 * Plays a new game by keys, setting canvas fields between frames through onEventThread where a
 * case is slow to reach by play. The tests check walking and scrolling, the gun's facings and
 * weapons, grenades, pickups, damage, death and continue, the in-game menu, pause, and the record
 * that stored() reads back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest extends GameHarness {

	@Test
	public void newGameStartsOverAndPlaysTheStageMap() throws Exception {
		toMenu();
		onEventThread(() -> {
			game.savedStage = 2;
			game.savedScore = 40;
			game.saveScores();
		});
		key(UP);
		key(FIRE);
		assertEquals(1, game.gameState);
		// The four zeros read back show that New Game clears the saved stage and score that
		// saveScores had written.
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, stored());
		key(FIRE);
		waitForState(2);
		// Play starts 77 rows from the map's top; while no enemy is in view each UP scrolls one
		// row instead of walking.
		assertEquals(77, game.mapRowOffset);
		for (int i = 0; i < 6; i++) {
			key(LEFT);
		}
		assertEquals("the wall left of the start stops the walk", 24, game.playerX);
		key(UP);
		assertEquals(76, game.mapRowOffset);
		scrollToFirstEnemy();
		assertEquals("the first entry is on row 70", 71, game.mapRowOffset);
		assertEquals(1, game.playerMode);
		assertEquals(1, game.enemyActive[0]);
		int y = game.playerY;
		key(UP);
		assertEquals("with an enemy in view UP walks", 71, game.mapRowOffset);
		// Once an enemy is in view, UP walks 6 pixels up and the map stays at 71.
		assertEquals(y - 6, game.playerY);
	}

	@Test
	public void oneAndThreeTurnTheGunThroughFiveFacingsAndAKillScores() {
		newGame();
		// Codes 49 and 51 are the 1 and 3 keys. Each press turns the gun one facing and fires, so
		// bulletIndex grows by one per key; the facing stops at 0 and 4 instead of wrapping, and
		// playerFrame holds two frames per facing.
		int[] keys = { 49, 49, 49, 51, 51, 51, 51, 51, 49, 49 };
		int[] facings = { 1, 0, 0, 1, 2, 3, 4, 4, 3, 2 };
		for (int i = 0; i < keys.length; i++) {
			readyToFire();
			key(keys[i]);
			assertEquals(facings[i], game.playerFrame / 2);
			assertEquals(i + 1, game.bulletIndex);
			assertEquals(facings[i], game.bulletDir[i]);
		}
		playUntil("a kill", () -> game.score > 0);
		// One kill scores 5.
		assertEquals(5, game.score);
	}

	@Test
	public void weaponsFireTheirShotCountsAndFallBackToTheRifle() {
		newGame();
		onEventThread(() -> {
			game.weaponType = 2;
			game.weaponAmmo = 20;
		});
		key(FIRE);
		assertEquals(2, game.bulletIndex);
		// Weapon 2 fires two shots for one round, so ammo goes from 20 to 19.
		assertEquals(19, game.weaponAmmo);
		onEventThread(() -> {
			game.weaponType = 3;
			game.weaponAmmo = 1;
		});
		readyToFire();
		key(FIRE);
		assertTrue("three pellets", game.bulletIndex >= 5);
		// Spending weapon 3's last round falls back to weapon 1, which fires one shot per press.
		assertEquals(1, game.weaponType);
		int shots = game.bulletIndex;
		readyToFire();
		key(FIRE);
		assertEquals(shots + 1, game.bulletIndex);
	}

	@Test
	public void aGrenadeAtATimeIsThrownAndItsBlastKills() {
		newGame();
		scrollToFirstEnemy();
		// The enemy is put in line with the player and 70 pixels above it for the grenade to land
		// on.
		onEventThread(() -> {
			game.enemyFlag[0] = 0;
			game.enemyX[0] = game.playerX;
			game.enemyY[0] = game.playerY - 70;
		});
		key(55);
		assertEquals(1, game.grenadeActive);
		assertEquals(4, game.grenadeCount);
		// Code 55 (key 7) throws, 5 grenades becoming 4; code 57 (key 9) throws too, but not while
		// grenadeActive is 1.
		key(57);
		assertEquals("one in the air at a time", 4, game.grenadeCount);
		waitFor("the blast kills", () -> game.score == 5);
		waitFor("the grenade is spent", () -> game.grenadeActive == 0);
		key(57);
		assertEquals(3, game.grenadeCount);
	}

	/**
	 * Places a pickup on the player's own row, so a walk sideways or standing on it takes it.
	 */
	private void dropAt(int slot, int type, int x) {
		onEventThread(() -> {
			game.pickupType[slot] = type;
			game.pickupX[slot] = x;
			game.pickupY[slot] = game.playerY;
		});
	}

	@Test
	public void dropsAreTakenByWalkingOntoThem() {
		newGame();
		scrollToFirstEnemy();
		onEventThread(() -> {
			// An enemy of kind 1 and type 3 drops pickup type 3, the shotgun with 20 rounds, which
			// playUntil walks onto.
			game.enemyKind[0] = 1;
			game.enemyType[0] = 3;
		});
		playUntil("the drop", () -> game.pickupType[0] == 3);
		playUntil("the drop taken", () -> game.pickupType[0] != 3);
		assertEquals("the shotgun dropped by a kind 1 enemy", 3, game.weaponType);
		assertEquals(20, game.weaponAmmo);
		onEventThread(() -> game.healthLeft = 40);
		int side = game.playerX < 60 ? 1 : -1;
		// Health goes 30 pixels to the open side; four 6-pixel steps cover 24 of them and the
		// player's width the rest.
		dropAt(1, 4, game.playerX + 30 * side);
		for (int i = 0; i < 4; i++) {
			key(side > 0 ? RIGHT : LEFT);
		}
		waitFor("health is taken", () -> game.pickupType[1] == 1);
		// A taken pickup's type becomes 1; type 4 adds 6 health, 40 to 46.
		assertEquals(46, game.healthLeft);
		dropAt(2, 5, game.playerX);
		waitFor("grenades are taken", () -> game.pickupType[2] == 1);
		assertEquals(8, game.grenadeCount);
		dropAt(3, 6, game.playerX);
		waitFor("the bike is taken", () -> game.pickupType[3] == 1);
		assertEquals(4, game.weaponType);
		// Type 6 is the ride: weapon 4, 15 bikeHits, no ammo and a 36 by 24 body; a weapon taken
		// during it goes to savedWeapon.
		assertEquals(15, game.bikeHits);
		assertEquals(0, game.weaponAmmo);
		assertEquals(36, game.playerWidth);
		assertEquals(24, game.playerHeight);
		dropAt(4, 2, game.playerX);
		waitFor("the machine gun is taken", () -> game.pickupType[4] == 1);
		assertEquals("kept for after the ride", 2, game.savedWeapon);
		assertEquals(4, game.weaponType);
	}

	@Test
	public void bombsFlyByTheirOwnFacingAndHitsCostHealth() {
		newGame();
		onEventThread(() -> {
			game.bombActive[0] = 1;
			game.bombDir[0] = 0;
			game.effectDir[0] = 2;
			game.bombX[0] = 60;
			game.bombY[0] = 0;
			game.bombFrame[0] = 0;
		});
		waitFor("the bomb moves", () -> game.bombX[0] != 60);
		// One frame moves a bomb of facing 0 by 6 pixels, 60 to 54.
		assertEquals("facing 0 moves left", 54, game.bombX[0]);
		onEventThread(() -> {
			game.effectActive[1] = 1;
			game.effectType[1] = 1;
			game.effectAge[1] = 1;
			game.effectX[1] = game.playerX + 5;
			game.effectY[1] = game.playerY + 5;
		});
		waitFor("the shot hits", () -> game.healthLeft < 55);
		// An enemy shot of type 1 inside the player costs 2 of the 55 health and is removed.
		assertEquals(53, game.healthLeft);
		assertEquals(0, game.effectActive[1]);
	}

	@Test
	public void wallsEdgesAndRowTenStopThePlayer() {
		newGame();
		for (int i = 0; i < 10; i++) {
			key(DOWN);
		}
		assertEquals(120, game.playerY);
		for (int i = 0; i < 12; i++) {
			key(LEFT);
		}
		assertEquals(0, game.playerX);
		// From x 0, two 6-pixel steps put the player at x 12, under a wall that stops the walk up
		// at y 96.
		key(RIGHT);
		key(RIGHT);
		for (int i = 0; i < 6; i++) {
			key(UP);
		}
		assertEquals("the wall above stops the walk", 96, game.playerY);
		for (int i = 0; i < 20; i++) {
			key(RIGHT);
		}
		assertEquals(102, game.playerX);
	}

	@Test
	public void deathOffersToContinueAndSavesTheScores() throws Exception {
		waitFor("the story text", () -> game.creditsTimer >= 10);
		newGame();
		onEventThread(() -> {
			game.score = 7;
			game.healthLeft = 0;
		});
		waitFor("the countdown", () -> game.continueCountdown >= 10);
		// When the countdown reaches 10, score 7 is already the best score in memory and in the
		// record's second int.
		assertEquals(7, game.bestScore);
		assertEquals(7, stored()[1]);
		key(DOWN);
		assertEquals(1, game.continueChoice);
		key(UP);
		// DOWN and UP move continueChoice between 1 and 0; FIRE on 0 continues at the saved score
		// 0 with 55 health.
		assertEquals(0, game.continueChoice);
		key(FIRE);
		assertEquals(1, game.gameState);
		key(FIRE);
		waitForState(2);
		assertEquals("the saved score", 0, game.score);
		assertEquals(55, game.healthLeft);
		onEventThread(() -> game.healthLeft = 0);
		waitFor("the countdown", () -> game.continueCountdown >= 10);
		key(DOWN);
		// Choice 1 leaves to the main menu, from where two FIREs start play again.
		key(FIRE);
		waitForState(0);
		key(FIRE);
		key(FIRE);
		waitForState(2);
		onEventThread(() -> game.healthLeft = 0);
		// Left alone, the countdown returns to the main menu.
		waitFor("the count runs out", () -> game.gameState == 0);
	}

	@Test
	public void continueResumesTheSavedStageAfterARestart() throws Exception {
		assertArrayEquals("a first start writes four zeros", new int[4], stored());
		toMenu();
		onEventThread(() -> {
			game.stageIndex = 1;
			game.score = 30;
			game.savedStage = 1;
			game.savedScore = 30;
			// saveScores writes the best values too, so after the restart bestStage 1 and
			// bestScore 30 are read back.
			game.saveScores();
		});
		key(UP);
		key(UP);
		keyToExit(FIRE);
		restart();
		assertEquals(1, game.bestStage);
		assertEquals(30, game.bestScore);
		toMenu();
		// FIRE on the menu's starting row 1 continues: it loads stage 1 and, in play, score 30.
		key(FIRE);
		assertEquals(1, game.gameState);
		assertEquals(1, game.stageIndex);
		key(FIRE);
		waitForState(2);
		assertEquals(30, game.score);
	}

	@Test
	public void theInGameMenuResumesHelpsTogglesSoundAndLeaves() {
		newGame();
		key(42);
		assertEquals(13, game.gameState);
		key(DOWN);
		key(FIRE);
		assertEquals(3, game.gameState);
		key(RIGHT);
		key(FIRE);
		assertEquals("help's exit returns to this menu", 13, game.gameState);
		key(DOWN);
		// Help's exit keeps the cursor on row 1, so one DOWN reaches the sound row; two UPs then
		// reach row 0, which resumes.
		key(FIRE);
		assertEquals(0, game.soundEnabled);
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals(2, game.gameState);
		key(42);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitForState(0);
	}

	@Test
	public void hashPausesAndAnyKeyResumes() throws Exception {
		newGame();
		// Code 35 is the hash key: it pauses in state 15, and the next key only resumes, so the
		// map stays at 77.
		key(35);
		assertEquals(15, game.gameState);
		key(UP);
		assertEquals(2, game.gameState);
		assertEquals("the key only resumes", 77, game.mapRowOffset);
		key(UP);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame("the phone's pause and resume keep the game", game, Display.getDisplay(midlet).getCurrent());
		assertEquals(2, game.gameState);
		// The UP sent after resuming scrolls to 76, and pauseApp then startApp keep the same
		// canvas in play.
		assertEquals(76, game.mapRowOffset);
	}

	@Test
	public void randomIntStaysWithinItsBound() {
		boolean[] seen = new boolean[10];
		// 5000 draws with bound 10 must stay within 0 to 9 and hit each value at least once.
		for (int i = 0; i < 5000; i++) {
			int value = game.randomInt(10);
			assertTrue(value >= 0 && value < 10);
			seen[value] = true;
		}
		for (boolean each : seen) {
			assertTrue(each);
		}
	}
}
