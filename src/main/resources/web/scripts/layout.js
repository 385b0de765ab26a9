// The scripts of the layout pages: load events, form inputs and multi-value inputs.

var loadEvents = [];

/** Runs fn once the page is loaded, lower orders first. */
function addLoadEvent(fn, order) {
    loadEvents.push({fn: fn, order: order || 0});
}

window.onload = function () {
    loadEvents.sort(function (a, b) { return a.order - b.order; });
    for (var i = 0; i < loadEvents.length; i++) loadEvents[i].fn();
};

var inputKinds = {};

function registerInput(id, kind) {
    inputKinds[id] = kind;
}

function focusInput(id) {
    var e = document.getElementById(id);
    if (e) e.focus();
}

/** A yes/no checkbox: its hidden input gets yes or no; refresh submits the form. */
function adjustCBState(cb, id, refresh) {
    document.getElementById(id).value = cb.checked ? 'yes' : 'no';
    if (refresh) cb.form.submit();
}

var multiSelectHandlers = {};

/**
 * A multi-value input: the text shows the hidden value's parts joined by displaySep; the values
 * to pick come from range.jsp (the file, or else the field's stored values).
 */
function registerMSH(fid, file, field, sep, displaySep, unique, maxSize) {
    var h = {
        hidden: document.getElementById(fid),
        text: document.getElementById(fid + '_mviTxt'),
        values: function () { return this.hidden.value ? this.hidden.value.split(sep) : []; },
        setValues: function (vals) {
            this.hidden.value = vals.join(sep);
            this.text.value = vals.join(displaySep);
        },
        updateHidden: function (event) {
            var vals = [], parts = this.text.value.split(displaySep);
            for (var i = 0; i < parts.length; i++) {
                var v = parts[i].trim();
                if (v && !(unique && vals.indexOf(v) >= 0)) vals.push(v);
            }
            this.setValues(vals);
        },
        showPopup: function (event) {
            var req = new XMLHttpRequest();
            req.open('GET', 'range.jsp?' + (file ? 'cFile=' + encodeURIComponent(file) : 'cField=' + encodeURIComponent(field)));
            req.onload = function () { h.popup(JSON.parse(req.responseText)); };
            req.send();
        },
        popup: function (range) {
            var sel = document.createElement('select'), current = h.values();
            sel.multiple = true;
            sel.size = Math.min(maxSize, range.length);
            for (var i = 0; i < range.length; i++) {
                var opt = new Option(range[i][0] + (range[i][1] ? ' - ' + range[i][1] : ''), range[i][0]);
                opt.selected = current.indexOf(range[i][0]) >= 0;
                sel.appendChild(opt);
            }
            sel.onchange = function () {
                var vals = [];
                for (var i = 0; i < sel.options.length; i++) if (sel.options[i].selected) vals.push(sel.options[i].value);
                h.setValues(vals);
            };
            sel.onblur = function () { sel.parentNode.removeChild(sel); };
            h.text.parentNode.appendChild(sel);
            sel.focus();
        }
    };
    h.setValues(h.values());
    multiSelectHandlers[fid] = h;
}
