package com.jalrebex.geotab.dto

/*
       * One of `CustomDevice`, `GO2`, `GO3`, `GO4`, `GO4v3`, `GO5`, `GO6`, `GO7`, `GO8`, `GoDriveDevice`, `None`, `OldGeotab`
*/
enum class DeviceType(val typeName: String) {
  /**
   * Each typeName equals its constant's name exactly; keep them matching when adding entries.
   */
  CustomDevice("CustomDevice"), GO2("GO2"), GO3("GO3"), GO4("GO4"),
  GO4v3("GO4v3"), GO5("GO5"), GO6("GO6"), GO7("GO7"),
  GO8("GO8"), GoDriveDevice("GoDriveDevice"), None("None"),
  OldGeotab("OldGeotab")
}
