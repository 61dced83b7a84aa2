/**
 * One moving point of an Effect2: position, velocity per update and age, done once past maxAge.
 */
public class Particle {
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int age;
    public int maxAge;
    public boolean done;

    public Particle(int x, int y, int velX, int velY, int maxAge) {
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.maxAge = maxAge;
    }
}
