/**
 * One script variable: a name defined by the '?' command and its value.
 */
public class Effect {
    public String name;
    public int value;
}
