/*
 * Holds one menu element's images, labels, size and position, and sets its starting slide offset
 * and direction from the signs of directionX and directionY. Building one writes the label count
 * to GameCanvas.textIndex, which state 3 then reads to size its column.
 */
import javax.microedition.lcdui.Image;

public class MenuItem {

    public int offsetState;
    public int directionY;
    public int delay;
    public int posX;
    public int posY;
    public int offsetY;
    public int directionX;
    public int itemHeight;
    public int itemWidth;   // 항목 가로 길이.
    public int columnOffset;
    public String[] labels;
    public byte state = 0;

    /**
     * Read once when the class is initialized, so later changes to GameCanvas.fontHeight are not
     * seen.
     */
    public static final int unitSize = GameCanvas.fontHeight;
    public static final int doubleUnitSize = unitSize * 2;

    public Image[] images;
    public Image icon;

    public byte direction;
    public static byte STATE_IDLE = 0; // 대기 상태
    public static byte STATE_ACTIVE = 1; // 활성 상태
    public byte lastDirection;
    public byte speed;
    public byte startState = STATE_IDLE;
    public boolean focused = false;
    public boolean visible = false;
    public int extraValue;

    public boolean enabled = false;

    /**
     * The sign of directionX sets the horizontal start: negative gives offsetState -3, positive
     * gives 25 and direction 1. The sign of directionY then sets offsetY to 20 or -20 and direction
     * to 2 or -2, overriding the horizontal direction. Zero leaves the defaults.
     */
    public MenuItem(Image[] bitmaps, String[] labels, int item_width, int item_height, int pos_x, int pos_y, int directionY, int directionX, int colum_offset, byte state) {
        // Direction defaults to -1, and lastDirection is set to match after every change to it.
        this.direction = -1;
        this.lastDirection = this.direction;
        this.speed = 6;

        this.images = bitmaps;
        this.labels = labels;
        if (this.labels != null) {
            // With null labels textIndex keeps the value an earlier item left, and state 3 below
            // uses that value.
            GameCanvas.textIndex = this.labels.length;
        }

        this.itemWidth = item_width;
        this.itemHeight = item_height;
        this.posX = pos_x;
        this.posY = pos_y;
        this.directionY = directionY;
        this.directionX = directionX;
        this.columnOffset = colum_offset;
        this.state = state;

        if (this.directionX < 0) {
            this.offsetState = -3;
        } else if (this.directionX > 0) {
            this.offsetState = 25;
            this.direction = 1;
            this.lastDirection = this.direction;
        }

        if (this.state == 3) {
            this.offsetState = 1;
            if (GameCanvas.textIndex > 1) {
                // Three labels at fontHeight 12 give 15 + 3 * 12 = 51; with one label the given
                // column offset stays.
                this.columnOffset = (15 + GameCanvas.textIndex * GameCanvas.fontHeight);
            }
        }

        if (this.directionY < 0) {
            this.offsetY = -20;
            this.direction = -2;
            this.lastDirection = this.direction;
        } else if (this.directionY > 0) {
            this.offsetY = 20;
            this.direction = 2;
            this.lastDirection = this.direction;
        }
    }
}
