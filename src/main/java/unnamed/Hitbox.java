/*
 * Holds four signed byte offsets, so each edge lies within -128 to 127 pixels of the point;
 * Level.findCollision takes one with a position.
 */
package unnamed;

/**
 * A box around a point: left and top are its lowest offsets in pixels, right and bottom its
 * highest, all inclusive.
 */
public final class Hitbox {

	public byte left, top, right, bottom;

	public Hitbox(byte left, byte top, byte right, byte bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
