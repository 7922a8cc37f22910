package example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.HttpJspBase;

/** Shaped like a class that Jasper generates from a JSP page. */
public class ShopPage extends HttpJspBase {
	@Override
	public void _jspService(HttpServletRequest request, HttpServletResponse response) {
		response.setStatus(200);
	}
}
