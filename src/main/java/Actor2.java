/*
 * Builds a game object from a fixed-size record of big-endian 16-bit values in
 * GameCanvas.packedData, chosen by its type, and draws it from a horizontal strip of equal-width
 * frames. The constructor reads the record with readPair in a fixed order, loads the strip only
 * for types 10 to 14, derives the frame size from it and then calls reset. draw shifts the strip
 * left by the chosen frame's width and, for most types, clips to one cell so only that frame
 * shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor2 {

    /**
     * Holds a single strip image, filled only for types 10 to 14; for any other type it stays null
     * and draw paints nothing.
     */
    public Image[] images;
    public int frameTotal;
    public int frameBase;
    public int frameWidth;
    public int frameHeight;
    public int spriteTick;
    public int animSpeed;
    public int posAnchor;
    public int posCurrent;
    public int velX;
    public int velY;
    public int hitX;
    public int hitY;
    public int maxHp;
    public int hp;
    public int range;
    public int damage;
    public int frameIndex;
    public int state;
    public int owner;
    public int cooldown;
    public int frame;
    public int posX;
    public int posY;
    public String name;
    public String spritePath;
    public int type;
    public int index;
    public int jumpFrames;
    public int moveCounter;
    public boolean alive;
    public int dataPos;
    public boolean stopped;

    public Actor2(int type, int index) {

        this.alive=true;
        
        this.index = index;

        this.type = type;
        this.name = GameCanvas.labels[this.type];

        // Each type's record is spriteRecordSize bytes, starting at offset 2 of packedData. Fields
        // must be read in this exact order.
        this.dataPos = (2 + this.type * GameCanvas.spriteRecordSize);
        // The first value of the record is read and dropped only so the cursor moves past it;
        // removing this call would shift every later field by one.
        this.readPair();

        this.frameBase = this.readPair();

        // One value seeds both the anchor and the current position, and the next two reads do the
        // same for the velocity pair and the hit pair.
        this.posCurrent = (this.posAnchor = this.readPair());

        this.velY = (this.velX = this.readPair());

        this.hitX = (this.hitY = this.readPair());
        // maxHp is fixed at 100 and is not taken from the record, while hp is.
        this.maxHp = 100;
        this.spriteTick = this.readPair();
        this.frameTotal = this.readPair();
        this.animSpeed = this.readPair();
        this.hp = this.readPair();
        this.state = this.readPair();
        this.range = this.readPair();
        this.damage = this.readPair();
        this.owner = this.readPair();
        this.cooldown = this.readPair();

        this.spritePath = ("/" + GameCanvas.spriteFileNames[this.type]);

        PackedResources res = null;
        if ((GameCanvas.defaultPack != null) && (GameCanvas.defaultPack.indexOf(this.spritePath + ".png") >= 0)) {
            res = GameCanvas.defaultPack;
        } else {
            res = GameCanvas.currentLevel;
        }
        switch (this.type) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.images = new Image[1];
                this.images[0] = GameCanvas.loadCachedImage(null, this.spritePath + ".png");

                // frameTotal must be non-zero here or the division throws; a 120-pixel strip with
                // frameTotal 4 gives frames 30 pixels wide.
                this.frameWidth = (this.images[0].getWidth() / this.frameTotal);
                this.frameHeight = this.images[0].getHeight();
                if (this.type == 11) {
                    this.frameHeight = 20;
                }
                break;
        }
        reset();
    }

    /**
     * Combines two bytes as an unsigned big-endian value from 0 to 65535 and advances dataPos by
     * 2; bytes 0x01 and 0x2C give 300.
     */
    private int readPair() {                      // 2바이트 읽음.
        byte b1 = GameCanvas.packedData[this.dataPos];
        this.dataPos++;
        byte b2 = GameCanvas.packedData[this.dataPos];
        this.dataPos++;
        return (b1 & 0xFF) << 8 | b2 & 0xFF;
    }

    public void reset() {
        this.frame = 0;
        this.jumpFrames = 0;
        this.posY = (this.posX = 0);
        this.stopped = true;
    }

    /**
     * Positions are relative to the camera offsets. With frameWidth 30, frameTotal 4 and
     * frameIndex 5, frame 1 shows because the strip is drawn 30 pixels left of the object.
     */
    public void draw(Graphics g, int cameraX, int cameraY) {

        int i_pos_x = cameraX + this.posX;
        int i_pos_y = cameraY + this.posY;

        switch (type) {

            case 10:

                g.setClip(i_pos_x, i_pos_y, frameWidth, frameHeight);
                // frameIndex picks the frame by modulo frameTotal.
                g.drawImage(images[0], i_pos_x - frameWidth * (frameIndex % frameTotal), i_pos_y, 0);
                break;

            case 11:

                // Type 11 clips to a fixed height of 163 instead of frameHeight.
                g.setClip(i_pos_x, i_pos_y, frameWidth, 163);
                g.drawImage(images[0], i_pos_x - frameWidth * (frameIndex % frameTotal), i_pos_y, 0);
                break;

            case 12:

                // Types 12 and 13 pick the frame from moveCounter and set no clip, so whatever
                // clip g already has stays in force; type 12 is also drawn 11 pixels lower.
                g.drawImage(images[0], i_pos_x - frameWidth * (moveCounter % frameTotal), i_pos_y + 11, 0);
                break;

            case 13:

                g.drawImage(images[0], i_pos_x - frameWidth * (moveCounter % frameTotal), i_pos_y, 0);
                break;

            case 14:

                g.setClip(i_pos_x, i_pos_y, frameWidth, frameHeight);
                g.drawImage(images[0], i_pos_x - frameWidth * (frameIndex % frameTotal), i_pos_y, 0);
                break;

        }

    }

}
