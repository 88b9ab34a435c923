/*
 * The date picker of the web forms: a month table shown in a div of the page (the div's id is
 * given to the constructor) below an input field; a click on a day writes the date into the field.
 * The page sets the texts (month names, day headers, "today") and the first day of the week.
 */

function CalendarPopup(divId)
{
	this.divId = divId;
	this.offsetX = 0;
	this.offsetY = 0;
	this.weekStartDay = 0;
	this.todayText = 'Today';
	this.monthNames = ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December'];
	this.monthAbbreviations = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
	this.dayHeaders = ['S', 'M', 'T', 'W', 'T', 'F', 'S'];
	this.navigationDropdowns = false;
	this.field = null;
	this.format = 'dd.MM.yyyy';
}

CalendarPopup.prototype.showNavigationDropdowns = function() { this.navigationDropdowns = true; };
CalendarPopup.prototype.setWeekStartDay = function(day) { this.weekStartDay = day; };
CalendarPopup.prototype.setTodayText = function(text) { this.todayText = text; };
CalendarPopup.prototype.setMonthNames = function() { this.monthNames = Array.prototype.slice.call(arguments); };
CalendarPopup.prototype.setMonthAbbreviations = function() { this.monthAbbreviations = Array.prototype.slice.call(arguments); };
CalendarPopup.prototype.setDayHeaders = function() { this.dayHeaders = Array.prototype.slice.call(arguments); };

/** Opens the calendar below the field (an element or its id) for a date in the given format. */
CalendarPopup.prototype.select = function(field, anchorId, format)
{
	this.field = (typeof field == 'string') ? document.getElementById(field) : field;
	if (format)
		this.format = format;
	var anchor = document.getElementById(anchorId) || this.field;
	var div = document.getElementById(this.divId);
	var left = 0, top = 0;
	for (var e = anchor; e; e = e.offsetParent)
	{
		left += e.offsetLeft;
		top += e.offsetTop;
	}
	div.style.left = (left + this.offsetX) + 'px';
	div.style.top = (top + this.offsetY) + 'px';
	var date = this.parse(this.field.value) || new Date();
	this.show(date.getFullYear(), date.getMonth());
};

CalendarPopup.prototype.hide = function()
{
	document.getElementById(this.divId).style.display = 'none';
};

/** Writes the chosen day into the field and closes the calendar. */
CalendarPopup.prototype.pick = function(year, month, day)
{
	this.field.value = this.formatDate(new Date(year, month, day));
	this.hide();
	if (this.field.onchange)
		this.field.onchange();
};

CalendarPopup.prototype.show = function(year, month)
{
	var self = this, div = document.getElementById(this.divId);
	var first = new Date(year, month, 1);
	var html = ['<table class="cpTable"><tr><td class="cpNav" data-m="-1">&lt;</td><td colspan="5" class="cpMonth">'];
	if (this.navigationDropdowns)
	{
		html.push('<select class="cpMonthSelect">');
		for (var m = 0; m < 12; m++)
			html.push('<option value="' + m + '"' + (m == month ? ' selected' : '') + '>' + this.monthAbbreviations[m] + '</option>');
		html.push('</select> <input class="cpYearInput" size="4" value="' + year + '"/>');
	}
	else
		html.push(this.monthNames[month] + ' ' + year);
	html.push('</td><td class="cpNav" data-m="1">&gt;</td></tr><tr>');
	for (var d = 0; d < 7; d++)
		html.push('<th class="cpDayHeader">' + this.dayHeaders[(d + this.weekStartDay) % 7] + '</th>');
	html.push('</tr><tr>');
	var pad = (first.getDay() - this.weekStartDay + 7) % 7;
	for (var p = 0; p < pad; p++)
		html.push('<td></td>');
	var days = new Date(year, month + 1, 0).getDate();
	for (var day = 1; day <= days; day++)
	{
		if ((pad + day - 1) % 7 == 0 && day > 1)
			html.push('</tr><tr>');
		html.push('<td class="cpDay" data-d="' + day + '">' + day + '</td>');
	}
	html.push('</tr><tr><td colspan="7" class="cpToday">' + this.todayText + '</td></tr></table>');
	div.innerHTML = html.join('');
	div.style.display = 'block';
	div.onclick = function(event) {
		var target = (event || window.event).target || (event || window.event).srcElement;
		if (target.getAttribute('data-d'))
			self.pick(year, month, parseInt(target.getAttribute('data-d'), 10));
		else if (target.getAttribute('data-m'))
			self.show(year, month + parseInt(target.getAttribute('data-m'), 10));
		else if (target.className == 'cpToday')
		{
			var today = new Date();
			self.pick(today.getFullYear(), today.getMonth(), today.getDate());
		}
	};
	var select = div.getElementsByTagName('select')[0], input = div.getElementsByTagName('input')[0];
	if (select)
	{
		select.onchange = function() { self.show(parseInt(input.value, 10) || year, parseInt(select.value, 10)); };
		input.onchange = select.onchange;
	}
};

/** Formats a date with the letters dd, MM, yyyy (and d, M, yy). */
CalendarPopup.prototype.formatDate = function(date)
{
	function two(n) { return (n < 10 ? '0' : '') + n; }
	return this.format.replace('yyyy', date.getFullYear()).replace('yy', two(date.getFullYear() % 100))
		.replace('MM', two(date.getMonth() + 1)).replace(/M(?!a)/, date.getMonth() + 1)
		.replace('dd', two(date.getDate())).replace(/d(?!e)/, date.getDate());
};

/** Reads a date written in the calendar's format; null if it is none. */
CalendarPopup.prototype.parse = function(text)
{
	var parts = text.match(/\d+/g), order = this.format.match(/y+|M+|d+/g);
	if (!parts || !order || parts.length < 3)
		return null;
	var values = {};
	for (var i = 0; i < 3; i++)
		values[order[i].charAt(0)] = parseInt(parts[i], 10);
	var date = new Date(values.y < 100 ? 2000 + values.y : values.y, values.M - 1, values.d);
	return isNaN(date.getTime()) ? null : date;
};
