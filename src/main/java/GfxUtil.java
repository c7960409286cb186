import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for GameCanvas: resources, text and drawing, frame pacing, the loading bar,
 * menus, text screens and the settings record.
 */
public final class GfxUtil {

	static GameCanvas canvas;

	static int screenWidth;

	static int screenHeight;

	static Font font;

	static int fontHeight;

	static int fontAscent;

	static final Random random = new Random();

	static long frameStart;

	// Key groups: each negative code acts like the digit it is grouped with, as in processKey.
	static final int UP = 1;

	static final int DOWN = 2;

	static final int LEFT = 3;

	static final int RIGHT = 4;

	static final int SELECT = 5;

	static final int BACK = 6;

	/**
	 * Background of the menu, loading and text screens, as GameCanvas paints behind its intro.
	 */
	static final int SCREEN_COLOR = 15473;

	static String loadingText;

	static boolean barVisible;

	static int barTotal;

	static int barDone;

	static int barFilled;

	static int barColor;

	static int barX;

	static int barY;

	static int barWidth;

	static int barHeight;

	static Image barFrame;

	static Image barLogo;

	static String barText;

	/**
	 * Menu rows: lists {0, title or -1, count, cursor, rows...}, actions {1, label, enabled},
	 * options {2, option count, chosen, enabled, labels...}.
	 */
	static byte[][] menuTable;

	static String[] menuLabels;

	static int menuX;

	static int menuY;

	static int menuWidth;

	static int menuHeight;

	static int menuRowHeight;

	static int menuColor;

	static int menuFill;

	static Image menuTitle;

	static int[] menuCursorFrames;

	static boolean menuOverlay;

	/**
	 * The lists entered from the top one; menuPath[menuDepth] is the list on screen.
	 */
	static int[] menuPath = new int[8];

	static int menuDepth;

	static int menuPhase;

	static int pendingKey;

	/**
	 * Set by the codes typed on a text screen: infinite lives, all levels unlocked, free camera.
	 */
	static boolean[] textScreenFlags = new boolean[3];

	static final int[] textCodes = { 131, 797, 303 };

	static int typedCode;

	static String[] textLines;

	static int textX;

	static int textY;

	static int textWidth;

	static int textHeight;

	static boolean textFramed;

	static int textBackground;

	static int textBorder;

	static int textColor;

	static Image textImage;

	static int textScroll;

	static int textDirection;

	static boolean textDone;

	static byte[][] recordFields;

	static int recordCount;

	public static final void init(GameCanvas owner, int width, int height) {
		canvas = owner;
		screenWidth = width;
		screenHeight = height;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		fontAscent = font.getBaselinePosition();
	}

	/**
	 * A random number of n bits, never negative; n above 31 gives 31 bits.
	 */
	public static final int randomBits(int n) {
		return random.nextInt() >>> (32 - (n > 31 ? 31 : n));
	}

