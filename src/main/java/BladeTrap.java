/*
 * Runs one trap at a time on a 240x320 canvas, chosen by the int `state`. The lane states (0 to 2)
 * move up to three sprites in straight lines from their origins, using angles and a Q14 sine
 * table. The spike-path states (3 to 6) step the single `bladeSprite` along a fixed path and draw
 * lines to it from (120, 0), and the fly-in states (7 to 9) move the same sprite onto the screen
 * and back out. A caller picks a state with setState or setupState, then calls update,
 * checkCollision with the player's sprite, and render each frame. All of these share the state,
 * the position and index fields. A trap hit calls `world.loseLife` and starts a blood splat.
 * Overlapping the hazard lane can call `world.restoreLife`.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Blade / spike / fly-in trap that animates across the canvas. Externally
 * controlled via {@link #setState(int, int, boolean)} and
 * {@link #setupState(int, boolean, int, int, int, int, int, int, int, int, int,
 * int, int, int)}; advanced every frame by {@link #update()} and drawn by
 * {@link #render(Graphics)}.
 */
public final class BladeTrap
{
	/**
	 * State selector values. {@code TRAP_BLADE_FROM_*} are the fly-in blade
	 * states started through {@link #setState(int, int, boolean)}.
	 */
	public static final int	TRAP_BLADE					= 0;
	public static final int	TRAP_SPIKE					= 1;
	public static final int	TRAP_BLOOD					= 2;
	/**
	 * Render and checkCollision take no action in states 5 and 6. Update only advances their
	 * progress counters.
	 */
	public static final int	TRAP_SPIKE_FROM_TOP			= 3;
	public static final int	TRAP_SPIKE_FROM_RIGHT		= 4;
	public static final int	TRAP_SPIKE_FROM_TOP_RIGHT	= 5;
	public static final int	TRAP_SPIKE_FROM_BOTH		= 6;
	public static final int	TRAP_BLADE_FROM_TOP			= 7;
	public static final int	TRAP_BLADE_FROM_LEFT		= 8;
	public static final int	TRAP_BLADE_FROM_RIGHT		= 9;

	/**
	 * Supplies the player's pose and position for the splat and receives loseLife and restoreLife
	 * calls. It is also passed to every HazardLane this class builds.
	 */
	private NinjaGameCanvas	world;
	/** State and sprite animation frame counts. */
	private int				state;
	/**
	 * All three counts are 2, so bladeIndex, spikeIndex and bloodIndex each toggle between 0 and 1
	 * in update. The sideSprites array is sized by bloodFrames.
	 */
	private int				bladeFrames;
	private int				spikeFrames;
	private int				bloodFrames;
	/**
	 * Both are 15. They cap the left and right spike progress at 14, which keeps it inside the
	 * 15-entry spikeOffsetX and spikeOffsetY arrays.
	 */
	private int				loopFrames;
	private int				loopLimit;
	private int				bladeIndex;
	private int				spikeIndex;
	private int				bloodIndex;
	private int				leftSpikeProgress;
	private int				rightSpikeProgress;
	private Sprite[]		bladeSprites;
	private Sprite[]		spikeSprites;
	private Sprite[]		sideSprites;
	/**
	 * The blade lane is at its origin plus bladeProgress units along bladeAngle (in degrees). It
	 * advances by bladeSteps units each update, and is moved, drawn and hit-tested only while
	 * bladeActive is set.
	 */
	private int				bladeAngle;
	private int				bladeX;
	private int				bladeY;
	private int				bladeOriginX;
	private int				bladeOriginY;
	private int				bladeSteps;
	private int				bladeProgress;
	private boolean			bladeActive;
	/**
	 * Becomes true once the blade lane leaves the screen, and again on reset. The spike and blood
	 * lanes below follow the same pattern.
	 */
	boolean					bladeIdle;
	private int				spikeAngle;
	private int				spikeX;
	private int				spikeY;
	private int				spikeOriginX;
	private int				spikeOriginY;
	private int				spikeProgress;
	private int				spikeSteps;
	private boolean			spikeActive;
	boolean					spikeIdle;
	private int				bloodAngle;
	private int				bloodX;
	private int				bloodY;
	private int				bloodOriginX;
	private int				bloodOriginY;
	private int				bloodProgress;
	private int				bloodSteps;
	private boolean			bloodActive;
	boolean					bloodIdle;
	/**
	 * The spike and blood lanes move only while their latch is set. When wasLaunched is set, each
	 * lane's latch is set by the lane before it leaving the screen.
	 */
	private boolean			spikeLatched;
	private boolean			bloodLatched;
	private boolean			wasLaunched;
	private boolean			leftSpikeVisible;
	boolean					leftSpikeDone;
	private boolean			rightSpikeVisible;
	boolean					rightSpikeDone;
	private boolean			rightSpikeGrowing;
	/**
	 * Progress on each side advances once every this many ticks, and is used as a modulus, so it
	 * must not be zero. Reset sets both to 1, which means progress moves every update.
	 */
	private int				leftSpikeSpeed;
	private int				rightSpikeSpeed;
	/**
	 * Used only in TRAP_SPIKE_FROM_BOTH. It flips from growing to shrinking once either side
	 * reaches its cap, and reset clears it.
	 */
	private boolean			spikeRetracting;
	/**
	 * The left path keeps x = -60 + 14*progress and y = 150 up to progress 7. From progress 8 on,
	 * y rises 8 px per step. For example, progress 10 gives (80, 134).
	 */
	private int				leftSpikeBaseY		= 150;

