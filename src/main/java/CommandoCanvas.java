/*
 * Runs a scrolling top-down shooter on a full-screen canvas. The constructor loads sounds and
 * starts a thread that loads scores and images and then repaints every 150 ms. paint switches on
 * gameState to draw each screen, and during gameplay it also moves bullets, grenades, enemies,
 * enemy shots and bombs and checks collisions, once per frame. keyPressed moves the player, fires
 * and changes gameState. Game objects live in fixed slot arrays that are reused round robin and
 * shared as fields, and startLevel must run before gameplay, using the tile grid and spawn table
 * from loadMap, while loadScores and saveScores keep progress in one RecordStore record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class CommandoCanvas extends FullCanvas implements Runnable {

	private final String gameTitle = "Commando";

	/**
	 * Fourteen clips read from one resource by loadSounds. An entry stays null if loading stops
	 * early, and playSound skips null entries.
	 */
	Sound sounds[];

	/**
	 * Index of the clip playSound last started, or -1 once it has been stopped. playSound uses it
	 * to stop that clip before starting another.
	 */
	int soundIndex;

	/**
	 * Canvas size, read once in the constructor. Menus, splash and ending screens use it directly,
	 * while gameplay uses the narrower field below.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * Frame counter shared by three sequences: the death panel slide (0 to 12) in gameplay, the
	 * health tally on the stage-clear screen, and the logo frames on the splash screen (0 to 5).
	 * startLevel resets it to 0.
	 */
	int deathTimer;

	/**
	 * Play field width in pixels: ten 12-pixel tile columns, matching the ten columns of mapGrid
	 * that renderMap draws.
	 */
	int viewWidth;
	/**
	 * Screen height rounded down to whole 12-pixel rows; a 128-pixel screen gives 120, which is 10
	 * rows.
	 */
	int viewHeight;
	/**
	 * Number of map rows visible at once. spawnEnemiesInView spawns entries whose row lies from
	 * mapRowOffset to mapRowOffset + tileRows - 1.
	 */
	int tileRows;
	/**
	 * Left margin that centres the field; a 128-pixel-wide screen gives (128 - 120) / 2 = 4. paint
	 * translates by it before drawing gameplay.
	 */
	int viewOffsetX;

	/**
	 * Points in units of ten. Every score display multiplies by 10, so 31 is shown as 310.
	 */
	int score;
	/**
	 * Score at the start of the stage reached. startLevel restores score from it, and it is
	 * persisted with savedStage so that "continue" can resume.
	 */
	int savedScore;
	/**
	 * Best values persisted in record 1. saveScores raises them before each write, and the
	 * high-score screen shows them.
	 */
	int bestScore;
	/**
	 * Current stage, 0 to 3. It indexes stageBgColors, healthBarWidth, stageNumbers and
	 * stageNames, so it must stay within 0 to 3.
	 */
	int stageIndex;
	int savedStage;
	int bestStage;
	/**
	 * Index of the final stage. Clearing it leads to the ending (state 8) instead of the next
	 * stage.
	 */
	int lastStage;
	/**
	 * Highlighted main-menu row, 0 to 6, wrapping at both ends.
	 */
	int mainMenuRow;
	/**
	 * Counts outward steps of the kind 8 to 11 enemies while secondPhase is 1. Only startLevel
	 * resets it.
	 */
	int spreadSteps;
	int helpPage;
	/**
	 * Counter raised by two on each volley of shot pattern 6 (see fireEnemyShots). While it is
	 * above 0, kind 2 enemies stand still and fire on every update, and enemy shots that hit the
	 * player stay active. It returns to 0 when a pattern 6 shot expires with powerLevel at 8 or
	 * more.
	 */
	int bossAlive;
	int helpButton;
	int lives;
	/**
	 * Set to 1 for the single step in which a pattern 6 shot reaches age 5. The same branch clears
	 * it again before moving on.
	 */
	int flashPhase;
	/**
	 * Counts expired pattern 6 shots, starting from 2; startLevel resets it. Once it reaches 8,
	 * every further expiry resets bossAlive.
	 */
	int powerLevel;
	/**
	 * Position of the boss that ended the stage. checkCollisions saves it so the stage-clear
	 * screen can draw the remains there.
	 */
	int bossX;
	int bossY;
	/**
	 * Frames spent on the stage-clear screen. During phase 0 it drives three explosion sprites,
	 * with a sound every fourth frame, until it reaches 15.
	 */
	int fadeStep;
	/**
	 * Stage-clear phase: 0 explosions, 1 health tally, 2 grenade tally, 3 health bar refill and
	 * wait for a key.
	 */
	int fadePhase;
	/**
	 * Set by spawnEnemiesInView when the spawn entries reach kind 8 or above. While it is 1, kinds
	 * 8 to 11 drift outward in paint.
	 */
	int secondPhase;
	/**
	 * Frames since the death panel fully slid in. Above 0 the continue prompt is shown, and from
	 * 10 on UP and DOWN change the choice.
	 */
	int continueCountdown;
	/**
	 * Frames since the map reached row 0 with input locked. The boss entrance slide lasts until it
	 * reaches 9.
	 */
	int warnTimer;
	/**
	 * Frames spent in free-scroll mode. The advance prompt starts blinking once it reaches 10, and
	 * any other mode resets it.
	 */
	int blinkCounter;
	/**
	 * Stage-clear refill progress in 5-pixel steps. It also gates input on that screen: keyPressed
	 * ignores keys while it is 0, which holds until phase 3 has drawn once.
	 */
	int fadeProgress;
	/**
	 * Continue prompt choice: 0 for yes, 1 for no. The arrow is drawn 13 pixels lower for 1.
	 */
	int continueChoice;
	/**
	 * 1 for on and 0 for off. It is toggled with (x + 1) % 2 and shown through hudTexts[1 -
	 * soundEnabled].
	 */
	int soundEnabled;
	int vibrateEnabled;
	/**
	 * Highlighted row in the in-game menu (0 to 4) and in the options menu; both menus share it.
	 */
	int selectedItem;
	/**
	 * Where the help screen's exit goes: 0 back to the main menu, 1 back to the in-game menu.
	 */
	int menuKind;
	/**
	 * Stage-clear bonuses in score units. healthBonus grows by 10 per frame of the health tally
	 * and ammoBonus by 20 per grenade left; each is added to score when its tally ends.
	 */
	int healthBonus;
	int ammoBonus;
	/**
	 * While it is 1, keyPressed ignores every key. It is set during the boss approach and
	 * entrance, the ending and the splash logos.
	 */
	int inputLocked;

	/**
	 * Leg-sprite offset from the torso for each playerFrame 0 to 10 on foot: x in this table, y in
	 * the next.
	 */
	int[] frameOffsetX = { 0, 1, 0, 2, 2, 2, -1, 2, -1, -1, 0 };
	int[] frameOffsetY = { 17, 17, 17, 17, 18, 18, 17, 17, 17, 17, 12 };

	/**
	 * Leg-sprite offsets per enemyDirIdx (0 to 5): row 0 for kinds 0 to 2, row 1 for kind 5, row 2
	 * for kind 13.
	 */
	int[][] enemyBodyOffsetX = { { 2, -1, 1, 0, 0, -1 }, { 4, 1, 3, 3, 0, -1 }, { 0, -3, 2, 1, 0, 0 } };

	int[][] enemyBodyOffsetY = { { 16, 16, 17, 17, 16, 16 }, { 16, 16, 15, 16, 16, 16 }, { 17, 17, 17, 18, 18, 17 } };

	/**
	 * Bullet start and muzzle-flash offsets from the player for facings 0 to 4. fireBullet uses
	 * row 0 for weapons 1 to 3 and row 1 for weapon 4; paint draws the flash from row 2 for
	 * weapons up to 3 and from row 3 for weapon 4.
	 */
	int[][] spawnOffsetX = { { -7, -7, 12, 17, 17 }, { -10, -5, 8, 21, 27 }, { -14, -11, 6, 15, 17 },
			{ -18, -14, -5, 11, 20 } };

	int[][] spawnOffsetY = { { 12, 1, -5, 1, 12 }, { 0, -14, -18, -16, 0 }, { 6, -5, -14, -5, 6 },
			{ -15, -22, -24, -22, -13 } };

	/**
	 * For each enemyKind, the offset of an enemy shot's start for each facing. Row 14 places the
	 * muzzle flash that fireEnemyShots draws.
	 */
	int[][] spriteOffsetX = { { -4, 3, 13 }, { -4, 3, 13 }, { -7, 0, 15 }, { 0, 16, 32 }, { -2, 10, 20 },
			{ -10, 0, 18 }, { -6, 9, 22 }, { 16, 16, 16 }, { 11, 11, 11 }, { 11, 11, 11 }, { 11, 11, 11 },
			{ 11, 11, 11 }, { 11, 11, 11 }, { -12, 8, 24 }, { -9, -2, 13 }, { -11, -5, 9 }, { 11, 11, 11 } };

	int[][] spriteOffsetY = { { 17, 20, 17 }, { 17, 20, 17 }, { 18, 22, 18 }, { 22, 24, 22 }, { 9, 13, 9 },
			{ 13, 23, 13 }, { 26, 30, 28 }, { 13, 13, 13 }, { 15, 15, 15 }, { 15, 15, 15 }, { 15, 15, 15 },
			{ 15, 15, 15 }, { 27, 27, 27 }, { 32, 38, 32 }, { 17, 20, 17 }, { 24, 24, 24 } };

	/**
	 * Hit-box size of a player bullet, indexed by weaponType - 1, and of an enemy shot, indexed by
	 * effectType 0 to 6.
	 */
	int[] hitBoxWidth = { 7, 7, 8, 6, 6, 6, 12 };
	int[] hitBoxHeight = { 7, 7, 8, 12, 12, 12, 12 };
	/**
	 * Collision size of each enemyKind 0 to 13, copied into enemyW and enemyH by addEnemy.
	 */
	int[] enemyWidth = { 18, 18, 18, 36, 24, 23, 23, 23, 24, 24, 24, 24, 24, 18 };
	int[] enemyHeight = { 30, 30, 30, 24, 36, 34, 34, 34, 24, 24, 24, 24, 36, 30 };
	/**
	 * How far beyond its top-left corner each pickupType can be touched. Types 0 and 1 have no
	 * extra reach.
	 */
	int[] pickupRangeX = { 0, 0, 10, 10, 10, 10, 30 };
	int[] pickupRangeY = { 0, 0, 10, 10, 10, 10, 20 };

	/**
	 * Exhaust sprite offset for kind 13, indexed by enemyDirIdx / 2: row 0 is x and row 1 is y.
	 */
	int[][] flameOffset = { { -4, 9, 16 }, { 24, 26, 24 } };

	/**
	 * Background colour per stage, used both behind the tiles and as the fill outside the field.
	 */
	int[][] stageBgColors = { { 192, 168, 0 }, { 255, 192, 0 }, { 128, 128, 192 }, { 255, 240, 255 } };
	/**
	 * Boss health bar width per stage. A boss's health is counted in the same pixels, because
	 * paint blacks out the bar from x = enemyHealth onward. Stage 0's 35 pixels split into 7 red,
	 * 11 orange and 17 yellow.
	 */
	int[] healthBarWidth = { 35, 40, 45, 50 };

	/**
	 * HUD column pieces that renderMap draws into the offscreen image. Each row is r, g, b, x, y
	 * offset from drawY, width and height; row 0 is the 4 by 56 backing of the health bar.
	 */
	int[][] hudRects = { { 254, 254, 254, 1, 1, 4, 56 }, { 192, 255, 0, 2, 2, 2, 25 }, { 192, 192, 0, 4, 2, 1, 25 },
			{ 255, 128, 0, 2, 26, 2, 16 }, { 192, 64, 0, 4, 26, 1, 16 }, { 255, 0, 0, 2, 41, 2, 16 },
			{ 192, 0, 0, 4, 41, 1, 16 } };

	/**
	 * Story lines scrolled on the splash screen once its logos are done, 15 pixels apart.
	 */
	String[] storyText = { "公元2002年，", "", "恐怖分子利用FOT", "使世界和平受到", "很大的威胁。", "",
			"CIA找到了位于", "美洲丛林中的FOT", "基地，并派出了", "反恐怖专门特工",
			"人员WOLF。", "", "WOLF暗杀了FOT", "的美洲司令本拉",
			"登，维护了世界", "的和平。", "", "拥有的武器只有", "枪和 5枚手榴弹", "...",
			"", "战斗中，用急救药", "品补充体力，并要", "获得手榴弹和特", "殊武器。", "",
			"望执行完全部任", "务后，平安返回。" };

	/**
	 * Ending lines scrolled in state 8 after the final stage, 15 pixels apart.
	 */
	String[] creditsText = { "     恭喜", "", "你成功地清剿了", "FOT的丛林基地，",
			"并且抓获了作为", "BOSS的本·拉登", "", "但是，真正的战斗", "才刚刚开始。",
			"世界各地的依靠", "FOT的恐怖活动", "仍然此起彼伏，",
			"非常需要  WOLF", "你的帮助。", "", "请您一定要将FOT", "的残余分子消灭",
			"干净，维护世界的", "和平。", "", "在\"战斗军团2-", "沙漠篇\"会出现",
			"更强大的敌人、", "更新式的武器、", "项目，", "在这里，各位会参",
			"加到更加激烈的", "战斗中去。", "", "战斗军团系列的", "战斗在继续着。", "",
			"待续..." };

	/**
	 * The first seven labels are main-menu rows 0 to 6, in the order keyPressed acts on them. The
	 * others are reached through gameMenuOrder and optionMenuOrder.
	 */
	String[] menuLabels = { "开始游戏", "继续游戏", "帮助", "环境设定", "查看分数", "关于", "退出", "返回", "声音", "返回功能表",
			"Vibrator" };

	String[] stageNumbers = { "1", "2", "3", "4" };

	String[] stageNames = { "森林地带", "从林深处", "地    洞", "敌人基地" };

	/**
	 * Help pages pair a key label with its description. Page 0 uses 0 to 3 with 4 to 7, page 1
	 * uses 8 to 11 with 12 to 15, page 2 uses 16 and 17 with 18 and 19, and page 3 draws item
	 * icons beside 20 to 23. Entry 19 is also the pause label.
	 */
	String[] helpTexts = { "2,UP", "8,DN", "4,LT", "6,RT", "向上移动", "向下移动", "向左移动", "向右移动", "1", "3", "5,OK", "7,9",
			"向左旋转", "向右旋转", "射击", "炸弹", "*", "#", "选项功能表", "暂停", "急救药品", "手榴弹", "Machine Gun", "Shot Gun" };

	/**
	 * Entries 0 and 1 are the on and off labels picked by 1 - soundEnabled. Entries 2 and 3 are
	 * title texts and entry 4 is the footer name.
	 */
	String[] hudTexts = { "开", "关", "第一滴血", "丛林篇", "Nordlight" };

	/**
	 * In-game menu rows, as menuLabels indexes. The sound state is drawn on row 2, the row on
	 * which keyPressed toggles sound.
	 */
	int[] gameMenuOrder = { 7, 2, 8, 9, 6 };
	/**
	 * Options menu rows. The sound state is drawn on row 1, matching the toggle in keyPressed.
	 */
	int[] optionMenuOrder = { 6, 8 };

	/**
	 * Loop counter kept as a field and reused by several methods. paint also parks the lost-health
	 * height in it while drawing the bar, so it holds no meaning across calls.
	 */
	int loopIndex;

	/**
	 * Screen state read by paint and keyPressed: -2 before run starts, -1 loading, 0 main menu, 1
	 * stage intro, 2 gameplay, 3 help, 5 stage clear, 7 high score, 8 ending, 9 splash and story,
	 * 12 about, 13 in-game menu, 14 options, 15 pause, 16 release images and return to the main
	 * menu.
	 */
	int gameState;
	/**
	 * Map row shown at the top of the field. A stage starts at 77, and scrollMap lowers it by one
	 * per step toward 0, where the boss appears.
	 */
	int mapRowOffset;
	/**
	 * When it is 1, the next gameplay paint re-renders the map and HUD column into offscreenImage;
	 * renderMap clears it.
	 */
	int redrawFlag;
	/**
	 * Player weapon: 1 single shot, 2 two shots in a line, 3 three-way spread, 4 the faster shot
	 * used while riding. Weapons 2 and 3 use weaponAmmo and fall back to 1 when it runs out.
	 */
	int weaponType;
	/**
	 * Weapon restored when the bike is lost. A weapon collected while riding is stored here
	 * instead of in weaponType.
	 */
	int savedWeapon;
	/**
	 * Next bullet slot to overwrite. It wraps from 20 to 0, so a 21st shot reuses the oldest slot
	 * whether or not that bullet is still flying.
	 */
	int bulletIndex;
	/**
	 * 0 while the field may scroll, 1 while spawned enemies are present (no scrolling), 2 after
	 * death while the continue prompt runs.
	 */
	int playerMode;
	/**
	 * Number of enemy slots in use, counting from slot 0. checkCollisions sets it back to 0 once
	 * every slot is inactive.
	 */
	int enemyCount;
	/**
	 * Round-robin write positions for enemy shots (20 slots), bombs (5) and pickups (5).
	 */
	int effectIndex;
	int bombIndex;
	int itemIndex;
	int grenadeCount;
	/**
	 * Volleys left for weapon 2 or 3. Each weapon pickup sets it to 20, and boarding the bike sets
	 * it to 0.
	 */
	int weaponAmmo;
	/**
	 * Frame parity toggled by paint. In gameplay it alternates 0 and 1, which halves the update
	 * rate of kind 0 enemies and makes texts blink.
	 */
	int frameTick;
	/**
	 * 0 to 9 on foot: playerFrame / 2 is the facing (0 left to 4 right), and the low bit is the
	 * walk frame, flipped by each move step.
	 */
	int playerFrame;
	int playerX;
	int playerY;
	/**
	 * Player health in pixels of the 55-pixel HUD bar. Death starts once it is 0 or less.
	 */
	int healthLeft;
	/**
	 * Hits the bike can still take. Above 0 means the player rides it, and each hit lowers this
	 * instead of health.
	 */
	int bikeHits;
	int hitFlag;

	/**
	 * Player bullet slots: position, facing 0 to 4 and age in frames. paint and checkCollisions
	 * skip an inactive slot.
	 */
	int[] bulletActive;
	int[] bulletX;
	int[] bulletY;
	int[] bulletDir;
	int[] bulletAge;
	/**
	 * Spread lane 0 to 2, passed to getDeltaX and getDeltaY. Only weapon 3 uses lanes 1 and 2.
	 */
	int[] bulletKind;
	int[] bulletKind2;

	/**
	 * One thrown grenade at a time; grenadeFrame holds the facing it was thrown in.
	 */
	int grenadeActive;
	int grenadeX;
	int grenadeY;
	int grenadeFrame;
	/**
	 * Grenade life in frames: 0 to 7 in flight, 8 to 10 blast, 11 ends.
	 */
	int grenadeTick;

	/**
	 * Player collision size: 18 by 30 on foot, 36 by 24 on the bike.
	 */
	int playerWidth;
	int playerHeight;

	/**
	 * Enemy slots 0 to 5, filled by addEnemy. enemyActive is 1 while the enemy is alive, and
	 * enemyDying is 1 for the two frames of its death sprite.
	 */
	int[] enemyActive;
	/**
	 * 1 for enemies that roam under updateEnemy's move rules, 0 for enemies that hold their place.
	 * It comes from bit 7 of the spawn flags.
	 */
	int[] enemyFlag;
	/**
	 * Bombs this enemy may still drop, from bits 4 to 6 of the spawn flags.
	 */
	int[] enemyDrops;
	/**
	 * Shot pattern from the low four bits of the spawn flags (see fireEnemyShots). A kind 1 enemy
	 * also drops a pickup of this type when the value is above 1.
	 */
	int[] enemyType;
	/**
	 * Sprite and behaviour kind 0 to 13; it indexes enemyWidth, enemyHeight and spriteOffsetX.
	 */
	int[] enemyKind;
	int[] enemyHealth;
	int[] enemyX;
	int[] enemyY;
	int[] enemyW;
	int[] enemyH;
	/**
	 * Facing plus walk frame. Kinds 0 to 2, 5 and 13 turn to 0, 2 or 4 and flip the low bit as
	 * they walk; the other kinds use facings 0 to 2.
	 */
	int[] enemyDirIdx;
	/**
	 * Update counter per enemy, used by the period checks. spawnEnemiesInView staggers its start
	 * so neighbouring enemies do not act on the same tick.
	 */
	int[] enemyTimer;
	/**
	 * One-update flags set by updateEnemy. On an update where they are 1, paint calls
	 * fireEnemyShots or dropBomb.
	 */
	int[] enemyShooting;
	int[] enemyDropFlag;
	int[] enemyDying;
	int[] enemyDeathFrame;
	/**
	 * Updates between facing changes and shots. addEnemy sets it per kind, and per stage for kinds
	 * 0 and 1.
	 */
	int[] enemyPeriod;
	int[] enemyHit;
	/**
	 * Updates counted outside the screen. The enemy is deactivated at the tenth, and the count is
	 * not cleared when it comes back.
	 */
	int[] enemyOffscreen;

	/**
	 * Enemy shot slots: position, facing, age, spread lane (effectKind), and look and lifetime
	 * (effectType 0 to 6).
	 */
	int[] effectActive;
	int[] effectX;
	int[] effectY;
	int[] effectDir;
	int[] effectAge;
	int[] effectKind;
	int[] effectType;

	/**
	 * Enemy bomb slots: a facing and a frame count, with frames 0 to 7 falling and 8 to 10 blast.
	 */
	int[] bombActive;
	int[] bombX;
	int[] bombY;
	int[] bombDir;
	int[] bombFrame;

	/**
	 * Pickup slots: type 1 marks an empty slot, 2 and 3 are weapons, 4 health, 5 grenades, 6 the
	 * bike.
	 */
	int[] pickupType;
	int[] pickupX;
	int[] pickupY;
	int[] pickupFrame;

	int[] scratchBuffer;

	/**
	 * When it is 1, fireBullet does nothing. paint resets it and sets it again while any bullet is
	 * still at age 0, so a shot blocks the next one until the second paint after it.
	 */
	int fireLock;
	/**
	 * Scratch coordinates for drawing; drawDialogBox overwrites drawY.
	 */
	int drawX;
	int drawY;
	int transitionState;
	/**
	 * startLevel reloads the map when stageIndex differs from this value. It starts at -1, so the
	 * first start always loads.
	 */
	int lastLevel;

	/**
	 * 1 while keyPressed runs startLevel, so the stage intro shows loading dots instead of its
	 * prompt.
	 */
	int loadingFlag;
	/**
	 * Frame counter for the ending scroll and the splash sequence; both place their text lines
	 * from it.
	 */
	int creditsTimer;

	Random random;
	Thread gameThread;
	/**
	 * Field-sized buffer. It holds the loading screen at first, then the tiles and HUD column
	 * drawn by renderMap.
	 */
	Image offscreenImage;
	Graphics offscreenGraphics;
	Commando commandoMidlet;

	/**
	 * Sprite sets, each sized to the frame count that loadImageSet reads; its limit is inclusive,
	 * so limit is size - 1. Soldier and boss sets are loaded and released per stage, and a null
	 * entry 0 marks a set as not loaded.
	 */
	static Image[] bulletImages = new Image[26];
	static Image[] bombImages = new Image[7];
	static Image[] enemyChosoImages = new Image[2];
	static Image[] enemyDeadImages = new Image[4];
	static Image[] enemyDownImages = new Image[6];
	static Image[] enemyUpImages = new Image[9];
	static Image[] fireCutImages = new Image[2];
	static Image[] itemImages = new Image[8];
	static Image[] mapTileImages = new Image[61];
	static Image[] middleBossDnImages = new Image[6];
	static Image[] middleBossUpImages = new Image[4];
	static Image[] stage2BossImages = new Image[3];
	static Image[] stage3BossDnImages = new Image[2];
	static Image[] stage3BossUpImages = new Image[3];
	static Image[] stage4BossImages = new Image[3];
	static Image[] stage4MiddleImages = new Image[3];
	static Image[] troopDnImages = new Image[11];
	static Image[] troopUpImages = new Image[7];
	static Image[] figureImages = new Image[2];
	static Image[] motorImages = new Image[11];
	/**
	 * Ten about-screen lines, loaded by paint in state 12 and released by state 16.
	 */
	Image[] aboutImages;
	static Image ciImage;
	static Image logoImage;
	static Image qummImage;
	static Image techronImage;

	/**
	 * Movement weights for roaming enemies, one row per 12-pixel column (X) or row (Y), offset by
	 * one. Each row holds out-of-10 weights for +6, 0 and -6.
	 */
	int[][] moveWeightsX;
	int[][] moveWeightsY;

	/**
	 * Spawn table for the stage: for each entry, column, map row, kind, health, flags and the
	 * spawn flag (1 until spawned). Entries are scanned from index 0 while their row is no more
	 * than one above the view, so rows must be stored in descending order.
	 */
	byte[][] mapEnemies;
	/**
	 * Tile numbers by map row and column. 0 is empty, 1 to 61 pick mapTileImages[tile - 1], and
	 * any tile above 4 blocks movement and stops the slower shots.
	 */
	static int[][] mapGrid = new int[87][10];

	/**
	 * Sets fixed defaults, loads sounds, creates the offscreen buffer and starts the game thread;
	 * from then on, run and the key events drive the game.
	 */
	public CommandoCanvas(Commando commandoMidlet) {
		moveWeightsX = new int[][] { { 9, 1, 0 }, { 8, 2, 0 }, { 7, 2, 1 }, { 4, 2, 4 }, { 4, 2, 4 }, { 4, 2, 4 },
				{ 4, 2, 4 }, { 4, 2, 4 }, { 4, 2, 4 }, { 1, 2, 7 }, { 0, 2, 8 }, { 0, 0, 10 }, { 0, 0, 10 },
				{ 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 } };
		moveWeightsY = new int[][] { { 8, 2, 0 }, { 7, 3, 0 }, { 5, 2, 3 }, { 3, 4, 3 }, { 2, 2, 6 }, { 0, 2, 8 },
				{ 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 },
				{ 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 }, { 0, 0, 10 } };
		aboutImages = new Image[10];
		screenWidth = getWidth();
		screenHeight = getHeight();
		deathTimer = 0;
		viewWidth = 120;
		// Drops the partial row at the bottom so that renderMap fills the buffer with whole tiles.
		viewHeight = (screenHeight / 12) * 12;
		tileRows = viewHeight / 12;
		viewOffsetX = (screenWidth - viewWidth) / 2;
		score = 0;
		savedScore = 0;
		bestScore = 0;
		savedStage = 0;
		bestStage = 0;
		lastStage = 3;
		mainMenuRow = 1;
		spreadSteps = 0;
		helpPage = 0;
		bossAlive = 0;
		helpButton = 0;
		lives = 0;
		flashPhase = 0;
		powerLevel = 2;
		bossX = 0;
		bossY = 0;
		fadeStep = 0;
		fadePhase = 0;
		secondPhase = 0;
		continueCountdown = 0;
		warnTimer = 0;
		blinkCounter = 0;
		fadeProgress = 0;
		continueChoice = 0;
		soundEnabled = 1;
		vibrateEnabled = 1;
		selectedItem = 0;
		menuKind = 0;
		healthBonus = 0;
		ammoBonus = 0;
		inputLocked = 0;
		gameState = -2;
		frameTick = 0;
		bulletActive = new int[20];
		bulletX = new int[20];
		bulletY = new int[20];
		bulletDir = new int[20];
		bulletAge = new int[20];
		bulletKind = new int[20];
		bulletKind2 = new int[20];
		enemyActive = new int[6];
		enemyFlag = new int[6];
		enemyDrops = new int[6];
		enemyType = new int[6];
		enemyKind = new int[6];
		enemyHealth = new int[6];
		enemyX = new int[6];
		enemyY = new int[6];
		enemyW = new int[6];
		enemyH = new int[6];
		enemyDirIdx = new int[6];
		enemyTimer = new int[6];
		enemyShooting = new int[6];
		enemyDropFlag = new int[6];
		enemyDying = new int[6];
		enemyDeathFrame = new int[6];
		enemyPeriod = new int[6];
		enemyHit = new int[6];
		enemyOffscreen = new int[6];
		effectActive = new int[20];
		effectX = new int[20];
		effectY = new int[20];
		effectDir = new int[20];
		effectAge = new int[20];
		effectKind = new int[20];
		effectType = new int[20];
		bombActive = new int[5];
		bombX = new int[5];
		bombY = new int[5];
		bombDir = new int[5];
		bombFrame = new int[5];
		pickupType = new int[5];
		pickupX = new int[5];
		pickupY = new int[5];
		pickupFrame = new int[5];
		scratchBuffer = new int[8];
		lastLevel = -1;
		loadingFlag = 0;
		creditsTimer = 0;
		this.commandoMidlet = commandoMidlet;
		random = new Random();
		// Must come after viewWidth and viewHeight are set, because the buffer is created at their
		// size.
		offscreenImage = Image.createImage(viewWidth, viewHeight);
		offscreenGraphics = offscreenImage.getGraphics();
		loadSounds();
		// Started last because run draws into offscreenGraphics and plays sounds, both prepared
		// above.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Resets all per-attempt state. The score returns to savedScore, so points from a failed
	 * attempt are dropped on continue.
	 */
	public final void startLevel(int stageIndex) {
		score = savedScore;
		lastStage = 3;
		mainMenuRow = 1;
		flashPhase = 0;
		powerLevel = 2;
		fadeStep = 0;
		continueCountdown = 0;
		inputLocked = 0;
		warnTimer = 0;
		creditsTimer = 0;
		deathTimer = 0;
		fadeProgress = 0;
		continueChoice = 0;
		selectedItem = 0;
		fadePhase = 0;
		healthBonus = 0;
		ammoBonus = 0;
		this.stageIndex = stageIndex;
		transitionState = 0;
		// Row 77 at the top of the view; scrolling counts it down to 0.
		mapRowOffset = 77;
		// The player starts mid-field facing up (frame 4) with a full bar of 55, 5 grenades and
		// the single-shot weapon.
		playerX = 54;
		playerY = 72;
		playerFrame = 4;
		healthLeft = 55;
		playerWidth = 18;
		playerHeight = 30;
		weaponType = 1;
		savedWeapon = 1;
		bikeHits = 0;
		bulletIndex = 0;
		hitFlag = 0;
		redrawFlag = 0;
		playerMode = 0;
		enemyCount = 0;
		effectIndex = 0;
		bombIndex = 0;
		itemIndex = 0;
		grenadeCount = 5;
		weaponAmmo = 0;
		spreadSteps = 0;
		helpPage = 0;
		bossAlive = 0;
		secondPhase = 0;
		fireLock = 0;
		// Boss sets from the previous attempt are dropped before the enemy sprites are loaded
		// again. Entry 0 tells whether a set is loaded.
		if (middleBossUpImages[0] != null)
			releaseImages(middleBossUpImages);
		if (stage3BossUpImages[0] != null)
			releaseImages(stage3BossUpImages);
		if (stage3BossDnImages[0] != null)
			releaseImages(stage3BossDnImages);
		if (stage2BossImages[0] != null)
			releaseImages(stage2BossImages);
		if (stage4BossImages[0] != null)
			releaseImages(stage4BossImages);
		if (stage4MiddleImages[0] != null)
			releaseImages(stage4MiddleImages);
		System.gc();
		try {
			// paint releases these sets when the boss approaches, so each attempt reloads them.
			// Limits 8 and 5 fill all nine and six entries.
			loadImageSet(enemyUpImages, "enemyUpImg_", 0, 8);
			loadImageSet(enemyDownImages, "enemyDnImg_", 0, 5);
		} catch (Exception e) {
		}
		System.gc();
		if (stageIndex != lastLevel)
			loadMap(stageIndex);
		System.gc();
		loopIndex = 0;
		// Re-arms every spawn entry (flag column 5) so that a retried stage spawns its enemies
		// again.
		while (loopIndex < mapEnemies.length) {
			mapEnemies[loopIndex][5] = 1;
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 20) {
			effectActive[loopIndex] = 0;
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 20) {
			bulletActive[loopIndex] = 0;
			loopIndex++;
		}
		grenadeActive = 0;
		loopIndex = 0;
		while (loopIndex < 5) {
			bombActive[loopIndex] = 0;
			loopIndex++;
		}
		// Every pickup slot is set to 1, the empty type.
		loopIndex = 0;
		while (loopIndex < 5) {
			pickupType[loopIndex] = 1;
			loopIndex++;
		}
		// Draws the first view into offscreenImage so the first gameplay paint has tiles to show.
		renderMap(mapRowOffset, 0);
	}

	/**
	 * Reads /snd.msnd as fourteen clips in a row, each preceded by a two-byte little-endian
	 * length. An error ends loading and leaves the remaining entries null.
	 */
	public final void loadSounds() {
		sounds = new Sound[14];
		try {
			InputStream stream = getClass().getResourceAsStream("/snd.msnd");
			for (int j = 0; j < sounds.length; j++) {
				// Low byte first: bytes 0x10 then 0x02 give 0x0210 = 528.
				int length = stream.read() | stream.read() << 8;
				byte[] clip = new byte[length];
				stream.read(clip, 0, length);
				sounds[j] = new Sound(clip, 1);
			}

			stream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads /mapEnemyN.dat, with N = stageIndex + 1: a column count, a row count, the tile bytes
	 * row by row, then an entry count, a field count and the spawn entries. Each value is one
	 * unsigned byte, and rows and columns must fit mapGrid's 87 by 10.
	 */
	public final void loadMap(int stageIndex) {
		try {
			InputStream stream = getClass().getResourceAsStream("/mapEnemy" + (stageIndex + 1) + ".dat");
			int columns = stream.read();
			int rows = stream.read();
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++)
					mapGrid[row][column] = stream.read();

			}

			int entryCount = stream.read();
			int fieldCount = stream.read();
			// The old table is dropped and collected before the new one is allocated, so the two
			// never need memory at the same time.
			mapEnemies = null;
			System.gc();
			// One extra column per entry holds the spawn flag. With five fields per entry it lands
			// at index 5, which startLevel and spawnEnemiesInView rely on.
			mapEnemies = new byte[entryCount][fieldCount + 1];
			for (int entry = 0; entry < entryCount; entry++) {
				for (int field = 0; field < fieldCount; field++)
					mapEnemies[entry][field] = (byte) stream.read();

				mapEnemies[entry][fieldCount] = 1;
			}

			stream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Plays clip soundIndex once when sound is on and the clip is loaded, and otherwise does
	 * nothing. Because it is synchronized, two calls never run at once.
	 */
	public final synchronized void playSound(int soundIndex) {
		if (sounds[soundIndex] != null && soundEnabled != 0) {
			// If the previous clip reports state 0, it is stopped first and the index cleared.
			if (this.soundIndex >= 0 && sounds[this.soundIndex].getState() == 0) {
				sounds[this.soundIndex].stop();
				this.soundIndex = -1;
			}
			this.soundIndex = soundIndex;
			sounds[this.soundIndex].play(1);
		}
	}

	/**
	 * Record 1 holds four big-endian ints: bestStage, bestScore, savedStage, savedScore. A new
	 * store gets a 16-byte zero record, which reads back as four zeros, so saveScores can always
	 * call setRecord(1). run() calls this before anything can save. On error the fields keep their
	 * previous values and the store is closed.
	 */
	public final void loadScores() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Commando", true);
			if (recordStore.getNumRecords() <= 0) {
				byte[] record = new byte[16];
				for (int i = 0; i < 16; i++)
					record[i] = 0;

				recordStore.addRecord(record, 0, record.length);
			} else {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				bestStage = in.readInt();
				bestScore = in.readInt();
				savedStage = in.readInt();
				savedScore = in.readInt();
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The best values are raised in memory before the write, so they stay raised even if the store
	 * fails. Fields are written in the order loadScores reads them; a failed write still closes the
	 * store.
	 */
	public final void saveScores() {
		bestStage = bestStage <= stageIndex ? stageIndex : bestStage;
		bestScore = bestScore <= score ? score : bestScore;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Commando", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(bestStage);
			out.writeInt(bestScore);
			out.writeInt(savedStage);
			out.writeInt(savedScore);
			byte[] record = bytes.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Interruptions are ignored; the call simply returns early.
	 */
	public final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills cell n of the loading bar, then sleeps 10 ms and repaints so that each step shows.
	 */
	public final void drawLoadProgress(int offset) {
		offscreenGraphics.setColor(254, 254, 254);
		// Cell n starts 12n + 10 pixels right of viewOffsetX, inside the frame that run draws from
		// viewOffsetX + 8. Cell 0 starts at +10 and cell 7 covers +94 to +104.
		offscreenGraphics.fillRect(12 * offset + viewOffsetX + 10, 100 + 2, 10, 8);
		sleep(10);
		repaint();
	}

	/**
	 * Loads the sets used on every stage and the splash images, advancing the loading bar through
	 * cells 0 to 7. Soldier and boss sets are loaded later by startLevel and paint.
	 */
	public final void loadImages() {
		try {
			loadImageSet(mapTileImages, "mapImg_", 0, 60);
			logoImage = Image.createImage("/KongZhongLogo40.png");
			drawLoadProgress(0);
			loadImageSet(bulletImages, "armImg_", 0, 25);
			qummImage = Image.createImage("/imgQumm_40.png");
			drawLoadProgress(1);
			loadImageSet(troopUpImages, "troopUpImg_", 0, 6);
			techronImage = Image.createImage("/imgTechron_40.png");
			drawLoadProgress(2);
			loadImageSet(troopDnImages, "troopDnImg_", 0, 10);
			drawLoadProgress(3);
			ciImage = Image.createImage("/ci.png");
			loadImageSet(bombImages, "bombImg_", 0, 6);
			drawLoadProgress(4);
			loadImageSet(enemyChosoImages, "enemyChosoImg_", 0, 1);
			loadImageSet(enemyDeadImages, "enemyDeadImg_", 0, 3);
			drawLoadProgress(5);
			loadImageSet(itemImages, "itemImg_", 0, 7);
			loadImageSet(fireCutImages, "fireCutImg_", 0, 1);
			drawLoadProgress(6);
			drawLoadProgress(7);
			loadImageSet(figureImages, "figureImg_", 0, 1);
			loadImageSet(motorImages, "motorImg_", 0, 10);
			loadImageSet(middleBossDnImages, "middleBossDnImg_", 0, 5);
			System.gc();
		} catch (IOException ioexception) {
		}
	}

	/**
	 * Reads /name.mpng, a run of PNG files each preceded by a two-byte little-endian length, into
	 * imageArray[begin] through imageArray[limit] inclusive. An IOException stops the loop and
	 * leaves later entries unchanged. A missing resource gives a null stream, whose
	 * NullPointerException this catch does not take, so several callers wrap the call in catch
	 * (Exception).
	 */
	public final void loadImageSet(Image[] imageArray, String name, int begin, int limit) {
		try {
			InputStream stream = getClass().getResourceAsStream("/" + name + ".mpng");
			for (int i = begin; i <= limit; i++) {
				int length = stream.read() | stream.read() << 8;
				byte[] png = new byte[length];
				stream.read(png, 0, length);
				imageArray[i] = Image.createImage(png, 0, length);
			}

			stream.close();
		} catch (IOException ioexception) {
		}
	}

	/**
	 * Nulls every entry so the images can be collected. Callers then test entry 0 to see whether a
	 * set is loaded.
	 */
	public final void releaseImages(Image[] images) {
		int length = images.length;
		for (int i = 0; i < length; i++)
			images[i] = null;

	}

	/**
	 * Game thread body. It shows the loading screen, loads the images, enters state 9 (splash),
	 * and then repaints forever every 150 ms; that repaint is the frame clock for paint.
	 */
	public final void run() {
		loadScores();
		gameState = -1;
		offscreenGraphics.setColor(0, 0, 0);
		offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		offscreenGraphics.setColor(254, 254, 254);
		offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Drawn into the offscreen buffer, which paint copies to the screen in state -1.
		offscreenGraphics.drawString("LOADING...", screenWidth / 2, screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
		// Frame for the eight progress cells that drawLoadProgress fills.
		offscreenGraphics.drawRect(viewOffsetX + 8, 100, 102, 11);
		repaint();
		loadImages();
		playSound(6);
		gameState = 9;
		// The loop never ends; each repaint makes paint run one frame of the current state.
		for (;; repaint())
			try {
				sleep(150);
			} catch (Exception e) { }
	}

	/**
	 * Handles one key per call according to gameState. Movement and firing change fields at once,
	 * and the results appear on the next paint.
	 */
	public final void keyPressed(int keyCode) {
		if (inputLocked == 1) {
			return;
		}

		int gameAction = getGameAction(keyCode);

		switch (gameState) {
			case 0: // Main menu
				if (gameAction == UP) {
					// Row 0 wraps up to 6, and row 6 wraps down to 0.
					if (mainMenuRow == 0) {
						mainMenuRow = 6;
					} else if (mainMenuRow > 0) {
						mainMenuRow--;
					}
					playSound(3);
				} else if (gameAction == DOWN) {
					if (mainMenuRow < 6) {
						mainMenuRow++;
					} else if (mainMenuRow == 6) {
						mainMenuRow = 0;
					}
					playSound(3);
				} else if (gameAction == FIRE) {
					// New game: saved progress is reset to stage 0 and score 0 and written at
					// once, so a later "continue" starts from the beginning.
					if (mainMenuRow == 0) {
						stageIndex = 0;
						savedStage = stageIndex;
						savedScore = 0;
						saveScores();
						gameState = 1;
						redrawFlag = 1;
					} else if (mainMenuRow == 1) {
						// Continue: resumes the stage and score stored by the last stage clear or
						// new game.
						stageIndex = savedStage;
						score = savedScore;
						gameState = 1;
						redrawFlag = 1;
					} else if (mainMenuRow == 2) {
						gameState = 3;
						menuKind = 0;
					} else if (mainMenuRow == 3) {
						gameState = 14;
					} else if (mainMenuRow == 4) {
						gameState = 7;
					} else if (mainMenuRow == 5) {
						gameState = 12;
					} else if (mainMenuRow == 6) {
						commandoMidlet.notifyDestroyed();
					}
					if (mainMenuRow == 2 || mainMenuRow == 4 || mainMenuRow == 5) {
						helpButton = 0;
					}
					playSound(7);
				}
				break;

			case 1: // Level intro
				// Any key starts the stage. loadingFlag is 1 only while startLevel loads, so the
				// intro screen shows dots in the meantime.
				loadingFlag = 1;
				frameTick = 0;
				redrawFlag = 1;
				score = savedScore;
				startLevel(stageIndex);
				loadingFlag = 0;
				gameState = 2;
				break;

			case 2: // Gameplay
				if (keyCode == KEY_STAR) {
					gameState = 13;
					break;
				}
				if (keyCode == KEY_POUND) {
					gameState = 15;
					break;
				}
				// -6 and -7 are the FullCanvas soft keys.
				// Stepping playerFrame by 2 turns through five facings (playerFrame / 2: 0 left, 2
				// up, 4 right) and keeps the low bit, which is the walk frame. The guards keep
				// playerFrame within 0 to 9.
				if (keyCode == -6 || keyCode == KEY_NUM1) {
					if (playerMode == 2) {
						return;
					}
					if (playerFrame >= 2) {
						playerFrame -= 2;
					}
					fireBullet();
					return;
				}
				if (keyCode == -7 || keyCode == KEY_NUM3) {
					if (playerMode == 2) {
						return;
					}
					if (playerFrame <= 7) {
						playerFrame += 2;
					}
					fireBullet();
					return;
				}
				// In mode 1, UP walks no higher than y 60. In mode 0 it walks while the player is
				// below y 84 and otherwise scrolls the map. During the continue prompt it picks
				// "yes" once the prompt has run 10 frames.
				if (gameAction == UP) {
					if (playerMode == 1) {
						if (playerY > 60) {
							movePlayer(0);
						}
					} else if (playerMode == 0) {
						if (playerY > 84) {
							movePlayer(0);
						} else {
							scrollMap(0);
						}
					} else if (playerMode == 2 && continueCountdown >= 10) {
						continueChoice = 0;
					}
					return;
				}
				if (gameAction == FIRE) {
					// On the continue prompt, FIRE does nothing until the prompt appears. "Yes"
					// restarts the stage through state 1, where startLevel restores savedScore;
					// "no" leaves through state 16.
					if (playerMode == 2) {
						if (continueCountdown == 0) {
							return;
						}
						if (continueChoice == 0) {
							gameState = 1;
							redrawFlag = 1;
						} else {
							gameState = 16;
						}
						continueCountdown = 0;
						deathTimer = 0;
					} else {
						fireBullet();
					}
					return;
				}
				if (gameAction == LEFT) {
					if (playerMode == 2) {
						return;
					}
					movePlayer(1);
					return;
				}
				if (gameAction == RIGHT) {
					if (playerMode == 2) {
						return;
					}
					movePlayer(2);
					return;
				}
				if (gameAction == DOWN) {
					if (playerMode == 2) {
						if (continueCountdown >= 10) {
							continueChoice = 1;
						}
					} else {
						movePlayer(3);
					}
					return;
				}
				// Only one grenade can be in the air at a time.
				if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
					if (playerMode == 2) {
						return;
					}
					if (grenadeActive == 0 && grenadeCount > 0) {
						throwGrenade();
					}
					return;
				}
				break;

			case 3:
				if (gameAction == LEFT || gameAction == RIGHT) {
					// helpButton 0 highlights "next" and 1 exit. FIRE on "next" cycles helpPage
					// through the four help pages.
					helpButton = (helpButton + 1) % 2;
					playSound(3);
				} else if (gameAction == FIRE) {
					if (helpButton == 0) {
						helpPage++;
						if (helpPage == 4) {
							helpPage = 0;
						}
					} else {
						if (menuKind == 0) {
							gameState = 0;
						} else {
							gameState = 13;
						}
					}
					playSound(7);
				}
				break;

			case 4:
			case 6:
			default:
				break;

			case 5:
				// Keys are ignored until the refill phase has drawn once.
				if (fadeProgress == 0) {
					return;
				}
				// Next stage: the new stage and the current score become the saved progress, which
				// saveScores writes below.
				if (stageIndex < lastStage) {
					stageIndex++;
					gameState = 1;
					redrawFlag = 1;
					savedStage = stageIndex;
					savedScore = score;
				} else if (stageIndex == lastStage) {
					gameState = 8;
					inputLocked = 1;
				}
				saveScores();
				break;

			case 7:
			case 12:
				// Any key leaves these screens through state 16, which releases images before the
				// main menu.
				gameState = 16;
				playSound(7);
				break;

			case 8:
				stageIndex = 0;
				creditsTimer = 0;
				gameState = 16;
				break;

			case 9:
				gameState = 16;
				break;

			case 13:
				if (gameAction == UP) {
					if (selectedItem > 0) {
						selectedItem--;
					} else if (selectedItem == 0) {
						selectedItem = 4;
					}
					playSound(3);
				} else if (gameAction == DOWN) {
					if (selectedItem < 4) {
						selectedItem++;
					} else if (selectedItem == 4) {
						selectedItem = 0;
					}
					playSound(3);
				} else if (gameAction == FIRE) {
					// Rows: 0 resume, 1 help (returning here), 2 sound toggle, 3 main menu through
					// state 16, 4 quit.
					if (selectedItem == 0) {
						gameState = 2;
						redrawFlag = 1;
					} else if (selectedItem == 1) {
						gameState = 3;
						menuKind = 1;
					} else if (selectedItem == 2) {
						soundEnabled = (soundEnabled + 1) % 2;
					} else if (selectedItem == 3) {
						gameState = 16;
					} else if (selectedItem == 4) {
						commandoMidlet.notifyDestroyed();
					}
					playSound(7);
				}
				break;

			case 14:
				if (gameAction == UP) {
					if (selectedItem > 0) {
						selectedItem--;
					} else if (selectedItem == 0) {
						selectedItem = 1;
					}
					playSound(3);
				} else if (gameAction == DOWN) {
					// DOWN steps with (x + 1) % 2, alternating between rows 0 and 1.
					selectedItem = (selectedItem + 1) % 2;
					playSound(3);
				} else if (gameAction == FIRE) {
					if (selectedItem == 0) {
						gameState = 0;
					} else if (selectedItem == 1) {
						soundEnabled = (soundEnabled + 1) % 2;
					} else if (selectedItem == 2) {
						vibrateEnabled = (vibrateEnabled + 1) % 2;
					}
					playSound(7);
				}
				break;

			case 15:
				// Any key ends the pause.
				gameState = 2;
				break;
		}
	}

	/**
	 * Called for each repaint from run, so every call is one frame of the current state. The
	 * gameplay, stage-clear, ending and splash states advance their timers here.
	 */
	public final void paint(Graphics g) {
		switch (gameState) {
		case -1: // Loading screen
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The buffer holds the loading screen and bar that run drew.
			g.drawImage(offscreenImage, viewOffsetX, 0, 0);
			break;

		case 0: // Main menu state
			g.setColor(254, 254, 254);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(81, 137, 207);
			g.fillRect(0, 0, screenWidth, 30);
			g.fillRect(0, screenHeight - 12, screenWidth, 12);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.setColor(254, 254, 254);
			// The title is drawn in white one pixel down and right, then in red over it, to make a
			// shadow; the score and counts use the same two-pass drawing.
			g.drawString(hudTexts[2], 33, 7, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 0, 0);
			g.drawString(hudTexts[2], 32, 6, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(254, 254, 254);
			g.drawString(hudTexts[4] + " corp.", screenWidth / 2, screenHeight - 11, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0, 0, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			for (int i = 0; i < 7; i++) {
				g.drawString((i + 1) + ". " + menuLabels[i], 35, 31 + 12 * i, Graphics.TOP | Graphics.LEFT);
			}
			// Draw arrow
			g.drawImage(bulletImages[15], 10, 33 + mainMenuRow * 12, Graphics.TOP | Graphics.LEFT);
			frameTick++;
			frameTick %= 2;
			break;

		case 1: // Level start screen
			// keyPressed zeroes frameTick before loading, and one dot is drawn for each frame
			// counted since then.
			frameTick = (frameTick + 1) % 1000;
			g.setColor(stageBgColors[stageIndex][0], stageBgColors[stageIndex][1], stageBgColors[stageIndex][2]);
			g.fillRect(0, 0, screenHeight, screenHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(254, 254, 254);
			g.drawString("第 " + stageNumbers[stageIndex] + " 关", screenWidth / 2 + 1, 21, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0, 0, 255);
			g.drawString("第 " + stageNumbers[stageIndex] + " 关", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0, 0, 0);
			g.drawString(stageNames[stageIndex], screenWidth / 2 + 1, screenHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(254, 254, 254);
			g.drawString(stageNames[stageIndex], screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0, 0, 0);
			String dots = "";
			// When not loading, the prompt blinks on even frames.
			if (loadingFlag == 0 && frameTick % 2 == 0) {
				g.drawString("请按任意键", screenWidth / 2, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
			} else if (loadingFlag == 1) {
				for (int i = 0; i < frameTick; i++) {
					dots += ".";
				}
				g.drawString("Load Stage" + dots, 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 2: // Main gameplay
			g.setColor(stageBgColors[stageIndex][0], stageBgColors[stageIndex][1], stageBgColors[stageIndex][2]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// From here on, gameplay coordinates are relative to the field's left edge.
			g.translate(viewOffsetX, 0);
			if (redrawFlag == 1) {
				renderMap(mapRowOffset, 0);
			}
			g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (healthLeft > 55) {
				healthLeft = 55;
			}
			// The offscreen HUD column is always drawn full, and paint covers the lost part in
			// black from the top. The height is 55 - healthLeft + 1; for example,
			// healthLeft 30 covers 26 px. healthLeft is clamped first because health pickups add 6
			// with no upper limit.
			loopIndex = 55 - healthLeft;
			g.setColor(0, 0, 0);
			g.fillRect(1, (viewHeight - 58) / 2, 4, loopIndex + 1);

			// Pickup items rendering
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				// Types 2 to 5 alternate between two icons 4 apart; type 4, for example, shows
				// itemImages[2] and itemImages[6].
				if (pickupType[loopIndex] > 1 && pickupType[loopIndex] < 6) {
					g.drawImage(itemImages[(pickupType[loopIndex] - 2) + pickupFrame[loopIndex] * 4],
							pickupX[loopIndex], pickupY[loopIndex], Graphics.TOP | Graphics.LEFT);
					pickupFrame[loopIndex]++;
					pickupFrame[loopIndex] %= 2;
				} else if (pickupType[loopIndex] == 6) {
					g.drawImage(motorImages[2], pickupX[loopIndex], pickupY[loopIndex], Graphics.TOP | Graphics.LEFT);
					if (pickupFrame[loopIndex] == 0) {
						g.setColor(0, 255, 0);
						g.drawRect(pickupX[loopIndex] - 1, pickupY[loopIndex] - 1, 26, 37);
					}
					pickupFrame[loopIndex]++;
					pickupFrame[loopIndex] %= 2;
				}
			}

			// Draw player (on foot / on motorbike)
			if (bikeHits == 0) {
				// On foot, the torso uses the facing (playerFrame / 2) and the legs use the full
				// frame, placed by frameOffsetX and frameOffsetY.
				g.drawImage(troopUpImages[playerFrame / 2], playerX, playerY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(troopDnImages[playerFrame], playerX + frameOffsetX[playerFrame],
						playerY + frameOffsetY[playerFrame], Graphics.TOP | Graphics.LEFT);
			} else if (bikeHits > 0) {
				// On the bike, the rider is layered between two bike sprites, with a gun sprite
				// chosen by facing.
				g.drawImage(motorImages[0], playerX, playerY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(troopUpImages[playerFrame / 2], playerX - 2, playerY - 4, Graphics.TOP | Graphics.LEFT);
				g.drawImage(motorImages[1], playerX, playerY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(motorImages[3 + playerFrame / 2], playerX + 11, playerY + 3, Graphics.TOP | Graphics.LEFT);
			}

			// Draw bullets
			fireLock = 0;
			for (loopIndex = 0; loopIndex < 20; loopIndex++) {
				if (bulletActive[loopIndex] == 1) {
					if (bulletAge[loopIndex] == 0) {
						fireLock = 1;
					}
				}
			}

			for (loopIndex = 0; loopIndex < 20; loopIndex++) {
				if (bulletActive[loopIndex] == 1) {
					// The branch is picked by the current weaponType, which is not stored per
					// bullet, so bullets already in flight are drawn and moved according to the
					// weapon held now.
					if (weaponType <= 2) {
						// At age 0 the muzzle flash is drawn at the player instead of the bullet;
						// the bullet itself appears from age 1.
						if (bulletAge[loopIndex] == 0) {
							g.drawImage(bulletImages[16 + bulletDir[loopIndex]],
									playerX + spawnOffsetX[2][bulletDir[loopIndex]],
									playerY + spawnOffsetY[2][bulletDir[loopIndex]],
									Graphics.TOP | Graphics.LEFT);
						} else if (bulletAge[loopIndex] > 0 && bulletAge[loopIndex] < 12) {
							g.drawImage(bulletImages[0], bulletX[loopIndex], bulletY[loopIndex], Graphics.TOP | Graphics.LEFT);
						}
						// A bullet ends on a blocking tile or at age 12 and draws an impact
						// sprite. Moving straight at 7 pixels per frame, it ends 84 pixels from
						// its start.
						if (getMapTile(mapRowOffset + bulletY[loopIndex] / 12, bulletX[loopIndex] / 12) > 4
								|| bulletAge[loopIndex] == 12) {
							g.drawImage(bulletImages[25], bulletX[loopIndex] - 5, bulletY[loopIndex] - 10,
									Graphics.TOP | Graphics.LEFT);
							bulletActive[loopIndex] = 0;
							bulletAge[loopIndex] = 1;
						}
						bulletX[loopIndex] += getDeltaX(bulletKind[loopIndex], bulletDir[loopIndex], 0);
						bulletY[loopIndex] += getDeltaY(bulletKind[loopIndex], bulletDir[loopIndex], 0);
						bulletAge[loopIndex]++;
					} else if (weaponType == 3) {
						if (bulletAge[loopIndex] == 0) {
							g.drawImage(bulletImages[16 + bulletDir[loopIndex]],
									playerX + spawnOffsetX[2][bulletDir[loopIndex]],
									playerY + spawnOffsetY[2][bulletDir[loopIndex]],
									Graphics.TOP | Graphics.LEFT);
						} else if (bulletAge[loopIndex] > 0 && bulletAge[loopIndex] < 12) {
							g.drawImage(bulletImages[1 + bulletAge[loopIndex] % 2], bulletX[loopIndex], bulletY[loopIndex],
									Graphics.TOP | Graphics.LEFT);
						}
						if (getMapTile(mapRowOffset + bulletY[loopIndex] / 12, bulletX[loopIndex] / 12) > 4
								|| bulletAge[loopIndex] == 12) {
							g.drawImage(bulletImages[3], bulletX[loopIndex] - 5, bulletY[loopIndex] - 10,
									Graphics.TOP | Graphics.LEFT);
							bulletActive[loopIndex] = 0;
							bulletAge[loopIndex] = 1;
						}
						bulletX[loopIndex] += getDeltaX(bulletKind[loopIndex], bulletDir[loopIndex], 0);
						bulletY[loopIndex] += getDeltaY(bulletKind[loopIndex], bulletDir[loopIndex], 0);
						bulletAge[loopIndex]++;
					} else if (weaponType == 4) {
						if (bulletAge[loopIndex] == 0) {
							g.drawImage(bulletImages[16 + bulletDir[loopIndex]],
									playerX + spawnOffsetX[3][bulletDir[loopIndex]],
									playerY + spawnOffsetY[3][bulletDir[loopIndex]],
									Graphics.TOP | Graphics.LEFT);
						} else if (bulletAge[loopIndex] > 0) {
							g.drawImage(bulletImages[11 + bulletDir[loopIndex]], bulletX[loopIndex], bulletY[loopIndex],
									Graphics.TOP | Graphics.LEFT);
							bulletX[loopIndex] += getDeltaX(bulletKind[loopIndex], bulletDir[loopIndex], 6);
							bulletY[loopIndex] += getDeltaY(bulletKind[loopIndex], bulletDir[loopIndex], 6);
						}
						bulletAge[loopIndex]++;
						if (bulletX[loopIndex] + 12 < 0 || bulletX[loopIndex] > viewWidth
								|| bulletY[loopIndex] + 12 < 0) {
							bulletActive[loopIndex] = 0;
							bulletAge[loopIndex] = 1;
						}
					}
				}
			}

			// Grenade update
			if (grenadeActive == 1) {
				// Flight uses lane 0 of the player bullet steps, so a grenade thrown up moves 7
				// pixels per frame, 56 pixels over 8 frames.
				if (grenadeTick < 8) {
					g.drawImage(bombImages[grenadeTick % 4], grenadeX, grenadeY, Graphics.TOP | Graphics.LEFT);
					grenadeX += getDeltaX(0, grenadeFrame, 0);
					grenadeY += getDeltaY(0, grenadeFrame, 0);
				} else if (grenadeTick >= 8 && grenadeTick < 11) {
					// The blast sound plays once, on the blast's first frame, unless the player is
					// dead.
					if (grenadeTick == 8 && playerMode != 2) {
						playSound(0);
					}
					g.drawImage(bombImages[4 + (grenadeTick - 8)], grenadeX - 18, grenadeY - 42,
							Graphics.TOP | Graphics.LEFT);
				} else if (grenadeTick == 11) {
					// Set to -1 so the increment below leaves 0 for the next throw.
					grenadeActive = 0;
					grenadeTick = -1;
				}
				grenadeTick++;
			}

			// Draw enemies
			for (loopIndex = 0; loopIndex < 6; loopIndex++) {
				// Dying enemies show two frames: a death sprite for kinds 0 to 2, or three flames
				// rising 4 pixels for kinds 3 and up.
				if (enemyDying[loopIndex] == 1) {
					if (enemyKind[loopIndex] < 3) {
						g.drawImage(enemyDeadImages[enemyKind[loopIndex]], enemyX[loopIndex], enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						enemyDeathFrame[loopIndex]++;
						if (enemyDeathFrame[loopIndex] == 2) {
							enemyDying[loopIndex] = 0;
						}
					} else if (enemyKind[loopIndex] >= 3) {
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex] + 8,
								enemyY[loopIndex] - 8 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex] - 2,
								enemyY[loopIndex] + 8 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex] + 18,
								enemyY[loopIndex] + 8 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						enemyDeathFrame[loopIndex]++;
						if (enemyDeathFrame[loopIndex] == 2) {
							enemyDying[loopIndex] = 0;
						}
					} else if (enemyKind[loopIndex] == 4) {
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex] + 8,
								enemyY[loopIndex] - 25 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex],
								enemyY[loopIndex] - 21 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						g.drawImage(fireCutImages[enemyDeathFrame[loopIndex]], enemyX[loopIndex] + 16,
								enemyY[loopIndex] - 21 + 4 * (1 - enemyDeathFrame[loopIndex]), Graphics.TOP | Graphics.LEFT);
						enemyDeathFrame[loopIndex]++;
						if (enemyDeathFrame[loopIndex] == 2) {
							enemyDying[loopIndex] = 0;
						}
					}
				}
			}

			// Live enemies are drawn by kind; kinds with several parts layer torso, legs and
			// vehicle sprites.
			for (loopIndex = 0; loopIndex < enemyCount; loopIndex++) {
				if (enemyActive[loopIndex] == 1) {
					if (enemyKind[loopIndex] < 3) {
						g.drawImage(enemyUpImages[enemyDirIdx[loopIndex] / 2 + enemyKind[loopIndex] * 3],
								enemyX[loopIndex], enemyY[loopIndex], Graphics.TOP | Graphics.LEFT);
						g.drawImage(enemyDownImages[enemyDirIdx[loopIndex]],
								enemyX[loopIndex] + enemyBodyOffsetX[0][enemyDirIdx[loopIndex]],
								enemyY[loopIndex] + enemyBodyOffsetY[0][enemyDirIdx[loopIndex]],
								Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 3) {
						// Damage frame by health: 8 to 15 gives frame 0, and 1 to 7 gives frame 1.
						g.drawImage(enemyChosoImages[1 - enemyHealth[loopIndex] / 8], enemyX[loopIndex],
								enemyY[loopIndex], Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 4) {
						g.drawImage(motorImages[2], enemyX[loopIndex], enemyY[loopIndex], Graphics.TOP | Graphics.LEFT);
						g.drawImage(enemyUpImages[enemyDirIdx[loopIndex]], enemyX[loopIndex] + 13, enemyY[loopIndex] - 2,
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(motorImages[8 + enemyDirIdx[loopIndex]], enemyX[loopIndex] + 13, enemyY[loopIndex] + 2,
								Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 5) {
						g.drawImage(middleBossUpImages[enemyDirIdx[loopIndex] / 2], enemyX[loopIndex], enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(middleBossDnImages[enemyDirIdx[loopIndex]],
								enemyX[loopIndex] + enemyBodyOffsetX[1][enemyDirIdx[loopIndex]],
								enemyY[loopIndex] + enemyBodyOffsetY[1][enemyDirIdx[loopIndex]],
								Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 6) {
						g.drawImage(stage3BossUpImages[enemyDirIdx[loopIndex]], enemyX[loopIndex] + 3, enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(stage2BossImages[enemyDirIdx[loopIndex]], enemyX[loopIndex], enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 7) {
						g.drawImage(stage3BossDnImages[enemyDirIdx[loopIndex] / 2], enemyX[loopIndex], enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(stage3BossUpImages[enemyDirIdx[loopIndex]], enemyX[loopIndex] + 9, enemyY[loopIndex] - 11,
								Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] >= 8 && enemyKind[loopIndex] <= 11) {
						// In secondPhase, kinds 8 to 11 move outward every frame. spreadSteps is
						// shared, so with all four present it reaches 24 after six frames; by then
						// kind 8 has moved 48 px left and 48 px down.
						if (secondPhase == 1) {
							if (enemyKind[loopIndex] == 8) {
								enemyX[loopIndex] = enemyX[loopIndex] - 8;
								enemyY[loopIndex] = enemyY[loopIndex] + 8;
							} else if (enemyKind[loopIndex] == 9) {
								enemyX[loopIndex] = enemyX[loopIndex] - 4;
								enemyY[loopIndex] = enemyY[loopIndex] + 4;
							} else if (enemyKind[loopIndex] == 10) {
								enemyX[loopIndex] = enemyX[loopIndex] + 4;
								enemyY[loopIndex] = enemyY[loopIndex] + 4;
							} else if (enemyKind[loopIndex] == 11) {
								enemyX[loopIndex] = enemyX[loopIndex] + 8;
								enemyY[loopIndex] = enemyY[loopIndex] + 8;
							}
							spreadSteps++;
							if (spreadSteps == 24) {
								secondPhase = 0;
							}
						}
						// Damage frame by health: 14 to 20 gives 0, 7 to 13 gives 1, and 0 to 6
						// gives 2.
						g.drawImage(stage4MiddleImages[Math.abs(2 - enemyHealth[loopIndex] / 7)], enemyX[loopIndex],
								enemyY[loopIndex], Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 12) {
						// Same scheme in steps of 12: 24 to 35 gives 0, 12 to 23 gives 1, and
						// below 12 gives 2.
						g.drawImage(stage4BossImages[Math.abs(2 - enemyHealth[loopIndex] / 12)], enemyX[loopIndex],
								enemyY[loopIndex], Graphics.TOP | Graphics.LEFT);
					} else if (enemyKind[loopIndex] == 13) {
						g.drawImage(stage3BossUpImages[enemyDirIdx[loopIndex] / 2], enemyX[loopIndex], enemyY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(middleBossDnImages[enemyDirIdx[loopIndex]],
								enemyX[loopIndex] + enemyBodyOffsetX[2][enemyDirIdx[loopIndex]],
								enemyY[loopIndex] + enemyBodyOffsetY[2][enemyDirIdx[loopIndex]],
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(motorImages[8 + enemyDirIdx[loopIndex] / 2],
								enemyX[loopIndex] + flameOffset[0][enemyDirIdx[loopIndex] / 2],
								enemyY[loopIndex] + flameOffset[1][enemyDirIdx[loopIndex] / 2],
								Graphics.TOP | Graphics.LEFT);
					}

					// The boss health bar is centred over the enemy; on stage index 2 it is raised
					// 11 pixels.
					if (enemyKind[loopIndex] == 5 || enemyKind[loopIndex] == 6 || enemyKind[loopIndex] == 7
							|| enemyKind[loopIndex] == 13) {
						drawX = enemyX[loopIndex] + enemyW[loopIndex] / 2 - healthBarWidth[stageIndex] / 2;
						drawY = stageIndex != 2 ? enemyY[loopIndex] : enemyY[loopIndex] - 11;
						g.setColor(0, 0, 0);
						g.drawRect(drawX - 1, drawY - 6, healthBarWidth[stageIndex] + 2, 4);
						g.setColor(255, 0, 0);
						g.fillRect(drawX, drawY - 5, healthBarWidth[stageIndex] / 5, 3);
						g.setColor(255, 128, 0);
						g.fillRect(drawX + healthBarWidth[stageIndex] / 5, drawY - 5, healthBarWidth[stageIndex] / 3, 3);
						g.setColor(255, 255, 0);
						g.fillRect(drawX + healthBarWidth[stageIndex] / 5 + healthBarWidth[stageIndex] / 3, drawY - 5,
								healthBarWidth[stageIndex] - (healthBarWidth[stageIndex] / 5 + healthBarWidth[stageIndex] / 3), 3);
						g.setColor(0, 0, 0);
						// Blacks out the bar from x = health to its end, so 20 health on stage 0
						// leaves 20 of the 35 pixels coloured.
						g.fillRect(drawX + enemyHealth[loopIndex], drawY - 5, healthBarWidth[stageIndex] - enemyHealth[loopIndex] + 1, 3);
					}

					// Kind 0 updates only on odd frames, so it acts at half the rate of the other
					// kinds. While input is locked, updateEnemy is skipped and the shooting and
					// drop flags keep their last values.
					if (enemyKind[loopIndex] != 0 || frameTick % 2 != 0) {
						if (inputLocked == 0) {
							updateEnemy(loopIndex);
						}
						// A kind 2 enemy fires on every update while bossAlive is at least 1.
						if (enemyShooting[loopIndex] == 1 || (enemyKind[loopIndex] == 2 && bossAlive >= 1)) {
							fireEnemyShots(loopIndex, g);
						}
						if (enemyDropFlag[loopIndex] == 1) {
							dropBomb(loopIndex);
						}
						enemyHit[loopIndex] = 0;
					}
				}
			}

			// Draw effects
			for (loopIndex = 0; loopIndex < 20; loopIndex++) {
				if (effectActive[loopIndex] == 1) {
					// Types 0 and 1 use one sprite, live to age 12 and stop on blocking tiles.
					if (effectType[loopIndex] < 2) {
						if (effectAge[loopIndex] > 0 && effectAge[loopIndex] < 12) {
							g.drawImage(bulletImages[3], effectX[loopIndex], effectY[loopIndex], Graphics.TOP | Graphics.LEFT);
						}
						if (getMapTile(mapRowOffset + effectY[loopIndex] / 12, effectX[loopIndex] / 12) > 4
								|| effectAge[loopIndex] == 12) {
							g.drawImage(bulletImages[25], effectX[loopIndex] - 5, effectY[loopIndex] - 10,
									Graphics.TOP | Graphics.LEFT);
							effectActive[loopIndex] = 0;
						}
						effectX[loopIndex] += getShotDeltaX(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectY[loopIndex] += getShotDeltaY(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectAge[loopIndex]++;
					} else if (effectType[loopIndex] == 2) {
						if (effectAge[loopIndex] > 0 && effectAge[loopIndex] < 12) {
							g.drawImage(bulletImages[4 + effectAge[loopIndex] % 2], effectX[loopIndex], effectY[loopIndex],
									Graphics.TOP | Graphics.LEFT);
						}
						if (getMapTile(mapRowOffset + effectY[loopIndex] / 12, effectX[loopIndex] / 12) > 4
								|| effectAge[loopIndex] == 12) {
							g.drawImage(bulletImages[25], effectX[loopIndex] - 5, effectY[loopIndex] - 10,
									Graphics.TOP | Graphics.LEFT);
							effectActive[loopIndex] = 0;
						}
						effectX[loopIndex] += getShotDeltaX(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectY[loopIndex] += getShotDeltaY(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectAge[loopIndex]++;
					} else if (effectType[loopIndex] == 3) {
						if (effectAge[loopIndex] > 0 && effectAge[loopIndex] < 14) {
							g.drawImage(bulletImages[4 + effectAge[loopIndex] % 2], effectX[loopIndex], effectY[loopIndex],
									Graphics.TOP | Graphics.LEFT);
						}
						if (getMapTile(mapRowOffset + effectY[loopIndex] / 12, effectX[loopIndex] / 12) > 4
								|| effectAge[loopIndex] == 14) {
							g.drawImage(bulletImages[25], effectX[loopIndex] - 5, effectY[loopIndex] - 10,
									Graphics.TOP | Graphics.LEFT);
							effectActive[loopIndex] = 0;
						}
						effectX[loopIndex] += getShotDeltaX(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectY[loopIndex] += getShotDeltaY(effectKind[loopIndex], effectDir[loopIndex], 0);
						effectAge[loopIndex]++;
					} else if (effectType[loopIndex] == 4 || effectType[loopIndex] == 5) {
						if (effectAge[loopIndex] > 0) {
							g.drawImage(bulletImages[6 + effectDir[loopIndex]], effectX[loopIndex], effectY[loopIndex],
									Graphics.TOP | Graphics.LEFT);
							effectX[loopIndex] += getShotDeltaX(effectKind[loopIndex], effectDir[loopIndex], 6);
							effectY[loopIndex] += getShotDeltaY(effectKind[loopIndex], effectDir[loopIndex], 6);
						}
						effectAge[loopIndex]++;
						if (effectX[loopIndex] + 12 < 0 || effectX[loopIndex] > viewWidth || effectY[loopIndex] > viewHeight) {
							effectActive[loopIndex] = 0;
						}
					} else if (effectType[loopIndex] == 6) {
						g.drawImage(bulletImages[9 + effectAge[loopIndex] % 2], effectX[loopIndex], effectY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						if (flashPhase == 0) {
							effectAge[loopIndex]++;
						}
						if (effectAge[loopIndex] == 5) {
							flashPhase = 1;
							powerLevel++;
						}
						if (flashPhase == 1) {
							effectActive[loopIndex] = 0;
							flashPhase = 0;
							if (powerLevel >= 8) {
								bossAlive = 0;
							}
						}
					}
				}
			}

			// Draw bombs
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				if (bombActive[loopIndex] == 1) {
					// Frames 0 to 7 fall along lane 0 of the enemy shot steps with 1 extra pixel
					// per frame; facing 1, that is 8 pixels straight down per frame.
					if (bombFrame[loopIndex] < 8) {
						g.drawImage(bombImages[bombFrame[loopIndex] % 4], bombX[loopIndex], bombY[loopIndex],
								Graphics.TOP | Graphics.LEFT);
						bombX[loopIndex] += getShotDeltaX(0, bombDir[loopIndex], 1);
						bombY[loopIndex] += getShotDeltaY(0, bombDir[loopIndex], 1);
					} else if (bombFrame[loopIndex] >= 8 && bombFrame[loopIndex] < 11) {
						g.drawImage(bombImages[4 + (bombFrame[loopIndex] - 8)], bombX[loopIndex] - 18,
								bombY[loopIndex] - 42, Graphics.TOP | Graphics.LEFT);
						if (playerMode != 2) {
							playSound(0);
						}
					} else if (bombFrame[loopIndex] == 11) {
						bombActive[loopIndex] = 0;
						bombFrame[loopIndex] = 0;
					}
					bombFrame[loopIndex]++;
				}
			}

			// Death sequence
			if (healthLeft <= 0) {
				// On the first death frame only, while deathTimer is 0, scores are saved and the
				// death sound is played.
				playerMode = 2;
				if (deathTimer == 0) {
					saveScores();
					playSound(8);
				}
				g.setColor(0, 0, 0);
				// The black panel grows 10 pixels per frame from the right and covers the
				// 120-pixel field after 12 frames.
				g.fillRect(viewWidth - deathTimer * 10, 30, viewWidth, 80);
				if (deathTimer < 12) {
					deathTimer++;
				} else {
					continueCountdown++;
				}
				if (continueCountdown > 0) {
					g.setColor(255, 0, 0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
					g.drawString("结束游戏", viewWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
					g.setColor(254, 254, 254);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString("继续游戏?", 27, 63, Graphics.TOP | Graphics.LEFT);
					// "10" shows for countdown frames 1 to 14, then each number lasts 5 frames:
					// frame 20 shows 8. At frame 60 the count reaches 0, and the game returns to
					// the menu through state 16.
					if (continueCountdown < 15) {
						g.drawString("10", 82, 63, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(Integer.toString(9 - (continueCountdown - 15) / 5), 82, 63, Graphics.TOP | Graphics.LEFT);
						if (9 - (continueCountdown - 15) / 5 == 0) {
							continueCountdown = 0;
							deathTimer = 0;
							gameState = 16;
						}
					}
					g.drawString("是", 53, 80, Graphics.TOP | Graphics.LEFT);
					g.drawString("否", 53, 93, Graphics.TOP | Graphics.LEFT);
					g.drawImage(bulletImages[15], 37, 83 + continueChoice * 13, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Scrolling indicator
			if (playerMode == 0) {
				// The advance prompt blinks after 10 frames of free scrolling, except near the end
				// of the map.
				blinkCounter++;
				if (blinkCounter >= 10 && frameTick % 4 == 0 && mapRowOffset > 13) {
					g.setColor(0, 0, 255);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
					g.drawString("進行!!", viewWidth / 2, viewHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				blinkCounter = 0;
			}

			// Score display
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(254, 254, 254);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 19, 2, Graphics.TOP | Graphics.RIGHT);
			g.setColor(0, 0, 82);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 18, 1, Graphics.TOP | Graphics.RIGHT);

			// Weapon icon and ammo display
			if (bikeHits <= 0 && weaponAmmo > 0) {
				g.drawImage(figureImages[weaponType - 2], viewWidth - 25, screenHeight - 14,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(254, 254, 254);
				g.drawString(Integer.toString(weaponAmmo), viewWidth + 1, screenHeight - 11, Graphics.TOP | Graphics.RIGHT);
				g.setColor(0, 0, 82);
				g.drawString(Integer.toString(weaponAmmo), viewWidth, screenHeight - 12, Graphics.TOP | Graphics.RIGHT);
			}

			// Grenade count display
			g.drawImage(itemImages[3], 0, screenHeight - 26, Graphics.TOP | Graphics.LEFT);
			g.setColor(254, 254, 254);
			g.drawString(Integer.toString(grenadeCount), 14, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 82);
			g.drawString(Integer.toString(grenadeCount), 14, screenHeight - 26, Graphics.TOP | Graphics.LEFT);

			// Score display again (top)
			g.setColor(254, 254, 254);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 19, 2, Graphics.TOP | Graphics.RIGHT);
			g.setColor(0, 0, 82);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 18, 1, Graphics.TOP | Graphics.RIGHT);

			// Warning display
			if (mapRowOffset <= 9 && mapRowOffset > 0) {
				// Through map rows 9 to 1, while the field is free to scroll, the warning text and
				// sound appear on alternate frames.
				if (playerMode == 0 && frameTick % 2 == 0) {
					g.setColor(80, 0, 0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
					g.drawString("WARNING", viewWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
					playSound(13);
				}

				// From row 5 on, the map scrolls by itself once per frame until it reaches row 0.
				if (mapRowOffset <= 5) {
					// At row 5 the soldier sprites are released, and this stage's boss sets are
					// loaded in their place.
					if (mapRowOffset == 5) {
						inputLocked = 1;
						if (enemyDownImages[0] != null) {
							releaseImages(enemyDownImages);
							releaseImages(enemyUpImages);
							System.gc();
						}
						if (stageIndex == 0) {
							try {
								loadImageSet(middleBossUpImages, "middleBossUpImg_", 0, 3);
							} catch (Exception exception1) {
							}
						} else if (stageIndex == 1) {
							try {
								loadImageSet(stage2BossImages, "stage2BossImg_", 0, 2);
								loadImageSet(stage3BossUpImages, "stage3BossUpImg_", 0, 2);
							} catch (Exception exception) {
							}
						} else if (stageIndex == 2) {
							try {
								loadImageSet(stage3BossDnImages, "stage3BossDnImg_", 0, 1);
								loadImageSet(stage3BossUpImages, "stage3BossUpImg_", 0, 2);
							} catch (Exception exception2) {
							}
						} else if (stageIndex == 3) {
							try {
								loadImageSet(stage4MiddleImages, "stage4MiddleImg_", 0, 2);
								loadImageSet(stage4BossImages, "stage4BossImg_", 0, 2);
								loadImageSet(stage3BossUpImages, "stage3BossUpImg_", 0, 2);
							} catch (Exception exception3) {
							}
						}
					}
					scrollMap(0);
				}
			}

			// Boss arrival effect
			if (mapRowOffset == 0 && inputLocked == 1) {
				// Boss entrance: for 9 frames every enemy slides down 6 pixels (2 on the final
				// stage) with its walk frame toggled, 54 or 18 pixels in all. Input unlocks at
				// frame 9.
				warnTimer++;
				if (stageIndex < lastStage || warnTimer <= 9) {
					for (loopIndex = 0; loopIndex < enemyCount; loopIndex++) {
						if (stageIndex == lastStage) {
							enemyY[loopIndex] += 2;
						} else {
							enemyY[loopIndex] += 6;
						}
						if (enemyDirIdx[loopIndex] % 2 == 0) {
							enemyDirIdx[loopIndex]++;
						} else {
							enemyDirIdx[loopIndex]--;
						}
					}
				}
				if (warnTimer == 9) {
					inputLocked = 0;
				}
			}

			// Collision checks
			checkCollisions(g);

			// Bottom menu
			g.setColor(0, 0, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			g.drawString("菜单", 1, screenHeight - 13, Graphics.TOP | Graphics.LEFT);

			g.drawString("暂停", viewWidth / 2 + 30, screenHeight - 13, Graphics.TOP | Graphics.LEFT);

			g.setColor(255, 255, 255);
			g.drawString("菜单", 1, screenHeight - 14, Graphics.TOP | Graphics.LEFT);

			g.drawString("暂停", viewWidth / 2 + 30, screenHeight - 14, Graphics.TOP | Graphics.LEFT);

			// frameTick alternates between 0 and 1 during gameplay.
			frameTick = (frameTick + 1) % 2;
			break;

		case 3:
			// drawDialogBox(1) already sets drawY to the value assigned on the next line.
			drawDialogBox(g, 1);
			drawY = (screenHeight - 86) / 2;
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			if (helpButton == 0) {
				g.setColor(255, 255, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			g.drawString("下一步", 17, drawY + 69, Graphics.TOP | Graphics.LEFT);

			if (helpButton == 0) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 0);
			}
			g.drawString("退出", 104, drawY + 69, Graphics.TOP | Graphics.RIGHT);

			// Page 3 shows item icons 2, 3, 0 and 1 beside their names.
			if (helpPage == 0) {
				for (int i = 0; i < 4; i++) {
					g.setColor(0, 255, 0);
					g.drawString(helpTexts[i], 16, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
					g.setColor(254, 254, 254);
					g.drawString(helpTexts[4 + i], 50, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
				}
			} else if (helpPage == 1) {
				for (int i = 0; i < 4; i++) {
					g.setColor(0, 255, 0);
					g.drawString(helpTexts[8 + i], 16, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
					g.setColor(254, 254, 254);
					g.drawString(helpTexts[12 + i], 50, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
				}
			} else if (helpPage == 2) {
				for (int i = 0; i < 2; i++) {
					g.setColor(0, 255, 0);
					g.drawString(helpTexts[16 + i], 16, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
					g.setColor(254, 254, 254);
					g.drawString(helpTexts[18 + i], 50, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
				}
			} else if (helpPage == 3) {
				for (int i = 0; i < 4; i++) {
					g.drawImage(itemImages[(i + 2) % 4], 16, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
					g.setColor(254, 254, 254);
					g.drawString(helpTexts[20 + i], 50, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;

		case 4:
		case 6:
		default:
			break;

		case 5:
			// Stage clear: draws the last map frame, the player and the boss remains, then runs
			// the fadePhase sequence below.
			frameTick = (frameTick + 1) % 2;
			g.translate(viewOffsetX, 0);
			g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (healthLeft > 55) {
				healthLeft = 55;
			}
			loopIndex = 55 - healthLeft;
			g.setColor(0, 0, 255);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString("过    关", viewWidth / 2, 56, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0, 0, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			// Keeps the player's 30-pixel sprite inside the field, raising it 12 pixels per frame
			// until it fits.
			if (playerY + 30 > viewHeight) {
				playerY -= 12;
			}
			g.drawImage(troopUpImages[6], playerX, playerY, Graphics.TOP | Graphics.LEFT);
			if (stageIndex == 0)
				g.drawImage(middleBossUpImages[3], bossX, bossY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(enemyDeadImages[3], bossX, bossY, Graphics.TOP | Graphics.LEFT);
			// Phase 0: three explosion sprites cycle for frames 0 to 15, with a sound every fourth
			// frame.
			if (fadeStep <= 15 && fadePhase == 0) {
				g.drawImage(bombImages[4 + (fadeStep % 3)], 20, 20, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bombImages[4 + (fadeStep % 3)], 80, 20, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bombImages[4 + (fadeStep % 3)], 40, 50, Graphics.TOP | Graphics.LEFT);
				if (fadeStep % 4 == 0) {
					playSound(0);
				}
				if (fadeStep == 15) {
					fadePhase = 1;
				}
				g.setColor(0, 0, 0);
				g.fillRect(1, (viewHeight - 58) / 2, 4, loopIndex - 1);
			}
			if (fadePhase == 1) {
				g.setColor(0, 0, 0);
				g.fillRect(1, (viewHeight - 58) / 2, 4, loopIndex + deathTimer - 1);
				// loopIndex is 55 - healthLeft and deathTimer counts frames from 0, so the tally
				// stops at deathTimer = healthLeft with healthBonus at 10 × (healthLeft + 1). For
				// example, 30 health gives 310, shown as 3100. This needs deathTimer to be 0 on
				// entry, which startLevel ensures.
				healthBonus += 10;
				if (loopIndex + deathTimer >= 55) {
					score += healthBonus;
					fadePhase = 2;
					fadeProgress = 0;
				}
				if (deathTimer == 0) {
					playSound(12);
				}
				deathTimer++;
				drawStatus(g);
			} else if (fadePhase == 2) {
				// Phase 2: each frame turns one grenade into 20 bonus points. For example, 5
				// grenades give 100 over 5 frames, and the total is added to score when none
				// remain.
				if (grenadeCount <= 0) {
					deathTimer = 0;
					fadePhase = 3;
					score += ammoBonus;
				} else {
					ammoBonus += 20;
					grenadeCount--;
				}
				g.setColor(0, 0, 0);
				g.fillRect(1, (viewHeight - 58) / 2, 4, 57);
				drawStatus(g);
			} else if (fadePhase == 3) {
				// Phase 3: the black cover shrinks by 5 pixels per frame while fadeProgress runs
				// from 0 to 55, which takes 12 frames and ends with the bar full.
				if (fadeProgress - 1 < 55) {
					g.setColor(0, 0, 0);
					g.fillRect(1, (viewHeight - 58) / 2, 4, 55 - fadeProgress + 1);
					fadeProgress += 5;
				}
			}
			fadeStep++;
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(254, 254, 254);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 19, 2, Graphics.TOP | Graphics.RIGHT);
			g.setColor(0, 0, 82);
			g.drawString(Integer.toString(score * 10), viewWidth / 2 + 18, 1, Graphics.TOP | Graphics.RIGHT);
			if (fadePhase == 3) {
				drawStatus(g);
				g.setColor(254, 254, 254);
				if (frameTick % 2 == 0) {
					g.drawString("请按任意键", viewWidth / 2, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
				}
				// Input is unlocked from the frame phase 3 starts; keyPressed still waits for
				// fadeProgress to leave 0.
				inputLocked = 0;
			}
			break;

		case 7:
			drawY = (screenHeight - 86) / 2;
			drawDialogBox(g, 2);
			g.setColor(255, 255, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString("最高分数", screenWidth / 2, drawY + 7, Graphics.TOP | Graphics.HCENTER);
			g.setColor(254, 254, 254);
			// bestStage is a stage index from 0 to 3, so it can index stageNumbers.
			g.drawString("第 " + stageNumbers[bestStage] + " 关", 20, drawY + 27, Graphics.TOP | Graphics.LEFT);
			g.drawString("分数 :   " + Integer.toString(bestScore * 10) + " 分", 20, drawY + 27 + 17, Graphics.TOP | Graphics.LEFT);
			break;

		case 8:
			// The ending draws and advances only on every other paint.
			frameTick = (frameTick + 1) % 2;
			if (frameTick == 0) {
				return;
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int lineY;
			if (creditsTimer < 45) {
				g.setColor(254, 254, 254);
				for (int i = 0; i < creditsText.length; i++) {
					lineY = screenHeight + i * 15 - (creditsTimer - 5) * 10;
					if (lineY > -15 && lineY < screenHeight) {
						g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						g.drawString(creditsText[i], viewOffsetX + 2, lineY, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				g.setColor(255, 255, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(hudTexts[2] + " " + stageNumbers[0], screenWidth / 2, (screenHeight - 73) / 2, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0, 255, 0);
				g.drawString(hudTexts[3], screenWidth / 2 - 15, (screenHeight - 73) / 2 + 12, Graphics.TOP | Graphics.LEFT);
				// The footer appears after step 50, when the timer stops and input unlocks.
				if (creditsTimer > 50) {
					g.setColor(254, 254, 254);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					g.drawString(hudTexts[4], screenWidth / 2, 94, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (creditsTimer > 50) {
				inputLocked = 0;
			} else {
				++creditsTimer;
				inputLocked = 1;
			}
			break;

		case 9:
			// Splash, drawn on every other paint: the first five drawn frames show the logo
			// (deathTimer 0 to 4), then three images show with input locked until creditsTimer
			// reaches 10, then the story scrolls until creditsTimer passes 50.
			frameTick = (frameTick + 1) % 2;
			if (frameTick == 0) {
				return;
			}
			g.setColor(0, 64, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(254, 254, 254);
			if (deathTimer < 5) {
				deathTimer++;
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, getWidth() / 2 - logoImage.getWidth() / 2,
						getHeight() / 2 - logoImage.getHeight() / 2, 0);
			} else if (creditsTimer >= 10) {
				inputLocked = 0;
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				for (int i = 0; i < storyText.length; i++) {
					lineY = screenHeight + i * 15 - (creditsTimer - 5) * 10;
					if (lineY > -15 && lineY < screenHeight) {
						g.drawString(storyText[i], viewOffsetX + 2, lineY, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (creditsTimer > 50) {
					gameState = 16;
				}
			} else {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				inputLocked = 1;
				g.drawImage(qummImage, getWidth() / 2 - qummImage.getWidth() / 2, 20, 0);
				g.drawImage(ciImage, getWidth() / 2 - ciImage.getWidth() / 2, 58, 0);
				g.drawImage(techronImage, getWidth() / 2 - techronImage.getWidth() / 2, 105, 0);
			}
			creditsTimer++;
			break;

		case 12: // About
			// Loads the ten about images on every paint of this state; state 16 releases them.
			try {
				loadImageSet(aboutImages, "imgAbout", 0, 9);
			} catch (Exception exception4) {
			}
			g.setColor(0, 160, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(aboutImages[0], 7, 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[1], 7, 2 + 13, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[2], 7, 2 + 13 * 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[3], 7, 2 + 13 * 3, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[4], 7, 2 + 13 * 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[5], 7, 2 + 13 * 5, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[6], 7, 2 + 13 * 6, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[7], 7, 2 + 13 * 7, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[8], 7, 2 + 13 * 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutImages[9], 7, 2 + 13 * 9, Graphics.TOP | Graphics.LEFT);
			break;

		case 13: // In-game menu
			drawY = (screenHeight - 86) / 2;
			drawDialogBox(g, 3);
			g.setColor(255, 255, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			for (int i = 0; i < gameMenuOrder.length; i++) {
				g.drawString((i + 1) + "." + menuLabels[gameMenuOrder[i]], 26, drawY + 7 + 13 * i, Graphics.TOP | Graphics.LEFT);
			}
			// Sound on or off, drawn on row 2 (y offset 26).
			g.drawString(hudTexts[1 - soundEnabled], 86, drawY + 7 + 26, Graphics.TOP | Graphics.LEFT);
			g.drawImage(bulletImages[15], 12, drawY + 9 + 13 * selectedItem, Graphics.TOP | Graphics.LEFT);
			break;

		case 14: // Options menu
			drawY = (screenHeight - 86) / 2;
			drawDialogBox(g, 2);
			g.setColor(255, 255, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(menuLabels[3], screenWidth / 2, drawY + 7, Graphics.TOP | Graphics.HCENTER);
			g.setColor(254, 254, 254);
			for (int i = 0; i < optionMenuOrder.length; i++) {
				g.drawString((i + 1) + "." + menuLabels[optionMenuOrder[i]], 26, drawY + 30 + 13 * i, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString(hudTexts[1 - soundEnabled], 86, drawY + 30 + 13, Graphics.TOP | Graphics.LEFT);
			g.drawImage(bulletImages[15], 12, drawY + 32 + 13 * selectedItem, Graphics.TOP | Graphics.LEFT);
			break;

		case 15: // Pause
			drawX = (screenWidth - 60) / 2;
			drawY = (screenHeight - 20) / 2;
			g.setColor(0, 0, 0);
			g.fillRect(drawX, drawY, 60, 18);
			g.setColor(0, 0, 255);
			g.fillRect(drawX + 1, drawY + 1, 57, 15);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(254, 254, 254);
			g.drawString(helpTexts[19], screenWidth / 2, drawY + 3, Graphics.TOP | Graphics.HCENTER);
			break;

		case 16: // Cleanup / restart
			// Drops per-stage sets, the about images and the splash images. The splash state is
			// entered only from run, so its images are not needed again.
			if (middleBossUpImages[0] != null)
				releaseImages(middleBossUpImages);
			if (stage3BossUpImages[0] != null)
				releaseImages(stage3BossUpImages);
			if (stage3BossDnImages[0] != null)
				releaseImages(stage3BossDnImages);
			if (stage2BossImages[0] != null)
				releaseImages(stage2BossImages);
			if (enemyUpImages[0] != null)
				releaseImages(enemyUpImages);
			if (enemyDownImages[0] != null)
				releaseImages(enemyDownImages);
			if (stage4BossImages[0] != null)
				releaseImages(stage4BossImages);
			if (stage4MiddleImages[0] != null)
				releaseImages(stage4MiddleImages);
			if (aboutImages[0] != null)
				releaseImages(aboutImages);
			if (ciImage != null)
				ciImage = null;
			if (logoImage != null)
				logoImage = null;
			if (qummImage != null)
				qummImage = null;
			if (techronImage != null)
				techronImage = null;
			System.gc();
			gameState = 0;
			break;
		}
	}

	/**
	 * style 1 draws the help box with an inner panel; 2 and above draw a plain box 15 px taller
	 * per step (2 gives 63, 3 gives 78). It overwrites drawY, so text placed after the call uses
	 * the box's top.
	 */
	public final void drawDialogBox(Graphics g, int style) {
		if (style == 1) {
			drawY = (screenHeight - 86) / 2;
			g.setColor(0, 160, 255);
			g.drawRect(7, drawY, 110, 83);
			g.setColor(4, 70, 140);
			g.fillRect(8, drawY + 1, 109, 82);
			g.setColor(70, 70, 255);
			g.fillRect(11, drawY + 3, 103, 60);
		} else {
			drawY = (screenHeight - 66) / 2;
			g.setColor(0, 160, 255);
			g.drawRect(7, drawY, 110, 63 + (style - 2) * 15);
			g.setColor(4, 70, 140);
			g.fillRect(8, drawY + 1, 109, 62 + (style - 2) * 15);
		}
	}

	/**
	 * Returns 0 to bound - 1 for the bounds used here (3, 10 and 12). The top 16 random bits are
	 * divided by 65535 / bound, and the single top value that reaches bound is pulled down. With
	 * bound 10 the divisor is 6553, and 65535 gives 10, which becomes 9.
	 */
	public final int randomInt(int bound) {
		int x = random.nextInt() >>> 16 & 0xffff;
		int y = 0xffff / bound;
		x = x / y;
		if (x == bound) {
			x--;
		}
		return x;
	}

	/**
	 * Rows or columns out of range read as 0, which is empty and passable, so checks at the map
	 * edge never block.
	 */
	private final int getMapTile(int row, int col) {
		int result = 0;
		if (row >= 0 && col >= 0 && row <= 86 && col <= 9) {
			result = mapGrid[row][col];
		}
		return result;
	}

	/**
	 * Redraws the whole field into offscreenImage: the background, one 12-pixel tile per cell for
	 * rows from startRow onward, and then the HUD column.
	 */
	private final void renderMap(int startRow, int startCol) {
		int viewColCount = 10;
		offscreenGraphics.setColor(stageBgColors[stageIndex][0], stageBgColors[stageIndex][1],
				stageBgColors[stageIndex][2]);
		offscreenGraphics.setClip(0, 0, viewWidth, viewHeight);
		offscreenGraphics.fillRect(0, 0, viewWidth, viewHeight);
		for (int i = 0; i < viewHeight / 12; i++) {
			for (int j = 0; j < viewColCount; j++) {
				int tileIndex = getMapTile(i + startRow, j);
				// Tiles 1 to 61 map to mapTileImages[tile - 1]; 0 and larger values leave the
				// background showing.
				if (tileIndex > 0 && tileIndex <= 61) {
					offscreenGraphics.drawImage(mapTileImages[tileIndex - 1], j * 12, i * 12,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// The HUD column is centred vertically beside the field; each frame, paint blacks out the
		// lost health over it.
		drawY = (viewHeight - 58) / 2;
		offscreenGraphics.setColor(0, 0, 0);
		offscreenGraphics.drawRect(0, drawY, 5, 58);
		for (int i = 0; i < hudRects.length; i++) {
			offscreenGraphics.setColor(hudRects[i][0], hudRects[i][1], hudRects[i][2]);
			offscreenGraphics.fillRect(hudRects[i][3], drawY + hudRects[i][4], hudRects[i][5], hudRects[i][6]);
		}
		redrawFlag = 0;
	}

	/**
	 * Starts one volley for the current weapon in the next bullet slots, unless the player is dead
	 * or fireLock is set.
	 */
	private final void fireBullet() {
		int dx = 0;
		int dy = 0;
		if (playerMode == 2) {
			return;
		}
		if (fireLock == 1) {
			return;
		}
		fireLock = 1;
		// Spread: three bullets in lanes 0, 1 and 2 from the same point, costing one ammo per
		// volley.
		if (weaponType == 3) {
			playSound(11);
			for (loopIndex = 2; loopIndex <= 4; loopIndex++) {
				bulletActive[bulletIndex] = 1;
				bulletDir[bulletIndex] = playerFrame / 2;
				bulletX[bulletIndex] = playerX + spawnOffsetX[0][playerFrame / 2];
				bulletY[bulletIndex] = playerY + spawnOffsetY[0][playerFrame / 2];
				bulletAge[bulletIndex] = 0;
				bulletKind[bulletIndex] = loopIndex - 2;
				bulletKind2[bulletIndex] = 2;
				bulletIndex++;
				if (bulletIndex == 20) {
					bulletIndex = 0;
				}
			}
			weaponAmmo--;
			if (weaponAmmo == 0) {
				weaponType = 1;
			}
		} else if (weaponType == 2) {
			playSound(9);
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
				bulletActive[bulletIndex] = 1;
				bulletDir[bulletIndex] = playerFrame / 2;
				// The second bullet starts 7 pixels above the first, or 7 pixels to its left when
				// facing up (facing 2).
				if (playerFrame / 2 == 0) {
					dx = 0;
					dy = -7;
				} else if (playerFrame / 2 == 1) {
					dx = 0;
					dy = -7;
				} else if (playerFrame / 2 == 2) {
					dx = -7;
					dy = 0;
				} else if (playerFrame / 2 == 3) {
					dx = 0;
					dy = -7;
				} else if (playerFrame / 2 == 4) {
					dx = 0;
					dy = -7;
				}
				bulletX[bulletIndex] = playerX + spawnOffsetX[0][playerFrame / 2] + loopIndex * dx;
				bulletY[bulletIndex] = playerY + spawnOffsetY[0][playerFrame / 2] + loopIndex * dy;
				bulletAge[bulletIndex] = 0;
				bulletKind[bulletIndex] = 0;
				bulletKind2[bulletIndex] = 0;
				bulletIndex++;
				if (bulletIndex == 20) {
					bulletIndex = 0;
				}
			}
			weaponAmmo--;
			if (weaponAmmo == 0) {
				weaponType = 1;
			}
		}
		// When a weapon 2 or 3 volley empties the ammo, weaponType is already 1 here, so that same
		// press also fires a single shot.
		if (weaponType == 1 || weaponType == 4) {
			if (weaponType == 1) {
				playSound(3);
			} else if (weaponType == 4) {
				playSound(10);
			}
			bulletActive[bulletIndex] = 1;
			bulletDir[bulletIndex] = playerFrame / 2;
			// weaponType / 4 picks spawn row 0 for weapon 1 and row 1 for weapon 4.
			bulletX[bulletIndex] = playerX + spawnOffsetX[weaponType / 4][playerFrame / 2];
			bulletY[bulletIndex] = playerY + spawnOffsetY[weaponType / 4][playerFrame / 2];
			bulletAge[bulletIndex] = 0;
			bulletKind[bulletIndex] = 0;
			bulletKind2[bulletIndex] = 0;
			bulletIndex++;
			if (bulletIndex == 20) {
				bulletIndex = 0;
			}
		}
	}

	/**
	 * Each throw uses one grenade; the caller checks that grenadeCount is above 0.
	 */
	private final void throwGrenade() {
		grenadeActive = 1;
		grenadeFrame = playerFrame / 2;
		grenadeX = playerX;
		grenadeY = playerY;
		grenadeTick = 0;
		grenadeCount--;
	}

	/**
	 * Starts a bomb 30 pixels below the enemy's top in the next of five slots, overwriting the
	 * oldest when all are in use.
	 */
	private final void dropBomb(int idx) {
		bombActive[bombIndex] = 1;
		// Kinds 3 and up, except 5, pass enemyDirIdx unchanged; the others pass it halved.
		if (enemyKind[idx] >= 3 && enemyKind[idx] != 5) {
			bombDir[bombIndex] = enemyDirIdx[idx];
		} else {
			bombDir[bombIndex] = enemyDirIdx[idx] / 2;
		}
		bombX[bombIndex] = enemyX[idx];
		bombY[bombIndex] = enemyY[idx] + 30;
		bombFrame[bombIndex] = 0;
		bombIndex++;
		if (bombIndex == 5) {
			bombIndex = 0;
		}
	}

	/**
	 * Spawns shots for the enemy at index according to its pattern (enemyType): patterns 1, 4 and
	 * 5 fire one shot, 2 fires two shots in a line, 3 a three-lane spread, and 6 a pair of
	 * stationary blasts; any other pattern fires nothing. Shots go into the next effect slots
	 * round robin, and patterns 1 to 3 also draw a muzzle flash with gfx.
	 */
	private final void fireEnemyShots(int index, Graphics gfx) {
		int a = 0;
		int b = 0;
		if (enemyType[index] != 1 && enemyType[index] != 4 && enemyType[index] != 5) {
			if (enemyType[index] == 2) {
				for (int i = 0; i < 2; i++) {
					effectActive[effectIndex] = 1;
					int var = 0;
					if (enemyKind[index] >= 3 && enemyKind[index] != 5) {
						var = enemyDirIdx[index];
					} else {
						var = enemyDirIdx[index] / 2;
					}
					effectDir[effectIndex] = var;
					// The second shot is placed 7 pixels left when enemyDirIdx / 2 is 0 or 1, and
					// 7 pixels right when it is 2.
					if (enemyDirIdx[index] / 2 == 0) {
						a = -7;
						b = 0;
					} else if (enemyDirIdx[index] / 2 == 1) {
						a = -7;
						b = 0;
					} else if (enemyDirIdx[index] / 2 == 2) {
						a = 7;
						b = 0;
					}
					effectX[effectIndex] = enemyX[index] + spriteOffsetX[enemyKind[index]][var] + i * a;
					effectY[effectIndex] = enemyY[index] + spriteOffsetY[enemyKind[index]][var] + i * b;
					effectKind[effectIndex] = 0;
					effectAge[effectIndex] = 0;
					effectType[effectIndex] = 1;
					gfx.drawImage(bulletImages[21 + var], enemyX[index] + spriteOffsetX[14][var],
							enemyY[index] + spriteOffsetY[14][var], Graphics.TOP | Graphics.LEFT);
					effectIndex++;
					if (effectIndex == 20) {
						effectIndex = 0;
					}
				}

			} else if (enemyType[index] == 3) {
				for (int i = 2; i <= 4; i++) {
					effectActive[effectIndex] = 1;
					int var = 0;
					if (enemyKind[index] >= 3 && enemyKind[index] != 5 && enemyKind[index] != 13) {
						var = enemyDirIdx[index];
					} else {
						var = enemyDirIdx[index] / 2;
					}
					effectDir[effectIndex] = var;
					effectX[effectIndex] = enemyX[index] + spriteOffsetX[enemyKind[index]][var];
					effectY[effectIndex] = enemyY[index] + spriteOffsetY[enemyKind[index]][var];
					effectKind[effectIndex] = i - 2;
					effectAge[effectIndex] = 0;
					effectType[effectIndex] = 2;
					// Kinds 6 and 7 fire the longer-lived type 3 shot.
					if (enemyKind[index] == 6 || enemyKind[index] == 7) {
						effectType[effectIndex] = 3;
					}
					gfx.drawImage(bulletImages[21 + var], enemyX[index] + spriteOffsetX[14][var],
							enemyY[index] + spriteOffsetY[14][var], Graphics.TOP | Graphics.LEFT);
					effectIndex++;
					if (effectIndex == 20) {
						effectIndex = 0;
					}
				}

			} else if (enemyType[index] == 6) {
				if (playerMode != 2) {
					playSound(5);
				}
				// Each volley raises bossAlive by 2 and places its shots at steps bossAlive - 1
				// and bossAlive, 10 pixels per step on each axis from the muzzle, so volleys march
				// outward: the first lands at steps 0 and 1, the second at steps 2 and 3.
				bossAlive++;
				for (int i = bossAlive - 1; i <= bossAlive; i++) {
					effectActive[effectIndex] = 1;
					int var = enemyDirIdx[index] / 2;
					effectDir[effectIndex] = var;
					// By facing, the steps point down-left, straight down or down-right.
					if (enemyDirIdx[index] / 2 == 0) {
						a = -10;
						b = 10;
					} else if (enemyDirIdx[index] / 2 == 1) {
						a = 0;
						b = 10;
					} else if (enemyDirIdx[index] / 2 == 2) {
						a = 10;
						b = 10;
					}
					effectX[effectIndex] = enemyX[index] + spriteOffsetX[enemyKind[index]][var] + i * a;
					effectY[effectIndex] = enemyY[index] + spriteOffsetY[enemyKind[index]][var] + i * b;
					effectKind[effectIndex] = 0;
					effectAge[effectIndex] = 0;
					effectType[effectIndex] = 6;
					effectIndex++;
					if (effectIndex == 20) {
						effectIndex = 0;
					}
				}
				bossAlive++;
			}

		} else {
			effectActive[effectIndex] = 1;
			int var = 0;
			if (enemyKind[index] >= 3 && enemyKind[index] != 5) {
				var = enemyDirIdx[index];
			} else {
				var = enemyDirIdx[index] / 2;
			}
			effectDir[effectIndex] = var;
			effectX[effectIndex] = enemyX[index] + spriteOffsetX[enemyKind[index]][var];
			effectY[effectIndex] = enemyY[index] + spriteOffsetY[enemyKind[index]][var];
			effectKind[effectIndex] = 0;
			effectAge[effectIndex] = 0;
			effectType[effectIndex] = 0;
			// Patterns 4 and 5 use their own fast effect types and draw no flash.
			if (enemyType[index] == 4 || enemyType[index] == 5) {
				effectType[effectIndex] = enemyType[index];
			} else {
				gfx.drawImage(bulletImages[21 + var + (enemyType[index] / 4) * 3],
						enemyX[index] + spriteOffsetX[14 + enemyType[index] / 4][var],
						enemyY[index] + spriteOffsetY[14 + enemyType[index] / 4][var],
						Graphics.TOP | Graphics.LEFT);
			}
			effectIndex++;
			if (effectIndex == 20) {
				effectIndex = 0;
			}
		}
	}

	/**
	 * Per-frame x step of a player bullet by lane (kind 0 to 2) and facing (0 left to 4 right);
	 * speedBonus adds to the main axis. Facing up (2), lane 0 moves (0, -7), lane 1 moves (-7, -7)
	 * and lane 2 moves (+7, -7).
	 */
	private final int getDeltaX(int kind, int direction, int speedBonus) {
		int deltaX = 0;
		if (kind == 0) {
			if (direction == 0) {
				deltaX -= 7 + speedBonus;
			} else if (direction == 1) {
				deltaX -= 5 + speedBonus;
			} else if (direction == 2) {
				deltaX += 0;
			} else if (direction == 3) {
				deltaX += 5 + speedBonus;
			} else if (direction == 4) {
				deltaX += 7 + speedBonus;
			}
		} else if (kind == 1) {
			if (direction == 0) {
				deltaX -= 7 + speedBonus;
			} else if (direction == 1) {
				deltaX -= 5 + speedBonus;
			} else if (direction == 2) {
				deltaX -= 7;
			} else if (direction == 3) {
				deltaX += 5 + speedBonus;
			} else if (direction == 4) {
				deltaX += 7 + speedBonus;
			}
		} else if (kind == 2) {
			if (direction == 0) {
				deltaX -= 7 + speedBonus;
			} else if (direction == 1) {
				deltaX -= 5 + speedBonus;
			} else if (direction == 2) {
				deltaX += 7;
			} else if (direction == 3) {
				deltaX += 5 + speedBonus;
			} else if (direction == 4) {
				deltaX += 7 + speedBonus;
			}
		}
		return deltaX;
	}

	/**
	 * The y half of the same table. Facing left, lane 1 moves (-7, +7) and lane 2 moves (-7, -7).
	 */
	private final int getDeltaY(int kind, int direction, int speedBonus) {
		int deltaY = 0;
		if (kind == 0) {
			if (direction == 0 || direction == 4) {
				deltaY += 0;
			} else if (direction == 1 || direction == 3) {
				deltaY -= 5 + speedBonus;
			}
			if (direction == 2) {
				deltaY -= 7 + speedBonus;
			}
		} else if (kind == 1) {
			if (direction == 0 || direction == 4) {
				deltaY += 7;
			} else if (direction == 1 || direction == 3) {
				deltaY -= -2 + speedBonus;
			} else if (direction == 2) {
				deltaY -= 7 + speedBonus;
			}
		} else if (kind == 2) {
			if (direction == 0 || direction == 4) {
				deltaY -= 7;
			} else if (direction == 1 || direction == 3) {
				deltaY -= 12 + speedBonus;
			} else if (direction == 2) {
				deltaY -= 7 + speedBonus;
			}
		}
		return deltaY;
	}

	/**
	 * Gives the per-frame step of enemy shots: kind is the spread (effectKind, 0 to 2) and
	 * direction the facing (effectDir, 0 to 2). With spread 0, facing 0 moves (-5, +5), 1 moves
	 * (0, +7) and 2 moves (+5, +5), so enemy shots travel downward.
	 */
	private final int getShotDeltaX(int kind, int direction, int speedBonus) {
		int deltaX = 0;
		if (kind == 0) {
			if (direction == 0) {
				deltaX -= 5 + speedBonus;
			} else if (direction == 1) {
				deltaX += 0;
			} else if (direction == 2) {
				deltaX += 5 + speedBonus;
			}
		} else if (kind == 1) {
			if (direction == 0) {
				deltaX -= 5;
			} else if (direction == 1) {
				deltaX -= 7;
			} else if (direction == 2) {
				deltaX += 5;
			}
		} else if (kind == 2) {
			if (direction == 0) {
				deltaX -= 5;
			} else if (direction == 1) {
				deltaX += 7;
			} else if (direction == 2) {
				deltaX += 5;
			}
		}
		return deltaX;
	}

	/**
	 * The y half of the enemy shot table. Facing 1, lane 1 moves (-7, +7) and lane 2 moves (+7,
	 * +7), so a spread opens downward.
	 */
	private final int getShotDeltaY(int kind, int direction, int speedBonus) {
		int deltaY = 0;
		if (kind == 0) {
			if (direction == 0 || direction == 2) {
				deltaY += 5 + speedBonus;
			} else if (direction == 1) {
				deltaY += 7 + speedBonus;
			}
		} else if (kind == 1) {
			if (direction == 0 || direction == 2) {
				deltaY -= 2;
			} else if (direction == 1) {
				deltaY += 7;
			}
		} else if (kind == 2) {
			if (direction == 0 || direction == 2) {
				deltaY += 12;
			} else if (direction == 1) {
				deltaY += 7;
			}
		}
		return deltaY;
	}

	/**
	 * Runs once per gameplay frame after everything has moved. It tests player bullets and the
	 * grenade against enemies, with scoring and drops, and then enemy shots, bombs and pickups
	 * against the player.
	 */
	private final void checkCollisions(Graphics g) {
		int inactive = 0;
		// Nothing collides once the player is dead.
		if (healthLeft <= 0) {
			return;
		}

		for (int enemy = 0; enemy < enemyCount; enemy++) {
			if (enemyActive[enemy] == 1) {
				// Player bullets vs enemy
				for (int bullet = 0; bullet < 20; bullet++) {
					// The bullet box is sized by the current weapon. A bullet is freed on its
					// first hit, so it damages at most one enemy.
					if (bulletActive[bullet] == 1 && bulletX[bullet] + hitBoxWidth[weaponType - 1] > enemyX[enemy]
							&& bulletX[bullet] < enemyX[enemy] + enemyW[enemy]
							&& bulletY[bullet] + 3 < enemyY[enemy] + enemyH[enemy]
							&& bulletY[bullet] + hitBoxHeight[weaponType - 1] > enemyY[enemy]) {
						enemyHealth[enemy]--;
						enemyHit[enemy] = 1;
						// Weapon 4 deals 3 damage per hit; the others deal 1.
						if (weaponType == 4) {
							enemyHealth[enemy] -= 2;
						}
						g.drawImage(bulletImages[24], bulletX[bullet] - 2, bulletY[bullet] - 8, 0);
						bulletActive[bullet] = 0;
					}
				}

				// Grenade vs enemy
				if (grenadeActive == 1 && grenadeTick > 8
						&& grenadeX - 16 <= enemyX[enemy] + enemyW[enemy]
						&& grenadeX + 17 >= enemyX[enemy]
						&& grenadeY - 33 <= enemyY[enemy] + enemyH[enemy]
						&& grenadeY >= enemyY[enemy]) {
					// The blast box spans from 16 pixels left to 17 pixels right of grenadeX and
					// 33 pixels above it, and deals 1 damage per frame while grenadeTick is above
					// 8.
					enemyHealth[enemy]--;
					enemyHit[enemy] = 1;
				}

				// Enemy death
				if (enemyHealth[enemy] <= 0) {
					enemyActive[enemy] = 0;
					enemyDying[enemy] = 1;

					// Score and drops
					if (enemyKind[enemy] == 0) {
						score += 5;
					} else if (enemyKind[enemy] == 1) {
						score += 10;
						// Kind 1 always drops a pickup: its own pattern number when that is above
						// 1, otherwise health with 5 chances in 12 and grenades with 7 in 12.
						if (enemyType[enemy] > 1) {
							pickupType[itemIndex] = enemyType[enemy];
						} else {
							if (randomInt(12) < 5) {
								pickupType[itemIndex] = 4; // Health
							} else {
								pickupType[itemIndex] = 5; // Grenades
							}
						}
						pickupX[itemIndex] = enemyX[enemy];
						pickupY[itemIndex] = enemyY[enemy] + enemyH[enemy] / 2;
						pickupFrame[itemIndex] = 0;
						itemIndex++;
						if (itemIndex >= 5) {
							itemIndex = 0;
						}
					} else if (enemyKind[enemy] == 2) {
						score += 15;
					} else if (enemyKind[enemy] == 3) {
						score += 20;
					} else if (enemyKind[enemy] == 4) {
						score += 30;
						pickupType[itemIndex] = 6; // Motor
						pickupX[itemIndex] = enemyX[enemy];
						pickupY[itemIndex] = enemyY[enemy];
						pickupFrame[itemIndex] = 0;
						itemIndex++;
						if (itemIndex >= 5) {
							itemIndex = 0;
						}
					} else if (enemyKind[enemy] >= 8 && enemyKind[enemy] <= 11) {
						score += 100;
					} else if (enemyKind[enemy] == 12) {
						score += 100;
						// Spawn the final boss
						addEnemy(4, 2, 13, 40, 131, 1, 0);
						// The spawned enemy's timer is staggered like those from
						// spawnEnemiesInView; flags 131 (0x83) make it roam with no bombs and the
						// spread pattern.
						enemyTimer[enemyCount] = (enemyCount + 3) % 4;
						if (enemyCount < 6) {
							enemyCount++;
						}
					}

					// Death sound by enemy type
					if (enemyKind[enemy] <= 2 && playerMode != 2) {
						playSound(4);
					} else if ((enemyKind[enemy] <= 4 || enemyKind[enemy] >= 8) && playerMode != 2) {
						playSound(2);
					}

					// Stage clear
					if (stageIndex == 0 && enemyKind[enemy] == 5 || enemyKind[enemy] == 6
							|| enemyKind[enemy] == 7 || enemyKind[enemy] == 13) {
						// Kind 5 ends the stage only on stage index 0; kinds 6, 7 and 13 end it on
						// any stage and give 300 points.
						score += 300;
						gameState = 5;
						redrawFlag = 1;
						bossX = enemyX[enemy];
						bossY = enemyY[enemy];
					}
				}
			}

			// Once every slot up to enemyCount is inactive, scrolling resumes and the slots are
			// freed.
			if (enemyActive[enemy] == 0) {
				inactive++;
			}
			if (inactive == enemyCount) {
				playerMode = 0;
				inactive = 0;
				enemyCount = 0;
			}
		}

		// Enemy effects vs player
		for (int effect = 0; effect < 20; effect++) {
			// The player box is trimmed by 1 pixel on each side, 2 at the top and 4 at the bottom.
			if (effectActive[effect] == 1 && effectX[effect] + hitBoxWidth[effectType[effect]] > playerX + 1
					&& effectX[effect] < playerX + playerWidth - 1
					&& effectY[effect] + hitBoxHeight[effectType[effect]] > playerY + 2
					&& effectY[effect] < playerY + playerHeight - 4) {
				// On foot, a shot costs 2 health; pattern 6 costs 1 and type 4 costs 3. On the
				// bike it costs one bike hit instead, and the last hit restores the saved weapon
				// and the on-foot size.
				if (bikeHits == 0) {
					healthLeft -= 2;
					if (effectType[effect] == 6) {
						healthLeft++;
					} else if (effectType[effect] == 4) {
						healthLeft--;
					}
				} else if (bikeHits > 0) {
					bikeHits--;
					if (bikeHits == 0) {
						weaponType = savedWeapon;
						playerWidth = 18;
						playerHeight = 30;
					}
				}
				g.drawImage(bulletImages[24], effectX[effect] - 2, effectY[effect] + 8, 0);
				// While bossAlive is above 0, a shot that hits stays active and can hit again on
				// the next frame.
				if (bossAlive == 0) {
					effectActive[effect] = 0;
				}
				hitFlag = 1;
			}
		}

		// Bomb vs player
		for (int bomb = 0; bomb < 5; bomb++) {
			// Bombs hurt only during blast frames, costing 1 health (or one bike hit) per frame of
			// overlap.
			if (bombActive[bomb] == 1 && bombFrame[bomb] > 8
					&& bombX[bomb] - 16 <= playerX + playerWidth
					&& bombX[bomb] + 17 >= playerX
					&& bombY[bomb] - 33 <= playerY + playerHeight
					&& bombY[bomb] >= playerY) {
				if (bikeHits == 0) {
					healthLeft--;
				} else if (bikeHits > 0) {
					bikeHits--;
					if (bikeHits == 0) {
						weaponType = savedWeapon;
						playerWidth = 18;
						playerHeight = 30;
					}
				}
				hitFlag = 1;
			}
		}

		// Pickup item vs player
		for (int pickup = 0; pickup < 5; pickup++) {
			// The player's reach is 18 by 25 pixels plus the pickup type's range. At most one item
			// of types 2 to 5 is taken per frame, because each of those branches returns.
			if (playerX <= pickupX[pickup] + pickupRangeX[pickupType[pickup]]
					&& pickupX[pickup] <= playerX + 18
					&& playerY <= pickupY[pickup] + pickupRangeY[pickupType[pickup]]
					&& pickupY[pickup] <= playerY + 25) {
				if (pickupType[pickup] >= 2 && pickupType[pickup] <= 3) {
					if (bikeHits == 0) {
						weaponType = pickupType[pickup];
						weaponAmmo = 20;
					} else {
						// While riding, the new weapon waits in savedWeapon; its 20 ammo is set
						// now.
						savedWeapon = pickupType[pickup];
						weaponAmmo = 20;
					}
					if (playerMode != 2) {
						playSound(7);
					}
					pickupType[pickup] = 1;
					return;
				}
				if (pickupType[pickup] == 4) {
					// Health is not capped here; paint clamps it to 55 before drawing.
					healthLeft += 6;
					pickupType[pickup] = 1;
					if (playerMode != 2) {
						playSound(1);
					}
					return;
				}
				if (pickupType[pickup] == 5) {
					grenadeCount += 3;
					pickupType[pickup] = 1;
					if (playerMode != 2) {
						playSound(1);
					}
					return;
				}
				// The bike replaces the weapon with weapon 4 and gives 15 hits. Ammo is cleared,
				// and savedWeapon keeps its last value.
				if (pickupType[pickup] == 6) {
					weaponType = 4;
					bikeHits = 15;
					playerWidth = 36;
					playerHeight = 24;
					weaponAmmo = 0;
					pickupType[pickup] = 1;
					if (playerMode != 2) {
						playSound(7);
					}
				}
			}
		}
	}

	/**
	 * Stage-clear panel showing the health bonus, the grenades left with the grenade bonus, and
	 * their sum, all in score units.
	 */
	private final void drawStatus(Graphics g) {
		g.setColor(192, 168, 0);
		g.drawRect(16, 26, 87, 60);
		g.setColor(0, 0, 0);
		g.drawRect(104, 27, 1, 61);
		g.setColor(128, 128, 0);
		g.fillRect(17, 27, 86, 59);
		g.setColor(0, 0, 0);
		g.drawRect(18, 87, 85, 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 0);
		g.drawString("生命", 30, 35, Graphics.TOP | Graphics.LEFT);
		g.setColor(254, 254, 254);
		g.drawString(Integer.toString(healthBonus), 70, 35, Graphics.TOP | Graphics.LEFT);
		g.drawImage(itemImages[3], 30, 50, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 0);
		g.drawString(Integer.toString(grenadeCount), 42, 49, Graphics.TOP | Graphics.LEFT);
		g.setColor(254, 254, 254);
		g.drawString(Integer.toString(ammoBonus), 70, 49, Graphics.TOP | Graphics.LEFT);
		g.setColor(254, 254, 254);
		g.drawLine(20, 63, 99, 63);
		g.setColor(0, 0, 0);
		g.drawLine(20, 64, 99, 64);
		g.setColor(254, 254, 254);
		g.drawString(Integer.toString(ammoBonus + healthBonus), 70, 69, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the player 6 pixels in direction 0 up, 1 left, 2 right or 3 down, and flips the
	 * walk-frame bit on success. Walls are checked only when the leading edge sits on a 12-pixel
	 * tile line, which happens every second step.
	 */
	private final void movePlayer(int direction) {
		switch (direction) {
		case 0: // Up
			// Moving up checks the tile row above both columns the 18-pixel body covers.
			if (playerX / 12 + 1 <= 15 && playerY % 12 == 0
					&& (getMapTile(mapRowOffset + playerY / 12 - 1, playerX / 12) > 4
							|| getMapTile(mapRowOffset + playerY / 12 - 1, playerX / 12 + 1) > 4)) {
				return;
			}
			playerY -= 6;
			if (playerFrame % 2 == 0) {
				playerFrame++;
			} else {
				playerFrame--;
			}
			break;

		case 1: // Left
			if (playerX <= 0) {
				return;
			}
			// Moving left stops at x 0, or at a blocking tile left of either of the body's two
			// tile rows.
			if (playerX / 12 - 1 >= 0 && playerX % 12 == 0
					&& (getMapTile(mapRowOffset + playerY / 12, playerX / 12 - 1) > 4
							|| getMapTile(mapRowOffset + playerY / 12 + 1, playerX / 12 - 1) > 4)) {
				return;
			}
			playerX -= 6;
			if (playerFrame % 2 == 0) {
				playerFrame++;
			} else {
				playerFrame--;
			}
			break;

		case 2: // Right
			// Moving right stops at the field edge, using the current width, so the bike stops
			// earlier.
			if (playerX + playerWidth >= viewWidth) {
				return;
			}
			if ((playerX + playerWidth) / 12 <= 15 && (playerX + playerWidth) % 12 == 0
					&& (getMapTile(mapRowOffset + playerY / 12, (playerX + playerWidth) / 12) > 4
							|| getMapTile(mapRowOffset + playerY / 12 + 1, (playerX + playerWidth) / 12) > 4)) {
				return;
			}
			playerX += 6;
			if (playerFrame % 2 == 0) {
				playerFrame++;
			} else {
				playerFrame--;
			}
			break;

		case 3: // Down
			// Moving down checks the tile under the feet at y + 24, in both columns.
			if (playerY + playerHeight / 2 >= screenHeight) {
				return;
			}
			if (playerX / 12 + 1 > 15 || playerY / 12 >= 10) {
				return;
			}
			if (getMapTile(mapRowOffset + (playerY + 24) / 12, playerX / 12) > 4
					|| getMapTile(mapRowOffset + (playerY + 24) / 12, playerX / 12 + 1) > 4) {
				return;
			}
			playerY += 6;
			if (playerFrame % 2 == 0) {
				playerFrame++;
			} else {
				playerFrame--;
			}
			break;
		}
	}

	/**
	 * Advances the view by one map row (12 pixels); only direction 0 is handled.
	 */
	private final void scrollMap(int direction) {
		switch (direction) {
		case 0: // Up
			if (mapRowOffset == 0) {
				return;
			}
			// The scroll is refused when a tile in the row above the player blocks, in either of
			// its two columns.
			if (mapGrid[mapRowOffset + playerY / 12 - 1][playerX / 12] > 4
					|| mapGrid[mapRowOffset + playerY / 12 - 1][playerX / 12 + 1] > 4) {
				return;
			}
			mapRowOffset--;
			// The player is pushed back down toward y 84 by 6 pixels per scroll.
			if (playerY < 84) {
				playerY += 6;
			}
			if (playerFrame % 2 == 0) {
				playerFrame++;
			} else {
				playerFrame--;
			}
			// Objects in map space shift down 12 pixels so they keep their place on the scrolled
			// map: pickups, the grenade, bombs and enemy shots.
			for (int i = 0; i < 5; i++) {
				if (pickupType[i] > 1) {
					pickupY[i] += 12;
				}
			}
			if (grenadeActive == 1) {
				grenadeY += 12;
			}
			for (int i = 0; i < 5; i++) {
				if (bombActive[i] == 1) {
					bombY[i] += 12;
				}
			}
			for (int i = 0; i < 20; i++) {
				effectY[i] += 12;
			}

			// At rows 5 to 1, input is locked and the player is steered 6 pixels per frame toward
			// x 42.
			if (mapRowOffset <= 5 && mapRowOffset > 0) {
				inputLocked = 1;
				if (playerX < 42) {
					playerX += 6;
				} else if (playerX > 42) {
					playerX -= 6;
				} else {
					playerX = 42;
				}
				// At row 2 the last spawn entry's column is set to 4, which is x 48.
				if (mapRowOffset == 2) {
					mapEnemies[mapEnemies.length - 1][0] = 4;
				}
			}
			// Spawns entries that have come into view and marks the map for redraw.
			spawnEnemiesInView();
			redrawFlag = 1;
			break;
		}
	}

	/**
	 * Spawns each unspawned entry whose map row is inside the view, filling enemy slots from
	 * enemyCount upward.
	 */
	private final void spawnEnemiesInView() {
		int i;
		// The scan stops at the first entry more than one row above the top of the view, which
		// relies on rows being stored in descending order.
		for (i = 0; i < mapEnemies.length && mapEnemies[i][1] >= mapRowOffset - 1; i++) {
			if (mapEnemies[i][1] < mapRowOffset + tileRows && mapEnemies[i][5] != 0) {
				addEnemy(mapEnemies[i][0], mapEnemies[i][1], mapEnemies[i][2], mapEnemies[i][3],
						mapEnemies[i][4], mapEnemies[i][5], mapRowOffset);
				// addEnemy zeroes the timer; this stagger gives slots 0 to 3 starting timers of 3,
				// 0, 1 and 2.
				enemyTimer[enemyCount] = (enemyCount + 3) % 4;
				mapEnemies[i][5] = 0;
				// enemyCount is never raised past 5; the spawn after that ends the scan.
				if (enemyCount < 5) {
					enemyCount++;
				} else {
					break;
				}
			}
		}
		// If the entry just before the point where the scan stopped has kind 8 or above, the
		// outward spread of kinds 8 to 11 starts.
		if (i != 0 && mapEnemies[i - 1][2] >= 8) {
			secondPhase = 1;
		}
		// Any enemy present stops free scrolling.
		if (enemyCount > 0) {
			playerMode = 1;
		}
	}

	/**
	 * Fills slot enemyCount from a spawn entry but leaves enemyCount for the callers to raise. The
	 * position comes from the column and from the row relative to mapRowOffset, at 12 pixels per
	 * cell.
	 */
	private final void addEnemy(int col, int row, int kind, int health, int flags, int spawnFlag, int mapRowOffset) {
		// Flags example: 0x93 gives a roaming enemy with 1 bomb and pattern 3.
		enemyFlag[enemyCount] = (flags & 0x80) == 0 ? 0 : 1;
		enemyDrops[enemyCount] = (flags & 0x70) >> 4;
		enemyType[enemyCount] = flags & 0xf;
		enemyKind[enemyCount] = kind;
		enemyHealth[enemyCount] = health;
		enemyX[enemyCount] = col * 12;
		enemyY[enemyCount] = (row - mapRowOffset) * 12;
		// Kind 5 on stage index 0, and row 2 entries on stage index 1, start 42 pixels above the
		// field and slide in during the boss entrance.
		if (stageIndex == 0 && enemyKind[enemyCount] == 5 || stageIndex == 1 && row == 2) {
			enemyY[enemyCount] = -42;
		}
		// Fixed enemies are first clamped near screenHeight; the loop below then steps any
		// coordinate still at or past it back 6 pixels at a time.
		if (enemyFlag[enemyCount] == 0) {
			if (enemyX[enemyCount] >= screenHeight) {
				enemyX[enemyCount] = screenHeight - 6;
			}
			if (enemyY[enemyCount] >= screenHeight) {
				enemyY[enemyCount] = screenHeight - 12;
			}
		}
		enemyW[enemyCount] = enemyWidth[enemyKind[enemyCount]];
		enemyH[enemyCount] = enemyHeight[enemyKind[enemyCount]];
		while (enemyX[enemyCount] >= screenHeight || enemyY[enemyCount] >= screenHeight) {
			if (enemyX[enemyCount] >= screenHeight) {
				enemyX[enemyCount] -= 6;
			}
			if (enemyY[enemyCount] >= screenHeight) {
				enemyY[enemyCount] -= 6;
			}
		}
		// Kinds 3 and 6 to 13 start at facing 1, the middle of three; kinds 0 to 2, 4 and 5 start
		// at 2.
		if (enemyKind[enemyCount] >= 3 && enemyKind[enemyCount] != 4 && enemyKind[enemyCount] != 5) {
			enemyDirIdx[enemyCount] = 1;
		} else {
			enemyDirIdx[enemyCount] = 2;
		}
		enemyTimer[enemyCount] = 0;
		enemyActive[enemyCount] = 1;
		enemyShooting[enemyCount] = 0;
		enemyDropFlag[enemyCount] = 0;
		enemyDying[enemyCount] = 0;
		enemyDeathFrame[enemyCount] = 0;
		enemyHit[enemyCount] = 0;
		enemyOffscreen[enemyCount] = 0;
		// Kinds 0 and 1 get shorter periods on later stages, so kind 0 acts every 15 updates on
		// stage index 0 but every 8 on stage index 3.
		switch (enemyKind[enemyCount]) {
		default:
			break;

		case 0:
			if (stageIndex == 0) {
				enemyPeriod[enemyCount] = 15;
			} else if (stageIndex == 1) {
				enemyPeriod[enemyCount] = 13;
			} else if (stageIndex == 2) {
				enemyPeriod[enemyCount] = 11;
			} else if (stageIndex == 3) {
				enemyPeriod[enemyCount] = 8;
			}
			break;

		case 1:
			if (stageIndex == 0) {
				enemyPeriod[enemyCount] = 10;
			} else if (stageIndex == 1) {
				enemyPeriod[enemyCount] = 9;
			} else if (stageIndex == 2) {
				enemyPeriod[enemyCount] = 8;
			} else if (stageIndex == 3) {
				enemyPeriod[enemyCount] = 5;
			}
			break;

		case 2:
			enemyPeriod[enemyCount] = 20;
			break;

		case 3:
			enemyPeriod[enemyCount] = 12;
			break;

		case 4:
			enemyPeriod[enemyCount] = 10;
			break;

		case 5:
			enemyPeriod[enemyCount] = 4;
			break;

		case 6:
			enemyPeriod[enemyCount] = 4;
			break;

		case 7:
			enemyPeriod[enemyCount] = 4;
			break;

		case 8:
			enemyPeriod[enemyCount] = 8;
			break;

		case 9:
			enemyPeriod[enemyCount] = 8;
			break;

		case 10:
			enemyPeriod[enemyCount] = 8;
			break;

		case 11:
			enemyPeriod[enemyCount] = 8;
			break;

		case 12:
			enemyPeriod[enemyCount] = 8;
			break;

		case 13:
			enemyPeriod[enemyCount] = 5;
			break;
		}
	}

	/**
	 * The moveWeightsX row is chosen by column (x + 12) / 12 and holds weights out of 10 for +6, 0
	 * and -6. In column 1 (x 0 to 11), 8 in 10 moves go right and 2 stay; from column 11 on, all
	 * go left. x must stay in -23 to 179 so the column stays within 0 to 15.
	 */
	private final int chooseEnemyX(int idx) {
		int rand = randomInt(10);
		int column = (enemyX[idx] + 12) / 12;
		if (rand < moveWeightsX[column][0]) {
			return 6;
		}
		if (rand >= moveWeightsX[column][0] && rand < moveWeightsX[column][0] + moveWeightsX[column][1]) {
			return 0;
		}
		return -6;
	}

	/**
	 * Works the same way for rows with moveWeightsY: near the top most moves go down, and from row
	 * 6 on all go up. y must stay in -23 to 203.
	 */
	private final int chooseEnemyY(int idx) {
		int rand = randomInt(10);
		int row = (enemyY[idx] + 12) / 12;
		if (rand < moveWeightsY[row][0]) {
			return 6;
		}
		if (rand >= moveWeightsY[row][0] && rand < moveWeightsY[row][0] + moveWeightsY[row][1]) {
			return 0;
		}
		return -6;
	}

	/**
	 * Turns the enemy toward the player. Three-facing kinds (3 and up, except 5 and 13) pick 0, 1
	 * or 2 with a 20-pixel dead zone in x. The other kinds pick 0, 2 or 4 when the player is more
	 * than 30 pixels below, and otherwise 0 or 4 by which side the player is on.
	 */
	private final void updateEnemyFacing(int idx) {
		if (enemyKind[idx] >= 3 && enemyKind[idx] != 5 && enemyKind[idx] != 13) {
			if (playerX - enemyX[idx] > 20) {
				enemyDirIdx[idx] = 2;
			} else if (enemyX[idx] - playerX > 20) {
				enemyDirIdx[idx] = 0;
			} else {
				enemyDirIdx[idx] = 1;
			}
		} else if (playerY - enemyY[idx] > 30) {
			if (playerX - enemyX[idx] > 20) {
				enemyDirIdx[idx] = 4;
			} else if (enemyX[idx] - playerX > 20) {
				enemyDirIdx[idx] = 0;
			} else {
				enemyDirIdx[idx] = 2;
			}
		} else if (playerX > enemyX[idx]) {
			enemyDirIdx[idx] = 4;
		} else {
			enemyDirIdx[idx] = 0;
		}
	}

	/**
	 * Advances one enemy by one update. Roaming enemies pick a move and then act on period ticks;
	 * fixed enemies act only on their timers. Afterward the timer advances and updates spent off
	 * screen are counted.
	 */
	private final void updateEnemy(int idx) {
		int attempts = 0;
		int dx, dy;
		if (enemyFlag[idx] == 1) {
			do {
				boolean found = false;
				attempts++;
				// After 19 rejected tries the enemy stays put for this update.
				if (attempts == 20) {
					dy = 0;
					dx = 0;
					break;
				}

				dx = chooseEnemyX(idx);
				dy = chooseEnemyY(idx);
				// An enemy below the player always tries to move up.
				if (enemyY[idx] > playerY) {
					dy = -6;
				}

				// A move is rejected if its leading edge meets a blocking tile, or if the new
				// bottom edge would overlap the player.
				if (dx == 6 && (getMapTile(mapRowOffset + (enemyY[idx] + dy) / 12, (enemyX[idx] + enemyW[idx] + dx) / 12) > 4
						|| getMapTile(mapRowOffset + (enemyY[idx] + dy) / 12 + 1, (enemyX[idx] + enemyW[idx] + dx) / 12) > 4)
						|| dx == -6 && (getMapTile(mapRowOffset + (enemyY[idx] + dy) / 12, (enemyX[idx] + dx) / 12) > 4
								|| getMapTile(mapRowOffset + (enemyY[idx] + dy) / 12 + 1, (enemyX[idx] + dx) / 12) > 4)
						|| dy == 6
								&& getMapTile(mapRowOffset + (enemyY[idx] + enemyH[idx] + dy) / 12, (enemyX[idx] + dx) / 12) > 4
						|| dy == -6 && getMapTile(mapRowOffset + (enemyY[idx] + dy) / 12, (enemyX[idx] + dx) / 12) > 4
						|| (playerX < enemyX[idx] + dx && playerX + playerWidth > enemyX[idx] + dx
								|| playerX < enemyX[idx] + enemyW[idx] + dx
										&& playerX + playerWidth > enemyX[idx] + enemyW[idx] + dx)
								&& playerY < enemyY[idx] + enemyH[idx] + dy
								&& playerY + playerHeight > enemyY[idx] + enemyH[idx] + dy) {
					continue;
				}

				// A move is also rejected if another active enemy already stands exactly at the
				// target position.
				for (int i = 0; i < enemyCount; i++) {
					if (idx != i && enemyActive[i] != 0 && enemyX[i] == enemyX[idx] + dx
							&& enemyY[i] == enemyY[idx] + dy) {
						found = true;
						break;
					}
				}
				if (!found) {
					break;
				}
			} while (true);

			// Kind 2 stands still while bossAlive is above 0.
			if (enemyKind[idx] == 2 && bossAlive >= 1) {
				dx = dy = 0;
			}
			enemyX[idx] += dx;
			enemyY[idx] += dy;

			// Walking kinds flip their walk frame on every update, even when standing still.
			if (enemyKind[idx] < 3 || enemyKind[idx] == 5 || enemyKind[idx] == 13) {
				if (enemyDirIdx[idx] % 2 == 0) {
					enemyDirIdx[idx]++;
				} else {
					enemyDirIdx[idx]--;
				}
			}

			// On period ticks the enemy turns to the player and fires, and with bombs left it
			// drops one with a chance of 1 in 10. Kind 5 also drops on ticks that are multiples of
			// 10, and kind 7 on multiples of 5; with their period of 4, that is every 20 ticks.
			// Other ticks clear both flags.
			if (enemyTimer[idx] % enemyPeriod[idx] == 0) {
				updateEnemyFacing(idx);
				enemyShooting[idx] = 1;
				if (enemyDrops[idx] > 0 && randomInt(10) == 0) {
					enemyDropFlag[idx] = 1;
					enemyDrops[idx]--;
				}
				if (enemyKind[idx] == 5 && enemyTimer[idx] % 10 == 0 || enemyKind[idx] == 7 && enemyTimer[idx] % 5 == 0) {
					enemyDropFlag[idx] = 1;
				}
			} else {
				enemyShooting[idx] = 0;
				enemyDropFlag[idx] = 0;
			}
		} else if (enemyFlag[idx] == 0) {
			// Kind 3 fires on period ticks and may drop a bomb 5 ticks later (1 chance in 3, while
			// bombs remain).
			if (enemyKind[idx] == 3) {
				if (enemyTimer[idx] % enemyPeriod[idx] == 0) {
					updateEnemyFacing(idx);
					enemyShooting[idx] = 1;
					enemyDropFlag[idx] = 0;
				} else if (enemyTimer[idx] % enemyPeriod[idx] == 5) {
					if (enemyDrops[idx] > 0 && randomInt(3) == 0) {
						enemyDropFlag[idx] = 1;
						enemyDrops[idx]--;
					}
					enemyShooting[idx] = 0;
				} else {
					enemyShooting[idx] = 0;
					enemyDropFlag[idx] = 0;
				}
			} else if (enemyKind[idx] == 6) {
				// Kind 6 fires at ticks 0, 4, 8, 12 and 16 of each 30 and drops a bomb at tick 15.
				if (enemyTimer[idx] % 30 <= 16 && enemyTimer[idx] % 4 == 0) {
					updateEnemyFacing(idx);
					enemyShooting[idx] = 1;
					enemyDropFlag[idx] = 0;
				} else if (enemyTimer[idx] % 15 == 0) {
					enemyShooting[idx] = 0;
					enemyDropFlag[idx] = 1;
				} else {
					enemyShooting[idx] = 0;
					enemyDropFlag[idx] = 0;
				}
			} else if (enemyKind[idx] >= 8) {
				// Kinds 8 and up fire on period ticks and drop bombs on other multiples of 20.
				if (enemyTimer[idx] % enemyPeriod[idx] == 0) {
					updateEnemyFacing(idx);
					enemyShooting[idx] = 1;
					enemyDropFlag[idx] = 0;
				} else if (enemyTimer[idx] % 20 == 0) {
					enemyShooting[idx] = 0;
					enemyDropFlag[idx] = 1;
				} else {
					enemyShooting[idx] = 0;
					enemyDropFlag[idx] = 0;
				}
			}
		}

		// Wraps at 30000 so the counter stays bounded.
		if (enemyTimer[idx] >= 30000) {
			enemyTimer[idx] = 0;
		} else {
			enemyTimer[idx]++;
		}
		if (enemyX[idx] + enemyW[idx] <= 0 || enemyX[idx] >= screenHeight || enemyY[idx] + enemyH[idx] <= 0
				|| enemyY[idx] >= screenHeight) {
			enemyOffscreen[idx]++;
			if (enemyOffscreen[idx] == 10) {
				enemyActive[idx] = 0;
			}
		}
	}
}
