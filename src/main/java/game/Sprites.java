package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite table, sprite loading/freeing and drawing.
 *
 * A loaded sprite is a Vector of: 0 Image sheet, then six short[N] (N = frame count):
 * 1 sx, 2 sy, 3 w, 4 h, 5 ox, 6 oy, where (ox, oy) is the frame's top-left relative to the draw
 * point. An empty Vector means not loaded.
 *
 * Sprite i is read from the JAR resources /s<i>.png (the sheet) and /s<i>.bin (big-endian:
 * u16 N, then N times s16 sx, sy, w, h, ox, oy).
 */
public final class Sprites {
	/**
	 * Every slot holds a Vector from the static block below, never null; an empty one means not
	 * loaded.
	 */
	public static final Vector[] sprites = new Vector[79];
	/** Loader scratch buffers; cleared at the end of a batch. */
	public static byte[] cacheA;
	public static byte[] cacheB;
	/** Images owned by the link screens; only assigned or cleared. */
	public static Image portrait;
	public static Image icon;
	public static Image wordmark;
	public static final Image[] imageSlots = new Image[2];

	/** MIDP transform for flags & 7 (bit 0 mirror, bit 1 flip, bit 2 rotate 90 clockwise). */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };

	private static int[] crcTable;
	/**
	 * Results of frameRect, read right after it by draw and measureSprite.
	 */
	private static int rW, rH, rOx, rOy, rFrame, rFlags;

	static {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Vector();
		}
	}

	/**
	 * Loads sprite i into v unless it is already loaded. A missing or broken resource leaves v
	 * empty. last marks the end of a batch.
	 */
	public static void load(int i, Vector v, boolean last) {
		// A loaded sprite is kept, so a repeated load only runs the batch-end check.
		if (v.size() == 0) {
			InputStream in = null;
			try {
				Image img = Image.createImage("/s" + i + ".png");
				in = Sprites.class.getResourceAsStream("/s" + i + ".bin");
				if (in == null) {
					throw new Exception("missing /s" + i + ".bin");
				}
				DataInputStream data = new DataInputStream(in);
				// The frame count comes from the file. 0 gives six empty arrays, which frameRect
				// treats as nothing to draw.
				int n = data.readUnsignedShort();
				// Stored by field: table[k][f] is field k (sx, sy, w, h, ox, oy) of frame f, the
				// layout the Vector keeps.
				short[][] table = new short[6][n];
				for (int f = 0; f < n; f++) {
					for (int k = 0; k < 6; k++) {
						table[k][f] = data.readShort();
					}
				}
				// v is filled only after the whole table is read, so a short .bin adds nothing;
				// the catch clears v anyway.
				v.addElement(img);
				for (int k = 0; k < 6; k++) {
					v.addElement(table[k]);
				}
			} catch (Exception e) {
				System.out.println("sprite " + i + ": " + e);
				v.removeAllElements();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// The buffers are dropped at the end of a batch whether or not this sprite loaded.
		if (last) {
			cacheA = null;
			cacheB = null;
			System.gc();
		}
	}

	public static void free(Vector v) {
		v.removeAllElements();
	}

	/** Frees every sprite and the loader buffers (not the Image fields). */
	public static void unloadAll() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].removeAllElements();
		}
		cacheA = null;
		cacheB = null;
	}

	/**
	 * Draws frame (frame mod frame count) of v at (x, y) by its hotspot. flags -1 or 0 draw as
	 * stored, otherwise see TRANSFORMS. params (palette override) and anchor (always top-left)
	 * are ignored. Returns whether the drawn rectangle meets the screen.
	 */
	public static boolean draw(Graphics g, Vector v, int x, int y, int frame, int flags, short[] params, int anchor) {
		if (!frameRect(v, frame, flags)) {
			return false;
		}
		int left = x + rOx;
		int top = y + rOy;
		g.drawRegion((Image) v.elementAt(0),
				((short[]) v.elementAt(1))[rFrame], ((short[]) v.elementAt(2))[rFrame],
				((short[]) v.elementAt(3))[rFrame], ((short[]) v.elementAt(4))[rFrame],
				TRANSFORMS[rFlags], left, top, Graphics.TOP | Graphics.LEFT);
		// The test uses the 176 x 220 screen, not the clip. drawRegion has been called either way.
		return left < 176 && left + rW > 0 && top < 220 && top + rH > 0;
	}

	/** {w, h, left, top} of a frame after flags; {0, 0, x, y} when nothing would be drawn. */
	public static short[] measureSprite(Vector v, int x, int y, int frame, int flags) {
		if (!frameRect(v, frame, flags)) {
			// Coordinates are cut to 16 bits, so values outside -32768..32767 wrap.
			return new short[] { 0, 0, (short) x, (short) y };
		}
		return new short[] { (short) rW, (short) rH, (short) (x + rOx), (short) (y + rOy) };
	}

	/**
	 * Nine-slice box: optional inset fill, then frames firstFrame+0..3 (top-left, top-right,
	 * bottom-left, bottom-right corners) and firstFrame+4..7 (top, bottom, left, right edges,
	 * tiled every tileW/tileH between the corners). Pieces have top-left hotspots. Clip and
	 * colour are restored.
	 */
	public static void drawPanel(Graphics g, Vector v, int x, int y, int w, int h, int fillColor,
			int firstFrame, int tileW, int tileH, boolean fill, int insetX, int insetY) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int color = g.getColor();
		if (fill) {
			g.setColor(fillColor);
			g.fillRect(x + insetX, y + insetY, w - 2 * insetX, h - 2 * insetY);
		}
		// Start of the right and bottom pieces. With x = 0, w = 100, tileW = 8, right is 92 and
		// the top edge is drawn at 8, 16, ... 88 inside the clip 8..92.
		int right = x + w - tileW;
		int bottom = y + h - tileH;
		if (tileW > 0 && right > x + tileW) {
			// The clip keeps the last edge tile from running under the right corner. clipRect also
			// intersects with the caller's clip.
			g.clipRect(x + tileW, y, right - x - tileW, h);
			for (int i = x + tileW; i < right; i += tileW) {
				draw(g, v, i, y, firstFrame + 4, 0, null, 0);
				draw(g, v, i, bottom, firstFrame + 5, 0, null, 0);
			}
			g.setClip(cx, cy, cw, ch);
		}
		if (tileH > 0 && bottom > y + tileH) {
			g.clipRect(x, y + tileH, w, bottom - y - tileH);
			for (int j = y + tileH; j < bottom; j += tileH) {
				draw(g, v, x, j, firstFrame + 6, 0, null, 0);
				draw(g, v, right, j, firstFrame + 7, 0, null, 0);
			}
			g.setClip(cx, cy, cw, ch);
		}
		// Corners are drawn last, over the ends of the edges.
		draw(g, v, x, y, firstFrame, 0, null, 0);
		draw(g, v, right, y, firstFrame + 1, 0, null, 0);
		draw(g, v, x, bottom, firstFrame + 2, 0, null, 0);
		draw(g, v, right, bottom, firstFrame + 3, 0, null, 0);
		g.setColor(color);
	}

	/**
	 * PNG palette swap: returns a copy of png whose PLTE data is replaced by pal (entries past
	 * the end of pal keep their colours; extra pal bytes are dropped), with the chunk CRC
	 * recomputed. Returns png itself when pal is null or empty or there is no PLTE chunk.
	 */
	public static byte[] applyPalette(byte[] png, byte[] pal) {
		if (png == null || pal == null || pal.length == 0) {
			return png;
		}
		// Skips the 8-byte PNG signature.
		int pos = 8;
		// A chunk is 4 bytes length, 4 bytes type, len bytes of data and 4 bytes CRC, so 12 + len
		// bytes.
		while (pos + 12 <= png.length) {
			int len = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16)
					| ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
			// A length with the top bit set reads as negative. Such a length, or a chunk running
			// past the end, stops the search.
			if (len < 0 || pos + 12 + len > png.length) {
				break;
			}
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				// Works on a copy, so png is never changed and the caller must use the returned
				// array.
				byte[] out = new byte[png.length];
				System.arraycopy(png, 0, out, 0, png.length);
				// Example: a 48-byte PLTE (16 colours) with a 30-byte pal gets its first 10
				// colours replaced.
				System.arraycopy(pal, 0, out, pos + 8, Math.min(len, pal.length));
				// The CRC covers the type and the data, not the length.
				int crc = crc32(out, pos + 4, len + 4);
				int c = pos + 8 + len;
				out[c] = (byte) (crc >>> 24);
				out[c + 1] = (byte) (crc >>> 16);
				out[c + 2] = (byte) (crc >>> 8);
				out[c + 3] = (byte) crc;
				return out;
			}
			if (png[pos + 4] == 'I' && png[pos + 5] == 'D' && png[pos + 6] == 'A' && png[pos + 7] == 'T') {
				break; // PLTE must come before the image data
			}
			pos += 12 + len;
		}
		return png;
	}

	/**
	 * Puts the size and placement of a frame after flags into rW, rH, rOx, rOy, rFrame, rFlags.
	 * False when v is not loaded or frame is negative. (Scratch fields: drawing is single-threaded.)
	 */
	private static boolean frameRect(Vector v, int frame, int flags) {
		if (v == null || v.size() < 7 || frame < 0) {
			return false;
		}
		short[] sx = (short[]) v.elementAt(1);
		if (sx.length == 0) {
			return false;
		}
		// The frame wraps: with 10 frames, frame 12 draws frame 2.
		int f = frame % sx.length;
		int w = ((short[]) v.elementAt(3))[f];
		int h = ((short[]) v.elementAt(4))[f];
		int ox = ((short[]) v.elementAt(5))[f];
		int oy = ((short[]) v.elementAt(6))[f];
		// -1 and any other negative flags mean no transform.
		int t = flags < 0 ? 0 : flags & 7;
		if ((t & 1) != 0) {
			// Mirroring maps x to -x about the draw point: ox = -2, w = 10 becomes ox = -8.
			ox = -(ox + w);
		}
		if ((t & 2) != 0) {
			oy = -(oy + h);
		}
		// The mirrors apply first. The 90 degree clockwise turn then takes (x, y) to (-y, x) and
		// swaps w and h.
		if ((t & 4) != 0) {
			int nox = -(oy + h);
			oy = ox;
			ox = nox;
			int tmp = w;
			w = h;
			h = tmp;
		}
		rW = w;
		rH = h;
		rOx = ox;
		rOy = oy;
		rFrame = f;
		rFlags = t;
		return true;
	}

	/**
	 * Standard CRC-32 as PNG uses it, with the reflected polynomial 0xEDB88320; the table is built
	 * on first use.
	 */
	private static int crc32(byte[] b, int off, int len) {
		if (crcTable == null) {
			int[] table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				table[n] = c;
			}
			crcTable = table;
		}
		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			// Only the low 8 bits of c ^ b[i] index the table, so the sign extension of b[i] does
			// not matter.
			c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}
}
