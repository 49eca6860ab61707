/*
 * Runs the in-game screen of a side-scrolling action game. Each update first lets handleKeys take
 * the tick for the pause screen, the in-game menu or the game-over overlay. Otherwise it moves
 * pendingAction into stage and runs that stage's step: loading a level, a text screen, a sign
 * dialog or a scripted finishing move. Outside stages 1 and 3 it also ticks every sprite through
 * per-type state machines that share one pattern: an entry block runs when nextState is moved into
 * state, then a per-tick block runs. The fields alert, nextSlideState, effectType and level are
 * written by those machines and read later by update, paint and loadLevel. paint draws the same
 * shared state: the world, letterbox bars, status bar and overlays.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas implements Listener {

	/**
	 * Play area rectangle taken once from Screen. The camera uses it minus a 22-pixel strip at the
	 * bottom, and the bars, dialog and overlays are drawn inside it.
	 */
	private static final int areaX = Screen.viewX;
	private static final int areaY = Screen.viewY;
	private static final int areaWidth = Screen.viewWidth;
	private static final int areaHeight = Screen.viewHeight;

	/**
	 * 0 means normal play, 1 means the in-game menu in listener is open, 2 means the game-over
	 * overlay. While it is above 0, handleKeys takes every tick.
	 */
	private byte phase = 0;
	/**
	 * Requested level. Stage 0 calls loadLevel whenever it is -2 or above, and loadLevel then
	 * parks it at -10 so the load happens once. Negative values -1 and -2 select text screens
	 * instead of a map.
	 */
	private byte level;
	/**
	 * Level actually loaded. saveProgress writes it to record 0 and keeps the highest value in
	 * record 2.
	 */
	private byte pendingLevel = -1;
	/**
	 * Threshold compared with Screen.random(0, 100) when a walker or chaser decides to block a
	 * hit. loadLevel sets it to 50.
	 */
	private byte blockChance;
	/**
	 * Current mode of update and paint: 0 play, 1 finishing move, 3 full-screen text, 7 sign
	 * dialog. It is only changed by copying pendingAction.
	 */
	private byte stage;
	/**
	 * -1 means no change. Any other value becomes stage on the next update, with actionTimer
	 * restarted at 0. It starts at 0 so the first update enters stage 0 and loads a level.
	 */
	private byte pendingAction = 0;
	/**
	 * Ticks since the last stage change. runScript uses it as the frame number of the
	 * finishing-move scripts.
	 */
	private byte actionTimer;
	/**
	 * Alert level 0, 1 or 2. It selects the status bar animation in updateBar and is checked by
	 * enemies and by update before a finishing move may start.
	 */
	public byte alert = 0;
	/**
	 * Pending alert level for decayAlert to apply, or -1 for none.
	 */
	public byte nextAlert = 0;
	public int alertTime;
	private byte score;
	/**
	 * Move bits checked by findTarget. It starts as -1 with every bit set, so every move test on
	 * it passes.
	 */
	private int flags = -1;
	/**
	 * Mask ANDed into values that setFlagsMasked and addFlags give the player. With -1, values
	 * pass unchanged.
	 */
	private int flagMask = -1;
	/**
	 * Screen flash mode read by paint, 0 for none. effectTimer counts it down in tickEffect.
	 */
	public byte effectType = 0;
	public byte effectTimer;
	/**
	 * Letterbox state, changed only by updateSlide from nextSlideState (see the comment there).
	 */
	private byte slideState;
	private byte nextSlideState = 0;
	private byte slideTime;
	/**
	 * Current thickness in pixels of each black bar.
	 */
	private byte slideOffset;
	/**
	 * 0 draws the bars at top and bottom, 1 at left and right. updateSlide resets it to 0 once the
	 * bars are fully out.
	 */
	private byte side = 0;
	/**
	 * -1 when idle. Otherwise counts 0 to 5 while paint grows a frame around a status bar slot.
	 */
	private byte highlightTimer = -1;
	private byte highlightIndex;
	/**
	 * First sprite of layer 2 after a level is built. updateActors drives it through updatePlayer.
	 */
	private Sprite player;
	/**
	 * Hit allowance out of 20. updateBar scales the bar from it, and updatePlayer pins it at -1 on
	 * death.
	 */
	private byte health;
	/**
	 * Drawn width of the bar fill. It eases toward the health share each tick rather than jumping.
	 */
	private int barValue;
	/**
	 * Move id 12 to 19 returned by findTarget. It picks the player animation in stage 1 and the
	 * branch of runScript.
	 */
	private byte pendingMove;
	/**
	 * When true, update leaves a trail of up to four player copies in layer 6. Player state 31 and
	 * runScript switch it on, and updatePlayer re-reads it from flag 8192 each tick.
	 */
	private boolean turboMode;
	/**
	 * Bits returned by world.move for the player this tick. Landing and edge checks in
	 * updatePlayer and state 17 read them.
	 */
	private int moveResult;
	/**
	 * Enemy chosen by findTarget, the victim of the finishing move.
	 */
	private Sprite target;
	private Sprite statusBar;
	/**
	 * Scratch sprite whose box 0 isBlocked rewrites before each collision query.
	 */
	private Sprite probe;
	private World world;
	/**
	 * Scroll saved by storeCamera while the camera is removed, restored by restoreCamera.
	 */
	private short cameraX;
	private short cameraY;
	/**
	 * When loadLevel sees true, it calls loadSave, which re-reads score from record 1 and resets
	 * health and alert.
	 */
	private boolean reloadPending = false;
	private Menu menuView;
	public MenuScreen listener;
	
	public GameCanvas() {
		Screen.paused = false;
		world = new World();
		// Record 0 holds the last saved level. The first update in stage 0 sees it at -2 or above
		// and loads it.
		level = Input.getRecord(0);
		probe = new Sprite();
		probe.boxes = new ShapeSet();
		// Box 0 is the one isBlocked reshapes per query.
		probe.boxes.addShape(0, 1, new byte[] {0, 0, 1, 1});
		probe.boxes.addShape(0, 2, new byte[] {0, 0, 1, 1});
		// loadSave clears reloadPending, so the assignment after it decides the first loadLevel.
		loadSave();
		reloadPending = true;
	}

	public final void setState(int event) {
		// Forwards only while a menu screen is open; listener is null in play.
		if (this.listener != null) {
			this.listener.setState(event);
		}
	}

	/**
	 * Record 1 keeps score, record 0 keeps the current level, and record 2 keeps the best level
	 * reached. For example, pendingLevel 3 with record 2 at 5 leaves 5. Records are only written
	 * out when save is true.
	 */
	private void saveProgress(boolean save) {
		Input.setRecord(1, score);
		Input.setRecord(0, pendingLevel);
		Input.setRecord(2, Math.max(pendingLevel, Input.getRecord(2)));
		if (save) {
			Input.saveRecords(1);
		}
	}

	/**
	 * Re-reads the saved records into score and resets health to full and the alert queue. It
	 * clears reloadPending so the reload happens once.
	 */
	private void loadSave() {
		Input.loadRecords(1);
		score = Input.getRecord(1);
		nextAlert = 0;
		health = 20;
		this.reloadPending = false;
	}

	public final void refresh() {
		if (this.listener != null) {
			this.listener.refresh();
		}

	}

	/**
	 * Runs before each load. storeCamera removes the camera, and the bars are reset so a new level
	 * starts without letterbox.
	 */
	private final void clearLevel() {
		this.storeCamera();
		this.statusBar = null;
		this.player = null;
		this.turboMode = false;
		slideOffset = 0;
		slideState = 0;
	}

	private static boolean isLocked() {
		return false;
	}

	/**
	 * The view is 22 pixels shorter than the play area, leaving room for the status bar. The
	 * scroll resumes from cameraX and cameraY, which are 0 before the first store.
	 */
	private final void restoreCamera() {
		this.world.createCamera();
		this.world.cameras[0].setSize(areaWidth, areaHeight - 22);
		this.world.cameras[0].setPosition(areaX, areaY);
		this.world.cameras[0].setScroll(this.cameraX, this.cameraY);
	}

	private final void storeCamera() {
		// A second call without a camera keeps the scroll saved by the first.
		if (this.world.cameras.length > 0) {
			this.cameraX = this.world.cameras[0].scrollX;
			this.cameraY = this.world.cameras[0].scrollY;
			this.world.removeCamera();
		}

	}

	private final void loadLevel() {
		Input.resetKeys();
		this.clearLevel();
		// Moves the request into pendingLevel and parks level at -10, below the -2 that stage 0
		// checks, so the next stage-0 tick does not reload.
		this.pendingLevel = this.level;
		this.level = -10;
		// Text screens: entry pendingLevel + 2 of scripts.pak is shown, so -2 gives entry 0 and -1
		// gives entry 1. World level 0 is loaded behind the text.
		if (this.pendingLevel < 0) {
			this.world.loadLevel(0);
			this.menuView = new Menu(2, areaWidth - 20, areaHeight - 10, -1, 0, 0, 0);
			this.menuView.setText(Screen.toText(Screen.readResource("/scripts.pak", this.pendingLevel + 2)));
			this.stage = 3;
			// For -1, the saved level becomes 0 before the text shows, so a later start resumes at
			// level 0. In stage 3 only -2 restarts directly.
			if (this.pendingLevel == -1) {
				this.pendingLevel = 0;
				this.saveProgress(true);
			}

			Input.setInputDelay(100);
		} else {
			// Saves before building, so record 0 already names the level being played if the game
			// stops mid-level.
			this.saveProgress(true);
			this.blockChance = 50;
			this.world.buildLevel(this.world.loadLevel(this.pendingLevel));
			this.player = this.world.layers[2][0];
			if (this.player != null) {
				this.player.nextState = 0;
			}

			// Restarts from the menu or the game-over screen set reloadPending, which drops score
			// back to its saved value here.
			if (this.reloadPending) {
				this.loadSave();
			}

			this.health = 20;
			this.statusBar = this.world.prototypes[5];
			if (this.statusBar != null) {
				// Centres the status bar horizontally on the bottom edge of the play area,
				// converted to 8.8 fixed point. The shift applies to the whole sum, so (areaX +
				// areaWidth / 2) is shifted.
				this.statusBar.setPosition(areaX + (areaWidth >> 1) << 8, areaY + areaHeight << 8);
				// The bar starts full, with the width of box 0.
				this.barValue = this.statusBar.boxes.getWidth(0);
			}

			this.restoreCamera();
			// Looks ahead by a quarter of the area width on the side the player faces (facing 2 is
			// +x) and one tile above. For example, a width of 176 gives 44 pixels.
			this.world.cameras[0].centerOn(this.player.x + (this.player.facing == 2 ? areaWidth >> 2 : -(areaWidth >> 2)), this.player.y - this.world.tileHeight);
			// One actor pass so sprites enter their entry states before the first paint.
			this.updateActors();
		}

	}

	/**
	 * Returns true when this tick's input belongs to the menu, the pause screen or the game-over
	 * screen, so update skips all game logic.
	 */
	private final boolean handleKeys() {
		if (this.phase > 0) {
			Screen.paused = false;
			switch (this.phase) {
				case 1:
					int choice = -1;
					// Key 131072 closes the menu only on row 1 at menu state 0. Otherwise the menu
					// consumes input and returns a choice code.
					if (Input.isKeyPressed(131072) && this.listener.row == 1 && this.listener.state == 0) {
						this.phase = 0;
						this.listener = null;
						this.restoreCamera();
					} else {
						choice = this.listener.processInput();
					}

					// Choice 14 resumes like the close key, 15 leaves through Input.switchTo(2),
					// and 16 restarts the saved level with the saved score via reloadPending.
					if (choice == 14) {
						this.phase = 0;
						this.listener = null;
						this.restoreCamera();
					} else if (choice == 15) {
						this.phase = 0;
						Input.switchTo(2);
					} else if (choice == 16) {
						Input.restart(0);
						this.phase = 0;
						this.listener = null;
						Input.loadRecords(1);
						this.level = Input.getRecord(0);
						this.pendingAction = 0;
						this.reloadPending = true;
					}

					return true;
				case 2:
					// Game-over input is ignored until the bars are fully in. Key 65536 or a tap
					// restarts the saved level, and key 131072 leaves through switchTo(2).
					if (this.slideState == 1) {
						if (!Input.isKeyPressed(65536) && !Input.isTapped()) {
							if (Input.isKeyPressed(131072) || Input.isTapped()) {
								Input.switchTo(2);
							}

							return true;
						}

						this.phase = 0;
						Input.loadRecords(1);
						// Taking level from record 0 makes the next stage-0 tick reload, and
						// reloadPending makes loadLevel restore the saved score.
						this.level = Input.getRecord(0);
						Input.restart(0);
						this.reloadPending = true;
					}

					return true;
				default:
					return false;
			}
		} else if (Screen.paused) {
			if (Input.isKeyPressed(131072) || Input.isTapped()) {
				Screen.paused = false;
			}

			return true;
		} else if (Input.isKeyPressed(131072)) {
			Screen.paused = true;
			return true;
		} else {
			// Opening the menu removes the camera, so paint draws no world while phase is 1.
			if (Input.isKeyPressed(65536) || Input.isTapped()) {
				// The camera is removed while the menu is open. restoreCamera recreates it at the
				// stored scroll.
				this.storeCamera();
				this.phase = 1;
				this.listener = new MenuScreen(false);
				Input.setSoftKeys(-2);
				return true;
			}

			return false;
		}
	}

	public final void update() {
		if (this.handleKeys()) {
			return;
		}
		// In turbo mode, each tick appends a player copy one depth lower to layer 6. Type -1 makes
		// updateActors skip it. At four copies the oldest, at index 0, is dropped first.
		if (turboMode) {
			Sprite afterimage = this.player.copy();
			afterimage.type = -1;
			--afterimage.depth;
			if (world.layers[6].length >= 4) {
				world.removeAt(6, 0);
			}

			world.add(6, afterimage);
		} else if (world.layers[6].length > 0) {
			world.removeAt(6, 0);
		}
		for (int index = world.layers[6].length - 1; index >= 0; --index) {
			boolean display;
			// Index 0 is always shown. The others alternate by the Screen.hasBits test on their
			// distance from the end, and which half is hidden flips with turboMode, so the trail
			// flickers.
			if (index != 0 && (Screen.hasBits(world.layers[6].length - index, 1) ? turboMode : !turboMode)) {
				display = false;
			} else {
				display = true;
			}
			this.world.layers[6][index].visible = display;
		}
		// The flash timer runs before the stage step, so a setEffect made in runScript is painted
		// with its full duration this tick.
		this.tickEffect();
		if (this.highlightTimer >= 0) {
			++this.highlightTimer;
			if (this.highlightTimer > 5) {
				this.highlightTimer = -1;
			}
		}
		// Stage changes happen here only, one tick after pendingAction was written, with
		// actionTimer restarted for the new stage.
		if (pendingAction != -1) {
			this.stage = this.pendingAction;
			this.pendingAction = -1;
			this.actionTimer = 0;
			switch (this.stage) {
				case 0:
					this.menuView = null;
					break;
				case 7:
					nextSlideState = 3;
					break;
				case 1:
					this.turboMode = false;
					// Finishing move start: the player stops, draws in front at depth 4, and is
					// placed at the target's x so the bottom of its box 0 lines up with the bottom
					// of the target's box 0.
					this.player.depth = 4;
					this.player.vx = 0;
					this.player.vy = 0;
					this.player.setPosition(this.target.fixedX, this.target.y + this.target.boxes.getHeight(0) + this.target.boxes.getTop(0) - this.player.boxes.getHeight(0) - this.player.boxes.getTop(0) << 8);
					this.player.setAnimationAt(this.pendingMove, 0);
					this.player.state = -1;
					this.player.delay = 0;
					this.target.vx = 0;
					this.target.vy = 0;
					// ~(-513) is 512, so the player keeps only bit 512 of the target's flags.
					// Adding 256 then marks the target as one findTarget and alertEnemies skip.
					clearFlags(target, -513);
					addFlags(target, 256);
					break;
				default:
					break;
			}
		}

		switch (stage) {
			case 7:
				// The dialog closes only after the bars have fully slid in and the menu reports
				// done. Both are queued, so the bars leave and play resumes on the next tick.
				if (slideState == 1 && menuView.update()) {
					nextSlideState = 2;
					pendingAction = 0;
				}
				// The player gets no input while the dialog is up, though actors keep running.
				Input.consumeInput();
				break;
			case 3:
				if (menuView.update() || Input.isKeyPressed(1)) {
					Input.setSoftKeys(-2);
					// pendingLevel -2 restarts at level 0 through a stage-0 load. Any other text
					// screen, including -1, which loadLevel already turned into 0, leaves through
					// switchTo(2).
					if (pendingLevel == -2) {
						Input.restart(0);
						level = 0;
						pendingAction = 0;
					} else {
						Input.switchTo(2);
					}
				}
				break;
			case 1:
				// Only the effects layer runs during a finishing move, so other actors freeze.
				for (int index = world.layers[7].length - 1; index >= 0; --index) {
					this.updateEffect(world.layers[7][index]);
				}

				// runScript sets player.delay to hold the current frame. The animation advances
				// only when the hold runs out. When it ends, the player lands in state 27, the
				// bars leave, and the target enters its dying state 5.
				if (--this.player.delay <= 0 && this.actionTimer > 0 && this.player.advanceAnimation()) {
					this.player.nextState = 27;
					this.pendingAction = 0;
					this.nextSlideState = 2;
					this.target.nextState = 5;
				}

				this.runScript();
				break;
			case 0:
				this.target = null;
				// Any request of -2 or above (a door, a restart or the first tick) loads now and
				// skips the rest of this tick.
				if (this.level >= -2) {
					this.loadLevel();
					return;
				}
				if (isLocked()) {
					return;
				}

				// A finishing move needs an alert below 2 and a target from findTarget. The stage
				// switch waits a tick via pendingAction while the bars start sliding in. A player
				// at y 80 or less gets side bars instead of top and bottom ones.
				if (alert != 2 && Input.isKeyPressed(262176) && (pendingMove = findTarget()) != -1) {
					pendingAction = 1;
					nextSlideState = 3;
					if (player.y <= 80) {
						side = 1;
					}
					addFlags(target, 512);
					// Records the move id on the target.
					target.vars[0] = pendingMove;
					return;
				}
				break;
			default:
				break;
		}

		// In stages 1 and 3, actors, alert decay and the bar are frozen.
		if (stage != 1 && stage != 3) {
			this.updateActors();
			this.decayAlert();
			this.updateBar();
		}

		this.updateSlide();
		++this.actionTimer;
		if (player != null) {
			// Queued camera moves win over following. State 26 centres on the marker that
			// updatePlayer places.
			if (this.world.cameras[0].pendingMoves.length > 0) {
				this.world.cameras[0].updateMoves();
			} else if (this.stage == 1) {
				world.cameras[0].follow(player.x, player.y - world.tileHeight * 3);
			} else if (this.player.state == 26) {
				world.cameras[0].centerOn(world.prototypes[1].x, world.prototypes[1].y);
			} else {
				this.world.cameras[0].follow(player.x + (player.facing == 2 ? areaWidth >> 2 : -(areaWidth >> 2)), player.y - this.world.tileHeight);
			}
		}
	}
	
	public final void paint(Graphics g) {
		Input.fillBackground(g, 0xFF000000);
		// Each tick clears to opaque black first. -16777216 is 0xFF000000 as a signed int, so
		// every fill below uses the same black.
		switch (this.stage) {
			case 1:
				if (world.cameras != null && world.cameras.length > 0) {
					Camera camera = this.world.cameras[0];
					// During a flash the finishing move draws only the target, the player layer
					// and effects over a flat fill, with the background hidden. The real layers
					// are restored right after.
					if (this.effectType != 0) {
						Sprite[][] savedLayers = world.layers;
						world.layers = new Sprite[10][0];
						world.layers[1] = new Sprite[] {target};
						world.layers[2] = savedLayers[2];
						world.layers[7] = savedLayers[7];
						// White for type 2, for type 3 only while the timer is 2, and for type 4
						// on even timer values. For example, setEffect(4, 24) strobes every other
						// tick.
						Screen.fillRect(g, camera.screenX, camera.screenY, camera.width, camera.height, this.effectType == 2 || this.effectType == 3 && this.effectTimer == 2 || this.effectType == 4 && this.effectTimer % 2 == 0 ? 0xFFFFFFFF : -16777216);
						this.world.cameras[0].showBackground = false;
						this.world.paint(g);
						this.world.cameras[0].showBackground = true;
						world.layers = savedLayers;
					} else {
						this.world.paint(g);
					}
				}
				break;
			case 3:
				this.menuView.paint(g, areaX + 10, areaY + 5);
				break;
			default:
				if (this.world.cameras != null && this.world.cameras.length > 0) {
					Camera camera = this.world.cameras[0];
					// Outside stage 1 a flash keeps all of layer 1 instead of the target alone.
					if (this.effectType != 0) {
						Sprite[][] savedLayers = this.world.layers;
						this.world.layers = new Sprite[10][0];
						this.world.layers[1] = savedLayers[1];
						this.world.layers[2] = savedLayers[2];
						this.world.layers[7] = savedLayers[7];
						Screen.fillRect(g, camera.screenX, camera.screenY, camera.width, camera.height, this.effectType == 2 || this.effectType == 3 && this.effectTimer == 2 || this.effectType == 4 && this.effectTimer % 2 == 0 ? 0xFFFFFFFF : -16777216);
						this.world.cameras[0].showBackground = false;
						this.world.paint(g);
						this.world.cameras[0].showBackground = true;
						this.world.layers = savedLayers;
					} else {
						this.world.paint(g);
					}
				}
		}

		// Bars grow inward from the two opposite edges chosen by side, each slideOffset pixels
		// thick.
		if (this.side == 0) {
			Screen.fillRect(g, areaX, areaY, areaWidth, this.slideOffset, -16777216);
			Screen.fillRect(g, areaX, areaY + areaHeight - this.slideOffset, areaWidth, this.slideOffset, -16777216);
		} else {
			Screen.fillRect(g, areaX, areaY, this.slideOffset, areaHeight, -16777216);
			Screen.fillRect(g, areaX + areaWidth - this.slideOffset, areaY, this.slideOffset, areaHeight, -16777216);
		}

		if (this.stage == 7 && this.slideState == 1) {
			// The dialog strip is 38 pixels, the height the bars reach. Frame 0 of prototype 15 is
			// stretched along its top and, transformed, along its bottom, and frame 1 caps both
			// ends.
			this.world.prototypes[15].sheet.drawTransformed(g, 0, areaX, areaY + areaHeight - 38, areaWidth, this.world.prototypes[15].sheet.heightAt(0), 0);
			this.world.prototypes[15].sheet.drawTransformed(g, 0, areaX, areaY + areaHeight - this.world.prototypes[15].sheet.heightAt(0), areaWidth, this.world.prototypes[15].sheet.heightAt(0), 1);
			world.prototypes[15].sheet.drawAt(g, 1, areaX, areaY + areaHeight - 38);
			world.prototypes[15].sheet.drawAtAnchor(g, 1, areaX + areaWidth - world.prototypes[15].sheet.widthAt(1), areaY + areaHeight - 38, 2);
			// The shift applies to (38 + height), so text of height h starts at areaHeight - 19 -
			// h/2, which centres it in the strip.
			this.menuView.paint(g, areaX + 10, areaY + areaHeight - (38 + this.menuView.height >> 1));
		}

		if (this.statusBar != null) {
			this.statusBar.paint(g, 0, 0);
			if (this.barValue > 0) {
				// The fill image is the first frame of the bar's current sequence, clipped to
				// barValue pixels wide at box 0.
				byte frame = this.statusBar.frames[this.statusBar.sequences[this.statusBar.animState[1][0] & 255][0]];
				Screen.drawImageRegion(g, this.statusBar.sheet.imageAt(frame), 0, 0, this.barValue, this.statusBar.sheet.heightAt(frame), this.statusBar.x + this.statusBar.boxes.getLeft(0), this.statusBar.y + this.statusBar.boxes.getTop(0));
			}

			// Score is drawn as digits in box 2.
			Screen.drawDigits(g, this.world.prototypes[2].sheet, '0', 1, new StringBuffer().append(this.score).toString(), this.statusBar.x + this.statusBar.boxes.getLeft(2), this.statusBar.y + this.statusBar.boxes.getTop(2), 0, 0, 40);
			if (this.highlightTimer >= 0) {
				// Frames slot highlightIndex of box 1, 20 pixels per slot. It grows one pixel on
				// every side per tick of highlightTimer.
				Screen.drawFrame(g, this.statusBar.x + this.statusBar.boxes.getLeft(1) + this.highlightIndex * 20 - this.highlightTimer, this.statusBar.y + this.statusBar.boxes.getTop(1) - this.highlightTimer, this.statusBar.boxes.getWidth(1) + (this.highlightTimer << 1), this.statusBar.boxes.getHeight(1) + (this.highlightTimer << 1), 1, -256);
			}
		}

		if (Screen.paused) {
			this.world.prototypes[3].sheet.drawRegion(g, 1, areaX + 1, areaY, areaWidth - 2, areaHeight - 1, 0, 40);
		} else if (this.phase > 0) {
			switch (this.phase) {
				case 1:
					this.listener.paintContent(g);
					break;
				case 2:
					// The game-over overlay waits for the bars to be fully in, matching
					// handleKeys.
					if (this.slideState == 1) {
						this.world.prototypes[3].sheet.drawRegion(g, 1, areaX + 1, areaY,
								areaWidth - 2, areaHeight - 1, 0, 36);
						this.world.prototypes[3].sheet.drawRegion(g, 0, areaX + 1, areaY,
								areaWidth - 2, areaHeight - 1, 0, 40);
					}
			}
		}
	}

	private final void updatePlayer() {
		// A delay freezes all player logic, movement included. Hit stops and runScript use it.
		if (this.player.delay > 0) {
			--this.player.delay;
			return;
		}

		// Entry block: runs once when a new state is taken, with stateTime reset. setFlagsMasked
		// replaces the whole flag word, and the checks after the per-tick switch read those bits.
		if (this.player.nextState != -1) {
			this.player.state = this.player.nextState;
			this.player.nextState = -1;
			this.player.stateTime = 0;
			switch (this.player.state) {
				case 0:
					// Spawn: one drop of 16 pixels (4096) onto the ground, then the airborne state
					// 27.
					this.player.vx = 0;
					this.player.vy = 4096;
					this.world.move(this.player, -1, true);
					this.player.nextState = 27;
					break;
				case 1:
					// Clears vars[0] bit 1, the momentum lock that applyInput and state 2 read.
					this.player.vars[0] &= -2;
					this.player.vx = 0;
					this.player.setAnimation(0);
					setFlagsMasked(this.player, 4822796);
					break;
				case 2:
					this.player.setAnimation(1);
					this.player.vy = -3328;
					setFlagsMasked(this.player, 20749);
					break;
				case 3:
					setFlagsMasked(player, 0);
					this.player.vx = 0;
					this.player.vy = 0;
					this.player.setAnimationAt(2, 1);
					break;
				case 4:
					this.player.setAnimation(3);
					this.player.vx = 0;
					setFlagsMasked(this.player, 529424);
					break;
				case 5:
					this.player.vars[0] &= -3;
					this.player.setAnimationAt(5, 0);
					this.player.vx = 0;
					this.player.vy = 0;
					setFlagsMasked(this.player, 6400);
					break;
				case 6:
					setFlagsMasked(this.player, 7424);
					this.player.setAnimationAt(5, 0);
					break;
				case 7:
					this.player.vars[0] &= -3;
					this.player.setAnimation(6);
					setFlagsMasked(this.player, 5377);
					break;
				case 9:
					this.player.setAnimation(7);
					setFlagsMasked(this.player, 16385);
					break;
				case 11:
					this.player.vars[0] &= -3;
					this.player.setAnimationAt(9, 0);
					this.player.vy = 0;
					setFlagsMasked(this.player, 18432);
					break;
				case 14:
					this.player.setAnimation(20);
					setFlagsMasked(this.player, 0);
					break;
				case 15:
					setFlagsMasked(this.player, 4195584);
					this.player.vx = this.facingOffset(-4096);
					break;
				case 16:
					setFlagsMasked(this.player, 0);
					this.player.vx = 0;
					this.player.setAnimationAt(29, 0);
					break;
				case 17:
					setFlagsMasked(this.player, 2228480);
					this.player.setAnimation(11);
					this.player.vx = this.facingOffset(-MathUtil.toFixed(4));
					this.player.vy = -MathUtil.toFixed(8);
					this.nextSlideState = 3;
					vibrate(1000);
					break;
				case 18:
					setFlagsMasked(this.player, 64);
					this.player.vx = 0;
					this.player.setAnimationAt(30, 0);
					break;
				case 20:
					// Knockback: vertical speed at least 1024 upward, and horizontal speed at
					// least 256 away from the facing direction via setSpeed with a negative value.
					this.player.vy = Math.min(-1024, this.player.vy);
					setSpeed(this.player, Math.min(-256, -Math.abs(this.player.vx)));
					this.player.vars[0] &= -3;
					setFlagsMasked(this.player, 4325632);
					this.player.depth = 4;
					this.player.setAnimation(11);
					// The impact effect is placed and turned differently when collision type 1 is
					// under the player.
					if (this.world.collides(this.player, 0, 1, true)) {
						this.player.setAnimation(3);
						this.spawnParticle(5, this.player.fixedX, this.player.fixedY - 5120, Sprite.combineTransform(this.player.transform, 2));
					} else {
						this.spawnParticle(5, this.player.fixedX, this.player.fixedY - 7168, this.player.transform);
					}

					Sound.play(0);
					vibrate(100);
					// health is the hit allowance. When it reaches 0, it is pinned at -1 and
					// the player enters the falling-death state 17 with the hidden flag set.
					--this.health;
					if (this.health <= 0) {
						this.health = -1;
						addFlags(this.player, 2097152);
						this.player.nextState = 17;
						return;
					}
					break;
				case 21:
					this.player.depth = 4;
					this.player.setAnimation(21);
					setFlagsMasked(this.player, 4757260);
					break;
				case 22:
					this.player.setAnimation(22);
					setFlagsMasked(this.player, 0);
					break;
				case 23:
					setFlagsMasked(this.player, 4326656);
					this.player.vx = this.facingOffset(-4096);
					this.player.setAnimation(24);
					Sound.play(1);
					vibrate(10);
					this.spawnParticle(9, this.player.fixedX + this.facingOffset(1280), this.player.fixedY - 7680, this.player.transform);
					break;
				case 24:
					setFlagsMasked(this.player, 266240);
					this.player.setAnimation(25);
					this.player.vx = 0;
					break;
				case 26:
					setFlagsMasked(this.player, 0);
					this.player.vx = 0;
					Sprite marker = world.prototypes[1];
					// The marker goes to the middle of the visible world: scroll plus half of the
					// smaller of the world and camera sizes. A world smaller than the view
					// therefore centres on the world.
					marker.setPosition(world.cameras[0].scrollX + (Math.min(world.pixelWidth, world.cameras[0].width) >> 1) << 8, world.cameras[0].scrollY + (Math.min(world.pixelHeight, world.cameras[0].height) >> 1) << 8);
					world.add(4, marker);
					if ((this.player.animation == 3) || (this.player.animation == 4)) {
						this.player.setAnimation(3);
					} else {
						this.player.setAnimation(0);
					}
					break;
				case 27:
					this.player.setAnimation(2);
					setFlagsMasked(this.player, 22797);
					break;
				case 28:
					setFlagsMasked(this.player, 0);
					this.player.vx = 0;
					this.player.vy = 0;
					break;
				case 29:
					setFlagsMasked(this.player, 132352);
					this.player.setAnimation(28);
					this.player.vx = this.facingOffset(1280);
					break;
				case 30:
					// ~(-131073) is 131072, so only that bit of the old flags survives before 1408
					// is added. State 31 does the same.
					clearFlags(this.player, -131073);
					addFlags(this.player, 1408);
					this.player.vx = 0;
					this.player.setAnimationAt(31, 0);
					break;
				case 31:
					this.turboMode = true;
					clearFlags(this.player, -131073);
					addFlags(this.player, 9472);
					this.player.vx = 0;
					int animation;
					// Bit 131072 picks animation 32 over 30 for the same state.
					if (Screen.hasBits(this.player.flags[0], 131072)) {
						animation = 32;
					} else {
						animation = 30;
					}

					this.player.setAnimationAt(animation, 0);
					break;
				default:
					break;
			}
		}

		switch (player.state) {
			case 1:
				player.animate();
				// Standing: keys lead to run 21, crouch 4, or climb 9 when collision type 4 is
				// touched, with bit 0x8000 cleared.
				if (Input.isKeyDown(49232)) {
					player.nextState = 21;
				} else if (Input.isKeyPressed(8448)) {
					player.nextState = 4;
				} else if (Input.isKeyPressed(262176) && world.collides(player, 4,
						1, false)) {
					player.nextState = 9;
					clearFlags(player, 0x8000);
				}
				this.applyInput(0);
				break;
			case 2:
				// Jump: once the animation is done and the player is falling, switch to airborne
				// 27 and allow the climb check through bit 2.
				if (player.advanceAnimation() && player.vy >= 0) {
					player.nextState = 27;
					addFlags(player, 2);
				}
				if (Input.isKeyPressed(262176) && Screen.hasBits(player.flags[0], 1)
						&& world.collides(player, 4, 1, false)) {
					player.nextState = 11;
					clearFlags(player, 0x100);
					clearFlags(player, 0x2);
				} else {
					this.applyInput(1024);
				}
				// With the momentum lock, the jump keeps a facing-direction speed of 1024, and
				// animation 27 shows from the apex on.
				if (Screen.hasBits(player.vars[0], 1)) {
					if (player.vy >= -2048) {
						player.setAnimation(27);
					}
					player.vx = this.facingOffset(1024);
				}
				break;
			case 3:
				// Gravity of 512 per tick until world.move zeroes vy on landing, then state 28.
				player.vy += 512;
				this.world.move(player, -1, false);
				if (player.vy == 0) {
					player.setAnimationAt(12, 9);
					player.nextState = 28;
				}
				break;
			case 4:
				// Crouching: the key group matching the facing direction starts a roll (29) when
				// flag 16 is set.
				if (Input.isKeyDown(player.facing == 2 ? 32832 : 16400)
						&& Screen.hasBits(player.flags[0], 16)) {
					player.nextState = 29;
				} else if (Input.isKeyPressed(4100)) {
					// Tests standing room with animation 0's box and then restores the crouch
					// frame. State 1's entry sets animation 0 again if there is room.
					player.setAnimation(0);
					if (!world.collides(player, 0, 3, true)) {
						player.nextState = 1;
					}
					player.setAnimation(3);
				} else if (Input.isKeyPressed(8448)) {
					// Drops through the floor only if nothing of type 1 is one pixel below. y is
					// restored before fixedY moves by one whole pixel (256).
					++player.y;
					if (world.collides(player, 1, 1, false)) {
						--player.y;
					} else {
						player.fixedY += 256;
						player.nextState = 27;
					}
				}

				this.applyInput(0);
				break;
			case 5:
				this.applyInput(0);
				if (Input.isKeyDown(49232)) {
					player.nextState = 6;
				}

				if (Input.isKeyPressed(8448)) {
					player.moveBy(0, 256);
					player.nextState = 27;
				} else if (Input.isKeyPressed(100667406)) {
					player.nextState = 22;
				}

				break;
			case 6:
				// Twelve-tick cycle. Speed is set only on ticks 0, 6 and 9, and the other ticks
				// call applyInput(0), which zeroes vx, so this state moves in bursts.
				if (player.stateTime % 12 == 0) {
					this.applyInput(512);
					player.animate();
				} else if (player.stateTime % 12 == 3) {
					player.animate();
				} else if (player.stateTime % 12 == 6) {
					this.applyInput(1280);
					player.animate();
				} else if (player.stateTime % 12 == 9) {
					this.applyInput(512);
					player.animate();
				} else {
					this.applyInput(0);
				}

				if (!Input.isKeyDown(49232)) {
					player.nextState = 5;
				}
				break;
			case 7:
				if (Input.isKeyPressed(0x2100 | (player.facing == 2 ? 33570834 : 67141704))) {
					player.moveBy(0, 256);
					player.nextState = 27;
				} else if (Input.isKeyPressed(100667406)) {
					// Probes one box-width forward and one box-height up for free space, then
					// moves back. Only state 14 actually climbs, at its stateTime 2.
					player.moveBy(this.facingOffset(player.boxes.getWidth(0) << 8), -player.boxes.getHeight(0) << 8);
					if (!world.collides(player, 0, 1, true) && !this.world.collidesWithAny(player, 0,
							this.world.layers[0], 0, true)) {
						player.nextState = 14;
					}
					player.moveBy(-this.facingOffset(player.boxes.getWidth(0) << 8),
							player.boxes.getHeight(0) << 8);
				} else if (Input.isKeyPressed(262176) && Screen.hasBits(player.flags[0], 1)) {
					player.nextState = 11;
					clearFlags(player, 0x100);
				}
				this.applyInput(0);
				break;
			case 9:
				player.animate();
				// Climbing rises 6 pixels per tick. After 10 ticks it becomes a wall jump (11),
				// and without collision type 4 it falls.
				player.vy = -1536;
				if (Input.isKeyPressed(262176) && Screen.hasBits(player.flags[0], 1)) {
					player.nextState = 11;
				}

				if (Input.isKeyPressed(8448)) {
					player.nextState = 27;
					return;
				} else if (player.stateTime > 10) {
					player.nextState = 11;
				} else if (!this.world.collides(player, 4, 1, false)) {
					player.nextState = 27;
				}
				break;
			case 11:
				if (player.stateTime == 1) {
					// Tick 1 kicks the player away from the wall (8960 against the facing
					// direction) and turns it around. Tick 2 adds a small drift along the new
					// facing.
					player.vx = this.facingOffset(-8960);
					player.vy = -3072;
					addFlags(player, 256);
					player.applyTransform(2);
					player.advanceAnimation();
				} else if (player.stateTime == 2) {
					player.vx = this.facingOffset(1536);
					addFlags(player, 8);
				}
				if (player.stateTime > 2) {
					// Once falling, the momentum lock is set with a speed of 1024 so the jump arc
					// carries on.
					if (player.vy > 0) {
						player.nextState = 27;
						player.vars[0] |= 1;
						setSpeed(player, 1024);
					} else if (this.world.collides(player, 4, 1, false)) {
						clearFlags(player, 256);
						player.vy = 0;
						// Holding on: at the end of the animation, a release of key 262176 jumps
						// again and anything else falls.
						if (player.advanceAnimation()) {
							if (Input.isKeyReleased(262176)) {
								player.nextState = 11;
							} else {
								player.nextState = 27;
							}
						}
					}
				}
				break;
			case 14:
				if (player.advanceAnimation()) {
					player.setAnimation(2);
					player.nextState = 27;
				}
				if (player.stateTime == 2) {
					player.moveBy(facingOffset(player.boxes.getWidth(0) << 8), -player.boxes.getHeight(0) << 8);
				}
				break;
			case 15:
				// The stagger halves the speed each tick, then stops: 4096, 2048, 1024, then 0 and
				// standing.
				if (Math.abs(player.vx) > 1024) {
					player.vx >>= 1;
				} else {
					player.vx = 0;
					player.nextState = 1;
				}
				break;
			case 16:
				if (player.stateTime > 0 && player.advanceAnimation()) {
					player.nextState = 1;
				} else if (player.stateTime > 3 && Input.isKeyReleased(262176)) {
					player.nextState = 18;
				}
				break;
			case 17:
				if (player.stateTime > 0) {
					// Game over (phase 2) waits until the bars have fully slid in (slideState 1),
					// so the overlay is drawn over the finished frame.
					if ((player.y >= this.world.pixelHeight + 100) && slideState == 1) {
						phase = 2;
						player.state = -1;
					} else {
						if (player.stateTime == 3) {
							player.advanceAnimation();
						} else if (player.stateTime > 1) {
							if (player.vy > 0) {
								player.setAnimationAt(11, 2);
							} else if ((moveResult & 0x42) != 0) {
								player.vx = 0;
								if ((player.advanceAnimation())
										&& (player.stateTime >= 12) && (slideState == 1)) {
									phase = 2;
									player.state = -1;
								}
							}
						}
					}
				}
				break;
			case 18:
				if (player.stateTime > 0 && player.advanceAnimation()) {
					player.nextState = 1;
				} else if (player.stateTime > 3 && Input.isKeyReleased(262176)
						&& Screen.hasBits(player.flags[0], 64)) {
					player.nextState = 30;
				}
				break;
			case 20:
				if (player.stateTime > 4) {
					if (player.animation == 3) {
						player.nextState = 4;
					} else {
						player.nextState = 27;
					}
				}
				break;
			case 21:
				player.animate();
				if (this.applyInput(1024) == 0) {
					player.nextState = 1;
				}
				break;
			case 22:
				if (player.advanceAnimation()) {
					player.moveBy(0, -player.boxes.getHeight(0) << 8);
					player.setAnimation(2);
					player.nextState = 27;
				}
				break;
			case 23:
				player.advanceAnimation();
				// Blocking slides back with speed halving. Key 262176 during it counters into
				// state 31 with a flash and a four-tick freeze.
				player.vx = Math.abs(player.vx) > 1024 ? player.vx >> 1 : 0;
				if (Input.isKeyPressed(262176)) {
					player.nextState = 31;
					addFlags(player, 0x20000);
					this.spawnParticle(0, player.fixedX, player.fixedY - 5120, 0);
					this.spawnParticle(0, player.fixedX, player.fixedY - 5120, 2);
					Sound.play(2);
					player.delay = 4;
					this.setEffect(1, 4);
				} else if (player.stateTime > 4) {
					player.nextState = 1;
				}
				break;
			case 24:
				if (player.stateTime == 1) {
					player.depth = 0;
				}

				if (Input.isKeyPressed(8448)) {
					player.depth = 4;
					player.nextState = 1;
				}

				this.applyInput(0);
				break;
			case 27:
				if (player.stateTime > 0) {
					player.advanceAnimation();
				}

				if (Input.isKeyPressed(262176)
						&& Screen.hasBits(player.flags[0], 1)
						&& world.collides(player, 4, 1, false)) {
					player.nextState = 11;
					clearFlags(player, 0x100);
				} else {
					this.applyInput(1024);
				}
				break;
			case 29:
				if (player.advanceAnimation()) {
					player.vx = 0;
					player.setAnimation(3);
					player.nextState = 4;
				}
				break;
			case 30:
				if (player.stateTime > 0 && player.advanceAnimation()) {
					player.nextState = 1;
				} else if (player.stateTime > 6 && Input.isKeyReleased(262176)
						&& Screen.hasBits(player.flags[0], 128)) {
					player.nextState = 31;
				}
				// This combo step lunges at speed 1024 only on ticks 3 to 5.
				if (player.stateTime > 2 && player.stateTime < 6) {
					player.vx = this.facingOffset(1024);
				} else {
					player.vx = 0;
				}
				break;
			case 31:
				if (player.stateTime > 0 && player.advanceAnimation()) {
					player.nextState = 1;
				}
				if (player.stateTime == 5) {
					clearFlags(player, 0x2000);
				}

				if (player.stateTime == 2) {
					// The final hit lunges at 6144 on tick 2, then halves each tick. With bit
					// 131072, tick 2 flashes white (effect 3) and other ticks dim (effect 1).
					player.vx = this.facingOffset(6144);
					if (Screen.hasBits(player.flags[0], 131072)) {
						this.setEffect(3, 2);
					}
				} else if (player.stateTime > 2) {
					player.vx = player.vx >> 1;
				}

				if (player.stateTime != 2 && Screen.hasBits(player.flags[0], 131072)) {
					this.setEffect(1, 2);
				}
				break;
			default:
				break;
		}

		// Bit 512 allows a jump from any state. The extra key test sets the momentum lock so the
		// jump keeps the current speed (state 2).
		if (Screen.hasBits(player.flags[0], 512) && (Input.isKeyPressed(100667406) || Input.isTapped())) {
			if (Input.isKeyPressed(100663306) || Input.isKeyDown(49232) || Input.isTapped()) {
				player.vars[0] |= 1;
			}
			this.applyInput(Math.abs(player.vx));
			player.nextState = 2;
		}
		// Bit 2 allows grabbing a climbable surface (collision type 4) from the air.
		if (Screen.hasBits(player.flags[0], 2) && Input.isKeyDown(4110) && world.collides(player, 4, 1, false)) {
			player.nextState = 9;
			clearFlags(player, 0x100);
			player.vy = 0;
		}
		if (Screen.hasBits(player.flags[0], 0x8000) && Input.isKeyReleased(262176)) {
			player.nextState = 16;
		}
		// While standing, tapping or pressing key 1 spends one score point to refill health to
		// 20. This only works while health is below 20.
		if (player.state == 1 && health < 20 && score > 0
				&& (Input.isKeyPressed(1) || Input.isTapped())) {
			score--;
			health = 20;
			this.startHighlight(0);
		}
		// Bit 256 turns on gravity, capped so the player falls at most one tile height per tick.
		// For example, tileHeight 16 caps vy at 4096.
		if (Screen.hasBits(player.flags[0], 256)) {
			player.vy += 512;
			if (player.vy > world.tileHeight << 8) {
				player.vy = this.world.tileHeight << 8;
			}
		}
		// turboMode follows bit 8192 each tick, so the afterimage trail tracks the current state's
		// flags.
		this.turboMode = Screen.hasBits(player.flags[0], 8192);
		moveResult = world.move(player, -1, false);
		// Collision type 8 knocks the player back into hit state 20 unless bit 0x20000 is set, and
		// skips the rest of the tick.
		if (!Screen.hasBits(player.flags[0], 0x20000) && world.collides(player, 0, 8, true)) {
			player.vx = this.facingOffset(-1024);
			player.vy = -3328;
			player.nextState = 20;
			player.vars[0] |= 1;
			clearFlags(player, 8);
			return;
		}
		if (player.x < 0) {
			player.setPosition(0, player.fixedY);
		} else if (player.x >= world.pixelWidth) {
			player.setPosition(world.pixelWidth - 1 << 8, player.fixedY);
		}
		// Falling out of the world: the player is pinned 100 pixels below the bottom and enters
		// state 17 directly, without its entry block. health is -1 and the bars slide in for game
		// over.
		if (player.y > world.pixelHeight + 100) {
			player.vx = 0;
			player.vy = 0;
			clearFlags(player, 0x100);
			player.state = 17;
			player.setPosition(player.fixedX, world.pixelHeight + 100 << 8);
			health = -1;
			nextSlideState = 3;
		}
		if (Screen.hasBits(player.flags[0], 1024)) {
			// With bit 1024, a player moving down without contact bits 0x72 probes 13 pixels
			// lower. Nothing of type 7 there means the player has walked off an edge and falls.
			if (player.vy > 0 && !Screen.hasBits(moveResult, 0x72)) {
				player.y += 13;
				if (!world.collides(player, 0, 7, false)) {
					player.nextState = 27;
				}
				player.y -= 13;
			}
		}
		if (Screen.hasBits(player.flags[0], 2048)) {
			// With bit 2048, ground contact (0x42) ends the air state: run if a run key is held,
			// otherwise stand, with both vars[0] bits cleared.
			if (Screen.hasBits(moveResult, 0x42)) {
				player.vars[0] &= -2;
				if (Input.isKeyDown(49232)) {
					player.nextState = 21;
					player.setAnimation(21);
				} else {
					player.nextState = 1;
					player.setAnimation(0);
				}
				player.vars[0] &= -3;
			}
		}

		if (Screen.hasBits(player.flags[0], 16384)) {
			// With bit 16384, contact bit 0x10 leads to state 7 and bit 0x20 to state 5.
			if (Screen.hasBits(moveResult, 0x10)) {
				player.nextState = 7;
				player.vars[0] &= -2;
			} else if (Screen.hasBits(moveResult, 0x20)) {
				player.nextState = 5;
				player.vars[0] &= -2;
			}
		}
		player.stateTime++;
	}

	/**
	 * Walker enemy. Only sprites within range of the camera update, and enemy.delay freezes it
	 * like the player's delay.
	 */
	private final void updateWalker(Sprite enemy) {
		if (enemy.delay > 0) {
			--enemy.delay;
		} else if (this.inRange(enemy)) {
			if (enemy.nextState != -1) {
				enemy.state = enemy.nextState;
				enemy.nextState = -1;
				enemy.stateTime = 0;
				switch (enemy.state) {
					case 0:
						// Drops once to the ground, then idles.
						this.dropToGround(enemy);
						enemy.nextState = 11;
						return;
					case 2:
						setFlagsMasked(enemy, 100);
						enemy.setAnimation(6);
						break;
					case 3:
						if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
							enemy.applyTransform(2);
						}

						// Attack entry turns toward the player and falls back to chasing (2) when
						// box 4 does not reach the player.
						if (!World.overlaps(enemy, 4, this.player, 0, false)) {
							enemy.nextState = 2;
							return;
						}

						setFlagsMasked(enemy, 228);
						enemy.setAnimationAt(1, 0);
						enemy.vx = 0;
						break;
					case 4:
						setFlagsMasked(enemy, 164);
						enemy.setAnimationAt(1, 0);
						// Recoil pushes back at 4096 against its facing, with sparks halfway
						// between enemy and player.
						enemy.vx = enemy.facing == 2 ? -4096 : 4096;
						Sound.play(1);
						vibrate(10);
						enemy.setAnimation(7);
						this.spawnParticle(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 6400, 0);
						this.spawnParticle(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 6400, 2);
						break;
					case 5:
						clearFlags(enemy, -513);
						addFlags(enemy, 256);
						enemy.setAnimation(2);
						break;
					case 7:
						if (enemy.facing == this.player.facing) {
							enemy.applyTransform(2);
						}

						this.spawnEffect(5, enemy.fixedX, enemy.fixedY - 7424, enemy.transform, 3);
						Sound.play(0);
						// Each hit lowers vars[0]. Below -9 the enemy dies instead. A spin hit
						// sets vars[0] to -100, so its first decrement gives -101 and death
						// follows at once.
						--enemy.vars[0];
						if (enemy.vars[0] < -9) {
							enemy.nextState = 5;
							return;
						}

						enemy.vx = enemy.facing == 2 ? -MathUtil.toFixedDecimal(2, 500) : MathUtil.toFixedDecimal(2, 500);
						setFlagsMasked(enemy, 164);
						enemy.setAnimation(3);
						this.world.move(enemy, -1, false);
						break;
					case 8:
						setSpeed(enemy, -4096);
						setFlagsMasked(enemy, 228);
						enemy.setAnimation(7);
						Sound.play(1);
						vibrate(10);
						this.spawnParticle(9, enemy.fixedX, enemy.fixedY - 6400, enemy.transform);
						break;
					case 11:
						setFlagsMasked(enemy, 16);
						enemy.setAnimation(0);
						break;
					case 14:
						setFlagsMasked(enemy, 228);
						enemy.setAnimationAt(1, 0);
						break;
					case 15:
						enemy.vx = 0;
						enemy.setAnimation(6);
				}
			}

			switch (enemy.state) {
				case 2:
					// Chasing: seeing the player raises the alert to 2 and the enemy keeps turning
					// toward the player.
					if (this.canSeePlayer(enemy, false)) {
						this.raiseAlert(2);
					}

					if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
						enemy.applyTransform(2);
					}

					if (this.alert == 1) {
						enemy.nextState = 11;
					} else if (enemy.y == this.player.y && World.overlaps(enemy, 4, this.player, 0, false)) {
						enemy.nextState = 3;
					} else if (this.player.y <= enemy.y && !this.world.collides(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 3) {
						enemy.nextState = 14;
					} else {
						setSpeed(enemy, 1280);
						if (enemy.onScreen) {
							enemy.animate();
						}
					}

					this.world.move(enemy, -1, false);
					// A move that leaves it with no speed means it is blocked, so it waits.
					if (enemy.vx == 0 && enemy.vy == 0) {
						enemy.nextState = 14;
					}
					break;
				case 3:
					this.raiseAlert(2);
					if (enemy.stateTime > 0) {
						enemy.advanceAnimation();
					}

					// Tick 2 drops bit 64, which the hit code below needs for blocking, for the
					// rest of the swing. Ticks 4 and 11 are the hit frames, skipped while the
					// player has bit 131072.
					if (enemy.stateTime == 2) {
						clearFlags(enemy, 64);
					} else if ((enemy.stateTime == 4 || enemy.stateTime == 11) && !Screen
							.hasBits(this.player.flags[0], 131072)) {
						// Reach into the player's box 5 makes the enemy recoil and the player
						// stagger. stateTime is bumped here because this return skips the
						// increment at the end.
						if (World.overlaps(enemy, 4, this.player, 5, false)) {
							enemy.nextState = 4;
							this.player.halt();
							this.player.nextState = 15;
							++enemy.stateTime;
							return;
						}

						if (World.overlaps(enemy, 4, this.player, 0, false)) {
							// A body hit is blocked (23) when the player faces the enemy and has
							// bit 65536. Otherwise the player takes a hit (20).
							if (this.player.facing != enemy.facing && Screen
									.hasBits(this.player.flags[0], 65536)) {
								this.player.nextState = 23;
								this.player.setAnimation(24);
							} else {
								this.player.vx = 0;
								this.player.nextState = 20;
							}
						}
					}

					// The attack repeats every 20 ticks by re-entering state 3.
					if (enemy.stateTime >= 20) {
						enemy.nextState = 3;
					}
					break;
				case 4:
				case 8:
					enemy.vx = Math.abs(enemy.vx) > 1024 ? enemy.vx >> 1 : 0;
					this.world.move(enemy, -1, false);
					if (enemy.stateTime > 3) {
						enemy.nextState = 3;
					}
					break;
				case 5:
					// Death: when the animation ends it becomes inert (10) and may drop a coin.
					// Particle 8 appears at tick 8.
					if (enemy.stateTime > 0 && enemy.advanceAnimation()) {
						enemy.nextState = 10;
						this.maybeDropCoin(enemy);
					}

					if (enemy.stateTime == 8) {
						this.spawnParticle(8, enemy.fixedX, enemy.fixedY, 0);
					}

					++enemy.stateTime;
					return;
				case 7:
					this.raiseAlert(2);
					if (enemy.stateTime == 1) {
						enemy.vx = 0;
					}

					if (enemy.stateTime > 6) {
						enemy.nextState = 3;
					}
					break;
				case 10:
					return;
				case 11:
					// Idle turns around every 20 ticks unless bit 32 is set. Re-entering 11 resets
					// stateTime.
					if (!Screen.hasBits(enemy.flags[0], 32) && enemy.stateTime >= 20) {
						enemy.applyTransform(2);
						enemy.nextState = 11;
					}
					break;
				case 14:
					if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
						enemy.applyTransform(2);
					}

					if (this.canSeePlayer(enemy, false)) {
						this.raiseAlert(2);
						if (World.overlaps(enemy, 4, this.player, 0, false)) {
							enemy.nextState = 3;
						} else if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.collides(enemy, 3, 7, true))) {
							enemy.moveBy(enemy.facing == 2 ? 256 : -256, 0);
							boolean blocked = this.world.collides(enemy, 0, 7, true);
							enemy.moveBy(enemy.facing == 2 ? -256 : 256, 0);
							if (!blocked) {
								enemy.nextState = 2;
							}
						}
					} else if (alert <= 1) {
						enemy.nextState = 11;
					}
					break;
				case 15:
					enemy.animate();
					enemy.vy += 512;
					this.world.move(enemy, -1, true);
					if (enemy.vy == 0) {
						enemy.nextState = 2;
					}
			}

			// Bit 4 checks for ground one pixel below. With none it falls at once. Setting state
			// too keeps the checks below from treating it as grounded, and nextState runs the fall
			// entry next tick.
			if (enemy.state != 15 && Screen.hasBits(enemy.flags[0], 4)) {
				++enemy.y;
				if (!this.world.collides(enemy, 1, 7, false)) {
					enemy.nextState = 15;
					enemy.state = 15;
				}

				--enemy.y;
			}

			if (enemy.state != 15 && enemy.onScreen) {
				// The enemy's box 0 against the player's box 5 is the player's hit. A player in
				// state 31 with bit 131072 kills outright.
				if (World.overlaps(enemy, 0, this.player, 5, true)) {
					if (Screen.hasBits(this.player.flags[0], 131072) && this.player.state == 31) {
						enemy.vars[0] = -100;
						enemy.nextState = 7;
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}

						this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
								enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
						return;
					}

					// A block needs bit 64, opposite facing, and a roll within blockChance. Block
					// and hit both freeze enemy and player for 2 ticks unless the player is
					// already frozen.
					if (Screen.hasBits(enemy.flags[0], 64) && enemy.facing != this.player.facing && Screen
							.random(0, 100) <= this.blockChance) {
						enemy.nextState = 8;
						enemy.setAnimation(7);
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}
					} else {
						enemy.nextState = 7;
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}

						this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
								enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
					}
				}

				// With bit 16 and a strict sighting, it chases.
				if (Screen.hasBits(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
					enemy.nextState = 2;
				}
			}

			// Once below the world's bottom it turns inert with only bit 256 left.
			if (enemy.y + enemy.height > this.world.pixelHeight) {
				setFlagsMasked(enemy, 256);
				enemy.nextState = 10;
			}

			++enemy.stateTime;
		}
	}

	/**
	 * Shooter enemy. It keeps the walker's tick pattern but fires arcs instead of walking and
	 * never blocks.
	 */
	private final void updateShooter(Sprite enemy) {
		if (enemy.delay > 0) {
			--enemy.delay;
		} else if (this.inRange(enemy)) {
			if (enemy.nextState != -1) {
				enemy.state = enemy.nextState;
				enemy.nextState = -1;
				enemy.stateTime = 0;
				switch (enemy.state) {
					case 0:
						this.dropToGround(enemy);
						enemy.nextState = 11;
						return;
					case 3:
						if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
							enemy.applyTransform(2);
						}

						setFlagsMasked(enemy, 164);
						enemy.setAnimationAt(1, 0);
						break;
					case 5:
						clearFlags(enemy, -513);
						addFlags(enemy, 256);
						enemy.setAnimation(2);
						break;
					case 6:
						setFlagsMasked(enemy, 96);
						enemy.setAnimationAt(1, 0);
						// Suspicion entry raises the alert to 1, not 2, and shows particle 10.
						this.raiseAlert(1);
						this.spawnParticle(10, enemy.fixedX, enemy.fixedY, 0);
						break;
					case 7:
						if (enemy.facing == this.player.facing) {
							enemy.applyTransform(2);
						}

						this.spawnEffect(5, enemy.fixedX, enemy.fixedY - 7424, enemy.transform, 3);
						Sound.play(0);
						--enemy.vars[0];
						if (enemy.vars[0] < -9) {
							enemy.nextState = 5;
							return;
						}

						enemy.vx = enemy.facing == 2 ? -MathUtil.toFixedDecimal(2, 500) : MathUtil.toFixedDecimal(2, 500);
						setFlagsMasked(enemy, 160);
						enemy.setAnimation(3);
						this.world.move(enemy, -1, false);
						break;
					case 11:
						setFlagsMasked(enemy, 16);
						enemy.setAnimation(0);
						break;
					case 15:
						setFlagsMasked(enemy, 164);
						enemy.setAnimation(8);
				}
			}

			switch (enemy.state) {
				case 3:
					this.raiseAlert(2);
					if (enemy.stateTime > 0) {
						enemy.advanceAnimation();
					}

					// Fires on tick 8 of each attack. The shot starts 10 pixels ahead and 35
					// pixels up and flies forward at 2560.
					if (enemy.stateTime == 8) {
						Sprite shot = this.world.prototypes[11].copy();
						shot.setPosition(enemy.fixedX + facingOffset(enemy, 2560), enemy.fixedY - 8960);
						shot.applyTransform(enemy.transform);
						shot.vx = facingOffset(shot, 2560);
						int flightTime;
						// Only distance beyond 10 pixels counts, capped at 150 pixels (38400).
						// With no usable flight time the shot uses a fixed upward speed.
						if (Math.abs(this.player.x - enemy.x) > 10 && (flightTime = MathUtil.divide(
								Math.min(Math.abs(this.player.x - enemy.x) - 10 << 8, 38400), 2560)) != 0) {
							// vertical speed so the arc reaches the player's height after flightTime
							shot.vy = MathUtil.divide(
									(this.player.fixedY - enemy.fixedY + 5120 << 1) - MathUtil.multiply(MathUtil.multiply(flightTime, flightTime), 512), flightTime) >> 1;
							// The shot always leaves rising at 1280 or faster.
							if (shot.vy > -1280) {
								shot.vy = -1280;
							}
						} else {
							shot.vy = -1280;
						}

						this.world.add(3, shot);
					}

					// After 32 ticks it fires again while it can still see the player, otherwise
					// it idles.
					if (enemy.stateTime > 32) {
						if (!this.canSeePlayer(enemy, true)) {
							enemy.nextState = 11;
						} else {
							enemy.nextState = 3;
						}
					}
					break;
				case 5:
					if (enemy.stateTime > 0 && enemy.advanceAnimation()) {
						enemy.nextState = 10;
						this.maybeDropCoin(enemy);
					}

					if (enemy.stateTime == 8) {
						this.spawnParticle(8, enemy.fixedX, enemy.fixedY, 0);
					}

					++enemy.stateTime;
					return;
				case 6:
					// Suspicion follows the shared alert: 0 sends it to idle and 2 to attack.
					if (this.alert == 0) {
						enemy.nextState = 11;
						break;
					}
					if (this.alert == 2) {
						enemy.nextState = 3;
						break;
					}
					if (this.canSeePlayer(enemy, true)) {
						this.raiseAlert(1);
					} else if (enemy.stateTime > 0) {
						// While unseen, the -2 here and the +1 at the end give a net loss of 1 per
						// tick. Seen, it climbs by 1 and attacks after passing 6.
						enemy.stateTime -= 2;
					}

					if (enemy.stateTime > 6) {
						enemy.nextState = 3;
						this.spawnParticle(11, enemy.fixedX, enemy.fixedY, 0);
					}
					break;
				case 7:
					this.raiseAlert(2);
					if (enemy.stateTime == 1) {
						enemy.vx = 0;
					}

					// After a hit, one pixel below decides between suspicion on ground and falling
					// (15).
					if (enemy.stateTime > 6) {
						enemy.moveBy(0, 256);
						enemy.nextState = this.world.collides(enemy, 1, 7, false) ? 6 : 15;
						enemy.moveBy(0, -256);
					}
					break;
				case 10:
					return;
				case 11:
					// A shooter idles 30 ticks per turn, against 20 for the walker.
					if (!Screen.hasBits(enemy.flags[0], 32)
							&& enemy.stateTime >= 30) {
						enemy.applyTransform(2);
						enemy.nextState = 11;
					}
					break;
				case 15:
					enemy.vy += 512;
					this.world.move(enemy, -1, true);
					if (enemy.vy == 0) {
						enemy.setAnimation(1);
						enemy.nextState = 3;
					}
			}

			// Every touch by the player's box 5 is a hit. There is no block roll.
			if (enemy.onScreen) {
				if (World.overlaps(enemy, 0, this.player, 5, true)) {
					if (Screen.hasBits(this.player.flags[0], 131072) && this.player.state == 31) {
						enemy.vars[0] = -100;
						enemy.nextState = 7;
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}

						this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
								enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
						return;
					}

					enemy.nextState = 7;
					enemy.delay = 2;
					if (this.player.delay == 0) {
						this.player.delay = 2;
					}

					this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
							enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
				}

				if (Screen.hasBits(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
					enemy.nextState = 6;
				}
			}

			if (enemy.y + enemy.height > this.world.pixelHeight) {
				setFlagsMasked(enemy, 256);
				enemy.nextState = 10;
			}

			++enemy.stateTime;
		}
	}

	/**
	 * Chaser, used for types 8 and 9. Its param bits choose its start mode and the cells where its
	 * patrol turns, with origins[0] as home x.
	 */
	private final void updateChaser(Sprite enemy) {
		if (enemy.delay > 0) {
			--enemy.delay;
		} else if (this.inRange(enemy)) {
			if (enemy.nextState != -1) {
				enemy.state = enemy.nextState;
				enemy.nextState = -1;
				enemy.stateTime = 0;
				switch (enemy.state) {
					case 0:
						// Only the low 6 bits of param are used. Home x is captured the first
						// time, while it is still 0.
						enemy.param &= 63;
						if (enemy.origins[0] == 0) {
							enemy.origins[0] = enemy.x;
						}

						this.dropToGround(enemy);
						// Bit 32 makes it a stationary emitter (12), bit 4 starts a patrol (1),
						// otherwise it idles.
						if (Screen.hasBits(enemy.param, 32)) {
							enemy.nextState = 12;
							return;
						}

						if (Screen.hasBits(enemy.param, 4)) {
							enemy.nextState = 1;
							return;
						}

						enemy.nextState = 11;
						return;
					case 1:
						// Patrol clears bit 32 from param.
						enemy.param &= 31;
						setFlagsMasked(enemy, 88);
						setSpeed(enemy, 256);
						enemy.setAnimation(5);
						break;
					case 2:
						setFlagsMasked(enemy, 100);
						enemy.setAnimation(6);
						break;
					case 3:
						if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
							enemy.applyTransform(2);
						}

						if (!World.overlaps(enemy, 4, this.player, 0, false)) {
							enemy.nextState = 2;
							return;
						}

						setFlagsMasked(enemy, 228);
						enemy.setAnimationAt(1, 0);
						enemy.vx = 0;
						break;
					case 4:
						setFlagsMasked(enemy, 164);
						enemy.setAnimationAt(1, 0);
						enemy.vx = enemy.facing == 2 ? -4096 : 4096;
						Sound.play(1);
						vibrate(10);
						this.spawnParticle(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 6400, 0);
						this.spawnParticle(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 6400, 2);
						break;
					case 5:
						clearFlags(enemy, -513);
						addFlags(enemy, 256);
						enemy.setAnimation(2);
						break;
					case 6:
						setFlagsMasked(enemy, 96);
						enemy.setAnimationAt(1, 0);
						enemy.vx = 0;
						this.raiseAlert(1);
						this.spawnParticle(10, enemy.fixedX, enemy.fixedY, 0);
						break;
					case 7:
						if (enemy.facing == this.player.facing) {
							enemy.applyTransform(2);
						}

						this.spawnEffect(5, enemy.fixedX, enemy.fixedY - 7424, enemy.transform, 3);
						Sound.play(0);
						--enemy.vars[0];
						if (enemy.vars[0] < -9) {
							enemy.nextState = 5;
							return;
						}

						enemy.vx = enemy.facing == 2 ? -MathUtil.toFixedDecimal(2, 500) : MathUtil.toFixedDecimal(2, 500);
						setFlagsMasked(enemy, 164);
						enemy.setAnimation(3);
						this.world.move(enemy, -1, false);
						break;
					case 8:
						enemy.vx = enemy.facing == 2 ? -4096 : 4096;
						setFlagsMasked(enemy, 228);
						enemy.setAnimation(7);
						Sound.play(1);
						vibrate(10);
						this.spawnParticle(9, enemy.fixedX, enemy.fixedY - 6400, enemy.transform);
						break;
					case 11:
						setFlagsMasked(enemy, 80);
						enemy.vx = 0;
						// With param 0 it re-enters idle every tick. stateTime is reset each time
						// and never reaches 20, so it never turns.
						if (enemy.param == 0) {
							enemy.nextState = 11;
						}

						enemy.setAnimation(0);
						break;
					case 12:
						enemy.setAnimation(0);
						break;
					case 13:
						setFlagsMasked(enemy, 80);
						enemy.vx = 0;
						break;
					case 14:
						setFlagsMasked(enemy, 228);
						enemy.setAnimationAt(1, 0);
						break;
					case 15:
						setFlagsMasked(enemy, 164);
						enemy.setAnimation(8);
						enemy.vx = 0;
						enemy.vy = 0;
						// After a fall, home shifts to the landing point, 32 or 64 pixels further
						// along the side it landed on, per param bits 8 or 16 and 1 or 2.
						if (enemy.x > enemy.origins[0]) {
							enemy.origins[0] = (short) (Screen.hasBits(enemy.param, 16) ? enemy.x + 64
									: Screen.hasBits(enemy.param, 8) ? enemy.x + 32 : enemy.x);
						} else {
							enemy.origins[0] = (short) (Screen.hasBits(enemy.param, 1) ? enemy.x - 64
									: Screen.hasBits(enemy.param, 2) ? enemy.x - 32 : enemy.x);
						}
				}
			}

			switch (enemy.state) {
				case 1:
					// Patrol stops at a ledge (collision type 3 with 7 fails) or when a move
					// leaves no speed.
					if (!this.world.collides(enemy, 3, 7, true)) {
						enemy.vx = 0;
						enemy.nextState = 11;
					} else {
						this.world.move(enemy, -1, false);
						if (enemy.vx == 0) {
							enemy.nextState = 11;
						} else {
							// patrol cell relative to the home position, checked against the param bits
							int cell = (enemy.x - enemy.origins[0] + 96) / 32 - 3;
							// Cells outside the bits set in param end the patrol. vars[1] records
							// the cell where it turned, so that cell does not turn it again.
							if (enemy.facing == 2 ? cell >= -4 && !Screen.hasBits(enemy.param, 63 >> 6 - (2 - cell)) : cell <= 2 && !Screen.hasBits(enemy.param, 63 << 2 - cell - 1 + 1)) {
								enemy.nextState = 11;
								enemy.vx = 0;
								enemy.vars[1] = (byte) (enemy.facing == 2 ? cell - 1 : cell + 1);
							} else if (cell != enemy.vars[1] && (enemy.facing == 2
									? cell >= -1 && Screen.hasBits(enemy.param, 1 << 2 - cell)
									: cell <= 0 && Screen.hasBits(enemy.param, 1 << 2 - cell - 1))) {
								// Other param bits mark cells where it stops to look around (13).
								enemy.nextState = 13;
								enemy.vars[1] = (byte) cell;
							}
						}

						// Animates every third tick while visible, so the walk looks slow.
						if (enemy.onScreen && enemy.stateTime % 3 == 0) {
							enemy.animate();
						}
					}
					break;
				case 2:
					if (this.canSeePlayer(enemy, false)) {
						this.raiseAlert(2);
					}

					if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
						enemy.applyTransform(2);
					}

					if (this.alert == 1) {
						enemy.nextState = 1;
					} else if (World.overlaps(enemy, 4, this.player, 0, false)) {
						enemy.nextState = 3;
					} else if (this.player.y <= enemy.y && !this.world.collides(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 2) {
						enemy.nextState = 14;
					} else {
						// Chases at 768, slower than the walker's 1280, and animates every second
						// tick.
						setSpeed(enemy, 768);
						if (enemy.onScreen && enemy.stateTime % 2 == 0) {
							enemy.animate();
						}

						this.world.move(enemy, -1, false);
						if (enemy.vx == 0) {
							enemy.nextState = 14;
						}
					}
					break;
				case 3:
					this.raiseAlert(2);
					// Bit 64 drops at tick 10. From tick 14 the swing hits unless the player has
					// bit 131072, and the recoil reach check happens only on tick 14.
					if (enemy.stateTime == 10) {
						clearFlags(enemy, 64);
					} else if (enemy.stateTime >= 14 && !Screen.hasBits(this.player.flags[0], 131072)) {
						if (enemy.stateTime == 14 && World.overlaps(enemy, 4, this.player, 5, true)) {
							enemy.nextState = 4;
							this.player.halt();
							this.player.nextState = 15;
							return;
						}

						if (World.overlaps(enemy, 4, this.player, 0, true)) {
							if (this.player.facing != enemy.facing && Screen.hasBits(this.player.flags[0], 65536)) {
								this.player.nextState = 23;
								this.player.setAnimation(24);
							} else {
								this.player.vx = 0;
								this.player.nextState = 20;
							}
						}
					}

					// Animation steps only on ticks 10, 13 and 14, and the attack repeats after 16
					// ticks.
					if (enemy.stateTime != 10 && enemy.stateTime != 13 && enemy.stateTime != 14) {
						if (enemy.stateTime >= 16) {
							enemy.nextState = 3;
						}
					} else {
						enemy.advanceAnimation();
					}
					break;
				case 4:
					enemy.vx = Math.abs(enemy.vx) > 1024 ? enemy.vx >> 1 : 0;
					this.world.move(enemy, -1, true);
					if (enemy.stateTime > 3) {
						enemy.nextState = 3;
					}
					break;
				case 5:
					if (enemy.stateTime > 0 && enemy.advanceAnimation()) {
						enemy.nextState = 10;
						this.maybeDropCoin(enemy);
					}

					if (enemy.stateTime == 8) {
						this.spawnParticle(8, enemy.fixedX, enemy.fixedY, 0);
					}

					++enemy.stateTime;
					return;
				case 6:
					if (this.alert == 0) {
						enemy.nextState = 1;
						break;
					}
					if (this.alert == 2) {
						enemy.nextState = 2;
						break;
					}
					if (this.canSeePlayer(enemy, true)) {
						this.raiseAlert(1);
					} else if (enemy.stateTime > 0) {
						enemy.stateTime -= 2;
					}

					if (enemy.stateTime > 6) {
						enemy.nextState = 2;
						this.spawnParticle(11, enemy.fixedX, enemy.fixedY, 0);
					}
					break;
				case 7:
					this.raiseAlert(2);
					if (enemy.stateTime == 1) {
						enemy.vx = 0;
					}

					if (enemy.stateTime > 6) {
						enemy.nextState = 3;
					}
					break;
				case 8:
					enemy.vx = Math.abs(enemy.vx) > 1024 ? enemy.vx >> 1 : 0;
					this.world.move(enemy, -1, true);
					if (enemy.stateTime > 3) {
						enemy.nextState = 3;
					}
					break;
				case 10:
					return;
				case 11:
					if (enemy.stateTime >= 20) {
						enemy.applyTransform(2);
						enemy.nextState = 1;
					}
					break;
				case 12:
					// Emits particle 12 or 13, by transform, every 15 ticks.
					if (enemy.stateTime % 15 == 0) {
						this.spawnParticle(enemy.transform == 0 ? 12 : 13, enemy.fixedX, enemy.fixedY, 0);
					}
					break;
				case 13:
					// Look-around: turns at tick 5, turns back at 30, then resumes the patrol.
					if (enemy.stateTime == 5) {
						enemy.applyTransform(2);
					} else if (enemy.stateTime == 30) {
						enemy.applyTransform(2);
						enemy.nextState = 1;
					}
					break;
				case 14:
					if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
						enemy.applyTransform(2);
					}

					if (this.canSeePlayer(enemy, false)) {
						this.raiseAlert(2);
						if (World.overlaps(enemy, 4, this.player, 0, false)) {
							enemy.nextState = 3;
						} else if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.collides(enemy, 3, 7, true))) {
							enemy.moveBy(enemy.facing == 2 ? 256 : -256, 0);
							boolean blocked = this.world.collides(enemy, 0, 7, true);
							enemy.moveBy(enemy.facing == 2 ? -256 : 256, 0);
							if (!blocked) {
								enemy.nextState = 2;
							}
						}
					} else if (this.alert == 1) {
						enemy.nextState = 1;
					}
					break;
				case 15:
					enemy.vy += 512;
					this.world.move(enemy, -1, true);
					if (enemy.vy == 0) {
						enemy.setAnimation(1);
						enemy.nextState = 2;
					}
			}

			if (enemy.state != 15 && Screen.hasBits(enemy.flags[0], 4)) {
				++enemy.y;
				if (!this.world.collides(enemy, 1, 7, false)) {
					enemy.nextState = 15;
					enemy.state = 15;
				}

				--enemy.y;
			}

			if (enemy.onScreen && enemy.state != 15) {
				if (World.overlaps(enemy, 0, this.player, 5, true)) {
					if (Screen.hasBits(this.player.flags[0], 131072) && this.player.state == 31) {
						enemy.vars[0] = -100;
						enemy.nextState = 7;
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}

						this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
								enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
						return;
					}

					if (Screen.hasBits(enemy.flags[0], 64) && enemy.facing != this.player.facing && Screen
							.random(0, 100) <= this.blockChance) {
						enemy.nextState = 8;
						enemy.setAnimation(7);
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}
					} else {
						enemy.nextState = 7;
						enemy.delay = 2;
						if (this.player.delay == 0) {
							this.player.delay = 2;
						}

						this.spawnParticle(6, enemy.x + Screen.random(-2, 2) << 8,
								enemy.y - 20 + Screen.random(-2, 2) << 8, enemy.transform);
					}
				}

				// A sighting goes straight to chasing at alert 2, otherwise to suspicion.
				if (Screen.hasBits(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
					if (this.alert == 2) {
						enemy.nextState = 2;
					} else {
						enemy.nextState = 6;
					}
				}
			}

			if (enemy.y + enemy.height > this.world.pixelHeight) {
				setFlagsMasked(enemy, 256);
				enemy.nextState = 10;
			}

			++enemy.stateTime;
		}
	}

	private final boolean canSeePlayer(Sprite enemy, boolean strict) {
		// Bit 2097152 always hides the player. In strict mode, bit 262144 hides the player too.
		if (strict && Screen.hasBits(this.player.flags[0], 262144)
				|| Screen.hasBits(this.player.flags[0], 2097152)) {
			return false;
		}
		// The player must be level with or ahead of the enemy's facing, within 100 pixels (10000
		// is 100 squared) of an eye 35 pixels above the enemy's y. For example, dx 60 and dy -20
		// give 4000, which is in range.
		if (enemy.facing == 2 ? enemy.x <= this.player.x : enemy.x >= this.player.x) {
			int dx = this.player.x - enemy.x;
			int dy = this.player.y + this.player.boxes.getTop(0)
					+ (this.player.boxes.getHeight(0) >> 1) - (enemy.y - 35);
			if (dx * dx + dy * dy <= 10000) {
				// atan2 is shifted into the range 270 to 630 degrees. Facing 2 accepts 330 to 390,
				// which is ±30 degrees around 360. The other facing accepts 510 to 570, the same
				// cone mirrored. Touching box 2 bypasses the cone test.
				int angle = dx == 0 && dy == 0 ? 0
						: (MathUtil.atan2(-dy << 8, dx << 8) >> 8) + 360;
				if (World.overlaps(enemy, 2, this.player, 0, false) || (enemy.facing == 2 ? angle >= 330 && angle <= 390 : angle >= 510 && angle <= 570)) {
					// Line of sight runs from the eye to the middle of the player's box 0, and any
					// hitsTile hit hides the player.
					if (this.hitsTile(enemy.x, enemy.y - 35, this.player.x,
							this.player.y + this.player.boxes.getTop(0) + (this.player.boxes.getHeight(0) >> 1))) {
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	private final void raiseAlert(int alert) {
		// Alert levels only rise here. A lower level is ignored until decayAlert lowers it.
		// Level 2 also wakes idle and patrolling enemies.
		if (!Screen.hasBits(this.player.flags[0], 2097152) && alert >= this.alert) {
			if (alert == 2) {
				alertEnemies();
			}

			this.alert = (byte) alert;
			this.alertTime = 0;
			this.nextAlert = -1;
		}
	}

	private final void decayAlert() {
		// Raises clear nextAlert, so a sighting cancels any decay queued for this tick.
		if (this.nextAlert != -1) {
			this.alert = this.nextAlert;
			this.nextAlert = -1;
			this.alertTime = 0;
		}

		switch (this.alert) {
			case 1:
				// After 50 ticks at a level, the alert drops one step, 2 to 1 to 0, through
				// nextAlert on the next call.
				if (this.alertTime > 50) {
					this.nextAlert = 0;
				}
				break;
			case 2:
				if (this.alertTime > 50) {
					this.nextAlert = 1;
				}
		}
		++this.alertTime;
	}

	private final void updateBar() {
		if (this.statusBar != null) {
			this.statusBar.setAnimationAt(0, this.alert);
			// Bar target width scales with health out of 20. For example, a box width of 40 and
			// health 10 give a goal of 20.
			int goal = this.health * this.statusBar.boxes.getWidth(0) / 20;
			int difference = goal - this.barValue;
			if (difference != 0) {
				// Moves a quarter of the gap per tick, at least one pixel. An arithmetic shift
				// rounds down, so a gap of -3 steps -1 and 40 toward 20 goes 35, 31, 28 and so on.
				// Gaps of 1 to 3 shift to 0 and step +1.
				int step = difference >> 2;
				this.barValue += step != 0 ? step : step < 0 ? -1 : 1;
			}
		}
	}

	// 33570834 holds the left keys, 67141704 the right keys
	private final int applyInput(int speed) {
		// With the momentum lock, the speed is kept and only the opposite key group reverses it
		// and clears the lock. Otherwise held keys set vx to -speed or +speed, and none sets 0.
		if (Screen.hasBits(this.player.vars[0], 1)
				&& this.player.vx != 0) {
			if (Input.isKeyDown(this.player.vx > 0 ? 33570834 : 67141704)
					|| Input.isTapped()) {
				this.player.vars[0] &= -2;
				this.player.vx = -this.player.vx;
			}
		} else if (Input.isKeyDown(33570834) || Input.isTapped()) {
			this.player.vx = -speed;
		} else if (Input.isKeyDown(67141704) || Input.isTapped()) {
			this.player.vx = speed;
		} else {
			this.player.vx = 0;
		}

		// Turns the sprite: the first group turns transform 0 by applying 2, and the second turns
		// transform 2 back. A tap is tested with the first group, so it counts as that side.
		if (!Input.isKeyDown(33570834) && !Input.isTapped()) {
			if (Input.isKeyDown(67141704) || Input.isTapped()) {
				if (this.player.transform == 2) {
					this.player.applyTransform(2);
				}
			}
		} else if (this.player.transform == 0) {
			this.player.applyTransform(2);
		}

		// The result is used by state 21, where 0 means no direction is held.
		return this.player.vx;
	}

	private final void updateActors() {
		// Runs layers 9 down to 0, last sprite first in each layer, and picks the update by sprite
		// type. Type -1 copies are skipped and unknown types only animate.
		for (int layer = 9; layer >= 0; --layer) {
			Sprite[] sprites = this.world.layers[layer];
			for (int index = sprites.length - 1; index >= 0; --index) {
				Sprite sprite = sprites[index];
				switch (sprite.type) {
					case -1:
						break;
					case 0:
						// The player branch uses the player field, not the sprite found here.
						this.updatePlayer();
						break;
					case 2:
						this.updateCoin(sprite);
						break;
					case 4:
						this.updateItem(sprite);
						break;
					case 7:
						this.updateEffect(sprite);
						break;
					case 8:
					case 9:
						this.updateChaser(sprite);
						break;
					case 10:
						this.updateShooter(sprite);
						break;
					case 11:
						this.updateShot(sprite);
						break;
					case 12:
						this.updateWalker(sprite);
						break;
					case 13:
					case 14:
						this.updateBush(sprite);
						break;
					case 16:
						this.updateSign(sprite);
						break;
					default:
						sprite.animate();
				}
			}
		}

	}

	private final void updateItem(Sprite item) {
		switch (item.state) {
			case 0:
				// Bits 4 and 5 of param pick the item's turn once, then it stays in state 1.
				switch (item.param >> 4 & 3) {
					case 0:
						item.applyTransform(6);
						break;
					case 1:
						item.applyTransform(5);
						break;
					case 2:
						item.applyTransform(2);
				}

				item.state = 1;
				break;
			case 1:
				if (item.onScreen) {
					int destination;
					// Bits 0 to 3 name a destination level, with 0 doing nothing. Touching it sets
					// level, which stage 0 loads on the next tick. 15 means -1, the text screen
					// that leads to level 0.
					if ((destination = item.param & 15) != 0 && World.overlaps(item, 0,
							this.player, 0, false)) {
						this.level = destination == 15 ? -1 : (byte) destination;
					}
				}
		}

		item.animate();
	}

	private final void updateShot(Sprite shot) {
		switch (shot.state) {
			case 0:
				shot.vy += 512;
				// vx is never 0 here because shots leave at ±2560. For example, vy 1024 gives
				// 10240 / 2560 = 4, a steep drop that shows frame 2.
				int slope = Math.abs(shot.vy * 10 / shot.vx);
				if (shot.vy > 0 && slope >= 4) {
					shot.setAnimationAt(0, 2);
				} else if (shot.vy < 0 && slope < 4) {
					shot.setAnimationAt(0, 1);
				}

				int hit;
				// The player is a collision target (mask 2) unless bit 131072 is set. Result bit
				// 256 means the player was hit, and the shot is removed next tick.
				if (Screen.hasBits(hit = this.world.move(shot,
						Screen.hasBits(this.player.flags[0], 131072) ? -1 : 2, true), 256)) {
					this.player.nextState = 20;
					this.player.vx = 0;
					shot.state = 1;
					return;
				}

				// Bits 142 stop the shot, and it lingers for 11 ticks before removal.
				if (Screen.hasBits(hit, 142)) {
					shot.state = 2;
					return;
				}
				break;
			case 1:
				this.world.remove(3, shot);
				return;
			case 2:
				if (shot.stateTime++ > 10) {
					this.world.remove(3, shot);
				}
		}

	}

	private final void updateSign(Sprite sign) {
		// Bobs around fixedY by a sine of the tick count, shifted per sign by its phase so signs
		// do not move together.
		sign.y = (short) (sign.fixedY + 2 * MathUtil.sin(Input.getTicks() + (sign.phase << 3) << 8 << 4) >> 8);
		switch (sign.state) {
			case 0:
				if (World.overlaps(this.player, 0, sign, 1, false)) {
					// The sign's text is line param of scripts.pak entry 2, split on newlines.
					// Stage 7 takes it on the next update.
					this.menuView = new Menu(1, areaWidth - 20, Math.max(Screen.lineHeight, 32), -1, 0, 0, 2);
					this.menuView.options[3] = -1;
					this.menuView.setText(Screen.splitText(Screen.readResource("/scripts.pak", 2), '\n')[sign.param]);
					this.pendingAction = 7;
					sign.state = 1;
				}
				break;
			case 1:
				// State 1 keeps the dialog from reopening until the player steps off the sign.
				if (!World.overlaps(this.player, 0, sign, 1, false)) {
					sign.state = 0;
				}
		
		}

	}

	private final void updateCoin(Sprite item) {
		// param above 0 marks a container dropped by another sprite. It rides its parent until the
		// parent's phase is 0, falls, then lands one and a half tiles above the world's bottom.
		if (item.param > 0) {
			switch (item.state) {
				case 0:
					item.setAnimation(item.param - 1);
					break;
				case 1:
					item.setPosition(item.parent.fixedX, item.parent.y + (this.world.tileHeight >> 1) << 8);
					if (item.parent.phase == 0) {
						item.state = 2;
					}
					break;
				case 2:
					item.vy += 512;
					item.applyVelocity();
					if (item.y >= this.world.pixelHeight - this.world.tileHeight
							- (this.world.tileHeight >> 1)) {
						item.setPosition(item.fixedX, this.world.pixelHeight - this.world.tileHeight
								- (this.world.tileHeight >> 1) << 8);
						item.state = 3;
					}
					break;
				case 3:
					// Params 1 and 2 turn into a pickup. Higher params burst into 1 to 5 pieces of
					// kind param - 1 and are removed.
					if (item.param < 3) {
						item.param = 0;
						return;
					}

					this.spawnBurst(item.param - 1, Screen.random(1, 5), item.fixedX, item.fixedY);
					this.world.remove(5, item);
			}

		} else {
			switch (item.animation) {
				case 0:
				// Animations 0 and 1 bob and are collected on touch. They are removed even at a
				// score of 9, 2 and 3 stay put, and other animations play once and vanish.
				case 1:
					item.y = (short) (item.fixedY + 2 * MathUtil
							.sin(Input.getTicks() + (item.phase << 3) << 8 << 4) >> 8);
					if (World.overlaps(this.player, 0, item, 0, false)) {
						// Pickups add score only up to 9, one digit in the status bar.
						if (this.score < 9) {
							++this.score;
						}
						break;
					}
					return;
				case 2:
				case 3:
					return;
				default:
					if (!item.advanceAnimation()) {
						return;
					}
			}

			this.world.remove(5, item);
		}
	}

	private final void updateBush(Sprite bush) {
		bush.animate();
		// Snaps to the ground on its first tick only.
		if (bush.state == 0) {
			this.dropToGround(bush);
			bush.state = 1;
		}

		// Pressing up over a bush needs flag 512. That flag is removed so the bush action
		// cannot repeat until it is granted again.
		if (bush.onScreen && Input.isKeyPressed(4100)
				&& Screen.hasBits(this.player.flags[0], 512) && World
				.overlaps(this.player, 0, bush, 1, false)) {
			clearFlags(this.player, 512);
			this.player.nextState = 24;
		}

	}

	private final void updateEffect(Sprite effect) {
		if (effect.advanceAnimation()) {
			this.world.remove(7, effect);
		}

	}

	private boolean inRange(Sprite sprite) {
		// Updates sprites within twice the camera width and height of the view centre. For
		// example, a 176-pixel view keeps enemies within 352 pixels horizontally. With no camera,
		// everything updates.
		return (world.cameras.length == 0 || (Math.abs(world.cameras[0].scrollX
				+ (world.cameras[0].width >> 1) - sprite.x) < world.cameras[0].width << 1)
				&& (Math.abs(world.cameras[0].scrollY + (world.cameras[0].height >> 1)
						- sprite.y) < world.cameras[0].height << 1));
	}

	private static void vibrate(int duration) {
		// Vibrates only when setting 1 is 1.
		if (Input.settings[1] == 1) {
			Screen.vibrate(duration);
		}

	}

	/**
	 * Plays the finishing move chosen by pendingMove, keyed on actionTimer. Each script lights
	 * particle 0, plays sound 2, then impacts with sound 0 and a white flash (effect 3), and ends
	 * with sound 3 and particle 4. player.delay values hold frames, since stage 1 advances the
	 * animation only when the delay runs out.
	 */
	private void runScript() {
		switch (pendingMove) {
			case 15:
				// The blade is the shared prototype 6, put into layer 2 at tick 25 and taken out
				// at 58.
				Sprite blade = this.world.prototypes[6];
				switch (this.actionTimer) {
					case 0:
						this.player.vx = this.facingOffset(-2048);
						this.world.move(this.player, -1, false);
						break;
					case 1:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 3:
						Sound.play(2);
						break;
					case 5:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 13:
						Sound.play(0);
						this.setEffect(3, 2);
						target.setAnimationAt(4, 0);
						target.moveBy(0, -3072);
						this.spawnParticle(3, target.fixedX, target.fixedY - 5120,
								target.transform);
						break;
					case 16:
						this.player.delay = 8;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 25:
						this.player.delay = 39;
						// Tick 25 launches the target upward. It gets gravity only during ticks 25
						// to 29 and 53 to 59.
						this.target.vy = -2560;
						blade.setPosition(this.player.fixedX + this.facingOffset(-3584),
								this.player.fixedY - 5376);
						this.world.add(2, blade);
						break;
					case 26:
						blade.moveBy(0, -5376);
						break;
					case 27:
						blade.moveBy(this.facingOffset(256), -1536);
						break;
					case 28:
						blade.moveBy(this.facingOffset(1280), -1536);
						break;
					case 29:
						this.setEffect(4, 24);
						blade.moveBy(this.facingOffset(3840), -1536);
						break;
					case 53:
						// setPosition from the stored fixed position undoes the pixel jitter of
						// ticks 29 to 52.
						this.target.setPosition(this.target.fixedX, this.target.fixedY);
						blade.moveBy(this.facingOffset(768), 1280);
						break;
					case 54:
						blade.moveBy(this.facingOffset(256), 1280);
						break;
					case 55:
						blade.moveBy(0, 2048);
						break;
					case 56:
						blade.moveBy(this.facingOffset(-768), 1280);
						break;
					case 57:
						blade.moveBy(this.facingOffset(-1536), 1280);
						break;
					case 58:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						this.world.remove(2, blade);
						blade = null;
						break;
					case 66:
						this.player.delay = 4;
						break;
					case 70:
						this.player.delay = 14;
				}

				if (blade != null) {
					blade.animate();
				}

				if (this.actionTimer >= 25 && this.actionTimer <= 29
						|| this.actionTimer >= 53
						&& this.actionTimer <= 59) {
					this.target.applyVelocity();
					this.target.animate();
					this.target.animate();
					this.target.vy += 512;
				}

				if (this.actionTimer >= 29 && this.actionTimer < 53) {
					// While shaking, only the pixel position gets a random ±2 offset. fixedX and
					// fixedY stay put so tick 53 can restore them.
					this.target.x = (short) (MathUtil
							.toInt(this.target.fixedX) + Screen.random(-2, 2));
					this.target.y = (short) (MathUtil
							.toInt(this.target.fixedY) + Screen.random(-2, 2));
					if (this.actionTimer % 2 == 0) {
						this.spawnParticle(5, this.target.fixedX,
								this.target.fixedY - 6144,
								Screen.random(0, 1) << 1);
					} else {
						this.spawnEffect(7, this.target.x
								+ Screen.random(-10, 10) << 8,
								this.target.y - 20 + Screen.random(-10, 10) << 8,
								0, 3);
					}

					Sound.play(0);
				}

				if (this.actionTimer > 70 && this.actionTimer < 80
						&& this.actionTimer % 3 == 0) {
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424,
							this.target.transform, 3);
				}
				return;
			case 14:
				switch (this.actionTimer) {
					case 0:
						this.player.delay = 4;
						this.player.moveBy(0, -7168);
						this.target.setAnimation(0);
						break;
					case 4:
						this.player.moveBy(0, 1280);
						break;
					case 5:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 7:
						Sound.play(2);
						break;
					case 9:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 17:
						Sound.play(0);
						this.setEffect(3, 2);
						this.player.delay = 10;
						this.spawnParticle(3, this.player.fixedX,
								this.player.fixedY - 2304, this.player.transform);
						break;
					case 27:
						this.player.delay = 4;
						break;
					case 31:
						this.player.moveBy(0, 768);
						break;
					case 34:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 42:
						this.player.delay = 4;
						break;
					case 46:
						this.player.delay = 4;
				}

				// Ticks 27 to 30 let the player drop under gravity after the raised strike.
				if (this.actionTimer >= 27 && this.actionTimer < 31) {
					this.player.vy += 512;
					this.player.applyVelocity();
				}

				if (this.actionTimer >= 17 && this.actionTimer < 46
						&& this.actionTimer % 3 == 0) {
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424,
							this.player.transform, 3);
				}
				return;
			case 13:
				switch (this.actionTimer) {
					case 1:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 3:
						Sound.play(2);
						break;
					case 5:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 13:
						Sound.play(0);
						this.setEffect(3, 2);
						this.player.delay = 10;
						this.spawnParticle(2, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						target.setAnimationAt(4, 0);
						break;
					case 25:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 33:
						this.player.delay = 4;
						break;
					case 37:
						this.player.delay = 4;
				}

				if (this.actionTimer >= 13 && this.actionTimer < 37
						&& this.actionTimer % 3 == 0) {
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424,
							this.player.transform, 3);
				}
				return;
			case 12:
				switch (this.actionTimer) {
					case 0:
						this.player.vx = this.facingOffset(-2048);
						this.world.move(this.player, -1, false);
						break;
					case 1:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						this.target.setAnimationAt(4, 0);
						break;
					case 3:
						Sound.play(2);
						break;
					case 5:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 14:
						Sound.play(0);
						this.setEffect(3, 2);
						this.player.delay = 10;
						this.spawnParticle(3, this.player.fixedX + this.facingOffset(1280),
								this.player.fixedY - 7168, this.player.transform);
						break;
					case 26:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 34:
						this.player.delay = 4;
						break;
					case 38:
						this.player.delay = 4;
				}

				if (this.actionTimer >= 14 && this.actionTimer < 38
						&& this.actionTimer % 3 == 0) {
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424,
							this.target.transform, 3);
				}
				return;
			case 19:
				switch (this.actionTimer) {
					case 0:
						this.player.delay = 2;
						this.player.moveBy(0, -7168);
						this.target.setAnimationAt(4, 7);
						break;
					case 2:
						this.player.delay = 4;
						this.player.moveBy(0, 1280);
						break;
					case 6:
						this.player.moveBy(0, -1280);
						break;
					case 7:
						this.player.moveBy(this.facingOffset(-1792), -3328);
						break;
					case 8:
						this.player.moveBy(this.facingOffset(-2560), 1024);
						// Tick 8 knocks the target upward and resets it, while the player's
						// offsets over ticks 7 to 12 trace a hop backward.
						this.target.vy = -2304;
						this.target.reset();
						break;
					case 9:
						this.player.moveBy(this.facingOffset(-4864), 1792);
						break;
					case 10:
						this.player.moveBy(this.facingOffset(-768), 3584);
						break;
					case 11:
						this.player.moveBy(this.facingOffset(-1024), 1536);
						break;
					case 12:
						this.player.moveBy(this.facingOffset(-768), 2560);
						break;
					case 13:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 15:
						Sound.play(2);
						break;
					case 17:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 25:
						this.spawnParticle(2, this.target.fixedX,
								this.player.fixedY - 5120, 0);
						this.setEffect(3, 2);
						Sound.play(0);
						break;
					case 27:
						this.setEffect(1, 27);
						break;
					case 28:
						this.player.delay = 10;
						break;
					case 29:
						setSpeed(this.player, 768);
						break;
					case 40:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 48:
						this.player.delay = 4;
						break;
					case 52:
						Sound.play(4);
						this.player.delay = 12;
						break;
					case 62:
						this.spawnEffect(5, this.target.fixedX,
								this.target.fixedY - 7424,
								this.target.transform, 3);
				}

				// Ticks 25 to 28 step the player forward, 20 pixels and then 3 pixels per tick.
				if (this.actionTimer >= 25 && this.actionTimer <= 26) {
					this.player.moveBy(this.facingOffset(5120), 0);
				}

				if (this.actionTimer >= 27 && this.actionTimer <= 28) {
					this.player.moveBy(this.facingOffset(768), 0);
				}

				if (this.actionTimer >= 52 && this.actionTimer < 56) {
					this.spawnEffect(6, this.target.x + Screen.random(-5, 5) << 8,
							this.target.y - 20 + Screen.random(-10, 10) << 8,
							0, 3);
				}

				if (this.actionTimer >= 29 && this.actionTimer <= 33) {
					this.world.move(this.player, -1, false);
				}

				if (this.actionTimer >= 8 && this.actionTimer <= 13
						|| this.actionTimer >= 23
						&& this.actionTimer <= 26) {
					this.target.applyVelocity();
					this.target.animate();
					this.target.vy += 512;
				}
				return;
			case 18:
				switch (this.actionTimer) {
					case 0:
						this.player.moveBy(this.facingOffset(-3840), 0);
						break;
					case 1:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 3:
						Sound.play(2);
						break;
					case 5:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 13:
						// Ticks 13 to 43 turn on the afterimage trail while the player dashes 15
						// pixels (3840) per tick through the target.
						this.turboMode = true;
						this.player.delay = 31;
						this.target.setAnimationAt(4, 0);
						break;
					case 44:
						this.turboMode = false;
						this.player.delay = 7;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 51:
						this.spawnParticle(2, this.target.fixedX,
								this.target.fixedY - 5120, 0);
						this.setEffect(3, 2);
						Sound.play(0);
						break;
					case 53:
						this.setEffect(1, 13);
						break;
					case 54:
						this.player.delay = 10;
						break;
					case 55:
						setSpeed(this.player, 768);
						break;
					case 66:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 74:
						this.player.delay = 4;
						break;
					case 78:
						Sound.play(4);
						this.player.delay = 12;
						break;
					case 88:
						this.spawnEffect(5, this.target.fixedX,
								this.target.fixedY - 6144,
								this.target.transform, 3);
				}

				if (this.actionTimer >= 51 && this.actionTimer <= 52) {
					this.player.moveBy(this.facingOffset(3072), 0);
				}

				if (this.actionTimer >= 53 && this.actionTimer <= 54) {
					this.player.moveBy(this.facingOffset(768), 0);
				}

				if (this.actionTimer >= 13 && this.actionTimer < 44) {
					this.player.moveBy(this.facingOffset(3840), 0);
					// Four-beat cycle from tick 13. Beat 1 (ticks 13, 17 and on) lands a hit with
					// a flash, beat 3 turns the player, and beat 0 turns the target.
					int beat = (this.actionTimer - 13 + 1) % 4;
					Sound.play(0);
					if (beat == 0) {
						this.target.applyTransform(2);
					} else if (beat == 1) {
						this.spawnParticle(Screen.random(0, 2) == 0 ? 2 : 3,
								this.target.fixedX,
								this.target.fixedY - 5120,
								Screen.random(0, 1) << 1);
						this.spawnEffect(7, this.target.x + Screen.random(-5, 5) << 8,
								this.target.y - 20 + Screen.random(-10, 10) << 8,
								0, 3);
						this.setEffect(3, 2);
					} else if (beat == 3) {
						this.player.applyTransform(2);
					}
				}

				if (this.actionTimer >= 55 && this.actionTimer <= 59) {
					this.world.move(this.player, -1, false);
				}

				if (this.actionTimer >= 78 && this.actionTimer < 82) {
					this.spawnEffect(6, this.target.x + Screen.random(-5, 5) << 8,
							this.target.y - 20 + Screen.random(-10, 10) << 8,
							0, 3);
				}
				return;
			case 16:
				switch (this.actionTimer) {
					case 0:
						this.player.moveBy(0, -6400);
						break;
					case 1:
						this.player.delay = 4;
						break;
					case 5:
						this.player.delay = 12;
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						this.spawnParticle(0, this.player.fixedX,
								this.player.fixedY - 5120, 2);
						break;
					case 7:
						Sound.play(2);
						break;
					case 9:
						this.spawnParticle(1, this.player.fixedX,
								this.player.fixedY - 5120, 0);
						break;
					case 17:
						Sound.play(0);
						this.setEffect(3, 2);
						this.player.delay = 10;
						this.spawnParticle(2, this.player.fixedX,
								this.player.fixedY - 2048, this.player.transform);
						break;
					case 27:
						this.player.delay = 4;
						break;
					case 31:
						this.player.moveBy(0, 1280);
						break;
					case 34:
						Sound.play(3);
						this.player.delay = 6;
						this.spawnParticle(4, this.player.fixedX,
								this.player.fixedY - 8960, this.player.transform);
						break;
					case 42:
						this.player.delay = 4;
						break;
					case 46:
						this.player.delay = 4;
				}

				if (this.actionTimer >= 27 && this.actionTimer < 31) {
					this.player.vy += 512;
					this.player.applyVelocity();
				}

				// Sparks in both directions every third tick.
				if (this.actionTimer >= 17 && this.actionTimer < 46
						&& this.actionTimer % 3 == 0) {
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424, 0, 3);
					this.spawnEffect(5, this.target.fixedX,
							this.target.fixedY - 7424, 2, 3);
				}
				return;
			default:
				return;
		}
	}

	private final void tickEffect() {
		// effectType clears one tick after effectTimer reaches 0. setEffect(3, 2) therefore
		// shows white exactly once, on the tick the timer passes 2.
		if (this.effectTimer > 0) {
			--this.effectTimer;
		} else {
			this.effectType = 0;
		}

	}

	private final void setEffect(int type, int duration) {
		this.effectType = (byte) type;
		this.effectTimer = (byte) duration;
	}

	/**
	 * Returns the move id and sets target from the first eligible enemy in getActors(0) order:
	 * types 8, 9, 10 and 12 without bit 256. No match gives -1 and a null target.
	 */
	private byte findTarget() {
		Sprite[] actors = this.world.getActors(0);
		for (int index = 0; index < actors.length; ++index) {
			Sprite actor = actors[index];
			if ((actor.type == 8 || actor.type == 9 || actor.type == 10 || actor.type == 12) && !Screen
					.hasBits(actor.flags[0], 256)) {
				int distanceX = Math.abs(actor.x - this.player.x);
				int distanceY = actor.y - this.player.y;
				// Behind the enemy: same facing, same y, under 20 pixels ahead of the player.
				// Under 15 pixels with move bit 32768 gives 15, otherwise 12.
				if (actor.facing == this.player.facing && this.player.y == actor.y && distanceX < 20 && (this.player.facing == 2
						? this.player.x <= actor.x
						: this.player.x >= actor.x)) {
					this.target = actor;
					if (distanceX < 15 && Screen.hasBits(this.flags, 32768)) {
						return 15;
					}
					return 12;
				}

				if (actor.facing != this.player.facing && this.player.y == actor.y && distanceX < 20 && (this.player.facing == 2
						? this.player.x <= actor.x
						: this.player.x >= actor.x)) {
					this.target = actor;
					// Face to face under 10 pixels gives 18 only if a 61-pixel strip around the
					// player at body height is free and there is floor 30 pixels to each side.
					// Otherwise 13.
					if (distanceX < 10 && Screen
							.hasBits(this.flags, 262144) && !this.isBlocked(this.player, -30, this.player.boxes.getTop(0), 61, this.player.boxes.getHeight(0)) && this
							.isBlocked(this.player, -30, this.player.boxes.getTop(0) + this.player.boxes.getHeight(0), 1, 1) && this
							.isBlocked(this.player, 30, this.player.boxes.getTop(0) + this.player.boxes.getHeight(0), 1, 1)) {
						return 18;
					}

					return 13;
				}

				// An enemy 26 to 65 pixels below and under 15 pixels across gives 14, except
				// within 5 pixels, where 19 or 16 may apply instead.
				if (distanceX < 15 && distanceY >= 26 && distanceY < 66) {
					this.target = actor;
					if (distanceX >= 5 || !Screen.hasBits(this.flags, 589824)) {
						return 14;
					}

					if (distanceY < 46 && Screen
							.hasBits(this.flags, 524288) && !this.isBlocked(this.target, this.player.facing == 2 ? -61 : 0, this.target.boxes.getTop(0), 62, this.target.boxes.getHeight(0)) && this
							.isBlocked(this.target, this.facingOffset(-61), this.target.boxes.getTop(0) + this.target.boxes.getHeight(0), 1, 1) && this
							.isBlocked(this.target, this.facingOffset(15), this.target.boxes.getTop(0) + this.target.boxes.getHeight(0), 1, 1)) {
						return 19;
					}

					if (Screen.hasBits(this.flags, 65536)) {
						return 16;
					}
				}
			}
		}

		this.target = null;
		return -1;
	}

	/**
	 * Reuses the probe sprite's box 0 as a scratch rectangle. Values are cast to byte, so
	 * offsets must stay within -128..127.
	 */
	private boolean isBlocked(Sprite sprite, int left, int top, int width, int height) {
		// Box 0 is given type 3 for every query. Coordinates are pixel offsets from the sprite,
		// placed at the sprite's position.
		this.probe.boxes.types[0] = 3;
		this.probe.boxes.points[0][0] = (byte) left;
		this.probe.boxes.points[0][1] = (byte) top;
		this.probe.boxes.points[0][2] = (byte) width;
		this.probe.boxes.points[0][3] = (byte) height;
		this.probe.setPosition(sprite.fixedX, sprite.fixedY);
		return this.world.collides(this.probe, 0, 3, true);
	}

	/**
	 * Reports whether anything solid lies between two points. Layer 0 sprites are checked first,
	 * then the map tiles covered by the points' bounding box.
	 */
	private boolean hitsTile(int x1, int y1, int x2, int y2) {
		for (int index = this.world.layers[0].length - 1; index >= 0; --index) {
			Sprite solid = this.world.layers[0][index];
			// Box 0 of a solid sprite always blocks. Box 1 blocks only when y1 < y2, so it acts
			// one-way.
			if (ShapeSet.rectIntersects(solid.boxes.getLeft(0)
					+ solid.x, solid.boxes.getTop(0) + solid.y, solid.boxes.getWidth(0),
					solid.boxes.getHeight(0), x1, y1, x2, y2)) {
				return true;
			}

			if (solid.boxes.count > 1 && ShapeSet.rectIntersects(solid.boxes.getLeft(1)
					+ solid.x, solid.boxes.getTop(1) + solid.y, solid.boxes.getWidth(1),
					solid.boxes.getHeight(1), x1, y1, x2, y2) && y1 < y2) {
				return true;
			}
		}

		int firstColumn;
		int rightX;
		// Orders the ends, converts them to tile indices, and clamps them to the map. For example,
		// x 50 and 10 with 16-pixel tiles give columns 0 to 3.
		if (x1 < x2) {
			firstColumn = x1 / this.world.tileWidth;
			rightX = x2;
		} else {
			firstColumn = x2 / this.world.tileWidth;
			rightX = x1;
		}
		int lastColumn = rightX / this.world.tileWidth;
		int firstRow;
		int bottomY;
		if (y1 < y2) {
			firstRow = y1 / this.world.tileHeight;
			bottomY = y2;
		} else {
			firstRow = y2 / this.world.tileHeight;
			bottomY = y1;
		}
		int lastRow = bottomY / this.world.tileHeight;
		if (firstColumn < 0) {
			firstColumn = 0;
		}

		if (lastColumn >= this.world.columns) {
			lastColumn = this.world.columns - 1;
		}

		if (firstRow < 0) {
			firstRow = 0;
		}

		if (lastRow >= this.world.rows) {
			lastRow = this.world.rows - 1;
		}

		int left = firstColumn * this.world.tileWidth;
		int top = firstRow * this.world.tileHeight;
		for (int row = firstRow; row <= lastRow; ++row) {
			int tileX = left;
			for (int column = firstColumn; column <= lastColumn; ++column) {
				int tile = this.world.tileAt(column, row);
				// Tile type bit 1 always blocks and bit 2 blocks only when y1 < y2. The tile's box
				// comes from its own tile set, or the default set when the cell has none.
				if ((this.world.tileSets[0].types[tile] & 3) != 0) {
					int tileSet;
					if ((tileSet = this.world.tileSetAt(column, row)) == 0 && !this.world.hasTileSet(column, row)) {
						tileSet = this.world.defaultTileSetAt(column, row);
					}

					if (ShapeSet.rectIntersects(this.world.tileSets[tileSet].getLeft(tile) + tileX,
							this.world.tileSets[tileSet].getTop(tile) + top, this.world.tileSets[tileSet].getWidth(tile),
							this.world.tileSets[tileSet].getHeight(tile), x1, y1, x2, y2)
							&& ((this.world.tileSets[0].types[tile] & 1) != 0
							|| (this.world.tileSets[0].types[tile] & 2) != 0
							&& y1 < y2)) {
						return true;
					}
				}

				tileX += this.world.tileWidth;
			}

			top += this.world.tileHeight;
		}

		return false;
	}

	private final void setFlagsMasked(Sprite sprite, int value) {
		// Only the player's flags pass through flagMask. Enemies take values unchanged.
		if (sprite == this.player) {
			value &= this.flagMask;
		}

		sprite.flags[0] = value;
	}

	private final void addFlags(Sprite sprite, int value) {
		if (sprite == this.player) {
			value &= this.flagMask;
		}

		sprite.flags[0] |= value;
	}

	/**
	 * Unmasked: clearFlags(s, -513) clears every bit except 512, because ~(-513) is 512.
	 */
	private static void clearFlags(Sprite sprite, int value) {
		sprite.flags[0] &= ~value;
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	private int facingOffset(int offset) {
		return facingOffset(this.player, offset);
	}

	private static int facingOffset(Sprite sprite, int offset) {
		// Facing 2 keeps the offset, and the other facing mirrors it.
		if (sprite.facing == 2) {
			return offset;
		} else {
			return -offset;
		}
	}

	private static void setSpeed(Sprite sprite, int speed) {
		sprite.vx = sprite.facing == 2 ? speed : -speed;
	}

	/**
	 * Effects are copies of prototype 7 in layer 7, where updateEffect removes them once their
	 * animation ends. A depth of 0 or less keeps the prototype's depth.
	 */
	private void spawnEffect(int kind, int x, int y, int transform, int depth) {
		Sprite effect = this.world.prototypes[7].copy();
		effect.setAnimation(kind);
		effect.setPosition(x, y);
		effect.applyTransform(transform);
		if (depth > 0) {
			effect.depth = (byte) depth;
		}

		this.world.add(7, effect);
	}

	private void spawnParticle(int kind, int x, int y, int transform) {
		spawnEffect(kind, x, y, transform, -1);
	}

	private void spawnBurst(int kind, int count, int x, int y) {
		// Pieces above kind 1 fan upward in count equal slices of 100 starting at 40. For example,
		// count 4 gives slices of 25, so angles run from 40 to 140, with random speeds of 10 to
		// 20.
		int spread = 100 / count;

		for (int index = 0; index < count; index++) {
			Sprite piece = this.world.prototypes[2].copy();
			if (kind > 1) {
				piece.depth = 10;
				int angle = Screen.random(0, spread) + index * spread + 40 << 8;
				int speed = Screen.random(10, 20);
				piece.vx = speed * MathUtil.cos(angle);
				piece.vy = -speed * MathUtil.sin(angle);
				piece.setPosition(x, y);
			} else {
				// A low-kind piece is rerolled within ±16 pixels until it neither touches the
				// player nor sits in a solid. After 33 rolls it stays where the enemy fell.
				int tries = 33;
				do {
					piece.setPosition(x + (Screen.random(-16, 16) << 8),
							y);
				} while ((World.overlaps(this.player, 0, piece, 0, false) || this.world
						.collides(piece, 0, 1, false)) && --tries > 0);
				if (tries == 0) {
					piece.setPosition(x, y);
				}
			}

			this.world.add(5, piece);
		}

	}

	private void maybeDropCoin(Sprite sprite) {
		// Rolls under 5 on Screen.random(0, 100). The coin appears 10 pixels above the sprite's y.
		if (Screen.random(0, 100) < 5) {
			this.spawnBurst(1, 1, sprite.fixedX, sprite.y - 10 << 8);
		}

	}

	private void startHighlight(int index) {
		this.highlightIndex = (byte) index;
		this.highlightTimer = 0;
	}

	private void alertEnemies() {
		Sprite[] actors = this.world.getActors(0);
		int index = actors.length - 1;

		while (index >= 0) {
			Sprite actor = actors[index--];
			if ((actor.type == 8 || actor.type == 9 || actor.type == 10 || actor.type == 12) && !Screen.hasBits(actor.flags[0], 256)) {
				// Wakes enemies in states 1, 11, 12 and 13 into attack. Others, including
				// suspicion and chasing, keep their states.
				if (actor.state == 12) {
					actor.nextState = 3;
				} else if (actor.state == 1) {
					actor.nextState = 3;
				} else if (actor.state == 11) {
					actor.nextState = 3;
				} else if (actor.state == 13) {
					actor.nextState = 3;
				}
			}
		}
	}

	private void updateSlide() {
		// Two-field handshake. Writers set nextSlideState, and here it is moved into slideState
		// with slideTime reset, so a change takes effect on the next update. slideState 3 slides
		// the black bars in, 1 means fully in, 2 slides them out, and 0 means fully out.
		if(nextSlideState != -1) {
			slideTime = 0;
			slideState = nextSlideState;
			nextSlideState = -1;	
		}				
		switch(slideState) {
		case 2:
			// Sliding out moves the status bar back up 4 pixels per step. Offsets start at 0 and
			// change by 3, so 13 steps each way put the bar back where it started.
			if (slideOffset > 0) {
				slideOffset -= 3;
				if (statusBar != null) {
					statusBar.moveBy(0, -1024);
				}
			}
			if (slideOffset <= 0) {
				nextSlideState = 0;
				// side returns to top and bottom only when the bars are fully out, so a vertical
				// pair stays vertical while it slides out.
				side = 0;
			}
			break;
		case 3:
			// The bars grow 3 pixels per tick until they reach 38, the same height the dialog
			// strip uses in paint. The status bar moves down 4 pixels per tick (1024 in 8.8 fixed
			// point) alongside them.
			if (slideOffset < 38) {
				slideOffset += 3;
				if (statusBar != null) {
					statusBar.moveBy(0, 1024);
				}
			}
			if (slideOffset >= 38) {
				nextSlideState = 1;
			}
			break;
		default: break;
		}
		slideTime++;
	}

	/**
	 * One move with a downward speed of 16 pixels (4096), used to seat a sprite on the ground when
	 * it spawns.
	 */
	private void dropToGround(Sprite sprite) {
		sprite.vy = 4096;
		this.world.move(sprite, -1, true);
	}
}
