/*
 * Reads an APK's signing certificate with keytool and checks its owner. checkSign produces the
 * text that isAvidlySigned parses.
 */
package com.test.rebuilttool.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 签名证书相关的工具方法。
 */
public class AdbUtils {

    // 公司签名证书的所有者中的组织名
    public static final String COMPANY_ORG = "O=acme";

    /**
     * @param rsaFile META-INF 下的 .RSA 文件
     * @return keytool -printcert 打印的证书信息（英文），失败时为异常信息
     */
    public static String checkSign(File rsaFile) {
        try {
            // Forcing English makes keytool print the "Owner: " label that isAvidlySigned looks
            // for. stderr is merged so that error text is returned too.
            Process p = new ProcessBuilder("keytool", "-J-Duser.language=en", "-printcert", "-file",
                    rsaFile.getAbsolutePath()).redirectErrorStream(true).start();
            // Reads all output before waitFor, so a full pipe cannot block the child process.
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return text;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * 证书第一个 Owner 的组织为 COMPANY_ORG 时，是公司签名。
     */
    public static boolean isAvidlySigned(String certText) {
        for (String line : certText.split("\\r?\\n")) {
            if (line.startsWith("Owner: ")) {
                // Only the first Owner line counts. "Owner: CN=Dev, O=Org, C=US" splits into
                // CN=Dev, O=Org and C=US, and an element must equal COMPANY_ORG exactly, with the
                // same case.
                return Arrays.asList(line.substring("Owner: ".length()).trim().split(",\\s*")).contains(COMPANY_ORG);
            }
        }
        return false;
    }
}
