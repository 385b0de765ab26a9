// Filter checkboxes of the list pages (IMFilter.getCBPart). The checked mode of a column is
// written as the sign in front of its filter input's value (IMFilter.CBSIGNS).
var CBSIGNS = ["", "^", "~", "!", "!^", "!~"];
var filterCBModes = {};

function showFilterCB(filterMode, colID) {
    for (var i = 0; i < CBSIGNS.length; i++) {
        var img = document.getElementById("f" + colID + filterMode + "CB_" + i + "_img");
        if (img) img.src = "/scripts/" + (filterCBModes[filterMode + colID] == i ? "cb_on.svg" : "cb_off.svg");
    }
}

function CheckboxHandler(filterMode, colID, idx) {
    this.filterMode = filterMode;
    this.colID = colID;
    this.idx = idx;
}

CheckboxHandler.prototype.init = function (selected, label) {
    var img = document.getElementById("f" + this.colID + this.filterMode + "CB_" + this.idx + "_img");
    img.alt = label;
    img.title = label;
    if (selected) filterCBModes[this.filterMode + this.colID] = this.idx;
    showFilterCB(this.filterMode, this.colID);
};

function toggleFilter(filterMode, colID, idx) {
    filterCBModes[filterMode + colID] = idx;
    showFilterCB(filterMode, colID);
    var input = document.getElementsByName(filterMode + "_" + colID)[0];
    if (input) input.value = CBSIGNS[idx] + input.value.replace(/^!?[\^~]?/, "");
}

function handleCBKeyPress(event, filterMode, colID, idx) {
    if (event.key == "Enter" || event.key == " ") {
        event.preventDefault();
        toggleFilter(filterMode, colID, idx);
    }
}
