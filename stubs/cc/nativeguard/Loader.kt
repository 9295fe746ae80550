/*
 * Stand-in for the native protector runtime's loader. That runtime is not had here, so load()
 * loads nothing; the activity's external callbacks stay unbound and are never called.
 */
package cc.nativeguard

object Loader {
  fun load() {}
}
