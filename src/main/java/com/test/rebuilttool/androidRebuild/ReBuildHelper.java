/*
 * Turns an APK into a signed debug build. rebuildDebugApk decodes it with ApkDecoder into a temp
 * folder, adds the debug smali as a new smali_classes folder, and rewrites AndroidManifest.xml so
 * the debug activities become the launcher while the old launcher is kept as meta-data. It also
 * adds the MTAppTheme style to styles.xml, rebuilds with an apktool command and signs with
 * jarsigner. The class is a single shared instance, and progress goes to an optional logger. After
 * each external command, success is read from the static MTUtils.execResult, so each check must
 * come right after its own command.
 */
package com.test.rebuilttool.androidRebuild;

import brut.androlib.AndrolibException;
import brut.androlib.ApkDecoder;
import brut.directory.DirectoryException;

import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Objects;

/**
 * 安卓回编工具。对apk的解编、替换、插入dex、回编、签名做了一个封装
 */
public class ReBuildHelper {

    //debug包smail存放路径
    public static final String SMAILFILE_NAME = "mopub_test" + File.separator + "mopub_test";

    /**
     * Stays null until setMainLoggerListener is called; logInfo then drops messages.
     */
    private MainLoggerListener mainLoggerListener;

    private static final ReBuildHelper ourInstance = new ReBuildHelper();

    public static ReBuildHelper getInstance() {
        return ourInstance;
    }

    private ReBuildHelper() {
    }

    /**
     * Inserted just before the closing application tag; its MAIN/LAUNCHER filter makes
     * MTDebugActivity the launcher, and every activity uses MTAppTheme, which updateRes adds.
     */
    public String getDebugManifestStr() {
        return "<activity android:name=\"com.miaotao.mopub_android_demo.actys.MTDebugActivity\" android:theme=\"@style/MTAppTheme\" >\n" +
                "            <intent-filter>\n" +
                "                <action android:name=\"android.intent.action.MAIN\" />\n" +
                "\n" +
                "                <category android:name=\"android.intent.category.LAUNCHER\" />\n" +
                "            </intent-filter>\n" +
                "        </activity>\n" +
                "        <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTAdUnionActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                " \n" +
                "\n" +
                "         <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTCheckInfoActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                "\t\t<activity android:name=\"com.miaotao.mopub_android_demo.actys.MTBannerActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                "        <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTTestGameUnitActivity\" android:theme=\"@style/MTAppTheme\"/>";
    }

