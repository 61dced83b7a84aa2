/*
 * Runs a short-lived effect made of moving particles: damaging projectiles for kinds below 10 and
 * collectable pickups for kinds 10 to 19; configure also builds kind 23, which render and
 * checkCollision skip since both test only below 20. The constructor stores the image, origin and
 * owner, then configure creates the particles and derives the frame size from the image. update
 * moves and ages the particles and sets finished once none is live, render draws them, and
 * checkCollision tests them against one actor and does nothing once finished. Hits and pickups
 * change shared GameCanvas state: the player, the bag and focusIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect2 {

    public Particle[] parts;
    public Image image = null;
    public boolean active;
    public int frameWidth;
    public int frameHeight;
    /**
     * Below 10 a projectile, 10 to 19 a pickup.
     */
    public int kind;
    public boolean finished = false;
    /**
     * Advances once per render call, not per particle, so all particles of this effect share it.
     */
    public int frameCounter;
    public int frameCount;
    public int originX;
    public int originY;
    public int damage;
    /**
     * Index of the actor that fired the effect; projectiles never damage that actor.
     */
    public int ownerId;

    /**
     * configure must run last because it reads originX, originY and image.
     */
    public Effect2(Image img, int x, int y, int dmg, int type, int id) {
        this.damage = dmg;
        this.image = img;
        this.originX = x;
        this.originY = y;
        this.frameCounter = 0;
        this.kind = type;
        this.ownerId = id;
        this.active = true;
        configure(type);
    }

    /**
     * A type without a case leaves parts null and frameCount 0, so the division at the end throws
     * ArithmeticException. image must be non-null because its size is read, and kinds 0 to 3 read
     * GameCanvas.player.direction.
     */
    public void configure(int type) {

        switch (type) {

            case 0:
            case 1:
            case 2:
                parts = new Particle[1];
                // The sign of the third argument follows the player's facing, direction 1 giving
                // the positive value.
                parts[0] = new Particle(originX, originY, (GameCanvas.player.direction == 1) ? 13 : -13, 0, 30);
                frameCount = 1;
                break;

            case 3:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, (GameCanvas.player.direction == 1) ? 11 : -11, 0, 30);
                frameCount = 2;
                break;

            case 4:
                parts = new Particle[2];
                parts[0] = new Particle(originX, originY, 10, -20, 30);
                // The second particle starts one screen width plus one image width right of the
                // origin.
                parts[1] = new Particle(originX + GameCanvas.screenWidth + image.getWidth(), originY, -15, -20, 30);
                frameCount = 1;
                break;

            case 10:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 11:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 12:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 13:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 14:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 15:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 16:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 17:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 18:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 19:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

            case 23:
                parts = new Particle[1];
                parts[0] = new Particle(originX, originY, 0, 0, 300);
                frameCount = 1;
                break;

        }

        // A 60-pixel image with frameCount 2 gives frameWidth 30.
        frameWidth = image.getWidth() / frameCount;
        frameHeight = image.getHeight();
    }

    public void render(Graphics g, int offset_x, int offset_y) {

        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].done) {
                // Projectiles clip to one frame cell and pick the frame by frameCounter modulo
                // frameCount; with frameCount 2 and frameCounter 5 the strip shifts left by one
                // frameWidth. A particle whose velX is zero or negative is drawn through
                // drawImageMirrored.
                if (kind < 10) {

                    g.setClip(parts[i].x + offset_x, parts[i].y + offset_y, frameWidth, frameHeight);

                    if (parts[i].velX > 0) {
                        g.drawImage(image, parts[i].x + offset_x - frameWidth * (frameCounter % frameCount), parts[i].y + offset_y, 0);
                    } else {
                        GameCanvas.drawImageMirrored(g, image, parts[i].x + offset_x - frameWidth * (frameCounter % frameCount), parts[i].y + offset_y, 0);
                    }

                } else if (kind < 20) {
                    g.setClip(parts[i].x + offset_x, parts[i].y + offset_y, frameWidth, frameHeight);

                    // Once age reaches 250 the pickup is drawn only on even ages, so it blinks.
                    if ((parts[i].age < 250) || (parts[i].age % 2 == 0)) {

                        g.drawImage(image, parts[i].x + offset_x, parts[i].y + offset_y, 0);
                    }

                    // A 12 by 11 clip on starImage. Counter 0-3 and 8-11 show the cell at x 0, and
                    // 4-7 show the cell at x 12. 12-19 show nothing, and 20 wraps to 0, which
                    // becomes 1 after the increment below.
                    g.setClip(parts[i].x + offset_x, parts[i].y + offset_y, 12, 11);
                    if (frameCounter < 4) {
                        g.drawImage(GameCanvas.starImage, parts[i].x + offset_x, parts[i].y + offset_y, 0);
                    } else if (frameCounter < 8) {
                        g.drawImage(GameCanvas.starImage, parts[i].x + offset_x - 12, parts[i].y + offset_y, 0);
                    } else if (frameCounter < 12) {
                        g.drawImage(GameCanvas.starImage, parts[i].x + offset_x, parts[i].y + offset_y, 0);
                    } else if (frameCounter >= 20) {
                        frameCounter = 0;
                    }
                }
            }
        }

        // Incremented after the loop, so every particle in one call uses the same frame.
        frameCounter++;
    }

    /**
     * Counts particles live at the start of this call, including one that passes maxAge now, so
     * finished is set one call after the last particle is marked done.
     */
    public void update() {
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].done) {
                parts[i].x += parts[i].velX;
                parts[i].y += parts[i].velY;
                parts[i].age++;
                if (parts[i].age > parts[i].maxAge) {
                    parts[i].done = true;
                }
                n++;
            }
        }

        if (n == 0) {
            this.finished = true;
            release();
        }
    }

    /**
     * Drops the image reference and asks the VM to collect garbage; finished then stops
     * checkCollision.
     */
    public void release() {
        image = null;
        finished = true;
        System.gc();
    }

    /**
     * Tests each particle in turn and applies at most one hit or pickup per call, returning right
     * after it.
     */
    public void checkCollision(Actor actor) {
        if (finished) {
            return;
        }
        int hit_count = 0;

        int miss_count = 0;

        for (int i = 0; i < parts.length; i++) {
            int i_part_x1 = parts[i].x;
            int i_part_y1 = parts[i].y;

            // Projectiles sample five points of their frame box: top centre, left middle, right
            // middle, bottom centre and centre. Kinds other than 3 and 4 also need |y - 10 - posY|
            // < 10, so with posY 100 the particle's y must be 101 to 119; kinds 3 and 4 skip that
            // band. The actor must be visible either way.
            if (kind < 10) {

                if (ownerId != actor.index) {
                    if (((kind != 4) && (kind != 3))
                            && (((actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1))
                            || (actor.containsPoint(i_part_x1, i_part_y1 + frameHeight / 2))
                            || (actor.containsPoint(i_part_x1 + frameWidth, i_part_y1 + frameHeight / 2))
                            || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight))
                            || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight / 2)))
                            && (Math.abs(i_part_y1 - 10 - actor.posY) < 10)) && (actor.visible)
                            || (((kind == 4) || (kind == 3)) && ((actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1))
                            || (actor.containsPoint(i_part_x1, i_part_y1 + frameHeight / 2))
                            || (actor.containsPoint(i_part_x1 + frameWidth, i_part_y1 + frameHeight / 2))
                            || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight))
                            || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight / 2)))) && actor.visible) {

                        // When defense cancels the damage, a random power from 11 to 20 is used
                        // instead. The unsigned shift keeps the modulus non-negative.
                        int hitpower = damage - actor.defense;
                        if (hitpower <= 0) {
                            hitpower = 11 + ((GameCanvas.random.nextInt() >>> 1) % 10);
                        }

                        // Damage 30 against defense 12 takes 18; kinds 3 and 4 take 10 more, 28 in
                        // all.
                        actor.health -= hitpower;

                        if ((kind == 3) || (kind == 4)) {
                            actor.health -= 10;
                        }

                        if (actor.health > 0) {

                            // Actor types 1, 2 and 7 react by animation: 7 if they survive, 8 if
                            // health drops to zero or below. If one is already in animation 6, 7
                            // or 8 the damage is given back and the call returns without using up
                            // the particle or changing focus. Other types only lose health.
                            switch (actor.type) {
                                case 1:
                                case 2:
                                case 7:
                                    if (actor.animationId != 6 && actor.animationId != 7 && actor.animationId != 8) {
                                        actor.setAnimation(7);
                                        break;
                                    }
                                    actor.health += hitpower;
                                    return;
                            }
                        } else {
                            switch (actor.type) {
                                case 1:
                                case 2:
                                case 7:
                                    if (actor.animationId != 6 && actor.animationId != 7 && actor.animationId != 8) {
                                        actor.setAnimation(8);
                                        if (actor.type == 7 || actor.type == 8 || actor.type == 9) {
                                            // Of the types that reach this point, only type 7 ends
                                            // the level, passing GameCanvas.variables[2].value.
                                            GameCanvas.finishLevel(GameCanvas.variables[2].value, actor.type);
                                        }
                                        break;
                                    }
                                    actor.health += hitpower;
                                    return;

                            }
                        }

                        // Kinds 3 and 4 keep flying after a hit and can hit again on later calls;
                        // other projectiles are used up.
                        if ((kind != 4) && (kind != 3)) {
                            parts[i].done = true;
                        }

                        // Records the actor just hit in GameCanvas.focusIndex.
                        GameCanvas.focusIndex = actor.index;
                        return;
                    }
                }

            } else if (kind < 20) {
                // Pickups react only to the actor with index 0 and test four points of their box;
                // the left middle point is not checked.
                if ((actor.index == 0)
                        && ((actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1))
                        || (actor.containsPoint(i_part_x1 + frameWidth, i_part_y1 + frameHeight / 2))
                        || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight))
                        || (actor.containsPoint(i_part_x1 + frameWidth / 2, i_part_y1 + frameHeight / 2)))) {
                    // Collecting happens only while attackKey is set and the player is in phase 0.
                    if (GameCanvas.attackKey) {
                        if (GameCanvas.player.animationId == 0) {
                            if (actor.health > 0) {
                                // A touching actor with health left is switched to animation 8.
                                actor.setAnimation(8);
                            }
                            // Kinds 10, 11 and 12 select modes 0, 1 and 2. The same mode with
                            // range left adds 3, and a different mode switches and resets range to
                            // 3. Kinds 13 to 19 go to the bag.
                            if (kind == 10) {
                                if ((GameCanvas.player.specialType == 0) && (GameCanvas.player.specialCharges > 0)) {
                                    GameCanvas.player.specialCharges += 3;
                                } else {
                                    GameCanvas.player.specialCharges = 3;
                                    GameCanvas.player.specialType = 0;
                                }
                            } else if (kind == 11) {
                                if ((GameCanvas.player.specialType == 1) && (GameCanvas.player.specialCharges > 0)) {
                                    GameCanvas.player.specialCharges += 3;
                                } else {
                                    GameCanvas.player.specialCharges = 3;
                                    GameCanvas.player.specialType = 1;
                                }
                            } else if (kind == 12) {
                                if ((GameCanvas.player.specialType == 2) && (GameCanvas.player.specialCharges > 0)) {
                                    GameCanvas.player.specialCharges += 3;
                                } else {
                                    GameCanvas.player.specialCharges = 3;
                                    GameCanvas.player.specialType = 2;
                                }
                            } else if (kind == 16) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 17) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 18) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 19) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 13) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 14) {
                                GameCanvas.addBagItem(kind);
                            } else if (kind == 15) {
                                GameCanvas.addBagItem(kind);
                            }

                            // The pickup is consumed only when collected; otherwise it stays until
                            // it ages out.
                            parts[i].done = true;
                            return;
                        }
                    }
                }
            }
        }
    }
}
