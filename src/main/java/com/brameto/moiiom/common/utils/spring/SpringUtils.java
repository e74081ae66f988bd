/*
 * Keeps a static handle on the bean factory so that code outside Spring injection can look up
 * beans by type. As a BeanFactoryPostProcessor it gets the factory before ordinary beans are
 * created.
 */
package com.brameto.moiiom.common.utils.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * spring工具类 方便在非spring管理环境中获取bean
 * 在容器创建任何bean之前拿到bean工厂，@PostConstruct 中也可以使用
 */
@Component
public final class SpringUtils implements BeanFactoryPostProcessor {

    private static ConfigurableListableBeanFactory beanFactory;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        SpringUtils.beanFactory = beanFactory;
    }

    /**
     * 获取类型为 clz 的bean
     */
    public static <T> T getBean(Class<T> clz) throws BeansException {
        // Throws when no bean or more than one bean matches clz. It needs postProcessBeanFactory
        // to have run first, or beanFactory is still null.
        return beanFactory.getBean(clz);
    }
}
