/*
 * Defines a Bean Validation constraint together with its validator that limits a text value to a
 * fixed set of strings.
 */
package cn.com.tallera.common.anno.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * 值必须是 options 之一 (区分大小写); null 不在此检查. field 为提示信息中的参数名.
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = KqOptions.Validator.class)
public @interface KqOptions {

    String field() default "";

    // A required member with no default, so every use must list the allowed values.
    String[] options();

    // {options} is filled from the annotation's array when the message is built.
    String message() default "参数{field}的值必须是{options}之一";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<KqOptions, CharSequence> {

        /**
         * Filled once per validator by initialize, before isValid runs.
         */
        private List<String> options;

        @Override
        public void initialize(KqOptions annotation) {
            this.options = Arrays.asList(annotation.options());
        }

        @Override
        public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
            // Exact match. With options {"tile", "map"}, "tile" passes while "Tile" and "" fail.
            // null passes, so requiring a value also needs KqNotNull or KqNotBlank.
            return value == null || options.contains(value.toString());
        }

    }

}
