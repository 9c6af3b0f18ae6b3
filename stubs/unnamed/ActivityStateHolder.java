package unnamed;

/**
 * Stand-in for the outside state holder (obfuscated) that ActivityViewHost creates and keeps.
 */
public final class ActivityStateHolder {
    public ActivityStateHolder() {
    }
}
