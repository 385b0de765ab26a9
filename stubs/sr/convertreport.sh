#!/bin/sh
# Stand-in for the converter of legacy reports of a study (-S UID): there are none to rebuild.
exit 0
