/*
 * Holds screen metrics, key codes and game-wide settings as static fields shared by the rest of
 * the program, plus an image helper. init must run first: it creates random and derives bottomY,
 * centerX and centerY from the screen size. applyAlpha builds a translucent copy of an image by
 * rewriting each pixel's alpha.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ScreenUtils {
	public static int screenWidth;
	public static int screenHeight;
	public static int stageKind;
	public static int bottomY;
	public static int centerX;
	public static int centerY;
	public static int frameDelay;
	
	public static final int KEY_NONE = -1;
	public static final int KEY_SOFT_LEFT = -2;
	public static final int KEY_SOFT_RIGHT = -3;
	public static final int KEY_UP = -4;
	public static final int KEY_DOWN = -5;
	public static final int KEY_FIRE = -7;
	public static final int KEY_LEFT = -6;

	
	public static final int CODE_VERSION = 1103;

	public static final int DEFAULT_PORT = 110;

	public static final int LEVEL_TIME = 2000;
	public static final int MAX_TIME = 3000;

	/**
	 * Null until init runs.
	 */
	protected static Random random;

	public static int counter = 0;

	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OVER = 3;

	public static final int STEP_10 = 10;
	public static final int STEP_20 = 20;
	public static final int STEP_30 = 30;
	public static final int STEP_40 = 40;
	public static final int STEP_50 = 50;
	public static final int STEP_60 = 60;
	public static final int STEP_70 = 70;
	public static final int STEP_80 = 80;
	public static final int STEP_90 = 90;
	public static final int STEP_100 = 100;


	public static boolean strongStart = false;
	public static boolean invincible = false;

	public static int questHintShown = 0;
	public static int tutorialHintShown = 0;
	
	public static int questHintState = KEY_NONE;
	public static int tutorialHintState = KEY_NONE;


	public static void init(int width, int height) {
		random = new Random();
		screenWidth = width;
		screenHeight = height;
		// Example: a 240 by 320 screen gives bottomY 298, centerX 120 and centerY 160.
		bottomY = screenHeight - 22;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	public static Image applyAlpha(Image img, int alpha) {
		int[] data = new int[img.getWidth() * img.getHeight()];
		img.getRGB(data, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		// alpha is quantised into five steps below 100, while 100 and above is used as given, so
		// 255 keeps pixels opaque. Example: 45 gives 159.
		int a = alpha;
		if (alpha < 20) {
			a = 63;
		} else if (alpha < 40) {
			a = 111;
		} else if (alpha < 60) {
			a = 159;
		} else if (alpha < 80) {
			a = 191;
		} else if (alpha < 100) {
			a = 223;
		}
		// replace the alpha of every pixel that is not fully transparent
		for (int i = 0; i < data.length; i++) {
			int pixel = data[i];
			if ((pixel & 0xff000000) != 0) {
				// Only the top byte changes: with a at 159, 0xFF336699 becomes 0x9F336699.
				data[i] = a << 24 | pixel & 0x00ffffff;
			}
		}
		// true makes the new image keep the rewritten alpha.
		return Image.createRGBImage(data, img.getWidth(), img.getHeight(), true);
	}
}
