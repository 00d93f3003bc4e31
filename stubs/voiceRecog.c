/* Stand-in for libvoiceRecog.so, the voice library that MainApplication loads at start:
   the real library is not available, so this one is empty; the build compiles it with gcc
   for this machine and packs it as an asset. */
