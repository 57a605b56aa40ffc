/*
 * Reads the property on every call, so a test can set and clear it; any value other than "default"
 * makes this false.
 */
package constants

/** The build's flavour: `default` unless the system property `app.flavor` names another. */
object FlavorConfig {
    fun isDefaultFlavor(): Boolean = System.getProperty("app.flavor", "default") == "default"
}
