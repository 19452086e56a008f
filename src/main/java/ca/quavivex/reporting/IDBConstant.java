/*
 * Settings fixed once, when the interface is first initialized, from system properties; each has a
 * default used when the property is unset, so properties must be set before any constant is first
 * read.
 */
package ca.quavivex.reporting;

/**
 * Database and workflow server settings, read from system properties.
 */
public interface IDBConstant {
	String DB_URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test");
	String DB_UID = System.getProperty("db.uid", "postgres");
	String DB_PASSWORD = System.getProperty("db.password", "");
	String DB_DRIVER_NAME = System.getProperty("db.driver", "org.postgresql.Driver");
	String MQ_USERNAME = System.getProperty("mq.username", "ADMIN");
	String MQ_PASSWORD = System.getProperty("mq.password", "");
}
