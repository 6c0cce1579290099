package support;

/** Thrown when no synced parcel (challenge, session and receipt) is stored. */
public class MissingParcelException extends Exception {
    public MissingParcelException() {
        super("no parcel stored");
    }
}
