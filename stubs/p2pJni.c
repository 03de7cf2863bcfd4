/* Stand-in for the P2P SDK's native library libp2pJni: an empty placeholder, so that
   System.loadLibrary("p2pJni") in zenderen.P2P succeeds. The SDK's work is done in plain Java
   by stubs/com/brimenex/p2p/P2PClient.java. */
