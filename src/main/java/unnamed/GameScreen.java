package unnamed;

import escape.Escape;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one game. State 5 loads a level, 1 waits for a key, 2 is play, 3 is level cleared, 4 is a
 * crash, and 6 is the ending. Timers count frames.
 */
public final class GameScreen extends Screen
{
	/**
	 * Set when a select key leaves play for the menu. When step() sees it set, it resumes the
	 * game; when it is clear, step() starts a new one.
	 */
	public boolean selectPressed = false;
	
	private boolean needsRedraw = true;
	
	private byte state;
	private int timer;
	private boolean bonus;
	
	public short level;
	private Level map;
	public Ship player;
	
	private Image panelImage;
	private Image fuelBarImage;
	private Image[] digitImages;
	
	private short lastFuel;
	private int lastScore;
	
	private Image gameOverImage;
	
	public short startLevel;
	public short maxLevel;
	public int highScore;
	
	public GameScreen()
	{
		map = new Level();
		player = new Ship( map );
		
		startLevel = 1;
		maxLevel = 1;
		highScore = 100;
		
		loadSettings();
	}
	
	public final void activate()
	{
		super.activate();
		
		// Collecting garbage before and after loading leaves room for the images.
		System.gc();
		
		//Load images.
		try
		{
			panelImage = Image.createImage( "/panel.png" );
			fuelBarImage = Image.createImage( "/barra_fuel.png" );
			gameOverImage = Image.createImage( "/game_over.png" );
			
			digitImages = Escape.loadFrames( "/numeros_t.png", 6, 10 );
		}
		catch( IOException e ) {}
		
		//Load map.
		map.load();
		
		//Load ship.
		player.loadSprites();
		
		System.gc();
	}
	
	public final void deactivate()
	{
		super.deactivate();
		
		//Unload ship.
		player.releaseSprites();
		
		//Unload map.
		map.unload();
		
		//Free images.
		panelImage = null;
		fuelBarImage = null;
		digitImages = null;
		gameOverImage = null;
		
		System.gc();
	}
	
	public final boolean step()
	{
		//No keys are pressed.
		Engine.instance.keyStates = 0;
		
		//Calculate map size.
		map.setViewSize( Engine.instance.getWidth(), Engine.instance.getHeight() - 22 );
		
		//Starting a new game.
		if( !selectPressed )
		{
			//Set starting level.
			level = startLevel;
			
			//No bonus level.
			bonus = false;
			
			//Initialize map.
			state = 5;
			
			//Respawn player.
			player.initGame();
		}
		else if( state == 2 ) //Show pause message.
			Engine.instance.paused = true;
		
		//No select pressed.
		selectPressed = false;
		
		needsRedraw = true;
		
		// In state 5 the level map is not loaded yet.
		if( state != 5 ) map.refresh();
		
		return true;
	}
	
	public final void reset()
	{
		//Set menu option.
		if( selectPressed ) Escape.mainMenu.selection = 1; //Resume.
		else Escape.mainMenu.selection = 0; //Start.
	}
	
	public final void onVisibility( final boolean visible )
	{
		if( visible )
		{
			//Clear key states.
			Engine.instance.keyStates = 0;
			
			//Unpause the screen.
			if( state != 2 ) Engine.instance.paused = false;
			
			needsRedraw = true;
		}
	}
	
	public final void onKey( final int key )
	{
		//Unpause the screen.
		if( Engine.instance.paused ) Engine.instance.paused = false;
	}
	
	private void loadSettings()
	{
		final byte[][] storage;
		
		if( ( storage = Engine.readRecord( "ESCAPE" ) ) != null )
		{
			highScore = Engine.readInt( storage[ 0 ], 0 );
			// The record holds 12 bytes: high score at 0, max level at 4, and the sound flag (1 or
			// 0) at 8. A new game starts at the furthest level saved.
			startLevel = maxLevel = (short)Engine.readInt( storage[ 0 ], 4 );
			Escape.mainMenu.soundOn = ( Engine.readInt( storage[ 0 ], 8 ) == 1 );
		}
	}
	
