/*
 * Spring factory bean that exposes the bundle context of an injected OSGi Framework. getObject
 * reads the context from the framework, so setFramework must be called first, and Spring caches
 * the result because isSingleton returns true.
 */
package com.lorridex.etl.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.springframework.beans.factory.FactoryBean;

public class BundleContextFactoryBean implements FactoryBean<BundleContext> {
    private Framework framework;

    public void setFramework(Framework framework) {
        this.framework = framework;
    }

    @Override
    public BundleContext getObject() throws Exception {
        return framework.getBundleContext();
    }

    @Override
    public Class<?> getObjectType() {
        return BundleContext.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
