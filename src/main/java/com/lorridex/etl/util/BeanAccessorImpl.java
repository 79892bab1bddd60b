/*
 * getFieldValue reads a field through DirectFieldAccessor, and invoke runs a named method through
 * MethodInvoker. Both return the result cast to the type the caller expects.
 */
package com.lorridex.etl.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.FatalBeanException;
import org.springframework.util.MethodInvoker;

/**
 * Reads fields directly, getters or not, and calls methods by name.
 */
public class BeanAccessorImpl extends DirectFieldAccessor implements BeanAccessor {

    public BeanAccessorImpl(Object object) {
        super(object);
    }

    @SuppressWarnings("unchecked")
    public <T> T getFieldValue(String propertyPath) throws BeansException {
        return (T) getPropertyValue(propertyPath);
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(String method, Object... args) throws BeansException {
        MethodInvoker invoker = new MethodInvoker();
        invoker.setTargetObject(getWrappedInstance());
        invoker.setTargetMethod(method);
        invoker.setArguments(args);
        try {
            // prepare has to run before invoke because it resolves the method from its name and
            // argument types. Any failure, including a missing method, comes out as
            // FatalBeanException, which is a BeansException.
            invoker.prepare();
            return (T) invoker.invoke();
        } catch (Exception e) {
            throw new FatalBeanException("Invoke " + method + " error", e);
        }
    }
}
