// Stand-in for gomobile's Java runtime class go.Seq: it only loads the JNI library gojni, built from
// stubs/gojni, before milalin.Milalin runs its native init.
package go;

public abstract class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /** Empty; calling it loads this class and so the library. */
    public static void touch() {}
}
