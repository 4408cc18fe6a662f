/*
 * Defines a Bean Validation constraint together with its validator that rejects only null.
 */
package cn.com.tallera.common.anno.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * 值不能为 null. field 为提示信息中的参数名.
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = KqNotNull.Validator.class)
public @interface KqNotNull {

    // Substituted for {field} in the message, the same as in KqNotBlank.
    String field() default "";

    String message() default "参数{field}不能为空";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<KqNotNull, Object> {

        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context) {
            // Accepts any type. Empty strings and empty collections pass, and only null fails.
            return value != null;
        }

    }

}
