// Stand-in for an OpenStack Keystone v3 and Swift server, in memory: Keystone issues tokens for its
// one user, whose catalog holds this server's object-store endpoint in its region; Swift keeps
// containers and objects for requests that carry an issued token.
package com.dravivo.stubs

import com.sun.net.httpserver.HttpExchange
import org.apache.commons.codec.digest.DigestUtils
import spray.json._

import java.nio.charset.StandardCharsets.UTF_8
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset}
import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

class SwiftStandIn(port: Int, user: String, password: String, domainId: String, region: String) {
  private val containers = TrieMap[String, TrieMap[String, (Array[Byte], Instant)]]()
  private val tokens = mutable.Set[String]()
  val server = StandIns.serve(port)(answer)
  private def endpoint = s"http://127.0.0.1:${server.getAddress.getPort}/v1/AUTH_$user"

  private def answer(exchange: HttpExchange): Reply = {
    val path = exchange.getRequestURI.getPath.split('/').toList.filter(_.nonEmpty)
    (exchange.getRequestMethod, path) match {
      case ("POST", List("v3", "auth", "tokens")) => authenticate(new String(exchange.getRequestBody.readAllBytes(), UTF_8).parseJson)
      // Issued tokens are accepted for as long as this server runs, whatever their expires_at
      // says, unlike Keystone, whose tokens stop working once they expire.
      case (_, "v1" :: _ :: _) if !tokens.synchronized(tokens(exchange.getRequestHeaders.getFirst("X-Auth-Token"))) => Reply(401)
      // The account listing here is always JSON, whether or not format=json is asked for; Swift
      // gives plain-text container names without it.
      case (method, List("v1", _)) if method == "GET" || method == "HEAD" =>
        Reply(200, JsArray(containers.toVector.map { case (name, objects) => JsObject("name" -> JsString(name), "count" -> JsNumber(objects.size),
          "bytes" -> JsNumber(objects.values.map(_._1.length.toLong).sum)) }).compactPrint.getBytes(UTF_8), Map("Content-Type" -> "application/json"))
      case ("PUT", List("v1", _, container)) => Reply(if (containers.putIfAbsent(container, TrieMap()).isEmpty) 201 else 202)
      case (method, List("v1", _, container, name)) =>
        containers.get(container).fold(Reply(404))(objects => (method, objects.get(name)) match {
          case ("PUT", _) =>
            val bytes = exchange.getRequestBody.readAllBytes()
            objects(name) = (bytes, Instant.now)
            Reply(201, headers = Map("ETag" -> DigestUtils.md5Hex(bytes)))
          case ("HEAD", Some(obj)) => Reply(200, headers = headers(obj) + ("Content-Length" -> obj._1.length.toString))
          case ("GET", Some(obj)) => Reply(200, obj._1, headers(obj))
          case ("DELETE", Some(_)) => objects.remove(name); Reply(204)
          case _ => Reply(404)
        })
      // Listing or deleting a container gets 404 here, while Swift supports both.
      case _ => Reply(404)
    }
  }

  private def headers(obj: (Array[Byte], Instant)) = Map("ETag" -> DigestUtils.md5Hex(obj._1), "Content-Type" -> "application/octet-stream",
    "Last-Modified" -> DateTimeFormatter.RFC_1123_DATE_TIME.format(obj._2.atZone(ZoneOffset.UTC)))

  private def authenticate(request: JsValue): Reply = {
    val given = request.asJsObject.fields("auth").asJsObject.fields("identity").asJsObject.fields("password").asJsObject.fields("user").asJsObject
    val domain = given.fields.get("domain").map(_.asJsObject.fields.get("id"))
    if (given.fields.get("name").contains(JsString(user)) && given.fields.get("password").contains(JsString(password)) && domain.contains(Some(JsString(domainId)))) {
      val token = UUID.randomUUID().toString
      tokens.synchronized(tokens += token)
      val userJson = JsObject("id" -> JsString(user), "name" -> JsString(user), "domain" -> JsObject("id" -> JsString(domainId), "name" -> JsString(domainId)))
      val catalog = JsArray(JsObject("id" -> JsString("swift"), "name" -> JsString("swift"), "type" -> JsString("object-store"), "endpoints" -> JsArray(
        JsObject("id" -> JsString("public"), "interface" -> JsString("public"), "region" -> JsString(region), "region_id" -> JsString(region), "url" -> JsString(endpoint)))))
      val now = Instant.now
      val body = JsObject("token" -> JsObject("methods" -> JsArray(JsString("password")), "user" -> userJson, "catalog" -> catalog,
        "issued_at" -> JsString(now.toString), "expires_at" -> JsString(now.plusSeconds(3600).toString)))
      Reply(201, body.compactPrint.getBytes(UTF_8), Map("X-Subject-Token" -> token, "Content-Type" -> "application/json"))
    } else Reply(401)
  }
}
