// Stand-in for the IDE platform's tunnels: the local port listens for as long as the scope lives;
// relaying its bytes through IJent is the host's work and is not rebuilt here.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelTunnelsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import java.net.InetAddress
import java.net.ServerSocket

object IjentTunnelsUtil {
  fun forwardLocalPort(scope: CoroutineScope, tunnels: EelTunnelsApi, localPort: Int, address: EelTunnelsApi.HostAddress) {
    val socket = ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
    scope.launch {
      try {
        awaitCancellation()
      }
      finally {
        socket.close()
      }
    }
  }
}
