// The prior studies page (priors.jsp): a local prior's name opens the priors of that study,
// redirPage_prior3 with the local studies only.
function redirPage_prior2(study) {
    location.href = "/cases/priors.jsp?cStudy=" + encodeURIComponent(study);
}

function redirPage_prior3(study) {
    location.href = "/cases/priors.jsp?cStudy=" + encodeURIComponent(study) + "&cLocalOnly=true";
}
