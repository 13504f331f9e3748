package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Clip helpers, text drawing and the global frame counter/timing.
 *
 * Text uses the MIDP system font (the bitmap fonts, sprites 55..57, are not shipped). The style
 * id is still 55 (highlight, bold), 56 (normal, plain) or 57 (title, bold); the colour id is a
 * palette index. Lines advance by a fixed 10 px, which all layout code assumes. '|' and '\n'
 * separate lines.
 */
public final class Background {
	/** Global tick counter, raised by nextFrame() (and by the title screen while painting). */
	public static int frameCount;
	/** Time (ms) of the current and the previous nextFrame(). */
	public static long frameNow;
	public static long frameStart;
	/** Bit 0: screens 9 and 10 skip the scene. Never set. */
	public static int drawFlags = 0;
	/** Written on level reset; never read. */
	public static int fadeStep;

	private static final int LINE_HEIGHT = 10;

	/** Text colours by palette index (index 0 means "use the style colour"). */
	private static final int[] PAL = {
		0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x909090, 0xFFC000, 0xFFFFFF,
		0xFFFFFF, 0x40FF40, 0xFF4040, 0x707070, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
	};

	private static int textStyle = 56;
	private static int textColor = 0;
	private static Font plainFont;
	private static Font boldFont;

	/**
	 * Seeds frameNow so the first nextFrame() leaves a real time in frameStart, and resets the
	 * text style and colour.
	 */
	public Background() {
		frameNow = System.currentTimeMillis();
		textStyle = 56;
		textColor = 0;
	}

	/** Advances the frame counter and the frame timestamps; called once per update. */
	public static void nextFrame() {
		frameStart = frameNow;
		frameNow = System.currentTimeMillis();
		frameCount++;
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void resetClip(Graphics g) {
		// This is the full 176 x 220 screen. Sprites.draw uses the same size for its on-screen
		// test.
		g.setClip(0, 0, 176, 220);
	}

	/** 55, 56 or 57; any other id acts as 56. */
	public static void setTextStyle(int id) {
		textStyle = id;
	}

	/** Palette index; 0 is the default. */
	public static void setTextColor(int pal) {
		textColor = pal;
	}

	public static int fontHeight() {
		return LINE_HEIGHT;
	}

	/**
	 * Separators are removed, not treated as breaks, so the result is the width of all lines run
	 * together.
	 */
	public static int textWidth(String s) {
		if (s == null) {
			return 0;
		}
		return font().stringWidth(stripSeparators(s));
	}

	/** Draws one line with y as its top; anchor 0 left, 1 right, 2 horizontal centre. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		drawLine(g, stripSeparators(s), x, y, anchor);
	}

	/** Draws lines from..to (inclusive) of a separated text, line i at y + (i - from) * 10. */
	public static void drawLines(Graphics g, String s, int x, int y, int from, int to, int anchor) {
		if (s == null) {
			return;
		}
		int len = s.length();
		int line = 0;
		int start = 0;
		// Running to i == len closes the last line, which has no separator after it. The loop ends
		// once line passes to.
		for (int i = 0; i <= len && line <= to; i++) {
			if (i == len || isSeparator(s.charAt(i))) {
				if (line >= from) {
					drawLine(g, s.substring(start, i), x, y + (line - from) * LINE_HEIGHT, anchor);
				}
				line++;
				start = i + 1;
			}
		}
	}

	/** The lines [from, to) of a separated text, joined by '|'. */
	public static String cut(String s, int from, int to) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		int line = 0;
		int start = 0;
		// Unlike drawLines, to is exclusive here: cut("a|b|c", 1, 3) gives "b|c". A '\n' break
		// comes back as '|'.
		for (int i = 0; i <= len && line < to; i++) {
			if (i == len || isSeparator(s.charAt(i))) {
				if (line >= from) {
					if (line > from) {
						sb.append('|');
					}
					sb.append(s.substring(start, i));
				}
				line++;
				start = i + 1;
			}
		}
		return sb.toString();
	}

	private static void drawLine(Graphics g, String s, int x, int y, int anchor) {
		if (s.length() == 0) {
			return;
		}
		int a = Graphics.TOP | (anchor == 1 ? Graphics.RIGHT : anchor == 2 ? Graphics.HCENTER : Graphics.LEFT);
		// The caller's colour and font are put back, so drawing text leaves the Graphics as it
		// was.
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		g.setFont(font());
		// A 1 px shadow keeps the text readable over light fills.
		g.setColor(0x000000);
		g.drawString(s, x + 1, y + 1, a);
		g.setColor(color());
		g.drawString(s, x, y, a);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	private static int color() {
		// Index 0 falls through to the style colour; an index past the table draws white.
		if (textColor > 0 && textColor < PAL.length) {
			return PAL[textColor];
		}
		if (textColor != 0) {
			return 0xFFFFFF;
		}
		if (textStyle == 55) {
			return 0xFFE000;
		}
		if (textStyle == 57) {
			return 0xFFC000;
		}
		return 0xFFFFFF;
	}

	private static Font font() {
		// Fonts are made on first use and kept.
		if (textStyle == 55 || textStyle == 57) {
			if (boldFont == null) {
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}
			return boldFont;
		}
		if (plainFont == null) {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return plainFont;
	}

	private static boolean isSeparator(char c) {
		return c == '|' || c == '\n';
	}

	private static String stripSeparators(String s) {
		// Without separators the same string is returned, with no copy.
		if (s.indexOf('|') < 0 && s.indexOf('\n') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!isSeparator(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
