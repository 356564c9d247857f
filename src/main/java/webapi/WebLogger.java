/*
 * Appends each message as one line to workDir/folder/scan.log, creating the folders on
 * construction and the file on first write, and echoes to standard output when enabled.
 */
package webapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * 把日志逐行追加到 workDir/folder/scan.log；setUseLogcat(true) 时同时输出到控制台。
 */
public class WebLogger {

    private final File logFile;
    private boolean useLogcat;

    public WebLogger(String folder, String workDir) {
        File dir = new File(workDir, folder);
        dir.mkdirs();
        logFile = new File(dir, "scan.log");
    }

    public void setUseLogcat(boolean useLogcat) {
        this.useLogcat = useLogcat;
    }

    /**
     * Synchronized so concurrent calls on one instance write whole lines; a write error is printed
     * and the message is lost.
     */
    public synchronized void log(String msg) {
        if (useLogcat) {
            System.out.println(msg);
        }
        try {
            Files.writeString(logFile.toPath(), msg + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
