#!/bin/sh
# Stand-in for the user administration tool (not rebuilt here). Usage: 32kusers.sh create -u USER
# makes the user's folder $USERS_DATA/USER.
[ "$1" = "create" ] && [ "$2" = "-u" ] && [ -n "$3" ] && [ -n "$USERS_DATA" ] && mkdir -p "$USERS_DATA/$3"