    //修改manifest
    public void updateManifest(String originPath) {
        // Reads every line first and only then replaces the file; a read error or an empty file
        // leaves the manifest as it was.
        logInfo("update Manifest...");
        //读取到原Manifest文件内容
        ArrayList<String> lines = new ArrayList<>();
        try {
            InputStream is = new FileInputStream(originPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = reader.readLine()) != null) {
                lines.add(str);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (lines.size() > 0) {
            //先把原来文件删除掉
            File file = new File(originPath);
            file.delete();
            //避免占用
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //把删除掉的文件再创建下
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The FileOutputStream in reWriteManifest truncates the file again, so the recreated
            // empty file is simply overwritten.
            reWriteManifest(lines, originPath);
        } else {
            logInfo("read manifest error");
        }

    }

    //重写Manifest。这里增加了读取原有的启动页，并且以Meta-data的形式存储下来。
    public void reWriteManifest(ArrayList<String> list, String path) {
        try (OutputStream ot = new FileOutputStream(path);
             BufferedWriter br = new BufferedWriter(new OutputStreamWriter(ot))) {
            int originNameNumber = 0;
            for (int i = 0; i < list.size(); i++) {
                String line = list.get(i);
                // Skipping the MAIN and LAUNCHER lines strips the old launcher's filter, leaving
                // an empty intent-filter in place; only the index of the last MAIN line is kept.
                if (line.contains("android.intent.action.MAIN")) {
                    originNameNumber = i;
                    continue;
                }
                if (line.contains("android.intent.category.LAUNCHER")) {
                    continue;
                }
                // Everything from the first closing application tag onward is dropped, and the
                // closing tags are written again after the debug entries.
                if (line.contains("</application>")) {
                    break;
                }
                br.write(line + '\n');
            }
            // originNameNumber is the index of the last MAIN line. Its activity tag is taken as
            // two lines above, or three if that line is the intent-filter. For example, activity
            // 9, intent-filter 10, MAIN 12 gives line 10, so line 9 is used. A missing MAIN line
            // leaves the index at 0, and then no launcher is looked up.
            String name = null;
            if (originNameNumber > 0) {
                if (list.get(originNameNumber - 2).contains("intent-filter")) {
                    originNameNumber = originNameNumber - 3;
                } else {
                    originNameNumber = originNameNumber - 2;
                }
                String originNameLine = list.get(originNameNumber);
                int startIndex = originNameLine.indexOf("name=");
                // The offset 6 skips name=" with its quote; for <activity
                // android:name="com.a.Main"> the name comes out as com.a.Main, the text up to the
                // next quote.
                String sub = originNameLine.substring(startIndex + 6);
                int endIndex = sub.indexOf("\"");
                name = sub.substring(0, endIndex);
                logInfo("launcher name :" + name);
            } else {
                logInfo("launcher not found");
            }
            // The caller's list is cleared and reused as the buffer for the tail of the file.
            list.clear();
            // The original launcher name, if any, is kept as meta-data so the debug activity can
            // look it up, then the manifest is closed again.
            if (name != null) {
                String s = "<meta-data\n" +
                        "            android:name=\"mopub_debug_orign_launcher\"\n" +
                        "            android:value=\"" + name + "\" />";
                list.add(s);
            }
            list.add(getDebugManifestStr());
            list.add("    </application>\n" +
                    "</manifest>");
            for (String l : list) {
                br.write(l + '\n');
            }

            br.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //回编apk
    public String rebuilt(File srcDir, File outfile) {
        logInfo("rebuilt...");
        if (outfile.exists()) {
            logInfo("delete old same name file...");
            outfile.delete();
        }
        // Builds "java -jar <apktool> b <srcDir> -o <outfile> -f" with both paths quoted so spaces
        // survive, then runs it through the Windows or Mac helper; the output text is returned and
        // the exit code is read by the caller.
        String cmd = "java -jar " + DirManager.getApktoolPath() + " b \"" + srcDir + "\" -o \"" + outfile + "\" -f";
        String res;
        if (MTUtils.isWinOS()) {
            res = MTUtils.execOnWindows(cmd);
        } else {
            res = MTUtils.execOnMac(cmd);
        }
        return res;
    }

    public void setMainLoggerListener(MainLoggerListener mainLoggerListener) {
        this.mainLoggerListener = mainLoggerListener;
    }

    //插入smali
    public void insertIntoDex(String path, String resPath) {
        logInfo("insertIntoDex...to " + path);
        //获取现有smali_classes个数
        File file = new File(path);
        // A null listing counts as no folders.
        File[] files = file.listFiles();
        int dexcount = 0;
        for (File f : files != null ? files : new File[0]) {
            if (f.isDirectory() && f.getName().contains("smali_classes")) {
                dexcount++;
            }
        }
        // The extra one counts the base smali folder. For smali, smali_classes2 and smali_classes3
        // the count is 2, then 3, and the copy goes to smali_classes4.
        dexcount++;
        logInfo("dexcount :" + dexcount);
        String destPath = path + File.separator + "smali_classes" + (dexcount + 1);
        MTUtils.createDirIfNotExist(destPath);

        //把smali目录拷贝到新的smali_classes目录
        try {
            logInfo("copy start");
            MTUtils.copyFolder(new File(resPath), new File(destPath));
            logInfo("copy end");

        } catch (IOException e) {
            // A failed copy is only printed, so the rebuild continues without the extra classes.
            e.printStackTrace();
        }

    }

    private String getDebugSmaliPath() {
        // SMAILFILE_NAME is appended without a separator, so the bin directory must end with one.
        return DirManager.getInstance().getCurrBinDir() + SMAILFILE_NAME;
    }

    //打印log
    public void logInfo(String msg) {
        if (mainLoggerListener != null) {
            mainLoggerListener.updateLog(msg);
        }
    }

    //使用jarsigner和调试keystore签名
    public String sign(File file) {
        logInfo("sign...");
        String path = file.getAbsolutePath();
        String keystore = DirManager.getInstance().getDebugKeyStorePath();
        // Signs the APK in place with the debug.keystore alias and SHA1 algorithms. The APK path
        // is quoted but the keystore path is not. Unlike rebuilt, this uses execCmd on every OS.
        String cmd = "jarsigner -verbose -sigalg SHA1withRSA -digestalg SHA1 -keystore " + keystore + " -storepass 123456 \"" + path + "\" " + "debug.keystore";
        String res = MTUtils.execCmd(cmd);
        logInfo("sign end");
        return res;
    }

    //修改样式
    public void updateRes(String originPath) {
        // Same read-delete-recreate-rewrite steps as updateManifest, applied to styles.xml.
        logInfo("updateRes...");
        //读取到原style文件内容
        ArrayList<String> lines = new ArrayList<>();
        try {
            InputStream is = new FileInputStream(originPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = reader.readLine()) != null) {
                lines.add(str);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (lines.size() > 0) {
            //先把原来文件删除掉
            File file = new File(originPath);
            file.delete();
            //避免占用
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //把删除掉的文件再创建下
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reWriteRes(lines, originPath);
        } else {
            logInfo("read style.xml error");
        }

    }

    //重写style文件
    public void reWriteRes(ArrayList<String> list, String path) {
        try {
            // The style is inserted after the first two lines, so the file needs at least two
            // lines or list.add throws IndexOutOfBoundsException. Because each inserted string
            // already ends in a newline, a blank line follows each.
            list.add(2,"    <style name=\"MTAppTheme\" parent=\"@style/Theme.AppCompat.Light.DarkActionBar\">\n");
            list.add(3,"    </style>\n");
            try (OutputStream ot = new FileOutputStream(path);
                 BufferedWriter br = new BufferedWriter(new OutputStreamWriter(ot))) {
                for (int i = 0; i < list.size(); i++) {
                    String line = list.get(i);
                    br.write(line + '\n');
                }
                br.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param inFile 输入原文件
     * @return 返回生成的调试文件路径
     */
    public String rebuildDebugApk(File inFile) throws AndrolibException, IOException, DirectoryException {
        String name = inFile.getName();
        // Drops the last four characters, then the spaces: "My Game.apk" becomes "MyGame", which
        // names both the temp folder and the output APK.
        String originName = name.substring(0, name.length() - 4);
        originName = originName.replaceAll(" ", "");

        //从原包路径输入进行拆包。
        String destPath = DirManager.getInstance().getTempDir() + originName;
        File destFile = new File(destPath);
        if (destFile.exists()) {
            logInfo("deleteDir existed ... " + destFile);
            // A folder left from an earlier run is removed so the decode starts clean.
            MTUtils.deleteDir(destFile);
        }
        ApkDecoder apkDecoder = new ApkDecoder();
        logInfo("decode start... ");
        apkDecoder.setOutDir(destFile);
        apkDecoder.setApkFile(inFile);
        apkDecoder.setDecodeSources(ApkDecoder.DECODE_SOURCES_SMALI_ONLY_MAIN_CLASSES);
        apkDecoder.decode();
        logInfo("decode end... ");

        //引入smali
        insertIntoDex(destPath, getDebugSmaliPath() + File.separator + "com");
        updateManifest(destPath + File.separator + "AndroidManifest.xml");
        // The manifest's debug activities use MTAppTheme, so this style must be added before the
        // rebuild or apktool cannot resolve the theme.
        updateRes(destPath + File.separator + "res" + File.separator + "values" + File.separator + "styles.xml");
        //开始回打包
        File rebuiltFile = new File(DirManager.getInstance().getBuildDir()+originName+"_test.apk");
        if(rebuiltFile.exists()){
            logInfo("delete exist apk");
            rebuiltFile.delete();
        }
        String res = rebuilt(destFile, rebuiltFile);
        // Returns null when apktool exits non-zero, logging the output; the decoded temp folder is
        // kept.
        if (MTUtils.execResult != 0) {
            logInfo("rebuild apk failed ,exec cmd exit code:" + MTUtils.execResult);
            logInfo("rebuild apk failed ,result:" + res);
            return null;
        }
        //开始签名流程
        String signOutput = sign(rebuiltFile);
        if (MTUtils.execResult != 0) {
            logInfo("resing apk failed ,exec cmd exit code:" + MTUtils.execResult);
            logInfo("resing apk failed ,result:" + signOutput);
            return null;
        }
        logInfo("finished!");
        logInfo("debug apk path :" + rebuiltFile);
        return rebuiltFile.getAbsolutePath();

    }

    private void updateRecyclerView(String destPath) {
        // Skips the insert when a top-level smali folder already holds androidx/recyclerview;
        // otherwise the bundled classes go into one more smali_classes folder.
        if (hasRecyclerView(destPath)) {
            logInfo("has recyclerView");
            return;
        }
        logInfo("insert recyclerView...");
        //插入recyclerView
        File res = new File(DirManager.getInstance().getRecycleViewResPath());
        if (!res.exists()) {
            logInfo("recyclerView res not exist");
            throw new RuntimeException("recyclerView res not exist");
        }
        insertIntoDex(destPath, DirManager.getInstance().getRecycleViewResPath());
    }

    private boolean hasRecyclerView(String destPath) {
        File destdir = new File(destPath);
        // Only folders directly under the decoded root whose names contain smali are checked.
        for (File f : Objects.requireNonNull(destdir.listFiles())) {
            if (f.getName().contains("smali") && f.isDirectory()) {
                String path = f.getAbsolutePath() + File.separator + "androidx" + File.separator + "recyclerview";
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }
}
