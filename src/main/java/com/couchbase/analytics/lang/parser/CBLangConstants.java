package com.couchbase.analytics.lang.parser;

/**
 * Defines constants for the Couchbase custom SQL++ extensions
 */
public final class CBLangConstants {

  // Keywords for enabling or disabling Analytics on scopes.
  static final String       ENABLE            = "ENABLE";
  static final String       DISABLE           = "DISABLE";
  static final String       SCOPE             = "SCOPE";
  static final String       ANALYTICS         = "ANALYTICS";

  /**
   * Holds only constants, so the private constructor keeps the class from being instantiated.
   */
  private CBLangConstants() { }

  // Property names used by external dataset definitions.
  public static final String EXTERNAL_PROPERTY_DEFINITION = "definition";
  public static final String EXTERNAL_PROPERTY_CONTAINER  = "container";
}
