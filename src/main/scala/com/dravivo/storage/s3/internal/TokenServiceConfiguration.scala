package com.dravivo.storage.s3.internal

import scala.concurrent.duration.FiniteDuration

/** Holds all the required fields to configure the access token service.
 *
 * @param url The URL of the token service
 * @param username The username to use for authenticating against the service
 * @param password The password to use for authenticating against the service
 * @param retryInterval The time to wait before retrying a failed request
 * @param refreshPercentage The percentage of the token's lifetime at which to
 *                          request a new token. (0;100]
 * @param timeout the timeout of the token service,
 *                see [[com.amazonaws.ClientConfiguration]]
 */
private[internal] case class TokenServiceConfiguration(
  url:               String,
  username:          String,
  password:          String,
  retryInterval:     Option[FiniteDuration],
  refreshPercentage: Option[Int],
  timeout:           Option[FiniteDuration]
)
/**
 * Overloads the case-class apply; the Option parameter types keep the two apply methods distinct.
 */
private[internal] object TokenServiceConfiguration {

  /** Returns a configuration if enough configuration is given
    *
    * @param urlOption The URL of the token service
    * @param usernameOption The username to use for authenticating against the service
    * @param passwordOption The password to use for authenticating against the service
    * @param retryIntervalOption The time to wait before retrying a failed request
    * @param refreshPercentageOption The percentage of the token's lifetime at which to
    *                          request a new token. (0;100]
    * @param timeoutOption the timeout of the token service,
    *                see [[com.amazonaws.ClientConfiguration]]
    * @return a Config is enough configuration is given
    */
  def apply(
    urlOption:               Option[String],
    usernameOption:          Option[String],
    passwordOption:          Option[String],
    retryIntervalOption:     Option[FiniteDuration],
    refreshPercentageOption: Option[Int],
    timeoutOption:           Option[FiniteDuration]
  ): Option[TokenServiceConfiguration] = {
    // Returns None unless url, username and password are all Some. An empty string still counts as
    // present. The three optional settings never affect whether a result is produced and are
    // passed through unchanged, so refreshPercentage is not checked against (0;100] here.
    PartialFunction.condOpt((urlOption, usernameOption, passwordOption)) {
      case (Some(url), Some(username), Some(password)) =>
        TokenServiceConfiguration(
          url,
          username,
          password,
          retryIntervalOption,
          refreshPercentageOption,
          timeoutOption
        )
    }
  }
}
