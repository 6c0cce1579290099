package support;

/** Thrown by syncParcel when the local root check hits. */
public class BlockedByRootException extends Exception {
    public BlockedByRootException() {
        super("blocked by local root check");
    }
}
