/*
 * Runs the Liquibase changelog liquibase/master.xml against the application DataSource while this
 * bean is being constructed. Spring creates BeanPostProcessor beans before ordinary beans, so the
 * schema is migrated before most other beans start. Any failure is logged and rethrown as
 * IllegalStateException, which stops context startup.
 */
package cn.com.tallera.gismanager.servermanager.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.integration.spring.SpringResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class LiquibaseConfig implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(LiquibaseConfig.class);

    public LiquibaseConfig(DataSource dataSource, ResourcePatternResolver resourceLoader) throws SQLException {
        // 多此禁用一次
        System.setProperty("spring.liquibase.enabled", "false");

        SpringResourceAccessor resourceAccessor = new SpringResourceAccessor(resourceLoader);
        final Connection con = dataSource.getConnection();
        try {
            String changeLog = "liquibase/master.xml";
            // Picks the Liquibase dialect that matches the database behind this JDBC connection.
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
            Liquibase liquibase = new Liquibase(changeLog, resourceAccessor, database);
            liquibase.update("");
            liquibase.close();
        } catch (Exception e) {
            // A failed migration stops the start: the service would run on an outdated or partial schema.
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The borrowed connection goes back in every case, whether the migration succeeded or
            // failed.
            con.close();
        }
    }

}