	public final void saveSettings()
	{
		if( player.score > highScore ) highScore = player.score;
		// Reaching a new level also moves the start level there.
		if( level > maxLevel ) startLevel = maxLevel = level;
		
		final byte[][] storage = new byte[1][ 12 ];
		
		Engine.writeInt( highScore, storage[ 0 ], 0 );
		Engine.writeInt( maxLevel, storage[ 0 ], 4 );
		Engine.writeInt( Escape.mainMenu.soundOn ? 1 : 0, storage[ 0 ], 8 );
		
		Engine.writeRecord( "ESCAPE", storage );
	}
	
	public final void update()
	{
		//Check for a select key.
		if( state != 5 && ( Engine.instance.isPressed( 14 ) || Engine.instance.isPressed( 13 ) ) )
		{
			selectPressed = true;
			Engine.instance.setScreen( Escape.mainMenu );
		}
		else switch( state )
		{
			//Initial loading.
			case 5:
				//Load the level.
				if( map.loadLevel( bonus ? ( "/bonus" + ( level / 5 ) + ".map" ) : ( "/level" + level + ".map" ) ) )
				{
					// Saving on each regular level load keeps the reached level even if the game
					// is quit.
					if( !bonus ) saveSettings();
					
					//Respawn the ship.
					player.spawn();
					
					//Move to playing.
					state = 1;
					return;
				}
				else //Bonus level or end of the game.
				{
					//Last level.
					if( !bonus ) --level;
					
					//Move to ending state.
					timer = 100;
					state = 6;
				}
				
				break;
			
			//Waiting to start.
			case 1:
				//Any key was pressed, begin the game.
				if( Engine.instance.keyStates != 0 )
				{
					//Start!
					state = 2;
					break;
				}
				
				break;
			
			//Playing.
			case 2:
				//Update the map.
				map.update();
				
				//Update the ship.
				player.update();
				
				//Ship has crashed.
				if( player.dead )
				{
					//Clear key states.
					Engine.instance.keyStates = 0;
					
					//Wait to respawn the ship.
					timer = 50;
					// A crash in a bonus level gives a life back, and state 4 then moves on
					// instead of retrying. If the goal is reached in the same frame, state 3 wins.
					state = 4;
					
					//Get extra live.
					if( bonus ) ++player.lives;
				}
				
				//Ship has reached the goal.
				if( player.reachedGoal )
				{
					//Clear key states.
					Engine.instance.keyStates = 0;
					
					//Wait until next level.
					timer = 50;
					state = 3;
					
					break;
				}
				
				break;
			
			//Player succeeded.
			case 3:
				// Fires when the old value is 0, so a timer of 50 waits 51 updates.
				if( timer-- <= 0 )
				{
					//Bonus level has been reached.
					if( !bonus && map.coinsCollected == map.coins && level % 5 == 0 ) bonus = true;
					else bonus = false;
					
					//Move to the next level.
					if( !bonus ) ++level;
					
					//Move to the loading state.
					state = 5;
				}
				
				break;
			
			//Player crashed.
			case 4:
				if( timer-- <= 0 )
				{
					//Respawn ship.
					if( player.lives > 0 )
					{
						if( bonus ) //Move to next level.
						{
							//No longer in bonus level.
							bonus = false;
							
							//Move to the next level.
							++level;
						}
							
						//Move to loading state.
						state = 5;
					}
					else //Move to main menu.
					{
						//Set menu option.
						Escape.mainMenu.selection = 0;
						
						//Move back to main menu.
						Engine.instance.setScreen( Escape.mainMenu );
						
						//Save settings.
						saveSettings();
					}
				}
				
				break;
			
			case 6:
				if( timer-- <= 0 )
				{
					//Set menu option.
					Escape.mainMenu.selection = 0;
					
					//Move to the help screen.
					Escape.help.type = 2;
					Engine.instance.setScreen( Escape.help );
					
					//Save settings.
					saveSettings();
				}
		}
	}
	
	/**
	 * Draws right-aligned from x, lowest digit first, always drawing the given number of digits.
	 * So 123 with 5 digits shows "00123", and higher digits are dropped. The value must not be
	 * negative or a digit index goes negative. With digits 6 pixels wide, each step is 7 and the
	 * first digit sits at x - 6.
	 */
	private void drawNumber( final int x, final int y, int value, int digits, final Graphics graphics )
	{
		//Spacing between digits.
		final int delta = ( digitImages[ 0 ].getWidth() + 1 );
		
		//Set initial digit position.
		int posX = x - ( delta - 1 );
		final int posY = y - digitImages[ 0 ].getHeight();
		
		//Draw all the digits.
		while( digits-- > 0 )
		{
			//Calculate digit.
			final int digit = value % 10;
			
			//Draw it.
			graphics.drawImage( digitImages[ digit ], posX, posY, Graphics.TOP | Graphics.LEFT );
			
			//Set up for next iteration.
			value /= 10;
			posX -= delta;
		}
	}
	
