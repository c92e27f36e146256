/*
 * Stateless singleton no-argument function that always returns null.
 */
package network.minutes.hardline.ui

internal object SendWait4 : () -> Nothing? {
  public override operator fun invoke(): Nothing? {
    return null
  }
}
