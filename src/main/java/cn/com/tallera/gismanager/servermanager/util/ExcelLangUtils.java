/*
 * Sets the name attribute of every @Excel annotation on a VO class's declared fields to a
 * translated message keyed by the field's Java name, then returns a new instance.
 */
package cn.com.tallera.gismanager.servermanager.util;

import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.com.tallera.common.util.TranslateUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

public class ExcelLangUtils {
    private ExcelLangUtils() {
    }

    /**
     * 使用方式：
     * ExcelLangUtils.chooseLang(XXXExcelVO.class);对VO中的@Excel注解里的name进行国际化
     */
    public static <T> T chooseLang(Class<T> pojoClass) throws NoSuchFieldException, IllegalAccessException, InstantiationException {
        Field[] fields = pojoClass.getDeclaredFields();
        for (Field field : fields) {
            Excel anoExcel = field.getAnnotation(Excel.class);
            if (anoExcel == null) {
                continue;
            }
            // getAnnotation returns a dynamic proxy. Its invocation handler's private memberValues
            // map holds the attribute values, so changing name there changes what later reads of
            // that annotation return. If the handler class has no such field, this throws
            // NoSuchFieldException.
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(anoExcel);
            Field f = invocationHandler.getClass().getDeclaredField("memberValues");
            f.setAccessible(true);
            //获取 memberValues
            Map<String, Object> memberValues = (Map<String, Object>) f.get(invocationHandler);
            // 修改属性值
            memberValues.put("name", TranslateUtil.getMsg(field.getName()));
        }
        // Requires an accessible no-argument constructor. Otherwise this throws
        // InstantiationException or IllegalAccessException.
        return pojoClass.newInstance();
    }
}
