/*
 * Stands in for the Hysteria2 client library `hyclient`, a native tunnel client that can't run
 * here. Only the members HysteriaVpnService calls: start hands back a client that carries no
 * traffic, so its counters stay at zero, and stop ends nothing.
 */
package hyclient

/** Called with each socket fd of the client, so that its own traffic bypasses the tunnel. */
fun interface Protector {
  fun protect(fd: Int): Boolean
}

class Client internal constructor() {
  fun stop() {}
  fun rxBytes(): Long = 0
  fun txBytes(): Long = 0
}

object Hyclient {
  @Suppress("UNUSED_PARAMETER")
  fun start(
    host: String, port: Int, password: String, sni: String, obfsPassword: String,
    fd: Int, mtu: Int, protector: Protector,
  ): Client = Client()
}
