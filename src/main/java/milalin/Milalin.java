/*
 * Exposes static native entry points: loading the class runs native setup once, after which
 * callers can read twelve strings or run two boolean checks.
 */
package milalin;

import go.Seq;

public abstract class Milalin {
  static {
    // Make sure the Go runtime bindings are loaded before initializing this package
    Seq.touch();
    _init();
  }

  public static final int
    SUCCESS = 0;

  /**
   * The private constructor and abstract modifier stop instantiation, since every member is
   * static.
   */
  private Milalin() {}


  private static native void _init();
  /**
   * Its empty body exists so that calling it forces the static initializer to run.
   */
  public static void touch() {}

  public static native String fF1();

  public static native String fF10();

  public static native String fF11();

  public static native String fF12();

  public static native String fF2();

  public static native String fF3();

  public static native String fF4();

  public static native String fF5();

  public static native String fF6();

  public static native String fF7();

  public static native String fF8();

  public static native String fF9();

  public static native boolean isRootedEnvironment(String fingerprint, String model, String product, String tags);

  public static native boolean verifySealedParcel(String parcel, String iv, String key);
}