	/** Right-side spike col/row anchors and per-tile X/Y offsets. */
	private int				rightSpikeBaseY		= 90;
	/**
	 * The right path mirrors the left one: x = 175 - 14*progress and y = 90 up to progress 7, then
	 * y rises 8 px per step. For example, progress 14 gives (-21, 42).
	 */
	private int				leftSpikeBaseX		= -60;
	private int				rightSpikeBaseX		= 175;
	private int				spikeStepX			= 14;
	private int				spikeStepY			= 8;
	/**
	 * These are added to the sprite position to get the lower end of the line drawn in render.
	 * They are indexed by the current side's progress, so progress must stay in 0..14.
	 */
	private int[]			spikeOffsetX		= new int[] { 86, 87, 87, 86, 85, 85, 84, 81, 80, 78, 78, 75, 73, 72, 71 };
	private int[]			spikeOffsetY		= new int[] { 86, 84, 83, 84, 82, 80, 77, 76, 73, 77, 81, 83, 85, 87, 89 };
	/**
	 * The fly-in blade's position and per-frame speed. reachedTarget marks the turn from the
	 * inbound leg to the return leg.
	 */
	private int				flyX;
	private int				flyY;
	private int				flySpeed;
	private boolean			flying;
	private boolean			turnsEarly;
	private boolean			reachedTarget;
	/**
	 * False while a fly-in runs. It becomes true when the blade has left the screen, or on reset.
	 */
	boolean					finished;
	/**
	 * The one sprite shared by the spike-path states and the fly-in states. Update sets its
	 * transform and position on each frame for those states.
	 */
	private Sprite			bladeSprite;
	/**
	 * Counted in checkCollision calls, not update frames. After a hit, the next 31 calls skip the
	 * trap checks, and the call after that checks again.
	 */
	private int				cooldownTimer;
	private boolean			cooldown;
	/**
	 * After startHit, each update raises hitTimer and hitFrame, with hitFrame capped at 2. On the
	 * 9th update hitTimer reaches 9, which clears hitShown. hitX starts at -50, off the left edge.
	 */
	private boolean			hitShown;
	private int				hitX				= -50;
	private int				hitY;
	private int				hitFrame;
	private int				hitTimer;
	private Sprite[]		bloodSprites;
	/**
	 * Used for the lane bounds and for placing the fly-in starts. For example, the right fly-in
	 * starts at x = 245.
	 */
	private int				screenWidth			= 240;
	private int				screenHeight		= 320;
	/**
	 * Counts update calls. The spike progress steps when tick is a multiple of the side's speed.
	 */
	private int				tick;
	private Sprite			hitSprite;
	/**
	 * Kept from construction so that each reset can rebuild the hazard lane at the same place.
	 */
	private int				ninjaX;
	private int				ninjaY;
	private HazardLane		hazards;
	/** Sine lookup table, 0-90 degrees, values in Q14 fixed point. */
	private static short[]	sinTable			= { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162,
			9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296,
			15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384		};

	public BladeTrap(NinjaGameCanvas world, int ninjaX, int ninjaY)
	{
		this.world = world;
		this.ninjaX = ninjaX;
		this.ninjaY = ninjaY;
		// The counts must be set before loadSprites, because it sizes the sprite arrays from them.
		// Reset runs last and builds the hazard lane.
		bladeFrames = 2;
		spikeFrames = 2;
		bloodFrames = 2;
		loopFrames = 15;
		loopLimit = 15;
		loadSprites();
		reset();
	}

	/** Resets all trap state and recreates the hazard lane with the ninja's place. */
	final void reset()
	{
		hitShown = false;
		// The value -100 is beyond the -40 bounds used in update, so every lane starts parked
		// off-screen.
		bloodX = bloodOriginX = spikeX = spikeOriginX = bladeX = bladeOriginX = -100;
		bloodY = bloodOriginY = spikeY = spikeOriginY = bladeY = bladeOriginY = -100;
		bloodSteps = spikeSteps = bladeSteps = 0;
		bloodActive = spikeActive = bladeActive = false;
		bloodIdle = spikeIdle = bladeIdle = true;
		bladeProgress = spikeProgress = bloodProgress = 0;
		wasLaunched = spikeLatched = bloodLatched = false;
		spikeRetracting = false;
		leftSpikeProgress = 0;
		// Both spike sides start visible and not yet done, at progress 0.
		leftSpikeDone = leftSpikeVisible = true;
		leftSpikeSpeed = 1;
		rightSpikeProgress = 0;
		rightSpikeDone = rightSpikeVisible = true;
		rightSpikeSpeed = 1;
		flying = false;
		// No fly-in is running after a reset, so checkCollision's fly-in case and render ignore
		// the blade until setState starts one.
		finished = true;
		turnsEarly = reachedTarget = false;
		flyX = -100;
		flyY = 0;
		// Each reset builds a new lane through the ninja's place given at construction.
		hazards = new HazardLane(world, ninjaX, ninjaY);
	}

