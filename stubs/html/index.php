<?php
/*
 * Stand-in for the contest web site's replay page, which this project does not hold:
 * LocalBattle only checks that it is here. It shows html/results.json as it is.
 */
?>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Results</title><link rel="stylesheet" href="style.css"></head>
<body><pre><?php echo htmlspecialchars(file_get_contents('results.json')); ?></pre></body>
</html>
