package unnamed;

/**
 * Stand-in for the outside host interface (obfuscated) that ActivityViewHost implements.
 */
public interface ActivityStateHost {
    /** The host's one callback; ActivityViewHost does nothing in it. */
    void a();
}
