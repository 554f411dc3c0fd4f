import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The ninja on the stick. pose: 0 stands, 1 ducks, 2 strikes, 3 jumps, 4 dodges left, 5 dodges
 * right. Each pose has its own frames, placed from where the ninja stands so that the action
 * changes what a blade can hit. Pose 0 loops; every other pose plays through once and then the
 * ninja stands again, ready for the next action.
 */
public final class NinjaSprites
{
	/** Frames in each pose, and the updates that each frame is held. */
	private static final int	FRAMES		= 3;
	private static final int	FRAME_HOLD	= 3;
	/** Offsets of each pose's frames: the dodges move sideways, the jump and strike up, the duck down. */
	private static final int[]	POSE_X		= { 0, 0, 0, 0, -20, 20 };
	private static final int[]	POSE_Y		= { 0, 20, -40, -35, 0, 0 };

	int							pose;
	Sprite[]					sprites0;
	Sprite[]					sprites1;
	Sprite[]					sprites2;
	Sprite[]					sprites3;
	Sprite[]					sprites4;
	Sprite[]					sprites5;
	int							index0;
	int							index1;
	int							index2;
	int							index3;
	int							index4;
	int							index5;
	/** Where the ninja stands, and its rest point. */
	int							x;
	int							y;
	int							baseX;
	int							baseY;
	/** Set while an action plays. */
	boolean						active;
	private Sprite[][]			poses;
	private int					holdTimer;

	public NinjaSprites(int x, int y, int pose)
	{
		baseX = this.x = x;
		baseY = this.y = y;
		poses = new Sprite[][] { sprites0 = loadFrames(0), sprites1 = loadFrames(1), sprites2 = loadFrames(2),
				sprites3 = loadFrames(3), sprites4 = loadFrames(4), sprites5 = loadFrames(5) };
		setPose(pose);
	}

	private static Sprite[] loadFrames(int pose)
	{
		Sprite[] frames = new Sprite[FRAMES];
		try
		{
			for (int i = 0; i < FRAMES; i++)
			{
				frames[i] = new Sprite(Image.createImage("/res/game/ninja/" + pose + "/" + i + ".png"));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return frames;
	}

	/** Back at rest, standing at frame 0. */
	final void reset()
	{
		x = baseX;
		y = baseY;
		setPose(0);
	}

	/** Starts pose p at its first frame. */
	final void setPose(int p)
	{
		pose = p;
		active = p != 0;
		holdTimer = 0;
		showFrame(0);
	}

	/** Advances the current pose by one update. */
	final void update()
	{
		if (++holdTimer < FRAME_HOLD)
		{
			return;
		}
		holdTimer = 0;
		int next = index0 + 1;
		if (next == FRAMES)
		{
			if (pose != 0)
			{
				setPose(0);
				return;
			}
			next = 0;
		}
		showFrame(next);
	}

	/**
	 * Every pose has FRAMES frames and only the current pose's index is read, so all indices move
	 * together. The frame is placed at the pose's offset from where the ninja stands.
	 */
	private void showFrame(int frame)
	{
		index0 = index1 = index2 = index3 = index4 = index5 = frame;
		poses[pose][frame].setPosition(x + POSE_X[pose], y + POSE_Y[pose]);
	}
}
