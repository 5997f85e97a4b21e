/*
 * Stand-in for the platform's resource manager: returns the given text (the callers format it).
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
