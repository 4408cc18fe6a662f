/*
 * Builds the datasource parameters for a database connection, choosing which connection fields to
 * include from the database type id. The result comes out as a map or as a JSON string of that
 * map. Unsupported type ids raise a bad-request KqException.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.util;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ConvertToParam {
  /**
   * Every map carries "connecttype". The remaining keys depend on the type id: network databases
   * add server, instance, database, user and password; ids 6 and 16 add only a file path; 15 adds
   * a folder path; and 81 adds only the database.
   */
  public static Map<String, Object> commonDataParamMap(DBConnDTO conn) {
    Map<String, Object> datasource = MapUtil.newHashMap();
    datasource.put("connecttype", conn.getConnecttype());
    switch (conn.getDbTypeId()) {
    case 4:
    case 5:
    case 10:
    case 12:
    case 13:
    case 14:
    case 17:
    case 91:
      datasource.put("server", conn.getServer());
      datasource.put("instance", conn.getInstance());
      datasource.put("database", conn.getDatabase());
      datasource.put("user", conn.getUser());
      datasource.put("password", conn.getPassword());
      break;
    case 6:
    case 16:
      datasource.put("filepath", conn.getFilepath());
      break;
    case 15:
      datasource.put("folderpath", conn.getFolderpath());
      break;
    case 81:
      datasource.put("database", conn.getDatabase());
      break;
    // This branch also catches id 1, which DBTypeService does map to a data store class.
    default:
      throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：数据类型不支持！");
    }
    return datasource;
  }

  /**
   * Serializes the same map with fastjson, so an unsupported type id throws here before any JSON
   * is produced.
   */
  public static String commonDataParams(DBConnDTO conn) {
    return JSONObject.toJSONString(commonDataParamMap(conn));
  }
}
