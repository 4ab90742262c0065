package com.dalrario.jsonlib.asm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Each purpose is asked separately: general use, use with an accessor method, reading, and
 * writing.
 */
public interface FieldFilter {
    /**
     * Returns false if the field should be ignored.
     */
    boolean canUse(Field field);

    /**
     * Returns false if the field with the given method should be ignored.
     */
    boolean canUse(Field field, Method method);

    /**
     * If you do not want to use the field to read,you can return false
     *
     * @param field field info
     * @return canRead
     */
    boolean canRead(Field field);

    /**
     * If you do not want to use the field to set value,you can return false
     *
     * @param field field info
     * @return canWrite
     */
    boolean canWrite(Field field);
}
