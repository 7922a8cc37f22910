/*
 * Handles GET /orders in a fixed order: store the item, count that item's rows on the same
 * connection, fetch this application's index.jsp over HTTP, then fail or reply. The one data
 * source is set up in init and shared by all requests.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stores an order in an in-memory H2 database, reads the orders back, calls the page of this
 * application over HTTP and answers with the count. With fail=true it ends in an error.
 */
@WebServlet("/orders")
public class OrdersServlet extends HttpServlet {

	private final JdbcDataSource dataSource = new JdbcDataSource();

	@Override
	public void init() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so
		// the table and its rows last across requests.
		dataSource.setURL("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing item parameter falls back to "book".
		String item = request.getParameter("item") != null ? request.getParameter("item") : "book";
		int count;
		try (Connection connection = dataSource.getConnection()) {
			// "if not exists" lets the first request create the table and every later one reuse
			// it.
			connection.createStatement().execute("create table if not exists orders(id identity, item varchar(50))");
			try (PreparedStatement insert = connection.prepareStatement("insert into orders(item) values(?)")) {
				insert.setString(1, item);
				insert.executeUpdate();
			}
			// The count includes the row just inserted: the first "book" order gives 1, the second
			// 2.
			count = countOrders(connection, item);
		} catch (SQLException e) {
			throw new ServletException(e);
		}
		URL page = new URL(request.getScheme(), "localhost", request.getLocalPort(), request.getContextPath() + "/index.jsp");
		HttpURLConnection http = (HttpURLConnection) page.openConnection();
		try (InputStream in = http.getInputStream()) {
			// Reads until read returns -1, so the whole page is consumed.
			while (in.read() >= 0) {
				// read the page
			}
		}
		// The order row and the page call have already happened by the time this error is thrown.
		if ("true".equals(request.getParameter("fail"))) {
			throw new ServletException("order of " + item + " failed");
		}
		response.setContentType("text/plain");
		response.getWriter().println(item + " orders: " + count + ", page status " + http.getResponseCode());
	}

	int countOrders(Connection connection, String item) throws SQLException {
		try (PreparedStatement select = connection.prepareStatement("select count(*) from orders where item = ?")) {
			select.setString(1, item);
			try (ResultSet rs = select.executeQuery()) {
				// A count(*) query always returns exactly one row, so the result of next is not
				// checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
