/*
 * Functions the printable web form calls: the whole form is shown read-only.
 * Needs prototype.js.
 */

/** Makes every control of the printed form read-only. */
function af_makeFormReadOnly()
{
	$$('#form input', '#form textarea', '#form select', '#form button').each(function(control) {
		if (control.tagName == 'SELECT' || control.type == 'checkbox' || control.type == 'radio' || control.tagName == 'BUTTON')
			control.disabled = true;
		else
			control.readOnly = true;
	});
}
