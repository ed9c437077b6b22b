/*
 * Runs the whole game on one canvas: resume starts a thread whose run loop, roughly every 66 ms,
 * polls input, calls tick for key-driven menu and prompt handling, calls updateGame to advance the
 * current stage, and repaints. The stage field selects the phase (loading, banner, play, level
 * end, death, continue prompt, score chart, ending), and paint reads the same field to choose what
 * to draw. Most phases are small state machines started by a start method that sets their state to
 * 0 (or straight to 80 when given mode 8); they step through 80 and 100 and report completion by
 * returning true. Actors are a fixed pool of 32 Level objects in which the first actorCount
 * entries are live. The five-row score chart lives in static arrays saved as RecordStore records,
 * and the sound option byte is stored through GameState.
 */
package kongo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Implements Runnable to drive the game loop.
 * Manages state machines for pause/resume, animation timing, camera, etc.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Current game phase: 0 load and title, 10 wait for menu, 18 level banner, 20 play, 200 level
	 * end, 1000 death, 2000 continue prompt, 3000 score chart, 9999 ending; tick, updateGame and
	 * paint all branch on it.
	 */
	private int stage = 0;

	static final String[] menuLabels;

	public static int frameCounter = 0;

	static final int PANEL_PADDING = 15;

	/**
	 * Menu machine: 0 press-a-key title, 20 item list, 50 help pages, 70 score chart, 80 to 84
	 * closing wipe, 85 loading the level.
	 */
	int menuState;
	/**
	 * The cursor is clamped to 0 .. menuCursorLimit - 1; the limit is 5 for the title menu and 6
	 * for the pause menu.
	 */
	int menuCursor;
	int menuCursorLimit;

	/**
	 * The menu wipe grows scrollPos by scrollStep each frame until it reaches scrollLimit, half
	 * the screen width, so the two black bars drawn from each side meet in the middle.
	 */
	int scrollLimit;
	int scrollStep;
	int scrollPos;

	// Sprites outside these screen bounds are not drawn
	int clipLeft;
	/**
	 * Each bound is the drawing area widened by a 32-pixel margin in setupLevel, and drawActors
	 * tests the sprite's drawn corner against them.
	 */
	int clipRight;
	int clipTop;
	int clipBottom;

	/**
	 * Scratch buffer reused for every number and label drawn; delete(0, 32) empties it because
	 * StringBuffer.delete clamps the end to the current length.
	 */
	StringBuffer textBuffer = new StringBuffer(32);

	// Palette
	public static final int colorPanel;
	public static final int ITEM_GAP = 8;
	public static final int colorGold;
	public static final int colorText;
	public static final int colorBorder;
	public static final int colorSelect;

	public static final int OPTION_ON = 1;

	/**
	 * State of runStage, the repeating boss throw: 0 find the thrower, 10 count down, 11 throw
	 * animation, 15 wait for it to finish, then 80 and 100.
	 */
	int eventFlag;
	/**
	 * Frames between throws, loaded from eventTable[level][0]; countdown is reloaded from
	 * countdownStart at the start of each cycle.
	 */
	int countdownStart;
	int countdown;

	Level targetActor;
	/**
	 * Screen position captured when the throw starts; drawEventSprite draws the overlay there
	 * while eventFlag is 11.
	 */
	int spawnX;
	int spawnY;

	/**
	 * Sound option record: a first byte of 1 means sound on; read in the constructor and written
	 * back in shutdown.
	 */
	byte[] saveBytes = new byte[] { 1, 0 };

	/**
	 * Shared by updateSubmit, updateChart and drawChart: 0 start, 20 showing, 30 upload question,
	 * 34/35 message, 80 and 100 saving.
	 */
	int subState;
	/**
	 * Chart row that received the current score, or -1; drawChart highlights it and updateSubmit
	 * saves the chart only when it is 0 or more.
	 */
	int selectedRank;
	int selectedOption;
	/**
	 * Continue prompt machine: 0 start, 20 waiting for a choice, 80 confirmed, 100 acting on the
	 * choice.
	 */
	int sequenceState;

	/**
	 * 0 continues the current level, 1 gives up; also selects which label drawContinuePrompt
	 * highlights.
	 */
	int optionChoice;
	int saveWaitState;

	Unit overlaySprite = new Unit();

	/**
	 * Five chart rows kept in descending score order by insertScore; a flag of 99 marks a row
	 * inserted this run.
	 */
	static byte[] rankFlags;
	static int[] rankLevels;
	static int[] rankScores;
	static final String[] rankNames;

	GameData gameData;

	/**
	 * Steps Unit animations; code here sets unit.anim and then calls step so the new animation's
	 * frame and size take effect at once.
	 */
	static Interpreter animator;
	static ImageCache images;

	private Kongo midlet;

	/**
	 * Progress bar fraction loadProgress / loadTotal; loadGame sets the total to 130 and advances
	 * progress 129 times in its image loop plus once at the end, giving exactly 130.
	 */
	int loadTotal = 10;
	int loadProgress = 0;

	TileMap tileMap;

	int levelCount;
	/**
	 * Zero-based level index; the banner and chart show it plus one.
	 */
	int currentLevel = 0;

	/**
	 * Ten slots hold every decimal digit of a non-negative int, whose maximum has ten digits.
	 */
	int[] digitBuffer;

	static TextRenderer gfx;
	static Sound sound;
	static Timer timer;
	static GameState input;

	int gameAction;

	static final int KEY_FIRE = 72;
	static final int MAX_SLOTS = 6;
	static final int LIST_ROWS = 10;
	static final int SPRITE_CAPACITY = 32;
	static final int HUD_SPACING = 10;

	/**
	 * Holds score, time, bonus and the four point popups; its level field is the pool actor the
	 * player controls.
	 */
	Viewport player;
	/**
	 * Fixed pool of 32 actors; entries at actorCount and above are reset spares that spawnActor
	 * reuses.
	 */
	Level[] actors;
	int actorCount = 0;

	static final int MOVE_STEP = 1;

	int deathState;

	/**
	 * While set, tick and updateGame skip gameplay, but tick still runs the menu first so the
	 * pause menu can clear it.
	 */
	public static boolean paused;
	/**
	 * Once set, run stops updating, and the exit menu items are no longer acted on.
	 */
	public static boolean exiting;
	/**
	 * resume starts the game thread only while this is false, so repeated resumes do not start
	 * extra threads.
	 */
	public static boolean threadStarted;
	/**
	 * Set at the end of the first loadGame; later calls skip the heavy loading.
	 */
	boolean initialized = false;
	/**
	 * loadChart and saveChart do nothing unless openChart succeeded.
	 */
	static boolean recordStoreOpen;
	boolean soundOn = true;
	/**
	 * True while a menu is shown over the game; tick routes input to the menu and paint draws the
	 * menu instead of the game layer.
	 */
	boolean transitioning = false;
	/**
	 * Chooses the title menu layout (five items, title background) or the pause menu layout (six
	 * items).
	 */
	boolean fromTitle;

	/**
	 * When false, the chart moves straight from showing to saving and never asks the upload
	 * question.
	 */
	public static boolean canUploadScore = false;

	Random random = new Random();

	/**
	 * Store opened by openChart and closed by closeChart; recordId keeps the id returned by the
	 * latest save.
	 */
	static RecordStore recordStore;
	static int recordId;

	/**
	 * Spawner machine state; spawnCountdown counts frames to the next drop and spawnRemaining
	 * counts drops left in the current wave.
	 */
	int spawnState;
	int spawnInterval;
	int spawnCountdown;
	int spawnRemaining;
	int bonusCounter;
	int bonusLimit;
	/**
	 * updateBanner state; slideOffset is the width of each black bar that shrinks from half the
	 * screen to zero.
	 */
	int bannerState;
	int slideTarget;
	int slideStep;
	int slideOffset;
	/**
	 * updateLevelEnd state; the levelScroll fields drive its closing wipe in the same way as the
	 * menu wipe.
	 */
	int levelEndState;
	int levelScrollLimit;
	int levelScrollStep;
	int levelScrollPos;
	/**
	 * Found by type in updateLevelEnd (6, 7 and 8) and null when the level has no such actor.
	 */
	Level bossActor;
	Level princessActor;
	Level cageActor;

	static {
		// The helpers are created once per class load and shared by every instance through these
		// static fields.
		threadStarted = false;
		exiting = false;
		paused = false;
		input = new GameState();
		gfx = new TextRenderer();
		timer = new Timer();
		images = new ImageCache();
		animator = new Interpreter();
		menuLabels = new String[] {
				"Continue ?", "Yes    /    No", "Yes", "No" };
		// Text, gold and border share one packed colour; only the panel and selection bar differ.
		colorText = gfx.packColor(255, 209, 184);
		colorGold = gfx.packColor(255, 209, 184);
		colorPanel = gfx.packColor(81, 42, 27);
		colorBorder = gfx.packColor(255, 209, 184);
		colorSelect = gfx.packColor(130, 80, 25);
		rankNames = new String[5];
		rankScores = new int[5];
		rankLevels = new int[5];
		rankFlags = new byte[] { 0, 0, 0, 0, 0 };
		recordStoreOpen = false;
	}


	public GameCanvas(Kongo midlet)
	{
		stage = 0;
		this.gameData = new GameData();
		actors = new Level[32];
		player = new Viewport();
		levelCount = 9;
		digitBuffer = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		bannerState = 0;
		levelEndState = 0;
		levelScrollStep = 10;
		levelScrollPos = 0;
		levelScrollLimit = gfx.width / 2;
		bossActor = null;
		princessActor = null;
		cageActor = null;
		deathState = 0;
		saveWaitState = 0;
		sequenceState = 0;
		optionChoice = 0;
		subState = 0;
		selectedRank = -1;
		selectedOption = 0;
		fromTitle = true;
		menuState = 0;
		menuCursorLimit = 5;
		menuCursor = 0;
		scrollStep = 10;
		scrollPos = 0;
		scrollLimit = gfx.width / 2;
		eventFlag = 0;
		countdownStart = 0;
		countdown = 0;
		spawnX = 0;
		spawnY = 0;
		spawnState = 0;
		spawnInterval = 0;
		spawnCountdown = 0;
		bonusCounter = 0;
		bonusLimit = 0;
		spawnRemaining = 0;

		this.midlet = midlet;

		// The drawing area must be configured before setClip and before any draw call in the paint
		// path.
		gfx.configure(getWidth(), getHeight(), true);

		// Centres a 128x128 play area; on a 176x208 screen it starts at (24, 40).
		gfx.setClip(
				(getWidth() - 128) / 2, (getHeight() - 128) / 2,
				128, 128);

		try
		{
			// The tone player is created and given its note table before the saved option decides
			// whether it is enabled; an exception here is printed and construction continues.
			int[] notes = {
					0, 1, -1, 3, 4,
					-1, -1, 7, -1, -1,
					10, -1, -1, -1, 14,
					15, 16, -1, -1, -1 };
			sound = Sound.create(Sound.TYPE_TONE);
			sound.playNotes(notes, notes.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// saveBytes starts as {1, 0}, so the first byte reads 1 unless readRecord overwrites it.
		input.reset();
		input.openStore(saveBytes, saveBytes.length);
		input.readRecord(saveBytes, saveBytes.length);

		if (saveBytes[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		sound.release();
		sound.setEnabled(soundOn);

		input.closeStore();
		// Soft commands arrive through commandAction and are turned into posted key events, so all
		// input reaches the same queue.
		addCommand(GameState.okCommand);
		addCommand(GameState.backCommand);
		setCommandListener(this);
		timer.reset();
		timer.setInterval(15L);
		// Images and tile maps load through the same GameState reader used for the option record.
		images.init(input);
		TileMap.setLoader(input);
		animator.setPrograms(GameData.actorScripts);
		stage = 0;
	}


	public void tick()
	{
		// Menu handling comes before the paused check, because the pause menu runs while paused is
		// set.
		if (this.transitioning)
		{
			this.updateMenu();
			this.updateMenuTransition();
			return;
		}
		if (paused) {
			return;
		}
		if (this.stage == 0) {
			return;
		}
		// During play a press of key 1 or KEY_FIRE opens the pause menu instead of moving that
		// frame.
		if (this.stage == 20) {
			if (!input.wasPressed(1) && !input.wasPressed(KEY_FIRE)) {
				movePlayer();
				return;
			}
			this.startTransition(1, false);
			return;
		}
		if (this.stage == 2000) {
			updateContinueInput();
		} else if (this.stage == 3000) {
			this.updateChart();
		}
	}


	/**
	 * loadGame only resets the tile map once initialized, and loadLevel(0) then clears the score
	 * through resetLevelStats(0).
	 */
	void restartLevel()
	{
		loadGame();
		loadLevel(0);
	}


	public void updateGame()
	{
		if (paused) {
			return;
		}

		switch (this.stage)
		{
			// The first pass blocks while loading, then opens the title menu; stage 10 waits until
			// choosing a new game closes the menu.
			case 0:
				loadGame();
				if (this.isInitialized()) {
					startTransition(1, true);
					stage = 10;
				}
				break;
			case 10:
				if (!this.transitioning) {
					startBanner(1);
					stage = 18;
				}
				break;
			case 18:
				// Wait for the level banner to finish
				if (updateBanner()) {
					sound.playTone(1, 0);
					stage = 20;
				}
				break;

			// Order per play frame: timers, actor movement and jumps, player pickups and hits
			// (which may set stage 200 or 1000), the boss throw, the spawner, then the time-out
			// check, which runs last and so sets stage 1000 even if an earlier step changed the
			// stage this frame.
			case 20:
				tickTimer();
				updateActors();
				clearWorld();
				checkPickups();
				runStage();
				updateSpawner();
				if (isTimeUp()) {
					startFadeOut(1);
					stage = 1000;
				}
				break;

			case 100:
				stage = 20;
				break;

			// After the last level, index 8 becomes 9 and is kept at levelCount, so a chart entry
			// records level 10 and the ending wait starts instead of another level.
			case 200:
				if (updateLevelEnd()) {
					currentLevel++;
					if (currentLevel >= levelCount) {
						currentLevel = levelCount;
						startSaveWait(1);
						stage = 9999;
						break;
					}
					loadLevel(currentLevel);
					startBanner(1);
					stage = 18;
				}
				break;

			// The player's death animation plays to the end before the continue prompt appears.
			case 1000:
				animator.step(player.level.unit);
				if (updateDeath()) {
					resetSequence(1);
					stage = 2000;
				}
				break;

			case 2000:
				updateContinue();
				break;

			// Returning to stage 0 reruns loadGame, which is now quick, and reopens the title
			// menu.
			case 3000:
				if (this.updateSubmit()) {
					sound.playTone(0, 0);
					stage = 0;
				}
				break;

			// After the ending pause the chart opens with the score inserted only if it beats a
			// row.
			case 9999:
				if (this.runSaveWait()) {
					if (qualifiesForRank()) {
						recordScore(1, 1);
						stage = 3000;
						break;
					}
					sound.playTone(0, 0);
					stage = 0;
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Called from the game loop after each update so the canvas repaints once per frame.
	 */
	public void requestRepaint() {
		this.repaint();
	}

	/**
	 * Finds the first row whose score is strictly lower, shifts that row and those below down one,
	 * dropping the last, and writes the new score there with flag 99. Scores {500, 400, 300, 200,
	 * 100} and 350 give slot 2, rows 2 and 3 move to 3 and 4, and 100 is lost. A score equal to or
	 * below every row returns -1 and changes nothing.
	 */
	int insertScore()
	{
		int insertSlot = -1;

		for (int i = 0; i < 5; i++) {
			if (player.score > rankScores[i]) {
				insertSlot = i;
				break;
			}
		}

		if (insertSlot >= 0) {
			for (int i = 3; i >= insertSlot; i--) {
				rankScores[i + 1] = rankScores[i];
				rankLevels[i + 1] = rankLevels[i];
				rankFlags[i + 1] = rankFlags[i];
			}

			rankScores[insertSlot] = player.score;
			rankLevels[insertSlot] = currentLevel + 1;
			rankFlags[insertSlot] = 99;
			return insertSlot;
		}

		return insertSlot;
	}

	/**
	 * Negative points are allowed and the score is clamped at zero; the popup uses the first of
	 * four idle slots, and none is shown when all four are busy.
	 */
	void awardPoints(int points)
	{
		int i;

		sound.playTone(7, 1);
		player.score += points;

		if (player.score < 0) {
			player.score = 0;
		}

		// Add to the points animation list
		for (i = 0; i < 4; i++) {
			if (player.popupTimer[i] > 0) {
				continue;
			}
			player.popupPoints[i] = points;
			player.popupX[i] = player.level.x +
					player.level.unit.offsetX;
			player.popupY[i] = player.level.y + (player.level.unit.offsetY >> 1);
			// drawPopups moves the number up one pixel and decrements this timer each paint, so it
			// shows for five frames.
			player.popupTimer[i] = 5;
			break;
		}
	}

	/**
	 * Fills the next pool entry from a 13-byte record: group, type, kind, tile x, tile y, facing,
	 * animation set, animation, respawn delay, step delay, stride, script id and flags. Returns
	 * the new index, or -1 when the record is null or all 32 entries are in use. Positions,
	 * respawn delay and flags are read unsigned.
	 */
	int spawnActor(byte[] data)
	{
		if (data == null) {
			return -1;
		}
		if (actorCount >= 32) {
			return -1;
		}
		animator.reset(actors[actorCount].unit);
		actors[actorCount].type = data[1];
		actors[actorCount].kind = data[2];
		actors[actorCount].x = input.unsignedByte(data[3]);
		actors[actorCount].y = input.unsignedByte(data[4]);
		actors[actorCount].facing = data[5];
		actors[actorCount].unit.animSet = data[6];
		actors[actorCount].unit.anim = data[7];
		actors[actorCount].respawnTimer = actors[actorCount].respawnDelay = input.unsignedByte(data[8]);
		actors[actorCount].stepTimer = actors[actorCount].stepDelay = data[9];
		actors[actorCount].stride = data[10];
		actors[actorCount].scriptId = data[11];
		actors[actorCount].flags = input.unsignedByte(data[12]);
		// Tile coordinates become pixel coordinates at the tile centre
		actors[actorCount].homeX = actors[actorCount].x =
				actors[actorCount].x * TileMap.tileSize + TileMap.tileSize / 2;
		actors[actorCount].homeY = actors[actorCount].y =
				actors[actorCount].y * TileMap.tileSize + TileMap.tileSize / 2;
		// Typed actors that are not items (flag 8) take radius and jump height in tiles, life time
		// and points from their typeTable row.
		if (actors[actorCount].kind != 0 && (actors[actorCount].flags & 8) == 0) {
			actors[actorCount].radius = GameData.typeTable[actors[actorCount].kind][1] * TileMap.tileSize;
			actors[actorCount].jumpHeight = GameData.typeTable[actors[actorCount].kind][2] * TileMap.tileSize;
			actors[actorCount].jumpPos = 0;
			actors[actorCount].lifeTimer = actors[actorCount].lifeTime =
					GameData.typeTable[actors[actorCount].kind][3];
			actors[actorCount].points = GameData.typeTable[actors[actorCount].kind][5];
		}
		// Facing 0 and 1 select consecutive animations, so the facing is added to the base
		// animation index.
		actors[actorCount].unit.anim += actors[actorCount].facing;
		animator.step(actors[actorCount].unit);
		// The first step sets the frame width, which supplies a default radius of half the width.
		if (actors[actorCount].radius == 0) {
			actors[actorCount].radius = actors[actorCount].unit.width / 2;
		}
		// Flag 1 marks the player; if several records carry it, the last one spawned becomes
		// player.level.
		if ((actors[actorCount].flags & 1) != 0) {
			player.level = actors[actorCount];
			player.level.stride = 10;
		}
		actorCount++;
		return actorCount - 1;
	}

	void initEvent(int level)
	{
		eventFlag = 0;
		targetActor = null;
		countdown = countdownStart = GameData.eventTable[level][0];
	}

	/**
	 * Returns true only when a throw cycle ends and eventFlag returns to 0, which restarts the
	 * cycle with a fresh countdown.
	 */
	boolean runStage()
	{
		switch (this.eventFlag)
		{
			case 0:
				countdown = countdownStart;
				targetActor = null;
				for (int i = 0; i < actorCount; i++) {
					// Only the first actor of type 6 throws.
					if (actors[i].type == 6) {
						targetActor = actors[i];
						break;
					}
				}
				this.eventFlag = 10;
				break;
			case 10:
				countdown--;
				if (countdown <= 0) {
					sound.playTone(12, 1);
					targetActor.unit.anim = 6;
					animator.step(targetActor.unit);
					spawnX = targetActor.x - TileMap.cameraX;
					spawnY = targetActor.y + targetActor.unit.offsetY - TileMap.cameraY;
					this.eventFlag = 11;
				}
				break;
			case 11:
				{
					animator.step(targetActor.unit);
					// The projectile appears on the throw animation's fourth frame, placed by this
					// level's eventTable row.
					if (targetActor.unit.frameIndex >= 3) {
						byte facing = (byte) GameData.eventTable[currentLevel][1];
						byte stride = (byte) GameData.eventTable[currentLevel][2];
						byte tileX = (byte) GameData.eventTable[currentLevel][3];
						byte tileY = (byte) GameData.eventTable[currentLevel][4];
						byte kind = (byte) GameData.eventTable[currentLevel][5];
						int index = spawnActor(new byte[] { 1, 101, kind, tileX, tileY, facing, 13, 0, 0, 0, stride, 2, 0 });
						if (index >= 0) {
							// 514 is 0x202: bit 2 makes it deadly on contact, and 0x200 lets
							// updateActors remove it once it is hidden.
							actors[index].flags = 514;
						}
						sound.playTone(15, 1);
						this.eventFlag = 15;
					}
					break;
				}
			case 15:
				{
					animator.step(targetActor.unit);
					// Status bit 1 is set when the animation has finished playing.
					if ((targetActor.unit.status & 1) != 0) {
						targetActor.unit.anim = 0;
						animator.step(targetActor.unit);
						this.eventFlag = 80;
					}
					break;
				}
			case 80:
				this.eventFlag = 100;
				break;
			case 100:
				this.eventFlag = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Mode 8 jumps to saving; otherwise option 1 inserts the player's score and option 0 only
	 * shows the chart, as the menus do.
	 */
	void recordScore(int mode, int option)
	{
		if (mode == 8) {
			subState = 80;
			return;
		}
		selectedOption = 0;
		selectedRank = -1;
		if (option == 1) {
			selectedRank = insertScore();
		}
		sound.playTone(3, 1);
		subState = 0;
	}

	/**
	 * Mode 8 jumps the continue prompt to its confirmed state; any other mode resets the choice to
	 * continue.
	 */
	void resetSequence(int mode)
	{
		if (mode == 8) {
			sequenceState = 80;
			return;
		}
		optionChoice = 0;
		levelEndState = 0;
	}

	/**
	 * Starts the five-second pause shown during the ending.
	 */
	void startSaveWait(int mode)
	{
		if (mode == 8) {
			saveWaitState = 80;
			return;
		}
		sound.playTone(3, 1);
		saveWaitState = 0;
	}

	/**
	 * Starts the death animation sequence in updateDeath.
	 */
	void startFadeOut(int mode)
	{
		if (mode == 8) {
			deathState = 80;
			return;
		}
		sound.playTone(4, 1);
		deathState = 0;
	}

	/**
	 * Mode 8 closes the menu and unpauses. Otherwise the title menu starts on the press-a-key
	 * screen with five items, and the pause menu pauses the game and starts on its six-item list.
	 */
	void startTransition(int mode, boolean title)
	{
		if (mode == 8) {
			paused = false;
			transitioning = false;
			return;
		}
		fromTitle = title;
		transitioning = true;
		if (fromTitle) {
			sound.playTone(0, 0);
			menuState = 0;
			menuCursorLimit = 5;
		} else {
			paused = true;
			menuState = 20;
			menuCursorLimit = 6;
		}
		menuCursor = 0;
	}

	/**
	 * Probes three points across one tile width a tile above the actor for ladder bit 2, then the
	 * same below; with a ladder above it faces up (2), with one only below it faces down (3), and
	 * with neither it returns false unchanged. Starting a climb clears the jump and fall bits
	 * 0x830000 and sets 0x40000.
	 */
	boolean tryClimb(Level actor)
	{
		int x = actor.x;
		int y = actor.y - TileMap.tileSize;
		int half = TileMap.tileSize >> 1;
		if ((TileMap.flagsAt(x, y) & 2) == 0
				&& (TileMap.flagsAt(x - half, y) & 2) == 0
				&& (TileMap.flagsAt(x + half, y) & 2) == 0) {
			int below = actor.y + TileMap.tileSize;
			if ((TileMap.flagsAt(x, below) & 2) == 0
					&& (TileMap.flagsAt(x - half, below) & 2) == 0
					&& (TileMap.flagsAt(x + half, below) & 2) == 0) {
				return false;
			}
			actor.flags &= input.complement(8585216);
			actor.flags |= 0x40000;
			actor.facing = 3;
			actor.unit.anim = 2;
			animator.step(actor.unit);
			return true;
		}
		actor.flags &= input.complement(8585216);
		actor.flags |= 0x40000;
		actor.facing = 2;
		actor.unit.anim = 2;
		animator.step(actor.unit);
		return true;
	}

	/**
	 * Ignored while rising (0x20000), descending (0x10000) or falling (0x800000). It clears
	 * falling and climbing (0x840000), records the take-off point for updateActors, and picks
	 * animation 6 or 7 when powered, otherwise 4 or 5.
	 */
	void startJump(Level actor, int height)
	{
		if ((actor.flags & 0x830000) != 0) {
			return;
		}
		sound.playTone(6, 1);
		actor.flags &= input.complement(8650752);
		actor.startX = actor.x;
		actor.startY = actor.y;
		actor.flags |= 0x20000;
		actor.jumpPos = 0;
		actor.jumpHeight = height;
		if ((actor.state & 0x10000) != 0) {
			actor.unit.anim = 6 + (actor.facing & 1);
		} else {
			actor.unit.anim = 4 + (actor.facing & 1);
		}
		animator.step(actor.unit);
	}

	void startBanner(int mode)
	{
		if (mode == 8) {
			bannerState = 80;
			return;
		}
		sound.playTone(2, 1);
		bannerState = 0;
	}

	void startLevelEnd(int mode)
	{
		if (mode == 8) {
			levelEndState = 80;
			return;
		}
		sound.playTone(3, 1);
		levelEndState = 0;
	}

	/**
	 * Key-driven half of the chart machine, run from tick at stage 3000 and from the menu in state
	 * 70, while updateSubmit moves the same state on timers.
	 */
	void updateChart()
	{
		switch (subState)
		{
			case 20:
				if (input.anyKeyPressed(5)) {
					// Any key skips the display; without upload the chart goes straight to saving.
					if (canUploadScore) {
						subState = 30;
						break;
					}
					subState = 80;
				}
				break;
			case 30:
				{
					if (input.wasHit(GameState.KEY_LEFT) || input.wasHit(GameState.KEY_NUM4)) {
						selectedOption = 0;
					}
					if (input.wasHit(GameState.KEY_RIGHT) || input.wasHit(GameState.KEY_NUM6)) {
						selectedOption = 1;
					}
					if (!input.wasHit(KEY_FIRE) && !input.wasHit(1) && !input.wasHit(KEY_FIRE)
							&& !input.wasHit(GameState.KEY_NUM5)) {
						break;
					}
					// Choosing yes ends at the message state 35, which waits for a key; choosing
					// no goes to saving.
					if (selectedOption == 0) {
						if (findNewScore() >= 0) {
							subState = 34;
						}
						subState = 35;
						break;
					}
					subState = 80;
					break;
				}
			case 35:
				if (input.anyKeyPressed(5)) {
					subState = 80;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Timer-driven half of the chart machine: shows the chart for a 6000 countdown, then saves.
	 * Once at 100 it keeps returning true on later calls until recordScore resets the state to 0.
	 */
	boolean updateSubmit()
	{
		switch (subState)
		{
			case 0:
				if (selectedRank < 0) {
					repaint();
				}
				timer.startCountdown(6000);
				subState = 20;
				break;
			case 20:
				if (!timer.isRunning()) {
					if (canUploadScore) {
						subState = 30;
						break;
					}
					subState = 80;
				}
				break;
			case 80:
				subState = 100;
				break;
			case 100:
				// The chart is written only when a new row was inserted; opening the chart from
				// the menu saves nothing.
				if (selectedRank >= 0) {
					openChart();
					saveChart();
					closeChart();
				}
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * The rectangle calls here, as elsewhere in this class, are given two opposite corners rather
	 * than a width and height.
	 */
	void drawChart()
	{
		if (subState == 0) {
			int top = gfx.height - 20;
			int width = gfx.width;
			gfx.fillRect(0, top, width - 1, top + 20, gfx.packColor(255, 0, 0));
			gfx.drawRect(0, top, width - 1, top + 20 - 1, gfx.packColor(255, 255, 0));
			gfx.drawOutlinedString("Loading...", gfx.width - gfx.stringWidth("Loading...") >> 1, top + 5,
					gfx.packColor(255, 255, 0), gfx.packColor(253, 120, 1));
			return;
		}
		if (subState >= 80) {
			int top = gfx.height - 20;
			int width = gfx.width;
			gfx.fillRect(0, top, width - 1, top + 20, gfx.packColor(255, 0, 0));
			gfx.drawRect(0, top, width - 1, top + 20 - 1, gfx.packColor(255, 255, 0));
			gfx.drawOutlinedString("Save Data...", gfx.width - gfx.stringWidth("Save Data...") >> 1, top + 5,
					gfx.packColor(255, 255, 0), gfx.packColor(253, 120, 1));
			return;
		}
		if (subState == 30) {
			int x = gfx.width - 120 >> 1;
			int y = gfx.height - 80 >> 1;
			gfx.fillRect(x, y, x + 120, y + 80, gfx.packColor(48, 59, 120));
			gfx.drawRect(x, y, x + 120, y + 80, gfx.packColor(174, 249, 255));
			gfx.drawBoldText("\u662f\u5426\u4e0a\u50b3\u5206\u6578 ?", x + 20, y + 15,
					gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
			gfx.drawString("Yes    /    No", x + 25, y + 40, gfx.packColor(152, 201, 252));
			String choice;
			if (selectedOption == 0) {
				choice = "Yes";
			} else {
				choice = "                No";
			}
			gfx.drawOutlinedString(choice, x + 25, y + 40, gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
			return;
		}
		// States 34 and 35 draw nothing here.
		if (subState != 34 && subState != 35) {
			gfx.fillRect(0, 0, gfx.width - 1, gfx.height - 1, colorPanel);
			gfx.drawRect(1, 1, gfx.width - 2, gfx.height, colorBorder);
			gfx.drawRect(0, 0, gfx.width - 1, gfx.height - 1, colorBorder);
			gfx.drawBoldText("\u6392 \u884c \u699c", (gfx.width - gfx.stringWidth("\u6392 \u884c \u699c")) / 2, 3,
					gfx.packColor(255, 255, 0), gfx.packColor(253, 120, 1));
			int x = 0;
			int y = 16;
			gfx.drawOutlinedString(" \u6392\u540d      \u5206\u6578      \u95dc\u5361", x + 4, y + 8,
					gfx.packColor(255, 255, 0), gfx.packColor(253, 120, 1));
			gfx.drawRect(x + 4, y + 26, x + gfx.width - 4, y + 25, colorBorder);
			if (selectedRank >= 0) {
				// Rows are 15 pixels apart, starting 46 pixels from the top.
				gfx.fillRect(x + 4, y + 30 + selectedRank * 15, x + gfx.width - 4, y + 45 + selectedRank * 15,
						gfx.packColor(117, 76, 60));
			}
			for (int i = 0; i < 5; i++) {
				String name = rankNames[i];
				gfx.drawString(name, x + 4, y + 30 + i * 15, gfx.packColor(255, 209, 0));
				// Score and level are drawn at the same x as the name, shifted right by leading
				// spaces, so the columns depend on the font's space width.
				String score = new StringBuffer().append("               ").append(rankScores[i]).toString();
				gfx.drawString(score, x + 4, y + 30 + i * 15, colorText);
				String level = new StringBuffer().append("                                ").append(rankLevels[i]).toString();
				gfx.drawString(level, x + 4, y + 30 + i * 15, colorText);
			}
			return;
		}
	}

	/**
	 * Errors are ignored, and the open flag is cleared only when closing succeeds.
	 */
	public static void closeChart()
	{
		try {
			recordStore.closeRecordStore();
			recordStoreOpen = false;
		} catch (Exception ex) {}
	}

	/**
	 * Soft commands are posted with event type 3, distinct from the 1 and 2 that keyPressed and
	 * keyReleased post.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == GameState.okCommand) {
			input.postKey(-63, (byte) 3);
		} else if (command == GameState.backCommand) {
			input.postKey(-62, (byte) 3);
		}
	}

	void updateContinueInput()
	{
		switch (sequenceState)
		{
			case 20:
				{
					// Left chooses continue and right gives up; a fire press confirms and lets
					// updateContinue act on the next frame.
					if (input.isHeld(GameState.KEY_LEFT) || input.isHeld(GameState.KEY_NUM4)) {
						optionChoice = 0;
					}
					if (input.isHeld(GameState.KEY_RIGHT) || input.isHeld(GameState.KEY_NUM6)) {
						optionChoice = 1;
					}
					if (!input.wasPressed(KEY_FIRE) && !input.wasPressed(1) && !input.wasPressed(KEY_FIRE)) {
						break;
					}
					sequenceState = 80;
					break;
				}
			default:
				break;
		}
	}

	/**
	 * On continue the score is zeroed and the level reloaded; stage 18 is set directly because
	 * updateBanner left bannerState at 0 when the previous banner finished. Giving up goes to the
	 * chart only if the score qualifies, otherwise to the title.
	 */
	boolean updateContinue()
	{
		switch (sequenceState)
		{
			case 0:
				sequenceState = 20;
				break;
			case 80:
				sequenceState = 100;
				break;
			case 100:
				sequenceState = 0;
				if (optionChoice == 0) {
					player.score = 0;
					loadLevel(currentLevel);
					stage = 18;
				} else if (qualifiesForRank()) {
					recordScore(1, 1);
					stage = 3000;
				} else {
					stage = 0;
				}
				return true;
			default:
				break;
		}
		return false;
	}

	void drawContinuePrompt()
	{
		int x = gfx.width - 120 >> 1;
		int y = gfx.height - 80 >> 1;
		gfx.fillRect(x, y, x + 120, y + 80, colorPanel);
		gfx.drawRect(x, y, x + 120, y + 80, colorBorder);
		// The shared Yes / No label is drawn first and the chosen word is redrawn over it at its
		// own x.
		gfx.drawOutlinedString(menuLabels[0], x + 35, y + 15, gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
		gfx.drawString(menuLabels[1], x + 25, y + 40, colorText);
		if (optionChoice == 0) {
			gfx.drawOutlinedString(menuLabels[2], x + 25, y + 40, gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
		} else {
			gfx.drawOutlinedString(menuLabels[3], x + 75, y + 40, gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
		}
		// Once the choice is confirmed a loading strip appears along the bottom.
		if (sequenceState >= 80) {
			int top = gfx.height - 20;
			int width = gfx.width;
			gfx.fillRect(0, top, width - 1, top + 20, gfx.packColor(255, 0, 0));
			gfx.drawRect(0, top, width - 1, top + 20 - 1, gfx.packColor(255, 255, 0));
			gfx.drawOutlinedString("Loading...", gfx.width - gfx.stringWidth("Loading...") >> 1, top + 5,
					gfx.packColor(255, 255, 0), gfx.packColor(253, 120, 1));
		}
	}

	/**
	 * Time counts frames down to zero; drawTime shows it divided by 20.
	 */
	void tickTimer()
	{
		player.time--;
		if (player.time <= 0)
		{
			player.time = 0;
		}
	}

	/**
	 * Shifts the later entries left to keep their order, then parks the removed object at the new
	 * end and resets it, so the pool keeps all 32 objects; a negative index does nothing.
	 */
	void removeActor(int index)
	{
		if (index >= 0) {
			Level removed = actors[index];
			for (int i = index; i < actorCount - 1; i++) {
				actors[i] = actors[i + 1];
			}
			actorCount--;
			// The removed actor goes back to the free end of the pool
			actors[actorCount] = removed;
			resetActor(actors[actorCount]);
			return;
		}
	}

	/**
	 * Writes the sound option back before stopping sound and drawing; setting exiting stops the
	 * run loop from updating.
	 */
	public void shutdown()
	{
		input.openStore(saveBytes, saveBytes.length);
		if (soundOn) {
			saveBytes[0] = 1;
		} else {
			saveBytes[0] = 0;
		}
		input.writeRecord(saveBytes, saveBytes.length);
		input.closeStore();
		exiting = true;
		input.clearReady();
		timer.idle();
		sound.release();
		gfx.flush();
		threadStarted = false;
		paused = false;
	}

	public void pause()
	{
		paused = true;
	}

	/**
	 * Only the first resume starts the game thread; later ones just clear the pause.
	 */
	public void resume()
	{
		paused = false;
		if (!threadStarted) {
			threadStarted = true;
			startThread();
			repaint();
		}
	}

	/**
	 * Waits for a 5000 countdown, the time THE END stays on screen.
	 */
	boolean runSaveWait()
	{
		switch (saveWaitState)
		{
			case 0:
				timer.startCountdown(5000);
				saveWaitState = 20;
				break;
			case 20:
				if (!timer.isRunning()) {
					saveWaitState = 80;
				}
				break;
			case 80:
				saveWaitState = 100;
				break;
			case 100:
				return true;
			default:
				break;
		}
		return false;
	}

	void drawTheEnd()
	{
		gfx.drawOutlinedString("THE END...", (gfx.width - gfx.stringWidth("THE END...")) / 2, gfx.height / 2,
				gfx.packColor(255, 0, 0), gfx.packColor(200, 200, 0));
	}

	/**
	 * The parameter shadows the field and is copied into it first. Map and actors are set up
	 * before resetLevelStats, initEvent and initSpawner read this level's rows.
	 */
	void loadLevel(int currentLevel)
	{
		// The cache is emptied between levels and four shared images are loaded again at once.
		images.clearAll();
		images.get(21);
		images.get(22);
		images.get(23);
		images.get(25);
		paused = false;
		this.currentLevel = currentLevel;
		setupLevel(currentLevel);
		resetLevelStats(currentLevel);
		initEvent(currentLevel);
		initSpawner(currentLevel);
	}

	boolean updateDeath()
	{
		switch (deathState)
		{
			case 0:
				// Animation 8 is the death animation; it plays until status bit 1 reports it
				// finished.
				player.level.unit.anim = 8;
				deathState = 20;
				break;
			case 20:
				{
					animator.step(player.level.unit);
					if ((player.level.unit.status & 1) != 0) {
						deathState = 80;
					}
					break;
				}
			case 80:
				deathState = 100;
				break;
			case 100:
				deathState = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	void drawGameOver()
	{
		Image image = images.get(6);
		if (image != null) {
			int x = gfx.width - image.getWidth() >> 1;
			int y = gfx.height - image.getHeight() >> 1;
			gfx.drawImage(image, x, y);
		}
	}

	/**
	 * Returns the score of the first row flagged 99, or -1 when none is.
	 */
	int findNewScore()
	{
		int score = -1;
		for (int i = 0; i < 5; i++) {
			if (rankFlags[i] == 99) {
				score = rankScores[i];
				break;
			}
		}
		return score;
	}

	/**
	 * Skips inactive actors (state bit 1) and those respawning, dying or hidden (0x400000,
	 * 0x200000, 0x10); collides excludes the actor itself.
	 */
	int findCollision(Level actor)
	{
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].state & 1) == 0 && (actors[i].flags & 0x600010) == 0 && collides(actor, actors[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses the same strict test as insertScore, so a true result guarantees recordScore finds a
	 * slot.
	 */
	boolean qualifiesForRank()
	{
		for (int i = 0; i < 5; i++) {
			if (player.score > rankScores[i]) {
				return true;
			}
		}
		return false;
	}

	boolean isTimeUp()
	{
		if (player.time <= 0) {
			return true;
		}
		return false;
	}

	boolean isOutOfTime()
	{
		if (player.time <= 0) {
			return true;
		}
		return false;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Strict comparisons: a sprite touching any edge of the box counts as outside.
	 */
	boolean isInside(int left, int top, int right, int bottom, Level actor)
	{
		int maxX = actor.x + actor.unit.offsetX;
		int maxY = actor.y + actor.unit.offsetY;
		int minX = actor.x - actor.unit.offsetX;
		int minY = actor.y;
		if (minX <= left) {
			return false;
		}
		if (minY <= top) {
			return false;
		}
		if (maxX >= right) {
			return false;
		}
		if (maxY >= bottom) {
			return false;
		}
		return true;
	}

	/**
	 * Circle test centred half a frame above each actor's y, using squared distances to avoid a
	 * square root. With radii 6 and 6 the reach is 12: offsets (8, 8) give 128 and hit, (9, 9)
	 * give 162 and miss.
	 */
	boolean collides(Level first, Level second)
	{
		if (first == second) {
			return false;
		}
		int dx = first.x - second.x;
		int dy = first.y - (first.unit.height >> 1) - (second.y - (second.unit.height >> 1));
		int distance = dx * dx + dy * dy;
		int reach = first.radius + second.radius;
		if (distance > reach * reach) {
			return false;
		}
		return true;
	}

	public void keyPressed(int keyCode)
	{
		// Positive codes are posted as they are; negative device codes are translated to game
		// actions, and codes without an action are dropped.
		if (keyCode > 0) {
			input.postKey(keyCode, (byte) 1);
		} else {
			gameAction = getGameAction(keyCode);
			if (gameAction > 0) {
				input.postKey(gameAction, (byte) 1);
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		if (keyCode > 0) {
			input.postKey(keyCode, (byte) 2);
		} else {
			gameAction = getGameAction(keyCode);
			if (gameAction > 0) {
				input.postKey(gameAction, (byte) 2);
			}
		}
	}

	void loadGame()
	{
		// The tile map is reset on every call, even after loading is done.
		TileMap.reset();
		if (initialized) {
			return;
		}
		loadTotal = 130;
		repaint();
		try {
			// The pause leaves the logo screen, drawn while progress is below 2, on view for a
			// second.
			Thread.sleep(1000L);
		} catch (Exception ex) {}
		for (int i = 128; i >= 0; i--) {
			images.measureImage(i);
			loadProgress++;
			repaint();
		}
		resetPlayer();
		createActors();
		preload();
		// Defaults are set before openChart because a new, empty store is seeded with whatever the
		// arrays hold; loadChart then replaces scores, levels and flags but not names.
		for (int i = 0; i < 5; i++) {
			rankNames[i] = GameData.defaultNames[i];
			rankScores[i] = GameData.defaultScores[i];
			rankLevels[i] = GameData.defaultLevels[i];
		}
		openChart();
		loadChart();
		closeChart();
		loadProgress++;
		repaint();
		initialized = true;
	}

	/**
	 * A group of 0 or less loads nothing and leaves the pool as it is. Otherwise it scans up to 93
	 * records, stopping at a null entry or a full pool, and spawns each record whose first byte
	 * equals the group.
	 */
	void loadActors(int group)
	{
		if (group <= 0) {
			return;
		}
		actorCount = 0;
		int i = 0;
		while (true) {
			if (i >= 93 || actorCount >= 32) {
				return;
			}
			if (GameData.actorData[i] == null) {
				break;
			}
			if (group == GameData.actorData[i][0]) {
				spawnActor(GameData.actorData[i]);
			}
			i++;
		}
	}

	void updateMenu()
	{
		// Any key on the title screen shows the item list.
		if (menuState == 0) {
			if (input.anyKeyPressed(3)) {
				menuState = 20;
				return;
			}
		} else if (menuState == 50) {
			// Help pages
			if (!input.isRepeating(1, 5) && !input.isRepeating(KEY_FIRE, 5) && !input.isRepeating(GameState.KEY_UP, 5)
					&& !input.isRepeating(GameState.KEY_DOWN, 5) && !input.isRepeating(KEY_FIRE, 5)) {
				return;
			}
			// Each key press turns the page; past the last of three pages the page is held at 2,
			// and when no countdown is running the menu returns to the list with page 0 and a
			// short countdown.
			GameData.helpPage++;
			int page = GameData.helpPage;
			if (page >= 3) {
				GameData.helpPage = 3 - 1;
				if (!timer.isRunning()) {
					GameData.helpPage = 0;
					timer.startCountdown(2);
					menuState = 20;
					return;
				}
			}
		} else if (menuState == 70) {
			updateChart();
		} else {
			if (input.isRepeating(GameState.KEY_UP, 2) || input.isRepeating(GameState.KEY_NUM2, 2)) {
				menuCursor--;
				if (menuCursor <= 0) {
					menuCursor = 0;
				}
			}
			if (input.isRepeating(GameState.KEY_DOWN, 2) || input.isRepeating(GameState.KEY_NUM8, 2)) {
				menuCursor++;
				if (menuCursor >= menuCursorLimit) {
					menuCursor = menuCursorLimit - 1;
				}
			}
			if (!input.wasPressed(KEY_FIRE) && !input.wasPressed(1) && !input.wasPressed(KEY_FIRE)
					&& !input.wasPressed(GameState.KEY_NUM5)) {
				return;
			}
			sound.playTone(10, 1);
			// Title items: 0 new game, 1 help, 2 sound toggle, 3 chart without inserting a score,
			// 4 exit. They follow the order drawMenu lists them in, with the empty label slot
			// showing the sound state.
			if (fromTitle) {
				if (menuCursor == 0) {
					menuState = 80;
					return;
				}
				if (menuCursor == 1) {
					menuState = 50;
					return;
				}
				if (menuCursor == 2) {
					if (soundOn) {
						soundOn = false;
						sound.release();
						sound.setEnabled(false);
					} else {
						soundOn = true;
						sound.setEnabled(true);
						sound.resume();
					}
				} else if (menuCursor == 3) {
					recordScore(1, 0);
					menuState = 70;
				} else if (menuCursor == 4 && !exiting) {
					Kongo.shutdown();
				}
			} else {
				// Pause items: 0 resume, 1 restart, 2 help, 3 sound, 4 chart, 5 exit.
				if (menuCursor == 0) {
					// Resuming closes the menu and unpauses; stage stays at 20.
					startTransition(8, false);
					timer.startCountdown(5);
					return;
				}
				if (menuCursor == 1) {
					// Restart sets stage 10 so that after the wipe reloads level 0 the banner
					// plays again.
					stage = 10;
					menuState = 80;
					return;
				}
				if (menuCursor == 2) {
					menuState = 50;
					return;
				}
				if (menuCursor == 3) {
					if (soundOn) {
						soundOn = false;
						sound.release();
						sound.setEnabled(false);
					} else {
						soundOn = true;
						sound.setEnabled(true);
						sound.resume();
					}
				} else if (menuCursor == 4) {
					recordScore(1, 0);
					menuState = 70;
				} else if (menuCursor == 5 && !exiting) {
					Kongo.shutdown();
				}
			}
		}
	}

	/**
	 * Runs after updateMenu on each menu frame for the states that animate without input.
	 */
	void updateMenuTransition()
	{
		switch (menuState)
		{
			case 70:
				if (updateSubmit()) {
					menuState = 20;
				}
				break;
			case 80:
				scrollStep = 10;
				scrollPos = 0;
				scrollLimit = gfx.width / 2;
				menuState = 81;
				break;
			// Ten pixels a frame: on a 128-pixel screen the bars reach 10, 20 … 70, which passes
			// 64 and is clamped on the seventh frame.
			case 81:
				scrollPos += scrollStep;
				if (scrollPos >= scrollLimit) {
					scrollPos = scrollLimit;
					menuState = 85;
				}
				break;
			case 85:
				// Repeated each frame until loading reports done, then the menu closes and the
				// waiting stage continues.
				restartLevel();
				if (isInitialized()) {
					startTransition(8, false);
				}
				break;
			default:
				break;
		}
	}

	void drawMenu()
	{
		if (menuState == 0) {
			Image background = images.get(3);
			gfx.drawImage(background, 0, 0);
			Image prompt = images.get(5);
			if (prompt != null) {
				// randomInt(2) is 0 or 1, so the prompt jitters by one pixel.
				gfx.drawImage(prompt, (gfx.width - prompt.getWidth()) / 3, 95 + randomInt(2));
			}
		} else {
			if (menuState == 50) {
				if (fromTitle) {
					Image background = images.get(3);
					if (background != null) {
						gfx.drawImage(background, 0, 0);
					}
				}
				int x = 0;
				int y = 0;
				gfx.fillRect(x, y, x + 128, y + 128, colorPanel);
				gfx.drawRect(x, y, x + 128, y + 128, colorBorder);
				int first = 10 * GameData.helpPage;
				int i = 0;
				while (true) {
					if (i >= 10) {
						break;
					}
					if (i + first >= 30) {
						break;
					}
					gfx.drawString(GameData.helpLines[i + first], x + 1, y + 2 + i * 15, colorText);
					i++;
				}
				gfx.drawString(GameData.helpTitles[GameData.helpPage], x + 1, y + 1, gfx.packColor(255, 0, 0));
				return;
			}
			if (menuState == 70) {
				drawChart();
			} else if (menuState >= 80 && menuState < 90) {
				if (menuState < 85) {
					gfx.fillRect(0, 0, scrollPos, gfx.height, 0);
					gfx.fillRect(gfx.width - scrollPos, 0, gfx.width, gfx.height, 0);
				} else {
					drawLoading();
				}
			} else if (menuState >= 20) {
				if (fromTitle) {
					Image background = images.get(3);
					if (background != null) {
						gfx.drawImage(background, 0, 0);
					}
					int x = (gfx.width - 110) / 2;
					int y = (gfx.height - 110) / 2;
					gfx.fillRect(x, y, x + 110, y + 110, colorPanel);
					gfx.drawRect(x, y, x + 110, y + 110, colorBorder);
					int barX = x + 8;
					int barY = y + 8;
					// The selection bar is 18 pixels high, matching the item spacing.
					gfx.fillRect(barX, barY + menuCursor * 18, barX + 92, barY + 18 + menuCursor * 18, colorSelect);
					String[] items = { " \u65b0\u7684\u904a\u6232", " \u904a\u6232\u8aaa\u660e", "",
							" \u6392 \u884c \u699c", " \u96e2    \u958b" };
					String[] music = { " \u97f3\u6a02 (ON)", " \u97f3\u6a02 (OFF)" };
					for (int i = 0; i < 5; i++) {
						gfx.drawString(items[i], x + 10, y + 10 + 18 * i, colorText);
						if (i == 2) {
							if (soundOn) {
								gfx.drawString(music[0], x + 10, y + 10 + 18 * i, colorText);
							} else {
								gfx.drawString(music[1], x + 10, y + 10 + 18 * i, colorText);
							}
						}
					}
					return;
				}
				int x = (gfx.width - 120) / 2;
				int y = (gfx.height - 120) / 2;
				gfx.fillRect(x, y, x + 120, y + 120, colorPanel);
				gfx.drawRect(x, y, x + 120, y + 120, colorBorder);
				int barX = x + 10;
				int barY = y + 8;
				gfx.fillRect(barX, barY + menuCursor * 18, barX + 100, barY + 18 + menuCursor * 18, colorSelect);
				String[] items = { " \u7e7c\u7e8c\u904a\u6232", " \u91cd\u65b0\u958b\u59cb", " \u904a\u6232\u8aaa\u660e",
						"", " \u6392 \u884c \u699c", " \u96e2    \u958b" };
				String[] music = { " \u97f3\u6a02 (ON)", " \u97f3\u6a02 (OFF)" };
				for (int i = 0; i < 6; i++) {
					gfx.drawString(items[i], x + 15, y + 10 + 18 * i, colorText);
					if (i == 3) {
						if (soundOn) {
							gfx.drawString(music[0], x + 15, y + 10 + 18 * i, colorText);
						} else {
							gfx.drawString(music[1], x + 15, y + 10 + 18 * i, colorText);
						}
					}
				}
				return;
			}
		}
	}

	void preload() {}

	/**
	 * Tile size must be set before loadActors, since spawnActor converts tile coordinates to
	 * pixels with it.
	 */
	void setupLevel(int level)
	{
		clearActors();
		preload();
		TileMap.loadMap(GameData.levelInfo[level][1]);
		TileMap.setTileSize(12);
		// A 128x127 view centred on the screen; the clip bounds below follow the drawing area
		// rather than this viewport.
		TileMap.setViewport((getWidth() - 128) / 2, (getHeight() - 127) / 2, 128, 127);
		clipLeft = gfx.offsetX - 32;
		clipTop = gfx.offsetY - 32;
		clipRight = gfx.offsetX + gfx.width + 32;
		clipBottom = gfx.offsetY + gfx.height + 32;
		loadActors(GameData.levelInfo[level][2]);
	}

	void clearWorld() {}

	/**
	 * Opens or creates the store; when it holds no record, the current arrays are saved as the
	 * first one. Failures are ignored and leave the open flag false.
	 */
	public static void openChart()
	{
		try {
			recordStore = RecordStore.openRecordStore("Chart", true);
			recordStoreOpen = true;
			if (recordStore.getNumRecords() == 0) {
				saveChart();
			}
		} catch (Exception ex) {}
	}

	public void paint(Graphics graphics)
	{
		gfx.begin(graphics);
		// A base layer is chosen first, then an overlay for the stage is drawn on top, even while
		// a menu is showing.
		if (initialized) {
			if (transitioning) {
				drawMenu();
			} else if (stage == 2000) {
				drawContinuePrompt();
			} else if (stage == 3000) {
				drawChart();
			} else {
				drawGame(0, 0);
			}
			if (stage == 18) {
				drawBanner();
			} else if (stage == 200) {
				drawLevelEnd();
			} else if (stage == 1000) {
				drawGameOver();
			} else if (stage == 9999) {
				drawTheEnd();
			}
		} else {
			drawLoading();
		}
		gfx.end();
	}

	/**
	 * A fresh Viewport gets level 0's time and zero score.
	 */
	void resetPlayer()
	{
		player = new Viewport();
		resetLevelStats(0);
	}

	/**
	 * Nothing vertical happens while rising, descending or falling. An unpowered player holding up
	 * or down climbs one tile per frame where a ladder (bit 2) is found and steps off when the
	 * ladder ends; otherwise a fresh up press starts a jump. Powered players cannot climb.
	 * Horizontal moves need no climb or jump bits; a falling player moves a full tile per frame,
	 * and left and right may both apply in one frame.
	 */
	void movePlayer()
	{
		Level actor = player.level;
		if ((actor.flags & 0x830000) == 0) {
			climbing: {
				if ((actor.state & 0x10000) == 0) {
					up: {
						if (!input.isHeld(GameState.KEY_UP) && !input.isHeld(GameState.KEY_NUM2)) {
							break up;
						}
						int x = actor.x;
						int y = actor.y - TileMap.tileSize;
						int half = TileMap.tileSize >> 1;
						if ((TileMap.flagsAt(x, y) & 2) == 0
								&& (TileMap.flagsAt(x - half, y) & 2) == 0
								&& (TileMap.flagsAt(x + half, y) & 2) == 0) {
							// Stepping off the top still moves up a tile, onto the floor above the
							// ladder.
							if ((actor.flags & 0x40000) != 0) {
								actor.flags &= input.complement(262144);
								actor.unit.anim = 0 + actor.facing;
								animator.step(actor.unit);
								actor.y -= TileMap.tileSize;
								return;
							}
							break up;
						}
						actor.flags &= input.complement(8585216);
						actor.flags |= 0x40000;
						actor.unit.anim = 2;
						animator.step(actor.unit);
						actor.y -= TileMap.tileSize;
						return;
					}
					if (!input.isHeld(GameState.KEY_DOWN) && !input.isHeld(GameState.KEY_NUM8)) {
						break climbing;
					}
					int x = actor.x;
					int y = actor.y + TileMap.tileSize;
					int half = TileMap.tileSize >> 1;
					if ((TileMap.flagsAt(x, y) & 2) == 0
							&& (TileMap.flagsAt(x - half, y) & 2) == 0
							&& (TileMap.flagsAt(x + half, y) & 2) == 0) {
						// At the bottom of a ladder the climb ends without moving down.
						if ((actor.flags & 0x40000) != 0) {
							actor.flags &= input.complement(262144);
							actor.unit.anim = 0 + actor.facing;
							animator.step(actor.unit);
							return;
						}
						break climbing;
					}
					actor.flags |= 0x40000;
					actor.unit.anim = 2;
					animator.step(actor.unit);
					actor.y += TileMap.tileSize;
					return;
				}
			}
			if (input.wasPressed(GameState.KEY_UP) || input.wasPressed(GameState.KEY_NUM2)) {
				startJump(actor, actor.jumpHeight);
			}
		}
		if ((actor.flags & 0x70000) == 0) {
			left: {
				if (!input.isHeld(GameState.KEY_LEFT) && !input.isHeld(GameState.KEY_NUM4)) {
					break left;
				}
				// The first press only turns around
				if (actor.facing != 0) {
					actor.facing = 0;
				} else {
					int distance = actor.stride;
					if ((actor.flags & 0x800000) != 0) {
						distance = TileMap.tileSize;
					}
					int step = moveHorizontal(actor, distance);
					actor.x += step;
				}
				if ((actor.state & 0x10000) != 0) {
					actor.unit.anim = 6 + actor.facing;
				} else {
					actor.unit.anim = 0 + actor.facing;
				}
				animator.step(actor.unit);
			}
			if (!input.isHeld(GameState.KEY_RIGHT) && !input.isHeld(GameState.KEY_NUM6)) {
				return;
			}
			if (actor.facing != 1) {
				actor.facing = 1;
			} else {
				int distance = actor.stride;
				if ((actor.flags & 0x800000) != 0) {
					distance = TileMap.tileSize;
				}
				int step = moveHorizontal(actor, distance);
				actor.x += step;
			}
			if ((actor.state & 0x10000) != 0) {
				actor.unit.anim = 6 + actor.facing;
			} else {
				actor.unit.anim = 0 + actor.facing;
			}
			animator.step(actor.unit);
		}
	}

	/**
	 * The score is cleared only for the first level; time and time limit come from
	 * levelInfo[level][0] in frames, and each level restarts the bonus at 200.
	 */
	void resetLevelStats(int level)
	{
		if (level == 0) {
			player.score = 0;
		}
		player.bonus = 200;
		player.timeLimit = GameData.levelInfo[level][0];
		player.time = GameData.levelInfo[level][0];
		player.counter = 0;
		for (int i = 3; i >= 0; i--) {
			player.popupTimer[i] = 0;
		}
	}

	/**
	 * Tile bit 4 at the player's feet ends the level; the camera is centred only when the frame
	 * does not end in death or level end.
	 */
	void checkPickups()
	{
		Level actor = player.level;
		if ((TileMap.flagsAt(actor.x, actor.y) & 4) != 0) {
			actor.unit.anim = 10;
			animator.step(actor.unit);
			startLevelEnd(1);
			stage = 200;
			return;
		}
		// Power-up time counts down per frame; at zero the powered state bit is cleared and the
		// walking animation restored.
		if ((actor.state & 0x10000) != 0) {
			actor.powerTimer--;
			if (actor.powerTimer <= 0) {
				actor.powerTimer = 0;
				actor.state &= input.complement(65536);
				actor.unit.anim = 0 + (actor.facing & 1);
				animator.step(actor.unit);
			}
		}
		int hit;
		if ((hit = findCollision(actor)) >= 0) {
			// Touching a deadly actor kills an unpowered player; a powered player knocks it out
			// for double points.
			if ((actors[hit].flags & 2) != 0) {
				if ((actor.state & 0x10000) == 0) {
					startFadeOut(1);
					stage = 1000;
					return;
				}
				actors[hit].flags |= 0x200000;
				actors[hit].unit.anim = 8;
				animator.step(actors[hit].unit);
				awardPoints(actors[hit].points * 2);
			} else if ((actors[hit].flags & 8) != 0) {
				short kind = actors[hit].kind;
				if (kind > 0) {
					actors[hit].flags |= 0x200000;
					actors[hit].unit.anim = 8;
					animator.step(actors[hit].unit);
					// A collected item stays away 600 frames; an itemTable power value above 0
					// grants that many frames of power, otherwise its points value is awarded.
					actors[hit].respawnTimer = actors[hit].respawnDelay = 600;
					if (GameData.itemTable[kind][1] > 0) {
						sound.playTone(7, 1);
						actor.state |= 0x10000;
						actor.powerTimer = GameData.itemTable[kind][1];
						actor.unit.anim = 6 + (actor.facing & 1);
						animator.step(actor.unit);
					} else {
						awardPoints(GameData.itemTable[kind][2]);
					}
				}
			}
		}
		TileMap.centerViewport(actor.x, actor.y);
	}

	/**
	 * Returns 0 .. range - 1 by taking the absolute value of the remainder; a range of 0 or less
	 * is treated as 1 and always yields 0.
	 */
	public int randomInt(int range)
	{
		if (range <= 0) {
			range = 1;
		}
		int value = random.nextInt() % range;
		if (value < 0) {
			value = 0 - value;
		}
		return value;
	}

	/**
	 * Reads the newest record, assuming it has the highest id, as 5 rows of int score, int level
	 * and one flag byte, 45 bytes in all; any failure leaves the arrays as they were.
	 */
	public static void loadChart()
	{
		if (!recordStoreOpen) {
			return;
		}
		try {
			byte[] record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(stream);
			for (int i = 0; i < 5; i++) {
				rankScores[i] = in.readInt();
				rankLevels[i] = in.readInt();
				rankFlags[i] = in.readByte();
			}
			stream.close();
			in.close();
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Runs one pass every stepDelay frames and returns true when a pass ran. Only the walk and
	 * move-down opcodes end a pass; the others advance and continue, and the end opcode loops back
	 * to the start within the same pass.
	 */
	boolean runScript(Level actor)
	{
		actor.stepTimer--;
		if (actor.stepTimer > 0) {
			return false;
		}
		actor.stepTimer = actor.stepDelay;
		if (actor.script == null) {
			actor.script = GameData.scripts[actor.scriptId];
			actor.scriptPos = 0;
		}
		if (actor.scriptPos >= actor.script.length) {
			actor.scriptPos = 0;
			return false;
		}
		int running = 1;
		while (true) {
			if (running == 0) {
				return true;
			}
			switch (actor.script[actor.scriptPos]) {
				case GameData.scriptStart:
					actor.scriptPos++;
					continue;
				// With the given percent chance, an actor not already on a ladder tries to start
				// climbing.
				case GameData.scriptClimb:
					if ((actor.flags & 0x40000) == 0) {
						short chance = actor.script[actor.scriptPos + 1];
						if (randomInt(100) < chance) {
							tryClimb(actor);
						}
					}
					actor.scriptPos += 2;
					continue;
				// With the given percent chance, a grounded actor steps one tile forward when no
				// floor (bit 1) lies there, walking off the edge.
				case GameData.scriptDrop:
					if ((actor.flags & 0x800000) == 0) {
						int step = moveHorizontal(actor, TileMap.tileSize);
						int tile = TileMap.flagsAt(actor.x + step, actor.y);
						if ((tile & 1) == 0) {
							short chance = actor.script[actor.scriptPos + 1];
							if (randomInt(100) < chance) {
								actor.x += step;
							}
						}
					}
					actor.scriptPos += 2;
					continue;
				case GameData.scriptWalk:
					actor.scriptPos++;
					running = 0;
					// An actor on a ladder keeps climbing in its facing direction, 2 up or 3 down,
					// until the ladder ends.
					if ((actor.flags & 0x40000) != 0) {
						climb(actor, actor.facing);
						continue;
					}
					if ((actor.flags & 0x830000) == 0) {
						byte stride = actor.stride;
						int tileSize = TileMap.tileSize;
						int step = moveHorizontal(actor, stride);
						// Walls (no room to move) and ledges (no floor ahead) both turn the actor
						// around instead of moving it.
						if (step == 0) {
							actor.facing++;
							actor.facing %= 2;
							actor.unit.anim = 0 + actor.facing;
							animator.step(actor.unit);
							continue;
						}
						int tile = TileMap.flagsAt(actor.x + step, actor.y);
						if ((tile & 1) == 0) {
							actor.facing++;
							actor.facing %= 2;
							actor.unit.anim = 0 + actor.facing;
							animator.step(actor.unit);
							continue;
						}
						actor.x += step;
						actor.unit.anim = 0 + actor.facing;
						animator.step(actor.unit);
					}
					continue;
				case GameData.scriptMoveDown:
					{
						// Moves straight down by stride times the operand, with no collision
						// check.
						int delta = actor.stride * actor.script[actor.scriptPos + 1];
						actor.y += delta;
						actor.unit.anim = 0;
						animator.step(actor.unit);
						actor.scriptPos += 2;
						running = 0;
						continue;
					}
				case GameData.scriptEnd:
					actor.scriptPos = 0;
					continue;
				default:
					continue;
			}
		}
	}

	/**
	 * Fills the pool once; afterwards objects are only reset and reused.
	 */
	void createActors()
	{
		for (int i = 31; i >= 0; i--) {
			actors[i] = new Level();
		}
	}

	/**
	 * Handles knocked-out deadly actors and items. A waiting actor (state bit 1) counts down
	 * respawnTimer, then plays animation 8 with the respawning flag 0x400000; when that ends it
	 * returns to its home position with the hidden bits cleared. Returns true while it handled the
	 * actor this frame.
	 */
	boolean updateRespawn(Level actor)
	{
		if ((actor.flags & 0x20000a) == 0) {
			return false;
		}
		if ((actor.flags & 0x400000) != 0) {
			animator.step(actor.unit);
			if ((actor.unit.status & 1) != 0) {
				actor.respawnTimer = actor.respawnDelay;
				actor.state &= input.complement(1);
				actor.flags &= input.complement(4194320);
				actor.x = actor.homeX;
				actor.y = actor.homeY;
				actor.unit.status &= input.complement(1);
				actor.unit.anim = 0;
				animator.step(actor.unit);
				if ((actor.flags & 2) != 0) {
					sound.playTone(14, 1);
				}
			}
			return true;
		}
		if ((actor.state & 1) != 0) {
			actor.respawnTimer--;
			if (actor.respawnTimer <= 0) {
				actor.state &= input.complement(1);
				actor.flags |= 0x400000;
				actor.unit.anim = 8;
				animator.step(actor.unit);
				return true;
			}
		}
		return false;
	}

	/**
	 * Facing 2 moves up and 3 down; 0 or 1 is rejected. When no ladder remains in that direction
	 * the actor leaves the ladder facing 0 or 1 and still moves one tile.
	 */
	boolean climb(Level actor, int direction)
	{
		if (direction < 2) {
			return false;
		}
		int offset;
		if (direction == 2) {
			offset = -TileMap.tileSize;
		} else {
			offset = TileMap.tileSize;
		}
		int x = actor.x;
		int y = actor.y + offset;
		int half = TileMap.tileSize >> 1;
		if ((TileMap.flagsAt(x, y) & 2) == 0
				&& (TileMap.flagsAt(x - half, y) & 2) == 0
				&& (TileMap.flagsAt(x + half, y) & 2) == 0) {
			if ((actor.flags & 0x40000) != 0) {
				actor.flags &= input.complement(262144);
				actor.facing %= 2;
				actor.unit.anim = 0 + actor.facing;
				animator.step(actor.unit);
				actor.y += offset;
			}
			return true;
		}
		actor.flags &= input.complement(8585216);
		actor.flags |= 0x40000;
		actor.unit.anim = 2;
		animator.step(actor.unit);
		actor.y += offset;
		return true;
	}

	/**
	 * Falls up to one tile per frame. On landing the actor is snapped to the middle of its tile
	 * row, e.g. y 70 with 12-pixel tiles becomes 66; a player landing 72 or more pixels below
	 * where the fall began dies unless powered.
	 */
	boolean applyGravity(Level actor)
	{
		int tileSize = TileMap.tileSize;
		int fall = fallDistance(actor, tileSize);
		if (fall <= 0) {
			if ((actor.flags & 0x800000) != 0) {
				actor.flags &= input.complement(8388608);
				if ((actor.state & 0x10000) != 0) {
					actor.unit.anim = 6 + (actor.facing & 1);
				} else {
					actor.unit.anim = 0 + (actor.facing & 1);
				}
				animator.step(actor.unit);
				actor.y = actor.y / tileSize * tileSize + (tileSize >> 1);
				// The player does not survive a long fall
				if ((actor.flags & 1) != 0 && actor.y - actor.startY >= 72 && (actor.state & 0x10000) == 0) {
					startFadeOut(1);
					stage = 1000;
				}
			}
			return false;
		}
		if ((actor.flags & 0x800000) == 0) {
			actor.startX = actor.x;
			actor.startY = actor.y;
		}
		actor.flags |= 0x800000;
		if ((actor.state & 0x10000) != 0) {
			actor.unit.anim = 6 + (actor.facing & 1);
		} else {
			actor.unit.anim = 4 + (actor.facing & 1);
		}
		animator.step(actor.unit);
		actor.y += fall;
		return true;
	}

	/**
	 * Returns 0 when not jumping or while climbing, 1 for a mid-jump frame, 2 at the top of the
	 * rise and 3 on landing. The rise is 10 pixels a frame up to jumpHeight; the descent uses
	 * fallDistance and sets the falling flag when done, so applyGravity finishes the landing.
	 */
	int updateJump(Level actor)
	{
		if ((actor.flags & 0x30000) == 0) {
			return 0;
		}
		if ((actor.flags & 0x40000) != 0) {
			return 0;
		}
		if ((actor.flags & 0x20000) != 0) {
			actor.y -= 10;
			actor.jumpPos += 10;
			if (actor.jumpPos >= actor.jumpHeight) {
				actor.jumpPos = actor.jumpHeight;
				actor.flags &= input.complement(131072);
				actor.flags |= 0x10000;
				return 2;
			}
		} else {
			int fall = fallDistance(actor, 10);
			if (fall <= 0) {
				actor.jumpPos = 0;
			}
			actor.y += fall;
			actor.jumpPos -= 10;
			if (actor.jumpPos <= 0) {
				actor.jumpPos = 0;
				actor.flags &= input.complement(65536);
				actor.flags |= 0x800000;
				if ((actor.state & 0x10000) != 0) {
					actor.unit.anim = 6 + (actor.facing & 1);
				} else {
					actor.unit.anim = 0 + (actor.facing & 1);
				}
				animator.step(actor.unit);
				return 3;
			}
		}
		// Mid-jump frames also carry the actor 6 pixels forward, stopped by walls.
		int step = moveHorizontal(actor, 6);
		actor.x += step;
		animator.step(actor.unit);
		return 1;
	}

	/**
	 * For deadly actors and items: when a dying animation (0x200000) ends, the actor is hidden
	 * (0x10) and marked inactive for updateRespawn. A lifeTime of 0 means no time limit; otherwise
	 * it starts dying when lifeTimer reaches 0.
	 */
	boolean updateLifetime(Level actor)
	{
		if ((actor.flags & 0x40000a) == 0) {
			return false;
		}
		if ((actor.flags & 0x200000) != 0) {
			animator.step(actor.unit);
			if ((actor.unit.status & 1) != 0) {
				actor.lifeTimer = actor.lifeTime;
				actor.flags &= input.complement(2097152);
				actor.flags |= 0x10;
				actor.state |= 1;
				actor.unit.anim = 0;
				animator.step(actor.unit);
			}
			return true;
		}
		if (actor.lifeTime == 0) {
			return false;
		}
		actor.lifeTimer--;
		if (actor.lifeTimer <= 0) {
			actor.flags |= 0x200000;
			actor.unit.anim = 8;
			animator.step(actor.unit);
			return true;
		}
		return false;
	}

	void clearActors()
	{
		for (int i = 31; i >= 0; i--) {
			resetActor(actors[i]);
		}
	}

	void updateActors()
	{
		int removeIndex = -1;
		// Walks the pool from the end and defers removal, because removeActor shifts the array. A
		// hidden actor carrying 0x200 is removed, one per pass, rescanning after each removal.
		for (int i = actorCount - 1; i >= 0; i--) {
			Level actor = actors[i];
			if (actor.type > 0) {
				if ((actor.flags & 0x200) != 0 && (actor.flags & 0x10) != 0) {
					removeIndex = i;
				}
				// Respawn and lifetime handling replace normal movement for that frame, and
				// inactive or hidden actors do not move.
				if (!updateRespawn(actor) && !updateLifetime(actor) && (actor.state & 1) == 0 && (actor.flags & 0x10) == 0) {
					int jump = updateJump(actor);
					if (jump == 2) {
						// At the top of the player's jump, score enemies inside the jump area
						if ((actor.flags & 1) != 0) {
							// At the top of the player's jump, deadly actors inside a box above
							// the take-off point score points; jumpHeight 36 gives 36 / 10 * 6 =
							// 18, a half width of 9.
							int halfWidth = actor.jumpHeight / 10 * 6 >> 1;
							int left = actor.x - halfWidth;
							int top = actor.startY - actor.jumpHeight;
							int right = actor.x + halfWidth;
							int bottom = actor.startY;
							for (int j = actorCount - 1; j >= 0; j--) {
								if ((actors[j].state & 1) == 0 && (actors[j].flags & 0x10) == 0 && (actors[j].flags & 2) != 0
										&& isInside(left, top, right, bottom, actors[j])) {
									awardPoints(actors[j].points);
								}
							}
						}
					} else if (jump != 1 && (actor.flags & 0x40040) == 0) {
						applyGravity(actor);
					}
					if (actor.scriptId != 0) {
						runScript(actor);
					}
					if ((actor.flags & 0x80) != 0) {
						animator.step(actor.unit);
					}
				}
			}
		}
		while (removeIndex >= 0) {
			removeActor(removeIndex);
			removeIndex = -1;
			for (int i = actorCount - 1; i >= 0; i--) {
				if ((actors[i].flags & 0x200) != 0 && (actors[i].flags & 0x10) != 0) {
					removeIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * Probes the solid bit 1 on the row one tile above the actor's y, outward from its x for
	 * radius + distance pixels, and returns a signed step. A wall within the radius gives 0; with
	 * radius 6 and distance 10 facing right, a wall 12 pixels away gives 2; with no wall the full
	 * distance comes back, negated for facing 0.
	 */
	int moveHorizontal(Level actor, int distance)
	{
		int reach = actor.radius + distance;
		int x = actor.x;
		int y = actor.y - TileMap.tileSize;
		if (actor.facing == 0) {
			for (int i = 0; i < reach; i++) {
				if ((TileMap.flagsAt(x - i, y) & 1) != 0) {
					if (i <= actor.radius) {
						return 0;
					}
					return distance - i;
				}
			}
			return -distance;
		}
		for (int i = 0; i < reach; i++) {
			if ((TileMap.flagsAt(x + i, y) & 1) != 0) {
				if (i <= actor.radius) {
					return 0;
				}
				return i - distance;
			}
		}
		return distance;
	}

	/**
	 * Scans downward from the actor's y for solid bit 1 and returns the free distance, capped at
	 * limit; 0 means standing on solid ground.
	 */
	int fallDistance(Level actor, int limit)
	{
		for (int i = 0; i < limit; i++) {
			int tile = TileMap.flagsAt(actor.x, actor.y + i);
			if ((tile & 1) != 0) {
				return i;
			}
		}
		return limit;
	}

	/**
	 * Returns a pool entry to its idle state; spawnActor relies on type 0 entries being idle.
	 */
	void resetActor(Level actor)
	{
		actor.type = 0;
		actor.kind = 0;
		actor.scriptId = 0;
		actor.flags = 0;
		actor.state = 0;
		actor.script = null;
		actor.scriptPos = 0;
		actor.x = 0;
		actor.y = 0;
		actor.facing = 0;
		actor.stride = 0;
		actor.radius = 0;
		actor.jumpHeight = 0;
		actor.jumpPos = 0;
		actor.stepDelay = 0;
		actor.stepTimer = 0;
		actor.respawnDelay = 0;
		actor.respawnTimer = 0;
		actor.powerTimer = 0;
		animator.reset(actor.unit);
	}

	/**
	 * Each frame targets 66 ms; when the update runs long the loop skips the sleep instead of
	 * catching up. Updates are skipped while the drawing helper reports itself active or once
	 * exiting is set.
	 */
	public void run()
	{
		while (true) {
			long start = System.currentTimeMillis();
			timer.tick();
			if (!gfx.isActive() && !exiting) {
				input.updateAll(timer.getNow());
				tick();
				updateGame();
				requestRepaint();
				// Marked key events are cleared only after both tick and updateGame have seen
				// them.
				input.clearMarked();
			}
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed < 66L) {
				try {
					Thread.sleep(66L - elapsed);
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Adds the unit's drawing offsets, unlike drawUnit, whose callers pass an already offset
	 * position.
	 */
	void drawUnitAt(Unit unit, int x, int y)
	{
		if (unit == null) {
			return;
		}
		Image image = images.get(unit.imageId);
		if (image == null) {
			return;
		}
		gfx.drawFrame(image, unit.frame, unit.width, unit.height, x + unit.offsetX, y + unit.offsetY);
	}

	void drawEventSprite(int x, int y)
	{
		// The overlay's animation is set again every frame and drawn only when step reports a
		// frame to show.
		if (eventFlag == 11) {
			overlaySprite.animSet = 13;
			overlaySprite.anim = 0;
			if (animator.step(overlaySprite)) {
				drawUnitAt(overlaySprite, spawnX, spawnY);
			}
		}
	}

	void drawLoading()
	{
		// The first two progress steps show the logo screen; after that the title with the
		// progress bar.
		if (loadProgress < 2) {
			gfx.fillRect(0, 0, gfx.width, gfx.height, gfx.packColor(255, 255, 255));
			Image logo = images.get(2);
			if (logo != null) {
				gfx.drawImage(logo, (gfx.width - logo.getWidth()) / 2, (gfx.height - logo.getHeight()) / 3);
				gfx.drawString("www.publisher.example", (gfx.width - gfx.stringWidth("www.publisher.example")) / 2,
						(gfx.height - logo.getHeight()) / 3 + logo.getHeight(), gfx.packColor(0, 0, 0));
			}
			return;
		}
		gfx.fillRect(0, 0, gfx.width, gfx.height, 0);
		Image title = images.get(1);
		if (title != null) {
			gfx.drawImage(title, (gfx.width - title.getWidth()) / 2, (gfx.height - title.getHeight()) / 4);
		}
		gfx.drawOutlinedString("Sample Studio", (gfx.width - gfx.stringWidth("Sample Studio")) / 2,
				(gfx.height - 40) / 4 + 40, gfx.packColor(255, 255, 255), gfx.packColor(255, 0, 0));
		gfx.drawOutlinedString("studio.example", (gfx.width - gfx.stringWidth("studio.example")) / 2,
				(gfx.height - 40) / 4 + 40 + 15, gfx.packColor(255, 255, 255), gfx.packColor(255, 0, 0));
		// Progress bar
		int x = (gfx.width - 120) / 2;
		int y = gfx.height - 28;
		gfx.fillRect(x - 1, y - 1, x + 120 + 1, y + 6 + 1, gfx.packColor(0, 0, 0));
		gfx.fillRect(x, y, x + 120, y + 6, gfx.packColor(255, 255, 0));
		// The red fill spans 120 * loadProgress / loadTotal pixels, e.g. 65 of 130 fills 60.
		gfx.fillRect(x + 1, y + 1, x + 120 * loadProgress / loadTotal - 1, y + 6 - 1, gfx.packColor(255, 0, 0));
	}

	void drawGame(int x, int y)
	{
		// Layers are drawn bottom to top: map, actors, throw effect, point popups, then the time
		// and score readouts.
		TileMap.draw(gfx.graphics, x, y);
		drawActors(x, y);
		drawEventSprite(x, y);
		drawPopups();
		drawTime(82, 2);
		drawScore(8, 2);
	}

	/**
	 * Style 0 draws plain outlined text; any other style draws 8x10 digit frames from image 11.
	 * Digits are collected least significant first and drawn reversed: 305 fills {5, 0, 3} and
	 * draws 3, 0, 5 at x, x + 8 and x + 16.
	 */
	void drawNumber(int x, int y, int value, int style)
	{
		if (style == 0) {
			textBuffer.delete(0, 32);
			textBuffer.append(value);
			gfx.drawOutlinedString(textBuffer.toString(), x, y, gfx.packColor(255, 7, 56), gfx.packColor(244, 202, 33));
			return;
		}
		// Split into digits, least significant first
		int digits = 0;
		for (int i = 0; i < 10; i++) {
			digitBuffer[digits] = value % 10;
			value /= 10;
			digits++;
			if (value == 0) {
				break;
			}
		}
		Image font = images.get(11);
		if (font != null) {
			int i = digits - 1;
			int pos = 0;
			while (i >= 0) {
				gfx.drawFrame(font, digitBuffer[i], 8, 10, x + (pos << 3), y);
				i--;
				pos++;
			}
			return;
		}
	}

	void drawExtras(int x, int y) {}

	/**
	 * Drawing also advances each popup, moving it up a pixel and shortening its timer.
	 */
	void drawPopups()
	{
		for (int i = 3; i >= 0; i--) {
			if (player.popupTimer[i] > 0) {
				int x = player.popupX[i] - TileMap.cameraX;
				int y = player.popupY[i];
				drawNumber(x, y - TileMap.cameraY, player.popupPoints[i], 1);
				player.popupY[i]--;
				player.popupTimer[i]--;
			}
		}
	}

	void drawActors(int x, int y)
	{
		int originX = x - TileMap.cameraX;
		int originY = y - TileMap.cameraY;
		for (int remaining = this.actorCount; remaining > 0; remaining--) {
			Level actor = actors[this.actorCount - remaining];
			// Actors that are inactive or carry flag 0x10 or 0x100 are not drawn.
			if ((actor.state & 1) == 0 && (actor.flags & 0x110) == 0) {
				int screenX = originX + actor.x + actor.unit.offsetX;
				int screenY = originY + actor.y + actor.unit.offsetY;
				if (screenX >= clipLeft && screenY >= clipTop && screenX <= clipRight && screenY <= clipBottom) {
					drawUnit(actor.unit, screenX, screenY);
				}
			}
		}
	}

	void drawUnit(Unit unit, int x, int y)
	{
		if (unit == null) {
			return;
		}
		Image image = images.get(unit.imageId);
		if (image == null) {
			return;
		}
		gfx.drawFrame(image, unit.frame, unit.width, unit.height, x, y);
	}

	void drawScore(int x, int y)
	{
		textBuffer.delete(0, 32);
		textBuffer.append(player.score);
		// Centres the digits in a six-digit field: 1234 has length 4, so pad is (6 - 4) >> 1 = 1
		// and the number shifts 8 pixels right.
		int pad = 6 - textBuffer.length() >> 1;
		if (pad < 0) {
			pad = 0;
		}
		drawNumber(x + (pad << 3), y, player.score, 1);
	}

	void drawTime(int x, int y)
	{
		// Time is kept in frames and shown divided by 20; the count is right-aligned in three
		// digit cells, so 45 starts one cell, 8 pixels, in.
		int seconds = player.time / 20;
		textBuffer.delete(0, 32);
		textBuffer.append(seconds);
		drawNumber(x + (3 - textBuffer.length() << 3), y, seconds, 1);
		Image icon = images.get(12);
		if (icon != null) {
			gfx.drawImage(icon, x + 28, y + 2);
		}
	}

	/**
	 * Holds the screen closed for a 500 countdown, then shrinks both bars 10 pixels a frame to
	 * zero; the level text shows until state 80, while the bars open.
	 */
	boolean updateBanner()
	{
		switch (bannerState)
		{
			case 0:
				slideStep = 10;
				slideOffset = gfx.width / 2;
				slideTarget = gfx.width / 2;
				timer.startCountdown(500);
				bannerState = 10;
				break;
			case 10:
				if (!timer.isRunning()) {
					bannerState = 15;
				}
				break;
			case 15:
				slideOffset -= slideStep;
				if (slideOffset <= 0) {
					slideOffset = 0;
					bannerState = 80;
				}
				break;
			case 80:
				bannerState = 100;
				break;
			case 100:
				bannerState = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	void drawBanner()
	{
		gfx.fillRect(0, 0, slideOffset, gfx.height, 0);
		gfx.fillRect(gfx.width - slideOffset, 0, gfx.width, gfx.height, 0);
		if (bannerState < 20) {
			textBuffer.delete(0, 32);
			textBuffer.append("Level ");
			textBuffer.append(currentLevel + 1);
			int x = gfx.width - gfx.stringWidth(textBuffer.toString()) >> 1;
			int y = gfx.height >> 1;
			gfx.drawOutlinedString(textBuffer.toString(), x, y, gfx.packColor(253, 250, 5), gfx.packColor(253, 120, 1));
		}
	}

	synchronized void startThread()
	{
		new Thread(this).start();
	}

	synchronized void stopThread() {}

	/**
	 * spawnTable row: 0 frames between drops, 1 drops per wave, 2 base stride, 3 and 4 tile x
	 * range, 5 kind.
	 */
	void initSpawner(int level)
	{
		spawnState = 0;
		spawnCountdown = spawnInterval = GameData.spawnTable[level][0];
		spawnRemaining = GameData.spawnTable[level][1];
	}

	/**
	 * Drops type 111 actors in waves; after a wave is done the state returns to 0 and a new wave
	 * begins with the count reloaded.
	 */
	boolean updateSpawner()
	{
		switch (spawnState)
		{
			case 0:
				{
					spawnCountdown = spawnInterval;
					spawnRemaining = GameData.spawnTable[currentLevel][1];
					spawnState = 10;
					break;
				}
			case 10:
				spawnCountdown--;
				if (spawnCountdown <= 0) {
					spawnCountdown = spawnInterval;
					// Stride is the base plus 0 or 1, and tile x lies in minX .. maxX - 1; when
					// maxX equals minX the drop lands at minX.
					byte stride = (byte) (GameData.spawnTable[currentLevel][2] + randomInt(2));
					byte minX = (byte) GameData.spawnTable[currentLevel][3];
					byte maxX = (byte) GameData.spawnTable[currentLevel][4];
					byte kind = (byte) GameData.spawnTable[currentLevel][5];
					byte tileX = (byte) (randomInt(maxX - minX) + minX);
					int index;
					if ((index = spawnActor(new byte[] { 0, 111, kind, tileX, 0, 0, 14, 0, 0, 0, stride, 3, 0 })) >= 0) {
						// 578 is 0x242: deadly (2), skipped by gravity (0x40) and removable once
						// hidden (0x200). A drop that fails because the pool is full does not
						// count toward the wave.
						actors[index].flags = 578;
						spawnRemaining--;
					}
					if (spawnRemaining <= 0) {
						sound.playTone(16, 1);
						spawnState = 20;
					}
				}
				break;
			case 20:
				for (int i = actorCount - 1; i >= 0 && actors[i].type != 111; i--) {}
				spawnState = 80;
				break;
			case 80:
				spawnState = 100;
				break;
			case 100:
				spawnState = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Non-final levels hide actor type 7 and play the boss's animation 10 to its end; the final
	 * level hides type 8, releases type 7 to fall, and runs a 3500 countdown. Both then wipe
	 * closed and tally the score; without a boss a non-final level skips straight to the end
	 * states.
	 */
	boolean updateLevelEnd()
	{
		switch (levelEndState)
		{
			case 0:
				levelScrollStep = 10;
				levelScrollPos = 0;
				levelScrollLimit = gfx.width / 2;
				bossActor = null;
				princessActor = null;
				cageActor = null;
				for (int i = 0; i < actorCount; i++) {
					if (actors[i].type == 6) {
						bossActor = actors[i];
						break;
					}
				}
				for (int i = 0; i < actorCount; i++) {
					if (actors[i].type == 7) {
						princessActor = actors[i];
						break;
					}
				}
				for (int i = 0; i < actorCount; i++) {
					if (actors[i].type == 8) {
						cageActor = actors[i];
						break;
					}
				}
				player.level.unit.anim = 10;
				// The last level ends with the closing sequence
				if (currentLevel + 1 >= levelCount) {
					levelEndState = 40;
					break;
				}
				levelEndState = 10;
				break;
			case 10:
				{
					sound.playTone(13, 1);
					animator.step(player.level.unit);
					if (princessActor != null) {
						princessActor.flags |= 0x10;
					}
					if (bossActor != null) {
						bossActor.unit.anim = 10;
						levelEndState = 11;
						break;
					}
					levelEndState = 80;
					break;
				}
			case 11:
				{
					animator.step(player.level.unit);
					animator.step(bossActor.unit);
					if ((bossActor.unit.status & 1) != 0) {
						levelEndState = 50;
					}
					break;
				}
			case 40:
				if (cageActor != null) {
					cageActor.flags |= 0x10;
				}
				if (princessActor != null) {
					// Clearing flag 0x40 lets gravity act on this actor again.
					princessActor.flags &= input.complement(64);
					princessActor.unit.anim = 10;
					animator.step(princessActor.unit);
				}
				if (bossActor != null) {
					bossActor.unit.anim = 8;
					animator.step(bossActor.unit);
				}
				timer.startCountdown(3500);
				levelEndState = 41;
				break;
			case 41:
				{
					if (!timer.isRunning()) {
						if (bossActor != null) {
							bossActor.flags |= 0x10;
						}
						levelEndState = 50;
						break;
					}
					animator.step(player.level.unit);
					if ((player.level.unit.status & 1) != 0) {
						player.level.unit.anim = 0;
						animator.step(player.level.unit);
						player.level.unit.anim = 10;
						animator.step(player.level.unit);
					}
					animator.step(bossActor.unit);
					applyGravity(princessActor);
					princessActor.unit.anim = 10;
					animator.step(princessActor.unit);
					break;
				}
			case 50:
				levelScrollPos += levelScrollStep;
				if (levelScrollPos >= levelScrollLimit) {
					levelEndState = 60;
				}
				break;
			case 60:
				{
					animator.step(player.level.unit);
					if ((player.level.unit.status & 1) != 0) {
						player.level.unit.anim = 0;
						animator.step(player.level.unit);
						player.level.unit.anim = 10;
						animator.step(player.level.unit);
					}
					// Count the remaining time into the score; a key press skips ahead
					player.time -= 20;
					player.score += 5;
					if (player.time > 0 && !input.anyKeyPressed(5)) {
						break;
					}
					player.score += player.time / 20 * 5;
					player.time = 0;
					player.score += player.bonus;
					player.bonus = 0;
					levelEndState = 80;
					break;
				}
			case 80:
				levelEndState = 100;
				break;
			case 100:
				levelEndState = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	void drawLevelEnd()
	{
		if (levelEndState == 50) {
			gfx.fillRect(0, 0, levelScrollPos, gfx.height, 0);
			gfx.fillRect(gfx.width - levelScrollPos, 0, gfx.width, gfx.height, 0);
		}
		// The tally screen appears from state 60; earlier states show only the wipe or nothing.
		if (levelEndState < 60) {
			return;
		}
		int x = 0;
		int y = 0;
		gfx.fillRect(0, 0, gfx.width, gfx.height, 0);
		gfx.drawRect(0, 0, gfx.width, gfx.height, colorBorder);
		gfx.drawBoldText("\u672c \u95dc \u7d50 \u7b97", x + (gfx.width - gfx.stringWidth("\u672c \u95dc \u7d50 \u7b97")) / 2, y + 10,
				gfx.packColor(255, 7, 56), gfx.packColor(244, 202, 33));
		drawUnitAt(player.level.unit, gfx.width / 2, 56);
		textBuffer.delete(0, 32);
		textBuffer.append("\u5269\u9918\u6642\u9593 : ");
		textBuffer.append(player.time / 20);
		gfx.drawOutlinedString(textBuffer.toString(), x + 10, y + 60, gfx.packColor(255, 7, 56), gfx.packColor(244, 202, 33));
		textBuffer.delete(0, 32);
		textBuffer.append("\u984d\u5916\u52a0\u5206 : ");
		textBuffer.append(player.bonus);
		gfx.drawOutlinedString(textBuffer.toString(), x + 10, y + 80, gfx.packColor(255, 7, 56), gfx.packColor(244, 202, 33));
		textBuffer.delete(0, 32);
		textBuffer.append("\u7e3d   \u5206 : ");
		textBuffer.append(player.score);
		gfx.drawOutlinedString(textBuffer.toString(), x + 10, y + 100, gfx.packColor(255, 7, 56), gfx.packColor(244, 202, 33));
	}

	/**
	 * Appends a new 45-byte record holding all five rows rather than replacing the old one;
	 * loadChart reads the newest. write keeps only the low 8 bits of each flag.
	 */
	public static void saveChart()
	{
		if (!recordStoreOpen) {
			return;
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			for (int i = 0; i < 5; i++) {
				out.writeInt(rankScores[i]);
				out.writeInt(rankLevels[i]);
				out.write(rankFlags[i]);
			}
			byte[] data = stream.toByteArray();
			recordId = recordStore.addRecord(data, 0, data.length);
			stream.close();
			out.close();
			return;
		} catch (Exception ex) {}
	}
}