	/**
	 * Centres two lines around the middle of the screen, with msg0 above. A black copy 2 pixels
	 * down and right is drawn first as a shadow.
	 */
	private static void drawMessage( final String msg0, final String msg1, final Graphics g )
	{
		//Calculate drawing positions.
		final int x = Engine.instance.getWidth() >> 1;
		int y = Engine.instance.getHeight() >> 1;
		
		//Calculate line height.
		final int h = Escape.font.getHeight();
		
		//Set font.
		g.setFont( Escape.font );
		
		//Draw shadow.
		g.setColor( 0x00000000 );

		g.drawString( msg0, x + 2, ( y + 2 ) - h, Graphics.TOP | Graphics.HCENTER );
		
		//Draw second line.
		if( msg1 != null )
			g.drawString( msg1, x + 2, y + 2, Graphics.TOP | Graphics.HCENTER );
		
		//Draw text.
		g.setColor( 0x00FFFFFF );
		
		g.drawString( msg0, x, y - h, Graphics.TOP | Graphics.HCENTER );
		
		//Draw second line.
		if( msg1 != null )
			g.drawString( msg1, x, y, Graphics.TOP | Graphics.HCENTER );
	}
	
	public final void render( final Graphics graphics )
	{
		//Center dashboard in screen.
		final int startX = ( ( Engine.instance.getWidth() - panelImage.getWidth() ) >> 1 );
		
		//Draw the map.
		if( state != 5 ) map.render( graphics, 0, 22 );

		graphics.setClip( 0, 0, Engine.instance.getWidth(), Engine.instance.getHeight() );

		if( needsRedraw )
		{
			//Draw background panel.
			graphics.setColor( 0 );
			// The black fill covers the whole width because the panel image may be narrower than
			// the screen.
			graphics.fillRect( 0, 0, Engine.instance.getWidth(), panelImage.getHeight() );
			graphics.drawImage(panelImage, startX, 0, Graphics.TOP | Graphics.LEFT);

			//Reset fuel bar state.
			lastFuel = 0;
			
			//Reset score count.
			lastScore = -1;
			
			needsRedraw = false;
		}
		
		//Draw messages.
		switch( state )
		{
			case 1:
				if( bonus ) drawMessage( Escape.texts[ 2 ], null, graphics );
				else drawMessage( Escape.texts[ 0 ] + " " + level, null, graphics );
				break;
			
			case 3:
				if( map.coinsCollected == map.coins )
					drawMessage( Escape.texts[ 1 ], Escape.texts[ 7 ], graphics );
				else drawMessage( Escape.texts[ 1 ], Escape.texts[ 6 ] + ": " + map.coinsCollected + "/" + map.coins, graphics );
				
				break;
			
			case 4:
				// With no lives left, falls through to show the game over image as in state 6.
				if( player.lives > 0 ) break;
				
			case 6:
				graphics.drawImage(gameOverImage, Engine.instance.getWidth()  - gameOverImage.getWidth() >> 1, Engine.instance.getHeight() - gameOverImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				
				break;
		}
		
		if( Engine.instance.paused ) drawMessage( Escape.texts[ 5 ], null, graphics );
		
		if( state != 5 )
		{
			//Draw fuel bar.
			if( player.fuel != lastFuel )
			{
				final int width = fuelBarImage.getWidth();
				final int height = fuelBarImage.getHeight();
				// A fuel of 128 fills the bar. With a 60-pixel bar, fuel 64 shows 30 pixels and
				// the remaining 30 are blacked out.
				final int filled = ( player.fuel * width / 128 );
				
				graphics.drawImage( fuelBarImage, startX + 36, 16, Graphics.TOP | Graphics.LEFT );
				graphics.setColor( 0 );
				graphics.fillRect( startX + 36 + filled, 16, width - filled, height );
			}
			
			//Draw score number.
			if( lastScore != player.score ) drawNumber( startX + 75, 12, player.score, 5, graphics );
			
			//Draw remaining lives.
			drawNumber( startX + 115, 12, player.lives, 1, graphics );
		}
	}
}
