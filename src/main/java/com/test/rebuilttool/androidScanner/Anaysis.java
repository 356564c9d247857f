/*
 * Compares dotted version strings numerically, segment by segment, so a found version can be
 * checked against a minimum.
 */
package com.test.rebuilttool.androidScanner;

/**
 * 版本号比较。
 */
public class Anaysis {

    /**
     * 按 "." 分段逐段按数字比较，ver 不低于 min 时返回 true。缺少的段按 0 计，每段只取开头的数字
     * （"3-beta" 按 3 计）；ver 为空时返回 false。
     */
    public static boolean compareVersion(String min, String ver) {
        if (ver == null || ver.trim().isEmpty()) {
            return false;
        }
        String[] mins = min.trim().split("\\.");
        String[] vers = ver.trim().split("\\.");
        // Loops to the longer length, so missing segments count as 0; min "1.10" and ver "1.9"
        // compare 10 with 9 and return false, which plain string order would get wrong.
        for (int i = 0; i < Math.max(mins.length, vers.length); i++) {
            long m = i < mins.length ? leadingNumber(mins[i]) : 0;
            long v = i < vers.length ? leadingNumber(vers[i]) : 0;
            if (m != v) {
                return v > m;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        // Keeps only the leading digits, so "rc1" yields "" and counts as 0.
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
