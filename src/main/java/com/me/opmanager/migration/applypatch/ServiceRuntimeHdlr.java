/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.me.opmanager.migration.applypatch;

public class ServiceRuntimeHdlr {}
