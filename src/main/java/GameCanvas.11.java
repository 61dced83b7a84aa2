import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{

	private int[] bonusTimers;
	private Image[] frameImages;
	private Image cursorImage;
	private Image iconImage;
	private int score;
	private int[] scoreValues = { 500, 400, 300, 200, 100 };
	public boolean enteringName;
	public int entryIndex;
	private int[][] highScoreData = new int[3][5];
	private static boolean initialized;
	public static byte gameState;
	public boolean downKey;
	public static int screenWidth;
	public static int screenHeight;
	public static Image[] effectImages;
	public static Image[] itemImages;
	public byte[][] collisionMap;
	public static byte[] packedData;
	public static int effectCount;
	public static Effect2[] effects = new Effect2[20];
	public MenuItem currentMenu;
	public static int pauseCount;
	public Image[] frames;
	public Random animRandom;

	// Reuses the first free slot, otherwise appends at the end
	public void addObject(Effect2 obj)
	{
		boolean added = false;
		// Only slots below effectCount are searched for a free (null) entry, so slots emptied at
		// the end are reused before the count grows.
		for (int i = 0; i < effectCount; i++)
		{
			if (effects[i] != null)
			{
				continue;
			}
			effects[i] = obj;
			added = true;
			break;
		}

		if (!added)
		{
			// Appending needs effectCount below 20, the length of effects; otherwise this throws
			// ArrayIndexOutOfBoundsException.
			effects[effectCount] = obj;
			effectCount++;
		}
	}

	public void spawnItem(int itemType, Actor actor)
	{
		int x = 0;
		String spriteName = "";
		// Types 16-19 use frames 0-3, 13-15 use frames 4-6, and 23 uses frame 7, so frames needs
		// at least 8 images. Any other type adds nothing.
		switch (itemType)
		{
		default:
			break;
		case 13:

			itemImages = new Image[1];
			itemImages[0] = frames[4];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 14:

			itemImages = new Image[1];
			itemImages[0] = frames[5];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 15:

			itemImages = new Image[1];
			itemImages[0] = frames[6];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 16:

			itemImages = new Image[1];
			itemImages[0] = frames[0];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 17:

			itemImages = new Image[1];
			itemImages[0] = frames[1];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 18:

			itemImages = new Image[1];
			itemImages[0] = frames[2];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 19:

			itemImages = new Image[1];
			itemImages[0] = frames[3];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;

		case 23:

			itemImages = new Image[1];
			itemImages[0] = frames[7];
			addObject(
					new Effect2(itemImages[0], actor.posX, actor.posY
					+ (actor.bodyHeight - 10),
					10, itemType, actor.index));
			break;
		}
	}

	public void showPopup(String s, String s1, int n)
	{
		// The text is wrapped to screenWidth - 45, and the popup starts one screen width off the
		// left edge.
		currentMenu = new MenuItem(effectImages,
				wrapText(s1, screenWidth - 45), -screenWidth, screenHeight, 0,
				screenHeight, 0, 0, 20, (byte) 0);
		// An icon is loaded from "/<n>.png" only when n is nonzero.
		if (n != 0)
		{
			currentMenu.icon = loadImage("/" + n + ".png");
		}
		currentMenu.delay = 0;
		gameState = 8;
		setPendingScreen(4);
	}

	public void setPendingScreen(int i)
	{
		pauseCount = i;
	}

	public void setGameState(int i)
	{
		gameState = (byte) i;
	}

	// Inserts the current score into the table, shifting lower entries down
	private void insertHighScore()
	{
		// Scans best first and needs a strictly higher score, so a tie stays below the older
		// entry. A score beating none leaves the table unchanged.
		for (int i = 0; i < 5; i++)
			if (scoreValues[i] < score)
			{
				enteringName = true;
				if (i == 0)
				{
					// Shifts run from the bottom up so each entry is copied before being
					// overwritten. The last entry is dropped. Example: 350 against
					// {500,400,300,200,100} gives {500,400,350,300,200} and entryIndex 2.
					scoreValues[4] = scoreValues[3];
					for (int j9 = 0; j9 < 3; j9++)
					{
						highScoreData[j9][4] = highScoreData[j9][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int k9 = 0; k9 < 3; k9++)
					{
						highScoreData[k9][3] = highScoreData[k9][2];
					}

					scoreValues[2] = scoreValues[1];
					for (int l9 = 0; l9 < 3; l9++)
					{
						highScoreData[l9][2] = highScoreData[l9][1];
					}

					scoreValues[1] = scoreValues[0];
					for (int i10 = 0; i10 < 3; i10++)
					{
						highScoreData[i10][1] = highScoreData[i10][0];
					}

				}
				else if (i == 1)
				{
					scoreValues[4] = scoreValues[3];
					for (int j10 = 0; j10 < 3; j10++)
					{
						highScoreData[j10][4] = highScoreData[j10][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int k10 = 0; k10 < 3; k10++)
					{
						highScoreData[k10][3] = highScoreData[k10][2];
					}

					scoreValues[2] = scoreValues[1];
					for (int l10 = 0; l10 < 3; l10++)
					{
						highScoreData[l10][2] = highScoreData[l10][1];
					}

				}
				else if (i == 2)
				{
					scoreValues[4] = scoreValues[3];
					for (int i11 = 0; i11 < 3; i11++)
					{
						highScoreData[i11][4] = highScoreData[i11][3];
					}

					scoreValues[3] = scoreValues[2];
					for (int j11 = 0; j11 < 3; j11++)
					{
						highScoreData[j11][3] = highScoreData[j11][2];
					}

				}
				else if (i == 3)
				{
					scoreValues[4] = scoreValues[3];
					for (int k11 = 0; k11 < 3; k11++)
					{
						highScoreData[k11][4] = highScoreData[k11][3];
					}

				}
				// highScoreData column i still holds the displaced entry's values here.
				scoreValues[i] = score;
				entryIndex = i;
				break;
			}

	}

	// Non-negative random value below range
	public int nextRandom(int range)
	{
		animRandom = new Random();
		// The unsigned shift clears the sign bit, so the remainder is never negative; range must
		// be positive or % throws ArithmeticException.
		int r = animRandom.nextInt() >>> 2;
		return r % range;
	}

}
