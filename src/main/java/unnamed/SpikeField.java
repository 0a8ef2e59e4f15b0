package unnamed;

import escape.Escape;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds at most 10 spikes. Spike i has x at index 2i and y at 2i + 1. Each waits 20 frames, then
 * falls.
 */
public final class SpikeField
{
	private Level map;
	
	public Image spikeImage;
	
	private Hitbox hitBox;
	
	public short count;
	public short[] positions;
	public byte[] cooldowns;
	
	public SpikeField( final Level map )
	{
		this.map = map;
		
		//Load image.
		try { this.spikeImage = Image.createImage( "/pincho.png" ); }
		catch( IOException e ) {}
		
		//Hitbox for the spikes.
		this.hitBox = new Hitbox( (byte)2, (byte)1, (byte)8, (byte)24 );
		
		//Allocate memory for 10 spikes.
		this.positions = new short[ 10 << 1 ];
		this.cooldowns = new byte[ 10 ];
		
		this.count = 0;
	}
	
	//Adds a new spike field.
	public final void addSpike( final short x, final short y )
	{
		// Spikes past the tenth are dropped.
		if( this.count < 10 )
		{
			this.positions[ this.count << 1 ] = x;
			this.positions[ ( this.count << 1 ) + 1 ] = y;
			//Frames to wait before falling.
			this.cooldowns[ this.count ] = 20;
			++this.count;
		}
	}
	
	//Updates all the spike fields.
	public final void updateSpikes()
	{
		// Going backwards means shifting the later entries down after a removal never skips one
		// that is still unchecked.
		for( int i = this.count - 1; i >= 0; --i )
		{
			if( cooldowns[ i ] > 0 )
				--this.cooldowns[ i ];
			else
			{
				//Move spike field.
				this.positions[ ( i << 1 ) + 1 ] += 5;

				//Spike field is no longer visible.
				if( this.map.screenY( this.positions[ ( i << 1 ) + 1 ] ) > this.map.viewHeight )
				{
					//Move spike field list.
					for( int j = ( i << 1 ); j < ( this.count - 1 ) << 1; ++j )
						this.positions[ j ] = this.positions[ j + 2 ];

					for( int j = i; j < this.count - 1; ++j )
						this.cooldowns[ j ] = this.cooldowns[ j + 1 ];

					//One less spike field.
					--this.count;
				}
			}
		}
	}
	
	//Check for spike field collision with bbox.
	public final boolean collides( final short x, final short y, final Hitbox bbox )
	{
		final int end = this.count << 1;
		
		for(int i = 0; i < end; i += 2 )
			if (Level.overlaps(x, y, bbox, this.positions[i], this.positions[(i + 1)], this.hitBox)) return true;
		
		return false;
	}
	
	//Draws all spike fields.
	public final void drawSpikes( final Graphics graphics )
	{
		//Total iterations.
		final int end = this.count << 1;
		
		for(int i = 0; i < end; i += 2 )
		{
			//Set horizontal position depending on the status of that spike.
			final int deltaX = ( this.cooldowns[ ( i >> 1 ) ] == 0 ) ? 0 : ( Escape.rand.nextInt() & 0x00000001 );
			
			//Draw the spike image.
			graphics.drawImage(this.spikeImage, this.map.screenX(this.positions[i] + deltaX ), this.map.screenY(this.positions[(i + 1)]), 0 );
		}
	}
}
