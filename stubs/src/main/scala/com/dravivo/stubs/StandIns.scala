// Starts the stand-ins for the servers that the storage back ends talk to, all on 127.0.0.1, with
// the ports and accounts in the properties file given as argument (stubs/stand-ins.properties):
// Keystone and Swift, the S3 token service, STS, and S3Proxy with its bucket.
package com.dravivo.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.Executors
import scala.util.Using

case class Reply(status: Int, body: Array[Byte] = Array.empty, headers: Map[String, String] = Map.empty)

object StandIns {
  /** An HTTP server on 127.0.0.1 that answers each request with handle's reply. */
  def serve(port: Int)(handle: HttpExchange => Reply): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", exchange =>
      try {
        val reply = handle(exchange)
        reply.headers.foreach { case (name, value) => exchange.getResponseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty) -1 else reply.body.length)
        exchange.getResponseBody.write(reply.body)
      } finally exchange.close())
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }

  def load(file: String): Properties = {
    val properties = new Properties
    Using.resource(new FileInputStream(file))(properties.load)
    properties
  }

  def main(args: Array[String]): Unit = {
    val settings = load(args.headOption.getOrElse("stubs/stand-ins.properties"))
    def setting(name: String) = settings.getProperty(name)
    new SwiftStandIn(setting("swift.port").toInt, setting("swift.user"), setting("swift.password"), setting("swift.domain"), setting("swift.region"))
    val (_, s3) = S3ProxyStandIn.start(load(setting("s3proxy.properties")), setting("s3proxy.bucket"))
    TokenServiceStandIn.start(setting("token.port").toInt, setting("token.user"), setting("token.password"), setting("token.lifetimeInSeconds").toLong, s3)
    StsStandIn.start(setting("sts.port").toInt, s3)
    System.err.println("Stand-ins started; stop them with Ctrl-C.")
  }
}
