/*
 * Wires persistence by hand. A primary data source comes from Spring's data source properties, and
 * a Hibernate entity manager factory scans the domain package. A JPA transaction manager uses that
 * factory, and Flyway migrations run against the geotab_connector schema. Repositories are enabled
 * here because the application class excludes their auto-configuration.
 */
package com.jalrebex.geotab.config

import java.util.Properties
import javax.persistence.EntityManagerFactory
import javax.sql.DataSource
import org.flywaydb.core.Flyway
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.orm.jpa.JpaTransactionManager
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.EnableTransactionManagement

@Configuration
@EnableJpaRepositories(basePackages = arrayOf("com.jalrebex.geotab.repositories"))
@EnableTransactionManagement
open class PersistenceConfig {

    @Bean
    @Primary
    open fun dataSourceProperties(): DataSourceProperties {
        return DataSourceProperties()
    }

    @Bean
    @Primary
    open fun dataSource(): DataSource {
        return dataSourceProperties().initializeDataSourceBuilder().build()
    }

    @Bean
    open fun entityManagerFactory(dataSource: DataSource): LocalContainerEntityManagerFactoryBean {
        val entityManager = LocalContainerEntityManagerFactoryBean()
        // Calls dataSource() instead of using the injected parameter; in a @Configuration class
        // that call goes through the proxy and returns the same singleton bean.
        entityManager.dataSource = dataSource()
        entityManager.jpaVendorAdapter = HibernateJpaVendorAdapter()
        entityManager.setPackagesToScan("com.jalrebex.geotab.domain")
        entityManager.setJpaProperties(additionalProperties())
        return entityManager
    }

    @Bean
    open fun flyway(): Flyway {
        val flyway = Flyway().apply {
            setBaselineOnMigrate(true)
            dataSource = dataSource()
            setSchemas("geotab_connector")
        }
        // Migration runs while this bean is created, so the schema is updated during context
        // startup. Baseline-on-migrate lets it start on an existing schema that has no history
        // table.
        flyway.migrate()
        return flyway
    }

    @Bean
    open fun transactionManager(entityManagerFactory: EntityManagerFactory): PlatformTransactionManager {
        return JpaTransactionManager().apply { this.entityManagerFactory = entityManagerFactory }
    }

    private fun additionalProperties(): Properties {
        return Properties().apply {
            setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
            // Must match the Flyway schema above so that entities map to the migrated tables.
            setProperty("hibernate.default_schema", "geotab_connector")
            setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false")
            // Lets lazy associations load after the session or transaction has closed.
            setProperty("hibernate.enable_lazy_load_no_trans", "true")
            setProperty("hibernate.jdbc.use_streams_for_binary", "true")
            setProperty("hibernate.use_sql_comments", "true")
        }
    }
}
