/*
 * Runs external commands and handles files for the tool. execCmd picks a launcher from the os.name
 * property: /bin/sh -c on non-Windows systems and a direct Runtime.exec on Windows. Both launchers
 * return the captured output as text and store the exit code in the shared static execResult, so a
 * caller must read it right after the call and before any other command runs. The file helpers
 * copy, unzip and delete. Unzipping writes into a folder named after the archive, and that
 * folder's path comes from unZipDir.
 */
package com.test.rebuilttool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * 命令执行与文件操作的工具方法。
 */
public class MTUtils {

    /**
     * Exit code of the last command run through execOnMac or execOnWindows. It is reset to -1
     * before each launch, so it stays -1 if the process could not start or the wait was
     * interrupted. Callers read it immediately after the exec call and treat 0 as success.
     */
    public static int execResult = -1;

    /**
     * Any name without "windows", Linux included, takes the /bin/sh path in execCmd.
     */
    public static boolean isWinOS() {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    public static String execCmd(String cmd) {
        if (isWinOS()) {
            return execOnWindows(cmd);
        } else {
            return execOnMac(cmd);
        }
    }

    public static String execOnMac(String cmd) {

        try {

            // Running through sh -c lets pipes, redirection and && in cmd work as one shell
            // string.
            String[] cmdA = {"/bin/sh", "-c", cmd};

            // The command and exit code are not echoed for exactly "pwd", but the result is still
            // printed.
            if (!"pwd".equals(cmd)) {
                System.out.print("execOnMac cmd:" + cmd);
            }

            execResult = -1;
            Process process = Runtime.getRuntime().exec(cmdA);
            LineNumberReader br = new LineNumberReader(new InputStreamReader(
                    process.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            // Output is read to the end before waitFor. Each line gets "\n", so output "a" returns
            // "a\n".
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            int r = process.waitFor();

            if (!"pwd".equals(cmd)) {
                System.out.print(">process exit code:" + r);
            }


            execResult = r;

            // 输出
            System.out.print(">process result:" + sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached only after an exception. execResult stays -1 if the exception came
        // before waitFor returned.
        return "";
    }

    public static String execOnWindows(String cmds) {

        System.out.print("execOnWin cmd:" + cmds);

        String str = "";
        String errStr = "";

        // 设置返回字符串的编码方式
        String charset = Charset.defaultCharset().toString();

        try {
            execResult = -1;
            // Runtime.exec(String) splits cmds on whitespace and starts no shell, so quoting,
            // pipes and shell built-ins are not interpreted.
            Process p = Runtime.getRuntime().exec(cmds);
            InputStream err = p.getErrorStream();
            InputStream in = p.getInputStream();
            // 读取进程的标准输出和错误输出
            str = processStdout(in, charset);
            // stdout has been read to its end before stderr is read.
            errStr = processStdout(err, charset);

            int r = p.waitFor();

            execResult = r;
            System.out.print(">process code:" + r);
            // 输出
            System.out.print(">process result stdout:" + str + "\n stderr:"
                    + errStr);

            // The returned text is stdout followed directly by stderr, with no separator.
            return str + errStr;
        } catch (IOException e) {

            // If the launch fails, the exception message is returned instead of output, and
            // execResult stays -1.
            return e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After an interruption, the stdout read so far is returned.
        return str;

    }

    public static String processStdout(InputStream in, String charset)
            throws IOException {
        StringBuffer sb = new StringBuffer();
        LineNumberReader br = new LineNumberReader(new InputStreamReader(in));
        String line;
        // An empty stream gives "". Otherwise every line, including the last, ends in "\n".
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public static void createDirIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates missing parents. Its result is ignored, so a failure here is
            // silent.
            dir.mkdirs();
        }
    }

    /**
     * 拷贝文件；若源是目录，则把目录下的内容拷贝到目标目录。
     */
    public static void copyFolder(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dest);
        } else {
            // dest here is the target file path, not a folder to copy into.
            FileUtils.copyFile(src, dest);
        }
    }

    /**
     * unZipFiles 的解压目录：dir 下与压缩包同名（去掉扩展名）的目录，例如 game_check.zip 为 dir/game_check/。
     */
    public static File unZipDir(File zipFile, String dir) {
        String name = zipFile.getName();
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a name whole when it starts with its only dot. For example,
        // ".zip" stays ".zip", while "a.b.zip" becomes "a.b".
        return new File(dir, dot > 0 ? name.substring(0, dot) : name);
    }

    /**
     * 解压到 unZipDir 给出的目录。
     */
    public static void unZipFiles(File zipFile, String dir) throws IOException {
        File destDir = unZipDir(zipFile, dir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are resolved under destDir, which keeps the archive's folder layout.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may list a file without a
                // directory entry before it.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    zis.transferTo(os);
                }
            }
        }
    }

    /**
     * 删除文件或整个目录，返回删除后它是否已不存在。
     */
    public static boolean deleteDir(File file) {
        // deleteQuietly swallows errors, so the exists check reports the outcome. A path that
        // never existed also gives true.
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }
}
