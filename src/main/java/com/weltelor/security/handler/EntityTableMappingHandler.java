/*
 * Builds two in-memory caches, table name to entity class and entity class to table name, from the
 * MyBatis configuration behind the SqlSessionTemplate. For each registered mapper it scans the
 * mapped statements whose ids start with the mapper's name and keeps the result-map types that
 * pass the entity test. The table name is the @TableName value when non-empty, otherwise the
 * simple class name converted from camel to underscore. Every accessor is synchronized on the
 * instance and fills the caches on first use while they are empty, so filling and reading never
 * overlap.
 */
package com.weltelor.security.handler;

import com.baomidou.mybatisplus.annotation.TableName;
import com.weltelor.security.util.FieldNameConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 实体与表映射处理器
 */
@Component
public class EntityTableMappingHandler {
    // 注入sqlSessionTemplate，spring容器初始化
    @Autowired
    private SqlSessionTemplate sqlSessionTemplate;
    // 内存中缓存项目所有实体类和表
    private Map<String, Class<?>> tableEntityMap = new HashMap<>();
    /**
     * Both maps are filled together by initMapping and never cleared; if the scan finds no
     * entities they stay empty and every lookup rescans.
     */
    private Map<Class<?>, String> entityTableMap = new HashMap<>();

    /**
     * 线程安全可优化
     */
    public synchronized Map<String, Class<?>> getTableEntityMap() {
        // An empty map counts as not yet built, so this triggers the full scan.
        if (tableEntityMap.isEmpty()) {
            initMapping();
        }
        return tableEntityMap;
    }

    /**
     * 线程安全可优化
     */
    public synchronized Map<Class<?>, String> getEntityTableMap() {
        if (entityTableMap.isEmpty()) {
            initMapping();
        }
        return entityTableMap;
    }

    /**
     * 初始化实体类和表名的双向映射关系。
     */
    public synchronized void initMapping() {
        // Calling initMapping again only adds or overwrites entries; stale entries are not
        // removed.
        Configuration configuration = sqlSessionTemplate.getConfiguration();
        // getMappers() 返回此 MapperRegistry 中添加的映射器集
        Collection<Class<?>> mapperClasses = configuration.getMapperRegistry().getMappers();
        // 使用 Predicate 定义实体类判断条件：非基本类型、非数组、非Map、非Number，且名称不以 "java." 开头
        Predicate<Class<?>> isEntity = clazz ->
                        !clazz.isPrimitive() &&
                        !clazz.isArray() &&
                        !Map.class.isAssignableFrom(clazz) &&
                        !Number.class.isAssignableFrom(clazz) &&
                        !clazz.getName().startsWith("java.");
        // The full statement-name set is read and filtered once per mapper, so the cost grows with
        // mappers times statements.
        for (Class<?> mapperClass : mapperClasses) {
            // 获取命名空间
            String namespace = mapperClass.getName();

            // 筛选出属于当前 Mapper 的 MappedStatement
            // 获取此配置中 MappedStatement 实例的名称集
            Collection<String> mappedStatementNames = configuration.getMappedStatementNames();
            // A plain prefix match: a mapper named com.x.UserMapper also matches statements of
            // com.x.UserMapperExt.
            mappedStatementNames.stream()
                    .filter(name -> name.startsWith(namespace))
                    .forEach(name -> {
                        MappedStatement ms = configuration.getMappedStatement(name);
                        // A statement can have several result maps, and each qualifying type is
                        // cached.
                        if(ms.getResultMaps() != null){
                            ms.getResultMaps().stream()
                                    .filter(rm-> isEntity.test(rm.getType()))
                                    .forEach(rm->{
                                        Class<?> type = rm.getType();
                                        if(type != null){
                                            // 获取表名（优先使用 @TableName 注解，否则将类名驼峰命名转下划线命名）
                                            TableName tableAnnotation = rm.getType().getAnnotation(TableName.class);
                                            // The converter gets only the simple name, so two
                                            // entities with the same simple name in different
                                            // packages map to the same table.
                                            String tableName = tableAnnotation != null && !tableAnnotation.value().isEmpty() ?
                                                    tableAnnotation.value() :
                                                    FieldNameConverter.convert(type.getSimpleName(), FieldNameConverter.CaseFormat.CAMEL_TO_UNDERSCORE);
                                            // 缓存映射表和实体对应关系
                                            entityTableMap.put(type, tableName);
                                            // 缓存映射表和实体对应关系，一张表对应多个实体类时，后添加的类覆盖先添加的
                                            tableEntityMap.put(tableName, type);
                                        }
                                    });
                        }
                    });
        }
    }
    /**
     * 根据数据库名获取实体类
     */
    public synchronized Class<?> getEntityClassByTableName(String tableName) {
        if (tableEntityMap.isEmpty()) {
            initMapping(); // 延迟初始化
        }
        // Exact, case-sensitive HashMap lookup; null when the table is unknown.
        return tableEntityMap.get(tableName);
    }
    /**
     * 根据实体类获取表名
     */
    public synchronized String getTableNameByEntity(Class<?> entityClass) {
        if (entityTableMap.isEmpty()) {
            initMapping(); // 延迟初始化
        }
        // Keyed by the exact Class, so a subclass of a mapped entity returns null.
        return entityTableMap.get(entityClass);
    }

}
