/*
 * Static file and system helpers: three zip extractors, a runtime permission check, regex-based
 * date and log-name tests, and a reflective system-property read. The stream-based unZip does the
 * main work, and the file-path overload only opens the file and delegates to it. All three
 * extractors pass output paths through isInsideDir and skip entries that would resolve outside the
 * target directory. main is a small manual check of isDate.
 */
package com.pelvelio.zingmsg.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.pelvelio.zingmsg.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolBox {

    private static final String TAG = "ToolBox";

    /**
     * Package-visible and non-final; hasPermission compares it with Android M (23) to choose which
     * check API to call.
     */
    static int targetSdkVersion = 15;

    /**
     * Extracts every entry into targetDir by plain string concatenation, so targetDir needs a
     * trailing separator. With "/data/x" and entry "a.txt" the path becomes "/data/xa.txt", fails
     * the inside-dir check and is skipped. Existing files are overwritten, a failing entry is
     * logged and the loop goes on, and nothing is returned.
     */
    public static void unZip(String zipFile, String targetDir) {
        int BUFFER = 4096; //这里缓冲区我们使用4KB，
        String strEntry; //保存每个zip的条目名称

        try (FileInputStream fis = new FileInputStream(zipFile)) {
            BufferedOutputStream dest = null; //缓冲输出流
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry; //每个zip条目的实例

            // getNextEntry positions the stream at the next entry, so reading until -1 below
            // copies just that entry's bytes.
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    byte data[] = new byte[BUFFER];
                    strEntry = entry.getName();
                    LogUtil.debug("unzip " + targetDir + strEntry , TAG);
                    File entryFile = new File(targetDir + strEntry);
                    if (!isInsideDir(new File(targetDir), entryFile)) {
                        LogUtil.error("unzip entry outside target dir " + strEntry, TAG);
                        continue;
                    }
                    File entryDir = new File(entryFile.getParent());
                    if (!entryDir.exists()) {
                        entryDir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    try {
                        while ((count = zis.read(data, 0, BUFFER))
                                != -1) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                    } finally {
                        dest.close();
                    }
                }
                catch (Exception ex) {
                    LogUtil.error(ex, TAG);
                }
            }
            zis.close();
        } catch (Exception cwj) {
            LogUtil.error("差分包格式出错", TAG);
            LogUtil.error(cwj, TAG);
        }
    }

    /**
     * Extracts the stream into outPathString and always closes the stream, so the caller gives up
     * ownership of it. Returns true only when at least one file entry was written. It returns
     * false for an archive holding only directories, for any exception, and, when isCover is
     * false, at the first directory or file that already exists. That early stop leaves earlier
     * entries on disk.
     */
    public static boolean unZip(ZipInputStream inZip, String outPathString, boolean isCover) {
        LogUtil.info(" unZip stream begin  " + outPathString + " " + isCover, TAG);
        boolean ret;
        ZipEntry zipEntry;
        String szName = "";
        int count = 0;
        try {
            File unzipPath = new File(outPathString);
            if (!unzipPath.exists()) {
                unzipPath.mkdir();
            }
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                LogUtil.debugI("unZip name:%s  isdir %s", TAG, szName, zipEntry.isDirectory());
                // zipEntry.isDirectory() 为true时，表示这是一个文件夹
                if (zipEntry.isDirectory()) {// 获取文件夹名称字符串，这里只是得到ZIP包里的文件夹名
                    // Directory names end with a slash; dropping the last character turns "img/"
                    // into "img" before it is joined to the output path.
                    szName = szName.substring(0, szName.length() - 1);// 创建文件夹对象
                    File folder = new File(outPathString + File.separator + szName);
                    if (!isInsideDir(unzipPath, folder)) {
                        LogUtil.error("unZip entry outside target dir " + szName, TAG);
                        continue;
                    }
                    // 根据参数判断，当文件夹存在时，是否覆盖
                    if (folder.exists()) {
                        // With isCover true an existing folder is simply reused.
                        if (!isCover) return ret = false;
                    } else {
                        folder.mkdirs();
                    }
                } else {
                    if (!isInsideDir(unzipPath, new File(outPathString + File.separator + szName))) {
                        LogUtil.error("unZip entry outside target dir " + szName, TAG);
                        continue;
                    }
                    // Parent directories of a nested file such as "img/a.png" are created from the
                    // part before the last separator, since the archive need not list them as
                    // separate entries.
                    if (szName != null) { // 去掉文件名，指设置路径用
                        int index = szName.lastIndexOf(File.separator);

                        if (index != -1) {
                            File temp = new File(outPathString + File.separator + szName.substring(0, index));
                            temp.mkdirs();
                        }
                    }
                    File file = new File(outPathString + File.separator + szName);
                    // 如果ZIP包里的文件已经存在，覆盖时删除已存文件，否则返回失败
                    if (file.exists()) {
                        // With isCover a file that exists is deleted and written again; without it
                        // extraction stops and returns false.
                        if (isCover) file.delete();
                        else return ret = false;
                    }
                    file.createNewFile();
                    // 将输入流中数据写入到新建的文件中去
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1024];// 缓冲区
                        int get_data = 0;
                        // Reads until -1, the end of the current entry, not of the whole archive.
                        while ((get_data = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, get_data);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            return ret = false;
        } finally {
            // 关闭ZipInputStream
            try {
                inZip.close();
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
            LogUtil.info(" unZip end file count:" + count + " " + outPathString + " " + isCover, TAG);
        }
        return count>0?true:false;
    }

    /**
     * Both paths are made canonical, resolving ".." and symbolic links, before the prefix test.
     * Appending the separator stops a sibling such as /out2 from passing for /out, and the target
     * directory itself counts as inside. A failure to canonicalise throws IOException, which the
     * callers' catch blocks handle.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * A missing zip file is logged and returns false; every other outcome comes from the stream
     * overload, which also closes the stream opened here.
     */
    public static boolean unZip(String zipFileString, String outPathString, boolean isCover) {
        LogUtil.info(" unZip begin " + zipFileString + " " + outPathString + " " + isCover, TAG);
        try {
            ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
            return unZip(inZip, outPathString, isCover);
        } catch (FileNotFoundException e) {
            LogUtil.error(e, TAG);
        }
        return false;
    }

    @SuppressLint("WrongConstant")
    public static boolean hasPermission(Context context, String permission) {
        // Below Android M permissions are granted at install, so true is returned without
        // checking. With targetSdkVersion as initialised to 15, devices on M or later take the
        // PermissionChecker branch.
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= 23, 使用新API
                ret = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                //targetSdkVersion < 23, 使用旧API
                ret = PermissionChecker.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            }
        } else {
            // API版本在23以下的, 默认有权限
            ret = true;
        }
        return ret;
    }

    /**
     * Null or blank input is false before the pattern is compiled; matches() needs the whole
     * string to fit, so a date with text around it fails.
     */
    public static boolean isMatch(String regex, String orginal) {
        if (orginal == null || orginal.trim().equals("")) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(orginal).matches();
    }

    /**
     * Accepts a four-digit year and a one- or two-digit month and day, separated by - or ., plus
     * an optional HH:mm or HH:mm:ss after one whitespace character. "2018-11-06 09:30" matches,
     * and "2018/11/06" does not.
     */
    public static boolean isDate(String orginal) {
        return isMatch("\\d{4}[-.]\\d{1,2}[-.]\\d{1,2}(\\s\\d{2}:\\d{2}(:\\d{2})?)?", orginal);
    }

    /**
     * Same date form between a lowercase name with a dot and a ".log" suffix:
     * "zingmsg.2018-11-06.log" matches, while a prefix with uppercase letters or digits does not.
     */
    public static boolean isDateLog(String orginal) {
        return isMatch("[a-z]+[.]\\d{4}[-.]\\d{1,2}[-.]\\d{1,2}(\\s\\d{2}:\\d{2}(:\\d{2})?)?[.]log", orginal);
    }


    public static boolean is64(){
        return false;
    }

    /**
     * Reads the value through reflection on android.os.SystemProperties.get; invoke gets the class
     * object as receiver, which is ignored for a static method. Any failure, including running off
     * Android, falls back to defaultValue.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        String ret = defaultValue;
        try {
            Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
            Method getPropMethod = sysPropClass.getMethod("get", String.class, String.class);
            ret = (String)getPropMethod.invoke(sysPropClass, propName, defaultValue);
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Prints isDate for a log file name; it prints false because the name has text around the
     * date, a form only isDateLog accepts.
     */
    public static void main(String[] argo) {
        String test = "zingmsg.2018-11-06.log";
        System.out.println(" isDate:" + isDate(test));
    }

}
