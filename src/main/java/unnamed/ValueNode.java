package unnamed;

public final class ValueNode extends Token2 {
    public int value;
    
    public ValueNode(int value) {
        // The value false is passed to Token2 for every value node.
        super(false);
        this.value = value;
    }
}
