/*
 * Binds the activity and a utxos string to one of three send helpers chosen by the selector; any
 * selector other than 0 or 1 runs lambda-51.
 */
package network.minutes.hardline.ui

public class SendActivityLambda6(val receiver: SendActivity, val `$utxos`: String, val `$classId`: Int) : Function0<Any?> {
  public override fun invoke(): Any? {
    when (`$classId`) {
      0 -> return SendActivity.`send$lambda-46`(receiver, `$utxos`)
      1 -> return SendActivity.`send$lambda-48`(receiver, `$utxos`)
      else -> return SendActivity.`send$lambda-51`(receiver, `$utxos`)
    }
  }
}
