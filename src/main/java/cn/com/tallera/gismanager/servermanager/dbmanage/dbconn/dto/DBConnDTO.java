/*
 * Carries the connection record inherited from DBConnEntity together with extra request and result
 * values, all held as plain fields with no logic of their own. These cover ordering, search text,
 * a feature class with geometry and spatial reference strings, paging counts, field and filter
 * text, area, length and tolerance values kept as strings, file paths and names, a permission map,
 * and status and progress counts.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.entity.DBConnEntity;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString. With chain set, each
 * setter returns this, so calls can be chained. The boolean flags get isReturnGeometry and
 * isReturnOID getters and default to false. Integer fields stay null until set.
 */
@Data
@Accessors(chain = true)
public class DBConnDTO extends DBConnEntity {

    /**
     * orderByClause
     */
    private String orderByClause;

    /**
     * search
     */
    private String search;

    /**
     * featureClassName
     */
    private String featureClassName;

    /**
     * type
     */
    private String type;

    /**
     * dbType
     */
    private Integer dbType;

    /**
     * geometry
     */
    private String geometry;

    /**
     * geoSRS
     */
    private String geoSRS;

    /**
     * outSRS
     */
    private String outSRS;

    /**
     * reqCount
     */
    private Integer reqCount;

    /**
     * startIndex
     */
    private Integer startIndex;

    /**
     * fields
     */
    private String fields;

    /**
     * isReturnGeometry
     */
    private boolean returnGeometry;

    /**
     * isReturnOID
     */
    private boolean returnOID;

    /**
     * where
     */
    private String where;

    /**
     * minArea
     */
    private String minArea;

    /**
     * minLength
     */
    private String minLength;

    /**
     * tolerance
     */
    private String tolerance;

    /**
     * folderpath
     */
    private String folderpath;

    /**
     * filepath
     */
    private String filepath;

    /**
     * orgFilename
     */
    private String orgFilename;

    /**
     * newFilename
     */
    private String newFilename;

    /**
     * guid
     */
    private String guid;

    /**
     * fileType
     */
    private String fileType;

    /**
     * permissionDetail
     */
    private Map<String, Object> permissionDetails;

    /**
     * status
     */
    private Integer status;

    /**
     * all
     */
    private Integer allCount;

    /**
     * finished
     */
    private Integer finishedCount;

    /**
     * succeednum
     */
    private Integer succeedCount;

    /**
     * message
     */
    private String message;
}
