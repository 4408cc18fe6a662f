/*
 * Creates zip backups of selected files under the data directory and restores them. backup copies
 * every file the cached filter accepts into a staging folder named after the backup inside the
 * backup directory, zips it, deletes the folder and saves a record holding the name, MD5 and zip
 * path. restore finds the newest record for a name and takes an automatic backup of the current
 * data first. It then unzips the archive, copies its kqmsdata tree over the data directory and
 * asks the GIS server to restart. The file filter is built on first use and kept in a static field
 * shared by all instances.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.backup.service;

import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.backup.dao.BackupInfoMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.backup.entity.BackupInfoEntity;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.text.AntPathMatcher;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupInfoService extends ServiceImpl<BackupInfoMapper, BackupInfoEntity> {

    private static final Logger log = LoggerFactory.getLogger(BackupInfoService.class);

    /**
     * Null until getFileFilter first runs; after that the same filter is returned on every call.
     */
    static FileFilter fileFilter = null;

    /**
     * Evaluated once when the class loads, so the server URI is read only at that moment.
     */
    static String restartUrl = CommonUtil.getGISServerUri() + "/mnt/restart";

    @Autowired
    BackupInfoMapper mapper;

    /**
     * 数据备份
     * @param filename 备份名
     * @return 备份文件信息
     */
    public BackupInfoEntity backup(String filename) {

        File dataPath = FileUtil.file(getBasicDataPath());
        File backupPath = FileUtil.file(getBasicBackupPath(), filename);
        // Canonical paths resolve "..", so a name such as "../x" that leaves the backup directory
        // is rejected before anything is deleted.
        if (!isInsideDirectory(FileUtil.file(getBasicBackupPath()), backupPath)) {
            throw new RuntimeException(StrUtil.format("备份名 [{}] 无效", filename));
        }

        // Every file is checked for readability before the staging folder is touched, so one
        // unreadable file aborts the backup without side effects.
        List<File> copyFiles = FileUtil.loopFiles(dataPath, getFileFilter());
        for (File file : copyFiles) {
            if (!file.exists() || !file.canRead()){
                throw new RuntimeException(StrUtil.format("文件 [{}] 不存在或无法读取",file.getAbsolutePath()));
            }
        }

        // 清空暂存目录 (还原时解压于此); 没有要备份的文件时压缩出一个空的备份
        FileUtil.del(backupPath);
        FileUtil.mkdir(backupPath);

        //执行复制
        for (File file : copyFiles) {
            // Strips the data path prefix, e.g. data path "/d" and file
            // "/d/gis/srvs/services/a.json" give "/gis/srvs/services/a.json", stored as
            // "<backup>/<name>/kqmsdata/gis/srvs/services/a.json".
            String relPath = file.getPath().replace(dataPath.getPath(),"");
            File targetFile = FileUtil.file(backupPath, new String[]{"kqmsdata", relPath});

            FileUtil.copy(file, targetFile, true);

            // A copy is judged good only if the target exists with the same byte length; otherwise
            // the whole staging folder is removed so no partial backup remains.
            if ( !targetFile.exists() || targetFile.length() != file.length() ) {

                FileUtil.del(backupPath);
                throw new RuntimeException(StrUtil.format("文件 [{}] 备份失败", file.getAbsolutePath()));
            }
        }

        // The archive is written beside the staging folder under its name with ".zip", which is
        // also where restore unzips it back to.
        File zip = ZipUtil.zip(backupPath, CharsetUtil.CHARSET_UTF_8);

        if (!zip.exists() || zip.length() == 0) {
            throw new RuntimeException("备份文件压缩失败");
        }

        // 删除数据
        FileUtil.del(backupPath);

        BackupInfoEntity backupInfo = new BackupInfoEntity().setName(filename);
        // restore later opens the archive through this absolute path, so the zip must stay where
        // it was written.
        backupInfo.setMd5(SecureUtil.md5(zip)).setDownloadUri(zip.getAbsolutePath());

        // save inserts a new row, so repeated backups under one name add rows; getByName picks the
        // newest.
        if(save(backupInfo)) {
            return backupInfo;
        }
        throw new RuntimeException("备份文件持久化失败");
    }

    /**
     * 数据还原
     * @param backupName 还原数据名称
     * @return 是否还原成功
     */
    public boolean restore(String backupName) {
        // Any failure, including an unknown name whose missing record fails on getDownloadUri, is
        // logged and turned into false.
        try {
            BackupInfoEntity backupInfo = getByName(backupName);
            File file = FileUtil.file(backupInfo.getDownloadUri());

            // A missing archive returns false before the current data is backed up or changed.
            if(!file.exists()) return false;

            // 备份当前数据
            String datetime = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");
            // The current state is saved under a 14-digit timestamp name first; if that backup
            // throws, restore stops before overwriting anything.
            backup("backup_"+ datetime +"_auto");

            file = ZipUtil.unzip(file, CharsetUtil.CHARSET_UTF_8);
            // The kqmsdata tree is copied back over the data directory that backup took it from.
            file = FileUtil.file(file.getPath(),"/kqmsdata");

            // Files from the archive overwrite their counterparts; files in the data directory
            // that the archive lacks are left in place.
            copyDirectory(file, FileUtil.file(getBasicDataPath()));

            HttpRequest request = HttpUtil.createRequest(Method.POST, restartUrl);

            String result = request.header("Content-Type", "application/json").execute().body();
            JSONObject jsonObj = JSONUtil.parseObj(result);
            // Success is reported only when the server answers with a JSON message equal to
            // "Restarting", ignoring case.
            return "Restarting".equalsIgnoreCase(jsonObj.getStr("message"));
        }
        catch (Exception e){
            log.error("数据还原失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取备份文件记录
     * @param name 文件名称
     * @return 记录
     */
    public BackupInfoEntity getByName(String name) {
        QueryWrapper<BackupInfoEntity> wrapper = new QueryWrapper<>();
        // 同名的多次备份取最后一次
        return this.getOne(wrapper.eq("name", name).orderByDesc("id"), false);
    }

    /**
     * 文件过滤器
     * @return 文件过滤器
     */
    private static FileFilter getFileFilter() {

        if(fileFilter != null) return fileFilter;

        return fileFilter = new FileFilter() {
            // Rules and backup path are captured once when the filter is created.
            List<String> filterRule = backupRule();
            String backupPath = getBasicBackupPath();
            AntPathMatcher matcher = new AntPathMatcher();

            @Override
            public boolean accept(File f) {
                String path = f.getAbsolutePath();

                // Excludes the backup directory, which sits inside the data directory, so earlier
                // archives and staging folders never end up inside a new backup.
                if(path.startsWith(backupPath)) return false;

                // A file is accepted as soon as any rule matches; matching none rejects it.
                for (String rule: filterRule) {
                    if(matcher.match(rule, path)){
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * 文件规则，符合该规则的文件会被备份
     * @return 规则
     */
    private static List<String> backupRule() {

        String dataPath = getBasicDataPath();

        List<String> filterRules = ListUtil.list(true);
        filterRules.add("/gis/srvs/services/*");
        filterRules.add("/gis/srvs/data/thumb/*");
        filterRules.add("/gis/srvs/data/database/aggregation.db3");
        filterRules.add("/gis/srvs/data/database/category.db");
        filterRules.add("/gis/srvs/data/database/monitor.db");
        filterRules.add("/gis/kqwebservice/*.properties");

        // 补全文件前缀并替换目录分割符
        return filterRules.stream()
                          .map(r -> dataPath + r.replace('/', File.separatorChar))
                          .collect(Collectors.toList());
    }

    /**
     * 获取数据目录
     * @return 数据目录
     */
    private static String getBasicDataPath() {
        // Level 1 takes the immediate parent, e.g. "/a/b/data" gives "/a/b".
        return FileUtil.getParent(CommonUtil.getDataPath(), 1);
    }

    /**
     * 获取备份目录
     * @return 备份目录
     */
    private static String getBasicBackupPath() {
        return getBasicDataPath() + File.separator + "backup";
    }

    /**
     * Appending the separator stops "/x/backupZ" from counting as inside "/x/backup", and the base
     * directory itself, as from an empty name, is not inside. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 目录复制
     * @param sourceDir 源目录
     * @param targetDir 目标目录
     */
    private static void copyDirectory(File sourceDir, File targetDir) {
        File[] files = sourceDir.listFiles();
        // listFiles gives null for a non-directory or read error; empty source directories create
        // nothing in the target.
        if(files == null || files.length == 0) return ;
        FileUtil.mkdir(targetDir);

        for (File file : files) {

            // FileOutputStream truncates an existing target, so same-named files are replaced.
            File targetFile = new File(targetDir, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, targetFile);
            } else {
                copyFileWithStream(file, targetFile);
            }
        }

    }

    private static void copyFileWithStream(File sourceFile, File targetFile) {
        //使用java 7的try-with-resources语法自动关闭流
        try (
                FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(targetFile)
        ) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, ending the loop; data moves in 1024-byte chunks.
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // 复制失败时还原失败
            throw new IORuntimeException(e);
        }
    }

}
