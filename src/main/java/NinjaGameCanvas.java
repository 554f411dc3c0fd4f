/*
 * Runs a portrait 240 by 320 game screen on its own thread: a loop of about 20 frames a second
 * reads the latest input, advances the current state and repaints. The int state selects the mode:
 * 0 hands input and drawing to the MenuScreen, 5 shows a start prompt over the play field, 1 is
 * play and 4 is the end screen. Key and pointer callbacks only store a normalized keyCode or swipe
 * points, or change state; run consumes them, and paint draws from the same fields. During play
 * the loop turns elapsed time into a stage and cooldown, launches BladeTrap patterns aimed at the
 * ninja, shakes the stick on dodges and hits, and passes the current sprite to checkCollision.
 * setState(5) must run before play or the prompt is drawn, because it loads the play images,
 * builds the buttons and resets player and traps.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class NinjaGameCanvas extends Canvas implements Runnable {
    
    /**
     * Receives the vibrate and vibrateLow calls made on poses, taps and lost lives.
     */
    NinjaMidlet midlet;
    private NumberRenderer textRenderer;
    /**
     * Owns state 0 entirely; its state, soundOn, inGame and menuBackground fields are read or
     * written from this class.
     */
    MenuScreen screen;
    /**
     * The run loop keeps going only while the thread running it is this one.
     */
    private Thread gameThread;
    /**
     * Milliseconds the current frame took, used to pad each frame out to 50 ms.
     */
    private long frameDuration;
    private long frameStart;
    /**
     * Current mode: 0 menu, 1 play, 4 end screen, 5 start or continue prompt; written by setState,
     * or directly by enterContinueState.
     */
    private int state;
    // The start prompt: its entry loads the play images and the stick and resets the game.
    static final int MAIN_GAME_STATE = 5;
    /**
     * Used only to centre the prompt image; set once to the view size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Latest input as an internal code: a digit key or keyLeftSoft/keyRightSoft. run acts on it
     * once and clears it every frame, and keyReleased clears it too, so holding a key does not
     * repeat an action.
     */
    int keyCode = 0;
    /**
     * Internal codes for the two soft keys; keyPressed maps raw soft-key, star, pound and some
     * other codes onto these values.
     */
    int keyLeftSoft = 6;
    int keyRightSoft = 7;
    /**
     * Counts frames run in portrait view; it gates leaving the splash once past 60 and end-screen
     * key input once past 10.
     */
    int frameCount;
    /**
     * Size of the drawn area; paint clips to it and resetGame centres the stick in it.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Background for play, the prompt and the end screen. Its being null is what makes setState(5)
     * load every play image and build the buttons.
     */
    private Image menuBackground;
    /**
     * Start or continue prompt, picked for touch or keypad; a held image 457 pixels wide is kept
     * rather than reloaded.
     */
    private Image touchPrompt;
    private Image loseImage;
    private Button homeButton;
    private Button againButton;
    private Button menuButton;
    /**
     * End-screen choice: 0 plays again through setState(5), 1 returns to the menu through
     * stopSounds.
     */
    private int selectedOption;
    private Image stickImage;
    private Image timeIcon;
    private Image lifeIcon;
    private Image bloodIcon;
    private Image survivedImage;
    /**
     * Ninja animation: pose selects one of six sprite arrays and the matching indexN the frame
     * within it; baseX and baseY, offset by 15 and 30, give the point traps aim at.
     */
    NinjaSprites player;
    /**
     * Remaining lives, 3 at reset; restoreLife caps it at 3 and loseLife can take it to zero or
     * below.
     */
    private int lives;
    /**
     * Resting top-left of the stick image; drawX and drawY return here whenever no shake is
     * running.
     */
    private int playerX;
    private int playerY;
    /**
     * Where the stick is drawn this frame, offset from playerX/playerY by the dodge and hit
     * shakes.
     */
    private int drawX;
    private int drawY;
    /**
     * Frames since a hit or jump shake began; the shake ends once it passes 6.
     */
    private int hitTimer;
    /**
     * Frames since a dodge began; the shake ends once it passes 4.
     */
    private int dodgeTimer;
    /**
     * The ninja and the trap object are created at drawY minus this, 62 pixels at reset.
     */
    private int playerOffsetY;
    private boolean dodging;
    private boolean hit;
    /**
     * Shake direction shared by the dodge and hit shakes; toggled on every even timer value.
     */
    private boolean flip;
    private BladeTrap attacks;
    
    /**
     * Play time in ms, added to only in state 1, so menu, prompt and end-screen time is not
     * counted.
     */
    private int elapsedMs;
    /**
     * Time of the last play tick; refreshed on entering state 1 and in landscape so a gap is not
     * added to elapsedMs.
     */
    private long lastTickTime;
    private int minutes;
    private int seconds;
    /**
     * Seconds shown on the end screen; it climbs by one per paint up to seconds to animate the
     * result.
     */
    private int displaySeconds;
    /**
     * Idle frames counted since the last launch; a pattern starts on the first frame it exceeds
     * cooldownLimit.
     */
    private int cooldown;
    private int cooldownLimit;
    /**
     * Difficulty 1..6 from elapsed time; each stage has its own pattern set and speed ranges.
     */
    private int stage;
    /**
     * Frames on the end screen; under 31 the time counts up and the buttons are hidden and
     * ignored.
     */
    private int endTimer;
    
    private Player hitSound;
    private Player beepSound;
    private boolean gameOver;
    /**
     * Frames of play since gameOver; once past 20 the end screen is entered.
     */
    private int gameOverTimer;
    /**
     * Touch point where a swipe began; dragX/dragY hold the last dragged point.
     */
    private int pressX;
    private int pressY;
    private int dragX;
    private int dragY;
    private int swipeAngle;
    /**
     * Distance from press to last drag point; a release counts as a swipe only when this exceeds
     * 20, otherwise as a tap.
     */
    private int swipeLength;
    /**
     * Swipe action for handleSwipe: 0 left, 1 right, 2 up, 3 down, -1 none.
     */
    private int swipeDirection;
    /**
     * Random pattern index drawn every play frame; only the draw on a launch frame has an effect.
     */
    private int attackType;
    
    private Random random;
    
    // sin(n degrees) * 16384 for n = 0..90.
    private static short[] sineTable = new short[]{
    	0, 286, 572, 857, 1143, 1428, 1713, 1997, 
	2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 
	4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 
	6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 
	8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 
	10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 
	12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 
	13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 
	14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 
	15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 
	16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 
	16374, 16382, 16384
    };
    
    // tan(n degrees) * 1024 for n = 0..45, used for the arctangent lookup.
    private static short[] atanTable = new short[]{
   		0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274,
		294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591,
		615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989,
		1024
    };
    
    /**
     * Fixes the view at 240 by 320 whatever the device size. The menu screen is built and the
     * splash loaded before the thread starts, because run reaches screen.onKey in state 0 on its
     * first frame.
     */
    public NinjaGameCanvas(NinjaMidlet midlet) {
        attackType = 0;
        random = new Random();
        setFullScreenMode(true);
        this.midlet = midlet;
        viewWidth = 240;
        viewHeight = 320;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.textRenderer = new NumberRenderer();
        this.screen = new MenuScreen(this, this.textRenderer);
        this.screen.loadSplash();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
    
    /**
     * Shows the prompt over the stopped game without resetting it: state is set directly, so no
     * images load and elapsedMs, lives and traps stay as they were. Pressing 5 or releasing a
     * touch then calls setState(1), which refreshes lastTickTime so the pause is not counted. It
     * relies on setState(5) having loaded the play images earlier; a failed prompt load is ignored
     * and the old image kept.
     */
    public final void enterContinueState() {
    	if(this.touchPrompt == null || this.touchPrompt.getWidth() != 457) {
    		try {
				if(hasPointerEvents()) {
					touchPrompt = Image.createImage("/res/touchToContinue.png");
				} else {
					touchPrompt = Image.createImage("/res/touchToContinue2.png");
				}
			} catch (Exception e) {}
    	}
    	
        state = 5;
    }
    
    /**
     * Puts a new game at its start values. stickImage must already be loaded, as setState(5) does
     * just before, since its width centres the stick: with a 40-pixel-wide image, drawX = (240 -
     * 40) >> 1 = 100 and drawY = 320 - 90 = 230, so player and traps start at (95, 168).
     */
    public final void resetGame() {
    	// Loads the start prompt by the same rule as enterContinueState: only when none is held or
    	// the held one is not 457 pixels wide.
    	if(this.touchPrompt == null || this.touchPrompt.getWidth() != 457) {
    		try {
				if(hasPointerEvents()) {
					touchPrompt = Image.createImage("/res/touchToStart.png");
				} else {
					touchPrompt = Image.createImage("/res/touchToStart2.png");
				}
			} catch (Exception e) {}
    	}
    	
        stage = 1;
        gameOverTimer = 0;
        gameOver = false;
        drawX = (viewWidth - stickImage.getWidth()) >> 1;
        drawY = viewHeight - 90;
        hitTimer = 0;
        dodgeTimer = 0;
        hit = false;
        dodging = false;
        flip = false;
        playerOffsetY = 62;
        playerX = drawX;
        playerY = drawY;
        // The player and trap objects are made once and reset on later games, so their sprites are
        // not loaded again.
        if(this.player == null) {
        	this.player = new NinjaSprites(drawX - 5, drawY - playerOffsetY, 0);
        } else {
        	player.reset();
        	player.active = false;
        	player.setPose(0);
        }
        lives = 3;
        if(attacks == null) {
        	attacks = new BladeTrap(this, drawX - 5, drawY - playerOffsetY);
        } else {
        	attacks.reset();
        }
        // Clearing the clock, stage cooldown and display counter restarts difficulty at stage 1.
        elapsedMs = 0;
        displaySeconds = 0;
        seconds = 0;
        minutes = 0;
        cooldownLimit = 0;
        cooldown = 0;
    }
    
    /**
     * Runs the entry work for a state, then stores it; state keeps its old value while resetGame
     * and the loads run. Values with no case only store the number.
     */
    public final void setState(int num) {
        switch(num) {
        default:
            break;
        case 0:
        	this.screen.loadMenu();
            break;
        // End screen: the counter restarts so the survived time counts up from 0; minutes and
        // seconds are kept as the final time.
        case 4:
        	endTimer = 0;
        	selectedOption = 0;
        	stage = 1;
        	displaySeconds = 0;
            break;
        // Restarting the tick clock here means time spent on the prompt or menu is not added when
        // play begins or resumes.
        case 1: 
        	lastTickTime = System.currentTimeMillis();
            break;
        case 5:
        	screen.clearMenu();
        	// All play images and the three buttons are loaded once; if one image fails, later
        	// ones in the block stay null while the buttons are still built.
        	if(this.menuBackground == null) {
                try {
                    this.menuBackground = Image.createImage("/res/menu/menubg.jpg");
                    this.loseImage = Image.createImage("/res/lose.png");
                    this.timeIcon = Image.createImage("/res/game/time.png");
                    this.lifeIcon = Image.createImage("/res/game/lifeicon.png");
                    this.bloodIcon = Image.createImage("/res/game/bloodicon.png");
                    this.survivedImage = Image.createImage("/res/game/survived.png");
                } catch(IOException s) {
                    s.printStackTrace();
                }
                // The home icon sits near the bottom-right corner: x 240 - 42 = 198, y 320 - 33 =
                // 287.
                this.homeButton = new Button(this.viewWidth - 42, this.viewHeight-33, "/res/menu/homeIcon.png", "/res/menu/homeIcon2.png");
                this.againButton = new Button(60, 195, "/res/again0.png", "/res/again1.png");
                this.menuButton = new Button(96, 240, "/res/menu0.png", "/res/menu1.png");
            }
        	// The stick is loaded under its own check so resetGame can use its width.
        	if(stickImage == null) {
        		try {
        			this.stickImage = Image.createImage("/res/game/stick.png");
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	resetGame();
        	break;
        }
        state = num;
    }

    /**
     * Called when the canvas is hidden; only active play is paused to the menu.
     */
    protected final void hideNotify() {
        if(state == 1) {
        	pauseGame();
        }
    }
    
    /**
     * Plays only when sound is on; the player is created once and reused. A sound already playing
     * is not restarted. Errors are dropped so sound never stops the game.
     */
    private void playHitSound() {
    	if(this.screen.soundOn) {
    		try {
    			if(this.hitSound == null) {
    				 this.hitSound = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Misc-04.wav"), "audio/x-wav");   		
    			}
    			
        		if(this.hitSound.getState() != Player.STARTED) {
        			 this.hitSound.realize();
        			 this.hitSound.prefetch();
        			 this.hitSound.start();
        		}	
        	} catch (Exception e) {}
    	}
    	// Collection is requested after every call, with or without sound.
    	System.gc();
    }
    
    /**
     * Marks a game in progress on the menu screen and shows the menu; the play fields are kept, so
     * enterContinueState can resume them.
     */
    private void pauseGame() {
    	screen.inGame = true;
    	this.setState(0);
    }
    
    /**
     * Leaves the game: clears the in-game mark, stops and frees both players and returns to the
     * menu. The player objects are kept, so the next sound call realizes them again; errors here
     * are dropped.
     */
    private void stopSounds() {
    	screen.inGame = false;
		try {
			if(this.hitSound != null) {
				this.hitSound.stop();
				this.hitSound.deallocate();
			}
			if(this.beepSound != null) {
				this.beepSound.stop();
				this.beepSound.deallocate();
			}
		} catch (Exception e) {}
    	System.gc();
    	this.setState(0);
    }
    
    /**
     * No effect at 3 lives or after the game is lost, so a lost game cannot be revived.
     */
    public final void restoreLife(){
    	if(lives < 3 && gameOver == false) lives++;
    }
    
    /**
     * Vibrates and, with sound on, plays the beep at volume 50 of 100 unless it is already
     * playing. Any exception here, including one from the volume control, skips the beep but still
     * removes the life.
     */
    public final void loseLife()
    {
    	this.midlet.vibrate();
    	if(this.screen.soundOn) {
    		try {
    			if(this.beepSound == null) {
    				 this.beepSound = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Beep-05.wav"), "audio/x-wav");   		
    			}
    			
    			if(this.beepSound.getState() != Player.STARTED) {
    				 this.beepSound.realize();
    				 this.beepSound.prefetch();
                     VolumeControl vc = (VolumeControl)this.beepSound.getControl("VolumeControl");
                     vc.setLevel(50);
        			 this.beepSound.start();
        		}	
        	} catch (Exception e) {}
    	}
    	System.gc();
    	// gameOver latches once lives reach 0; only resetGame clears it. Further calls keep
    	// lowering lives, and the HUD shows blood in every slot for any count of 0 or less.
    	lives--;
        if (lives <= 0)
            gameOver = true;
    }
    
    /**
     * Frame loop. Each portrait frame first consumes keyCode in a switch on state, then clears it,
     * then advances the state, repaints and sleeps the rest of a 50 ms frame.
     */
    public final void run() {
        Thread t = Thread.currentThread();
        while (t == this.gameThread) {
        	frameStart = System.currentTimeMillis();
        	try {
        		// In landscape nothing advances and nothing sleeps; lastTickTime is kept current
        		// so the rotated time is not added to elapsedMs once portrait returns.
        		if(getWidth() != 240) {
        			lastTickTime = System.currentTimeMillis();
        		} else {
	                frameCount++;
	                switch(this.state){
	                case 0:
	                	// The menu screen gets the key every frame, 0 when nothing was pressed.
	                	this.screen.onKey(keyCode);
	                    break;
	                case 5:
	                	// On the prompt only 5, or fire mapped to 5, starts or resumes play.
	                	if(keyCode == Canvas.KEY_NUM5){
	                		setState(1);
	                	}
	                    break;
	                case 1:
	                    // The left soft key is matched here so it takes no action in play.
	                    if(keyCode == keyLeftSoft) {
	                    } else if(keyCode == keyRightSoft) {
	                        pauseGame();
	                    } else if(keyCode == Canvas.KEY_NUM2) {
	                    	swipeDirection = 2;
	                    	handleSwipe();
	                    } else if(keyCode == Canvas.KEY_NUM6) {
	                    	swipeDirection = 1;
	                    	handleSwipe();
	                    } else if(keyCode == Canvas.KEY_NUM8) {
	                    	swipeDirection = 3;
	                    	handleSwipe();
	                    } else if(keyCode == Canvas.KEY_NUM4) {
	                    	swipeDirection = 0;
	                    	handleSwipe();
	                    } else if(keyCode == Canvas.KEY_NUM5) {
	                    	  // 5 gives pose 2 with the hit shake, only from pose 0; a tap on the
	                    	  // screen does the same from pose 0 or 1.
	                    	  if(player.pose == 0) {
		                            player.setPose(2);
		                            midlet.vibrateLow();
		                            hit = true;
		                            hitTimer = 0;
		                            flip = false;
		                            playHitSound();
	                        }
	                    }
	                    break;
	                case 4:
	                    // Key input is read only after frameCount passes 10; touch releases on the
	                    // buttons arrive here as 5.
	                    if(frameCount > 10) {
	                        if(keyCode == Canvas.KEY_NUM5) {
	                        	if(selectedOption == 0) {
	                        		setState(5);
	                        	} else {
	                        		stopSounds();
	                        	}
	                        } else if(keyCode == Canvas.KEY_NUM2) {
	                            selectedOption = 0;
	                        } else if(keyCode == Canvas.KEY_NUM8) {
	                            selectedOption = 1;
	                        }
	                    }
	                    keyCode = 0;
	                    break;
	                default:
	                    break;
	                }
	                // Clearing here means one press acts on one frame only; keyRepeated is empty,
	                // so a held key is not repeated.
	                keyCode = 0;
	                // Second pass: per-frame updates that run whether or not a key was pressed.
	                switch(state) {
	                case 0:
	                	// Only the menu screen's splash sub-state needs a tick here; its other
	                	// states react to onKey and the pointer calls.
	                	switch(screen.state) {
	                	case 0:
	                		// Leaves the splash once frameCount passes 60. The splash
	                		// background is dropped before the menu state is set.
	                		if(frameCount > 60) {
	                			
	                    		screen.menuBackground = null;
	                    		screen.changeState(1);
	                    	}
	                		break;
	                	}
	                	break;
	                case 1:
	                	// Adds real time since the last tick, so the clock follows the wall clock
	                	// even when frames run long.
	                	long currentTimeMillis = System.currentTimeMillis();
	                    elapsedMs += currentTimeMillis - lastTickTime;
	                    lastTickTime = currentTimeMillis;
	                    // Example: elapsedMs 95500 gives 95 whole seconds, so minutes 1 and
	                    // seconds 35, which picks stage 3 and a limit of 25.
	                    minutes = (elapsedMs / 1000) / 60;
	                    seconds = (elapsedMs / 1000) % 60;
	                    // Stage bands: up to 0:30 is stage 1 (limit 35), 0:31 to 0:59 stage 2
	                    // (30), then one stage per minute, down to stage 6 (10) from 4:00 on. A
	                    // lower limit means a shorter wait between patterns.
	                    if (minutes == 0 && seconds <= 30) {
	                        stage = 1;
	                        cooldownLimit = 35;
	                    } else if (minutes == 0 && seconds > 30) {
	                        stage = 2;
	                        cooldownLimit = 30;
	                    } else if (minutes == 1) {
	                        stage = 3;
	                        cooldownLimit = 25;
	                    } else if (minutes == 2) {
	                        stage = 4;
	                        cooldownLimit = 20;
	                    } else if (minutes == 3) {
	                        stage = 5;
	                        cooldownLimit = 15;
	                    } else {
	                        stage = 6;
	                        cooldownLimit = 10;
	                    }

	                    // Each stage counts cooldown only on frames when all the listed trap flags
	                    // are true; stage 1 checks three flags, later stages six. A type is drawn
	                    // every frame and every drawn type has a case, so a pattern starts on the
	                    // first frame cooldown passes the limit and cooldown returns to 0. With
	                    // limit 35 and frames of at least 50 ms, that is 36 idle frames, about 1.8
	                    // s or more.
	                    switch (stage) {
	                        case 1:
	                            			if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle) {
	                     	cooldown++;
	                    }
	                     		
	                    			// Stage 1 has two patterns: 0 a single blade from the left, 1
	                    			// a pair from left and right.
	                    			attackType = randomBetween(0,2);
	                    			switch(attackType) {
	                    			case 0:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        // Blade patterns start from a point off the view: x
	                                        // -30 on the left or x 255 to the right of the 240
	                                        // wide view, at a random startY of 0..269. aim is the
	                                        // direction from there to the player point (baseX+15,
	                                        // baseY+30), and angleA adds -10..9 degrees of spread.
	                                        int startY = randomBetween(0,270);
	                                        int aim = pointAngle(-30,startY,(player.baseX + 15), player.baseY + 30);
	                                        int angleA = aim + randomBetween(-10,10);
	                                        int multiplierA = randomBetween(7,10);
	                                        // setupState takes a type, a flag and three groups of
	                                        // start x, start y, angle and multiplier; a single
	                                        // blade fills only the first group and passes zeros
	                                        // for the rest.
	                                        attacks.setupState(BladeTrap.TRAP_BLADE,false,-30,startY,angleA,multiplierA,0,0,0,0,0,0,0,0);
	                                    }
	                    				break;
	                    			case 1:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int startYA = randomBetween(0,270);
	                                        int aimA = pointAngle(-30,startYA,(player.baseX + 15), player.baseY + 30);
	                                        int angleA = aimA + randomBetween(-10,10);
	                                        int multiplierA = randomBetween(7,10);
	                                        int startYB = randomBetween(0,270);
	                                        // The second blade starts at x 255, right of the view,
	                                        // aimed at the same player point; its multiplier is 7
	                                        // or 8.
	                                        int aimB = pointAngle(255,startYB,(player.baseX + 15), player.baseY + 30);
	                                        int angleB = aimB + randomBetween(-10,10);
	                                        int multiplierB = randomBetween(7,9);
	                                        attacks.setupState(BladeTrap.TRAP_SPIKE,true,-30,startYA,angleA,multiplierA,255,startYB,angleB,multiplierB,0,0,0,0);
	                                    }
	                    				break;
	                    			}
	                    			break;
	                        case 2:
	                            if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle && attacks.leftSpikeDone && attacks.rightSpikeDone && attacks.finished) {
	                          cooldown++;
	                      	}
	                      			// Stage 2 uses only the setState patterns: 0 from the top, 1
	                      			// from the left, 2 from the right.
	                      			attackType = randomBetween(0,3);
	                      			switch (attackType) {
	                      			case 0:
	                      				if (cooldown > cooldownLimit) {
	                              cooldown = 0;
	                              // randomBetween excludes its upper bound, so this is 6 or 7.
	                              int multiplier = randomBetween(6,8);
	                              attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, false);
	                          }
	                      				break;
	                      			case 1:
	                      				if(cooldown > cooldownLimit) {
	                                          cooldown = 0;
	                                          // switchVal is 0 or 1, so the flag is false or true
	                                          // with even odds.
	                                          int switchVal = randomBetween(0,2);
	                                          int multiplier = randomBetween(7,9);
	                                          switch (switchVal) {
	                                          case 0:
	                                              attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                              break;
	                                          default:
	                                              attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                              break;
	                                          }
	                                      }
	                      				break;
	                      			case 2:
	                      				if(cooldown > cooldownLimit) {
	                                          cooldown = 0;
	                                          int switchVal = randomBetween(0,2);
	                                          int multiplier = randomBetween(7,9);
	                                          switch (switchVal) {
	                                          case 0:
	                                              attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                              break;
	                                          default:
	                                              attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                              break;
	                                          }
	                                      }
	                      				break;
	                      			}
	                      			break;
	                        case 3:
	                            if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle && attacks.leftSpikeDone && attacks.rightSpikeDone && attacks.finished) {
	                        cooldown++;
	                    }
	                    			// Stage 3 adds the three-blade blood pattern to the single,
	                    			// pair, side and top patterns; types 0..5 are drawn.
	                    			attackType = randomBetween(0,6);
	                    			switch(attackType)  {
	                    			case 0:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int startY = randomBetween(0,270);
	                                        int aim = pointAngle(-30,startY,(player.baseX + 15), player.baseY + 30);
	                                        int angleA = aim + randomBetween(-10,10);
	                                        int multiplierA = randomBetween(7,10);
	                                        attacks.setupState(BladeTrap.TRAP_BLADE,false,-30,startY,angleA,multiplierA,0,0,0,0,0,0,0,0);
	                                    }
	                    				break;
	                    			case 1:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int startYA = randomBetween(0,270);
	                                        int aimA = pointAngle(-30,startYA,(player.baseX + 15), player.baseY + 30);
	                                        int angleA = aimA + randomBetween(-10,10);
	                                        int multiplierA = randomBetween(7,10);
	                                        int startYB = randomBetween(0,270);
	                                        int aimB = pointAngle(255,startYB,(player.baseX + 15), player.baseY + 30);
	                                        int angleB = aimB + randomBetween(-10,10);
	                                        int multiplierB = randomBetween(7,9);
	                                        attacks.setupState(BladeTrap.TRAP_SPIKE,true,-30,startYA,angleA,multiplierA,255,startYB,angleB,multiplierB,0,0,0,0);
	                                    }
	                    				break;
	                    			case 2:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int startYA = randomBetween(0,270);
	                                        int aimA = pointAngle(255,startYA,(player.baseX + 15), player.baseY + 30);
	                                        int angleA = aimA + randomBetween(-10,10);
	                                        int multiplierA = randomBetween(7,10);
	                                        int startYB = randomBetween(0,270);
	                                        int aimB = pointAngle(-30,startYB,(player.baseX + 15), player.baseY + 30);
	                                        int angleB = aimB + randomBetween(-10,10);
	                                        int multiplierB = randomBetween(7,9);
	                                        int startYC = randomBetween(0,270);
	                                        int aimC = pointAngle(255,startYC,(player.baseX + 15), player.baseY + 30);
	                                        int angleC = aimC + randomBetween(-10,10);
	                                        int multiplierC = randomBetween(7,11);
	                                        // Blood pattern: blades from the right, the left and
	                                        // the right again, each aimed at the player with its
	                                        // own spread and multiplier.
	                                        attacks.setupState(BladeTrap.TRAP_BLOOD,true,255,startYA,angleA,multiplierA,-30,startYB,angleB,multiplierB,255,startYC,angleC,multiplierC);
	                                    }
	                    				break;
	                    			case 3:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int switchVal = randomBetween(0,2);
	                                        // Side patterns here use multiplier 9 or 10, up from 7
	                                        // or 8 in stage 2.
	                                        int multiplier = randomBetween(9,11);
	                                        switch (switchVal) {
	                                        case 0:
	                                            attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                            break;
	                                        default:
	                                            attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                            break;
	                                        }
	                                    }
	                    				break;
	                    			case 4:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int switchVal = randomBetween(0,2);
	                                        int multiplier = randomBetween(9,11);
	                                        switch (switchVal) {
	                                        case 0:
	                                            attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                            break;
	                                        default:
	                                            attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                            break;
	                                        }
	                                    }
	                    				break;
	                    			case 5:
	                    				if(cooldown > cooldownLimit) {
	                                        cooldown = 0;
	                                        int multiplier = randomBetween(9,11);
	                                        attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, true);
	                                    }
	                    				break;
	                    			}
	                    			break;
	                        case 4: 
	                            			if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle && attacks.leftSpikeDone && attacks.rightSpikeDone && attacks.finished) {
	                            cooldown++;
	                        }
	                            			// Stage 4 draws types 0..6; the pair is sent with its
	                            			// flag false, side patterns use 10 or 11, and the top
	                            			// pattern 11..13.
	                            			attackType = randomBetween(0,7);
	                            			switch(attackType)  {
	                            			case 0:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startY = randomBetween(0,270);
	                                            int aim = pointAngle(-30,startY,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aim + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(7,10);
	                                            attacks.setupState(BladeTrap.TRAP_BLADE,false,-30,startY,angleA,multiplierA,0,0,0,0,0,0,0,0);
	                                        }
	                            				break;
	                            			case 1:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startYA = randomBetween(0,270);
	                                            int aimA = pointAngle(-30,startYA,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aimA + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(7,10);
	                                            int startYB = randomBetween(0,270);
	                                            int aimB = pointAngle(255,startYB,(player.baseX + 15), player.baseY + 30);
	                                            int angleB = aimB + randomBetween(-10,10);
	                                            int multiplierB = randomBetween(7,9);
	                                            attacks.setupState(BladeTrap.TRAP_SPIKE,false,-30,startYA,angleA,multiplierA,255,startYB,angleB,multiplierB,0,0,0,0);
	                                        }
	                            				break;
	                            			case 2:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startYA = randomBetween(0,270);
	                                            int aimA = pointAngle(255,startYA,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aimA + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(7,10);
	                                            int startYB = randomBetween(0,270);
	                                            int aimB = pointAngle(-30,startYB,(player.baseX + 15), player.baseY + 30);
	                                            int angleB = aimB + randomBetween(-10,10);
	                                            int multiplierB = randomBetween(7,9);
	                                            int startYC = randomBetween(0,270);
	                                            int aimC = pointAngle(255,startYC,(player.baseX + 15), player.baseY + 30);
	                                            int angleC = aimC + randomBetween(-10,10);
	                                            int multiplierC = randomBetween(7,10);
	                                            attacks.setupState(BladeTrap.TRAP_BLOOD,true,255,startYA,angleA,multiplierA,-30,startYB,angleB,multiplierB,255,startYC,angleC,multiplierC);
	                                        }
	                            				break;
	                            			case 3:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(10,12);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                            				break;
	                            			case 4:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(10,12);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                            				break;
	                            			case 5:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(11,14);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                            				break;
	                            			case 6:
	                            				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(9,12);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                            				break;
	                            			}
	                            			break;
	                        case 5: 
	                        	if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle && attacks.leftSpikeDone && attacks.rightSpikeDone && attacks.finished) {
	                        cooldown++;
	                    }
	                        	
	                        			// Stage 5 also draws types 0..6; the blood pattern is sent
	                        			// with flag false, first blades use multiplier 8..11, top
	                        			// patterns 12 or 13 and side patterns 12..15. Types 3 and
	                        			// 5 both choose the top pattern.
	                        			attackType = randomBetween(0,7);
	                        			switch(attackType)  {
	                        			case 0:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startY = randomBetween(0,270);
	                                            int aim = pointAngle(-30,startY,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aim + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(8,12);
	                                            attacks.setupState(BladeTrap.TRAP_BLADE,false,-30,startY,angleA,multiplierA,0,0,0,0,0,0,0,0);
	                                        }
	                        				break;
	                        			case 1:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startYA = randomBetween(0,270);
	                                            int aimA = pointAngle(-30,startYA,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aimA + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(8,12);
	                                            int startYB = randomBetween(0,270);
	                                            int aimB = pointAngle(255,startYB,(player.baseX + 15), player.baseY + 30);
	                                            int angleB = aimB + randomBetween(-10,10);
	                                            int multiplierB = randomBetween(7,9);
	                                            attacks.setupState(BladeTrap.TRAP_SPIKE,false,-30,startYA,angleA,multiplierA,255,startYB,angleB,multiplierB,0,0,0,0);
	                                        }
	                        				break;
	                        			case 2:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int startYA = randomBetween(0,270);
	                                            int aimA = pointAngle(255,startYA,(player.baseX + 15), player.baseY + 30);
	                                            int angleA = aimA + randomBetween(-10,10);
	                                            int multiplierA = randomBetween(8,12);
	                                            int startYB = randomBetween(0,270);
	                                            int aimB = pointAngle(-30,startYB,(player.baseX + 15), player.baseY + 30);
	                                            int angleB = aimB + randomBetween(-10,10);
	                                            int multiplierB = randomBetween(7,9);
	                                            int startYC = randomBetween(0,270);
	                                            int aimC = pointAngle(255,startYC,(player.baseX + 15), player.baseY + 30);
	                                            int angleC = aimC + randomBetween(-10,10);
	                                            int multiplierC = randomBetween(7,11);
	                                            attacks.setupState(BladeTrap.TRAP_BLOOD,false,255,startYA,angleA,multiplierA,-30,startYB,angleB,multiplierB,255,startYC,angleC,multiplierC);
	                                        }
	                        				break;
	                        			case 3:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(12,14);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                        				break;
	                        			case 4:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(12,16);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                        				break;
	                        			case 5:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(12,14);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                        				break;
	                        			case 6:
	                        				if(cooldown > cooldownLimit) {
	                                            cooldown = 0;
	                                            int switchVal = randomBetween(0,2);
	                                            int multiplier = randomBetween(12,16);
	                                            switch (switchVal) {
	                                            case 0:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                                break;
	                                            default:
	                                                attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                                break;
	                                            }
	                                        }
	                        				break;
	                        			}
	                        			break;
	                        case 6:
	                        	if(attacks.bladeIdle && attacks.spikeIdle && attacks.bloodIdle && attacks.leftSpikeDone && attacks.rightSpikeDone && attacks.finished) {
	                            cooldown++;
	                        }
	                        			// Stage 6 draws types 0..6; types 4 and 5 both choose the
	                        			// left pattern, and most multipliers reach their highest
	                        			// ranges.
	                        			attackType = randomBetween(0,7);
	                        			switch (attackType) {
	                        			case 0:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int startY = randomBetween(0,270);
	                                                int aim = pointAngle(-30,startY,(player.baseX + 15), player.baseY + 30);
	                                                int angleA = aim + randomBetween(-10,10);
	                                                int multiplierA = randomBetween(9,12);
	                                                attacks.setupState(BladeTrap.TRAP_BLADE,false,-30,startY,angleA,multiplierA,0,0,0,0,0,0,0,0);
	                                            }
	                        				break;
	                        			case 1:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int startYA = randomBetween(0,270);
	                                                int aimA = pointAngle(-30,startYA,(player.baseX + 15), player.baseY + 30);
	                                                int angleA = aimA + randomBetween(-10,10);
	                                                int multiplierA = randomBetween(9,11);
	                                                int startYB = randomBetween(0,270);
	                                                int aimB = pointAngle(255,startYB,(player.baseX + 15), player.baseY + 30);
	                                                int angleB = aimB + randomBetween(-10,10);
	                                                int multiplierB = randomBetween(7,9);
	                                                attacks.setupState(BladeTrap.TRAP_SPIKE,false,-30,startYA,angleA,multiplierA,255,startYB,angleB,multiplierB,0,0,0,0);
	                                            }
	                        				break;
	                        			case 2:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int startYA = randomBetween(0,270);
	                                                int aimA = pointAngle(255,startYA,(player.baseX + 15), player.baseY + 30);
	                                                int angleA = aimA + randomBetween(-10,10);
	                                                int multiplierA = randomBetween(9,13);
	                                                int startYB = randomBetween(0,270);
	                                                int aimB = pointAngle(-30,startYB,(player.baseX + 15), player.baseY + 30);
	                                                int angleB = aimB + randomBetween(-10,10);
	                                                int multiplierB = randomBetween(7,9);
	                                                int startYC = randomBetween(0,270);
	                                                int aimC = pointAngle(255,startYC,(player.baseX + 15), player.baseY + 30);
	                                                int angleC = aimC + randomBetween(-10,10);
	                                                int multiplierC = randomBetween(7,11);
	                                                attacks.setupState(BladeTrap.TRAP_BLOOD,false,255,startYA,angleA,multiplierA,-30,startYB,angleB,multiplierB,255,startYC,angleC,multiplierC);
	                                            }
	                        				break;
	                        			case 3:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int switchVal = randomBetween(0,2);
	                                                int multiplier = randomBetween(12,16);
	                                                switch (switchVal) {
	                                                case 0:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, false);
	                                                    break;
	                                                default:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_RIGHT, multiplier, true);
	                                                    break;
	                                                }
	                                            }
	                        				break;
	                        			case 4:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int switchVal = randomBetween(0,2);
	                                                int multiplier = randomBetween(12,16);
	                                                switch (switchVal) {
	                                                case 0:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                                    break;
	                                                default:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                                    break;
	                                                }
	                                            }
	                        				break;
	                        			case 5:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int switchVal = randomBetween(0,2);
	                                                int multiplier = randomBetween(12,16);
	                                                switch (switchVal) {
	                                                case 0:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, false);
	                                                    break;
	                                                default:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_LEFT, multiplier, true);
	                                                    break;
	                                                }
	                                            }
	                        				break;
	                        			case 6:
	                        				if(cooldown > cooldownLimit) {
	                                                cooldown = 0;
	                                                int switchVal = randomBetween(0,2);
	                                                // randomBetween(12, 13) can only return 12.
	                                                int multiplier = randomBetween(12,13);
	                                                switch (switchVal) {
	                                                case 0:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, false);
	                                                    break;
	                                                default:
	                                                    attacks.setState(BladeTrap.TRAP_BLADE_FROM_TOP, multiplier, true);
	                                                    break;
	                                                }
	                                            }
	                        				break;
	                        			}
	                            break;  

	                    }
	                    // The dodge shake moves the stick one pixel per frame. Trace from drawX
	                    // 100: timer 1 gives 99, 2 flips to 100, 3 gives 101, 4 flips to 100, 5
	                    // gives 99 and ends the dodge; the next frame snaps back to playerX.
	                    if (dodging) {
	                        dodgeTimer++;
	                        if (dodgeTimer % 2 == 0) {
	                            flip = !flip;
	                        }
	                        if (dodgeTimer > 4) {
	                            dodging = false;
	                        }
	                        if (dodgeTimer < 4) {
	                            if (flip) {
	                                drawX++;
	                            } else {
	                                drawX--;
	                            }
	                        } else {
	                            if (flip) {
	                                drawX++;
	                            } else {
	                                drawX--;
	                            }
	                        }
	                    } else {
	                        drawX = playerX;
	                    }
	                    // The hit shake moves the stick 2 pixels for the first three frames, then
	                    // 1. Trace from drawY 230: 228, 230, 232, 231, 230, 231, 232, and on that
	                    // seventh frame hit ends; the next frame restores playerY.
	                    if (hit) {
	                        hitTimer++;
	                        if (hitTimer % 2 == 0) {
	                            flip = !flip;
	                        }
	                        if (hitTimer > 6) {
	                            hit = false;
	                        }
	                        if (hitTimer < 4) {
	                            if (flip) {
	                                drawY+=2;
	                            } else {
	                                drawY-=2;
	                            }
	                        } else {
	                            if (flip) {
	                                drawY++;
	                            } else {
	                                drawY--;
	                            }
	                        }
	                    } else {
	                        drawY = playerY;
	                    }

	                    // The player animates first and the traps second, so the collision test
	                    // below sees both at their positions for this frame.
	                    player.update();
	                    attacks.update();
	                    // The current animation frame is picked by pose; for a pose outside 0..5
	                    // the sprite stays null and the position stays 1000, 1000.
	                    Sprite charSprite = null;
	                    switch (player.pose) {
	                        case 0:
	                            charSprite = player.sprites0[player.index0];
	                            break;
	                        case 1:
	                            charSprite = player.sprites1[player.index1];
	                            break;
	                        case 2:
	                            charSprite = player.sprites2[player.index2];
	                            break;
	                        case 3:
	                            charSprite = player.sprites3[player.index3];
	                            break;
	                        case 4:
	                            charSprite = player.sprites4[player.index4];
	                            break;
	                        case 5:
	                            charSprite = player.sprites5[player.index5];
	                            break;
	                    }
	                    int collX = 1000;
	                    switch (player.pose) {
	                        case 0:
	                            collX = player.sprites0[player.index0].getX();
	                            break;
	                        case 1:
	                            collX = player.sprites1[player.index1].getX();
	                            break;
	                        case 2:
	                            collX = player.sprites2[player.index2].getX();
	                            break;
	                        case 3:
	                        	collX = player.sprites3[player.index3].getX();
	                            break;
	                        case 4:
	                            collX = player.sprites4[player.index4].getX();
	                            break;
	                        case 5:
	                            collX = player.sprites5[player.index5].getX();
	                            break;
	                    }
	                    int collY = 1000;
	                    switch (player.pose) {
	                        case 0:
	                        collY = player.sprites0[player.index0].getY();
	                            break;
	                        case 1:
	                        collY = player.sprites1[player.index1].getY();
	                            break;
	                        case 2:
	                        collY = player.sprites2[player.index2].getY();
	                            break;
	                        case 3:
	                        	collY = player.sprites3[player.index3].getY();
	                            break;
	                        case 4:
	                        collY = player.sprites4[player.index4].getY();
	                            break;
	                        case 5:
	                        collY = player.sprites5[player.index5].getY();
	                            break;
	                    }
	                    // The trap object receives the current sprite and its position to test for
	                    // contact.
	                    attacks.checkCollision(charSprite,collX,collY);

	                    // Play keeps running for 21 frames after the last life, about a second or
	                    // more, before the end screen.
	                    if (gameOver) {
	                        gameOverTimer++;
	                        if (gameOverTimer > 20) {
	                            setState(4);
	                        }
	                    }
	                    break;
	                case 4:
	                    // Counts end-screen frames; paint and pointerPressed read it to stage the
	                    // results and buttons.
	                    endTimer++;
	                    break;
	                case 5: 
	                    // On the prompt only the ninja animates; the clock and traps stay still.
	                    player.update();
	                    break;
	                default:
	                    break;
	                }
	                // Sleeps the rest of a 50 ms frame: a frame that took 12 ms sleeps 38 ms, and
	                // one of 50 ms or more does not sleep.
	                this.repaint();
	                frameDuration = System.currentTimeMillis() - frameStart;
	                if (frameDuration < 50L) {
	                    Thread.sleep(50L - frameDuration);
	                }
        		}
        	} catch (Exception e) {
				// An exception in one frame is printed and the loop goes on with the next frame.
				e.printStackTrace();
			}
        }
    }
    
    /**
     * The swipe actions, also taken by keys: left or 4 dodges left (pose 4), right or 6 dodges
     * right (pose 5), up or 2 jumps (pose 3, with a hit shake), and down or 8 ducks (pose 1). Each
     * acts only from pose 0, and up also from pose 1; otherwise it is ignored.
     */
    private void handleSwipe() {
    	switch(swipeDirection) {
        	case 0: // dodge left
                if(player.pose == 0) {
                    player.setPose(4);
                    // Starts the horizontal shake in run; flip false makes its first step to the
                    // left.
                    dodging = true;
                    dodgeTimer = 0;
                    flip = false;
                    playHitSound();
                }
    	    	break;
    	  	case 1: // dodge right
            	if(player.pose == 0) {
                    player.setPose(5);
                    dodging = true;
                    dodgeTimer = 0;
                    flip = false;
                    playHitSound();
                }
    	      	break;
    	   	case 2: // up
            	if(player.pose == 0 || player.pose == 1) {
                    player.setPose(3);
                    // Jumping sets hit, so the stick also gets the vertical shake.
                    hit = true;
                    hitTimer = 0;
                    midlet.vibrateLow();
                    flip = false;
                    playHitSound();
                }
    	      	break;
    	  	case 3: // down
            	if(player.pose == 0) {
                    // Ducking gets no shake.
                    player.setPose(1);
                    midlet.vibrateLow();
                    playHitSound();
                }
    	     	break;
    	}
    }
    
    /**
     * Draws from the fields run maintains. In landscape only a message is shown; otherwise the 240
     * by 320 view is cleared and the current state drawn.
     */
    public final void paint(Graphics g) {
    	if(getWidth() != 240) {
    		g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 320, 320);
			g.setColor(0x000000);
			g.setFont(FontSet.largeFont);
			FontSet.drawWrappedText("Landscape view is not supported. Please switch back to Portrait view.", g, 10, (this.getHeight() >> 1) - 20, this.getWidth() - 20, 0);
    	} else {
    		// Clipping keeps drawing inside the view when the screen is taller than it.
    		g.setClip(0,0, viewWidth, viewHeight);
	        g.setColor(0);
	        g.fillRect(0, 0, viewWidth, viewHeight);
	        switch(this.state){
	        case 0:
	        	// Errors from the menu's paint are dropped so a bad frame does not stop
	        	// repainting.
	        	try {
					 this.screen.paint(g);
				} catch (Exception e) {}
	            break;
	        case 4:
	        	g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	    		// Results are drawn only once gameOver is set; run enters state 4 only after that.
	    		if(gameOver) {
		    		// First 31 end frames: the seconds count up one per paint until they equal
		    		// seconds, with no buttons.
		    		if(endTimer < 31) {
		    			g.drawImage(loseImage, 120 - (loseImage.getWidth() >>1), 66, Graphics.TOP | Graphics.LEFT);
		    			int surviveTimeW = survivedImage.getWidth();
		    			// Centres the survived image plus the time text, taking 11 pixels per
		    			// digit and 16 for the colon and gaps. Example: image 100 wide, 1 minute,
		    			// 35 seconds gives 100 + 16 + 11 + 22 = 149; it starts at 120 - 74 = 46
		    			// and the digits at 46 + 100 + 3 = 149.
		    			int timeWidth = surviveTimeW + 16 + Integer.toString(minutes).length() * 11 + Integer.toString(displaySeconds).length() * 11;
		    			g.drawImage(survivedImage, 120 - (timeWidth >> 1), 132, Graphics.TOP | Graphics.LEFT);
		    			if(displaySeconds < seconds) {
		    				displaySeconds++;
		    			}
		    			// Seconds are not zero-padded, so 1 minute and 5 seconds shows as 1:5.
		    			textRenderer.drawLargeNumber(minutes + ":" + displaySeconds, g, 120 - (timeWidth >> 1) + surviveTimeW + 3, 134, 0);
		    		} else {
		    			g.drawImage(loseImage, 120 - (loseImage.getWidth() >>1), 66, Graphics.TOP | Graphics.LEFT);
		    			int surviveTimeW = survivedImage.getWidth();
		    			int timeWidth = surviveTimeW + 16 + Integer.toString(minutes).length() * 11 + Integer.toString(displaySeconds).length() * 11;
		    			g.drawImage(survivedImage, 120 - (timeWidth >> 1), 132, Graphics.TOP | Graphics.LEFT);
		    			textRenderer.drawLargeNumber(minutes + ":" + seconds, g, 120 - (timeWidth >> 1) + surviveTimeW + 3, 134, 0);
		    			
			    		againButton.paint(g);
			    		menuButton.paint(g);
			        	switch(selectedOption) {
			        	case 0:
			        		againButton.paintSelected(g);
			        		break;
			        	case 1:
			        		menuButton.paintSelected(g);
			        		break;
			        	}
		    		}
	    		}
	            break;
	        // Play and the prompt share the scene: background, stick, ninja and traps.
	        case 1: 
	        case 5: 
	        	g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	        	g.drawImage(stickImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	        	
	        	switch(this.player.pose){
	            case 0: 
	                this.player.sprites0[this.player.index0].paint(g);
	                break;
	            case 1: 
	            	player.sprites1[player.index1].paint(g);
	                break;
	            case 2: 
	            	player.sprites2[player.index2].paint(g);
	                break;
	            case 3: 
	            	player.sprites3[player.index3].paint(g);
	                break;
	            case 4: 
	            	player.sprites4[player.index4].paint(g);
	                break;
	            case 5: 
	            	player.sprites5[player.index5].paint(g);
	                break;
	            }
	        	
	        	// Traps are drawn after the ninja so they appear over it.
	        	attacks.render(g);
	        	// The timer and three life slots appear only in play; slots sit at x 80, 104 and
	        	// 128, a life icon for each life left and blood for each one lost.
	        	if(state != 5) {
	        		g.drawImage(timeIcon, 5, 8, Graphics.TOP | Graphics.LEFT);
	        		textRenderer.drawSmallNumber(minutes + ":" + seconds, g, 9 + timeIcon.getWidth(), 9, 0);
		        	for(int i = 0; i < 3; i++) {
		        		if(i < lives) {
		        			g.drawImage(lifeIcon, 80 + (i * 24), 7, Graphics.TOP | Graphics.LEFT);
		        		} else {
		        			g.drawImage(bloodIcon, 80 + (i * 24), 7, Graphics.TOP | Graphics.LEFT);
		        		}
		        	}
	        	} 
	        	if(state == 5) {
	        		// The prompt is centred horizontally and vertically, 40 pixels above the middle.
	        		g.drawImage(touchPrompt, screenWidth >> 1, (screenHeight >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
	        	}
	        	// The home button shows in both play and the prompt, though only play reacts to
	        	// it.
	        	homeButton.paint(g);

	            break;
	        default:
	            break;
	        }
	        g.setColor(0);
    	}
    }

    /**
     * Turns raw key codes into the few internal codes run understands and stores them in
     * this.keyCode; it never acts on the game directly.
     */
    protected final void keyPressed(int keyCode) {
    	int action;
        do
        {
            // Math.abs lets both signs of codes 6, 21, 7 and 22 map to the soft keys.
            if(Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
                this.keyCode = keyLeftSoft;
                return;
            }
            if(Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
                this.keyCode = keyRightSoft;
                return;
            }
            if(keyCode == Canvas.KEY_NUM2) {
                this.keyCode = Canvas.KEY_NUM2;
                return;
            }
            if(keyCode == Canvas.KEY_NUM4) {
                this.keyCode = Canvas.KEY_NUM4;
                return;
            }
            if(keyCode == Canvas.KEY_NUM5) {
                this.keyCode = Canvas.KEY_NUM5;
                return;
            }
            if(keyCode == Canvas.KEY_NUM6) {
                this.keyCode = Canvas.KEY_NUM6;
                return;
            }
            if(keyCode == Canvas.KEY_NUM8) {
                this.keyCode = Canvas.KEY_NUM8;
                return;
            }
            // The star and pound keys stand in for the left and right soft keys.
            if(keyCode == Canvas.KEY_STAR) {
                this.keyCode = keyLeftSoft;
                return;
            }
            if(keyCode == Canvas.KEY_POUND) {
                this.keyCode = keyRightSoft;
                return;
            }
            // Codes 103 and 71 act as 5, 112 and 80 as the right soft key, and 113 and 81 as the
            // left.
            if(keyCode == 103 || keyCode == 71) {
                this.keyCode = Canvas.KEY_NUM5;
                return;
            }
            if(keyCode == 112 || keyCode == 80) {
                this.keyCode = keyRightSoft;
                return;
            }
            if(keyCode == 113 || keyCode == 81) {
                this.keyCode = keyLeftSoft;
                return;
            }
            // Directional game actions call keyPressed again with a digit code. That call returns
            // from one of the digit branches above, so it never recurses further. FIRE rewrites
            // keyCode to KEY_NUM5 and loops once more to reach the KEY_NUM5 branch. Any other key
            // leaves this.keyCode unchanged.
            action = getGameAction(keyCode);
            switch (action) {
            case Canvas.UP:
                keyPressed(Canvas.KEY_NUM2);
                return;
            case Canvas.LEFT:
            	keyPressed(Canvas.KEY_NUM4);
                return;
            case Canvas.RIGHT:
                keyPressed(Canvas.KEY_NUM6);
                return;
            case Canvas.DOWN:
                keyPressed(Canvas.KEY_NUM8);
                return;
            case Canvas.FIRE:
                keyCode = Canvas.KEY_NUM5;
                break;
                
            default:
            	return;
            }
        } while(true);
    }

    /**
     * Any release clears the stored key, so a press and release that both fall between two frames
     * is not seen by run.
     */
    protected final void keyReleased(int keyCode) {
        this.keyCode = 0;
    }

    /**
     * Repeats are ignored; run clears keyCode each frame as well.
     */
    protected final void keyRepeated(int i) {
    }

    /**
     * Touch down: the menu gets it in state 0; on the end screen, after 30 frames, it chooses the
     * button under the finger; in play, a press off the home button starts a new swipe.
     */
    protected final void pointerPressed(int x, int y) {
    	switch(this.state){
        case 0:
        	this.screen.onPointer(x, y);
            break;
        case 4:
        	if(endTimer > 30) {
        		if(againButton.press(x, y)) {
    				selectedOption = 0;
    			} else if(menuButton.press(x, y)) {
    				selectedOption = 1;
    			}
        	}
            break;
        case 1:
        	 if(!homeButton.press(x, y)) {
        		 // Zeroing the length means a release without a drag counts as a tap; dragX and
        		 // dragY keep their old values until the first drag.
        		 swipeLength = 0;
             	swipeAngle = 0;
             	pressX = x;
             	pressY = y;
             }
        	break;
        default:
        	break;
        
	    }
    }

    /**
     * Touch up is where swipes and taps take effect; in play the home button is checked first.
     */
    protected final void pointerReleased(int x, int y) {
    	switch(this.state){
        case 0:
        	this.screen.onPointerReleased(x, y);
            break;
        case 4:
        	if(gameOver && endTimer > 30) {
        		if(againButton.release(x, y)) {
    				// A release on either button becomes a 5 press, and run then acts on the
    				// selectedOption set at press time.
    				keyCode = Canvas.KEY_NUM5;
    			} else if(menuButton.release(x, y)) {
    				keyCode = Canvas.KEY_NUM5;
    			}
        	}
            break;
        case 5:
        	// Any release on the prompt starts or resumes play.
        	setState(1);
            break;
        case 1:
        	if(homeButton.release(x, y)) {
        		pauseGame();
        	} else if(swipeLength > 20) {
        		swipeDirection = -1;
                // Angle and length are taken again from the press point to the last drag point
                // before the direction is chosen.
                swipeAngle = pointAngle(pressX, pressY, dragX, dragY);  
                swipeLength = pointDistance(pressX, pressY, dragX, dragY, swipeAngle);
                // Screen y grows downward, so 90 degrees is down. Example: press (100, 200), last
                // drag (100, 120): pointAngle gives 270, which is up, direction 2. Exactly 45
                // matches no band and leaves -1, which handleSwipe ignores.
                if(swipeAngle > 315) {
                	swipeDirection = 1;
                } else if(swipeAngle < 45) {
                	swipeDirection = 1;
                } else if(swipeAngle > 45 && swipeAngle <= 135) {
                	swipeDirection = 3;
                } else if(swipeAngle > 135 && swipeAngle <= 225) {
                	swipeDirection = 0;
                } else if(swipeAngle > 225 && swipeAngle <= 315) {
                	swipeDirection = 2;
                }
                handleSwipe();
        	} else if(player.pose == 0 || player.pose == 1) {
                player.setPose(2);
                midlet.vibrateLow();
                hit = true;
                hitTimer = 0;
                flip = false;
                playHitSound();
            }
        	break;
        default:
        	break;
        
	    }
    }

    /**
     * Touch move: in play it updates the drag point and length, unless homeButton.release reports
     * the point, which pauses the game.
     */
    protected final void pointerDragged(int x, int y) {
    	switch(this.state){
        case 0:
            break;
        case 1:
        	if(homeButton.release(x, y)) {
        		pauseGame();
        	} else {
        		dragX = x;
                dragY = y;
                int thisSwipeAngle = pointAngle(pressX, pressY, dragX, dragY);  
                swipeLength = pointDistance(pressX, pressY, dragX, dragY, thisSwipeAngle);
        	}
        	break;
        default:
        	break;
        
	    }
    }
	
	/**
	 * Returns a value from a up to b - 1: randomBetween(-10, 10) gives -10..9 and randomBetween(0,
	 * 2) gives 0 or 1. b must be greater than a.
	 */
	private int randomBetween(int a, int b) {
		return a + (Math.abs(random.nextInt())%(b-a));
	}

	
	private static int sinDegrees( int b ) {
		// This function calcs the value of sine of b degree. (return value is an integer between -16384 and 16384)
	
		// 1. make sure "b" is between 0 and 360
		if ( b < 0 )
			b = b % 360 + 360;
		else if ( b > 360 ) 
			b = b % 360;
			
		// 2. cal the value of sin(b) using 'sineTable' and 'b'
			
		if ( b < 91 ) {
			// Quadrant symmetry: sin 150 uses entry 30, giving 8192; b = -30 becomes 330 and gives
			// -8192; 360 stays 360 and gives 0.
			return ( sineTable[b] );
		} else if ( b < 181 ) {
			return ( sineTable[180-b] );
		} else if ( b < 271 ) {
			return ( -sineTable[b-180] );
		} else {
			return ( -sineTable[360-b] );
		}
	} 
	
	/**
	 * Distance along a line of known angle: one component divided by the sine or cosine, both
	 * scaled by 16384. The bucket (angle + 45) % 360 / 90 is 0 or 2 near horizontal, using dx and
	 * the cosine, else 1 or 3, using dy and the sine. Example: angle 270 with dy -80 gives (-80 <<
	 * 14) / -16384 = 80. A zero divisor is replaced by 1.
	 */
	private static int pointDistance(int aX, int aY, int bX , int bY, final int angle)
	{
		// Uses the return of pointAngle(int,int,int,int) to measure the distance between the points.
		
		switch( (angle+45)%360/90 )
		{
		default:
		case 1:
		case 3:
			return Math.abs( ((bY-aY) << 14) / (sinDegrees(angle) == 0 ? 1 : sinDegrees(angle)));
		case 0:
		case 2:
			return Math.abs( ((bX-aX) << 14) / (sinDegrees( 90-angle) == 0 ? 1 : sinDegrees( 90-angle)));
		}
	}
	
	/**
	 * The result is a whole degree, rounded up to the next table entry; equal points give 0.
	 */
	private static int pointAngle(int aX,int aY,int bX,int bY) {
		// Measures the direction from point a to point b in whole degrees,
		// with 0 pointing along positive x and 90 along positive y.
		// It makes use of the tangent table 'atanTable[]'.
		
		int lAng;						// The tangent ratio, then the measured angle

		int h = Math.abs(bX-aX); // horizontal distance
		int v  = Math.abs(bY-aY); // vertical distance
		
		lAng = 0;
		
		// 1. ratio of the shorter side to the longer side, times 1024
		int lPtr = 0;
		
		// When either distance is 0 the ratio stays 0, which ends as 0, 90, 180 or 270 after the
		// steps below.
		if (h != 0 && v != 0) {
			if (h >= v) {
				lAng = (v << 10) / h;
			} else {
				lAng = (h << 10) / v;
			}
		}
	
		// 2. look up the angle for that ratio
		switch (lAng) {
		case 0: 
			break;
		case 1024: 
			lPtr = 45;
			break;
		default: {
			// The start index skips ahead: entries 10, 19, 28 and 37 hold 181, 353, 544 and 772,
			// so the walk begins at or below the target.
			if (lAng < 181) {
				lPtr = 1;
			} else if (lAng < 353) {
				lPtr = 10;
			} else if (lAng < 544) {
				lPtr = 19;
			} else if (lAng < 772) {
				lPtr = 28;
			} else  {
				lPtr = 37;
			}
			
			// Stops at the first entry not below the ratio, so it cannot pass index 45, whose 1024
			// is above any ratio reaching this loop. Example: h 100, v 50 gives ratio 512, start
			// 19, and the walk stops at 27 (522), so 27 degrees.
			while (lAng > atanTable[lPtr]) {
				lPtr++;
			}
		}
		}
		
		if ( h >= v ) {
			lAng = lPtr;
		} else {
			// When the vertical side is longer, the looked-up angle is measured from the y axis,
			// so it is taken from 90.
			lAng = 90-lPtr;
		}
	
		// 3. Mirror the angle into the quadrant in which point b lies.
		
		if ( (bX < aX) ) lAng = 180-lAng;
		// Example: b left of and above a with a 27-degree lookup gives 180 - 27 = 153, then 360 -
		// 153 = 207.
		if ( (bY < aY) ) lAng = 360-lAng;
			
		return( lAng ); // report angle as measured.
	}
}
