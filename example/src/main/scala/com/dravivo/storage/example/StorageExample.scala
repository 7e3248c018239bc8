package com.dravivo.storage.example

import com.dravivo.configuration.ConfigurationEventHandler.{ConfigurationUpdated, ModelLoaded}
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.{ILogManager, StandardErrorLogManager}
import com.dravivo.storage.StorageService
import org.osgi.service.event.{Event, EventHandler}
import spray.json._

import java.io.FileInputStream
import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Plays the runtime's part for one storage back end: creates its component as OSGi would, hands it
 * its references, activates it, delivers the settings on the topics that its component names, then
 * calls it.
 *
 * Usage: BACKEND SETTINGS.json (store FILE | retrieve KEY | size KEY | delete KEY), where BACKEND is
 * local, swift, s3 or azure and the settings file holds one JSON object of keys and values.
 */
object StorageExample {
  private val Components = Map(
    "local" -> ("com.dravivo.storage.localfilesystem.internal.LocalFileSystemStore", Seq(ModelLoaded, ConfigurationUpdated)),
    "swift" -> ("com.dravivo.storage.swift.internal.StorageComponentImpl", Seq(ConfigurationUpdated)),
    "s3" -> ("com.dravivo.storage.s3.internal.S3StorageComponent", Seq(ModelLoaded, ConfigurationUpdated)),
    "azure" -> ("com.dravivo.storage.azure.internal.AzureBlobStore", Seq(ModelLoaded, ConfigurationUpdated))
  )

  def main(args: Array[String]): Unit = args match {
    case Array(backend, settingsFile, command, argument) =>
      val settings = plain(Files.readString(Paths.get(settingsFile)).parseJson).asInstanceOf[Map[String, Any]]
      val storage = start(backend, settings, new StandardErrorLogManager(sys.props.contains("verbose")))
      command match {
        case "store" => println(Using.resource(new FileInputStream(argument))(storage.store))
        case "retrieve" => Using.resource(storage.retrieve(argument))(_.transferTo(System.out)); System.out.flush()
        case "size" => println(storage.getContentLength(argument))
        case "delete" => storage.delete(argument)
      }
    case _ =>
      System.err.println("usage: (local|swift|s3|azure) SETTINGS.json (store FILE | retrieve KEY | size KEY | delete KEY)")
      sys.exit(2)
  }

  /** Starts the back end's component with the settings, as the runtime does. */
  def start(backend: String, settings: Map[String, Any], logManager: ILogManager): StorageService = {
    val (className, topics) = Components(backend)
    val runtimeServices = Seq(logManager, new ConfigurationRegistry, new InternalHttp)
    val services = if (backend == "s3") runtimeServices :+ create("com.dravivo.storage.s3.internal.S3StorageConfiguration", runtimeServices) else runtimeServices
    val component = create(className, services)
    topics.foreach(topic => component.asInstanceOf[EventHandler].handleEvent(new Event(topic, settings.asJava)))
    component.asInstanceOf[StorageService]
  }

  /** Constructor references first, then the setter references, then the activate method, init. */
  private def create(className: String, services: Seq[AnyRef]): AnyRef = {
    def reference(referenceType: Class[_]) = services.find(referenceType.isInstance).orNull
    val constructor = Class.forName(className).getConstructors.head
    val component = constructor.newInstance(constructor.getParameterTypes.map(reference): _*).asInstanceOf[AnyRef]
    val methods = component.getClass.getMethods
    for (setter <- methods if setter.getName.startsWith("set") && setter.getParameterCount == 1) {
      Option(reference(setter.getParameterTypes.head)).foreach(setter.invoke(component, _))
    }
    methods.find(_.getName == "init").foreach(init => init.invoke(component, init.getParameterTypes.map(_ => null): _*))
    component
  }

  private def plain(json: JsValue): Any = json match {
    case JsObject(fields) => fields.map { case (key, value) => key -> plain(value) }
    case JsArray(items) => items.map(plain)
    case JsString(text) => text
    case JsBoolean(flag) => flag
    case JsNumber(number) => number
    case JsNull => null
  }
}
