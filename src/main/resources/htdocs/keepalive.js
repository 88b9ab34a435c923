/*
 * Keeps the activity's session alive while the form is open: the server ends a form that it has
 * not heard of for a minute. Every 20 seconds a KeepAlive signal is posted; when the server
 * answers "SystemSignal=Suspend", the form is suspended at once. Needs prototype.js and
 * utility.js.
 */

var __keepAliveInterval = 20;

new PeriodicalExecuter(function(executer) {
	var form = $('form');
	if (!form)
		return;
	new Ajax.Request(form.action, {
		method: 'post',
		parameters: { UserSignal: 'KeepAlive' },
		onSuccess: function(response) {
			if (response.responseText.indexOf('SystemSignal=Suspend') >= 0)
			{
				executer.stop();
				af_submitForm('Suspend');
			}
		}
	});
}, __keepAliveInterval);
