#!/bin/sh
# Stand-in for a DICOM peer (an outside device that forwarded studies go to): dcmtk's storescp,
# answering C-STORE as AE title <AE> on <port> and storing each object it receives in <folder>.
# Usage: stubs/dicom-peer.sh <AE> <port> <folder>
mkdir -p "$3"
exec storescp --aetitle "$1" --promiscuous --output-directory "$3" "$2"
