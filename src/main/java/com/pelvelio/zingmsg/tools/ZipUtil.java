/*
 * Extracts every entry of a zip archive into a directory, reading entry names in a given charset
 * through the Apache Ant zip classes. Each entry path is resolved and checked against the
 * canonical target directory before anything is written. Directory entries are created and file
 * entries copied, and existing files are overwritten only on request. Any exception ends
 * extraction and yields false, and the archive is closed in every case.
 */
package com.pelvelio.zingmsg.tools;

import com.pelvelio.zingmsg.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 *  zip文件解压
 *
 */
public class ZipUtil {
    /**
     * 日志标题
     */
    private static final String TAG = "ZipUtil" ;
    /**
     * 解压文件到指定目录
     * @param srcFilepath  压缩文件路径
     * @param tarPath      解压到的目录
     * @param coverage     是否覆盖
     * @param charsetName  编码名称
     * @return false when the archive is missing or unreadable or a file fails to be written
     */
    public static boolean unZip(String srcFilepath , String tarPath, boolean coverage, String charsetName){
        LogUtil.info(" unZip begin " + srcFilepath + " " + tarPath + " " + coverage, TAG);
        ZipFile zipFile = null ;
        try {
            File srcFile = new File(srcFilepath) ;
            BufferedOutputStream bos = null;
            //检测文件是否存在
            if (!srcFile.isFile()){
                throw new FileNotFoundException("要解压的文件不存在");
            }
            //未指定目录时解压到压缩文件所在目录
            if (tarPath == null || "".equals(tarPath)){
                // With no target given, entries are extracted beside the archive.
                tarPath = srcFile.getParent();
            }

            //开始解压
            charsetName = charsetName == null || "".equals(charsetName) ? "GBK":charsetName ;
            // Entry names are decoded with the given charset, or with GBK when none is given.
            zipFile = new ZipFile(srcFile , charsetName );
            //得到该文件的所有实体
            Enumeration<ZipEntry> entries = zipFile.getEntries() ;
            ZipEntry entry = null ;
            BufferedInputStream br = null ;
            // The base is made canonical once so that each resolved entry path can be compared
            // with it as plain text.
            String basePath = new File(tarPath + File.separator).getCanonicalPath() ;
            while( entries.hasMoreElements() ){
                entry = entries.nextElement();
                File file = new File(tarPath + File.separator + entry.getName());
                // An entry such as ../x resolves outside the base and is logged and skipped, while
                // the remaining entries are still extracted.
                if( !isInside( basePath , file ) ){
                    LogUtil.error(" unZip skip entry " + entry.getName(), TAG);
                    continue ;
                }
                //如果是 路径名
                if(  entry.getName().endsWith( File.separator ) ){
                    file.mkdirs() ;
                }else{
                    if( !file.getParentFile().exists() ){
                        file.getParentFile().mkdirs() ;
                    }
                    // createNewFile returns false when the file already exists, which is how an
                    // earlier file is told apart from a new one.
                    boolean created = file.createNewFile() ;
                    // An existing file is overwritten only when coverage is set.
                    if( (created || coverage) && file.canWrite() ){
                        try {
                            // Contents are copied in 1024-byte chunks until read returns -1.
                            br = new BufferedInputStream( zipFile.getInputStream(entry) ) ;
                            bos = new BufferedOutputStream( new FileOutputStream(file) );
                            int count = 0 ;
                            byte[] buffer = new byte[1024] ;
                            while (( count = br.read(buffer) )!= -1 ){
                                bos.write(buffer,0,count);
                            }
                            bos.flush();
                        }finally {
                            try {
                                br.close();
                                bos.flush();
                                bos.close();
                            }catch (Exception ee){
                                LogUtil.error(ee,TAG);
                            }
                            // Clearing both streams makes each file entry open its own pair.
                            br  = null ;
                            bos = null ;
                        }
                    }
                }
            }
            return true ;
        }catch (Exception e){
            // Every failure, including a missing source file, is logged and reported as false.
            LogUtil.error(e,TAG);
            return false ;
        }finally {
            // The archive is released on success and on failure alike.
            ZipFile.closeQuietly(zipFile) ;
        }
    }

    /**
     * Accepts the base itself or any path under it; the separator is appended before the prefix
     * test, so with base /out a path /out2/a is rejected while /out/a is accepted.
     */
    private static boolean isInside(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath() ;
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator ;
        return path.equals(basePath) || path.startsWith(prefix) ;
    }
}
