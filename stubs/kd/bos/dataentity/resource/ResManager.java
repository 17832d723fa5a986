/*
 * Stand-in for the host platform's resource manager (kd.bos.dataentity.resource), which can't be
 * had here: every text is its plain default.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
