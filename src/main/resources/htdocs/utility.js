/*
 * Functions the web form pages call: the menu buttons (send, suspend, close, abort), the tabs of
 * the subforms, the validation of a control against the feedback of the server, the length limit
 * of multi-line text boxes, file fields, the rows of subtables and the read-only view.
 * Needs prototype.js. Globals set by the page: FormContext, __formFeedback, __messages,
 * __systemMessages, __appOnSend(), __appOnSuspend().
 */

/** Returns the stack of an exception as text. */
function af_getStackTraceString(ex)
{
	if (ex && ex.stack)
		return ex.stack;
	return String(ex);
}

/** Posts the form with the given user signal. */
function af_submitForm(signal)
{
	$('UserSignal').value = signal;
	$('form').submit();
}

/** Send button: runs the form's own onSubmit script, which may veto with false. */
function af_formSend()
{
	if (__appOnSend() === false)
		return;
	af_submitForm('Send');
}

/** Suspend button: runs the form's own onSuspend script, which may veto with false. */
function af_formSuspend()
{
	if (__appOnSuspend() === false)
		return;
	af_submitForm('Suspend');
}

/** Close (reset) button. */
function af_formClose()
{
	af_submitForm('Close');
}

/** Abort button. */
function af_formAbort()
{
	af_submitForm('Abort');
}

/** Shows the subform of the given name or position (0 is the first one) and marks its tab. */
function af_activateSubform(subform)
{
	var contents = $$('div.tabContent');
	if (contents.length == 0)
		return;
	var id = (typeof subform == 'number') ? contents[Math.min(subform, contents.length - 1)].id : subform;
	contents.each(function(content) { content.style.display = (content.id == id) ? '' : 'none'; });
	$$('td.tabItem').each(function(tab) {
		tab.isSelected = (tab.getAttribute('tab_content') == id);
		tab.style.backgroundColor = tab.isSelected ? '#FFFFFF' : '#E0E0E0';
	});
}

/** Makes every control of the form read-only. */
function af_makeFormReadOnly()
{
	$$('#form input', '#form textarea', '#form select', '#form button').each(function(control) {
		if (control.type == 'hidden')
			return;
		if (control.tagName == 'SELECT' || control.type == 'checkbox' || control.type == 'radio' || control.type == 'file' || control.tagName == 'BUTTON')
			control.disabled = true;
		else
			control.readOnly = true;
		control.addClassName('readOnly');
	});
}

/** Shows the problems of one control (an array of messages), or clears them. */
function af_showProblems(control, problems)
{
	if (problems && problems.length > 0)
	{
		control.addClassName('invalid');
		control.title = problems.join('\n');
	}
	else
	{
		control.removeClassName('invalid');
		control.title = '';
	}
}

/** Runs when the page is loaded: shows the server's feedback on the last posting. */
function __defaultOnLoad()
{
	if (typeof __formFeedback == 'undefined' || __formFeedback == null)
		return;
	var messages = [];
	for (var name in __formFeedback)
	{
		var feedback = __formFeedback[name];
		if (feedback.isValid)
			continue;
		var problems = Object.isArray(feedback.problems) ? feedback.problems : [feedback.problems];
		var control = $(name);
		if (control)
			af_showProblems(control, problems);
		messages.push(problems.join('\n'));
	}
	if (messages.length > 0)
		$('formMessages') ? $('formMessages').update(messages.join('<br/>').escapeHTML()) : alert(messages.join('\n'));
}

/** Checks a control before the server does: a required control needs a value. */
function __validateControl(control, showError)
{
	control = $(control);
	var problems = [];
	if (control.hasClassName('required') && !$F(control))
		problems.push(__systemMessages['Validation.Required']);
	if (showError)
		af_showProblems(control, problems);
	return problems.length == 0;
}

/** Keeps a text area within its maximum length while typing. */
function __imposeMaxLength_onkeypress(event, control, maxLength)
{
	var key = event.which || event.keyCode;
	// control keys (backspace, arrows, ...) are always let through
	if (key < 32 || event.ctrlKey || event.metaKey)
		return true;
	return control.value.length < maxLength;
}

/** Cuts the text of a text area to its maximum length. */
function __imposeMaxLength_onchange(control, maxLength)
{
	if (control.value.length > maxLength)
		control.value = control.value.substring(0, maxLength);
}

/** Shows the name of the chosen file beside a file field. */
function __onFileChange(control)
{
	var label = $(control).up('label.file-label');
	var name = control.value.replace(/^.*[\\\/]/, '');
	if (label && label.down('div.file-label-filename'))
		label.down('div.file-label-filename').update(name.escapeHTML());
}

/** Shows the next row of a subtable. */
function __addSubtableRow(subtable)
{
	var count = $(subtable + '_count');
	var rows = $(subtable).select('tbody tr');
	var next = parseInt(count.value, 10);
	if (next >= rows.length)
	{
		// no hidden row left: the last row is copied with the row index in the names of its fields
		var last = rows[rows.length - 1];
		var row = $(Element.clone(last, true));
		row.id = 'row_' + subtable + '_' + next;
		row.select('input', 'select', 'textarea', 'button').each(function(field) {
			['id', 'name'].each(function(attribute) {
				var value = field.getAttribute(attribute);
				if (value)
					field.setAttribute(attribute, value.replace(/:\d+$/, ':' + next).replace(/_rowCounter_\d+$/, '_rowCounter_' + next));
			});
			if (field.tagName == 'BUTTON')
				field.setAttribute('row', next);
			else if (field.type != 'checkbox' && field.type != 'radio')
				field.value = '';
		});
		last.insert({ after: row });
		rows.push(row);
	}
	rows[next].style.display = '';
	count.value = next + 1;
	var script = $(subtable).getAttribute('onrowadd');
	if (script)
		new Function(script).call($(subtable));
}

/** Removes a row of a subtable: the rows below move up one place. */
function __removeSubtableRow(subtable, row)
{
	var count = $(subtable + '_count');
	var rows = $(subtable).select('tbody tr');
	var last = parseInt(count.value, 10) - 1;
	for (var i = row; i < last; i++)
	{
		var fields = rows[i].select('input', 'select', 'textarea');
		var below = rows[i + 1].select('input', 'select', 'textarea');
		for (var j = 0; j < fields.length; j++)
		{
			if (fields[j].type == 'checkbox' || fields[j].type == 'radio')
				fields[j].checked = below[j].checked;
			else if (fields[j].type != 'file')
				fields[j].value = below[j].value;
		}
	}
	if (last >= 0)
	{
		rows[last].select('input', 'select', 'textarea').each(function(field) {
			if (field.type == 'checkbox' || field.type == 'radio')
				field.checked = false;
			else if (field.type != 'file')
				field.value = '';
		});
		rows[last].style.display = 'none';
		count.value = last;
	}
	var script = $(subtable).getAttribute('onrowremove');
	if (script)
		new Function(script).call($(subtable));
}
