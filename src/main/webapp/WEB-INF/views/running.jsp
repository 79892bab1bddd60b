<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<body>
<h2>Running</h2>
<table>
    <tr><th>Id</th><th>Job</th><th>Started</th><th></th></tr>
    <c:forEach items="${instances}" var="instance">
        <tr><td>${instance.key}</td><td>${instance.value.report.name}</td><td>${instance.value.report.startAt}</td>
            <td><a href="stop/${instance.key}">stop</a></td></tr>
    </c:forEach>
</table>
</body>
</html>
