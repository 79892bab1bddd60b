<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<body>
<h2>Jobs</h2>
<table>
    <tr><th>Name</th><th>Version</th><th>Crontab</th><th>Enabled</th></tr>
    <c:forEach items="${jobs}" var="job">
        <tr><td>${job.name}</td><td>${job.version}</td><td>${job.crontab}</td><td>${job.enable}</td></tr>
    </c:forEach>
</table>
<h2>Futures</h2>
<table>
    <tr><th>Id</th><th>Job</th></tr>
    <c:forEach items="${futures}" var="future">
        <tr><td>${future.id}</td><td>${future.jobName}</td></tr>
    </c:forEach>
</table>
</body>
</html>
