<html>
<head>
<meta http-equiv="content-type" content="text/html; charset=utf-8" />
<title>%s</title>
<style type="text/css">
body { font-family: Arial, Helvetica, sans-serif; font-size: 13px; margin: 12px; }
h1 { font-size: 18px; }
td { padding: 3px 6px; }
</style>
</head>
<body>
<h1>%s</h1>
<p>%s</p>
%s
<form action="%s" method="post" accept-charset="UTF-8">
<input type="hidden" name="action" value="Confirm" />
%s
<p><input type="submit" value="OK" /></p>
</form>
</body>
</html>
