/*
 * Builds and creates storage folders for recordings. getRecordFolder only computes a path;
 * createDir makes it, with any missing parents, when nothing exists there yet, and logs whether
 * that succeeded.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 使用方法:
 * FileUtil.createDir(mRootPath);
 */
public abstract class FileUtil {


    /**
     * 判断文件夹是否存在,不存在则自动创建
     * @param dirPath 文件夹全路径
     * @return 创建成功与否
     */
    public static boolean createDir(String dirPath){
        // dirPath must not be null. The trailing separator makes "/a/b" and "/a/b/" log the same
        // path.
        if(!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        File file = new File(dirPath);
        if(file.exists()){
            return true;
        }else {
            // mkdirs also creates missing parent folders.
            boolean created = file.mkdirs();
            Log.i("LgFile","createDir: "+ (created?"成功":"失败") +" "+ dirPath);
            return created;
        }
    }

    /**
     * 录制文件夹创建
     * SDK29以上的条件下   无法读取SD卡指定文件夹文件
     * 请用下面的函数
     * File dirPath=getExternalFilesDir("");
     * @return //录制文件目录可能是SD卡":/sdcard"或者 手机内置存储:"/storage/emulated/0"
     */
    public static String getRecordFolder(Context mContext, String subName){
        String recPath = Environment.getExternalStorageDirectory().getAbsolutePath();//已弃用
        int curSdk = Build.VERSION.SDK_INT;
        // On API 29 and above the app-specific external folder is used. If it is null, such as
        // when storage is unavailable, the public root kept from above is used. Example: subName
        // "video" gives "<folder>/video".
        if (curSdk > Build.VERSION_CODES.P) {//SDK29,说存储空间为只读
            File f = mContext.getExternalFilesDir(null);
            if (f != null) {
                recPath = f.getPath();
            }
        }

        if( !TextUtils.isEmpty(subName) ){
            recPath = new File(recPath, subName).getAbsolutePath();
        }
        Log.d("LgFile","getRecFolder: SDK:[" + curSdk + "/" + Build.VERSION_CODES.P + "]" + "  Path:"+recPath);
        return recPath;
    }
}
