/*
 * Models an on-screen button that is drawn either from two images, one per state, or as a coloured
 * box with a text label. press marks the button pressed when a point lands inside it, and release
 * reports a click only if the point is still inside, so press must come before release. paint
 * draws whatever belongs to the current state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button
{
	int x;
	int y;
	int width;
	int height;
	
	/**
	 * 0 while at rest and 1 while pressed; paint also uses it as the index into images and colors.
	 */
	byte state = 0;	
	private byte hitMode = 1;
	
	private Image[] images;
	private Sprite hitSprite;
	
	private int colors[];
	
	String label = "button";
	
	int labelX;
	int labelY;
	
	private static byte buttonCount;
	
	public final void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public Button()
	{
		colors = new int[] { 0, 0xff0000 };
		images = new Image[2];
	}

	public Button(int x, int y, int width, int height, int color0, int color1)
	{
		colors = new int[] { 0, 0xff0000 };
		
		this.x = x;
		this.y = 44;
		this.width = 184;
		this.height = 280;
		
		// A colour of -1 makes paint skip the filled rectangle and draw only the label.
		colors[0] = -1;
		colors[1] = -1;
	
		hitMode = 1;
		buttonCount++;
		label = "button" + buttonCount;
		labelX = x + 5;
		labelY = 49;
	}
	
	public Button(int x, int y, String path1, String path2)
	{
		colors = new int[] { 0, 0xff0000 };
		
		this.x = x;
		this.y = y;
		
		if (images == null) images = new Image[2];
		try { this.images[0] = Image.createImage(path1); }
		catch (Exception e) {}
		
		try { this.images[1] = Image.createImage(path2); }
		catch (Exception e) {}
		
		
		// When the second image fails to load, the first is used for both states, so the button
		// still paints while pressed.
		if(this.images[1] == null && this.images[0] != null)
		{
			this.images[1] = this.images[0];
		}

		if (this.images[0] != null) { width = this.images[0].getWidth(); height = this.images[0].getHeight(); }
		else if (this.images[1] != null) { width = this.images[1].getWidth(); height = this.images[1].getHeight(); }
		
		hitMode = 1;
		buttonCount++;
		label = "button" + buttonCount;
	}
	
	public final boolean press( int x, int y )
	{
		if (state != 0) return false;
		
		boolean pointerCollision = false;
		// In mode 2 a 2x2 sprite at the point is checked against the bounds of the first loaded
		// image. Otherwise the point is tested against the stored rectangle with open edges, so
		// with x 0 and width 100 only x 1 to 99 hit.
		if (hitMode == 2 && images != null)
		{
			if (hitSprite == null) hitSprite = new Sprite( Image.createImage( 2, 2 ) );
			hitSprite.setPosition(x, y);
			
			if (images[0] != null) pointerCollision = hitSprite.collidesWith( images[0], this.x, this.y, false );
			else pointerCollision = hitSprite.collidesWith( images[1], this.x, this.y, false );
		}
		else pointerCollision = ( x > this.x ) && ( x < ( this.x + this.width ) ) && ( y > this.y ) && ( y < ( this.y + this.height ) );
		
		if (pointerCollision)
		{
			state = 1;
		}
		return pointerCollision;
	}
	
	public final boolean release( int x, int y )
	{
		if (state == 1)
		{
			// The state is cleared first so that press can test the point again. A release outside
			// the button leaves it at rest and returns false.
			state = 0;
			press( x, y );
			if (state == 1)
			{
				state = 0;
				return true;
			}
		}
		return false;
	}
	
	public final void paint( Graphics g )
	{
		if (images != null)
		{
			if (images[state] != null)
			{
				g.drawImage( images[state], this.x, this.y, Graphics.TOP | Graphics.LEFT );
				return;
			}
		}
		else
		{
			if (colors[state] != -1)
			{
				g.setColor( colors[state] );
				g.fillRect( this.x, this.y , this.width, this.height );
			}
			g.setColor(0x000000);
			
			g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT );
		}		
	}
	
	/**
	 * Highlights a button at rest by painting it once in state 1 and then putting state 0 back.
	 */
	public final void paintSelected( Graphics g )
	{
		if (state == 0)
		{
			state = 1;
			paint( g );
			state = 0;
		}
	}
}
