#!/bin/sh
# Stand-in for the program that hands a changed or deleted file to the other devices of the
# system (not rebuilt here; this device is alone). Usage: proliferate.sh -f FILE. Exits 0 when
# called so, else 1.
[ "$1" = "-f" ] && [ -n "$2" ]