	private void loadSprites()
	{
		// Repeat calls return early, so the images are loaded only once per instance.
		if (bladeSprites != null)
		{
			return;
		}
		bladeSprites = new Sprite[bladeFrames];
		spikeSprites = new Sprite[spikeFrames];
		sideSprites = new Sprite[bloodFrames];
		bloodSprites = new Sprite[3];
		try
		{
			bladeSprite = new Sprite(Image.createImage("/res/game/blade2/blade.png"));
			// The loop runs loopFrames (15) times but only fills entries for i below 2 and below
			// 3. An IOException stops it at the failing image, and entries not yet filled stay
			// null.
			for (int i = 0; i < loopFrames; i++)
			{
				// This guard is used for all three arrays, so it relies on bladeFrames,
				// spikeFrames and bloodFrames being equal.
				if (i < bloodFrames)
				{
					bladeSprites[i] = new Sprite(Image.createImage("/res/game/spikes/" + i + ".png"));
					// The spike and side sprites are Sprite copies of the blade frame. They share
					// its image but keep their own positions.
					spikeSprites[i] = new Sprite(bladeSprites[i]);
					sideSprites[i] = new Sprite(bladeSprites[i]);
				}
				if (i < 3)
				{
					bloodSprites[i] = new Sprite(Image.createImage("/res/game/blood1/" + i + ".png"));
				}
			}

		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a fly-in blade state. {@code speed} drives the blade's velocity;
	 * on the side states {@code turnsEarly} makes the blade turn back early.
	 */
	public final void setState(int state, int speed, boolean turnsEarly)
	{
		this.state = state;
		// Only the three fly-in states change the fly fields. Any other value is stored without
		// setting up a fly-in.
		switch (this.state)
		{
			case TRAP_BLADE_FROM_TOP:
				flying = true;
				finished = false;
				// The top fly-in ignores the turnsEarly argument.
				this.turnsEarly = reachedTarget = false;
				flySpeed = speed;
				// Centres the blade horizontally and starts it 5 px above the top. For example, a
				// 40-px-wide sprite gives flyX = 120 - 20 = 100.
				flyX = screenWidth / 2 - bladeSprite.getWidth() / 2;
				flyY = 0 - bladeSprite.getHeight() - 5;
				break;

			case TRAP_BLADE_FROM_LEFT:
				flying = true;
				finished = false;
				this.turnsEarly = turnsEarly;
				reachedTarget = false;
				flySpeed = speed;
				flyX = 0 - bladeSprite.getWidth() - 5;
				if (this.turnsEarly)
				{
					flyY = 0;
					System.out.println("LEFT BREAK");
				}
				else
				{
					flyY = -70;
					System.out.println("LEFT");
				}
				break;

			case TRAP_BLADE_FROM_RIGHT:
				flying = true;
				finished = false;
				this.turnsEarly = turnsEarly;
				reachedTarget = false;
				flySpeed = speed;
				flyX = screenWidth + 5;
				if (this.turnsEarly)
				{
					flyY = 0;
					System.out.println("RIGHT BREAK");
				}
				else
				{
					flyY = -70;
					System.out.println("RIGHT");
				}
				break;
		}
	}

	/**
	 * Sets the start position, angle and speed of each spike lane. When
	 * {@code launched} is set, each further lane only starts once the previous
	 * one has left the screen.
	 */
	public final void setupState(
        int state, boolean launched,
        int bladeX, int bladeY, int bladeAngle, int bladeSteps,
        int spikeX, int spikeY, int spikeAngle, int spikeSteps,
        int bloodX, int bloodY, int bloodAngle, int bloodSteps)
	{
		this.state = state;
		// The state picks how many lanes run: TRAP_BLADE runs 1, TRAP_SPIKE runs 2 and TRAP_BLOOD
		// runs 3. Other values leave the active and idle flags as they were.
		switch (this.state)
		{
			case TRAP_BLADE:
				bladeActive = true;
				bladeIdle = false;
				break;

			case TRAP_SPIKE:
				bladeActive = spikeActive = true;
				bladeIdle = spikeIdle = false;
				spikeLatched = false;
				break;

			case TRAP_BLOOD:
				bladeActive = spikeActive = bloodActive = true;
				bladeIdle = spikeIdle = bloodIdle = false;
				spikeLatched = bloodLatched = false;
				break;
		}

		// If the lanes are not launched, the latches are set so all active lanes move together
		// from the first frame. If they are launched, the spike and blood lanes stay off until
		// update hands over to them when the lane before leaves the screen.
		if (!launched)
		{
			bloodLatched = spikeLatched = true;
		}
		else
		{
			wasLaunched = true;
			bloodActive = spikeActive = false;
		}

		// Each lane keeps its origin because update recomputes the position as origin plus
		// progress times direction. Positions are never summed step by step, so rounding does not
		// build up.
		this.bladeX = bladeX;
		this.bladeOriginX = bladeX;
		this.bladeY = bladeY;
		this.bladeOriginY = bladeY;
		this.bladeAngle = bladeAngle;
		this.bladeSteps = bladeSteps;
		this.bladeProgress = 0;
		this.spikeX = spikeX;
		this.spikeOriginX = spikeX;
		this.spikeY = spikeY;
		this.spikeOriginY = spikeY;
		this.spikeAngle = spikeAngle;
		this.spikeSteps = spikeSteps;
		this.spikeProgress = 0;
		this.bloodX = bloodX;
		this.bloodOriginX = bloodX;
		this.bloodY = bloodY;
		this.bloodOriginY = bloodY;
		this.bloodAngle = bloodAngle;
		this.bloodSteps = bloodSteps;
		this.bloodProgress = 0;
	}

	/** Starts the on-screen blood-splat hit feedback. */
	private void startHit(boolean hit, int series)
	{
		hitShown = true;
		// Picks the splat anchor from the player's pose, 0 to 5. For example, pose 2 places it 3
		// px left of and 40 px above the player. Any other pose keeps the previous hitX and hitY.
		switch (world.player.pose)
		{
			case 0:
				hitX = world.player.x - 3;
				hitY = world.player.y + 10;
				break;
			case 1:
				hitX = world.player.x - 2;
				hitY = world.player.y + 20;
				break;
			case 2:
				hitX = world.player.x - 3;
				hitY = world.player.y - 40;
				break;
			case 3:
				hitX = world.player.x - 3;
				hitY = world.player.y - 35;
				break;
			case 4:
				hitX = world.player.x - 20;
				hitY = world.player.y + 10;
				break;
			case 5:
				hitX = world.player.x + 22;
				hitY = world.player.y + 10;
				break;
		}
	}

	/**
	 * Advances one frame: updates the hazard lane and the blood splat,
	 * animates active trap sprites and drives per-state motion.
	 */
	public final void update()
	{
		// The hazard lane advances on every update, whatever the trap state.
		hazards.update();
		tick++;
		// Trace: startHit sets hitShown. The next updates give hitFrame 1, then 2, 2 and so on,
		// until hitTimer reaches 9 and hides the splat. While no splat shows, both counters are
		// held at 0.
		if (hitShown)
		{
			hitTimer++;
			hitFrame++;
			if (hitFrame >= 2)
			{
				hitFrame = 2;
			}
			if (hitTimer > 8)
			{
				hitShown = false;
			}
		}
		else
		{
			hitFrame = hitTimer = 0;
		}
		switch (state)
		{
			case TRAP_BLADE:
			case TRAP_SPIKE:
			case TRAP_BLOOD:
				bladeIndex++;
				if (bladeIndex >= bladeFrames)
				{
					bladeIndex = 0;
				}
				spikeIndex++;
				if (spikeIndex >= spikeFrames)
				{
					spikeIndex = 0;
				}
				bloodIndex++;
				if (bloodIndex >= bloodFrames)
				{
					bloodIndex = 0;
				}
				break;
			// Progress rises once every leftSpikeSpeed ticks. On reaching 15 it is clamped to 14,
			// and the spike is hidden and marked done, so it stays at the end of the path.
			case TRAP_SPIKE_FROM_TOP:
				if (tick % leftSpikeSpeed == 0)
				{
					leftSpikeProgress++;
				}
				if (leftSpikeProgress >= loopFrames)
				{
					leftSpikeProgress = loopFrames - 1;
					leftSpikeDone = true;
					leftSpikeVisible = false;
				}
				break;
			case TRAP_SPIKE_FROM_RIGHT:
				if (tick % rightSpikeSpeed == 0)
				{
					rightSpikeProgress++;
				}
				if (rightSpikeProgress >= loopLimit)
				{
					rightSpikeProgress = loopLimit - 1;
					rightSpikeDone = true;
					rightSpikeVisible = false;
				}
				break;
			case TRAP_SPIKE_FROM_TOP_RIGHT:
				if (tick % leftSpikeSpeed == 0)
				{
					leftSpikeProgress++;
				}
				if (leftSpikeProgress >= loopFrames)
				{
					leftSpikeProgress = loopFrames - 1;
					leftSpikeVisible = false;
					leftSpikeDone = true;
				}
				if (tick % rightSpikeSpeed == 0)
				{
					// On this side the right progress grows only while rightSpikeGrowing is set.
					if (rightSpikeGrowing)
					{
						rightSpikeProgress++;
					}
				}
				if (rightSpikeProgress >= loopLimit)
				{
					rightSpikeProgress = loopLimit - 1;
					rightSpikeDone = true;
					rightSpikeVisible = false;
				}
				break;
			// Both sides grow until either one reaches its cap, then both shrink together. Each
			// side is hidden at 0. For example, with speeds 1 and 2 from progress 0, the left side
			// caps first and the right side turns back from about 7.
			case TRAP_SPIKE_FROM_BOTH:
				if (!spikeRetracting)
				{
					if (tick % leftSpikeSpeed == 0)
					{
						leftSpikeProgress++;
					}
					if (leftSpikeProgress >= loopFrames)
					{
						leftSpikeProgress = loopFrames - 1;
						spikeRetracting = true;
					}
					if (tick % rightSpikeSpeed == 0)
					{
						rightSpikeProgress++;
					}
					if (rightSpikeProgress >= loopLimit)
					{
						rightSpikeProgress = loopLimit - 1;
						spikeRetracting = true;
					}
				}
				else
				{
					if (tick % leftSpikeSpeed == 0)
					{
						leftSpikeProgress--;
					}
					if (leftSpikeProgress <= 0)
					{
						leftSpikeProgress = 0;
						leftSpikeVisible = false;
						leftSpikeDone = true;
					}
					if (tick % rightSpikeSpeed == 0)
					{
						rightSpikeProgress--;
					}
					if (rightSpikeProgress <= 0)
					{
						rightSpikeProgress = 0;
						rightSpikeDone = true;
						rightSpikeVisible = false;
					}
				}
				break;
		}
		switch (state)
		{
			case TRAP_BLADE:
			case TRAP_SPIKE:
			case TRAP_BLOOD:
				// Each update moves the lane bladeSteps units. x uses sin(90 - angle), which is
				// the cosine, and y uses sin(angle) with y growing downward. For example, angle 30
				// and progress 10 give x + (10*14189 >> 14) = x + 8 and y + (10*8192 >> 14) = y +
				// 5.
				if (bladeSteps > 0 && bladeActive)
				{
					int startProgress = bladeProgress;
					for (int i = 0; i < bladeSteps; i++)
					{
						bladeProgress = startProgress + i + 1;
						bladeX = bladeOriginX + (bladeProgress * sinScaled(90 - bladeAngle) >> 14);
						bladeY = bladeOriginY + (bladeProgress * sinScaled(bladeAngle) >> 14);
						// A lane stops once it is past 20 px beyond the right or bottom edge, or
						// 40 px beyond the left or top. Setting bladeSteps to 0 also ends the for
						// loop, because its condition rereads the value.
						if (bladeX > screenWidth + 20 || bladeX < -40 || bladeY > screenHeight + 20 || bladeY < -40)
						{
							bladeSteps = 0;
							bladeActive = false;
							// In launched mode, the first exit of the blade lane sets the spike
							// lane's latch and activates it.
							if (wasLaunched && !bladeIdle)
							{
								spikeLatched = true;
								spikeActive = true;
							}
							bladeIdle = true;
						}
					}

				}
				// The position is set even when the lane is inactive. Render paints only active
				// lanes.
				bladeSprites[bladeIndex].setPosition(bladeX, bladeY);
				if (state == TRAP_SPIKE || state == TRAP_BLOOD)
				{
					if (spikeSteps > 0 && spikeActive && spikeLatched)
					{
						int startProgress = spikeProgress;
						for (int i = 0; i < spikeSteps; i++)
						{
							spikeProgress = startProgress + i + 1;
							spikeX = spikeOriginX + (spikeProgress * sinScaled(90 - spikeAngle) >> 14);
							spikeY = spikeOriginY + (spikeProgress * sinScaled(spikeAngle) >> 14);
							if (spikeX > screenWidth + 20 || spikeX < -40 || spikeY > screenHeight + 20 || spikeY < -40)
							{
								spikeSteps = 0;
								spikeActive = false;
								// This is the second handoff of launched mode: the spike lane
								// leaving the screen starts the blood lane.
								if (wasLaunched && !spikeIdle)
								{
									bloodLatched = true;
									bloodActive = true;
								}
								spikeIdle = true;
							}
						}

					}
					bladeSprites[bladeIndex].setPosition(bladeX, bladeY);
					spikeSprites[spikeIndex].setPosition(spikeX, spikeY);
				}
				if (state == TRAP_BLOOD)
				{
					if (bloodSteps > 0 && bloodActive && bloodLatched)
					{
						int startProgress = bloodProgress;
						for (int i = 0; i < bloodSteps; i++)
						{
							bloodProgress = startProgress + i + 1;
							bloodX = bloodOriginX + (bloodProgress * sinScaled(90 - bloodAngle) >> 14);
							bloodY = bloodOriginY + (bloodProgress * sinScaled(bloodAngle) >> 14);
							if (bloodX > screenWidth + 20 || bloodX < -40 || bloodY > screenHeight + 20 || bloodY < -40)
							{
								bloodSteps = 0;
								bloodActive = false;
								bloodIdle = true;
							}
						}

					}
					bladeSprites[bladeIndex].setPosition(bladeX, bladeY);
					spikeSprites[spikeIndex].setPosition(spikeX, spikeY);
					sideSprites[bloodIndex].setPosition(bloodX, bloodY);
					return;
				}
				break;
			case TRAP_SPIKE_FROM_TOP:
				// The left spike uses the mirrored image. It follows the stepped path from the
				// fields above.
				bladeSprite.setTransform(Sprite.TRANS_MIRROR);
				if (leftSpikeProgress > 7)
				{
					bladeSprite.setPosition(leftSpikeBaseX + leftSpikeProgress * spikeStepX, leftSpikeBaseY - (leftSpikeProgress - 8) * spikeStepY);
					return;
				}
				bladeSprite.setPosition(leftSpikeBaseX + leftSpikeProgress * spikeStepX, leftSpikeBaseY);
				return;
			case TRAP_SPIKE_FROM_RIGHT:
				// The right spike uses the unmirrored image. For example, progress 3 places it at
				// (133, 90).
				bladeSprite.setTransform(Sprite.TRANS_NONE);
				if (rightSpikeProgress > 7)
				{
					bladeSprite.setPosition(rightSpikeBaseX - rightSpikeProgress * spikeStepX, rightSpikeBaseY - (rightSpikeProgress - 8) * spikeStepY);
					return;
				}
				bladeSprite.setPosition(rightSpikeBaseX - rightSpikeProgress * spikeStepX, rightSpikeBaseY);
				return;
			case TRAP_SPIKE_FROM_TOP_RIGHT:
            case TRAP_SPIKE_FROM_BOTH:
				return;
			// The blade drops flySpeed px per frame until flyY is at least -55, then rises by
			// flySpeed - 2. It finishes once its bottom edge is above 0, so flySpeed must exceed 2
			// for it to leave. For example, a 60-px sprite at speed 6 goes -65, -59, -53, then
			// rises 4 px per frame.
			case TRAP_BLADE_FROM_TOP:
				if (flying)
				{
					if (!reachedTarget)
					{
						flyY += flySpeed;
						if (flyY >= -55)
						{
							reachedTarget = true;
						}
					}
					else
					{
						flyY -= flySpeed - 2;
						if (flyY + bladeSprite.getHeight() < 0)
						{
							flying = false;
							finished = true;
						}
					}
				}
				bladeSprite.setTransform(Sprite.TRANS_NONE);
				bladeSprite.setPosition(flyX, flyY);
				return;
			case TRAP_BLADE_FROM_LEFT:
				if (flying)
				{
					// With turnsEarly, the blade turns at x = 75 and returns 2 px per frame slower.
					// Otherwise it crosses to x = 210 and returns 2 px per frame faster. It is
					// done once its right edge is left of 0.
					if (turnsEarly)
					{
						if (!reachedTarget)
						{
							flyX += flySpeed;
							if (flyX >= 75)
							{
								reachedTarget = true;
							}
						}
						else
						{
							// On this early-turn leg the blade, too, needs flySpeed above 2 to
							// move back to the left.
							flyX -= flySpeed - 2;
							if (flyX + bladeSprite.getWidth() < 0)
							{
								flying = false;
								finished = true;
							}
						}
					}
					else if (!reachedTarget)
					{
						flyX += flySpeed;
						if (flyX >= 210)
						{
							reachedTarget = true;
						}
					}
					else
					{
						flyX -= flySpeed + 2;
						if (flyX + bladeSprite.getWidth() < 0)
						{
							flying = false;
							finished = true;
						}
					}
				}
				bladeSprite.setTransform(Sprite.TRANS_MIRROR);
				bladeSprite.setPosition(flyX, flyY);
				return;
			// Starting at x = 245, the blade moves left. With turnsEarly it turns at x <= 110 and
			// returns at flySpeed - 2; otherwise it turns at x <= -30 and returns at flySpeed + 2.
			// It finishes once x passes 240.
			case TRAP_BLADE_FROM_RIGHT:
				if (flying)
				{
					if (turnsEarly)
					{
						if (!reachedTarget)
						{
							flyX -= flySpeed;
							if (flyX <= 110)
							{
								reachedTarget = true;
							}
						}
						else
						{
							flyX += flySpeed - 2;
							if (flyX > screenWidth)
							{
								flying = false;
								finished = true;
							}
						}
					}
					else if (!reachedTarget)
					{
						flyX -= flySpeed;
						if (flyX <= -30)
						{
							reachedTarget = true;
						}
					}
					else
					{
						flyX += flySpeed + 2;
						if (flyX > screenWidth)
						{
							flying = false;
							finished = true;
						}
					}
				}
				bladeSprite.setTransform(Sprite.TRANS_NONE);
				bladeSprite.setPosition(flyX, flyY);
				break;
		}
	}

	/**
	 * Tests {@code candidate} placed at ({@code x}, {@code y}) against the
	 * active trap and the hazard lane. A trap hit starts the blood splat and a
	 * cooldown during which no further trap hits are counted.
	 */
	public final void checkCollision(Sprite candidate, int x, int y)
	{
		// The check runs on a new Sprite built from candidate, so moving it to (x, y) leaves the
		// caller's sprite where it was.
		hitSprite = new Sprite(candidate);
		hitSprite.setPosition(x, y);
		// While the cooldown runs, trap hits are not checked, but the hazard check below still
		// runs.
		if (cooldown)
		{
			cooldownTimer++;
			if (cooldownTimer > 30)
			{
				cooldownTimer = 0;
				cooldown = false;
			}
		}
		else
		{
			cooldownTimer = 0;
			switch (state)
			{
				case TRAP_BLADE:
				case TRAP_SPIKE:
				case TRAP_BLOOD:
					// The test is pixel-level and counts only while the lane is active and right
					// of x = 70. The else-if chain allows at most one lane hit per call. Angles
					// within 45 degrees of 0 pass series 0, and all others pass 1.
					if (hitSprite.collidesWith(bladeSprites[bladeIndex], true) && bladeActive && bladeX > 70)
					{
						if (bladeAngle >= 315)
						{
							startHit(true, 0);
						}
						else if (bladeAngle <= 45)
						{
							startHit(true, 0);
						}
						else if (bladeAngle > 135)
						{
							startHit(true, 1);
						}
						else
						{
							startHit(true, 1);
						}
						cooldown = true;
						world.loseLife();
					}
					else if (hitSprite.collidesWith(spikeSprites[spikeIndex], true) && spikeActive && spikeX > 70)
					{
						if (spikeAngle >= 315)
						{
							startHit(true, 0);
						}
						else if (spikeAngle <= 45)
						{
							startHit(true, 0);
						}
						else if (spikeAngle > 135)
						{
							startHit(true, 1);
						}
						else
						{
							startHit(true, 1);
						}
						cooldown = true;
						world.loseLife();
					}
					else if (hitSprite.collidesWith(sideSprites[bloodIndex], true) && bloodActive && bloodX > 70)
					{
						if (bloodAngle >= 315)
						{
							startHit(true, 0);
						}
						else if (bloodAngle <= 45)
						{
							startHit(true, 0);
						}
						else if (bloodAngle > 135)
						{
							startHit(true, 1);
						}
						else
						{
							startHit(true, 1);
						}
						cooldown = true;
						world.loseLife();
					}
					break;
				case TRAP_SPIKE_FROM_TOP:
					// Spike-path hits count only while that side is visible.
					if (hitSprite.collidesWith(bladeSprite, true) && leftSpikeVisible)
					{
						startHit(true, 0);
						cooldown = true;
						world.loseLife();
					}
					break;

				case TRAP_SPIKE_FROM_RIGHT:
					if (hitSprite.collidesWith(bladeSprite, true) && rightSpikeVisible)
					{
						startHit(true, 1);
						cooldown = true;
						world.loseLife();
					}
					break;

				case TRAP_SPIKE_FROM_TOP_RIGHT:
					break;
				case TRAP_SPIKE_FROM_BOTH:
					break;

				case TRAP_BLADE_FROM_TOP:
				case TRAP_BLADE_FROM_LEFT:
				case TRAP_BLADE_FROM_RIGHT:
					// Fly-in hits count only while the blade is flying.
					if (hitSprite.collidesWith(bladeSprite, true) && flying)
					{
						startHit(true, 1);
						cooldown = true;
						world.loseLife();
					}
					break;
			}
		}
		// The first overlap with the current hazard frame restores a life if the lane is
		// available, then clears its flag. Restores stop until that flag is set again.
		if (hitSprite.collidesWith(hazards.sprites[hazards.frame], true))
		{
			if (hazards.available)
			{
				world.restoreLife();
			}
			hazards.available = false;
		}
	}

	/** Draws the active trap and any current blood splat. */
	public final void render(Graphics graphics)
	{
		switch (state)
		{
			// Each lane is painted only while it is active, at the position update last set.
			case TRAP_BLADE:
				if (bladeActive)
				{
					bladeSprites[bladeIndex].paint(graphics);
				}
				break;

			case TRAP_SPIKE:
				if (bladeActive)
				{
					bladeSprites[bladeIndex].paint(graphics);
				}
				if (spikeActive)
				{
					spikeSprites[spikeIndex].paint(graphics);
				}
				break;

			case TRAP_BLOOD:
				if (bladeActive)
				{
					bladeSprites[bladeIndex].paint(graphics);
				}
				if (spikeActive)
				{
					spikeSprites[spikeIndex].paint(graphics);
				}
				if (bloodActive)
				{
					sideSprites[bloodIndex].paint(graphics);
				}
				break;

			case TRAP_SPIKE_FROM_TOP:
				// Draws three adjacent lines from (120, 0) to the sprite position plus the offset
				// for the current progress, at x - 1, x and x + 1. The y part repeats update's
				// rising formula from progress 8 on.
				if (leftSpikeProgress > 7)
				{
					if (leftSpikeVisible)
					{
						graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress] - 1, leftSpikeBaseY - (leftSpikeProgress - 8) * spikeStepY + spikeOffsetY[leftSpikeProgress]);
						graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress], leftSpikeBaseY - (leftSpikeProgress - 8) * spikeStepY + spikeOffsetY[leftSpikeProgress]);
						graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress] + 1, leftSpikeBaseY - (leftSpikeProgress - 8) * spikeStepY + spikeOffsetY[leftSpikeProgress]);
					}
				}
				else if (leftSpikeVisible)
				{
					graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress] - 1, leftSpikeBaseY + spikeOffsetY[leftSpikeProgress]);
					graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress], leftSpikeBaseY + spikeOffsetY[leftSpikeProgress]);
					graphics.drawLine(120, 0, leftSpikeBaseX + leftSpikeProgress * spikeStepX + spikeOffsetX[leftSpikeProgress] + 1, leftSpikeBaseY + spikeOffsetY[leftSpikeProgress]);
				}
				if (leftSpikeVisible)
				{
					bladeSprite.paint(graphics);
				}
				break;
			case TRAP_SPIKE_FROM_RIGHT:
				if (rightSpikeProgress > 7)
				{
					if (rightSpikeVisible)
					{
						graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress] - 1, rightSpikeBaseY - (rightSpikeProgress - 8) * spikeStepY + spikeOffsetY[rightSpikeProgress]);
						graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress], rightSpikeBaseY - (rightSpikeProgress - 8) * spikeStepY + spikeOffsetY[rightSpikeProgress]);
						graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress] + 1, rightSpikeBaseY - (rightSpikeProgress - 8) * spikeStepY + spikeOffsetY[rightSpikeProgress]);
					}
				}
				else if (rightSpikeVisible)
				{
					graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress] - 1, rightSpikeBaseY + spikeOffsetY[rightSpikeProgress]);
					graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress], rightSpikeBaseY + spikeOffsetY[rightSpikeProgress]);
					graphics.drawLine(120, 0, rightSpikeBaseX - rightSpikeProgress * spikeStepX + spikeOffsetX[rightSpikeProgress] + 1, rightSpikeBaseY + spikeOffsetY[rightSpikeProgress]);
				}
				if (rightSpikeVisible)
				{
					bladeSprite.paint(graphics);
				}
				break;
			case TRAP_SPIKE_FROM_TOP_RIGHT:
            case TRAP_SPIKE_FROM_BOTH:
				break;
			case TRAP_BLADE_FROM_TOP:
			case TRAP_BLADE_FROM_LEFT:
			case TRAP_BLADE_FROM_RIGHT:
				if (flying)
				{
					bladeSprite.paint(graphics);
				}
				break;
		}
		if (hitShown)
		{
			// At hitFrame 2 all three splat frames are drawn in a diagonal, each 7 px right and 10
			// px below the one before. Earlier frames draw a single image at the anchor.
			if (hitFrame == 2)
			{
				for (int i = 0; i < 3; i++)
				{
					bloodSprites[0].setPosition(hitX, hitY);
					bloodSprites[1].setPosition(hitX + 7, hitY + 10);
					bloodSprites[2].setPosition(hitX + 14, hitY + 20);
					bloodSprites[i].paint(graphics);
				}
			}
			else
			{
				bloodSprites[hitFrame].setPosition(hitX, hitY);
				bloodSprites[hitFrame].paint(graphics);
			}
		}
		// The hazard lane is painted last, over the trap and the splat.
		hazards.render(graphics);
	}

	/** 0-360 degrees sine in Q14 via {@link #sinTable} quadrant mirror. */
	private static int sinScaled(int angleDegrees)
	{
		// A negative angle is wrapped into range: -30 gives 330, and -90 gives 270. Exactly 360 is
		// not reduced, and the last branch maps it to 0.
		if (angleDegrees < 0)
		{
			angleDegrees = angleDegrees % 360 + 360;
		}
		else if (angleDegrees > 360)
		{
			angleDegrees %= 360;
		}
		// The table covers 0 to 90 degrees, and the other quadrants mirror it. For example, 120
		// reads entry 60, and 210 returns -sinTable[30] = -8192, which is -0.5 in Q14, where 16384
		// is 1.0.
		if (angleDegrees < 91)
		{
			return sinTable[angleDegrees];
		}
		if (angleDegrees < 181)
		{
			return sinTable[180 - angleDegrees];
		}
		if (angleDegrees < 271)
		{
			return -sinTable[angleDegrees - 180];
		}
		return -sinTable[360 - angleDegrees];
	}
}
