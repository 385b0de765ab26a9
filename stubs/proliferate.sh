#!/bin/sh
# Stand-in for the program that hands a changed file to the other devices of the system (not
# rebuilt here). Usage: proliferate.sh -f FILE. Exits 0 if FILE exists, else 1.
[ "$1" = "-f" ] && [ -e "$2" ]
