// Stub: starts the replacement for the caldato.v1 music server, which can't be had.
// Arguments: PORT MUSIC_DIR [stream]; with "stream", no download links are handed out, so the
// client downloads through the DownloadAudio stream.
package com.caldato.ir.stubs.server

import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8099
    val dir = File(args.getOrNull(1) ?: "stubs/music")
    require(dir.isDirectory) { "music folder not found: $dir" }
    val server = StubServer(port, dir, links = args.getOrNull(2) != "stream")
    val bound = server.start()
    println("Caldato stub server on http://127.0.0.1:$bound with ${server.library.size} songs from $dir")
    println("Start the app with -Dcaldato.api=http://127.0.0.1:$bound")
    Thread.currentThread().join()
}
