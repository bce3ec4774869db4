package unnamed;

public final class Literal extends Token {
    public int value;
    
    public Literal(int value) {
        // A literal never ends the stream.
        super(false);
        // No range is checked, and the public field can change later.
        this.value = value;
    }
}
