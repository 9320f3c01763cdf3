/*
 * Spring Condition that matches only when the scanned packages hold no subtype of the class named
 * in @ConditionalOnNoSubclass. It gathers the package of each registered bean definition class,
 * trims that set with extractPrefixes, and runs a Reflections subtype scan over the rest. Missing
 * attributes, a missing bean factory or any exception make it match.
 */
package com.weltelor.security.config;

import com.weltelor.security.annotation.ConditionalOnNoSubclass;
import com.weltelor.security.util.ReflectionsLogToggler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NoSubclassCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        try {
            // Passing true returns Class values as names, which is why value is read with toString
            // and loaded with Class.forName.
            Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnNoSubclass.class.getName(), true);
            if (attributes == null) {
                return true;
            }
            String className = attributes.get("value").toString();
            Class<?> parentClass = Class.forName(className);
            ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
            if (beanFactory == null){
                return true;
            }
            Set<String> possiblePackages = new HashSet<>();
            String[] beanDefinitionNames = beanFactory.getBeanDefinitionNames();
            for (String definitionName : beanDefinitionNames) {
                String beanClassName = beanFactory.getBeanDefinition(definitionName).getBeanClassName();
                // Skips empty names, names with no package, and any name containing
                // org.springframework; for example a.b.Foo adds package a.b.
                if (StringUtils.isNotEmpty(beanClassName) && beanClassName.contains(".") && !beanClassName.contains("org.springframework")) {
                    String packageName = beanClassName.substring(0, beanClassName.lastIndexOf('.'));
                    possiblePackages.add(packageName);
                }
            }
            // Packages nested in another are dropped; the scan covers every other package.
            Set<String> commonPackages = extractPrefixes(possiblePackages);
            Reflections reflections = ReflectionsLogToggler.executeSilently(() -> {
                ConfigurationBuilder config = new ConfigurationBuilder().forPackages(commonPackages.toArray(new String[0])).setScanners(new SubTypesScanner());
                return new Reflections(config);
            });
            Set<? extends Class<?>> subTypes = reflections.getSubTypesOf(parentClass);
            // The parent is removed so that only other types count; any remaining subtype makes
            // the condition fail.
            subTypes.remove(parentClass);
            return subTypes.isEmpty();
        } catch (Exception ex) {
            // Any failure, an unloadable class name included, falls back to matching, so the
            // annotated element is still registered.
            return true;
        }
    }

    /**
     * Returns each string that no other string in the set prefixes. For example, {a.b, a.b.c, x}
     * gives {a.b, x}. Matching is by plain text, so a.b also counts as a prefix of a.bc.
     */
    public static Set<String> extractPrefixes(Set<String> strings) {
        // Removals go to a copy so the loops can keep iterating over the unchanged input.
        Set<String> result = new HashSet<>(strings);
        for (String candidate : strings) {
            for (String other : strings) {
                // Each candidate removes every other string it prefixes.
                if (!candidate.equals(other) && other.startsWith(candidate)) {
                    result.remove(other);
                }
            }
        }
        return result;
    }
}
