#!/bin/sh
# Stand-in for the report printer: writes a one-page PDF naming the study and the user.
# Usage: printrepTask.sh -d OUT.pdf -u USER STUDYUID
while [ $# -gt 1 ]; do
    case "$1" in
        -d) out=$2; shift ;;
        -u) user=$2; shift ;;
    esac
    shift
done
text="Report of study $1 for $user"
stream="BT /F1 12 Tf 50 750 Td ($text) Tj ET"
printf '%s\n' "%PDF-1.4" "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj" \
    "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj" \
    "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >> endobj" \
    "4 0 obj << /Length ${#stream} >> stream" "$stream" "endstream endobj" \
    "5 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj" \
    "trailer << /Root 1 0 R >>" "%%EOF" > "$out"
