/*
 * Stand-in for the native geometry kernel pskernel, which can't be had here.
 * LibManager loads it before Interrogation; the stand-in for Interrogation needs nothing from it,
 * so this library is empty.
 */
