<!DOCTYPE html>
<html>
<head>
  <meta charset="utf-8" />
  <meta name="viewport" content="width=device-width, initial-scale=1" />
  <title>Survey (debug)</title>
  <link rel="stylesheet" type="text/css" href="?UserSignal=Resource&File=survey-core.min.css" />
  <script type="text/javascript" src="?UserSignal=Resource&File=survey.core.min.js"></script>
  <script type="text/javascript" src="?UserSignal=Resource&File=survey-js-ui.min.js"></script>
%GOOGLE_MAPS_API%
  <style type="text/css">
    body { margin: 0; font-family: Arial, Helvetica, sans-serif; }
    #surveyMessage { display: none; margin: 8px; padding: 8px; border: 1px solid #D00000; background-color: #FFF0F0; white-space: pre-wrap; }
    #surveyButtons { margin: 8px; text-align: right; }
  </style>
  <script type="text/javascript">
    // The page of a SurveyJS activity: the survey, its data and texts come from the activity
    // (UserSignal=Resource&Survey); completing it posts the data as JSON (UserSignal=Send), the
    // activity answers with its closing page or, if the data does not fit, with {valid, report}.
    // A keep-alive every 20 seconds tells the activity that the page is still open.
    var debug = true;

    function log(msg) {
      if (debug && window.console)
        console.log(msg);
    }

    function post(signal, data) {
      var options = { method: "POST" };
      if (data !== undefined) {
        options.headers = { "Content-Type": "application/json; charset=UTF-8" };
        options.body = JSON.stringify(data);
      }
      return fetch("?UserSignal=" + signal, options);
    }

    function showMessage(text) {
      var box = document.getElementById("surveyMessage");
      box.textContent = text;
      box.style.display = text ? "block" : "none";
    }

    function reportText(report) {
      if (typeof report === "string")
        return report;
      var lines = [];
      for (var name in report)
        lines.push(name + ": " + (typeof report[name] === "string" ? report[name] : JSON.stringify(report[name])));
      return lines.join("\n");
    }

    // Shows the activity's answer: a JSON answer means the data was not taken, anything else is
    // the page the activity ends with.
    function showAnswer(survey, response) {
      var type = response.headers.get("Content-Type") || "";
      if (type.indexOf("application/json") === 0) {
        return response.json().then(function (answer) {
          showMessage(reportText(answer.report));
          survey.clear(false, false);
        });
      }
      return response.text().then(function (html) {
        document.open();
        document.write(html);
        document.close();
      });
    }

    function start(info) {
      var l10n = info.interactionL10n[info.agent.locale.substring(0, 2)] || info.interactionL10n.en || {};
      var survey = new Survey.Model(info.survey);
      survey.locale = info.agent.locale.substring(0, 2);
      survey.data = info.data;
      if (info.isViewOnly)
        survey.mode = "display";
      survey.onComplete.add(function (sender) {
        post("Send", sender.data).then(function (response) { return showAnswer(sender, response); });
      });
      survey.onUploadFiles.add(function (sender, options) {
        var form = new FormData();
        options.files.forEach(function (file) { form.append(file.name, file); });
        fetch("?UserSignal=Upload&QuestionPath=" + encodeURIComponent(options.name), { method: "POST", body: form })
          .then(function (response) { return response.json(); })
          .then(function (answer) {
            if (answer.valid === false) {
              options.callback("error", answer.msg);
              return;
            }
            options.callback("success", (answer.name || []).map(function (name, i) {
              return { file: options.files[i], content: "?UserSignal=Resource&Attachment=" + encodeURIComponent(name) };
            }));
          });
      });
      survey.onClearFiles.add(function (sender, options) {
        var names = [].concat(options.value || []).map(function (v) { return "&FileName=" + encodeURIComponent(v.name); });
        fetch("?UserSignal=RemoveFile" + names.join(""), { method: "POST" }).then(function () { options.callback("success"); });
      });
      document.title = info.activityInstance.name;
      survey.render(document.getElementById("surveyElement"));
      if (info.activityInstance.showAbortButton && !info.isViewOnly) {
        var abort = document.getElementById("surveyAbort");
        abort.textContent = l10n.Abort || "Abort";
        abort.style.display = "";
        abort.onclick = function () {
          post("Abort").then(function (response) { return showAnswer(survey, response); });
        };
      }
      setInterval(function () {
        post("KeepAlive").then(function (response) { return response.text(); }).then(function (text) {
          log("keep-alive: " + text);
          if (text.indexOf("SystemSignal=Suspend") >= 0)
            post("Suspend", survey.data).then(function (response) { return showAnswer(survey, response); });
        });
      }, 20000);
    }

    window.addEventListener("load", function () {
      fetch("?UserSignal=Resource&Survey").then(function (response) { return response.json(); }).then(start)
        .catch(function (e) { showMessage(String(e)); });
    });
  </script>
</head>
<body>
  <div id="surveyMessage"></div>
  <div id="surveyElement"></div>
  <div id="surveyButtons"><button type="button" id="surveyAbort" style="display: none"></button></div>
</body>
</html>
