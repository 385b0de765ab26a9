#!/bin/sh
# Stand-in for the program that makes the image of a DICOM media (no viewer, no password):
# packs info.txt, studies/ and the -l language file of the session folder -d into
# cdimage.<Extension of sessionparams> there, an ISO image (xorriso, volume id -i) or a zip.
# Usage: createcd.sh -d DIR [-v] [-p PREFIX] [-l FILE] -t TYPE -c COMPRESSION -u USER [-U USER] -i ID [-m PASSWORD]
dir= lang= id=MEDIA
while [ $# -gt 0 ]; do
    case "$1" in
        -d) dir=$2; shift ;;
        -l) lang=$2; shift ;;
        -i) id=$2; shift ;;
        -p|-t|-c|-u|-U|-m) shift ;;
    esac
    shift
done
[ -d "$dir" ] || { echo "no session folder: $dir" >&2; exit 1; }
cd "$dir" || exit 1
ext=$(sed -n 's/^Extension=.\(.*\).$/\1/p' sessionparams)
[ -n "$lang" ] && [ -f "$lang" ] && cp "$lang" . && lang=$(basename "$lang")
echo "Packing $(ls studies | wc -l) studies into cdimage.$ext"
if [ "$ext" = zip ]; then
    rm -f cdimage.zip
    zip -qr cdimage.zip info.txt studies $lang || exit 1
else
    xorriso -outdev cdimage.iso -blank as_needed -volid "$id" -add info.txt studies $lang -- >/dev/null 2>&1 || exit 1
fi
echo "Image cdimage.$ext created"
