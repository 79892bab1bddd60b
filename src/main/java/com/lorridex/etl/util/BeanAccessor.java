/*
 * Adds to Spring's PropertyAccessor a path-based field read and a by-name method call, each
 * returning a caller-typed result.
 */
package com.lorridex.etl.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessor;

public interface BeanAccessor extends PropertyAccessor {

    <T> T getFieldValue(String propertyPath) throws BeansException;

    <T> T invoke(String method,Object...args) throws BeansException;

}
