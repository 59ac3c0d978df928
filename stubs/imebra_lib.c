/* Stand-in for Imebra's native library imebra_lib: empty, so that System.loadLibrary("imebra_lib") succeeds; the Java stand-in in stubs/com/imebra does the work. */
