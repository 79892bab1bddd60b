/*
 * Calling a method that a String lacks has to surface as a BeansException, here the
 * FatalBeanException thrown by invoke.
 */
package com.lorridex.etl.util;

import org.junit.Test;
import org.springframework.beans.BeansException;

public class BeanAccessorImplTest {

    @Test(expected = BeansException.class)
    public void invokeOfMissingMethodThrowsBeansException() {
        new BeanAccessorImpl("job").invoke("runJobInTOS", (Object) new String[0]);
    }
}
