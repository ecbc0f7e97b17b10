import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.junit.Assert;
import org.junit.Before;

/**
 * Starts the real Commando MIDlet in MicroEmulator with no window and drives it by the phone's
 * key codes. Keys go through the emulator's event queue; the game advances on its own thread, so
 * tests wait for states.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	Commando midlet;
	CommandoCanvas game;

	@Before
	public void startMidlet() {
		Headless.main(new String[] { "--appclassloader", "system", "Commando" });
		attach();
	}

	/** Picks up the MIDlet the emulator has just started and waits for its splash. */
	void attach() {
		waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof Commando
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof CommandoCanvas);
		midlet = (Commando) MIDletBridge.getCurrentMIDlet();
		game = (CommandoCanvas) Display.getDisplay(midlet).getCurrent();
		waitFor("the splash", () -> game.gameState == 9);
	}

	/** Sends one key press and returns once the emulator's event thread has handled it. */
	void key(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		onEventThread(() -> { });
	}

	/** Sends the key that ends the MIDlet and waits until the emulator has destroyed it. */
	void keyToExit(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		waitFor("the MIDlet ends", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	/** Starts the MIDlet again in the same emulator, on the same record store. */
	void restart() {
		Commando closed = midlet;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != closed);
		attach();
	}

	/** Runs a change on the emulator's event thread, between two frames, and waits for it. */
	void onEventThread(Runnable change) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			change.run();
			done.countDown();
		});
		try {
			Assert.assertTrue("event thread ran", done.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The four ints of record 1 in the "Commando" store: best stage, best score, saved stage, saved score. */
	int[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Commando", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] values = { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
		store.closeRecordStore();
		return values;
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void waitForState(int state) {
		waitFor("gameState " + state, () -> game.gameState == state);
	}

	/** From the splash to the main menu. */
	void toMenu() {
		waitFor("the splash takes keys", () -> game.inputLocked == 0);
		key(FIRE);
		waitForState(0);
	}

	/** From the splash: a new game from the main menu, through the intro, into play. */
	void newGame() {
		toMenu();
		key(UP);
		key(FIRE);
		waitForState(1);
		key(FIRE);
		waitForState(2);
	}

	/** UP until the map's first entry comes into play. */
	void scrollToFirstEnemy() {
		while (game.enemyCount == 0) {
			Assert.assertTrue("an entry ahead", game.mapRowOffset > 0);
			key(UP);
		}
	}

	/** Waits until the game has drawn its next frame of play. */
	void nextFrame() {
		int tick = game.frameTick;
		waitFor("a frame", () -> game.frameTick != tick || game.gameState != 2);
	}

	/** Waits until the gun may fire again: no shot of the last volley is still at the muzzle. */
	void readyToFire() {
		waitFor("the gun is ready", () -> game.fireLock == 0);
	}

	/** Plays by keys alone, as playToClear does, until the condition holds. */
	void playUntil(String what, BooleanSupplier condition) {
		for (int frame = 0; !condition.getAsBoolean(); frame++) {
			Assert.assertTrue("played too long for " + what, frame < 400);
			act();
			nextFrame();
		}
	}

	/** Plays the current stage by keys alone, aiming up at the nearest enemy, until its tally. */
	void playToClear() {
		playToClear(() -> { });
	}

	/** The same, with a change made between every two frames. */
	void playToClear(Runnable eachFrame) {
		for (int frame = 0; game.gameState == 2; frame++) {
			Assert.assertNotEquals("the player died", 2, game.playerMode);
			Assert.assertTrue("played too long", frame < 3000);
			onEventThread(eachFrame);
			if (game.inputLocked == 0) {
				act();
			}
			nextFrame();
		}
		waitForState(5);
	}

	/** One frame's worth of key presses, chosen from a snapshot taken between two frames. */
	void act() {
		List<Integer> keys = new ArrayList<>();
		onEventThread(() -> decide(keys));
		for (int keyCode : keys) {
			key(keyCode);
		}
	}

	private void decide(List<Integer> keys) {
		int x = game.playerX;
		int target = -1;
		for (int i = 0; i < game.enemyCount; i++) {
			if (game.enemyActive[i] == 1 && (target < 0
					|| Math.abs(game.enemyX[i] + game.enemyW[i] / 2 - x) < Math.abs(game.enemyX[target] + game.enemyW[target] / 2 - x))) {
				target = i;
			}
		}
		if (target < 0) {
			int want = 48;
			for (int i = 0; i < 5; i++) {
				if (game.pickupType[i] > 1 && game.pickupY[i] < game.playerY + 20) {
					want = game.pickupX[i];
				}
			}
			walk(keys, Math.max(24, Math.min(78, want)));
			keys.add(UP);
			return;
		}
		int want = game.enemyX[target] + game.enemyW[target] / 2 - (game.weaponType == 4 ? 11 : 15);
		int next = Math.abs(want - x) >= 6 ? x + Integer.signum(want - x) * 6 : x;
		int goal = safe(next) || threatened(x) ? next : x;
		if (threatened(x)) {
			for (int d = 6; d <= 30 && goal == next; d += 6) {
				goal = safe(x - d) ? x - d : safe(x + d) ? x + d : next;
			}
		}
		walk(keys, goal);
		if (game.enemyY[target] + game.enemyH[target] < game.playerY - 60) {
			keys.add(UP);
		} else if (game.enemyKind[target] >= 5 && game.playerY < 120) {
			keys.add(DOWN);
		}
		if (Math.abs(want - x) < 6 && game.enemyKind[target] >= 5 && game.grenadeCount > 0 && game.grenadeActive == 0
				&& game.playerY - game.enemyY[target] > 40) {
			keys.add(55);
		}
		keys.add(FIRE);
	}

	private void walk(List<Integer> keys, int x) {
		for (int at = game.playerX; Math.abs(x - at) >= 6; at += Integer.signum(x - at) * 6) {
			keys.add(x > at ? RIGHT : LEFT);
		}
	}

	private boolean safe(int x) {
		return x >= 0 && x + game.playerWidth <= 120 && !threatened(x);
	}

	/** Whether an enemy shot or bomb, moved on as the game moves it, reaches the player at x soon. */
	private boolean threatened(int x) {
		int top = game.playerY + 2 - 4;
		int bottom = game.playerY + game.playerHeight;
		for (int e = 0; e < 20; e++) {
			if (game.effectActive[e] == 1) {
				int speed = game.effectType[e] == 4 || game.effectType[e] == 5 ? 6 : 0;
				int dx = game.effectType[e] == 6 ? 0 : delta("X", game.effectKind[e], game.effectDir[e], speed);
				int dy = game.effectType[e] == 6 ? 0 : delta("Y", game.effectKind[e], game.effectDir[e], speed);
				for (int f = 0, ex = game.effectX[e], ey = game.effectY[e]; f <= 3; f++, ex += dx, ey += dy) {
					if (ex + 12 > x && ex < x + game.playerWidth + 4 && ey + 12 > top && ey < bottom) {
						return true;
					}
				}
			}
		}
		for (int b = 0; b < 5; b++) {
			if (game.bombActive[b] == 1) {
				int moves = Math.max(0, 8 - game.bombFrame[b]);
				int bx = game.bombX[b] + moves * delta("X", 0, game.bombDir[b], 1);
				int by = game.bombY[b] + moves * delta("Y", 0, game.bombDir[b], 1);
				if (bx - 20 <= x + game.playerWidth && bx + 21 >= x && by - 37 <= bottom && by + 4 >= game.playerY) {
					return true;
				}
			}
		}
		return false;
	}

	/** The game's own per-frame step of an enemy shot or bomb. */
	private int delta(String axis, int spread, int facing, int speed) {
		try {
			Method step = CommandoCanvas.class.getDeclaredMethod("getShotDelta" + axis, int.class, int.class, int.class);
			step.setAccessible(true);
			return (Integer) step.invoke(game, spread, facing, speed);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
