// The scripts of the patient folder: the timeline of the patient's studies and its buttons, the
// iframe, the study elements with their text previews, the notes.

/** The preview texts of the study elements (HTML), by element id. */
var textPreviewContent = {};

/** A timeline shown in the div of this id: its cells by date, the actual one marked. */
function Timeline(id) {
    this.id = id;
    this.cells = [];
    this.actual = null;
    this.iframeID = null;
    Timeline.all[id] = this;
}
Timeline.all = {};

Timeline.prototype.addObject = function (cell) {
    this.cells.push(cell);
};

Timeline.prototype.setActual = function (cellID) {
    this.actual = cellID;
};

Timeline.prototype.getActualIndex = function () {
    for (var i = 0; i < this.cells.length; i++) {
        if (this.cells[i].id === this.actual) return i;
    }
    return -1;
};

Timeline.prototype.render = function () {
    var box = document.getElementById(this.id);
    this.cells.sort(function (a, b) {
        return (a.date || '') < (b.date || '') ? -1 : (a.date || '') > (b.date || '') ? 1 : 0;
    });
    box.innerHTML = '';
    for (var i = 0; i < this.cells.length; i++) box.appendChild(this.cells[i].element(this));
};

/** Adds the cells of the patient's studies on the other devices. */
Timeline.prototype.fetchRemote = function (study) {
    var self = this, xhr = new XMLHttpRequest();
    xhr.open('GET', '/cases/patientfolder.jsp?cRemote=true&cStudy=' + encodeURIComponent(study));
    xhr.onload = function () {
        if (xhr.status !== 200) return;
        var cells = JSON.parse(xhr.responseText);
        for (var i = 0; i < cells.length; i++) {
            cells[i].remote = true;
            self.addObject(new IMTimelineCell(cells[i]));
        }
        self.render();
    };
    xhr.send();
};

/** Opens the folder of the study of this device before (-1) or after (1) the actual one. */
Timeline.prototype.step = function (step) {
    var i = this.getActualIndex() + step;
    while (i >= 0 && i < this.cells.length && this.cells[i].remote) i += step;
    if (i >= 0 && i < this.cells.length) openFolder(this.cells[i].study);
};

function openFolder(study) {
    location.href = '/cases/patientfolder.jsp?cStudy=' + encodeURIComponent(study);
}

/**
 * A study's cell: id, study, date, content (HTML), hasNote, hasImages; remote when the study is
 * another device's. A click shows the study in the timeline's iframe, a double click opens its
 * folder.
 */
function IMTimelineCell(desc) {
    for (var key in desc) this[key] = desc[key];
}

IMTimelineCell.prototype.element = function (timeline) {
    var div = document.createElement('div'), study = this.study;
    div.id = this.id;
    div.className = 'tlCell' + (this.id === timeline.actual ? ' actual' : '') + (this.remote ? ' remote' : '')
        + (this.hasNote ? ' hasNote' : '') + (this.hasImages ? ' hasImages' : '');
    div.innerHTML = this.content;
    if (!this.remote) {
        div.onclick = function () {
            if (timeline.iframeID) IMIframe.show(timeline.iframeID, '/cases/edit.jsp?cPrintFriendly=true&cStudy=' + encodeURIComponent(study));
        };
        div.ondblclick = function () { openFolder(study); };
    }
    return div;
};

/** The buttons of a timeline: previous and next study, and unless integrated a link opening the images. */
function IMTimeLineButtons(id, timelineID, integrated, getPbsServlet) {
    var box = document.getElementById(id), timeline = Timeline.all[timelineID];
    function add(tag, html, onclick) {
        var e = document.createElement(tag);
        e.innerHTML = html;
        e.onclick = onclick;
        box.appendChild(e);
    }
    add('button', '&lt;', function () { timeline.step(-1); });
    add('button', '&gt;', function () { timeline.step(1); });
    if (!integrated) {
        add('a', 'Open images', function () {
            var study = encodeURIComponent(timeline.cells[timeline.getActualIndex()].study);
            location.href = getPbsServlet ? '/GetPbs/' + new Date().getTime() + '.pbs?cGr=' + study : '/cases/getpbs.jsp?cGr=' + study;
            return false;
        });
    }
}

/** An iframe in the div of this id, loading url; without cache each load gets a time parameter. */
function IMIframe(id, url, shouldCache) {
    var decode = document.createElement('textarea');
    this.shouldCache = shouldCache;
    this.frame = document.createElement('iframe');
    this.frame.name = id + '_frame';
    this.frame.frameBorder = '0';
    this.frame.style.width = this.frame.style.height = '100%';
    document.getElementById(id).appendChild(this.frame);
    IMIframe.all[id] = this;
    decode.innerHTML = url;
    if (decode.value) this.load(decode.value);
}
IMIframe.all = {};

IMIframe.prototype.load = function (url) {
    if (!this.shouldCache) url += (url.indexOf('?') < 0 ? '?' : '&') + 'cTime=' + new Date().getTime();
    this.frame.src = url;
};

IMIframe.show = function (id, url) {
    if (IMIframe.all[id]) IMIframe.all[id].load(url);
};

function showNote(study, note, iframeID) {
    IMIframe.show(iframeID, '/cases/note.jsp?cStudy=' + study + '&cNote=' + note);
}

function showSrt(study, index, iframeID) {
    IMIframe.show(iframeID, '/reportInterpretation?cStudy=' + study + '&cIndex=' + index);
}

function showAttachment(url, iframeID) {
    IMIframe.show(iframeID, url);
}

/** Shows the preview text of an element below it. */
function showTextualPreview(element) {
    var preview = document.getElementById('textPreview'), r = element.getBoundingClientRect();
    if (textPreviewContent[element.id] === undefined) return;
    if (!preview) {
        preview = document.createElement('div');
        preview.id = 'textPreview';
        document.body.appendChild(preview);
    }
    preview.innerHTML = textPreviewContent[element.id];
    preview.style.left = (r.left + window.pageXOffset) + 'px';
    preview.style.top = (r.bottom + window.pageYOffset + 4) + 'px';
    preview.style.display = 'block';
}

function hideTextualPreview() {
    var preview = document.getElementById('textPreview');
    if (preview) preview.style.display = 'none';
}

/** Readies the panel of a study element iterator: notes one below the other, others in a row. */
function initSei(id, vertical) {
    var panel = document.getElementById(id + '_contentPanel');
    if (panel) panel.className += vertical ? ' vertical' : ' horizontal';
}
