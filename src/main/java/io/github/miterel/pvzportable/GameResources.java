/*
 * Maps archive entry names to resource-relative paths and checks whether a directory holds a
 * usable resource set. Extraction uses resourcePath to filter names, and readiness checks use
 * isReady.
 */
package io.github.miterel.pvzportable;

import java.io.File;

/** 游戏资源路径与资源目录完整性校验。 */
final class GameResources {
    private GameResources() {}

    /**
     * Converts backslashes to slashes and rejects absolute, colon-bearing, "." and ".." paths. A
     * name that is not a recognized resource gets one more try without its first folder:
     * "Game\images\a.png" becomes "images/a.png". Otherwise the result is null.
     */
    static String resourcePath(String entry) {
        String path = entry.replace('\\', '/');
        if (path.startsWith("/") || path.indexOf(':') >= 0) return null;
        for (String segment : path.split("/")) if (segment.equals("..") || segment.equals(".")) return null;
        if (isResourcePath(path)) return path;
        int slash = path.indexOf('/');
        return slash > 0 && isResourcePath(path.substring(slash + 1)) ? path.substring(slash + 1) : null;
    }

    /**
     * Prefixes are case-sensitive; only "properties/" is accepted in two casings.
     */
    static boolean isResourcePath(String path) {
        return path.equals("main.pak") || path.startsWith("properties/") || path.startsWith("Properties/")
                || path.startsWith("data/") || path.startsWith("images/") || path.startsWith("particles/")
                || path.startsWith("reanim/") || path.startsWith("sounds/") || path.startsWith("compiled/")
                || path.startsWith("font/") || path.startsWith("fonts/") || path.startsWith("plantcorp/");
    }

    /** 需要资源清单，以及 main.pak 或文本与图像、动画、声音目录。 */
    static boolean isReady(File dir) {
        // properties/resources.xml is required in both accepted layouts.
        if (dir == null || !dir.isDirectory() || !new File(dir, "properties/resources.xml").isFile()) return false;
        return new File(dir, "main.pak").isFile() || (new File(dir, "properties/LawnStrings.txt").isFile()
                && new File(dir, "images").isDirectory() && new File(dir, "reanim").isDirectory()
                && new File(dir, "sounds").isDirectory());
    }
}
