/*
 * Plays games on one large-device start, steering the canvas by keys and touch and by setting its
 * private fields through reflection to force lives, timers and blade states. The tests cover the
 * end screen's two buttons, each ninja action's direction from rest, the life pickup's limit of
 * three, the pause that holds the clock, the two spikes' hits and the third blade's aim in a
 * triple attack. After each test a running game is left for the menu with POUND, so the next
 * test's play() finds the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest extends Host
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start(true);
	}

	@After
	public void backToTheMenu() throws Exception
	{
		if (state() == 1)
			key(NinjaGameCanvas.KEY_POUND);
	}

	private static int elapsed() throws Exception
	{
		return getInt(canvas, "elapsedMs");
	}

	/**
	 * endTimer counts up on the end screen; the wait treats values above 30 as the buttons being
	 * shown.
	 */
	private static void endScreenButtons() throws Exception
	{
		waitFor("the end screen", 90, () -> state() == 4);
		waitFor("its buttons", 5, () -> getInt(canvas, "endTimer") > 30);
	}

	@Test
	public void aGamePlayedToItsEndOffersAgainAndMenu() throws Exception
	{
		play();
		// Nothing is calmed here, so blades run and one must hit within 30 seconds.
		waitFor("a blade's hit", 30, () -> lives() < 3);
		endScreenButtons();
		assertTrue(elapsed() > 0);
		// (120, 215) is Again: it leads to a new start prompt with three lives.
		tap(120, 215);
		waitFor("a new start prompt", 5, () -> state() == 5);
		assertEquals(3, lives());

		tap(120, 160);
		waitFor("play", 5, () -> state() == 1);
		set(canvas, "lives", 1);
		endScreenButtons();
		key(NinjaGameCanvas.KEY_NUM8);
		key(NinjaGameCanvas.KEY_NUM5);
		waitFor("the menu", 5, () -> state() == 0 && canvas.screen.state == 1);
		assertFalse(canvas.screen.inGame);
	}

	/** Waits for the pose, checks which way its frame moved from rest, and for standing again. */
	private static void acts(int pose, int dx, int dy) throws Exception
	{
		NinjaSprites ninja = canvas.player;
		waitFor("pose " + pose, 2, () -> ninja.pose == pose);
		Sprite[][] frames = { ninja.sprites0, ninja.sprites1, ninja.sprites2, ninja.sprites3, ninja.sprites4, ninja.sprites5 };
		int[] index = { ninja.index0, ninja.index1, ninja.index2, ninja.index3, ninja.index4, ninja.index5 };
		// The shown frame is the pose's own array at the pose's own index, and the signum of its
		// offset from rest gives -1, 0 or 1 on each axis, e.g. the left dodge at POSE_X -20 gives
		// -1.
		Sprite frame = frames[pose][index[pose]];
		assertEquals(dx, Integer.signum(frame.getX() - ninja.baseX));
		assertEquals(dy, Integer.signum(frame.getY() - ninja.baseY));
		waitFor("standing again", 2, () -> ninja.pose == 0);
	}

	@Test
	public void eachActionPlaysAndTheNinjaStandsAgain() throws Exception
	{
		play();
		// No new blades start, so no hit breaks into the poses.
		calm();
		// NUM4 dodges left, NUM6 right, NUM2 jumps, NUM8 ducks and NUM5 strikes, and each pose
		// must end before the next key.
		key(NinjaGameCanvas.KEY_NUM4);
		acts(4, -1, 0);
		key(NinjaGameCanvas.KEY_NUM6);
		acts(5, 1, 0);
		key(NinjaGameCanvas.KEY_NUM2);
		acts(3, 0, -1);
		key(NinjaGameCanvas.KEY_NUM8);
		acts(1, 0, 1);
		key(NinjaGameCanvas.KEY_NUM5);
		acts(2, 0, -1);
		// A tap strikes, a swipe to the left dodges left and a swipe upward jumps.
		tap(120, 200);
		acts(2, 0, -1);
		swipe(200, 200, 100, 200);
		acts(4, -1, 0);
		swipe(120, 250, 120, 150);
		acts(3, 0, -1);
	}

	@Test
	public void thePickupGivesALifeBackButNotAboveThree() throws Exception
	{
		play();
		calm();
		// The pickup lane sits inside the attack object, reached by two reflected field reads.
		HazardLane lane = (HazardLane) get(get(canvas, "attacks"), "hazards");
		set(canvas, "lives", 2);
		set(lane, "pauseTimer", 1000);
		waitFor("a life back", 10, () -> lives() == 3);
		assertFalse(lane.available);

		set(lane, "pauseTimer", 1000);
		waitFor("the next item", 2, () -> lane.available);
		int from = canvas.frameCount;
		waitFor("the item taken", 10, () -> !lane.available);
		// Taken as it crosses the ninja, well before it would leave the view 77 frames on.
		assertTrue(canvas.frameCount - from < 60);
		// The second pickup, taken at full lives, must not raise them above three.
		assertEquals(3, lives());
	}

	@Test
	public void pauseHoldsTheClockAndContinueResumesTheGame() throws Exception
	{
		play();
		calm();
		set(canvas, "lives", 2);
		waitFor("the clock", 5, () -> elapsed() >= 1000);
		// (218, 302), near the bottom-right corner, pauses play and opens the menu with the game
		// held.
		tap(218, 302);
		waitFor("the menu", 5, () -> state() == 0 && canvas.screen.state == 1);
		assertTrue(canvas.screen.inGame);
		int held = elapsed();
		Thread.sleep(1000);

		// In a game, up from Play reaches Continue.
		canvas.screen.selectedItem = 1;
		key(NinjaGameCanvas.KEY_NUM2);
		key(NinjaGameCanvas.KEY_NUM5);
		waitFor("the continue prompt", 5, () -> state() == 5);
		// The continue prompt must still show the time held when play paused, not the second spent
		// at the menu.
		assertEquals(held, elapsed());
		long resumed = System.currentTimeMillis();
		tap(120, 160);
		waitFor("the clock again", 5, () -> elapsed() > held);
		Thread.sleep(300);
		// The clock may grow at most by the wall time since the tap plus 100 ms of slack, so the
		// paused second was not counted.
		assertTrue(elapsed() - held <= System.currentTimeMillis() - resumed + 100);
		assertEquals(2, lives());
	}

	@Test
	public void theSpikesFromTheTopAndFromTheRightSwingInAndHit() throws Exception
	{
		play();
		calm();
		BladeTrap attacks = (BladeTrap) get(canvas, "attacks");
		// Each trap number from the top spike to the right spike is forced on once the hit
		// cooldown is off, and each must cost a life.
		for (int trap = BladeTrap.TRAP_SPIKE_FROM_TOP; trap <= BladeTrap.TRAP_SPIKE_FROM_RIGHT; trap++)
		{
			int before = lives();
			waitFor("no hit cooldown", 5, () -> !((Boolean) get(attacks, "cooldown")).booleanValue());
			attacks.setState(trap, 0, false);
			waitFor("the spike's hit", 5, () -> lives() < before);
			// Painting while a spike swings must not throw.
			paint();
		}
		// A spike state outlives the game, and reset() would swing the spike in again.
		set(attacks, "state", BladeTrap.TRAP_BLADE);
	}

	/** Stages 3 to 6 each have an attack of three blades, the third from x 255. */
	@Test
	public void theThirdBladeOfATripleAttackAimsFromItsOwnHeight() throws Exception
	{
		play();
		BladeTrap attacks = (BladeTrap) get(canvas, "attacks");
		for (int stage = 3; stage <= 6; stage++)
		{
			// Each minute of elapsedMs adds a stage from 3 on, e.g. 60000 ms gives stage 3.
			int minutes = stage - 2;
			set(canvas, "elapsedMs", minutes * 60000);
			waitFor("stage " + stage, 2, () -> getInt(canvas, "stage") == minutes + 2);
			// Each pass starts one attack and keeps it until the next pass.
			waitFor("three blades from far-apart heights", 30, () -> {
				set(canvas, "lives", 3);
				set(canvas, "cooldown", 1000);
				waitFor("an attack", 2, () -> getInt(canvas, "cooldown") < 1000);
				// A short wait lets the new attack set its origins before they are read.
				Thread.sleep(100);
				// Only a blood attack whose two origins lie more than 120 apart in height shows
				// that the third blade aims from its own height.
				return getInt(attacks, "state") == BladeTrap.TRAP_BLOOD
					&& Math.abs(getInt(attacks, "spikeOriginY") - getInt(attacks, "bloodOriginY")) > 120;
			});
			int fromY = getInt(attacks, "bloodOriginY");
			// The aim runs from (255, fromY) to 15 right of and 30 below the ninja's rest point,
			// in degrees from atan2 with y pointing down.
			int aim = (int) Math.round(Math.toDegrees(Math.atan2(canvas.player.baseY + 30 - fromY, canvas.player.baseX + 15 - 255)));
			// The difference is wrapped into 0 to 180, e.g. bloodAngle 350 and aim -5 give (355 +
			// 540) % 360 - 180 = -5, so 5 degrees off.
			int off = Math.abs((getInt(attacks, "bloodAngle") - aim + 540) % 360 - 180);
			assertTrue("stage " + stage + ": " + off + " degrees off", off <= 12);
		}
	}
}
