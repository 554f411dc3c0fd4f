import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The life pickup. Now and then an item comes along a lane from the top-left corner through the
 * place where the ninja stands, (ninjaX, ninjaY), and on until it leaves the view. It is offered,
 * available and drawn, until it is taken or has passed; the next one comes after a pause.
 */
public final class HazardLane
{
	/** Frames between one item and the next, 10 s, and the item's step right per frame. */
	private static final int	PAUSE	= 200;
	private static final int	SPEED	= 3;

	private NinjaGameCanvas		world;
	private int					ninjaX;
	private int					ninjaY;
	Sprite[]					sprites;
	int							frame;
	boolean						available;
	private int					itemX;
	private int					itemY;
	private int					pauseTimer;

	public HazardLane(NinjaGameCanvas world, int ninjaX, int ninjaY)
	{
		this.world = world;
		this.ninjaX = ninjaX;
		this.ninjaY = ninjaY;
		sprites = new Sprite[2];
		try
		{
			for (int i = 0; i < sprites.length; i++)
			{
				sprites[i] = new Sprite(Image.createImage("/res/game/life/" + i + ".png"));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		sprites[frame].setPosition(-100, -100);
	}

	public final void update()
	{
		if (available)
		{
			// The lane starts one item width left of the view at y 0 and passes (ninjaX, ninjaY).
			int startX = -sprites[0].getWidth();
			itemX += SPEED;
			itemY = ninjaY * (itemX - startX) / (ninjaX - startX);
			available = itemX < world.viewWidth && itemY < world.viewHeight;
			frame = (frame + 1) % sprites.length;
		}
		else if (++pauseTimer > PAUSE)
		{
			pauseTimer = 0;
			itemX = -sprites[0].getWidth();
			itemY = 0;
			available = true;
		}
		// A taken or passed item is parked off the view, where nothing touches it.
		if (available)
		{
			sprites[frame].setPosition(itemX, itemY);
		}
		else
		{
			sprites[frame].setPosition(-100, -100);
		}
	}

	public final void render(Graphics g)
	{
		if (available)
		{
			sprites[frame].paint(g);
		}
	}
}
