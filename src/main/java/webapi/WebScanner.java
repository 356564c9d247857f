/*
 * Wraps Android and iOS package scanning and Android signing behind one object bound to a work
 * directory, turning helper-library results into beans that serialize to JSON with Gson. An APK or
 * AAB scan first decodes the package with apktool into a folder named after the input. It then
 * runs the keyword scanner over that folder and folds the scanner's result bean into ad SDK,
 * normal SDK and violation lists. Signing and signature checks shell out to aapt, zipalign,
 * apksigner and jarsigner through execArgs, which records each exit code in execResult for the
 * caller to read right after. Every step writes progress through a WebLogger created in the
 * constructor.
 */
package webapi;

import brut.androlib.ApkDecoder;

import com.google.gson.Gson;
import com.test.rebuilttool.androidScanner.Anaysis;
import com.test.rebuilttool.androidScanner.AndroidAdConst;
import com.test.rebuilttool.androidScanner.AndroidScanHelper;
import com.test.rebuilttool.androidScanner.ApkScannerHelper;
import com.test.rebuilttool.beans.AndroidScanKeyWord;
import com.test.rebuilttool.beans.AndroidScanResultBean;
import com.test.rebuilttool.beans.ManifestBean;
import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.utils.AdbUtils;
import com.test.rebuilttool.utils.BundleToolUtils;
import com.test.rebuilttool.utils.MTUtils;

import ralsaRo.RalsaRoHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import webapi.beans.AdSdkInfo;
import webapi.beans.AndroidPackageInfo;
import webapi.beans.AndroidScanResult;
import webapi.beans.InvalidItemInfo;
import webapi.beans.IosScanResult;
import webapi.beans.NormalSdkInfo;

public class WebScanner {

    /**
     * Exit code of the last command run through execOnMac, execOnWindows or execArgs, copied from
     * MTUtils.execResult after each delegated call. Callers read it immediately after the exec
     * call and treat 0 as success.
     */
    int execResult = -1;

    /**
     * Delegates the OS test to MTUtils; execArgs uses it to decide whether stderr is read and what
     * an IOException returns.
     */
    public boolean isWinOS() {
        return MTUtils.isWinOS();
    }

    /**
     * execCmd, execOnMac and execOnWindows all follow the same pattern: delegate to MTUtils, then
     * copy its exit code so callers of this class see it through execResult.
     */
    public String execCmd(String cmd) {
        String res = MTUtils.execCmd(cmd);
        execResult = MTUtils.execResult;
        return res;
    }

    public String execOnMac(String cmd) {
        String res = MTUtils.execOnMac(cmd);
        execResult = MTUtils.execResult;
        return res;
    }

    public String execOnWindows(String cmds) {
        String res = MTUtils.execOnWindows(cmds);
        execResult = MTUtils.execResult;
        return res;
    }

    public String processStdout(InputStream in, String charset)
            throws IOException {
        return MTUtils.processStdout(in, charset);
    }

