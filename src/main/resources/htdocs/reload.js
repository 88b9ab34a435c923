/*
 * Reload actions of the web form: a control whose data comes from a query is filled anew from
 * the server when a control it depends on changes. Needs prototype.js.
 */

/**
 * Asks the server for the new value (text box) or options (combo box) of a control and puts them
 * in place. The current values of the form go along, so the query can read them.
 */
function reloadElement(elementName, sourceId, inSubtable, elementType)
{
	var parameters = $('form').serialize(true);
	parameters.UserSignal = 'Reload';
	parameters.elementName = elementName;
	parameters.elementType = elementType;
	parameters.sourceId = sourceId;
	parameters.subtable = inSubtable;
	new Ajax.Request($('form').action, {
		method: 'post',
		parameters: parameters,
		onSuccess: function(response) {
			var element = $(elementName);
			if (!element)
				return;
			if (elementType == 'combobox')
				element.update(response.responseText);
			else
				element.value = response.responseText;
		}
	});
}
