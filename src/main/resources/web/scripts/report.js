// The scripts of the report page: its buttons and the canned reports panel.

function openPrintFriendly(url) {
    window.open(url, '_blank');
}

/** Submits the form with cOp set to op. */
function doSubmit(form, op) {
    form.cOp.value = op;
    form.submit();
}

var cannedReports = {};
var crPanel = null;

/** A canned report, registered by name: its content (form pairs) and properties. */
function CannedReport(name, content, props) {
    this.name = name;
    this.content = content;
    this.modalities = props.modalities ? props.modalities.split('\n') : [];
    cannedReports[name] = this;
}

/** Whether the report is for no modality in particular, or for one of currentModalities. */
CannedReport.prototype.fits = function () {
    for (var i = 0; i < this.modalities.length; i++) {
        if (currentModalities.indexOf(this.modalities[i]) >= 0) return true;
    }
    return this.modalities.length == 0;
};

/** The [name, value] pairs of the content: UTF-8 after the encode_mode=utf8& prefix, else legacy (ISO-8859-1). */
CannedReport.prototype.pairs = function () {
    var utf8 = this.content.indexOf('encode_mode=utf8&') == 0;
    var decode = function (s) { s = s.replace(/\+/g, ' '); return utf8 ? decodeURIComponent(s) : unescape(s); };
    var parts = this.content.split('&'), pairs = [];
    for (var i = utf8 ? 1 : 0; i < parts.length; i++) {
        var eq = parts[i].indexOf('=');
        if (eq > 0) pairs.push([decode(parts[i].substring(0, eq)), decode(parts[i].substring(eq + 1))]);
    }
    return pairs;
};

/** The form's inputs a user fills in. */
function reportInputs() {
    var inputs = [], elements = document.editForm.elements;
    for (var i = 0; i < elements.length; i++) {
        if (elements[i].name && /^(text|textarea|select-one)$/.test(elements[i].type)) inputs.push(elements[i]);
    }
    return inputs;
}

/** Posts to cannedReport.jsp; done runs on OK, else the failure is shown. */
function postCannedReport(params, failKey, done) {
    var x = new XMLHttpRequest();
    x.open('POST', 'cannedReport.jsp', true);
    x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
    x.onload = function () {
        if (x.status == 200 && x.responseText == 'OK') done();
        else alert(LangResMap[failKey] + ' ' + x.responseText);
    };
    x.send(params);
}

/** The canned reports panel in crDiv: the reports fitting the study, loaded into, saved from or deleted. */
function CannedReportPanel() {
    var div = document.getElementById('crDiv');
    this.select = document.createElement('SELECT');
    div.appendChild(this.select);
    var ops = ['LOAD', 'SAVE', 'DELETE'];
    for (var i = 0; i < ops.length; i++) {
        var b = document.createElement('BUTTON');
        b.type = 'button';
        b.appendChild(document.createTextNode(LangResMap['CANNEDREPORT_' + ops[i]]));
        b.onclick = this[ops[i].toLowerCase()].bind(this);
        div.appendChild(b);
    }
    crPanel = this;
    this.draw();
}

CannedReportPanel.prototype.draw = function () {
    this.select.options.length = 0;
    var names = Object.keys(cannedReports).sort();
    for (var i = 0; i < names.length; i++) {
        if (cannedReports[names[i]].fits()) this.select.options.add(new Option(names[i], names[i]));
    }
};

CannedReportPanel.prototype.load = function () {
    var report = cannedReports[this.select.value];
    if (!report || !confirm(LangResMap.CANNEDREPORT_LOAD_CONFIRM)) return;
    var pairs = report.pairs(), form = document.editForm;
    for (var i = 0; i < pairs.length; i++) {
        if (form.elements[pairs[i][0]]) form.elements[pairs[i][0]].value = pairs[i][1];
    }
};

CannedReportPanel.prototype.save = function () {
    var name = prompt(LangResMap.CANNEDREPORT_SAVE, this.select.value);
    if (!name) return;
    var mods = prompt(LangResMap.CANNEDREPORT_SELECT_MODALITIES, currentModalities.join(','));
    if (mods == null) return;
    if (!confirm(LangResMap[cannedReports[name] ? 'CANNEDREPORT_OVERWRITE_CONFIRM' : 'CANNEDREPORT_SAVE_CONFIRM'])) return;
    var pairs = [], inputs = reportInputs(), modalities = [];
    for (var i = 0; i < inputs.length; i++) pairs.push(encodeURIComponent(inputs[i].name) + '=' + encodeURIComponent(inputs[i].value));
    var content = pairs.length ? 'encode_mode=utf8&' + pairs.join('&') : '';
    var params = 'cOp=save&cName=' + encodeURIComponent(name) + '&cContent=' + encodeURIComponent(content);
    mods = mods.split(',');
    for (i = 0; i < mods.length; i++) {
        var m = mods[i].trim();
        if (m) { modalities.push(m); params += '&cModalities=' + encodeURIComponent(m); }
    }
    var panel = this;
    postCannedReport(params, 'CANNEDREPORT_SAVE_FAILED', function () {
        new CannedReport(name, content, {modalities: modalities.join('\n')});
        panel.draw();
        panel.select.value = name;
    });
};

CannedReportPanel.prototype['delete'] = function () {
    var name = this.select.value, panel = this;
    if (!name || !confirm(LangResMap.CANNEDREPORT_DELETE_CONFIRM)) return;
    postCannedReport('cOp=delete&cName=' + encodeURIComponent(name), 'CANNEDREPORT_DELETE_FAILED', function () {
        delete cannedReports[name];
        panel.draw();
    });
};