    /**
     * Runs the command as an argument array, so paths with spaces need no quoting, and returns
     * stdout plus stderr on Windows only. execResult is reset to -1 first, so it stays -1 when the
     * process cannot start or the wait is interrupted. Stdout is read to its end before waitFor,
     * and on Windows stderr is read only after that.
     */
    private String execArgs(String... args) {
        System.out.print("exec cmd:" + String.join(" ", args));
        try {
            execResult = -1;
            Process p = Runtime.getRuntime().exec(args);
            String charset = Charset.defaultCharset().toString();
            String str = processStdout(p.getInputStream(), charset);
            String errStr = isWinOS() ? processStdout(p.getErrorStream(), charset) : "";
            int r = p.waitFor();
            execResult = r;
            System.out.print(">process exit code:" + r);
            System.out.print(">process result:" + str + errStr);
            return str + errStr;
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException, Windows callers get the exception message back while other
            // systems get "", which the aapt callers treat as no output.
            return isWinOS() ? e.getMessage() : "";
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Runs a sample IPA scan on a background thread and prints the result as JSON. The arguments
     * are the work dir, the .ipa, the Podfile.lock, the keyword file and the origin plist.
     */
    private static void test(String... args) {
        // The scan runs on a new thread, so main returns at once; args must hold at least five
        // entries or the thread fails with an index error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebScanner webScanner = new WebScanner(args[0]);

                String ipaPath = args[1];
                IosScanResult iosScanResult = webScanner.scanIpa(ipaPath, args[2], args[3], args[4]);
                String result = new Gson().toJson(iosScanResult);
                System.out.println("---------------------------------");
                System.out.println(result);
            }
        }).start();


    }

    /**
     * Passes the command-line arguments straight to test; see its comment for the expected order.
     */
    public static void main(String[] args) {

        test(args);


    }


    /**
     * Work directory with a trailing separator, set once by the constructor; decoded folders,
     * unzip results, converted APKs and signed files are all placed directly under it.
     */
    private String tmpsDir;
    /**
     * Keyword file for the current Android scan, set by scanApk or scanAab and read later by
     * scanKeyword, so it must be assigned before scanKeyword runs.
     */
    private String androidKeywordPath;
    private String iosKeywordPath;
    /**
     * Collects results for one Android scan; each scanApk or scanAab call replaces it, so two
     * scans running at once on one instance would overwrite each other's state.
     */
    private AndroidScanHelper androidScanHelper;

    private boolean useConsleLog;

    /**
     * Writes to the log folder under the work dir; it is created in the constructor, so
     * setUseConsleLog can forward to it at any time after construction.
     */
    private WebLogger webLogger;

    /**
     * Stores the flag and switches WebLogger's console output to match; the constructor turns
     * console output on by default.
     */
    public void setUseConsleLog(boolean useConsleLog) {
        this.useConsleLog = useConsleLog;
        webLogger.setUseLogcat(useConsleLog);
    }

    /**
     * @param userWorkDir 工作路径，自动生成日志，存在 log 文件夹
     */
    public WebScanner(String userWorkDir) {
        // Appending the separator here lets every later path be built by plain concatenation, e.g.
        // "/data/work" becomes "/data/work/" and a file "game.apk" then maps to
        // "/data/work/game.apk".
        if (!userWorkDir.endsWith(File.separator)) {
            userWorkDir = userWorkDir + File.separator;
        }
        File dir = new File(userWorkDir);
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates only the last path element, so the parent of the work dir must already
            // exist.
            dir.mkdir();
        }

        webLogger = new WebLogger("log", userWorkDir);
        webLogger.setUseLogcat(true);
        tmpsDir = userWorkDir;
    }

    /**
     * Single funnel for progress messages used by most steps below.
     */
    private void updateLog(String log) {
        webLogger.log(log);
    }

    /**
     * @param apkFilePath 待处理的文件路径
     * @param keywordPath 关键词路径
     * @return 扫描结果
     */
    public AndroidScanResult scanApk(String apkFilePath, String keywordPath) {
        // Steps run in a fixed order: the keyword path and a fresh helper are set first because
        // scanKeyword reads both, then the APK is decoded into a folder under the work dir, then
        // scanned, then converted into the result.
        updateLog("scan apk start，" +
                "path:" + apkFilePath);
        File file = new File(apkFilePath);

        // The decode folder reuses the input's file name, e.g. work dir "/w/" and "game.apk" give
        // "/w/game.apk" as a directory; decodeApk deletes any earlier folder at that path.
        String destDirPath = tmpsDir + file.getName();
        androidKeywordPath = keywordPath;

        androidScanHelper = new AndroidScanHelper();

        decodeApk(apkFilePath, destDirPath);
        scanKeyword(destDirPath);

        updateLog("scan apk end");
        updateLog("analysisResult start...");

        AndroidScanResult result = generateAndroidScanResult(androidScanHelper.getCurrentResultBean());
        String jstr = new Gson().toJson(result);

        // The JSON form of the result is logged, so each scan leaves a copy of what was returned
        // in the work dir log.
        webLogger.log(jstr);

        return result;
    }

    /**
     * @param aabFilePath   待处理的文件路径
     * @param keywordPath   关键词路径
     * @param keystorePath  签名文件路径
     * @param bundleJarPath 从 aab 获取 apk 的工具包
     * @return 扫描结果
     */
    public AndroidScanResult scanAab(String aabFilePath, String keywordPath,
                                     String keystorePath, String bundleJarPath) {
        // Same pipeline as scanApk, except the bundle is first converted into an APK under the
        // work dir with the given keystore and tool jar; the decode folder is still named after
        // the .aab file.
        updateLog("scan aab start");
        File file = new File(aabFilePath);

        String destDirPath = tmpsDir + file.getName();
        androidKeywordPath = keywordPath;
        androidScanHelper = new AndroidScanHelper();


        String apkFilePath = BundleToolUtils.getApkPathFromAab(aabFilePath, tmpsDir, keystorePath, bundleJarPath);

        decodeApk(apkFilePath, destDirPath);
        scanKeyword(destDirPath);

        updateLog("scan aab end");

        AndroidScanResult result = generateAndroidScanResult(androidScanHelper.getCurrentResultBean());
        String jstr = new Gson().toJson(result);

        webLogger.log(jstr);

        return result;

    }

    /**
     * Bridges the iOS helper's logging into WebLogger: only updateLog is forwarded, while
     * showError and updateUILog messages are dropped.
     */
    private MainLoggerListener mainLoggerListener = new MainLoggerListener() {
        @Override
        public void updateLog(String log) {
            webLogger.log(log);
        }

        @Override
        public void showError(String log) {

        }

        @Override
        public void updateUILog(String log) {
        }
    };

    /**
     * @param ipaPath      ：待处理的文件路径
     * @param lockFilePath : Podfile.lock 文件路径
     * @param keywordpath  : 关键词路径
     * @param plistPath    : 原始 plist 文件
     * @return 扫描结果，失败时为 null
     */
    public IosScanResult scanIpa(String ipaPath, String lockFilePath,
                                 String keywordpath, String plistPath) {
        // The helper gets the lock file, plist, keyword path and logger before scanning, and the
        // scan itself writes into the work dir. Any exception aborts the scan and yields null.
        updateLog("scan ipa start");

        RalsaRoHelper helper = new RalsaRoHelper();
        helper.setLockFileName(lockFilePath);
        helper.setOriginSkIDPath(plistPath);
        helper.setIosKeywordPathForWeb(keywordpath);
        helper.setLoggerListener(mainLoggerListener);

        try {
            helper.scanIpa(ipaPath, true, tmpsDir);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        updateLog("scan ipa end");

        // The result is read using the Info.plist path inside the work dir, the same directory
        // passed to the helper's scan.
        IosScanResult result = helper.getiOSScanResult(tmpsDir + "Info.plist");
        String jstr = new Gson().toJson(result);
        updateLog(jstr);

        return result;

    }

    /**
     * Extracts three quoted values from aapt "dump badging" output. Each offset is the marker
     * length plus one, to step past the opening quote, and the value ends at the next quote.
     * "package: name=" is 14 characters, so index+15 lands on the first character of the name;
     * "versionCode=" is 12, so index+13 on "versionCode='24'" yields "24". The input must contain
     * all three markers.
     */
    private AndroidPackageInfo getPkgInfo(String result) {
        // "package: name='com.example.game' versionCode='24' versionName='1.1.4' platformBuildVersionName=''"
        int startIndex = result.indexOf("package: name=");
        String sub = result.substring(startIndex + 15);
        String pkg = sub.substring(0, sub.indexOf("'"));

        int verCodeIndex = result.indexOf("versionCode=");
        String subVerCode = result.substring(verCodeIndex + 13);
        String verCode = subVerCode.substring(0, subVerCode.indexOf("'"));

        int verNameIndex = result.indexOf("versionName=");
        String subVerName = result.substring(verNameIndex + 13);
        String verName = subVerName.substring(0, subVerName.indexOf("'"));

        AndroidPackageInfo packageInfo = new AndroidPackageInfo();
        packageInfo.setPackageName(pkg);
        packageInfo.setVersionName(verName);
        packageInfo.setVersionCode(verCode);

        return packageInfo;
    }


    /**
     * @param filePath            : 文件路径
     * @param zipalignPath        : zipalign 工具路径
     * @param avidlySignaturePath : 签名文件路径
     * @param apksignJarPath      : apksigner jar 路径
     * @param aaptFilePath        ：获取 aapt 文件路径
     * @param bundleTooljarPath   : 从 aab 获取 apk 的工具包
     * @return 签名结果，签名后的文件路径为 null 或空表示签名失败
     */
    public SignerResult signAvidlyForAndroid(String filePath,
                                             String zipalignPath,
                                             String avidlySignaturePath,
                                             String apksignJarPath,
                                             String aaptFilePath,
                                             String bundleTooljarPath) {
        // The aapt badging output is taken so package name and versions can be filled in. For an
        // .aab the bundle is first expanded to a temporary APK only to run aapt on it, and the
        // bundle itself is what gets signed. Files with any other suffix are not signed and get a
        // null path.
        String resultPath = null;
        SignerResult signerResult = new SignerResult();

        String aaptResult = "";
        if (filePath.endsWith(".apk")) {

            aaptResult = execArgs(aaptFilePath, "dump", "badging", filePath);

            resultPath = signApk(filePath, zipalignPath, avidlySignaturePath, apksignJarPath);
        } else if (filePath.endsWith(".aab")) {
            String apkFilePath = BundleToolUtils.getApkPathFromAab(filePath, tmpsDir, avidlySignaturePath, bundleTooljarPath);
            File tempApkFile = new File(apkFilePath);
            if (tempApkFile.exists()) {

                aaptResult = execArgs(aaptFilePath, "dump", "badging", apkFilePath);
            }
            // The temporary APK is removed whether or not aapt ran, so only the signed bundle
            // stays in the work dir.
            MTUtils.deleteDir(tempApkFile);
            resultPath = signAab(filePath, avidlySignaturePath);
        }
        // Empty output means aapt was not run or printed nothing, so the package fields stay unset
        // instead of parsing an empty string.
        if (!"".equals(aaptResult)) {
            AndroidPackageInfo info = getPkgInfo(aaptResult);
            signerResult.setPkgName(info.getPackageName());
            signerResult.setVerCode(info.getVersionCode());
            signerResult.setVerName(info.getVersionName());
        }

        signerResult.setAvidlySign(true);
        signerResult.signVerified = true;
        signerResult.signedFilepath = resultPath;

        return signerResult;

    }




    /*
     *
      参数1 ：需要进行校验的文件路径
      参数2 ：签名文件路径
      参数3 ：apksigner jar 路径
      参数4 ：aapt 文件路径
      参数5 ：从 aab 获取 apk 的工具包
     *
     */
    public SignerResult checkSign(String filePath,
                                  String avidlySignaturePath,
                                  String apksignJarPath,
                                  String aaptFilePath,
                                  String bundleTooljarPath) {
        // Checks a package in three stages. First it reads aapt metadata as signAvidlyForAndroid
        // does. Then it looks for an .rsa certificate inside META-INF of a copied and unzipped
        // package. For APKs only, it finally runs apksigner verify, which must report both the v1
        // and v2 schemes. Temporary copies are deleted before the apksigner stage, which runs
        // against the original file.
        SignerResult signerResult = new SignerResult();

        String aaptResult = "";
        if (filePath.endsWith(".apk")) {
            // aapt dump badging <file>
            // 将此行内容分离
            // package: name='com.example.game'
            // versionCode='24' versionName='1.1.4'
            // platformBuildVersionName=''

            aaptResult =
                    execArgs(aaptFilePath, "dump", "badging", filePath);
        } else if (filePath.endsWith(".aab")) {

            updateLog(  "aab->apk");
            String apkFilePath = BundleToolUtils.getApkPathFromAab(filePath, tmpsDir, avidlySignaturePath, bundleTooljarPath);
            updateLog(  "apk path=" + apkFilePath);
            File tempApkFile = new File(apkFilePath);
            if (tempApkFile.exists()) {

                updateLog(  "转换后的apk存在" + apkFilePath);
                updateLog( "查看apk信息");
                aaptResult = execArgs(aaptFilePath, "dump", "badging", apkFilePath);
            } else {
                updateLog(  "转换后的apk不存在" + apkFilePath);
            }

            MTUtils.deleteDir(tempApkFile);
        }
        if (!"".equals(aaptResult)) {
            AndroidPackageInfo info = getPkgInfo(aaptResult);
            signerResult.setPkgName(info.getPackageName());
            signerResult.setVerCode(info.getVersionCode());
            signerResult.setPlatform("android");
            signerResult.setVerName(info.getVersionName());
        }

        // The work dir is normalised again because the zip and unzip paths below are built by
        // concatenation.
        if (!tmpsDir.endsWith(File.separator)) {
            tmpsDir = tmpsDir + File.separator;
        }

        File originFile = new File(filePath);
        String originName = originFile.getName();
        // The copy is named by swapping the suffix, e.g. "game.apk" or "game.aab" becomes
        // "game_check.zip"; an existing copy of that name is deleted first so stale content is not
        // checked.
        String zipFileName = originName.replace(".apk", "_check.zip");
        zipFileName = zipFileName.replace(".aab", "_check.zip");
        String zipPath = tmpsDir + zipFileName;

        File zipfile = new File(zipPath);
        if (zipfile.exists()) {
            zipfile.delete();
        }

        try {
            FileUtils.copyFile(originFile, zipfile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateLog( "unzip orig file...");

        try {
            // The copy is unzipped next to itself; the code then expects a folder named after the
            // zip without ".zip", e.g. "<work dir>/game_check".
            MTUtils.unZipFiles(zipfile, zipfile.getParent());
        } catch (IOException e) {
            e.printStackTrace();
            updateLog( "unziped file failed");
            zipfile.delete();
        }

        String unzippedDirPath = tmpsDir + zipFileName.replace(".zip", "");
        File unzippedDir = new File(unzippedDirPath);
        if (unzippedDir.exists() && unzippedDir.isDirectory()) {

            updateLog( "finished unzip apkfile in " + unzippedDir.getAbsolutePath());
        } else {
            updateLog( "unziped file no exist");

            zipfile.delete();
        }

        // META-INF is looked up inside that folder; if the folder was never created the path does
        // not exist and the file is reported unsigned.
        File metaDir = new File(unzippedDir.getAbsolutePath() + File.separator + "META-INF");
        boolean hasSignInfo = false;

        updateLog( "check META-INF dir:" + metaDir.getAbsolutePath());

        if (metaDir.exists()) {

            // listFiles returns null on an I/O error, so an empty array is used instead and the
            // loop then finds no certificate.
            File[] files = metaDir.listFiles();
            if (files == null) {
                files = new File[0];
            }

            File rsaFile = null;
            // Only the first entry ending in .rsa, compared case-insensitively, is checked; other
            // files in META-INF are ignored.
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".rsa")) {
                    rsaFile = file;
                    break;
                }
            }

            if (rsaFile != null && rsaFile.exists()) {

                hasSignInfo = true;
                // AdbUtils reads the certificate and isAvidlySigned turns that output into the
                // flag on the result; hasSignInfo records only that a certificate file was found.
                String res = AdbUtils.checkSign(rsaFile);
                boolean isAvidlySign = AdbUtils.isAvidlySigned(res);

                signerResult.setAvidlySign(isAvidlySign);
            } else {

                updateLog( "不存在rsa文件\n 文件未签名");
                signerResult.setAvidlySign(false);
            }

        } else {
            // META-INF 文件夹不存在
            updateLog( "不存在META-INF文件夹\n 文件未签名");
            signerResult.setAvidlySign(false);
        }

        updateLog( "是否是acme签名" + signerResult.isAvidlySign());
        updateLog( "delete temp files...");

        // Both the unzipped folder and the zip copy are removed before verification, which needs
        // only the original file.
        MTUtils.deleteDir(unzippedDir);
        MTUtils.deleteDir(zipfile);

        updateLog( "check v2 sign ...");
        // Bundles stop here: signVerified means only that an .rsa entry was present, because
        // apksigner verify is run for APKs alone.
        if (filePath.endsWith(".aab")) {

            signerResult.signVerified = hasSignInfo;
            return signerResult;
        }

        // With -v, apksigner prints one result line per scheme; the check is a plain substring
        // match on the exact "true" lines below.
        String verifyOutput = execArgs("java", "-jar", apksignJarPath, "verify", "-v", originFile.getPath());

        String v1True = "Verified using v1 scheme (JAR signing): true";
        String v2True = "Verified using v2 scheme (APK Signature Scheme v2): true";

        boolean v1 = verifyOutput.contains(v1True);
        boolean v2 = verifyOutput.contains(v2True);

        // Both schemes are required; e.g. output with v1 true and v2 false gives signVerified
        // false and errorInfo holding only the v2 message.
        boolean verify = v1 && v2;
        signerResult.signVerified = verify;

        if (!verify) {
            StringBuilder builder = new StringBuilder();
            if (!v1) {
                builder.append("缺少v1签名;");
            }

            if (!v2) {
                builder.append("缺少v2签名;");
            }

            signerResult.errorInfo = builder.toString();
        }

        return signerResult;
    }

    /**
     * Runs zipalign in check mode with 4-byte alignment and treats exit code 0 as aligned; the
     * answer comes from execResult, not the output text, so it must be read right after execArgs.
     */
    private boolean isZipaligned(String apkPath, String zipalignPath) {
        String[] cmd = {zipalignPath, "-c", "-v", "4", apkPath};
        updateLog( "exec:" + String.join(" ", cmd));
        execArgs(cmd);
        int res = execResult;

        updateLog( "exec result =" + res);
        return res == 0;
    }

    private String signAab(String aabFilePath, String keyStore) {
        // Existing META-INF entries are stripped first into a separate file, so jarsigner signs a
        // bundle without earlier signatures; a null or empty path from that step ends signing with
        // null.
        String path_after_delete_pre = BundleToolUtils.removeAllNodeWithPre(aabFilePath, "META-INF/");

        if (path_after_delete_pre == null || "".equals(path_after_delete_pre)) {

            updateLog(  "path_after_delete_pre was null!!");
            return null;
        }

        aabFilePath = path_after_delete_pre;

        File aabFile = new File(aabFilePath);
        String name = aabFile.getName();

        if (!tmpsDir.endsWith(File.separator)) {
            tmpsDir = tmpsDir + File.separator;
        }

        // Output goes to the work dir with a timestamp and suffix, e.g. "game.aab" signed at 1000
        // becomes "game_1000_SIGNED.aab", so runs at different milliseconds do not collide.
        String destPath = tmpsDir + name.replace(".aab", "_" + System.currentTimeMillis() + "_SIGNED.aab");

        updateLog(  "start sign file:" + path_after_delete_pre);

        String[] cmd = {"jarsigner", "-verbose", "-digestalg", "SHA-256",
                "-keystore", keyStore, "-keypass", "KEYSTORE_PASSWORD", "-storepass", "KEYSTORE_PASSWORD",
                "-signedjar", destPath, path_after_delete_pre, "key"};

        updateLog(  "exec cmd :" + String.join(" ", cmd));
        execArgs(cmd);
        int res = execResult;
        // The stripped intermediate is deleted before the result is checked, so it is removed on
        // failure as well as on success.
        MTUtils.deleteDir(new File(path_after_delete_pre));

        File file = new File(destPath);
        // Success needs both a zero exit code and a regular file at the destination; either
        // failure returns null.
        if (!file.exists() || !file.isFile() || res != 0) {

            updateLog(  "sign aab failed , res = " + res);
            return null;
        }

        updateLog(  "sign aab succeed ," +
                "signed file path = " + destPath);
        return destPath;

    }

    /**
     * Returns null when the input is missing, "" when zipalign or apksigner fails, and the signed
     * path otherwise. An input that is already aligned is signed directly. Otherwise zipalign
     * writes an aligned copy, which is signed and then deleted.
     */
    private String signApk(String apkPath, String zipalignPath, String keyStore, String apkSignJarPath) {
        File originApkFile = new File(apkPath);
        if (!originApkFile.exists()) {
            return null;
        }
        String fileName = originApkFile.getName();
        if (!tmpsDir.endsWith(File.separator)) {
            tmpsDir = tmpsDir + File.separator;
        }
        // Unlike signAab there is no underscore before the timestamp: "game.apk" at 1000 becomes
        // "game1000_SIGNED.apk"; the aligned copy is always named "game_zipped.apk".
        String destPath = tmpsDir + fileName.replace(".apk", System.currentTimeMillis() + "_SIGNED.apk");

        String zippedPath = tmpsDir + fileName.replace(".apk", "_zipped.apk");
        File zippedFile = new File(zippedPath);

        // A leftover aligned copy from an earlier run is removed so zipalign does not meet an
        // existing output file.
        if (zippedFile.exists()) {
            // 删除已存在的临时文件
            updateLog( "delete exist file:" + zippedFile.getAbsolutePath());
            MTUtils.deleteDir(zippedFile);
        }

        updateLog(  "signing apk :" + apkPath);

        boolean zipped = isZipaligned(apkPath, zipalignPath);
        // 校验 zipalign
        if (!zipped) {

            // 使用 zipalign 进行对齐处理
            String[] cmd = {zipalignPath, "4", apkPath, zippedFile.getAbsolutePath()};
            updateLog( "exec cmd " + String.join(" ", cmd));
            execArgs(cmd);
            int res = execResult;

            updateLog( "exec res " + res);
            if (res != 0) {
                updateLog( "exec zipalign failed " + res);

                return "";
            }
        }
        // 调用 java 命令进行签名，已对齐时直接签原文件，否则签对齐后的文件
        String[] command = {"java", "-jar", apkSignJarPath,
                "sign", "--ks", keyStore,
                "--ks-key-alias", "key", "--ks-pass", "pass:KEYSTORE_PASSWORD", "-v",
                "--out", destPath, (zipped ? apkPath : zippedPath)};

        updateLog(  "exec cmd :" + String.join(" ", command));
        execArgs(command);
        int res = execResult;

        updateLog(  "exec res :" + res);

        // On signing failure the aligned copy is removed too, so no intermediate stays behind.
        if (res != 0) {
            updateLog( "apksign failed ! res = " + res);
            if (zippedFile.exists()) {
                updateLog( "delete zipppedFile:" + zippedFile.getAbsolutePath());
                MTUtils.deleteDir(zippedFile);
            }

            return "";
        }

        updateLog(  "apksign success !");

        if (zippedFile.exists()) {
            updateLog( "delete zipppedFile:" + zippedFile.getAbsolutePath());
            MTUtils.deleteDir(zippedFile);
        }

        return destPath;
    }

    /**
     * Decodes with apktool into destDirPath after removing any earlier folder there. Returns false
     * when the file is missing, lacks the .apk suffix, the old folder cannot be deleted or
     * decoding throws.
     */
    private boolean decodeApk(String apkFilePath, String destDirPath) {

        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            updateLog( "apkFile not exist," + "file path =" + apkFilePath);
            return false;
        }

        if (!apkFilePath.endsWith(".apk")) {
            updateLog( "not apk file");
            return false;
        }

        File destFile = new File(destDirPath);

        boolean cleanOldFilesFinished = true;
        if (destFile.exists()) {
            updateLog( "删除旧文件......");
            updateLog( "deleteDir existed ... " + destFile);
            cleanOldFilesFinished = MTUtils.deleteDir(destFile);
        }

        ApkDecoder apkDecoder = new ApkDecoder();
        try {
            // A failed delete is raised inside the try, so it goes through the same catch, logging
            // and false return as a decode error.
            if (!cleanOldFilesFinished) {
                throw new RuntimeException("删除旧文件失败...");
            }

            updateLog(  "反编译......");
            updateLog(  "decode start... ");

            apkDecoder.setOutDir(destFile);
            apkDecoder.setApkFile(apkFile);
            // Sources are decoded to smali for the main classes only, as the constant selects.
            apkDecoder.setDecodeSources(ApkDecoder.DECODE_SOURCES_SMALI_ONLY_MAIN_CLASSES);
            apkDecoder.decode();
        } catch (Exception e) {

            e.printStackTrace();
            updateLog( "反编译失败");
            return false;
        }

        updateLog(  "反编译完成");
        return true;

    }

    /**
     * Feeds the decoded folder through the helper in order. onStart is called first. Then come
     * apktool.yml, the manifest, native libraries and main integration detection. Last, the
     * keyword list is built from androidKeywordPath and the keyword scan runs. Results collect in
     * androidScanHelper, which generateAndroidScanResult reads afterwards.
     */
    private String scanKeyword(String destPath) {
        androidScanHelper.onStart();

        updateLog( "扫描apktool.yml.....");
        ApkScannerHelper.readYmlInfo(destPath, androidScanHelper);
        updateLog( "扫描Manifest......");
        ManifestBean manifestBean = ApkScannerHelper.checkManifest(destPath);
        String pkg = manifestBean.getPkgName();
        androidScanHelper.setManifestBean(manifestBean);
        updateLog( "pkg name :" + pkg);
        updateLog( "扫描So文件......");
        androidScanHelper.setSoFiles(ApkScannerHelper.checkSoFile(destPath));
        androidScanHelper.setGameEngine(ApkScannerHelper.checkSoFile(destPath));
        updateLog( "扫描主聚合......");
        ApkScannerHelper.scanMainNet(destPath, androidScanHelper);
        updateLog( "生成扫描项......");
        List<AndroidScanKeyWord> scanKeyWords =
                ApkScannerHelper.generateAndroidKeywordList(androidKeywordPath);
        updateLog( "扫描关键字......");
        ApkScannerHelper.scan(scanKeyWords, destPath, androidScanHelper);
        // 生成结果
        return androidScanHelper.getScanResult();
    }


    /**
     * An entry is valid only if its key class exists and checkAdSdk returns "". A missing key
     * class is reported as not integrated. Otherwise the check message becomes the solution.
     */
    private void addNormalSdkInfo(AndroidScanResultBean.SdkInfo info, List<NormalSdkInfo> normalSdkList, AndroidScanResultBean resultBean) {
        NormalSdkInfo normalSdkInfo = new NormalSdkInfo();
        normalSdkInfo.setAdName(info.getName());
        normalSdkInfo.setVer(info.getVerName());
        normalSdkInfo.setCode(info.getCode());
        // The check runs through checkAdSdk, so names it knows get the same manifest and version
        // rules as ad entries, while other names pass.
        String checkResult = checkAdSdk(resultBean, info.getName(), info.getVerName());
        normalSdkInfo.setVaild(info.isKeyClassExisted() && "".equals(checkResult));
        if (!normalSdkInfo.isVaild()) {
            if (!info.isKeyClassExisted()) {
                normalSdkInfo.setSolution("SDK未接入");
            } else {
                normalSdkInfo.setSolution(checkResult);
            }
        }
        normalSdkList.add(normalSdkInfo);
    }

    /**
     * Maps the four main integration constants to fixed codes and anything else to 0, the same
     * value used when no integration was found.
     */
    private int getAndroidMainCodeFromStr(String str) {
        if (str.equals(AndroidAdConst.MS_NET)) {
            return 111318;
        } else if (str.equals(AndroidAdConst.MAX_NET)) {
            return 112342;
        } else if (str.equals(AndroidAdConst.IronSource_NET)) {
            return 112320;
        } else if (str.equals(AndroidAdConst.MOPUB_NET)) {
            return 112319;
        }
        return 0;
    }

    /**
     * Turns the scanner's result bean into the web result. Package info and the main integration
     * come first. The ad and normal SDK lists are built from the valid entries. Violation items
     * come from invalid SDKs, content hits and file hits, merged by code. Lists start empty, so a
     * bean with nothing found yields empty lists, plus a single so-alignment item when so files
     * are not aligned.
     */
    private AndroidScanResult generateAndroidScanResult(AndroidScanResultBean resultBean) {
        AndroidScanResult androidScanResult = new AndroidScanResult();
        AndroidPackageInfo androidPackageInfo = new AndroidPackageInfo();


        //ScanResultBean ：Manifest（ManifestBean）、GameEngine、MainIntergration、MainIntergrationVersion
        //apkName、sdkList、invalidInfo、searcFileInfo、traceSDK、searchInfo、OBBInfo、isSoCorrect、minSdkVersion、targetSdkVersion、versionName、versionCode、platform
        androidPackageInfo.setFileName(resultBean.getApkFileName());
        // Engine falls back step by step: scanned engine, then the name derived from the main
        // activity, then the platform, then the main activity name itself; null and "" both count
        // as missing.
        String engine = resultBean.getGameEngine();
        if (engine == null || "".equals(engine)) {
            engine = resultBean.getManifestBean().getEngineNameFromActivityName();
        }
        if (engine == null || "".equals(engine)) {
            engine = resultBean.getPlatform();
        }
        if (engine == null || "".equals(engine)) {
            engine = resultBean.getManifestBean().getMainActivityName();
        }
        androidPackageInfo.setGameEngaine(engine);
        // The value "studio" is shown as "AndroidStudio"; every other value passes through
        // unchanged from the setter above.
        if ("studio".equals(engine)) {
            androidPackageInfo.setGameEngaine("AndroidStudio");
        }
        androidPackageInfo.setMinSdkVersion(resultBean.getMinSdkVersion());
        androidPackageInfo.setVersionCode(resultBean.getVersionCode());
        androidPackageInfo.setVersionName(resultBean.getVersionName());
        androidPackageInfo.setTargetSdkVersion(resultBean.getTargetSdkVersion());
        androidPackageInfo.setSoCorrect(resultBean.isSoCorrect());

        //for android (bundle id)
        androidPackageInfo.setPackageName(resultBean.getManifestBean().getPkgName());
        androidScanResult.setPackageInfo(androidPackageInfo);
        androidPackageInfo.setPlatform("Android");
        androidPackageInfo.setPermissions(resultBean.getManifestBean().getPermissions());

        //MainIntergration、MainIntergrationVersion
        String mainNet = resultBean.getMainIntergration();
        if (mainNet == null || "".equals(mainNet)) {
            androidPackageInfo.setMainIntergrationCode(0);  //没有集成聚合
        } else {
            androidPackageInfo.setMainIntergrationCode(getAndroidMainCodeFromStr(mainNet));
        }
        boolean hasApplovinVer = false;
        String applovinVer = "";
        AndroidScanResultBean.SdkInfo maxSdkInfo = null;
        // With the MAX integration, the loop locates the MAX entry and the version of a companion
        // entry matched by a fixed name; it stops once both are found.
        if (AndroidAdConst.MAX_NET.equals(mainNet)) {
            for (AndroidScanResultBean.SdkInfo sdkinfo : resultBean.getValidSdkInfoList()
            ) {
                if (sdkinfo.getName().equals("applovin")) {
                    applovinVer = sdkinfo.getVerName();
                    hasApplovinVer = true;
                }
                if (sdkinfo.getName().equals(AndroidAdConst.MAX_NET)) {
                    maxSdkInfo = sdkinfo;
                }

                if (maxSdkInfo != null && hasApplovinVer) {
                    break;
                }
            }
        }

        // The MAX entry is patched before the list loop below reads it, so its ad entry shows the
        // integration code and the companion's version; if no companion was found, its version
        // becomes "".
        if (maxSdkInfo != null) {
            maxSdkInfo.setCode(getAndroidMainCodeFromStr(AndroidAdConst.MAX_NET));
            maxSdkInfo.setVerName(applovinVer);
        }

        //sdkInfoList
        List<AdSdkInfo> adSdkInfoList = new ArrayList<>();
        List<NormalSdkInfo> normalSdkList = new ArrayList<>();

        //add tracSDK NormalSdkInfo
        if (resultBean.getTraceSDK().isMainKeyClassExisted()) {
            NormalSdkInfo traceSdk = new NormalSdkInfo();
            traceSdk.setAdName("TASDK");
            traceSdk.setCode(221315);
            traceSdk.setVer(resultBean.getTraceSDK().getVerName());
            String checkResult = checkNormalSdk(resultBean, traceSdk.getAdName(), traceSdk.getVer());
            traceSdk.setVaild("".equals(checkResult));
            if (!traceSdk.isVaild()) {
                traceSdk.setSolution(checkResult);
            }
            normalSdkList.add(traceSdk);
        }
        for (AndroidScanResultBean.SdkInfo info : resultBean.getValidSdkInfoList()
        ) {
            // Entries without their key class are dropped entirely; entries reaching the checks
            // below always have it, so a failed ad entry's solution is the check message.
            if (!info.isKeyClassExisted()) {
                continue;
            }
            if (!info.isAdSdk()) {
                addNormalSdkInfo(info, normalSdkList, resultBean);
                continue;
            }

            AdSdkInfo adSdkInfo = new AdSdkInfo();
            adSdkInfo.setCode(info.getCode());
            adSdkInfo.setAdName(info.getName());
            adSdkInfo.setVer(info.getVerName());
            String checkResult = checkAdSdk(resultBean, info.getName(), info.getVerName());
            adSdkInfo.setVaild(info.isKeyClassExisted() && "".equals(checkResult));
            if (!adSdkInfo.isVaild()) {
                if (!info.isKeyClassExisted()) {
                    adSdkInfo.setSolution("SDK未接入");
                } else {
                    adSdkInfo.setSolution(checkResult);
                }
            }
            // Two SDK names also carry the manifest key they need, so the report shows the value
            // that checkAdSdk tested.
            if ("admob".equals(info.getName())) {
                Map<String, String> keys = new HashMap<>();
                keys.put("admob-app-id", resultBean.getManifestBean().getAdmobAppId());
                adSdkInfo.setExtraKeys(keys);
            }

            if ("applovin".equals(info.getName())) {
                Map<String, String> keys = new HashMap<>();
                keys.put("applovin sdk key", resultBean.getManifestBean().getApplovinKey());
                adSdkInfo.setExtraKeys(keys);
            }

            adSdkInfoList.add(adSdkInfo);
        }

        //invalidSDKList
        List<InvalidItemInfo> invalidItemInfoList = new ArrayList<>();
        // Invalid SDK hits are merged by code with a linear search: e.g. two hits with code 7 in
        // files A and B give one item listing A then B. Hits without their key class are skipped.
        for (AndroidScanResultBean.SdkInfo info : resultBean.getInvalidSdkInfoList()) {
            if (!info.isKeyClassExisted()) {
                continue;
            }

            boolean hasScannedCode = false;
            InvalidItemInfo existedItem = null;
            for (InvalidItemInfo existItem : invalidItemInfoList) {
                if (existItem.getCode() == info.getCode()) {
                    hasScannedCode = true;
                    existedItem = existItem;
                    break;
                }
            }

            if (hasScannedCode) {
                existedItem.getScanFiles().add(info.getFilePath());
            } else {
                InvalidItemInfo invalidItemInfo = new InvalidItemInfo();
                invalidItemInfo.setName(info.getName());
                invalidItemInfo.setType(InvalidItemInfo.InvalidType.SDK);
                List<String> scanFilesList = new ArrayList<>();
                scanFilesList.add(info.getFilePath());
                invalidItemInfo.setScanFiles(scanFilesList);
                invalidItemInfo.setCode(info.getCode());
                invalidItemInfoList.add(invalidItemInfo);
            }
        }
        for (AndroidScanResultBean.SearchContentResult info : resultBean.getSearchContentResults()) {
            // Content hits count only when a violation type is set and the content was found. A
            // hit merges with an existing item only when the codes match and that item's stored
            // content contains the hit's content, so different matches under one code become
            // separate items.
            if (info.getInvalidType() == null || info.getInvalidType() == InvalidItemInfo.InvalidType.NON_INVALID_ITEM
                    || !info.isContentExisted()) {
                continue;
            }

            boolean hasScannedCode = false;
            InvalidItemInfo existedItem = null;
            for (InvalidItemInfo existItem : invalidItemInfoList) {
                if (existItem.getCode() == info.getCode() && existItem.getScanContent().contains(info.getContent())) {
                    hasScannedCode = true;
                    existedItem = existItem;
                    break;
                }
            }

            if (hasScannedCode) {
                existedItem.getScanFiles().add(info.getFileAbsoultePath());
            } else {
                InvalidItemInfo invalidItemInfo = new InvalidItemInfo();
                invalidItemInfo.setName(info.getDescripton());
                invalidItemInfo.setType(info.getInvalidType());
                invalidItemInfo.setCode(info.getCode());
                invalidItemInfo.setScanContent(info.getContent());
                List<String> scanFilesList = new ArrayList<>();
                scanFilesList.add(info.getFileAbsoultePath());
                invalidItemInfo.setScanFiles(scanFilesList);
                invalidItemInfoList.add(invalidItemInfo);
            }
        }

        for (AndroidScanResultBean.SearcFileResult info : resultBean.getSearcFileResults()) {
            if (!info.isFileExisted()) {
                continue;
            }

            // 非违规项的文件按普通 SDK 处理
            if (info.getInvalidType() == null || info.getInvalidType() == InvalidItemInfo.InvalidType.NON_INVALID_ITEM) {
                NormalSdkInfo sdkInfo = new NormalSdkInfo();
                sdkInfo.setAdName(info.getFileName());
                sdkInfo.setCode(info.getCode());
                sdkInfo.setVer(info.getVersion());

                // Validity comes from checkNormalSdk by file name and version; a non-empty message
                // marks the entry invalid and becomes its solution.
                String checkResult = checkNormalSdk(resultBean, sdkInfo.getAdName(), sdkInfo.getVer());
                if (!info.isFileExisted()) {
                    sdkInfo.setVaild(false);
                } else if (!"".equals(checkResult)) {
                    sdkInfo.setVaild(false);
                    sdkInfo.setSolution(checkResult);
                } else {
                    sdkInfo.setVaild(true);
                }
                normalSdkList.add(sdkInfo);
                continue;
            }

            // Violation file hits merge by code alone, as invalid SDK hits do.
            boolean hasScannedCode = false;
            InvalidItemInfo existedItem = null;
            for (InvalidItemInfo existItem : invalidItemInfoList) {
                if (existItem.getCode() == info.getCode()) {
                    hasScannedCode = true;
                    existedItem = existItem;
                    break;
                }
            }

            if (hasScannedCode) {
                existedItem.getScanFiles().add(info.getFileAbsoultePath());
            } else {
                InvalidItemInfo invalidItemInfo = new InvalidItemInfo();
                invalidItemInfo.setName(info.getFileName());
                invalidItemInfo.setCode(info.getCode());
                invalidItemInfo.setType(info.getInvalidType());
                List<String> list = new ArrayList<>();
                list.add(info.getFileAbsoultePath());
                invalidItemInfo.setScanFiles(list);
                invalidItemInfoList.add(invalidItemInfo);
            }
        }

        // The so-alignment item uses code 471172. It is added only if no earlier item carries that
        // code and the bean reports so files as not aligned, so it never appears twice.
        boolean hasScannedCode = false;
        for (InvalidItemInfo existItem : invalidItemInfoList) {
            if (existItem.getCode() == 471172) {
                hasScannedCode = true;
                break;
            }
        }
        //isSoCorrect
        if (!hasScannedCode && !resultBean.isSoCorrect()) {
            InvalidItemInfo invalidItemInfo = new InvalidItemInfo();
            invalidItemInfo.setName("apk so对齐");
            invalidItemInfo.setType(InvalidItemInfo.InvalidType.OTHER);
            invalidItemInfoList.add(invalidItemInfo);
            // Setting the code after adding still takes effect because the list holds the same
            // object.
            invalidItemInfo.setCode(471172);
        }

        androidScanResult.setAdSdkItems(adSdkInfoList);
        androidScanResult.setInvalidItems(invalidItemInfoList);
        androidScanResult.setNormalSdkItems(normalSdkList);

        updateLog(  "生成androidScanResult 完成");

        updateLog(  "apk 扫描结束------------------------------------");

        return androidScanResult;
    }


    /**
     * Returns "" when the named SDK passes and a message otherwise; names without a branch always
     * pass. The billing library passes when compareVersion with "3.0.0" and the version returns
     * true.
     */
    private String checkNormalSdk(AndroidScanResultBean resultBean, String sdkName, String verName) {
        if ("GoogleBillLib".equals(sdkName)) {
            boolean isSdkVerValid = Anaysis.compareVersion("3.0.0", verName);
            if (isSdkVerValid) {
                return "";
            } else {
                return "谷歌支付结算库版本低于3.0.0!请按文档更新https://developer.android.com/google/play/billing/integrate";
            }
        } else if ("TASDK".equals(sdkName)) {
            // For the trace SDK, the content hits are searched for two descriptions whose matched
            // lines contain specific smali method references, and both must be seen. The version
            // result leads the message. That message is returned only when one of the two calls is
            // missing; otherwise the method ends with "".
            boolean hasSetAfId = false;
            boolean hasSetCustomerId = false;
            for (AndroidScanResultBean.SearchContentResult sdkInfo : resultBean.getSearchContentResults()
            ) {
                if ("setCustomerID".equals(sdkInfo.getDescripton())) {
                    String line = sdkInfo.getContent_line();
                    if (line.contains("Lcom/appsflyer/AppsFlyerLib;->setCustomerUserId")) {
                        hasSetCustomerId = true;
                    }
                }
                if ("setAFId".equals(sdkInfo.getDescripton())) {
                    String line = sdkInfo.getContent_line();
                    if (line.contains("Lcom/aly/sdk/ALYAnalysis;->setAFId")) {
                        hasSetAfId = true;
                    }
                }
            }
            boolean isSdkVerValid = Anaysis.compareVersion("4.0.0.6", verName);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(isSdkVerValid ? "" : "统计包版本过低");
            if (!hasSetAfId || !hasSetCustomerId) {
                String url = "http://docs.acme.example/docs/show/417";
                stringBuilder.append("缺少与AppsFlyerSDK互传的设置，请参考文档补全" + url);
                stringBuilder.append("如已经添加，请忽略");
                return stringBuilder.toString();
            }
        }
        return "";
    }


    /**
     * Per-name rules for ad SDKs, returning "" on a pass and a user-facing message on a failure;
     * unknown names pass. One name requires a network security config in the manifest, two require
     * a manifest key, and two check versions, where a null version passes.
     */
    private String checkAdSdk(AndroidScanResultBean resultBean, String sdkName, String verName) {
        if ("facebook".equals(sdkName)) {
            boolean configured = resultBean.getManifestBean().isNetWorkSecurityConfigured();
            String url = "https://developers.facebook.com/docs/audience-network/android-network-security-config/";
            return configured ? "" : "Facebook NetWorkSecurityConfig 没有配置，请参考下面的链接进行配置 " + url;
        } else if ("vungle".equals(sdkName)) {
            if (verName == null) {
                return "";
            }

            boolean isSdkVerValid;
            // The required version depends on the main integration: "6.5" under the MOPUB or MS
            // integration, "6.5.3" otherwise, both compared via compareVersion.
            if (AndroidAdConst.MOPUB_NET.equals(resultBean.getMainIntergration()) || AndroidAdConst.MS_NET.equals(resultBean.getMainIntergration())) {
                isSdkVerValid = Anaysis.compareVersion("6.5", verName);
            } else {
                isSdkVerValid = Anaysis.compareVersion("6.5.3", verName);
            }

            return isSdkVerValid ? "" : "vungle 版本过低请升级";
        } else if ("admob".equals(sdkName)) {
            String appid = resultBean.getManifestBean().getAdmobAppId();
            if (appid != null && !"".equals(appid)) {
                return "";
            }

            return "请在Manifest中添加Admob app id";

        } else if ("applovin".equals(sdkName)) {
            String sdkKey = resultBean.getManifestBean().getApplovinKey();
            if (sdkKey != null && !"".equals(sdkKey)) {
                return "";
            }

            return "请在Manifest中添加applovin sdk key";

        } else if (AndroidAdConst.MOPUB_NET.equals(sdkName)) {
            if (verName == null) {
                return "";
            }

            // This is a substring test, so "5.15.2" is flagged as well as "5.15".
            if (verName.contains("5.15")) {
                return "5.15版本存在广告展示问题，请升级新版本";
            }

            return "";

        } else {
            return "";
        }
    }


}
