/*
 * Holds the dock's API version, which may be absent.
 */
package fleet.dock.metadata

class DockMetadata(val apiVersion: String?)
