/*
 * Test helper in which each call opens its own JDBC connection from the IDBConstant settings and
 * closes it, so calls share no state. loadSchema runs the schema.sql resource as a single
 * statement string, while update and count bind their parameters positionally.
 */
package ca.quavivex;

import ca.quavivex.reporting.IDBConstant;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Loads schema.sql into the database that IDBConstant names, and runs the tests' SQL with parameters. */
public class TestDatabase {

	public static void loadSchema() throws Exception {
		// A missing /schema.sql resource gives a null stream, so readAllBytes throws
		// NullPointerException.
		try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql"); Connection con = connect()) {
			con.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static int update(String sql, Object... params) throws SQLException {
		try (Connection con = connect(); PreparedStatement stmt = prepare(con, sql, params)) {
			return stmt.executeUpdate();
		}
	}

	public static int count(String sql, Object... params) throws SQLException {
		try (Connection con = connect(); PreparedStatement stmt = prepare(con, sql, params); ResultSet rs = stmt.executeQuery()) {
			// Reads column 1 of the first row, as for SELECT COUNT(*). An empty result makes
			// getInt throw SQLException.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(IDBConstant.DB_URL, IDBConstant.DB_UID, IDBConstant.DB_PASSWORD);
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			stmt.setObject(i + 1, params[i]);
		return stmt;
	}
}
