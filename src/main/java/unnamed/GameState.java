/*
 * Runs one play screen: query(time) advances a fixed-point simulation each frame, covering input
 * to trick selection, scoring, rider motion, spawned objects, spray, camera and the round clock,
 * and render draws the scene, HUD and dialogs from the same state. Loading is spread over frames:
 * query calls advanceIntro while introStep is 10 or less, and render shows a progress bar until
 * then. Key presses set static request flags that updateInput turns into tricks through
 * startTrick; setWeaponMode records the active one in weaponMode, and updateWeaponTimer or
 * releaseTrick ends it. Much of the state is static and shared with other screens, such as mode,
 * difficulty, the player's choices and the unlock flags in levelGoals, and tintPalette reads it to
 * recolour image palettes by HSL shifts. Dialog text lives in the shared ScrollableMenu, filled by
 * showMessage or the pause and sound menus, and nextState, running and ended decide what the keys
 * do.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public class GameState implements Screen {
	/**
	 * Set by activate to 80% of the view width, with dialogHeight at 60% of the height; drawDialog
	 * sizes its box from both, and showMessage wraps text to dialogWidth minus 6 pixels.
	 */
	public static int dialogWidth = 0;

	public static int dialogHeight = 0;

	/**
	 * One menu shared by every dialog of this screen: showMessage fills it with wrapped text
	 * lines, and showPauseMenu and showSoundMenu fill it with selectable items, so each clears
	 * whatever the other left.
	 */
	public static ScrollableMenu menu = new ScrollableMenu();

	public boolean exitRequested = false;

	/**
	 * Set when back or select is released during active play; interruptGame then opens the pause
	 * menu and clears this flag again.
	 */
	public boolean saveRequested;

	/**
	 * Set by finishRound once it raises the next difficulty's lock flag in levelGoals, which keeps
	 * the unlock line in later results of this session; nextRound clears it after moving to the
	 * next difficulty.
	 */
	public boolean nextLevelUnlocked = false;

	/**
	 * The water, near-water and foam pairs alternate on bit 8 of frameTime, so the frame changes
	 * every 256 time units; the shore edge pairs use bit 7 and flip twice as often.
	 */
	private static final int[] waterFrames = { 45, 46 };

	private static final int[] nearWaterFrames = { 47, 48 };

	/**
	 * foamFrames[0] is tiled on the open-water side and foamFrames[1] beside the shore edge; the
	 * width and height of foamFrames[0] set the foam tile step and baseline.
	 */
	private static final int[] foamFrames = { 52, 53 };

	/**
	 * Type 2 shore clouds always use sprayFrames[0], while updateSpray picks either entry at
	 * random each frame for every spray particle.
	 */
	private static final int[] sprayFrames = { 54, 55 };

	private static final int[] rightEdgeFrames = { 43, 44 };

	private static final int[] leftEdgeFrames = { 50, 51 };

	/**
	 * Indexed by difficulty 0..4; drawSky draws one only when KeyCodes.showBackdrop is set.
	 */
	private static final int[] backdropImages = { 21, 22, 23, 24, 25 };

	/**
	 * Ride animation for each heading direction 0..15 as computed in drawPlayer; entries 0 and 8
	 * are replaced there by speed-dependent choices.
	 */
	private int[] baseAnimations = { 79, 18, 17, 19, 9, 8, 7, 6, 78, 10, 11, 12, 13, 14, 15, 16 };

	/**
	 * Animation for each heading direction, played while trick 2 is active.
	 */
	private int[] airAnimations = { 33, 34, 35, 36, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 39 };

	/**
	 * Plays every rider animation. activate makes this screen its listener, so animation events
	 * reach onAnimationEvent, and isStopped tells one-shot tricks and crashes when they are over.
	 */
	private FrameAnimator motionA = new FrameAnimator();

	/**
	 * Per-frame offsets handed with the crash animation in pullUp: the left and right x lists
	 * mirror each other, and the y list is picked by how close to the water line the crash
	 * happens.
	 */
	private static final byte[] crashLeftX = { 0, -5, -15, -15, -15, -15, -15, -15, -15, -15 };

	private static final byte[] crashRightX = { 0, 5, 15, 15, 15, 15, 15, 15, 15, 15 };

	private static final byte[] crashHighY = { 0, 0, 15, 30, 30, 30, 30, 30, 30, 30 };

	private static final byte[] crashLowY = { 0, 0, 40, 60, 60, 60, 60, 60, 60, 60 };

	/**
	 * Rider sprite per heading direction, drawn while crashed; the same direction index also
	 * selects from baseAnimations and airAnimations.
	 */
	private static final int[] headingSprites = { 83, 80, 82, 79, 70, 76, 73, 74, 72, 75, 71, 77, 84, 78, 85, 81 };

	/**
	 * Frames for flyers of kind 2, which spawnObjects creates; flyerFramesB serves kind 3. Both
	 * hold eight frames, and updateFlyers wraps the frame index by the chosen list's length.
	 */
	private static final int[] flyerFrames = { 34, 35, 36, 37, 38, 39, 40, 41 };

	private static final int[] flyerFramesB = { 26, 27, 28, 29, 30, 31, 32, 33 };

	/**
	 * Loading step counter: query calls advanceIntro while it is 10 or less, and render draws the
	 * loading screen until it reaches 10.
	 */
	private int introStep;

	/**
	 * Scratch text reused by drawNumber and drawTime: text is built here, copied into textChars
	 * and drawn from that array, and textLength records how much to delete next time. Twenty
	 * characters hold any int value.
	 */
	private StringBuffer textBuffer;

	private char[] textChars;

	private int textLength;

	private static Random random = new Random();

	/**
	 * Play-state selector; every update and draw path here acts only while it is 0, the value
	 * activate and resetStage set.
	 */
	public int state;

	/**
	 * Time last passed to query; frameDelta is its change since the previous call and drives every
	 * timer here, which read as milliseconds since the HUD divides gameClock by 1000 to show
	 * seconds.
	 */
	public int frameTime;

	public int lastFrameTime;

	public int frameDelta;

	/**
	 * Fixed-point step handed to updatePlane, taken from the unboosted frame time, capped at 300
	 * and zeroed after each use.
	 */
	public int idleTimer;

	/**
	 * Round time: advances by frameDelta, or a quarter of it while boosting, and stands still once
	 * freezeTimer runs. Time limits, countdown tones and the HUD clock all read it.
	 */
	public int gameClock;

	/**
	 * Time since the round's limit passed. It grows only in query: past 5000 the camera sweeps,
	 * past 10000 finishRound runs, and resetStage zeroes it. While it is nonzero no boost starts
	 * and no rocket hit or bonus touch lands.
	 */
	public int freezeTimer;

	/**
	 * Shared budget for the five object lists, kept by addObject and removeObject; resetLists and
	 * releaseTrick lower it when they clear lists in bulk.
	 */
	private int objectCount;

	// each object is { x, y, vx, vy, life, color, size, kind }
	private Vector lightObjects;

	/**
	 * Particles in the same {x, y, vx, vy, life, color, size, kind} layout. Kind 4 positions are
	 * offsets from the rider, kinds 0, 1 and 11 are world positions, and updateWorld gives each
	 * kind its own vertical motion.
	 */
	private Vector particles;

	/**
	 * Flyers: the life slot counts up as the frame timer, the size slot is the current frame index
	 * and the kind slot selects the frame list.
	 */
	private Vector flyers;

	/**
	 * Rockets, with x in screen units and y in world units: the life slot counts time since
	 * launch, and the color slot holds the time of the first hit or 0.
	 */
	private Vector rockets;

	/**
	 * Bonus items in the rocket layout; the color slot holds a status: 0 or 1048576 once collected
	 * or touched, any other value while flying.
	 */
	private Vector bonusItems;

	/**
	 * Values of nextState: the dialog shown over play, if any.
	 */
	public static int STATE_PLAY = 0;

	public static int STATE_PAUSE = 1;

	public static int STATE_SOUND_MENU = 2;

	public static int STATE_QUIT_CONFIRM = 3;

	/**
	 * Set by resetStage and cleared by the first drawGame after it; render shows the start dialog
	 * only when play is not running and this has been cleared.
	 */
	public boolean started;

	/**
	 * False while a message waits for confirmation; query runs the simulation only while this is
	 * true, nextState is STATE_PLAY and ended is false.
	 */
	public boolean running;

	/**
	 * Set by finishRound while results are shown; handleKeyRelease then routes confirm and back by
	 * mode.
	 */
	public boolean ended;

	public int nextState;

	/**
	 * Set by quitGame; query then counts 500 on gameClock before switching to screen 1.
	 */
	public boolean finished;

	/**
	 * Drive the slide-in of dialog text: showMessage, resetStage, finishRound and interruptGame
	 * reset scrollTime, put scrollOffset at half the view width and scrollSpeed at the same value
	 * in fixed point, and query decays them while play is held.
	 */
	public int scrollTime;

	public int scrollOffset;

	public int scrollSpeed;

	/**
	 * Game mode: 0 and 2 record best scores, 1 is a three-level run measured against levelGoals,
	 * and 3 alternates player and opponent over three levels. Mode 0 ends after 120000 of
	 * gameClock, modes 1 and 3 after 90000, and mode 2 has no limit here.
	 */
	public static int mode = 0;

	/**
	 * Level within a run, 0..2, shown to the player as level + 1 of 3.
	 */
	public static int level = 0;

	/**
	 * Mode 3 turn: 0 while the player rides, 1 while the opponent rides.
	 */
	public static int round = 0;

	public static boolean soundEnabled = true;

	public static boolean musicEnabled = true;

	public static boolean vibrateEnabled = true;

	public static boolean alternateKeys = false;

	/**
	 * Enable the boost versions 14, 15 and 16 of tricks 4, 5 and 2; activate reads them from
	 * shopItems.
	 */
	public static boolean boostTrick14Enabled = true;

	public static boolean boostTrick15Enabled = true;

	public static boolean boostTrick16Enabled = true;

	/**
	 * Range 0..4. Picks the stage, the shore side and start heading, and indexes levelGoals,
	 * difficultyParams, backgroundParams and backdropImages.
	 */
	public static int difficulty = 0;

	/**
	 * Set by activate from difficulty; indexes overlayParams for the sky colour and the kind 2
	 * palette shifts.
	 */
	public static int stage = 0;

	/**
	 * Indexes into boardShiftsB and boardShiftsA, taken from boardOptions for the rider whose turn
	 * it is.
	 */
	public static int boardTintB = 0;

	public static int boardTintA = 0;

	/**
	 * Rockets still to launch this stage; resetStage sets it from difficulty and level, and
	 * spawnObjects spends one per launch.
	 */
	public static int bombs = 0;

	/**
	 * Which side the shore is on: the rider drifts toward the left bound when true and the right
	 * bound otherwise, and shore drawing, spray, clipping and trick 9 mirror with it.
	 */
	public static boolean facingLeft = false;

	/**
	 * Boost state: doubles new points, runs the clock and world objects at a quarter speed, swaps
	 * in the boost tricks, and drains powerCharge until it ends.
	 */
	public static boolean boosting = false;

	/**
	 * Boost threshold factor: a boost starts when powerCharge reaches 10000 times this, and each
	 * finished boost raises it by one.
	 */
	public static int multiplier = 1;

	/**
	 * Bonus items still to launch this stage, set by resetStage and spent by spawnObjects.
	 */
	public static int torpedoCount = 0;

	/**
	 * At most one rocket or bonus item flies at a time: each launch needs both flags false, and a
	 * rocket's removal or a bonus item's collection or removal clears its own flag.
	 */
	public static boolean rocketActive = false;

	public static boolean torpedoActive = false;

	/**
	 * Ceiling for random rocket and bonus launch heights and for a flying bonus item's height, set
	 * by resetStage to groundY * depth / 10.
	 */
	public static int maxY = 0;

	/**
	 * Each countdown tone of modes 1 and 3 plays once; these flags record which have sounded and
	 * are cleared by activate and resetStage.
	 */
	public static boolean beepAt86 = false;

	public static boolean beepAt87 = false;

	public static boolean beepAt88 = false;

	public static boolean beepAt90 = false;

	/**
	 * Player and opponent choices: a name for texts, a board index into boardOptions, and colour
	 * indexes into the colour shift tables used by tintPalette.
	 */
	public static String playerName = "";

	public static int playerBoard = 0;

	public static int playerColorA = 0;

	public static int playerColorB = 0;

	public static int playerColorC = 0;

	public static String opponentName = "";

	public static int opponentBoard = 0;

	public static int opponentColorA = 0;

	public static int opponentColorB = 0;

	public static int opponentColorC = 0;

	/**
	 * Read in steps of three; this class reads only slots 25, 28, 31 and 34, each as a flag.
	 */
	public static int[] shopItems = { 92, -1, 0, 93, 1, 10, 94, 0, 20, 95, 0, 30, 96, 0, 50, 97, 0, 150, 98, 0, 250, 99, -1, 0, 100, 0, 20, 104, 0, 100, 103, 0, 300, 105, 0, 500 };

	/**
	 * Stride 3: id, boardTintB, boardTintA. The last two index boardShiftsB and boardShiftsA.
	 */
	public static int[] boardOptions = { 116, 0, 0, 117, 1, 1, 118, 2, 2, 119, 3, 3, 120, 1, 2, 121, 2, 3 };

	/**
	 * Stride 3 per playerBoard: maxSpeed, minSpeed and accelSpeed.
	 */
	public static int[] boardSpeeds = { FixedTrig.toFixed(120), 6000, 15000, FixedTrig.toFixed(125), 6000, 16000, FixedTrig.toFixed(130), 7000, 17000,
			FixedTrig.toFixed(135), 8000, 18000, FixedTrig.toFixed(140), 9000, 19000, FixedTrig.toFixed(150), 10000, 21000 };

	/**
	 * Stride 3 per difficulty: string id of its name, unlocked flag (1 open, 0 locked), and the
	 * average score a mode 1 run must reach.
	 */
	public static int[] levelGoals = { 14, 1, 5000, 13, 0, 10000, 15, 0, 20000, 16, 0, 30000, 12, 0, 50000 };

	public static int[] difficultyParams = { FixedTrig.toFixed(50), FixedTrig.toFixed(30), FixedTrig.toFixed(50), 500000, FixedTrig.toFixed(50),
			FixedTrig.toFixed(250), FixedTrig.toFixed(60), FixedTrig.toFixed(30), FixedTrig.toFixed(50), 500000, FixedTrig.toFixed(60),
			FixedTrig.toFixed(250), FixedTrig.toFixed(70), FixedTrig.toFixed(30), FixedTrig.toFixed(50), 500000, FixedTrig.toFixed(70),
			FixedTrig.toFixed(250), FixedTrig.toFixed(80), FixedTrig.toFixed(30), FixedTrig.toFixed(50), 500000, FixedTrig.toFixed(80),
			FixedTrig.toFixed(250), FixedTrig.toFixed(90), FixedTrig.toFixed(30), FixedTrig.toFixed(50), 500000, FixedTrig.toFixed(90),
			FixedTrig.toFixed(250) };

	/**
	 * Each row holds {hue, saturation, lightness} shifts in fixed point for shiftPalette;
	 * boardShiftsA tints the first 9 bytes of a board palette and boardShiftsB the next 24.
	 */
	public static int[][] boardShiftsB = { { 0, 0, 0 }, { 737280, 4096, 0 }, { 110592, 4096, 0 }, { -516096, 942, 0 } };

	public static int[][] boardShiftsA = { { 0, 0, 0 }, { -233472, 0, 0 }, { 421888, 0, 0 }, { -315392, 0, 0 } };

	public static int[] colorASwatches = { 16735521, 3276577, 15147263, 16719946, 16777215 };

	/**
	 * {hue, saturation, lightness} shifts for the three colour ranges of a 192-byte rider palette,
	 * indexed by the player's or opponent's colour choice.
	 */
	public static int[][] colorAShifts = { { 557056, 0, 0 }, { -507904, 0, 0 }, { 217088, 0, 0 }, { 442368, 0, 0 }, { 716800, 0, 0 } };

	public static int[] colorBSwatches = { 16768924, 15199083, 14585443, 8421504 };

	public static int[][] colorBShifts = { { 253952, -327, 204 }, { 356352, 0, 0 }, { 184320, -409, -204 }, { -262144, -1679, -204 } };

	public static int[] colorCSwatches = { 3769880, 11868176, 11343029, 14565656 };

	public static int[][] colorCShifts = { { 0, 0, 0 }, { -405504, 409, 327 }, { -655360, 409, 327 }, { -335872, 409, 327 }, { -139264, 409, 368 } };

	/**
	 * Per difficulty: slot 0 is the sea colour passed to drawSky and slots 1..3 the shifts
	 * tintPalette uses for kinds 1 and 3. overlayParams rows, per stage, give the sky colour and
	 * the kind 2 shifts.
	 */
	public static int[][] backgroundParams = { { 13493, 0, 0, 0 }, { 1484188, -192512, -983, 0 }, { 4865406, 118784, -2703, 0 },
			{ 1054893, 57344, -778, 0 }, { 4025983, -114688, -2662, 0 } };

	public static int[][] overlayParams = { { 437715, 0, 0, 0, 1 }, { 8630235, -90112, 0, 0, 1 }, { 10862045, 475136, 0, 409, 1 },
			{ 16768798, -626688, 0, 0, 1 }, { 16574004, 737280, 0, 0, 1 }, { 531522, 151552, -901, 0, 0 } };

	/**
	 * Board physics, overwritten from boardSpeeds and difficultyParams by activate: top speed, the
	 * steering range that turnSpeed ramps across, gravity (which sets the shore scroll and
	 * particle drift) and friction on the water.
	 */
	private static int maxSpeed = FixedTrig.toFixed(150);

	private static int minSpeed = 5000;

	private static int accelSpeed = 18000;

	private static int gravity = FixedTrig.toFixed(80);

	private static int friction = FixedTrig.toFixed(20);

	/**
	 * Downward pull, scaled for the airborne fall, the speed gained on slopes, particle falls and
	 * the smoke arcs.
	 */
	private static final int turnRate = FixedTrig.toFixed(98);

	/**
	 * Vertical pull used for the climb while riding, the settling after a crash and the rise of
	 * tricks 8 and 9.
	 */
	private static final int climbRate = FixedTrig.toFixed(10);

	/**
	 * Water line in world y, where y grows upward because screenY negates it: above this line the
	 * rider is airborne, and at minY below it a crash follows unless the player is steering.
	 */
	private static final int groundY = FixedTrig.toFixed(70);

	private static final int minY = FixedTrig.toFixed(-40);

	/**
	 * World limits in toFixed units: leftBound is -220 and rightBound 483, and the shore edges sit
	 * 110 inside them at -110 and 373.
	 */
	private static final int worldWidth = FixedTrig.toFixed(263);

	private static final int steerRate = FixedTrig.toFixed(100);

	/**
	 * Distance from the bound within which the drift ends in a crash (checked in updatePlane);
	 * with safeMargin it also marks where trick 9 may start and where the mode 10 return ends.
	 */
	private static final int diveRate = FixedTrig.toFixed(110);

	private static final int margin = FixedTrig.toFixed(220);

	private static final int safeMargin = FixedTrig.toFixed(88);

	private static final int leftBound = -margin;

	private static final int rightBound = worldWidth + margin;

	private static final int rightScreenEdge = rightBound - FixedTrig.toFixed(110);

	private static final int leftScreenEdge = leftBound + FixedTrig.toFixed(110);

	/**
	 * Control points of the spray curves, six each, set by setSprayTables: windStart supplies the
	 * x offsets and windEnd the y offsets.
	 */
	private static int[] sprayPathX = null;

	private static int[] sprayPathY = null;

	private static final int[] windStart = { FixedTrig.toFixed(-38), FixedTrig.toFixed(-25), FixedTrig.toFixed(-10), FixedTrig.toFixed(-2),
			FixedTrig.toFixed(35), FixedTrig.toFixed(80) };

	private static final int[] windEnd = { FixedTrig.toFixed(64), FixedTrig.toFixed(64), FixedTrig.toFixed(30), FixedTrig.toFixed(-5),
			FixedTrig.toFixed(5), FixedTrig.toFixed(10) };

	/**
	 * Spread of random spray start positions in x and y.
	 */
	private static final int jitterX = FixedTrig.toFixed(5);

	private static final int jitterY = FixedTrig.toFixed(5);

	/**
	 * Per-slot spray state for 80 particles: start position, phase on the current curve (0 means
	 * idle), speed, curve segment and image.
	 */
	private static int[] particleX = new int[80];

	private static int[] particleY = new int[80];

	private static int[] particlePhase = new int[80];

	private static int[] particleSpeed = new int[80];

	private static int[] particleSegment = new int[80];

	private static int[] particleImage = new int[80];

	/**
	 * Forward speed at the start of the last updatePlane step, so updateObjects can take
	 * planeForward - planeSpeed as the speed change.
	 */
	private int planeSpeed;

	/**
	 * Speed along the heading while on the water, or vertical speed while airborne, when diveSpeed
	 * holds the horizontal part.
	 */
	private int planeForward;

	/**
	 * Horizontal velocity; updateObjects uses a quarter of it, negated, as particle drift.
	 */
	private int planeDelta;

	private int planeVertical;

	private int planeX;

	private int planeY;

	/**
	 * Heading angle, wrapped into 0..25775 after every change.
	 */
	private int planeAngle;

	/**
	 * Direction of the last frame's movement from atan2(moveY, moveX), compared with planeAngle
	 * when landing.
	 */
	private int planeLastAngle;

	/**
	 * Rotation summed while airborne; each time its size reaches 12868 the player scores 100 and
	 * it restarts.
	 */
	private int planeTurn;

	private int planeSin;

	private int planeCos;

	private int moveX;

	private int moveY;

	/**
	 * Per-frame drift toward the shore bound, doubled during a crash.
	 */
	private int liftForce;

	/**
	 * Steering rate from input, positive for steerLeft and negative for steerRight; clearInput
	 * zeroes it.
	 */
	private int aimBias;

	/**
	 * Horizontal velocity kept through a jump.
	 */
	private int diveSpeed;

	/**
	 * True while airborne above groundY.
	 */
	private boolean diving;

	/**
	 * Current trick or state: 0 riding, 1 crash, 10 the scripted return, other values tricks
	 * started by startTrick. setWeaponMode changes it and restarts weaponTimer.
	 */
	private int weaponMode;

	/**
	 * Landing grade: 0, 1 and 2 earn 200, 100 and 50 points and a text that drawScorePopups shows
	 * while messageTimer counts down.
	 */
	private int phase;

	private int messageTimer;

	/**
	 * Highest planeY reached in the current jump; a landing is graded only when this passed
	 * groundY * 1.5.
	 */
	private int lowestY;

	/**
	 * Control points {x0, y0, x1, y1, x2, y2} of the mode 10 return curve, filled by releaseTrick.
	 */
	private static int[] returnPath = { 0, 0, 0, 0, 0, 0 };

	/**
	 * Drawing target, set by render for the duration of a frame's drawing.
	 */
	public FontCache graphics;

	/**
	 * Camera centre in world units; screenX and screenY subtract it, and followCamera eases
	 * cameraX toward targetCameraX and copies targetCameraY.
	 */
	public int cameraX;

	public int cameraY;

	public int targetCameraX;

	public int targetCameraY;

	/**
	 * Shore clouds in 40 slots: type 0 free, 1 rising at a fixed rate, 2 following an arc; x and y
	 * are offsets from the shore edge and the water line on screen.
	 */
	private static int[] smokeX = new int[40];

	private static int[] smokeY = new int[40];

	private static int[] smokeType = new int[40];

	private static int[] smokeSpeed = new int[40];

	/**
	 * Shore scroll for the current frame, gravity times step; scrollDistance sums it to offset the
	 * shore tiles, and smoke clouds drift by a quarter of it.
	 */
	private int scrollStep;

	private int scrollDistance;

	/**
	 * Tile sizes cached from image regions: tileWidth is re-read for each tile layer, and a
	 * nonzero tileInit marks that tileHeight (the foam tile width) and tileBaseline (the foam
	 * height) are filled.
	 */
	public int tileWidth;

	public int tileInit;

	public int tileHeight;

	public int tileBaseline;

	/**
	 * Time since input was last cleared, capped at 2000; turnSpeed ramps the steering rate over
	 * it.
	 */
	public static int hitTimer = 0;

	/**
	 * Requests set on key press and consumed by updateInput; clearInput resets them all.
	 */
	public static boolean steerLeft = false;

	public static boolean steerRight = false;

	public static boolean fireRequested = false;

	public static boolean dropRequested = false;

	public static boolean bombRequested = false;

	/**
	 * Set by every key press after loading and cleared by showMessage, so a release reaches the
	 * dialog handlers only after a press made while the dialog was up.
	 */
	public static boolean keyHandled = false;

	/**
	 * Time since clearInput; lastFire holds whether fire was requested at that moment and drops
	 * after 2000, so a recent fire request can turn later input into trick 11 or 12.
	 */
	public static int lastKeyTimer = 0;

	public static boolean lastFire = false;

	/**
	 * Time since the last setWeaponMode; trick 8 ends after 1000, and the mode 10 return uses it
	 * as curve progress.
	 */
	private static int weaponTimer = 0;

	/**
	 * Score layers: roundScore counts bonus item rewards of the current round, stageScore sums
	 * rounds in a mode 1 run, and totalScore gathers every round.
	 */
	public static int totalScore = 0;

	public static int stageScore = 0;

	public static int roundScore = 0;

	/**
	 * Countdown for a collected bonus item: startBonusTimer sets 2000, updateScore adds 5 to
	 * roundScore when it runs out, and -10000 means none is pending.
	 */
	public static int pendingScore = -10000;

	/**
	 * Boost meter, filled by banked points; powerGoal is the score shown as the next target.
	 */
	private int powerCharge;

	private int powerGoal;

	/**
	 * Action id now scoring; lastActionPrev is the previous one, and a change between them raises
	 * comboCount.
	 */
	private int lastAction;

	private int lastActionPrev;

	/**
	 * Time since the last scoring action; past 3000 the combo resets and pendingBonus is banked.
	 */
	private int actionIdle;

	/**
	 * Time pendingPoints have gone without growing; past 800 they move into pendingBonus.
	 */
	private int comboIdle;

	/**
	 * Points multiplier, 1..5.
	 */
	private int comboCount;

	/**
	 * Points of the running action, not yet grouped into the bonus.
	 */
	private int pendingPoints;

	/**
	 * Points grouped for banking; -1 means nothing pending, and applyScore lifts it to 0 on the
	 * first score.
	 */
	private int pendingBonus;

	/**
	 * Score of the current level, the figure stored per level and compared with goals.
	 */
	public int levelScore;

	/**
	 * Best level score and longest round time of the session, reset by resetRunState; bestTotal
	 * keeps the highest bestScore and is never lowered here.
	 */
	public static int bestScore = 0;

	public static int bestTime = 0;

	public static int bonusScore = 0;

	public static int bestTotal = 0;

	public static int bestLevelScore = 0;

	public static int bestRoundA = 0;

	public static int bestRoundB = 0;

	/**
	 * Level scores 1..3 of the player, and of the opponent in the B fields, with their averages
	 * over the levels played so far.
	 */
	public static int roundScore1 = 0;

	public static int roundScore2 = 0;

	public static int roundScore3 = 0;

	public static int roundAverage = 0;

	public static int roundScoreB1 = 0;

	public static int roundScoreB2 = 0;

	public static int roundScoreB3 = 0;

	public static int roundAverageB = 0;

	/**
	 * One-time help texts: each counter starts at 1 and drops to 0 when its message is shown with
	 * sound enabled. Showing one halts play until it is confirmed, because showMessage clears
	 * running.
	 */
	public static int warnA = 1;

	public static int warnB = 1;

	public static int warnC = 1;

	public static int warnD = 1;

	public static int warnRocket = 1;

	public static int warnPower = 1;

	public static int warnE = 1;

	public static int warnF = 1;

	public static int warnG = 1;

	public static int warnH = 1;

	public static int warnI = 1;

	public static int warnJ = 1;

	public static int warnK = 1;

	/**
	 * Set when a flyer is caught and shown as a HUD label; cleared when the pending bonus banks or
	 * the combo resets.
	 */
	public static boolean rocketReady = false;

	/**
	 * Enables the score and time keys handled in handleKeyPress.
	 */
	public static boolean cheatKeys = false;

	/**
	 * Runs one loading step per call and returns the new step. Steps 1, 3 and 6 preload images and
	 * step 10 runs warm-up frames; a garbage collection is requested after every step, including
	 * the plain ones.
	 */
	private int advanceIntro() {
		this.introStep++;
		switch (this.introStep) {
		case 1:
			FontCache.releaseAt(127, 4);
			FontCache.preloadAt(127, 4);
			FontCache.releaseAt(70, 4);
			FontCache.preloadAt(70, 4);
			break;
		case 3:
			FontCache.releaseAt(42, 1);
			FontCache.preloadAt(42, 1);
			break;
		case 6:
			if (KeyCodes.flyersEnabled)
				preloadImages(flyerFrames);
			FontCache.preload(215);
			break;
		case 10:
			if (KeyCodes.soundAvailable)
				SoundManager.prefetch(2);
			// Five warm-up frames run each update path with fixed times of 200 (20 for the rider);
			// resetStage afterwards puts the stage back to its starting state.
			for (int i = 0; i < 5; i++) {
				updateInput(200);
				updateScore(200);
				updatePlane(20);
				updateObjects(200);
				updateSpray(200);
				updateSmokeClouds(200);
				followCamera();
				if (KeyCodes.particlesEnabled)
					updateObjects(200);
				updateWeaponTimer(200);
			}
			resetStage();
			break;
		default:
			break;
		}
		System.gc();
		return this.introStep;
	}

	private static void preloadImages(int[] images) {
		for (int i = 0; i < images.length; i++)
			FontCache.preload(images[i]);
	}

	/**
	 * Random fraction 0..4095, from zero up to just below one in fixed point.
	 */
	private static int randomLow12() {
		return FixedTrig.abs(random.nextInt()) & 0xFFF;
	}

	private static int randomInt() {
		return FixedTrig.abs(random.nextInt());
	}

	/**
	 * The first call creates the five lists; later calls empty them and zero objectCount.
	 */
	private void resetLists() {
		if (this.lightObjects != null) {
			this.lightObjects.removeAllElements();
			this.particles.removeAllElements();
			this.flyers.removeAllElements();
			this.rockets.removeAllElements();
			this.bonusItems.removeAllElements();
			this.objectCount = 0;
			return;
		}
		this.lightObjects = new Vector();
		this.particles = new Vector();
		this.flyers = new Vector();
		this.rockets = new Vector();
		this.bonusItems = new Vector();
	}

	/**
	 * objectCount is shared by all five lists, but each caller passes its own limit. A total of 25
	 * therefore blocks new particles (limit 20) while flyers and rockets (limit 30) can still be
	 * added. Returns false when the budget is spent, and callers stop their spawn loop at that
	 * point.
	 */
	private boolean addObject(int x, int y, int vx, int vy, int life, int color, int size, int kind, Vector list, int limit) {
		if (this.objectCount < limit) {
			list.addElement(new int[] { x, y, vx, vy, life, color, size, kind });
			this.objectCount++;
			return true;
		}
		return false;
	}

	/**
	 * Removes one object and returns its slot to the shared budget. Callers walk their lists by
	 * index and step the index back after a removal.
	 */
	private void removeObject(int[] object, Vector list) {
		list.removeElement(object);
		this.objectCount--;
	}

	/**
	 * Per-frame object step. drift is minus a quarter of the horizontal velocity; lift is a spray
	 * speed that grows with the square of forward speed, 451071 for a forward speed of
	 * toFixed(100); speedChange is the speed change of the last rider step; sink is four times the
	 * pull over this step. Light objects exist only during boost tricks 14, 15 and 16, and when
	 * the budget refuses them the spawns and updates below are skipped for this frame.
	 */
	private void updateObjects(int delta) {
		int drift = -(this.planeDelta >> 2);
		int lift = FixedTrig.abs(FixedTrig.mulFixed(this.planeForward, this.planeForward) >> 7) + 131071;
		int speedChange = this.planeForward - this.planeSpeed;
		boolean spawned = true;
		int sink = FixedTrig.mulFixed(-turnRate, delta) << 2;
		if (KeyCodes.particlesEnabled && (this.weaponMode == 14 || this.weaponMode == 16 || this.weaponMode == 15)) {
			spawned = spawnLightObjects();
			updateLightObjects(delta);
		}
		if (this.state == 0 && spawned) {
			spawnObjects(speedChange, drift, lift);
			updateWorld(delta, sink);
		}
	}

	/**
	 * Packs shade = (random 0..255) OR base into red and green with blue at 0xFF; with base 192
	 * the shade stays in 192..255, and a shade of 200 gives 0xC8C8FF.
	 */
	private static int randomColor(int base) {
		int shade = randomInt() % 256 | base;
		return shade << 16 | shade << 8 | 0xFF;
	}

	/**
	 * Adds one or two light objects (count 0 or 1, loop inclusive), both colored by colors[count].
	 * A false return makes updateObjects skip spawnObjects and updateWorld for this frame.
	 */
	private boolean spawnLightObjects() {
		int count = randomInt() % 2;
		for (int i = 0; i <= count; i++) {
			int vx = randomInt() % 458751;
			int vy = randomInt() % 458751;
			int[] colors = { 16735838, 16722988 };
			if (!addObject(0, 0, vx, vy, 2000 + randomInt() % 2000, colors[count], 2, 10, this.lightObjects, 30))
				return false;
		}
		return true;
	}

	/**
	 * Launches at most one flyer, rocket and bonus item per frame; a refused add ends the method,
	 * so nothing later launches in that frame.
	 */
	private void spawnObjects(int speedChange, int drift, int lift) {
		if (KeyCodes.particlesEnabled && this.planeY <= groundY)
			spawnParticles(speedChange, drift, lift);
		// Flyer: one chance in 150 per frame, starting 300 units inside the right bound at 20 to
		// 140 units above the water line and moving left at 25 to just under 45 units per step.
		if (KeyCodes.flyersEnabled && randomInt() % 150 == 0
				&& !addObject(rightBound - 1228800, groundY + 81920 + FixedTrig.mulFixed(randomLow12(), 491520), -(randomInt() % 81920 + 102400), 0, 0, 0,
						randomInt() % flyerFrames.length, 2, this.flyers, 30))
			return;
		// Rocket: one chance in 250 per frame while rockets remain and neither a rocket nor a
		// bonus item flies, at 100 to 119 units per step in either direction with equal odds.
		if (KeyCodes.rocketsEnabled && randomInt() % 250 == 0 && bombs > 0 && !rocketActive && !torpedoActive) {
			// Rockets and bonus items live in screen coordinates: they start at x 0 when moving
			// right or at the view width when moving left, and are removed once outside
			// 0..viewWidth.
			int vx = randomInt() % 20 * 4096 + 409600;
			if (randomInt() % 4 >= 2)
				vx = -vx;
			int startX = 0;
			if (vx <= 0)
				startX = FixedTrig.toFixed(ScreenManager.viewWidth);
			// Height is random below maxY; the life slot starts at 1 and then counts time since
			// launch.
			if (!addObject(startX, randomInt() % maxY, vx, 0, 1, 0, 0, 8, this.rockets, 30))
				return;
			rocketActive = true;
			bombs--;
		}
		// Bonus item: the same odds, except in mode 3, at 40 to 59 units per step; its status
		// starts at 65280, which updateBonuses reads as flying.
		if (mode != 3 && randomInt() % 250 == 0 && torpedoCount > 0 && !torpedoActive && !rocketActive) {
			int vx = randomInt() % 20 * 4096 + 163840;
			if (randomInt() % 4 >= 2)
				vx = -vx;
			int startX = 0;
			if (vx <= 0)
				startX = FixedTrig.toFixed(ScreenManager.viewWidth);
			if (!addObject(startX, randomInt() % maxY, vx, 0, 1, 65280, 0, 9, this.bonusItems, 30))
				return;
			torpedoActive = true;
			torpedoCount--;
		}
	}

	/**
	 * Spawns particles for the current trick and the ride, all under the particle limit of 20; any
	 * refused add ends the whole method.
	 */
	private void spawnParticles(int speedChange, int drift, int lift) {
		// Trick 3 sprays (|speedChange| >> 15) % 16 + 4 particles, so a change of 98304 gives 3 +
		// 4 = 7. These kind 4 positions are offsets from the rider, and x is thrown against the
		// sign of the heading.
		if (this.weaponMode == 3) {
			int count = (FixedTrig.abs(speedChange) >> 15) % 16 + 4;
			for (int i = 0; i < count; i++) {
				int x = (randomInt() & 0x1FFF) - 4096;
				int y = randomInt() & 0xFFFF;
				// OR with 0x20000 keeps the speed size at least 131072.
				int vx = randomInt() & 0x5FFFF | 0x20000;
				if (this.planeCos > 0)
					vx = -vx;
				if (!addObject(x, y, vx, lift, 8192, randomColor(192), randomInt() % 2 + 1, 4, this.particles, 20))
					return;
			}
		}
		if (this.weaponMode == 8 || this.weaponMode == 9) {
			for (int i = 0; i < 8; i++) {
				int x = (randomInt() & 0x1FFF) - 4096;
				int y = randomInt() & 0xFFFF;
				int vx = randomInt() & 0x5FFFF | 0x20000;
				if (this.planeCos > 0)
					vx = -vx;
				if (!addObject(x, y, vx, lift, 4000, randomColor(192), randomInt() % 2 + 1, 4, this.particles, 20))
					return;
			}
		}
		// Trick 10 throws x with the sign of the heading and adds a random upward speed.
		if (this.weaponMode == 10) {
			for (int i = 0; i < 8; i++) {
				int x = (randomInt() & 0x1FFF) - 4096;
				int y = randomInt() & 0xFFFF;
				int vx = randomInt() & 0x5FFFF | 0x20000;
				int vy = randomInt() & 0x8FFFF;
				if (this.planeCos < 0)
					vx = -vx;
				if (!addObject(x, y, vx, vy, 4000, randomColor(192), randomInt() % 2 + 1, 4, this.particles, 20))
					return;
			}
		}
		// Outside tricks 11 and 12, a speed change beyond a 32nd of maxSpeed adds a burst of
		// (|speedChange| >> 13) % 16 + 8 kind 1 particles at the rider's world position, and every
		// frame adds 5 to 8 kind 0 trail particles around the rider.
		if (this.weaponMode != 11 && this.weaponMode != 12) {
			if (FixedTrig.abs(speedChange) > maxSpeed >> 5) {
				int count = (FixedTrig.abs(speedChange) >> 13) % 16 + 8;
				for (int i = 0; i < count; i++) {
					int x = (randomInt() & 0x1FFF) - 4096;
					int y = (randomInt() & 0x1FFFF) - 65536;
					// Burst speed grows with forward speed, carries lift upward and is mirrored in
					// x when facingLeft.
					int vx = (this.planeForward >> 9) + randomInt() % 262143 - 65536 + gravity;
					int vy = (randomInt() & 0x4FFFF) - 163840;
					if (facingLeft)
						vx = -vx;
					if (!addObject(this.planeX + x, this.planeY + y, vx, vy + lift, 8192, randomColor(192), randomInt() % 2 + 1, 1, this.particles, 20))
						return;
				}
			}
			int count = randomInt() % 4 + 5;
			for (int i = 0; i < count; i++) {
				int x = randomInt() % 28671 - 12288;
				int y = randomInt() % 28671 - 12288;
				int vy = randomInt() % 131072 - 65536;
				// Trail particles move by the drift plus gravity, mirrored when facingLeft, and
				// live for under 4096.
				int vx = drift + gravity;
				if (facingLeft)
					vx = -vx;
				if (!addObject(this.planeX + x, this.planeY + y, vx, vy, randomInt() % 4096, randomColor(192), (randomInt() & 0x1) + 1, 0, this.particles, 20))
					return;
			}
		}
	}

	/**
	 * Light objects are offsets from the rider. Each frame the speed in slot 2 grows by 4 * vx *
	 * step, as + binds before <<, so a step of 205 adds about a fifth; the position then moves by
	 * that speed along an angle of life << 3, which sweeps as life runs down. Objects whose life
	 * falls below 0 are removed.
	 */
	private void updateLightObjects(int delta) {
		for (int i = 0; i < this.lightObjects.size(); i++) {
			int[] object = (int[]) this.lightObjects.elementAt(i);
			object[4] -= delta;
			if (object[4] < 0) {
				removeObject(object, this.lightObjects);
				if (--i < 0)
					i = 0;
			} else {
				int life = object[4];
				int dx = FixedTrig.mulFixed(object[2], FixedTrig.cos(life << 3));
				int dy = FixedTrig.mulFixed(object[2], FixedTrig.sin(life << 3));
				object[2] += FixedTrig.mulFixed(object[2] + object[2] << 1, delta);
				object[3] += FixedTrig.mulFixed(object[3] + object[3] << 1, delta);
				object[0] += FixedTrig.mulFixed(dx, delta);
				object[1] += FixedTrig.mulFixed(dy, delta);
			}
		}
	}

	/**
	 * Advances flyers, rockets, bonus items and particles; a particle's life counts down by the
	 * step and ends below 0.
	 */
	private void updateWorld(int delta, int sink) {
		if (KeyCodes.flyersEnabled)
			updateFlyers(delta);
		if (KeyCodes.rocketsEnabled)
			updateRockets(delta);
		updateBonuses(delta);
		if (KeyCodes.particlesEnabled) {
			for (int i = 0; i < this.particles.size(); i++) {
				int[] particle = (int[]) this.particles.elementAt(i);
				particle[4] -= delta;
				if (particle[4] < 0) {
					removeObject(particle, this.particles);
					if (--i < 0)
						i = 0;
				} else {
					int kind = particle[7];
					if (kind == 0) {
						// Trail particles (kind 0) end outside y 0..groundY - 4 or within 8 units
						// of the shore edge on the shore side, and otherwise float up by a
						// sixteenth of the pull; kinds 1, 4 and 11 fall with the full pull.
						if (particle[1] < 0 || particle[1] > groundY - 16384 || facingLeft && particle[0] < leftScreenEdge + 32768
								|| !facingLeft && particle[0] > rightScreenEdge - 32768) {
							removeObject(particle, this.particles);
							if (--i < 0)
								i = 0;
							continue;
						}
						particle[3] -= sink >> 4;
					} else if (kind == 11 || kind == 1 || kind == 4) {
						particle[3] += sink;
					}
					particle[0] += FixedTrig.mulFixed(particle[2], delta);
					particle[1] += FixedTrig.mulFixed(particle[3], delta);
				}
			}
		}
	}

	/**
	 * Moves flyers left, animates them, and for kind 2 tests a catch against the rider in screen
	 * pixels. Flyers within 100 units of the left bound are removed.
	 */
	private void updateFlyers(int delta) {
		for (int i = 0; i < this.flyers.size(); i++) {
			int[] flyer = (int[]) this.flyers.elementAt(i);
			if (flyer[0] < leftBound + 409600) {
				removeObject(flyer, this.flyers);
				if (--i < 0)
					i = 0;
			} else {
				int length = flyerFramesB.length;
				if (flyer[7] == 2)
					length = flyerFrames.length;
				flyer[4] += delta;
				// Flyer animation frames advance every 410 units of accumulated step, about 0.1 s,
				// and wrap within the chosen frame list.
				if (flyer[4] > 410) {
					flyer[4] = 0;
					flyer[6]++;
					flyer[6] %= length;
				}
				if (flyer[7] == 2) {
					// The >> 15 matches the 32768 parallax divisor in drawFlyers for kind 2, so the
					// collision uses the position as drawn.
					int flyerX = FixedTrig.toInt(flyer[0] - (this.cameraX >> 15)) + (ScreenManager.viewWidth >> 1);
					int flyerY = screenY(flyer[1]);
					int playerX = screenX(this.planeX);
					int playerY = screenY(this.planeY);
					// A catch needs the flyer within 16 pixels of the rider on both axes; it
					// scatters ten kind 11 particles, scores, and sets rocketReady.
					if (FixedTrig.abs(flyerX - playerX) < 16 && FixedTrig.abs(flyerY - playerY) < 16) {
						if (KeyCodes.particlesEnabled) {
							for (int j = 0; j < 10; j++) {
								int vy = FixedTrig.toFixed(randomInt() % 150 + 50);
								int vx = FixedTrig.toFixed(randomInt() % 150 - 75);
								if (!addObject(this.planeX, this.planeY, vx, vy, 4096, 2105376, randomInt() % 2 + 1, 11, this.particles, 20))
									break;
							}
						}
						// shopItems is read with stride 3; slot 25 picks 100 or 50 points for
						// catching a flyer.
						applyScore(this.lastAction, shopItems[25] != 0 ? 100 : 50);
						rocketReady = true;
						removeObject(flyer, this.flyers);
						if (--i < 0)
							i = 0;
						continue;
					}
				}
				flyer[0] += FixedTrig.mulFixed(flyer[2], delta);
			}
		}
	}

	/**
	 * Each rocket on screen bobs on a cosine of gameClock, can hit the rider once, and moves after
	 * its launch delay; one leaving the screen is removed.
	 */
	private void updateRockets(int delta) {
		for (int i = 0; i < this.rockets.size(); i++) {
			int[] rocket = (int[]) this.rockets.elementAt(i);
			// Leaving the screen is the only way a rocket is removed. Clearing rocketActive here
			// lets spawnObjects launch the next rocket or torpedo.
			if (rocket[0] >= 0 && rocket[0] <= FixedTrig.toFixed(ScreenManager.viewWidth)) {
				rocket[4] += delta;
				// Vertical speed follows cos(gameClock << 4) times 12 units per step, clamped to
				// -81920..maxY.
				rocket[3] = FixedTrig.mulFixed(FixedTrig.cos(this.gameClock << 4), 49152);
				if (rocket[3] < -81920)
					rocket[3] = -81920;
				if (rocket[3] > maxY)
					rocket[3] = maxY;
				// rocket[5] records the time of the first hit, and the rocket[5] == 0 test stops the
				// same rocket from hitting twice. No hit lands during the end-of-round freeze.
				if (FixedTrig.abs(FixedTrig.toInt(rocket[0]) - screenX(this.planeX)) < 16 && FixedTrig.abs(rocket[1] - this.planeY) < 65536 && rocket[5] == 0
						&& this.freezeTimer == 0) {
					// The first hit shows the rocket help text once and crashes the rider; it
					// needs the rocket within 16 screen pixels in x and 16 units in y.
					if (warnI > 0 && soundEnabled) {
						warnI--;
						showMessage(StringTable.getString(54));
					}
					pullUp();
					rocket[5] = rocket[4];
				}
				// A new rocket sits still until rocket[4] passes 16384, four seconds of fixed-point
				// step.
				if (rocket[4] > 16384) {
					rocket[0] += FixedTrig.mulFixed(rocket[2], delta);
					rocket[1] += FixedTrig.mulFixed(rocket[3], delta);
				}
			} else {
				rocketActive = false;
				removeObject(rocket, this.rockets);
				if (--i < 0)
					i = 0;
			}
		}
	}

	/**
	 * Bonus items fly like rockets until the rider meets one. Status 0 marks a collection made
	 * during a trick, which starts the bonus timer; status 1048576 marks a plain touch with no
	 * reward. Either freezes the item and counts its life down from 4096, while drawBonusItems
	 * sinks it, and removes it at 0.
	 */
	private void updateBonuses(int delta) {
		for (int i = 0; i < this.bonusItems.size(); i++) {
			int[] item = (int[]) this.bonusItems.elementAt(i);
			int status = item[5];
			if (status != 0 && status != 1048576) {
				// A flying item leaves once its screen x passes either side of the view, which
				// frees the way for the next launch.
				if (item[0] < 0 || item[0] > FixedTrig.toFixed(ScreenManager.viewWidth)) {
					torpedoActive = false;
					removeObject(item, this.bonusItems);
					if (--i < 0)
						i = 0;
					continue;
				}
				item[4] += delta;
				item[3] = FixedTrig.mulFixed(FixedTrig.cos(this.gameClock << 4), 49152);
				if (item[1] < -81920)
					item[1] = -81920;
				if (item[1] > maxY)
					item[1] = maxY;
				int itemY = item[1];
				// Collection: during any trick other than 0, 1 and 3, with the item within 60
				// pixels in x and up to 120 units below the rider. The launch flag is freed at
				// once, while the item stays for its sinking animation.
				if (this.weaponMode != 0 && this.weaponMode != 1 && this.weaponMode != 3
						&& FixedTrig.abs(FixedTrig.toInt(item[0]) - screenX(this.planeX)) < 60 && itemY - this.planeY > -491520
						&& itemY - this.planeY < 0) {
					if (warnK > 0 && soundEnabled) {
						warnK--;
						showMessage(StringTable.getString(51));
					}
					item[4] = 4096;
					item[2] = 0;
					item[3] = 0;
					item[5] = 0;
					startBonusTimer();
					torpedoActive = false;
				} else if (FixedTrig.abs(FixedTrig.toInt(item[0]) - screenX(this.planeX)) < 8 && FixedTrig.abs(itemY - this.planeY) < 32768
						&& this.freezeTimer == 0) {
					item[4] = 4096;
					item[2] = 0;
					item[3] = 0;
					item[5] = 1048576;
				}
			} else {
				item[4] -= delta;
				if (item[4] <= 0) {
					torpedoActive = false;
					removeObject(item, this.bonusItems);
					if (--i < 0)
						i = 0;
					continue;
				}
			}
			item[0] += FixedTrig.mulFixed(item[2], delta);
			item[1] += FixedTrig.mulFixed(item[3], delta);
		}
	}

	/**
	 * Draws the object layers in fill mode: light objects first, the rest only while state is 0.
	 */
	private void drawScene() {
		this.graphics.drawFlags = 1;
		if (KeyCodes.particlesEnabled)
			drawLightObjects();
		if (this.state == 0) {
			drawBonusItems();
			if (KeyCodes.flyersEnabled)
				drawFlyers();
			if (KeyCodes.rocketsEnabled)
				drawRockets();
			if (KeyCodes.particlesEnabled)
				drawParticles();
		}
	}

	/**
	 * Each light object is drawn at the rider's position plus its offset, with a frame computed
	 * from its data and clamped into the five-entry list.
	 */
	private void drawLightObjects() {
		for (int i = 0; i < this.lightObjects.size(); i++) {
			int[] object = (int[]) this.lightObjects.elementAt(i);
			int x = screenX(this.planeX + object[0]);
			int y = screenY(this.planeY + object[1]);
			int frame = FixedTrig.toInt(FixedTrig.divFixed(FixedTrig.mulFixed(20480, FixedTrig.toFixed(object[4])), FixedTrig.toFixed(object[5])));
			int[] frames = { 234, 235, 236, 237, 238 };
			if (frame >= frames.length)
				frame = frames.length - 1;
			if (frame < 0)
				frame = 0;
			this.graphics.drawSprite(frames[frame], x, y, 3);
		}
	}

	/**
	 * Kind 4 is drawn relative to the rider, other kinds at their world position. While boosting,
	 * every odd-indexed particle of the other kinds becomes sprite 234; the rest are filled
	 * squares of their size, centred.
	 */
	private void drawParticles() {
		for (int i = 0; i < this.particles.size(); i++) {
			int[] particle = (int[]) this.particles.elementAt(i);
			int kind = particle[7];
			int x;
			int y;
			if (kind == 4) {
				x = screenX(this.planeX + particle[0]);
				y = screenY(this.planeY + particle[1]);
			} else if (kind == 11) {
				x = screenX(particle[0]);
				y = screenY(particle[1]);
			} else {
				x = screenX(particle[0]);
				y = screenY(particle[1]);
				if (boosting && (i & 1) == 1) {
					this.graphics.drawSprite(234, x, y, 3);
					continue;
				}
			}
			this.graphics.fillColor = particle[5];
			int size = particle[6];
			int half = size >> 1;
			this.graphics.drawRect(x - half, y - half, size, size);
		}
	}

	/**
	 * Clips each item to the water side of the shore edge, 8 pixels in from it, and restores the
	 * full clip afterwards. Flying items show sprite 224; settling ones step through four frames
	 * and sink by the sprite height as life counts from 4096 to 0.
	 */
	private void drawBonusItems() {
		for (int i = 0; i < this.bonusItems.size(); i++) {
			int[] item = (int[]) this.bonusItems.elementAt(i);
			if (facingLeft) {
				int clip = screenX(leftScreenEdge) + 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(clip, 0, ScreenManager.viewWidth - clip, ScreenManager.viewHeight);
			} else {
				int clip = screenX(rightScreenEdge) - 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(0, 0, clip, ScreenManager.viewHeight);
			}
			int x = FixedTrig.toInt(item[0]);
			int y = screenY(item[1]);
			int status = item[5];
			if (status != 0 && status != 1048576) {
				this.graphics.drawSprite(224, x, y, 17);
			} else {
				// frame = life * 4 / 4096, clamped to 3, so the list plays from its last entry to
				// its first as life drops. sinkOffset grows from 0 to the full height: a 16-pixel
				// sprite at life 2048 sits 8 pixels lower.
				int frame = item[4] * 4 / 4096;
				int sinkOffset = FontCache.getRegionHeight(224) - FontCache.getRegionHeight(224) * item[4] / 4096;
				int[] frames = { 228, 227, 226, 225 };
				if (frame >= frames.length)
					frame = frames.length - 1;
				this.graphics.drawSprite(frames[frame], x, y + sinkOffset, 17);
			}
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		}
	}

	/**
	 * Flyer x is parallax-shifted: the camera position is divided by 32768, or by 65536 for kind
	 * 3, before the view centre is added.
	 */
	private void drawFlyers() {
		for (int i = 0; i < this.flyers.size(); i++) {
			int[] flyer = (int[]) this.flyers.elementAt(i);
			int frame = flyer[6];
			int image = flyerFrames[frame];
			int parallax = 32768;
			if (flyer[7] == 3) {
				image = flyerFramesB[frame];
				parallax *= 2;
			}
			int x = FixedTrig.toInt(flyer[0] - this.cameraX / parallax) + (ScreenManager.viewWidth >> 1);
			int y = screenY(flyer[1]);
			this.graphics.drawSprite(image, x, y, 3);
		}
	}

	/**
	 * Same shore-side clip as bonus items; the sprite faces the rocket's direction of travel.
	 */
	private void drawRockets() {
		for (int i = 0; i < this.rockets.size(); i++) {
			int[] rocket = (int[]) this.rockets.elementAt(i);
			if (facingLeft) {
				int clip = screenX(leftScreenEdge) + 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(clip, 0, ScreenManager.viewWidth - clip, ScreenManager.viewHeight);
			} else {
				int clip = screenX(rightScreenEdge) - 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(0, 0, clip, ScreenManager.viewHeight);
			}
			int x = FixedTrig.toInt(rocket[0]);
			int y = screenY(rocket[1]);
			if (rocket[2] > 0)
				this.graphics.drawSprite(215, x, y, 3);
			else
				this.graphics.drawSprite(214, x, y, 3);
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		}
	}

	/**
	 * Sets field defaults and the text scratch buffers; graphics stays null until render, and
	 * activate loads the per-session values.
	 */
	public GameState() {
		new FrameAnimator();
		new FrameAnimator();
		this.textBuffer = new StringBuffer(20);
		this.textChars = new char[20];
		this.textLength = 0;
		this.state = 0;
		this.started = true;
		this.running = false;
		this.ended = false;
		this.nextState = STATE_PLAY;
		this.finished = false;
		this.scrollTime = 0;
		this.scrollOffset = 0;
		this.scrollSpeed = 0;
		this.diving = false;
		this.weaponMode = 0;
		this.graphics = null;
		this.cameraX = 0;
		this.cameraY = 0;
		this.targetCameraX = 0;
		this.targetCameraY = 0;
		this.scrollStep = 0;
		this.scrollDistance = 0;
		this.powerCharge = 0;
		this.powerGoal = 10000;
		this.lastAction = 0;
		this.lastActionPrev = 0;
		this.actionIdle = 0;
		this.comboIdle = 0;
		this.comboCount = 0;
		this.pendingPoints = 0;
		this.pendingBonus = 0;
		this.levelScore = 0;
	}

	/**
	 * Starts a session: chooses stage, shore side and physics from difficulty and playerBoard,
	 * resets the rider, lists, spray and run scores, restarts loading at introStep 0, and opens
	 * the first stage. resetPlane needs facingLeft and maxSpeed set first, so the order here
	 * matters.
	 */
	public final void activate() {
		beepAt86 = false;
		beepAt87 = false;
		beepAt88 = false;
		beepAt90 = false;
		System.gc();
		this.state = 0;
		// difficulty 1 gives stage 1 with facingLeft false, 2 gives stage 2 with it true, 3 gives
		// stage 5 false, 4 gives stage 4 true, and any other value stage 0 true.
		switch (difficulty) {
		case 1:
			stage = 1;
			facingLeft = false;
			break;
		case 2:
			stage = 2;
			facingLeft = true;
			break;
		case 3:
			stage = 5;
			facingLeft = false;
			break;
		case 4:
			stage = 4;
			facingLeft = true;
			break;
		default:
			stage = 0;
			facingLeft = true;
			break;
		}
		// playerBoard picks a triple in boardOptions and boardSpeeds, so it ranges 0..5. difficulty
		// picks six entries in difficultyParams: slot 0 is gravity, 1 friction, 4 the shore drift.
		boardTintB = boardOptions[playerBoard * 3 + 1];
		boardTintA = boardOptions[playerBoard * 3 + 2];
		maxSpeed = boardSpeeds[playerBoard * 3 + 0];
		minSpeed = boardSpeeds[playerBoard * 3 + 1];
		accelSpeed = boardSpeeds[playerBoard * 3 + 2];
		gravity = difficultyParams[difficulty * 6 + 0];
		friction = difficultyParams[difficulty * 6 + 1];
		// Enable flags for the boost tricks 14, 15 and 16, read from shopItems at stride 3.
		boostTrick14Enabled = (shopItems[28] == 1);
		boostTrick15Enabled = (shopItems[31] == 1);
		boostTrick16Enabled = (shopItems[34] == 1);
		this.frameTime = 0;
		this.lastFrameTime = 0;
		this.frameDelta = 0;
		this.gameClock = 0;
		this.freezeTimer = 0;
		resetPlane();
		resetLists();
		setSprayTables(windStart, windEnd);
		level = 0;
		round = 0;
		resetRunState();
		this.motionA.loadAnimations(3);
		this.motionA.listener = this;
		// Dialog size: 80% of the view width and 60% of its height, 192 by 192 on a 240 by 320
		// view.
		dialogWidth = ScreenManager.viewWidth * 8 / 10;
		dialogHeight = ScreenManager.viewHeight * 6 / 10;
		this.introStep = 0;
		this.running = false;
		this.ended = false;
		this.nextState = STATE_PLAY;
		this.finished = false;
		resetStage();
		// Snaps the camera to the rider's x at the water line, in place of the snap to the rider's
		// height that resetStage made.
		setTargetCamera(this.planeX, groundY);
		System.gc();
	}

	/**
	 * Ends a session: clears the event flag and the menu, and releases the animator and the images
	 * preloaded during loading.
	 */
	public final void deactivate() {
		ScreenManager.resetEventFlag();
		menu.clear();
		this.motionA.release();
		FontCache.releaseAt(127, 4);
		FontCache.releaseAt(70, 4);
		FontCache.release(34);
		FontCache.release(26);
		FontCache.release(225);
		FontCache.release(215);
		FontCache.release(234);
		System.gc();
	}

	/**
	 * Records exitRequested, restarts the dialog slide and clears input; the pause menu opens only
	 * when saveRequested is also set.
	 */
	public final void pause() {
		this.exitRequested = true;
		interruptGame();
	}

	public final void update() {
	}

	/**
	 * Per-frame step; it returns 0 on every path. It measures frameDelta from time, then either
	 * counts down a finished session, runs one loading step, animates the dialog slide while play
	 * is held, or runs a full simulation frame and applies the mode's time limit.
	 */
	public final int query(int time) {
		this.frameTime = time;
		this.frameDelta = this.frameTime - this.lastFrameTime;
		this.lastFrameTime = this.frameTime;
		// After quitGame, waits 500 on gameClock, which quitGame zeroed, before switching to
		// screen 1.
		if (this.finished) {
			this.gameClock += this.frameDelta;
			if (this.gameClock > 500)
				ScreenManager.switchTo(1);
			return 0;
		}
		if (this.introStep <= 10) {
			advanceIntro();
			return 0;
		}
		// Held play moves only the dialog slide: the offset is scrollSpeed times |cos(scrollTime
		// << 4)|, every frame with the wave at 256 or more shrinks the speed to 1500/4096 of
		// itself, and below 8192 it stops. On a 240-wide view the slide starts at 120 pixels and
		// one shrink cuts its reach to about 44.
		if (!this.running || this.nextState != STATE_PLAY || this.ended) {
			this.scrollTime += this.frameDelta;
			int wave = FixedTrig.abs(FixedTrig.cos(this.scrollTime << 4));
			this.scrollOffset = FixedTrig.toInt(FixedTrig.mulFixed(this.scrollSpeed, wave));
			if (wave >= 256)
				this.scrollSpeed = FixedTrig.mulFixed(this.scrollSpeed, 1500);
			if (this.scrollSpeed < 8192)
				this.scrollSpeed = 0;
			return 0;
		}
		// Frame time in seconds as fixed point: 50 gives 204. Boosting quarters the step and the
		// clock advance, so 50 then gives a step of 51 and a clock advance of 12.
		int seconds = FixedTrig.divFixed(FixedTrig.toFixed(this.frameDelta), 4096000);
		int step = seconds;
		int clockDelta = this.frameDelta;
		if (boosting) {
			step = FixedTrig.mulFixed(step, 1024);
			clockDelta = FixedTrig.toInt(FixedTrig.mulFixed(FixedTrig.toFixed(this.frameDelta), 1024));
		}
		if (this.freezeTimer == 0)
			this.gameClock += clockDelta;
		updateInput(this.frameDelta);
		updateScore(this.frameDelta);
		if (this.state == 0) {
			// The rider moves on unboosted seconds, capped at 300 so one long frame moves it no
			// further than that.
			this.idleTimer += seconds;
			if (this.idleTimer > 300)
				this.idleTimer = 300;
			updatePlane(this.idleTimer);
			this.idleTimer = 0;
			this.motionA.advance(this.frameDelta);
			// World objects, the shore scroll and spray use the boosted step.
			this.scrollStep = FixedTrig.mulFixed(gravity, step);
			this.scrollDistance += this.scrollStep;
			updateObjects(step);
			if (KeyCodes.sprayEnabled) {
				updateSpray(step);
				updateSmokeClouds(step);
			}
			if (warnJ > 0 && this.gameClock > 4000 && soundEnabled) {
				warnJ--;
				showMessage(StringTable.getString(47));
			}
			// Camera height follows the rider; with cameraAboveWater it stays at or above the
			// water line, otherwise no more than 50 units below it.
			int cameraTargetY = this.planeY;
			if (KeyCodes.cameraAboveWater) {
				if (cameraTargetY < groundY)
					cameraTargetY = groundY;
			} else if (cameraTargetY < groundY - 204800) {
				cameraTargetY = groundY - 204800;
			}
			// Past 5000 of freeze the camera target sweeps in the facing direction: progress runs
			// 0..1 over the next 5000, the offset grows to twice worldWidth + 2 * margin, and the
			// bounds clamp it. At freeze 7500 progress is 2048 and the offset 703 units.
			if (this.freezeTimer > 5000) {
				int progress = FixedTrig.divFixed(FixedTrig.toFixed(this.freezeTimer - 5000), FixedTrig.toFixed(5000));
				int cameraTargetX = facingLeft ? this.planeX - FixedTrig.mulFixed((worldWidth + 2 * margin) * 2, progress)
						: this.planeX + FixedTrig.mulFixed((worldWidth + 2 * margin) * 2, progress);
				if (cameraTargetX >= rightBound)
					cameraTargetX = rightBound;
				if (cameraTargetX <= leftBound)
					cameraTargetX = leftBound;
				setTargetCamera(cameraTargetX, cameraTargetY);
			} else {
				// Otherwise the target is the rider itself, and followCamera eases toward it.
				clampRange(this.planeX, cameraTargetY);
			}
			followCamera();
			// A crash ends the round when its animation stops; finishRound restarts the stage in
			// modes 1 and 3 and shows results in modes 0 and 2.
			if (this.weaponMode == 1 && this.motionA.isStopped())
				finishRound();
		}
		// Trick timing runs on raw frame time, outside the boost scaling.
		updateWeaponTimer(this.frameDelta);
		// Time limits: past the limit the freeze timer runs and any boost ends with its meter
		// emptied; nothing counts during a crash. Modes 1 and 3 also play short tones from
		// gameClock 86000, 87000 and 88000 and a different one at 90000, each in a window under
		// one second guarded by its flag.
		if (mode == 0 && this.weaponMode != 1) {
			if (this.gameClock > 120000) {
				this.freezeTimer += this.frameDelta;
				if (boosting) {
					boosting = false;
					this.powerCharge = 0;
				}
			}
		} else if (mode == 1 && this.weaponMode != 1) {
			if (KeyCodes.soundAvailable) {
				if (this.gameClock > 86000 && this.gameClock < 86900 && !beepAt86) {
					playTone(3, false);
					beepAt86 = true;
				} else if (this.gameClock > 87000 && this.gameClock < 87900 && !beepAt87) {
					playTone(3, false);
					beepAt87 = true;
				} else if (this.gameClock > 88000 && this.gameClock < 88900 && !beepAt88) {
					playTone(3, false);
					beepAt88 = true;
				} else if (this.gameClock > 90000 && this.gameClock < 91000 && !beepAt90) {
					playTone(4, false);
					beepAt90 = true;
				}
			}
			if (this.gameClock > 90000) {
				this.freezeTimer += this.frameDelta;
				if (boosting) {
					boosting = false;
					this.powerCharge = 0;
				}
			}
		} else if (mode == 3 && this.weaponMode != 1) {
			if (KeyCodes.soundAvailable) {
				if (this.gameClock > 86000 && this.gameClock < 86900 && !beepAt86) {
					playTone(3, false);
					beepAt86 = true;
				} else if (this.gameClock > 87000 && this.gameClock < 87900 && !beepAt87) {
					playTone(3, false);
					beepAt87 = true;
				} else if (this.gameClock > 88000 && this.gameClock < 88900 && !beepAt88) {
					playTone(3, false);
					beepAt88 = true;
				} else if (this.gameClock > 90000 && this.gameClock < 91000 && !beepAt90) {
					playTone(4, false);
					beepAt90 = true;
				}
			}
			if (this.gameClock > 90000) {
				if (boosting) {
					boosting = false;
					this.powerCharge = 0;
				}
				this.freezeTimer += this.frameDelta;
			}
		}
		// finishRound sets ended, so the held-play return above keeps this from running again in
		// later frames.
		if (this.freezeTimer > 10000)
			finishRound();
		return 0;
	}

	/**
	 * Draws one frame into target, kept in graphics while drawing. Loading and finished sessions
	 * get the loading screen; otherwise the scene is drawn when state is 0, followed by a dialog
	 * chosen by nextState, running and ended, each with its soft key labels.
	 */
	public final void render(FontCache target) {
		this.graphics = target;
		this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		if (this.introStep >= 10 && !this.finished) {
			this.graphics.frame = 1;
			if (this.state == 0)
				drawGame();
			if (this.nextState == STATE_QUIT_CONFIRM) {
				int barHeight = FontCache.getLineHeight(3);
				drawDialog(barHeight);
				drawSoftKeys(toDisplayCase(StringTable.getString(9)), toDisplayCase(StringTable.getString(10)), barHeight);
				return;
			}
			if (this.nextState != STATE_PLAY) {
				int barHeight = FontCache.getLineHeight(3);
				drawDialog(barHeight);
				if (this.nextState == STATE_PAUSE) {
					drawSoftKeys(toDisplayCase(StringTable.getString(0)), toDisplayCase(StringTable.getString(17)), barHeight);
					return;
				}
				drawSoftKeys(toDisplayCase(StringTable.getString(0)), toDisplayCase(StringTable.getString(17)), barHeight);
				return;
			}
			if (!this.running && !this.started) {
				int barHeight = FontCache.getLineHeight(3);
				drawDialog(barHeight);
				drawSoftKeys(toDisplayCase(StringTable.getString(4)), null, barHeight);
			} else if (this.ended) {
				if (mode == 2 || mode == 0) {
					int barHeight = FontCache.getLineHeight(3);
					drawDialog(barHeight);
					drawText(this.graphics, StringTable.getString(61), this.scrollOffset + 5 + 15, (ScreenManager.viewHeight - dialogHeight + 3) / 2 - barHeight, 36);
					if (this.nextState != STATE_PAUSE)
						drawSoftKeys(toDisplayCase(StringTable.getString(45)), toDisplayCase(StringTable.getString(46)), barHeight);
				} else if (mode == 1) {
					int barHeight = FontCache.getLineHeight(3) - 4;
					drawDialog(barHeight);
					drawText(this.graphics, StringTable.getString(62), this.scrollOffset + 5, (ScreenManager.viewHeight - dialogHeight + 3) / 2 - barHeight, 36);
					// After the third level the pass or fail line compares the run average with
					// the difficulty's goal.
					if (level + 1 >= 3) {
						int resultText = roundAverage >= levelGoals[difficulty * 3 + 2] ? 64 : 66;
						drawText(this.graphics, StringTable.getString(resultText), this.scrollOffset + dialogWidth + 5,
								(ScreenManager.viewHeight + dialogHeight - 3) / 2 - barHeight + 4, 24);
					}
					drawSoftKeys(toDisplayCase(StringTable.getString(4)), toDisplayCase(StringTable.getString(46)), barHeight);
				} else if (mode == 3) {
					int barHeight = FontCache.getLineHeight(3);
					drawDialog(barHeight);
					drawText(this.graphics, StringTable.getString(63), ScreenManager.viewWidth / 2 + 1 - 30, (ScreenManager.viewHeight - dialogHeight + 3) / 2 - barHeight,
							36);
					// After both turns of the third level, names the rider with the higher average
					// or reports a tie.
					if (level + 1 >= 3 && round >= 1) {
						if (roundAverage == roundAverageB) {
							drawText(this.graphics, StringTable.getString(65), this.scrollOffset + dialogWidth + 5,
									(ScreenManager.viewHeight + dialogHeight - 3) / 2 - barHeight, 24);
						} else {
							String winner = roundAverage > roundAverageB ? playerName : opponentName;
							drawColoredText(this.graphics, new StringBuffer().append(winner).append(" - ").append(StringTable.getString(64)).toString(),
									this.scrollOffset + dialogWidth + 5, (ScreenManager.viewHeight + dialogHeight - 3) / 2 - barHeight, 24, 16711680);
						}
					}
					drawSoftKeys(toDisplayCase(StringTable.getString(4)), toDisplayCase(StringTable.getString(46)), barHeight);
				}
			}
			this.graphics = null;
			return;
		}
		drawLoading(this.graphics);
	}

	/**
	 * Fills the screen and draws the bottom bar with a red label; while loading it adds a bar
	 * filled to introStep / 9 of its width and the difficulty name in upper case. Step 3 on a
	 * 240-wide view fills 76 of 230 pixels.
	 */
	private void drawLoading(FontCache target) {
		fillScreen(12727);
		int barHeight = FontCache.getLineHeight(3);
		target.fillColor = 16777215;
		target.drawFlags = 1;
		target.drawRect(0, ScreenManager.viewHeight - barHeight, ScreenManager.viewWidth, barHeight);
		drawColoredText(target, StringTable.getString(2), ScreenManager.viewWidth >> 1, ScreenManager.viewHeight - (barHeight - FontCache.fontBaseline(3)) / 2, 65,
				16711680);
		if (!this.finished && this.introStep >= 1) {
			int barWidth = ScreenManager.viewWidth - 10;
			int progress = FixedTrig.mulFixed(FixedTrig.divFixed(FixedTrig.toFixed(this.introStep), FixedTrig.toFixed(9)), FixedTrig.toFixed(barWidth));
			target.fillColor = 4503;
			target.drawRect(5, (ScreenManager.viewHeight >> 1) + 8, barWidth, 3);
			target.fillColor = 16777215;
			target.drawRect(5, (ScreenManager.viewHeight >> 1) + 8, FixedTrig.toInt(progress), 3);
			drawText(target, StringTable.getString(levelGoals[difficulty * 3 + 0]).toUpperCase(), ScreenManager.viewWidth >> 1, (ScreenManager.viewHeight >> 1) + 14,
					17);
		}
	}

	/**
	 * Draws back to front: sky, the shore on the facing side, objects, rider, spray, the HUD in
	 * active play only, and score popups. The first call after resetStage clears started.
	 */
	private void drawGame() {
		if (this.nextState != STATE_PLAY || this.running || this.started) {
			if (this.started)
				this.started = false;
			drawSky(overlayParams[stage][0], backgroundParams[difficulty][0]);
			if (facingLeft)
				drawShoreLeft();
			else
				drawShoreRight();
			drawScene();
			drawPlayer();
			if (KeyCodes.sprayEnabled)
				drawSpray();
			if (this.nextState == STATE_PLAY && this.running && !this.ended)
				drawHud();
			drawScorePopups();
		}
	}

	/**
	 * Keys 1 and 3 add 4000 points or 60 s when cheatKeys is set.
	 */
	public final void handleKeyPress(int key) {
		if (cheatKeys && this.running && this.nextState == STATE_PLAY && !this.ended) {
			if (key == KeyCodes.key1)
				this.levelScore += 4000;
			if (key == KeyCodes.key3)
				this.gameClock += 60000;
		}
		// After loading, every press marks keyHandled for the release handlers.
		if (this.introStep > 10 && !this.finished) {
			keyHandled = true;
			// In play a press only records requests, which updateInput turns into tricks next
			// frame. Default layout: fire or 5 for bomb, up or 2 for drop, down or 8 for fire,
			// left and right to steer; alternateKeys moves drop and fire to left and right and
			// steering to up and down.
			if (this.running && this.nextState == STATE_PLAY && !this.ended) {
				if (alternateKeys) {
					if (key != KeyCodes.keyFire && key != KeyCodes.keyNum5) {
						if (key != KeyCodes.keyLeft && key != KeyCodes.keyNum4) {
							if (key == KeyCodes.keyRight || key == KeyCodes.keyNum6)
								requestFire();
						} else {
							requestDrop();
						}
					} else {
						requestBomb();
					}
					if (mode == 0) {
						if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
							requestSteerLeft();
							return;
						}
						if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
							requestSteerRight();
							return;
						}
					} else {
						if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
							requestSteerRight();
							return;
						}
						if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
							requestSteerLeft();
							return;
						}
					}
				} else {
					if (key == KeyCodes.keyFire || key == KeyCodes.keyNum5) {
						requestBomb();
						return;
					}
					if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
						requestDrop();
						return;
					}
					if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
						requestFire();
						return;
					}
					if (key == KeyCodes.keyLeft || key == KeyCodes.keyNum4) {
						requestSteerLeft();
						return;
					}
					if (key == KeyCodes.keyRight || key == KeyCodes.keyNum6)
						requestSteerRight();
				}
			}
		}
	}

	/**
	 * Release drives every dialog: first the pause menu, quit question and sound menu, then the
	 * results of an ended round by mode, then a message waiting for confirmation, all needing
	 * keyHandled from a press made after the dialog opened. In active play any release ends a held
	 * trick, back or select opens the pause menu, and input is cleared.
	 */
	public final void handleKeyRelease(int key) {
		int selectKey = KeyCodes.keySoftLeft;
		int backKey = KeyCodes.keySoftRight;
		if (keyHandled) {
			keyHandled = false;
			if (this.nextState != STATE_PLAY) {
				if (this.nextState == STATE_PAUSE) {
					// Back resumes: a round not yet started restarts its stage, and an ended one
					// rebuilds its results.
					if (key == backKey) {
						this.nextState = STATE_PLAY;
						if (!this.running)
							resetStage();
						if (this.ended)
							finishRound();
					}
					if (key != selectKey && key != KeyCodes.keyFire && key != KeyCodes.keyNum5) {
						if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
							menu.selectPrevious();
							return;
						}
						if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8)
							menu.selectNext();
					} else {
						// Select on item 0 resumes; item 1 opens the sound menu when sound is
						// available, and otherwise the remaining item asks to quit.
						if (menu.selectedIndex != 0) {
							if (KeyCodes.soundAvailable && menu.selectedIndex == 1) {
								showSoundMenu();
								menu.selectedIndex = 0;
								return;
							}
							// The quit question is shown as a message, so running is set back to
							// true after showMessage cleared it.
							this.nextState = STATE_QUIT_CONFIRM;
							showMessage(StringTable.getString(8));
							this.running = true;
							return;
						}
						this.nextState = STATE_PLAY;
						if (!this.running)
							resetStage();
						if (this.ended) {
							finishRound();
							return;
						}
					}
					return;
				}
				// In STATE_QUIT_CONFIRM a confirm quits and back returns to the pause menu with item 1
				// selected.
				if (this.nextState == STATE_QUIT_CONFIRM) {
					if (key == backKey) {
						if (!this.ended) {
							showPauseMenu();
							menu.selectedIndex = 1;
						}
					} else if (key == selectKey || key == KeyCodes.keyFire || key == KeyCodes.keyNum5) {
						quitGame();
					}
				} else if (this.nextState == STATE_SOUND_MENU) {
					// In the sound menu item 0 toggles music and rebuilds the menu so its label
					// updates.
					if (key != selectKey && key != KeyCodes.keyFire && key != KeyCodes.keyNum5) {
						if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
							menu.selectPrevious();
							return;
						}
						if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
							menu.selectNext();
							return;
						}
						if (key != backKey)
							return;
						showPauseMenu();
						menu.selectedIndex = 1;
					} else if (menu.selectedIndex == 0) {
						musicEnabled = !musicEnabled;
						showSoundMenu();
						menu.selectedIndex = 0;
					} else {
						showPauseMenu();
						menu.selectedIndex = 1;
					}
					return;
				}
			}
			// Results: back opens the quit question, and confirm starts a new round in modes 0 and
			// 2, the next level in mode 1 and the next turn in mode 3, or ends the session when
			// the quit question is up. Up and down scroll the results.
			if (this.ended) {
				boolean confirmKey = key == KeyCodes.keyFire || key == KeyCodes.keyNum5 || key == selectKey;
				if (mode == 0) {
					if (key == backKey) {
						if (this.nextState != STATE_QUIT_CONFIRM) {
							this.nextState = STATE_QUIT_CONFIRM;
							showMessage(StringTable.getString(8));
						} else {
							// Back on the quit question starts a new round in mode 0; modes 1 and
							// 3 rebuild the results instead.
							resetStage();
						}
					} else if (confirmKey) {
						if (this.nextState != STATE_QUIT_CONFIRM)
							resetStage();
						else
							quitGame();
					}
				} else if (mode == 2) {
					if (key == backKey) {
						if (this.nextState == STATE_PLAY) {
							this.nextState = STATE_QUIT_CONFIRM;
							showMessage(StringTable.getString(8));
						} else if (this.nextState == STATE_PAUSE) {
							this.nextState = STATE_PLAY;
						} else {
							this.nextState = STATE_PLAY;
							finishRound();
						}
					} else if (confirmKey) {
						if (this.nextState != STATE_QUIT_CONFIRM)
							resetStage();
						else
							quitGame();
					}
				} else if (mode == 1) {
					if (key == backKey) {
						if (this.nextState != STATE_QUIT_CONFIRM) {
							this.nextState = STATE_QUIT_CONFIRM;
							showMessage(StringTable.getString(8));
						} else {
							this.nextState = STATE_PLAY;
							finishRound();
						}
					} else if (confirmKey) {
						if (this.nextState != STATE_QUIT_CONFIRM)
							nextRound();
						else
							quitGame();
					}
				} else if (mode == 3) {
					if (key == backKey) {
						if (this.nextState != STATE_QUIT_CONFIRM) {
							this.nextState = STATE_QUIT_CONFIRM;
							showMessage(StringTable.getString(8));
						} else {
							this.nextState = STATE_PLAY;
							finishRound();
						}
					} else if (confirmKey) {
						if (this.nextState != STATE_QUIT_CONFIRM)
							nextPlayerTurn();
						else
							quitGame();
					}
				}
				if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2)
					menu.scrollUp();
				if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8)
					menu.scrollDown();
				return;
			}
			// A message is up: up and down scroll it when it has a scrollbar, and confirm starts
			// or resumes play.
			if (!this.running) {
				if (menu.scrollbarActive) {
					if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
						menu.scrollUp();
						return;
					}
					if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
						menu.scrollDown();
						return;
					}
				}
				if (key == selectKey || key == KeyCodes.keyFire || key == KeyCodes.keyNum5)
					this.running = true;
				return;
			}
		}
		// Every release in play ends a held trick, and back or select also opens the pause menu
		// through interruptGame.
		if (this.running && !this.ended && this.nextState == STATE_PLAY) {
			if (key == backKey || key == selectKey) {
				this.saveRequested = true;
				interruptGame();
			}
			releaseTrick();
		}
		clearInput();
	}

	/**
	 * Puts the rider 20 units below the water line at a third of maxSpeed, at x 0 when facingLeft
	 * and x 250 otherwise, with a start heading per difficulty, and clears trick, steering and
	 * landing state.
	 */
	private void resetPlane() {
		if (facingLeft) {
			this.planeForward = maxSpeed / 3;
			this.planeX = 0;
			this.planeY = groundY - 81920;
			switch (difficulty) {
			case 0:
				this.planeAngle = 24930;
				break;
			case 1:
				this.planeAngle = 23000;
				break;
			case 2:
				this.planeAngle = 22500;
				break;
			case 3:
				this.planeAngle = 22000;
				break;
			case 4:
				this.planeAngle = 21500;
				break;
			default:
				break;
			}
		} else {
			this.planeForward = maxSpeed / 3;
			this.planeX = 1024000;
			this.planeY = groundY - 81920;
			switch (difficulty) {
			case 0:
				this.planeAngle = 13200;
				break;
			case 1:
				this.planeAngle = 14600;
				break;
			case 2:
				this.planeAngle = 15100;
				break;
			case 3:
				this.planeAngle = 15600;
				break;
			case 4:
				this.planeAngle = 16100;
				break;
			default:
				break;
			}
		}
		this.planeLastAngle = 0;
		this.planeTurn = 0;
		this.aimBias = 0;
		this.diving = false;
		this.weaponMode = 0;
		this.idleTimer = 0;
		this.liftForce = 0;
		this.phase = 0;
		this.messageTimer = 0;
	}

	/**
	 * Advances the rider by delta in fixed-point seconds along one of three paths: the forced ride
	 * after the time limit, the scripted return of mode 10, or normal motion, which turns, changes
	 * speed, moves along the water or through the air, handles take-off and landing, and ends with
	 * the shore drift and its crash test.
	 */
	private final void updatePlane(int delta) {
		if (this.state != 0)
			return;
		// After the limit any trick ends. In the air the heading turns by accelSpeed * delta until
		// it lies within 16086..22518; on the water the rider goes level at maxSpeed. Either way
		// it moves along x, +x when facingLeft and -x otherwise, and eases into y -10..0.
		if (this.freezeTimer > 0) {
			if (this.weaponMode != 0) {
				this.actionIdle = 0;
				this.lastAction = 0;
				setWeaponMode(0);
			}
			if (this.diving) {
				int turn = FixedTrig.mulFixed(accelSpeed, delta);
				if (this.planeAngle >= 22518 || this.planeAngle <= 16086) {
					if (this.planeCos < 0)
						this.planeAngle += turn;
					else
						this.planeAngle -= turn;
					if (this.planeAngle < 0)
						this.planeAngle += 25776;
					if (this.planeAngle >= 25776)
						this.planeAngle -= 25776;
				}
				if (this.planeY < groundY)
					this.diving = false;
			} else {
				this.planeForward = maxSpeed;
				this.planeAngle = facingLeft ? 0 : 12858;
				this.planeSpeed = this.planeForward;
			}
			this.planeDelta = facingLeft ? this.planeForward : -this.planeForward;
			this.moveX = FixedTrig.mulFixed(this.planeDelta, delta);
			this.planeX += this.moveX;
			if (this.planeX >= rightBound)
				this.planeX = rightBound;
			if (this.planeX <= leftBound)
				this.planeX = leftBound;
			if (this.planeY < -40960) {
				this.planeY += FixedTrig.mulFixed(climbRate << 3, delta);
			} else {
				if (this.planeY <= 0)
					return;
				this.planeY -= FixedTrig.mulFixed(climbRate << 3, delta);
			}
			return;
		}
		// Mode 10 is the scripted return started by releaseTrick. It follows a quadratic curve
		// from returnPath over weaponTimer / 1000 s and ends by levelling out in free flight.
		if (this.weaponMode == 10) {
			int progress = FixedTrig.divFixed(FixedTrig.toFixed(weaponTimer), 4096000);
			if (progress > 4096) {
				this.diving = false;
				this.planeForward = maxSpeed;
				this.planeAngle = facingLeft ? 0 : 12858;
				setWeaponMode(0);
			} else {
				this.planeAngle = facingLeft ? 20206 + FixedTrig.mulFixed(2260, progress) : 17800 - FixedTrig.mulFixed(4942, progress);
			}
			this.planeX = interpolate(returnPath[0], returnPath[2], returnPath[4], progress);
			this.planeY = interpolate(returnPath[1], returnPath[3], returnPath[5], progress);
			return;
		}
		int turn;
		// Crashed below half the water line's height: a fixed spin. Otherwise steering turns the
		// heading and adds to planeTurn, and each 12868 of summed rotation scores 100.
		if (this.weaponMode == 1 && this.planeY < groundY / 2) {
			turn = FixedTrig.mulFixed(10000, delta);
		} else {
			turn = FixedTrig.mulFixed(this.aimBias, delta);
			this.planeTurn += turn;
			if (FixedTrig.abs(this.planeTurn) >= 12868) {
				applyScore(this.lastAction, 100);
				this.planeTurn = 0;
			}
		}
		this.planeAngle += turn;
		if (this.planeAngle < 0)
			this.planeAngle += 25776;
		if (this.planeAngle >= 25776)
			this.planeAngle -= 25776;
		this.planeSin = FixedTrig.sin(this.planeAngle);
		this.planeCos = FixedTrig.cos(this.planeAngle);
		// Snapshot before this frame's speed changes, read by updateObjects as the speed change.
		this.planeSpeed = this.planeForward;
		// On the water planeTurn restarts each frame, so only rotation made in the air adds up.
		if (!this.diving) {
			this.planeTurn = 0;
			if (this.weaponMode != 1) {
				// Climbing or diving steeply gains speed in proportion to |sin|.
				int slope = FixedTrig.mulFixed(FixedTrig.mulFixed(-turnRate, FixedTrig.abs(this.planeSin)), 6096);
				this.planeForward += FixedTrig.mulFixed(-slope, delta);
			}
			// Speed change on the water: tricks 3 and 8 brake by steerRate, 9 by twice that, 10
			// gains half of it, and otherwise friction applies while cos >= 0 when facingLeft, or
			// cos <= 0 when not.
			if (this.weaponMode != 3 && this.weaponMode != 8) {
				if (this.weaponMode == 9)
					this.planeForward -= FixedTrig.mulFixed(steerRate << 1, delta);
				else if (this.weaponMode == 10)
					this.planeForward += FixedTrig.mulFixed(steerRate >> 1, delta);
				else if (facingLeft ? this.planeCos >= 0 : this.planeCos <= 0)
					this.planeForward -= FixedTrig.mulFixed(friction, delta);
			} else {
				this.planeForward -= FixedTrig.mulFixed(steerRate, delta);
			}
			if (this.planeForward < 0)
				this.planeForward = 0;
			if (this.planeForward > maxSpeed)
				this.planeForward = maxSpeed;
			// Velocity along the heading; tricks 8, 9, 11 and 12 stay level, and outside a crash a
			// climb of climbRate * |cos| is added.
			this.planeDelta = FixedTrig.mulFixed(this.planeForward, this.planeCos);
			this.planeVertical = FixedTrig.mulFixed(this.planeForward, this.planeSin);
			if (this.weaponMode == 9 || this.weaponMode == 8 || this.weaponMode == 11 || this.weaponMode == 12)
				this.planeVertical = 0;
			int climb = FixedTrig.mulFixed(climbRate, FixedTrig.abs(this.planeCos));
			if (this.weaponMode != 1)
				this.planeVertical += climb;
			this.moveX = FixedTrig.mulFixed(this.planeDelta, delta);
			this.moveY = FixedTrig.mulFixed(this.planeVertical, delta);
			this.planeX += this.moveX;
			this.planeY += this.moveY;
			// Below minY the rider is held there, and a crash follows unless the player is
			// steering.
			if (this.planeY < minY) {
				this.planeY = minY;
				if (this.weaponMode != 1 && this.aimBias == 0)
					pullUp();
			}
			// Crossing the water line upward starts a jump: the horizontal velocity goes into
			// diveSpeed and planeForward becomes the vertical speed. Tricks 3, 8 and 9 stay on the
			// line instead.
			if (this.planeY > groundY) {
				if (this.weaponMode != 3 && this.weaponMode != 8 && this.weaponMode != 9) {
					this.diving = true;
					this.lowestY = 0;
					this.diveSpeed = this.planeDelta;
					this.planeForward = this.planeVertical;
				} else {
					this.planeY = groundY;
				}
			}
		} else {
			// In the air, tricks 2, 4, 5, 14, 15 and 16 turn the heading toward the landing range
			// 16086..22518 at accelSpeed per second.
			if (this.weaponMode == 2 || this.weaponMode == 4 || this.weaponMode == 14 || this.weaponMode == 15 || this.weaponMode == 16
					|| this.weaponMode == 5) {
				int airTurn = FixedTrig.mulFixed(accelSpeed, delta);
				if (this.planeAngle >= 22518 || this.planeAngle <= 16086) {
					if (this.planeCos < 0)
						this.planeAngle += airTurn;
					else
						this.planeAngle -= airTurn;
					if (this.planeAngle < 0)
						this.planeAngle += 25776;
					if (this.planeAngle >= 25776)
						this.planeAngle -= 25776;
				}
			}
			// Airborne pull: the vertical speed drops by 4592/4096 of turnRate per second, or
			// 3592/4096 while boosting.
			this.planeForward = this.planeForward + FixedTrig.mulFixed(boosting ? 3592 : 4592, FixedTrig.mulFixed(-turnRate, delta));
			this.moveX = FixedTrig.mulFixed(this.diveSpeed, delta);
			this.moveY = FixedTrig.mulFixed(this.planeForward, delta);
			this.planeX += this.moveX;
			this.planeY += this.moveY;
			if (this.planeY > groundY + 122880 && this.weaponMode != 1 && warnG > 0 && soundEnabled) {
				warnG--;
				showMessage(StringTable.getString(53));
			}
			if (this.lowestY < this.planeY)
				this.lowestY = this.planeY;
			// Landing crashes when the heading is more than 6434 off the direction of travel, with
			// a second test for headings near the wrap, or when one of the listed tricks is still
			// running. A steep heading first snaps to 22518 or 16086.
			if (this.planeY < groundY) {
				boolean badLanding = false;
				if (FixedTrig.abs(this.planeAngle - this.planeLastAngle) > 6434
						&& (this.planeAngle >= 6434 || FixedTrig.abs(this.planeAngle - this.planeLastAngle + 25776) > 6434))
					badLanding = true;
				if (badLanding || this.weaponMode == 2 || this.weaponMode == 7 || this.weaponMode == 4 || this.weaponMode == 14 || this.weaponMode == 15
						|| this.weaponMode == 16 || this.weaponMode == 5)
					pullUp();
				if (this.planeCos > 3500) {
					this.planeAngle = 22518;
					this.planeSin = FixedTrig.sin(this.planeAngle);
				} else if (this.planeCos < -3500) {
					this.planeAngle = 16086;
					this.planeSin = FixedTrig.sin(this.planeAngle);
				}
				this.diving = false;
				// Water speed after landing is the size of (vertical speed * sin, diveSpeed),
				// keeping the sign of the first part.
				this.planeForward = FixedTrig.mulFixed(this.planeForward, this.planeSin);
				boolean negative = this.planeForward < 0;
				this.planeForward = FixedTrig.sqrtFixed(FixedTrig.mulFixed(this.planeForward, this.planeForward) + FixedTrig.mulFixed(this.diveSpeed, this.diveSpeed));
				if (negative)
					this.planeForward = -this.planeForward;
				if (this.weaponMode != 1) {
					int splash = FixedTrig.abs(FixedTrig.mulFixed(this.planeForward, this.planeForward) >> 7) + 131071;
					if (KeyCodes.particlesEnabled) {
						for (int i = 0; i < 32; i++) {
							int x = (randomInt() & 0x1FFF) - 4096;
							int y = (randomInt() & 0x1FFFF) - 65536;
							int vx = (this.planeForward >> 9) + randomInt() % 262143 - 65536 + gravity;
							int vy = (randomInt() & 0x4FFFF) - 163840;
							if (facingLeft)
								vx = -vx;
							addObject(this.planeX + x, this.planeY + y, vx, vy + splash, 8192, randomColor(192), randomInt() % 2 + 1, 1, this.particles, 20);
						}
					}
					// Grade by the heading's distance from 19302 in steps of 1200: 20000 gives 0
					// and 200 points, 21000 gives 1 and 100, the snapped 22518 gives 2 and 50.
					// Only jumps that rose above groundY * 1.5 score.
					this.phase = FixedTrig.abs(this.planeAngle - 19302) / 1200;
					this.messageTimer = 1000;
					if (this.lowestY > groundY + groundY / 2) {
						if (this.phase == 0)
							applyScore(this.lastAction, 200);
						else if (this.phase == 1)
							applyScore(this.lastAction, 100);
						else if (this.phase == 2)
							applyScore(this.lastAction, 50);
					}
				}
			}
		}
		// A crash eases the rider into y -10..0, and tricks 8 and 9 lift it toward the water line.
		if (this.weaponMode == 1) {
			if (this.planeY < -40960)
				this.planeY += FixedTrig.mulFixed(climbRate << 3, delta);
			else if (this.planeY > 0)
				this.planeY -= FixedTrig.mulFixed(climbRate << 3, delta);
		}
		if ((this.weaponMode == 8 || this.weaponMode == 9) && this.planeY < groundY)
			this.planeY += FixedTrig.mulFixed(climbRate << 3, delta);
		// Direction of this frame's movement, wrapped like planeAngle, for the next landing test.
		this.planeLastAngle = FixedTrig.atan2(this.moveY, this.moveX);
		if (this.planeLastAngle < 0)
			this.planeLastAngle += 25776;
		if (this.planeLastAngle >= 25776)
			this.planeLastAngle -= 25776;
		// Each frame the plane drifts toward the shore side by difficultyParams slot 4, doubled
		// during a crash. Coming within diveRate of the shore ends in a crash unless the plane is
		// diving, in mode 9 or 10, or high enough when safeEdgeInAir is set.
		if (facingLeft) {
			this.liftForce = this.weaponMode == 1 ? difficultyParams[difficulty * 6 + 4] << 1 : difficultyParams[difficulty * 6 + 4];
			this.planeX -= FixedTrig.mulFixed(this.liftForce, delta);
			if (this.planeX > leftBound + 20480) {
				if (this.planeX >= rightBound) {
					this.planeX = rightBound;
					return;
				}
				if (this.planeX > leftBound + diveRate || this.diving || this.weaponMode == 9 || this.weaponMode == 10)
					return;
				if (KeyCodes.safeEdgeInAir && this.planeY < groundY - 40960)
					return;
			} else {
				this.planeX = leftBound;
				if (this.planeY >= groundY + 20480)
					return;
			}
		} else {
			this.liftForce = this.weaponMode == 1 ? difficultyParams[difficulty * 6 + 4] << 1 : difficultyParams[difficulty * 6 + 4];
			this.planeX += FixedTrig.mulFixed(this.liftForce, delta);
			if (this.planeX <= leftBound) {
				this.planeX = leftBound;
				return;
			}
			if (this.planeX >= rightBound - 20480) {
				this.planeX = rightBound;
				if (this.planeY >= groundY + 20480)
					return;
			} else {
				if (this.planeX < rightBound - diveRate || this.diving || this.weaponMode == 9 || this.weaponMode == 10)
					return;
				if (KeyCodes.safeEdgeInAir && this.planeY < groundY - 40960)
					return;
			}
		}
		pullUp();
	}

	/**
	 * Opens the current stage: starts the slide-in message for the mode, refills rockets, bonus
	 * items and maxY from difficulty and level, and resets objects, input, rider and camera.
	 * running stays false, so play waits until the message is confirmed.
	 */
	private void resetStage() {
		this.started = true;
		beepAt86 = false;
		beepAt87 = false;
		beepAt88 = false;
		beepAt90 = false;
		rocketActive = false;
		torpedoActive = false;
		this.scrollTime = 0;
		this.scrollOffset = ScreenManager.viewWidth >> 1;
		this.scrollSpeed = FixedTrig.toFixed(this.scrollOffset);
		if (mode == 2 || mode == 0) {
			roundScore = 0;
			this.levelScore = 0;
			this.comboCount = 1;
			this.powerGoal = 10000;
			this.powerCharge = 0;
			multiplier = 1;
			this.gameClock = 0;
			showMessage(StringTable.getString(30));
		} else if (mode == 1) {
			this.comboCount = 1;
			this.lastAction = 0;
			this.lastActionPrev = 0;
			String header = "";
			// The mode 1 header notes the last difficulty (4) or that the next difficulty is still
			// locked.
			if (difficulty == 4)
				header = StringTable.getString(37);
			else if (levelGoals[(difficulty + 1) * 3 + 1] == 0)
				header = StringTable.getString(34);
			showMessage(new StringBuffer().append(header).append("\r\n").append(StringTable.getString(35)).append(levelGoals[difficulty * 3 + 2]).append("\r\n")
					.append(StringTable.getString(36)).append(level + 1).append(" / 3").toString());
		} else if (mode == 3) {
			this.comboCount = 1;
			this.lastAction = 0;
			this.lastActionPrev = 0;
			showMessage(new StringBuffer().append(StringTable.getString(19)).append("\r\n").append(StringTable.getString(20))
					.append(round == 0 ? playerName : opponentName).append("\r\n").append(StringTable.getString(21)).append(level + 1).append(" / 3").toString());
		}
		// Rockets, bonus items and depth rise with difficulty and level: difficulty 2, level 1
		// gives 1 rocket, 2 bonus items and depth 5, so maxY = groundY * 5 / 10, which is 35
		// units.
		int depth = -1;
		switch (difficulty) {
		case 0:
			if (level == 2) {
				bombs = 1;
				torpedoCount = 1;
				depth = 3;
			} else if (level == 1) {
				bombs = 0;
				torpedoCount = 1;
				depth = 2;
			} else {
				bombs = 0;
				torpedoCount = 0;
				depth = 1;
			}
			break;
		case 1:
			if (level == 2) {
				bombs = 1;
				torpedoCount = 2;
				depth = 5;
			} else if (level == 1) {
				bombs = 1;
				torpedoCount = 1;
				depth = 4;
			} else {
				bombs = 0;
				torpedoCount = 1;
				depth = 3;
			}
			break;
		case 2:
			if (level == 2) {
				bombs = 2;
				torpedoCount = 2;
				depth = 6;
			} else if (level == 1) {
				bombs = 1;
				torpedoCount = 2;
				depth = 5;
			} else {
				bombs = 1;
				torpedoCount = 1;
				depth = 4;
			}
			break;
		case 3:
			if (level == 2) {
				bombs = 2;
				torpedoCount = 3;
				depth = 7;
			} else if (level == 1) {
				bombs = 2;
				torpedoCount = 2;
				depth = 6;
			} else {
				bombs = 1;
				torpedoCount = 2;
				depth = 5;
			}
			break;
		case 4:
			if (level == 2) {
				bombs = 2;
				torpedoCount = 4;
				depth = 8;
			} else if (level == 1) {
				bombs = 2;
				torpedoCount = 3;
				depth = 7;
			} else {
				bombs = 2;
				torpedoCount = 2;
				depth = 6;
			}
			break;
		default:
			break;
		}
		if (depth >= 0)
			maxY = groundY * depth / 10;
		this.state = 0;
		resetLists();
		clearInput();
		resetPlane();
		setTargetCamera(this.planeX, this.planeY);
		this.freezeTimer = 0;
		this.running = false;
		this.ended = false;
		this.nextState = STATE_PLAY;
	}

	/**
	 * Mode 1: moves to the next level. After the third, an average at or above the goal moves to
	 * the next difficulty, restarting the screen through activate; a miss starts the run again at
	 * level 0 with scores cleared.
	 */
	private void nextRound() {
		if (++level >= 3) {
			if (roundAverage >= levelGoals[difficulty * 3 + 2]) {
				advanceDifficulty();
				this.nextLevelUnlocked = false;
				return;
			}
			level = 0;
			this.gameClock = 0;
			this.actionIdle = 0;
			this.lastAction = 0;
			this.lastActionPrev = 0;
			this.comboCount = 1;
			this.levelScore = 0;
			this.pendingBonus = -1;
			roundScore1 = 0;
			roundScore2 = 0;
			roundScore3 = 0;
			roundAverage = 0;
			this.powerCharge = 0;
			stageScore = 0;
			multiplier = 1;
			this.powerGoal = 10000;
		} else {
			this.gameClock = 0;
			this.actionIdle = 0;
			this.lastAction = 0;
			this.lastActionPrev = 0;
			this.comboCount = 1;
			this.levelScore = 0;
			this.pendingBonus = -1;
			this.powerCharge = 0;
			this.powerGoal = 10000;
			multiplier = 1;
		}
		resetStage();
	}

	/**
	 * Mode 3: alternates the two riders within each level and ends the session once both have
	 * ridden three levels. The image groups preloaded in advanceIntro step 1 are released as the
	 * turn changes; tintPalette uses the opponent's colours while round is 1.
	 */
	private void nextPlayerTurn() {
		FontCache.releaseAt(70, 4);
		FontCache.releaseAt(127, 4);
		if (++round >= 2) {
			if (++level >= 3) {
				quitGame();
				return;
			}
			round = 0;
		}
		this.gameClock = 0;
		this.actionIdle = 0;
		this.lastAction = 0;
		this.lastActionPrev = 0;
		this.comboCount = 1;
		this.levelScore = 0;
		this.pendingBonus = -1;
		this.powerCharge = 0;
		multiplier = 1;
		this.powerGoal = 10000;
		resetStage();
	}

	/**
	 * Ends a round and shows results. Modes 0 and 2 record bests and show level score, best score,
	 * longest time and round score; modes 1 and 3 restart the stage after a crash, and otherwise
	 * store the level score and show per-level scores and averages. The result paths set running
	 * and ended so the key handler takes over.
	 */
	private void finishRound() {
		resetCombo();
		this.scrollTime = 0;
		this.scrollOffset = ScreenManager.viewWidth >> 1;
		this.scrollSpeed = FixedTrig.toFixed(this.scrollOffset);
		if (mode == 2 || mode == 0) {
			if (bestScore <= this.levelScore)
				bestScore = this.levelScore;
			if (bestTime <= this.gameClock)
				bestTime = this.gameClock;
			if (bestTotal <= bestScore)
				bestTotal = bestScore;
			// Longest time as mm:ss: 125000 gives 02:05.
			int totalSeconds = bestTime / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds - minutes * 60;
			String minuteText = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
			String secondText = new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).toString();
			showMessage(new StringBuffer().append(StringTable.getString(31)).append(this.levelScore).append("\r\n").append(StringTable.getString(32)).append(bestScore)
					.append("\r\n").append(StringTable.getString(33)).append(minuteText).append(":").append(secondText).append("\r\n").append(StringTable.getString(18))
					.append(roundScore).toString());
			this.running = true;
			this.ended = true;
			this.nextState = STATE_PLAY;
			totalScore += roundScore;
			return;
		}
		if (mode == 1) {
			if (this.weaponMode == 1) {
				resetStage();
				return;
			}
			if (level == 0)
				roundScore1 = this.levelScore;
			else if (level == 1)
				roundScore2 = this.levelScore;
			else
				roundScore3 = this.levelScore;
			// Average over the levels played so far: scores 3000 and 5000 at level 1 give 4000.
			roundAverage = (roundScore1 + roundScore2 + roundScore3) / (level + 1);
			String goalText = new StringBuffer().append(StringTable.getString(35)).append(levelGoals[difficulty * 3 + 2]).append("\r\n").toString();
			String text = new StringBuffer().append(goalText).append(StringTable.getString(38)).append(roundScore1).append("\r\n").toString();
			if (level >= 1)
				text = new StringBuffer().append(text).append(StringTable.getString(39)).append(roundScore2).append("\r\n").toString();
			if (level >= 2)
				text = new StringBuffer().append(text).append(StringTable.getString(40)).append(roundScore3).append("\r\n").toString();
			stageScore += roundScore;
			String averageText = new StringBuffer().append(text).append(StringTable.getString(41)).append(roundAverage).append("\r\n").toString();
			String result = new StringBuffer().append(averageText).append(StringTable.getString(18)).append(stageScore).append("\r\n").toString();
			// After the third level a met goal below difficulty 4 opens the next difficulty and
			// names it in the text when it was locked or was opened earlier in this session; at
			// difficulty 4 a final line and tone follow. A miss adds the failure line.
			if (level >= 2) {
				stageScore = 0;
				if (roundAverage >= levelGoals[difficulty * 3 + 2]) {
					if (difficulty < 4) {
						int next = (difficulty + 1) * 3;
						if (levelGoals[next + 1] == 0 || this.nextLevelUnlocked) {
							String unlockedText = new StringBuffer().append(result).append(StringTable.getString(42)).toString();
							String levelName = StringTable.getString(levelGoals[next + 0]);
							String capitalText = new StringBuffer().append(unlockedText).append(levelName.substring(0, 1).toUpperCase()).toString();
							result = new StringBuffer().append(capitalText).append(levelName.substring(1)).toString();
							this.nextLevelUnlocked = true;
							levelGoals[next + 1] = 1;
						}
						ScreenManager.resetEventFlag();
					} else {
						result = new StringBuffer().append(result).append(StringTable.getString(43)).toString();
						if (KeyCodes.soundAvailable)
							playTone(1, false);
					}
				} else {
					result = new StringBuffer().append(result).append(StringTable.getString(44)).toString();
				}
			}
			showMessage(result);
			this.running = true;
			this.ended = true;
			this.nextState = STATE_PLAY;
			if (bestLevelScore <= roundAverage)
				bestLevelScore = roundAverage;
			totalScore += roundScore;
			roundScore = 0;
			return;
		}
		if (mode == 3) {
			if (this.weaponMode == 1) {
				resetStage();
				return;
			}
			if (round == 0) {
				if (level == 0)
					roundScore1 = this.levelScore;
				else if (level == 1)
					roundScore2 = this.levelScore;
				else
					roundScore3 = this.levelScore;
				roundAverage = (roundScore1 + roundScore2 + roundScore3) / (level + 1);
			} else {
				if (level == 0)
					roundScoreB1 = this.levelScore;
				else if (level == 1)
					roundScoreB2 = this.levelScore;
				else
					roundScoreB3 = this.levelScore;
				roundAverageB = (roundScoreB1 + roundScoreB2 + roundScoreB3) / (level + 1);
			}
			// Turn index level * 2 + round sets how many score lines each rider shows: at level 1,
			// round 0 (turn 2) the player has two lines and the opponent one.
			int turn = level * 2 + round;
			String text = new StringBuffer().append(playerName).append("\r\n").toString();
			if (turn >= 0)
				text = new StringBuffer().append(text).append(StringTable.getString(22)).append(roundScore1).append("\r\n").toString();
			if (turn >= 2)
				text = new StringBuffer().append(text).append(StringTable.getString(23)).append(roundScore2).append("\r\n").toString();
			if (turn >= 4)
				text = new StringBuffer().append(text).append(StringTable.getString(24)).append(roundScore3).append("\r\n").toString();
			String playerText = new StringBuffer().append(text).append(StringTable.getString(25)).append(roundAverage).append("\r\n").toString();
			String spacedText = new StringBuffer().append(playerText).append("\r\n").toString();
			String opponentText = new StringBuffer().append(spacedText).append(opponentName).append("\r\n").toString();
			if (turn >= 1)
				opponentText = new StringBuffer().append(opponentText).append(StringTable.getString(26)).append(roundScoreB1).append("\r\n").toString();
			if (turn >= 3)
				opponentText = new StringBuffer().append(opponentText).append(StringTable.getString(27)).append(roundScoreB2).append("\r\n").toString();
			if (turn >= 5)
				opponentText = new StringBuffer().append(opponentText).append(StringTable.getString(28)).append(roundScoreB3).append("\r\n").toString();
			String result = new StringBuffer().append(opponentText).append(StringTable.getString(29)).append(roundAverageB).append("\r\n").toString();
			totalScore += roundScore;
			roundScore = 0;
			showMessage(result);
			this.running = true;
			this.ended = true;
			this.nextState = STATE_PLAY;
		}
	}

	/**
	 * Restarts the dialog slide and clears input; opens the pause menu when saveRequested asks for
	 * it.
	 */
	private void interruptGame() {
		this.scrollTime = 0;
		this.scrollOffset = ScreenManager.viewWidth >> 1;
		this.scrollSpeed = FixedTrig.toFixed(this.scrollOffset);
		clearInput();
		if (this.saveRequested) {
			showPauseMenu();
			this.saveRequested = false;
		}
	}

	/**
	 * Moves up one difficulty and restarts the session through deactivate and activate; at
	 * difficulty 4 the session ends instead.
	 */
	private void advanceDifficulty() {
		if (difficulty <= 3) {
			difficulty++;
			deactivate();
			activate();
			return;
		}
		quitGame();
	}

	/**
	 * Crash, ignored when one is already running: clears the combo and landing text, enters mode
	 * 1, stops the rider and plays the crash animation on the heading's side; query ends the round
	 * once the animation stops.
	 */
	private void pullUp() {
		if (this.weaponMode == 1)
			return;
		resetCombo();
		this.messageTimer = 0;
		setWeaponMode(1);
		this.planeForward = 0;
		// Within 40960 of the surface the crash uses crashLowY, higher up crashHighY. The
		// heading picks the left or right sequence.
		if (this.planeY > groundY - 40960) {
			if (this.planeCos >= 0)
				this.motionA.setAnimation(38, false, crashRightX, crashLowY, 300);
			else
				this.motionA.setAnimation(37, false, crashLeftX, crashLowY, 300);
		} else {
			if (this.planeCos >= 0)
				this.motionA.setAnimation(38, false, crashRightX, crashHighY, 300);
			else
				this.motionA.setAnimation(37, false, crashLeftX, crashHighY, 300);
		}
	}

	private void setTargetCamera(int x, int y) {
		this.cameraX = x;
		this.targetCameraX = x;
		this.cameraY = y;
		this.targetCameraY = y;
	}

	/**
	 * Sets only the target, so followCamera eases toward it.
	 */
	private void clampRange(int x, int y) {
		this.targetCameraX = x;
		this.targetCameraY = y;
	}

	/**
	 * Moves cameraX at most 4096 per frame toward the target, yet never lets it lag by more than
	 * an eighth of the view width, 30 units on a 240-wide view. cameraY follows exactly.
	 */
	private void followCamera() {
		if (this.targetCameraX - this.cameraX > 4096)
			this.cameraX += 4096;
		else if (this.targetCameraX - this.cameraX < -4096)
			this.cameraX -= 4096;
		int maxLag = FixedTrig.mulFixed(512, FixedTrig.toFixed(ScreenManager.viewWidth));
		int lag = this.targetCameraX - this.cameraX;
		if (lag > maxLag)
			this.cameraX = this.targetCameraX - maxLag;
		else if (lag < -maxLag)
			this.cameraX = this.targetCameraX + maxLag;
		this.cameraY = this.targetCameraY;
	}

	/**
	 * World to screen x, with the camera at the view centre.
	 */
	private int screenX(int x) {
		return FixedTrig.toInt(x - this.cameraX) + (ScreenManager.viewWidth >> 1);
	}

	/**
	 * y is negated so larger world y draws higher, and the mapping drops every point by 2 pixels.
	 */
	private int screenY(int y) {
		return FixedTrig.toInt(-y + this.cameraY) + (ScreenManager.viewHeight >> 1) + 2;
	}

	/**
	 * Draws the rider, clipped at the shore edge when high above the water outside tricks 9 and
	 * 10. direction = (angle + 768) / 1609 % 16 picks the heading slot: angle 0 gives 0 and 12858
	 * gives 8.
	 */
	private void drawPlayer() {
		this.graphics.frame = 4;
		int x = screenX(this.planeX);
		int y = screenY(this.planeY);
		if (facingLeft) {
			int edge = screenX(leftScreenEdge);
			if (this.planeY < groundY - 40960 && this.weaponMode != 9 && this.weaponMode != 10) {
				int clip = edge + 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(clip, 0, ScreenManager.viewWidth - clip, ScreenManager.viewHeight);
			}
		} else {
			int edge = screenX(rightScreenEdge);
			if (this.planeY < groundY - 40960 && this.weaponMode != 9 && this.weaponMode != 10) {
				int clip = edge - 8;
				if (clip < 0)
					clip = 0;
				if (clip > ScreenManager.viewWidth)
					clip = ScreenManager.viewWidth;
				this.graphics.setClip(0, 0, clip, ScreenManager.viewHeight);
			}
		}
		int direction = (this.planeAngle + 768) / 1609 % headingSprites.length;
		int sprite = headingSprites[direction];
		// Crashed: the heading sprite bobs by 4 * cos(frameTime << 4) pixels, held still while a
		// dialog is up, and when high only the part above the rider's point shows.
		if (this.weaponMode == 1) {
			if (this.planeY < groundY - 40960)
				this.graphics.setClip(x - 40, y - 40, 80, 40);
			int bob = FixedTrig.toInt(FixedTrig.mulFixed(16384, FixedTrig.cos(this.frameTime << 4)));
			if (this.nextState != STATE_PLAY)
				bob = FixedTrig.toInt(FixedTrig.mulFixed(16384, FixedTrig.cos(0)));
			this.graphics.drawSprite(sprite, x, y + bob, 3);
			this.graphics.setClip(0, 0, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
		} else if (this.weaponMode != 0 && this.weaponMode != 10) {
			if (this.weaponMode == 2) {
				this.motionA.playLooped(this.airAnimations[direction]);
			} else if (this.weaponMode == 3) {
				this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
				if (direction != 15 && direction != 0 && direction != 1) {
					if (direction == 8 || direction == 9 || direction == 7)
						this.motionA.playLooped(21);
				} else {
					this.motionA.playLooped(20);
				}
			}
		} else {
			// Riding: directions 0 and 8 choose by speed, under 60 units on the water, within 20
			// units of maxSpeed, or between; during the freeze they use 79 and 78.
			int animation;
			if (direction == 0) {
				if (this.freezeTimer > 0)
					animation = 79;
				else if (this.planeForward < 245760 && !this.diving)
					animation = 1;
				else if (this.planeForward >= maxSpeed - 81920)
					animation = 5;
				else
					animation = 3;
			} else if (direction == 8) {
				if (this.freezeTimer > 0)
					animation = 78;
				else if (this.planeForward < 245760 && !this.diving)
					animation = 0;
				else if (this.planeForward >= maxSpeed - 81920)
					animation = 4;
				else
					animation = 2;
			} else {
				animation = this.baseAnimations[direction];
			}
			this.motionA.playLooped(animation);
		}
		this.motionA.draw(this.graphics, x, y);
		this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		this.graphics.frame = 1;
	}

	/**
	 * Draws score, combo, help labels, clock, round score and the power bar. The bar fills
	 * powerCharge / (10000 * multiplier) of its width, or powerCharge / 10000 while boosting, so
	 * multiplier 2, charge 10000 and width 200 fill 100 pixels; boosting flashes it every 64 of
	 * gameClock.
	 */
	private void drawHud() {
		int top = 0;
		if (!KeyCodes.compactHud) {
			this.graphics.drawSprite(17, ScreenManager.viewWidth >> 1, 0, 17);
			top = FontCache.getRegionHeight(17);
		}
		drawNumber(this.graphics, 5, top, this.levelScore, 20);
		this.graphics.setFont(0);
		int crossWidth = FontCache.stringWidth(0, "x");
		this.graphics.drawString("x", 5, top + FontCache.getLineHeight(0), 20);
		drawNumber(this.graphics, 5 + crossWidth, top + FontCache.getLineHeight(0), this.comboCount, 20);
		if (this.comboCount > 1 && this.actionIdle < 3000 && this.pendingBonus >= 0)
			drawText(this.graphics, StringTable.getString(56), 5, top + FontCache.getLineHeight(0) * 2, 20);
		if (rocketReady && this.actionIdle < 3000 && this.pendingBonus >= 0)
			drawText(this.graphics, StringTable.getString(57), ScreenManager.viewWidth - 5, top + FontCache.getLineHeight(0), 24);
		if (mode != 1 && mode != 3) {
			drawTime(this.graphics, ScreenManager.viewWidth - 5, top, this.gameClock / 1000);
		} else {
			// Modes 1 and 3 show the seconds left of 90, blinking every 250 of gameClock during
			// the last ten.
			int remaining = 90 - this.gameClock / 1000;
			if (remaining < 0)
				remaining = 0;
			if (remaining > 10 || (this.gameClock / 250 & 1) == 0)
				drawTime(this.graphics, ScreenManager.viewWidth - 5, top, remaining);
		}
		this.graphics.drawSprite(231, (ScreenManager.viewWidth >> 1) - 2, top, 24);
		drawNumber(this.graphics, (ScreenManager.viewWidth >> 1) + 2, top, roundScore, 20);
		if (this.state == 0 && this.freezeTimer == 0 && this.powerCharge > 0) {
			if (!KeyCodes.compactHud) {
				int barWidth = FontCache.getRegionWidth(18) - 20;
				int fill = boosting ? this.powerCharge * barWidth / 10000 : this.powerCharge * barWidth / (10000 * multiplier);
				if (fill > barWidth)
					fill = barWidth;
				if (boosting)
					this.graphics.fillColor = (this.gameClock >> 6 & 1) == 1 ? 16711680 : 16777215;
				else
					this.graphics.fillColor = 9474303;
				this.graphics.drawFlags = 1;
				this.graphics.drawRect(5 + (ScreenManager.viewWidth - barWidth >> 1), ScreenManager.viewHeight - 13, fill, 9);
				this.graphics.drawSprite(18, ScreenManager.viewWidth >> 1, ScreenManager.viewHeight, 33);
				if (!boosting)
					drawNumber(this.graphics, ScreenManager.viewWidth - 10, ScreenManager.viewHeight - 22, this.powerGoal, 24);
				return;
			}
			int barWidth = ScreenManager.viewWidth - 10;
			int fill = boosting ? this.powerCharge * barWidth / 10000 : this.powerCharge * barWidth / (10000 * multiplier);
			if (fill > barWidth)
				fill = barWidth;
			if (boosting)
				this.graphics.fillColor = (this.gameClock >> 6 & 1) == 1 ? 16711680 : 16777215;
			else
				this.graphics.fillColor = 9474303;
			this.graphics.drawFlags = 1;
			this.graphics.drawRect(ScreenManager.viewWidth - barWidth >> 1, ScreenManager.viewHeight - 13, fill, 9);
			this.graphics.drawFlags = 2;
			this.graphics.color = 0;
			this.graphics.drawRect(ScreenManager.viewWidth - barWidth >> 1, ScreenManager.viewHeight - 13, barWidth, 9);
			if (!boosting)
				drawNumber(this.graphics, ScreenManager.viewWidth - 10, ScreenManager.viewHeight - 22, this.powerGoal, 24);
		}
	}

	private void fillScreen(int color) {
		this.graphics.fillColor = color;
		this.graphics.drawFlags = 1;
		this.graphics.drawRect(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
	}

	/**
	 * Sky above the horizon and sea below. The horizon sits 12 pixels over the water line's screen
	 * row, lifted further by a quarter of the camera height, so it moves less than the water line
	 * as the camera climbs.
	 */
	private void drawSky(int skyColor, int seaColor) {
		this.graphics.frame = 2;
		this.graphics.drawFlags = 1;
		int height = ScreenManager.viewHeight;
		int horizon = screenY(groundY) - (this.cameraY >> 14) - 12;
		if (KeyCodes.showBackdrop) {
			int backdropTop = horizon + 12;
			this.graphics.fillColor = skyColor;
			this.graphics.drawRect(0, 0, ScreenManager.viewWidth, backdropTop);
			this.graphics.fillColor = seaColor;
			this.graphics.drawRect(0, backdropTop, ScreenManager.viewWidth, ScreenManager.viewHeight - backdropTop);
			this.graphics.frame = 3;
			this.graphics.drawSprite(backdropImages[difficulty], 0, backdropTop, 6);
			this.graphics.frame = 2;
		} else {
			this.graphics.fillColor = skyColor;
			this.graphics.drawRect(0, 0, ScreenManager.viewWidth, horizon);
			this.graphics.fillColor = seaColor;
			this.graphics.drawRect(0, horizon, ScreenManager.viewWidth, height - horizon);
		}
		this.graphics.frame = 1;
	}

	/**
	 * Refills and moves the 40 shore clouds. A free slot becomes type 1 at offset 0 with chance
	 * 1/8, or else type 2 at offset 60 with chance 1/4; type 2 starts with a speed between 0 and
	 * -2 * turnRate and gains 2 * turnRate per second, so it dips and comes back. Both drift with
	 * the shore scroll and free their slot past offset 60.
	 */
	private void updateSmokeClouds(int delta) {
		for (int i = 0; i < 40; i++) {
			if (smokeType[i] == 0) {
				if ((randomInt() & 7) == 0) {
					smokeType[i] = 1;
					smokeX[i] = randomInt() % margin;
					smokeY[i] = 0;
				} else {
					if ((randomInt() & 3) != 0)
						continue;
					smokeType[i] = 2;
					smokeX[i] = randomInt() % margin;
					smokeY[i] = 245760;
					smokeSpeed[i] = FixedTrig.mulFixed(-(turnRate << 1), randomLow12());
				}
			} else {
				int y = smokeY[i];
				smokeX[i] += this.scrollStep >> 2;
				int speed;
				if (smokeType[i] == 1) {
					speed = 204800;
				} else {
					smokeSpeed[i] += FixedTrig.mulFixed(turnRate << 1, delta);
					speed = smokeSpeed[i];
				}
				int nextY = y + FixedTrig.mulFixed(speed, delta);
				if (nextY > 245760)
					smokeType[i] = 0;
				else
					smokeY[i] = nextY;
			}
		}
	}

	/**
	 * Draws water left of the shore edge and near water right of it. Tiles scroll with planeX -
	 * scrollDistance; Java's % keeps the sign, so each row starts one tile before its offset.
	 * tileWidth is read first for water and then for the edge tiles. The detailed mode adds foam
	 * rows, a foam band beside the edge and the shore clouds.
	 */
	private void drawShoreRight() {
		this.tileWidth = FontCache.getRegionWidth(waterFrames[0]);
		if (this.tileInit == 0) {
			this.tileInit = FontCache.getRegionHeight(waterFrames[0]);
			this.tileHeight = FontCache.getRegionWidth(foamFrames[0]);
			this.tileBaseline = FontCache.getRegionHeight(foamFrames[0]);
		}
		int scroll = -FixedTrig.toInt(this.planeX - this.scrollDistance);
		int nearScroll = FixedTrig.toInt(this.planeX - this.scrollDistance);
		int waterStart = scroll % this.tileWidth;
		int foamStart = scroll % this.tileHeight;
		int nearWaterStart = nearScroll % this.tileWidth;
		int nearFoamStart = nearScroll % this.tileHeight;
		int frame = this.frameTime >> 8 & 1;
		int waterImage = waterFrames[frame];
		int nearWaterImage = nearWaterFrames[frame];
		int edgeImage = rightEdgeFrames[this.frameTime >> 7 & 1];
		int foamShift = (this.tileHeight >> 1) * (this.frameTime >> 8 & 1);
		int edgeX = screenX(rightScreenEdge);
		int waterY = screenY(groundY);
		if (edgeX >= 0) {
			this.graphics.setClip(0, 0, edgeX, ScreenManager.viewHeight);
			if (!KeyCodes.detailedShore) {
				for (int x = waterStart - this.tileWidth; x < ScreenManager.viewWidth && x <= edgeX; x += this.tileWidth)
					this.graphics.drawSprite(waterImage, x, waterY, 20);
			} else {
				for (int x = waterStart - this.tileWidth; x < ScreenManager.viewWidth && x <= edgeX; x += this.tileWidth)
					this.graphics.drawSprite(waterImage, x, waterY + this.tileBaseline, 20);
				for (int x = foamStart - this.tileHeight - foamShift; x < ScreenManager.viewWidth && x <= edgeX; x += this.tileHeight)
					this.graphics.drawSprite(foamFrames[0], x, waterY + this.tileBaseline, 36);
			}
		}
		this.tileWidth = FontCache.getRegionWidth(rightEdgeFrames[0]);
		if (edgeX - 12 < ScreenManager.viewWidth) {
			int clip = edgeX;
			if (edgeX < 0)
				clip = 0;
			if (clip > ScreenManager.viewWidth)
				clip = ScreenManager.viewWidth;
			this.graphics.setClip(clip, 0, ScreenManager.viewWidth - clip, ScreenManager.viewHeight);
			if (KeyCodes.detailedShore) {
				for (int x = nearWaterStart - this.tileWidth; x < ScreenManager.viewWidth; x += this.tileWidth) {
					if (x >= edgeX - this.tileWidth)
						this.graphics.drawSprite(nearWaterImage, x, waterY + this.tileBaseline, 20);
				}
				this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
				this.graphics.drawSprite(edgeImage, edgeX + 1, waterY + 11, 24);
				int foamClip = edgeX - 22;
				if (foamClip < 0)
					foamClip = 0;
				if (foamClip > ScreenManager.viewWidth)
					foamClip = ScreenManager.viewWidth;
				this.graphics.setClip(foamClip, 0, ScreenManager.viewWidth - foamClip, ScreenManager.viewHeight);
				for (int x = nearFoamStart - this.tileHeight - foamShift; x < ScreenManager.viewWidth; x += this.tileHeight) {
					if (x >= edgeX - foamShift - this.tileHeight)
						this.graphics.drawSprite(foamFrames[1], x, waterY + this.tileBaseline, 36);
				}
				this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
				if (KeyCodes.sprayEnabled) {
					for (int i = 0; i < 40; i++) {
						int image;
						if (smokeType[i] == 1) {
							image = 56;
						} else {
							if (smokeType[i] != 2)
								continue;
							image = sprayFrames[0];
						}
						this.graphics.drawSprite(image, edgeX + FixedTrig.toInt(smokeX[i]), waterY + FixedTrig.toInt(smokeY[i]), 20);
					}
				}
				return;
			}
			if (clip < ScreenManager.viewWidth) {
				for (int x = nearWaterStart - this.tileWidth; x < ScreenManager.viewWidth; x += this.tileWidth) {
					if (x >= edgeX - this.tileWidth)
						this.graphics.drawSprite(nearWaterImage, x, waterY, 20);
				}
			}
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
			this.graphics.drawSprite(edgeImage, edgeX + 1, waterY - 1, 24);
		} else {
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		}
	}

	/**
	 * Mirror of drawShoreRight: water right of the edge and near water left of it, tiles laid from
	 * the right, scrolling with planeX + scrollDistance, and clouds offset to the left of the
	 * edge.
	 */
	private void drawShoreLeft() {
		this.tileWidth = FontCache.getRegionWidth(waterFrames[0]);
		if (this.tileInit == 0) {
			this.tileInit = FontCache.getRegionHeight(waterFrames[0]);
			this.tileHeight = FontCache.getRegionWidth(foamFrames[0]);
			this.tileBaseline = FontCache.getRegionHeight(foamFrames[0]);
		}
		int scroll = -FixedTrig.toInt(this.planeX + this.scrollDistance);
		int nearScroll = FixedTrig.toInt(this.planeX + this.scrollDistance);
		int waterStart = scroll % this.tileWidth;
		int foamStart = scroll % this.tileHeight;
		int nearWaterStart = nearScroll % this.tileWidth;
		int nearFoamStart = nearScroll % this.tileHeight;
		int frame = this.frameTime >> 8 & 1;
		int waterImage = waterFrames[frame];
		int nearWaterImage = nearWaterFrames[frame];
		int edgeImage = leftEdgeFrames[this.frameTime >> 7 & 1];
		int foamShift = (this.tileHeight >> 1) * (this.frameTime >> 8 & 1);
		int edgeX = screenX(leftScreenEdge);
		int waterY = screenY(groundY);
		if (edgeX <= ScreenManager.viewWidth) {
			int clip = edgeX;
			if (edgeX < 0)
				clip = 0;
			this.graphics.setClip(clip, 0, ScreenManager.viewWidth - clip, ScreenManager.viewHeight);
			if (!KeyCodes.detailedShore) {
				for (int x = waterStart + ScreenManager.viewWidth; x >= -this.tileWidth && x >= edgeX - this.tileWidth; x -= this.tileWidth)
					this.graphics.drawSprite(waterImage, x, waterY, 20);
			} else {
				for (int x = waterStart + ScreenManager.viewWidth; x >= -this.tileWidth && x >= edgeX - this.tileWidth; x -= this.tileWidth)
					this.graphics.drawSprite(waterImage, x, waterY + this.tileBaseline, 20);
				for (int x = foamStart + ScreenManager.viewWidth + foamShift; x >= -this.tileHeight && x >= edgeX - this.tileHeight; x -= this.tileHeight)
					this.graphics.drawSprite(foamFrames[0], x, waterY + this.tileBaseline, 36);
			}
		}
		this.tileWidth = FontCache.getRegionWidth(rightEdgeFrames[0]);
		if (edgeX + 12 > 0) {
			int clip = edgeX;
			if (edgeX < 0)
				clip = 0;
			if (clip > ScreenManager.viewWidth)
				clip = ScreenManager.viewWidth;
			this.graphics.setClip(0, 0, clip, ScreenManager.viewHeight);
			if (KeyCodes.detailedShore) {
				for (int x = nearWaterStart + ScreenManager.viewWidth; x >= -this.tileWidth; x -= this.tileWidth) {
					if (x <= edgeX + this.tileWidth)
						this.graphics.drawSprite(nearWaterImage, x, waterY + this.tileBaseline, 20);
				}
				this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
				this.graphics.drawSprite(edgeImage, edgeX - 1, waterY + 11, 20);
				int foamClip = edgeX + 22;
				if (foamClip < 0)
					foamClip = 0;
				if (foamClip > ScreenManager.viewWidth)
					foamClip = ScreenManager.viewWidth;
				this.graphics.setClip(0, 0, foamClip, ScreenManager.viewHeight);
				for (int x = nearFoamStart + ScreenManager.viewWidth + foamShift; x >= -this.tileHeight; x -= this.tileHeight) {
					if (x <= edgeX - foamShift + this.tileHeight)
						this.graphics.drawSprite(foamFrames[1], x, waterY + this.tileBaseline, 36);
				}
				this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
				if (KeyCodes.sprayEnabled) {
					for (int i = 0; i < 40; i++) {
						int image;
						if (smokeType[i] == 1) {
							image = 56;
						} else {
							if (smokeType[i] != 2)
								continue;
							image = sprayFrames[0];
						}
						this.graphics.drawSprite(image, edgeX - FixedTrig.toInt(smokeX[i]), waterY + FixedTrig.toInt(smokeY[i]), 20);
					}
				}
				return;
			}
			if (clip > 0) {
				for (int x = nearWaterStart + ScreenManager.viewWidth; x >= -this.tileWidth; x -= this.tileWidth) {
					if (x <= edgeX + this.tileWidth)
						this.graphics.drawSprite(nearWaterImage, x, waterY, 20);
				}
			}
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
			this.graphics.drawSprite(edgeImage, edgeX - 1, waterY - 1, 20);
		} else {
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		}
	}

	// quadratic curve through three points, t in fixed point 0..4096
	private static int interpolate(int start, int middle, int end, int t) {
		// Quadratic through start at t 0, middle at 2048 and end at 4096, with weights 2(t -
		// 1/2)(t - 1), -4t(t - 1) and 2t(t - 1/2). With start 0, middle 4096, end 0 and t 1024 it
		// returns 3072.
		int fromEnd = t - 4096;
		int fromMiddle = t - 2048;
		return FixedTrig.mulFixed(start, FixedTrig.mulFixed(fromMiddle, fromEnd) << 1) + FixedTrig.mulFixed(middle, -FixedTrig.mulFixed(t, fromEnd) << 2)
				+ FixedTrig.mulFixed(end, FixedTrig.mulFixed(t, fromMiddle) << 1);
	}

	/**
	 * Clears all 80 spray slots, so none is drawn, and installs the curve tables.
	 */
	private static void setSprayTables(int[] xs, int[] ys) {
		for (int i = 0; i < 80; i++) {
			particleSegment[i] = 0;
			particleSpeed[i] = 0;
			particleX[i] = 0;
			particleY[i] = 0;
			particlePhase[i] = 0;
			particleImage[i] = 0;
		}
		sprayPathX = xs;
		sprayPathY = ys;
	}

	/**
	 * An idle slot starts with chance 1/4: speed 1..2 per second, a random point just beyond the
	 * shore edge and a random image. A running slot advances its phase, moves to the next segment
	 * at 2048 and goes idle past 4096. Segment i runs through points i, i+1 and i+2, so switching
	 * at its midpoint to the next segment at t 0 keeps the path continuous; six points give
	 * segments 0..3.
	 */
	private static void updateSpray(int delta) {
		if (sprayPathX != null && sprayPathY != null) {
			for (int i = 0; i < 80; i++) {
				if (particlePhase[i] <= 0 && (randomInt() & 3) == 0) {
					particleSegment[i] = 0;
					particleSpeed[i] = 0x1000 | randomLow12();
					int startX;
					if (facingLeft)
						startX = leftScreenEdge - 20480 - FixedTrig.mulFixed(randomLow12(), jitterX);
					else
						startX = rightScreenEdge + FixedTrig.mulFixed(randomLow12(), jitterX);
					particleX[i] = startX - (jitterX >> 1);
					particleY[i] = FixedTrig.mulFixed(randomLow12(), jitterY) - (jitterY >> 1);
					particleImage[i] = sprayFrames[randomInt() % sprayFrames.length];
				} else {
					int phase = particlePhase[i] + FixedTrig.mulFixed(particleSpeed[i], delta);
					if (phase >= 2048 && particleSegment[i] < sprayPathX.length - 3) {
						particleSegment[i]++;
						phase -= 2048;
					}
					particleImage[i] = sprayFrames[randomInt() % sprayFrames.length];
					if (phase > 4096)
						phase = 0;
					particlePhase[i] = phase;
				}
			}
		}
	}

	/**
	 * Skips drawing when the shore edge's screen x is beyond twice the view width either way; each
	 * running particle is placed at its start plus the curve offset, mirrored in x when
	 * facingLeft.
	 */
	private void drawSpray() {
		if (sprayPathX != null && sprayPathY != null) {
			if (facingLeft) {
				if (FixedTrig.abs(screenX(leftScreenEdge)) > ScreenManager.viewWidth << 1)
					return;
			} else {
				if (FixedTrig.abs(screenX(rightScreenEdge)) > ScreenManager.viewWidth << 1)
					return;
			}
			for (int i = 0; i < 80; i++) {
				int t = particlePhase[i];
				if (t > 0) {
					int segment = particleSegment[i];
					int offsetX = interpolate(sprayPathX[segment + 0], sprayPathX[segment + 1], sprayPathX[segment + 2], t);
					int offsetY = interpolate(sprayPathY[segment + 0], sprayPathY[segment + 1], sprayPathY[segment + 2], t);
					int x = facingLeft ? particleX[i] - offsetX : particleX[i] + offsetX;
					int y = particleY[i] + offsetY;
					this.graphics.drawSprite(particleImage[i], screenX(x), screenY(y), 20);
				}
			}
			this.graphics.setClip(0, 0, ScreenManager.viewWidth, ScreenManager.viewHeight);
		}
	}

	/**
	 * Ages the input timers, turns requests into a trick during active play, and then sets the
	 * steering rate unless a crash, trick 2, 8 or 9, or the return holds it.
	 */
	private void updateInput(int delta) {
		hitTimer += delta;
		if (hitTimer > 2000)
			hitTimer = 2000;
		lastKeyTimer += delta;
		if (lastKeyTimer > 2000)
			lastFire = false;
		if (this.running && this.nextState == STATE_PLAY && !this.ended) {
			if (this.state == 0) {
				if (this.diving) {
					if (bombRequested) {
						int trick;
						// In the air bomb picks 7 for a heading in 4000..8000, 9 within diveRate +
						// safeMargin of the shore bound while heading toward it, 16 when boosting
						// with it enabled, and 2 otherwise.
						if (this.planeAngle > 4000 && this.planeAngle < 8000)
							trick = 7;
						else if (facingLeft && this.planeX <= leftBound + diveRate + safeMargin && this.planeCos < 0)
							trick = 9;
						else if (!facingLeft && this.planeX >= rightBound - diveRate - safeMargin && this.planeCos >= 0)
							trick = 9;
						else if (boosting && boostTrick16Enabled)
							trick = 16;
						else
							trick = 2;
						startTrick(trick);
					} else if (fireRequested) {
						startTrick(boosting && boostTrick14Enabled ? 14 : 4);
					} else if (dropRequested) {
						startTrick(boosting && boostTrick15Enabled ? 15 : 5);
					}
				} else if (bombRequested) {
					int trick;
					// On the water bomb picks 9 near the shore while heading toward it, 8
					// elsewhere within 30 units of the water line, and 6 deeper down.
					if (this.planeY > groundY - 122880) {
						if (facingLeft && this.planeX <= leftBound + diveRate + safeMargin && this.planeCos < 0)
							trick = 9;
						else if (!facingLeft && this.planeX >= rightBound - diveRate - safeMargin && this.planeCos >= 0)
							trick = 9;
						else
							trick = 8;
					} else {
						trick = 6;
					}
					startTrick(trick);
				} else if (!fireRequested && lastFire && lastKeyTimer > 400) {
					if (this.planeY < 0)
						startTrick(11);
				} else if (!fireRequested && lastFire && dropRequested) {
					if (this.planeY < 0)
						startTrick(12);
				} else if (dropRequested) {
					startTrick(3);
				}
			} else if (bombRequested) {
				startTrick(13);
			}
		}
		if (this.weaponMode != 1 && this.weaponMode != 2 && this.weaponMode != 8 && this.weaponMode != 9 && this.weaponMode != 10) {
			if (steerLeft) {
				this.aimBias = turnSpeed();
			} else {
				if (!steerRight)
					return;
				this.aimBias = -turnSpeed();
			}
		}
	}

	/**
	 * Steering rate ramps linearly from minSpeed to accelSpeed over 2000 of hitTimer: board 0 at
	 * 1000 gives 6000 + 9000 / 2 = 10500.
	 */
	private static int turnSpeed() {
		return minSpeed + FixedTrig.divFixed(FixedTrig.mulFixed(accelSpeed - minSpeed, FixedTrig.toFixed(hitTimer)), FixedTrig.toFixed(2000));
	}

	/**
	 * Records fire into lastFire, restarts both timers, and clears every request and the steering
	 * rate.
	 */
	private void clearInput() {
		lastKeyTimer = 0;
		lastFire = fireRequested;
		hitTimer = 0;
		steerLeft = false;
		steerRight = false;
		fireRequested = false;
		dropRequested = false;
		bombRequested = false;
		this.aimBias = 0;
	}

	private static void requestSteerLeft() {
		steerLeft = true;
	}

	private static void requestSteerRight() {
		steerRight = true;
	}

	private static void requestFire() {
		fireRequested = true;
	}

	private static void requestDrop() {
		dropRequested = true;
	}

	private static void requestBomb() {
		bombRequested = true;
	}

	/**
	 * Leaving a crash runs endTrick first; every change restarts weaponTimer.
	 */
	private void setWeaponMode(int newMode) {
		if (this.weaponMode == 1)
			endTrick();
		this.weaponMode = newMode;
		weaponTimer = 0;
	}

	/**
	 * Starts a trick from riding (weaponMode 0) when its condition holds; nothing starts during a
	 * crash or the return. Input is cleared first, so a chain in updateWeaponTimer needs a fresh
	 * press. Tricks 2, 8, 9, 14, 15 and 16 go through beginTrick and keep scoring in updateScore
	 * while held.
	 */
	private void startTrick(int trick) {
		clearInput();
		if (this.weaponMode != 1 && this.weaponMode != 10) {
			// Trick 6 needs the water, a speed above 100 units and a position inside the bounds;
			// its animation faces the heading.
			if (trick == 6 && !this.diving && this.planeForward > 409600 && this.planeX > leftBound && this.planeX < rightBound && this.weaponMode == 0) {
				setWeaponMode(6);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(45, false, null, null, 100);
					return;
				}
				this.motionA.setAnimation(44, false, null, null, 100);
				return;
			}
			if (trick == 4 && this.diving && this.weaponMode == 0) {
				setWeaponMode(4);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(46, false, null, null, 102);
					return;
				}
				this.motionA.setAnimation(48, false, null, null, 102);
				return;
			}
			if (trick == 14 && this.diving && this.weaponMode == 0 && boostTrick14Enabled) {
				if (KeyCodes.soundAvailable)
					playTone(1, false);
				setWeaponMode(14);
				beginTrick(14);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(46, true, null, null, 30);
					return;
				}
				this.motionA.setAnimation(48, true, null, null, 30);
				return;
			}
			if (trick == 16 && this.diving && this.weaponMode == 0 && boostTrick16Enabled) {
				if (KeyCodes.soundAvailable)
					playTone(1, false);
				setWeaponMode(16);
				beginTrick(16);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(45, true, null, null, 30);
					return;
				}
				this.motionA.setAnimation(44, true, null, null, 30);
				return;
			}
			if (trick == 15 && this.diving && this.weaponMode == 0 && boostTrick15Enabled) {
				if (KeyCodes.soundAvailable)
					playTone(1, false);
				setWeaponMode(15);
				beginTrick(15);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(65, true, null, null, 30);
					return;
				}
				this.motionA.setAnimation(66, true, null, null, 30);
				return;
			}
			if (trick == 13 && this.weaponMode == 0)
				return;
			if (trick == 5 && this.diving && this.weaponMode == 0) {
				setWeaponMode(5);
				this.motionA.currentFrames = null;
				if (this.planeCos < 0) {
					this.motionA.setAnimation(65, false, null, null, 106);
					return;
				}
				this.motionA.setAnimation(66, false, null, null, 106);
				return;
			}
			if (trick == 7 && this.weaponMode == 0 && this.diving) {
				setWeaponMode(7);
				this.motionA.currentFrames = null;
				this.motionA.setAnimation(68, false, null, null, 100);
				return;
			}
			if (trick == 8 && this.planeForward > 409600 && this.weaponMode == 0 && !this.diving) {
				setWeaponMode(8);
				beginTrick(8);
				if (this.planeCos > 0) {
					this.motionA.playLooped(71);
					return;
				}
				this.motionA.playLooped(70);
				return;
			}
			if (trick == 9 && this.weaponMode == 0 && this.planeY < groundY + 81920) {
				setWeaponMode(9);
				beginTrick(9);
				if (this.planeCos > 0) {
					this.motionA.playLooped(72);
					return;
				}
				this.motionA.playLooped(69);
				return;
			}
			if (trick == 11 && this.planeForward > 40960 && this.weaponMode == 0 && !this.diving) {
				setWeaponMode(11);
				if (this.planeCos > 0) {
					this.motionA.play(74, false);
					return;
				}
				this.motionA.play(73, false);
				return;
			}
			if (trick == 12 && this.planeForward > 40960 && this.weaponMode == 0 && !this.diving) {
				setWeaponMode(12);
				if (this.planeCos > 0) {
					this.motionA.play(76, false);
					return;
				}
				this.motionA.play(75, false);
				return;
			}
			if (trick == 2 && this.weaponMode == 0 && this.diving) {
				setWeaponMode(2);
				beginTrick(2);
				return;
			}
			// Trick 3 is allowed only near level headings, directions 15, 0 and 1 or 7, 8 and 9.
			if (trick == 3 && this.weaponMode == 0 && !this.diving) {
				int direction = (this.planeAngle + 768) / 1609 % headingSprites.length;
				if (direction == 15 || direction == 0 || direction == 8 || direction == 9 || direction == 1 || direction == 7)
					setWeaponMode(3);
			}
		}
	}

	/**
	 * Ends a held trick on key release; crashes and the one-shot tricks 4, 5, 6, 7, 11, 12 and 13
	 * ignore it. Tricks 2 and 8 end; 14, 15 and 16 also drop their light objects; 9 turns into the
	 * mode 10 return, a curve from the current point up to y 0 at the same x and on to y 0 at
	 * diveRate + safeMargin inside the shore bound. Other modes go to 0.
	 */
	private void releaseTrick() {
		if (this.weaponMode != 1 && this.weaponMode != 7 && this.weaponMode != 4 && this.weaponMode != 5 && this.weaponMode != 6 && this.weaponMode != 11
				&& this.weaponMode != 12 && this.weaponMode != 13) {
			if (this.weaponMode == 2) {
				setWeaponMode(0);
				endTrick();
				return;
			}
			if (this.weaponMode == 8) {
				setWeaponMode(0);
				endTrick();
				return;
			}
			if (this.weaponMode != 14 && this.weaponMode != 15 && this.weaponMode != 16) {
				if (this.weaponMode == 3 || this.weaponMode != 9) {
					setWeaponMode(0);
					return;
				}
				endTrick();
				setWeaponMode(10);
				returnPath[0] = this.planeX;
				returnPath[1] = this.planeY;
				returnPath[2] = this.planeX;
				returnPath[3] = 0;
				returnPath[4] = facingLeft ? leftBound + diveRate + safeMargin : rightBound - diveRate - safeMargin;
				returnPath[5] = 0;
				return;
			}
			// Bulk removal, so the budget is lowered by the list's size.
			this.objectCount -= this.lightObjects.size();
			this.lightObjects.removeAllElements();
			setWeaponMode(0);
			endTrick();
		}
	}

	/**
	 * Finishes one-shot tricks when their animation stops and scores them (6: 200, 7: 600, 4: 300,
	 * 5: 400, 11: 400, 12: 600, 13: 300); tricks 4, 5, 6, 7 and 13 chain when their key was
	 * pressed again. Trick 8 ends after 1000.
	 */
	private void updateWeaponTimer(int delta) {
		weaponTimer += delta;
		if (this.weaponMode == 6 && this.motionA.isStopped()) {
			if (KeyCodes.particlesEnabled) {
				for (int i = 0; i < 10 && !this.diving; i++) {
					int vy = 327679;
					int x = (randomInt() & 0x1FFF) - 4096;
					int y = randomInt() & 0xFFFF;
					int vx = randomInt() & 0x5FFFF | 0x20000;
					if (this.planeCos > 0)
						vx = -vx;
					randomInt();
					addObject(x, y, vx, vy, 8192, randomColor(192), randomInt() % 2 + 1, 4, this.particles, 20);
				}
			}
			applyScore(6, 200);
			setWeaponMode(0);
			if (bombRequested)
				startTrick(6);
		} else if (this.weaponMode == 7 && this.motionA.isStopped()) {
			applyScore(7, 600);
			setWeaponMode(0);
			if (bombRequested)
				startTrick(7);
		} else if (this.weaponMode == 4 && this.motionA.isStopped()) {
			applyScore(4, 300);
			setWeaponMode(0);
			if (fireRequested)
				startTrick(4);
		} else if (this.weaponMode == 5 && this.motionA.isStopped()) {
			applyScore(5, 400);
			setWeaponMode(0);
			if (dropRequested)
				startTrick(5);
		} else if (this.weaponMode == 11 && this.motionA.isStopped()) {
			applyScore(11, 400);
			setWeaponMode(0);
			// After tricks 11 and 12 the heading goes level, 25358 or 12858 by the side the
			// previous heading pointed to.
			if (this.planeCos < 0) {
				this.planeAngle = 25358;
				return;
			}
			this.planeAngle = 12858;
		} else if (this.weaponMode == 12 && this.motionA.isStopped()) {
			applyScore(12, 600);
			setWeaponMode(0);
			if (this.planeCos < 0) {
				this.planeAngle = 25358;
				return;
			}
			this.planeAngle = 12858;
		} else if (this.weaponMode == 13 && this.motionA.isStopped()) {
			applyScore(13, 300);
			setWeaponMode(0);
			if (bombRequested)
				startTrick(13);
		} else if (weaponTimer > 1000 && this.weaponMode == 8) {
			setWeaponMode(0);
			endTrick();
		}
	}

	/**
	 * Animation callback: event 2 during a crash scatters 80 to 99 particles around the offset
	 * reported by the animator and plays a tone; events during tricks 11 and 12 add 8 particles
	 * beside the rider.
	 */
	public final void onAnimationEvent(int event, int offsetX, int offsetY) {
		if (this.state == 0 && this.weaponMode == 1 && event == 2) {
			if (warnH > 0 && soundEnabled) {
				warnH--;
				showMessage(StringTable.getString(52));
			}
			int count = 80 + randomInt() % 20;
			if (KeyCodes.particlesEnabled) {
				for (int i = 0; i < count; i++) {
					int vy = FixedTrig.toFixed(randomInt() % 150 + 50);
					int vx = FixedTrig.toFixed(randomInt() % 150 - 75);
					randomInt();
					randomInt();
					addObject(this.planeX + offsetX + 40960, this.planeY - offsetY - 81920, vx, vy, 8192, randomColor(192), randomInt() % 2 + 1, 1,
							this.particles, 20);
				}
			}
			if (KeyCodes.soundAvailable)
				playTone(2, false);
		}
		if (this.state == 0 && (this.weaponMode == 11 || this.weaponMode == 12) && KeyCodes.particlesEnabled) {
			for (int i = 0; i < 8; i++) {
				randomInt();
				randomInt();
				int vx = randomInt() & 0x5FFFF | 0x20000;
				if (this.planeCos > 0)
					vx = -vx;
				addObject(offsetX + 102400, -offsetY - 40960, vx, FixedTrig.toFixed(randomInt() % 150 + 50), 8192, randomColor(192), randomInt() % 2 + 1, 4,
						this.particles, 20);
			}
		}
	}

	private static final int min3(int first, int second, int third) {
		int smaller = first < second ? first : second;
		if (smaller < third)
			return smaller;
		return third;
	}

	private static final int max3(int first, int second, int third) {
		int larger = first > second ? first : second;
		if (larger > third)
			return larger;
		return third;
	}

	/**
	 * Standard RGB to HSL in fixed point with channels 0..4096; hue comes out in fixed-point
	 * degrees (the sextant value times 60), saturation and lightness in 0..4096. Pure red (4096,
	 * 0, 0) gives hue 0, saturation 4096 and lightness 2048.
	 */
	private static void rgbToHsl(int[] rgb, int[] hsl) {
		int min = min3(rgb[0], rgb[1], rgb[2]);
		int max = max3(rgb[0], rgb[1], rgb[2]);
		hsl[2] = min + max >> 1;
		if (min == max) {
			hsl[1] = 0;
			hsl[0] = 0;
			return;
		}
		if (hsl[2] < 2048)
			hsl[1] = FixedTrig.divFixed(max - min, max + min);
		else
			hsl[1] = FixedTrig.divFixed(max - min, 8192 - max - min);
		if (rgb[0] == max)
			hsl[0] = FixedTrig.divFixed(rgb[1] - rgb[2], max - min);
		else if (rgb[1] == max)
			hsl[0] = 8192 + FixedTrig.divFixed(rgb[2] - rgb[0], max - min);
		else
			hsl[0] = 16384 + FixedTrig.divFixed(rgb[0] - rgb[1], max - min);
		hsl[0] = FixedTrig.mulFixed(hsl[0], 245760);
	}

	/**
	 * Standard HSL channel helper with hue in 0..4096: a rising ramp below 1/6, high below 1/2, a
	 * falling ramp below 2/3, and low after that.
	 */
	private static final int hueToRgb(int low, int high, int hue) {
		if (hue < 0)
			hue += 4096;
		if (hue > 4096)
			hue -= 4096;
		return FixedTrig.mulFixed(24576, hue) < 4096 ? low + FixedTrig.mulFixed(FixedTrig.mulFixed(high - low, 24576), hue)
				: FixedTrig.mulFixed(8192, hue) < 4096 ? high
						: FixedTrig.mulFixed(12288, hue) < 8192 ? low + FixedTrig.mulFixed(high - low, 16384 - FixedTrig.mulFixed(hue, 24576)) : low;
	}

	/**
	 * Grey when saturation is 0; otherwise the standard high and low values, with the hue scaled
	 * from degrees to 0..4096 and the channels a third of a turn (1365) apart.
	 */
	private static void hslToRgb(int[] hsl, int[] rgb) {
		if (hsl[1] == 0) {
			int lightness = hsl[2];
			rgb[2] = lightness;
			rgb[1] = lightness;
			rgb[0] = lightness;
			return;
		}
		int high = hsl[2] < 2048 ? FixedTrig.mulFixed(hsl[2], 4096 + hsl[1]) : hsl[2] + hsl[1] - FixedTrig.mulFixed(hsl[2], hsl[1]);
		int low = FixedTrig.mulFixed(8192, hsl[2]) - high;
		int hue = FixedTrig.divFixed(hsl[0], 1474560);
		rgb[0] = hueToRgb(low, high, hue + 1365);
		rgb[1] = hueToRgb(low, high, hue);
		rgb[2] = hueToRgb(low, high, hue - 1365);
	}

	/**
	 * Recolours length bytes of RGB triples in place: each byte is read unsigned, divided by 255
	 * into 0..4096, shifted in HSL (hue wraps at 360 degrees, saturation and lightness clamp to
	 * -4096..4096) and written back. A hue shift of 491520, 120 degrees, turns pure red into pure
	 * green. A runtime error, such as a range past the array, is printed and ends the loop.
	 */
	public static void shiftPalette(byte[] data, int offset, int length, int hueShift, int saturationShift, int lightnessShift) {
		try {
			for (int i = 0; i < length; i += 3) {
				int[] rgb = { data[offset + i + 0], data[offset + i + 1], data[offset + i + 2] };
				if (rgb[0] < 0)
					rgb[0] += 256;
				if (rgb[1] < 0)
					rgb[1] += 256;
				if (rgb[2] < 0)
					rgb[2] += 256;
				rgb[0] = FixedTrig.divFixed(FixedTrig.toFixed(rgb[0]), 1044480);
				rgb[1] = FixedTrig.divFixed(FixedTrig.toFixed(rgb[1]), 1044480);
				rgb[2] = FixedTrig.divFixed(FixedTrig.toFixed(rgb[2]), 1044480);
				int[] hsl = { 0, 0, 0 };
				rgbToHsl(rgb, hsl);
				hsl[0] += hueShift;
				if (hsl[0] < 0)
					hsl[0] += 1474560;
				if (hsl[0] > 1474560)
					hsl[0] -= 1474560;
				hsl[1] += saturationShift;
				if (hsl[1] < -4096)
					hsl[1] = -4096;
				if (hsl[1] > 4096)
					hsl[1] = 4096;
				hsl[2] += lightnessShift;
				if (hsl[2] < -4096)
					hsl[2] = -4096;
				if (hsl[2] > 4096)
					hsl[2] = 4096;
				hslToRgb(hsl, rgb);
				data[offset + i + 0] = (byte) FixedTrig.toInt(FixedTrig.mulFixed(1044480, rgb[0]));
				data[offset + i + 1] = (byte) FixedTrig.toInt(FixedTrig.mulFixed(1044480, rgb[1]));
				data[offset + i + 2] = (byte) FixedTrig.toInt(FixedTrig.mulFixed(1044480, rgb[2]));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the shifts a palette kind needs: kinds 1 and 3 by difficulty, kind 2 by stage, and
	 * kind 4 by rider, where a 192-byte palette gets the three colour ranges and any other size
	 * the board tints.
	 */
	public static void tintPalette(byte[] data, int offset, int length, int kind) {
		if (kind == 1)
			shiftPalette(data, offset, length, backgroundParams[difficulty][1], backgroundParams[difficulty][2], backgroundParams[difficulty][3]);
		if (kind == 2)
			shiftPalette(data, offset, length, overlayParams[stage][1], overlayParams[stage][2], overlayParams[stage][3]);
		if (kind == 3)
			shiftPalette(data, offset, length, backgroundParams[difficulty][1], backgroundParams[difficulty][2], backgroundParams[difficulty][3]);
		if (kind == 4 && length == 192) {
			// In mode 3, the opponent's turn uses the opponent's choices in place of the player's.
			if (mode == 3 && round >= 1) {
				shiftPalette(data, offset + 0, 24, colorAShifts[opponentColorA][0], colorAShifts[opponentColorA][1], colorAShifts[opponentColorA][2]);
				shiftPalette(data, offset + 24, 105, colorBShifts[opponentColorB][0], colorBShifts[opponentColorB][1], colorBShifts[opponentColorB][2]);
				shiftPalette(data, offset + 129, 54, colorCShifts[opponentColorC][0], colorCShifts[opponentColorC][1], colorCShifts[opponentColorC][2]);
			} else {
				shiftPalette(data, offset + 0, 24, colorAShifts[playerColorA][0], colorAShifts[playerColorA][1], colorAShifts[playerColorA][2]);
				shiftPalette(data, offset + 24, 105, colorBShifts[playerColorB][0], colorBShifts[playerColorB][1], colorBShifts[playerColorB][2]);
				shiftPalette(data, offset + 129, 54, colorCShifts[playerColorC][0], colorCShifts[playerColorC][1], colorCShifts[playerColorC][2]);
			}
		} else {
			// Other kind 4 palettes tint 9 + 24 bytes. They also reset boardTintB and boardTintA as
			// a side effect.
			if (kind != 4)
				return;
			if (mode != 3 || round < 1) {
				boardTintB = boardOptions[playerBoard * 3 + 1];
				boardTintA = boardOptions[playerBoard * 3 + 2];
			} else {
				boardTintB = boardOptions[opponentBoard * 3 + 1];
				boardTintA = boardOptions[opponentBoard * 3 + 2];
			}
			shiftPalette(data, offset + 0, 9, boardShiftsA[boardTintA][0], boardShiftsA[boardTintA][1], boardShiftsA[boardTintA][2]);
			shiftPalette(data, offset + 9, 24, boardShiftsB[boardTintB][0], boardShiftsB[boardTintB][1], boardShiftsB[boardTintB][2]);
		}
	}

	/**
	 * Full reset for a new session; bestTotal and totalScore are kept.
	 */
	private void resetRunState() {
		pendingScore = -10000;
		roundScore = 0;
		this.actionIdle = 0;
		this.comboIdle = 0;
		this.lastAction = 0;
		this.lastActionPrev = 0;
		this.comboCount = 1;
		this.levelScore = 0;
		this.pendingPoints = 0;
		this.pendingBonus = -1;
		this.powerCharge = 0;
		this.powerGoal = 10000;
		multiplier = 1;
		bestScore = 0;
		roundScore1 = 0;
		roundScore2 = 0;
		roundScore3 = 0;
		roundAverage = 0;
		roundScoreB1 = 0;
		roundScoreB2 = 0;
		roundScoreB3 = 0;
		roundAverageB = 0;
		bestTime = 0;
		rocketReady = false;
	}

	/**
	 * Combo reset after a crash or a finished round; mode 2 also loses its power meter and
	 * multiplier.
	 */
	private void resetCombo() {
		pendingScore = -10000;
		this.actionIdle = 0;
		this.comboIdle = 0;
		this.lastAction = 0;
		this.lastActionPrev = 0;
		this.comboCount = 1;
		this.pendingPoints = 0;
		this.pendingBonus = -1;
		if (mode == 2) {
			this.powerCharge = 0;
			this.powerGoal = 10000;
			multiplier = 1;
		}
		rocketReady = false;
	}

	/**
	 * Marks a held trick as the scoring action; a new action raises the combo, up to 5.
	 */
	private void beginTrick(int action) {
		this.actionIdle = 0;
		this.lastAction = action;
		if (this.lastActionPrev != action) {
			this.comboCount++;
			if (this.comboCount > 5)
				this.comboCount = 5;
		}
		this.lastActionPrev = action;
	}

	/**
	 * Stops the held action and shows the warnRocket help text once.
	 */
	private void endTrick() {
		this.actionIdle = 0;
		this.lastAction = 0;
		if (this.weaponMode != 1 && warnRocket > 0 && soundEnabled) {
			warnRocket--;
			showMessage(StringTable.getString(48));
		}
	}

	/**
	 * Scores an action: earlier pending points move into pendingBonus, then points * comboCount,
	 * doubled while boosting, are added to pendingPoints, so combo 3 and 300 points add 900, or
	 * 1800 boosting. A new action then raises the combo to at most 5.
	 */
	private void applyScore(int action, int points) {
		if (this.pendingPoints > 0 && this.state == 0) {
			this.pendingBonus += this.pendingPoints;
			this.pendingPoints = 0;
			this.comboIdle = 0;
		}
		this.actionIdle = 0;
		if (this.pendingBonus < 0)
			this.pendingBonus = 0;
		if (boosting)
			this.pendingPoints = this.pendingPoints + points * this.comboCount * 2;
		else
			this.pendingPoints = this.pendingPoints + points * this.comboCount;
		this.lastAction = action;
		if (this.lastActionPrev != action) {
			this.comboCount++;
			if (this.comboCount > 5)
				this.comboCount = 5;
		}
		this.lastActionPrev = action;
		if (this.weaponMode != 1 && warnRocket > 0 && soundEnabled) {
			warnRocket--;
			showMessage(StringTable.getString(48));
		}
	}

	/**
	 * Starts the 2000 countdown for a collected bonus item, with a tone.
	 */
	private static void startBonusTimer() {
		pendingScore = 2000;
		if (KeyCodes.soundAvailable)
			playTone(1, false);
	}

	/**
	 * Moves points through three stages: pendingPoints, after 800 without growth into pendingBonus
	 * (doubled while boosting), and after 3000 without action into levelScore and the power meter.
	 * A crash within 1500 of the last action wipes both pending amounts.
	 */
	private void updateScore(int delta) {
		this.actionIdle += delta;
		if (this.pendingPoints > 0)
			this.comboIdle += delta;
		if (this.actionIdle > 3000)
			this.comboCount = 1;
		if (this.weaponMode == 1 && this.actionIdle < 1500) {
			this.actionIdle = 1500;
			this.pendingBonus = 0;
			this.pendingPoints = 0;
		}
		if (this.pendingBonus >= 0 && this.actionIdle > 3000) {
			this.levelScore += this.pendingBonus;
			if (!boosting)
				this.powerCharge += this.pendingBonus;
			this.pendingBonus = -1;
			rocketReady = false;
		}
		// A full meter starts a boost with the meter set to 10000, draining 500 per 1000 of frame
		// time, so it lasts 20000. At its end powerCharge becomes levelScore - powerGoal,
		// multiplier rises and powerGoal grows by 10000 times the new multiplier, from 10000 and 1
		// to 30000 and 2.
		if (this.powerCharge >= 10000 * multiplier && this.freezeTimer == 0) {
			if (this.weaponMode != 1 && warnPower > 0 && soundEnabled) {
				warnPower--;
				showMessage(StringTable.getString(49));
			}
			this.powerCharge = 10000;
			boosting = true;
			if (KeyCodes.soundAvailable)
				playTone(1, false);
		}
		if (boosting) {
			this.powerCharge -= 500 * delta / 1000;
			if (this.powerCharge <= 0) {
				this.powerCharge = this.levelScore - this.powerGoal;
				multiplier++;
				this.powerGoal = 10000 * multiplier + this.powerGoal;
				boosting = false;
			}
		}
		// Held tricks earn per 1000 of time times the combo: 2 earns 150, 8 100, 9 5000, 14 400,
		// 15 600 and 16 800. Integer division drops fractions, so trick 2 at combo 1 over 50 adds
		// 7.
		if (this.weaponMode != 1) {
			switch (this.lastAction) {
			case 2:
				this.pendingPoints = this.pendingPoints + 150 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			case 8:
				this.pendingPoints = this.pendingPoints + 100 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			case 9:
				this.pendingPoints = this.pendingPoints + 5000 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			case 14:
				this.pendingPoints = this.pendingPoints + 400 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			case 15:
				this.pendingPoints = this.pendingPoints + 600 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			case 16:
				this.pendingPoints = this.pendingPoints + 800 * this.comboCount * delta / 1000;
				this.comboIdle = 0;
				break;
			default:
				break;
			}
		}
		if (this.comboIdle > 800) {
			if (boosting)
				this.pendingBonus = this.pendingBonus + this.pendingPoints * 2;
			else
				this.pendingBonus = this.pendingBonus + this.pendingPoints;
			this.comboIdle = 0;
			this.pendingPoints = 0;
		}
		// Counts the bonus timer down and, when it runs out, adds 5 to roundScore once.
		if (pendingScore != -10000) {
			if (pendingScore > 0) {
				pendingScore = pendingScore - delta;
			} else {
				roundScore += 5;
				pendingScore = -10000;
			}
		}
		if (this.messageTimer > 0)
			this.messageTimer -= delta;
	}

	/**
	 * Draws an int through the reused buffer and char array, without building a String.
	 */
	private void drawNumber(FontCache target, int x, int y, int value, int anchor) {
		this.textBuffer.delete(0, this.textLength);
		this.textBuffer.append(value);
		this.textLength = this.textBuffer.length();
		this.textBuffer.getChars(0, this.textLength, this.textChars, 0);
		target.setFont(0);
		target.drawChars(this.textChars, 0, this.textLength, x, y, anchor);
	}

	/**
	 * Draws seconds as mm:ss, each part padded to two digits: 75 gives 01:15.
	 */
	private void drawTime(FontCache target, int x, int y, int seconds) {
		this.textBuffer.delete(0, this.textLength);
		int minutes = seconds / 60;
		int rest = seconds % 60;
		if (minutes < 10)
			this.textBuffer.append(0);
		this.textBuffer.append(minutes);
		this.textBuffer.append(':');
		if (rest < 10)
			this.textBuffer.append(0);
		this.textBuffer.append(rest);
		this.textLength = this.textBuffer.length();
		this.textBuffer.getChars(0, this.textLength, this.textChars, 0);
		target.setFont(0);
		target.drawChars(this.textChars, 0, this.textLength, x, y, 24);
	}

	/**
	 * Score popups around the rider: the pending bonus sits still for 1500 of idle time, then
	 * flies along a curve toward 6% of the width and 10% of the height over the next 1500; pending
	 * points sit beside the rider and, after 400 without growth, glide toward it over 400; a
	 * collected bonus flies its icon and a 5 for 2000; a graded landing shows its text while
	 * messageTimer runs.
	 */
	private void drawScorePopups() {
		int x = screenX(this.planeX);
		int y = screenY(this.planeY);
		y -= 34;
		if (this.pendingBonus > 0) {
			if (this.actionIdle < 1500) {
				drawNumber(this.graphics, x, y, this.pendingBonus, 20);
			} else if (this.actionIdle > 1500 && this.actionIdle < 3000) {
				int t = FixedTrig.divFixed(FixedTrig.toFixed(this.actionIdle - 1500), FixedTrig.toFixed(1500));
				int popupX = interpolate(FixedTrig.toFixed(x), FixedTrig.mulFixed(2867, FixedTrig.toFixed(ScreenManager.viewWidth)),
						FixedTrig.mulFixed(245, FixedTrig.toFixed(ScreenManager.viewWidth)), t);
				int popupY = interpolate(FixedTrig.toFixed(y), FixedTrig.mulFixed(1228, FixedTrig.toFixed(ScreenManager.viewHeight)),
						FixedTrig.mulFixed(409, FixedTrig.toFixed(ScreenManager.viewHeight)), t);
				drawNumber(this.graphics, FixedTrig.toInt(popupX), FixedTrig.toInt(popupY), this.pendingBonus, 20);
			}
		}
		if (this.pendingPoints > 0) {
			if (this.comboIdle > 400) {
				int t = FixedTrig.divFixed(FixedTrig.toFixed(this.comboIdle - 400), FixedTrig.toFixed(400));
				int popupX = interpolate(FixedTrig.toFixed(x + 20), FixedTrig.toFixed(x + 10), FixedTrig.toFixed(x), t);
				int popupY = interpolate(FixedTrig.toFixed(y + 10), FixedTrig.toFixed(y - 10), FixedTrig.toFixed(y), t);
				drawNumber(this.graphics, FixedTrig.toInt(popupX), FixedTrig.toInt(popupY), this.pendingPoints, 20);
			} else {
				drawNumber(this.graphics, x + 20, y + 14, this.pendingPoints, 20);
			}
		}
		if (pendingScore > 0) {
			int t = FixedTrig.divFixed(FixedTrig.toFixed(2000 - pendingScore), FixedTrig.toFixed(2000));
			int popupX = interpolate(FixedTrig.toFixed(x), FixedTrig.mulFixed(3276, FixedTrig.toFixed(ScreenManager.viewWidth)),
					FixedTrig.mulFixed(2048, FixedTrig.toFixed(ScreenManager.viewWidth)), t);
			int popupY = interpolate(FixedTrig.toFixed(y), FixedTrig.mulFixed(1228, FixedTrig.toFixed(ScreenManager.viewHeight)),
					FixedTrig.mulFixed(614, FixedTrig.toFixed(ScreenManager.viewHeight)), t);
			this.graphics.drawSprite(231, FixedTrig.toInt(popupX), FixedTrig.toInt(popupY), 3);
			drawNumber(this.graphics, FixedTrig.toInt(popupX) + 10, FixedTrig.toInt(popupY) + 1, 5, 20);
			drawText(this.graphics, StringTable.getString(3), ScreenManager.viewWidth - 5, ScreenManager.viewHeight * 30 / 100, 24);
		}
		if (this.lowestY > groundY + groundY / 2 && this.messageTimer > 0) {
			int textId;
			if (this.phase == 0) {
				textId = 60;
			} else if (this.phase == 1) {
				textId = 59;
			} else {
				if (this.phase != 2)
					return;
				textId = 58;
			}
			drawText(this.graphics, StringTable.getString(textId), x + 15, y + 30, 20);
		}
	}

	/**
	 * Ends the session: mode 2 records bests and banks roundScore, then finished starts the exit
	 * delay in query.
	 */
	private void quitGame() {
		if (mode == 2) {
			if (bestScore <= this.levelScore)
				bestScore = this.levelScore;
			if (bestTime <= this.gameClock)
				bestTime = this.gameClock;
			if (bestTotal <= bestScore)
				bestTotal = bestScore;
			totalScore += roundScore;
			roundScore = 0;
		}
		this.finished = true;
		this.gameClock = 0;
	}

	/**
	 * White box centred and raised by offset, the menu painted inside, then a three-pixel border
	 * drawn outward; a paint error is printed and the border is still drawn.
	 */
	private void drawDialog(int offset) {
		FontCache.getLineHeight(2);
		int lineHeight = FontCache.getLineHeight(1);
		int width = dialogWidth;
		int height = dialogHeight;
		int left = (ScreenManager.viewWidth - width) / 2;
		int top = (ScreenManager.viewHeight - height) / 2 - offset;
		this.graphics.drawFlags = 1;
		this.graphics.fillColor = 16777215;
		this.graphics.drawRect(left, top, width, height);
		menu.showScrollbar = true;
		try {
			menu.paint(this.graphics, left, top + lineHeight / 2, width, height - lineHeight, 17, left + width + 5, top + lineHeight / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.graphics.drawFlags = 2;
		this.graphics.color = 405072;
		for (int i = 0; i < 3; i++)
			this.graphics.drawRect(left - i, top - i, width + i * 2, height + i * 2);
	}

	/**
	 * Shows text as a dialog: restarts the slide, breaks the text into menu lines that fit
	 * dialogWidth - 6 in font 4, skipping whitespace between lines, and halts play until
	 * confirmed. A held trick ends and keyHandled is cleared.
	 */
	private void showMessage(String text) {
		this.scrollTime = 0;
		this.scrollOffset = ScreenManager.viewWidth >> 1;
		this.scrollSpeed = FixedTrig.toFixed(this.scrollOffset);
		menu.clear();
		int lineWidth = dialogWidth - 6;
		int start = 0;
		while (start < text.length()) {
			int end = FontCache.findLineBreak(text, start, 4, lineWidth);
			menu.addItem(new MenuItem(text.substring(start, end), 1, 0));
			start = StringTable.skipWhitespace(text, end);
		}
		keyHandled = false;
		this.running = false;
		releaseTrick();
	}

	public static void drawColoredText(FontCache target, String text, int x, int y, int anchor, int color) {
		target.setFont(2);
		target.color = color;
		target.drawString(text, x, y, anchor);
	}

	public static void drawTitleText(FontCache target, String text, int x, int y, int anchor, int color) {
		target.setFont(5);
		target.color = color;
		target.drawString(text, x, y, anchor);
	}

	private static void drawText(FontCache target, String text, int x, int y, int anchor) {
		target.setFont(1);
		target.drawString(text, x, y, anchor);
	}

	/**
	 * Plays only when sound exists and musicEnabled is set; the sound menu toggles musicEnabled.
	 */
	private static void playTone(int sound, boolean loop) {
		if (KeyCodes.soundAvailable && musicEnabled)
			SoundManager.play(sound, loop);
	}

	public static void stopSound(int sound, boolean loop) {
		SoundManager.stopCurrent();
	}

	public static void releaseSound() {
		SoundManager.releaseAll();
	}

	public static String toDisplayCase(String text) {
		if (KeyCodes.upperCaseText)
			return text.toUpperCase();
		return text;
	}

	/**
	 * Draws the bottom bar with both labels in red; with leftSoftKeyFirst cleared the labels swap
	 * sides, and a null label is left out.
	 */
	private void drawSoftKeys(String first, String second, int barHeight) {
		this.graphics.fillColor = 16777215;
		this.graphics.drawFlags = 1;
		this.graphics.drawRect(0, ScreenManager.viewHeight - barHeight, ScreenManager.viewWidth, barHeight);
		int y = ScreenManager.viewHeight - (barHeight - FontCache.fontBaseline(3)) / 2;
		String left = first;
		String right = second;
		if (!KeyCodes.leftSoftKeyFirst) {
			left = second;
			right = first;
		}
		if (left != null)
			drawColoredText(this.graphics, left, 5, y, 68, 16711680);
		if (right != null)
			drawColoredText(this.graphics, right, ScreenManager.viewWidth - 5, y, 72, 16711680);
	}

	/**
	 * Item order: resume, sound (only when sound is available), quit. handleKeyRelease relies on these
	 * indexes.
	 */
	public final void showPauseMenu() {
		menu.clear();
		menu.addItem(new MenuItem(StringTable.getString(67), 25, 0));
		if (KeyCodes.soundAvailable)
			menu.addItem(new MenuItem(StringTable.getString(111), 25, 0));
		menu.addItem(new MenuItem(StringTable.getString(68), 25, 0));
		this.nextState = STATE_PAUSE;
	}

	/**
	 * Item 0 shows the music state and toggles it; the last item returns to the pause menu. The
	 * pause menu opens this only when sound is available.
	 */
	private void showSoundMenu() {
		menu.clear();
		if (KeyCodes.soundAvailable)
			menu.addItem(new MenuItem(new StringBuffer().append(StringTable.getString(7)).append(StringTable.getString(musicEnabled ? 5 : 6)).toString(), 25, 0));
		menu.addItem(new MenuItem(StringTable.getString(69), 25, 0));
		this.nextState = STATE_SOUND_MENU;
	}

	/**
	 * Raises the unlocked flag of every difficulty in levelGoals.
	 */
	public static void unlockAllLevels() {
		for (int i = 1; i < levelGoals.length; i += 3)
			levelGoals[i] = 1;
		System.out.println("Unlock");
	}
}