	public static final void resetFrameTimer() {
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Sleeps out the rest of a frame of ms since the last call, and at least 1 ms so that key
	 * events get through.
	 */
	public static final void waitFrame(long ms) {
		long wait = frameStart + ms - System.currentTimeMillis();
		try {
			Thread.sleep(wait > 1 ? wait : 1);
		} catch (InterruptedException e) {
		}
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Bytes of the resource "/name" from offset, at most length; null when it is absent.
	 */
	public static final byte[] readResource(String name, int offset, int length) {
		InputStream in = GfxUtil.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}

		try {
			while (offset > 0) {
				long skipped = in.skip(offset);
				if (skipped <= 0) {
					if (in.read() < 0) {
						break;
					}
					skipped = 1;
				}
				offset -= skipped;
			}

			byte[] data = new byte[length];
			int read = 0;
			int n;
			while (read < length && (n = in.read(data, read, length - read)) > 0) {
				read += n;
			}

			if (read < length) {
				byte[] shorter = new byte[read];
				System.arraycopy(data, 0, shorter, 0, read);
				data = shorter;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A table is a row count, then each row as its length and its bytes.
	 */
	public static final byte[][] readTable(String name, int length) {
		byte[] data = readResource(name, 0, length);
		if (data == null) {
			return null;
		}

		byte[][] table = new byte[data[0]][];
		int index = 1;
		for (int row = 0; row < table.length; row++) {
			int size = data[index++];
			table[row] = new byte[size];
			System.arraycopy(data, index, table[row], 0, size);
			index += size;
		}
		return table;
	}

	/**
	 * UTF-8 text, one string a line; a blank line ends a group.
	 */
	public static final String[][] loadTexts(String name, int length) {
		String[] lines = readLines(name, length);
		if (lines == null) {
			return null;
		}

		int groups = 1;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0) {
				groups++;
			}
		}

		String[][] texts = new String[groups][];
		int first = 0;
		int group = 0;
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].length() == 0) {
				texts[group] = new String[i - first];
				System.arraycopy(lines, first, texts[group++], 0, i - first);
				first = i + 1;
			}
		}
		return texts;
	}

	private static String[] readLines(String name, int length) {
		byte[] data = readResource(name, 0, length);
		if (data == null) {
			return null;
		}

		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (IOException e) {
			text = new String(data);
		}

		int count = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			count++;
		}
		// A final newline ends the last line rather than starting another.
		if (text.endsWith("\n")) {
			count--;
		}

		String[] lines = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			lines[i] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
			start = end + 1;
		}
		return lines;
	}

	/**
	 * Resources are not kept here; this lets the level's loading garbage go.
	 */
	public static final void releaseCache() {
		System.gc();
	}

	/**
	 * The splash is a plain PNG, handed back as it is.
	 */
	public static final byte[] decode(byte[] data) {
		return data;
	}

	public static final int lineHeight() {
		return fontHeight + 2;
	}

	public static final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * White text. VCENTER in the anchor stands for the baseline, as the HUD passes y as its top
	 * plus fontAscent.
	 */
	public static final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor, 0xFFFFFF);
	}

	private static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor - Graphics.VCENTER + Graphics.BASELINE;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x10243C);
		g.fillRect(x, y, w, h);
		g.setColor(0x7CC2FF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static final void drawBox(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}

		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int i = 0; i < h; i++) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	/**
	 * A triangle of the given size centred on x, y, pointing right for dir 1 and left for -1.
	 */
	public static final void drawHorizontalArrow(Graphics g, int x, int y, int size, int dir) {
		int half = size >> 1;
		g.fillTriangle(x + dir * half, y, x - dir * half, y - half, x - dir * half, y + half);
	}

	/**
	 * Points down for dir 1 and up for -1.
	 */
	public static final void drawVerticalArrow(Graphics g, int x, int y, int size, int dir) {
		int half = size >> 1;
		g.fillTriangle(x, y + dir * half, x - half, y - dir * half, x + half, y - dir * half);
	}

	public static final void showLoadingBar(int total, int color, int x, int y, int w, int h, Image frame,
			Image logo, String text) {
		barTotal = total;
		barDone = 0;
		barFilled = 0;
		barColor = color;
		barX = x;
		barY = y;
		barWidth = w;
		barHeight = h;
		barFrame = frame;
		barLogo = logo;
		barText = text;
		barVisible = true;
		canvas.flushFrame();
	}

	/**
	 * Counts n steps; the bar is repainted only when its filled width grows.
	 */
	public static final void stepProgress(int n) {
		barDone += n;
		if (barVisible) {
			int filled = (barDone < barTotal ? barDone : barTotal) * (barWidth - 2) / barTotal;
			if (filled != barFilled) {
				barFilled = filled;
				canvas.flushFrame();
			}
		}
	}

	public static final void hideLoadingBar() {
		barVisible = false;
		barFrame = null;
		barLogo = null;
	}

	/**
	 * The bar with its text, or, with no bar up, loadingText in a box.
	 */
	public static final void paintLoadingBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(SCREEN_COLOR);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int centerX = screenWidth >> 1;
		if (barVisible) {
			if (barFrame != null) {
				g.drawImage(barFrame, centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (barLogo != null) {
				g.drawImage(barLogo, centerX, 4, Graphics.HCENTER | Graphics.TOP);
			}
			drawString(g, barText, centerX, barY - 4, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(barColor);
			g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
			g.fillRect(barX + 1, barY + 1, barFilled, barHeight - 2);
		} else if (loadingText != null) {
			int w = stringWidth(loadingText) + 20;
			int h = lineHeight() + 10;
			drawBox(g, centerX - (w >> 1), (screenHeight - h) >> 1, w, h, 5271224);
			drawString(g, loadingText, centerX, (screenHeight - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Opens table's list 0 at x, y. style, leftLabel and rightLabel are 0 and null in every call
	 * of this game and are not used. An overlay menu is drawn over the paused game; any other one
	 * over the canvas's animated backdrop, with the title image above it.
	 */
	public static final void openMenu(byte[][] table, String[] labels, int x, int y, int w, int h, int rowHeight,
			int style, int color, int fill, String leftLabel, String rightLabel, Image title, int[] cursorFrames,
			boolean overlay) {
		menuTable = table;
		menuLabels = labels;
		menuX = x;
		menuY = y;
		menuWidth = w;
		menuHeight = h;
		menuRowHeight = rowHeight;
		menuColor = color;
		menuFill = fill;
		menuTitle = title;
		menuCursorFrames = cursorFrames;
		menuOverlay = overlay;
		menuDepth = 0;
		menuPath[0] = 0;
		takeKey();
	}

	/**
	 * Runs the open menu on the calling thread until an action row is chosen, and returns that
	 * row; back on the top list returns -1. Choosing a list enters it, and an option changes.
	 */
	public static final byte waitMenuSelection() {
		resetFrameTimer();
		while (true) {
			if (!menuOverlay) {
				canvas.updateBackground();
			}
			menuPhase++;
			canvas.flushFrame();
			int key = takeKey();
			if (key != 0) {
				byte[] list = menuTable[menuPath[menuDepth]];
				int entries = list[2];
				byte[] row = menuTable[list[4 + list[3]]];
				switch (key) {
				case UP:
				case DOWN:
					// Moves to the next enabled entry, wrapping round.
					for (int i = 1; i < entries; i++) {
						int entry = (list[3] + (key == UP ? entries - i : i)) % entries;
						if (isEnabled(menuTable[list[4 + entry]])) {
							list[3] = (byte) entry;
							break;
						}
					}
					break;
				case LEFT:
				case RIGHT:
					if (row[0] == 2) {
						row[2] = (byte) ((row[2] + (key == LEFT ? row[1] - 1 : 1)) % row[1]);
					}
					break;
				case SELECT:
					if (!isEnabled(row)) {
						break;
					}
					if (row[0] == 0 && menuDepth + 1 < menuPath.length) {
						menuPath[++menuDepth] = list[4 + list[3]];
					} else if (row[0] == 1) {
						return list[4 + list[3]];
					} else if (row[0] == 2) {
						row[2] = (byte) ((row[2] + 1) % row[1]);
					}
					break;
				case BACK:
					if (menuDepth == 0) {
						return -1;
					}
					menuDepth--;
					break;
				default:
					break;
				}
			}
			waitFrame(80);
		}
	}

	private static boolean isEnabled(byte[] row) {
		switch (row[0]) {
		case 0:
			return row[2] > 0;
		case 1:
			return row[2] != 0;
		default:
			return row[3] != 0;
		}
	}

	public static final byte menuOption(int row) {
		return menuTable[row][2];
	}

	public static final void closeMenu() {
		menuTable = null;
		menuLabels = null;
		menuTitle = null;
		menuCursorFrames = null;
	}

	public static final void paintMenu(Graphics g) {
		byte[][] table = menuTable;
		if (table == null) {
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		if (!menuOverlay) {
			g.setColor(SCREEN_COLOR);
			g.fillRect(0, 0, screenWidth, screenHeight);
			canvas.drawScene(g);
			if (menuTitle != null) {
				g.drawImage(menuTitle, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
			}
		}

		byte[] list = table[menuPath[menuDepth]];
		int titleRows = list[1] >= 0 ? 1 : 0;
		int rows = list[2] + titleRows;
		int visible = (menuHeight - 8) / menuRowHeight;
		if (visible > rows) {
			visible = rows;
		}
		int height = visible * menuRowHeight + 8;
		fillAlphaRect(g, menuX, menuY, menuWidth, height, menuFill);
		g.setColor(menuColor);
		g.drawRect(menuX, menuY, menuWidth - 1, height - 1);

		int y = menuY + 4;
		if (titleRows > 0) {
			drawText(g, menuLabels[list[1]], menuX + (menuWidth >> 1), y + 2, Graphics.HCENTER | Graphics.TOP,
					menuColor);
			y += menuRowHeight;
		}

		// Scrolls so that the cursor's entry is the last one shown when it is further down.
		int first = list[3] - (visible - titleRows) + 1;
		if (first < 0) {
			first = 0;
		}
		for (int entry = first; entry < list[2] && entry < first + visible - titleRows; entry++) {
			byte[] row = table[list[4 + entry]];
			String label = menuLabels[row[0] == 2 ? row[4 + row[2]] : row[1]];
			int color = !isEnabled(row) ? 0x808080 : entry == list[3] ? menuColor : 0xFFFFFF;
			if (entry == list[3]) {
				canvas.drawHudIcon(g, menuCursorFrames[(menuPhase >> 1) % menuCursorFrames.length], menuX + 4,
						y + (menuRowHeight - 16 >> 1));
			}
			drawText(g, label, menuX + 24, y + 2, Graphics.LEFT | Graphics.TOP, color);
			y += menuRowHeight;
		}
	}

	public static final void menuKeyPressed(int code) {
		int key = keyGroup(code);
		if (key != 0) {
			synchronized (menuPath) {
				pendingKey = key;
			}
		}
	}

	/**
	 * Menus act on the press alone.
	 */
	public static final void menuKeyReleased() {
	}

	private static int takeKey() {
		synchronized (menuPath) {
			int key = pendingKey;
			pendingKey = 0;
			return key;
		}
	}

	private static int keyGroup(int code) {
		switch (code) {
		case -59:
		case Canvas.KEY_NUM2:
			return UP;
		case -60:
		case Canvas.KEY_NUM8:
			return DOWN;
		case -61:
		case Canvas.KEY_NUM4:
			return LEFT;
		case -62:
		case Canvas.KEY_NUM6:
			return RIGHT;
		case -26:
		case -1:
		case Canvas.KEY_NUM5:
			return SELECT;
		case -4:
		case Canvas.KEY_POUND:
			return BACK;
		default:
			return 0;
		}
	}

	/**
	 * Reads the text "name" and wraps it to the width. framed draws a border; title is null in
	 * every call of this game and is not used.
	 */
	public static final void openTextScreen(String name, int length, int x, int y, int w, int h, boolean framed,
			int background, int border, int color, Image image, String title) {
		textX = x;
		textY = y;
		textWidth = w;
		textHeight = h;
		textFramed = framed;
		textBackground = background;
		textBorder = border;
		textColor = color;
		textImage = image;
		textLines = wrap(readLines(name, length), w - 16);
		textScroll = 0;
		textDirection = 0;
		textDone = false;
		typedCode = 0;
	}

	private static String[] wrap(String[] paragraphs, int width) {
		String[] lines = new String[64];
		int count = 0;
		for (int p = 0; paragraphs != null && p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			do {
				// The longest run of whole words that fits; a word wider than the screen stands
				// alone.
				int end = rest.length();
				while (stringWidth(rest.substring(0, end)) > width) {
					int space = rest.lastIndexOf(' ', end - 1);
					if (space <= 0) {
						break;
					}
					end = space;
				}
				if (count == lines.length) {
					String[] more = new String[count * 2];
					System.arraycopy(lines, 0, more, 0, count);
					lines = more;
				}
				lines[count++] = rest.substring(0, end);
				rest = rest.substring(end).trim();
			} while (rest.length() > 0);
		}
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/**
	 * Blocks until a key ends the screen. The ending's run scrolls by itself; otherwise 2 and 8
	 * scroll while held.
	 */
	public static final void runTextScreen(boolean ending) {
		resetFrameTimer();
		while (!textDone) {
			textScroll += ending ? 1 : textDirection * 4;
			int bottom = textContentHeight() - textHeight + 8;
			if (textScroll > bottom) {
				textScroll = bottom;
			}
			if (textScroll < 0) {
				textScroll = 0;
			}
			canvas.flushFrame();
			waitFrame(80);
		}
	}

	private static int textContentHeight() {
		return (textImage != null ? textImage.getHeight() + 8 : 0) + textLines.length * lineHeight() + 8;
	}

	public static final void closeTextScreen() {
		textLines = null;
		textImage = null;
	}

	public static final void paintTextScreen(Graphics g) {
		String[] lines = textLines;
		if (lines == null) {
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(textBackground);
		g.fillRect(textX, textY, textWidth, textHeight);
		g.setClip(textX, textY, textWidth, textHeight);
		int y = textY + 4 - textScroll;
		if (textImage != null) {
			g.drawImage(textImage, textX + (textWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
			y += textImage.getHeight() + 8;
		}
		for (int i = 0; i < lines.length; i++, y += lineHeight()) {
			drawText(g, lines[i], textX + 8, y, Graphics.LEFT | Graphics.TOP, textColor);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (textFramed) {
			g.setColor(textBorder);
			g.drawRect(textX, textY, textWidth - 1, textHeight - 1);
			g.drawRect(textX + 1, textY + 1, textWidth - 3, textHeight - 3);
		}
	}

	/**
	 * 2 and 8 scroll, the fire and soft keys end the screen, and the last three digits typed are
	 * checked against the codes.
	 */
	public static final void textKeyPressed(int code) {
		int key = keyGroup(code);
		if (key == UP || key == DOWN) {
			textDirection = key == UP ? -1 : 1;
		} else if (key == SELECT || key == BACK) {
			textDone = true;
		} else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			typedCode = (typedCode * 10 + code - Canvas.KEY_NUM0) % 1000;
			for (int i = 0; i < textCodes.length; i++) {
				if (typedCode == textCodes[i]) {
					textScreenFlags[i] = true;
				}
			}
		}
	}

	public static final void textKeyReleased() {
		textDirection = 0;
	}

	/**
	 * Loads the fields of the record store's first record; false when there is none. Fields come
	 * back in the reverse order of writing.
	 */
	public static final boolean openRecord(String name, int capacity) {
		beginRecord(capacity);
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				byte[] data = store.getRecord(1);
				for (int i = 0; i < data.length && recordCount < capacity; i += data[i] + 1) {
					byte[] field = new byte[data[i]];
					System.arraycopy(data, i + 1, field, 0, field.length);
					recordFields[recordCount++] = field;
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] nextField() {
		return recordCount > 0 ? recordFields[--recordCount] : null;
	}

	public static final int readInt(int value) {
		byte[] field = nextField();
		if (field == null || field.length < 4) {
			return value;
		}
		return (field[0] << 24) | ((field[1] & 0xFF) << 16) | ((field[2] & 0xFF) << 8) | (field[3] & 0xFF);
	}

	public static final byte readByte(byte value) {
		byte[] field = nextField();
		return field == null || field.length < 1 ? value : field[0];
	}

	public static final boolean readBoolean() {
		byte[] field = nextField();
		return field != null && field.length > 0 && field[0] != 0;
	}

	public static final void closeRecord() {
		recordFields = null;
		recordCount = 0;
	}

	public static final void beginRecord(int capacity) {
		recordFields = new byte[capacity][];
		recordCount = 0;
	}

	public static final void writeField(byte[] field) {
		recordFields[recordCount++] = field;
	}

	public static final byte[] encodeByte(byte value) {
		return new byte[] { value };
	}

	public static final byte[] encodeBoolean(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	public static final byte[] encodeInt(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Writes the fields as one record, each as its length and its bytes.
	 */
	public static final void saveRecord(String name) {
		int size = 0;
		for (int i = 0; i < recordCount; i++) {
			size += recordFields[i].length + 1;
		}

		byte[] data = new byte[size];
		int index = 0;
		for (int i = 0; i < recordCount; i++) {
			data[index++] = (byte) recordFields[i].length;
			System.arraycopy(recordFields[i], 0, data, index, recordFields[i].length);
			index += recordFields[i].length;
		}

		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, size);
				} else {
					store.setRecord(1, data, 0, size);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
