<%@ page contentType="text/html" %>
<html>
<head><title>Shop</title></head>
<body><p>Shop open at <%= new java.util.Date() %></p></body>
</html>
