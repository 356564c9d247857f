/*
 * Unpacks the RebuiltTool.zip distribution from build/distributions under the current bin
 * directory. It then copies every file from the unpacked lib folder into the unpacked bin folder.
 * Next it copies the keyword files, the debug smali folder, the signature and the debug keystore
 * from that directory into the same bin folder, so the packaged tool has what ReBuildHelper reads
 * at run time. A missing zip, folder or resource stops the run with a RuntimeException.
 */
package buildProject;

import com.test.rebuilttool.MyClass;
import com.test.rebuilttool.androidRebuild.ReBuildHelper;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * 构建辅助类：解压发布包，并把lib和资源文件拷贝到bin目录
 */
public class BuildHelper {

    public static void main(String[] args) {

        // The bin directory is looked up while MyClass.debug is forced to true, and the previous
        // value is restored right after, so the lookup runs in debug mode without leaving the flag
        // switched on.
        boolean savedDebug = MyClass.debug;
        MyClass.debug = true;
        String rootPath = DirManager.getInstance().getCurrBinDir();
        MyClass.debug = savedDebug;

        String zipfilepath = rootPath + File.separator+ "build" + File.separator + "distributions" + File.separator + "RebuiltTool.zip";

        File zipFile = new File(zipfilepath);
        if (!zipFile.exists()) {
            throw new RuntimeException("out zip  file not exist");
        }

        // 解压zip包
        try {
            MTUtils.unZipFiles(zipFile, zipFile.getParentFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        // Unpacking is expected to give a RebuiltTool folder nested inside another one. Both paths
        // end with a separator, but the copies below join names with their own separator.
        String binDir = zipFile.getParentFile().getAbsolutePath() + File.separator + "RebuiltTool" + File.separator + "RebuiltTool" + File.separator + "bin" + File.separator;
        String libDir = zipFile.getParentFile().getAbsolutePath() + File.separator + "RebuiltTool" + File.separator + "RebuiltTool" + File.separator + "lib" + File.separator;

        File binFile = new File(binDir);
        File libFile = new File(libDir);
        if (!binFile.exists() || !libFile.exists()) {
            throw new RuntimeException("bin or lib dir file not exist");
        }
        // listFiles returns null when lib cannot be listed, and requireNonNull turns that into an
        // exception instead of silently copying nothing; a file already in bin with the same name
        // is overwritten.
        for (File file : Objects.requireNonNull(libFile.listFiles())) {
            System.out.println("copying "+file.getAbsolutePath());
            try {
                FileUtils.copyFile(file, new File(binFile.getAbsolutePath() + File.separator + file.getName()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }

        // Each name is appended directly to rootPath, so rootPath must end with a separator. Each
        // entry keeps its relative path under bin, where ReBuildHelper looks for it. Any missing
        // entry aborts the build, and the entries before it stay copied.
        String[] paths = new String[]{"default_ios_keywords", "default_android_keyword.json", ReBuildHelper.SMAILFILE_NAME, "signature", "debug.keystore"};
        for (String f : paths) {
            File file = new File(rootPath + f);
            if (file.exists()) {
                System.out.println("copying "+f);
                try {
                    MTUtils.copyFolder(file, new File(binFile.getAbsolutePath() + File.separator + f));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new RuntimeException("res file not exist :" + f);
            }
        }
        System.out.println("\ncopying finshed!!");
    }
}
