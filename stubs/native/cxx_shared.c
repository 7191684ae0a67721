/* Stand-in for libc++_shared, the C++ runtime that Md380FwVocoder loads before libjaytrxvocoder.
   The stand-in vocoder below is plain C and needs nothing from it, so the library is empty. */
int jaytrx_cxx_shared_stand_in;
