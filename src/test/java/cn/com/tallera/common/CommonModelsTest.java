/*
 * Unit tests for shared model types, run without a Spring context. They cover service-info parsing
 * and the conversion of stored rows, in-memory paging with PageList, the mapping of permission ids
 * to named flags, and the custom validation constraints with their messages. The constraints are
 * checked through a plain Bean Validation validator held in a field.
 */
package cn.com.tallera.common;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.anno.constraint.KqNotBlank;
import cn.com.tallera.common.anno.constraint.KqOptions;
import cn.com.tallera.common.enums.PermissionDetail;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.BigDataServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.EntitySingleServiceInfo;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.BasicAttribute;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class CommonModelsTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Test
    void parsePicksTheKindOfServiceByItsType() {
        // hasDistributedCache exists only on EntitySingleServiceInfo, so the cast checks that
        // parse filled subclass fields and not just the base ones.
        BaseServiceInfo map = BaseServiceInfo.parse("{\"name\":\"roads\",\"serviceType\":\"MapService\",\"hasDistributedCache\":true}");
        assertThat(map).isInstanceOf(EntitySingleServiceInfo.class);
        assertThat(((EntitySingleServiceInfo) map).isHasDistributedCache()).isTrue();
        assertThat(BaseServiceInfo.parse("{\"name\":\"g\",\"serviceType\":\"AggrService\"}")).isInstanceOf(AggrServiceInfo.class);
        assertThat(BaseServiceInfo.parse("{\"name\":\"f\",\"serviceType\":\"dataflow\"}")).isInstanceOf(BigDataServiceInfo.class);
        // a common service's metadata carries no type but isCommonService and serviceName
        BaseServiceInfo common = BaseServiceInfo.parse("{\"serviceName\":\"tianditu\",\"isCommonService\":true}");
        assertThat(common).isInstanceOf(CommonServiceInfo.class);
        // serviceName in the metadata becomes the name of the parsed info.
        assertThat(common.getName()).isEqualTo("tianditu");
        // a stored row becomes its kind, with the row's status
        BaseServiceInfo row = new ServiceInfoEntity().setName("roads").setServiceType("MapService").setServiceStatus("running")
                .setProperty("{\"name\":\"roads\",\"serviceType\":\"MapService\"}").convertTo();
        assertThat(row).isInstanceOf(EntitySingleServiceInfo.class);
        // The status comes from the row's serviceStatus, since property holds none.
        assertThat(row.getStatus()).isEqualTo("running");
        // An empty property stops at the blank check and gives null without any parsing.
        assertThat(new ServiceInfoEntity().setProperty("").convertTo()).isNull();
    }

    @Test
    void pageListPagesInMemory() {
        List<Integer> all = IntStream.rangeClosed(1, 25).boxed().collect(Collectors.toList());
        // Pages count from 1: page 3 with size 10 over 1..25 skips 20 items and keeps the last
        // five.
        PageList<Integer> third = new PageList<Integer>(3, 10).paging(all);
        assertThat(third.getContent()).containsExactly(21, 22, 23, 24, 25);
        // The total counts the whole list, not just the page.
        assertThat(third.getTotal()).isEqualTo(25);
        // Page 4 would start at item 31, past the end of 25 items, so the content is empty and no
        // error is raised; this constructor pages the list at once.
        assertThat(new PageList<>(4, 10, all).getContent()).isEmpty();
    }

    @Test
    void permissionIdsBecomeNamedFlags() {
        // The anonymous ids give browse and search but not edit, and each flag is the string 1 or
        // 0.
        assertThat(PermissionDetail.getByIds(PermissionDetail.getAnonymousIds()))
                .containsEntry("browse", "1").containsEntry("search", "1").containsEntry("edit", "0");
        assertThat(PermissionDetail.getByIds(PermissionDetail.getAllIds())).containsEntry("edit", "1");
        // edit is found in 1,3 but not in 1,2, so edit's id is 3.
        assertThat(PermissionDetail.checkNameInIds("1,3", "edit")).isTrue();
        assertThat(PermissionDetail.checkNameInIds("1,2", "edit")).isFalse();
    }

    /**
     * A bean that exists only to exercise the two constraints.
     */
    static class Request {
        @KqNotBlank(field = "name")
        String name;
        /**
         * A null action passes, as the second check shows; only a non-null value outside the list
         * fails.
         */
        @KqOptions(field = "action", options = {"start", "stop", "delete"})
        String action;
    }

    private List<String> violations(Object bean) {
        // Messages are sorted because validate returns a set, so the assertions do not depend on
        // its iteration order.
        return validator.validate(bean).stream().map(ConstraintViolation::getMessage).sorted().collect(Collectors.toList());
    }

    @Test
    void constraintsRejectABlankOrAnUnknownOption() {
        Request request = new Request();
        request.name = " ";
        request.action = "restart";
        // Each message names the field given in its annotation, and sorting puts the action
        // message first.
        assertThat(violations(request)).containsExactly("参数action的值必须是[start, stop, delete]之一", "参数name不能为空");
        request.name = "roads";
        request.action = null;
        assertThat(violations(request)).isEmpty();
        // the service name of a published service is required
        assertThat(violations(new BasicAttribute())).containsExactly("参数servicename不能为空");
    }

}
