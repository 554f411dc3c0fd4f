/*
 * Starts the game by showing its canvas on the display, and serves the canvas sound and vibration,
 * each guarded by a flag on the canvas's menu screen. Each of the three sound effects has one
 * player, made on first use from a WAV resource and reused after that. stopSound halts every
 * player that is playing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class NinjaMidlet extends MIDlet 
{
	private NinjaGameCanvas gameCanvas;
	private Display display;

	private Player dropPlayer;
	private Player winPlayer;
	private Player losePlayer;	
	
	public NinjaMidlet() 
	{
	   display =  Display.getDisplay(this);
		gameCanvas = new NinjaGameCanvas(this);
	}
	
	public void startApp() 
	{
		display.setCurrent(gameCanvas);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	public void exit() 
	{
		// destroyApp does nothing here, so exit just tells the platform the midlet has finished.
		destroyApp(true);
		notifyDestroyed();
	}
	
	public void playSound(int select)
	{
		if(gameCanvas.screen.soundOn)
		{
			
			try
			{
				// 0 plays the drop sound, 1 the win sound and 2 the lose sound; other values do
				// nothing. A player that is already playing is not restarted, and any media error
				// is dropped, so the game goes on without that sound.
				switch(select)
				{
					case 0:
						// The drop sound first cuts off a win sound that is playing.
						if(winPlayer	!=	null)
							if(winPlayer.getState() == Player.STARTED)
								winPlayer.stop();
						if(dropPlayer	==	null)
						{
							dropPlayer	=	Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Drop.wav"),"audio/x-wav");
							if(dropPlayer.getState() != Player.STARTED)
							{
								dropPlayer.realize();
								dropPlayer.prefetch();
								dropPlayer.start();
							}
						}
						else if(dropPlayer.getState() != Player.STARTED)
							dropPlayer.start();
						break;
								
					case 1:
						if(winPlayer	==	null)
						{
							winPlayer	=	Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Win.wav"),"audio/x-wav");
							if(winPlayer.getState() != Player.STARTED)
							{
								winPlayer.realize();
								winPlayer.prefetch();
								winPlayer.start();
							}
						}
						else if(winPlayer.getState() != Player.STARTED)
							winPlayer.start();
						break;
					
					case 2:
						if(losePlayer	==	null)
						{
							losePlayer= Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Lose.wav"),"audio/x-wav");
							if(losePlayer.getState() != Player.STARTED)
							{
								losePlayer.realize();
								losePlayer.prefetch();
								losePlayer.start();
							}
						}
						else if(losePlayer.getState() != Player.STARTED)
							losePlayer.start();
						break;				
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
	}
	
	public void stopSound()
	{
		try
		{
			if(dropPlayer	!= null)
				if(dropPlayer.getState() == Player.STARTED)
					dropPlayer.stop();
			
			if(winPlayer	!= null)
				if(winPlayer.getState() == Player.STARTED)
					winPlayer.stop();
			
			if(losePlayer	!= null)
				if(losePlayer.getState() == Player.STARTED)
					losePlayer.stop();
		}
		catch(Exception e){}
	}
	
	public void vibrate()
	{
		// Vibrates for 300 ms here and 40 ms in vibrateLow, each only when vibration is on.
		if(gameCanvas.screen.vibrateOn)
			display.vibrate(300);
			
	}
	
	public void vibrateLow()
	{
		if(gameCanvas.screen.vibrateOn)
			display.vibrate(40);
	}
}
