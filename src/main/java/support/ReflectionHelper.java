package support;

/** Calls static boolean methods of the native milalin.Milalin binding by name. */
public final class ReflectionHelper {
    private ReflectionHelper() {}

    /** False when the method cannot run, for example when the native library is not there. */
    public static boolean invokeBoolean(String name, Class<?>[] types, Object... args) {
        try {
            Object result = Class.forName("milalin.Milalin").getMethod(name, types).invoke(null, args);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            return false;
        }
    }
}
