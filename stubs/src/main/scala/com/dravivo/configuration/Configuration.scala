// Stand-in for the runtime's configuration library: components declare their settings here, and the
// runtime sets the values it delivers in configuration events, each read by its setting's type.
package com.dravivo.configuration

import com.dravivo.logging.ILogNode
import org.osgi.service.event.{Event, EventConstants, EventHandler}

import java.io.{File => JavaFile}
import scala.collection.mutable
import scala.concurrent.duration._

/** A kind of setting: reads a delivered value (a string, boolean, number, list or map) as T. */
class ConfigType[T](val read: Any => T)

object ConfigTypes {
  val String = new ConfigType[java.lang.String](_.toString)
  val Boolean = new ConfigType[scala.Boolean]({ case b: scala.Boolean => b; case v => v.toString.toBoolean })
  val File = new ConfigType[JavaFile](v => new JavaFile(v.toString))
  val WriteShouldBeAllowed = new ConfigType[scala.Boolean](Boolean.read)
}

case class ConfigValue(configType: ConfigType[_], value: Any, properties: Map[ConfigType[_], Any] = Map.empty)

case class ConfigParam(name: String) {
  override def toString: String = name
}

/**
 * Settings in either of two forms: a map from key to ConfigValue (config), or registered settings.
 */
trait Configuration {
  import Configuration.Setting

  val logger: ILogNode

  val config: mutable.Map[_, ConfigValue] = mutable.Map.empty[String, ConfigValue]

  private val settings = mutable.LinkedHashMap[String, Setting[_]]()

  def keys: Set[String] = config.keys.map(_.toString).toSet ++ settings.keys

  def setDerivedDefaultValues(): Unit = {}

  /** Sets each delivered value whose name is one of this configuration's keys; others are left out. */
  def update(values: Map[String, Any]): Unit = values.foreach { case (name, value) =>
    settings.get(name).foreach(_.set(value))
    val map = config.asInstanceOf[mutable.Map[Any, ConfigValue]]
    map.keys.find(_.toString == name).foreach(key => map(key) = map(key).copy(value = map(key).configType.read(value)))
  }

  protected def register[T](name: String, configType: ConfigType[T], default: T): Setting[T] = {
    val setting = new Setting(name, configType, default)
    settings(name) = setting
    setting
  }
}

object Configuration {
  class Setting[T](val name: String, configType: ConfigType[T], default: T) {
    @volatile private var current = default

    def value: T = current

    def set(value: Any): Unit = current = configType.read(value)

    def nonEmptyString: Option[String] = Option(current).map(_.toString).filter(_.nonEmpty)

    override def toString: String = name
  }

  val StringType = ConfigTypes.String
  val BooleanType = ConfigTypes.Boolean
  val IntType = new ConfigType[Int](_.toString.toInt)

  object DurationType {
    val Millis = new ConfigType[FiniteDuration](_.toString.toLong.millis)
    val Seconds = new ConfigType[FiniteDuration](_.toString.toLong.seconds)
  }

  class ListOf[T](itemType: ConfigType[T]) extends ConfigType[Seq[T]]({ case items: Iterable[_] => items.map(itemType.read).toSeq })

  case class MapOf[T](valueType: ConfigType[T])
    extends ConfigType[Map[String, T]]({ case map: collection.Map[_, _] => map.map { case (k, v) => k.toString -> valueType.read(v) }.toMap })

  class OptionOf[T](valueType: ConfigType[T]) extends ConfigType[Option[T]](v => Option(v).map(valueType.read))
}

/** Keeps the keys that the components declare. */
class ConfigurationRegistry {
  val registeredKeys: mutable.Set[String] = mutable.Set.empty

  def registerConfigurationParams(keys: Set[String]): Unit = registeredKeys.synchronized(registeredKeys ++= keys)
}

object ConfigurationEventHandler {
  val ModelLoaded = "com/dravivo/events/model/loaded"
  val ConfigurationUpdated = "com/dravivo/events/configuration/updated"
}

/**
 * Handles the runtime's configuration events: sets their values on getConfiguration, derives its
 * defaults, then calls afterModelConfigLoaded or afterConfigurationUpdated with the keys delivered.
 */
trait ConfigurationEventHandler[C <: Configuration] extends EventHandler {
  def getConfiguration: C

  def afterModelConfigLoaded(): Unit = {}

  def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]): Unit = {}

  override def handleEvent(event: Event): Unit = {
    val values = event.getPropertyNames.filter(_ != EventConstants.EVENT_TOPIC).map(name => name -> event.getProperty(name)).toMap
    getConfiguration.update(values)
    getConfiguration.setDerivedDefaultValues()
    if (event.getTopic == ConfigurationEventHandler.ModelLoaded) afterModelConfigLoaded()
    else afterConfigurationUpdated(values.keySet.map(ConfigParam(_)))
  }
}
